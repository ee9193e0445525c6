/*
 * Checks the key screen's rules one piece at a time on Robolectric's main looper: how
 * ViewController turns numbers into the progress bar and mode icon, how KMsgController stores
 * incoming messages in the NVM_key singleton and reports to the UI, how ProfileClass parses a
 * profile, how the key software version is compared, and how BLE_LockService filters replies from
 * the button characteristic. Messages are built with one shared KTagFactory and turned into bytes
 * with Utilities.kMsgToBytes, so they reach the code under test in the same encoded form the app
 * receives. Changes that are posted to the main looper are only checked after idle() has run them.
 */
package com.elranix.glamble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import com.elranix.glamble.BLE.BLE_characteristic;
import com.elranix.glamble.BLE.GattAttributes;
import com.elranix.glamble.BLE.Services.BLE_LockService;
import com.elranix.glamble.Utils.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kmsg.KMsg;
import kmsg.KTagFactory;

import stubs.GlamKey;

/** The rules under the key screen's jobs. */
@RunWith(RobolectricTestRunner.class)
public class KeyRulesTest {
    final KTagFactory factory = new KTagFactory();

    /**
     * Runs every message already due on the main looper. Views changed through the Handler only
     * show the change after this call.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void progressRangesPickLockingTransferOrStop() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setContentView(R.layout.activity_key);
        ViewController view = new ViewController(activity, new Handler(Looper.getMainLooper()));
        view.viewReady(activity);
        ProgressBar bar = activity.findViewById(R.id.progressBar);

        // The number chooses the bar's job by range. Low values are locking progress, 101 to 128
        // stop, and higher values are transfer progress shifted down by 128. Traced: 1 hides the
        // bar, 40 shows 40, 120 hides it, 178 shows 178 - 128 = 50, and 228 (100 after the shift)
        // hides it again.
        view.updateProgressBar(1);
        idle();
        assertEquals("1 stops", View.GONE, bar.getVisibility());
        view.updateProgressBar(40);
        idle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        view.updateProgressBar(120);
        idle();
        assertEquals("101 to 128 stop", View.GONE, bar.getVisibility());
        view.updateProgressBar(178);
        idle();
        assertEquals("transfer progress is shifted by 128", 50, bar.getProgress());
        assertEquals(View.VISIBLE, bar.getVisibility());
        view.updateProgressBar(228);
        idle();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void modeBitsAreManualThenDynamic() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setContentView(R.layout.activity_key);
        ViewController view = new ViewController(activity, new Handler(Looper.getMainLooper()));
        // The mode is a bit field: 2 sets only the dynamic flag and 1 sets only the manual flag.
        // The NVM_key flags change at once, before idle(), while the manual icon's visibility
        // changes only after the looper runs.
        view.updateMode(2);
        assertFalse(NVM_key.getInstance().isKey_Mode_Manual());
        assertTrue(NVM_key.getInstance().isKey_Mode_Dynamic());
        view.updateMode(1);
        idle();
        assertTrue(NVM_key.getInstance().isKey_Mode_Manual());
        assertFalse(NVM_key.getInstance().isKey_Mode_Dynamic());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.key_imageView_manualMode).getVisibility());
        view.updateMode(0);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.key_imageView_manualMode).getVisibility());
        // The first byte is the low one: {5, 3} reads as 3 * 256 + 5 = 0x0305.
        assertEquals("count low byte, mode high byte", 0x0305, Utilities.fromByteArray(new byte[] {5, 3}));
    }

    /**
     * Builds one MSG_TRANS message. The latitude is scaled by Utilities.scalePosition and masked
     * with 0xFFFFFFFFL, so a negative value such as -33.5 goes into the tag as an unsigned 32-bit
     * long.
     */
    KMsg transaction(String desc, long start) {
        KMsg trans = new KMsg(GLAM.GLAM_MsgID.MSG_TRANS.ordinal());
        trans.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_DESC.ordinal(), desc));
        trans.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_LAT.ordinal(), Utilities.scalePosition(-33.5) & 0xFFFFFFFFL));
        trans.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_START.ordinal(), start));
        return trans;
    }

    @Test
    public void kmsgControllerStoresSetAndCollectsTransactions() {
        List<Message> ui = new ArrayList<>();
        // Every report from the controller goes to a Handler that records it in ui, and carries 3,
        // the id given here, in arg1.
        KMsgController controller = new KMsgController(Host.recorder(ui), 3);
        Handler in = controller.getHandler();

        // One SET message carries four settings. Manual value 3 sets both the manual and the
        // dynamic mode bits, the integer port is stored as the text "8080", and TRANS_CNT
        // announces that 2 transactions will follow.
        KMsg set = new KMsg(GLAM.GLAM_MsgID.MSG_SET.ordinal());
        set.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_KEY_BOX.ordinal(), "BOX 9"));
        set.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_KEY_MANUAL.ordinal(), (short) 3));
        set.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_JSON_PORT.ordinal(), 8080));
        set.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_TRANS_CNT.ordinal(), 2L));
        // Input reaches the controller as encoded bytes in the obj of a handler message.
        in.sendMessage(in.obtainMessage(0, Utilities.kMsgToBytes(set)));
        idle();
        assertEquals("BOX 9", NVM_key.getInstance().getKey_Box());
        assertTrue(NVM_key.getInstance().isKey_Mode_Manual() && NVM_key.getInstance().isKey_Mode_Dynamic());
        assertEquals("8080", NVM_key.getInstance().getJSON_Port());
        // The whole SET message produces exactly one KMSG_NVM_UPDATE report.
        assertEquals(1, ui.size());
        assertEquals(3, ui.get(0).arg1);
        assertEquals(KMsgController.KMSG_NVM_UPDATE, ui.get(0).arg2);

        // NVM_key is a singleton, so the list is emptied first; the counts below then depend only
        // on this test.
        NVM_key.getInstance().getTransactionList().clear();
        in.sendMessage(in.obtainMessage(0, Utilities.kMsgToBytes(transaction("Gate", 1700000000L))));
        idle();
        // Only one of the two announced transactions has arrived, so there is no transactions
        // notice yet.
        assertFalse(ui.stream().anyMatch(m -> m.arg2 == KMsgController.KMSG_TRANSACTIONS_UPDATE));
        in.sendMessage(in.obtainMessage(0, Utilities.kMsgToBytes(transaction("Door", 0))));
        idle();
        // The second transaction brings the total to the announced count of 2, and that triggers
        // exactly one notice.
        assertEquals("one notice when all announced transactions are in", 1,
                ui.stream().filter(m -> m.arg2 == KMsgController.KMSG_TRANSACTIONS_UPDATE).count());
        TransactionClass gate = NVM_key.getInstance().getTransactionList().get(0);
        assertEquals("Gate", gate.getLock_Desc());
        assertEquals(1700000000L, gate.getTrans_Start());
        // The latitude survives scalePosition and scalePositionBack to within 1e-6.
        assertEquals(-33.5, Utilities.scalePositionBack(gate.getLock_Lat()), 1e-6);

        // An MSG_EVT message adds nothing, so the list stays at the two transactions stored above.
        in.sendMessage(in.obtainMessage(0, Utilities.kMsgToBytes(new KMsg(GLAM.GLAM_MsgID.MSG_EVT.ordinal()))));
        idle();
        assertEquals("other messages are ignored", 2, NVM_key.getInstance().getTransactionList().size());
    }

    /**
     * Each part of the profile can be left out: pass null for the description or the index, or
     * false to omit the TAG_KEY_BAR flag. The index is unboxed and then narrowed to short for its
     * tag.
     */
    KMsg profile(String desc, Integer index, boolean active) {
        KMsg msg = new KMsg(GLAM.GLAM_MsgID.MSG_SET.ordinal());
        if (index != null)
            msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_KEY_INDICATE.ordinal(), (short) (int) index));
        if (desc != null)
            msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_LOCK_DESC.ordinal(), desc));
        if (active)
            msg.addTag(factory.createKTag(GLAM.GLAM_TagID.TAG_KEY_BAR.ordinal(), (short) 1));
        return msg;
    }

    @Test
    public void profilesNeedADescriptionAndAnIndex() {
        // A profile parses only when it has both a description and an index. TAG_KEY_BAR set to 1
        // makes it active, and leaving the tag out makes it inactive.
        ProfileClass active = ProfileClass.parseProfile(Utilities.kMsgToBytes(profile("Site", 2, true)));
        assertEquals("Site", active._alias);
        assertEquals(2, active._index);
        assertTrue(active._active);
        assertFalse(ProfileClass.parseProfile(Utilities.kMsgToBytes(profile("Home", 0, false)))._active);
        // A missing description, a missing index, and bytes {99, 0} that do not decode as a
        // profile all return null.
        assertNull(ProfileClass.parseProfile(Utilities.kMsgToBytes(profile(null, 1, true))));
        assertNull(ProfileClass.parseProfile(Utilities.kMsgToBytes(profile("Depot", null, true))));
        assertNull(ProfileClass.parseProfile(new byte[] {99, 0}));
    }

    @Test
    public void keySoftwareIsComparedPartByPart() {
        // checkKey_SW(major, minor, patch) is true when the stored version is at or above the one
        // given, and it compares each part as a number, not as text. So "10.10.3" and "11.0.0"
        // pass 10.10.0, "9.99.99" fails 10.10.1, and "10.10.0" passes 10.10.0 but fails 10.10.1.
        NVM_key key = NVM_key.getInstance();
        for (String newer : new String[] {"10.10.0", "10.10.3", "10.11.0", "11.0.0"}) {
            key.setKey_SW(newer);
            assertTrue(newer, key.checkKey_SW(10, 10, 0));
        }
        for (String older : new String[] {"10.9.9", "9.99.99", "10.10.0"}) {
            key.setKey_SW(older);
            assertFalse(older, key.checkKey_SW(10, 10, 1));
        }
    }

    @Test
    public void tagRepliesAreCheckedForLengthAndCrc() {
        // BLE_LockService listens to the button characteristic. Whatever it accepts goes to the
        // registered Handler with 7 in arg1.
        BLE_characteristic button = new BLE_characteristic(GattAttributes.UUID_LOCK_BUTTON);
        BLE_LockService lock = new BLE_LockService(button);
        List<Message> ui = new ArrayList<>();
        lock.registerUIHandler(Host.recorder(ui), 7);

        // GlamKey.withCrc appends a checksum. A 3-byte tag with a valid checksum is reported with
        // arg2 1, padded with zeros to 5 bytes.
        button.received(GlamKey.withCrc(new byte[] {0x12, 0x34, 0x56}));
        idle();
        assertEquals(1, ui.size());
        assertEquals(7, ui.get(0).arg1);
        assertEquals("a tag", 1, ui.get(0).arg2);
        assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0, 0}, (byte[]) ui.get(0).obj);

        // Five zero bytes with a valid checksum count as a reply with no tag (arg2 0).
        button.received(GlamKey.withCrc(new byte[5]));
        idle();
        assertEquals("no tag", 0, ui.get(1).arg2);

        // Three frames are dropped without any report: one bit flipped after the checksum was
        // added, 6 data bytes, and a single byte. That leaves ui at the two earlier reports.
        byte[] corrupt = GlamKey.withCrc(new byte[] {0x12, 0x34, 0x56});
        corrupt[1] ^= 1;
        button.received(corrupt);
        button.received(GlamKey.withCrc(new byte[6]));
        button.received(new byte[] {1});
        idle();
        assertEquals("bad CRC and bad lengths are dropped", 2, ui.size());
        // Ties ccitt_crc16 over a one-byte frame of length 3 to a fixed value, so any change to
        // the checksum routine fails here.
        assertEquals(61624, new com.elranix.glamble.Utils.Crc().ccitt_crc16(GlamKey.withCrc((byte) 9), 3));
    }
}
