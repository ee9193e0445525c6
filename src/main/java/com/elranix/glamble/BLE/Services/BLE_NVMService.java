/*
 * Wraps the NVM characteristic: it registers the characteristic with HDLC required, passes a
 * caller's handler through to it, and offers a blocking read that polls until data appears.
 */
package com.elranix.glamble.BLE.Services;

import android.os.Handler;

import com.elranix.glamble.BLE.BLE_characteristic;

public class BLE_NVMService {
    private static final boolean DEBUG_ENABLED = false;
    private static final String TAG = BLE_NVMService.class.getSimpleName();

    // Data members
    private BLE_characteristic mNVMChar;

    public BLE_NVMService(BLE_characteristic charac)
    {
        // Initialise and register the NVM characteristic
        this.mNVMChar = charac;
        this.mNVMChar.registerCharacteristic();
        this.mNVMChar.setHdlcRequired(true);
    }

    public void registerHandler(Handler handler)
    {
        mNVMChar.registerHandler(handler);
    }

    public void setNotification(boolean enable)
    {
        mNVMChar.setNotification(enable);
    }

    /**
     * Polls getData every 100 ms and issues the read again after every 11 empty polls. After the
     * sixth repeat, the next poll returns false, so a silent peer blocks the caller for about 6.6
     * s across seven reads. When data appears, the method waits 500 ms more before returning true.
     */
    public boolean read() {
        mNVMChar.read();

        int count = 0;
        int nreads = 0;

        while (mNVMChar.getData() == null)
        {
            count++;

            if (nreads > 5)
            {
                return false;
            }

            if (count > 10)
            {
                nreads++;
                mNVMChar.read();
                count = 0;
            }

            // An interrupt is only logged, and polling carries on.
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Wait for the read data to be processed
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return true;
    }
}
