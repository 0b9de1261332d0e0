/*
 * Wraps a message element: one constructor takes parsed attributes, the other builds an outgoing
 * chat message with a to address and an optional body.
 */
package com.renvirel.core.stanza;

import com.renvirel.core.XmlElement;

import java.util.Hashtable;

public class MessageStanza extends XmlElement {
	
	public MessageStanza(XmlElement parent,Hashtable attributes) {
		super(parent,attributes);		
	}

	public MessageStanza(String to,String body) {
		super("message",null,null);
		this.setAttribute("to",to);
		this.setAttribute("type","chat");
		if (body!=null) setBody(body);
	}
	/**
	 * Returns the contents of the *first* "body" child.
	 */
	public String getBody() {
		return getChildText("body");
	}
	
	/**
	 * Each call appends another body child.
	 */
	public void setBody(String text) {
		XmlElement e = new XmlElement("body",null,null);
		e.appendText(text);
		this.addChild(e);		
	}

}
