package com.elranix.glamble;

import com.elranix.glamble.BLE.BLE_characteristic;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

/* -------------------------------------------------------------------------- */
/* -------------- TRANSACTION SERVICE --------------------------------------- */
/* -------------------------------------------------------------------------- */
/* @brief Class holding all of the necessary objects for the transaction      */
/*        service.                                                             */
/* -------------------------------------------------------------------------- */
class BLE_TransactionService {
    /**
     * Characteristics are registered here on construction. The read characteristic gets no handler
     * until setKMsgHandler is called.
     */
    private static String TAG = BLE_TransactionService.class.getSimpleName();
    private BLE_characteristic kCountChar;
    private BLE_characteristic kReadChar;

    /**
     * The countHandler field is initialised before this constructor body runs, so it is already
     * non-null when registered below. Only the read characteristic is marked as needing HDLC
     * framing.
     */
    BLE_TransactionService(BLE_characteristic transactionCount,
                           BLE_characteristic transactionRead) {
        kCountChar = transactionCount;
        kCountChar.registerCharacteristic();
        kCountChar.registerHandler(countHandler);
        kReadChar = transactionRead;
        kReadChar.registerCharacteristic();
        kReadChar.setHdlcRequired(true);
    }

    /* -------------------------------------------------------------------------- */
    /* @brief Method to set the message handler to a specific handler. Allows the */
    /*        reading of bytes coming in from the characteristic notification.    */
    /* @param kNew newly created messagehandler for the read characteristic, allows*/
    /*        reading and writing of data over HDLC.                              */
    /* -------------------------------------------------------------------------- */
    void setKMsgHandler(Handler kNew) { kReadChar.registerHandler(kNew); }

    /* -------------------------------------------------------------------------- */
    /* @brief Method to set the message handler. Allows the UI to update after a   */
    /*        broadcast message containing the newly read data.                   */
    /* @param kNew newly created messagehandler for the count characteristic      */
    /* @param key type of message that will need to be handled by the kNew        */
    /* -------------------------------------------------------------------------- */
    void setUIHandler(Handler kNew, int key) { kCountChar.registerHandler(kNew, key); }

    /* -------------------------------------------------------------------------- */
    /* @brief Turns notifications on or off for both characteristics.             */
    /* @param enable turn on if true, off if false                                */
    /* -------------------------------------------------------------------------- */
    void setNotification(boolean enable) {
        kCountChar.setNotification(enable);
        kReadChar.setNotification(enable);
    }

    /* -------------------------------------------------------------------------- */
    /* @brief Clears the key copy of transactions and reads the transactions.     */
    /*        Executes the read over the HDLC characteristic.                     */
    /* -------------------------------------------------------------------------- */
    void read() {
        // The key's transaction list is emptied before the read is issued, so entries from an
        // earlier read are not mixed with the new ones.
        NVM_key.getInstance().getTransactionList().clear();
        kReadChar.read();
        Log.e(TAG, "READING TRANSACTIONS");
    }

    /**
     * Decodes the count notification payload into an int and stores it on the NVM_key singleton.
     * Returning false lets the Handler's own handleMessage run after this callback.
     */
    private Handler countHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            int count = Utilities.fromByteArray((byte[])msg.obj);
            Log.w(TAG, "i receive Count: " + count);
            NVM_key.getInstance().setTrans_Count(count);
            return false;
        }
    });
}
