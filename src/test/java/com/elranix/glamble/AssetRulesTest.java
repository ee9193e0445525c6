/*
 * Checks the asset service client and the schedule-request dialog. The first test runs the shared
 * Network_Interface through one session against a local AssetService, in the order login, query,
 * post, logout, and then logs in again once the service is stopped. The second opens
 * RequestScheduleDialog on a bare activity and reads back the end-time field, its error and the
 * toasts after each picked time.
 */
package com.elranix.glamble;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import com.elranix.glamble.Glam.MinimalLock;
import com.elranix.glamble.Network.Network_Interface;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.AssetService;

@RunWith(RobolectricTestRunner.class)
public class AssetRulesTest {

    @Test
    public void loginAnswersTheServicesCode() throws Exception {
        AssetService service = new AssetService(0);
        // AssetService is built with 0, and the port it actually listens on is read back through
        // port(); only that value is passed to login.
        String port = String.valueOf(service.port());
        Network_Interface net = Network_Interface.getInstance();
        assertEquals(401, net.login("127.0.0.1", port, "tech", "nope"));
        // Straight after the refused login the ping reports false; it only reports true after the
        // accepted login below.
        assertEquals(false, net.pingHost());
        assertEquals(200, net.login("127.0.0.1", port, "tech", "glam"));
        assertEquals(2, net.getCategories().length);
        assertEquals(true, net.pingHost());
        // The body names a lock id the service does not know, and the service's 404 is expected
        // back unchanged from getResponseCode.
        assertEquals("an unknown lock", 404, net.postScheduleRequest("[{\"lockId\":\"L-9\"}]").getResponseCode());
        net.logout();
        service.stop();
        // With the service stopped nothing answers on the port, and login reports that as -1
        // rather than an HTTP code.
        assertEquals("no service", -1, net.login("127.0.0.1", port, "tech", "glam"));
        net.logout();
    }

    @Test
    public void theEndFollowsTheStartByAnHourAndMustBeLater() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        new RequestScheduleDialog(new Gson().fromJson("{\"lockId\":\"L-2\",\"description\":\"Gate North\"}", MinimalLock.class)).show(activity);
        AlertDialog request = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        TextView endTime = request.findViewById(R.id.dialog_request_editText_endTime);

        request.findViewById(R.id.dialog_request_editText_startTime).performClick();
        // A start of 23:30 sets the end one hour later to 00:30 on the same day, so the end is
        // earlier than the start and the positive button refuses with a toast.
        AssetJobsTest.pick(org.robolectric.shadows.ShadowDialog.getLatestDialog(), 23, 30, 0);
        assertEquals("wraps at midnight on the same day", "00:30", endTime.getText().toString());
        request.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("End Time less than Start Time", ShadowToast.getTextOfLatestToast());
        // Clearing the toast record means the same text asserted at the end can only come from the
        // second refusal.
        ShadowToast.reset();

        request.findViewById(R.id.dialog_request_editText_startTime).performClick();
        AssetJobsTest.pick(org.robolectric.shadows.ShadowDialog.getLatestDialog(), 10, 0, 0);
        assertEquals("11:00", endTime.getText().toString());
        endTime.performClick();
        // A start of 10:00 gives an end of 11:00; picking 9:30 by hand puts an error on the end
        // field, and the positive button still refuses.
        AssetJobsTest.pick(org.robolectric.shadows.ShadowDialog.getLatestDialog(), 9, 30, 0);
        assertEquals("End less than start", ((EditText) endTime).getError().toString());
        request.getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("End Time less than Start Time", ShadowToast.getTextOfLatestToast());
    }
}
