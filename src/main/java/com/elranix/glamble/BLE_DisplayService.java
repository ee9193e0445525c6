/*
 * Collects display notifications from five BLE characteristics and forwards them to a UI Handler.
 * Each characteristic is registered with the shared displayHandler under its own arg1 index (0 to
 * 4), so one callback routes all traffic. Indexes 0, 1 and 2 build one DisplayClass in order: 0
 * creates it, 1 and 2 fill it, and 2 sends it. Indexes 3 and 4 forward an int at once, and index 3
 * also updates the sync flag in NVM_key. Nothing reaches the UI until registerUIHandler has stored
 * a Handler.
 */
package com.elranix.glamble;

import com.elranix.glamble.BLE.BLE_characteristic;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

class BLE_DisplayService {
    private static String TAG = "BLE_DisplayService";
    private BLE_characteristic mLineNumberChar;
    private BLE_characteristic mLineColorChar;
    private BLE_characteristic mLineStringChar;
    private BLE_characteristic mProgressBar;
    private BLE_characteristic mBatteryChar;
    private Handler mHandler;
    private int mHandlerArg1;

    private DisplayClass mDisplayClass = null;

    /**
     * This Handler is built with the constructing thread's Looper. Incoming messages carry the raw
     * byte[] in obj and the characteristic index in arg1. Outgoing UI messages reuse arg1 for the
     * registered object number and use arg2 to tell payloads apart: 0 is a DisplayClass, 1 is a
     * progress value and 2 is a battery level.
     */
    private final Handler displayHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            byte[] data = (byte[])msg.obj;
            switch (msg.arg1) {
                case 0: {
                    int line = Utilities.fromByteArray(data);
                    // A new object is made on every index-0 message, which drops any half-filled
                    // one. Index 1 or 2 messages that arrive before the first index 0 are only
                    // logged.
                    mDisplayClass = new DisplayClass();
                    mDisplayClass.setTransferType(line);
                    break;
                }
                case 1:
                    String color = Utilities.byteArrayToString(data);
                    if (mDisplayClass != null) {
                        mDisplayClass.setTransferDesc(color);
                    } else {
                        Log.e(TAG, "arg1=1 no class");
                    }
                    break;
                case 2:
                    String line_str = Utilities.byteArrayToString(data);
                    if (mDisplayClass != null) {
                        mDisplayClass.setTransferStatus(line_str);
                        // mDisplayClass is kept after sending, so a later index 1 or 2 without a
                        // new index 0 changes the same object, and another index 2 sends it again.
                        sendClass(mDisplayClass);
                    } else {
                        Log.e(TAG, "arg1=2 no class");
                    }
                    break;
                case 3: {
                    int progress = Utilities.fromByteArray(data);
                    // While the flag is clear, only the two listed values set it. While it is set,
                    // only the third value clears it. One message cannot do both, because the
                    // values differ.
                    if (!NVM_key.getInstance().isSyncRequired()) {
                      if (progress == 0x14 || progress == 0x85) {
                          NVM_key.getInstance().setSyncRequired(true);
                      }
                    }
                    if (NVM_key.getInstance().isSyncRequired()) {
                        if (progress == 0xE4) {
                            NVM_key.getInstance().setSyncRequired(false);
                        }
                    }

                    if (mHandler != null) {
                        Message msgToSend = new Message();
                        msgToSend.obj = progress;
                        msgToSend.arg1 = mHandlerArg1;
                        msgToSend.arg2 = 1;
                        mHandler.sendMessage(msgToSend);
                    }
                    break;
                }
                case 4: {
                    int level = Utilities.fromByteArray(data);
                    if (mHandler != null) {
                        Message msgToSend = new Message();
                        msgToSend.obj = level;
                        msgToSend.arg1 = mHandlerArg1;
                        msgToSend.arg2 = 2;
                        mHandler.sendMessage(msgToSend);
                    }
                    break;
                }
                default:
                    break;
            }
            return false;
        }
    });

    BLE_DisplayService(BLE_characteristic lineNumberChar, BLE_characteristic lineColorChar, BLE_characteristic lineStringChar, BLE_characteristic progressBar, BLE_characteristic batteryChar) {
        mLineNumberChar = lineNumberChar;
        mLineNumberChar.registerCharacteristic();
        // The number passed here becomes msg.arg1 in displayHandler and must match the case that
        // decodes this characteristic's payload.
        mLineNumberChar.registerHandler(displayHandler, 0);
        mLineColorChar = lineColorChar;
        mLineColorChar.registerCharacteristic();
        mLineColorChar.registerHandler(displayHandler, 1);
        mLineStringChar = lineStringChar;
        mLineStringChar.registerCharacteristic();
        // Only the line string characteristic is marked as HDLC framed.
        mLineStringChar.setHdlcRequired(true);
        mLineStringChar.registerHandler(displayHandler, 2);
        mProgressBar = progressBar;
        mProgressBar.registerCharacteristic();
        mProgressBar.registerHandler(displayHandler, 3);
        mBatteryChar = batteryChar;
        mBatteryChar.registerCharacteristic();
        mBatteryChar.registerHandler(displayHandler, 4);
    }

    private void registerCharacteristics() {
    }

    /**
     * bridge function from device to display service to notify UI handler
     * @param messageHandler object from view controller
     * @param objectNumber of the handler
     */
    void registerUIHandler(Handler messageHandler, int objectNumber) {
        // A null handler is rejected and leaves any earlier handler and object number in place.
        if (messageHandler == null) {
            Log.e(TAG, "no valid handler found");
            return;
        }
        mHandler = messageHandler;
        mHandlerArg1 = objectNumber;
    }

    /**
     * sets notification for char with pair of specified UUID
     * turn on characteristic until view gets closed
     *
     * @param enable an indication to turn notification on or off
     */
    void setNotification(boolean enable) {
        mLineNumberChar.setNotification(enable);
        mLineColorChar.setNotification(enable);
        mLineStringChar.setNotification(enable);
        mProgressBar.setNotification(enable);
        mBatteryChar.setNotification(enable);
    }

    private void sendClass(DisplayClass displayClass) {
        if (mHandler != null) {
            Message msgToSend = new Message();
            msgToSend.obj = displayClass;
            msgToSend.arg1 = mHandlerArg1;
            msgToSend.arg2 = 0;
            mHandler.sendMessage(msgToSend);
        }
    }
}
