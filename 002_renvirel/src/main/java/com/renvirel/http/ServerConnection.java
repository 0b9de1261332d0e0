package com.renvirel.http;

import com.renvirel.ui.LociMidlet;
import com.renvirel.ui.MainCanvas;
import com.renvirel.core.Transport;
import com.renvirel.core.XmppConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.SecureRandom;

import xml.lib.parser.XmlPullReader;
import xml.writer.TextXmlWriter;
import xml.writer.XmlWriter;

/** 
* <p>Description: HTTP connection to the server</p> 
* <p>Connects and reconnects in its own thread</p> 
*/ 
public class ServerConnection implements Runnable, Transport{
	
	private HttpOutputStream outputStream;
	private HttpInputStream  inputStream;
	private String sessionId;
	private int attempts = 0;
	private boolean reconnecting = false;
	// wait time for reconnecting - gets doubled on every failure
	private int retryDelay = 2500;

	
	
	XmppConnection listener;
	MainCanvas progressScreen;
	String server;
	String url;
	
	boolean autoRegister;	
	
	public ServerConnection(MainCanvas loading, String server, String url, int port) {
		this.progressScreen = loading;
		this.server = server;
		this.url = url;
		autoRegister = true;
		new Thread(this).start();
	}
	
	public String getServer() {
		return this.server;
	}
	
	/*
	 * @param connection listener
	 * try to re-establish connection 
	 */
	public synchronized void reconnect(XmppConnection c) {
		if (!reconnecting) {
			reconnecting = true;
			listener = c;
			new Thread(this).start();
		}
	}
	
	/* 
	 * Establish the Http connection (new or re-establish)
	 */
	public void run() {
		try {
			if (reconnecting) {
				//sum values
				LociMidlet.instance.bytesTransferred += getSentBytes();
				LociMidlet.instance.bytesTransferred += getReceivedBytes();
				//open connection and so on
				inputStream = new HttpInputStream(url, sessionId);
				outputStream = new HttpOutputStream(url, server, sessionId, inputStream);
				
				System.gc();	
				listener.onReconnected();
				reconnecting = false;
				retryDelay = 2500;
			}
			else {
				// the session key ends in 128 random bits, so it cannot be guessed
				this.sessionId = LociMidlet.instance.settings.getUsername() + '@' + LociMidlet.instance.settings.getServer() + "-" + new BigInteger(128, new SecureRandom()).toString(16);
				inputStream = new HttpInputStream(url, this.sessionId);
				outputStream = new HttpOutputStream(url, server, this.sessionId, inputStream);
				progressScreen.setProgress(60);
							
				System.gc();
				if (autoRegister) {
					LociMidlet.instance.connect(this);
				}
				progressScreen.setProgress(80);
				
				progressScreen = null;
				this.reconnecting = false;
				retryDelay = 2500;
			}
			
		} catch(Exception e) {
		    retryDelay*=2;
		    if (retryDelay >= 300000) {
			retryDelay = 300000;
		    }
		    LociMidlet.instance.logMessage(e.toString());
		    e.printStackTrace();
			
		    LociMidlet.instance.logMessage("Checking if we must reconnect...");
		    if (reconnecting) {
		    try { 
			LociMidlet.instance.logMessage("Waiting before reconnecting...");
			Thread.sleep(retryDelay);
		    } catch (InterruptedException ie) {}
		    LociMidlet.instance.logMessage("Starting reconnect...");
		    
		    // We can try to reconnect
			reconnecting = false;
		    
			LociMidlet.instance.onConnectionLost(true);		
		    } else {
				retryDelay = 2500;
				LociMidlet.instance.logMessageWithAlert("Connection Failed!\nCheck your GPRS account in your phone.",true);
				//Cancel the login screen
				progressScreen.commandAction(progressScreen.cancelCommand, progressScreen);
		    }
		    
		}
	}
	
	public boolean isReconnecting() {
		return reconnecting;
	}
	/**
	 * Number of bytes sent on the current streams.
	 */
	public int getSentBytes() {
		return outputStream == null ? 0 : outputStream.sentBytes;
	}

	/**
	 * Number of bytes received on the current streams.
	 */
	public int getReceivedBytes() {
		return inputStream == null ? 0 : inputStream.receivedBytes;
	}

	/*Disconnect the current connection from the server*/
	public void disconnect() {
		autoRegister = false;
		
		try {
			this.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public InputStream getInputStream() throws IOException {
		return inputStream;
	}

	public OutputStream getOutputStream() throws IOException {
		return outputStream;
	}

	public XmlWriter createWriter() throws IOException {
		return new TextXmlWriter(new OutputStreamWriter(outputStream)); 
	}

	public XmlPullReader openReader() throws IOException {
		return new XmlPullReader(new InputStreamReader(inputStream));
	}

	public void close() throws IOException {
		if (inputStream != null)
			inputStream.close();
		
		if (outputStream != null)
			outputStream.close();
	}
}
