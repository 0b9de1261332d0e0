package com.renvirel.http;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** 
* <p>Description: Input stream over HTTP GET connections</p> <p>Sends the sessionID with each GET and reopens the connection when it ends</p> 
*/ 
public class HttpInputStream  extends InputStream {
	
	String url;
	HttpConnection connection;
	InputStream stream;
	
	String sessionId;
	
	boolean firstRead = true;
	boolean open = true;
	
	private boolean closeRequested=false;
	Object lock = new Object();
    
    Thread controllerThread;
	int backoff = 1;
	int receivedBytes = 0;
	
	public HttpInputStream(String url, String sessionId) throws IOException {
		this.url = url;
		this.sessionId = sessionId;
	}
	
    public int read() throws IOException {
	if (!open) return -1; //means connection was closed
	
	int c = 0;
	
	if(firstRead) {
	    try{
	    	//Wait before the first connection
		    Thread.sleep(2000);
		    
	    } catch(InterruptedException ie) {}
	    firstRead = false;
	}
	
	int response=HttpConnection.HTTP_OK;
	
	if (connection==null)
	    //Open a new connection
	    response = openConnection();
	else
		backoff = 1;
	
	//Read the next byte; a connection that failed to open counts as ended
	try {
	    c = (response == -1) ? -1 : stream.read();
	}catch (IOException  e){
	    System.out.println("HTTP Read Timeout");
	    System.out.println(e.getMessage());
	    c=-1;
	}
	
	System.out.print((char)c);
	if (c != -1) receivedBytes++;
	
	if ( c == -1 || response!=HttpConnection.HTTP_OK ) {
	    try {
		if (stream != null) stream.close();
	    } catch (IOException e) {
		System.out.println("Exception in.close() when c == -1 || response!=200");
	    }
	    try {
		connection.close();
	    } catch (IOException e) {
		System.out.println("Exception conn.close() when c == -1 || response!=200");
	    } 
	    
	    connection=null;
	    
	    //Get 404 - close the stream
	    if (response==HttpConnection.HTTP_NOT_FOUND) {
		return -1;
	    } 
	    
	    try
	    {
		
		System.out.println("waiting "+ (backoff/2) + " sec for a new connection...");
		
		wakeController(); //Release the previous controller thread
		
		for (int wait=0; wait<backoff; wait++){
		    Thread.sleep(500);
		}
		
		if (backoff<=60) backoff*=2;
		
	    } catch (InterruptedException e)
	    {
		e.printStackTrace();
	    }
	    
	    
	    
	    //Return Space Character
	    c=' ';
	}
	
	return c;
    }
    
    /**
     * Hands back the one byte a read() gives, so a reader asking for a whole buffer gets each
     * byte as it arrives.
     */
    public int read(byte[] b, int off, int len) throws IOException {
	if (len == 0) return 0;
	int c = read();
	if (c == -1) return -1;
	b[off] = (byte) c;
	return 1;
    }
    
    private int openConnection() throws IOException {
		//Will create a Connection instance 
		connection = (HttpConnection)
			   Connector.open(url);
		connection.setRequestMethod("GET");
		connection.setRequestProperty("key", sessionId);
		System.out.println("opening... " + connection.getHost() + " " + connection.getPort());
		
		//Start a controller thread that closes the connection if it stays idle too long
		try {
			
			wakeController(); //Release the previous controller thread
			
			// each controller closes only the connection it was started for
			final HttpConnection watched = connection;
			controllerThread = new Thread() {
				public void run () {
	    	    
					closeRequested=true;
					try {
						
						System.out.println(">>>>> controllerThread started");
						synchronized (lock) { lock.wait(610000); }
						
						System.out.println(">>>>> controllerThread end");
						try {
							if (closeRequested == true) {
								//Server didn't provide data for a while
								System.out.println(">>>>> conn need to be closed!!");
								watched.close();
								System.out.println(">>>>> conn closed!");
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
	    	
			};
			controllerThread.start();
			
			//Opening the input stream sends the request
			stream = connection.openInputStream();
			
		} catch (IOException e){
		    System.out.println("HTTP openInputStream Timeout");
		    System.out.println(e.getMessage());
		    
		    try {
			connection.close();
		    } catch (IOException f) {
			System.out.println("Exception conn.close() when initConnect - openInputStream()");
		    }
		   
			return -1;
		}
		
		System.out.println("stream opened");
		
		System.gc();
		return connection.getResponseCode();
    }
    
    //Wake up controllerThread without closing the connection
    private void wakeController() {
	
		//Will only execute if there is a controller existent
		if ( controllerThread!=null ){
		    synchronized (lock) {
		    	closeRequested=false;
		    	lock.notifyAll();
		    }
		}
    }

	public void close() throws IOException {
		wakeController();
		open = false;
		if(connection != null)
		    connection.close();
	}

}
