/*
 * Turns notifications from five display characteristics into messages for a UI handler. All five
 * feed the shared displayHandler, which switches on msg.arg1 values 0 to 4. Value 0 starts a new
 * DisplayClass with a transfer type, 1 adds its description, and 2 adds its status and sends the
 * object on, so the three must arrive in that order. Values 3 and 4 carry progress and battery
 * numbers, and progress also sets or clears the sync-required flag in NVM_key. Every message to
 * the UI carries the registered arg as arg1 and a kind in arg2: 0 for DisplayClass, 1 for
 * progress, 2 for battery.
 */
package com.elranix.glamble.BLE.Services;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elranix.glamble.BLE.BLE_characteristic;
import com.elranix.glamble.DisplayClass;
import com.elranix.glamble.NVM_key;
import com.elranix.glamble.Utils.Utilities;

public class BLE_DisplayService {
    private static String TAG = BLE_DisplayService.class.getSimpleName();

    // Data members
    private BLE_characteristic mLineNumberChar;
    private BLE_characteristic mLineColorChar;
    private BLE_characteristic mLineStringChar;
    private BLE_characteristic mProgressBar;
    private BLE_characteristic mBatteryChar;

    private Handler mHandler;
    private int mHandlerArg1;
    private DisplayClass mDisplayClass = null;

    public BLE_DisplayService(BLE_characteristic LineNumberChar, BLE_characteristic LineColorChar, BLE_characteristic LineStringChar, BLE_characteristic ProgressBar, BLE_characteristic BatteryChar)
    {
        // Initialise and register the line number characteristic
        this.mLineNumberChar = LineNumberChar;
        this.mLineNumberChar.registerCharacteristic();
        // The number given with displayHandler, 0 here and up to 4 below, matches the case in
        // displayHandler's switch that handles this characteristic, so changing it moves the
        // characteristic to another case.
        this.mLineNumberChar.registerHandler(displayHandler,0);

        // Initialise and register the line color characteristic
        this.mLineColorChar = LineColorChar;
        this.mLineColorChar.registerCharacteristic();
        this.mLineColorChar.registerHandler(displayHandler,1);

        // Initialise and register the line string characteristic
        this.mLineStringChar = LineStringChar;
        this.mLineStringChar.registerCharacteristic();
        // Of the five characteristics, only the string one is marked as needing HDLC.
        this.mLineStringChar.setHdlcRequired(true);
        this.mLineStringChar.registerHandler(displayHandler,2);

        // Initialise and register the progress bar characteristic
        this.mProgressBar = ProgressBar;
        this.mProgressBar.registerCharacteristic();
        this.mProgressBar.registerHandler(displayHandler,3);

        // Initialise and register the battery characteristic
        this.mBatteryChar = BatteryChar;
        this.mBatteryChar.registerCharacteristic();
        this.mBatteryChar.registerHandler(displayHandler,4);
    }

    public void registerUIHandler(Handler handler, int arg)
    {
        // A null handler is logged and ignored, and any earlier handler and arg stay in place.
        // Until a handler is set, every UI message below is dropped.
        if (handler == null)
        {
            Log.e(TAG, "no valid handler found");
            return;
        }

        mHandler = handler;
        mHandlerArg1 = arg;
    }

    public void setNotification(boolean enable)
    {
        // Notifications for all five characteristics are switched together, so none can be enabled
        // alone through this class.
        mLineNumberChar.setNotification(enable);
        mLineColorChar.setNotification(enable);
        mLineStringChar.setNotification(enable);
        mProgressBar.setNotification(enable);
        mBatteryChar.setNotification(enable);
    }

    private void registerCharacteristics()
    {
    }

    private final Handler displayHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            byte[] data = (byte[]) msg.obj;

            switch (msg.arg1)
            {
                case 0:
                    int type = Utilities.fromByteArray(data);
                    // Each line-number value replaces the object being built. A description or
                    // status that arrives before the first one is logged and dropped, and one that
                    // arrives after a new type goes to the new object.
                    mDisplayClass = new DisplayClass();
                    mDisplayClass.setTransferType(type);

                    break;

                case 1:
                    String description = Utilities.byteArrayToString(data);
                    if (mDisplayClass != null)
                    {
                        mDisplayClass.setTransferDesc(description);
                    }
                    else
                    {
                        Log.e(TAG, "arg1=1 no class");
                    }

                    break;

                case 2:
                    String status = Utilities.byteArrayToString(data);
                    if (mDisplayClass != null)
                    {
                        mDisplayClass.setTransferStatus(status);
                        // The object goes to the UI only once its status is set, so the status
                        // must be the last of the three parts to arrive.
                        sendClass(mDisplayClass);
                    }
                    else
                    {
                        Log.e(TAG, "arg1=2 no class");
                    }
                    break;

                case 3:
                    int progress = Utilities.fromByteArray(data);

                    // Progress 20 or 133 raises the sync-required flag and 228 lowers it. For
                    // example, 20 followed later by 228 leaves the flag false, while 228 alone
                    // changes nothing. Other values leave the flag as it is.
                    if (!NVM_key.getInstance().isSyncRequired())
                    {
                        if (progress == 20 || progress == 133)
                        {
                            NVM_key.getInstance().setSyncRequired(true);
                        }
                    }

                    // Clear the sync required flag on progress value 228
                    if (NVM_key.getInstance().isSyncRequired() && progress == 228)
                    {
                        NVM_key.getInstance().setSyncRequired(false);
                    }

                    // Progress is forwarded whether or not the flag changed, with arg2 1 marking
                    // it as progress.
                    if (mHandler != null)
                    {
                        Message progressMsg = new Message();
                        progressMsg.obj = progress;
                        progressMsg.arg1 = mHandlerArg1;
                        progressMsg.arg2 = 1; // Progress
                        mHandler.sendMessage(progressMsg);
                    }

                    break;

                case 4:
                    int battery = Utilities.fromByteArray(data);
                    if (mHandler != null)
                    {
                        Message progressMsg = new Message();
                        progressMsg.obj = battery;
                        progressMsg.arg1 = mHandlerArg1;
                        progressMsg.arg2 = 2; // Battery
                        mHandler.sendMessage(progressMsg);
                    }

                    break;
            }

            // Returning false lets the Handler also run its own handleMessage, which does nothing
            // for a plain Handler.
            return false;
        }
    });

    /**
     * The instance being built is sent as it is, so the UI holds the same object that later
     * description or status values are set on until the next line-number value replaces it.
     */
    private void sendClass(DisplayClass displayClass)
    {
        if (mHandler != null)
        {
            Message progressMsg = new Message();
            progressMsg.obj = displayClass;
            progressMsg.arg1 = mHandlerArg1;
            progressMsg.arg2 = 0; // DisplayClass
            mHandler.sendMessage(progressMsg);
        }
    }
}
