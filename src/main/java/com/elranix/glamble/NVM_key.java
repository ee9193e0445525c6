/*
 * Keeps the values a key reports in one shared instance, filled by KMsgController from MSG_SET
 * tags and read by the UI and LoginDialog. Transactions arrive one per MSG_TRANS message and are
 * appended to the list from getTransactionList, whose size is compared with Trans_Count to decide
 * when all have arrived. checkKey_SW compares the stored software version string with a minimum
 * version.
 */
package com.elranix.glamble;

import java.util.ArrayList;

public class NVM_key {

    private static final NVM_key instance = new NVM_key();
    private boolean mNvmAvailable = false;
    /**
     * A long, so the unsigned 32-bit serial from the key fits without turning negative.
     */
    private long Key_SN;
    private String Key_Box;
    private String Key_HW;
    private String Key_SW;
    private String Srv_Name;
    private int Srv_Port;
    private String JSON_Name;
    /**
     * Held as decimal text, for example "8080", because it is passed on as a string to the login
     * call.
     */
    private String JSON_Port;
    private boolean Key_Mode_Manual;
    private boolean Key_Mode_Dynamic;
    private int Key_Battery_Val;
    private int Trans_Count;
    private ArrayList<TransactionClass> TransactionList = new ArrayList<>();
    private boolean syncRequired = false;

    public static NVM_key getInstance() {
        return instance;
    }

    public void setNvmAvailable(boolean nvmAvailable) {
        mNvmAvailable = nvmAvailable;
    }

    public boolean isNvmAvailable() {
        return mNvmAvailable;
    }

    void setKey_SN(long Key_SN) { this.Key_SN = Key_SN; }
    public long getKey_SN() { return Key_SN; }
    void setKey_Box(String Key_Box) {
        this.Key_Box = Key_Box;
    }
    String getKey_Box() {
        return Key_Box;
    }

    void setKey_HW(String Key_HW) {
        this.Key_HW = Key_HW;
    }
    String getKey_HW() {
        return Key_HW;
    }

    void setKey_SW(String Key_SW) {
        this.Key_SW = Key_SW;
    }
    String getKey_SW() {
        return Key_SW;
    }
    boolean checkKey_SW(int major, int minor, int patch) {
        String[] inputVersionString = Key_SW.split("\\.");
        int inputMajor = Integer.valueOf(inputVersionString[0]); // First Number
        int inputMinor = Integer.valueOf(inputVersionString[1]); // Second Number
        int inputPatch = Integer.valueOf(inputVersionString[2]); // Third Number

        if (inputMajor != major) return inputMajor > major;
        if (inputMinor != minor) return inputMinor > minor;
        return inputPatch >= patch;

    }

    void setSrv_Name(String Srv_Name) { this.Srv_Name = Srv_Name;}
    String getSrv_Name() { return Srv_Name; }

    void setSrv_Port(int Srv_Port) {
        this.Srv_Port = Srv_Port;
    }
    int getSrv_Port() {
        return Srv_Port;
    }

    void setJSON_Name(String JSON_Name) { this.JSON_Name = JSON_Name;}
    String getJSON_Name() { return JSON_Name; }

    void setJSON_Port(String JSON_Port) {
        this.JSON_Port = JSON_Port;
    }
    String getJSON_Port() {
        return JSON_Port;
    }

    void setKey_Mode_Manual(boolean Key_Mode_Manual) {
        this.Key_Mode_Manual = Key_Mode_Manual;
    }
    public boolean isKey_Mode_Manual() { return Key_Mode_Manual; }

    void setKey_Mode_Dynamic(boolean Key_Mode_Dynamic) {
        this.Key_Mode_Dynamic = Key_Mode_Dynamic;
    }
    public boolean isKey_Mode_Dynamic() {
        return Key_Mode_Dynamic;
    }

    void setKey_Battery_Val(int Key_Battery_Val) {
        this.Key_Battery_Val = Key_Battery_Val;
    }
    int getKey_Battery_Val() {
        return Key_Battery_Val;
    }

    public void setTrans_Count(int Trans_Count) {
        this.Trans_Count = Trans_Count;
    }
    int getTrans_Count() {
        return Trans_Count;
    }

    public void setSyncRequired(boolean syncRequired) {
        this.syncRequired = syncRequired;
    }
    public boolean isSyncRequired() {
        return syncRequired;
    }
    /**
     * Returns the live list rather than a copy, so additions made by KMsgController are seen by
     * every caller.
     */
    public ArrayList<TransactionClass> getTransactionList() { return TransactionList; }
}
