/*
 * Runs a login on background threads and reports the outcome to a caller Handler as a Message
 * whose arg1 is one of the LOGIN_ codes. The constructor pings the host. If the ping fails, it
 * shows an AssetLoginDialog on the main thread, whose reply comes back through LoginHandler; if it
 * succeeds, it calls connect(null). connect either re-checks the ping or, given "user:password",
 * calls the JSON login service with the host and port stored in NVM_key. Toasts are posted through
 * mainHandler because connect runs off the main thread.
 */
package com.elranix.glamble;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.elranix.glamble.Network.Network_Interface;

public class LoginDialog {
    public static final int LOGIN_OK = 0;
    public static final int LOGIN_ERR_CREDENTIALS = -1;
    public static final int LOGIN_ERR_SERVICE = -2;
    public static final int LOGIN_ERR_CANCELLED = -3;

    private static final String TAG = LoginDialog.class.getSimpleName();
    private static final boolean DEBUG_ENABLED = false;

    private Context mContext;
    /**
     * Bound to the main Looper so that dialogs and toasts can be posted from worker threads.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private AssetLoginDialog jsonLoginDialog;
    /**
     * May be null, in which case results are still computed but no one is told.
     */
    private Handler mHandler;

    public LoginDialog(Context contextFragment, Handler serviceHandler) {
        mContext = contextFragment;
        mHandler = serviceHandler;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The ping runs on a new thread so that the network call stays off the caller's
                // thread.
                if(!Network_Interface.getInstance().pingHost()) {
                    mainHandler.post(new Runnable() {
                        public void run() {
                            // The dialog is created once and reused, and a dialog already showing
                            // is not shown again, so repeated failures do not stack dialogs.
                            if (jsonLoginDialog == null)
                                jsonLoginDialog = new AssetLoginDialog(LoginHandler);
                            if (jsonLoginDialog.isShowing()) return;
                            jsonLoginDialog.show(mContext);
                        }
                    });
                } else connect(null);
            }
        });
        thread.start();
    }

    /**
     * Uses the constructing thread's Looper. An arg1 of 0 is reported as LOGIN_ERR_CANCELLED; any
     * other arg1 takes obj as the credentials string and starts connect with it.
     */
    private final Handler LoginHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {

            if (message.arg1 == 0) {
                Message msgRetval = new Message();
                msgRetval.arg1 = LOGIN_ERR_CANCELLED;
                if (mHandler != null) {
                    mHandler.sendMessage(msgRetval);
                }
                return true;
            } else {
                String authentication = (String) message.obj;
                connect(authentication);
                return true;
            }
        }
    });

    private void connect(final String authentication) {

        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                // Without credentials, only a successful ping produces LOGIN_OK; a failed ping
                // sends nothing.
                if (authentication == null) {
                    if (Network_Interface.getInstance().pingHost()) {
                        Message msgRetval = new Message();
                        msgRetval.arg1 = LOGIN_OK;
                        if (mHandler != null) {
                            mHandler.sendMessage(msgRetval);
                        }
                    }
                }

                if (authentication != null) {
                    // Credentials come as "username:password"; split only at the first colon so the
                    // password may contain colons
                    String[] login_info = authentication.split(":", 2);
                    // For "user:pa:ss" the parts are "user" and "pa:ss". Both the JSON host and
                    // port from NVM_key must be non-empty before a login is attempted.
                    if(!NVM_key.getInstance().getJSON_Name().equals("")
                    && !NVM_key.getInstance().getJSON_Port().equals("")) {
                        int json_ret = Network_Interface.getInstance().login(NVM_key.getInstance().getJSON_Name(),
                                NVM_key.getInstance().getJSON_Port(), login_info[0], login_info[1]);
                        // Status codes follow HTTP: 200 maps to LOGIN_OK, 401 to
                        // LOGIN_ERR_CREDENTIALS, and any other value, such as 500, to
                        // LOGIN_ERR_SERVICE.
                        if (json_ret == 200) {
                            Message msgRetval = new Message();
                            msgRetval.arg1 = LOGIN_OK;
                            if (mHandler != null) {
                                mHandler.sendMessage(msgRetval);
                            }
                        } else if (json_ret == 401) {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(mContext, "Wrong username and/or Password", Toast.LENGTH_LONG).show();
                                }
                            });
                            Message msgRetval = new Message();
                            msgRetval.arg1 = LOGIN_ERR_CREDENTIALS;
                            if (mHandler != null) {
                                mHandler.sendMessage(msgRetval);
                            }
                        } else {
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    Toast.makeText(mContext, "Could not connect to JSON service", Toast.LENGTH_LONG).show();
                                }
                            });

                            Message msgRetval = new Message();
                            msgRetval.arg1 = LOGIN_ERR_SERVICE;
                            if (mHandler != null) {
                                mHandler.sendMessage(msgRetval);
                            }
                        }
                    } else {
                        // A missing host or port is reported with LOGIN_ERR_CREDENTIALS, the same
                        // code as a rejected login.
                        mainHandler.post(new Runnable() {
                            public void run() {
                                Toast.makeText(mContext, "Username and/or Password is empty", Toast.LENGTH_LONG).show();
                            }
                        });

                        Message msgRetval = new Message();
                        msgRetval.arg1 = LOGIN_ERR_CREDENTIALS;
                        if (mHandler != null) {
                            mHandler.sendMessage(msgRetval);
                        }
                    }
                }
            }
        });

        thread.start();
    }
}
