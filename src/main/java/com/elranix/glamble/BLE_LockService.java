/*
 * Sends short ASCII commands (OPEN, CLOSE, TAG, TX) to the device on one characteristic and
 * decodes the tag reports that come back on it. mTagHandler checks each report's CRC and length,
 * pads the tag to five bytes and forwards it to the UI Handler. It sets arg2 to 1 when a non-zero
 * tag was found.
 */
package com.elranix.glamble;

import com.elranix.glamble.BLE.BLE_characteristic;
import com.elranix.glamble.Utils.Crc;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.Arrays;

class BLE_LockService {
    private static final String TAG = "BLE_LockService";
    private static final String LOCK_SERVICE_OPEN = "OPEN";
    private static final String LOCK_SERVICE_CLOSE = "CLOSE";
    private static final String LOCK_SERVICE_TAG = "TAG";
    private static final String LOCK_SERVICE_TX = "TX";
    private BLE_characteristic mButtonChar;
    private Handler mHandler;
    private int mHandlerArg1;
    private final byte[] noTag = {0, 0, 0, 0, 0};
    private Crc crc = new Crc();

    private Handler mTagHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            byte[] data = (byte[])msg.obj;
            boolean tagFound = false;
            byte[] tag;

            Log.i(TAG, "tag + crc: " + Utilities.byteArrayToHex(data));

            // The CRC runs over the whole payload including its two trailing CRC bytes. A valid
            // report must give the fixed constant checked below; any other result drops the
            // message.
            int expected = crc.ccitt_crc16(data, data.length);
            int size = 5;
            // Accepts 2 to 7 bytes, that is up to five tag bytes plus the CRC. For example, a
            // 4-byte report copies two tag bytes and the rest of the five stay zero.
            if (data.length < 2 || data.length - 2 > size) {
                Log.e("TAG", "invalid tag length: " + data.length);
                return false;
            }
            if (expected == 0xF0B8) {
                tag = new byte[size];
                System.arraycopy(data, 0, tag, 0, data.length - 2);
                // An all-zero tag, including one from a 2-byte report, is still forwarded, with
                // arg2 0.
                if (Arrays.equals(tag, noTag)) {
                    Log.e("TAG","NO TAG found");
                } else {
                    Log.i("TAG", "Tag found: " + Utilities.byteArrayToHex(tag));
                    tagFound = true;
                }
            } else {
                Log.e("TAG", "DAS notgood CRC");
                return false;
            }

            Message msgToSend = new Message();
            msgToSend.arg1 = mHandlerArg1;
            msgToSend.arg2 = tagFound ? 1 : 0;
            msgToSend.obj = tag;
            // Without a registered UI handler the result is dropped.
            if (mHandler != null)
                mHandler.sendMessage(msgToSend);
            return false;
        }
    });

    BLE_LockService(BLE_characteristic buttonsCharacteristic) {
        mButtonChar = buttonsCharacteristic;
        mButtonChar.registerCharacteristic();
        mButtonChar.registerHandler(mTagHandler);
    }

    void setNotifications(boolean onOff) {
        mButtonChar.setNotification(onOff);
    }

    void registerUIHandler(Handler handler, int handlerArg1) {
        if (handler == null) {
            Log.e(TAG, "no valid handler found");
            return;
        }
        mHandler = handler;
        mHandlerArg1 = handlerArg1;
    }

    void open() {
        byte[] toWrite = LOCK_SERVICE_OPEN.getBytes();
        mButtonChar.write(toWrite);
    }

    void close() {
        byte[] toWrite = LOCK_SERVICE_CLOSE.getBytes();
        mButtonChar.write(toWrite);
    }

    void tag() {
        byte[] toWrite = LOCK_SERVICE_TAG.getBytes();
        mButtonChar.write(toWrite);
    }

    void tx() {
        byte[] toWrite = LOCK_SERVICE_TX.getBytes();
        mButtonChar.write(toWrite);
    }
}
