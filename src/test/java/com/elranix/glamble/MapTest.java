/*
 * Opens MapsActivity the way the app does, from the intent the key screen starts, and checks what
 * it draws on GoogleMapStandIn, which records markers, camera calls and the maximum zoom and can
 * replay long presses and drags. The first test opens the map from the lock list dialog, once for
 * a single lock and once for all locks. The second opens it from the new asset form and checks
 * that placing and dragging the marker writes the position back into the form's fields.
 */
package com.elranix.glamble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubs.AssetService;
import stubs.GlamKey;
import stubs.GoogleMapStandIn;

/** The map screen, reached as the app reaches it, on the stand-in for Google's renderer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleMapStandIn.ShadowSupportMapFragment.class, instrumentedPackages = "com.google.android.gms.maps")
public class MapTest extends KeyScreen {

    /**
     * Clears the static map first so the wait cannot match a map left from the previous open. Then
     * it waits until the new map exists and has my-location turned on.
     */
    GoogleMapStandIn open(Intent intent) throws InterruptedException {
        GoogleMapStandIn.map = null;
        Robolectric.buildActivity(MapsActivity.class, intent).setup();
        Host.idleUntil(() -> GoogleMapStandIn.map != null && GoogleMapStandIn.map.myLocation);
        return GoogleMapStandIn.map;
    }

    @Test
    public void theLockListShowsItsLocksOnTheMap() throws Exception {
        // Times are in seconds. Gate runs from a minute before now to a minute after, and Door has
        // both times at zero.
        long now = System.currentTimeMillis() / 1000;
        key.transactions.add(new GlamKey.Transaction("Gate", -33.9, 18.4, now - 60, now + 60, ""));
        key.transactions.add(new GlamKey.Transaction("Door", -33.8, 18.5, 0, 0, ""));
        // ScanActivity is set up before connecting. After that, NVM_device holds the display size
        // that the camera fit below is compared with.
        Robolectric.setupActivity(ScanActivity.class);
        connect();
        screen.findViewById(R.id.layout_lockTransactions).performClick();
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.listView_transactions) != null);
        Dialog list = ShadowDialog.getLatestDialog();
        ListView rows = list.findViewById(R.id.listView_transactions);
        // populateItems makes the ListView create its rows, so item clicks can reach them.
        shadowOf(rows).populateItems();

        // Row 1 is Door, the second transaction added, so its map has just that one marker with
        // the lock_map icon.
        shadowOf(rows).performItemClick(1);
        GoogleMapStandIn one = open(shadowOf(screen).getNextStartedActivity());
        assertEquals(1, one.markers.size());
        assertEquals("Door", one.markers.get(0).title);
        assertEquals(-33.8, one.markers.get(0).position.latitude, 1e-6);
        assertEquals(18.5, one.markers.get(0).position.longitude, 1e-6);
        assertEquals(R.drawable.lock_map, one.markers.get(0).icon);

        // The list's button opens every lock, so Gate and Door are both shown.
        list.findViewById(R.id.button_transactions).performClick();
        GoogleMapStandIn all = open(shadowOf(screen).getNextStartedActivity());
        assertEquals(2, all.markers.size());
        assertEquals("Gate", all.markers.get(0).title);
        // Each recorded camera call starts with its name, followed by its arguments. In the bounds
        // fit that comes last, the width and height are the entries at 2 and 3.
        List<Object> fit = all.camera.get(all.camera.size() - 1);
        assertEquals("newLatLngBoundsWithSize", fit.get(0));
        assertEquals(NVM_device.getInstance().getDisplayWidth(), fit.get(2));
        assertEquals(NVM_device.getInstance().getDisplayHeight(), fit.get(3));
        assertEquals(20f, all.maxZoom, 0f);
    }

    @Test
    public void theNewAssetsMarkerIsPlacedDraggedAndSentBackToTheForm() throws Exception {
        // Port 0 lets the system pick a free port. The key then reports that port as its JSON
        // port, so the app's asset requests go to this service.
        AssetService service = new AssetService(0);
        key.jsonPort = service.port();
        // With the phone's GPS at 0, 0 the form starts without a position, so the first map opens
        // with no marker.
        NVM_device.getInstance().setGpsLatitude(0);
        NVM_device.getInstance().setGpsLongitude(0);
        connect();
        // These are the tag bytes the key returns when the scan is clicked.
        key.tag = new byte[] {0, 0, 0, 0, 0x0A};
        screen.findViewById(R.id.layout_scanTag).performClick();
        // After logging in and confirming the dialog that follows, the new asset form opens.
        AssetJobsTest.login("tech", "glam");
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> AssetJobsTest.showing(R.id.newAsset_button_showLocation));
        Dialog form = ShadowDialog.getLatestDialog();
        TextView lon = form.findViewById(R.id.newAsset_textView_Longitude), lat = form.findViewById(R.id.newAsset_textView_Latitude);

        form.findViewById(R.id.newAsset_button_showLocation).performClick();
        GoogleMapStandIn map = open(shadowOf(screen).getNextStartedActivity());
        assertTrue(map.markers.isEmpty());
        // The first long press places a draggable marker, and a second press places none. The form
        // shows the coordinates rounded to seven decimals: 18.987654321 becomes "18.9876543" and
        // -33.123456789 becomes "-33.1234568".
        map.longPress(new LatLng(-33.123456789, 18.987654321));
        map.longPress(new LatLng(-34, 19));
        assertEquals("a second long press places none", 1, map.markers.size());
        assertTrue(map.markers.get(0).draggable);
        Host.idleUntil(() -> "18.9876543".equals(lon.getText().toString()));
        assertEquals("-33.1234568", lat.getText().toString());

        // Dragging the marker rewrites both fields, with no trailing zeros, as in "18.25".
        map.dragTo(map.markers.get(0), new LatLng(-33.5, 18.25));
        Host.idleUntil(() -> "18.25".equals(lon.getText().toString()));
        assertEquals("-33.5", lat.getText().toString());

        // Once the form has a position, reopening the map places a draggable marker there straight
        // away.
        form.findViewById(R.id.newAsset_button_showLocation).performClick();
        GoogleMapStandIn again = open(shadowOf(screen).getNextStartedActivity());
        assertEquals("with a position, the marker starts there", 1, again.markers.size());
        assertEquals(-33.5, again.markers.get(0).position.latitude, 0);
        assertTrue(again.markers.get(0).draggable);
        service.stop();
    }
}
