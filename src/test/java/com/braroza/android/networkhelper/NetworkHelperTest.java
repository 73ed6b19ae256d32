package com.braroza.android.networkhelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.media.ImageReader;
import android.media.MediaFormat;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/** The calls Unity makes: setParam, init, the frame read-out and close, with raw video on port 3000. */
public class NetworkHelperTest extends Harness {

    // configure

    @Test
    public void setParamSwitchesBothWaysAndTheNetworkSwitchesReachNetworkAtTheNextInit() {
        // setParam returns 0 for every name, unknown ones included, and any non-zero value such as
        // 7 turns a switch on.
        assertEquals(0, helper.setParam("use_discovery", 7));
        assertEquals(0, helper.setParam("use_tcp_video", 1));
        assertEquals(0, helper.setParam("show_log", 1));
        assertEquals(0, helper.setParam("no_such_name", 0));
        assertTrue(helper.use_discovery && helper.use_tcp_video && helper.show_log && MyLog.show_log);

        // init copies the two network switches into helper.network, while show_log reaches MyLog
        // at once.
        helper.init(0);
        assertTrue(helper.network.use_discovery && helper.network.use_tcp_video);
        helper.setParam("use_discovery", 0);
        helper.setParam("use_tcp_video", 0);
        helper.setParam("show_log", 0);
        assertFalse(helper.use_discovery || helper.use_tcp_video || helper.show_log || MyLog.show_log);
        // The network keeps the switches from the last init until init runs again.
        assertTrue(helper.network.use_discovery && helper.network.use_tcp_video);

        helper.init(0);
        assertFalse(helper.network.use_discovery || helper.network.use_tcp_video);
    }

    // start, raw video, frame read-out

    @Test
    public void rawDatagramsOnPort3000GiveAFrameThatUnityReadsOut() throws Exception {
        helper.setParam("show_log", 1);
        helper.init(0);
        byte[] slice = unit(0x65, 60);
        // SPS (0x67), PPS (0x68), an IDR slice (0x65), then a slice (0x41) whose start code ends
        // the IDR unit so that it gets fed.
        sendRaw(unit(0x67, 8), unit(0x68, 6), slice, unit(0x41, 20));

        assertTrue(frameWithin(5000));
        assertArrayEquals(new int[] {1280, 720, 1280, 0, 1279, 0, 719, 720}, helper.getImageParams());
        for (int plane = 0; plane < 3; plane++) {
            byte[] bytes = helper.getOutputBuffer(plane);
            // Y is 1280 * 720 = 921600 bytes, and U and V are a quarter of that, 230400 bytes
            // each.
            assertEquals(plane == 0 ? 1280 * 720 : 1280 * 720 / 4, bytes.length);
            assertArrayEquals(slice, Arrays.copyOf(bytes, slice.length));
        }
        // There are three planes, so index 3 gives null.
        assertNull(helper.getOutputBuffer(3));
        helper.clearImageReadyFlag();
        assertFalse(helper.isImageReady());
        // With show_log on, decoder type 0 logs the codec it chose, here OMX.google.h264.decoder.
        assertTrue(ShadowLog.getLogsForTag("NetworkHelper").stream()
                .anyMatch(log -> log.msg.endsWith("OMX.google.h264.decoder")));
        helper.setParam("show_log", 0);
    }

    @Test
    public void decodersByNameGiveFramesAndARepeatedInitClosesTheOldPartsFirst() throws Exception {
        // Types 1 and 2 pick codecs by name, and each init runs without a close in between. The
        // new receiver can only bind port 3000 if the old one was closed first.
        for (int type = 1; type <= 2; type++) {
            helper.init(type);
            sendRaw(unit(0x65, 40), unit(0x41, 40));
            assertTrue("decoder type " + type, frameWithin(5000));
        }
        // Any other type leaves no decoder: its units are dropped and the receiver reads on.
        helper.init(3);
        sendRaw(unit(0x65, 40), unit(0x41, 40));
        Thread.sleep(500);
        // This checks that no thread is stuck in feedDecoder when type 3 leaves no decoder.
        assertTrue(within(2000, () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getMethodName().equals("feedDecoder"))));
    }

    @Test
    public void anOutputFormatWithoutLayoutKeysGivesTheWholeFrame() throws Exception {
        helper.init(0);
        MediaFormat format = helper.videoDecoder.decoder.getOutputFormat();
        for (String key : new String[] {"stride", "slice-height", "crop-left", "crop-right", "crop-top", "crop-bottom"}) {
            format.removeKey(key); // the very format that the listener reads
        }
        sendRaw(unit(0x65, 40), unit(0x41, 40));
        assertTrue(frameWithin(5000));
        assertArrayEquals(new int[] {1280, 720, 1280, 0, 1279, 0, 719, 720}, helper.getImageParams());
    }

    @Test
    public void aUnitIsFedOnlyWhenTheNextStartCodeEndsItEvenAcrossDatagrams() throws Exception {
        helper.init(0);
        byte[] slice = unit(0x41, 30);
        // Alone, the slice has no start code after it, so it stays buffered and no frame appears.
        sendRaw(slice);
        assertFalse(frameWithin(500));

        // The start code 00 00 00 01 is split across two datagrams. Once joined it ends the
        // buffered slice, and the trailing 0x41 begins a new unit that stays pending.
        sendRaw(new byte[] {0, 0}, new byte[] {0, 1, 0x41});
        assertTrue(frameWithin(5000));
        byte[] y = helper.getOutputBuffer(0);
        assertArrayEquals(slice, Arrays.copyOf(y, slice.length));
        // The byte just past the slice is 0 because the fed unit stops before the next start code
        // and the plane is zero-filled.
        assertEquals(0, y[slice.length]);
    }

    // read-out with no decoder, stop

    @Test
    public void readOutBeforeInitAndAfterCloseGivesNothingAndCloseStopsNetworkAndFreesPort3000() throws Exception {
        assertNoDecoder();
        helper.setParam("use_discovery", 1);
        // Binding 5252 plays the device's end, so the discovery packets that init sends can be
        // read here.
        try (DatagramSocket discovery = listen(5252)) {
            helper.init(0);
            ImageReader reader = helper.videoDecoder.imageReader;
            // The first discovery packet shows that the network is running before close.
            receive(discovery);
            helper.close();
            // close releases the ImageReader, so reading from it afterwards throws.
            assertThrows(IllegalStateException.class, reader::acquireLatestImage);
            assertTrue(within(2000, () -> {
                try (DatagramSocket port3000 = new DatagramSocket(3000)) {
                    return true; // the JDK frees it once the blocked receive has ended
                } catch (SocketException inUse) {
                    return false;
                }
            }));
            // A packet sent just before close may still be queued, so at most one is drained.
            discovery.setSoTimeout(300);
            try {
                receive(discovery); // one may have been on its way
            } catch (SocketTimeoutException none) {
                // none was
            }
            discovery.setSoTimeout(1500);
            // With 1.5 s and no further discovery packet, discovery has stopped.
            assertThrows(SocketTimeoutException.class, () -> receive(discovery));
        }
        assertNoDecoder();
    }

    @Test
    public void closeRightAfterInitStillEndsTheTcpClient() throws Exception {
        // The static SERVER_IP and SERVER_PORT point TcpClient at this server without any
        // discovery.
        try (ServerSocket server = new ServerSocket(0, 50, LOOPBACK)) {
            TcpClient.SERVER_IP = "127.0.0.1";
            TcpClient.SERVER_PORT = server.getLocalPort();
            // Three quick init and close cycles, where close may come before the client has
            // connected.
            for (int i = 0; i < 3; i++) {
                helper.init(0);
                helper.close();
            }
            // Each client may connect once before it sees the stop; one left running reconnects at once.
            server.setSoTimeout(2000);
            int connections = 0;
            try {
                // The loop gives up after four connections, since a fourth means some client kept
                // reconnecting.
                while (connections <= 3) {
                    server.accept().close();
                    connections++;
                }
            } catch (SocketTimeoutException ended) {
                // no client left
            }
            assertTrue(connections <= 3);
        }
    }

    /**
     * These checks apply while no decoder exists; clearImageReadyFlag must not throw then.
     */
    private void assertNoDecoder() {
        assertFalse(helper.isImageReady());
        assertNull(helper.getImageParams());
        assertNull(helper.getOutputBuffer(0));
        helper.clearImageReadyFlag();
    }
}
