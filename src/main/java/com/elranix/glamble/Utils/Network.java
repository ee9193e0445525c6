/*
 * Polls whether the device has an active network and reports the result to a UI Handler at a fixed
 * interval. run() starts a background thread instead of doing the work itself, and stop() ends
 * that thread through a shared flag. Each message carries the caller's chosen arg1 tag, with a
 * Boolean in obj.
 */
package com.elranix.glamble.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

public class Network implements Runnable
{
    private Context mContext;

    private Handler mUIHandler;
    private int mUIHandlerArg1;

    /**
     * Pause between reports in milliseconds. For example, 5000 gives a first report at once, then
     * one about every 5 s plus the check time.
     */
    private int mRequestTime;
    private AtomicBoolean mRunning = new AtomicBoolean(false);

    public Network(Context parentContext, int requestTime, Handler UIHandler, int UIHandlerArg1)
    {
        this.mContext = parentContext;
        this.mRequestTime = requestTime;
        this.mUIHandler = UIHandler;
        this.mUIHandlerArg1 = UIHandlerArg1;
    }
    private boolean isNetworkAvailable()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A non-null active network info counts as available.
        return (activeNetworkInfo != null);
    }
    @Override
    public void run()
    {
        // A second run() while polling is active returns without starting another thread.
        if (mRunning.get())
            return;
        else
            this.mRunning = new AtomicBoolean(true);
        // Each polling thread keeps its own flag, so after stop() a later run() cannot revive it.
        final AtomicBoolean running = mRunning;

        // Report network availability periodically until stopped
        new  Thread(new Runnable() {
            @Override
            public void run()
            {
                while(running.get())
                {
                    // Any exception, including an interrupt during the sleep, is logged and the
                    // loop continues, so only a cleared flag ends it.
                    try {
                        boolean networkAvailable = isNetworkAvailable();

                        Message msg = new Message();
                        msg.arg1 = mUIHandlerArg1;
                        msg.obj = networkAvailable;
                        mUIHandler.sendMessage(msg);
                        Thread.sleep(mRequestTime);
                    } catch(Exception e) {
                        Log.e("Network", "Exception", e);
                    }
                }
            }
        }).start();
    }
    public void stop()
    {
        // The thread sees this the next time it tests the flag, which can be up to mRequestTime ms
        // later. If it is stopped during the sleep, it sends no further report.
        this.mRunning.set(false);
    }
}
