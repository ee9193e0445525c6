/*
 * Covers opening and closing the key screen against a GlamKey. Host.connect starts keyActivity
 * with the key's device in the intent and waits for its startup reads, after which NVM_key and the
 * screen's views are checked. The other tests cover what ends the screen: a key that lacks a
 * characteristic, an intent with no device, the key disconnecting, and the activity going through
 * pause, stop and destroy.
 */
package com.elranix.glamble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.elranix.glamble.BLE.GattAttributes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.GlamKey;

@RunWith(RobolectricTestRunner.class)
public class KeyConnectTest {

    @Test
    public void connectsReadsTheNvmAndShowsTheKey() throws Exception {
        GlamKey key = new GlamKey("00:11:22:33:44:66");
        key.box = "BOX 305";
        key.transactions.add(new GlamKey.Transaction("Gate", -33.9, 18.4, 0, 0, ""));
        key.transactions.add(new GlamKey.Transaction("Door", -33.8, 18.5, 0, 0, ""));
        key.serial = 4242;
        ActivityController<keyActivity> controller = Host.connect(key);
        keyActivity screen = controller.get();

        // The serial, software version and JSON name are read from NVM_key after connecting, so
        // they reflect what was read from the key.
        assertEquals(4242, NVM_key.getInstance().getKey_SN());
        assertEquals("10.10.0", NVM_key.getInstance().getKey_SW());
        assertEquals("127.0.0.1", NVM_key.getInstance().getJSON_Name());
        Host.idleUntil(() -> "BOX 305".contentEquals(((TextView) screen.findViewById(R.id.textBoxNr)).getText()));
        // Two transactions on the key give a lock count of 2 and the text for two or more.
        assertEquals("2", ((TextView) screen.findViewById(R.id.textViewLockCount)).getText().toString());
        assertEquals(screen.getString(R.string.availableTransactions_TwoOrMore),
                ((TextView) screen.findViewById(R.id.textViewTransactionCount)).getText().toString());
        controller.destroy();
    }

    @Test
    public void aKeyMissingACharacteristicGetsTheFaultDialog() throws Exception {
        GlamKey key = new GlamKey("00:11:22:33:44:77");
        // Removing the GPS characteristic is enough to raise the fault dialog, and its positive
        // button ends the screen.
        key.missing.add(GattAttributes.UUID_GPS);
        Intent intent = new Intent(Host.phone(), keyActivity.class).putExtra(keyActivity.EXTRAS_BLUETOOTH_DEVICE, key.device);
        ActivityController<keyActivity> controller = Robolectric.buildActivity(keyActivity.class, intent).setup();
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        Dialog fault = ShadowDialog.getLatestDialog();
        assertEquals(controller.get().getString(R.string.alertDialog_CharFault_Message),
                ((TextView) fault.findViewById(android.R.id.message)).getText().toString());
        ((androidx.appcompat.app.AlertDialog) fault).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void anIntentWithNoDeviceIsRefused() {
        // Only create() is run: the screen is expected to refuse an intent with no device already
        // while being created.
        ActivityController<keyActivity> screen = Robolectric.buildActivity(keyActivity.class, new Intent(Host.phone(), keyActivity.class)).create();
        assertEquals("Bluetooth device has no address", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.get().isFinishing());
        screen.destroy();
    }

    @Test
    public void theKeyDisconnectingClosesTheScreenAndLeavingDisconnects() throws Exception {
        GlamKey key = new GlamKey("00:11:22:33:44:88");
        ActivityController<keyActivity> first = Host.connect(key);
        // Disconnecting from the key's side alone, with no user action, is expected to close the
        // screen.
        key.disconnect();
        Host.idleUntil(() -> first.get().isFinishing());
        first.destroy();

        // A second key with its own address gives a fresh connection whose GATT can be checked on
        // its own.
        GlamKey again = new GlamKey("00:11:22:33:44:99");
        ActivityController<keyActivity> second = Host.connect(again);
        assertFalse(second.get().isFinishing());
        second.pause().stop().destroy();
        // The usual teardown order, pause then stop then destroy, is expected to leave the key's
        // GATT closed.
        assertTrue(shadowOf(again.gatt).isClosed());
    }
}
