/*
 * Fetches the profile list from the key through two notifying BLE characteristics and blocks the
 * calling thread until the replies arrive. Each characteristic gets a handler that stores what
 * arrives, the count in mCount or a parsed profile in mProfiles, and then notifies mWaitObject,
 * which getProfileCount and getProfiles wait on for up to ten seconds. The count has to be known
 * before profiles are gathered, because getProfiles stops once the list size equals mCount. The
 * handlers run on the looper of the thread that built the object, so the waiting calls must come
 * from another thread or every wait runs to its timeout.
 */
package com.elranix.glamble.BLE.Services;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elranix.glamble.BLE.BLE_characteristic;
import com.elranix.glamble.ProfileClass;

import java.util.ArrayList;

/**
 * Reads the profile count and the profiles from the key over two BLE characteristics.
 */
public class BLE_ProfileService {
    private static final String TAG = BLE_ProfileService.class.getSimpleName();

    private final Object mWaitObject = new Object();

    /**
     * -1 means no count reply has come since the last request; getProfileCount resets it before
     * each read and tests for it after waiting.
     */
    private int mCount = -1;

    /**
     * Shared with callers: getProfiles returns this same list and clears it at the start of the
     * next call.
     */
    private ArrayList<ProfileClass> mProfiles = new ArrayList<>();

    private BLE_characteristic mReadCharacteristic;
    private BLE_characteristic mCountCharacteristic;

    public BLE_ProfileService(BLE_characteristic CountChar, BLE_characteristic ReadChar) {
        // Setup Count Characteristic
        mCountCharacteristic = CountChar;
        mCountCharacteristic.registerCharacteristic();
        mCountCharacteristic.setHdlcRequired(true);
        mCountCharacteristic.registerHandler(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.obj != null) {
                    byte[] data = (byte[]) msg.obj;

                    // Only the first byte is used, read unsigned, so the count ranges from 0 to
                    // 255; a byte of 0xFF gives 255, not -1.
                    mCount = data[0] & 0xFF;

                    synchronized (mWaitObject) {
                        mWaitObject.notify();
                    }
                }
                return false;
            }
        }));

        // Setup Read Characteristic
        mReadCharacteristic = ReadChar;
        mReadCharacteristic.registerCharacteristic();
        mReadCharacteristic.setHdlcRequired(true);
        mReadCharacteristic.registerHandler(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.obj != null) {
                    ProfileClass profile = ProfileClass.parseProfile((byte[]) msg.obj);
                    if (profile != null) {
                        mProfiles.add(profile);
                    }

                    // Notified even when parsing gave null, so getProfiles wakes for every reply,
                    // not only for valid profiles.
                    synchronized (mWaitObject) {
                        mWaitObject.notify();
                    }
                }
                return false;
            }
        }));

    }

    public void setNotification(boolean enable) {
        mCountCharacteristic.setNotification(enable);
        mReadCharacteristic.setNotification(enable);
    }

    public int updateProfile(ProfileClass profile) {


        // Sends the profile's _kmsg bytes back over the read characteristic; 0 means the write was
        // issued, and -1 means there was no profile or no characteristic.
        if (profile != null && mReadCharacteristic != null) {
            mReadCharacteristic.write(profile._kmsg);
            return 0;
        }
        return -1;
    }

    public int getProfileCount() {

        mCount = -1;
        mCountCharacteristic.read();
        Log.d(TAG, "Read count characteristic");

        synchronized (mWaitObject) {
            try {
                // Wait to get the reply for 10000ms, unless it is already here
                if (mCount == -1) mWaitObject.wait(10000);
                if (mCount == -1) {
                    Log.e(TAG, "Timed out");
                } else {
                    Log.e(TAG, "Got the Count: " + String.valueOf(mCount) + " ekse");
                    return mCount;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return mCount;

    }


    /**
     * Issues a single read and then waits up to mCount + 1 times, ten seconds each, returning as
     * soon as the list size equals mCount. With getCount false the last stored count is used; if
     * that is -1 the loop never runs and null is returned. With a count of 0 the first wait runs
     * to its timeout, then the empty list matches and is returned.
     */
    public ArrayList<ProfileClass> getProfiles(boolean getCount)  {


        if (getCount) {
            getProfileCount();
        }

        mProfiles.clear();


        mReadCharacteristic.read();

        for (int i = 0; i <= mCount; ++i) {
            synchronized (mWaitObject) {
                try {
                    // Wait to get the reply for 10000ms
                    mWaitObject.wait(10000);
                    if (mProfiles.size() == mCount) {
                        return mProfiles;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }

        if (mProfiles.size() == mCount) {
            return mProfiles;
        }

        return null;
    }

}
