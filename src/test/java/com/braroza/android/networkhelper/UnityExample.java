package com.braroza.android.networkhelper;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

import standin.CameraDevice;
import standin.HardwareDecoder;

/**
 * The start: does Unity's part and no more, on Robolectric, with the camera device and the hardware
 * decoder played by the stand-ins in stubs/. Not in the default test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HardwareDecoder.Planes.class)
public class UnityExample {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        CameraDevice device = new CameraDevice();
        HardwareDecoder.install();
        NetworkHelper helper = new NetworkHelper();
        helper.setParam("show_log", 1);
        helper.setParam("use_discovery", 1);
        helper.setParam("use_tcp_video", 1);
        helper.init(0);
        int frames = 0;
        long deadline = System.currentTimeMillis() + 10000;
        // Unity's Update, once a frame.
        while (frames < 5 && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            if (helper.isImageReady()) {
                int[] params = helper.getImageParams();
                byte[] y = helper.getOutputBuffer(0);
                System.out.println("frame " + ++frames + ": params " + Arrays.toString(params)
                        + ", planes " + y.length + " " + helper.getOutputBuffer(1).length + " " + helper.getOutputBuffer(2).length
                        + ", Y starts " + Arrays.toString(Arrays.copyOf(y, 12)));
                helper.clearImageReadyFlag();
            }
            Thread.sleep(16);
        }
        helper.close();
        device.stop();
        assertTrue("no frame came within ten seconds", frames > 0);
    }
}
