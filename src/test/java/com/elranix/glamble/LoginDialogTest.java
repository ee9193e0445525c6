/*
 * Checks LoginDialog when there is no session. It shows an AlertDialog. OK with an empty username
 * sets an error on the field, keeps the dialog open and sends nothing. Cancel sends
 * LOGIN_ERR_CANCELLED to the Handler that was passed in.
 */
package com.elranix.glamble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginDialogTest {

    @Test
    public void withNoSessionAsksAndCancelReportsCancelled() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Message[] result = new Message[1];
        // Creating the dialog is enough to start it. The callback keeps a copy made with
        // Message.obtain, because the Looper recycles the original once handleMessage returns.
        new LoginDialog(activity, new Handler(msg -> {
            result[0] = Message.obtain(msg);
            return true;
        }));
        // The dialog appears only after queued work runs, so the test waits until one is showing.
        Host.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // The username is empty, so OK leaves the dialog open and result stays null.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TextView username = dialog.findViewById(R.id.login_username);
        assertEquals("Username is required", username.getError().toString());
        assertTrue(dialog.isShowing());
        assertNull(result[0]);

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idleUntil(() -> result[0] != null);
        assertNotNull(result[0]);
        // The result code comes back in arg1.
        assertEquals(LoginDialog.LOGIN_ERR_CANCELLED, result[0].arg1);
    }
}
