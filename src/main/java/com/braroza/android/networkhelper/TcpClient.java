package com.braroza.android.networkhelper;

import android.os.Looper;
import android.util.Log;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Connects to the server set by setServerParams, forwards every read chunk to the listener, and
 * reconnects until stop().
 */
public class TcpClient implements Runnable{
	
    /**
     * Static, so setServerParams on any instance retargets every TcpClient.
     */
    static public String SERVER_IP = "";
    static public int SERVER_PORT = 0;
    
    private volatile boolean mRun = false;
    
    public interface OnReceiveEventListener {
        void onEvent(byte[] data, int size);
    }
	public void setOnReceiveEventListener(OnReceiveEventListener listener) {
        this.onReceive = listener;
    }
    private OnReceiveEventListener onReceive;
    
    private Thread receiverThread;
	
    public void start() {
        // Set here, not in run(): a stop() that comes before the thread runs must still end it.
        mRun = true;
        receiverThread = new Thread(this, "Socket read thread");
        receiverThread.start();
        
	}
    
    public void stop() {
		receiverThread = null;
		// The loop sees this within about a second, through the read timeout or the 1 s sleep.
		mRun = false;
    }
    
    public void setServerParams(String ip, int port){
    	Log.d("TCP Client", "setServerParams " + ip + ":" + port);
    	SERVER_IP = ip;
    	SERVER_PORT = port;
    }
    
	@Override
	public void run() {
		Looper.prepare();
		// once a connection has failed, every following attempt waits before reconnecting
		boolean failed = false;
		
		byte[] recv_buf = new byte[10000];
    	int recv_size;
		while (mRun){
			// Empty IP or port 0 means no server yet; it checks again every second.
			if (!"".equals(SERVER_IP) && SERVER_PORT != 0){
		        try {	        	
		            Log.d("TCP Client", "C: Connecting to " + SERVER_IP + ":" + SERVER_PORT + " ...");		            
		            InetAddress serverAddr = InetAddress.getByName(SERVER_IP);
		           
		            //create a socket to make the connection with the server
		            Socket socket = new Socket(serverAddr, SERVER_PORT);
		            socket.setTcpNoDelay(true);
		            // A second without data throws, closes the connection and counts as a failure.
		            socket.setSoTimeout(1000);
		            
		            boolean readFailed = false;
		            //read incoming data from the server
		            try{
		            	Log.d("TCP Client", "TCP connected");
		            	InputStream input = socket.getInputStream();
		               
						 // listen for incoming messages while mRun = true
						while (mRun) {
							// The listener gets the same buffer every time and must use or copy it
							// before returning.
							recv_size = input.read(recv_buf);
							// End of stream means the server closed. It reconnects without waiting
							// unless an earlier attempt failed.
							if (recv_size <= 0) {
								break;
							}
							if (onReceive != null) {
								onReceive.onEvent(recv_buf, recv_size);
							}
						}
		            } catch (Exception e) {
		            	readFailed = true;
		            } finally {
		                //the socket must be closed. It is not possible to reconnect to this socket
		                // after it is closed, which means a new socket instance has to be created.
		                socket.close();
		            }
		            if (readFailed) {
		            	failed = true;
		            } else {
		            	Log.d("TCP Client", "TCP disconnected");
		            }
		        } catch (Exception e) {
		            failed = true;
		        }	        
		        if (failed) {
		        	try {
		        		Thread.sleep(1000);
		        	} catch (Exception e) {
			        	
			    	}
		        }
			} else {
				 try {
			        	Thread.sleep(1000);
			        } catch (Exception e) {
				        	
				}
			}
		}
		
	}


}
