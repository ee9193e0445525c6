package com.elranix.glamble;

/**
 * A class that connects a byte array and the UUID it belongs to.
 * This can be used if a class has to take different actions depending on the UUID
 * And it is updated in BLE-Device (onCharacteristicChanged)
 */

public class BLE_DataReceived_Class {
    // stores UUID
    private String mUUID;
    // stores byte array
    private byte[] mData;

    /**
     * Constructor
     * @param uuid
     * UUID of BLE characteristic
     * @param data
     * data relating to the UUID
     */
    public BLE_DataReceived_Class(String uuid, byte[] data) {
        mUUID = uuid;
        // The array reference is stored as given, so later changes by the caller show through
        // getByteArray.
        mData = data;
    }

    /**
     * A method to set the UUID
     * @param uuid
     * the UUID to be added
     */
    public void setUUID(String uuid) {
        mUUID = uuid;
    }

    /**
     * A method to get the UUID
     * @return
     * The UUID stored in this class
     */
    public String getUUID() {
        return mUUID;
    }

    /**
     * A method to set the byte array
     * @param data
     * The byte array to store
     */
    public void setByteArray(byte[] data) {
        mData = data;
    }

    /**
     * A method to get the byte array
     * @return
     * The byte array stored in this class
     */
    public byte[] getByteArray() {
        // Returns the stored array itself, so changing its contents changes this object's data.
        return mData;
    }
}
