/*
 * Builds one MSG_REQ message with a TAG_AI_CFG tag and a TAG_DEV_ID tag. The message is serialised
 * through a Kourier built from the GLAM_Mock dictionary, and the resulting bytes are sent over UDP
 * again on every cycle. sendMessage must come before bytesOut, which copies the queued bytes into
 * outBuff. Each send call opens a new socket, sends to port 60000 and reads two replies. The first
 * reply is read as KMsg segments, which are merged and decoded with the RSM_Mock dictionary. The
 * second is read as raw packets, which are joined, fed to a fresh Kourier and decoded again. The
 * objects of both replies are printed with their 8- and 32-bit integer values.
 */
package kmsg;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TestUDPSend {	
    
    public static void main(String[] args) {	
        GLAM_Mock GLAM_mock = new GLAM_Mock(); 
   
        Kourier kourier = new Kourier(GLAM_mock.DictDef);
          
        //creating KMsg message
        KMsg message = new KMsg(RSM_Mock.RSM_MsgID.MSG_REQ.ordinal());
	
        KTagFactory kTagFactory = new KTagFactory();
	
        //adding RSM_TagID.TAG_AI_CFG tag to msg
        message.addTag(kTagFactory.createKTag(RSM_Mock.RSM_TagID.TAG_AI_CFG.ordinal()));
 
        //adding DEV_ID tag to msg
        message.addTag(kTagFactory.createKTag(RSM_Mock.RSM_TagID.TAG_DEV_ID.ordinal(), 3864320L));

        System.out.print("\nAdding message to outgoing line...\n");
          
        //getting bytes for sending
        int outLimit = message.getMsgBytes();
        // Both limits are the message's serialised size, and outBuff is allocated to exactly that
        // size; if getMsgBytes gives 20, bytesOut may write at most 20 bytes.
        int outMax = message.getMsgBytes();
        byte[] outBuff = new byte[outMax];
          
        //giving the message to Kourier for sending
        KourierErrors errors = kourier.sendMessage(message);
   
        if (errors != null) printErrors(errors);
        else System.out.println("\nDone");
          
        System.out.println("");
          
        System.out.println("Getting outgoing bytes...");
        // bytesOut receives outLimit by value, so the check below still sees the original
        // getMsgBytes result and not the number of bytes actually written.
        errors = kourier.bytesOut(outBuff, outLimit);
          
        if (errors != null) {
            printErrors(errors);
        } else {
            if (outLimit > 0) {
                System.out.println(outLimit  + " bytes going out:");
                // Bytes print as signed decimals, so 0xC8 shows as -56.
                for (int i = 0; i < outMax; i++) System.out.print("," + (int)outBuff[i]);
                System.out.println("");
            } else {
                System.out.println("No bytes ready for sending.");
            }
        }
                       
        System.out.println("");
        // Runs until the process is stopped. Each send waits up to five seconds for each reply,
        // so cycles are at least five seconds apart.
        while(true)
        {
            // The message is built only once before the loop, so every cycle sends the same
            // outBuff.
            for (int i = 0; i < outMax; i++) System.out.print("," + (int)outBuff[i]);
            System.out.println("");
                
            send(outBuff);
                
            try {
                Thread.sleep(5000);
            } catch (InterruptedException ex) {
                Logger.getLogger(TestUDPSend.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }
    
    /**
     * Same error draining as in TestUDP: errors are numbered from 1 until pullError returns null,
     * the count is returned, and -1 is returned for a null argument.
     */
    static int printErrors(KourierErrors errors) {
        
        if (errors == null) return -1;
        
        System.out.println("Errors found:\n");
        
        int c = 0;
        
        boolean b = true;
        
        while(b) {
            
            KourierError e = errors.pullError();
            
            b = e != null;
            
            if(!b) break;
            
            c++;
            
            switch (e.getCode()) {
                
                case KOURIER_ERROR_MISSING_TAG:
                    KErrorMissingTag err = (KErrorMissingTag)e;
                    System.out.println("\t" + c + ": Missing tag. Tag id: " + err.getId());
                    break;
                case KOURIER_ERROR_BUFFER_SIZE: 
                    KErrorBufferSize err1 = (KErrorBufferSize)e;
                    System.out.println("\t" + c + ": Buffer size error. Expected " + err1.getLen());
                    break;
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
    
    /**
     * A second byte of 0x85 (133) means more segments follow, and 0x05 (5) ends the series; the
     * callers pass the 2048-byte receive buffer, so index 1 always exists.
     */
    public static boolean isEndOfSegments(byte[] data)
    {
        // the second byte has its high bit clear on the last segment
	return (data[1]&0xFF) < 128;
    }
    
    /**
     * Reinterprets the low 32 bits of u as IEEE-754 float bits. ByteBuffer.putLong writes
     * big-endian by default, so bs[4..7] are those low bytes; for example, 0x3F800000 gives 1.0f.
     */
    public static float Uint32ToFloat(long u)
    {
        byte[] bs = ByteBuffer.allocate(8).putLong(u).array();
	byte[] pars = {bs[4], bs[5], bs[6], bs[7]};
        return ByteBuffer.wrap(pars).order(ByteOrder.BIG_ENDIAN).getFloat();
    }
    
    public static void send(byte[] data)
    {
        // Starts as null so the catch can tell whether a socket was created before it tries to
        // close one.
        DatagramSocket clientSocket = null;
        RSM_Mock m_reader;
        Kourier kourier3;
        
        try{   
            // An unbound socket gets an ephemeral local port, and both replies are read on that
            // same port.
            clientSocket = new DatagramSocket();
            // A lost reply ends this call after five seconds, and main sends again.
            clientSocket.setSoTimeout(5000);

            // The host comes from the rsm.address system property and falls back to the built-in
            // default when the property is not set.
            InetAddress IPAddress = InetAddress.getByName(System.getProperty("rsm.address", "10.15.3.103"));
            
            // Reply datagrams are read into 2048 bytes; anything longer is cut off by receive.
            byte[] recData = new byte[2048];
        
            DatagramPacket sendPacket = new DatagramPacket(data, data.length, IPAddress, 60000);
            
            clientSocket.send(sendPacket);
        
            DatagramPacket receivePacket = new DatagramPacket(recData, 2048);
            
            // segment
            boolean have_last = false;
	    KMsg m = null;
            // The first non-empty datagram is parsed into m, and each later one is parsed and
            // appended with addSegment. Reading stops at the first segment that reports
            // isLastSegment, and empty datagrams are skipped.
            do {
                clientSocket.receive(receivePacket);
                
                System.out.println("RECIEVE:");
                if(receivePacket.getLength() > 0)
                {
                    Buffer b = new Buffer();
                
                    // Each byte is masked before it goes into Buffer, so 0xC8 is added as 200
                    // rather than -56.
                    for(int i = 0; i < receivePacket.getLength(); i++) b.Add(receivePacket.getData()[i]&0xFF);
                    if (m == null){
                        m = KMsg.parseMsg(b);
                        if(m.isLastSegment()) have_last = true;
                    } else {
                        KMsg temp = KMsg.parseMsg(b);
                        m.addSegment(temp);
                        if(temp.isLastSegment()) have_last = true;
                    }
                }
            }while(!have_last);
            
            KourierMessage inMsg = new KourierMessage().parseKMsg(new RSM_Mock().DictDef, m);
       
            ArrayList<KourierObject> vobj = inMsg.getObjects();

            for(int j = 0; j < vobj.size(); j++) {
                ArrayList<KTag> tobj = vobj.get(j).getTags();
                System.out.println("VObj id = " + vobj.get(j).getID());
                for(int k = 0; k < tobj.size(); k++) {
                    KTag t = tobj.get(k);
                    System.out.println("Tag id = " + t.getTagID() + " value " + t.getTagType());
		    if(t.getTagID() == RSM_Mock.RSM_TagID.TAG_IO_SAMPLED_VALUE.ordinal())
		    {
	    	        KTagUInt32 c = (KTagUInt32)t;                
                	float d = Uint32ToFloat(c.getValue());
		    }

                    // Only UINT8 and UINT32 tags have their values printed; other types show only
                    // the id-and-type line above.
                    switch(t.getTagType()) {

                        case KT_UINT8: 
                            KTagUInt8 ktui = (KTagUInt8)t;

                            System.out.println(ktui.getValue());
                            break;

                        case KT_UINT32: 
                            KTagUInt32 ktui3 = (KTagUInt32)t;
			    
                            System.out.println(ktui3.getValue());
                            break;
                    }
                }
                System.out.println("");
            }
            
            // The second reply is collected as raw bytes. The first packet is kept whole, and
            // later packets add only their payload after two leading bytes, so packets of 10, 8
            // and 6 bytes give 10 + 6 + 4 = 20 bytes.
            List<Byte> s = new ArrayList<Byte>();
	    boolean fir = true;
            // After each packet, the end check reads byte 1 of the shared receive buffer, which
            // holds the packet just received.
            do{    
                clientSocket.receive(receivePacket);

                System.out.println("RECIEVE:");
                if(fir)
                {
                  for(int i = 0; i < receivePacket.getLength(); i++)
                  {
		    s.add(receivePacket.getData()[i]); 
                    System.out.print("," + receivePacket.getData()[i]);
                  }
		  fir = false;
                }              
		else
		{
                  // following packets: skip their first two bytes
                  for(int i = 2; i < receivePacket.getLength(); i++)
                  {
		    s.add(receivePacket.getData()[i]); 
                    System.out.print("," + receivePacket.getData()[i]);
                  }

		}
                
                System.out.println("");
                
            } while(!isEndOfSegments(receivePacket.getData()));
            
            byte[] b = new byte[s.size()];
            
	    for(int i1 = 0; i1 < s.size(); i1++) b[i1] = s.get(i1);
	    
            m_reader = new RSM_Mock();
            
            // A new Kourier is created on every send, so no bytes from an earlier call reach this
            // decode.
            kourier3 = new Kourier(m_reader.DictDef);
            
            // An empty byte stream skips bytesIn, but getMessage is still called in the next
            // block.
            if(b.length > 0) {
                KourierErrors e = kourier3.bytesIn(b, b.length);
                if(e != null) System.out.println("FOKKEN ERROR"); 
            }
        }
        catch (Exception ex) {
            // Any failure so far, including SocketTimeoutException after five seconds without a
            // reply, ends the call here. Because this catch returns, kourier3 and m_reader, which
            // are assigned only at the end of the try, are certain to be set in the blocks below.
            ex.printStackTrace();
            if (clientSocket != null) clientSocket.close();
            return;
        }
        
        KourierMessage inMsg1;
        ArrayList<KTag> t1var;
        ArrayList<KourierObject> v1obj;
        
        try {
            // An exception from getMessage or parseKMsg closes the socket and returns.
            // clientSocket cannot be null at this point, because the first try completed.
            KMsg m = kourier3.getMessage();
            inMsg1 = new KourierMessage().parseKMsg(m_reader.DictDef, m);
	      		
            t1var = inMsg1.getTags();
            v1obj = inMsg1.getObjects();
        } catch (Exception ex) {
            ex.printStackTrace();
            clientSocket.close();
            return;
        }

        try {
            for(int i = 0; i < t1var.size(); i++) {
                try {
                    inMsg1.getID();
                    GLAM_Mock.GLAM_MsgID.MSG_SET.ordinal();
                } catch(Exception ex) {

                }

            }
               
            // The objects of the decoded second reply are printed in the same form as those of the
            // first reply.
            for(int j = 0; j < v1obj.size(); j++) {
                ArrayList<KTag> t1obj = v1obj.get(j).getTags();
                System.out.println("VObj id = " + v1obj.get(j).getID());
                for(int k = 0; k < t1obj.size(); k++) {
                    KTag t = t1obj.get(k);
                    System.out.println("Msg id = " + t.getTagID() + " type: " + t.getTagType());
			
		    if(t.getTagID() == RSM_Mock.RSM_TagID.TAG_IO_SAMPLED_VALUE.ordinal())
		    {
		        KTagUInt32 c = (KTagUInt32)t;			
				
                	float d = Uint32ToFloat(c.getValue());
		    }
			
                    switch(t.getTagType()) {

                        case KT_UINT8: 
                            KTagUInt8 ktui = (KTagUInt8)t;

                            System.out.println(ktui.getValue());
                            break;

                        case KT_UINT32: 
                            KTagUInt32 ktui3 = (KTagUInt32)t;

                            System.out.println(ktui3.getValue());
                            break;
                    }
                }
                System.out.println("");
            }
        
            clientSocket.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        
    }
    
    
}
