/*
 * Shows a login dialog that cannot be dismissed without a button and reports the choice to the
 * handler given at construction. The positive button sends arg1 1 with "username:password" in obj;
 * the negative button sends arg1 0 with an empty string. The combined string has the user:password
 * shape that JSONClass.connect splits at its first colon.
 */
package com.elranix.glamble;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

class JSONLoginDialog {

    private Handler mHandler;
    /**
     * Set by show and cleared by either button.
     */
    private boolean opened = false;
    private AlertDialog alertDialog;

    JSONLoginDialog(Handler p_Handler) {
        mHandler = p_Handler;
    }

    void show(Context context) {
        opened = true;
        // Inflated with a null parent, so the layout root's own layout parameters are not applied;
        // the builder attaches the view.
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_login, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setView(view);

        // setCancelable(false) blocks back-button and outside-touch dismissal, so the handler
        // always receives exactly one message, sent from a button.
        builder.setCancelable(false).setPositiveButton(R.string.loginDialog_PosButton,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        TextView logon = view.findViewById(R.id.login_username);
                        TextView secret = view.findViewById(R.id.login_password);

                        Message message = new Message();

                        // A colon typed in the username moves the point where the string is later
                        // split at its first colon.
                        message.obj = logon.getText() + ":" + secret.getText().toString();
                        message.arg1 = 1;

                        mHandler.sendMessage(message);
                        opened = false;
                    }
                }
        ).setNegativeButton(R.string.loginDialog_NegButton,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Message message = new Message();
                        message.obj = "";
                        message.arg1 = 0;
                        mHandler.sendMessage(message);
                        opened = false;
                        dialog.cancel();
                    }
                }
        );

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Returns false before show is first called, and false if querying the dialog throws.
     */
    boolean isShowing() {
        if (alertDialog == null) {
            return false;
        }
        try {
            return this.alertDialog.isShowing();
        } catch (Exception ex) {
            return false;
        }
    }
}
