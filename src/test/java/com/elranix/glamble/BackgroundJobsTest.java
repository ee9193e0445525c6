/*
 * Drives the key screen's background jobs through the phone state that Host sets: network on or
 * off, GPS provider on or off, simulated fixes and installed packages. Most tests connect the key
 * screen and then wait, through Host.idleUntil, for an icon tint, a started settings screen, a
 * toast or a value stored in NVM_device or on the key. Three tests build a Network poller, a
 * TimeCheck and a Root check directly, so their counts and handler messages can be read without
 * the screen.
 */
package com.elranix.glamble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.elranix.glamble.Utils.Network;
import com.elranix.glamble.Utils.Root;
import com.elranix.glamble.Utils.TimeCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.GlinkHub;

/** The key screen's background work: GLINK, phone GPS, network, time and root checks. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends KeyScreen {

    /**
     * Builds the same filter the screen is expected to put on an icon, so a colour check is an
     * equals on colour and SRC_ATOP mode.
     */
    PorterDuffColorFilter tint(int colour) {
        return new PorterDuffColorFilter(colour, PorterDuff.Mode.SRC_ATOP);
    }

    Object filter(int id) {
        return ((ImageView) screen.findViewById(id)).getColorFilter();
    }

    /**
     * Drains the activities the screen has started until one has the action, and returns false
     * once the queue is empty. The intents it passes over are used up, so a later call only sees
     * activities started after this one.
     */
    boolean started(String action) {
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; )
            if (action.equals(i.getAction()))
                return true;
        return false;
    }

    @Test
    public void glinkBridgesTheKeyToTheHubBothWays() throws Exception {
        GlinkHub hub = new GlinkHub(0);
        key.glinkPort = hub.port();
        Host.phone();
        Host.network(true);
        connect();
        // The test waits for CLOSE and for the key to go quiet, so the data sent each way has
        // arrived before the lists are read.
        Host.idleUntil(() -> key.glink.contains("CLOSE") && key.quiet());
        assertEquals(List.of("READY", "OPEN", "CLOSE"), key.glink);
        assertArrayEquals("GLINK DATA".getBytes(), hub.received.get(0));
        // The hub's reply to the key's data is expected to come back through to the key, so the
        // bridge carries data both ways.
        assertArrayEquals("the hub's answer goes back to the key", "GLINK DATA".getBytes(), key.glinkReceived.get(0));
        int arrow = ContextCompat.getColor(screen, R.color.arrowColor);
        Host.idleUntil(() -> tint(arrow).equals(filter(R.id.imgInternetUp)) && tint(arrow).equals(filter(R.id.imgInternetDown)));
        assertEquals(tint(Color.GREEN), filter(R.id.imgInternet));
        hub.stop();
    }

    @Test
    public void openWithNoNetworkIsAnsweredWithClose() throws Exception {
        Host.phone();
        GlinkHub hub = new GlinkHub(0);
        key.glinkPort = hub.port();
        connect();
        // Host.phone leaves the network off, so the key's OPEN is answered with CLOSE and nothing
        // reaches the hub.
        Host.idleUntil(() -> key.glink.size() == 2);
        assertEquals(List.of("READY", "CLOSE"), key.glink);
        assertTrue(hub.received.isEmpty());
        hub.stop();
    }

    @Test
    public void withNoGlinkServerPortTheKeysOpenIsIgnored() throws Exception {
        Host.phone();
        Host.network(true);
        connect();
        Host.idleUntil(key::quiet);
        // The real sleep gives any late reply on another thread time to arrive, and the second
        // wait runs the looper again, so a stray OPEN or CLOSE would show in the list.
        Thread.sleep(300);
        Host.idleUntil(key::quiet);
        assertEquals(List.of("READY"), key.glink);
    }

    @Test
    public void phoneGpsFixesAreStoredShownAndEveryFifthIsWrittenToTheKey() throws Exception {
        Host.phone();
        Host.gps(true);
        connect();
        for (int i = 0; i < 5; i++) {
            Host.fix(-33.92, 18.42, 4f, 0, false);
            // Each wait ends once the fix is stored in NVM_device. The writes are only counted
            // after all five, and exactly one write is expected.
            Host.idleUntil(() -> NVM_device.getInstance().getGpsLatitude() == -33.92);
        }
        Host.idleUntil(() -> key.gpsWrites == 1);
        assertEquals(-33.92, key.gpsLatitude, 1e-6);
        assertEquals(18.42, key.gpsLongitude, 1e-6);
        assertEquals(System.currentTimeMillis() / 1000, key.gpsTime, 60);
        assertFalse(key.gpsSpoofing);
        Host.idleUntil(() -> tint(Color.GREEN).equals(filter(R.id.imgGPS)));

        // A 25 m mock fix turns the icon yellow. Four more bring this batch to five, which gives
        // the second key write with the spoofing flag set.
        Host.fix(-33.93, 18.43, 25f, 0, true);
        Host.idleUntil(() -> tint(Color.YELLOW).equals(filter(R.id.imgGPS)));
        for (int i = 0; i < 4; i++)
            Host.fix(-33.93, 18.43, 25f, 0, true);
        Host.idleUntil(() -> key.gpsWrites == 2);
        assertTrue("a mock provider was seen", key.gpsSpoofing);

        // Turning the provider off marks the GPS unavailable, turns the icon red and opens the
        // location settings.
        Host.gps(false);
        Host.idleUntil(() -> tint(Color.RED).equals(filter(R.id.imgGPS)));
        assertFalse(NVM_device.getInstance().isGpsAvailable());
        Host.idleUntil(() -> started(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Test
    public void theNetworkPollerColoursTheIconAndALossStartsTheTimeCheck() throws Exception {
        Host.phone();
        Host.network(true);
        Host.gps(false);
        connect();
        Host.idleUntil(() -> tint(Color.GREEN).equals(filter(R.id.imgInternet)));
        // Empties the started-activity queue, so the location settings found below must have been
        // opened by the network loss.
        while (shadowOf(screen).getNextStartedActivity() != null) { }
        Host.network(false);
        Host.idleUntil(() -> tint(Color.RED).equals(filter(R.id.imgInternet)));
        Host.idleUntil(() -> started(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        assertEquals("Internet connection or GPS Required!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPollerStoppedAndRunAgainPollsOnce() throws Exception {
        AtomicInteger polls = new AtomicInteger();
        // Every send a Handler makes goes through sendMessageAtTime, so the override counts each
        // poll. Returning true without queueing anything means no message is ever delivered.
        Network poller = new Network(RuntimeEnvironment.getApplication(), 100, new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                polls.incrementAndGet();
                return true;
            }
        }, 0);
        poller.run();
        poller.stop();
        poller.run();
        Thread.sleep(1000);
        poller.stop();
        // Over one second at one poll per 100 ms a single loop makes about 10 polls; the bound of
        // 13 allows for timing slack. A first loop still running after stop, alongside the second,
        // would give about 20.
        assertTrue(polls + " polls in a second, one a 100 ms", polls.get() <= 13);
    }

    @Test
    public void aClockOffFromTheGpsTimeAsksToSetTheTime() throws Exception {
        Host.phone();
        Host.gps(true);
        connect();
        // The fix is ten minutes old, which is outside the allowed gap, so the screen asks for the
        // date settings.
        Host.fix(-33.92, 18.42, 4f, 10 * 60 * 1000, false);
        Host.idleUntil(() -> started(Settings.ACTION_DATE_SETTINGS));
        assertEquals("Set correct time!", ShadowToast.getTextOfLatestToast());
    }

    List<String> timeCheck(long gpsAgeMs) throws InterruptedException {
        List<String> results = new ArrayList<>();
        // Host.phone switches the network off, so only the GPS fix can settle the check. The wait
        // returns as soon as the first message is recorded.
        new TimeCheck(new Handler(Looper.getMainLooper(), m -> results.add(m.obj.toString())), Host.phone());
        Host.fix(0, 0, 4f, gpsAgeMs, false);
        Host.idleUntil(() -> !results.isEmpty());
        return results;
    }

    @Test
    public void timeCheckAllowsFiveMinutesEitherWay() throws Exception {
        Host.gps(true);
        // A fix 4 minutes old passes; one 6 minutes old, or 6 minutes ahead because the age is
        // negative, fails.
        assertEquals(List.of("timeCorrect"), timeCheck(4 * 60 * 1000));
        assertEquals(List.of("timeRequired"), timeCheck(6 * 60 * 1000));
        assertEquals(List.of("timeRequired"), timeCheck(-6 * 60 * 1000));

        // With the network and the GPS both off and no fix given, the check answers
        // connectionRequired.
        Host.gps(false);
        List<String> results = new ArrayList<>();
        new TimeCheck(new Handler(Looper.getMainLooper(), m -> results.add(m.obj.toString())), Host.phone());
        Host.idleUntil(() -> !results.isEmpty());
        assertEquals("no network and no GPS", List.of("connectionRequired"), results);
    }

    @Test
    public void gpsAccuracyMustBeBetterThanTenMetres() {
        NVM_device device = NVM_device.getInstance();
        device.setGpsAccuracy(9.9f);
        // The bound is strict: 9.9 m passes and exactly 10 m fails.
        assertTrue(device.checkGpsAccuracy());
        device.setGpsAccuracy(10f);
        assertFalse(device.checkGpsAccuracy());
    }

    @Test
    public void aRunningMockLocationAppIsASpoofingWarning() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Root.checkDeviceRoot(app);
        // The sleep gives the check time to finish before the warning is asserted to be still off.
        Thread.sleep(200);
        assertFalse(NVM_device.getInstance().getSpoofingWarning());

        // The same package name appears both as a running service's process and as an installed
        // package that asks for ACCESS_MOCK_LOCATION.
        ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
        service.process = "com.Fake.GPS:remote";
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(service));
        PackageInfo mock = new PackageInfo();
        mock.packageName = "com.Fake.GPS";
        mock.applicationInfo = new ApplicationInfo();
        mock.applicationInfo.packageName = "com.Fake.GPS";
        mock.requestedPermissions = new String[] {"android.permission.ACCESS_MOCK_LOCATION"};
        shadowOf(app.getPackageManager()).installPackage(mock);
        Root.checkDeviceRoot(app);
        Host.idleUntil(() -> NVM_device.getInstance().getSpoofingWarning());
    }
}
