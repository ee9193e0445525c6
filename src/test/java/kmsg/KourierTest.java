/*
 * Exercises the Kourier message library against the RSM_Mock and GLAM_Mock dictionaries. A KMsg
 * built with KTagFactory goes through Kourier's send queue into bytes and back, and then
 * KourierMessage uses the dictionary to split it into top-level tags and objects. The other tests
 * cover the error objects each call returns, splitting a message into segments and joining them
 * again, and Codec's conversion of values to the type the dictionary gives each tag.
 */
package kmsg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The Kourier message library: round trip, errors, segments and Codec conversions. */
public class KourierTest {
    final RSM_Mock rsm = new RSM_Mock();
    final KTagFactory factory = new KTagFactory();

    /**
     * This is the same four-tag message for every test: a device id, an object tag created with no
     * value, and two tags that parsing places inside that object.
     */
    KMsg netConfig() {
        KMsg msg = new KMsg(RSM_Mock.RSM_MsgID.MSG_SET.ordinal());
        msg.addTag(factory.createKTag(RSM_Mock.RSM_TagID.TAG_DEV_ID.ordinal(), 3864320L));
        msg.addTag(factory.createKTag(RSM_Mock.RSM_TagID.TAG_NET_IF_CFG.ordinal()));
        msg.addTag(factory.createKTag(RSM_Mock.RSM_TagID.TAG_NET_IF_NAME.ordinal(), "usb0"));
        msg.addTag(factory.createKTag(RSM_Mock.RSM_TagID.TAG_NET_IF_ADDR_METHOD.ordinal(), (short) 2));
        return msg;
    }

    @Test
    public void roundTripSplitsTagsFromObjects() {
        Kourier sender = new Kourier(rsm.DictDef);
        KMsg msg = netConfig();
        // getMsgBytes gives the exact encoded size, so the wire buffer is made exactly that long.
        int size = msg.getMsgBytes();
        // A null return means no errors. sendMessage only queues the message, and bytesOut takes
        // it off the queue.
        assertNull(sender.sendMessage(msg));
        assertTrue(sender.bytesOutReady());
        byte[] wire = new byte[size];
        assertNull(sender.bytesOut(wire, size));
        assertFalse(sender.bytesOutReady());

        Kourier receiver = new Kourier(rsm.DictDef);
        // getMessage returns the parsed message once and null afterwards.
        assertNull(receiver.bytesIn(wire, size));
        KMsg in = receiver.getMessage();
        assertNull(receiver.getMessage());

        KourierMessage parsed = new KourierMessage().parseKMsg(rsm.DictDef, in);
        assertEquals(RSM_Mock.RSM_MsgID.MSG_SET.ordinal(), parsed.getID());
        // One tag, DEV_ID, stays at top level. Name and method become the object's tags, in the
        // order they were added.
        assertEquals(1, parsed.getTagCount());
        assertEquals(3864320L, ((KTagUInt32) parsed.getTags().get(0)).getValue());
        assertEquals(1, parsed.getObjectCount());
        KourierObject cfg = parsed.getObjects().get(0);
        assertEquals(RSM_Mock.RSM_TagID.TAG_NET_IF_CFG.ordinal(), cfg.getID());
        assertEquals("usb0", ((KTagString) cfg.getTags().get(0)).getValue());
        assertEquals(2, ((KTagUInt8) cfg.getTags().get(1)).getValue());
    }

    @Test
    public void errorsCarryTheirCodes() {
        Kourier kourier = new Kourier(rsm.DictDef);

        // Each call returns a KourierErrors, and pullError takes the first error from it. The
        // error's code and mErrorCode hold the same value.
        KourierError e = kourier.sendMessage(null).pullError();
        assertEquals(KourierErrorCode.KOURIER_ERROR_NULL_POINTER, e.getCode());
        assertEquals(KourierErrorCode.KOURIER_ERROR_NULL_POINTER.ordinal(), e.mErrorCode);

        // An unknown message id is caught on send, and the id (42) is kept as a short in the
        // KErrorMsgID.
        KErrorMsgID unknown = (KErrorMsgID) kourier.sendMessage(new KMsg(42)).pullError();
        assertEquals(KourierErrorCode.KOURIER_ERROR_UNKNOWN_MSGID, unknown.getCode());
        assertEquals((short) 42, unknown.getId());

        KMsg msg = netConfig();
        int size = msg.getMsgBytes();
        kourier.sendMessage(msg);
        // A buffer one byte short gives a KErrorBufferSize that reports the length needed. The
        // message stays queued, so it can be sent again with a larger buffer.
        KErrorBufferSize small = (KErrorBufferSize) kourier.bytesOut(new byte[size], size - 1).pullError();
        assertEquals(size, small.getLen());
        assertTrue("the message stays queued", kourier.bytesOutReady());

        // The bytes {42, 0} give one unknown-id error. Once that error is pulled, none are left.
        KourierErrors parse = kourier.bytesIn(new byte[] {42, 0}, 2);
        assertEquals(KourierErrorCode.KOURIER_ERROR_UNKNOWN_MSGID, parse.pullError().getCode());
        assertFalse(parse.hasErrors());

        // parseKMsg on null returns null and leaves the error in getLastErrors.
        KourierMessage none = new KourierMessage();
        assertNull(none.parseKMsg(rsm.DictDef, null));
        assertEquals(KourierErrorCode.KOURIER_ERROR_NULL_POINTER, none.getLastErrors().pullError().getCode());
    }

    @Test
    public void segmentsJoinBackIntoTheMessage() {
        KMsg msg = netConfig();
        // With 12-byte segments the message splits into 4. Each one is written to a Buffer and
        // parsed again, and addSegment joins them back into all 4 tags.
        msg.segmentMessage(12);
        KMsg joined = null;
        int count = 0;
        for (KMsg s = msg.getNextSegment(); s != null; s = msg.getNextSegment(), count++) {
            Buffer b = new Buffer();
            s.getMsg(b);
            KMsg wire = KMsg.parseMsg(b);
            // Only the last segment has the last-segment flag set.
            assertEquals("only the fourth is last", count == 3, wire.isLastSegment());
            if (joined == null)
                joined = wire;
            else
                joined.addSegment(wire);
        }
        assertEquals(4, count);
        assertEquals(4, joined.getTagCount());

        // tags bigger than a segment each get one of their own, with no empty segment before them
        msg = netConfig();
        msg.segmentMessage(2);
        // Counts the segments produced with a segment size of 2.
        for (count = 0; msg.getNextSegment() != null; count++);
        assertEquals(4, count);
        // getTag moves forward one tag per call, so the third call after gotoFirst reads the name
        // tag from the joined message.
        joined.gotoFirst();
        joined.getTag();
        joined.getTag();
        assertEquals("usb0", ((KTagString) joined.getTag()).getValue());
    }

    @Test
    public void codecConvertsToTheDictionaryType() {
        Codec codec = new Codec(rsm.DictDef);
        new Codec(new GLAM_Mock().DictDef); // a Codec on another dictionary leaves this one as it is
        // getTag converts the value it is given to the dictionary's type for that tag: integer 42
        // becomes the string "42", and "3" becomes a UINT8 that reads back as 3.
        KTag name = codec.getTag(RSM_Mock.RSM_TagID.TAG_NET_IF_NAME.ordinal(), 42);
        assertEquals(KTag.KTagType.KT_STRING, name.getTagType());
        assertEquals("42", codec.getString(name));

        KTag method = codec.getTag(RSM_Mock.RSM_TagID.TAG_NET_IF_ADDR_METHOD.ordinal(), "3");
        assertEquals(KTag.KTagType.KT_UINT8, method.getTagType());
        assertEquals(3, codec.getUInt16(method));

        // A long 7 given to a float tag reads back as 7.0, and a float 2.9 given to a UInt32 tag
        // reads back as 2, because the fraction is dropped.
        KTag value = codec.getTag(RSM_Mock.RSM_TagID.TAG_IO_SAMPLED_VALUE.ordinal(), 7L);
        assertEquals(7f, codec.getFloat(value), 0f);

        KTag id = codec.getTag(RSM_Mock.RSM_TagID.TAG_DEV_ID.ordinal(), 2.9f);
        assertEquals(2L, codec.getUInt32(id));

        // An object tag ignores the value it is given and comes out as KT_NULL.
        KTag meta = codec.getTag(RSM_Mock.RSM_TagID.TAG_NET_IF_CFG.ordinal(), "ignored");
        assertEquals(KTag.KTagType.KT_NULL, meta.getTagType());
        // getBytes on a UINT8 tag holding 200 gives two bytes, {0, 200}.
        assertArrayEquals(new byte[] {0, (byte) 200}, codec.getBytes(method = codec.getTag(
                RSM_Mock.RSM_TagID.TAG_NET_IF_ADDR_METHOD.ordinal(), (short) 200)));
    }

    @Test
    public void codecReadsBytesBackAsTheValueTheyHold() {
        Codec codec = new Codec(rsm.DictDef);
        Codec glam = new Codec(new GLAM_Mock().DictDef);
        int bin = GLAM_Mock.GLAM_TagID.TAG_BIN_DATA.ordinal();
        // TAG_BIN_DATA holds raw bytes, so numbers of each width and a float read back unchanged
        // through the matching getter.
        assertEquals(200L, glam.getUInt32(glam.getTag(bin, 200L)));
        assertEquals(300, glam.getUInt16(glam.getTag(bin, 300)));
        assertEquals(200, glam.getUInt8(glam.getTag(bin, (short) 200)));
        // A single byte 255 reads back as 255, not -1.
        assertEquals(255, glam.getUInt8(glam.getTag(bin, new byte[] {(byte) 255})));
        assertEquals(2.5f, glam.getFloat(glam.getTag(bin, 2.5f)), 0f);

        int method = RSM_Mock.RSM_TagID.TAG_NET_IF_ADDR_METHOD.ordinal();
        // Bytes given to a typed tag are read as the value they hold: {255} in a UINT8 tag reads
        // as 255. The output of getBytes round-trips for UInt32, float and string tags.
        assertEquals(255, codec.getUInt8(codec.getTag(method, new byte[] {(byte) 255})));
        int id = RSM_Mock.RSM_TagID.TAG_DEV_ID.ordinal();
        assertEquals(7L, codec.getUInt32(codec.getTag(id, codec.getBytes(codec.getTag(id, 7L)))));
        int value = RSM_Mock.RSM_TagID.TAG_IO_SAMPLED_VALUE.ordinal();
        assertEquals(2.5f, codec.getFloat(codec.getTag(value, codec.getBytes(codec.getTag(value, 2.5f)))), 0f);
        int name = RSM_Mock.RSM_TagID.TAG_NET_IF_NAME.ordinal();
        assertEquals("usb0", codec.getString(codec.getTag(name, "usb0".getBytes())));
    }

    @Test
    public void aBytesTagOverTheLimitWritesWhatItsHeaderSays() {
        // The 1500-byte tag is over KTag.KTAG_DATA_LIMIT. Writing it with 2000 bytes of room still
        // writes only the header plus the limit, and returns that count.
        KTag big = factory.createKTag(GLAM_Mock.GLAM_TagID.TAG_BIN_DATA.ordinal(), new byte[1500]);
        Buffer b = new Buffer();
        assertEquals(KTag.KTAG_META_LEN + KTag.KTAG_DATA_LIMIT, big.getTag(b, 2000));
        assertEquals(KTag.KTAG_META_LEN + KTag.KTAG_DATA_LIMIT, b.Length());
    }
}
