/*
 * Keeps a list of listeners and sends parsed packets, errors and close events to each of them in
 * the order they were added. The fire methods call the listeners directly on the caller's thread.
 * run() instead polls a queue every 100 ms and delivers its entries in order until halt() clears
 * the running flag.
 */
package com.renvirel.xmpp;

import java.util.Enumeration;
import java.util.Vector;

/** 
* <p>Description: Dispatches parsed packets and connection events to the registered listeners</p> 
*/ 
public class XmppDispatcher extends Thread {
 
	private Vector listeners = new Vector();

	private Vector queue = new Vector();

	private volatile boolean running;
	
	public String toString() {
	      return "XMPPDispatcher_" + super.toString();
	}

	public void addListener(XmppListener listener) {
		listeners.addElement(listener);
	}

	public void clearListeners() {
		listeners.removeAllElements();
	}


	/**
	 * Listeners run on the calling thread, which is the reader thread when XmppReader finishes a
	 * top-level element.
	 */
	public void firePacket(LocaleBundle pack) {
		Enumeration enu = listeners.elements();
		while (enu.hasMoreElements()) {
			((XmppListener) enu.nextElement()).packetReceived(pack);
		}
	}

	public void run() {
		running = true;

		while (running) {
			while (queue.size() == 0) {
				if (!running) return;
				try{	Thread.sleep(100); } catch(InterruptedException e) {}
			}

			LocaleBundle pack = (LocaleBundle)queue.elementAt(0);
			queue.removeElementAt(0);

			Enumeration enu = listeners.elements();
			while (enu.hasMoreElements()) {
				((XmppListener) enu.nextElement()).packetReceived(pack);
			}
		}
	}

	public void halt() {
		running = false;
	}

	/**
	 * The dispatcher is halted before listeners are told, and error may be null when the reader
	 * reaches a normal end.
	 */
	public void fireError(Exception error) {
		halt();
		Enumeration enu = listeners.elements();
		while (enu.hasMoreElements()) {
			((XmppListener) enu.nextElement()).errorOccurred(error);
		}
	}

	public void fireClosed() {
		Enumeration enu = listeners.elements();
		while (enu.hasMoreElements()) {
			((XmppListener) enu.nextElement()).connectionClosed();
		}
	}
	
}
