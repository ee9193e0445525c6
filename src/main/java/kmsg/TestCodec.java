/*
 * Drives UDP exchanges with a board. Each of the three public methods builds a KMsg holding a
 * configuration tag and its setting tags, queues it on the shared kourier, drains the encoded
 * bytes into a buffer sized by getMsgBytes, and hands that buffer to send on a new thread. send
 * transmits the datagram and blocks for one reply. It feeds the reply back into the same kourier,
 * parses it against rsm's dictionary, and prints the network-interface values found in the reply's
 * objects. The static rsm, kourier and codec are shared by every call, so one kourier's outgoing
 * and incoming lines serve all three exchanges.
 */
package kmsg;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

public class TestCodec {

    /**
     * rsm.DictDef is given to kourier, to codec and to parseKMsg in send, so encoding and decoding
     * use the same dictionary.
     */
    static final RSM_Mock rsm = new RSM_Mock();
    /**
     * A single Kourier for the class: sendMessage queues on it, bytesOut drains it, and bytesIn
     * plus getMessage in send read replies from it, including from the send threads.
     */
    static final Kourier kourier = new Kourier(rsm.DictDef);
    /**
     * The instance main calls, held statically so the static main can reach it.
     */
    static final TestCodec test = new TestCodec();
    static final Codec codec = new Codec(rsm.DictDef);	// Instantiate a new codec
    /**
     * Builds tags from an id and an optional value; the overload is picked by the value's Java
     * type.
     */
    KTagFactory factory = new KTagFactory();
	
    //Ask nicely for the network configuration.
    public void UpdateData() {
        // The message id is the enum ordinal, so reordering RSM_MsgID changes the id on the wire;
        // this request carries only the valueless TAG_NET_IF_CFG tag.
        KMsg SetMSG = new KMsg(RSM_Mock.RSM_MsgID.MSG_REQ.ordinal());

        //TAG_NET_IF_CFG
        SetMSG.addTag(factory.createKTag(RSM_Mock.RSM_TagID.TAG_NET_IF_CFG.ordinal()));

        // The size is read before queuing, and the buffer is allocated to that same count so
        // bytesOut is asked for exactly one message's bytes.
        final int totalBytes = SetMSG.getMsgBytes();
        final byte[] buffer = new byte[SetMSG.getMsgBytes()];

        // A non-null result holds errors; it is only printed and the steps below still run.
        KourierErrors addMessage = kourier.sendMessage(SetMSG);

        if (addMessage != null) {
            System.out.println("Error1" + addMessage.toString());
        } else {
            System.out.println("Done");
        }
       

        // OUT
        KourierErrors errorOut = kourier.bytesOut(buffer, totalBytes); //get the bytes
        if (errorOut != null) {
            System.out.println("Error2" + errorOut.toString());
        } else {
            // Both error branches only print; the send thread below is started in every case.
            if (totalBytes > 0) {
                System.out.println(totalBytes + " Bytes going out");
            } else {
                System.out.println("No bytes ready for sending.");
            }
        }
        // Running send on its own thread lets this method return before the blocking receive;
        // main's sleeps are what space the exchanges apart.
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(buffer);
            }
        }).start();

    }

    /**
     * Sets the network interface: MSG_SET with the TAG_NET_IF_CFG tag, then name, address, netmask
     * and gateway string tags.
     */
    public void TransmitData_Net() {
        KMsg SetMSG = new KMsg(RSM_Mock.RSM_MsgID.MSG_SET.ordinal());

        //TAG_NET_IF_CFG
        SetMSG.addTag(factory.createKTag(RSM_Mock.RSM_TagID.TAG_NET_IF_CFG.ordinal()));

        // Each value has '\0' appended, so the terminator is part of the tag data; the gateway tag
        // below carries only that terminator.
        SetMSG.addTag(factory.createKTag(RSM_Mock.RSM_TagID.TAG_NET_IF_NAME.ordinal(), "usb0" + '\0'));
        // The address tag is built through codec.getTag rather than the factory; both results go
        // to addTag.
        SetMSG.addTag(codec.getTag(RSM_Mock.RSM_TagID.TAG_NET_IF_ADDRESS.ordinal(), "192.168.5.1" + '\0'));
        SetMSG.addTag(factory.createKTag(RSM_Mock.RSM_TagID.TAG_NET_IF_NETMASK.ordinal(), "255.255.255.0" + '\0'));
        SetMSG.addTag(factory.createKTag(RSM_Mock.RSM_TagID.TAG_NET_IF_GATEWAY.ordinal(), "" + '\0'));
        
        // These lines print the ordinals and values so they can be compared with the hex dump
        // printed by send.
        System.out.println("TAG_NET_IF_CFG enum is " + RSM_Mock.RSM_TagID.TAG_NET_IF_CFG.ordinal());
        System.out.println("TAG_NET_IF_NAME enum is " + RSM_Mock.RSM_TagID.TAG_NET_IF_NAME.ordinal());
        System.out.println("TAG_NET_IF_NAME value is " + "usb0" + '\0');
        System.out.println("TAG_NET_IF_ADDRESS enum is " + RSM_Mock.RSM_TagID.TAG_NET_IF_ADDRESS.ordinal());
        System.out.println("TAG_NET_IF_ADDRESS value is " + "192.168.5.1" + '\0');
        System.out.println("TAG_NET_IF_NETMASK enum is " + RSM_Mock.RSM_TagID.TAG_NET_IF_NETMASK.ordinal());
        System.out.println("TAG_NET_IF_NETMASK value is " + "255.255.255.0" + '\0');
        // The same size-then-buffer order as in UpdateData keeps bytesOut asking for one message's
        // length.
        final int totalBytes = SetMSG.getMsgBytes();
        final byte[] buffer = new byte[SetMSG.getMsgBytes()];

        KourierErrors addMessage = kourier.sendMessage(SetMSG);

        if (addMessage != null) {
            System.out.println("Error1" + addMessage.toString());
        } else {
            System.out.println("Done");
        }
       

        // OUT
        KourierErrors errorOut = kourier.bytesOut(buffer, totalBytes); //get the bytes
        if (errorOut != null) {
            System.out.println("Error2" + errorOut.toString());
        } else {
            if (totalBytes > 0) {
                System.out.println(totalBytes + " Bytes going out");
            } else {
                System.out.println("No bytes ready for sending.");
            }
        }
        // As in UpdateData, the thread starts whether or not errors were printed above.
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(buffer);
            }
        }).start();
    }

    /**
     * Sets the site configuration: TAG_SITE_CFG followed by state, label and NMS address tags.
     */
    public void TransmitData_Site() {
        KMsg SetMSG = new KMsg(RSM_Mock.RSM_MsgID.MSG_SET.ordinal());

        //TAG_SITE_CFG
        SetMSG.addTag(codec.getTag(RSM_Mock.RSM_TagID.TAG_SITE_CFG.ordinal()));

        // The codec.getTag overload follows the argument type: a short for state, a long literal
        // for label and a terminated String for the address.
        SetMSG.addTag(codec.getTag(RSM_Mock.RSM_TagID.TAG_SITE_STATE.ordinal(), (short)0));
        SetMSG.addTag(codec.getTag(RSM_Mock.RSM_TagID.TAG_SITE_LABEL.ordinal(), 1234564789L));
        SetMSG.addTag(codec.getTag(RSM_Mock.RSM_TagID.TAG_SITE_NMS_ADDRESS.ordinal(), "Not Specified" + '\0'));

        System.out.println("TAG_SITE_CFG enum is " + RSM_Mock.RSM_TagID.TAG_SITE_CFG.ordinal());
        
        System.out.println("TAG_SITE_STATE enum is " + RSM_Mock.RSM_TagID.TAG_SITE_STATE.ordinal());
        // The printed values are literals, not read back from SetMSG, so they must be kept in step
        // with the tags above by hand.
        System.out.println("TAG_SITE_STATE value is " + 0);
        System.out.println("TAG_SITE_LABEL enum is " + RSM_Mock.RSM_TagID.TAG_SITE_LABEL.ordinal());
        System.out.println("TAG_SITE_LABEL value is " + 1234564789L);
        System.out.println("TAG_SITE_NMS_ADDRESS enum is " + RSM_Mock.RSM_TagID.TAG_SITE_NMS_ADDRESS.ordinal());
        System.out.println("TAG_SITE_NMS_ADDRESS value is " + "Not Specified" + '\0');
        final int totalBytes = SetMSG.getMsgBytes();
        final byte[] buffer = new byte[SetMSG.getMsgBytes()];

        KourierErrors addMessage = kourier.sendMessage(SetMSG);

        if (addMessage != null) {
            System.out.println("Error1" + addMessage.toString());
        } else {
            System.out.println("Done");
        }
       

        // OUT
        KourierErrors errorOut = kourier.bytesOut(buffer, totalBytes); //get the bytes
        if (errorOut != null) {
            System.out.println("Error2" + errorOut.toString());
        } else {
            if (totalBytes > 0) {
                System.out.println(totalBytes + " Bytes going out");
            } else {
                System.out.println("No bytes ready for sending.");
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                send(buffer);
            }
        }).start();
    }

    /**
     * Sends one datagram, waits for one reply, pushes it through kourier, and prints the interface
     * tags of each TAG_NET_IF_CFG object in the reply.
     */
    public void send(byte data[]) {

        try {

            // Create a packet and send it
            DatagramSocket datagramsocket = new DatagramSocket();
            // The target host comes from the rsm.address system property, with a built-in default
            // when it is unset; the port is fixed at 60000.
            InetAddress iaddr = InetAddress.getByName(System.getProperty("rsm.address", "10.15.1.147"));
            // Reply buffer of 1024 bytes; DatagramSocket.receive discards any part of a longer
            // datagram.
            byte buffer[] = new byte[1024];
            int port = 60000;
            DatagramPacket quest =
                    new DatagramPacket(data, data.length, iaddr, port);
            datagramsocket.send(quest);

            //print out the bytes going out.
            StringBuffer hex = new StringBuffer();
            // Each byte becomes two lowercase hex digits, high nibble first. For (byte)0x9A the
            // shift gives -7, which & 0xF turns into 9, and the low nibble is 0xA, so it prints
            // "9a".
            for (int line = 0; line < data.length; line++) {
                hex.append(Character.forDigit((data[line] >> 4) & 0xF, 16));
                hex.append(Character.forDigit((data[line] & 0xF), 16));
            }

            System.out.println("Byte[] going out:" + hex.toString());
            //end printout
            //Now repackage the received information into a new byte array
            // Receive the information and print it
            DatagramPacket reply =
                    new DatagramPacket(buffer, buffer.length);
            // No timeout is set, so this blocks the send thread until a datagram arrives.
            datagramsocket.receive(reply);

            System.out.println("RECIEVED DATA FROM RSM BOARD:");


            // Only reply.getLength() bytes are copied, because the backing array is the full
            // 1024-byte buffer.
            byte[] received = new byte[reply.getLength()];
            for (int i = 0; i < reply.getLength(); i++) {
                received[i] = reply.getData()[i];
            }

            //Put the bytes in kourier byte buffer
            final int numofbytes = reply.getLength();
            // Empty replies are not passed to bytesIn; an error from bytesIn is reported only by
            // the fixed line below.
            if (numofbytes > 0) {
                KourierErrors errorIn = kourier.bytesIn(received, numofbytes);
                if (errorIn != null) {
                    System.out.println("WAARS DIE FOKKEN ERROR");
                }
            }

            // Declared outside the try so the loops after it can use the parsed results.
            KMsg recievedMessage;
            KourierMessage msg;
            ArrayList<KTag> tags, tags2;
            ArrayList<KourierObject> objects;
            // A message that cannot be read or parsed ends the call.
            try {
                // getMessage takes the assembled message from kourier's incoming line, and
                // parseKMsg splits it into top-level tags and objects using rsm's dictionary.
                recievedMessage = kourier.getMessage();
                msg = new KourierMessage();
                msg = msg.parseKMsg(rsm.DictDef, recievedMessage);

                tags = msg.getTags();
                objects = msg.getObjects();
            } catch (Exception e) {
                e.printStackTrace();
                datagramsocket.close();
                return;
            }

            for (int msgs = 0; msgs < tags.size(); msgs++) {
                //TODO, compose a nice error message stating the content of the tags
                try {
                    if (msg.getID() == RSM_Mock.RSM_MsgID.MSG_SET.ordinal()) {
                    }
                } catch (Exception e) {
                }
            }

            // Counts the reply objects whose id equals the TAG_NET_IF_CFG ordinal, printing the
            // running total for each one.
            int services = 0;

            for (int msgs = 0; msgs < objects.size(); msgs++) {

                tags2 = objects.get(msgs).getTags();
                if (objects.get(msgs).getID() == RSM_Mock.RSM_TagID.TAG_NET_IF_CFG.ordinal()) {
                    services++;
                    System.out.println("VObj id = TAG_NET_PF_CFG with " + objects.get(msgs).getTagCount() + " tags.");
                    System.out.println("**Service Count**=" + services);

                    for (int t2_count = 0; t2_count < tags2.size(); t2_count++) {

                        // The four address-style ids are cast to KTagString, while the address
                        // method goes through codec.getString; a tag of another class under those
                        // ids throws, and the outer catch prints the trace. Other ids are skipped.
                        KTag temp_tag = tags2.get(t2_count);
                        if (temp_tag.getTagID() == RSM_Mock.RSM_TagID.TAG_NET_IF_ADDRESS.ordinal()) {
                            String temp_value = ((KTagString)temp_tag).getValue();
                            System.out.println("TAG_NET_IF_ADDRESS=" + temp_value);
                        } else if (temp_tag.getTagID() == RSM_Mock.RSM_TagID.TAG_NET_IF_GATEWAY.ordinal()) {
                            String temp_value = ((KTagString)temp_tag).getValue();
                            System.out.println("TAG_NET_IF_GATEWAY=" + temp_value);
                        } else if (temp_tag.getTagID() == RSM_Mock.RSM_TagID.TAG_NET_IF_NAME.ordinal()) {
                            String temp_value = ((KTagString)temp_tag).getValue();
                            System.out.println("TAG_NET_IF_NAME=" + temp_value);
                        } else if (temp_tag.getTagID() == RSM_Mock.RSM_TagID.TAG_NET_IF_NETMASK.ordinal()) {
                            String temp_value = ((KTagString)temp_tag).getValue();
                            System.out.println("TAG_NET_IF_NETMASK=" + temp_value);
                        } else if (temp_tag.getTagID() == RSM_Mock.RSM_TagID.TAG_NET_IF_ADDR_METHOD.ordinal()) {
                            String temp_value = codec.getString(temp_tag); 
                            System.out.println("TAG_NET_IF_ADDR_METHOD=" + temp_value);
                        }


                    }

                }
            }

            // Reached only after the reply has been fully processed.
            datagramsocket.close();
        } catch (Exception e) {
            // Any socket, lookup or parse failure not caught above ends here, and the method
            // returns normally.
            e.printStackTrace();
        }

    }

    /**
     * Sets the network and site configuration, then asks for the network configuration back.
     * The pauses keep the three exchanges in order, since each runs on its own thread.
     */
    public static void main(String[] args) throws InterruptedException {
        test.TransmitData_Net();
        // sleep does not wait for the send thread, so a reply slower than 500 ms can overlap the
        // next exchange on the shared kourier.
        Thread.sleep(500);
        test.TransmitData_Site();
        Thread.sleep(500);
        test.UpdateData();
    }
}
