package com.elranix.glamble;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.GlamKey;

/** The host's part in the app's tests: permissions, network, time, and starting the key screen. */
class Host {

    /**
     * Runs the main looper, its clock keeping pace, until the condition holds: much of the app's
     * work runs on threads.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 800 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The texts of every TextView in the tree, one a line. */
    static String texts(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText() + "\n";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.append(texts(((ViewGroup) view).getChildAt(i)));
        return texts.toString();
    }

    /** A phone that granted the app's permissions and has no network (no NTP here). */
    static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        return app;
    }

    /** Opens the key screen for the key, as the scan screen does, and waits for its NVM and transfer. */
    static ActivityController<keyActivity> connect(GlamKey key) throws InterruptedException {
        Intent intent = new Intent(phone(), keyActivity.class);
        intent.putExtra(keyActivity.EXTRAS_BLUETOOTH_DEVICE, key.device);
        ActivityController<keyActivity> controller = Robolectric.buildActivity(keyActivity.class, intent).setup();
        idleUntil(() -> key.writes.contains(com.elranix.glamble.BLE.GattAttributes.UUID_LOCK_BUTTON) && key.quiet());
        return controller;
    }
}
