/*
 * Pairs a UUID string with a byte-array payload; either can be replaced after construction.
 */
package com.elranix.glamble.BLE;

public class BLE_DataPacket {

    private String mUUID;
    private byte[] mData;

    public BLE_DataPacket(String mUUID, byte[] mData) {
        this.mUUID = mUUID;
        this.mData = mData;
    }

    public void setUUID(String mUUID) {
        this.mUUID = mUUID;
    }

    public String getUUID() {
        return mUUID;
    }

    public void setByteArray(byte[] mData) {
        this.mData = mData;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller's changes to it show through here.
     */
    public byte[] getByteArray() {
        return mData;
    }
}
