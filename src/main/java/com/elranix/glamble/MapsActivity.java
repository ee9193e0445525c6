/*
 * Shows lock locations on a Google map, either to pick or adjust one location or to view many.
 * onCreate reads parallel arrays of descriptions, latitudes and longitudes, an isLock flag and a
 * Messenger from the Intent extras, then requests the map; onMapReady builds the markers. In edit
 * mode (isLock false) only index 0 is used, and each chosen or dragged position is sent back
 * through the Messenger as a Message with arg1 1 and a LatLng in obj. In view mode each lock gets
 * a marker and the camera fits them all. A static field exposes the live instance to other code.
 */
package com.elranix.glamble;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Limits long-press placement to a single marker per activity instance.
     */
    boolean markerPlaced = false;
    private String[] Lock_Desc;
    private double[] Lock_Lon;
    private double[] Lock_Lat;
    private boolean isLock;

    /**
     * Set first thing in onCreate and cleared in onDestroy only if it still points at this
     * activity, so an older instance being destroyed does not clear a newer one.
     */
    public static MapsActivity maps_activity;
    private Messenger mMessenger;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        maps_activity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Lock_Desc = extras.getStringArray("Lock_Desc");
            Lock_Lon = extras.getDoubleArray("Lock_Lon");
            Lock_Lat = extras.getDoubleArray("Lock_Lat");
            isLock = extras.getBoolean("isLock");
            mMessenger = extras.getParcelable("messenger");
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // getMapAsync calls onMapReady later, so the extras have already been read by then.
        if (mapFragment != null)
            mapFragment.getMapAsync(MapsActivity.this);
    }

    @Override
    protected void onDestroy() {
        // A closed map is no longer kept for the key screen to finish.
        if (maps_activity == this) maps_activity = null;
        super.onDestroy();
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // Edit mode reads only the first element of each array.
        if(!isLock) {
            double latitude = Lock_Lat[0];
            double longitude = Lock_Lon[0];

            // No location stored yet: let the user place a marker
            if(latitude == 0 && longitude == 0) {
                // With nothing stored, the camera goes to fixed default coordinates at zoom 10.
                googleMap.animateCamera(CameraUpdateFactory
                        .newLatLngZoom(new LatLng(-26.2127778, 28.0497707), 10.0f));
                googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

                    @Override
                    public void onMapLongClick(LatLng point) {
                        // Only the first long press adds a marker and reports it; later changes
                        // come from dragging that marker.
                        if(!markerPlaced) {
                            googleMap.addMarker(new MarkerOptions().position(point)).setDraggable(true);
                            markerPlaced = true;
                            Message msg = Message.obtain();
                            msg.arg1 = 1;
                            msg.obj = point;

                            try {
                                mMessenger.send(msg);
                            } catch (RemoteException e) {
                                Log.e("MapsActivity", "Messenger Exception", e);
                            }
                        }
                    }
                });
                Toast.makeText(getApplicationContext(), "Add marker with long press on location", Toast.LENGTH_LONG).show();
            }
            else {
                LatLng latLng = new LatLng(latitude, longitude);
                // A stored location gets a draggable marker titled with the first description, and
                // the camera zooms to level 20 on it.
                final MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(Lock_Desc[0])
                        .draggable(true);
                googleMap.addMarker(markerOptions);
                builder.include(markerOptions.getPosition());
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 20.0f));
            }
            // Covers both the stored marker and one placed by long press; each drag end reports
            // the final position in the same Message form as placement.
            googleMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker marker) {

                }
                @Override
                public void onMarkerDrag(Marker marker) {

                }
                @Override
                public void onMarkerDragEnd(Marker marker) {
                    Message msg = Message.obtain();
                    msg.arg1 = 1;
                    msg.obj = marker.getPosition();

                    try {
                        mMessenger.send(msg);
                    } catch (RemoteException e) {
                        Log.e("MapsActivity", "Messenger Exception", e);
                    }
                }
            });
            Toast.makeText(getApplicationContext(), "Marker can be dragged to certain location", Toast.LENGTH_LONG).show();
        }
        else {
            // Lock_Lat and Lock_Lon must be at least as long as Lock_Desc, because the three
            // arrays are indexed together.
            for (int i = 0; i < Lock_Desc.length; ++i) {
                LatLng latLng = new LatLng(Lock_Lat[i], Lock_Lon[i]);
                final MarkerOptions markerOptions = new MarkerOptions().position(latLng).title(Lock_Desc[i])
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.lock_map));
                googleMap.addMarker(markerOptions);
                builder.include(markerOptions.getPosition());
            }
            // Fits all markers into a viewport the size of the display stored in NVM_device, with
            // no padding. build() throws IllegalStateException when no point was included, so at
            // least one lock is needed.
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(),
                    NVM_device.getInstance().getDisplayWidth(), NVM_device.getInstance().getDisplayHeight(), 0);
            // Keeps bounds around a single marker, or markers very close together, from zooming in
            // beyond level 20.
            googleMap.setMaxZoomPreference(20.0f);
            googleMap.animateCamera(cu);
        }
        // Location permission must already be granted, or this call throws SecurityException.
        googleMap.setMyLocationEnabled(true);
    }

}
