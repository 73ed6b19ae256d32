package standin;

import android.graphics.Canvas;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;

/**
 * Stand-in for the device's hardware H.264 decoder on the Android host here (Robolectric); the
 * decoder is a device and is not rebuilt. It decodes no H.264: for each coded slice unit (NAL types
 * 1 and 5) it lays the unit's bytes over a Y plane of width by height and U and V planes of a
 * quarter of that, and posts the frame to the output surface. Frames thus carry the bytes that
 * arrived.
 */
public class HardwareDecoder implements ShadowMediaCodec.CodecConfig.Codec {
    /** The MIME type and the two codec names that VideoDecoder asks for. */
    static final String[] NAMES = {MediaFormat.MIMETYPE_VIDEO_AVC, "OMX.qcom.video.decoder.avc", "OMX.google.h264.decoder"};
    /** VideoDecoder's NALU_MAXLEN: a unit of that size must fit in one input buffer. */
    static final int INPUT_SIZE = 300000;

    /** Y, U and V of the frame posted last, handed to the image by {@link Planes}. */
    static volatile ByteBuffer[] frame;

    private Surface surface;
    private int width;
    private int height;

    /** Adds the stand-in to MediaCodec and MediaCodecList; Robolectric clears both before each test. */
    public static void install() {
        for (String name : NAMES) {
            ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(INPUT_SIZE, INPUT_SIZE, new HardwareDecoder()));
            if (!name.equals(NAMES[0])) {
                ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name)
                        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                                .setMediaFormat(MediaFormat.createVideoFormat(NAMES[0], 1280, 720))
                                .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible})
                                .build())
                        .build());
            }
        }
    }

    @Override
    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
        this.surface = surface;
        width = format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.getInteger(MediaFormat.KEY_HEIGHT);
        // What a real decoder reports on its output format.
        format.setInteger("stride", width);
        format.setInteger("slice-height", height);
        format.setInteger("crop-left", 0);
        format.setInteger("crop-right", width - 1);
        format.setInteger("crop-top", 0);
        format.setInteger("crop-bottom", height - 1);
    }

    @Override
    public void process(ByteBuffer in, ByteBuffer out) {
        byte[] unit = new byte[in.remaining()];
        in.get(unit);
        int type = unit.length > 4 ? unit[4] & 0x1f : 0;
        if (type != 1 && type != 5) {
            return;
        }
        ByteBuffer[] planes = {ByteBuffer.allocate(width * height), ByteBuffer.allocate(width * height / 4), ByteBuffer.allocate(width * height / 4)};
        for (ByteBuffer plane : planes) {
            plane.put(unit, 0, Math.min(unit.length, plane.capacity()));
        }
        frame = planes;
        Canvas canvas = surface.lockCanvas(null);
        surface.unlockCanvasAndPost(canvas);
    }

    /** Hands the last frame's planes to the ImageReader's images, which have none on Robolectric. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class Planes extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject private Object image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int readerFormat, long readerUsage) throws ClassNotFoundException {
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object[] planes = (Object[]) Array.newInstance(planeClass, numPlanes);
            for (int i = 0; i < numPlanes; i++) {
                ByteBuffer buffer = frame[i].duplicate();
                buffer.clear();
                planes[i] = ReflectionHelpers.callConstructor(planeClass,
                        ClassParameter.from(image.getClass(), image),
                        ClassParameter.from(int.class, i == 0 ? getWidth() : getWidth() / 2),
                        ClassParameter.from(int.class, 1),
                        ClassParameter.from(ByteBuffer.class, buffer));
            }
            return planes;
        }
    }
}
