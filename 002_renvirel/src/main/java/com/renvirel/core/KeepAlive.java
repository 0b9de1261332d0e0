package com.renvirel.core;

public class KeepAlive extends Thread
{
	public boolean running = true;
	XmppConnection session;
	
	public KeepAlive(XmppConnection parent) 
	{
		super();
		session = parent;
		// The thread starts itself from the constructor.
		start();
	}

	public void run()
	{
		while(running)
		{
			try
			{
				// Every 300 s it sends <ack/>, but only while the transport is not reconnecting
				// and the session is open. Any failure reports onConnectionLost(true).
				sleep(300 * 1000);
				if(session.transport.isReconnecting() != true && session.closed != true)
				{
					XmlElement ack = new XmlElement("ack", null, null);
					session.send(ack);
				}
			}
			catch(Exception exc)
			{
				session.listener.onConnectionLost(true);
			}
		}
	}
}
