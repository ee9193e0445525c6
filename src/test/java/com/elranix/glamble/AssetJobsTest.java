/*
 * Drives the key screen from KeyScreen through clicks and dialogs. Each test starts its own local
 * AssetService, points key.jsonPort at it and stops it afterwards. The helpers log in, scan a tag
 * set on key, open the new-asset form or pick a date or time, and Host.idleUntil waits for the
 * expected dialog or toast before the checks. The service's recorded categories and schedules
 * serve both as input and as the place where results are checked.
 */
package com.elranix.glamble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.elranix.glamble.Network.Network_Interface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import stubs.AssetService;

/** Scan tag and find lock, against the key stand-in and the asset and lock service on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class AssetJobsTest extends KeyScreen {
    AssetService service;

    @Before
    public void start() throws Exception {
        // The port is read back with port() rather than fixed.
        service = new AssetService(0);
        key.jsonPort = service.port();
    }

    @After
    public void stop() {
        service.stop();
    }

    /**
     * The dialog shown most recently; null before any dialog has been shown.
     */
    static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Tells which dialog is on top: it must exist, be showing and contain the given view.
     */
    static boolean showing(int viewId) {
        return latest() != null && latest().isShowing() && latest().findViewById(viewId) != null;
    }

    /** Answers the login dialog. */
    static void login(String username, String password) throws InterruptedException {
        Host.idleUntil(() -> showing(R.id.login_username));
        Dialog dialog = latest();
        ((TextView) dialog.findViewById(R.id.login_username)).setText(username);
        ((TextView) dialog.findViewById(R.id.login_password)).setText(password);
        ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    void scanTag(byte... tag) {
        // Set before the click, so the scan answers with these bytes.
        key.tag = tag;
        screen.findViewById(R.id.layout_scanTag).performClick();
    }

    @Test
    public void aKnownTagShowsItsAssetAndRequestAccessOpensItsLock() throws Exception {
        connect();
        scanTag(new byte[] {0x00, 0x12, 0x34, 0x56, 0x78});
        login("tech", "glam");
        Host.idleUntil(() -> showing(R.id.textView_assetName));
        Dialog asset = latest();
        assertEquals("Cabinet 12", ((TextView) asset.findViewById(R.id.textView_assetName)).getText().toString());
        assertEquals("Fibre cabinet", ((TextView) asset.findViewById(R.id.textView_assetDesc)).getText().toString());
        assertEquals("Cabinet", ((TextView) asset.findViewById(R.id.textView_assetCategory)).getText().toString());
        // The longitude appears as "18.4241" on the asset dialog.
        assertEquals("18.4241", ((TextView) asset.findViewById(R.id.textView_assetLongitude)).getText().toString());
        assertEquals("Locked", ((TextView) asset.findViewById(R.id.textView_assetLockedState)).getText().toString());

        asset.findViewById(R.id.button_assetRequestAccess).performClick();
        Host.idleUntil(() -> showing(R.id.dialog_request_textView_title));
        assertEquals("Cabinet 12 door", ((TextView) latest().findViewById(R.id.dialog_request_textView_title)).getText().toString());
    }

    /** Scans an unknown tag, logs in and accepts the offer to add an asset: the new asset's form. */
    Dialog newAssetForm() throws InterruptedException {
        connect();
        scanTag(new byte[] {0x00, 0x00, 0x00, 0x00, 0x09});
        login("tech", "glam");
        // Matches the confirm dialog by its message text; it is an appcompat AlertDialog, unlike
        // the framework AlertDialog used for login.
        Host.idleUntil(() -> latest() instanceof androidx.appcompat.app.AlertDialog && latest().isShowing()
                && screen.getString(R.string.newAssetConfirm_message).equals(((TextView) latest().findViewById(android.R.id.message)).getText().toString()));
        ((androidx.appcompat.app.AlertDialog) latest()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> showing(R.id.newAsset_editText_name));
        return latest();
    }

    @Test
    public void anUnknownTagOffersToAddAnAssetWhichTheServiceThenFinds() throws Exception {
        // Set before the form opens, so the form shows them: 18.123456789 appears as 18.1234568,
        // rounded to seven decimals.
        NVM_device.getInstance().setGpsLongitude(18.123456789);
        NVM_device.getInstance().setGpsLatitude(-33.5);
        Dialog form = newAssetForm();
        Spinner categories = form.findViewById(R.id.spinner_assetNewCategory);
        // The service supplies two categories; selection 1 is the second, which the service later
        // reports as "Generator".
        assertEquals(2, categories.getCount());
        assertEquals("18.1234568", ((TextView) form.findViewById(R.id.newAsset_textView_Longitude)).getText().toString());
        ((EditText) form.findViewById(R.id.newAsset_editText_name)).setText("Pump 4");
        categories.setSelection(1);
        form.findViewById(R.id.newAsset_button_submit).performClick();
        // Waits for a new dialog other than the form that carries a message.
        Host.idleUntil(() -> latest() != form && latest().isShowing() && latest().findViewById(android.R.id.message) != null);
        assertEquals("Asset information captured", ((TextView) latest().findViewById(android.R.id.message)).getText().toString());
        // The tag 00 00 00 00 09 is looked up here as asset 9.
        assertEquals("Pump 4", Network_Interface.getInstance().getAsset(9).getName());
        assertEquals("Generator", Network_Interface.getInstance().getAsset(9).getCategory());
    }

    @Test
    public void withNoCategoriesANewAssetIsNotSent() throws Exception {
        // The category list is emptied before the form opens.
        while (service.categories.size() > 0)
            service.categories.remove(0);
        Dialog form = newAssetForm();
        ShadowToast.reset();
        form.findViewById(R.id.newAsset_button_submit).performClick();
        assertEquals("no categories found", ShadowToast.getTextOfLatestToast());
        // After the toast the form stays open.
        assertTrue(showing(R.id.newAsset_editText_name));
    }

    @Test
    public void anAssetWithNoLockSaysSo() throws Exception {
        connect();
        // A known tag whose asset has no lock.
        scanTag(new byte[] {0x00, 0x00, 0x22, 0x22, 0x22});
        login("tech", "glam");
        Host.idleUntil(() -> showing(R.id.button_assetRequestAccess));
        latest().findViewById(R.id.button_assetRequestAccess).performClick();
        Host.idleUntil(() -> latest().isShowing() && latest().findViewById(android.R.id.message) != null
                && "No lock attached to asset.".equals(((TextView) latest().findViewById(android.R.id.message)).getText().toString()));
    }

    @Test
    public void noTagOrAWrongPasswordStopTheFlow() throws Exception {
        connect();
        scanTag(new byte[5]);
        Host.idleUntil(() -> "No TAG found.".equals(ShadowToast.getTextOfLatestToast()));

        scanTag(new byte[] {0x00, 0x12, 0x34, 0x56, 0x78});
        // A wrong password ends in a toast, and no asset dialog opens.
        login("tech", "wrong");
        Host.idleUntil(() -> "Wrong username and/or Password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(showing(R.id.textView_assetName));
    }

    /**
     * For a date picker a, b and c are year, month and day; for a time picker a and b are hour and
     * minute, and c is unused. Idling the main looper lets the picker's listener run before the
     * next check.
     */
    static void pick(Dialog picker, int a, int b, int c) {
        if (picker instanceof DatePickerDialog)
            ((DatePickerDialog) picker).updateDate(a, b, c);
        else
            ((TimePickerDialog) picker).updateTime(a, b);
        ((android.app.AlertDialog) picker).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void findLockSearchesAndRequestsAScheduleForTheExactPick() throws Exception {
        connect();
        screen.findViewById(R.id.layout_findLock).performClick();
        login("lead", "gl:am");
        Host.idleUntil(() -> showing(R.id.dialog_findLock_autoTextView));
        Dialog find = latest();
        Button ok = ((android.app.AlertDialog) find).getButton(Dialog.BUTTON_POSITIVE);
        AutoCompleteTextView search = find.findViewById(R.id.dialog_findLock_autoTextView);
        View searching = find.findViewById(R.id.dialog_findLock_search_progressbar);
        search.setText("Gate");
        // The search progress bar turning invisible means results have arrived.
        Host.idleUntil(() -> searching.getVisibility() == View.INVISIBLE);
        // "Gate" matches two locks, and OK stays off until the text names one lock exactly.
        assertEquals(2, search.getAdapter().getCount());
        assertFalse(ok.isEnabled());
        search.setText("gate north");
        Host.idleUntil(() -> searching.getVisibility() == View.INVISIBLE);
        assertEquals(1, search.getAdapter().getCount());
        // A different case still gives one match, but OK stays off: the exact pick is
        // case-sensitive.
        assertFalse("the pick is exact", ok.isEnabled());
        search.setText("Gate North");
        Host.idleUntil(() -> searching.getVisibility() == View.INVISIBLE);
        assertTrue(ok.isEnabled());
        ok.performClick();
        Host.idleUntil(() -> showing(R.id.dialog_request_editText_jobCard));
        Dialog request = latest();
        assertEquals("Gate North", ((TextView) request.findViewById(R.id.dialog_request_textView_title)).getText().toString());
        String start = ((TextView) request.findViewById(R.id.dialog_request_editText_startTime)).getText().toString();
        String end = ((TextView) request.findViewById(R.id.dialog_request_editText_endTime)).getText().toString();
        // The end hour is the start hour plus one, wrapping at midnight: a start at 23 gives an
        // end at 00.
        assertEquals("an hour after the start", (Integer.parseInt(start.substring(0, 2)) + 1) % 24, Integer.parseInt(end.substring(0, 2)));

        int year = Calendar.getInstance().get(Calendar.YEAR);
        request.findViewById(R.id.dialog_request_editText_endDate).performClick();
        // Month 0 is January, so the end date falls a year before the start.
        pick(latest(), year - 1, 0, 1);
        ((android.app.AlertDialog) request).getButton(Dialog.BUTTON_POSITIVE).performClick();
        assertEquals("End Time less than Start Time", ShadowToast.getTextOfLatestToast());
        // An end before the start sends no schedule for L-2.
        assertNull("nothing is sent", service.schedules.get("L-2"));

        request.findViewById(R.id.dialog_request_editText_endDate).performClick();
        // January 1 of next year puts the end after the start.
        pick(latest(), year + 1, 0, 1);
        ((EditText) request.findViewById(R.id.dialog_request_editText_jobCard)).setText("JC-12");
        ((android.app.AlertDialog) request).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> !request.isShowing() && latest().findViewById(android.R.id.message) != null);
        assertEquals("Request successful\nPlease wait for NOC to approve the schedule.",
                ((TextView) latest().findViewById(android.R.id.message)).getText().toString());
        // The service recorded the job card with the schedule for lock L-2.
        assertEquals("JC-12", service.schedules.get("L-2").get(0).get("jobCard").getAsString());

        // logged in: no second prompt
        screen.findViewById(R.id.layout_findLock).performClick();
        // The second search dialog opens with no login prompt; it must be a new dialog, not the
        // earlier one.
        Host.idleUntil(() -> showing(R.id.dialog_findLock_autoTextView) && latest() != find);
        assertTrue(latest().isShowing());
    }
}
