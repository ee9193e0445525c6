/*
 * Listens for UDP datagrams on port 7777 and decodes them with the GLAM_Mock dictionary. Each
 * datagram is printed, and its exact bytes are handed to one Kourier instance that lasts as long
 * as the loop. After every datagram the loop asks that Kourier for a complete message. When one
 * comes back, it is parsed into a KourierMessage, and its id, its tags (through display_tag) and
 * its objects are printed. Errors from bytesIn are drained and listed by printErrors. Any
 * exception leaves the endless loop through the catch, which prints the stack trace.
 */
package kmsg;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.ArrayList;

public class TestUDP {
    DatagramSocket clientSocket; 
    
    public static void main(String[] args) {
        thread();
    }
    
    public static void thread() {
        try {
            GLAM_Mock mock = new GLAM_Mock();
            Kourier kourier = new Kourier(mock.DictDef);
            // Receive buffer shared by every datagram; DatagramSocket.receive discards whatever
            // part of a datagram does not fit in its 1024 bytes.
            byte[] inBuff = new byte[1024];
            DatagramSocket clientSocket = new DatagramSocket(7777);
            
            while(true) {
                // A new packet is made for each receive so that its length starts again at the
                // full 1024-byte buffer instead of the size of the last datagram.
                DatagramPacket p = new DatagramPacket(inBuff, inBuff.length);
                clientSocket.receive(p);
                
                System.out.println(new String(p.getData()));
                
                // Only the bytes of this datagram are copied, so Kourier never sees leftovers of
                // longer earlier datagrams still sitting in inBuff; a 12-byte datagram gives a
                // 12-byte array.
                byte[] newBuffer = new byte[p.getLength()];
                
                for(int i = 0; i < p.getLength(); i++) {
                    newBuffer[i] = p.getData()[i];
                    // Masking with 0xff prints the unsigned value, so a byte 0xC8 appears as c8.
                    System.out.print(" " + String.format("%x", p.getData()[i]&0xff));
                }
                
                System.out.println("");
                
                // An empty datagram skips bytesIn, but the loop still checks for a finished
                // message below.
                if(p.getLength() > 0) {
                    System.out.println("Adding bytes to incoming line...");
                    // A null result means the bytes were accepted; a non-null KourierErrors holds
                    // queued errors for printErrors to pull.
                    KourierErrors errors = kourier.bytesIn(newBuffer, p.getLength());
                    if(errors != null) {
                        printErrors(errors);
                    } else System.out.println("Done.");    
                }
                    
                System.out.println("");
                //process kourier input buffer
                System.out.println("Checking for new incoming messages...");
                KMsg inMsg = kourier.getMessage();
                
                if(inMsg != null) System.out.println("Message received.");
                else System.out.println("No messages");
                System.out.println("");
                // Without a complete message the loop waits for the next datagram.
                if(inMsg == null) continue;
                
                // Decoded with the same dictionary that the Kourier instance was built from.
                KourierMessage incomingMsg = new KourierMessage().parseKMsg(mock.DictDef, inMsg);                                        
                
                // The numeric id is used as an index into GLAM_MsgID.values(); an id outside that
                // range throws ArrayIndexOutOfBoundsException, which ends the loop through the
                // catch.
                System.out.println("KMSGID = " + GLAM_Mock.GLAM_MsgID.values()[incomingMsg.getID()]);
                
                System.out.println("Message contains " + incomingMsg.getTagCount() + " tags and " + incomingMsg.getObjectCount() + " objects.");
                
                ArrayList<KTag> lTag = incomingMsg.getTags();  
                ArrayList<KourierObject> lObj = incomingMsg.getObjects();
                
                System.out.println("MessageID: " + incomingMsg.getID());
                
                for(int i = 0; i < lTag.size(); i++) {
                    display_tag(lTag.get(i));
                }
                    
                for(int i = 0; i < lObj.size(); i++) {
                    // Objects show only their id and the ids of their tags; full tag details come
                    // only from display_tag for top-level tags.
                    System.out.println("\tObjectID: " + lObj.get(i).getID());
                    ArrayList<KTag> tempTag = lObj.get(i).getTags();
                    for(int j = 0; j < tempTag.size(); j++) {
                        System.out.println("\t\tTagID: " + tempTag.get(j).getTagID());
                    }                  
                    
                }
            }        
        
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Serialises the tag into a 1024-byte scratch array with getTag, whose return value is the
     * count of bytes to dump, then prints the value by casting to the concrete class that matches
     * mType. A tag type not listed in the switch prints nothing after "Type:".
     */
    static void display_tag(KTag tag) {
        
        byte[] bt = new byte[1024];
        int tagLen = tag.getTag(bt, 1024);
        
        System.out.println("Tag Info:");
        System.out.println("\tTag ID: " + tag.getTagID());
        System.out.println("\tData Length: " + tag.getDataLength());    
         
        System.out.print("\tPacket: ");

        for(int h = 0; h < tagLen; h++) {
           System.out.print(" " + String.format("%x", (int)bt[h]));
        }

        System.out.println("");
        System.out.print("\tType: ");
        
        switch(tag.mType) {
            case KT_BYTES: 
                System.out.println("KT_BYTES");
                byte[] b = ((KTagBytes)tag).getValue();
                System.out.print("\tValue:");
                for(int i = 0; i < b.length; i++) System.out.print(String.format("%x", b[i]) + " ");
                System.out.println("");
                break;
            case KT_STRING: 
                System.out.println("KT_STRING");
                String s = ((KTagString)tag).getValue();
                System.out.println("\tValue:" + s);
                break;
            // The unsigned 32-, 16- and 8-bit values come back as long, int and short, so each
            // full unsigned range fits, e.g. 4294967295 as a long.
            case KT_UINT32: 
                System.out.println("KT_UINT32");
                long l = ((KTagUInt32)tag).getValue();
                System.out.println("\tValue:" + l);
                break;
            case KT_UINT16: 
                System.out.println("KT_UINT16");
                int n = ((KTagUInt16)tag).getValue();
                System.out.println("\tValue:" + n);
                break;
            case KT_UINT8: 
                System.out.println("KT_UINT8");
                short ss = ((KTagUInt8)tag).getValue();
                System.out.println("\tValue:" + ss);
                break;
            case KT_NULL: System.out.println("KT_NULL");
                System.out.println("\tValue: n/a");
                break;
        }
    }
            
    
    /**
     * Pulls errors until pullError returns null, numbering them from 1, and returns that count; a
     * null argument returns -1 without printing. With two queued errors, it prints lines "1:" and
     * "2:" and returns 2.
     */
    static int printErrors(KourierErrors errors) {
        if(errors == null) return -1;
        System.out.println("Errors found:\n");
        int c = 0;
        boolean b = true;
        
        while(b) {
            KourierError e = errors.pullError();
            b = e != null;
            
            if(!b) break;
            
            c++;
            
            // Codes that carry extra data are cast to their KError subclass to read the id or
            // length, which relies on each code being paired with that subclass; the other codes
            // print fixed text.
            switch(e.getCode()) {
                case KOURIER_ERROR_MISSING_TAG:
                    KErrorMissingTag err = (KErrorMissingTag)e;
                    System.out.println("\t" + c + ": Missing tag. Tag id: " + err.getId());
                    break;
                case KOURIER_ERROR_BUFFER_SIZE: 
                    KErrorBufferSize err1 = (KErrorBufferSize)e;
                    System.out.println("\t" + c + ": Buffer size error. Expected " + err1.getLen());
                    break;
                // Even a KOURIER_ERROR_NONE entry is counted in c.
                case KOURIER_ERROR_NONE:
                    System.out.println("\t" + c + ": No error.\n");
                    break;
                case KOURIER_ERROR_MSG_PARSE:
                    System.out.println("\t" + c + ": Message parsing error.");
                    break;
                case KOURIER_ERROR_MSG_PROCESS:
                    System.out.println("\t" + c + ": Error while filling message buffer.");
                    break;
                case KOURIER_ERROR_TAG_PARSE:
                    System.out.println("\t" + c + ": Tag parsing error.");
                    break;
                case KOURIER_ERROR_TAG_PROCESS:
                    System.out.println("\t" + c + ": Error while filling tag buffer.");
                    break;
                case KOURIER_ERROR_UNKNOWN_MSGID:
                    KErrorMsgID err3 = (KErrorMsgID)e;
                    System.out.println("\t" + c + ": Unknown message id: " + err3.getId());
                    break;
                case KOURIER_ERROR_UNKNOWN_TAGID:
                    KErrorTagID err4 = (KErrorTagID)e;
                    System.out.println("\t" + c + ": Unknown tag id: " + err4.getId());
                    break;
                case KOURIER_ERROR_NULL_POINTER:
                    System.out.println("\t" + c + ": Null pointer error.");
                    break;
                case KOURIER_ERROR_TAG_TYPE:
                    KErrorTagType err5 = (KErrorTagType)e;
                    System.out.println("\t" + c + ": Tag type mismatch. Tag id: " + err5.getId());
                    break;
            }
        }
        
        System.out.println("(" + c + " errors processed.)");
        
        return c;
    }
}
