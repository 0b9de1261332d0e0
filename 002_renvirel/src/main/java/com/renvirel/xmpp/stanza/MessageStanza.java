/*
 * Chat message element: one constructor builds an outgoing message to a JID, the other wraps a
 * parsed one.
 */
package com.renvirel.xmpp.stanza;

import com.renvirel.xmpp.LocaleBundle;

import java.util.Hashtable;

public class MessageStanza extends LocaleBundle {
	/**
	 * Sets the to and type=chat attributes, and adds a body child only when body is not null.
	 */
	public MessageStanza(String jid, String body) {
		super("message", null, null);
		setAttribute("to", jid);
		setAttribute("type", "chat");
		
		if (body != null)
			setBody(body);
	}
	
	public MessageStanza(LocaleBundle parent, Hashtable attributes) {
		super(parent, attributes);
	}
	
	
	
	public void setBody(String body) {
		LocaleBundle bodyElement = new LocaleBundle("body", null, null);
		bodyElement.appendText(body);
		addChild(bodyElement);
	}

	public String getBody() {
		return getChildText("body");
	}
}
