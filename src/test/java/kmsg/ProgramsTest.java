package kmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.RsmBoard;

/** The kmsg programs, each run through its main against the stand-in board on 127.0.0.1. */
public class ProgramsTest {
    final PrintStream console = System.out;
    /**
     * JUnit 4 makes a new instance for each test method, so each test starts with an empty buffer.
     */
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    @BeforeClass
    public static void board() throws Exception {
        System.setProperty("rsm.address", "127.0.0.1");
        RsmBoard.start("127.0.0.1");
    }

    @After
    public void restore() {
        System.setOut(console);
    }

    /** Runs a program until it ends (until null) or until it prints the pattern until. */
    String run(Runnable program, String until) throws InterruptedException {
        System.setOut(new PrintStream(out, true));
        Thread t = new Thread(program);
        // Daemon, so a program that never returns, such as a listener loop, does not keep the JVM
        // alive after the tests.
        t.setDaemon(true);
        t.start();
        // Polls every 100 ms, at most 100 times, so a run gets about 10 s. With until null it
        // stops once the thread ends; otherwise it stops once the pattern is found.
        for (int i = 0; i < 100 && (until == null ? t.isAlive() : !printed(until)); i++)
            Thread.sleep(100);
        System.setOut(console);
        String text = out.toString();
        // The whole output is the failure message, so a timeout shows what the program printed.
        assertTrue(text, until == null ? !t.isAlive() : printed(until));
        return text;
    }

    boolean printed(String pattern) {
        // DOTALL lets . cross line breaks, so a pattern such as Value:BOX7.*Value:BOX7 can match
        // two occurrences on different lines.
        return Pattern.compile(pattern, Pattern.DOTALL).matcher(out.toString()).find();
    }

    @Test
    public void testListPrintsPowersOfTwoInOrder() throws Exception {
        assertTrue(run(() -> TestList.main(null), null).contains("2 4 8 16 32 64 128 256 512 1024 "));
    }

    @Test
    public void testTagPrintsEachEncoding() throws Exception {
        String text = run(() -> TestTag.main(null), null);
        assertTrue(text.contains(" 4 1 0 7 72 101 108 108 111 33 0"));
        assertTrue(text.contains(" 7 4 0 1 80"));
    }

    @Test
    public void testMsgGetsItsMessageBack() throws Exception {
        String text = run(() -> TestMsg.main(null), null);
        // Later checks look only at text from the reply header on, so the values of the sent
        // message cannot satisfy them. If the header is missing, indexOf gives -1 and substring
        // throws, which fails the test.
        String reply = text.substring(text.indexOf("Message ID: 56 Tags: 6"));
        assertTrue(reply.contains("Value:Hello!"));
        assertTrue(reply.contains("Value:320000"));
        assertTrue(reply.contains("Value:62 79 74 65 73 0"));
    }

    @Test
    public void testKourierParsesTheReply() throws Exception {
        String text = run(() -> TestKourier.main(null), null);
        assertTrue(text.contains("\tTagID: 27"));
        assertTrue(text.contains("Message received."));
        assertTrue(text.contains("Message contains 1 tags and 0 objects."));
    }

    @Test
    public void testUdpDecodesGlamMessages() throws Exception {
        KMsg msg = new KMsg(GLAM_Mock.GLAM_MsgID.MSG_EVT.ordinal());
        msg.addTag(new KTagFactory().createKTag(GLAM_Mock.GLAM_TagID.TAG_KEY_BOX.ordinal(), "BOX7"));
        byte[] bytes = RsmBoard.bytes(msg);
        int len = bytes.length;
        // The sender loop never ends, so run waits for the box value to be printed twice rather
        // than for the thread to end.
        String text = run(() -> {
            Thread listener = new Thread(() -> TestUDP.main(null));
            listener.setDaemon(true);
            listener.start();
            try (DatagramSocket s = new DatagramSocket()) {
                while (true) {
                    // an empty datagram completes no message; the listener waits for the next one
                    s.send(new DatagramPacket(bytes, 0, InetAddress.getLoopbackAddress(), 7777));
                    // Sending every 300 ms covers datagrams sent before the listener bound port
                    // 7777, which UDP drops. Two decoded copies are needed to match the pattern.
                    s.send(new DatagramPacket(bytes, len, InetAddress.getLoopbackAddress(), 7777));
                    Thread.sleep(300);
                }
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions. A failure ends the sender, and run
                // then fails on the timeout.
                throw new RuntimeException(e);
            }
        }, "Value:BOX7.*Value:BOX7");
        assertTrue(text.contains("KMSGID = MSG_EVT"));
        assertTrue(text.contains("Message contains 1 tags and 0 objects."));
    }

    @Test
    public void testUdpSendReadsBothSegmentedReplies() throws Exception {
        // Waits for the reply with message id 59 instead of the program's end.
        String text = run(() -> TestUDPSend.main(null), "Msg id = 59");
        assertTrue(text.contains("VObj id = 48"));
        // the sampled values of both inputs, 2.5 V and 5 V as float bits
        assertTrue(text.contains("\n" + Float.floatToIntBits(2.5f) + "\n"));
        assertTrue(text.contains("\n" + Float.floatToIntBits(5f) + "\n"));
    }

    @Test
    public void testCodecSetsThenReadsTheNetworkConfiguration() throws Exception {
        String text = run(() -> {
            try {
                // main declares InterruptedException, so it is wrapped here to fit Runnable.
                TestCodec.main(null);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }, "6 Bytes going out.*TAG_NET_IF_GATEWAY=");
        assertTrue(text.contains("TAG_NET_IF_NAME=usb0"));
        assertTrue(text.contains("TAG_NET_IF_ADDRESS=192.168.5.1"));
        assertTrue(text.contains("TAG_NET_IF_NETMASK=255.255.255.0"));
    }
}
