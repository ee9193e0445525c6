/*
 * Lists nearby keys for the user to choose. onCreate stores the display size in NVM_device and
 * wires up the list. onResume checks the Bluetooth permissions (scan and connect from Android 12,
 * fine location before), requesting them if any is missing and otherwise starting the scan;
 * onRequestPermissionsResult starts the scan once all are granted. onPause stops the scan. Results
 * are deduplicated into mDevices and the adapter together, so a tapped row's position indexes the
 * device.
 */
package com.elranix.glamble;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Scans for keys over Bluetooth LE and lists them; a tap stops the scan and opens the key screen
 * with the device. It also stores the display size, which the key screen's popups and the map read.
 */
public class ScanActivity extends Activity {

    private static final int PERMISSION_REQUEST = 1;

    /**
     * Grows in step with mAdapter's rows, so list position i is mDevices.get(i).
     */
    private final ArrayList<BluetoothDevice> mDevices = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private BluetoothLeScanner mScanner;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            // Repeat results for a device already listed add no second row.
            if (!mDevices.contains(device)) {
                mDevices.add(device);
                String name = device.getName();
                // Each row shows the name, or "Unknown key" when the device reports none, above
                // the address.
                mAdapter.add((name == null ? "Unknown key" : name) + "\n" + device.getAddress());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        NVM_device.getInstance().setDisplayWidth(metrics.widthPixels);
        NVM_device.getInstance().setDisplayHeight(metrics.heightPixels);

        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView listView = findViewById(R.id.scan_listView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The scan stops before the key screen opens.
                stopScan();
                Intent intent = new Intent(ScanActivity.this, keyActivity.class);
                intent.putExtra(keyActivity.EXTRAS_BLUETOOTH_DEVICE, mDevices.get(position));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                // Asks for the whole set once any one is missing; the scan then waits for the
                // answer.
                requestPermissions(permissions, PERMISSION_REQUEST);
                return;
            }
        }
        startScan();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Bluetooth permissions are required to find keys", Toast.LENGTH_LONG).show();
                return;
            }
        }
        startScan();
    }

    @Override
    protected void onPause() {
        // Stopped before super.onPause, so no results reach a paused screen.
        stopScan();
        super.onPause();
    }

    private void startScan() {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // Without an enabled adapter mScanner stays null, so stopScan then does nothing.
        if (adapter == null || !adapter.isEnabled()) {
            Toast.makeText(this, "Bluetooth is off", Toast.LENGTH_LONG).show();
            return;
        }
        mScanner = adapter.getBluetoothLeScanner();
        mScanner.startScan(mScanCallback);
    }

    private void stopScan() {
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
            // Nulled so that a second stopScan, as after a tap and then onPause, does nothing.
            mScanner = null;
        }
    }
}
