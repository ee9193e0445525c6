/*
 * Walks through the app from the splash screen to the scan screen to the key screen, printing what
 * each one shows instead of asserting it. Each screen is built from the intent the previous one
 * started, so extras pass along as they do in the app. idleFor of three seconds lets the splash
 * timer fire. The key screen is read only once its box number has been filled in.
 */
package com.elranix.glamble;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubs.GlamKey;

/**
 * Starts the app under Robolectric with the key stand-in and prints what each screen shows:
 * mvn -q test -Dtest=StartGlamble
 */
@RunWith(RobolectricTestRunner.class)
public class StartGlamble {

    @Test
    public void start() throws Exception {
        Host.phone();
        GlamKey key = new GlamKey("00:11:22:33:44:55").advertise();

        Activity splash = Robolectric.setupActivity(SplashscreenActivity.class);
        // The first child of the splash layout is the TextView whose text is printed.
        System.out.println("Splash screen: " + ((TextView) ((android.view.ViewGroup) splash.findViewById(R.id.activity_splashscreen)).getChildAt(0)).getText());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent next = shadowOf(splash).getNextStartedActivity();
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, next).setup().get();
        ListView list = scan.findViewById(R.id.scan_listView);
        // The newline between name and address is replaced so the row prints on one line.
        System.out.println("Scan screen: " + list.getItemAtPosition(0).toString().replace('\n', ' '));
        shadowOf(list).performItemClick(0);

        keyActivity screen = Robolectric.buildActivity(keyActivity.class, shadowOf(scan).getNextStartedActivity()).setup().get();
        // The box number is empty until the key's reply has been processed, so the print waits for
        // it.
        Host.idleUntil(() -> ((TextView) screen.findViewById(R.id.textBoxNr)).getText().length() > 0);
        // The mode prints as manual or automatic from NVM_key's manual flag, with " dynamic" added
        // when that flag is set. It prints the stored transaction count next to the text the
        // screen shows for it.
        System.out.println("Key screen: box " + ((TextView) screen.findViewById(R.id.textBoxNr)).getText()
                + ", mode " + (NVM_key.getInstance().isKey_Mode_Manual() ? "manual" : "automatic")
                + (NVM_key.getInstance().isKey_Mode_Dynamic() ? " dynamic" : "")
                + ", transactions " + NVM_key.getInstance().getTrans_Count()
                + " (" + ((TextView) screen.findViewById(R.id.textViewTransactionCount)).getText() + ")");
    }
}
