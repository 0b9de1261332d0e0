/*
 * Runs on its own thread, pulling events from the transport's XML reader and building incoming
 * stanzas as XmlElement trees. currentElement is the innermost open element: a start tag pushes a
 * new node under it, and an end tag pops it, attaching the node to its parent or, for a node with
 * no parent, handing the finished stanza to the dispatcher. The stream header never becomes a
 * node, so each stanza starts with a null parent. The loop ends at end of document or on the first
 * read or handling error.
 */
package com.renvirel.core;

import com.renvirel.core.stanza.IqStanza;
import com.renvirel.core.stanza.MessageStanza;
import com.renvirel.core.stanza.PresenceStanza;
import xml.lib.XmlAttribute;
import xml.lib.parser.XmlPullEvent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class StreamReader extends Thread
{

	/**
	 * Set by XmppConnection on a reader started after reconnecting, so the new stream header does
	 * not call notifyClosed.
	 */
	boolean resuming = false;
	XmppConnection session;
	PacketDispatcher dispatcher;
	Transport transport;
	xml.lib.parser.XmlPullReader reader;
	private XmlElement currentElement;
	
    public StreamReader(XmppConnection session, PacketDispatcher disp, Transport transport)
    {
    	this.session=session;
    	this.transport=transport;
    	this.dispatcher = disp;
    }
    
	/**
	 * Text that arrives while no element is open is dropped.
	 */
	public void appendText(String text)
	{
		if(currentElement != null)
			currentElement.appendText(text);
	}
    
	public void run()
	{
		try
		{
			reader =  transport.openReader();
			boolean again=true;
			while (again) 
			{
				try 
				{
					XmlPullEvent event = reader.read();
					int type = event.getType();
					// text
					if (type == XmlPullEvent.TEXT) 
					{
						
						appendText(event.getText());
				}
				
				// end tag
				else if (type == XmlPullEvent.END_TAG) closeElement(event.getName());
				// start tag
				else if (type == XmlPullEvent.START_TAG) {
					Vector attrs = event.getAttributes();
					Hashtable attrTable = null;
					if(attrs != null)
					{
						attrTable = new Hashtable();
						Enumeration attrEnum = attrs.elements();
						while(attrEnum.hasMoreElements())
						{
							XmlAttribute attr = (XmlAttribute)attrEnum.nextElement();
							attrTable.put(attr.getName(), attr.getValue());
						}
					}
					openElement(event.getName(), attrTable, event.getNamespace());
				}
				// end of document
				else if (type == XmlPullEvent.END_DOCUMENT) {
					again = false;
					// End of document is quiet only after close has set closed. Otherwise the
					// EOF exception goes to the catch below.
					if(session.closed != true)
						throw new Exception("EOF");
					
				}
	            else if(type != XmlPullEvent.WHITESPACE)
	            {
	            	session.listener.logMessage("tag: " +event.getName());
	            }
			}
			catch(Exception e)
			{
				session.listener.logMessage(e.toString());
				e.printStackTrace();
				// Only the session's current reader reports the loss; one replaced on recovery ends quietly.
				if(!session.transport.isReconnecting() && session.reader == this)
				{
					session.listener.onConnectionLost(true);
				}
				return;
			}
		}
		// Reached only after end of document with closed set. reset releases the input, writer and
		// transport, and onError(null) reports the normal end.
		session.reset();
		dispatcher.onError(null);
			}
		catch(Exception e)
		{
			// Failures in opening the reader or in reset reach the dispatcher with their
			// exception.
			dispatcher.onError(e);
        }
	}
	/**
	 * Example: for <iq><query/></iq>, closing query attaches it to iq, and closing iq, whose
	 * parent is null, dispatches it and leaves currentElement null again.
	 */
	public void closeElement(String tag)
	{
		// An end tag with nothing open, such as the stream's own closing tag, is ignored.
		if(currentElement == null) return;
		
		XmlElement parent = currentElement.getParent();  

		if(parent == null)
			dispatcher.dispatchStanza(currentElement);
		else
			parent.addChild(currentElement);
		
		currentElement = parent;
	}
	
	public void openElement(String tag, Hashtable attr, String xmlns)
	{

		if(tag.equals("stream:stream") || tag.equals("stream"))
		{
			if(resuming != true)
				dispatcher.notifyClosed();
			
			return;
		}
		
		if(tag.equals("iq"))
			currentElement=new IqStanza(currentElement, attr);
		else if(tag.equals("presence"))
			currentElement = new PresenceStanza(currentElement, attr);
		else if(tag.equals("message"))
			currentElement = new MessageStanza(currentElement, attr);
		else
			currentElement=new XmlElement(tag, currentElement, attr);
		
		// An empty namespace leaves the element's namespace null.
		if(xmlns != null && xmlns.equals("") != true)
			currentElement.setNamespace(xmlns);
	}
}
