/*
 * Decodes byte chunks from a Handler into kmsg messages, applies them to the NVM_key singleton,
 * and then tells a UI Handler what changed. Bytes sent to getHandler() are fed to a Kourier stream
 * parser. Each assembled message becomes a KourierMessage and is dispatched by its ID. MSG_SET
 * tags are written one by one into NVM_key, while MSG_TRANS tags are built into a TransactionClass
 * appended to NVM_key's list. The mUIUpdateRequired flag is shared between the tag handlers and
 * the Handler callback, which clears it after notifying, so one message yields at most one
 * KMSG_NVM_UPDATE.
 */
package com.elranix.glamble;

import android.os.Handler;
import android.os.Message;

import com.elranix.glamble.Utils.Utilities;

import java.util.ArrayList;

import kmsg.Codec;
import kmsg.KMsg;
import kmsg.KTag;
import kmsg.KTagUInt32;
import kmsg.Kourier;
import kmsg.KourierErrors;
import kmsg.KourierMessage;

class KMsgController {
    private static final boolean DEBUG_ENABLED = false;
    private static String TAG = KMsgController.class.getSimpleName();

    public static final int KMSG_NVM_UPDATE = 0;
    public static final int KMSG_TRANSACTIONS_UPDATE = 1;
    public static final int KMSG_PROFILES_UPDATE = 2;

    private int mUIHandlerArg1;
    private GLAM glam;
    /**
     * Kourier and Codec share glam's dictionary, so tag IDs framed by one are decoded consistently
     * by the other.
     */
    private Kourier kourier;
    private Codec codec;
    private Handler mUIHandler;
    private boolean mUIUpdateRequired;

    KMsgController(Handler serviceHandler, int arg1) {

        glam = new GLAM();
        kourier = new Kourier(glam.DictDef);
        codec = new Codec(glam.DictDef);
        mUIUpdateRequired = false;
        // Results go out as Messages whose arg1 is this value and whose arg2 is one of the KMSG_
        // constants, so one UI handler can tell several senders apart.
        mUIHandler = serviceHandler;
        mUIHandlerArg1 = arg1;
    }

    public Handler getHandler() {
        return mKMsgHandler;
    }

    /**
     * Created with the constructing thread's Looper, so the controller must be built on a thread
     * that has one; message.obj must carry a byte array.
     */
    private final Handler mKMsgHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            byte[] bytesData = (byte[]) message.obj;
            // An empty array skips feeding but still asks the Kourier for a message.
            if (bytesData.length > 0) {
                KourierErrors kErrs = kourier.bytesIn(bytesData, bytesData.length);
                // Any parse error ends handling of this chunk after printing, and nothing is sent
                // to the UI.
                if (kErrs != null) {
                    Utilities.printErrors(kErrs);
                    return true;
                }
            }

            KourierMessage kMsg;
            ArrayList<KTag> tagList;
            // If no message can be taken or parsed, the exception ends handling quietly with
            // nothing sent to the UI.
            try {
                KMsg kMsgRAW = kourier.getMessage();
                kMsg = new KourierMessage().parseKMsg(glam.DictDef, kMsgRAW);
                tagList = kMsg.getTags();
            } catch (Exception ex) {
                return true;
            }

            TransactionClass transactionCell = null;
            switch (Utilities.tokMsgID(kMsg.getID())) {
                case MSG_SET:
                    for (KTag kTag : tagList) handle_tag_Set(kTag);
                    break;
                case MSG_TRANS:
                    transactionCell = handleTransactionMsg(tagList);
                    break;
                default:
                    break;
            }

            // Only the battery, box, mode and transaction-count tags raise this flag; the other
            // MSG_SET tags update NVM_key without a UI notice.
            if (mUIUpdateRequired) {
                Message msg = new Message();
                msg.arg1 = mUIHandlerArg1;
                msg.arg2 = KMSG_NVM_UPDATE;
                mUIHandler.sendMessage(msg);
                mUIUpdateRequired = false;
            }

            // Notify the UI once all announced transactions have been received
            if (transactionCell != null) {
                NVM_key.getInstance().getTransactionList().add(transactionCell);
                // Trans_Count comes from an earlier TAG_TRANS_CNT. With a count of 3, the third
                // appended transaction triggers the notice, and because the test is equality it
                // fires once as the list reaches that size.
                if (NVM_key.getInstance().getTransactionList().size() == NVM_key.getInstance().getTrans_Count()) {
                    Message msg = new Message();
                    msg.arg1 = mUIHandlerArg1;
                    msg.arg2 = KMSG_TRANSACTIONS_UPDATE;
                    mUIHandler.sendMessage(msg);
                }
            }
            return true;
        }
    });

    /**
     * Builds one transaction from a MSG_TRANS tag list. Unknown tags are ignored, a repeated tag
     * overwrites the earlier value, and absent tags leave the TransactionClass defaults.
     */
    private TransactionClass handleTransactionMsg(ArrayList<KTag> tagList) {

        TransactionClass transactionCell = new TransactionClass();

        for (KTag kTag : tagList) {
            switch (Utilities.toKTagID(kTag.getTagID())) {
                case TAG_LOCK_SEQ:
                    transactionCell.setLock_Seq(codec.getUInt8(kTag));
                    break;
                case TAG_LOCK_DESC:
                    transactionCell.setLock_Desc(codec.getString(kTag));
                    break;
                case TAG_LOCK_LAT:
                    transactionCell.setLock_Lat(codec.getUInt32(kTag));
                    break;
                case TAG_LOCK_LON:
                    transactionCell.setLock_Long(codec.getUInt32(kTag));
                    break;
                case TAG_TRANS_RADUIS:
                    transactionCell.setLock_Rad(codec.getUInt32(kTag));
                    break;
                case TAG_TRANS_TYPE:
                    transactionCell.setTrans_Type(codec.getUInt8(kTag));
                    break;
                case TAG_TRANS_START:
                    // Reads the value straight from the tag instead of through the codec, so this
                    // tag must arrive as a KTagUInt32, or the cast throws out of the handler,
                    // which is outside its try block.
                    KTagUInt32 kTagUint32 = (KTagUInt32) kTag;
                    long unix_time = kTagUint32.getValue();
                    transactionCell.setTrans_Start(unix_time);
                    break;
                case TAG_TRANS_END:
                    transactionCell.setTrans_End(codec.getUInt32(kTag));
                    break;
                case TAG_JOB_CARD:
                    transactionCell.setJob_Card(codec.getString(kTag));
                    break;
                default:
                    break;
            }
        }

        return transactionCell;
    }

    /**
     * Writes one MSG_SET tag into the NVM_key singleton and raises mUIUpdateRequired for the tags
     * the UI shows.
     */
    private void handle_tag_Set(KTag kTag) {

        switch (Utilities.toKTagID(kTag.getTagID())) {
            case TAG_KEY_BATTERY:
                NVM_key.getInstance().setKey_Battery_Val(codec.getUInt8(kTag));
                mUIUpdateRequired = true;
                break;
            case TAG_KEY_SN:
                NVM_key.getInstance().setKey_SN(codec.getUInt32(kTag));
                break;
            case TAG_KEY_BOX:
                NVM_key.getInstance().setKey_Box(codec.getString(kTag));
                mUIUpdateRequired = true;
                break;
            case TAG_KEY_SW:
                NVM_key.getInstance().setKey_SW(codec.getString(kTag));
                break;
            case TAG_KEY_HW:
                NVM_key.getInstance().setKey_HW(codec.getString(kTag));
                break;
            case TAG_SRV_NAME:
                NVM_key.getInstance().setSrv_Name(codec.getString(kTag));
                break;
            case TAG_SRV_PORT:
                NVM_key.getInstance().setSrv_Port(codec.getUInt16(kTag));
                break;
            case TAG_JSON_NAME:
                NVM_key.getInstance().setJSON_Name(codec.getString(kTag));
                break;
            case TAG_JSON_PORT:
                // The 16-bit port is stored as decimal text; for example, 8080 becomes "8080",
                // which LoginDialog compares with "" and passes to the login call.
                NVM_key.getInstance().setJSON_Port(String.valueOf(codec.getUInt16(kTag)));
                break;
            case TAG_KEY_MANUAL:
                // Bit 0: manual mode, bit 1: dynamic mode
                if ((codec.getUInt8(kTag) & 0x01) == 0) NVM_key.getInstance().setKey_Mode_Manual(false);
                else NVM_key.getInstance().setKey_Mode_Manual(true);
                // For a byte of 0x02, 0x02 & 1 is 0, so manual is false, and (0x02 >> 1) & 1 is 1,
                // so dynamic is true; higher bits are ignored.
                if (((codec.getUInt8(kTag) >> 1) & 0x01) == 0) NVM_key.getInstance().setKey_Mode_Dynamic(false);
                else NVM_key.getInstance().setKey_Mode_Dynamic(true);
                mUIUpdateRequired = true;
                break;
            case TAG_TRANS_CNT:
                // The unsigned count is narrowed to int and becomes the target size for the
                // transaction-list check in the handler.
                NVM_key.getInstance().setTrans_Count((int) codec.getUInt32(kTag));
                mUIUpdateRequired = true;
                break;
            default:
                break;
        }
    }
}
