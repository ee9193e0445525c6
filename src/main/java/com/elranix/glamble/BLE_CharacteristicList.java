package com.elranix.glamble;

import com.elranix.glamble.BLE.BLE_characteristic;

import java.util.LinkedList;

class BLE_CharacteristicList {
    private LinkedList<BLE_characteristic> mCharacteristics;
    BLE_CharacteristicList() {
        mCharacteristics = new LinkedList<>();
    }
    void add(BLE_characteristic characteristic) {
        mCharacteristics.add(characteristic);
    }
    /**
     * Adds in argument order. A call with no arguments adds nothing.
     */
    void add(BLE_characteristic... characteristics) {
        for (BLE_characteristic characteristic : characteristics) {
            mCharacteristics.add(characteristic);
        }
    }
    /**
     * check if all characteristics are registered
     * loop through all added characteristics and check if registered
     * @return A boolean, true if ALL are registered
     */
    boolean isRegistered() {
        // An empty list returns true, because no characteristic fails the check.
        for (BLE_characteristic characteristic : mCharacteristics) {
            if (!characteristic.isRegistered())
                return false;
        }
        return true;
    }
}
