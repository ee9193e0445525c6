/*
 * Checks the first two screens. SplashscreenActivity moves to ScanActivity after three seconds or
 * on a tap. ScanActivity lists an advertising GlamKey and opens keyActivity for the one tapped, or
 * shows a toast and does not scan when Bluetooth is off. The main looper's clock only moves when
 * idleFor moves it, so the splash timer fires only when the test allows.
 */
package com.elranix.glamble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.GlamKey;

@RunWith(RobolectricTestRunner.class)
public class SplashScanTest {

    @Test
    public void splashOpensTheScanScreenAfterThreeSecondsOrOnATap() {
        SplashscreenActivity waiting = Robolectric.setupActivity(SplashscreenActivity.class);
        // At 2900 ms nothing has started yet. Another 200 ms passes the three-second mark, and the
        // scan screen starts while the splash finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(waiting).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(ScanActivity.class.getName(), shadowOf(waiting).getNextStartedActivity().getComponent().getClassName());
        assertTrue(waiting.isFinishing());

        SplashscreenActivity tapped = Robolectric.setupActivity(SplashscreenActivity.class);
        // A tap starts the scan screen at once and stops the timer, so idling for 4 seconds starts
        // nothing more.
        tapped.findViewById(R.id.activity_splashscreen).performClick();
        assertEquals(ScanActivity.class.getName(), shadowOf(tapped).getNextStartedActivity().getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull("the timer no longer fires", shadowOf(tapped).getNextStartedActivity());
    }

    @Test
    public void scanListsTheKeyAndATapOpensTheKeyScreenWithIt() {
        Host.phone();
        // advertise() returns the same key, so its device can be compared with the extra in the
        // intent.
        GlamKey key = new GlamKey("00:11:22:33:44:55").advertise();
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        ListView list = scan.findViewById(R.id.scan_listView);
        shadowOf(list).populateItems();
        assertEquals(1, list.getCount());
        // Each row shows the device name and its address, with a newline between them.
        assertEquals("GLAM KEY\n00:11:22:33:44:55", list.getItemAtPosition(0));
        // The scan screen also stores the display and popup sizes in NVM_device.
        assertTrue(NVM_device.getInstance().getDisplayWidth() > 0);
        assertTrue(NVM_device.getInstance().getPopupHeight() > 0);

        shadowOf(list).performItemClick(0);
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(keyActivity.class.getName(), next.getComponent().getClassName());
        // The key screen gets the tapped device under EXTRAS_BLUETOOTH_DEVICE.
        assertEquals(key.device, next.getParcelableExtra(keyActivity.EXTRAS_BLUETOOTH_DEVICE));
    }

    @Test
    public void withBluetoothOffTheScanScreenSaysSoAndDoesNotScan() {
        Host.phone();
        // With the adapter disabled, the scan screen shows only the toast and leaves the list
        // empty.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ScanActivity scan = Robolectric.setupActivity(ScanActivity.class);
        assertEquals("Bluetooth is off", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ListView) scan.findViewById(R.id.scan_listView)).getCount());
    }
}
