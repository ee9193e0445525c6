/*
 * Relays phone GPS fixes from GlamGPS into NVM_device, reports fix quality to a UI Handler, and
 * periodically writes the stored position to the device as a KMsg over an HDLC-framed
 * characteristic. GlamGPS is given mGPSHandler in setup, and messages on it are routed by arg1.
 * Arg1 0 carries a Location, while 1 and 2 reset the stored fix with GPS marked available or
 * unavailable. setup must run before scan, since scan calls mGlamGPS directly.
 */
package com.elranix.glamble;

import com.elranix.glamble.BLE.BLE_characteristic;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kmsg.Codec;
import kmsg.KMsg;

class BLE_GPSService {
    private static String TAG = "BLE_GPSService";
    private static final boolean DEBUG_ENABLED = false;
    private BLE_characteristic mGPSChar;

    private int mUiHandlerArg1;
    private Handler mUiHandler;

    private GlamGPS mGlamGPS;

    /**
     * These are shared by all instances. The codec is built from the GLAM dictionary definition
     * and turns tag ids and values into KMsg tags.
     */
    private static final GLAM glam = new GLAM();
    private static final Codec codec = new Codec(glam.DictDef);
    private int mUpdateCount = 0;

    private Handler mGPSHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case 0: {
                    final Location loc = (Location) msg.obj;
                    // The post-increment counts location messages. Values 0 to 3 compare false;
                    // the fifth message sees 4, resets the count and writes, so every fifth fix
                    // triggers a write. write runs before the thread below stores this fix, so it
                    // sends the previously stored one.
                    if (mUpdateCount++ > 3) {
                        mUpdateCount = 0;
                        write();
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Date time = new Date(loc.getTime());
                            NVM_device.getInstance().setGpsAvailable(true);
                            // With the spoofing warning set, a fix is ignored entirely while a
                            // network is available: nothing is stored and no colour is posted.
                            // Otherwise both branches store the same four fields.
                            if (NVM_device.getInstance().getSpoofingWarning()) {
                                if (NVM_device.getInstance().isNetworkAvailable()) {
                                    return;
                                }
                                NVM_device.getInstance().setGpsDate(time);
                                NVM_device.getInstance().setGpsLongitude(loc.getLongitude());
                                NVM_device.getInstance().setGpsLatitude(loc.getLatitude());
                                NVM_device.getInstance().setGpsAccuracy(loc.getAccuracy());
                            } else {
                                NVM_device.getInstance().setGpsDate(time);
                                NVM_device.getInstance().setGpsLongitude(loc.getLongitude());
                                NVM_device.getInstance().setGpsLatitude(loc.getLatitude());
                                NVM_device.getInstance().setGpsAccuracy(loc.getAccuracy());
                            }
                            // UI messages use arg2 as the slot and obj as the colour. An accurate
                            // fix sets slot 0 green; an inaccurate one sets slot 0 green and slot
                            // 1 yellow.
                            if (NVM_device.getInstance().checkGpsAccuracy()) {
                                postUiHandler(0, ViewController.gpsColours.GREEN);
                            } else {
                                postUiHandler(0, ViewController.gpsColours.GREEN);
                                postUiHandler(1, ViewController.gpsColours.YELLOW);
                            }
                        }
                    }).start();
                    break;
                }
                case 1:
                    NVM_device.getInstance().setGpsAvailable(true);
                    NVM_device.getInstance().setGpsLongitude(0);
                    NVM_device.getInstance().setGpsLatitude(0);
                    // Float.MAX_VALUE accuracy and a zero epoch date make the stored fix as poor
                    // and as old as the fields allow.
                    NVM_device.getInstance().setGpsAccuracy(Float.MAX_VALUE);
                    NVM_device.getInstance().setGpsDate(new Date(0L));
                    postUiHandler(0, ViewController.gpsColours.YELLOW);
                    break;
                case 2:
                    NVM_device.getInstance().setGpsAvailable(false);
                    NVM_device.getInstance().setGpsLongitude(0);
                    NVM_device.getInstance().setGpsLatitude(0);
                    NVM_device.getInstance().setGpsAccuracy(Float.MAX_VALUE);
                    NVM_device.getInstance().setGpsDate(new Date(0L));
                    postUiHandler(0, ViewController.gpsColours.RED);
                    postUiHandler(2, null);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    BLE_GPSService(BLE_characteristic gpsChar) {
        mGPSChar = gpsChar;
        mGPSChar.registerCharacteristic();
        // hdlc data
        mGPSChar.setHdlcRequired(true);
    }

    private void postUiHandler(int arg2, ViewController.gpsColours gpsColour) {
        if (mUiHandler == null) return;
        Message msgToSend = new Message();
        msgToSend.arg1 = mUiHandlerArg1;
        msgToSend.arg2 = arg2;
        msgToSend.obj = gpsColour;
        mUiHandler.sendMessage(msgToSend);
    }

    /**
     * Each call creates a new GlamGPS wired to mGPSHandler, replacing the one that scan uses.
     */
    void setup(Context context, Handler uiHandler, int uiArg1) {
        mGlamGPS = new GlamGPS(mGPSHandler, context);
        mUiHandler = uiHandler;
        mUiHandlerArg1 = uiArg1;
    }

    /**
     * Try to find a GPS satellite to scan for a new location
     *
     * @param run, true start the scanner
     */
    void scan(boolean run) {
        if (run) {
            mGlamGPS.scan();
        } else {
            mGlamGPS.stop();
        }
    }

    /**
     * Send GPS info to the device over Bluetooth
     */
    private void write() {
        // The UTC calendar only holds the stored date. getTimeInMillis is an epoch count
        // independent of zone, and dividing by 1000 truncates to whole seconds, so 1999 ms becomes
        // 1.
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        time.setTime(NVM_device.getInstance().getGpsDate());
        long longitude = Utilities.scalePosition(NVM_device.getInstance().getGpsLongitude());
        long latitude = Utilities.scalePosition(NVM_device.getInstance().getGpsLatitude());

        // Message and tag ids are enum ordinals, so reordering GLAM_MsgID or GLAM_TagID changes
        // what is sent.
        KMsg msg = new KMsg(GLAM.GLAM_MsgID.MSG_SET.ordinal());

        msg.addTag(codec.getTag(GLAM.GLAM_TagID.TAG_LOCK_TIME.ordinal(), time.getTimeInMillis() / 1000));

        msg.addTag(codec.getTag(GLAM.GLAM_TagID.TAG_LOCK_LAT.ordinal(), latitude));
        msg.addTag(codec.getTag(GLAM.GLAM_TagID.TAG_LOCK_LON.ordinal(), longitude));
        // The spoofing tag carries no value; its presence alone marks the warning.
        if (NVM_device.getInstance().getSpoofingWarning())
            msg.addTag(codec.getTag(GLAM.GLAM_TagID.TAG_GPS_SPOOFING.ordinal()));

        mGPSChar.write(Utilities.kMsgToBytes(msg));
    }
}
