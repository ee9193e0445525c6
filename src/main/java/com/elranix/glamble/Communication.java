/*
 * Runs every exchange with the key through one instance. setup connects; the connect callback
 * posts discoverServices, and onServicesDiscovered maps each registered UUID to the key's GATT
 * characteristic, sets mDiscovered and kicks the queue. Reads, writes and notification switches
 * wait in mQueue until discovery has run; mNext then starts them one at a time on the main looper,
 * and each completion callback clears mBusy through operationDone and reposts mNext. Incoming
 * values are copied and posted to the main thread for the matching BLE_characteristic. destroy
 * resets all of this shared state.
 */
package com.elranix.glamble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.elranix.glamble.BLE.BLE_CharacteristicList;
import com.elranix.glamble.BLE.BLE_characteristic;
import com.elranix.glamble.BLE.GattAttributes;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The connection to one key. It connects with connectGatt, discovers the services, finds each
 * registered characteristic and runs reads, writes and notification switches one at a time, as
 * Android's GATT allows one outstanding operation. What the key sends goes to the matching
 * BLE_characteristic. The UI handler gets arg1 as registered and arg2 0 with "servicesDiscovered",
 * "characteristicFault", "notificationsSet" or "disconnect", or arg2 1 with "UP" or "DOWN" when
 * data goes to or comes from the key.
 */
public class Communication {
    private static final String TAG = Communication.class.getSimpleName();

    private static final Communication mInstance = new Communication();

    /**
     * Main-looper handler: mNext, discoverServices and every delivery run on the main thread, so
     * BLE_characteristic's receive state is touched by one thread only.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the UUID parsed from the characteristic's string; registering the same UUID again
     * replaces the earlier object.
     */
    private final HashMap<UUID, BLE_characteristic> mCharacteristics = new HashMap<>();
    /**
     * Filled only during discovery and only for registered UUIDs; operations look their target up
     * here, so an operation for a characteristic the key lacks does not start.
     */
    private final HashMap<UUID, BluetoothGattCharacteristic> mGattCharacteristics = new HashMap<>();
    private final LinkedList<Operation> mQueue = new LinkedList<>();
    private BLE_CharacteristicList mCharacteristicList;
    private BluetoothGatt mGatt;
    private Handler mUIHandler;
    private int mUIHandlerArg1;
    /**
     * True from the moment an operation is taken off the queue until its completion callback or
     * its failure to start.
     */
    private boolean mBusy = false;
    private boolean mDiscovered = false;
    /**
     * Counts notification switches that were asked for but have not yet ended, whether they
     * succeeded or failed.
     */
    private int mPendingNotifications = 0;

    private interface Operation {
        /** Starts the GATT operation; false when it could not start and no callback will come. */
        boolean start(BluetoothGatt gatt);
    }

    public static Communication getInstance() {
        return mInstance;
    }

    private Communication() {
    }

    public void setup(Context context, String address) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(address);
        mGatt = device.connectGatt(context, false, mGattCallback);
    }

    public void registerUIHandler(Handler handler, int arg1) {
        mUIHandler = handler;
        mUIHandlerArg1 = arg1;
    }

    public void setCharacteristicList(BLE_CharacteristicList list) {
        mCharacteristicList = list;
    }

    /**
     * Disconnects and forgets the key, its characteristics and what was queued for it.
     */
    public void destroy(Context context) {
        // Taken before the lock so that disconnect and close run outside it. Nulling mGatt first
        // makes later callbacks from this gatt fail their gatt != mGatt checks.
        BluetoothGatt gatt = mGatt;
        synchronized (mQueue) {
            mGatt = null;
            mQueue.clear();
            mBusy = false;
            mDiscovered = false;
        }
        mUIHandler = null;
        mCharacteristicList = null;
        mCharacteristics.clear();
        mGattCharacteristics.clear();
        mPendingNotifications = 0;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    public void registerCharacteristic(BLE_characteristic characteristic) {
        mCharacteristics.put(UUID.fromString(characteristic.getUUID()), characteristic);
    }

    public void setNotification(final BLE_characteristic characteristic, final boolean enable) {
        synchronized (mQueue) {
            // Counted when the switch is queued, so "notificationsSet" waits for every switch
            // queued so far. Example: three calls raise the count to 3, and only the third to end
            // brings it to 0 and reports.
            mPendingNotifications++;
        }
        enqueue(new Operation() {
            @Override
            public boolean start(BluetoothGatt gatt) {
                BluetoothGattCharacteristic c = mGattCharacteristics.get(UUID.fromString(characteristic.getUUID()));
                BluetoothGattDescriptor d = c == null ? null
                        : c.getDescriptor(UUID.fromString(GattAttributes.UUID_CHARACTERISTIC_CONFIG));
                // These failure paths end the switch themselves, because no onDescriptorWrite will
                // come for them.
                if (d == null || !gatt.setCharacteristicNotification(c, enable)) {
                    notificationDone();
                    return false;
                }
                d.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                        : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                if (!gatt.writeDescriptor(d)) {
                    notificationDone();
                    return false;
                }
                return true;
            }
        });
    }

    public void read(final BLE_characteristic characteristic) {
        enqueue(new Operation() {
            @Override
            public boolean start(BluetoothGatt gatt) {
                BluetoothGattCharacteristic c = mGattCharacteristics.get(UUID.fromString(characteristic.getUUID()));
                // False when the characteristic was not found or the platform refused the read;
                // mNext then moves on and no callback follows.
                return c != null && gatt.readCharacteristic(c);
            }
        });
    }

    public void write(final BLE_characteristic characteristic, final byte[] data) {
        enqueue(new Operation() {
            @Override
            public boolean start(BluetoothGatt gatt) {
                BluetoothGattCharacteristic c = mGattCharacteristics.get(UUID.fromString(characteristic.getUUID()));
                if (c == null) {
                    return false;
                }
                // "UP" is reported as soon as the characteristic is found, before
                // writeCharacteristic answers.
                reportUI(1, "UP");
                // The value is set on the shared GATT object right before the write, and only one
                // operation runs at a time, so no other write replaces it before this one starts.
                c.setValue(data);
                return gatt.writeCharacteristic(c);
            }
        });
    }

    private void enqueue(Operation operation) {
        synchronized (mQueue) {
            mQueue.add(operation);
        }
        // Posted rather than called directly, so the queue is always driven from the main thread,
        // whatever thread enqueues.
        mHandler.post(mNext);
    }

    /** Starts queued operations on the main thread until one is under way. */
    private final Runnable mNext = new Runnable() {
        @Override
        public void run() {
            while (true) {
                Operation operation;
                BluetoothGatt gatt;
                synchronized (mQueue) {
                    // Stops while an operation is outstanding, before discovery has run, or when
                    // nothing is left to start.
                    if (mBusy || !mDiscovered || mQueue.isEmpty()) {
                        return;
                    }
                    operation = mQueue.remove();
                    gatt = mGatt;
                    // Set under the lock before start runs, so a second pass of mNext cannot start
                    // another operation at the same time.
                    mBusy = true;
                }
                boolean started = operation.start(gatt);
                synchronized (mQueue) {
                    if (started) {
                        // Started: the queue now waits for the completion callback.
                        return;
                    }
                    // An operation that failed to start is dropped, not retried, and the loop
                    // tries the next one.
                    mBusy = false;
                }
            }
        }
    };

    /** The outstanding operation has ended: the next one may start. */
    private void operationDone() {
        synchronized (mQueue) {
            mBusy = false;
        }
        mHandler.post(mNext);
    }

    private void notificationDone() {
        boolean allSet;
        synchronized (mQueue) {
            // Pre-decrement, so the report fires when the count reaches zero: once per batch of
            // switches.
            allSet = --mPendingNotifications == 0;
        }
        if (allSet) {
            reportUI(0, "notificationsSet");
        }
    }

    private void reportUI(int arg2, String status) {
        // Read once into a local, because destroy may null the field meanwhile.
        Handler handler = mUIHandler;
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.arg1 = mUIHandlerArg1;
            msg.arg2 = arg2;
            msg.obj = status;
            handler.sendMessage(msg);
        }
    }

    private void received(BluetoothGattCharacteristic characteristic, byte[] value) {
        final BLE_characteristic target = mCharacteristics.get(characteristic.getUuid());
        // Values for unregistered UUIDs and null values are dropped.
        if (target == null || value == null) {
            return;
        }
        // The posted runnable runs later, so it holds its own copy rather than the array the
        // characteristic holds.
        final byte[] copy = value.clone();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                reportUI(1, "DOWN");
                target.received(copy);
            }
        });
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
            // Callbacks from a gatt that is no longer the current one are ignored.
            if (gatt != mGatt) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        gatt.discoverServices();
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected");
                reportUI(0, "disconnect");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (gatt != mGatt) {
                return;
            }
            // Cleared first, so a new discovery rebuilds the map from what this key has;
            // setRegistered is only ever set to true here.
            mGattCharacteristics.clear();
            for (BluetoothGattService service : gatt.getServices()) {
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    BLE_characteristic registered = mCharacteristics.get(c.getUuid());
                    if (registered != null) {
                        registered.setRegistered(true);
                        mGattCharacteristics.put(c.getUuid(), c);
                    }
                }
            }
            // "servicesDiscovered" only when a list was set and reports itself registered; with no
            // list, "characteristicFault" is sent. The queue starts in either case.
            boolean complete = mCharacteristicList != null && mCharacteristicList.isRegistered();
            reportUI(0, complete ? "servicesDiscovered" : "characteristicFault");
            synchronized (mQueue) {
                mDiscovered = true;
            }
            // Starts any operations that were queued before discovery.
            mHandler.post(mNext);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // A failed read delivers nothing, so the target's getData stays null from its read().
            if (status == BluetoothGatt.GATT_SUCCESS) {
                received(characteristic, characteristic.getValue());
            }
            operationDone();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // The write's status is not checked; the next operation proceeds either way.
            operationDone();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Every descriptor write ends one pending switch, whatever its status.
            notificationDone();
            operationDone();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications are not queue operations and leave mBusy unchanged.
            received(characteristic, characteristic.getValue());
        }
    };
}
