/*
 * Wraps the platform LocationManager so that a caller gets GPS fixes and provider on/off events as
 * Message objects on its own Handler. The constructor decides once whether a GPS provider exists,
 * and only then creates the listener. scan() checks location permission and registers that
 * listener for GPS updates, and stop() unregisters it. The listener encodes each event in arg1: 0
 * with the Location in obj for a fix, 1 for provider enabled, and 2 for provider disabled, with
 * obj left null for the last two. A fix from a mock provider also sets the spoofing warning in the
 * NVM_device singleton.
 */
package com.elranix.glamble.Utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.elranix.glamble.NVM_device;

import java.util.List;

public class GlamGPS
{
    private final String TAG = GlamGPS.class.getSimpleName();
    private final Boolean DEBUG_ENABLED = true;

    // GPS settings
    private LocationManager mLocationManager;
    private LocationListener mLocationListener;
    /**
     * True only when the device lists the GPS provider; while it is false, scan() only logs.
     */
    private Boolean HasProviders = false;

    // Message handler
    private Handler mHandler;

    private Context mContext;

    public GlamGPS(Handler GPSHandler, Context parentContext)
    {
        mHandler = GPSHandler;
        mContext = parentContext;

        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = mLocationManager.getAllProviders();

        for (String provider : providers) {
            if (DEBUG_ENABLED)
                Log.d(TAG,"provider " + provider);
        }

        // If providers exist but none of them is GPS, HasProviders stays false and
        // mLocationListener stays null, the same result as an empty list.
        if (providers.isEmpty()) {
            HasProviders = false;
        }
        else if (providers.contains(LocationManager.GPS_PROVIDER)) {
            HasProviders = true;
            mLocationListener = new MyLocationListener();
        }
    }

    public boolean GPSisEnabled()
    {
        // Queries the GPS provider directly, whatever HasProviders says.
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    public void stop()
    {
        // The null check lets stop() run when no GPS provider was found, or before any scan().
        if (mLocationListener != null)
            mLocationManager.removeUpdates(mLocationListener);

        if (DEBUG_ENABLED) {
            Log.d(TAG,"stop()");
        }
    }
    public void scan()
    {
        if (HasProviders) {
            // Ensure permission...
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                // With neither location permission granted, only fine location is requested, with
                // request code 1, and no updates are registered. The caller must call scan() again
                // once permission is granted. The cast requires mContext to be an Activity.
                ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                return;
            }

            // Asks for a fix at most every 10000 ms with no minimum distance. Callbacks arrive on
            // the looper of the thread that calls scan().
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0f, mLocationListener);
            if (DEBUG_ENABLED) {
                Log.d(TAG,"scan()");
            }
        }
        else {
            if (DEBUG_ENABLED) {
                Log.d(TAG,"NO GPS");
            }
        }
    }
    private class MyLocationListener implements LocationListener
    {
        boolean enabled = false;

        @Override
        public void onLocationChanged(Location location)
        {
            if (DEBUG_ENABLED)
                Log.d(TAG, "onLocationChanged()");

            if (location.isFromMockProvider()) {
                NVM_device.getInstance().setSpoofingWarning(true);
                if (DEBUG_ENABLED)
                    Log.e(TAG, "Location spoofing discovered.");
            }

            Message msg = new Message();
            msg.obj = location;
            msg.arg1 = 0;

            if (location.getAccuracy() < 10)
                msg.arg1 = 0;

            mHandler.sendMessage(msg);
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
            if (DEBUG_ENABLED)
                Log.d(TAG, "onStatusChanged()" + "\nProvider: " + provider + "status: " + status);
        }
        @Override
        public void onProviderDisabled(String provider)
        {
            if (DEBUG_ENABLED)
                Log.d(TAG, "onProviderDisabled()");

            enabled = false;
            Message msg = new Message();
            // Enabled and disabled events carry no Location, so a receiver must check obj before
            // casting it.
            msg.arg1 = 2;
            mHandler.sendMessage(msg);
        }
        @Override
        public void onProviderEnabled(String provider)
        {
            if (DEBUG_ENABLED)
                Log.d(TAG, "onProviderEnabled()");

            enabled = true;
            Message msg = new Message();
            msg.arg1 = 1;
            mHandler.sendMessage(msg);
        }
    }
}
