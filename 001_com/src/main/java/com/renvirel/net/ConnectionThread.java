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
    private int backoff = 2500;
    private HttpPollInputStream input2;
    private HttpPollOutputStream output2;
    private String sessionId;
    boolean running;
    XmppConnection listener2;
    
    public ConnectionThread(MenuCanvas display,String server,String server2,int port) {
        this.display = display;
        this.server = server;
        this.url = server2;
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
		input2.close();
		output2.close();		
	}

	public String getPort() {
		return server;
	}

	public int closeStreams() {
		return 0;
	}

	public int getMode() {
		return 0;
	}

	public b.a.a.e openReader() throws IOException {
		return new b.a.a.a_2(new InputStreamReader(input2));		
	}

	public b.a.b.b_2 getTimeout() throws IOException {
		return new b.a.b.c(new OutputStreamWriter(output2));
	}

	public boolean isConnected() {
		return reconnecting;
	}

	public InputStream recover() throws IOException {
		return input2;
	}

	public OutputStream closeOutput() throws IOException {
		return output2;
	}

	public synchronized void setConnection(XmppConnection c) {
		if (!reconnecting) {
			reconnecting = true;
			listener2 = c;
			new Thread(this).start();
			
		}
	}
    public void run() {
        try {
            if (reconnecting) {
                ChatMidlet.instance.retryCount += closeStreams()+getMode();

                input2 = new HttpPollInputStream(url, sessionId);
                output2 = new HttpPollOutputStream(url, server, sessionId, input2);
                System.gc();
                listener2.recover();            	
                reconnecting = false;            	
                backoff = 2500;
            } else {
	            // session key: user@server-128 random bits, so it cannot be guessed
	            sessionId = ChatMidlet.instance.account.getUsername() + '@' + ChatMidlet.instance.account.getServer()
	                    + "-" + new BigInteger(128, new SecureRandom()).toString(16);


	            input2 = new HttpPollInputStream(url, sessionId);
	            output2 = new HttpPollOutputStream(url, server, sessionId, input2);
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
