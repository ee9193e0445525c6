/*
 * Stand-in for the GLINK hub, a server that commands other machines, which the key reaches through
 * the phone: a plain UDP server on 127.0.0.1 that answers each datagram it gets by sending it back,
 * so that data flows both ways. It keeps what it received.
 * Start: java -cp target/test-classes stubs.GlinkHub [port]
 */
package stubs;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GlinkHub {
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    final DatagramSocket socket;

    public GlinkHub(int port) throws SocketException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            byte[] in = new byte[1024];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket p = new DatagramPacket(in, in.length);
                    socket.receive(p);
                    received.add(Arrays.copyOf(in, p.getLength()));
                    socket.send(new DatagramPacket(in, p.getLength(), p.getSocketAddress()));
                } catch (Exception e) {
                    if (!socket.isClosed())
                        e.printStackTrace();
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() {
        socket.close();
    }

    public static void main(String[] args) throws Exception {
        GlinkHub hub = new GlinkHub(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("GLINK hub on UDP 127.0.0.1:" + hub.port());
        Thread.currentThread().join();
    }
}
