/*
 * Builds a Kourier dictionary for the RSM message set once, for tests. The single instance is
 * created when the class loads. Its instance field initializers then run top to bottom: the tag
 * descriptors, then the required-tag lists and message descriptors, then the meta descriptors, and
 * finally DictDef. DictDef receives dictID, dictVer, the three array lengths and the three arrays.
 * Tag and message ids are enum ordinals, so the position of a constant is its number. The nested
 * *_Types enums are named after single tags, but nothing in this class refers to them.
 */
package kmsg;

import com.elranix.kmsg.kourier.ITag;
import com.elranix.kmsg.kourier.KourierDictDef;
import com.elranix.kmsg.kourier.KourierMetaDef;
import com.elranix.kmsg.kourier.KourierMsgDef;
import com.elranix.kmsg.kourier.KourierTagDef;

import java.util.ArrayList;
import java.util.Arrays;

// Used for testing
public class RSM_Mock {

    /**
     * Built during class initialization under the JVM's class-init lock, so construction happens
     * exactly once and get() needs no check or synchronization of its own.
     */
    private static final RSM_Mock m_Instance = new RSM_Mock();

    /**
     * Every caller gets the same instance, so a change one test makes to the public arrays or to
     * DictDef is seen by every later caller in the same JVM.
     */
    public static RSM_Mock get() { return m_Instance;}

    // RSM DictDef properties
    public final short dictID = 1;
    /**
     * Both the id and the version are 1. They reach the dictionary only through the DictDef
     * constructor, and because they are declared above DictDef they are already set when it runs.
     */
    public final short dictVer = 1;

    // RSM Message list
    public static enum RSM_MsgID {
        /**
         * Each constant's ordinal is the message id given to KourierMsgDef, so MSG_SET is 0 and
         * MSG_REP is 5. Reordering or inserting a constant renumbers every message after it.
         */
        MSG_SET,

        MSG_REQ,

        /**
         * MSG_ERR, id 2, is registered with a count of 0 and a null tag list, so no tag is
         * declared as required for it.
         */
        MSG_ERR,

        MSG_EVT,

        /**
         * MSG_DEL, id 4, is likewise registered with a count of 0 and a null list.
         */
        MSG_DEL,

        /**
         * MSG_REP, id 5, is the only message with two required tags, the old and new device ids.
         * The other messages that have a list require just TAG_DEV_ID.
         */
        MSG_REP
    };

    // RSM Tag ID list
    public static enum RSM_TagID implements ITag
    {
        /**
         * Ordinal 0, of type KT_NULL. Its meta entry requires TAG_DEV_TYPE and TAG_DEV_STATUS.
         */
        TAG_BUS_EVT,
        /**
         * Ordinals 1 and 2 are the UINT8 tags needed by the two unknown-id meta tags.
         * TAG_ERR_UNKNOWN_MSGID requires this one, and TAG_ERR_UNKNOWN_TAGID requires the next.
         */
        TAG_ERR_MSGID,
        TAG_ERR_TAGID,
        TAG_ERR_UNKNOWN_TAGID,
        TAG_ERR_UNKNOWN_MSGID,
        TAG_DEV_CFG,
        TAG_DEV_STATE,
        TAG_DEV_STATUS,
        /**
         * Ordinal 8, a UINT32, and the only required tag of MSG_SET, MSG_REQ and MSG_EVT.
         */
        TAG_DEV_ID,
        TAG_DEV_LABEL,
        TAG_DEV_TYPE,
        TAG_DEV_NDISCINPUT,
        TAG_DEV_NDISCOUTPUT,
        TAG_DEV_NANALOGINPUT,
        TAG_DEV_NANALOGOUTPUT,
        TAG_IP_CFG,
        TAG_OP_CFG,
        TAG_IO_STATE,
        TAG_IO_PNUM,
        TAG_IO_TYPE,
        TAG_IO_DEFAULT_STATE,
        TAG_IO_LABEL,
        TAG_IO_STATUS,
        TAG_PORT_CFG,
        TAG_PORT_TYPE,
        TAG_PORT_PNUM,
        TAG_PORT_LABEL,
        TAG_PORT_STATE,
        TAG_PORT_ALARM_STATUS,
        TAG_SITE_CFG,
        TAG_SITE_ID,
        TAG_SITE_LABEL,
        TAG_SITE_NMS_ADDRESS,
        TAG_SITE_CURR_EVT_SEQ,
        TAG_SITE_LAST_EVT_SEQ,
        TAG_SITE_STATE,
        TAG_EVT_LOG_ENTRY,
        TAG_EVT_SEQ,
        TAG_EVT_TYPE,
        TAG_EVT_TIMESTAMP,
        TAG_EVT_OBJTYPE,
        TAG_EVT_ALARM_STATUS,
        TAG_EVT_OP_STATE,
        TAG_EVT_OPERATION_TYPE,
        TAG_EVT_START_SEQ,
        TAG_EVT_END_SEQ,
        TAG_EVT_START_TIME,
        TAG_EVT_END_TIME,
        TAG_AI_CFG,
        TAG_IO_SAMPLED_VALUE,
        TAG_IO_OFFSET,
        TAG_IO_GAIN,
        TAG_AI_CALCULATED_VALUE,
        TAG_AI_ALARM_LOW_WARN,
        TAG_AI_ALARM_LOW_ERR,
        TAG_AI_ALARM_HIGH_WARN,
        TAG_AI_ALARM_HIGH_ERR,
        TAG_AI_SAMPLE_RATE,
        TAG_AI_REPORT_RATE,
        TAG_AI_DISPLAY_UNIT,
        TAG_AI_SAMPLE_SEQ,
        TAG_AI_SAMPLE_SEQ_START,
        TAG_AI_SAMPLE_SEQ_END,
        TAG_AI_SAMPLE,
        TAG_VERSION,
        TAG_MSG_INFO,
        TAG_MSG_INFO_IDX_ONLY,
        /**
         * Ordinals 67 and 68, both UINT32, make up MSG_REP's required list.
         */
        TAG_DEV_ID_OLD,
        TAG_DEV_ID_NEW,
        TAG_MSG_INFO_MAX_REPLIES,
        TAG_SITE_CURR_TREND_SEQ,
        TAG_SITE_LAST_TREND_SEQ,
        TAG_TREND_LOG_ENTRY,
        TAG_ACCESS,
        TAG_ACCESS_SCAN_CODE,
        TAG_AI_ACCEPTABLE_NOISE,
        TAG_AI_TYPE,
        TAG_AO_CFG,
        TAG_AO_TYPE,
        TAG_AO_ALARM_LOW_WARN,
        TAG_AO_ALARM_LOW_ERR,
        TAG_AO_ALARM_HIGH_WARN,
        TAG_AO_ALARM_HIGH_ERR,
        TAG_AO_DISPLAY_UNIT,
        TAG_AO_OUTPUT_VALUE,
        TAG_AO_MAXIMUM_VALUE,
        TAG_AO_MINIMUM_VALUE,
        TAG_AO_OUTPUT_FREQUENCY,
        TAG_PORT_LAST_TOGGLED,
        TAG_NET_IF_CFG,
        TAG_NET_IF_NAME,
        TAG_NET_IF_ADDRESS,
        TAG_NET_IF_NETMASK,
        TAG_NET_IF_GATEWAY,
        /**
         * Last constant, ordinal 94, for 95 tags in all. A tag added here needs a matching
         * KourierTagDef appended to rsm_tag_list, whose entries follow this declaration order.
         */
        TAG_NET_IF_ADDR_METHOD;


        /**
         * The tag id is the constant's position, so TAG_BUS_EVT is 0 and TAG_DEV_ID is 8.
         * Inserting a constant mid-list shifts the id of every tag after it.
         */
        @Override
        public int intValue() { return this.ordinal();}
    }

    /**
     * This enum, like every *_Types enum except TAG_IO_STATE_Types, has no explicit value, so the
     * only number it exposes is the ordinal, here 0 for DISCOVERED up to 2 for OPERATIONAL.
     */
    public enum TAG_DEV_STATE_Types{
        TAG_DEV_STATE_DISCOVERED,
        TAG_DEV_STATE_MAINTENANCE,
        TAG_DEV_STATE_OPERATIONAL
    }

    public enum TAG_DEV_STATUS_Types{
        TAG_DEV_STATUS_OFFLINE,
        TAG_DEV_STATUS_ONLINE
    }

    /**
     * Nine device kinds, with ordinals from 0 for IO to 8 for OTHER.
     */
    public enum TAG_DEV_TYPE_Types{
        TAG_DEV_TYPE_IO,
        TAG_DEV_TYPE_AC,
        TAG_DEV_TYPE_ANALOG,
        TAG_DEV_TYPE_ANALOG_IO,
        TAG_DEV_TYPE_SNMP,
        TAG_DEV_TYPE_MODBUS,
        TAG_DEV_TYPE_DLMS,
        TAG_DEV_TYPE_VEEDER_ROOT,
        TAG_DEV_TYPE_OTHER
    }

    /**
     * Each constant here carries an explicit mask, and two pairs share one: LOW and OFF give 0,
     * HIGH and ON give 1, while the ordinals run from 0 to 3.
     */
    public enum TAG_IO_STATE_Types{
        TAG_IO_STATE_LOW (0),
        TAG_IO_STATE_HIGH (1),
        TAG_IO_STATE_OFF (0),
        /**
         * ON has ordinal 3 but mask 1, so code that needs the 0 or 1 state must call getMask()
         * rather than ordinal().
         */
        TAG_IO_STATE_ON (1);

        /**
         * Set once by the constructor and never changed afterwards.
         */
        private final int mask;

        TAG_IO_STATE_Types(int mask) {
            this.mask = mask;
        }

        /**
         * Returns 0 or 1. Two constants share each value, so a mask cannot be mapped back to a
         * single constant.
         */
        public int getMask() {
            return mask;
        }

    }

    /**
     * Five I/O kinds, with ordinals from 0 for ACMON_IN to 4 for ANALOG_OUT.
     */
    public enum TAG_IO_TYPE_Types{
        TAG_IO_TYPE_ACMON_IN,
        TAG_IO_TYPE_DISCRETE_IN,
        TAG_IO_TYPE_RELAY_OUT,
        TAG_IO_TYPE_ANALOG_IN,
        TAG_IO_TYPE_ANALOG_OUT
    }

    public enum TAG_IO_STATUS_Types{
        TAG_IO_STATUS_DISCOVERED,
        TAG_IO_STATUS_MAINTENANCE,
        TAG_IO_STATUS_OPREATIONAL
    }

    /**
     * UNKNOWN takes ordinal 0, ahead of the four port kinds.
     */
    public enum TAG_PORT_TYPE_Types{
        TAG_PORT_TYPE_UNKNOWN,
        TAG_PORT_TYPE_DISCRETE_INPUT,
        TAG_PORT_TYPE_DISCRETE_OUTPUT,
        TAG_PORT_TYPE_ANALOG_INPUT,
        TAG_PORT_TYPE_ANALOG_OUTPUT
    }

    public enum TAG_PORT_STATE_Types{
        TAG_PORT_STATE_DISCOVERED,
        TAG_PORT_STATE_MAINTENANCE,
        TAG_PORT_STATE_OPERATIONAL
    }

    public enum TAG_PORT_ALARM_STATUS_Types{
        TAG_PORT_ALARM_CLEARED,
        TAG_PORT_ALARM_SET,
        TAG_PORT_ALARM_WARN
    }

    public enum TAG_SITE_STATE_Types{
        TAG_SITE_STATE_DISCOVERED,
        TAG_SITE_STATE_MAINTENANCE,
        TAG_SITE_STATE_OPERATIONAL
    }

    public enum TAG_EVT_TYPE_Types{
        TAG_EVT_TYPE_UNKNOWN,
        TAG_EVT_TYPE_DEVICE,
        TAG_EVT_TYPE_PORT,
        TAG_EVT_TYPE_SITE
    }

    /**
     * UNKNOWN takes ordinal 0 here too, so CLEARED is 1 rather than 0 as in
     * TAG_PORT_ALARM_STATUS_Types.
     */
    public enum TAG_EVT_ALARM_STATUS_Types{
        TAG_EVT_ALARM_UNKNOWN,
        TAG_EVT_ALARM_CLEARED,
        TAG_EVT_ALARM_SET,
        TAG_EVT_ALARM_WARN
    }

    public enum TAG_EVT_OP_STATE_Types{
        TAG_EVT_OP_STATE_DISCOVERED,
        TAG_EVT_OP_STATE_MAINTENANCE,
        TAG_EVT_OP_STATE_OPERATIONAL
    }

    public enum TAG_EVT_OPERATION_TYPE_Types{
        TAG_EVT_OPERATION_TYPE_UNKNOWN,
        TAG_EVT_OPERATION_TYPE_CREATE,
        TAG_EVT_OPERATION_TYPE_UPDATE,
        TAG_EVT_OPERATION_TYPE_REMOVE,
        TAG_EVT_OPERATION_TYPE_REPLACE
    }

    public enum TAG_AI_TYPE_Types{
        TAG_AI_TYPE_UNKNOWN,
        TAG_AI_TYPE_DUMB,
        TAG_AI_TYPE_SMART,
        TAG_AI_TYPE_GENIUS
    }

    public enum TAG_AO_TYPE_Types{
        TAG_AO_TYPE_UNKNOWN,
        TAG_AO_TYPE_GENERAL,
        TAG_AO_TYPE_PWM
    }

    /**
     * Five constants with ordinals 0 to 4. The comma after the last one is legal Java and adds no
     * constant.
     */
    public enum TAG_PORT_LAST_TOGGLED_Types{
        TAG_PORT_TOGGLED_UNKNOWN,
        TAG_PORT_TOGGLED_NONE,
        TAG_PORT_TOGGLED_WEBSITE,
        TAG_PORT_TOGGLED_IODRIVER,
        TAG_PORT_TOGGLED_CCD,
    }

    /**
     * Named after TAG_NET_IF_ADDR_METHOD, the last tag in RSM_TagID. NONE is ordinal 0 and PPP is
     * 3.
     */
    public enum TAG_NET_IF_ADDR_METHOD_Types{
        TAG_NET_IF_ADDR_METHOD_NONE,
        TAG_NET_IF_ADDR_METHOD_DHCP,
        TAG_NET_IF_ADDR_METHOD_STATIC,
        TAG_NET_IF_ADDR_METHOD_PPP
    }

    // RSM tag descriptors
    public final KourierTagDef[] rsm_tag_list = new KourierTagDef[] {
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_BUS_EVT, KTag.KTagType.KT_NULL),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_ERR_MSGID, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_ERR_TAGID, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_ERR_UNKNOWN_TAGID, KTag.KTagType.KT_NULL),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_ERR_UNKNOWN_MSGID, KTag.KTagType.KT_NULL),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_DEV_CFG, KTag.KTagType.KT_NULL),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_DEV_STATE, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_DEV_STATUS, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_DEV_ID, KTag.KTagType.KT_UINT32),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_DEV_LABEL, KTag.KTagType.KT_STRING),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_DEV_TYPE, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_DEV_NDISCINPUT, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_DEV_NDISCOUTPUT, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_DEV_NANALOGINPUT, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_DEV_NANALOGOUTPUT, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_IP_CFG, KTag.KTagType.KT_NULL),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_OP_CFG, KTag.KTagType.KT_NULL),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_IO_STATE, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_IO_PNUM, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_IO_TYPE, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_IO_DEFAULT_STATE, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_IO_LABEL, KTag.KTagType.KT_STRING),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_IO_STATUS, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_PORT_CFG, KTag.KTagType.KT_NULL),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_PORT_TYPE, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_PORT_PNUM, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_PORT_LABEL, KTag.KTagType.KT_STRING),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_PORT_STATE, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_PORT_ALARM_STATUS, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_SITE_CFG, KTag.KTagType.KT_NULL),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_SITE_ID, KTag.KTagType.KT_STRING),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_SITE_LABEL, KTag.KTagType.KT_STRING),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_SITE_NMS_ADDRESS, KTag.KTagType.KT_STRING),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_SITE_CURR_EVT_SEQ, KTag.KTagType.KT_UINT32),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_SITE_LAST_EVT_SEQ, KTag.KTagType.KT_UINT32),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_SITE_STATE, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_EVT_LOG_ENTRY, KTag.KTagType.KT_NULL),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_EVT_SEQ, KTag.KTagType.KT_UINT32),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_EVT_TYPE, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_EVT_TIMESTAMP, KTag.KTagType.KT_UINT32),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_EVT_OBJTYPE, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_EVT_ALARM_STATUS, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_EVT_OP_STATE, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_EVT_OPERATION_TYPE, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_EVT_START_SEQ, KTag.KTagType.KT_UINT32),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_EVT_END_SEQ, KTag.KTagType.KT_UINT32),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_EVT_START_TIME, KTag.KTagType.KT_UINT32),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_EVT_END_TIME, KTag.KTagType.KT_UINT32),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AI_CFG, KTag.KTagType.KT_NULL),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_IO_SAMPLED_VALUE, KTag.KTagType.KT_FLOAT),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_IO_OFFSET, KTag.KTagType.KT_FLOAT),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_IO_GAIN, KTag.KTagType.KT_FLOAT),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AI_CALCULATED_VALUE, KTag.KTagType.KT_FLOAT),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AI_ALARM_LOW_WARN, KTag.KTagType.KT_FLOAT),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AI_ALARM_LOW_ERR, KTag.KTagType.KT_FLOAT),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AI_ALARM_HIGH_WARN, KTag.KTagType.KT_FLOAT),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AI_ALARM_HIGH_ERR, KTag.KTagType.KT_FLOAT),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AI_SAMPLE_RATE, KTag.KTagType.KT_UINT32),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AI_REPORT_RATE, KTag.KTagType.KT_UINT32),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AI_DISPLAY_UNIT, KTag.KTagType.KT_STRING),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AI_SAMPLE_SEQ, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AI_SAMPLE_SEQ_START, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AI_SAMPLE_SEQ_END, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AI_SAMPLE, KTag.KTagType.KT_NULL),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_VERSION, KTag.KTagType.KT_UINT32),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_MSG_INFO, KTag.KTagType.KT_NULL),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_MSG_INFO_IDX_ONLY, KTag.KTagType.KT_NULL),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_DEV_ID_OLD, KTag.KTagType.KT_UINT32),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_DEV_ID_NEW, KTag.KTagType.KT_UINT32),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_MSG_INFO_MAX_REPLIES, KTag.KTagType.KT_UINT32),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_SITE_CURR_TREND_SEQ, KTag.KTagType.KT_UINT32),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_SITE_LAST_TREND_SEQ, KTag.KTagType.KT_UINT32),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_TREND_LOG_ENTRY, KTag.KTagType.KT_NULL),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_ACCESS, KTag.KTagType.KT_NULL),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_ACCESS_SCAN_CODE, KTag.KTagType.KT_STRING),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AI_ACCEPTABLE_NOISE, KTag.KTagType.KT_FLOAT),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AI_TYPE, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AO_CFG, KTag.KTagType.KT_NULL),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AO_TYPE, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AO_ALARM_LOW_WARN, KTag.KTagType.KT_FLOAT),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AO_ALARM_LOW_ERR, KTag.KTagType.KT_FLOAT),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AO_ALARM_HIGH_WARN, KTag.KTagType.KT_FLOAT),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AO_ALARM_HIGH_ERR, KTag.KTagType.KT_FLOAT),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AO_DISPLAY_UNIT, KTag.KTagType.KT_STRING),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AO_OUTPUT_VALUE, KTag.KTagType.KT_FLOAT),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AO_MAXIMUM_VALUE, KTag.KTagType.KT_FLOAT),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AO_MINIMUM_VALUE, KTag.KTagType.KT_FLOAT),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_AO_OUTPUT_FREQUENCY, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_PORT_LAST_TOGGLED, KTag.KTagType.KT_UINT8),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_NET_IF_CFG, KTag.KTagType.KT_NULL),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_NET_IF_NAME, KTag.KTagType.KT_STRING),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_NET_IF_ADDRESS, KTag.KTagType.KT_STRING),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_NET_IF_NETMASK, KTag.KTagType.KT_STRING),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_NET_IF_GATEWAY, KTag.KTagType.KT_STRING),
            new KourierTagDef(RSM_Mock.RSM_TagID.TAG_NET_IF_ADDR_METHOD, KTag.KTagType.KT_UINT8)

    };

    // RSM message descriptors
    ArrayList<ITag> req_msg_set=new ArrayList<>(Arrays.asList(RSM_TagID.TAG_DEV_ID));
    /**
     * Each message gets its own list instance, even though SET, REQ and EVT require the same
     * single tag.
     */
    ArrayList<ITag> req_msg_req=new ArrayList<>(Arrays.asList(RSM_TagID.TAG_DEV_ID));
    ArrayList<ITag> req_msg_evt=new ArrayList<>(Arrays.asList(RSM_TagID.TAG_DEV_ID));
    /**
     * This list has size 2, which becomes the required count passed for MSG_REP.
     */
    ArrayList<ITag> req_msg_rep=new ArrayList<>(Arrays.asList(RSM_TagID.TAG_DEV_ID_OLD,RSM_TagID.TAG_DEV_ID_NEW));


    /**
     * Entries are built from the lists above. Java runs instance initializers in textual order, so
     * if this array moved above those lists, req_msg_set would still be null and size() would
     * throw NullPointerException while the singleton is created. Each count is the list's own
     * size, or 0 where the list is null.
     */
    public final KourierMsgDef[] rsm_msg_list = new KourierMsgDef[] {
            new KourierMsgDef(RSM_MsgID.MSG_SET.ordinal(), req_msg_set.size(), req_msg_set),
            new KourierMsgDef(RSM_MsgID.MSG_REQ.ordinal(), req_msg_req.size(), req_msg_req),
            new KourierMsgDef(RSM_MsgID.MSG_ERR.ordinal(), 0, null),
            new KourierMsgDef(RSM_MsgID.MSG_EVT.ordinal(), req_msg_evt.size(), req_msg_evt),
            new KourierMsgDef(RSM_MsgID.MSG_DEL.ordinal(), 0, null),
            new KourierMsgDef(RSM_MsgID.MSG_REP.ordinal(), req_msg_rep.size(), req_msg_rep)
    };

    // RSM meta tags
    ArrayList<ITag> req_meta_tag_err_unknown_tagid=new ArrayList<>(Arrays.asList(RSM_TagID.TAG_ERR_TAGID));
    /**
     * List for TAG_ERR_UNKNOWN_MSGID, whose meta entry requires TAG_ERR_MSGID, ordinal 1.
     */
    ArrayList<ITag> req_meta_tag_err_unknown_msgid=new ArrayList<>(Arrays.asList(RSM_TagID.TAG_ERR_MSGID));
    /**
     * Two required tags for TAG_BUS_EVT. Like the message lists, these must stay above
     * rsm_meta_list. That array passes each tag's ordinal explicitly, so its entries do not follow
     * enum order.
     */
    ArrayList<ITag> req_meta_tag_bus_evt=new ArrayList<>(Arrays.asList(RSM_TagID.TAG_DEV_TYPE,RSM_TagID.TAG_DEV_STATUS));

    // RSM meta list
    KourierMetaDef[] rsm_meta_list = new KourierMetaDef[]
    {
        new KourierMetaDef(RSM_TagID.TAG_ERR_UNKNOWN_TAGID.ordinal(), req_meta_tag_err_unknown_tagid.size(), req_meta_tag_err_unknown_tagid),
        new KourierMetaDef(RSM_TagID.TAG_ERR_UNKNOWN_MSGID.ordinal(), req_meta_tag_err_unknown_msgid.size(), req_meta_tag_err_unknown_msgid),
        new KourierMetaDef(RSM_TagID.TAG_BUS_EVT.ordinal(), req_meta_tag_bus_evt.size(), req_meta_tag_bus_evt),
        new KourierMetaDef(RSM_TagID.TAG_DEV_CFG.ordinal(), 0, null),
        new KourierMetaDef(RSM_TagID.TAG_OP_CFG.ordinal(), 0, null),
        new KourierMetaDef(RSM_TagID.TAG_IP_CFG.ordinal(), 0, null),
        new KourierMetaDef(RSM_TagID.TAG_AI_CFG.ordinal(), 0, null),
        new KourierMetaDef(RSM_TagID.TAG_PORT_CFG.ordinal(), 0, null),
        new KourierMetaDef(RSM_TagID.TAG_SITE_CFG.ordinal(), 0, null),
        new KourierMetaDef(RSM_TagID.TAG_EVT_LOG_ENTRY.ordinal(), 0, null),
        new KourierMetaDef(RSM_TagID.TAG_AI_SAMPLE.ordinal(), 0, null),
        new KourierMetaDef(RSM_TagID.TAG_MSG_INFO.ordinal(), 0, null),
        new KourierMetaDef(RSM_TagID.TAG_TREND_LOG_ENTRY.ordinal(), 0, null),
        new KourierMetaDef(RSM_TagID.TAG_ACCESS.ordinal(), 0, null),
        new KourierMetaDef(RSM_TagID.TAG_AO_CFG.ordinal(), 0, null),
        new KourierMetaDef(RSM_TagID.TAG_NET_IF_CFG.ordinal(), 0, null)
    };

    // RSM kourier dictionary definition
    public KourierDictDef DictDef = new KourierDictDef(dictID, dictVer, rsm_msg_list.length, rsm_tag_list.length,
                                                       rsm_meta_list.length, rsm_msg_list, rsm_tag_list, rsm_meta_list);
}
