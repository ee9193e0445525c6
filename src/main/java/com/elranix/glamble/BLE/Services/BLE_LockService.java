/*
 * Drives the lock over one characteristic. open, close, tag and tx each write a fixed ASCII
 * command, and notifications carry a tag reading followed by a two-byte CRC. mTagHandler checks
 * the length and CRC, then pads the payload to five bytes. It passes the payload to the registered
 * UI handler with arg2 set to 1 when any byte is non-zero and 0 when all are zero.
 */
package com.elranix.glamble.BLE.Services;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elranix.glamble.BLE.BLE_characteristic;
import com.elranix.glamble.Utils.Crc;

import java.util.Arrays;

public class BLE_LockService {
    private static final String TAG = BLE_LockService.class.getSimpleName();

    private static final String LOCK_SERVICE_TAG = "TAG";
    private static final String LOCK_SERVICE_OPEN = "OPEN";
    private static final String LOCK_SERVICE_CLOSE = "CLOSE";
    private static final String LOCK_SERVICE_TX = "TX";

    /**
     * A payload of up to five bytes is compared against these five zero bytes after zero-padding.
     */
    private final byte[] noTag = {0x0, 0x0, 0x0, 0x0, 0x0};

    private BLE_characteristic mButtonChar;
    private Handler mHandler;
    private int mHandlerArg1;

    private Crc crc = new Crc();

    public BLE_LockService(BLE_characteristic ButtonChar)
    {
        // Initialise and register the button characteristic
        this.mButtonChar = ButtonChar;
        this.mButtonChar.registerCharacteristic();
        this.mButtonChar.registerHandler(mTagHandler);
    }

    public void setNotifications(boolean enable)
    {
        mButtonChar.setNotification(enable);
    }

    private Handler mTagHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            byte[] data = (byte[]) msg.obj;
            int tag_status;

            // Accepts 2 to 7 bytes, which is the CRC plus at most five payload bytes. A longer
            // payload would not fit the tag array below.
            if (data == null || data.length < 2 || data.length - 2 > noTag.length) {
                Log.e("TAG", "Invalid tag message length");
                return false;
            }

            int nCrc = data.length;

            //CCITT_CRC_16 check to see whether the tag message from GLAM is a valid one
            if (crc.ccitt_crc16(data, nCrc) != 61624) {
                Log.e("TAG", "DAS notgood CRC");
                return false;
            }

            byte[] tag = new byte[noTag.length];
            // Shorter payloads stay zero-padded. A 4-byte message gives [b0, b1, 0, 0, 0], and a
            // 2-byte message with a good CRC gives all zeros and so status 0.
            System.arraycopy(data, 0, tag, 0, data.length - 2);

            if (Arrays.equals(tag, noTag)) {
                Log.e("TAG", "NO TAG found");
                tag_status = 0;
            } else {
                Log.i("TAG", "Tag found: ");
                tag_status = 1;
            }

            Message TagMsg = new Message();
            TagMsg.arg1 = mHandlerArg1;
            TagMsg.arg2 = tag_status;
            TagMsg.obj = tag;
            // Without a registered handler, the checked reading is dropped.
            if (mHandler != null) {
                mHandler.sendMessage(TagMsg);
            }
            return false;
        }
    });

    public void registerUIHandler(Handler handler, int arg)
    {
        // A null handler is logged and ignored, and the previous handler and arg are kept.
        if (handler == null)
        {
            Log.e(TAG, "no valid handler found");
            return;
        }

        mHandler = handler;
        mHandlerArg1 = arg;
    }

    public void open()
    {
        byte[] sendData = LOCK_SERVICE_OPEN.getBytes();
        mButtonChar.write(sendData);
    }

    public void close()
    {
        byte[] sendData = LOCK_SERVICE_CLOSE.getBytes();
        mButtonChar.write(sendData);
    }

    public void tag()
    {
        byte[] sendData = LOCK_SERVICE_TAG.getBytes();
        mButtonChar.write(sendData);
    }

    public void tx() {
        byte[] sendData = LOCK_SERVICE_TX.getBytes();
        mButtonChar.write(sendData);
    }
}
