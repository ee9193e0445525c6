/*
 * Turns a scanned RFID tag into an asset record and shows it, or lets the user register a new
 * asset for that tag. The constructor stores the tag number in mTag and opens a login dialog wired
 * to LoginHandler. A successful login starts a worker thread that looks the asset up through
 * Network_Interface. The result is posted to the main thread through mainHandler, which shows
 * either the asset detail dialog or a confirmation that leads to the add-asset form. The detail
 * and add views share the alertDialog field, and their buttons dismiss whichever dialog was built
 * last.
 */
package com.elranix.glamble;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.model.LatLng;
import com.elranix.glamble.Glam.MinimalLock;
import com.elranix.glamble.Network.Network_Interface;
import com.elranix.glamble.Utils.Utilities;
import com.elranix.glamble.glam.asset.Asset;
import com.elranix.glamble.glam.asset.AssetCategory;
import com.elranix.glamble.glam.asset.GlamAsset;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class ScanTag {
    private final static String TAG = ScanTag.class.getSimpleName();

    private final static boolean DEBUG_ENABLED = false;

    private Context mContext;
    /**
     * Holds the dialog most recently built by showAssetView or showNewAssetView. Button listeners
     * read this field rather than a local, so building another view replaces the dialog they
     * close.
     */
    private AlertDialog alertDialog;
    /**
     * Bound to the main looper so that worker threads can hand dialog work back to the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set only when the constructor gets an available tag. It is used for the asset lookup, the
     * lock lookup and as the RFID of a newly added asset.
     */
    private long mTag;


    // Login result codes arrive in arg1
    private final Handler LoginHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only code 0 continues the flow. The negative codes are just logged, so after a
            // failed or cancelled login nothing else happens for this scan.
            switch (msg.arg1) {
                case 0: // login succeeded
                    // getAsset makes a network call, so it runs on a new thread instead of the
                    // handler's own thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getAsset(mTag);
                        }
                    }).start();
                    break;
                case -3:
                    Log.e(TAG, "LOGIN_ERR_CANCELLED");
                    break;
                case -1:
                    Log.e(TAG, "LOGIN_ERR_CREDENTIALS");
                    break;
                case -2:
                    Log.e(TAG, "LOGIN_ERR_SERVICE");

            }
            // Returning false means the message is not marked as handled, so Handler also passes
            // it to its own handleMessage, which does nothing by default.
            return false;
        }
    });
    /**
     * These are the coordinates of the asset being added, kept to 7 decimals. showNewAssetView
     * sets them, the map-picker handler may overwrite them, and submit reads them.
     */
    private double assetGPSLon;
    private double assetGPSLat;


    /**
     * If isAvailable is false, a toast is shown and the constructor returns early. In that case
     * mTag stays 0 and no login starts. Otherwise the rest of the flow is driven by LoginHandler.
     */
    ScanTag(final Context context, boolean isAvailable, byte[] scannedId){
        mContext = context;

        if(!isAvailable){
            Toast.makeText(context,"No TAG found.",Toast.LENGTH_SHORT).show();
            return;
        }
        mTag = Utilities.tagToLong(scannedId);

        // LoginDialog receives LoginHandler. Only a message with arg1 0 reaches getAsset.
        new LoginDialog(context, LoginHandler);

    }

    /**
     * Runs on a worker thread. A null asset means nothing is registered for this tag, which leads
     * to the add-asset confirmation. Both outcomes are posted to mainHandler so that the dialogs
     * are built on the UI thread.
     */
    private void getAsset(long TAG_No) {

        final Asset asset = Network_Interface.getInstance().getAsset(TAG_No);

        if (asset != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showAssetView(asset);
                }
            });
        }else{
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    showNewAssetConfirmation();
                }
            });
        }
    }

    /**
     * Builds a dialog that cannot be cancelled. Each optional row is set to GONE when its value is
     * missing, so no empty labels appear.
     */
    private void showAssetView(Asset asset) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_asset, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        builder.setCancelable(false);
        alertDialog = builder.create();
        LinearLayout linearLayout = null;
        TextView textView_assetName = (TextView) view.findViewById(R.id.textView_assetName);

        textView_assetName.setText(asset.getName());


        // The description row is shown only when the description is non-null and not "".
        linearLayout = (LinearLayout) view.findViewById(R.id.layout_assetDesc);
        if (asset.getDescription() != null && !asset.getDescription().equals("")) {
            TextView textView_assetDesc = (TextView) view.findViewById(R.id.textView_assetDesc);
            textView_assetDesc.setText(asset.getDescription());
            linearLayout.setVisibility(LinearLayout.VISIBLE);
        } else {
            linearLayout.setVisibility(LinearLayout.GONE);
        }

        linearLayout = (LinearLayout) view.findViewById(R.id.layout_assetType);
        // The type row checks only for null and shows the type's toString().
        if (asset.getType() != null) {
            TextView textView_AssetType = (TextView) view.findViewById(R.id.textView_assetType);
            textView_AssetType.setText(asset.getType().toString());
            linearLayout.setVisibility(LinearLayout.VISIBLE);
        } else {
            linearLayout.setVisibility(LinearLayout.GONE);
        }

        linearLayout = (LinearLayout) view.findViewById(R.id.layout_assetCategory);
        // An explicit category name takes priority, and an empty name hides the row. When the name
        // is null, the row falls back to looking up typeId among the category list.
        if (asset.getCategory() != null) {
            if(!asset.getCategory().equals("")) {
                TextView textView_assetCategory = (TextView) view.findViewById(R.id.textView_assetCategory);
                textView_assetCategory.setText(asset.getCategory());
                linearLayout.setVisibility(LinearLayout.VISIBLE);
            } else {
                linearLayout.setVisibility(LinearLayout.GONE);
            }
        } else {
            if(asset.getTypeId() != null ) {
                AssetCategory[] categories = Network_Interface.getInstance().getCategories();

                String assetCategory = "";
                // The string id is compared with typeId.toString(); for example, a typeId of 4
                // matches a category whose id is "4". There is no break, so if ids repeat, the
                // last match wins.
                for (AssetCategory category : categories) {
                    if(category.getId().equals(asset.getTypeId().toString())){
                        assetCategory = category.getName();
                    }
                }

                if(!assetCategory.equals("")) {
                    TextView textView_assetCategory = (TextView) view.findViewById(R.id.textView_assetCategory);
                    textView_assetCategory.setText(assetCategory);
                    linearLayout.setVisibility(LinearLayout.VISIBLE);
                } else {
                    linearLayout.setVisibility(LinearLayout.GONE);
                }
            } else {
                linearLayout.setVisibility(LinearLayout.GONE);
            }

        }

        // Prints at most six decimals and drops trailing zeros. For example, 18.4240553 becomes
        // "18.424055" and 25.5 stays "25.5".
        DecimalFormat decimalFormat = new DecimalFormat("#.######");

        TextView textView_assetLongitude = (TextView) view.findViewById(R.id.textView_assetLongitude);
        textView_assetLongitude.setText(String.valueOf(decimalFormat.format(asset.getLongitude())));

        TextView textView_assetLattitude = (TextView) view.findViewById(R.id.textView_assetLatitude);
        textView_assetLattitude.setText(String.valueOf(decimalFormat.format(asset.getLatitude())));

        linearLayout = (LinearLayout) view.findViewById(R.id.layout_assetCommissionStatus);
        if (asset.getCommissionStatus() != null) {
            if(!asset.getCommissionStatus().equals("")) {
                TextView textView_assetCommissionStatus = (TextView) view.findViewById(R.id.textView_assetCommissionStatus);
                textView_assetCommissionStatus.setText(asset.getCommissionStatus());
                linearLayout.setVisibility(LinearLayout.VISIBLE);
            } else {
                linearLayout.setVisibility(LinearLayout.GONE);
            }
        } else {
            linearLayout.setVisibility(LinearLayout.GONE);
        }

        linearLayout = (LinearLayout) view.findViewById(R.id.layout_assetLockedState);
        if (asset.getLockedState() != null) {
            if(!asset.getLockedState().equals("")) {
                TextView textView_assetLockedState = (TextView) view.findViewById(R.id.textView_assetLockedState);
                textView_assetLockedState.setText(asset.getLockedState());
                linearLayout.setVisibility(LinearLayout.VISIBLE);
            } else {
                linearLayout.setVisibility(LinearLayout.GONE);
            }
        } else {
            linearLayout.setVisibility(LinearLayout.GONE);
        }


        // The info row is always hidden in this view.
        linearLayout = (LinearLayout) view.findViewById(R.id.layout_assetInfo);
        linearLayout.setVisibility(LinearLayout.GONE);

        Button btn_dismiss = (Button)view.findViewById(R.id.button_assetDismiss);
        btn_dismiss.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // The isShowing check keeps dismiss from acting on a dialog that is already
                // closed.
                if (alertDialog.isShowing())
                    alertDialog.dismiss();
            }
        });

        // Looks up the lock for mTag off the main thread. If a lock is found,
        // RequestScheduleDialog is shown on the UI thread. If not, a "No lock attached" message is
        // posted instead.
        Button btn_reqAccess = (Button) view.findViewById(R.id.button_assetRequestAccess);
        btn_reqAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final MinimalLock minimalLock = Network_Interface.getInstance().getLockFromRfid(mTag);
                        if (minimalLock != null) {
                            final RequestScheduleDialog requestScheduleDialog = new RequestScheduleDialog(minimalLock);

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestScheduleDialog.show(mContext);
                                }
                            });


                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                            builder.setTitle("Request Access").setMessage("No lock attached to asset.")
                                    .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        // The listener is empty. The button only closes the
                                        // message, because AlertDialog buttons dismiss their
                                        // dialog on click.
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_delete);

                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    builder.show();
                                }
                            });
                        }
                    }
                }).start();


                // Runs right after the thread starts, so the detail dialog closes before the lock
                // lookup finishes.
                if (alertDialog.isShowing())
                    alertDialog.dismiss();
            }
        });


        alertDialog.show();
    }

    /**
     * ADD opens the add-asset form and CANCEL just closes the confirmation. The local alertDialog
     * shadows the field, so the field is left unchanged here.
     */
    private void showNewAssetConfirmation(){

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.newAssetConfirm_title);
        builder.setMessage(R.string.newAssetConfirm_message);
        builder.setPositiveButton("ADD",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // showNewAssetView reassigns the alertDialog field to the add form before
                        // this confirmation is dismissed.
                        showNewAssetView();
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton("CANCEL",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Builds the add-asset form. The category spinner is filled by name, the coordinates are
     * seeded from the device GPS, a map picker can move them, and submit posts a GlamAsset on a
     * worker thread.
     */
    private void showNewAssetView(){
        final View view = LayoutInflater.from(mContext).inflate(R.layout.layout_asset_add, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setView(view);
        builder.setCancelable(false);
        alertDialog = builder.create();

        // The spinner shows category names, and submit maps the chosen name back to its id using a
        // fresh category list.
        AssetCategory[] categories = Network_Interface.getInstance().getCategories();

        final List categoryNames = new ArrayList<String>();
        for (AssetCategory category : categories) {
            categoryNames.add(category.getName());
        }

        Spinner mSpinner = (Spinner)view.findViewById(R.id.spinner_assetNewCategory);


        // With no categories the spinner gets no adapter, but the form is still shown. On submit
        // the lookup loop runs zero times, so assetCategory stays "" and submit returns early.
        if (categoryNames.isEmpty()) {
            Toast.makeText(mContext, "no categories found", Toast.LENGTH_LONG).show();
        } else {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext, android.R.layout.simple_list_item_1, categoryNames);
            mSpinner.setAdapter(adapter);
        }

        // round coordinates to 7 decimal places
        Double dLon = 10000000* NVM_device.getInstance().getGpsLongitude();
        // Math.round returns a long, and the cast to double makes the division floating point. For
        // example, 28.12345678 × 10000000 = 281234567.8, which rounds to 281234568, and dividing
        // gives 28.1234568.
        assetGPSLon = (double)Math.round(dLon) / 10000000;
        Double dLat = 10000000* NVM_device.getInstance().getGpsLatitude();
        assetGPSLat = (double)Math.round(dLat) / 10000000;

        final TextView textLockLon = (TextView) view.findViewById(R.id.newAsset_textView_Longitude);
        textLockLon.setText(String.valueOf(assetGPSLon));
        final TextView textLockLat = (TextView) view.findViewById(R.id.newAsset_textView_Latitude);
        textLockLat.setText(String.valueOf(assetGPSLat));


        // Opens MapsActivity with the current point passed as one-element arrays labelled "new
        // Asset", with isLock set to false. A Messenger wrapping the local handler goes with it,
        // so a picked position can come back as a message.
        ImageButton newAsset_button_showLocation = (ImageButton) view.findViewById(R.id.newAsset_button_showLocation);
        newAsset_button_showLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] labels = new String[]{"new Asset"};
                double[] longitudes = new double[] {assetGPSLon};
                double[] latitudes = new double[] {assetGPSLat};


                // receives the position picked on the map
                Handler handler = new Handler(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {

                        // The message's obj holds the picked LatLng. It is rounded to 7 decimals
                        // the same way as the GPS seed, and both TextViews are refreshed so that
                        // the form shows what submit will send.
                        LatLng latLng = (LatLng) msg.obj;

                        Double dLon = 10000000* latLng.longitude;
                        assetGPSLon = (double)Math.round(dLon) / 10000000;

                        Double dLat = 10000000* latLng.latitude;
                        assetGPSLat = (double)Math.round(dLat) / 10000000;

                        textLockLon.setText(String.valueOf(assetGPSLon));
                        textLockLat.setText(String.valueOf(assetGPSLat));

                        // Returning true marks the message as handled.
                        return true;
                    }
                });



                Intent intent = new Intent(mContext, MapsActivity.class);

                intent.putExtra("Lock_Desc", labels);
                intent.putExtra("Lock_Lon", longitudes);
                intent.putExtra("Lock_Lat", latitudes);
                intent.putExtra("isLock", false);
                Messenger messenger = new Messenger(handler);
                intent.putExtra("messenger", messenger);

                mContext.startActivity(intent);
            }
        });

        Button newAsset_button_cancel = (Button) view.findViewById(R.id.newAsset_button_cancel);
        newAsset_button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // Builds a GlamAsset from the typed name and description, the tag as its RFID, the chosen
        // category id, the current coordinates and the key serial.
        Button newAsset_button_submit = (Button) view.findViewById(R.id.newAsset_button_submit);
        newAsset_button_submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText_Name =  (EditText) view.findViewById(R.id.newAsset_editText_name);
                String assetName = editText_Name.getText().toString();

                EditText editText_Description =  (EditText) view.findViewById(R.id.newAsset_editText_description);
                String assetDescription = editText_Description.getText().toString();

                final GlamAsset newAsset = new GlamAsset();
                newAsset.setName(assetName);
                newAsset.setDescription(assetDescription);
                newAsset.setRfId(mTag);


                AssetCategory[] categories = Network_Interface.getInstance().getCategories();

                String assetCategory = "";
                // Maps the selected name back to its id. There is no break, so if two categories
                // share a name, the id of the last one is used.
                for (AssetCategory category : categories) {
                    if (category.getName().equals(mSpinner.getSelectedItem().toString())) {
                    assetCategory = category.getId();
                    }
                }
                // With no categories there is none to pick, and nothing is sent
                if (assetCategory.equals("")) {
                    Toast.makeText(mContext, "no categories found", Toast.LENGTH_LONG).show();
                    return;
                }

                // Integer.valueOf throws NumberFormatException unless the category id is a decimal
                // integer string.
                newAsset.setTypeId(Integer.valueOf(assetCategory));

                newAsset.setLatitude(assetGPSLat);
                newAsset.setLongitude(assetGPSLon);
                newAsset.setCreatedByKeySerial((int)NVM_key.getInstance().getKey_SN());


                // The post runs on a worker thread. Its result is shown on the UI thread, with
                // null reported as a failure to add the asset.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Asset result = Network_Interface.getInstance().postAsset(newAsset);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                if (result == null) {

                                    builder.setTitle("New Asset").setMessage("The new asset could not be added to the database")
                                            .setPositiveButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert).show();

                                } else {

                                    builder.setTitle("New Asset").setMessage("Asset information captured")
                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_menu_save).show();

                                }
                            }
                        });
                    }
                }).start();

                // The form is dismissed right after the post starts, before the server replies.
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

}
