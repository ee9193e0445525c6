/*
 * Grows a byte sequence stored as a list of Short, each entry holding a signed byte value from
 * -128 to 127, and reads numbers back from its start. Constructors encode values big-endian at
 * fixed widths, and the getData readers undo those layouts by masking each entry with 0xff.
 * current_pos counts the entries added through constructors and Add(Buffer), and Set writes at
 * that position.
 */
package kmsg;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class Buffer {
	public List<Short> Bytes = new ArrayList<>();
	int current_pos = 0;
	public Buffer() {
		Bytes = new ArrayList<Short>(); current_pos = 0;
	}
	/**
	 * Keeps only the low 16 bits as two entries: 0x12345 becomes 0x23, 0x45.
	 */
	public Buffer(int i) {
		Bytes = new ArrayList<Short>(); current_pos = 0;
		byte [] byteArray = ByteBuffer.allocate(4).putInt(i&0xffff).array();
		for(int x=2; x<4; x++){ this.Bytes.add((short) byteArray[x]); current_pos++; }
	}
	/**
	 * Keeps the low 32 bits as four big-endian entries, the layout getDataUint32 reads back.
	 */
	public Buffer(long i) {
		Bytes = new ArrayList<Short>(); current_pos = 0;
		byte [] byteArray = ByteBuffer.allocate(8).putLong(i&0xffffffffL).array();
		for(int x=4; x<8; x++){ this.Bytes.add((short) byteArray[x]); current_pos++; }
	}
	/**
	 * Writes the four IEEE 754 bytes of f big-endian into an eight-byte buffer, and only those
	 * first four are copied.
	 */
	public Buffer(float f) {
		Bytes = new ArrayList<Short>(); current_pos = 0;
		byte [] byteArray = ByteBuffer.allocate(8).putFloat(f).array();
		for(int x=0; x<4; x++){ this.Bytes.add((short) byteArray[x]); current_pos++; }
	}
    public Buffer(short s) {
        Bytes = new ArrayList<Short>(); current_pos = 0;
        byte [] byteArray = ByteBuffer.allocate(2).putShort((short) (s&0xff)).array();
        for(int x=1; x<2; x++){ this.Bytes.add((short) byteArray[x]); current_pos++; }
    }
    public Buffer(byte[] b) {
        Bytes = new ArrayList<Short>(); current_pos = 0;
        for(int x=0; x<b.length; x++){ this.Bytes.add((short) b[x]); current_pos++; }
    }
    /**
     * Encodes with the platform default charset, which getDataStr also uses to decode.
     */
    public Buffer(String s) {
        Bytes = new ArrayList<Short>(); current_pos = 0;
        byte[] byteArray = s.getBytes();
        for(int x=0; x< byteArray.length; x++){ this.Bytes.add((short) byteArray[x]); current_pos++; }
    }
    public Buffer(Buffer buffer) {
        Bytes = new ArrayList<Short>(); current_pos = 0;
        for(int x=0; x< buffer.Length(); x++){ this.Bytes.add(buffer.Get(x)); current_pos++; }
    }

    public String getDataStr() {
        byte[] b = new byte[Bytes.size()];
        for(int i=0; i< Bytes.size(); i++) {
            b[i] = (byte)Bytes.get(i).shortValue();
        }
        return new String(b);
    }

    public Long getDataUint32() {
		return (((long)Bytes.get(0).shortValue() & 0xff)<<24)|
		       (((long)Bytes.get(1).shortValue() & 0xff)<<16)|
		       (((long)Bytes.get(2).shortValue() & 0xff)<<8)|
		       Bytes.get(3).shortValue() & 0xff;
	}
	public float getDataFloat(){
	    return Float.intBitsToFloat(((((int)Bytes.get(0).shortValue() & 0xff)<<24)|
                (((int)Bytes.get(1).shortValue() & 0xff)<<16)|
                (((int)Bytes.get(2).shortValue() & 0xff)<<8)|
                Bytes.get(3).shortValue() & 0xff));
    }

    /**
     * Reads entries 0 and 1 big-endian; masking turns a stored -1 back into 255, so {0x12, 0x34}
     * gives 4660. Fewer than two entries throw IndexOutOfBoundsException.
     */
    public int getDataUint16(){
		return ((Bytes.get(0).shortValue() & 0xff)<<8)|
		       Bytes.get(1).shortValue() & 0xff;
	}
	public short getDataUint8(){ return (short)(Bytes.get(0).shortValue() & 0xff); }
	
	/**
	 * Appends without advancing current_pos, unlike Add(Buffer).
	 */
	public void Add(short s){ this.Bytes.add(s); }
	void Add(int i){ Add((short) i); }
	public void Add(Buffer buffer){
		for(int i=0; i<buffer.Length(); i++) {
			this.Bytes.add(buffer.Get(i));
			current_pos++;
		}
	}
	public short Get(int i){ return this.Bytes.get(i); }
	/**
	 * Overwrites the entry at current_pos, which must be below Length().
	 */
	public void Set(short s){ this.Bytes.set(current_pos,s); }
	public void Remove(int i){ this.Bytes.remove(i); }
	public int Length(){ return this.Bytes.size(); }
}
