/*
 * A presence element; getName returns presence, since the constructors pass no name to the parent
 * class.
 */
package com.renvirel.core.stanza;

import com.renvirel.core.XmlElement;

import java.util.Hashtable;

public class PresenceStanza extends XmlElement {
	
	public PresenceStanza() {
		this(null,null);		
	}
	public PresenceStanza(XmlElement parent,Hashtable attributes) {
		super(parent,attributes);		
	}
	public String getName() {
		return "presence";
	}

}
