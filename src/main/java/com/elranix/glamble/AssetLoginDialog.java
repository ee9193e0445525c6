/*
 * Shows a login dialog that the user cannot dismiss by tapping outside it, and reports its result
 * to the Handler given at construction. OK sends a Message with the text "username:password" and
 * arg1 1, but only when both fields are non-empty. Cancel sends an empty string with arg1 0.
 * isShowing lets a caller check whether the dialog is still up.
 */
package com.elranix.glamble;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

class AssetLoginDialog {

    private Handler mHandler;
    private AlertDialog alertDialog;

    AssetLoginDialog(Handler mHandler) {
        this.mHandler = mHandler;
    }

    void show(Context context) {
        @SuppressLint("InflateParams") View dialogView =
                LayoutInflater.from(context).inflate(R.layout.dialog_login, null, false);

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        // The null listeners are replaced in onShow, since getButton only returns the buttons once
        // the dialog is shown. Taking over the click listener also removes the automatic dismiss,
        // so a validation error keeps the dialog open.
        dialogBuilder.setPositiveButton(R.string.loginDialog_PosButton, null);
        dialogBuilder.setNegativeButton(R.string.loginDialog_NegButton, null);

        alertDialog = dialogBuilder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button btnOK = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                btnOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        TextView editText0 = alertDialog.findViewById(R.id.login_username);
                        TextView editText1 = alertDialog.findViewById(R.id.login_password);

                        // The username is checked first, so when both fields are empty only the
                        // username field shows an error.
                        if (editText0.length() == 0)
                            editText0.setError("Username is required");
                        else if (editText1.length() == 0)
                            editText1.setError("Password is required");
                        else {
                            alertDialog.dismiss();
                            Message message = new Message();
                            // For example, username "ann" and password "pw" give obj "ann:pw", and
                            // arg1 1 marks a submitted login.
                            message.obj = editText0.getText() + ":" + editText1.getText().toString();
                            message.arg1 = 1;
                            mHandler.sendMessage(message);
                        }
                    }
                });

                Button btnCancel = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        alertDialog.dismiss();
                        Message message = new Message();
                        // The empty obj with arg1 0 lets the handler tell a cancel apart from a
                        // login.
                        message.obj = "";
                        message.arg1 = 0;
                        mHandler.sendMessage(message);
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * Returns false before show() has first built the dialog, and also when the isShowing call
     * throws.
     */
    boolean isShowing() {
        if (alertDialog == null)
            return false;
        try {
            return alertDialog.isShowing();
        } catch (Exception ignored) {
        }
        return false;
    }
}
