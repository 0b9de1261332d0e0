/*
 * LocaleBundle named iq, built by the reader from its parent and attributes.
 */
package com.renvirel.xmpp.stanza;

import com.renvirel.xmpp.LocaleBundle;

import java.util.Hashtable;

public class IqStanza extends LocaleBundle {

	public IqStanza(LocaleBundle parent, Hashtable attributes) {
		super("iq", parent, attributes);
	}
	
}
