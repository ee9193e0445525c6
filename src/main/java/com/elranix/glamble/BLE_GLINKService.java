package com.elranix.glamble;

import com.elranix.glamble.BLE.BLE_characteristic;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class handles GLINK BLE protocol. Opens and closes a socket and writes to servers.
 */
class BLE_GLINKService {
    private static final String TAG = "BLE_GLINKService";
    private static final boolean DEBUG_ENABLED = false;
    private static final String mOPEN = "OPEN";
    private static final String mCLOSE = "CLOSE";
    private static final String mREADY = "READY";
    private DatagramSocket mDatagramSocket;
    private AtomicBoolean mOpened = new AtomicBoolean(false);
    private String mServerName;
    private int mServerPort;
    private Handler mUIHandler;
    private int mUIHandlerArg;
    private boolean mInitialized = false;
    private BLE_characteristic mDataChar;
    private BLE_characteristic mConnectionChar;
    /**
     * One 1024-byte buffer is reused for every receive. Longer datagrams are cut to 1024 bytes by
     * DatagramSocket.receive.
     */
    private byte[] receiveData = new byte[1024];
    /**
     * Socket creation and all sends run on this thread's looper once setup() has started it.
     */
    private final HandlerThread mHandlerThread = new HandlerThread("glinkThread");
    private Handler mHandler;

    /**
     * OPEN on the connection characteristic opens the socket, and CLOSE closes it. If an open
     * cannot even be queued, CLOSE is written back at once. After a successful close, CLOSE is
     * echoed.
     */
    private Handler mConnectHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            byte[] data = (byte[])msg.obj;
            String str = Utilities.byteArrayToString(data);
            // Until setup() succeeds mHandler is null, so openSocket would fail on mHandler.post.
            // Commands are therefore refused here.
            if (!mInitialized) {
                Log.e(TAG, "Not initialized!");
                return false;
            }
            switch (str) {
                case mOPEN:
                    if (!openSocket()) {
                        mConnectionChar.write(mCLOSE.getBytes());
                    }
                    break;
                case mCLOSE:
                    if (closeSocket()) {
                        mConnectionChar.write(mCLOSE.getBytes());
                    }
                    break;
                default:
                    break;
            }

            return false;
        }
    });

    /**
     * Each notification on the data characteristic is forwarded to the server as one UDP datagram.
     */
    private Handler mDataHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            byte[] data = (byte[])msg.obj;
            send(data);
            return false;
        }
    });

    /**
     * initiate glinkService with characteristics
     * @param connectionCharacteristics characteristic for opening/closing and setting ready
     * @param dataCharacteristics characteristics to send
     */
    BLE_GLINKService(BLE_characteristic connectionCharacteristics, BLE_characteristic dataCharacteristics) {
        mConnectionChar = connectionCharacteristics;
        mConnectionChar.registerCharacteristic();
        mConnectionChar.registerHandler(mConnectHandler);
        mDataChar = dataCharacteristics;
        mDataChar.registerCharacteristic();
        // hdlc data
        mDataChar.setHdlcRequired(true);
        mDataChar.registerHandler(mDataHandler);
    }

    /**
     * set notifications on characteristics
     * @param onOff on (true) or off (false)
     */
    void setNotifications(boolean onOff) {
        mConnectionChar.setNotification(onOff);
        mDataChar.setNotification(onOff);
    }

    /**
     * set glinkService ready
     */
    void setReady() {
        mConnectionChar.write(mREADY.getBytes());
    }

    /**
     * setup the glinkService with a servername and port
     * @param serverName for UDP connection
     * @param serverPort for UDP connection
     */
    boolean setup(String serverName, int serverPort, Handler handler, int handlerArg) {
        boolean result = false;
        // Requires a non-empty name and a non-zero port. Otherwise no field changes and false is
        // returned.
        if (!"".equals(serverName) && serverName != null) {
            if (serverPort != 0) {
                mServerName = serverName;
                mServerPort = serverPort;
                mUIHandler = handler;
                mUIHandlerArg = handlerArg;
                result = true;
                mInitialized = true;
                // A thread can be started only once, so setup() may succeed at most once per
                // instance. A second success throws IllegalThreadStateException.
                mHandlerThread.start();
                // getLooper blocks until the new thread has prepared its looper.
                Looper looper = mHandlerThread.getLooper();
                mHandler = new Handler(looper);
            }
        }
        return result;
    }

    /**
     * close socket and release Handler
     */
    void close() {
        closeSocket();
        // After quit, posts to mHandler are dropped and the thread cannot be restarted, so the
        // service cannot be reused.
        mHandlerThread.quit();
    }

    /**
     * open DatagramSocket if NVM and network are available
     * @return false if any external (NVM, network) requirement fails
     */
    private boolean openSocket() {
        boolean result = false;
        if (NVM_key.getInstance().isNvmAvailable()) {
            if (NVM_device.getInstance().isNetworkAvailable()) {
                // true means the open was queued, not that it worked. Success is reported by
                // writing OPEN from the worker thread.
                result = true;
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
                        // Only when the socket was created does receiving start and OPEN get
                        // written back.
                        if (mDatagramSocket != null) {
                            mOpened.set(true);
                            // A new receive thread is started per open. It ends when mOpened turns
                            // false or the socket closes.
                            new Thread(receiveRunnable).start();
                            mConnectionChar.write(mOPEN.getBytes());
                        }
                    }
                });
            }
        }
        return result;
    }

    /**
     * close the DatagramSocket
     * @return true if the socket was not open or is now closed
     */
    private boolean closeSocket() {
        if (!mOpened.get()) {
            return true;
        }

        // Clearing mOpened before close stops the receive loop. close() unblocks its pending
        // receive with a SocketException, which the loop treats as a normal end.
        mOpened.set(false);
        if (mDatagramSocket != null) {
            mDatagramSocket.close();
            mDatagramSocket = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * send a byte array over the DatagramSocket
     * @param data byte array to be send over datagramSocket
     */
    private void send(final byte[] data) {
        // The socket is checked here on the caller's thread and again inside the task, because it
        // may be closed in between.
        if (mDatagramSocket == null) {
            Log.e(TAG, "DatagramSocket is closed, unable to send");
            return;
        }
        // UP is shown when the send is queued, before it runs.
        setInternetIcon(1);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mDatagramSocket != null) {
                        if (!mDatagramSocket.isClosed()) {
                            // The name is resolved on every send, on the worker thread, because a
                            // lookup can block on the network.
                            InetAddress serverIP = InetAddress.getByName(mServerName);
                            DatagramPacket packet = new DatagramPacket(data, data.length, serverIP, mServerPort);
                            mDatagramSocket.send(packet);
                        }
                    }
                } catch (SocketException ignored) {
                } catch (Exception e) {
                    Log.e(TAG, "UDP send error", e);
                }
            }
        });
    }

    /**
     * instance of a runnable to receive data in the mDatagramSocket
     * on opening the mDatagramSocket a new thread with this runnable is started
     * and runs until the socket is closed
     */
    private Runnable receiveRunnable = new Runnable() {
        public void run() {
            while (mOpened.get()) {
                try {
                    DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
                    if (mDatagramSocket != null) {
                        if (!mDatagramSocket.isClosed()) {
                            mDatagramSocket.receive(receivePacket);
                            // Only the received length is copied, because the shared buffer may
                            // still hold bytes from an earlier, longer packet.
                            byte[] received = new byte[receivePacket.getLength()];
                            for (int i = 0; i < receivePacket.getLength(); i++) {
                                received[i] = receivePacket.getData()[i];
                            }
                            mDataChar.write(received);
                            setInternetIcon(2);
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } catch (SocketException ignored) {
                    // Any error ends this thread. Receiving resumes only after the next successful
                    // open.
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "UDP receive error", e);
                    return;
                }
            }
        }
    };

    /**
     * set the status of the internet icon on deviceView
     * @param status Which indicates if there is activity or none
     */
    private void setInternetIcon(int status) {
        if (mUIHandler == null) {
            return;
        }
        // 1 posts "UP" for outgoing data and 2 posts "DOWN" for incoming data. Other values post
        // nothing.
        switch (status) {
            case 1: {
                Message uiMsg = new Message();
                uiMsg.arg1 = mUIHandlerArg;
                uiMsg.obj = "UP";
                mUIHandler.sendMessage(uiMsg);
                break;
            }
            case 2: {
                Message uiMsg = new Message();
                uiMsg.arg1 = mUIHandlerArg;
                uiMsg.obj = "DOWN";
                mUIHandler.sendMessage(uiMsg);
                break;
            }
            default:
                break;
        }
    }
}
