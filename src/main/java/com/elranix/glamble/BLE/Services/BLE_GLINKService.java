/*
 * Relays data between a BLE link and a UDP server. The connection characteristic carries text
 * commands: OPEN opens a DatagramSocket and echoes OPEN, CLOSE closes it and echoes CLOSE, and
 * anything else is ignored. Each notification on the data characteristic is sent as one datagram
 * to the configured host and port, and a separate receive thread writes each incoming datagram
 * back to the data characteristic. setup must run before any command, because it starts the glink
 * HandlerThread on which socket opening and sending are posted. The mOpened flag is shared by the
 * command handler, that thread and the receive thread.
 */
package com.elranix.glamble.BLE.Services;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.elranix.glamble.BLE.BLE_characteristic;
import com.elranix.glamble.NVM_device;
import com.elranix.glamble.NVM_key;
import com.elranix.glamble.Utils.Utilities;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;

public class BLE_GLINKService {
    private static final boolean DEBUG_ENABLED = false;
    private static final String TAG = BLE_GLINKService.class.getSimpleName();

    private static final String mOPEN = "OPEN";
    private static final String mCLOSE = "CLOSE";
    private static final String mREADY = "READY";

    private BLE_characteristic mConnectionChar;
    private BLE_characteristic mDataChar;

    /**
     * Read and written from the main looper, the glink thread and the receive thread, which is why
     * it is atomic. It is also the receive loop's run condition.
     */
    private AtomicBoolean mOpened = new AtomicBoolean(false);
    private String mServerName;
    private int mServerPort;
    /**
     * One receive buffer is reused for every datagram, and DatagramPacket cuts a longer datagram
     * to these 1024 bytes.
     */
    private byte[] receiveData = new byte[1024];

    private Handler mHandler;
    private final HandlerThread mHandlerThread = new HandlerThread("glinkThread");
    private DatagramSocket mDatagramSocket;

    private Handler mUIHandler;
    private int mUIHandlerArg;

    private boolean mInitialized = false;

    public BLE_GLINKService(BLE_characteristic connectionChar, BLE_characteristic dataChar)
    {
        // Initialise and register the connection characteristic
        this.mConnectionChar = connectionChar;
        this.mConnectionChar.registerCharacteristic();
        this.mConnectionChar.registerHandler(mConnectHandler);

        // Initialise and register the data characteristic
        this.mDataChar = dataChar;
        this.mDataChar.registerCharacteristic();
        this.mDataChar.setHdlcRequired(true);
        this.mDataChar.registerHandler(mDataHandler);
    }

    public void setNotifications(boolean enable)
    {
        mConnectionChar.setNotification(enable);
        mDataChar.setNotification(enable);
    }

    public void setReady() {
        // Writes READY on the connection characteristic. Unlike the OPEN and CLOSE replies, it
        // does not depend on a socket or on setup.
        mConnectionChar.write(mREADY.getBytes());
    }

    public boolean setup(String serverName, int serverPort, Handler uiHandler, int uiHandlerArg) {

        // Rejects an empty or null host name and port 0. A null uiHandler is accepted, and it only
        // stops the UP and DOWN messages.
        if ("".equals(serverName) || serverName == null || 0 == serverPort) {
            return false;
        }
        mServerName = serverName;
        mServerPort = serverPort;
        mUIHandler = uiHandler;
        mUIHandlerArg = uiHandlerArg;

        // HandlerThread.start throws IllegalThreadStateException on a second call, so setup can
        // succeed once per instance, and the thread stays ended after close().
        mHandlerThread.start();
        Looper looper = mHandlerThread.getLooper();
        mInitialized = true;

        mHandler = new Handler(looper);

        return true;
    }

    public void close() {
        // The socket is closed first so the receive thread leaves its loop. quit() then discards
        // any send or open runnables still queued on the glink thread.
        closeSocket();
        mHandlerThread.quit();
    }

    private Handler mConnectHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            byte[] data = (byte[]) msg.obj;
            String connect = Utilities.byteArrayToString(data);

            // Commands that arrive before setup are dropped without a reply, because openSocket
            // and send need the Handler created there.
            if (!mInitialized)
            {
                Log.e(TAG, "Not initialized!");
                return false;
            }

            switch(connect) {
                case mOPEN:
                    // openSocket returns false only for the NVM or network checks. If creating the
                    // socket fails later on the glink thread, neither OPEN nor CLOSE is written.
                    if (!openSocket())
                    {
                        // Socket could not be opened, so report CLOSE directly
                        mConnectionChar.write(mCLOSE.getBytes());
                    }
                    break;

                case mCLOSE:
                    // closeSocket returns false only when the flag was set but the socket field
                    // was already null. A link that is already closed still returns true, so CLOSE
                    // is echoed.
                    if (closeSocket())
                    {
                        // If closing socket worked, send CLOSE. If not... don't send.
                        mConnectionChar.write(mCLOSE.getBytes());
                    }
                    break;
            }

            return false;
        }
    });

    //notification from GLINKService, sending out by UDP
    private Handler mDataHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            byte[] outputData = (byte[]) msg.obj;

            send(outputData);
            return false;
        }
    });

    private boolean openSocket() {

        if (!NVM_key.getInstance().isNvmAvailable())
        {
            return false;
        }

	if (!NVM_device.getInstance().isNetworkAvailable())
	{
	     return false;
	}

        // The socket is created on the glink thread, and OPEN is written from there after the
        // receive thread starts, so the reply comes after this method has returned true.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // A second OPEN keeps the open socket and its receive thread.
                if (mOpened.get()) {
                    mConnectionChar.write(mOPEN.getBytes());
                    return;
                }
                try {
                    mDatagramSocket = new DatagramSocket();
                } catch (SocketException e) {
                    Log.e(TAG, "new DatagramSocket error", e);
                }

                if (mDatagramSocket != null) {
                    mOpened.set(true);
                    Thread dataReceiveThread;
                    dataReceiveThread = new Thread(receiveRunnable);
                    dataReceiveThread.start();

                    mConnectionChar.write(mOPEN.getBytes());
                }
            }
        });

        return true;
    }

    private boolean closeSocket() {

        if (!mOpened.get())
        {
            return true;
        }

        // Set mOpened first so receiveRunnable loop will stop
        mOpened.set(false);

        boolean retval;
        if (mDatagramSocket != null)
        {
            // Closing a DatagramSocket will interrupt any receive() in progress
            mDatagramSocket.close();
            mDatagramSocket = null;
            retval = true;
        }
        else
        {
            retval = false;
        }

        return retval;
    }

    private Runnable receiveRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs until closeSocket clears mOpened. Closing the socket makes receive() throw
            // SocketException, which ends the loop, and any other error also ends it.
            while (mOpened.get()) {
                try {
                    DatagramPacket packet = new DatagramPacket(receiveData, receiveData.length);
                    if (mDatagramSocket == null || mDatagramSocket.isClosed())
                    {
                        return;
                    }
                    mDatagramSocket.receive(packet);

                    // Only the received length is copied out of the shared buffer. A 10-byte
                    // datagram yields a 10-byte array, so stale bytes from a longer earlier
                    // datagram are not written.
                    byte[] bar = new byte[packet.getLength()];

                    for (int i = 0; i < packet.getLength(); i++) {
                        bar[i] = packet.getData()[i];
                    }

                    mDataChar.write(bar);

                    // Every datagram passed to the data characteristic also posts DOWN to the UI
                    // handler.
                    setInternetIcon(2);
                } catch (SocketException e) {
                    // Socket was closed
                    break;
                } catch (Exception e) {
                    Log.e(TAG, "UDP receive error", e);
                    break;
                }
            }
        }
    };

    private void send(final byte[] outputData) {

        // This check runs on the thread that delivered the notification. The socket can still
        // close before the posted task runs, which is why the task checks again. UP is posted
        // before the send happens and whether or not it later succeeds.
        if (mDatagramSocket == null)
        {
            Log.e(TAG, "DatagramSocket is closed, unable to send");
            return;
        }

        setInternetIcon(1);

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {

                    if (mDatagramSocket == null || mDatagramSocket.isClosed())
                        return;

                    // The host name is resolved again on every send, on the glink thread, so the
                    // lookup stays off the thread that delivered the notification.
                    InetAddress serverIpAddr = InetAddress.getByName(mServerName);
                    DatagramPacket packet = new DatagramPacket(outputData, outputData.length, serverIpAddr, mServerPort);
                    mDatagramSocket.send(packet);
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    Log.e(TAG, "UDP send error", e);
                }
            }
        });
    }

    private void setInternetIcon(int value)
    {
        if (mUIHandler == null) {
            // Nowhere to send the message to
            return;
        }

        // Values other than 1 and 2 post nothing. arg2 stays 0, and the direction travels as the
        // string in obj.
        switch(value)
        {
            case 1:
                // upload
                Message mMsg1 = new Message();
                mMsg1.arg1 = mUIHandlerArg;
                mMsg1.obj = "UP";
                mUIHandler.sendMessage(mMsg1);
                break;

            case 2:
                // download
                Message mMsg2 = new Message();
                mMsg2.arg1 = mUIHandlerArg;
                mMsg2.obj = "DOWN";
                mUIHandler.sendMessage(mMsg2);
                break;
        }
    }
}
