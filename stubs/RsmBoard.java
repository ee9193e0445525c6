/*
 * Stand-in for the devices that the kmsg programs talk to over UDP, built with kmsg itself:
 * - the RSM board (UDP 60000) of TestUDPSend and TestCodec. It keeps the configuration objects it
 *   is set (MSG_SET, one object per meta tag) and answers a request (MSG_REQ) for a meta tag with
 *   a MSG_SET per object it holds under that tag, each sent as KMsg segments of at most 64 bytes;
 *   a MSG_SET is answered the same way with what it then holds. It starts with two
 *   analog inputs (TAG_AI_CFG) whose sampled values travel as UInt32 float bits;
 * - the responder of TestMsg (UDP 8766) and TestKourier (UDP 7766): it parses each message and
 *   sends it back encoded again.
 * Start: java -cp target/classes:target/test-classes stubs.RsmBoard [address], 127.0.0.1 by default.
 */
package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kmsg.Buffer;
import kmsg.KMsg;
import kmsg.KTag;
import kmsg.KTagFactory;
import kmsg.KourierMessage;
import kmsg.KourierObject;
import kmsg.RSM_Mock;

public class RsmBoard {
    public static final int BOARD_PORT = 60000;
    public static final int MSG_PORT = 8766;
    public static final int KOURIER_PORT = 7766;
    static final int SEGMENT_SIZE = 64;

    static final RSM_Mock rsm = new RSM_Mock();
    static final KTagFactory factory = new KTagFactory();
    static boolean started;

    /** The objects the board holds, by meta tag id. */
    final Map<Short, List<KourierObject>> held = new LinkedHashMap<>();

    RsmBoard() {
        for (int input = 1; input <= 2; input++) {
            KMsg ai = new KMsg(RSM_Mock.RSM_MsgID.MSG_SET.ordinal());
            ai.addTag(factory.createKTag(RSM_Mock.RSM_TagID.TAG_AI_CFG.ordinal()));
            ai.addTag(factory.createKTag(RSM_Mock.RSM_TagID.TAG_IO_PNUM.ordinal(), (short) input));
            ai.addTag(factory.createKTag(RSM_Mock.RSM_TagID.TAG_IO_SAMPLED_VALUE.ordinal(),
                    (long) Float.floatToIntBits(input * 2.5f) & 0xffffffffL));
            ai.addTag(factory.createKTag(RSM_Mock.RSM_TagID.TAG_IO_LABEL.ordinal(), "AI" + input));
            ai.addTag(factory.createKTag(RSM_Mock.RSM_TagID.TAG_IO_OFFSET.ordinal(), 0f));
            ai.addTag(factory.createKTag(RSM_Mock.RSM_TagID.TAG_IO_GAIN.ordinal(), 1f));
            ai.addTag(factory.createKTag(RSM_Mock.RSM_TagID.TAG_AI_ALARM_LOW_WARN.ordinal(), 1f));
            ai.addTag(factory.createKTag(RSM_Mock.RSM_TagID.TAG_AI_ALARM_HIGH_WARN.ordinal(), 10f));
            ai.addTag(factory.createKTag(RSM_Mock.RSM_TagID.TAG_AI_SAMPLE_RATE.ordinal(), 1000L));
            ai.addTag(factory.createKTag(RSM_Mock.RSM_TagID.TAG_AI_DISPLAY_UNIT.ordinal(), "V"));
            for (KourierObject o : parse(ai).getObjects())
                held.computeIfAbsent(o.getID(), k -> new ArrayList<>()).add(o);
        }
    }

    public static synchronized void start(String address) throws Exception {
        if (started)
            return;
        InetAddress bind = InetAddress.getByName(address);
        RsmBoard board = new RsmBoard();
        serve(new DatagramSocket(BOARD_PORT, bind), board::answer);
        serve(new DatagramSocket(MSG_PORT, bind), RsmBoard::echo);
        serve(new DatagramSocket(KOURIER_PORT, bind), RsmBoard::echo);
        started = true;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "127.0.0.1");
        System.out.println("RSM board on UDP " + BOARD_PORT + ", responders on " + MSG_PORT + " and " + KOURIER_PORT);
        Thread.currentThread().join();
    }

    interface Handler {
        List<byte[]> reply(KMsg request);
    }

    static void serve(DatagramSocket socket, Handler handler) {
        Thread t = new Thread(() -> {
            byte[] in = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(in, in.length);
                    socket.receive(p);
                    SocketAddress from = p.getSocketAddress();
                    for (byte[] out : handler.reply(KMsg.parseMsg(buffer(Arrays.copyOf(in, p.getLength())))))
                        socket.send(new DatagramPacket(out, out.length, from));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    static List<byte[]> echo(KMsg request) {
        List<byte[]> out = new ArrayList<>();
        out.add(bytes(request));
        return out;
    }

    synchronized List<byte[]> answer(KMsg request) {
        KourierMessage msg = parse(request);
        List<Short> asked = new ArrayList<>();
        for (KourierObject o : msg.getObjects()) {
            if (request.getMsgID() == RSM_Mock.RSM_MsgID.MSG_SET.ordinal()) {
                List<KourierObject> set = new ArrayList<>();
                set.add(o);
                held.put(o.getID(), set);
            }
            asked.add(o.getID());
        }
        List<byte[]> out = new ArrayList<>();
        for (short id : asked) {
            List<KourierObject> objects = held.get(id);
            if (objects == null) {
                objects = new ArrayList<>();
                objects.add(new KourierObject(factory.createKTag(id)));
            }
            for (KourierObject o : objects) {
                KMsg reply = new KMsg(RSM_Mock.RSM_MsgID.MSG_SET.ordinal());
                reply.addTag(factory.createKTag(o.getID()));
                for (KTag t : o.getTags())
                    reply.addTag(factory.createKTag(t));
                reply.segmentMessage(SEGMENT_SIZE);
                for (KMsg s = reply.getNextSegment(); s != null; s = reply.getNextSegment())
                    out.add(bytes(s));
            }
        }
        return out;
    }

    static KourierMessage parse(KMsg msg) {
        return new KourierMessage().parseKMsg(rsm.DictDef, msg);
    }

    /** The bytes as a kmsg Buffer, each unsigned. */
    static Buffer buffer(byte[] bytes) {
        Buffer b = new Buffer();
        for (byte x : bytes)
            b.Add((short) (x & 0xFF));
        return b;
    }

    public static byte[] bytes(KMsg msg) {
        Buffer b = new Buffer();
        int len = msg.getMsg(b);
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++)
            out[i] = (byte) b.Get(i);
        return out;
    }
}
