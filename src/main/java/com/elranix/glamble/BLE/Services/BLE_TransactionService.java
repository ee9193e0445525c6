/*
 * Asks the key for its transaction count and transaction records over two BLE characteristics.
 * Count replies are decoded by the internal handler and stored in the NVM_key singleton, while
 * record replies go to whatever handler setKMsgHandler registers. read empties the singleton's
 * transaction list before requesting, so the list is filled only from replies to that request.
 */
package com.elranix.glamble.BLE.Services;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elranix.glamble.BLE.BLE_characteristic;
import com.elranix.glamble.NVM_key;
import com.elranix.glamble.Utils.Utilities;

/**
 * Reads the transaction count and the transactions from the key over two BLE characteristics.
 */
public class BLE_TransactionService {
    private static String TAG = BLE_TransactionService.class.getSimpleName();
    private BLE_characteristic mReadChar;
    private BLE_characteristic mCountChar;
    private Handler mCountHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Assumes msg.obj holds the reply bytes, which Utilities.fromByteArray turns into an
            // int.
            byte[] data = (byte[]) msg.obj;
            int count = Utilities.fromByteArray(data);
            Log.w(TAG, "i receive Count: " + count);
            NVM_key.getInstance().setTrans_Count(count);
            return false;
        }
    });

    public BLE_TransactionService(BLE_characteristic CountChar, BLE_characteristic ReadChar) {
        // Setup
        mCountChar = CountChar;
        mCountChar.registerCharacteristic();
        mCountChar.registerHandler(mCountHandler);
        mReadChar = ReadChar;
        mReadChar.registerCharacteristic();
        // Only the record characteristic is marked as HDLC; the count reply is taken as it
        // arrives.
        mReadChar.setHdlcRequired(true);
    }

    public void setKMsgHandler(Handler handler) {
        mReadChar.registerHandler(handler);
    }

    public void setUIHandler(Handler handler, int index) {
        mCountChar.registerHandler(handler, index);
    }

    public void setNotification(boolean enable) {
        mCountChar.setNotification(enable);
        mReadChar.setNotification(enable);
    }

    public void read() {
        NVM_key.getInstance().getTransactionList().clear();
        mReadChar.read();

        Log.e(TAG, "READING TRANSACTIONS");
    }
}
