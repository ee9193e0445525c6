/*
 * Wraps one characteristic for callers: they register it and its handlers, choose HDLC, then read,
 * write or switch notifications, and Communication queues each of these. Communication calls
 * received with what arrives, which either delivers the chunk as is or feeds it through the
 * deframer. The deframer's state (mFrame, mInFrame, mEscaped) lasts across calls, so a frame may
 * span several chunks. deliver stores the result for getData and sends it to every handler in
 * registration order.
 */
package com.elranix.glamble.BLE;

import android.os.Handler;
import android.os.Message;

import com.elranix.glamble.Communication;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * One GATT characteristic of the key, by UUID string. Its reads, writes and notification switches
 * go through Communication, and what the key sends for it is handed to every registered handler as
 * a Message with the data bytes in obj and the handler's arg1.
 *
 * With HDLC required, what the key sends is framed: a frame starts and ends with 0x7E, and 0x7E or
 * 0x7D inside it travel as 0x7D followed by the byte XOR 0x20. A frame may arrive in several
 * pieces; only a whole unescaped frame is kept and handed on. Writes are framed the same way.
 */
public class BLE_characteristic {
    static final byte HDLC_FLAG = 0x7E;
    static final byte HDLC_ESCAPE = 0x7D;
    static final byte HDLC_XOR = 0x20;

    private final String mUUID;
    /**
     * Parallel to mHandlerArgs: index i of both lists is one registration, so a handler registered
     * twice gets two messages for each delivery.
     */
    private final ArrayList<Handler> mHandlers = new ArrayList<>();
    private final ArrayList<Integer> mHandlerArgs = new ArrayList<>();
    private boolean mHdlcRequired = false;
    private boolean mRegistered = false;
    /**
     * Volatile, so a thread polling getData sees the array that deliver stored last.
     */
    private volatile byte[] mData = null;

    // HDLC receive state
    private final ByteArrayOutputStream mFrame = new ByteArrayOutputStream();
    /**
     * Stays false until the first flag, so bytes before any flag never reach a frame.
     */
    private boolean mInFrame = false;
    /**
     * Kept across calls, so an escape byte that ends one chunk still applies to the first byte of
     * the next chunk.
     */
    private boolean mEscaped = false;

    public BLE_characteristic(String uuid) {
        mUUID = uuid;
    }

    public String getUUID() {
        return mUUID;
    }

    /**
     * Registers with Communication, so that what the key sends for this UUID reaches it.
     */
    public void registerCharacteristic() {
        Communication.getInstance().registerCharacteristic(this);
    }

    /**
     * True once the connected key was found to have this characteristic.
     */
    public boolean isRegistered() {
        return mRegistered;
    }

    public void setRegistered(boolean registered) {
        mRegistered = registered;
    }

    public void registerHandler(Handler handler) {
        registerHandler(handler, 0);
    }

    public void registerHandler(Handler handler, int arg1) {
        mHandlers.add(handler);
        mHandlerArgs.add(arg1);
    }

    public void setHdlcRequired(boolean hdlcRequired) {
        mHdlcRequired = hdlcRequired;
    }

    public void setNotification(boolean enable) {
        Communication.getInstance().setNotification(this, enable);
    }

    /**
     * Starts a new read: getData() is null until its answer has arrived.
     */
    public void read() {
        // Any later delivery, a notification included, ends the null, not only the answer to this
        // read.
        mData = null;
        Communication.getInstance().read(this);
    }

    public byte[] getData() {
        return mData;
    }

    public void write(byte[] data) {
        // Framing is chosen at the moment of writing, so a later setHdlcRequired call does not
        // change writes already queued.
        Communication.getInstance().write(this, mHdlcRequired ? hdlcFrame(data) : data);
    }

    /**
     * One HDLC frame: flags around the data, 0x7E and 0x7D escaped.
     */
    public static byte[] hdlcFrame(byte[] data) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(HDLC_FLAG);
        for (byte b : data) {
            // Example: 0x7E goes out as 0x7D 0x5E and 0x7D as 0x7D 0x5D, so hdlcFrame({0x01,
            // 0x7E}) is 7E 01 7D 5E 7E, and empty data gives 7E 7E.
            if (b == HDLC_FLAG || b == HDLC_ESCAPE) {
                frame.write(HDLC_ESCAPE);
                // The XOR yields an int, and write(int) keeps only its low eight bits.
                frame.write(b ^ HDLC_XOR);
            } else {
                frame.write(b);
            }
        }
        frame.write(HDLC_FLAG);
        return frame.toByteArray();
    }

    /**
     * Called by Communication with what the key sent for this characteristic.
     */
    public void received(byte[] value) {
        if (!mHdlcRequired) {
            // Without HDLC the deframer state is left untouched.
            deliver(value);
            return;
        }
        for (byte b : value) {
            if (b == HDLC_FLAG) {
                // a flag ends the frame in progress and may open the next one
                if (mInFrame && mFrame.size() > 0) {
                    // toByteArray returns a new array, so the reset below does not alter the data
                    // already handed on.
                    deliver(mFrame.toByteArray());
                }
                mFrame.reset();
                mInFrame = true;
                // A pending escape does not carry over a flag.
                mEscaped = false;
            } else if (!mInFrame) {
                // bytes outside a frame are dropped
            } else if (b == HDLC_ESCAPE) {
                mEscaped = true;
            } else {
                mFrame.write(mEscaped ? b ^ HDLC_XOR : b);
                mEscaped = false;
            }
        }
    }

    private void deliver(byte[] data) {
        mData = data;
        for (int i = 0; i < mHandlers.size(); i++) {
            Message msg = mHandlers.get(i).obtainMessage();
            msg.obj = data;
            msg.arg1 = mHandlerArgs.get(i);
            // Every handler receives the same array object that getData returns.
            mHandlers.get(i).sendMessage(msg);
        }
    }
}
