/*
 * Base class for tests that drive keyActivity connected to a GlamKey through Host.connect.
 * connect() must run before screen is used, and leave() destroys the activity after each test if
 * one was started.
 */
package com.elranix.glamble;

import org.junit.After;
import org.robolectric.android.controller.ActivityController;

import stubs.GlamKey;

/** A test of the key screen connected to the key stand-in; the screen is left after each test. */
abstract class KeyScreen {
    GlamKey key = new GlamKey("00:11:22:33:44:BB");
    ActivityController<keyActivity> controller;
    keyActivity screen;

    void connect() throws InterruptedException {
        controller = Host.connect(key);
        screen = controller.get();
    }

    @After
    public void leave() {
        if (controller != null)
            controller.destroy();
    }
}
