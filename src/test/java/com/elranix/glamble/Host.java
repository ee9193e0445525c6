/*
 * Gives the tests shared control of the host side under Robolectric: granted permissions, network
 * state, GPS provider and fixes, and the main looper's clock. idleUntil is the common wait: it
 * alternates real sleeps, so other threads run, with looper time, so posted work and timeouts
 * fire. connect starts the key screen the way the app does and returns only once the key's startup
 * exchange has finished.
 */
package com.elranix.glamble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.GlamKey;

/** The host's part in the app's tests: permissions, network, time, and starting the key screen. */
class Host {

    /**
     * Runs the main looper, its clock keeping pace, until the condition holds: much of the app's
     * work runs on threads.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        boolean holds = condition.getAsBoolean();
        // Up to 800 rounds of 25 ms, about 20 s of both real and looper time. The condition is
        // checked once before the first round, so a condition that already holds costs no waiting.
        for (int i = 0; i < 800 && !holds; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            holds = condition.getAsBoolean();
        }
        // A timeout fails the calling test here instead of letting it go on with the condition
        // false.
        assertTrue(holds);
    }

    /** A main-looper handler that keeps a copy of each message it gets. */
    static Handler recorder(List<Message> into) {
        // The looper recycles a message after it is handled, so a copy is kept in place of the
        // original.
        return new Handler(Looper.getMainLooper(), msg -> into.add(Message.obtain(msg)));
    }

    /** The texts of every TextView in the tree, one a line. */
    static String texts(View view) {
        // EditText and Button are TextViews too, so they end the descent here. A view that is
        // neither a TextView nor a ViewGroup adds nothing.
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    /** The app's permissions granted. */
    static Application permitted() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        return app;
    }

    /** A phone that granted the app's permissions and has no network. */
    static Application phone() {
        // The network is switched off before returning, so a test that wants it must call
        // network(true) after phone().
        network(false);
        return permitted();
    }

    /** Switches the phone's network on or off. */
    static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how "no network" is shown to the app.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static LocationManager gps(boolean on) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        return lm;
    }

    /** A GPS fix of the given accuracy and age, ten seconds after the one before. */
    static void fix(double latitude, double longitude, float accuracy, long ageMs, boolean mock) {
        // Moving the looper clock 10 s before each fix spaces fixes apart in elapsed time and runs
        // any work that was due in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // A positive age makes the fix older than the wall clock, and a negative one puts it in
        // the future.
        location.setTime(System.currentTimeMillis() - ageMs);
        location.setMock(mock);
        // gps(true) turns the provider on for every fix, even after a test has turned it off.
        shadowOf(gps(true)).simulateLocation(location);
    }

    /** Opens the key screen for the key, as the scan screen does, and waits for its NVM and transfer. */
    static ActivityController<keyActivity> connect(GlamKey key) throws InterruptedException {
        Intent intent = new Intent(permitted(), keyActivity.class);
        intent.putExtra(keyActivity.EXTRAS_BLUETOOTH_DEVICE, key.device);
        ActivityController<keyActivity> controller = Robolectric.buildActivity(keyActivity.class, intent).setup();
        // The startup exchange counts as over only after the lock-button characteristic has been
        // written and key.quiet() holds.
        idleUntil(() -> key.writes.contains(com.elranix.glamble.BLE.GattAttributes.UUID_LOCK_BUTTON) && key.quiet());
        return controller;
    }
}
