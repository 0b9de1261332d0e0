/*
 * Hands stanzas, close notices and errors to a replaceable ConnectionListener, dropping each when
 * none is set. run drains the queue oldest-first on its own thread until halt clears running.
 */
package com.renvirel.core;

import java.util.Vector;

public class PacketDispatcher extends Thread
{
	private ConnectionListener listener = null;
	private Vector<XmlElement> queue = new Vector<XmlElement>();
	/**
	 * Volatile so that a halt called from another thread is seen by the polling loop.
	 */
	private volatile boolean running;
	
	public void notifyClosed()
	{
		if(listener != null) listener.onClosed();
	}
	
	public void dispatchStanza(XmlElement s)
	{
		// Delivers on the caller's thread, bypassing the queue.
		if(listener == null) return;
		listener.onStanza(s);
	}
	
	/**
	 * Stops the loop before reporting the error.
	 */
	public void onError(Exception e)
	{
		halt();
		if(listener != null) listener.onError(e);
	}
	
	public void halt()
	{
		running = false;
	}
	
	public void run()
	{
		running = true;
		while(running)
		{
			// Polls every 100 ms and ends once halt() clears running.
			while(queue.size() == 0)
			{
				if(!running) return;
				try
				{
					Thread.sleep(100);
				}
				catch(InterruptedException e)
				{
				}
			}
			
			// Reading and then removing index 0 gives first-in, first-out order.
			XmlElement nextPacket = (XmlElement)queue.elementAt(0);
			queue.removeElementAt(0);
			
			if(listener != null) listener.onStanza(nextPacket);
		}
	}
	
	public void setListener(ConnectionListener list)
	{
		listener = list;
	}
}
