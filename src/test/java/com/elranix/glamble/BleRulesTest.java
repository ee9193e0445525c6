/*
 * Tests two layers under the key screen: HDLC framing in BLE_characteristic, and the one-at-a-time
 * queue of GATT operations in Communication. The first test feeds raw notification bytes straight
 * into received() and reads the frames from two registered handlers. The second connects
 * Communication to a GlamKey, holds back the key's write acknowledgements, and checks that a
 * second write waits until the first one is acknowledged.
 */
package com.elranix.glamble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;
import android.os.Message;

import com.elranix.glamble.BLE.BLE_CharacteristicList;
import com.elranix.glamble.BLE.BLE_characteristic;
import com.elranix.glamble.BLE.GattAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stubs.GlamKey;

/** The rules the key screen's jobs rest on: HDLC framing, handlers, and one GATT operation at a time. */
@RunWith(RobolectricTestRunner.class)
public class BleRulesTest {

    @Test
    public void hdlcFramesSplitAcrossNotificationsAreUnescapedAndGoToEveryHandler() {
        BLE_characteristic c = new BLE_characteristic(GattAttributes.UUID_GLINK_DATA);
        c.setHdlcRequired(true);
        List<Message> first = new ArrayList<>(), second = new ArrayList<>();
        c.registerHandler(Host.recorder(first), 7);
        c.registerHandler(Host.recorder(second), 9);

        // 0x55 comes before any flag and is dropped. 0x7E opens a frame, 0x01 is data, and the
        // escape 0x7D is cut off at the end of this notification.
        c.received(new byte[] {0x55, 0x7E, 0x01, 0x7D});
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("half a frame is not handed on", c.getData());
        // 0x5E completes the escape as 0x7E (0x5E XOR 0x20), then 0x02 and the flag 0x7E close the
        // frame {01 7E 02}. The next 0x7E opens a frame, 0x7D 0x5D gives 0x7D, and the last flag
        // closes {7D}.
        c.received(new byte[] {0x5E, 0x02, 0x7E, 0x7E, 0x7D, 0x5D, 0x7E});
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, first.size());
        assertArrayEquals(new byte[] {0x01, 0x7E, 0x02}, (byte[]) first.get(0).obj);
        assertArrayEquals(new byte[] {0x7D}, (byte[]) first.get(1).obj);
        assertEquals(7, first.get(0).arg1);
        assertEquals(2, second.size());
        // Each handler's messages carry the code it was registered with in arg1, and getData keeps
        // the last complete frame.
        assertEquals(9, second.get(1).arg1);
        assertArrayEquals(new byte[] {0x7D}, c.getData());
    }

    @Test
    public void operationsRunOneAtATimeAndWritesAreFramed() throws Exception {
        GlamKey key = new GlamKey("00:11:22:33:44:AA");
        List<Message> ui = new ArrayList<>();
        BLE_characteristic data = new BLE_characteristic(GattAttributes.UUID_GLINK_DATA);
        data.registerCharacteristic();
        data.setHdlcRequired(true);
        BLE_CharacteristicList list = new BLE_CharacteristicList();
        list.add(data);
        Communication.getInstance().setup(Host.phone(), key.device.getAddress());
        Communication.getInstance().registerUIHandler(Host.recorder(ui), 5);
        Communication.getInstance().setCharacteristicList(list);
        Host.idleUntil(() -> ui.stream().anyMatch(m -> "servicesDiscovered".equals(m.obj)));
        assertEquals(5, ui.get(0).arg1);

        // hold back the key's answers to writes
        BluetoothGattCallback keyCallback = shadowOf(key.gatt).getGattCallback();
        List<Runnable> held = new ArrayList<>();
        // Only onCharacteristicWrite is overridden, and it stores the key's own callback as a
        // Runnable. The acknowledgement therefore reaches Communication only when the test runs
        // it.
        shadowOf(key.gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                held.add(() -> keyCallback.onCharacteristicWrite(g, c, status));
            }
        });
        data.write(new byte[] {0x7E, 0x01});
        data.write(new byte[] {0x02});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, held.size());
        // The first write goes out as flag, escaped 0x7E as 7D 5E, 0x01, flag. Only one write has
        // reached the key, so the second write is waiting.
        assertArrayEquals(new byte[] {0x7E, 0x7D, 0x5E, 0x01, 0x7E}, shadowOf(key.gatt).getLatestWrittenBytes());

        // Releasing the first acknowledgement lets the queued write go out as 7E 02 7E.
        held.get(0).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, held.size());
        assertArrayEquals(new byte[] {0x7E, 0x02, 0x7E}, shadowOf(key.gatt).getLatestWrittenBytes());
        assertEquals("UP", ui.get(ui.size() - 1).obj);
        Communication.getInstance().destroy(Host.phone());
    }
}
