/*
 * Runs a single round trip through a Kourier built from GLAM_Mock's dictionary. One MSG_SET
 * message with a TAG_BIN_DATA tag is queued, drained into bytes, and sent over UDP to a local
 * port. The reply then goes back through bytesIn, getMessage and parseKMsg, and its tags and
 * objects are printed. printErrors empties a KourierErrors collection by error code, and send
 * performs one datagram request and reply.
 */
package kmsg;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

public class TestKourier {

	public static void main(String[] args) {
		GLAM_Mock glam = new GLAM_Mock();
		Kourier kourier = new Kourier(glam.DictDef);
		
		// Construct message to send.
		KMsg msg1 = new KMsg(GLAM_Mock.GLAM_MsgID.MSG_SET.ordinal());	
		// Fixed payload carried as-is in the binary tag; the (byte) casts are needed for values
		// above 0x7F, which do not fit a signed byte literal.
		byte [] bin = {0x05, 0x01, 0x1b, 0x05, 0x00, (byte)0x92, 0x00, 0x02, (byte)0x81,  0x03, 0x00, 0x00, 
				0x00, 0x00, 0x00, 0x04, 0x00, 0x00, 0x00, 0x68, 0x00, 0x00, 0x00, 0x00, (byte)0xff, (byte)0xff, 
				(byte)0xff, (byte)0xff, 0x50, (byte)0x92, 0x41, (byte)0xf8, 0x00, 0x00, 0x00, 0x00, (byte)0xff, 
				(byte)0xff, (byte)0xff, (byte)0xff, (byte)0x87, 0x65, 0x43, 0x21, 0x20, 0x00, 0x28, 0x02, 
				0x21, 0x00, 0x0e, 0x00, 0x00, 0x00, 0x48, (byte)0x8f, 0x00, 0x00, 0x00, 0x02, (byte)0xff, (byte)0xff, 
				(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, 0x12, 0x34, 0x56, 0x78, (byte)0x87, 0x65, 
				0x43, 0x21, 0x50, (byte)0x9a, 0x7d, (byte)0x96, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0e, 0x48, (byte)0x8f, 
				0x00, 0x00, 0x00, 0x03, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, 
				0x12, 0x34, 0x56, 0x78, (byte)0x87, 0x65, 0x43, 0x21, 0x50, (byte)0x9a, 0x7d, (byte)0x9f, 0x00, 0x00, 
				0x00, 0x00, 0x00, 0x0d, 0x48, (byte)0x8f, 0x00, 0x00, 0x00, 0x03, (byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, 
				(byte)0xff, (byte)0xff, (byte)0xff, (byte)0xff, 0x12, 0x34, 0x56, 0x78, (byte)0x87, 0x65, 0x43, 0x21, 
				0x50, (byte)0x9a, 0x7d, (byte)0x9f, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0d, 0x48, (byte)0x8f};
		msg1.addTag(new KTagFactory().createKTag(GLAM_Mock.GLAM_TagID.TAG_BIN_DATA.ordinal(), bin));
		System.out.print("\nAdding message to outgoing line...\n");
		// The size is taken before queuing, and the buffer matches it so bytesOut is asked for
		// exactly this message.
		int total = msg1.getMsgBytes();
		byte [] buffer = new byte[msg1.getMsgBytes()];
		
		// Add message to outgoing line.
		KourierErrors errorAdd = kourier.sendMessage(msg1);
		if (errorAdd != null) {
			printErrors(errorAdd);
		} else {
			System.out.println("\nDone");
		}
		System.out.println("");
		
		// Get bytes heading out.
		System.out.println("Getting outgoing bytes...");
		KourierErrors errorOut = kourier.bytesOut(buffer, total);
		if (errorOut != null) {
			printErrors(errorOut);
		} else {
			if (total > 0) {
				 System.out.println(total + " bytes going out:");
				 for ( int i = 0; i < buffer.length; i++ ) {
					 // Casting a signed byte to int prints values above 0x7F as negatives, for
					 // example (byte)0x92 prints -110.
					 System.out.print("," + (int)buffer[i]);
				 }
				 System.out.println("");
			} else {
				System.out.println("No bytes ready for sending.");
			}
		}

		System.out.println("");

		DatagramPacket packet = send(buffer);
		// null means send caught an exception and already printed it, so main stops here.
		if (packet == null) return;
		int length = packet.getLength();
		byte [] received = new byte[length];
		for (int i = 0; i < length; i++) {
			received[i] = packet.getData()[i];
			// The & 0xFF mask prints unsigned hex, so (byte)0x92 shows as 92 rather than a
			// negative value.
			System.out.print(" " + String.format("%x", received[i] & 0xFF) );
		}
		System.out.println("");
		// packet is received
 
		// -------------------------------------------------------------------------
		
		// Pass the received bytes to the incoming line.
		if (length > 0) {
			System.out.println("Adding bytes to incoming line...");
			// The KourierErrors returned by bytesIn is not inspected here.
			kourier.bytesIn(received, length);
		}
		System.out.println("");
		
		// Get received message info.
		System.out.println("Checking for new incoming messages...");
		// A null result is treated as no complete incoming message, and main returns.
		KMsg msgN = kourier.getMessage();
		if(msgN != null) {
			System.out.println("Message received.");
		} else {
			System.out.println("No messages");
			return;
		}
		System.out.println("");
		KourierMessage msg = new KourierMessage();
		// The fresh instance is used only to call parseKMsg; the returned object replaces it.
		msg = msg.parseKMsg(glam.DictDef, msgN);
		System.out.println("Message contains " + msg.getTagCount() + " tags and " 
				+ msg.getObjectCount() + " objects.");
		
		// Display basic data.
	    ArrayList<KTag> tags = msg.getTags();
	    ArrayList<KourierObject> objects = msg.getObjects();
	    System.out.println("MessageID: " + msg.getID());
	    for (int i = 0; i < tags.size(); i++) {
	    	System.out.println("\tTagID: " + tags.get(i).getTagID());
	    	// Every top-level tag is cast to KTagBytes; a tag of any other class throws
	    	// ClassCastException, which main does not catch.
	    	byte [] bytes = ((KTagBytes)tags.get(i)).getValue();
	    	for ( int z = 0; z < bytes.length; z++ ) {
				System.out.print("," + (int)bytes[z]);
			}
	    	System.out.println();
	    }
	    
	    for (int i = 0; i < objects.size(); i++) {
	    	System.out.println("\tObjectID: " + objects.get(i).getID());
	    	ArrayList<KTag> obTags = objects.get(i).getTags();
	    	for ( int j = 0; j < obTags.size(); j++ ) {
	    		System.out.println("\t\tTagID: " + obTags.get(j).getTagID());
	    		
	    	}
	    }
	}
	
	/**
	 * Returns -1 for a null collection; otherwise calls pullError until it returns null and
	 * returns how many errors were printed, counting KOURIER_ERROR_NONE entries too.
	 */
	static int printErrors(KourierErrors errors) {
		if (errors == null) {
			return -1;
		}
		System.out.println("Errors found:\n");
		
		int n = 0; // Number printed.
		boolean run = true; // Be able to break out of loop.
		while (run) {
			KourierError e = errors.pullError();
			if (e == null) {
				run = false;
			} else {
				n++;
				// The cases that print an id or length cast the error to its specific subclass to
				// read it; the other cases print fixed text.
				switch (e.getCode()) {
				case KOURIER_ERROR_NONE:
					System.out.println("\t" + n + ": No error.\n");
					break;
				case KOURIER_ERROR_UNKNOWN_MSGID:
					KErrorMsgID e1 = (KErrorMsgID)e;
					System.out.println("\t" + n + ": Unknown message id: " + e1.getId());
					break;
				case KOURIER_ERROR_UNKNOWN_TAGID:
					KErrorTagID e2 = (KErrorTagID)e;
					System.out.println("\t" + n + ": Unknown tag id: " + e2.getId());
					break;
				case KOURIER_ERROR_MISSING_TAG:
					KErrorMissingTag e3 = (KErrorMissingTag)e;
					System.out.println("\t" + n + ": Missing tag. Tag id: " + e3.getId());
					break;
				case KOURIER_ERROR_TAG_TYPE:
					KErrorTagType e4 = (KErrorTagType)e;
					System.out.println("\t" + n + ": Tag type mismatch. Tag id: " + e4.getId());
					break;
				case KOURIER_ERROR_BUFFER_SIZE:
					KErrorBufferSize e5 = (KErrorBufferSize)e;
					System.out.println("\t" + n + ": Buffer size error. Expected " + e5.getLen());
					break;
				case KOURIER_ERROR_MSG_PROCESS:
					System.out.println("\t" + n + ": Error while filling message buffer.");
					break;
				case KOURIER_ERROR_MSG_PARSE:
					System.out.println("\t" + n + ": Message parsing error.");
					break;
				case KOURIER_ERROR_TAG_PROCESS:
					System.out.println("\t" + n + ": Error while filling tag buffer.");
					break;
				case KOURIER_ERROR_TAG_PARSE:
					System.out.println("\t" + n + ": Tag parsing error.");
					break;
				case KOURIER_ERROR_NULL_POINTER:
					System.out.println("\t" + n + ": Null pointer error.");
					break;
				}
			}
		}
		System.out.println("(" + n + " errors processed.)");
		return n;
	}
	
	/** 
	 *  Sends the bytes to a local UDP port and waits for the reply packet.
	 *  Returns null on failure.
	 */
	public static DatagramPacket send(byte data[]) {

		try {

			// Create a packet and send it
			DatagramSocket datagramsocket = new DatagramSocket();
			// Fixed local target on port 7766; replies longer than the 1024-byte buffer are
			// truncated by receive.
			InetAddress iaddr = InetAddress.getByName("localhost");
			byte buffer[] = new byte[1024];
			int port = 7766;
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
		// Reached only when the try block threw.
		return null;
	}
}
