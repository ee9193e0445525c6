/*
 * Holds the fields of one lock transaction: the lock's sequence number, description, latitude,
 * longitude and radius, plus the transaction type, start and end values and job card. Every field
 * is private and reached only through its package-private getter and setter pair. No method
 * validates, converts or scales a value; each setter stores its argument as given and each getter
 * returns the stored value. dbgPrint writes the whole record to the log in a single call.
 */
package com.elranix.glamble;

import android.util.Log;

/**
 * Holds the fields of a lock transaction.
 */
class TransactionClass {
    private short Lock_Seq;
    private String Lock_Desc;
    private long Lock_Lat;
    private long Lock_Long;
    private long Lock_Rad;
    private short Trans_Type;
    private long Trans_Start;
    private long Trans_End;
    private String Job_Card;

    void setLock_Seq(short lock_Seq) {
        Lock_Seq = lock_Seq;
    }

    short getLock_Seq() {
        return Lock_Seq;
    }

    void setLock_Desc(String lock_Desc) {
        Lock_Desc = lock_Desc;
    }

    String getLock_Desc() {
        return Lock_Desc;
    }

    void setLock_Lat(long lock_Lat) {
        Lock_Lat = lock_Lat;
    }

    long getLock_Lat() {
        return Lock_Lat;
    }

    long getLock_Long() {
        return Lock_Long;
    }

    void setLock_Long(long Lock_Long) {
        this.Lock_Long = Lock_Long;
    }

    long getLock_Rad() {
        return Lock_Rad;
    }

    void setLock_Rad(long lock_Rad) {
        Lock_Rad = lock_Rad;
    }

    short getTrans_Type() {
        return Trans_Type;
    }

    void setTrans_Type(short trans_Type) {
        Trans_Type = trans_Type;
    }

    long getTrans_Start() {
        return Trans_Start;
    }

    void setTrans_Start(long trans_Start) {
        Trans_Start = trans_Start;
    }

    long getTrans_End() {
        return Trans_End;
    }

    void setTrans_End(long trans_End) {
        Trans_End = trans_End;
    }

    String getJob_Card() {
        return Job_Card;
    }

    void setJob_Card(String job_Card) {
        Job_Card = job_Card;
    }

    /**
     * Logs every field at error level under the tag "TRANSACTION", one field per line, with a tab
     * between each name and its value. Null strings print as "null".
     */
    void dbgPrint(){
        Log.e("TRANSACTION",
                "Lock_Seq:\t" + Lock_Seq + "\n" +
                "Lock_Desc:\t" + Lock_Desc + "\n" +
                "Lock_Lat:\t" + Lock_Lat + "\n" +
                "Lock_Long:\t" + Lock_Long + "\n" +
                "Lock_Rad:\t" + Lock_Rad + "\n" +
                "Trans_Type:\t" + Trans_Type + "\n" +
                "Trans_Start:\t" + Trans_Start + "\n" +
                "Trans_End:\t" + Trans_End + "\n" +
                "Job_Card:\t" + Job_Card);
    }
}
