/*
 * Wraps the platform LocationManager to stream GPS fixes into the app's main Handler. The
 * constructor checks whether a GPS provider exists and only then creates the listener. scan()
 * checks location permissions and registers that listener, and stop() unregisters it, so calls run
 * construct, scan, then stop. The listener turns each platform callback into a Message whose arg1
 * gives the event: 0 for a location (the Location is in obj), 1 for provider enabled, 2 for
 * provider disabled.
 */
package com.elranix.glamble;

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
import androidx.core.app.ActivityCompat;
import android.util.Log;

import java.util.List;

/* -------------------------------------------------------------------------- */
/* ---------------- GLAM GPS ------------------------------------------------ */
/* -------------------------------------------------------------------------- */
/* Class for using the onboard GPS and the location handling calls from the    */
/* Andriod API                                                                 */
/* -------------------------------------------------------------------------- */
class GlamGPS {

    private final String TAG = GlamGPS.class.getSimpleName();
    private final Boolean DEBUG_ENABLED = false;

    private Handler mHandler;
    private LocationManager mLocationManager;
    private Context mContext;
    /**
     * True only when the provider list contains GPS_PROVIDER; scan() does nothing but log while
     * this is false.
     */
    private Boolean HasProviders = false;

    /**
     * Left null unless the constructor found a GPS provider, which is why stop() checks it for
     * null.
     */
    private LocationListener mLocationListener;

    /* -------------------------------------------------------------------------- */
    /* Sets up a new GlamGPS location instance. Creates a location listener when  */
    /* a GPS provider is available.                                               */
    /* -------------------------------------------------------------------------- */
    GlamGPS(Handler mainHandler, Context context) {

        mHandler = mainHandler;
        mContext = context;

        // connect to Location Manager
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        List<String> providers = mLocationManager.getAllProviders();

        for(String s: providers) {
            if(DEBUG_ENABLED) Log.d(TAG, "provider " + s);
        }

        // If the list is not empty but has no GPS provider, neither branch runs, so HasProviders
        // stays false and the listener stays null.
        if(providers.isEmpty()) {
            HasProviders = false;
        }
        else if(providers.contains(LocationManager.GPS_PROVIDER)){
            HasProviders = true;
            mLocationListener = new MyLocationListener();
        }
    } // GlamGPS()

    /* -------------------------------------------------------------------------- */
    /* Uses the onboard location provider to check if GPS is enabled.             */
    /* -------------------------------------------------------------------------- */
    boolean GPSisEnabled()
    {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /* -------------------------------------------------------------------------- */
    /* Stops the location updates, removes updates from the application.          */
    /* -------------------------------------------------------------------------- */
    void stop() {

        // The null check makes stop() a no-op on devices without a GPS provider.
        if(mLocationListener != null){
            mLocationManager.removeUpdates(mLocationListener);
        }

        if(DEBUG_ENABLED) Log.d(TAG,"stop()");
    } // stop()

    /* -------------------------------------------------------------------------- */
    /* Starts the location updates and requests data from the device.             */
    /* -------------------------------------------------------------------------- */
    void scan(){

        if(HasProviders) {

            // Permissions are requested only when both fine and coarse are denied, and only fine
            // is asked for, with request code 1. The cast means mContext must be an Activity here.
            // After the early return, no updates are registered until scan() is called again.
            if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // If Location permissions are not granted, then do this:
                ActivityCompat.requestPermissions((Activity) mContext, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1 /* GPS permission */ );
                return;
            }

            // Asks for a fix at most every 10000 ms, and a minimum distance of 0.0f means updates
            // come regardless of movement.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0.0f, mLocationListener);

            if(DEBUG_ENABLED) Log.d(TAG,"scan()");
        }
        else {
            if(DEBUG_ENABLED) Log.d(TAG,"NO GPS");
        }

    } // scan()

    /* -------------------------------------------------------------------------- */
    /* Receives location updates, flags locations coming from a mock provider     */
    /* (spoofing) and forwards the results to the handler.                        */
    /* -------------------------------------------------------------------------- */
    private class MyLocationListener implements LocationListener {
        boolean enabled = false;

        @Override
        public void onLocationChanged(Location location) {
            if(DEBUG_ENABLED) Log.d(TAG,"onLocationChanged()");

            // Check if location spoofing is detected
            if(location.isFromMockProvider()) {
                // The warning is only ever set to true here, never cleared, and the location is
                // still forwarded below.
                NVM_device.getInstance().setSpoofingWarning(true);
                if(DEBUG_ENABLED) Log.e(TAG, "Location spoofing discovered.");
            }

            // arg1 0 marks a location message; the handler finds the Location in obj.
            Message msg = new Message();
            msg.obj = location;
            msg.arg1 = 0;

            if(location.getAccuracy() < 10.0f) {
                msg.arg1 = 0;   // GPS location found
            }
            mHandler.sendMessage( msg );
        }

        @Override
        public void onProviderDisabled(String provider) {

            if(DEBUG_ENABLED) Log.d(TAG,"onProviderDisabled()");

            enabled = false;

            Message msg = new Message();
            // obj stays null for provider messages, so the handler has to check arg1 before
            // casting obj to Location.
            msg.arg1 = 2;

            mHandler.sendMessage( msg );
        }

        @Override
        public void onProviderEnabled(String provider) {

            if(DEBUG_ENABLED) Log.d(TAG,"onProviderEnabled()");

            enabled = true;

            Message msg = new Message();
            // arg1 1 marks the GPS provider becoming enabled. This message also carries no object.
            msg.arg1 = 1;

            mHandler.sendMessage( msg );
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // Status changes only produce a log line when debugging is on; nothing is sent to the
            // handler.
            if(DEBUG_ENABLED) Log.d(TAG,"onStatusChanged()\nProvider: " + provider + "status: " + status);
        }
    } // MyLocationListener

} // GlamGPS
