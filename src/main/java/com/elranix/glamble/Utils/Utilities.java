/*
 * Static helpers: byte-array formatting and decoding, a network check, MD5 hex digests, angle
 * scaling to 32-bit fixed point, and Kourier message encoding. Encoding uses one static Kourier
 * built from a GLAM dictionary: kMsgToBytes loads a message with sendMessage, then copies it out
 * with bytesOut, and printErrors empties any returned error queue into the log.
 */
package com.elranix.glamble.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.elranix.glamble.GLAM;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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

public class Utilities {
    private static final String TAG = Utilities.class.getSimpleName();
    private static final boolean DEBUG_ENABLED = false;

    /**
     * Shared by every call; static fields initialise in textual order, so this exists before the
     * Kourier below reads its dictionary definition.
     */
    private static final GLAM glam = new GLAM();
    private static final Kourier kourier = new Kourier(glam.DictDef);
    /**
     * Filled lazily by toKTagID and tokMsgID so the enum values() array is not rebuilt on each
     * lookup.
     */
    private static GLAM.GLAM_TagID[] cachedTags = null;
    private static GLAM.GLAM_MsgID[] cachedMsgs = null;

    /**
     * Formatter treats a negative byte as unsigned, so -1 gives "0xFF, "; every entry, the last
     * included, ends with a comma and space, and an empty array gives an empty string.
     */
    public static String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b: a)
            sb.append(String.format("0x%02X, ", b));
        return sb.toString();
    }

    /**
     * Adds 256 to negative bytes so they print unsigned, e.g. -1 prints as 255; the trailing
     * separator is kept as in byteArrayToHex.
     */
    public static String byteArrayToInt(byte[] a) {
        StringBuilder sb = new StringBuilder(a.length * 2);
        for (byte b: a) {
            int x = b;
            if (x < 0) x = 256 + b;
            sb.append(String.format(Locale.US, "%d, ", x));
        }
        return sb.toString();
    }

    /**
     * One byte decodes unsigned, two bytes little-endian ({0x34, 0x12} gives 0x1234), four bytes
     * big-endian as a signed int; any other length, including empty, returns 0.
     */
    public static int fromByteArray(byte[] bytes) {
        if (bytes.length == 1){
            return bytes[0] & 0xFF;
        }
        else if (bytes.length == 2){
            return ((bytes[1] & 0xFF) << 8) | (bytes[0] & 0xFF);
        }
        else if (bytes.length == 4){
            // bytes[0] needs no mask because the shift by 24 pushes its sign-extended bits out of
            // the int.
            return ((bytes[0]) << 24) | ((bytes[1] & 0xFF) << 16)
                    | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
        }

        return 0;
    }

    /**
     * Takes each byte's unsigned value 0-255 as the char code rather than decoding a charset, and
     * treats the first zero byte as a terminator.
     */
    public static String byteArrayToString(byte[] bytes) {
        String result = "";
        for (byte c : bytes) {
            if (c == 0) break;
            result += String.format("%c", c & 0xFF);
        }

        return result;
    }

    /**
     * Packs bytes big-endian, first byte most significant: {0x01, 0x02} gives 0x0102 = 258.
     */
    public static long tagToLong(byte[] bytes) {
        long r = 0;
        byte shift = (byte)(bytes.length-1);
        for (int i=0; i<bytes.length; i++) {
            r |= (long)(bytes[i] & 0xFF) << (shift-i)*8;
        }

        return r;
    }

    /**
     * Returns true whenever the system reports an active network, without checking its connection
     * state.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null;
    }

    /**
     * Sizes the output from getMsgBytes, loads the message into the shared Kourier, then copies
     * its encoded bytes out; bytesOut must follow sendMessage because it reads what was last sent.
     * Errors from either step are only logged, and the array is returned either way.
     */
    public static byte[] kMsgToBytes(KMsg message) {
        int size = message.getMsgBytes();
        byte[] bytes = new byte[size];
        KourierErrors kErrors = kourier.sendMessage(message);

        if (kErrors != null) {
            Utilities.printErrors(kErrors);
        }
        else {
            Log.d(TAG, "Done");
        }

        kErrors = kourier.bytesOut(bytes, size);

        if (kErrors != null) {
            Utilities.printErrors(kErrors);
        }

        return bytes;
    }

    /**
     * Indexes the cached array by ordinal, so a negative id or one at least the number of
     * constants throws ArrayIndexOutOfBoundsException.
     */
    public static GLAM.GLAM_TagID toKTagID(short id) {
        if (cachedTags == null) cachedTags = GLAM.GLAM_TagID.values();
        return cachedTags[id];
    }

    public static GLAM.GLAM_MsgID tokMsgID(short id) {
        if (cachedMsgs == null) cachedMsgs = GLAM.GLAM_MsgID.values();
        // TODO: Validate 'id' is within range of cachedMsgs
        return cachedMsgs[id];
    }

    /**
     * Maps degrees to 32-bit fixed point with 180 degrees at 2^31: 90.0 gives 1073741824. The
     * double-to-int cast saturates, so 180.0 and above yield Integer.MAX_VALUE.
     */
    public static long scalePosition(double v) {
        // Narrowed to a 32-bit value before widening back to long
        return (int)((v * 2147483648.0) / 180.0);
    }

    /**
     * Only the low 32 bits of p count, read as signed, so 1073741824 gives 90.0 and 0xFFFFFFFFL
     * becomes -1, a tiny negative angle.
     */
    public static double scalePositionBack(long p) {
        int in = (int)p;
        return (in * 180.0) / 2147483648.0;
    }

    /**
     * Pulls errors until pullError returns null, logging each and returning how many were pulled;
     * null input returns -1. A code without a case is counted but logs nothing, and each cast
     * assumes the error's class matches its code.
     */
    public static int printErrors(KourierErrors kErrors) {
        if (kErrors == null) {
            return -1;
        }

        Log.e("KMSG1", "Errors found:\n");
        boolean hasErrors = true;
        int errCount = 0;
        while (hasErrors) {
            KourierError e = kErrors.pullError();
            if (e == null) {
                hasErrors = false;
            } else {
                errCount++;
                switch (e.getCode()) {
                    case KOURIER_ERROR_NONE:
                        Log.e("KMSG1","\t" + errCount + ": No error.\n");
                        break;
                    case KOURIER_ERROR_UNKNOWN_MSGID:
                        Log.e("KMSG1","\t" + errCount + ": Unknown message id: " + ((KErrorMsgID) e).getId());
                        break;
                    case KOURIER_ERROR_UNKNOWN_TAGID:
                        Log.e("KMSG1","\t" + errCount + ": Unknown tag id: " + ((KErrorTagID) e).getId());
                        break;
                    case KOURIER_ERROR_MISSING_TAG:
                        Log.e("KMSG1","\t" + errCount + ": Missing tag. Tag id: " + ((KErrorMissingTag) e).getId());
                        break;
                    case KOURIER_ERROR_TAG_TYPE:
                        Log.e("KMSG1","\t" + errCount + ": Tag type mismatch. Tag id: " + ((KErrorTagType) e).getId());
                        break;
                    case KOURIER_ERROR_BUFFER_SIZE:
                        Log.e("KMSG1","\t" + errCount + ": Buffer size error. Expected " + ((KErrorBufferSize) e).getLen());
                        break;
                    case KOURIER_ERROR_MSG_PROCESS:
                        Log.e("KMSG1","\t" + errCount + ": Error while filling message buffer.");
                        break;
                    case KOURIER_ERROR_MSG_PARSE:
                        Log.e("KMSG1","\t" + errCount + ": Message parsing error.");
                        break;
                    case KOURIER_ERROR_TAG_PROCESS:
                        Log.e("KMSG1","\t" + errCount + ": Error while filling tag buffer.");
                        break;
                    case KOURIER_ERROR_TAG_PARSE:
                        Log.e("KMSG1","\t" + errCount + ": Tag parsing error.");
                        break;
                    case KOURIER_ERROR_NULL_POINTER:
                        Log.e("KMSG1","\t" + errCount + ": Null pointer error.");
                        break;
                }
            }
        }

        Log.e("KMSG1","(" + errCount + " errors processed.)");
        return errCount;
    }

    /**
     * Gives 32 uppercase hex characters, hashing the bytes of s in the platform default charset;
     * if MD5 is unavailable it prints the stack trace and returns an empty string.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest)
                hexString.append(String.format("%02X", 0xFF & aMessageDigest));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
