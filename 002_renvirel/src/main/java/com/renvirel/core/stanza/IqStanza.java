/*
 * An XML element whose name is fixed to iq at construction.
 */
package com.renvirel.core.stanza;

import com.renvirel.core.XmlElement;

import java.util.Hashtable;

public class IqStanza extends XmlElement {

	public IqStanza(XmlElement parent,Hashtable attributes) {
		super("iq",parent,attributes);
	}

}
