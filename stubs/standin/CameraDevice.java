package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the camera device, which is not rebuilt here: plain Java on 127.0.0.1, UDP and TCP
 * on port 5252. It answers discovery, learns the client and its TCP flag from alive packets, and
 * five times a second sends the next unit of a generated H.264 stream (SPS, PPS and an IDR slice
 * first, then slices whose bytes change from frame to frame): over TCP to connected clients when the
 * flag is 1, else as type-1 packets to the client.
 */
public class CameraDevice {
    public static final int PORT = 5252;
    /** Length of a slice unit, start code included. */
    public static final int SLICE_LENGTH = 100;

    /** Discovery packets received. */
    public volatile int discoveries;
    /** The second byte of the last alive packet, -1 before the first. */
    public volatile int aliveFlag = -1;
    public final List<Socket> tcpClients = new CopyOnWriteArrayList<>();

    private final DatagramSocket udp;
    private final ServerSocket tcp;
    private final Timer timer = new Timer(true);
    private final List<Thread> threads = new ArrayList<>();
    private volatile SocketAddress client;
    private int unitIndex;
    private int packetCounter;

    public CameraDevice() throws IOException {
        InetAddress host = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(PORT, host);
        tcp = new ServerSocket();
        tcp.setReuseAddress(true);
        tcp.bind(new InetSocketAddress(host, PORT));
        threads.add(daemon(this::receive));
        threads.add(daemon(this::accept));
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                sendUnit();
            }
        }, 200, 200);
    }

    /** Returns once the ports are free: a port stays taken until the thread blocked on it has woken. */
    public void stop() throws IOException, InterruptedException {
        timer.cancel();
        udp.close();
        tcp.close();
        for (Socket socket : tcpClients) {
            socket.close();
        }
        for (Thread thread : threads) {
            thread.join();
        }
    }

    private static Thread daemon(Runnable loop) {
        Thread thread = new Thread(loop, "camera device stand-in");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private void receive() {
        byte[] buf = new byte[1500];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        while (!udp.isClosed()) {
            try {
                udp.receive(packet);
                if (packet.getLength() <= 12 || buf[0] != 0x52 || buf[1] != 0) {
                    continue;
                }
                if (buf[12] == 0) {
                    discoveries++;
                    send(0, new byte[] {1}, packet.getSocketAddress());
                } else if (buf[12] == 2 && packet.getLength() > 13) {
                    client = packet.getSocketAddress();
                    aliveFlag = buf[13];
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void accept() {
        while (!tcp.isClosed()) {
            try {
                tcpClients.add(tcp.accept());
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private synchronized void sendUnit() {
        SocketAddress to = client;
        if (to == null) {
            return;
        }
        byte[] unit = nextUnit();
        if (aliveFlag == 1) {
            for (Socket socket : tcpClients) {
                try {
                    socket.getOutputStream().write(unit);
                } catch (IOException e) {
                    tcpClients.remove(socket);
                }
            }
        } else {
            send(1, unit, to);
        }
    }

    /** Annex B: 00 00 00 01 before each unit. Slice bytes are never 0, so no start code hides in them. */
    private byte[] nextUnit() {
        int index = unitIndex++;
        if (index == 0) {
            return new byte[] {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1f, (byte) 0x8c, 0x68};
        }
        if (index == 1) {
            return new byte[] {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
        }
        byte[] slice = new byte[SLICE_LENGTH];
        slice[3] = 1;
        slice[4] = (byte) (index == 2 ? 0x65 : 0x41);
        for (int i = 5; i < slice.length; i++) {
            slice[i] = (byte) (1 + (index * 7 + i) % 255);
        }
        return slice;
    }

    /** Header: 0x52, type, payload length low byte first, packet counter, offset 0. */
    private synchronized void send(int type, byte[] payload, SocketAddress to) {
        byte[] packet = new byte[12 + payload.length];
        packet[0] = 0x52;
        packet[1] = (byte) type;
        packet[2] = (byte) payload.length;
        packet[3] = (byte) (payload.length >> 8);
        int counter = packetCounter++;
        for (int i = 0; i < 4; i++) {
            packet[4 + i] = (byte) (counter >> (8 * i));
        }
        System.arraycopy(payload, 0, packet, 12, payload.length);
        try {
            udp.send(new DatagramPacket(packet, packet.length, to));
        } catch (IOException e) {
            // the client is gone or stop() closed the socket
        }
    }
}
