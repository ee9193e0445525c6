/*
 * Builds a KMsg with id 0x38 and six typed tags, prints each tag and the packed message, and sends
 * the packed bytes over UDP to a local port. It rebuilds a KMsg from the reply with parseMsg and
 * prints that message's tags. display_tag packs a single tag into a Buffer and prints its bytes,
 * id, data length, type and value.
 */
package kmsg;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class TestMsg {
	public static void main(String args[]) {
		KMsg msg = new KMsg(0x38);
		Buffer b = new Buffer();
		// The count returned by addTag for a null argument is printed as the starting tag count.
		short tags = msg.addTag(null);
		
		KTagFactory ktf = new KTagFactory();
		System.out.println("Starting with "+ tags + " tags.\n");
		
		// Ids 3 to 8 carry no value, a String, a long, an int, a short and a Buffer with its
		// length; the factory overload follows the argument's Java type.
		msg.addTag(ktf.createKTag(3));
		msg.addTag(ktf.createKTag(4, "Hello!"));
		msg.addTag(ktf.createKTag(5, 320000l));
		msg.addTag(ktf.createKTag(6, 1600));
		msg.addTag(ktf.createKTag(7, (short)80));
		Buffer bb = new Buffer();
		// The bytes tag data is built one char at a time, including the trailing '\0', and
		// bb.Length() gives its length.
		bb.Add('b');bb.Add('y');bb.Add('t');bb.Add('e');bb.Add('s');bb.Add('\0');
		tags = msg.addTag(ktf.createKTag(8, bb, bb.Length()));
		
		System.out.println("Added " + tags + " tags.\n");
		
		// The tag from gotoFirst only guards the loop; getTag is then called until it returns
		// null, and each non-null tag is displayed.
		KTag a = msg.gotoFirst();
		
		while(a != null) {
			a = msg.getTag();
			if (a != null)
				display_tag(a);
		}
		
		System.out.println("Total: " + msg.getTagBytes() + " bytes.");
		
		// getMsg fills b and returns the byte count, which sizes msg2 and bounds the copy loop.
		int len = msg.getMsg(b);
		System.out.println("Message with ID " + msg.getMsgID() + " containing " + msg.getTagCount() + " tags:");
		System.out.print("Packaged:\n\tBytes: " + len + "\n\tContents:");
		
		byte[] msg2 = new byte[len];
		
		for(int i = 0; i < len; i++) {
			System.out.print(" " + String.format("%x", (int) b.Get(i)));
			msg2[i] = (byte) b.Get(i);
		}
		System.out.println("");
		
		DatagramPacket packet = send(msg2);
		if (packet == null) return;
		System.out.print("\tContents:");
		for(int i = 0; i < packet.getLength();i++)
		{
			System.out.print(" " + String.format("%x", packet.getData()[i]));
		}
		System.out.println("");
		// packet is received
 
		
		Buffer buf = new Buffer();
		
		for(int i = 0; i<packet.getLength();i++)
			buf.Add((short)packet.getData()[i]);
		
		KMsg message = KMsg.parseMsg(buf);
		System.out.println("Message ID: " + message.getMsgID() + " Tags: " + message.getTagCount());
		
		KTag tag = message.gotoFirst();
		
		while(tag != null) {
			tag = message.getTag();
			if (tag != null)
				display_tag(tag);
		}
	}
	
	static void display_tag(KTag t)
	{
		Buffer b = new Buffer();
		// The returned length bounds the loop that prints the packed bytes from b.
		int len = t.getTag(b, 1024);
		System.out.println("Tag Info:");
		System.out.println("\tTag ID: " + t.getTagID());
		System.out.println("\tData Length: " + t.getDataLength());
		System.out.print("\tPacket: ");
		for(int i = 0; i < len; i++)
		{
			System.out.print(" " + String.format("%x", (int) b.Get(i)));
		}
		System.out.println("");
		System.out.print("\tType: ");
		// Each case casts to the tag class for its mType to read the value; unlisted types print
		// nothing after "Type:".
		switch(t.mType)
		{
		case KT_NULL:
			System.out.println("KT_NULL");
			System.out.println("\tValue: n/a");
			break;
		case KT_BYTES:
			System.out.println("KT_BYTES");
			byte[] bytes = ((KTagBytes)t).getValue();
			System.out.print("\tValue:");
			for( int i = 0; i < bytes.length;i++){
				System.out.print(String.format("%x", bytes[i]) + " ");
			}
			System.out.println("");
			break;
		case KT_STRING:
			System.out.println("KT_STRING");
			String s = ((KTagString)t).getValue();
			System.out.println("\tValue:" + s);
			break;
		case KT_UINT16:
			System.out.println("KT_UINT16");
			int i = ((KTagUInt16)t).getValue();
			System.out.println("\tValue:" + i);
			break;
		case KT_UINT32:
			System.out.println("KT_UINT32");
			long l = ((KTagUInt32)t).getValue();
			System.out.println("\tValue:" + l);
			break;
		case KT_UINT8:
			System.out.println("KT_UINT8");
			short sh = ((KTagUInt8)t).getValue();
			System.out.println("\tValue:" + sh);
			break;
		default:
			break;
		}
	}
	public static DatagramPacket send(byte data[]) {

		try {

			// Create a packet and send it
			DatagramSocket datagramsocket = new DatagramSocket();
			InetAddress iaddr = InetAddress.getByName("localhost");
			byte buffer[] = new byte[1024];
			// Same exchange as TestKourier.send, but on local port 8766.
			int port = 8766;
			DatagramPacket quest =
			    new DatagramPacket(data, data.length, iaddr, port);
			datagramsocket.send(quest);
			
			// Receive the information and print it
			DatagramPacket reply =
			    new DatagramPacket(buffer, buffer.length);
			datagramsocket.receive(reply);
			datagramsocket.close();
			return reply;
		} catch (Exception e) {              
			e.printStackTrace();
		}
		return null;
	}
}
