/*
 * Base form for the chat screens; SmileyCanvas works through it to insert text and return, and
 * send results arrive through onSent.
 */
package com.renvirel.ui;

import javax.microedition.lcdui.Form;

import com.renvirel.core.RosterItem;

public abstract class ChatScreen extends Form {

	public ChatScreen(String title) {
		super(title);
	}
	
	public abstract void show();
	
	public abstract void insertText(String txt);
	
	public abstract RosterItem getContact();
	
	public abstract void refreshHistory();
	
	public abstract void onSent(boolean delivered);

}
