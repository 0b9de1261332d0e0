package com.renvirel.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpPollOutputStream extends OutputStream {
    ByteArrayOutputStream buffer;
    HttpPollInputStream input;
    String url;
    String key;
    
    /**
     * announces the session to the server with a GET request carrying the key,
     * the jabber server and the device encoding
     * @param url
     * @param server
     * @param key
     * @param input
     */
    public HttpPollOutputStream(String url, String server, String key, HttpPollInputStream input) throws IOException {	
		this.input = input;
        this.url = url;
        this.key = key;
        // start with an empty buffer
        buffer = new ByteArrayOutputStream();
		HttpConnection connection = (HttpConnection) Connector.open(url);
		connection.setRequestMethod("GET");

		connection.setRequestProperty("key", key);
		connection.setRequestProperty("jabber-server", server);
		
		String encoding = System.getProperty("microedition.encoding");
		System.out.println("ENCODING: "+System.getProperty("microedition.encoding"));
		connection.setRequestProperty("microedition.encoding", encoding);		
		
		try {
			System.out.println("response: "+connection.getResponseCode());
		} finally {
			connection.close();
		}
		System.gc();
    }
    
    public void flush() throws IOException {
		HttpConnection connection = (HttpConnection) Connector.open(url);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("key", key);
		byte[] b = buffer.toByteArray();
		try {
			OutputStream outputStream = connection.openOutputStream();
			try {
				outputStream.write(b);
				outputStream.flush();
			} finally {
				outputStream.close();
			}
			// clear the buffer of outgoing data once it is written, so a failed send keeps it
			buffer.reset();
		} finally {
			connection.close();
		}
		System.gc(); // clean up webby memory
		input.retryDelay = 1;
    }

    /**
     * buffers a byte until flush sends it to the server
     */
    public void write(int i) throws IOException {
        buffer.write(i);
    }
    
}
