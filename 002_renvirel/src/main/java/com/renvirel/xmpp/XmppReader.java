/*
 * Runs as a thread that pulls events from the reader supplied by the handler and builds a tree of
 * LocaleBundle elements. The field current is the element still open. A start tag makes a child of
 * it, text is added to it, and an end tag closes it. An element whose parent is null is sent to
 * the dispatcher as a complete packet. Parse errors report a lost connection, and a normal end
 * shuts the connection down and halts the dispatcher.
 */
package com.renvirel.xmpp;

import b.a.c_2;

import com.renvirel.xmpp.stanza.IqStanza;
import com.renvirel.xmpp.stanza.MessageStanza;
import com.renvirel.xmpp.stanza.PresenceStanza;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/** 
* <p>Description: Reads and parses the incoming XML stream and passes complete packets to the dispatcher</p> 
*/ 
public class XmppReader extends Thread {
 
	XmppConnection connection;
	ConnectionListener handler;
	b.a.b.f parser;
	boolean streamOpen = false;
	private LocaleBundle current;
	XmppDispatcher dispatcher;
	
	public XmppReader(XmppConnection connection, XmppDispatcher 
			dispatcher, ConnectionListener handler) {
		this.connection = connection;
		this.handler = handler;
		this.dispatcher = dispatcher;
	}

	/**
	 * Reads from the input stream of the connection until the end of
	 * the document or an error
	 */
	public void run() {
		try {
			parser = handler.createReader();
			int code;
			boolean working = true;
			while (working) {
				try {
					b.a.b.b_2 parserEvent = parser.m();
					code = parserEvent.a();
					if (code == 64) { // start tag
						Vector attributes = parserEvent.b();
						// The table stays null when the event has no attribute vector, so the
						// stanza constructors receive null.
						Hashtable atrHashtable = null;
						if (attributes != null) {
							atrHashtable = new  Hashtable();
							Enumeration aux = attributes.elements();
							while (aux.hasMoreElements()) {
								c_2 attribute = 
									(c_2)aux.nextElement();
								atrHashtable.put(attribute.b(), attribute.a());
							}
						}
						startElement(parserEvent.d(),atrHashtable,parserEvent.e());
					} else if (code == 16) { // end tag
						endElement(parserEvent.d());
					} else if (code == 128) { // text
						addText(parserEvent.f());
					} else if (code == 8) { // end of document
						working = false;
						// Throwing here goes to the inner catch below, which reports the lost
						// connection and returns before shutdown.
						if (!connection.open) {
							throw new Exception("EOF");
						}
					} else if (code != 256) { // anything but whitespace
						connection.listener.logMessage("tag: " + parserEvent.d());
					}
				} catch (Exception e) {
					connection.listener.logMessage(e.toString());
					e.printStackTrace();
					working = false;
					// While a reconnect is already running, no second lost-connection report is
					// made; the return also skips shutdown and fireError.
					if (!connection.serverConnection.isReconnecting())
						connection.listener.onConnectionLost(true);	
					return;
				}
			}
			connection.shutdown();
			dispatcher.fireError(null);
		} catch (Exception e) {
			dispatcher.fireError (e);
		}
	}
	
	public void startElement(String name, Hashtable attributes, String namespace)  {
		// The stream tag creates no element, so current stays null and each direct child of the
		// stream becomes a top-level packet.
		if (name.equals("stream:stream") || name.equals("stream")) {
			if (!streamOpen) /*Server-to-client initial stream*/
				dispatcher.fireClosed();
		} else {
			// current is passed as the parent, which links the new element back to the one still
			// open.
			if (name.equals("iq"))
				current = new IqStanza(current, attributes);
			else if (name.equals("presence"))
				current = new PresenceStanza(current, attributes);	
			else if (name.equals("message"))
				current = new MessageStanza(current, attributes);
			else
				current = new LocaleBundle(name, current, attributes);	
			if (namespace!=null && !namespace.equals(""))
				current.setNamespace(namespace);
		}
	}

	public void addText(String text) {
		// Text that arrives outside any element, such as between packets, is dropped.
		if (current != null) {
			current.appendText(text);
		}
	}
	
	public void endElement(String name)  {
		if (current == null) return;
		
		// For <message><body>hi</body></message>, closing body adds it to message and makes
		// message current again; closing message finds no parent, fires it, and sets current to
		// null.
		LocaleBundle parent = current.getParent();
		
		if (parent == null) {
			dispatcher.firePacket(current);
		} else {
			parent.addChild(current);
		}
		
		current = parent;
	}

	 public String toString() {
		 return "XMPPreader_" + super.toString();
	 }
	 
						
}
