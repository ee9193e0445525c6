/*
 * Static helpers used across the app: hex, decimal and ASCII views of byte arrays, integer
 * decoding, a network check, KMsg serialisation through one shared Kourier built from GLAM's
 * dictionary, mapping numeric ids to GLAM enum constants, and logging Kourier error lists.
 * kMsgToBytes makes two calls in a fixed order on that shared kourier: sendMessage to serialise,
 * then bytesOut to copy the bytes out.
 */
package com.elranix.glamble;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Locale;

import kmsg.KErrorBufferSize;
import kmsg.KErrorMissingTag;
import kmsg.KErrorMsgID;
import kmsg.KErrorTagID;
import kmsg.KErrorTagType;
import kmsg.KMsg;
import kmsg.Kourier;
import kmsg.KourierError;
import kmsg.KourierErrors;

class Utilities {

    private static final String TAG = Utilities.class.getSimpleName();

    /**
     * Filled lazily on the first lookup, so the array that the enum's values() creates is built
     * only once.
     */
    private static GLAM.GLAM_MsgID[] cachedMsgs = null;
    private static GLAM.GLAM_TagID[] cachedTags = null;

    private static final GLAM glam = new GLAM();
    private static final Kourier kourier =  new Kourier(glam.DictDef);

    private static final boolean DEBUG_ENABLED = false;

    // Used to convert the bytes to hex
    static String byteArrayToHex(byte[] bytes) {
        // The capacity is only a starting size; each byte actually appends six characters, such as
        // "0x7F, ".
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for(byte b: bytes)
            sb.append(String.format("0x%02X, ", b));
        return sb.toString();
    }

    // Used to convert the bytes to int array
    static String byteArrayToInt(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for(byte b: bytes)
        {
            int bVal = b;
            // Java bytes are signed, so adding 256 maps -1 to 255 and -128 to 128.
            if (bVal < 0) bVal += 256;
            sb.append(String.format(Locale.US, "%d, ", bVal));
        }
        return sb.toString();
    }

    static int fromByteArray(byte[] bytes) {
        // One- and two-byte arrays decode little-endian, so {0x34, 0x12} gives 0x1234. Four-byte
        // arrays decode big-endian, and any other length returns 0.
        if(bytes.length == 1) {
            return ((bytes[0] & 0xFF) );
        }
        else if(bytes.length == 2) {
            return ((bytes[1] & 0xFF) << 8) |
                    ((bytes[0] & 0xFF) );
        }
        else if(bytes.length == 4)
        {
            // Byte 0 is left unmasked; its sign extension above bit 31 is shifted out, so it sets
            // only the sign of the int result.
            return ((bytes[0]) << 24) |
                    ((bytes[1] & 0xFF) << 16) |
                    ((bytes[2] & 0xFF) << 8) |
                    ((bytes[3] & 0xFF));
        }

        return 0;
    }

    //Converts ASCII byte array to String:
    static String byteArrayToString(byte[] bytes){
        String result = "";

        for(byte b: bytes){
            // Stops at the first zero byte, so a NUL-padded buffer yields only the text before it.
            // Each byte becomes the char with the same 0–255 code.
            if(b == 0) {
                break;
            }
            result += String.format("%c", b & 0xFF);
        }

        return result;
    }

    //Tag to long:
    static long tagToLong(byte[] pTag){
        long retValue = 0;
        byte aShift = (byte)(pTag.length-1);

        for(int p_i = 0; p_i < pTag.length; p_i++)
        {
            // The first byte is the most significant, so {0x01, 0x02} gives 0x0102, which is 258.
            retValue |= ((long) pTag[p_i] & 0xFF) << (8*(aShift-p_i));
        }

        return retValue;
    }

    // Checks network connection:
    static boolean isNetworkAvailable(Context appContext) {
        ConnectivityManager connectivityManager = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Returns true whenever the system reports an active network; its connected state is not
        // checked.
        return activeNetworkInfo != null;
    }

    static byte[] kMsgToBytes(KMsg sendPack){
        // Ask the message how many bytes long it is
        int bytelen =sendPack.getMsgBytes();
        byte[] mybuf;

        // Make a buffer big enough to hold the serialized message
        mybuf=new byte[bytelen];

        // Serialize the message into bytes using the Kourier message serializer
        KourierErrors errs=kourier.sendMessage(sendPack);

        if(errs != null)
        {
            printErrors(errs);
        }
        else
        {
            Log.d(TAG, "Done");
        }
        // Retrieve the bytes from the serializer into your own buffer
        errs=kourier.bytesOut(mybuf,bytelen);
        if(errs != null)
        {
            printErrors(errs);
        }

        return mybuf;
    }

    static GLAM.GLAM_TagID toKTagID(short Id) {
        if(cachedTags == null) cachedTags = GLAM.GLAM_TagID.values();

        // Id is used as the enum ordinal; an id at or beyond the number of constants throws
        // ArrayIndexOutOfBoundsException.
        return cachedTags[Id];
    }

    static GLAM.GLAM_MsgID tokMsgID(short Id){
        if(cachedMsgs == null) cachedMsgs = GLAM.GLAM_MsgID.values();

        return cachedMsgs[Id];
    }

    static int printErrors(KourierErrors errs)
    {
        // initialise
        int cnt=0;
        KourierError err;
        boolean more=true;

        // return immediately if errs==null
        if(errs==null) return -1;

        // Step through list of errors, pulling each one out in turn and checking for type
        Log.e("KMSG1", "Errors found:\n");
        // pullError removes one error per call until it returns null, so the list is empty
        // afterwards. The method returns the count of errors pulled, or -1 when no list was given.
        while (more) {
            // Pull error and add to count
            err = errs.pullError();
            if (err == null) {
                more = false;
            } else {
                cnt++;

                // Each code casts the error to its matching subclass to read the id or expected
                // length. A code not listed here is still counted but logs nothing.
                switch (err.getCode()) {
                    case KOURIER_ERROR_NONE:
                        Log.e("KMSG1", "\t" + cnt + ": No error.\n");
                        break;
                    case KOURIER_ERROR_UNKNOWN_MSGID:
                        Log.e("KMSG1", "\t" + cnt + ": Unknown message id: " + ((KErrorMsgID) err).getId());
                        break;
                    case KOURIER_ERROR_UNKNOWN_TAGID:
                        Log.e("KMSG1", "\t" + cnt + ": Unknown tag id: " + ((KErrorTagID) err).getId());
                        break;
                    case KOURIER_ERROR_MISSING_TAG:
                        Log.e("KMSG1", "\t" + cnt + ": Missing tag. Tag id: " + ((KErrorMissingTag) err).getId());
                        break;
                    case KOURIER_ERROR_TAG_TYPE:
                        Log.e("KMSG1", "\t" + cnt + ": Tag type mismatch. Tag id: " + ((KErrorTagType) err).getId());
                        break;
                    case KOURIER_ERROR_BUFFER_SIZE:
                        Log.e("KMSG1", "\t" + cnt + ": Buffer size error. Expected " + ((KErrorBufferSize) err).getLen());
                        break;
                    case KOURIER_ERROR_MSG_PROCESS:
                        Log.e("KMSG1", "\t" + cnt + ": Error while filling message buffer.");
                        break;
                    case KOURIER_ERROR_MSG_PARSE:
                        Log.e("KMSG1", "\t" + cnt + ": Message parsing error.");
                        break;
                    case KOURIER_ERROR_TAG_PROCESS:
                        Log.e("KMSG1", "\t" + cnt + ": Error while filling tag buffer.");
                        break;
                    case KOURIER_ERROR_TAG_PARSE:
                        Log.e("KMSG1", "\t" + cnt + ": Tag parsing error.");
                        break;
                    case KOURIER_ERROR_NULL_POINTER:
                        Log.e("KMSG1", "\t" + cnt + ": Null pointer error.");
                        break;
                }
            }
        }
        Log.e("KMSG1", "(" + cnt + " errors processed.)");
        // Return the count
        return cnt;
    }

    // Used to scale the longitude and latitude positions:
    static long scalePosition(double input){
        // return the fixed point data as an integer
        return (int)((input * ((1 << 30) * 2.0)) / 180.0);
    }

    // Used to scale the longitude and latitude positions back:
    static double scalePositionBack(long input){
        // return the fixed point data as degrees
        return ((int) input * 180.0) / ((1 << 30) * 2.0);
    }
}
