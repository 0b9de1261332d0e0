package com.renvirel.net;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * This class manages an input stream on this client.  
 * It reads the server's data by polling it with HTTP GET requests.
 */
public class HttpPollInputStream extends InputStream {
    HttpConnection connection;
    InputStream stream;
    String url;
    String key;
    boolean open = true;
    int retryDelay = 1;
    
    

    public HttpPollInputStream(String server, String key) throws IOException {
        this.url = server;
        this.key = key;
    }
    
    
    
    public void close() throws IOException {
        open = false;
        if (connection != null) {
            connection.close();
        }
    }
    
    private int openConnection() throws IOException {
		connection = (HttpConnection) Connector.open(url);

		connection.setRequestMethod("GET");
		connection.setRequestProperty("key", key);
		System.out.println("opening... "+connection.getHost()+" "+connection.getPort());
		try {
			stream = connection.openInputStream();
		} catch (IOException e) {
			// the next read opens a new connection
			connection.close();
			connection = null;
			throw e;
		}
		System.out.println("stream opened");
		System.gc();
       
        return connection.getResponseCode();
    }
    private boolean firstRead = true;
    public int read() throws IOException {
    	
        if (!open) {
            return -1;
        }
        if (firstRead) {
        	try {
            Thread.sleep(2000);
        	} catch (InterruptedException e2){}
            firstRead=false;
        }
            int retVal;
            int response = 200;
            
            if (connection == null) {
            	response = openConnection();
            	
            }
            else {
            	retryDelay = 1;
            }
            
                
            retVal = stream.read();
            
            // following can be used for debugging xml
            System.out.print((char)retVal);
            
            
            if (retVal == -1 || response != 200) {
              	stream.close();
                connection.close();
                connection = null;
                
                if (response == 404) {
                	 return -1;
                }
                
                // we must throttle since we don't know
                // if we're really idle or have really lost a connection
                try {
                	for (int i = 0; i < retryDelay; i++) {
                		Thread.sleep(500);
                	}
                	
                	if (retryDelay <= 60) {
                		retryDelay = (int)(retryDelay * 2);
                	}
                } catch (InterruptedException io) {
                	io.printStackTrace();
                }
                
                retVal = 32; // replace the -1 with a space
            }
            
            return retVal;
    }
}
