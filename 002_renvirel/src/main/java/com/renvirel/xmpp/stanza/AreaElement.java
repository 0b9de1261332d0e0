/*
 * XmlElement named area, created with no parent or attributes.
 */
package com.renvirel.xmpp.stanza;

import com.renvirel.core.XmlElement;

public class AreaElement extends XmlElement {
	public AreaElement() {
		super("area", null, null);
	}
}
