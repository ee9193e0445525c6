/*
 * Collects characteristic objects in insertion order, allowing duplicates, and reports whether all
 * of them are registered.
 */
package com.elranix.glamble.BLE;

import java.util.LinkedList;

public class BLE_CharacteristicList {

    private LinkedList<BLE_characteristic> mCharacteristics = new LinkedList<BLE_characteristic>();

    public void add(BLE_characteristic ch) {
        mCharacteristics.add(ch);
    }

    /**
     * Passing no arguments adds nothing.
     */
    public void add(BLE_characteristic... chs) {
        for (BLE_characteristic ch : chs) {
            mCharacteristics.add(ch);
        }
    }

    /**
     * Returns true only when every stored characteristic reports registered, stopping at the first
     * that does not; an empty list yields true.
     */
    public boolean isRegistered() {
        boolean ret = true;

        for (BLE_characteristic ch : mCharacteristics) {
            if (!ch.isRegistered()) {
                ret = false;
                break;
            }
        }

        return ret;
    }
}
