/*
 * Opens and keeps an HTTP-polled session for the chat client on background threads. The
 * constructor starts run at once. The first pass makes a random session key, builds the polling
 * input stream and the output stream that announces that key, then hands this transport to the
 * midlet through connect. Each later reconnect starts run on a new thread, which rebuilds both
 * streams under the same key and calls recover. A failed reconnect waits a growing delay and then
 * reports the disconnect; a failed first connect alerts the user and cancels the progress screen.
 */
package com.renvirel.net;

import com.renvirel.core.Transport;
import com.renvirel.core.XmppConnection;
import com.renvirel.ui.ChatMidlet;
import com.renvirel.ui.MenuCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.SecureRandom;

public class ConnectionThread implements Runnable, Transport {
    MenuCanvas display;
    String url;
    String server;
    
    private int attempts = 0;
    private boolean reconnecting = false;
    /**
     * Wait in milliseconds before a failed reconnect is reported; it doubles on each failure and
     * is reset to 2500 on success or on a failed first connect.
     */
    private int backoff = 2500;
    private HttpPollInputStream input;
    private HttpPollOutputStream output;
    private String sessionId;
    /**
     * Set by the constructor and cleared by shutdown; run calls connect only while it is still
     * true.
     */
    boolean running;
    XmppConnection listener;
    
    public ConnectionThread(MenuCanvas display,String server,String url,int port) {
        this.display = display;
        this.server = server;
        this.url = url;
        running = true;
        new Thread(this).start();
    }
    
    public void shutdown() {
        running = false;
        try {
            close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    

	public void close() throws IOException {
		input.close();
		output.close();		
	}

	public String getServer() {
		return server;
	}

	public int getSentBytes() {
		return 0;
	}

	public int getReceivedBytes() {
		return 0;
	}

	public b.a.a.e openReader() throws IOException {
		return new b.a.a.a_2(new InputStreamReader(input));		
	}

	public b.a.b.b_2 createWriter() throws IOException {
		return new b.a.b.c(new OutputStreamWriter(output));
	}

	public boolean isReconnecting() {
		return reconnecting;
	}

	public InputStream getInputStream() throws IOException {
		return input;
	}

	public OutputStream getOutputStream() throws IOException {
		return output;
	}

	/**
	 * The check and set sit under the lock, so repeated calls while one attempt is pending start
	 * no second thread; the flag is cleared only at the end of run or after the failure wait.
	 */
	public synchronized void reconnect(XmppConnection c) {
		if (!reconnecting) {
			reconnecting = true;
			listener = c;
			new Thread(this).start();
			
		}
	}
    public void run() {
        try {
            if (reconnecting) {
                ChatMidlet.instance.bytesTransferred += getSentBytes()+getReceivedBytes();

                // Reuses the key made on the first pass, so the server can tie the new streams to
                // the old session.
                input = new HttpPollInputStream(url, sessionId);
                // The output stream gets the input stream so each flush can reset its retry delay;
                // its constructor also sends the announcing GET, so a refused server fails here.
                output = new HttpPollOutputStream(url, server, sessionId, input);
                System.gc();
                listener.recover();            	
                reconnecting = false;            	
                backoff = 2500;
            } else {
	            // session key: user@server-128 random bits, so it cannot be guessed
	            sessionId = ChatMidlet.instance.account.getUsername() + '@' + ChatMidlet.instance.account.getServer()
	                    + "-" + new BigInteger(128, new SecureRandom()).toString(16);


	            input = new HttpPollInputStream(url, sessionId);
	            output = new HttpPollOutputStream(url, server, sessionId, input);
	            display.setProgress(60);
	            
	            System.gc();
	
	            // start the application (we are connected!)
	            if (running) {
	                ChatMidlet.instance.connect(this);
	                
	            }
	            display.setProgress(80);
	            
	            display = null;
	            reconnecting = false;
	            backoff = 2500;
            }
        } catch (Exception e) {
        	// Example: from 2500, a run of failures gives 5000, 10000 and so on up to 320000,
        	// which is cut back to 300000.
        	backoff *= 2;
        	
        	if (backoff >= (5 * 60 * 1000)) {
        		// more than 5 minutes
        		backoff = (5 * 60 * 1000);
        	}
        	
        	ChatMidlet.instance.onStatusMessage(e.toString());
            e.printStackTrace();
            ChatMidlet.instance.onStatusMessage("Checking if we must reconnect...");
            if (reconnecting) {
            	
            	try {
            		ChatMidlet.instance.onStatusMessage("Waiting before reconnecting...");
            		Thread.sleep(backoff);
            	} catch (InterruptedException exDelay){
            		// ignore this exception
            	}
            	
            	ChatMidlet.instance.onStatusMessage("Starting reconnect...");
            	// Cleared before onDisconnected, so a later reconnect call can start a new
            	// attempt.
            	reconnecting = false;
            	ChatMidlet.instance.onDisconnected(true);
            	
            	
            } else {
            	backoff = 2500;
            	ChatMidlet.instance.logAndAlert("Connection Failed!\nCheck your GPRS account in your phone.", true);
                display.commandAction(display.cancelCommand, display);            	
            }
            
        }
    }
}
