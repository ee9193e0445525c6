package kmsg;

import com.elranix.kmsg.kourier.ITag;
import com.elranix.kmsg.kourier.KourierDictDef;
import com.elranix.kmsg.kourier.KourierMetaDef;
import com.elranix.kmsg.kourier.KourierMsgDef;
import com.elranix.kmsg.kourier.KourierTagDef;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds dictionary 1, version 1, which declares every GLAM tag with its wire type and the tags
 * each message must carry.
 */
public class GLAM_Mock
{
    public GLAM_Mock()
    {
        dictID = 1;
        dictVer = 1;

        // These lists must exist before the message definitions below, which read their sizes.
        // SET, REQ and EVT each require TAG_KEY_SN.
        req_msg_set = new ArrayList<>(Arrays.asList(new GLAM_TagID[]{
                GLAM_TagID.TAG_KEY_SN
        }));

        req_msg_req = new ArrayList<>(Arrays.asList(new GLAM_TagID[]{
                GLAM_TagID.TAG_KEY_SN
        }));

        req_msg_evt = new ArrayList<>(Arrays.asList(new GLAM_TagID[]{
                GLAM_TagID.TAG_KEY_SN
        }));


        // create the Tag Definitions for each Tag - inc. ID and Type
        glam_tag_list = new KourierTagDef[] {
                new KourierTagDef(GLAM_TagID.TAG_KEY_SN, KTag.KTagType.KT_UINT32),
                new KourierTagDef(GLAM_TagID.TAG_KEY_BOX, KTag.KTagType.KT_STRING),
                new KourierTagDef(GLAM_TagID.TAG_KEY_SW, KTag.KTagType.KT_STRING),
                new KourierTagDef(GLAM_TagID.TAG_KEY_HW, KTag.KTagType.KT_STRING),
                new KourierTagDef(GLAM_TagID.TAG_KEY_INDICATE, KTag.KTagType.KT_UINT8),
                new KourierTagDef(GLAM_TagID.TAG_KEY_BAR, KTag.KTagType.KT_UINT8),
                new KourierTagDef(GLAM_TagID.TAG_EVT_TYPE, KTag.KTagType.KT_UINT8),
                new KourierTagDef(GLAM_TagID.TAG_LOCK_SN, KTag.KTagType.KT_UINT32),
                new KourierTagDef(GLAM_TagID.TAG_LOCK_SEQ, KTag.KTagType.KT_UINT32),
                new KourierTagDef(GLAM_TagID.TAG_LOCK_LAT, KTag.KTagType.KT_UINT32),
                new KourierTagDef(GLAM_TagID.TAG_LOCK_LON, KTag.KTagType.KT_UINT32),
                new KourierTagDef(GLAM_TagID.TAG_LOCK_TIME, KTag.KTagType.KT_UINT32),
                new KourierTagDef(GLAM_TagID.TAG_LOCK_TAG, KTag.KTagType.KT_BYTES),
                new KourierTagDef(GLAM_TagID.TAG_LOCK_RADUIS, KTag.KTagType.KT_UINT32),
                new KourierTagDef(GLAM_TagID.TAG_LOCK_STATUS, KTag.KTagType.KT_STRING),
                new KourierTagDef(GLAM_TagID.TAG_LOCK_OPEN, KTag.KTagType.KT_UINT8),
                new KourierTagDef(GLAM_TagID.TAG_LOCK_CLOSE, KTag.KTagType.KT_UINT8),
                new KourierTagDef(GLAM_TagID.TAG_LOCK_DESC, KTag.KTagType.KT_STRING),
                new KourierTagDef(GLAM_TagID.TAG_TRANS_TYPE, KTag.KTagType.KT_UINT8),
                new KourierTagDef(GLAM_TagID.TAG_TRANS_START, KTag.KTagType.KT_UINT32),
                new KourierTagDef(GLAM_TagID.TAG_TRANS_END, KTag.KTagType.KT_UINT32),
                new KourierTagDef(GLAM_TagID.TAG_TRANS_ACK, KTag.KTagType.KT_UINT8),
                new KourierTagDef(GLAM_TagID.TAG_TRANS_CNT, KTag.KTagType.KT_UINT8),
                new KourierTagDef(GLAM_TagID.TAG_TRANS_REQ, KTag.KTagType.KT_UINT8),
                new KourierTagDef(GLAM_TagID.TAG_TRANS_DURES, KTag.KTagType.KT_UINT8),
                new KourierTagDef(GLAM_TagID.TAG_SRV_NAME, KTag.KTagType.KT_STRING),
                new KourierTagDef(GLAM_TagID.TAG_SRV_PORT, KTag.KTagType.KT_UINT16),
                new KourierTagDef(GLAM_TagID.TAG_BIN_DATA, KTag.KTagType.KT_BYTES),
            };

        // create the Message Definitions - inc. ID and required tags
        // messages from hub
        glam_msg_list = new KourierMsgDef[] {
        // id  # tag  required
            new KourierMsgDef(GLAM_MsgID.MSG_SET.ordinal(), req_msg_set.size(), req_msg_set),
            new KourierMsgDef(GLAM_MsgID.MSG_REQ.ordinal(), req_msg_req.size(), req_msg_req),
            new KourierMsgDef(GLAM_MsgID.MSG_ERR.ordinal(), 0, null),
        // special messages
            new KourierMsgDef(GLAM_MsgID.MSG_EVT.ordinal(), req_msg_evt.size(), req_msg_evt),
            new KourierMsgDef(GLAM_MsgID.MSG_TRANS.ordinal(), 0, null),
            new KourierMsgDef(GLAM_MsgID.MSG_DATA.ordinal(), 0, null),
        };

        // An empty array, so the meta count passed to KourierDictDef is 0. Each count passed there
        // is the length of its own array.
        glam_meta_list = new KourierMetaDef[] {};	// No Metadata used in this dictionary
        
        // Create the Dictionary
        DictDef = new KourierDictDef(dictID, dictVer, glam_msg_list.length, glam_tag_list.length,
                    glam_meta_list.length, glam_msg_list, glam_tag_list, glam_meta_list);
    }

    public final short dictID;
    public final short dictVer;

    ArrayList<ITag> req_msg_set;
    ArrayList<ITag> req_msg_req;
    ArrayList<ITag> req_msg_evt;

    /**
     * The ordinal is the message id on the wire, so MSG_SET is 0 and MSG_DATA is 5. Reordering or
     * inserting constants changes the ids.
     */
    public enum GLAM_MsgID {
        MSG_SET,		    // from Hub: command to Lock
        MSG_REQ,		    // from Hub: Lock State request from hub
        MSG_ERR,            // from Hub: User command processing error
        MSG_EVT,		    // from Lock: Lock Events, always includes Key SN
        MSG_TRANS,		    // from Lock: Transfer packet Header
        MSG_DATA,           // from Lock: Transfer data packet
    }

    /**
     * intValue returns the ordinal, so declaration order fixes the tag ids: TAG_KEY_SN is 0 and
     * TAG_BIN_DATA is 27. Add new tags only at the end, and give each one an entry in
     * glam_tag_list.
     */
    public enum GLAM_TagID implements ITag {
        TAG_KEY_SN,                 // U32: Key serial number
        TAG_KEY_BOX,                // String: Box name
        TAG_KEY_SW,                 // String: Software version
        TAG_KEY_HW,                 // String: Hardware version
        TAG_KEY_INDICATE,           // U8: KEY indication
        TAG_KEY_BAR,                // U8: Battery level
        TAG_EVT_TYPE,               // U8: system event types
        TAG_LOCK_SN,                // U32: Lock serial number
        TAG_LOCK_SEQ,               // U32: Locks event seq id
        TAG_LOCK_LAT,               // U32: Latitude
        TAG_LOCK_LON,               // U32: Longitude
        TAG_LOCK_TIME,              // U32: time stamp
        TAG_LOCK_TAG,               // BIN: lock tag data
        TAG_LOCK_RADUIS,            // U32: radius
        TAG_LOCK_STATUS,            // STR: status of the lock
        TAG_LOCK_OPEN,              // U8: Lock opening indicator
        TAG_LOCK_CLOSE,             // U8: Lock closing indicator
        TAG_LOCK_DESC,              // STR: Lock description.
        TAG_TRANS_TYPE,             // U8: KEY transfer type
        TAG_TRANS_START,            // U32: transfer start
        TAG_TRANS_END,              // U32: transfer end
        TAG_TRANS_ACK,              // U8: transfer acknowledge
        TAG_TRANS_CNT,              // U8: transfer send counter
        TAG_TRANS_REQ,              // U8: transfer request
        TAG_TRANS_DURES,            // U8: transfer duress
        TAG_SRV_NAME,               // STRING BT server name for advertising
        TAG_SRV_PORT,               // U16   BT server port for advertising
        TAG_BIN_DATA;               // BIN: binary data block

        @Override
        public int intValue() {
            return ordinal();
        }
    }

    public final KourierTagDef[] glam_tag_list;
    public final KourierMsgDef[] glam_msg_list;
    public final KourierMetaDef[] glam_meta_list;
    /**
     * Unlike the arrays, this is not final; the constructor assigns it once.
     */
    public KourierDictDef DictDef;

    /*
     * KEY_EVENT: TAG_EVENT_TYPE values
     */
    public enum TAG_EVT_TYPE_Type {
        /**
         * The codes are explicit, with gaps (0x12 to 0x15, 0x17 and 0x18 are unused), so the
         * ordinal is not the code. EVENT_KEY_COMMS_FAILURE has ordinal 18 but code 0x16 (22).
         */
        EVENT_KEY_START(0x0000),
        EVENT_KEY_LOCK_DISCOVERY(0x0001),
        EVENT_KEY_OPEN_AUTH(0x0002),
        EVENT_KEY_CLOSE_AUTH(0x0003),
        EVENT_KEY_CLOSE_AUTH_LATE(0x0004),
        EVENT_KEY_OPEN_AUTH_CLOSED(0x0005),
        EVENT_KEY_CLOSE_AUTH_OPENED(0x0006),
        EVENT_KEY_OPEN_ERROR(0x0007),
        EVENT_KEY_CLOSE_ERROR(0x0008),
        EVENT_KEY_OPEN_ATTEMPT(0x0009),
        EVENT_KEY_CLOSE_ATTEMPT(0x000A),
        EVENT_KEY_AUTH_COMM_SUCCESS(0x000B),
        EVENT_KEY_AUTH_COMM_FAILURE(0x000C),
        EVENT_KEY_OPEN_NOTAG(0x000D),
        EVENT_KEY_CLOSE_NOTAG(0x000E),
        EVENT_KEY_TAG_CHECK_ERROR(0x000F),
        EVENT_KEY_DURESS(0x0010),
        EVENT_KEY_TAMPER(0x0011),
        EVENT_KEY_COMMS_FAILURE(0x0016),
        EVENT_KEY_INIT_COMMS_FAILURE(0x0019)

        ;

        /**
         * Holds the code itself; the values run in sequence rather than as single bits.
         */
        private final int mask;

        TAG_EVT_TYPE_Type(int mask) {
            this.mask = mask;
        }
        public int getMask() {
            return mask;
        }
    }

    /*
     * KEY_EVENT: TAG_INDICATE values
     */
    public enum TAG_KEY_INDICATE_Type {
        /**
         * Has no explicit codes; only the ordinal distinguishes them (TRANSFER 0, LOCK 1, ERROR
         * 2).
         */
        INDICATE_KEY_TRANSFER,		    // KEY is actively transferring data
        INDICATE_KEY_LOCK,			    // ready to access the lock
        INDICATE_KEY_ERROR			    // KEY error
    }

    /*
     * KEY_EVENT: TAG_TRANS_TYPE values
     */
    public enum TAG_TRANS_TYPE_Type {
        /**
         * The codes start at 1, so code equals ordinal + 1; use getMask, not ordinal().
         */
        TRANS_TYPE_ACCESS(1),
        TRANS_TYPE_COMMISSION(2),
        TRANS_TYPE_ACCESS_COMM(3),
        TRANS_TYPE_NOAUTH(4),
        TRANS_TYPE_LATE_AUTH(5),
        TRANS_TYPE_REPLACE_LATCH(6)
        ;
        private final int mask;

        TAG_TRANS_TYPE_Type(int mask) {
            this.mask = mask;
        }
        public int getMask() {
            return mask;
        }
    }
}
