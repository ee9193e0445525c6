/*
 * Stand-in for a GLAM key, a device, under Robolectric. It shows up in the BLE scan
 * (ShadowBluetoothLeScanner) and answers the app's GATT through ShadowBluetoothGatt: the services
 * and characteristics of GattAttributes with their config descriptors, and the NVM characteristic's
 * value, an HDLC frame holding a GLAM MSG_SET KMsg built with kmsg. Its values are set by whoever
 * starts it. It sees what the app writes by standing between the app's GATT callback and the shadow.
 */
package stubs;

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

import com.elranix.glamble.BLE.GattAttributes;
import com.elranix.glamble.GLAM;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kmsg.Buffer;
import kmsg.KMsg;
import kmsg.KTagFactory;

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
    public int transactionCount = 0;
    public String glinkServer = "127.0.0.1";
    public int glinkPort = 0;
    public String jsonServer = "127.0.0.1";
    public int jsonPort = 0;
    /** UUIDs of characteristics this key lacks. */
    public final Set<String> missing = new HashSet<>();

    public final BluetoothDevice device;
    /** Every value the app wrote, by characteristic UUID, in order. */
    public final List<String> writes = new ArrayList<>();
    public BluetoothGatt gatt;
    BluetoothGattCallback app;
    final Map<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
    final Handler main = new Handler(Looper.getMainLooper());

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
        set(GattAttributes.UUID_NVM_READ_DATA, hdlc(bytes(nvm())));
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
        msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_CNT.ordinal(), (long) transactionCount));
        msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_SRV_NAME.ordinal(), glinkServer));
        msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_SRV_PORT.ordinal(), glinkPort));
        msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_JSON_NAME.ordinal(), jsonServer));
        msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_JSON_PORT.ordinal(), jsonPort));
        return msg;
    }

    static byte[] bytes(KMsg msg) {
        Buffer b = new Buffer();
        int len = msg.getMsg(b);
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++)
            out[i] = (byte) b.Get(i);
        return out;
    }

    /** One HDLC frame: flags around the data, 0x7E and 0x7D escaped. */
    public static byte[] hdlc(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7E);
        for (byte b : data) {
            if (b == 0x7E || b == 0x7D) {
                out.write(0x7D);
                out.write(b ^ 0x20);
            } else {
                out.write(b);
            }
        }
        out.write(0x7E);
        return out.toByteArray();
    }

    /** Reads the data of one HDLC frame the app wrote. */
    static byte[] unframe(byte[] frame) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean escaped = false;
        for (byte b : frame) {
            if (b == 0x7E)
                continue;
            if (b == 0x7D) {
                escaped = true;
            } else {
                out.write(escaped ? b ^ 0x20 : b);
                escaped = false;
            }
        }
        return out.toByteArray();
    }
}
