/*
 * Presence element that gets its name from getElementName() instead of a constructor argument; it
 * can be built empty.
 */
package com.renvirel.xmpp.stanza;

import com.renvirel.xmpp.LocaleBundle;

import java.util.Hashtable;

public class PresenceStanza extends LocaleBundle {
	
	public PresenceStanza(LocaleBundle parent, Hashtable attributes) {
		super(parent, attributes);
	}

	public PresenceStanza() {
		this(null, null);
	}
	
	public String getElementName() {
		return "presence";
	}
	
}
