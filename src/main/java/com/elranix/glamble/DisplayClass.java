/*
 * Holds the status, description, type and display color of one transfer entry. Setting the
 * description also picks the color that getTransferColor returns.
 */
package com.elranix.glamble;

import android.graphics.Color;

public class DisplayClass {

    private String transferStatus;
    private String transferDesc;
    private int transferType;
    private int transferColor;

    public void setTransferDesc(String transferDesc) {
        this.transferDesc = transferDesc;
        // Switching on a null description throws NullPointerException. A value not listed here
        // leaves transferColor as it was, which is 0 (fully transparent) if no earlier call
        // matched.
        switch (transferDesc) {
            case "green":
                transferColor = Color.GREEN;
                break;
            case "red":
                transferColor = Color.RED;
                break;
            case "yellow":
                transferColor = Color.YELLOW;
                break;
            case "orange":
                // This is an opaque ARGB value, because the top byte FF sets alpha to full; "blue"
                // and "turkois" share the value below.
                transferColor = 0xFFFF6600;
                break;
            case "blue":
            case "turkois":
                transferColor = 0xFF00BFFF;
                break;
        }
    }

    public void setTransferStatus(String transferStatus) {
        this.transferStatus = transferStatus;
    }

    public void setTransferType(int transferType) {
        this.transferType = transferType;
    }

    public int getTransferType() {
        return transferType;
    }

    public String getTransferDesc() {
        return transferDesc;
    }

    public String getTransferStatus() {
        return transferStatus;
    }

    public int getTransferColor() {
        return transferColor;
    }
}
