/*
 * Gives Unity one object that builds and drives the video pipeline. setParam stores flags, and
 * init builds a VideoDecoder, a VideoReceiver and a Network, wiring both sources into
 * videoDecoder.parseDatagram. Unity then polls isImageReady, reads the frame with getOutputBuffer
 * and getImageParams, and calls clearImageReadyFlag. use_discovery and use_tcp_video are copied
 * into Network only at init, so set them first; close tears everything down.
 */
package com.braroza.android.networkhelper;

public class NetworkHelper {

	VideoReceiver videoReceiver;
	VideoDecoder videoDecoder;
	Network network;
	
	public boolean use_discovery = false;
	public boolean use_tcp_video = false;
	
	public boolean show_log = false;
	
	public NetworkHelper() {
        MyLog.show("NetworkHelper created");
	}
	
	/**
	 * Unknown names are ignored, any nonzero value means true, and the result is always 0.
	 * show_log reaches MyLog at once; the other flags take effect at the next init.
	 */
	public int setParam(String name, int value) {
		MyLog.show("NetworkHelper set param " + name + " = " + value);
		
		switch (name) {
			default:
				break;
		
			case "use_discovery":
				if (value == 0){
					use_discovery = false;
				}else{
					use_discovery = true;
				}
				break;
				
			case "use_tcp_video":
				if (value == 0){
					use_tcp_video = false;
				}else{
					use_tcp_video = true;
				}
				break;
				
			case "show_log":
				if (value == 0){
					show_log = false;
				}else{
					show_log = true;
				}
				MyLog.show_log = show_log;
				break;
		}
		return 0;
	}
	
	/**
	 * Starts with close(), so a repeated init replaces the old objects rather than running them
	 * side by side.
	 */
	public int init(int decoderType) {
		close();
		MyLog.show("NetworkHelper init");
		videoDecoder = new VideoDecoder(decoderType);
		// The decoder gets the show_log value held at init; later changes do not reach it.
		videoDecoder.show_log = show_log;
    	
    	videoReceiver = new VideoReceiver();
        // Each chunk from the receiver goes straight to the decoder; the null check covers a
        // close() that has already run.
        videoReceiver.setOnReceiveEventListener(new VideoReceiver.OnReceiveEventListener() {
            @Override
            public void onEvent(byte[] data, int size, String host, int port) {
                if (videoDecoder != null){
                	videoDecoder.parseDatagram(data, size);
                }
            }
        });
        videoReceiver.start(3000);
        
        network = new Network();
        network.use_discovery = use_discovery;
        network.use_tcp_video = use_tcp_video;
        
        network.setOnReceiveDataEventListener(new Network.OnReceiveDataEventListener(){
        	@Override
            public void onEvent(byte[] data, int size, String host, int port) {  
            }
        });
        
        // Video from Network, both UDP payloads and TCP bytes, goes to the same decoder as the
        // VideoReceiver chunks.
        network.setOnReceiveVideoEventListener(new Network.OnReceiveVideoEventListener(){
        	@Override
            public void onEvent(byte[] data, int size) {  
        		if (videoDecoder != null){
                	videoDecoder.parseDatagram(data, size);
                }
            }
        });
        network.start();
        return 0;
	}
	
	/**
	 * Each part is checked for null and then set to null, so close() can run before init or twice,
	 * and later Unity calls get their null or false defaults.
	 */
	public void close() {
        MyLog.show("NetworkHelper close");
		if (network != null) {
			network.stop();
			network = null;
		}
		
		if (videoDecoder != null){
			if (videoDecoder.decoder != null) {
				videoDecoder.decoder.release();
			}
			videoDecoder.imageReader.close();
			videoDecoder = null;
		}

		if (videoReceiver != null){
			videoReceiver.stop();
			videoReceiver = null;
		}
	}
	
	//unity C# requests
	public byte[] getOutputBuffer(int bufferIndex) {
		if (videoDecoder == null) {
			MyLog.show("getOutputBuffer request but videoDecoder is NULL");
			return null;
		}
		
		MyLog.show("Request from Unity: getOutputBuffer " + bufferIndex);
		
		return videoDecoder.getOutputBuffer(bufferIndex);
	}
	
	/**
	 * Unity polls this flag, reads the frame, then calls clearImageReadyFlag.
	 */
	public boolean isImageReady() {
		if (videoDecoder == null) {
			MyLog.show("isImageReady request but videoDecoder is NULL");
			return false;
		}
		return videoDecoder.imageUpdated;
	}
	
	public void clearImageReadyFlag() {
		if (videoDecoder == null) {
			MyLog.show("clearImageReadyFlag request but videoDecoder is NULL");
			return;
		}
		videoDecoder.imageUpdated = false;
	}
	
	/**
	 * The array order is width, height, stride, crop left, crop right, crop top, crop bottom,
	 * slice height; null before init.
	 */
	public int[] getImageParams() {
		if (videoDecoder == null) {
			MyLog.show("getImageParams request but videoDecoder is NULL");
			return null;
		}
		MyLog.show("Request from Unity: getImageParams res: " + videoDecoder.imageWidth + "x" + videoDecoder.imageHeight);
		
		int[] ret = {videoDecoder.imageWidth, 
				     videoDecoder.imageHeight, 
				     videoDecoder.imageStride, 
				     videoDecoder.imageCropLeft,
				     videoDecoder.imageCropRight,
				     videoDecoder.imageCropTop,
				     videoDecoder.imageCropBottom,
				     videoDecoder.imageSliceHeight};
		
		return ret;
	}
}
