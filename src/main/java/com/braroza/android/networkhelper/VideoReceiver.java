/*
 * Receives UDP datagrams on a port in a background thread and passes each payload, with the
 * sender's address and port, to a registered listener. start binds the socket once and spawns the
 * reading thread; stop closes the socket and clears the field, which ends the read loop. The
 * listener runs on the reading thread.
 */
package com.braroza.android.networkhelper;

import android.os.Looper;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Timer;

public class VideoReceiver implements Runnable{
	private OnReceiveEventListener 		onReceive;
	private Timer 						discoveryTimer;
	
	private long 		timestamp;
	private Thread      receiverThread;
	private volatile DatagramSocket udpSocket;

	
	public VideoReceiver()
	{

	}
	
	public void 			setOnReceiveEventListener(OnReceiveEventListener v){onReceive = v;}
	
	public void start(int port) {
		Log.d("test", "VideoReceiver start");
		try
		{
			// A second start reuses the bound socket but starts another reading thread.
			if(udpSocket == null)
			{
				// Unbound first: the reuse flag only counts when set before the bind.
				udpSocket = new DatagramSocket(null);
				udpSocket.setReuseAddress(true);
				udpSocket.bind(new InetSocketAddress(port));
				Log.d("test", "UDP socket created");
			}
		}
		catch(Exception ex)
		{
			Log.d("UDP", "UDP socket init error: "+ex.toString());
		}
		
		receiverThread = new Thread(this, "Socket read thread");
		receiverThread.start();			
		Log.d("test", "UDP socket reading started");		
	}
	
	public void stop()
	{
		Log.d("test", "VideoReceiver stop");
		receiverThread = null;
		if(udpSocket != null)
		{
			// Closing wakes a blocked receive with an exception; the loop then sees null and
			// exits.
			udpSocket.close();
			udpSocket = null;
		}
	}	
					
	@Override
	public void run() {
	    // Gives the reading thread a Looper, so code called from the listener that needs one can
	    // be created here.
	    Looper.prepare();
	    
		int buffer_size = 60000;
		
		byte[] buf = new byte[buffer_size];
		// One packet and buffer serve every datagram, so the listener must consume the data before
		// returning; bytes beyond 60000 are discarded.
		DatagramPacket packet = new DatagramPacket(buf, buf.length);		
		
		while(udpSocket != null)
		{
			try 
			{
				udpSocket.receive(packet);
				
				int len = packet.getLength();	
				
				onReceive(packet.getData(), len, packet.getAddress().getHostAddress(), packet.getPort());
				
			} 
			catch (Exception e) {
				Log.d("UDP", "UDP receive failed "+e.toString());
			}
		}
	}		
	
	private void onReceive(byte[] data, int size, String ip, int port)
	{
		// Records the time of the most recent datagram.
		timestamp = System.currentTimeMillis();
		
		if(onReceive != null)
		{
			onReceive.onEvent(data, size, ip, port);
		}
	}
	
	public interface OnReceiveEventListener{
		void onEvent(byte[] data, int size, String ip, int port);
	}		

}
