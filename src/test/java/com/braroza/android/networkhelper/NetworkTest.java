package com.braroza.android.networkhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;

import standin.CameraDevice;

/** The link to the camera device: discovery, alive, timeout, and video over UDP and TCP. */
public class NetworkTest extends Harness {

    // device link

    @Test
    public void discoveryFindsTheDeviceAliveCarriesTheTcpFlagAndSilenceRestartsDiscovery() throws Exception {
        device = new CameraDevice();
        helper.setParam("use_discovery", 1);
        helper.init(0);
        // aliveFlag 0 means an alive packet came with the TCP flag off, because use_tcp_video was
        // not set.
        assertTrue(within(5000, () -> device.aliveFlag == 0));
        assertEquals(1, device.discoveries);

        // Stopping the device frees 5252, so the test can bind it and watch what the helper still
        // sends.
        device.stop();
        long silentSince = System.currentTimeMillis();
        device = null;
        try (DatagramSocket socket = listen(CameraDevice.PORT)) {
            // The loop ends at the first packet that is not an alive packet, or after 8 s. A
            // receive that waits 3 s with nothing arriving throws instead.
            while (receive(socket).getData()[12] == 2 && System.currentTimeMillis() - silentSince < 8000) {
                // alive packets go on until the device is dropped
            }
        }
        long silence = System.currentTimeMillis() - silentSince;
        // Discovery should resume between 4.5 s and 8 s after the device went silent.
        assertTrue("discovery again after " + silence + " ms", silence > 4500 && silence < 8000);
    }

    @Test
    public void datagramsWithoutTheStartByteOrShorterThanTheHeaderConnectNothing() throws Exception {
        helper.setParam("use_discovery", 1);
        try (DatagramSocket socket = listen(CameraDevice.PORT)) {
            helper.init(0);
            DatagramPacket discovery = receive(socket);
            // Twelve bytes with start byte 0x52, type 0 and the rest zero, sent back to the
            // address the discovery came from.
            byte[] header = {0x52, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
            byte[] noStartByte = header.clone();
            noStartByte[0] = 0x53;
            // One datagram has a wrong start byte and one is cut to 11 bytes. Neither counts as an
            // answer, so the next packet is still discovery.
            for (byte[] datagram : new byte[][] {noStartByte, Arrays.copyOf(header, 11)}) {
                socket.send(new DatagramPacket(datagram, datagram.length, discovery.getSocketAddress()));
            }
            assertEquals(0, receive(socket).getData()[12]);

            socket.send(new DatagramPacket(header, header.length, discovery.getSocketAddress()));
            // The full header is accepted, so alive packets follow.
            assertEquals(2, receive(socket).getData()[12]);
        }
    }

    // video as type-1 packets

    @Test
    public void withoutTcpVideoTheDeviceFramesArriveAsUdpPackets() throws Exception {
        device = new CameraDevice();
        helper.setParam("use_discovery", 1);
        helper.init(0);
        assertTrue(frameWithin(10000));
        byte[] y = helper.getOutputBuffer(0);
        // y[3] == 1 is the last start-code byte, so the plane begins with the unit and not with
        // the 12-byte packet header.
        assertEquals(1, y[3]);
        assertEquals(0, y[CameraDevice.SLICE_LENGTH]); // the 12-byte header is stripped
        // With the flag at 0 the helper opens no TCP connection.
        assertTrue(device.tcpClients.isEmpty());
    }

    // video over TCP, reconnecting until stopped

    @Test
    public void withTcpVideoTheDeviceFramesArriveOverTcpAgainAfterAReconnectUntilClose() throws Exception {
        device = new CameraDevice();
        helper.setParam("use_discovery", 1);
        helper.setParam("use_tcp_video", 1);
        helper.init(0);
        assertTrue(frameWithin(10000));
        // Flag 1 in the alive packets makes the device send its units over TCP.
        assertEquals(1, device.aliveFlag);

        device.stop();
        // Idling 500 ms lets a frame already on its way arrive, so the clear below removes it.
        within(500, () -> false);
        helper.clearImageReadyFlag();
        // A new device on the same port must get a reconnect before frames come again.
        device = new CameraDevice();
        assertTrue(frameWithin(10000));

        helper.close();
        // After close the device's writes fail, and it removes each client whose write failed.
        assertTrue(within(3000, device.tcpClients::isEmpty));
    }

    // data packets

    @Test
    public void sendPacketPutsTheHeaderBeforeThePayloadAndCountsPackets() throws Exception {
        // With discovery off, start sends nothing to the test socket, so the first packet received
        // is the first sendPacket.
        Network network = new Network();
        network.use_discovery = false;
        try (DatagramSocket socket = listen(0)) {
            network.start();
            network.sendPacket(new byte[] {9, 8, 7}, 3, "127.0.0.1", socket.getLocalPort());
            network.sendPacket(new byte[300], 300, "127.0.0.1", socket.getLocalPort());
            DatagramPacket first = receive(socket);
            // A length of 3 goes low byte first, and the counter at bytes 4 to 7 is 0 for the
            // first packet.
            assertArrayEquals(new byte[] {0x52, 0, 3, 0, 0, 0, 0, 0, 1, 0, 0, 0, 9, 8, 7},
                    Arrays.copyOf(first.getData(), first.getLength()));
            DatagramPacket second = receive(socket);
            // The packet is 12 header bytes + 300 payload bytes = 312.
            assertEquals(312, second.getLength());
            // 300 = 0x012C, giving a low byte of 44 and a high byte of 1, and the counter is now
            // 1.
            assertArrayEquals(new byte[] {0x52, 0, 44, 1, 1, 0, 0, 0}, Arrays.copyOf(second.getData(), 8));
        } finally {
            // stop runs in finally, so the sockets are released even when an assertion fails.
            network.stop();
        }
    }
}
