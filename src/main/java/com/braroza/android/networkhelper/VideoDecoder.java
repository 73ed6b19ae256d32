/*
 * Turns a stream of H.264 Annex B bytes into decoded YUV frames. parseDatagram scans incoming
 * bytes for four-byte start codes, and feedDecoder passes each completed unit to a MediaCodec that
 * renders to an ImageReader surface; checkOutput then releases one output buffer with rendering
 * on. The ImageReader listener copies the Y, U and V planes into reusable arrays and reads size,
 * stride, crop and slice height from the codec's output format. A consumer polls imageUpdated,
 * reads planes through getOutputBuffer along with the geometry fields, then calls
 * clearImageReadyFlag. The constructor must have created and started the codec before any datagram
 * is parsed.
 */
package com.braroza.android.networkhelper;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoDecoder {
    final   int     DECODER_TYPE_AUTO = 0;
    final   int     DECODER_TYPE_QCOM = 1;
    final   int     DECODER_TYPE_GOOGLE = 2;

    MediaCodec.BufferInfo   info;
    MediaFormat             format;
    ImageReader             imageReader;
    MediaCodec              decoder;

    /**
     * Capacity of the unit assembly buffer; a unit that grows to one byte less than this is
     * discarded, as parseDatagram shows.
     */
    int         NALU_MAXLEN = 300000;
    byte        nalu_data[];
    int         nalu_data_position;
    /**
     * Count of consecutive zero bytes seen, from 0 to 3; at 3 the next byte decides whether a
     * start code has ended.
     */
    int         nalu_search_state = 0;

    boolean     firstNAL;
    int         codec_type = DECODER_TYPE_AUTO;

    public int  imageWidth = 0;
    public int  imageHeight = 0;
    public int  imageStride = 0;
    public int  imageCropLeft = 0;
    public int  imageCropRight = 0;
    public int  imageCropTop = 0;
    public int  imageCropBottom = 0;
    public int  imageSliceHeight = 0;
    /**
     * Set by the listener once all three planes and geometry fields are written, and cleared while
     * copying and by clearImageReadyFlag; the consumer polls it.
     */
    public boolean  imageUpdated = false;
    public boolean  buffersLocked = false;
    public boolean  show_log = false;
    Object      lock = new Object();

    /**
     * Y, U and V plane copies. They stay empty until the first frame and are replaced by new
     * arrays whenever a plane's capacity changes, so callers should fetch them again for each
     * frame.
     */
    byte[]      outputBuffer0 = new byte[]{};
    byte[]      outputBuffer1 = new byte[]{};
    byte[]      outputBuffer2 = new byte[]{};

    public VideoDecoder (int decoder_type) {

        MyLog.show("Creating VideoDecoder codec type " + decoder_type);
        ShowAvailableDecoders();

        codec_type = decoder_type;
        nalu_data = new byte[NALU_MAXLEN];
        nalu_data_position = 0;
        firstNAL = true;

        String decoder_name = MediaFormat.MIMETYPE_VIDEO_AVC;

        // ImageReader Initialization. 3rd parameter is important !
        MyLog.show("Creating ImageReader");
        imageReader = ImageReader.newInstance(1280, 720, ImageFormat.YUV_420_888, 3);
        // With a null handler the listener runs on the Looper of the thread that constructs this
        // object.
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader imageReader) {
                // acquireLatestImage skips older queued frames, so only the newest is copied;
                // closing it at the end returns it to the reader's pool.
                Image image = imageReader.acquireLatestImage();
                if (image == null) {
                    return;
                }
                // Cleared during the copy, so a poller that later sees true knows the copy
                // finished.
                imageUpdated = false;
                ByteBuffer Y = image.getPlanes()[0].getBuffer();
                if (outputBuffer0.length != Y.capacity()){    // if buffer changed...
                    outputBuffer0 = new byte[Y.capacity()];
                }
                Y.get(outputBuffer0);
                ByteBuffer U = image.getPlanes()[1].getBuffer();
                if (outputBuffer1.length != U.capacity()){    // if buffer changed...
                    outputBuffer1 = new byte[U.capacity()];
                }
                U.get(outputBuffer1);
                ByteBuffer V = image.getPlanes()[2].getBuffer();
                if (outputBuffer2.length != V.capacity()){    // if buffer changed...
                    outputBuffer2 = new byte[V.capacity()];
                }
                V.get(outputBuffer2);

                MediaFormat  mf = decoder.getOutputFormat();
                imageWidth = mf.getInteger(MediaFormat.KEY_WIDTH);
                imageHeight =mf.getInteger(MediaFormat.KEY_HEIGHT);
                // A key the output format lacks takes its default: stride and slice height as the
                // frame's size, no crop.
                imageStride = getInteger(mf, "stride", imageWidth);
                imageCropLeft = getInteger(mf, "crop-left", 0);
                // Crop bounds are inclusive: a 1280x720 frame with no crop keys gets right 1279
                // and bottom 719.
                imageCropRight = getInteger(mf, "crop-right", imageWidth - 1);
                imageCropTop = getInteger(mf, "crop-top", 0);
                imageCropBottom = getInteger(mf, "crop-bottom", imageHeight - 1);
                imageSliceHeight = getInteger(mf, "slice-height", imageHeight);

                MyLog.show("new image " + image.getWidth() + "x" + image.getHeight() + " format "+ mf);
                imageUpdated = true;
                image.close();
            }
        }, null);
        imageReader.getSurface();

        // Set preffered decoder. H264
        String mime = MediaFormat.MIMETYPE_VIDEO_AVC;

        format = MediaFormat.createVideoFormat(mime, 1280, 720);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);

        try {
            // Any other type value leaves decoder unset, so configure below throws and its catch
            // logs the error.
            switch (decoder_type)
            {
                case    DECODER_TYPE_AUTO:
                    decoder = MediaCodec.createDecoderByType(mime);
                    break;

                case    DECODER_TYPE_QCOM:
                    decoder_name = "OMX.qcom.video.decoder.avc";
                    decoder = MediaCodec.createByCodecName(decoder_name);
                    break;

                case    DECODER_TYPE_GOOGLE:
                    decoder_name = "OMX.google.h264.decoder";
                    decoder = MediaCodec.createByCodecName(decoder_name);
                    break;
            }
            MyLog.show("Decoder created: " + decoder_name);

        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            MyLog.show("Error creating decoder");
            return;
        }

        try {
            decoder.configure(format, imageReader.getSurface(), null, 0);

            if (decoder == null) {
                MyLog.show("Can't configure decoder!");
                return;
            }
            info = new MediaCodec.BufferInfo();
            decoder.start();

        } catch (Exception e) {
            e.printStackTrace();
            MyLog.show("error config decoder");
        }
    }

    private byte[]      DummySPS = new byte[] {0, 0, 0, 1, 0x67, 0x64, 0x00, 0x20, (byte) 0xac, 0x2b, 0x40, 0x20, 0x02, 0x0d, (byte)0x80, (byte) 0x88, 0x00, 0x00, 0x1f, 0x40, 0x00, 0x0e, (byte)0xa6, 0x04, 0x7a, 0x55};
    private byte[]      DummyPPS = new byte[] {0, 0, 0, 1, 0x68, (byte)0xee, 0x3c, (byte)0xb0};



    /**
     * Copies one unit into a codec input buffer, polling without a timeout until one is free, then
     * drains at most one output buffer. The wall clock in milliseconds is passed as the
     * presentation time.
     */
    private void feedDecoder(byte[] nal, int nal_size) {
        // Wait for a free input buffer; an error drops the unit
        while (true) {
            try {
                int inIndex = decoder.dequeueInputBuffer(0);
                if (inIndex >= 0) {
                    ByteBuffer buffer = decoder.getInputBuffer(inIndex);
                    buffer.put(nal, 0, nal_size);
                    long timestamp = System.currentTimeMillis();
                    decoder.queueInputBuffer(inIndex, 0, nal_size, timestamp, 0);

                    break;
                }
            } catch (Exception e) {
                MyLog.show("Error Qeueing in/out Buffers");
                break;
            }
        }
        // One output check per input unit means output is drained only at the pace that units
        // arrive.
        checkOutput();
    }

    /**
     * Plane 0 is Y, 1 is U and 2 is V; any other index gives null.
     */
    public byte[] getOutputBuffer(int plane){
        if (plane == 0){
            return outputBuffer0;
        }
        if (plane == 1){
            return outputBuffer1;
        }
        if (plane == 2){
            return outputBuffer2;
        }
        return null;
    }

    /** MediaFormat.getInteger(name, defaultValue) only came with API 29. */
    private static int getInteger(MediaFormat format, String name, int defaultValue) {
        return format.containsKey(name) ? format.getInteger(name) : defaultValue;
    }

    public void clearImageReadyFlag(){
        imageUpdated = false;
    }

    /**
     * Appends bytes to the unit buffer and finds start codes across datagram boundaries, since the
     * position and search state persist between calls. Example: the buffer holds 00 00 00 01 AA
     * BB, then 00 00 00 01 arrives; the position reaches 10, a 6-byte unit (start code plus AA BB)
     * is fed, and the position becomes 4 so the new start code stays at indices 0 to 3.
     */
    public void parseDatagram(byte[] data, int length){
        try{
            for (int i = 0; i < length; i++) {
                // Fill NALU by datagram content
                nalu_data[nalu_data_position++] = data[i];

                // On reaching 299999 bytes the partial unit is dropped and filling restarts at
                // index 0.
                if (nalu_data_position == NALU_MAXLEN -1){
                    MyLog.show("NALU Overflow");
                    nalu_data_position =0;
                }

                // Find start regime:
                switch (nalu_search_state){
                    case 0:
                        if (data[i] == 0){ // Count zeros
                            nalu_search_state++;
                        }else{
                            nalu_search_state = 0;
                        }
                        break;
                    case 1:
                        if (data[i] == 0){ // Count zeros
                            nalu_search_state++;
                        }else{
                            nalu_search_state = 0;
                        }
                        break;
                    case 2:
                        if (data[i] == 0){ // Count zeros
                            nalu_search_state++;
                        }else{
                            nalu_search_state = 0;
                        }
                        break;
                    // A 1 here completes 00 00 00 01; any other byte, including a fourth zero,
                    // resets the count. A stream that opens with a start code first feeds an empty
                    // unit of size 0.
                    case 3: {
                        if (data[i] == 1){
                            // Forces indices 0 to 3 to the start code, so both the unit fed now
                            // and the next unit begin with it, even after a reset by overflow.
                            nalu_data[0] = 0;
                            nalu_data[1] = 0;
                            nalu_data[2] = 0;
                            nalu_data[3] = 1;
                            feedDecoder(nalu_data, nalu_data_position - 4);
                            nalu_data_position = 4;
                        }
                        nalu_search_state = 0;
                        break;
                    }
                } // Switch
            } // for
        }catch (Exception ex){
            MyLog.show("Error H264 parsing");
        }
    }

    /**
     * Takes at most one output buffer without waiting. A format change is only logged, since the
     * listener reads the format again for every frame.
     */
    private void checkOutput(){
        try{
            // A true render flag sends the frame to the ImageReader.
            int outIndex = decoder.dequeueOutputBuffer(info, 0);
            if (outIndex >= 0) {
                decoder.releaseOutputBuffer(outIndex, true);
            }else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                // OUTPUT CHANGED. Print new format
                MediaFormat  mf = decoder.getOutputFormat();
                MyLog.show("output format changed to "+ mf.toString());
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }


    /**
     * Logs the name of every decoder, skipping encoders, with its supported MIME types.
     */
    public void ShowAvailableDecoders()
    {
        MyLog.show("Available decoders:");

        MediaCodecInfo[] codecInfos = getCodecs();
        for(int j=0;  j<codecInfos.length; j++)
        {
            if(!codecInfos[j].isEncoder())
            {
                String[] codecTypes = codecInfos[j].getSupportedTypes();
                MyLog.show( codecInfos[j].getName() );
                for (int k = 0; k < codecTypes.length; k++) {
                    MyLog.show( "     " + codecTypes[k] );
                }
            }
        }
    }

    private MediaCodecInfo[] getCodecs() {
        // From API 21 the full codec list is taken in one call; older releases enumerate by index
        // through the static methods.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return (new MediaCodecList(MediaCodecList.ALL_CODECS)).getCodecInfos();
        } else {
            int numCodecs = MediaCodecList.getCodecCount();
            MediaCodecInfo[] mediaCodecInfos = new MediaCodecInfo[numCodecs];

            for(int i = 0; i < numCodecs; ++i) {
                mediaCodecInfos[i] = MediaCodecList.getCodecInfoAt(i);
            }

            return mediaCodecInfos;
        }
    }
}
