/*
 * Polls connectivity on its own thread. run starts a loop that, every mRequestTime milliseconds,
 * posts a message carrying the given arg1 and a Boolean for whether an active network exists. stop
 * ends the loop after its current sleep, and calling run while polling is active does nothing.
 */
package com.elranix.glamble;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.concurrent.atomic.AtomicBoolean;

class Network implements Runnable {
    private Context mContext;
    private Handler mUIHandler;
    private AtomicBoolean mRunning = new AtomicBoolean(false);
    private int mUIHandlerArg1;
    /**
     * Pause between checks, in milliseconds.
     */
    private int mRequestTime;

    Network(final Context state, final int pRequestTime, final Handler p_UIHandler, final int p_UIHandlerArg1) {
        mContext = state;
        mRequestTime = pRequestTime;
        mUIHandler = p_UIHandler;
        mUIHandlerArg1 = p_UIHandlerArg1;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    @Override
    public void run(){
        // Prevents a second polling thread while the flag shows one running.
        if (mRunning.get()) {
            return;
        }
        mRunning.set(true);

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag is checked once per pass, so stop takes effect up to one sleep later.
                // An exception, including an interrupted sleep, is logged and the loop goes on at
                // once without that pass's wait.
                while (mRunning.get()) {
                    try {
                        boolean isNetwork = isNetworkAvailable();

                        Message message = new Message();
                        message.arg1 = mUIHandlerArg1;
                        message.obj = isNetwork;
                        mUIHandler.sendMessage(message);

                        Thread.sleep(mRequestTime);
                    } catch (Exception ex) {
                        Log.e("Network", "Exception", ex);
                    }
                }
            }
        });
        t.start();
    }

    void stop() {
        mRunning.set(false);
    }
}
