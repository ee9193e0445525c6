package com.elranix.glamble;

import com.elranix.glamble.BLE.BLE_characteristic;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicBoolean;

public class BLE_NVMService {
    private static final String TAG = "BLE_NVMService";
    private static final boolean DEBUG_ENABLED = false;
    private BLE_characteristic mNVMChar;
    private AtomicBoolean mNVMReady = new AtomicBoolean(false);

    BLE_NVMService(BLE_characteristic nvmChar) {
        mNVMChar = nvmChar;
        mNVMChar.registerCharacteristic();
        mNVMChar.setHdlcRequired(true);
    }

    /**
     * set Handler to receive data of the nvm characteristic
     * @param nvmHandler that will be triggered when this characteristic changes
     */
    void registerHandler(Handler nvmHandler) {
        mNVMChar.registerHandler(nvmHandler);
    }

    void setNotification(boolean onOff) {
        mNVMChar.setNotification(onOff);
    }

    /**
     * read data from NVM characteristic
     * read again after every 10 waits of 100 ms, give up after more than 5 re-reads
     * @return true if data is present
     */
    boolean read() {
        // Blocks the caller, polling every 100 ms. It re-reads after each 11 polls and returns
        // false at the next check after the 6th re-read, about 6.6 s after the first read.
        int readAgain = 0;
        int waitTimes = 0;
        mNVMChar.read();
        while (mNVMChar.getData() == null) {
            waitTimes++;
            if (readAgain > 5) {
                return false;
            }
            if (waitTimes > 10) {
                readAgain++;
                mNVMChar.read();
                waitTimes = 0;
            }
            try {
                // An interrupt only ends the current sleep, and polling continues.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
