/*
 * Stand-in for a GLAM key, a device, under Robolectric. It shows up in the BLE scan
 * (ShadowBluetoothLeScanner) and answers the app's GATT through ShadowBluetoothGatt: the services
 * and characteristics of GattAttributes with their config descriptors, and the NVM characteristic's
 * value, an HDLC frame holding a GLAM MSG_SET KMsg built with kmsg. Its values are set by whoever
 * starts it. It sees what the app writes by standing between the app's GATT callback and the shadow,
 * and answers as a key does, over time: OPEN and CLOSE with locking progress (2 to 100, then 0) and a
 * display line, TX with transfer progress (129 to 228), TAG with the tag under it and its CRC; reads
 * of the transactions and profiles with one HDLC-framed KMsg each; a profile written back becomes
 * the active one. On the GLINK characteristics, after READY it asks for OPEN, sends its data once
 * OPEN comes back, takes what is written back and asks for CLOSE. It keeps the last position the
 * phone wrote to the GPS characteristic.
 */
package stubs;

import static com.elranix.glamble.BLE.BLE_characteristic.hdlcFrame;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.elranix.glamble.BLE.BLE_characteristic;
import com.elranix.glamble.BLE.GattAttributes;
import com.elranix.glamble.GLAM;
import com.elranix.glamble.Utils.Crc;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kmsg.KMsg;
import kmsg.KTag;
import kmsg.KTagFactory;
import kmsg.KTagUInt32;
import kmsg.KTagUInt8;

public class GlamKey {
    static final String[][] SERVICES = {
            {GattAttributes.UUID_NVM_SERVICE, GattAttributes.UUID_NVM_READ_DATA, GattAttributes.UUID_PROFILE_COUNT, GattAttributes.UUID_PROFILE_READ},
            {GattAttributes.UUID_GLINK_SERIVCE, GattAttributes.UUID_GLINK_CONNECTION, GattAttributes.UUID_GLINK_DATA},
            {GattAttributes.UUID_TRANSACTION_SERVICE, GattAttributes.UUID_TRANSACTION_COUNT, GattAttributes.UUID_TRANSACTION_READ},
            {GattAttributes.UUID_LOCK_SERVICE, GattAttributes.UUID_LOCK_BUTTON},
            {GattAttributes.UUID_DISPLAY_SERVICE, GattAttributes.UUID_DISPLAY_LINE_NUMBER, GattAttributes.UUID_DISPLAY_LINE_COLOR,
                    GattAttributes.UUID_DISPLAY_LINE_STRING, GattAttributes.UUID_DISPLAY_PROGRESS, GattAttributes.UUID_BATTERY_PERCENTAGE},
            {GattAttributes.UUID_GPS_SERVICE, GattAttributes.UUID_GPS},
    };
    static final KTagFactory factory = new KTagFactory();

    // What the key holds; set by whoever starts it
    public String name = "GLAM KEY";
    public long serial = 0x1A2B;
    public String box = "BOX 201";
    public String software = "10.10.0";
    public String hardware = "HW 2";
    public int battery = 80;
    public int mode = 0;
    public final List<Transaction> transactions = new ArrayList<>();
    /** Profile names; the one at activeProfile is active. */
    public final List<String> profiles = new ArrayList<>();
    public int activeProfile = 0;
    public boolean needsSync = false;
    /** False: reads of the profile count get no answer. */
    public boolean answersProfiles = true;
    /** The tag under the key, up to 5 bytes; null for none. */
    public byte[] tag = null;
    /** What the key sends on the GLINK data characteristic once the phone opened the link. */
    public byte[] glinkSend = "GLINK DATA".getBytes();
    /** What the phone wrote to the GLINK connection characteristic, and back on the data one. */
    public final List<String> glink = new ArrayList<>();
    public final List<byte[]> glinkReceived = new ArrayList<>();
    /** The last position the phone wrote, as the key decodes it. */
    public double gpsLatitude, gpsLongitude;
    public long gpsTime;
    public boolean gpsSpoofing;
    public int gpsWrites = 0;
    public String glinkServer = "127.0.0.1";
    public int glinkPort = 0;
    public String jsonServer = "127.0.0.1";
    public int jsonPort = 0;
    /** UUIDs of characteristics this key lacks. */
    public final Set<String> missing = new HashSet<>();

    public final BluetoothDevice device;
    /** The characteristic UUID of every write of the app, in order. */
    public final List<String> writes = new ArrayList<>();
    /** The commands written to the lock button characteristic, in order. */
    public final List<String> commands = new ArrayList<>();
    public BluetoothGatt gatt;
    BluetoothGattCallback app;
    final Map<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    final Handler main = new Handler(Looper.getMainLooper());
    int pending = 0;

    public static class Transaction {
        public final String description;
        public final double latitude, longitude;
        public final long start, end;
        public final String jobCard;

        public Transaction(String description, double latitude, double longitude, long start, long end, String jobCard) {
            this.description = description;
            this.latitude = latitude;
            this.longitude = longitude;
            this.start = start;
            this.end = end;
            this.jobCard = jobCard;
        }
    }

    public GlamKey(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
    }

    /** Shows the key in the scans of the phone, whose Bluetooth is on. */
    public GlamKey advertise() {
        shadowOf(device).setName(name);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return this;
    }

    void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        for (String[] service : SERVICES) {
            BluetoothGattService s = new BluetoothGattService(UUID.fromString(service[0]), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 1; i < service.length; i++) {
                if (missing.contains(service[i]))
                    continue;
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(service[i]),
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(GattAttributes.UUID_CHARACTERISTIC_CONFIG),
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                c.setValue(new byte[0]);
                s.addCharacteristic(c);
                shadowOf(gatt).allowCharacteristicNotification(c);
                characteristics.put(service[i], c);
            }
            shadowOf(gatt).addDiscoverableService(s);
        }
        values();
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
                app.onCharacteristicRead(g, c, value, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                String uuid = c.getUuid().toString();
                byte[] value = c.getValue().clone();
                writes.add(uuid);
                main.post(() -> written(uuid, value));
            }
        });
        main.post(() -> shadowOf(gatt).notifyConnection(device.getAddress()));
    }

    /** The key answers what the app wrote to a characteristic. */
    void written(String uuid, byte[] value) {
        if (uuid.equals(GattAttributes.UUID_LOCK_BUTTON)) {
            commands.add(new String(value));
            switch (new String(value)) {
                case "OPEN":
                    lock("UNLOCKED");
                    break;
                case "CLOSE":
                    lock("LOCKED");
                    break;
                case "TX":
                    for (int p : new int[] {129, 162, 195, 228})
                        later(() -> progress(p));
                    break;
                case "TAG":
                    later(() -> notify(GattAttributes.UUID_LOCK_BUTTON, tagReply()));
                    break;
            }
        } else if (uuid.equals(GattAttributes.UUID_GLINK_CONNECTION)) {
            String command = new String(value);
            glink.add(command);
            if (command.equals("READY"))
                later(() -> notify(GattAttributes.UUID_GLINK_CONNECTION, "OPEN".getBytes()));
            else if (command.equals("OPEN"))
                later(() -> notify(GattAttributes.UUID_GLINK_DATA, hdlcFrame(glinkSend)));
        } else if (uuid.equals(GattAttributes.UUID_GLINK_DATA)) {
            glinkReceived.add(unframe(value));
            later(() -> notify(GattAttributes.UUID_GLINK_CONNECTION, "CLOSE".getBytes()));
        } else if (uuid.equals(GattAttributes.UUID_GPS)) {
            KMsg position = KMsg.parseMsg(RsmBoard.buffer(unframe(value)));
            gpsSpoofing = false;
            for (KTag t = position.gotoFirst(); t != null; t = position.getTag()) {
                if (t.getTagID() == GLAM.GLAM_TagID.TAG_LOCK_LAT.ordinal())
                    gpsLatitude = degrees(((KTagUInt32) t).getValue());
                else if (t.getTagID() == GLAM.GLAM_TagID.TAG_LOCK_LON.ordinal())
                    gpsLongitude = degrees(((KTagUInt32) t).getValue());
                else if (t.getTagID() == GLAM.GLAM_TagID.TAG_LOCK_TIME.ordinal())
                    gpsTime = ((KTagUInt32) t).getValue();
                else if (t.getTagID() == GLAM.GLAM_TagID.TAG_GPS_SPOOFING.ordinal())
                    gpsSpoofing = true;
            }
            gpsWrites++;
        } else if (uuid.equals(GattAttributes.UUID_PROFILE_READ)) {
            KMsg profile = KMsg.parseMsg(RsmBoard.buffer(unframe(value)));
            for (KTag t = profile.gotoFirst(); t != null; t = profile.getTag()) {
                if (t.getTagID() == GLAM.GLAM_TagID.TAG_KEY_INDICATE.ordinal())
                    activeProfile = ((KTagUInt8) t).getValue();
            }
            values();
        }
    }

    void lock(String state) {
        for (int p : new int[] {2, 25, 50, 75, 100, 0})
            later(() -> progress(p));
        later(() -> line(1, "green", state));
    }

    /** Runs a step of the key's answer 100 ms after the one before. */
    void later(Runnable step) {
        pending++;
        main.postDelayed(() -> {
            pending--;
            step.run();
        }, 100L * pending);
    }

    /** True when the key has nothing left to send. */
    public boolean quiet() {
        return pending == 0;
    }

    public void progress(int value) {
        notify(GattAttributes.UUID_DISPLAY_PROGRESS, new byte[] {(byte) value});
    }

    /** A display line: its number, colour name and text. */
    public void line(int number, String colour, String text) {
        notify(GattAttributes.UUID_DISPLAY_LINE_NUMBER, new byte[] {(byte) number});
        notify(GattAttributes.UUID_DISPLAY_LINE_COLOR, (colour + "\0").getBytes());
        // one byte a character, as the app reads it
        notify(GattAttributes.UUID_DISPLAY_LINE_STRING, hdlcFrame(text.getBytes(StandardCharsets.ISO_8859_1)));
    }

    public void battery(int level) {
        notify(GattAttributes.UUID_BATTERY_PERCENTAGE, new byte[] {(byte) level});
    }

    /** The transaction count characteristic: count, then mode (bit 0 manual, bit 1 dynamic). */
    public void count() {
        notify(GattAttributes.UUID_TRANSACTION_COUNT, new byte[] {(byte) transactions.size(), (byte) mode});
    }

    /** The tag bytes, padded to 5, or zeros for no tag, and the two CRC bytes that check them. */
    byte[] tagReply() {
        return withCrc(tag == null ? new byte[5] : Arrays.copyOf(tag, 5));
    }

    /** The bytes and the two CRC bytes that check them, as the key sends a tag. */
    public static byte[] withCrc(byte... data) {
        byte[] reply = Arrays.copyOf(data, data.length + 2);
        int crc = ~new Crc().ccitt_crc16(data, data.length);
        reply[data.length] = (byte) crc;
        reply[data.length + 1] = (byte) (crc >> 8);
        return reply;
    }

    /** What reads of the key's characteristics answer. */
    void values() {
        set(GattAttributes.UUID_NVM_READ_DATA, hdlcFrame(RsmBoard.bytes(nvm())));
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        for (int i = 0; i < transactions.size(); i++) {
            Transaction t = transactions.get(i);
            KMsg msg = new KMsg(GLAM.GLAM_MsgID.MSG_TRANS.ordinal());
            msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_SEQ.ordinal(), (long) i));
            msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_DESC.ordinal(), t.description));
            msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_LAT.ordinal(), scale(t.latitude)));
            msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_LON.ordinal(), scale(t.longitude)));
            msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_RADUIS.ordinal(), 50L));
            msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_TYPE.ordinal(), (short) 1));
            msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_START.ordinal(), t.start));
            msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_END.ordinal(), t.end));
            msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_JOB_CARD.ordinal(), t.jobCard));
            frames.writeBytes(hdlcFrame(RsmBoard.bytes(msg)));
        }
        set(GattAttributes.UUID_TRANSACTION_READ, frames.toByteArray());
        set(GattAttributes.UUID_PROFILE_COUNT, answersProfiles ? hdlcFrame(new byte[] {(byte) (needsSync ? 255 : profiles.size())}) : null);
        frames.reset();
        for (int i = 0; i < profiles.size(); i++) {
            KMsg msg = new KMsg(GLAM.GLAM_MsgID.MSG_SET.ordinal());
            msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_KEY_INDICATE.ordinal(), (short) i));
            msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_DESC.ordinal(), profiles.get(i)));
            if (i == activeProfile)
                msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_KEY_BAR.ordinal(), (short) 1));
            frames.writeBytes(hdlcFrame(RsmBoard.bytes(msg)));
        }
        set(GattAttributes.UUID_PROFILE_READ, frames.toByteArray());
    }

    static double degrees(long scaled) {
        return (int) scaled * 180.0 / 2147483648.0;
    }

    /** Degrees as the key keeps them: 180 degrees is 2^31, in 32 bits. */
    static long scale(double degrees) {
        return (int) (degrees * 2147483648.0 / 180.0) & 0xFFFFFFFFL;
    }

    /** The key leaves the phone's range. */
    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    void set(String uuid, byte[] value) {
        BluetoothGattCharacteristic c = characteristics.get(uuid);
        if (c != null)
            c.setValue(value);
    }

    /** Sends a notification, as the key does when a characteristic changes. */
    public void notify(String uuid, byte[] value) {
        BluetoothGattCharacteristic c = characteristics.get(uuid);
        c.setValue(value);
        app.onCharacteristicChanged(gatt, c, value);
    }

    KMsg nvm() {
        KMsg msg = new KMsg(GLAM.GLAM_MsgID.MSG_SET.ordinal());
        msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_KEY_SN.ordinal(), serial));
        msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_KEY_BOX.ordinal(), box));
        msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_KEY_SW.ordinal(), software));
        msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_KEY_HW.ordinal(), hardware));
        msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_KEY_BATTERY.ordinal(), (short) battery));
        msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_KEY_MANUAL.ordinal(), (short) mode));
        msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_CNT.ordinal(), (long) transactions.size()));
        msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_SRV_NAME.ordinal(), glinkServer));
        msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_SRV_PORT.ordinal(), glinkPort));
        msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_JSON_NAME.ordinal(), jsonServer));
        msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_JSON_PORT.ordinal(), jsonPort));
        return msg;
    }

    /** Reads the data of one HDLC frame the app wrote, as the app reads the key's. */
    static byte[] unframe(byte[] frame) {
        BLE_characteristic reader = new BLE_characteristic(GattAttributes.UUID_GLINK_DATA);
        reader.setHdlcRequired(true);
        reader.received(frame);
        return reader.getData();
    }
}
