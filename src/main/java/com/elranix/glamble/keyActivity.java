/*
 * The activity controls one Bluetooth key. onCreate takes the device from the launching intent and
 * sets up the Communication singleton with its address. It then wraps GATT characteristic UUIDs in
 * BLE service objects, hands their characteristic list to Communication and starts a network
 * poller. Services, poller and connection all report back as Messages to mUIHandler, where arg1
 * names the source and arg2 the kind of event; the handler updates ViewController and the NVM_key
 * / NVM_device singletons. Start-up runs in order: "servicesDiscovered" enables notifications, and
 * "notificationsSet" reads NVM data on a worker thread, sets up GLINK and asks the lock service to
 * transmit. Buttons and dialogs send lock, transaction and profile commands, and onDestroy stops
 * the services before disconnecting.
 */
package com.elranix.glamble;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.elranix.glamble.BLE.BLE_CharacteristicList;
import com.elranix.glamble.BLE.BLE_characteristic;
import com.elranix.glamble.BLE.GattAttributes;
import com.elranix.glamble.BLE.Services.BLE_DisplayService;
import com.elranix.glamble.BLE.Services.BLE_GLINKService;
import com.elranix.glamble.BLE.Services.BLE_GPSService;
import com.elranix.glamble.BLE.Services.BLE_LockService;
import com.elranix.glamble.BLE.Services.BLE_NVMService;
import com.elranix.glamble.BLE.Services.BLE_ProfileService;
import com.elranix.glamble.BLE.Services.BLE_TransactionService;
import com.elranix.glamble.Network.Network_Interface;
import com.elranix.glamble.Utils.Network;
import com.elranix.glamble.Utils.Root;
import com.elranix.glamble.Utils.TimeCheck;
import com.elranix.glamble.Utils.Utilities;

import java.util.ArrayList;

/**
 * One instance serves one key connection; most state it changes lives in singletons
 * (Communication, NVM_key, NVM_device) that other screens can also read.
 */
public class keyActivity extends Activity {

    /**
     * Log tag for this class's messages.
     */
    private static String TAG = keyActivity.class.getSimpleName();
    /**
     * Gates the verbose logging branches below; with false those blocks never run.
     */
    private static boolean DEBUG_ENABLED = false;

    /**
     * Intent extra key under which the caller puts the BluetoothDevice; onCreate finishes straight
     * away if it is missing or has no address.
     */
    public final static String EXTRAS_BLUETOOTH_DEVICE = "BLUETOOTH_DEVICE";

    /**
     * Request code for the help overlay started by the info button; the disconnect branch passes
     * it to finishActivity so the overlay closes along with this screen.
     */
    private static final int HELP_OVERLAY_CHILD_ID = 55;

    //BLE services
    BLE_ProfileService bleProfileService;
    /**
     * Service objects are built in onCreate, each around the BLE_characteristic objects it owns;
     * they stay null when onCreate leaves early for want of a device address.
     */
    private BLE_NVMService mNVMService;
    private BLE_LockService mLockService;
    private BLE_DisplayService mDisplayService;
    private BLE_GPSService mGPSService;
    private BLE_TransactionService mTransactionService;
    private BLE_GLINKService mGLINKService;

    /**
     * Set to this at the start of onCreate, before the first toast or dialog uses it.
     */
    private Context mContext;

    /**
     * Polls connectivity and reports through mUIHandler with UI_HANDLER_INTERNET; onDestroy also
     * treats it being non-null as proof that the services were built.
     */
    private Network mNetwork;


    // Handlers for UI and Services
    static final int UI_HANDLER_CONNECTION = 0;
    /**
     * These are the arg1 codes each source is registered with, so one handler can tell the sources
     * apart; the meaning of arg2 depends on which code arrived.
     */
    static final int UI_HANDLER_UPDATE_DISPLAY = 1;
    static final int UI_HANDLER_INTERNET_ARROW = 2;
    static final int UI_HANDLER_NVM_DATA = 3;
    static final int UI_HANDLER_TRANSACTION_COUNT = 4;
    static final int UI_HANDLER_GPS = 5;
    static final int UI_HANDLER_INTERNET = 6;
    static final int UI_HANDLER_ASSET = 7;

    /**
     * Handler on the main looper, used for delayed dismissals and for getting work off the worker
     * threads; ViewController is given the same handler.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    //View controller
    private final ViewController mViewController = new ViewController(this, mainHandler);



    //BLE characteristics
    private final BLE_CharacteristicList mCharacteristicList = new BLE_CharacteristicList();

    /**
     * Built during field initialisation, which runs on the main thread, so the Handler(Callback)
     * constructor binds it to the main looper and every case below runs on the UI thread.
     */
    private final Handler mUIHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // Each case casts msg.obj to the type its sender uses; a sender passing a different
            // type would make the cast throw a ClassCastException.
            switch (msg.arg1) {
                case UI_HANDLER_CONNECTION:
                    // For the connection channel, arg2 0 carries a status string and arg2 1
                    // carries the text for the Bluetooth arrow indicator.
                    if (msg.arg2 == 0) {
                        String statusString = (String) msg.obj;
                        if ("servicesDiscovered".equals(statusString)) {
                            onServicesConnected();
                        } else if ("disconnect".equals(statusString)) {
                            // The help overlay is finished first so it does not stay on screen
                            // once the key disconnects and this activity closes.
                            finishActivity(HELP_OVERLAY_CHILD_ID);
                            finish();
                            // An open progress dialog is dismissed here because finish() does not
                            // close dialogs by itself.
                            if (mViewController.isProgressDialogShowing()) {
                                mViewController.dismissProgressDialog();
                            }
                        } else if ("notificationsSet".equals(statusString)) {
                            onNotificationsSet();
                        } else if ("characteristicFault".equals(statusString)) {
                            if (mViewController.isProgressDialogShowing()) {
                                mViewController.dismissProgressDialog();
                            }

                            // A characteristic fault leaves the user a modal alert; the activity
                            // finishes only when OK is pressed, not when the alert appears.
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle(R.string.alertDialog_CharFault_Title);
                            builder.setMessage(R.string.alertDialog_CharFault_Message);

                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    finish();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    } else if (msg.arg2 == 1) {
                        String connectedString = (String) msg.obj;
                        mViewController.setBluetoothArrow(connectedString);
                    }
                    break;
                case UI_HANDLER_UPDATE_DISPLAY:
                    // Display events: arg2 0 carries a DisplayClass text line, 1 a progress value,
                    // 2 a battery percentage; any other arg2 is ignored.
                    if (msg.arg2 == 0) {
                        DisplayClass readStringClass = (DisplayClass) msg.obj;
                        mViewController.updateText(readStringClass);
                        if (DEBUG_ENABLED) {
                            Log.i(TAG, "+DISPLAY DATA+"
                                    + "\nString: " + readStringClass.getTransferStatus() + "\nLine Number: " + readStringClass.getTransferType() + "\nColor: " + readStringClass.getTransferDesc());
                        }
                    } else if (msg.arg2 == 1) {
                        // The cast unboxes an Integer, so the sender must put a boxed int in obj;
                        // a null there would throw on unboxing.
                        int progress = (int) msg.obj;
                        if (DEBUG_ENABLED) {
                            Log.e(TAG, "Progress: " + progress);
                        }
                        mViewController.updateProgressBar(progress);
                    } else if (msg.arg2 == 2) {
                        int progress = (int) msg.obj;
                        mViewController.updateBattery(progress);
                        // The battery value is also saved in NVM_key so that showInfo can report
                        // the latest reading later.
                        NVM_key.getInstance().setKey_Battery_Val(progress);
                    }
                    break;
                case UI_HANDLER_INTERNET_ARROW:
                    String arrowString = (String) msg.obj;
                    mViewController.setInternetArrow(arrowString);
                    break;
                case UI_HANDLER_NVM_DATA:
                    if (msg.arg2 == 0) {
                        mViewController.updateNVMData();
                    } else if (msg.arg2 == 1 ) {
                        mViewController.showTransactionListDialog(NVM_key.getInstance().getTransactionList());
                    }
                    break;
                case UI_HANDLER_TRANSACTION_COUNT:
                    if (msg.arg2 == 0) {
                        // Utilities.fromByteArray turns the payload into an int whose low byte is
                        // the transaction count and whose next byte is the mode. If it yields
                        // 0x0205, for example, transactions is 5 and mode is 2.
                        int transactionData = Utilities.fromByteArray((byte[]) msg.obj);
                        int transactions = transactionData & 0xFF;
                        mViewController.updateTransCount(transactions);
                        int mode = (transactionData >> 8) & 0xFF;
                        //Update UI
                        mViewController.updateMode(mode);

                        if ( DEBUG_ENABLED) {
                            Log.w(TAG, "EK KRY TRANSDATA: " + transactionData);
                            Log.w(TAG, "EK KRY RAW TRANSDATA: " + Utilities.byteArrayToHex((byte[]) msg.obj));
                            Log.w(TAG, "EK KRY TRANSACTIONS: " + transactions);
                            Log.w(TAG, "EK KRY MODE: " + mode);
                        }

                    }
                    break;
                case UI_HANDLER_GPS:
                    // GPS events: arg2 0 sets the GPS image now, 1 sets it after 1000 ms, 2 reruns
                    // the clock check.
                    if (msg.arg2 == 0) {
                        ViewController.gpsColours GPSMessage = (ViewController.gpsColours) msg.obj;
                        mViewController.setGPSImage(GPSMessage);
                    } else if (msg.arg2 == 1) {
                        ViewController.gpsColours GPSMessage = (ViewController.gpsColours) msg.obj;
                        mViewController.setDelayedGPSImage(GPSMessage,1000);
                    } else if (msg.arg2 == 2) {
                        checkTime();
                    }
                    break;
                case UI_HANDLER_INTERNET:
                    boolean internetGood = (boolean) msg.obj;
                    // The clock check reruns only when availability changes. With false stored and
                    // true arriving, checkTime runs and true is stored; a second true message only
                    // refreshes the image.
                    if (internetGood != NVM_device.getInstance().isNetworkAvailable()) {
                        checkTime();
                    }
                    NVM_device.getInstance().setNetworkAvailable(internetGood);
                    mViewController.setInternetImage(internetGood);
                    break;
                case UI_HANDLER_ASSET:
                    // arg2 1 sets the flag passed to ScanTag; any other arg2 leaves it false. obj
                    // carries the raw tag bytes.
                    boolean tagFlag = false;
                    if (msg.arg2 == 1) {
                        tagFlag = true;
                    }
                    // Dismiss the progress dialog after a short delay
                    mainHandler.postDelayed(new Runnable() {
                        public void run() {
                            mViewController.dismissProgressDialog();
                        }
                    }, 500);
                    ScanTag scanTag = new ScanTag(mContext, tagFlag, (byte[]) msg.obj);

                    if (DEBUG_ENABLED) {
                        Log.w(TAG, "UI_HANDLER_ASSET!");
                        Log.i(TAG, "tag + crc: " + Utilities.byteArrayToHex((byte[]) msg.obj));
                    }
                    break;
            }
            // Returning false lets the Handler also call its own handleMessage, which for a plain
            // Handler does nothing.
            return false;
        }
    });

    /**
     * KMsgController is given mUIHandler with the UI_HANDLER_NVM_DATA code; the NVM and
     * transaction services report to its handler instead of to mUIHandler directly.
     */
    final KMsgController kMsgController = new KMsgController(mUIHandler, UI_HANDLER_NVM_DATA);
    /**
     * Field initialisers run in textual order, so kMsgController already exists when getHandler is
     * called here.
     */
    final Handler kMsgHandler = kMsgController.getHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the progress dialog is shown and before any findViewById
        // below.
        setContentView(R.layout.activity_key);

        mContext = this;
        //Progress dialog
        mViewController.showProgressDialog("Discovering Services", "Please wait...", true, false);

        // The progress dialog is already showing when this check runs. Without a device address
        // the activity finishes before Communication or any service is set up, and onDestroy
        // skips them.
        BluetoothDevice bleDevice = getIntent().getParcelableExtra(EXTRAS_BLUETOOTH_DEVICE);
        String bleDeviceAddress;

        // Both the device and its address must be non-null; there is no retry or other way to pick
        // a device.
        if (bleDevice != null && bleDevice.getAddress() != null) {
            bleDeviceAddress = bleDevice.getAddress();
        } else {
            Toast.makeText(mContext, "Bluetooth device has no address", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Initialize communication variables
        Communication.getInstance().setup(this, bleDeviceAddress);

        // Register events to be processed
        Communication.getInstance().registerUIHandler(mUIHandler, UI_HANDLER_CONNECTION);

        // Only debug output; it uses bleDevice, which is known to be non-null at this point.
        if (DEBUG_ENABLED) {
            Log.d(TAG, "onCreate() Called");
            Log.d(TAG, "\nDevice Name:" + bleDevice.getName() + "\nDevice Address:" + bleDevice.getAddress());
        }

        // Setup services & register for notifications
        BLE_characteristic NVM_characteristic = new BLE_characteristic(GattAttributes.UUID_NVM_READ_DATA);
        // Each service is built from characteristics made from GattAttributes UUIDs, and those
        // characteristics go into mCharacteristicList. All of this comes before the list is handed
        // to Communication below.
        mNVMService = new BLE_NVMService(NVM_characteristic);
        mNVMService.registerHandler(kMsgHandler);
        mCharacteristicList.add(NVM_characteristic);

        // Setup services & register for notifications
        BLE_characteristic line_number = new BLE_characteristic(
                GattAttributes.UUID_DISPLAY_LINE_NUMBER);
        BLE_characteristic line_color = new BLE_characteristic(
                GattAttributes.UUID_DISPLAY_LINE_COLOR);
        BLE_characteristic line_string = new BLE_characteristic(
                GattAttributes.UUID_DISPLAY_LINE_STRING);
        BLE_characteristic progress_char = new BLE_characteristic(GattAttributes.UUID_DISPLAY_PROGRESS);
        BLE_characteristic battery_char = new BLE_characteristic(GattAttributes.UUID_BATTERY_PERCENTAGE);
        mDisplayService = new BLE_DisplayService(line_number, line_color, line_string, progress_char, battery_char);
        // The display service reports as UI_HANDLER_UPDATE_DISPLAY, whose three arg2 values are
        // handled in mUIHandler.
        mDisplayService.registerUIHandler(mUIHandler, UI_HANDLER_UPDATE_DISPLAY);
        mCharacteristicList.add(line_number, line_color, line_string, progress_char, battery_char);

        BLE_characteristic lockCharacteristic = new BLE_characteristic(GattAttributes.UUID_LOCK_BUTTON);
        mLockService = new BLE_LockService(lockCharacteristic);
        // Lock replies, including tag scan results, come back as UI_HANDLER_ASSET messages.
        mLockService.registerUIHandler(mUIHandler, UI_HANDLER_ASSET);
        mCharacteristicList.add(lockCharacteristic);

        //GPS
        BLE_characteristic gpsCharacteristic = new BLE_characteristic(GattAttributes.UUID_GPS);
        mGPSService = new BLE_GPSService(gpsCharacteristic);
        // GPS gets the activity, mUIHandler and its code here, but scanning starts only in
        // onNotificationsSet.
        mGPSService.setup(this, mUIHandler, UI_HANDLER_GPS);
        mCharacteristicList.add(gpsCharacteristic);

        BLE_characteristic transactionCountCharacteristic = new BLE_characteristic(GattAttributes.UUID_TRANSACTION_COUNT);
        BLE_characteristic transactionCharacteristic = new BLE_characteristic(GattAttributes.UUID_TRANSACTION_READ);
        mTransactionService = new BLE_TransactionService(transactionCountCharacteristic, transactionCharacteristic);
        // The transaction service has two outputs: kMsgHandler, and mUIHandler with the count code
        // that the low-byte/mode decoding above handles.
        mTransactionService.setKMsgHandler(kMsgHandler);
        mTransactionService.setUIHandler(mUIHandler, UI_HANDLER_TRANSACTION_COUNT);
        mCharacteristicList.add(transactionCountCharacteristic, transactionCharacteristic);

        BLE_characteristic glinkConnectionCharacteristic = new BLE_characteristic(GattAttributes.UUID_GLINK_CONNECTION);
        BLE_characteristic glinkDataCharacteristic = new BLE_characteristic(GattAttributes.UUID_GLINK_DATA);
        // GLINK gets no handler yet; its setup needs the server name and port, which exist only
        // after the NVM read in onNotificationsSet.
        mGLINKService = new BLE_GLINKService(glinkConnectionCharacteristic, glinkDataCharacteristic);
        mCharacteristicList.add(glinkConnectionCharacteristic, glinkDataCharacteristic);

        BLE_characteristic profileCountCharacteristic = new BLE_characteristic(GattAttributes.UUID_PROFILE_COUNT);
        BLE_characteristic profileCharacteristic = new BLE_characteristic(GattAttributes.UUID_PROFILE_READ);
        // The profile service is the last one built before the list is passed to Communication;
        // its count and read characteristics are the ones getProfileCount and getProfiles below
        // work through.
        bleProfileService = new BLE_ProfileService(profileCountCharacteristic, profileCharacteristic);
        // Pass characteristic list to the Communication class
        Communication.getInstance().setCharacteristicList(mCharacteristicList);

        // Starts polling right away with 1000 as its second argument; results arrive as
        // UI_HANDLER_INTERNET messages carrying a Boolean.
        mNetwork = new Network(mContext, 1000, mUIHandler, UI_HANDLER_INTERNET);
        mNetwork.run();


        // Setup buttons
        View button = findViewById(R.id.key_imageButtonUnlock);
        // Touch listeners only track the press state of the two buttons for the two-button chord.
        // They return false in most cases, so the views' normal click handling still runs.
        button.setOnTouchListener(unlockButtonListener);

        button = findViewById(R.id.key_imageButtonLock);
        button.setOnTouchListener(lockButtonListener);

        View scanTag = findViewById(R.id.layout_scanTag);
        scanTag.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                //Show Progress dialog
                if (DEBUG_ENABLED) {
                    Log.e(TAG, "Scan Tag!");
                }

                // The dialog opened here is closed by the delayed dismissal in the
                // UI_HANDLER_ASSET case once the lock service replies.
                mViewController.showProgressDialog("Scanning Tag", "Please wait...", true, false);
                mLockService.tag();
            }
        });
        View findLockPressed = findViewById(R.id.layout_findLock);
        findLockPressed.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Constructing FindLockDialog with the context is the whole action taken for this
                // click.
                FindLockDialog findLockDialog = new FindLockDialog(mContext);
            }

        });

        //Get bluetooth profiles
        final View getProfilesButton = findViewById(R.id.key_appBar_profile_imageButton);
        getProfilesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.e("PROFILE", "User clicked");
                mViewController.showProgressDialog("Fetching Profiles", "Please wait...", true, false);

                // Profile fetching runs on a worker thread. Every result goes back through
                // runOnUiThread, because dialogs and ViewController must be used on the UI thread.
                Thread getProfiles = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int profileCount = bleProfileService.getProfileCount();
                        String message = null;
                        // -1 means a timeout, 0 no profiles and 255 a key that needs syncing; each
                        // of these shows a message and stops. Any other count, say 3, goes on to
                        // getProfiles.
                        if (profileCount == -1) {
                            message = "Fetch profile timeout.";
                        } else if (profileCount == 0) {
                            message = "No profiles found.";
                        } else if (profileCount == 255) {
                            message = "Key requires sync.";
                        }

                        if (message != null) {
                            final String end = message;
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    mViewController.dismissProgressDialog();
                                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                            builder.setTitle("Profiles");
                                            builder.setMessage(end);
                                            builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                }
                                            });
                                            builder.show();
                                        }

                            });
                            return;
                        }

                        // getProfiles(false) may return null, which shows "No profiles found" in
                        // place of the list.
                        final ArrayList profiles = bleProfileService.getProfiles(false);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mViewController.dismissProgressDialog();
                                if (profiles == null) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                    builder.setTitle("Profiles");
                                    builder.setMessage("No profiles found");
                                    builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.show();
                                } else {
                                    // The selection callback receives the chosen ProfileClass in
                                    // msg.obj; a null message or null obj is ignored.
                                    mViewController.showProfileListDialog(profiles, new Handler(new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(Message msg) {
                                            if (msg != null && msg.obj != null) {
                                                final ProfileClass profile = (ProfileClass) msg.obj;

                                                Log.w("SELECTED", "Profile:" + profile._alias);
                                                Thread updateProfile = new Thread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // An already active profile is not written again.
                                                        // Otherwise the update runs on its own thread, and
                                                        // dismissing the result dialog finishes the activity
                                                        // so that the user reconnects.
                                                        final boolean editFlag = profile._active;
                                                        if (!editFlag)
                                                            bleProfileService.updateProfile(profile);

                                                        final String message;
                                                        if (editFlag) {
                                                            message = "Profile already selected.";
                                                        } else {
                                                            message = "Profile updated.\nPlease reconnect key.";
                                                        }

                                                        runOnUiThread(new Runnable() {
                                                            public void run() {
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                                                builder.setTitle("Profiles");
                                                                builder.setMessage(message);
                                                                builder.setNegativeButton("Dismiss", new DialogInterface.OnClickListener() {
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();
                                                                        if (!editFlag) {
                                                                            finish();
                                                                        }

                                                                    }
                                                                });
                                                                builder.show();
                                                            }
                                                        });
                                                    }
                                                });
                                                updateProfile.start();
                                            }
                                            return false;
                                        }
                                    }));
                                }
                            }
                        });
                    }
                });
                getProfiles.start();
            }
        });

        View infoButton = findViewById(R.id.key_appBar_info_imageButton);
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Opens the help overlay for a result using HELP_OVERLAY_CHILD_ID, so the
                // disconnect path can close it, with a fade-in and no exit animation.
                Intent i = new Intent(keyActivity.this, keyOverlayActivity.class);
                startActivityForResult(i, HELP_OVERLAY_CHILD_ID);
                overridePendingTransition(R.anim.fade_in, 0);
            }
        });

    }
    // Services have been connected / discovered so we can enable the buttons /
    // GPS now

    private void onServicesConnected() {
        // onServicesConnected runs when the connection channel reports "servicesDiscovered". It
        // enables notifications on six services but not GPS; the later "notificationsSet" status
        // starts onNotificationsSet.
        Log.i(TAG, "onServicesConnected() called");
        // Enable notifications on all services
        mNVMService.setNotification(true);
        mLockService.setNotifications(true);
        mDisplayService.setNotification(true);
        mTransactionService.setNotification(true);
        mGLINKService.setNotifications(true);
        bleProfileService.setNotification(true);
    }

    private void onNotificationsSet() {

        // The worker reads NVM data. On failure it toasts and finishes through the main handler.
        // On success it checks the key software, sets up GLINK with the stored server, marks it
        // ready and asks the lock to transmit. The progress dialog is dismissed on both paths.
        new Thread(new Runnable() {
            public void run() {

                boolean nvmSuccess = false;
                if (mNVMService.read()) {
                    nvmSuccess = true;
                }
                if (!nvmSuccess) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(mContext, "Failed to retrieve NVM data", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                } else {
                    // When the key's software check with these arguments fails, the profile button
                    // is hidden, so only keys that pass can fetch profiles.
                    boolean softwareCheck = NVM_key.getInstance().checkKey_SW(10,10,0);

                    if (!softwareCheck) {
                        // Hide the profile button if the key software check fails
                        runOnUiThread(new Runnable() {
                            public void run() {
                                findViewById(R.id.key_appBar_profile_imageButton).setVisibility(View.INVISIBLE);
                            }
                        });
                    }

                    // This must follow the successful read, because the server name and port come
                    // from NVM_key; GLINK reports its arrow state as UI_HANDLER_INTERNET_ARROW.
                    mGLINKService.setup(NVM_key.getInstance().getSrv_Name(), NVM_key.getInstance().getSrv_Port(), mUIHandler, UI_HANDLER_INTERNET_ARROW);
                    try {
                        // The fixed pauses space out setup, setReady and tx: 200 ms, then 400 ms.
                        // An interrupted sleep is printed and the sequence carries on.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mGLINKService.setReady();
                    try {
                        Thread.sleep(400);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    //Lock Service TX
                    mLockService.tx();
                }

                if (mViewController.isProgressDialogShowing()) {
                    mViewController.dismissProgressDialog();
                }

            }
        }).start();
        // These run on the main thread right after the worker starts, without waiting for the NVM
        // read, so the view is marked ready and GPS scanning begins even if the read later fails.
        mViewController.viewReady(this);
        mGPSService.scan(true);
    }

    /**
     * lockButton and unlockButton are true while that button is held. bothButtons is set when one
     * goes down while the other is held, and is cleared only by the chord branch of
     * keyButtonPressed.
     */
    private boolean lockButton = false;
    private boolean unlockButton = false;
    private boolean bothButtons = false;

    View.OnTouchListener lockButtonListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent e) {

            // With unlock held, a lock press sets bothButtons, clears lockButton and returns true,
            // which consumes the lock's down event; a lone lock press returns false.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                lockButton = true;
                if (unlockButton) {
                    //Both pressed
                    bothButtons = true;
                    lockButton = false;
                    return true;
                }
            }

            if (e.getAction() == MotionEvent.ACTION_UP) {
                lockButton = false;
            }
            return false;
        }
    };

    View.OnTouchListener unlockButtonListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent e) {
            // This mirrors the lock listener: pressing unlock while lock is held sets bothButtons
            // and consumes the event.
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                unlockButton = true;

                if (lockButton) {
                    //Both pressed
                    bothButtons = true;
                    unlockButton = false;
                    return true;
                }
            }

            if (e.getAction() == MotionEvent.ACTION_UP) {
                unlockButton = false;
            }
            return false;
        }
    };

    /**
     * The view id chooses the action. Lock opens a dialog and calls close, and unlock opens a
     * dialog and calls open. While the chord flag is set, neither runs; the flag is cleared, tx is
     * sent and a sync is marked as required, which changes the back-button warning.
     */
    public void keyButtonPressed(View view) {

        if (DEBUG_ENABLED) {
            Log.e(TAG, "Button: " + view.getId());
        }

        if (view.getId() == R.id.key_imageButtonLock && !bothButtons) {
            if (DEBUG_ENABLED) {
                Log.w(TAG, "Lock Button!");
            }
            mViewController.showProgressDialog("Requesting Lock", "Please wait...", true, false);
            mLockService.close();
        } else if (view.getId() == R.id.key_imageButtonUnlock && !bothButtons) {
            if (DEBUG_ENABLED) {
                Log.w(TAG, "Unlock Button!");
            }
            mViewController.showProgressDialog("Requesting Unlock", "Please wait...", true, false);
            mLockService.open();
        } else if (bothButtons) {
            if (DEBUG_ENABLED) {
                Log.w(TAG, "BOTH Buttons!");
            }
            bothButtons = false;
            mLockService.tx();
            NVM_key.getInstance().setSyncRequired(true);
        }

    }

    /**
     * Requests a transfer from the key and marks it as needing a sync
     */
    public void requestTransfer(View view) {
        // Same effect as the two-button chord, but without touching the chord flag.
        mLockService.tx();
        //Sync required
        NVM_key.getInstance().setSyncRequired(true);
    }

    public void lockTransactionsPressed(View view) {
        // With a stored count of zero only a toast is shown. Otherwise the progress dialog gets a
        // 15000 ms limit and a failure message before the transaction read starts.
        if (NVM_key.getInstance().getTrans_Count() == 0) {
            Toast.makeText(mContext, "No Transactions available", Toast.LENGTH_SHORT).show();
        } else {
            mViewController.showProgressDialog("Fetching Transactions", "Please wait...", true, false, 15000, "Fetching Transactions Failed.");
            mTransactionService.read();
        }
    }

    /**
     * Values are read from the singletons at click time; ids other than the four below do nothing.
     */
    public void showInfo(View view) {
        String currentText = null;

        switch (view.getId()) {
            case R.id.layout_keyActivity_batteryInfo:
                // The battery value is the last one stored by the UI_HANDLER_UPDATE_DISPLAY arg2 2
                // case.
                currentText = "Battery Level:\t" + NVM_key.getInstance().getKey_Battery_Val() + "%";

                Toast.makeText(getApplicationContext(), currentText,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.layout_keyActivity_gpsInfo:
                if (!NVM_device.getInstance().isGpsAvailable()) {
                    Toast toast = Toast.makeText(getApplicationContext(), "GPS Disabled",
                            Toast.LENGTH_LONG);
                    // The toast's inner message TextView is looked up so the text can be coloured
                    // red for "disabled". Text toasts on Android 11 and later have no view, and
                    // show uncoloured.
                    if (toast.getView() != null)
                        ((TextView) toast.getView().findViewById(android.R.id.message)).setTextColor(Color.RED);
                    toast.show();
                } else {
                    currentText = "GPS Enabled\nLongitude:\t" + NVM_device.getInstance().getGpsLongitude();
                    currentText += "\nLatitude:\t\t" + NVM_device.getInstance().getGpsLatitude();
                    currentText += "\nAccuracy:\t" + NVM_device.getInstance().getGpsAccuracy() + "m";

                    Toast.makeText(getApplicationContext(), currentText,
                            Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.layout_keyActivity_keyInfo:
                // The serial is cast to int and shown as uppercase hex, so 0x1a2b reads "1A2B". If
                // getKey_SN returns a wider type, the cast keeps only its low 32 bits.
                currentText = "SN:\t" + Integer.toHexString((int) NVM_key.getInstance().getKey_SN()).toUpperCase() + "\n";
                currentText = currentText + "BOX:\t" + NVM_key.getInstance().getKey_Box() + "\n";
                currentText = currentText + "Key Software Version: " + NVM_key.getInstance().getKey_SW() + "\n";
                currentText = currentText + "HW:\t" + NVM_key.getInstance().getKey_HW() + "\n";
                currentText = currentText + "SRV_NAME:\t" + NVM_key.getInstance().getSrv_Name() + "\n";
                currentText = currentText + "SRV_PORT:\t" + NVM_key.getInstance().getSrv_Port() + "\n";
                currentText = currentText + "Battery:\t" + NVM_key.getInstance().getKey_Battery_Val() + "%";

                Toast.makeText(getApplicationContext(), currentText,
                        Toast.LENGTH_SHORT).show();
                break;
            case R.id.layout_keyActivity_networkInfo:
                // The network state shown is the one last stored by the UI_HANDLER_INTERNET case,
                // in green or red where the toast still has a view.
                if (NVM_device.getInstance().isNetworkAvailable()) {

                    Toast toast = Toast.makeText(getApplicationContext(), "Network Enabled",
                            Toast.LENGTH_LONG);

                    if (toast.getView() != null)
                        ((TextView) toast.getView().findViewById(android.R.id.message)).setTextColor(Color.GREEN);
                    toast.show();
                } else {

                    Toast toast = Toast.makeText(getApplicationContext(), "Network Disabled",
                            Toast.LENGTH_LONG);

                    if (toast.getView() != null)
                        ((TextView) toast.getView().findViewById(android.R.id.message)).setTextColor(Color.RED);
                    toast.show();
                }

                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The clock check and the root check run on every resume, not just on the first start.
        checkTime();
        Root.checkDeviceRoot(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (DEBUG_ENABLED) {
            Log.d(TAG, "onDestroy() called");
        }
        // GPS scanning, the network poller, GLINK and any open dialog are shut down before
        // Communication.destroy disconnects the device. A screen refused for want of a device
        // address never made the services.
        if (mNetwork != null) {
            mGPSService.scan(false);
            mNetwork.stop();
            mGLINKService.close();
        }
        // This runs even on the early-finish path, where no services were created.
        mViewController.dismissDialog();

        // Disconnect from the Bluetooth device
        Communication.getInstance().destroy(this);
        // MapsActivity keeps a static reference to a live instance; closing the key screen closes
        // that screen too.
        if (MapsActivity.maps_activity != null) {
            MapsActivity.maps_activity.finish();
        }
        // The network session is logged out whenever this screen is destroyed.
        Network_Interface.getInstance().logout();

        super.onDestroy();
    }

    /**
     * TimeCheck gets a handler and the context; its verdict comes back as a string in msg.obj.
     * "timeRequired" opens date settings. "connectionRequired" opens location settings and then
     * general settings on top. Any other string is ignored, and obj must not be null because
     * toString is called on it.
     */
    private void checkTime() {
        final TimeCheck timeCheck = new TimeCheck(new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.obj.toString()) {
                    case "timeCorrect":
                        if (DEBUG_ENABLED) {
                            Log.i("timeHandler", "time Correct");
                        }
                        break;
                    case "timeRequired":
                        Toast.makeText(getApplicationContext(), "Set correct time!",
                                Toast.LENGTH_LONG).show();
                        startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
                        break;
                    case "connectionRequired":
                        Toast.makeText(getApplicationContext(), "Internet connection or GPS Required!",
                                Toast.LENGTH_LONG).show();
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                        break;
                }
                return true;
            }
        }), mContext);
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Input alertDialog
        if (!NVM_key.getInstance().isSyncRequired()) {
            builder.setTitle(R.string.alertDialog_Back_Title);
            builder.setMessage(R.string.alertDialog_Back_Message);
        } else {
            // Html.fromHtml with a flags argument exists only from API 24 (N); older devices use
            // the single-argument form.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setTitle(Html.fromHtml("<font color='#FF0000'>WARNING - SYNC REQUIRED</font>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                builder.setTitle(Html.fromHtml("<font color='#FF0000'>WARNING - SYNC REQUIRED</font>"));
            }
            builder.setMessage(getResources().getString(R.string.alertDialog_Back_Message));
            builder.setNeutralButton("SYNC NOW", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    mLockService.tx();
                    dialog.dismiss();
                }
            });
        }

        // Only YES leaves the screen; NO just closes the dialog and the key stays connected.
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * After delay ms, a dialog that is still showing is dismissed and errorMessage is toasted.
     * With a delay of 15000, a dialog still open at that point triggers the toast, while one
     * dismissed at 10000 leaves nothing to do.
     */
    void timeDelayDismissDialog(long delay, final Dialog dialog, final String errorMessage) {
        mainHandler.postDelayed(new Runnable() {
            public void run() {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    Toast.makeText(mContext, errorMessage, Toast.LENGTH_SHORT).show();
                }
            }
        }, delay);
    }



}
