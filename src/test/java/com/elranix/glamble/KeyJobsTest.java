/*
 * Drives the key screen's user-facing jobs end to end: button presses, the back dialog, info taps,
 * transaction and profile lists, and the help overlay. Each test connects through KeyScreen, acts
 * on a view, then waits with Host.idleUntil for the key's commands, a view's text or colour, a
 * toast or the latest dialog. Helpers find text inside the latest dialog, so the checks do not
 * depend on which builder made it.
 */
package com.elranix.glamble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import stubs.GlamKey;

/** The key screen's jobs over Bluetooth, against the key stand-in. */
@RunWith(RobolectricTestRunner.class)
public class KeyJobsTest extends KeyScreen {

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * True only when the latest dialog exists, is still showing, and has the text somewhere in its
     * view tree.
     */
    static boolean showing(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && Host.texts(d.getWindow().getDecorView()).contains(text);
    }

    @Test
    public void theInfoTapsShowGpsAndNetworkState() throws Exception {
        Host.network(true);
        connect();
        screen.findViewById(R.id.layout_keyActivity_gpsInfo).performClick();
        // This test never turns the GPS on, so the GPS tap reports it disabled while the network
        // tap reports it enabled.
        assertEquals("GPS Disabled", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.layout_keyActivity_networkInfo).performClick();
        assertEquals("Network Enabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockAndUnlockFollowTheKeysProgress() throws Exception {
        connect();
        ProgressBar bar = screen.findViewById(R.id.progressBar);
        screen.findViewById(R.id.key_imageButtonLock).performClick();
        Host.idleUntil(() -> bar.getVisibility() == View.VISIBLE && showing("Locking in progress. Keep the key on the lock."));
        Host.idleUntil(key::quiet);
        // After the key goes quiet the progress bar and the locking dialog are gone again.
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("LOCKED", text(R.id.key_textViewMiddleDisplayArea));

        screen.findViewById(R.id.key_imageButtonUnlock).performClick();
        Host.idleUntil(() -> key.commands.size() == 3 && key.quiet());
        // The TX is already in the list from connecting; the lock press added CLOSE and the unlock
        // press OPEN.
        assertEquals(Arrays.asList("TX", "CLOSE", "OPEN"), key.commands);
        assertEquals("UNLOCKED", text(R.id.key_textViewMiddleDisplayArea));
        assertEquals(Color.GREEN, ((TextView) screen.findViewById(R.id.key_textViewMiddleDisplayArea)).getCurrentTextColor());
    }

    static void touch(View v, int action) {
        // A single-point event at (1, 1) with no meta keys; dispatching it directly lets two
        // buttons be held at the same time.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    @Test
    public void bothButtonsSendTxAndBackOffersSyncUntilTheTransferEnds() throws Exception {
        connect();
        View lock = screen.findViewById(R.id.key_imageButtonLock), unlock = screen.findViewById(R.id.key_imageButtonUnlock);
        touch(lock, MotionEvent.ACTION_DOWN);
        touch(unlock, MotionEvent.ACTION_DOWN);
        // Lock is held, then unlock is pressed, then lock is released. With both down at once the
        // key is sent TX, not a lock command, and the key is marked as needing a sync.
        touch(lock, MotionEvent.ACTION_UP);
        Host.idleUntil(() -> key.commands.size() == 2);
        assertEquals("TX", key.commands.get(1));
        assertTrue(NVM_key.getInstance().isSyncRequired());

        screen.onBackPressed();
        AlertDialog back = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(back.getWindow().getDecorView()).contains("WARNING - SYNC REQUIRED"));
        // The neutral button sends TX without leaving, so the screen stays open.
        back.getButton(Dialog.BUTTON_NEUTRAL).performClick();
        Host.idleUntil(() -> key.commands.size() == 3 && key.quiet());
        assertEquals("TX", key.commands.get(2));
        assertFalse("progress 228 clears it", NVM_key.getInstance().isSyncRequired());
        assertFalse(screen.isFinishing());

        // The transfer button sends a fourth command and sets sync-required again; the final wait
        // lets that transfer finish before the test ends.
        screen.findViewById(R.id.key_button_transfer).performClick();
        Host.idleUntil(() -> key.commands.size() == 4);
        assertTrue(NVM_key.getInstance().isSyncRequired());
        Host.idleUntil(key::quiet);
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        connect();
        screen.onBackPressed();
        AlertDialog back = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(back.getWindow().getDecorView()).contains(screen.getString(R.string.alertDialog_Back_Title)));
        // The negative button only closes the dialog; leaving happens on the positive button of a
        // second back press.
        back.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Host.idleUntil(() -> !back.isShowing());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(screen::isFinishing);
    }

    @Test
    public void displayLinesBatteryAndCountFillTheScreen() throws Exception {
        connect();
        key.line(0, "red", "BOTTOM");
        key.line(2, "yellow", "TOP 25°C");
        key.line(3, "blue", "AUTO");
        key.battery(45);
        key.mode = 1;
        key.transactions.add(new GlamKey.Transaction("Gate", 0, 0, 0, 0, ""));
        key.count();
        // The wait is on the mode text and the lock count, which come from the last updates, so by
        // then the other display values are expected in place.
        Host.idleUntil(() -> "AUTO".equals(text(R.id.key_textViewKeyMode)) && "1".equals(text(R.id.textViewLockCount)));
        assertEquals("BOTTOM", text(R.id.key_textViewBottomDisplayArea));
        assertEquals(Color.RED, ((TextView) screen.findViewById(R.id.key_textViewBottomDisplayArea)).getCurrentTextColor());
        assertEquals("TOP 25°C", text(R.id.key_textViewTopDisplayArea));
        // A battery of 45 is expected to show as the battery_2y drawable and to be stored
        // unchanged in NVM_key.
        assertEquals(R.drawable.battery_2y, shadowOf(((android.widget.ImageView) screen.findViewById(R.id.imgBattery)).getDrawable()).getCreatedFromResId());
        assertEquals(45, NVM_key.getInstance().getKey_Battery_Val());
        assertEquals(screen.getString(R.string.availableTransactions_One), text(R.id.textViewTransactionCount));
        // Mode 1 is expected to show the manual-mode image.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.key_imageView_manualMode).getVisibility());
    }

    @Test
    public void theLockListShowsTheTransactionsInTheColoursOfTheirWindows() throws Exception {
        // Times are in seconds. Gate's window runs from an hour ago to an hour ahead and includes
        // now, so it is green. Old door's window closed an hour ago, so it is red.
        long now = System.currentTimeMillis() / 1000;
        key.transactions.add(new GlamKey.Transaction("Gate", -33.9, 18.4, now - 3600, now + 3600, "JC-7"));
        key.transactions.add(new GlamKey.Transaction("Old door", -33.8, 18.5, now - 7200, now - 3600, ""));
        connect();
        screen.findViewById(R.id.layout_lockTransactions).performClick();
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.listView_transactions) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView_transactions);
        // Robolectric does not lay out list rows by itself, so the items are created from the
        // adapter before getChildAt can find them.
        shadowOf(list).populateItems();
        assertEquals(2, list.getCount());
        TextView gate = list.getChildAt(0).findViewById(R.id.textView_transactionRow_Desc);
        assertEquals("Gate", gate.getText().toString());
        assertEquals(Color.GREEN, gate.getCurrentTextColor());
        assertEquals("#: JC-7", ((TextView) list.getChildAt(0).findViewById(R.id.textView_transactionRow_JobC)).getText().toString());
        assertEquals(Color.RED, ((TextView) list.getChildAt(1).findViewById(R.id.textView_transactionRow_Desc)).getCurrentTextColor());
    }

    @Test
    public void noTransactionsGiveAToastAndNoRead() throws Exception {
        connect();
        screen.findViewById(R.id.layout_lockTransactions).performClick();
        assertEquals("No Transactions available", ShadowToast.getTextOfLatestToast());
        // With no transactions, only a toast appears and no read progress dialog is left showing.
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    void openProfiles() {
        screen.findViewById(R.id.key_appBar_profile_imageButton).performClick();
    }

    static String dialogMessage() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null unless the latest dialog is an appcompat AlertDialog that is still showing, so a
        // closed or different dialog never matches.
        if (!(d instanceof AlertDialog) || !d.isShowing())
            return null;
        TextView message = d.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    @Test
    public void profilesAreListedAndTheChosenOneIsWrittenBack() throws Exception {
        key.profiles.addAll(Arrays.asList("Home", "Site", "Depot"));
        connect();
        openProfiles();
        Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.listView_profiles) != null);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView_profiles);
        shadowOf(list).populateItems();
        assertEquals(3, list.getCount());
        // The first profile is shown as the active one.
        assertEquals("Home(active)", ((TextView) list.getChildAt(0)).getText().toString());

        // Choosing the profile already active is refused, and nothing is written to the key.
        shadowOf(list).performItemClick(0);
        Host.idleUntil(() -> "Profile already selected.".equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();

        openProfiles();
        Host.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.listView_profiles) != null && ShadowDialog.getLatestDialog().isShowing());
        list = ShadowDialog.getLatestDialog().findViewById(R.id.listView_profiles);
        shadowOf(list).populateItems();
        // Choosing the third profile writes index 2 to the key and asks for a reconnect;
        // dismissing that message ends the screen.
        shadowOf(list).performItemClick(2);
        Host.idleUntil(() -> "Profile updated.\nPlease reconnect key.".equals(dialogMessage()));
        Host.idleUntil(() -> key.activeProfile == 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        Host.idleUntil(screen::isFinishing);
    }

    @Test
    public void noProfilesAndAKeyThatNeedsASyncEachSaySo() throws Exception {
        connect();
        openProfiles();
        Host.idleUntil(() -> "No profiles found.".equals(dialogMessage()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        // The first screen is destroyed before a new key with its own address is assigned and
        // connected.
        controller.destroy();

        key = new GlamKey("00:11:22:33:44:BC");
        key.needsSync = true;
        connect();
        openProfiles();
        Host.idleUntil(() -> "Key requires sync.".equals(dialogMessage()));
    }

    @Test
    public void noAnswerToTheProfileCountTimesOut() throws Exception {
        key.answersProfiles = false;
        connect();
        openProfiles();
        // A key that never answers the profile count gives a timeout message. idleUntil advances
        // looper time, so the wait for the timeout runs in looper time.
        Host.idleUntil(() -> "Fetch profile timeout.".equals(dialogMessage()));
    }

    @Test
    public void aKeyOlderThan10_10_0HidesTheProfileButton() throws Exception {
        // As plain strings "10.9.7" sorts after "10.10.0", so this only passes if the version
        // parts are compared as numbers.
        key.software = "10.9.7";
        connect();
        Host.idleUntil(() -> screen.findViewById(R.id.key_appBar_profile_imageButton).getVisibility() == View.INVISIBLE);
    }

    @Test
    public void theInfoAreasShowTheirValues() throws Exception {
        connect();
        screen.findViewById(R.id.layout_keyActivity_batteryInfo).performClick();
        assertEquals("Battery Level:\t80%", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.layout_keyActivity_keyInfo).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("SN:\t1A2B\nBOX:\tBOX 201\nKey Software Version: 10.10.0\n"));
        // The GPS values are written straight into NVM_device, so the toast reads stored values
        // with no fix needed.
        NVM_device.getInstance().setGpsAvailable(true);
        NVM_device.getInstance().setGpsLongitude(18.42);
        NVM_device.getInstance().setGpsLatitude(-33.92);
        NVM_device.getInstance().setGpsAccuracy(4f);
        screen.findViewById(R.id.layout_keyActivity_gpsInfo).performClick();
        assertEquals("GPS Enabled\nLongitude:\t18.42\nLatitude:\t\t-33.92\nAccuracy:\t4.0m", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void helpOpensTheOverlayWhichATapOrBackCloses() throws Exception {
        connect();
        screen.findViewById(R.id.key_appBar_info_imageButton).performClick();
        android.content.Intent help = shadowOf(screen).getNextStartedActivity();
        assertEquals(keyOverlayActivity.class.getName(), help.getComponent().getClassName());
        // Two separate overlays are built from the same intent: one is closed by a tap on its root
        // and the other by back.
        keyOverlayActivity tapped = Robolectric.buildActivity(keyOverlayActivity.class, help).setup().get();
        tapped.findViewById(R.id.keyOv_root).performClick();
        assertTrue(tapped.isFinishing());
        keyOverlayActivity back = Robolectric.buildActivity(keyOverlayActivity.class, help).setup().get();
        back.onBackPressed();
        assertTrue(back.isFinishing());
    }
}
