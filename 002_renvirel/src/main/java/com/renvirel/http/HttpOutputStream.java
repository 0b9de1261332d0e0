/*
 * Collects written bytes in memory and sends them to the server as HTTP requests that carry the
 * session key. The constructor sends one GET with the session key, server name, platform encoding,
 * user agent and hold-time headers, then closes that connection. Each flush() sends everything
 * written since the last flush as one POST. After a POST that returns 200, flush() resets the
 * backoff of the paired HttpInputStream.
 */
package com.renvirel.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** 
* <p>Description: All send/post request are done with this OutputStream over HTTP</p> 
* <p>Written bytes are buffered and sent with an HTTP POST on flush</p> 
*/ 
public class HttpOutputStream extends OutputStream{
	
	String url;
	HttpInputStream inputStream;
	String sessionId;
	
	ByteArrayOutputStream buffer;
	int sentBytes = 0;
	
	public HttpOutputStream(String url, String server, String sessionId, HttpInputStream
				inputStream) throws IOException {
		this.inputStream = inputStream;
		this.url = url;
		this.sessionId = sessionId;
		// write() only adds to this buffer, so nothing reaches the network until flush() is
		// called.
		buffer = new ByteArrayOutputStream();
		
		//Create an initial connection 
		HttpConnection conn = (HttpConnection)Connector.open(url);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("key", sessionId);
		conn.setRequestProperty("jabber-server",server);
		String encoding = System.getProperty("microedition.encoding");
		System.out.println("ENCODING: " +encoding);	
		conn.setRequestProperty("microedition.encoding",encoding);
	
		conn.setRequestProperty("User-Agent", System.getProperty("microedition.platform") + " - " + System.getProperty("microedition.profiles") + " - " + System.getProperty("microedition.configuration"));
			
		conn.setRequestProperty("hold-time","600");
		
		try {
			// Asking for the response code sends the GET; the code is only logged, so a non-200
			// reply does not make the constructor fail.
			int response = conn.getResponseCode();
			System.out.println("response: "+response);
		} finally {
			conn.close();
		}
		
		System.gc();
	}
	
	public void write(int b) throws IOException {
		buffer.write(b);
	}
	 
	public void flush() throws IOException {
		HttpConnection conn = (HttpConnection)Connector.open(url);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("key", sessionId);
		
		byte contents []=buffer.toByteArray();
		// The buffer is emptied and sentBytes counted before the POST is tried, so if the POST
		// throws or returns non-200, those bytes are not sent again.
		buffer.reset();
		sentBytes += contents.length;
		int response;
		String message;
		try {
			OutputStream out = conn.openOutputStream();
			
			//Here will send and wait.
			try {
				out.write(contents);
				out.flush();
			} finally {
				out.close();
			}
			
			response = conn.getResponseCode();
			message = conn.getResponseMessage();
		} finally {
			conn.close();
		}
		
		System.gc();
		
		// This check runs only after the connection is closed, so a failed POST does not leave the
		// connection open.
		if (response != HttpConnection.HTTP_OK) {
			throw new IOException("Error in HTTP POST: " + response + " " + message);
		}
		
		// HttpInputStream.read() doubles backoff after each ended connection, so resetting it to 1
		// makes the next reconnect wait a single 500 ms step.
		inputStream.backoff = 1; //reset backoff timer
	}
	
}
