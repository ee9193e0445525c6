/*
 * Keeps the stored GPS fix current and periodically pushes it to the peer over one characteristic.
 * GlamGPS reports to mGPSHandler with arg1 0 for a new location, 1 for a failed update and 2 for
 * no GPS. Each case stores position, accuracy, date or availability in NVM_device and posts a
 * colour to the UI handler. On every fifth new location, write() encodes the stored time,
 * latitude, longitude and spoofing flag as a KMsg SET message and writes it to the characteristic.
 * setup must be called before scan, since scan uses the GlamGPS object that setup creates.
 */
package com.elranix.glamble.BLE.Services;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.elranix.glamble.BLE.BLE_characteristic;
import com.elranix.glamble.GLAM;
import com.elranix.glamble.NVM_device;
import com.elranix.glamble.Utils.GlamGPS;
import com.elranix.glamble.Utils.Utilities;
import com.elranix.glamble.ViewController;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kmsg.Codec;
import kmsg.KMsg;

public class BLE_GPSService {
    private static final boolean DEBUG_ENABLED = false;
    private static String TAG = BLE_GPSService.class.getSimpleName();

    // Kmsg data members
    private static final GLAM glam = new GLAM();
    /**
     * The codec is built once from the GLAM dictionary and shared by every instance for encoding
     * tags.
     */
    private static final Codec codec = new Codec(glam.DictDef);

    private BLE_characteristic mGPSChar;
    private Handler mUiHandler;
    private int mUiHandlerArg1;
    private GlamGPS mGlamGPS;

    private int mUpdateCount = 0;

    public BLE_GPSService(BLE_characteristic charac)
    {
        this.mGPSChar = charac;
        this.mGPSChar.registerCharacteristic();
        this.mGPSChar.setHdlcRequired(true);
    }

    /**
     * arg2 carries the kind value passed by the caller (0, 1 or 2 below), and obj carries the
     * colour, or null. Nothing is sent before setup supplies a handler.
     */
    private void postUiHandler(int arg, ViewController.gpsColours data)
    {
        if (mUiHandler == null)
        {
            return;
        }

        Message msg = new Message();
        msg.arg1 = mUiHandlerArg1;
        msg.arg2 = arg;
        msg.obj = data;
        mUiHandler.sendMessage(msg);
    }

    public void setup(Context context, Handler handler, int handlerArg1)
    {
        mGlamGPS = new GlamGPS(mGPSHandler, context);
        mUiHandler = handler;
        mUiHandlerArg1 = handlerArg1;
    }

    public void scan(boolean enable)
    {
        if (enable)
        {
            mGlamGPS.scan();
        }
        else
        {
            mGlamGPS.stop();
        }
    }

    private final Handler mGPSHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            switch(msg.arg1)
            {
                case 0: // gps updated
                    final Location loc = (Location) msg.obj;

                    // With the post-increment, the counter goes 0 to 1, 1 to 2, 2 to 3 and 3 to 4
                    // without writing. On the fifth location, 4 > 3 triggers a write and resets
                    // the counter, so one message goes out per five fixes. write() runs before the
                    // thread below stores this fix, so it sends values stored by earlier updates.
                    if (mUpdateCount++ > 3)
                    {
                        mUpdateCount = 0;
                        write();
                    }

                    // A new thread is started for each fix, so storing the fix and posting its
                    // colour happen off the handler's thread and in no fixed order across fixes.
                    Thread gpsThread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            Date gpsDate = new Date(loc.getTime());

                            NVM_device.getInstance().setGpsAvailable(true);

                            // With a spoofing warning set and a network available, the fix is not
                            // stored and no colour is posted. Only the availability flag set above
                            // changes.
                            if (NVM_device.getInstance().getSpoofingWarning()) {
                                if (NVM_device.getInstance().isNetworkAvailable()) {
                                    return;
                                }

                                NVM_device.getInstance().setGpsDate(gpsDate);
                                NVM_device.getInstance().setGpsLongitude(loc.getLongitude());
                                NVM_device.getInstance().setGpsLatitude(loc.getLatitude());
                                NVM_device.getInstance().setGpsAccuracy(loc.getAccuracy());
                            } else {
                                NVM_device.getInstance().setGpsDate(gpsDate);
                                NVM_device.getInstance().setGpsLongitude(loc.getLongitude());
                                NVM_device.getInstance().setGpsLatitude(loc.getLatitude());
                                NVM_device.getInstance().setGpsAccuracy(loc.getAccuracy());
                            }

                            if (NVM_device.getInstance().checkGpsAccuracy())
                            {
                                // GPS accuracy is okay
                                postUiHandler(0, ViewController.gpsColours.GREEN);
                            }
                            else
                            {
                                // GPS accuracy is not good enough
                                postUiHandler(0, ViewController.gpsColours.GREEN);
                                postUiHandler(1, ViewController.gpsColours.YELLOW);
                            }
                        }
                    });

                    gpsThread.start();

                    break;

                case 1: //update GPS position failed
                    // A failed update still counts GPS as available but resets the fix to zero
                    // coordinates, the epoch date and Float.MAX_VALUE accuracy, and it posts
                    // YELLOW as kind 0.
                    NVM_device.getInstance().setGpsAvailable(true);
                    NVM_device.getInstance().setGpsLongitude(0);
                    NVM_device.getInstance().setGpsLatitude(0);
                    NVM_device.getInstance().setGpsAccuracy(Float.MAX_VALUE);
                    NVM_device.getInstance().setGpsDate(new Date(0));

                    postUiHandler(0, ViewController.gpsColours.YELLOW);
                    break;

                case 2: //GPS Info is not available
                    // Unlike case 1, this case also clears availability. The kind-2 message
                    // carries no object.
                    NVM_device.getInstance().setGpsAvailable(false);
                    NVM_device.getInstance().setGpsLongitude(0);
                    NVM_device.getInstance().setGpsLatitude(0);
                    NVM_device.getInstance().setGpsAccuracy(Float.MAX_VALUE);
                    NVM_device.getInstance().setGpsDate(new Date(0));

                    postUiHandler(0, ViewController.gpsColours.RED);
                    postUiHandler(2, null);
                    break;
            }
            return false;
        }
    });

    private void write()
    {
        // getTimeInMillis does not depend on the calendar's zone, so dividing by 1000 gives whole
        // seconds since the epoch. A date 1,500 ms after the epoch becomes 1, and the epoch date
        // stored by cases 1 and 2 becomes 0.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(NVM_device.getInstance().getGpsDate());

        long glamlon = Utilities.scalePosition(NVM_device.getInstance().getGpsLongitude());
        long glamlat = Utilities.scalePosition(NVM_device.getInstance().getGpsLatitude());

        // Message and tag IDs are the ordinals of the GLAM enums, so reordering those enums
        // changes the values sent.
        KMsg msg = new KMsg(GLAM.GLAM_MsgID.MSG_SET.ordinal());
        msg.addTag(codec.getTag(GLAM.GLAM_TagID.TAG_LOCK_TIME.ordinal(), cal.getTimeInMillis() / 1000L));
        msg.addTag(codec.getTag(GLAM.GLAM_TagID.TAG_LOCK_LAT.ordinal(), glamlat));
        msg.addTag(codec.getTag(GLAM.GLAM_TagID.TAG_LOCK_LON.ordinal(), glamlon));

        if (NVM_device.getInstance().getSpoofingWarning()){
            // The spoofing tag carries no value, and it is added only while the warning is set.
            msg.addTag(codec.getTag(GLAM.GLAM_TagID.TAG_GPS_SPOOFING.ordinal()));
        }

        mGPSChar.write(Utilities.kMsgToBytes(msg));
    }
}
