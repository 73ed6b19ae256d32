package com.braroza.android.networkhelper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import standin.CameraDevice;
import standin.HardwareDecoder;

/** Runs NetworkHelper as Unity does, with the decoder stand-in installed; closes all after each test. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HardwareDecoder.Planes.class)
public abstract class Harness {
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    final NetworkHelper helper = new NetworkHelper();
    CameraDevice device;

    @Before
    public void installDecoder() {
        HardwareDecoder.install();
        // Static: a device known in an earlier test would otherwise still be the TCP server.
        TcpClient.SERVER_IP = "";
        TcpClient.SERVER_PORT = 0;
    }

    @After
    public void closeAll() throws Exception {
        helper.close();
        if (device != null) {
            device.stop();
        }
    }

    /** Idles the main looper as Unity's Update would, until the condition holds or the time is up. */
    static boolean within(long millis, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    boolean frameWithin(long millis) throws InterruptedException {
        return within(millis, helper::isImageReady);
    }

    /** An H.264 unit: start code, NAL header, then bytes that are never 0. */
    static byte[] unit(int header, int length) {
        byte[] unit = new byte[length];
        unit[3] = 1;
        unit[4] = (byte) header;
        for (int i = 5; i < length; i++) {
            unit[i] = (byte) (i % 250 + 1);
        }
        return unit;
    }

    /** Sends raw datagrams to the receiver on port 3000. */
    static void sendRaw(byte[]... datagrams) throws IOException {
        try (DatagramSocket socket = new DatagramSocket()) {
            for (byte[] datagram : datagrams) {
                socket.send(new DatagramPacket(datagram, datagram.length, LOOPBACK, 3000));
            }
        }
    }

    static DatagramSocket listen(int port) throws IOException {
        DatagramSocket socket = new DatagramSocket(port, LOOPBACK);
        socket.setSoTimeout(3000);
        return socket;
    }

    static DatagramPacket receive(DatagramSocket socket) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
        socket.receive(packet);
        return packet;
    }
}
