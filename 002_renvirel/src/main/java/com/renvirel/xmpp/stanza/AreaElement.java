package com.renvirel.xmpp.stanza;

import com.renvirel.xmpp.LocaleBundle;

public class AreaElement extends LocaleBundle {
	public AreaElement() {
		super("area", null, null);
	}
}
