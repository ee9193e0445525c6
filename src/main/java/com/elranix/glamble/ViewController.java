/*
 * Drives the status widgets and popups of the main key screen. It turns incoming status values
 * into changes on views found through the held Activity: progress index, battery level, mode bits,
 * transaction count, network and Bluetooth activity, and GPS state. It also opens list dialogs for
 * transactions and profiles. Most view changes are posted through the Handler given at
 * construction rather than applied directly. The class keeps shared state across calls: the
 * ProgressDialog and its active flag, the locking and transfer popups built in viewReady, and one
 * alertDialog field that each list dialog overwrites. viewReady must run before any progress
 * update, because setProgressBar uses the popups and the progress bar it sets up.
 */
package com.elranix.glamble;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.elranix.glamble.Utils.Utilities;

import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds one Activity at a time; the constructor sets it and viewReady replaces it, so every
 * findViewById below searches whichever Activity was bound last.
 */
public class ViewController {

    private static final String TAG = ViewController.class.getSimpleName();
    private static final boolean DEBUG_ENABLED = false;

    /**
     * Most recent list dialog, from either showTransactionListDialog or showProfileListDialog;
     * each call replaces the reference, so dismissDialog and the profile row click only reach the
     * newest one.
     */
    private AlertDialog alertDialog;

    /**
     * Set when a ProgressDialog is shown and cleared only by dismissProgressDialog; while it is
     * set, both showProgressDialog variants refuse to open another dialog, even if the user
     * cancelled the visible one.
     */
    private boolean mProgressDialogActive = false;
    private ProgressDialog mProgressDialog = null;

    /**
     * Non-cancelable waiting popups built in viewReady; setProgressBar opens the locking one for
     * GREEN and ORANGE and the transfer one for BLUE, and closes both when progress hits 0 or the
     * bar's max.
     */
    private AlertDialog alertDialogLocking;
    private AlertDialog alertDialogTransfer;
    /**
     * Looked up in viewReady, which must run before any progress update reaches setProgressBar.
     */
    private ProgressBar mProgressBar;
    /**
     * Carries the posted view updates and the delayed resets (arrow flashes, GPS tint, dialog
     * timeout); its Looper decides which thread runs them.
     */
    private Handler mHandler;
    private Context mContext;
    private Activity mActivity;

    /**
     * Status level for the GPS icon; setGPSImage and setDelayedGPSImage map each value to the
     * Color constant of the same name.
     */
    public enum gpsColours {
        RED,
        YELLOW,
        GREEN,
    }

    /**
     * Selects both the popup and the bar tint in setProgressBar: GREEN and ORANGE use the locking
     * popup, BLUE uses the transfer popup.
     */
    private enum progressbarColours {
        GREEN, //Locking
        BLUE, // transferring
        ORANGE // Locking in dynamic mode
    }

    /**
     * The context is cast to Activity, so passing a non-Activity context throws ClassCastException
     * here; views and popups are only resolved later in viewReady.
     */
    ViewController(Context context, Handler handler)
    {
        mContext = context;
        mHandler = handler;
        mActivity = (Activity) context;
    }

    /**
     * Returns false and shows nothing while an earlier dialog is still counted as active;
     * otherwise it shows a new ProgressDialog, marks it active and returns true.
     */
    boolean showProgressDialog(CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable) {
        if (mProgressDialogActive) return false;
        mProgressDialog = ProgressDialog.show(mContext,title,message,indeterminate,cancelable);
        mProgressDialogActive = true;
        return true;
    }

    /**
     * Same guard as the plain variant, plus a timeout. After timeOutMs, the posted check closes
     * the dialog and toasts timeoutMessage, but only if a dialog is still showing then. The check
     * reads the current mProgressDialog field. So if this dialog was dismissed and another opened
     * within the window, the newer one is closed.
     */
    boolean showProgressDialog(CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, int timeOutMs, String timeoutMessage) {
        if (mProgressDialogActive) return false;
        mProgressDialog = ProgressDialog.show(mContext,title,message,indeterminate,cancelable);
        mProgressDialogActive = true;
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isProgressDialogShowing()){
                    dismissProgressDialog();
                    Toast.makeText(mContext,timeoutMessage,Toast.LENGTH_SHORT).show();
                }
            }
        }, timeOutMs);
        return true;
    }

    /**
     * All three conditions must hold. A dialog the user cancelled is reported as not showing, even
     * while mProgressDialogActive is still true.
     */
    boolean isProgressDialogShowing() {
        return (mProgressDialogActive && mProgressDialog!=null && mProgressDialog.isShowing());
    }

    /**
     * Returns false if no dialog was ever created. It dismisses and returns true when the dialog
     * is either flagged active or still visible, so a user-cancelled dialog still clears the flag
     * here. A second call after that returns false.
     */
    boolean dismissProgressDialog() {
        if (mProgressDialog == null) return false;
        if(mProgressDialogActive || mProgressDialog.isShowing()) {
            mProgressDialogActive = false;
            mProgressDialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Rebinds the context and Activity, again requiring an Activity, then looks up the progress
     * bar. It builds both waiting popups afresh from their layouts. With setCancelable(false),
     * back presses and outside touches cannot close them; only setProgressBar does.
     */
    void viewReady(Context context) {
        mContext = context;
        mActivity = (Activity) context;
        mProgressBar = (ProgressBar)mActivity.findViewById(R.id.progressBar);
        // Lock/Unlock waiting Popup
        View alertView = LayoutInflater.from(mContext).inflate(R.layout.alert_key, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(alertView);
        builder.setTitle("Warning");
        builder.setCancelable(false);
        alertDialogLocking = builder.create();
        // transferwaiting Popup
        View alertViewTransfer = LayoutInflater.from(mContext).inflate(R.layout.alert_transfer, null, false);
        AlertDialog.Builder builderTransfer = new AlertDialog.Builder(mContext);
        builderTransfer.setView(alertViewTransfer);
        builderTransfer.setTitle("Warning");
        builderTransfer.setCancelable(false);
        alertDialogTransfer = builderTransfer.create();
    }

    /**
     * getTransferType picks the target view: 0 bottom, 1 middle, 2 top, 3 key-mode line. Any other
     * value changes nothing. A null argument returns before any lookup. Text and colour are
     * applied inside the posted runnable. Cases 0 to 2 also force the view visible, while case 3
     * leaves the key-mode view's visibility as it is.
     */
    void updateText(DisplayClass displayClass) {
        if (displayClass == null) {
            return;
        }

        // All four views are looked up on the calling thread before the switch, even though at
        // most one of them is used.
        TextView textBottomDisplayArea = (TextView) mActivity.findViewById(R.id.key_textViewBottomDisplayArea);
        TextView textMiddleDisplayArea = (TextView) mActivity.findViewById(R.id.key_textViewMiddleDisplayArea);
        TextView textTopDisplayArea = (TextView) mActivity.findViewById(R.id.key_textViewTopDisplayArea);
        TextView textKeyMode = (TextView) mActivity.findViewById(R.id.key_textViewKeyMode);

        switch (displayClass.getTransferType()) {
            case 0: // BottomDisplay
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        textBottomDisplayArea.setText(displayClass.getTransferStatus());
                        textBottomDisplayArea.setTextColor(displayClass.getTransferColor());
                        textBottomDisplayArea.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case 1: // MiddleDisplay
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        textMiddleDisplayArea.setText(displayClass.getTransferStatus());
                        textMiddleDisplayArea.setTextColor(displayClass.getTransferColor());
                        textMiddleDisplayArea.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case 2: // TopDisplay
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        textTopDisplayArea.setText(displayClass.getTransferStatus());
                        textTopDisplayArea.setTextColor(displayClass.getTransferColor());
                        textTopDisplayArea.setVisibility(View.VISIBLE);
                    }
                });
                break;
            case 3: // key_textViewKeyMode
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        textKeyMode.setText(displayClass.getTransferStatus());
                        textKeyMode.setTextColor(displayClass.getTransferColor());
                    }
                });
                break;
        }
    }

    /**
     * The index encodes the phase. 2 to 100 is locking progress: orange when NVM_key reports
     * dynamic mode, otherwise green. 129 to 228 is transfer progress shifted down by 128, so 178
     * becomes blue at 50. Every other value, including 0, 1 and 101 to 128, becomes 0, which
     * closes the popups and hides the bar.
     */
    void updateProgressBar(int index) {
        //Pruefe Progress Popup
        if (index > 1 && index <=100) {     //Locking
            if (NVM_key.getInstance().isKey_Mode_Dynamic()) setProgressBar(progressbarColours.ORANGE, index);
            else setProgressBar(progressbarColours.GREEN, index);
        } else if (index > 128 && index <=228) {    //Transferring
            setProgressBar(progressbarColours.BLUE, index-128);
        } else {                            // Stop
            setProgressBar(progressbarColours.BLUE, 0);
        }
    }

    /**
     * Maps the level in bands of 20: 1 to 20 and 21 to 40 give red icons, 41 to 60 yellow, 61 to
     * 80 green, and above 80 full green. For example, 45 selects battery_2y. Zero or negative
     * leaves the icon unchanged. Unlike most methods here, it sets the image directly rather than
     * through mHandler, so it must be called on the thread that owns the view.
     */
    void updateBattery(int index) {
        //Pruefe Batteriesymbol
        ImageView bat = (ImageView)mActivity.findViewById(R.id.imgBattery);
        if(index > 0 && index <= 20) {
            bat.setImageResource(R.drawable.battery_0r);                             //Error Red
        } else if (index > 20  && index <= 40) {
            bat.setImageResource(R.drawable.battery_1r);                 //ERROR Red
        } else if (index > 40 && index <= 60) {
            bat.setImageResource(R.drawable.battery_2y);                             //Warning Yellow
        } else if (index > 60 && index <= 80) {
            bat.setImageResource(R.drawable.battery_3g);                             //OK Green
        } else if (index > 80) {
            bat.setImageResource(R.drawable.battery_4g);
        }
    }

    /**
     * Tints the arrow immediately, then posts a reset to the neutral colour after 300 ms. Any
     * string other than "UP" or "DOWN" does nothing, and a null direction throws
     * NullPointerException from the string switch. Quick repeated calls queue several resets; each
     * resets to the same colour.
     */
    void setInternetArrow(String direction) {
        //Pfeil kurz einfaerben und nach 300 ms zuruecksetzen ("UP" / "DOWN")
        switch (direction) {
            case "UP":
                final ImageView imgInternetUp = (ImageView) mActivity.findViewById(R.id.imgInternetUp);
                //Bounce UP
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imgInternetUp.setColorFilter(ContextCompat.getColor(mContext, R.color.arrowUpColor));
                    }
                });
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imgInternetUp.setColorFilter(ContextCompat.getColor(mContext, R.color.arrowColor));
                    }
                }, 300);
                break;
            case "DOWN":
                final ImageView  imgInternetDown = (ImageView) mActivity.findViewById(R.id.imgInternetDown);
                //Bounce down
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imgInternetDown.setColorFilter(ContextCompat.getColor(mContext, R.color.arrowDownColor));
                    }
                });
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imgInternetDown.setColorFilter(ContextCompat.getColor(mContext, R.color.arrowColor));
                    }
                }, 300);
                break;
        }
    }

    /**
     * Works like setInternetArrow, but on the two Bluetooth arrows, with the same 300 ms reset and
     * the same handling of other strings.
     */
    void setBluetoothArrow(String direction) {
        //Bluetooth-Pfeil kurz einfaerben und nach 300 ms zuruecksetzen ("UP" / "DOWN")
        switch (direction) {
            case "UP":
                //Bounce UP
                final ImageView imgBluetoothUp = (ImageView) mActivity.findViewById(R.id.imgBluetoothUp);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imgBluetoothUp.setColorFilter(ContextCompat.getColor(mContext, R.color.arrowUpColor));
                    }
                });
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imgBluetoothUp.setColorFilter(ContextCompat.getColor(mContext, R.color.arrowColor));
                    }
                }, 300);
                break;
            case "DOWN":
                final ImageView imgBluetoothDown = (ImageView) mActivity.findViewById(R.id.imgBluetoothDown);
                //Bounce down
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        imgBluetoothDown.setColorFilter(ContextCompat.getColor(mContext, R.color.arrowDownColor));
                    }
                });
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imgBluetoothDown.setColorFilter(ContextCompat.getColor(mContext, R.color.arrowColor));
                    }
                }, 300);
                break;
        }
    }

    /**
     * Reads the key data from the NVM_key singleton and pushes it to the screen. The box number
     * goes into its text view. The manual-mode icon is only ever made visible here, never hidden;
     * hiding is left to updateMode. The stored count is passed to updateTransCount, which writes
     * it back unchanged. The NVM-available flag is set last, after the updates have been queued.
     */
    void updateNVMData() {
        //Zeige Daten des Schluessels (Box-Nr., Modus, Transaktionen)
        final String KeyBox = NVM_key.getInstance().getKey_Box();
        final TextView textBoxNr = (TextView)mActivity.findViewById(R.id.textBoxNr);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                textBoxNr.setText(KeyBox);
            }
        });

        //Pruefe Modus
        if (NVM_key.getInstance().isKey_Mode_Manual()) {                                              //Manual
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((ImageView) mActivity.findViewById(R.id.key_imageView_manualMode)).setVisibility(View.VISIBLE);
                }
            });
        }
        //Hole transferabilities
        updateTransCount(NVM_key.getInstance().getTrans_Count());

        //Key fetch ok
        NVM_key.getInstance().setNvmAvailable(true);
    }

    /**
     * Stores the count in NVM_key before anything else, then picks the wording: 0 gives "None", 1
     * gives "One", and anything else, negatives included, gives "TwoOrMore". The posted runnable
     * re-reads the stored count when it runs, so a later call that sets 0 before it runs blanks
     * the lock count. Otherwise it shows this call's count.
     */
    void updateTransCount(final int count) {
        //Lock counter
        NVM_key.getInstance().setTrans_Count(count);
        final TextView textLockCnt = (TextView)mActivity.findViewById(R.id.textViewLockCount);
        final TextView textTransactionCount = (TextView)mActivity.findViewById(R.id.textViewTransactionCount);
        final String tmp;
        if(count == 0) tmp = mContext.getResources().getString(R.string.availableTransactions_None);
        else if(count == 1) tmp = mContext.getResources().getString(R.string.availableTransactions_One);
        else tmp = mContext.getResources().getString(R.string.availableTransactions_TwoOrMore);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(NVM_key.getInstance().getTrans_Count()==0) {
                    textLockCnt.setText("");
                }
                else {
                    textLockCnt.setText(String.valueOf(count));
                }

                textTransactionCount.setText(tmp);
            }
        });
    }

    /**
     * Bit 0 drives manual mode and bit 1 drives dynamic mode. For example, 3 sets both, 2 sets
     * dynamic only, and 1 sets manual only. The manual icon is shown or hidden only when the
     * stored flag actually changes.
     */
    void updateMode(int mode) {
        //Bit 0: Manual, Bit 1: Dynamic
        if((mode & 0x01) == 0) {
            if (NVM_key.getInstance().isKey_Mode_Manual()) {            // Wechsle von Manual
                NVM_key.getInstance().setKey_Mode_Manual(false);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageView)mActivity.findViewById(R.id.key_imageView_manualMode)).setVisibility(View.GONE);
                    }
                });
            }
        } else {
            if (!NVM_key.getInstance().isKey_Mode_Manual()) {           // Wechsle Manual
                NVM_key.getInstance().setKey_Mode_Manual(true);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((ImageView)mActivity.findViewById(R.id.key_imageView_manualMode)).setVisibility(View.VISIBLE);
                    }
                });
            }
        }

        // The dynamic flag is written on every call, and updateProgressBar reads it to choose
        // orange or green locking progress.
        if(((mode >> 1) & 0x01) == 0) NVM_key.getInstance().setKey_Mode_Dynamic(false);
        else NVM_key.getInstance().setKey_Mode_Dynamic(true);
    }

    /**
     * Tints the internet icon green when connected and red otherwise; the colour is fixed before
     * posting, so the runnable needs no further state.
     */
    void setInternetImage(boolean connet) {
        //Pruefe ob Verbindung da ist
        final ImageView imgInternetIcon = (ImageView) mActivity.findViewById(R.id.imgInternet);
        final int color = connet ? Color.GREEN : Color.RED;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                imgInternetIcon.setColorFilter(color);
            }
        });
    }

    /**
     * The first block handles only the bar's visibility. At 0 or at the bar's current max, it
     * closes both popups, hides the bar and returns without setting a value. The max is read
     * before this call's own setMax(100), so it comes from the layout or an earlier call. Any
     * other value makes the bar visible. After that, any ProgressDialog is closed, and the
     * matching popup is opened once, with max and tint. The progress value is posted last.
     */
    private void setProgressBar(progressbarColours color, final int index) {
        if (mProgressBar != null) {
            // With max 100, an update of 100 (for example, a transfer index of 228 minus 128) ends
            // the phase rather than drawing a full bar.
            if (index == 0 || index == mProgressBar.getMax()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (alertDialogLocking.isShowing()) {
                            alertDialogLocking.dismiss();
                        }
                        if (alertDialogTransfer.isShowing()) {
                            alertDialogTransfer.dismiss();
                        }
                        mProgressBar.setVisibility(View.GONE);
                    }
                });
                return;
            } else {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mProgressBar.getVisibility() != View.VISIBLE) {
                            mProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
        // Closes any ProgressDialog so it does not stay on top of the waiting popup.
        if (isProgressDialogShowing()) dismissProgressDialog();
        // Setze Farbe und Popup
        switch (color) {
            case GREEN:            // Zeigen Progressbar und Popup
                // The popup is shown, and the max and tint set, only when it is not already open.
                // While it stays open, later updates change only the progress value. A switch
                // between GREEN and ORANGE therefore keeps the first tint. The y offset is set
                // before show(), and the size from NVM_device is applied after it. Unlike the rest
                // of the class, this runs on the calling thread rather than through mHandler.
                if (!alertDialogLocking.isShowing()) {
                    WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                    wmlp.y = 45;

                    if (alertDialogLocking != null) {
                        if (alertDialogLocking.getWindow() != null) {
                            alertDialogLocking.getWindow().setAttributes(wmlp);
                        }

                        alertDialogLocking.show();
                        if (alertDialogLocking.getWindow() != null) {
                            alertDialogLocking.getWindow().setLayout(NVM_device.getInstance().getPopupWidth(), NVM_device.getInstance().getPopupHeight());
                        }
                    }
                    mProgressBar.setMax(100);       //Gruen
                    mProgressBar.getProgressDrawable().setColorFilter(Color.GREEN, PorterDuff.Mode.SRC_ATOP);
                }
                break;
            case ORANGE:            // Zeigen Progressbar und Popup
                // Same steps as GREEN on the same locking popup, with a y offset of 40 instead of
                // 45 and an orange tint.
                if (!alertDialogLocking.isShowing()) {
                    WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                    wmlp.y = 40;

                    if (alertDialogLocking != null) {
                        if (alertDialogLocking.getWindow() != null) {
                            alertDialogLocking.getWindow().setAttributes(wmlp);
                        }

                        alertDialogLocking.show();
                        if (alertDialogLocking.getWindow() != null) {
                            alertDialogLocking.getWindow().setLayout(NVM_device.getInstance().getPopupWidth(), NVM_device.getInstance().getPopupHeight());
                        }
                    }
                    mProgressBar.setMax(100);       //Orange
                    mProgressBar.getProgressDrawable().setColorFilter(Color.rgb(255,102,0), PorterDuff.Mode.SRC_ATOP);

                }
                break;
            case BLUE:            // Zeigen Progressbar und Popup
                // Uses the separate transfer popup, so it can open even while the locking popup is
                // still showing; otherwise it follows the same show-once steps, with a blue tint.
                if (alertDialogTransfer != null && !alertDialogTransfer.isShowing()) {
                    WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
                    wmlp.y = 40;

                    if (alertDialogTransfer != null) {
                        if (alertDialogTransfer.getWindow() != null) {
                            alertDialogTransfer.getWindow().setAttributes(wmlp);
                        }

                        alertDialogTransfer.show();
                        if (alertDialogTransfer.getWindow() != null) {
                            alertDialogTransfer.getWindow().setLayout(NVM_device.getInstance().getPopupWidth(), NVM_device.getInstance().getPopupHeight());
                        }
                    }
                    mProgressBar.setMax(100);       //Blau
                    mProgressBar.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_ATOP);
                }
                break;
        }
        // Posted after the visibility runnable, so on the same Handler the bar becomes visible
        // before its value changes.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mProgressBar.setProgress(index);
            }
        });
    }

    /**
     * RED and any other value map to Color.RED. A null argument throws NullPointerException from
     * the enum switch before anything is posted.
     */
    void setGPSImage(gpsColours gpsColours) {
        //Stelle Location Icon ein
        final ImageView imgGPS = (ImageView) mActivity.findViewById(R.id.imgGPS);

        final int color;
        switch (gpsColours) {
            case YELLOW:
                color = Color.YELLOW;
                break;
            case GREEN:
                color = Color.GREEN;
                break;
            case RED:
            default:
                color = Color.RED;
                break;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                imgGPS.setColorFilter(color);
            }
        });
    }

    /**
     * Same colour mapping as setGPSImage. The colour and the view are fixed now, and the tint is
     * applied only after delay ms.
     */
    void setDelayedGPSImage(gpsColours gpsColours, int delay) {
        final ImageView imgGPS = (ImageView) mActivity.findViewById(R.id.imgGPS);

        final int color;
        switch (gpsColours) {
            case YELLOW:
                color = Color.YELLOW;
                break;
            case GREEN:
                color = Color.GREEN;
                break;
            case RED:
            default:
                color = Color.RED;
                break;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                imgGPS.setColorFilter(color);
            }
        }, delay);

    }

    /**
     * Builds a new dialog on every call and stores it in alertDialog; any previous list dialog is
     * not closed here. The adapter gets one description string per transaction, which only sets
     * the row count; rows themselves are drawn from the TransactionClass list. Tapping a row opens
     * MapsActivity with that one lock, and the button opens it with all locks. Any ProgressDialog
     * is closed after the dialog is shown.
     */
    void showTransactionListDialog(ArrayList<TransactionClass> TransactionList) {
        //Erstelle Transaction list Popup
        View dialogView;
        AlertDialog.Builder adb;
        ListView lv;

        dialogView = LayoutInflater.from(mContext).inflate(R.layout.layout_transaction_list, null);
        adb = new AlertDialog.Builder(mContext);
        adb.setView(dialogView);
        alertDialog = adb.create();

        final ArrayList<TransactionClass> transList = TransactionList;
        TransactionAdapter transActionslistAdapter = new  TransactionAdapter(mContext, TransactionList);
        transActionslistAdapter.clear();

        // One entry per transaction keeps the adapter's count equal to transList.size(), which
        // TransactionAdapter.getView relies on when it indexes mValues by position.
        for (int i = 0; i <transList.size(); i++) {                  //Transactions list
            transActionslistAdapter.add(transList.get(i).getLock_Desc());
        }

        lv = (ListView) dialogView.findViewById(R.id.listView_transactions);
        lv.setAdapter(transActionslistAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // One-element arrays keep the extras the same type as the all-locks button path,
                // so MapsActivity receives String[] and double[] in both cases. Coordinates are
                // converted back with Utilities.scalePositionBack.
                String[] transs={transList.get(position).getLock_Desc()};
                double[] lon={Utilities.scalePositionBack(transList.get(position).getLock_Long())};
                double[] lat={Utilities.scalePositionBack(transList.get(position).getLock_Lat())};

                Intent intent = new Intent(mContext.getApplicationContext(), MapsActivity.class);
                intent.putExtra("Lock_Desc",	transs);                            //Auf MapsActivity
                intent.putExtra("Lock_Lon", 	lon);
                intent.putExtra("Lock_Lat", 	lat);
                intent.putExtra("isLock",	true);
                mContext.startActivity(intent);
            }
        });

        Button button = (Button) dialogView.findViewById(R.id.button_transactions);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds parallel arrays in list order, so index i of the name, longitude and
                // latitude arrays refers to the same lock; an empty list yields zero-length
                // arrays.
                int size = transList.size();
                String[] trans = new String[size];
                double[] lon=new double[size];
                double[] lat=new double[size];

                for (int i=0; i<size;i++) {
                    trans[i] = transList.get(i).getLock_Desc();
                    lon[i] = Utilities.scalePositionBack(transList.get(i).getLock_Long());
                    lat[i] = Utilities.scalePositionBack(transList.get(i).getLock_Lat());
                }

                Intent intent = new Intent(mContext.getApplicationContext(), MapsActivity.class);
                intent.putExtra("Lock_Desc",	trans);
                intent.putExtra("Lock_Lon", 	lon);
                intent.putExtra("Lock_Lat", 	lat);
                intent.putExtra("isLock",	true);
                mContext.startActivity(intent);
            }
        });

        alertDialog.show();
        if(isProgressDialogShowing()) dismissProgressDialog();
    }

    /**
     * An ArrayAdapter of strings that serve only to set the row count. getView ignores them and
     * reads the TransactionClass at the same position from mValues, so both must stay the same
     * length and order. convertView is not reused; every row is inflated anew.
     */
    private static class TransactionAdapter extends ArrayAdapter<String> //Transaction row
    {
        private final Context mContext;
        private final ArrayList<TransactionClass> mValues;

        TransactionAdapter(Context context, ArrayList<TransactionClass> transList)
        {
            super(context, R.layout.listitem_transaction);
            mContext = context;
            mValues = transList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            DateFormat df;

            // A fixed pattern with Locale.US gives the same digits and separators whatever the
            // device locale is.
            df  = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);//Format fuer die Datum/Zeit
            TextView textViewLockDesc, textViewStart, textViewEnd, textViewJobCard;
            View rowView = inflater.inflate(R.layout.listitem_transaction, parent, false);
            textViewLockDesc = (TextView) rowView.findViewById(R.id.textView_transactionRow_Desc);
            textViewJobCard  = (TextView) rowView.findViewById(R.id.textView_transactionRow_JobC);
            textViewStart    = (TextView) rowView.findViewById(R.id.textView_transactionRow_From);
            textViewEnd      = (TextView) rowView.findViewById(R.id.textView_transactionRow_To);

            textViewLockDesc.setText(mValues.get(position).getLock_Desc());                    //Describe permission
            textViewLockDesc.setTypeface(null, Typeface.BOLD);                                      //Fett schreibung

            // The job card line is hidden when the card is null or only whitespace; otherwise it
            // is shown with a "#: " prefix.
            if(mValues.get(position).getJob_Card()==null || mValues.get(position).getJob_Card().trim().equals("")) {
                textViewJobCard.setVisibility(View.GONE);
            } else {
                textViewJobCard.setText("#: " + mValues.get(position).getJob_Card());                    //JobCard

            }

            // Start and end are treated as seconds and multiplied by 1000 for Date. A value of 0
            // means unset and leaves that text view as the layout defines it.
            if (mValues.get(position).getTrans_Start()!=0)   //Start/Ende date
                textViewStart.setText(df.format(new Date(mValues.get(position).getTrans_Start()*1000)));
            if (mValues.get(position).getTrans_End()!=0)
                textViewEnd.setText(df.format(new Date(mValues.get(position).getTrans_End()*1000)));

            // Each comparison uses the current time in seconds. Both times 0 gives green (no
            // limit). Start before now and end after now gives green. Both before now gives red.
            // Start after now gives yellow. For example, start 0 with an end in the past is red.
            // Equal timestamps match no branch and keep the layout colour.
            if ((mValues.get(position).getTrans_Start()==0)&&(mValues.get(position).getTrans_End()==0))
                textViewLockDesc.setTextColor(Color.GREEN);         //Kein Transfer Limit - Gruen
            else if ((mValues.get(position).getTrans_Start()<(new java.util.Date().getTime()/1000L)) && (mValues.get(position).getTrans_End()>(new java.util.Date().getTime()/1000L)))
                textViewLockDesc.setTextColor(Color.GREEN);         //In Transfer - Gruen
            else if ((mValues.get(position).getTrans_Start()<(new java.util.Date().getTime()/1000L)) && (mValues.get(position).getTrans_End()<(new java.util.Date().getTime()/1000L)))
                textViewLockDesc.setTextColor(Color.RED);           //Transfer beendet - Rot
            else if ((mValues.get(position).getTrans_Start()>(new java.util.Date().getTime()/1000L)))
                textViewLockDesc.setTextColor(Color.YELLOW);        //Transfer startet noch - Gelb

            return rowView;
        }

    }

    /**
     * Each call creates a new dialog stored in alertDialog. The adapter is filled with the
     * ProfileClass objects themselves. Tapping a row sends the chosen profile as Message.obj to
     * the given handler; the send is skipped when the handler is null. Either way, the dialog is
     * then closed. The negative "Dismiss" button only closes the dialog.
     */
    void showProfileListDialog(ArrayList<ProfileClass> ProfileList, final Handler handler) {
        View dialogView;
        final AlertDialog.Builder adb;
        ListView lv;

        //profile list
        dialogView = LayoutInflater.from(mContext).inflate(R.layout.layout_profile_list, null);
        adb = new AlertDialog.Builder(mContext);
        adb.setView(dialogView);
        alertDialog = adb.create();

        final ArrayList<ProfileClass> profileList = ProfileList;
        final ProfileAdapter profileListAdapter = new ProfileAdapter(mContext,ProfileList);

        for (ProfileClass pc : ProfileList) {
            profileListAdapter.add(pc);
        }
        profileListAdapter.notifyDataSetInvalidated();

        lv = (ListView) dialogView.findViewById(R.id.listView_profiles);
        lv.setAdapter(profileListAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {

                if(handler != null) {
                    Message msg = new Message();
                    msg.obj = (profileList.get(position));
                    handler.sendMessage(msg);
                }

                alertDialog.dismiss();
            }
        });


        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Dismiss", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
        if(isProgressDialogShowing()) dismissProgressDialog();
    }

    /**
     * Closes only the most recent list dialog, if it is still showing; earlier list dialogs and
     * the waiting popups are untouched.
     */
    void dismissDialog() {
        if(alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * Draws each row from mValues at the given position, not from the adapter's own items. An
     * active profile is shown in bold with "(active)" appended directly, so alias "Home" becomes
     * "Home(active)".
     */
    private static class ProfileAdapter extends ArrayAdapter<ProfileClass>          //Profil listing row
    {
        private final Context mContext;
        private final ArrayList<ProfileClass> mValues;

        ProfileAdapter(Context context, ArrayList<ProfileClass> profileList)
        {
            super(context, R.layout.listitem_transaction);
            mContext = context;
            mValues = profileList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            TextView textViewProfileName;
            View rowView = inflater.inflate(R.layout.listitem_profile, parent, false);
            ProfileClass pc = mValues.get(position);
            textViewProfileName = (TextView) rowView.findViewById(R.id.listItem_textView_profileName);

            String name = pc._alias;

            if (pc._active) {
                textViewProfileName.setTypeface(null, Typeface.BOLD);
                name = name + "(active)";
            }

            textViewProfileName.setText(name);
            return rowView;
        }

    }
}
