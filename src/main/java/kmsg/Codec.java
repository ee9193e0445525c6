/*
 * Converts tag values between the numeric, text and byte forms a tag dictionary calls for, and
 * builds typed tags from raw values. Each getTag overload asks dictTagType for the id's type,
 * converts the given value to that type, and builds the tag through the static factory shared by
 * every Codec. The getString, getUInt8, getUInt16, getUInt32, getFloat and getBytes accessors
 * convert back the other way, choosing by the tag's own type rather than the dictionary. Byte
 * forms are big-endian. Integer readers take the trailing bytes, so the wider arrays from getBytes
 * decode to the same value, while float readers take the first four bytes.
 */
package kmsg;

import com.elranix.kmsg.kourier.KourierDictDef;
import com.elranix.kmsg.kourier.KourierTagDef;

import java.util.List;

public  class Codec {

    /**
     * Each Codec resolves tag types in the dictionary it was built with.
     */
    KourierDictDef dict;

    /**
     * One factory is shared by all Codec instances; the Java type of the value argument picks
     * which createKTag overload runs.
     */
    static KTagFactory factory = new KTagFactory();

    /**
     * The dictionary is stored as given and not checked here; a null one fails at the first
     * dictTagType call.
     */
    public Codec(KourierDictDef dict) {
        this.dict = dict;
    }

    /**
     * The getTag() method has many overloads. Each one builds the appropriate
     * KTag subclass depending on the KTagType contained within the dictionary
     * and the variable type passed.
     */
    public KTag getTag(short id) {
        // Unknown ids come back as KT_NULL, so they yield a valueless tag rather than an error.
        KTag.KTagType type = dictTagType(id);
        KTag t = null;

        // If the type matches none of these cases, t stays null and null is returned.
        switch (type) {
            case KT_STRING:
                // Fills each type with a fixed default: an empty string, -1 in the width of each
                // integer type, NaN for floats and a null array. The literal's Java type (-1L, -1,
                // (short) -1) selects the matching factory overload.
                t = factory.createKTag(id, "");
                break;
            case KT_NULL:
                t = factory.createKTag(id);
                break;
            case KT_UINT32:
                t = factory.createKTag(id, -1L);
                break;
            case KT_UINT16:
                t = factory.createKTag(id, -1);
                break;
            case KT_UINT8:
                t = factory.createKTag(id, (short) -1);
                break;
            case KT_FLOAT:
                t = factory.createKTag(id, Float.NaN);
                break;
            case KT_BYTES:
                t = factory.createKTag(id, (byte[]) null);
                break;
        }
        return t;
    }

    /**
     * Parses or encodes the text into the dictionary type of the id, so the same string can become
     * a number, a float or raw bytes.
     */
    public KTag getTag(short id, String value) {
        KTag.KTagType type = dictTagType(id);
        KTag t = null;

        switch (type) {
            case KT_STRING:
                t = factory.createKTag(id, value);
                break;
            // The value is ignored for a KT_NULL id.
            case KT_NULL:
                t = factory.createKTag(id);
                break;
            case KT_UINT32:
                // Throws NumberFormatException on empty or non-numeric text. There is no range
                // check, so "-5" is stored as -5.
                long ival = Long.parseLong(value);
                t = factory.createKTag(id, ival);
                break;
            case KT_UINT16:
                int ival16 = Integer.parseInt(value);
                t = factory.createKTag(id, ival16);
                break;
            case KT_UINT8:
                // parseShort accepts anything up to 32767, so "300" becomes 300 even in a KT_UINT8
                // tag.
                short v = Short.parseShort(value);
                t = factory.createKTag(id, v);
                break;
            case KT_FLOAT:
                float vf = Float.parseFloat(value);
                t = factory.createKTag(id, vf);
                break;
            case KT_BYTES:
                // Encodes with the platform default charset, as the KT_BYTES case of getString
                // decodes it.
                byte[] vb = value.getBytes();
                t = factory.createKTag(id, vb);
                break;
        }

        return t;
    }

    /**
     * Widens, narrows or encodes the short value into the dictionary type of the id.
     */
    public KTag getTag(short id, short value) {
        KTag.KTagType type = dictTagType(id);
        KTag t = null;

        switch (type) {
            case KT_STRING:
                String s = Short.toString(value);
                t = factory.createKTag(id, s);
                break;
            case KT_NULL:
                t = factory.createKTag(id);
                break;
            case KT_UINT32:
                // Widening keeps the sign, so a value of -1 becomes -1L.
                t = factory.createKTag(id, (long) value);
                break;
            case KT_UINT16:
                t = factory.createKTag(id, (int) value);
                break;
            case KT_UINT8:
                t = factory.createKTag(id, value);
                break;
            case KT_FLOAT:
                t = factory.createKTag(id, (float) value);
                break;
            case KT_BYTES:
                // Two bytes, most significant first; for example, 0x1234 gives {0x12, 0x34}.
                byte[] val = new byte[2];
                val[0] = (byte) ((value >> 8) & 0xff);
                val[1] = (byte) (value & 0xff);
                t = factory.createKTag(id, val);
                break;
        }

        return t;
    }

    /**
     * Same conversions as the short overload, with a four-byte encoding for KT_BYTES.
     */
    public KTag getTag(short id, int value) {
        KTag.KTagType type = dictTagType(id);
        KTag t = null;

        switch (type) {
            case KT_STRING:
                String s = Integer.toString(value);
                t = factory.createKTag(id, s);
                break;
            case KT_NULL:
                t = factory.createKTag(id);
                break;
            case KT_UINT32:
                t = factory.createKTag(id, (long) value);
                break;
            case KT_UINT16:
                t = factory.createKTag(id, value);
                break;
            case KT_UINT8:
                // The cast keeps only the low 16 bits, for example 70000 (0x11170) becomes 4464
                // (0x1170).
                t = factory.createKTag(id, (short) value);
                break;
            case KT_FLOAT:
                t = factory.createKTag(id, (float) value);
                break;
            case KT_BYTES:
                // Four bytes, most significant first; for example, 258 gives {0, 0, 1, 2}.
                byte[] val = new byte[4];
                val[0] = (byte) ((value >> 24) & 0xff);
                val[1] = (byte) ((value >> 16) & 0xff);
                val[2] = (byte) ((value >> 8) & 0xff);
                val[3] = (byte) (value & 0xff);
                t = factory.createKTag(id, val);
                break;
        }

        return t;
    }

    /**
     * Same conversions, with an eight-byte encoding for KT_BYTES.
     */
    public KTag getTag(short id, long value) {
        KTag.KTagType type = dictTagType(id);
        KTag t = null;

        switch (type) {
            case KT_STRING:
                String s = Long.toString(value);
                t = factory.createKTag(id, s);
                break;
            case KT_NULL:
                t = factory.createKTag(id);
                break;
            case KT_UINT32:
                t = factory.createKTag(id, value);
                break;
            case KT_UINT16:
                // The cast keeps only the low 32 bits of the long.
                t = factory.createKTag(id, (int) value);
                break;
            case KT_UINT8:
                t = factory.createKTag(id, (short) value);
                break;
            case KT_FLOAT:
                t = factory.createKTag(id, (float) value);
                break;
            case KT_BYTES:
                // Eight bytes, most significant first; a KT_UINT32 read of this array through
                // getTag(byte[]) uses only the last four.
                byte[] val = new byte[8];
                val[0] = (byte) ((value >> 56) & 0xff);
                val[1] = (byte) ((value >> 48) & 0xff);
                val[2] = (byte) ((value >> 40) & 0xff);
                val[3] = (byte) ((value >> 32) & 0xff);
                val[4] = (byte) ((value >> 24) & 0xff);
                val[5] = (byte) ((value >> 16) & 0xff);
                val[6] = (byte) ((value >> 8) & 0xff);
                val[7] = (byte) (value & 0xff);
                t = factory.createKTag(id, val);
                break;
        }

        return t;
    }

    /**
     * Converts a float to the dictionary type of the id.
     */
    public KTag getTag(short id, float value) {
        KTag.KTagType type = dictTagType(id);
        KTag t = null;

        switch (type) {
            case KT_STRING:
                String s = Float.toString(value);
                t = factory.createKTag(id, s);
                break;
            case KT_NULL:
                t = factory.createKTag(id);
                break;
            case KT_UINT32:
                // Float-to-integer casts truncate toward zero, so 2.9f gives 2, and NaN gives 0.
                t = factory.createKTag(id, (long) value);
                break;
            case KT_UINT16:
                t = factory.createKTag(id, (int) value);
                break;
            case KT_UINT8:
                t = factory.createKTag(id, (short) value);
                break;
            case KT_FLOAT:
                t = factory.createKTag(id, value);
                break;
            case KT_BYTES:
                // Encodes the IEEE 754 bits in four big-endian bytes, as getFloat and the
                // KT_FLOAT case of getTag(byte[]) read them, e.g. 1.0f gives {0x3F, 0x80, 0, 0}.
                byte[] val = new byte[4];
                int v = Float.floatToIntBits(value);
                val[0] = (byte) ((v >> 24) & 0xff);
                val[1] = (byte) ((v >> 16) & 0xff);
                val[2] = (byte) ((v >> 8) & 0xff);
                val[3] = (byte) (v & 0xff);
                t = factory.createKTag(id, val);
                break;
        }

        return t;
    }

    /**
     * Decodes a byte array into the dictionary type of the id. The integer cases read from the end
     * of the array and the float case reads from the start.
     */
    public KTag getTag(short id, byte[] value) {
        KTag.KTagType type = dictTagType(id);
        KTag t = null;

        switch (type) {
            case KT_STRING:
                // Decodes the bytes as text, the reverse of getBytes for a string tag.
                String s = new String(value);
                t = factory.createKTag(id, s);
                break;
            case KT_NULL:
                t = factory.createKTag(id);
                break;
            case KT_UINT32:
                // Reads the last four bytes, big-endian, and needs at least four, e.g. {0, 0, 1,
                // 0} gives 256, as do the eight bytes getBytes gives for 256. A null array throws.
                int n4 = value.length - 4;
                long ui4 =
                        ((value[n4] & 0xffL) << 24) |
                                ((value[n4 + 1] & 0xffL) << 16) |
                                ((value[n4 + 2] & 0xffL) << 8) |
                                (value[n4 + 3] & 0xffL);
                t = factory.createKTag(id, ui4);
                break;
            case KT_UINT16:
                // The last two bytes, big-endian.
                int ui2 =
                        ((value[value.length - 2] & 0xff) << 8) |
                                (value[value.length - 1] & 0xff);
                t = factory.createKTag(id, ui2);
                break;
            case KT_UINT8:
                // The last byte, unsigned (0xFF gives 255).
                short ui1 = (short) (value[value.length - 1] & 0xff);
                t = factory.createKTag(id, ui1);
                break;
            case KT_FLOAT:
                // Uses the first four bytes and ignores any bytes after them. The array needs at
                // least four bytes, or an ArrayIndexOutOfBoundsException is thrown.
                long bits =
                        ((value[0] & 0xffL) << 24) |
                                ((value[1] & 0xffL) << 16) |
                                ((value[2] & 0xffL) << 8) |
                                (value[3] & 0xffL);
                float f = Float.intBitsToFloat((int) bits);
                t = factory.createKTag(id, f);
                break;
            case KT_BYTES:
                // The caller's array itself is passed to the factory.
                t = factory.createKTag(id, value);
                break;
        }

        return t;
    }

    /**
     * Each int-id overload keeps only the low 16 bits of the id, so 40000 is looked up as -25536.
     */
    public KTag getTag(int id) {
        return getTag((short) id);
    }

    public KTag getTag(int id, String s) {
        return getTag((short) id, s);
    }

    public KTag getTag(int id, short value) {
        return getTag((short) id, value);
    }

    public KTag getTag(int id, int value) {
        return getTag((short) id, value);
    }

    public KTag getTag(int id, long value) {
        return getTag((short) id, value);
    }

    public KTag getTag(int id, float value) {
        return getTag((short) id, value);
    }

    public KTag getTag(int id, byte[] value) {
        return getTag((short) id, value);
    }


    /**
     * The following get value methods retrieve the value within a tag.
     */

    public String getString(KTag tag) {
        // Chooses by the tag's own type, and each cast assumes the tag object is the subclass that
        // matches that type. Any other type, such as KT_NULL, gives an empty string.
        KTag.KTagType type = tag.getTagType();

        if (type == KTag.KTagType.KT_STRING) {
            return ((KTagString) tag).getValue();
        } else if (type == KTag.KTagType.KT_UINT8) {
            return Short.toString(((KTagUInt8) tag).getValue());
        } else if (type == KTag.KTagType.KT_UINT16) {
            return Integer.toString(((KTagUInt16) tag).getValue());
        } else if (type == KTag.KTagType.KT_UINT32) {
            return Long.toString(((KTagUInt32) tag).getValue());
        } else if (type == KTag.KTagType.KT_FLOAT) {
            return Float.toString(((KTagFloat) tag).getValue());
        } else if (type == KTag.KTagType.KT_BYTES) {
            // Decodes with the platform default charset.
            return new String(((KTagBytes) tag).getValue());
        } else
            return "";
    }

    /**
     * Narrows other types to a short without a range check. A string outside -32768..32767 throws
     * NumberFormatException, and an empty byte array throws on the index.
     */
    public short getUInt8(KTag tag) {
        KTag.KTagType type = tag.getTagType();

        if (type == KTag.KTagType.KT_STRING) {
            return Short.parseShort(((KTagString) tag).getValue());
        } else if (type == KTag.KTagType.KT_UINT8) {
            return ((KTagUInt8) tag).getValue();
        } else if (type == KTag.KTagType.KT_UINT16) {
            // The cast keeps the low 16 bits, so 65535 becomes -1.
            return (short) ((KTagUInt16) tag).getValue();
        } else if (type == KTag.KTagType.KT_UINT32) {
            return (short) ((KTagUInt32) tag).getValue();
        } else if (type == KTag.KTagType.KT_FLOAT) {
            // Truncates toward zero; NaN gives 0.
            return (short) ((KTagFloat) tag).getValue();
        } else if (type == KTag.KTagType.KT_BYTES) {
            byte[] val = ((KTagBytes) tag).getValue();
            // The last byte, unsigned, as when building a KT_UINT8 tag.
            return (short) (val[val.length - 1] & 0xff);
        } else
            return 0;
    }

    /**
     * A UINT8 value widens unchanged. A string that is not a valid int throws
     * NumberFormatException.
     */
    public int getUInt16(KTag tag) {
        KTag.KTagType type = tag.getTagType();

        if (type == KTag.KTagType.KT_STRING) {
            return Integer.parseInt(((KTagString) tag).getValue());
        } else if (type == KTag.KTagType.KT_UINT8) {
            return ((KTagUInt8) tag).getValue();
        } else if (type == KTag.KTagType.KT_UINT16) {
            return ((KTagUInt16) tag).getValue();
        } else if (type == KTag.KTagType.KT_UINT32) {
            // Keeps the low 32 bits, so 4294967295 becomes -1.
            return (int) ((KTagUInt32) tag).getValue();
        } else if (type == KTag.KTagType.KT_FLOAT) {
            return (int) ((KTagFloat) tag).getValue();
        } else if (type == KTag.KTagType.KT_BYTES) {
            byte[] v = ((KTagBytes) tag).getValue();
            // Needs at least two bytes and reads the last two big-endian.
            return ((v[v.length - 2] & 0xff) << 8) | (v[v.length - 1] & 0xff);
        } else
            return 0;
    }

    /**
     * UINT8 and UINT16 values widen exactly, and a float truncates toward zero. A byte array
     * shorter than four throws on the index.
     */
    public long getUInt32(KTag tag) {
        KTag.KTagType type = tag.getTagType();

        if (type == KTag.KTagType.KT_STRING) {
            return Long.parseLong(((KTagString) tag).getValue());
        } else if (type == KTag.KTagType.KT_UINT8) {
            return ((KTagUInt8) tag).getValue();
        } else if (type == KTag.KTagType.KT_UINT16) {
            return ((KTagUInt16) tag).getValue();
        } else if (type == KTag.KTagType.KT_UINT32) {
            return ((KTagUInt32) tag).getValue();
        } else if (type == KTag.KTagType.KT_FLOAT) {
            return (long) ((KTagFloat) tag).getValue();
        } else if (type == KTag.KTagType.KT_BYTES) {
            byte[] v = ((KTagBytes) tag).getValue();
            // Reads the last four bytes, so the eight-byte form from getBytes for KT_UINT32
            // decodes to its value.
            int n4 = v.length - 4;
            return ((v[n4] & 0xffL) << 24) |
                    ((v[n4 + 1] & 0xffL) << 16) |
                    ((v[n4 + 2] & 0xffL) << 8) |
                    (v[n4 + 3] & 0xffL);
        } else
            return 0;
    }

    /**
     * Integer values widen to float and can round once they pass 2^24: 16777217 comes back as
     * 16777216.
     */
    public float getFloat(KTag tag) {
        KTag.KTagType type = tag.getTagType();

        if (type == KTag.KTagType.KT_STRING) {
            return Float.parseFloat(((KTagString) tag).getValue());
        } else if (type == KTag.KTagType.KT_UINT8) {
            return ((KTagUInt8) tag).getValue();
        } else if (type == KTag.KTagType.KT_UINT16) {
            return ((KTagUInt16) tag).getValue();
        } else if (type == KTag.KTagType.KT_UINT32) {
            return ((KTagUInt32) tag).getValue();
        } else if (type == KTag.KTagType.KT_FLOAT) {
            return ((KTagFloat) tag).getValue();
        } else if (type == KTag.KTagType.KT_BYTES) {
            byte[] v = ((KTagBytes) tag).getValue();
            // Reads the first four bytes, matching the KT_FLOAT case of getTag(byte[]); fewer than
            // four throws.
            long bits =
                    ((v[0] & 0xffL) << 24) |
                            ((v[1] & 0xffL) << 16) |
                            ((v[2] & 0xffL) << 8) |
                            (v[3] & 0xffL);
            return Float.intBitsToFloat((int) bits);
        } else
            return 0;
    }

    /**
     * Widths grow with the type: KT_UINT8 gives 2 bytes, KT_UINT16 gives 4 and KT_UINT32 gives 8,
     * all big-endian; KT_FLOAT gives its 4 IEEE 754 bytes. KT_NULL gives an empty array.
     */
    public byte[] getBytes(KTag tag) {
        KTag.KTagType type = tag.getTagType();
        // Starts empty, so a KT_NULL tag or a type no branch matches returns a zero-length array.
        byte[] result = new byte[0];

        if (type == KTag.KTagType.KT_STRING) {
            // Encodes with the platform default charset, the reverse of the KT_STRING case of
            // getTag(byte[]).
            result = ((KTagString) tag).getValue().getBytes();
        } else if (type == KTag.KTagType.KT_UINT8) {
            // The high byte comes from the short's upper bits, so 200 gives {0x00, 0xC8} and -1
            // gives {0xFF, 0xFF}. getTag(byte[]) for KT_UINT8 reads only the last byte.
            short v = ((KTagUInt8) tag).getValue();
            byte hi = (byte) ((v >> 8) & 0xff);
            byte lo = (byte) (v & 0xff);
            result = new byte[2];
            result[0] = hi;
            result[1] = lo;
        } else if (type == KTag.KTagType.KT_UINT16) {
            // For example, 0x1234 gives {0, 0, 0x12, 0x34}, and getTag(byte[]) for KT_UINT16 reads
            // back only the last two.
            int v = ((KTagUInt16) tag).getValue();
            byte hi = (byte) ((v >> 24) & 0xff);
            byte hilo = (byte) ((v >> 16) & 0xff);
            byte lohi = (byte) ((v >> 8) & 0xff);
            byte lo = (byte) (v & 0xff);
            result = new byte[4];
            result[0] = hi;
            result[1] = hilo;
            result[2] = lohi;
            result[3] = lo;
        } else if (type == KTag.KTagType.KT_UINT32) {
            // For example, 256 gives {0, 0, 0, 0, 0, 0, 1, 0}, which both KT_UINT32 readers decode
            // from the last four bytes.
            long v = ((KTagUInt32) tag).getValue();
            byte hi = (byte) ((v >> 56) & 0xff);
            byte b48 = (byte) ((v >> 48) & 0xff);
            byte b40 = (byte) ((v >> 40) & 0xff);
            byte b32 = (byte) ((v >> 32) & 0xff);
            byte b24 = (byte) ((v >> 24) & 0xff);
            byte b16 = (byte) ((v >> 16) & 0xff);
            byte b8 = (byte) ((v >> 8) & 0xff);
            byte lo = (byte) (v & 0xff);
            result = new byte[8];
            result[0] = hi;
            result[1] = b48;
            result[2] = b40;
            result[3] = b32;
            result[4] = b24;
            result[5] = b16;
            result[6] = b8;
            result[7] = lo;
        } else if (type == KTag.KTagType.KT_FLOAT) {
            // The IEEE 754 bits in four big-endian bytes, the form getFloat reads back.
            int v = Float.floatToIntBits(((KTagFloat) tag).getValue());
            byte hi = (byte) ((v >> 24) & 0xff);
            byte hilo = (byte) ((v >> 16) & 0xff);
            byte lohi = (byte) ((v >> 8) & 0xff);
            byte lo = (byte) (v & 0xff);
            result = new byte[4];
            result[0] = hi;
            result[1] = hilo;
            result[2] = lohi;
            result[3] = lo;
        } else if (type == KTag.KTagType.KT_BYTES)
            return ((KTagBytes) tag).getValue();

        return result;
    }

    /**
     * Search the dictionary for the given tag id, and return the tag type.
     */
    KTag.KTagType dictTagType(short id) {
        // Stays KT_NULL when no definition has this id.
        KTag.KTagType type = KTag.KTagType.KT_NULL;

        // The loop trusts getTagCount to be no larger than the list size. With duplicate ids, the
        // first definition wins because of the break.
        int tagCount = dict.getTagCount();
        List<KourierTagDef> l = dict.getTagDefinitions();

        for (int i = 0; i < tagCount; i++) {
            if (l.get(i).getTagId() == id) {
                type = l.get(i).getTagType();
                break;
            }
        }
        // Runs on every lookup, so each getTag call writes one line to standard output.
        System.out.println("Tag type found in dictionary: " + type);
        return type;
    }

    /**
     * Keeps only the low 16 bits of the id before searching.
     */
    KTag.KTagType dictTagType(int id) {
        return dictTagType((short) id);
    }

}
