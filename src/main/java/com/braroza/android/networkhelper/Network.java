/*
 * Runs a UDP link to one remote device: it finds the device by broadcast, keeps it alive and hands
 * video payloads to a listener. start() opens a UDP socket on a free port, starts a reader thread
 * that loops over run() and onReceive(), starts a one-second timer task, and starts a TcpClient
 * whose bytes go to the same video listener. The reader and timer threads share deviceFound,
 * deviceHost, devicePort and lastPacketTimestamp. The first valid packet from any sender makes it
 * the device, and five seconds of silence drops it. start() must run before any send, since every
 * datagram goes out on the socket it creates.
 */
package com.braroza.android.networkhelper;

import android.os.AsyncTask;
import android.os.Looper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Timer;
import java.util.TimerTask;

public class Network implements Runnable {
	/**
	 * Packet type, carried in header byte 1; onReceive acts only on DATA and VIDEO, and sendPacket
	 * always writes DATA.
	 */
	private final byte PACKET_TYPE_DATA   =  0;
	private final byte PACKET_TYPE_VIDEO  =  1;
	private final byte PACKET_TYPE_AUDIO  =  2;
	private final byte PACKET_TYPE_CAM    =  3;
    private final byte PACKET_TYPE_FILE    =  4;

	/**
	 * Command codes, carried as the first payload byte of a DATA packet.
	 */
	private final byte PACKET_DISCOVERY    =  0;
	private final byte PACKET_DISCOVERY_ANSWER   =  1;
	private final byte PACKET_CLIENT_ALIVE    =  2;
	private final byte PACKET_CLIENT_GONE   =  3;
	private final byte PACKET_SERVER_STATUS  =  4;
	private final byte PACKET_CLIENT_BINARY_DATA  =  5;
	private final byte PACKET_CAMERA_BINARY_TELEMETRY  =  6;
	private final byte PACKET_CAMERA_TEXT_TELEMETRY  =  7;
	private final byte PACKET_SERVER_RC_MENU  =  8;
	private final byte PACKET_PREVIEW_REQUEST = 9;
	private final byte PACKET_PREVIEW_ANSWER = 10;

	private final int DISCOVERY_PORT = 5252;
	// Read once from the system property discovery_host; the broadcast address unless it is set.
	private final String DISCOVERY_HOST = System.getProperty("discovery_host", "255.255.255.255");
	
	/**
	 * Header layout: byte 0 start byte, byte 1 type, bytes 2-3 payload length (low byte first),
	 * bytes 4-7 packet id, bytes 8-11 offset. On receive, the payload length comes from the
	 * datagram size, not from bytes 2-3.
	 */
	private final int HEADER_LEN = 12; //offset before data
	
	private final byte START_BYTE = 0x52;
	
	/**
	 * Volatile because stop() sets it to null on another thread, which ends the reader loop in
	 * run().
	 */
	private volatile DatagramSocket udpSocket;
	
    private Thread receiverThread;

    private OnReceiveVideoEventListener onReceiveVideo;
    private OnReceiveDataEventListener onReceiveData;
    
    /**
     * Time of the last accepted packet; 0 means no device is connected, and the timer compares
     * against it for the five-second timeout.
     */
    private long lastPacketTimestamp = 0;
	private Timer discoveryTimer;
	/**
	 * Goes up by one per sendPacket call; only its low 32 bits reach the header.
	 */
	private long packet_counter = 0;
	private Boolean deviceFound = false;
	private String deviceHost = "";
	private int devicePort = 0;

	private TcpClient mTcpClient = null;
	
	/**
	 * Read by the timer task and by onDeviceConnected; NetworkHelper sets them before start().
	 */
	public boolean use_discovery = true;
	public boolean use_tcp_video = true;
	
    public interface OnReceiveVideoEventListener {
        void onEvent( byte[] data, int size);
    }
    public interface OnReceiveDataEventListener {
        void onEvent( byte[] data, int size, String host, int port);
    }
	
	public void setOnReceiveVideoEventListener(OnReceiveVideoEventListener listener) {
        this.onReceiveVideo = listener;
    }
	
	public void setOnReceiveDataEventListener(OnReceiveDataEventListener listener) {
        this.onReceiveData = listener;
    }
	    
    /**
     * If socket creation fails, the error is only logged, and the reader loop exits at once
     * because udpSocket stays null.
     */
    public void start() {
		MyLog.show("Network start");
  
        try {
            // stop() sets udpSocket to null, so a start() after stop() builds a new socket.
            if (udpSocket == null) {
                udpSocket = new DatagramSocket(0);
                udpSocket.setReuseAddress(true);
                udpSocket.setBroadcast(true);
                MyLog.show("Network UDP socket created");
            }
        } catch (Exception e) {
            MyLog.show("Network UDP socket init error: " + e.toString());
        }

        receiverThread = new Thread(this, "Socket read thread");
        receiverThread.start();
        
        discoveryTimer = new Timer();
		// First tick after 100 ms, then one per second, so the timeout check can fire up to about
		// one second after the five-second mark.
		discoveryTimer.schedule(discoveryTask, 100, 1000);
		
		// Bytes from the TCP stream reach the same video listener as UDP video packets.
		mTcpClient = new TcpClient();
		mTcpClient.setOnReceiveEventListener(new TcpClient.OnReceiveEventListener() {
            @Override
            public void onEvent(byte[] data, int size) {  
            	if (onReceiveVideo != null){
            		onReceiveVideo.onEvent(data, size);
            	}
            }
        });
		mTcpClient.start();
	}
    
    /**
     * Closing the socket makes the blocked receive() on the reader thread throw; that is logged,
     * and the loop then stops because udpSocket is null.
     */
    public void stop() {
		receiverThread = null;
		if (discoveryTimer != null) {
			discoveryTimer.cancel();
			discoveryTimer = null;
		}
		if (udpSocket != null) {
			udpSocket.close();
			udpSocket = null;
		}
		if (mTcpClient != null){
			mTcpClient.stop();
			mTcpClient = null;
		}
    }
        
    @Override
	public void run() {
        // Prepare a looper for this thread
        Looper.prepare();
        
        // One buffer and one packet object serve every receive.
        final int buffer_size = 60000;
        byte[] buf = new byte[buffer_size];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        while (udpSocket != null) {
        	try {
        		udpSocket.receive(packet);
        		if (packet.getLength()<=0){
        			continue;
        		}
        		// getData() returns the shared buffer, so onReceive copies the payload out before
        		// the next receive overwrites it.
        		byte[] recv = packet.getData();
        		int size = packet.getLength();
        		String host = packet.getAddress().getHostAddress();
        		int port = packet.getPort();
        		
        		onReceive(recv, size, host, port);
        	} catch (Exception e) {
        		MyLog.show( "UDP receive failed " + e.toString());
        	}
        }
    }

    
    /**
     * Example: a 1012-byte datagram with byte 0 equal to START_BYTE gives data_len 1000, copied
     * from offset 12. A datagram of exactly 12 bytes gives an empty payload but still counts as a
     * sign of life.
     */
    private void onReceive(byte[] recv, int size, String host, int port) {
    	//start byte
		if (recv[0] != START_BYTE){
			return;
		}    
    	if (size < HEADER_LEN) {
    		return;
    	}
    	int data_len = size - HEADER_LEN;
		byte [] data = new byte[data_len];
		System.arraycopy(recv, HEADER_LEN, data, 0, data_len);
		// A timestamp of 0 means no device. The first packet of any type makes its sender the
		// device and points the TCP client at the same host and port.
		// Locked with onDeviceDisconnected, so a timeout on the timer thread can't fall between them.
		synchronized (this) {
			if (lastPacketTimestamp == 0) {
				onDeviceConnected(host, port);
			}

			lastPacketTimestamp = System.currentTimeMillis();
		}
		// Other type values are ignored, but they have already refreshed the timestamp above.
		switch (recv[1]) {
			case PACKET_TYPE_DATA:  //first byte - command type
				if (data_len > 0 && data[0] == PACKET_DISCOVERY_ANSWER && !deviceFound) {
					onDeviceFound(host, port);
				}
        		break;
        	case PACKET_TYPE_VIDEO:
        		// The payload reaches the listener with the 12-byte header already removed.
        		if (onReceiveVideo != null){
        			onReceiveVideo.onEvent(data, data_len);
        		}
				break;
			case PACKET_TYPE_AUDIO:
				break;
		}
    }

	/**
	 * Records the address only; it neither touches the TCP client nor the timestamp.
	 */
	private void onDeviceFound(String host, int port) {
				deviceHost = host;
				devicePort = port;
				deviceFound = true;
				MyLog.show("Found device on " + host + ":" + port);
	}

	/**
	 * Runs under the lock in onReceive. The TCP client is pointed at the UDP sender's host and
	 * port only when use_tcp_video is set.
	 */
	private void onDeviceConnected(String host, int port) {
				deviceHost = host;
				devicePort = port;
				deviceFound = true;

				MyLog.show("Device " + deviceHost + ":" + devicePort + " connected");

				if (use_tcp_video && mTcpClient != null) {
					mTcpClient.setServerParams(host, port);
				}
	}

	/**
	 * Resetting the timestamp to 0 makes the next packet run onDeviceConnected again. Empty TCP
	 * params leave TcpClient idle and retrying once per second.
	 */
	private synchronized void onDeviceDisconnected(String host, int port) {
		deviceHost = "";
		devicePort = 0;
		deviceFound = false;
		lastPacketTimestamp = 0;

		if (mTcpClient != null) {
			mTcpClient.setServerParams("", 0);
		}

		MyLog.show("Device " + host + ":" + port + " disconnected");
	}
    
    /**
     * Runs on the Timer thread. Example: last packet at t=10000 ms and a tick at t=15100 gives a
     * delta of 5100, which is over 5000, so the device is dropped; the next tick broadcasts
     * discovery again if use_discovery is set.
     */
    private TimerTask discoveryTask = new TimerTask(){
         @Override
         public void run() {
        	if (use_discovery && !deviceFound) {
				sendDiscovery();
			}
        	if (deviceFound) {
				sendAlive(deviceHost, devicePort);
			}
        	if (deviceFound) {
				long deltaT = System.currentTimeMillis() - lastPacketTimestamp;
				MyLog.show("delta " + deltaT);
				if (deltaT > 5000) {
					onDeviceDisconnected(deviceHost, devicePort);
				}
			}
         } 
    };
    
    private void sendDiscovery() {
    	MyLog.show("Sending discovery packet");
		// Sends a 13-byte datagram: the header plus the one-byte discovery command.
		sendPacket(new byte[] {PACKET_DISCOVERY}, 1, DISCOVERY_HOST, DISCOVERY_PORT);
	}
    
    private void sendAlive(String host, int port) {
   		MyLog.show("Sending alive packet to " + host + ":" + port);
		// The second payload byte tells the device whether TCP video is wanted (1) or not (0).
		sendPacket( new byte[] {PACKET_CLIENT_ALIVE, (byte) (use_tcp_video ? 1 : 0)}, 2, host,  port);
	}

	/**
	 * Wraps the first size bytes of data in the header. The length field holds only 16 bits.
	 * Example: size 2 and counter 258 give bytes 2-3 = 02 00 and bytes 4-7 = 02 01 00 00.
	 */
	public void sendPacket(byte[] data, int size, String host, int port) {
		byte[] buffer = new byte[size + HEADER_LEN];
		
		buffer[0] = START_BYTE;
		
		//type of packet
		buffer[1] = PACKET_TYPE_DATA;

		//data length
		buffer[2] = (byte) ((size >> 0) & 0xFF);
		buffer[3] = (byte) ((size >> 8) & 0xFF);

		//packet ID
		buffer[4] = (byte) ((packet_counter >> 0) & 0xFF);
		buffer[5] = (byte) ((packet_counter >> 8) & 0xFF);
		buffer[6] = (byte) ((packet_counter >> 16) & 0xFF);
		buffer[7] = (byte) ((packet_counter >> 24) & 0xFF);
		
		//packet offset
		buffer[8] = (byte) ((1 >> 0) & 0xFF);
		buffer[9] = (byte) ((0 >> 8) & 0xFF);
		buffer[10] = (byte) ((0 >> 16) & 0xFF);
		buffer[11] = (byte) ((0 >> 24) & 0xFF);
		
		//copy data
		System.arraycopy(data, 0, buffer, HEADER_LEN, size);
		
		//send
		send(buffer, size + HEADER_LEN, host, port);
		
		packet_counter++;
	}
	
	/**
	 * Host name lookup runs on the calling thread; the actual send is passed to an AsyncTask. Any
	 * lookup error is dropped without a log line.
	 */
	public void send(byte[] recv, int len, String host, int port) {
		try {
			DatagramPacket packet = new DatagramPacket(recv, len);
			packet.setAddress( InetAddress.getByName(host) );
			packet.setPort(port);
			new RequestTask().execute(packet);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Sends on the shared udpSocket, so the device's replies come back to the port the reader
	 * thread listens on; send errors are ignored.
	 */
	class RequestTask extends AsyncTask<DatagramPacket, String, String> {
        @Override
        protected String doInBackground(DatagramPacket... params) {
        	try {
        	    //send the UDP packet
                udpSocket.send(params[0]);
        	} catch (Exception e) {
        	}
            return null;
        }
    }
}
