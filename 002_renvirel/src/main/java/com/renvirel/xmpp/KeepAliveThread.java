package com.renvirel.xmpp;

/** 
* <p>Description: Sends a keep-alive packet every five minutes</p> 
*/ 
public class KeepAliveThread extends Thread {
	public boolean running = true;
	XmppConnection connection;
	public Object lock = new Object();
	
	public KeepAliveThread(XmppConnection con) {
		this.connection = con;
		start();
	}
	
	public void run() {
		
		while (running) {
			try {
					synchronized (lock) {	lock.wait(300000); }
					if (!connection.serverConnection.isReconnecting()
							&& !connection.open) {
						
						/*Send a keep-alive packet*/
						connection.send(new LocaleBundle("ack",null,null));
					}

			} catch(Exception e) {
				e.printStackTrace();
				/*Report the lost connection*/
				connection.listener.onConnectionLost(true);
			}
			
		}
	}
	
	
	
	public String toString() {
		return "KeepAliveThread_" + super.toString();
	}
}
