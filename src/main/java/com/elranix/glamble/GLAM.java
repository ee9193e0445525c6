/*
 * Defines the vocabulary of a tagged message protocol and packs it into one Kourier dictionary.
 * GLAM_TagID and GLAM_MsgID give tag and message numbers by enum position. glam_tag_list pairs
 * each tag with its value type, and glam_msg_list gives, for each message, the tags it requires.
 * The constructor combines these arrays and an empty meta list into DictDef with dictionary id 1
 * and version 1, and get() returns a shared instance. The other enums hold value codes for the
 * event-type and transaction-type tags and a three-value indicate set.
 */
package com.elranix.glamble;

import com.elranix.kmsg.kourier.ITag;
import com.elranix.kmsg.kourier.KourierDictDef;
import com.elranix.kmsg.kourier.KourierMetaDef;
import com.elranix.kmsg.kourier.KourierMsgDef;
import com.elranix.kmsg.kourier.KourierTagDef;

import java.util.ArrayList;
import java.util.Arrays;

import static kmsg.KTag.KTagType.*;

public class GLAM
{
    /**
     * A tag's number comes from intValue, which is the ordinal, so each constant's number is its
     * position: TAG_JOB_CARD is 47 because 47 constants come before it. Inserting or reordering a
     * constant renumbers every later tag, and glam_tag_list must be changed to match.
     */
    public enum GLAM_TagID implements ITag {
        TAG_KEY_SN,             // 0      KT_UINT32  Device Manufacturer ID
        TAG_KEY_BOX,            // 1      KT_STRING  Box Type (2XX or 1XX)
        TAG_KEY_CELL,           // 2      KT_STRING  ICCID
        TAG_KEY_PIN,            // 3      KT_STRING  PIN
        TAG_KEY_PUK,            // 4      KT_STRING  PUK
        TAG_KEY_APN,            // 5      KT_STRING  APN
        TAG_KEY_APN_PASS,       // 6      KT_STRING  APN Auth Password
        TAG_KEY_APN_USER,       // 7      KT_STRING  APN Auth User
        TAG_KEY_SW,             // 8      KT_STRING  SW Version
        TAG_KEY_HW,             // 9      KT_STRING  HW Version
        TAG_KEY_INDICATE,       // 10     KT_UINT8   Status Indication
        TAG_KEY_BAR,            // 11     KT_UINT8   Status Bar
        TAG_KEY_BATTERY,        // 12     KT_UINT8   Battery level
        TAG_EVT_TYPE,           // 13     KT_UINT8   Event Type

        TAG_LOCK_SN,            // 14     KT_UINT32  Lock Serial #
        TAG_LOCK_SEQ,           // 15     KT_UINT32  Lock Seq #
        TAG_LOCK_LAT,           // 16     KT_UINT32  Lock Latitude Scaled from +90  to -90
        TAG_LOCK_LON,           // 17     KT_UINT32  Lock Longitude Scaled from +180 to -180
        TAG_LOCK_TIME,          // 18     KT_UINT32  Epoch Time
        TAG_LOCK_TAG,           // 19     KT_BYTES   NFC Authentication Tag
        TAG_LOCK_STATUS,        // 20     KT_STRING  Lock Status
        TAG_LOCK_OPEN,          // 21     KT_UINT8   Number of Opening Attempt
        TAG_LOCK_CLOSE,         // 22     KT_UINT8   Number of Closing Attempt
        TAG_LOCK_DESC,          // 23     KT_STRING  Lock Description
        TAG_LOCK_TYPE,          // 24     KT_UINT32  Type of Lock Manufacturer

        TAG_TRANS_TYPE,         // 25     KT_UINT8   Action/Authentication/Commissioning
        TAG_TRANS_START,        // 26     KT_UINT32  Epoch Time
        TAG_TRANS_END,          // 27     KT_UINT32  Epoch Time
        TAG_TRANS_RADUIS,       // 28     KT_UINT32  Max Range
        TAG_TRANS_LAT,          // 29     KT_UINT32  Lock GPS Position
        TAG_TRANS_LON,          // 30     KT_UINT32  Lock GPS Position
        TAG_TRANS_ACK,          // 31     KT_UINT8   Resend Px.TAG_TRANS_CNT# of Acknowledges flag
        TAG_TRANS_CNT,          // 32     KT_UINT32  Number of Authentication
        TAG_TRANS_REQ,          // 33     KT_UINT8   Transaction ID
        TAG_TRANS_DURESS,       // 34     KT_UINT8   Duress status of key 0: not duress, 1: duress active

        TAG_SRV_NAME,           // 35     KT_STRING  Server Name (ie. www.server.example)
        TAG_SRV_PORT,           // 36     KT_UINT16  Server Port (ie. 1234)

        TAG_BIN_DATA,           // 37     KT_BYTES   Binary Data
        TAG_FILE_NAME,          // 38     KT_STRING  Download file name
        TAG_FILE_SIZE,          // 39     KT_UINT32  FW Data Size
        TAG_FILE_PACKET,        // 40     KT_UINT32  FW Packet Size
        TAG_FILE_CRC,           // 41     KT_UINT16  FW CRC
        TAG_FILE_VERSION,       // 42     KT_UINT32  FW Version

        TAG_JSON_NAME,          // 43     KT_STRING  Json file to write to after re-boot
        TAG_JSON_PORT,          // 44     KT_UINT16  Port to write to after re-boot

        TAG_KEY_MANUAL,         // 45     KT_UINT8   key gps sync 0: no, 1: yes

        /**
         * The only tag typed KT_NULL in glam_tag_list.
         */
        TAG_GPS_SPOOFING,       // 46     KT_NULL    Inform App that we're estimating the GPS location based on WiFi
        TAG_JOB_CARD,           // 47     KT_STRING  JOB CARD Location String
        ;
        @Override
        public int intValue() {
            return this.ordinal();
        }
    }

    /**
     * Message numbers are these ordinals, as read by glam_msg_list: MSG_SET is 0 and MSG_CFG is 7.
     * Moving a constant changes its number in the dictionary.
     */
    public enum GLAM_MsgID {
        MSG_SET,
        MSG_REQ,
        MSG_ERR,
        MSG_EVT,
        MSG_TRANS,
        MSG_DATA,
        MSG_DEL ,
        MSG_CFG ,
        ;
    }

    /**
     * No explicit codes, so the values differ only by ordinal, 0 to 2.
     */
    public enum TAG_KEY_INDICATE_Type {
        INDICATE_KEY_TRANSFER,
        INDICATE_KEY_LOCK,
        INDICATE_KEY_ERROR;
    }


    /**
     * Codes are explicit because they are not contiguous, so getMask and not ordinal gives the
     * code: EVENT_KEY_COMMS_FAILURE is ordinal 18 but code 0x16 (22). All codes fit the KT_UINT8
     * type that glam_tag_list gives TAG_EVT_TYPE.
     */
    public enum TAG_EVT_TYPE_Type {
        EVENT_KEY_START                         (0x0000),
        EVENT_KEY_LOCK_DISCOVERY                (0x0001),
        EVENT_KEY_OPEN_AUTH                     (0x0002),
        EVENT_KEY_CLOSE_AUTH                    (0x0003),
        EVENT_KEY_CLOSE_AUTH_LATE               (0x0004),
        EVENT_KEY_OPEN_AUTH_CLOSED              (0x0005),
        EVENT_KEY_CLOSE_AUTH_OPENED             (0x0006),
        EVENT_KEY_OPEN_ERROR                    (0x0007),
        EVENT_KEY_CLOSE_ERROR                   (0x0008),
        EVENT_KEY_OPEN_ATTEMPT                  (0x0009),
        EVENT_KEY_CLOSE_ATTEMPT                 (0x000A),
        EVENT_KEY_AUTH_COMM_SUCCESS             (0x000B),
        EVENT_KEY_AUTH_COMM_FAILURE             (0x000C),
        EVENT_KEY_OPEN_NOTAG                    (0x000D),
        EVENT_KEY_CLOSE_NOTAG                   (0x000E),
        EVENT_KEY_TAG_CHECK_ERROR               (0x000F),
        EVENT_KEY_DURESS                        (0x0010),
        EVENT_KEY_TAMPER                        (0x0011),
        /**
         * Codes 0x12 to 0x15, 0x17, 0x18 and 0x1A to 0x1E have no constant here.
         */
        EVENT_KEY_COMMS_FAILURE                 (0x0016),
        EVENT_KEY_INIT_COMMS_FAILURE            (0x0019),
        EVENT_KEY_OPEN_AUTH_NO_GPS              (0x001F),
        EVENT_KEY_CLOSE_AUTH_NO_GPS             (0x0020),
        EVENT_KEY_OPEN_AUTH_RADUIS_LRG          (0x0021),
        EVENT_KEY_CLOSE_AUTH_RADUIS_LRG         (0x0022),
        EVENT_KEY_OPEN_AUTH_TIME_INVAL          (0x0023),
        EVENT_KEY_CLOSE_AUTH_TIME_INVAL         (0x0024),
        ;

        private final int mask;

        TAG_EVT_TYPE_Type(int mask)
        {
            this.mask = mask;
        }

        /**
         * The code given to the constant, for example 0x000B (11) for EVENT_KEY_AUTH_COMM_SUCCESS.
         */
        public int getMask()
        {
            return mask;
        }
    }


    /**
     * Codes start at 1, so each code is the ordinal plus one (TRANS_TYPE_ACCESS is ordinal 0, code
     * 1). Looking a received code up with values()[code] would therefore return the next constant,
     * or overflow for code 6; compare against getMask instead.
     */
    public enum TAG_TRANS_TYPE_Type {
        TRANS_TYPE_ACCESS           (0x0001),
        TRANS_TYPE_COMMISSION       (0x0002),
        TRANS_TYPE_ACCESS_COMM      (0x0003),
        TRANS_TYPE_NOAUTH           (0x0004),
        TRANS_TYPE_LATE_AUTH        (0x0005),
        TRANS_TYPE_REPLACE_LATCH    (0x0006),
        ;

        private final int mask;

        TAG_TRANS_TYPE_Type(int mask)
        {
            this.mask = mask;
        }

        public int getMask()
        {
            return mask;
        }
    }

    /**
     * Returns the instance built during class initialisation. The constructor is public, so other
     * instances, each with its own DictDef, can still be made.
     */
    public static GLAM get()
    {
        return m_Instance;
    }

    private static final GLAM m_Instance = new GLAM();

    /**
     * The dictionary id and version that the constructor passes to KourierDictDef.
     */
    public final short dictID = 1;
    public final short dictVer = 1;

    public KourierDictDef DictDef;

    /**
     * One entry per GLAM_TagID, in ordinal order, pairing each tag with the value type noted
     * beside its enum constant. The array length becomes the tag count in DictDef, so a tag added
     * to the enum but not here is absent from the dictionary.
     */
    public final KourierTagDef[] glam_tag_list =
            {
                    new KourierTagDef(GLAM_TagID.TAG_KEY_SN,             KT_UINT32),
                    new KourierTagDef(GLAM_TagID.TAG_KEY_BOX,            KT_STRING),
                    new KourierTagDef(GLAM_TagID.TAG_KEY_CELL,           KT_STRING),
                    new KourierTagDef(GLAM_TagID.TAG_KEY_PIN,            KT_STRING),
                    new KourierTagDef(GLAM_TagID.TAG_KEY_PUK,            KT_STRING),
                    new KourierTagDef(GLAM_TagID.TAG_KEY_APN,            KT_STRING),
                    new KourierTagDef(GLAM_TagID.TAG_KEY_APN_PASS,       KT_STRING),
                    new KourierTagDef(GLAM_TagID.TAG_KEY_APN_USER,       KT_STRING),
                    new KourierTagDef(GLAM_TagID.TAG_KEY_SW,             KT_STRING),
                    new KourierTagDef(GLAM_TagID.TAG_KEY_HW,             KT_STRING),
                    new KourierTagDef(GLAM_TagID.TAG_KEY_INDICATE,       KT_UINT8),
                    new KourierTagDef(GLAM_TagID.TAG_KEY_BAR,            KT_UINT8),
                    new KourierTagDef(GLAM_TagID.TAG_KEY_BATTERY,        KT_UINT8),
                    new KourierTagDef(GLAM_TagID.TAG_EVT_TYPE,           KT_UINT8),

                    new KourierTagDef(GLAM_TagID.TAG_LOCK_SN,            KT_UINT32),
                    new KourierTagDef(GLAM_TagID.TAG_LOCK_SEQ,           KT_UINT32),
                    new KourierTagDef(GLAM_TagID.TAG_LOCK_LAT,           KT_UINT32),
                    new KourierTagDef(GLAM_TagID.TAG_LOCK_LON,           KT_UINT32),
                    new KourierTagDef(GLAM_TagID.TAG_LOCK_TIME,          KT_UINT32),
                    new KourierTagDef(GLAM_TagID.TAG_LOCK_TAG,           KT_BYTES),
                    new KourierTagDef(GLAM_TagID.TAG_LOCK_STATUS,        KT_STRING),
                    new KourierTagDef(GLAM_TagID.TAG_LOCK_OPEN,          KT_UINT8),
                    new KourierTagDef(GLAM_TagID.TAG_LOCK_CLOSE,         KT_UINT8),
                    new KourierTagDef(GLAM_TagID.TAG_LOCK_DESC,          KT_STRING),
                    new KourierTagDef(GLAM_TagID.TAG_LOCK_TYPE,          KT_UINT32),

                    new KourierTagDef(GLAM_TagID.TAG_TRANS_TYPE,         KT_UINT8),
                    new KourierTagDef(GLAM_TagID.TAG_TRANS_START,        KT_UINT32),
                    new KourierTagDef(GLAM_TagID.TAG_TRANS_END,          KT_UINT32),
                    new KourierTagDef(GLAM_TagID.TAG_TRANS_RADUIS,       KT_UINT32),
                    new KourierTagDef(GLAM_TagID.TAG_TRANS_LAT,          KT_UINT32),
                    new KourierTagDef(GLAM_TagID.TAG_TRANS_LON,          KT_UINT32),
                    new KourierTagDef(GLAM_TagID.TAG_TRANS_ACK,          KT_UINT8),
                    new KourierTagDef(GLAM_TagID.TAG_TRANS_CNT,          KT_UINT32),
                    new KourierTagDef(GLAM_TagID.TAG_TRANS_REQ,          KT_UINT8),
                    new KourierTagDef(GLAM_TagID.TAG_TRANS_DURESS,       KT_UINT8),

                    new KourierTagDef(GLAM_TagID.TAG_SRV_NAME,           KT_STRING),
                    new KourierTagDef(GLAM_TagID.TAG_SRV_PORT,           KT_UINT16),

                    new KourierTagDef(GLAM_TagID.TAG_BIN_DATA,           KT_BYTES),
                    new KourierTagDef(GLAM_TagID.TAG_FILE_NAME,          KT_STRING),
                    new KourierTagDef(GLAM_TagID.TAG_FILE_SIZE,          KT_UINT32),
                    new KourierTagDef(GLAM_TagID.TAG_FILE_PACKET,        KT_UINT32),
                    new KourierTagDef(GLAM_TagID.TAG_FILE_CRC,           KT_UINT16),
                    new KourierTagDef(GLAM_TagID.TAG_FILE_VERSION,       KT_UINT32),

                    new KourierTagDef(GLAM_TagID.TAG_JSON_NAME,          KT_STRING),
                    new KourierTagDef(GLAM_TagID.TAG_JSON_PORT,          KT_UINT16),
                    new KourierTagDef(GLAM_TagID.TAG_KEY_MANUAL,         KT_UINT8),
                    new KourierTagDef(GLAM_TagID.TAG_GPS_SPOOFING,       KT_NULL),
                    new KourierTagDef(GLAM_TagID.TAG_JOB_CARD,           KT_STRING)
            };

    /**
     * Required-tag lists for messages; each holds only TAG_KEY_SN. Instance fields are initialised
     * in textual order, so these lists must stay above glam_msg_list, which calls size() on them;
     * declared below it, they would still be null at that point.
     */
    ArrayList<ITag> req_msg_set = new ArrayList<>(Arrays.asList(GLAM_TagID.TAG_KEY_SN));
    ArrayList<ITag> req_msg_req = new ArrayList<>(Arrays.asList(GLAM_TagID.TAG_KEY_SN));
    ArrayList<ITag> req_msg_evt = new ArrayList<>(Arrays.asList(GLAM_TagID.TAG_KEY_SN));

    /**
     * Entries follow GLAM_MsgID order. SET, REQ, EVT and CFG each require one tag, TAG_KEY_SN,
     * while ERR, TRANS, DATA and DEL pass a count of 0 and a null list. MSG_CFG shares
     * req_msg_set, so changing that list changes both messages.
     */
    public final KourierMsgDef[] glam_msg_list =
            {
                    new KourierMsgDef(GLAM_MsgID.MSG_SET.ordinal(),
                            req_msg_set.size(),
                            req_msg_set),

                    new KourierMsgDef(GLAM_MsgID.MSG_REQ.ordinal(),
                            req_msg_req.size(),
                            req_msg_req),

                    new KourierMsgDef(GLAM_MsgID.MSG_ERR.ordinal(),
                            0,
                            null),

                    new KourierMsgDef(GLAM_MsgID.MSG_EVT.ordinal(),
                            req_msg_evt.size(),
                            req_msg_evt),

                    new KourierMsgDef(GLAM_MsgID.MSG_TRANS.ordinal(),
                            0,
                            null),

                    new KourierMsgDef(GLAM_MsgID.MSG_DATA.ordinal(),
                            0,
                            null),

                    new KourierMsgDef(GLAM_MsgID.MSG_DEL.ordinal(),
                            0,
                            null),

                    new KourierMsgDef(GLAM_MsgID.MSG_CFG.ordinal(),
                            req_msg_set.size(),
                            req_msg_set),
            };

    /**
     * No meta definitions. The array has zero length rather than being null, so its length of 0
     * can be passed as the meta count.
     */
    KourierMetaDef[] glam_meta_list = new KourierMetaDef[0];

    /**
     * The constructor body runs after every field initialiser above, so all three arrays exist
     * when DictDef reads their lengths: 8 messages, 48 tags and 0 metas.
     */
    public GLAM()
    {
        DictDef = new KourierDictDef(dictID, dictVer,
                glam_msg_list.length, glam_tag_list.length, glam_meta_list.length,
                glam_msg_list, glam_tag_list, glam_meta_list);
    }
}
