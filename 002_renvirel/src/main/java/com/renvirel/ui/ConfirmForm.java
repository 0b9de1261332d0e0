/*
 * Asks a yes/no question about the address and then returns to returnTo; the caller sets address,
 * returnTo and the text before showing the form. In invite mode Yes joins a group chat room, and
 * otherwise Yes accepts a subscription from the address.
 */
package com.renvirel.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import com.renvirel.core.RosterItem;
import com.renvirel.core.XmlElement;
import com.renvirel.core.stanza.PresenceStanza;

public class ConfirmForm extends Form implements CommandListener {
	public String address;
	public Displayable returnTo;
	
	private String text = null;
	private Command yesCommand;
	private Command noCommand;
	private boolean invite = false;

	
	public ConfirmForm() {
		super("");
		this.addCommand(yesCommand = new Command("Yes", Command.OK, 1));
		this.addCommand(noCommand = new Command("No", Command.BACK, 3));
		setCommandListener(this);
	}
	
	public void commandAction(Command c, Displayable d) {
		LociMidlet midlet = LociMidlet.instance;
		try {
			if (c == yesCommand) {
				Alert alert = new Alert("Wait...", "Wait...", null, AlertType.INFO);
				alert.setTimeout(Alert.FOREVER);
				// The wait alert has no timeout and stays until returnTo is shown.
				midlet.showScreen(alert);
				
				// The room goes into the list as a group chat before presence is sent to it.
				if (invite) {
					RosterItem room = new RosterItem(address, true);
					room.setGroupChat(true);
					midlet.contactList.mergeContact(room);
					XmlElement p = new PresenceStanza();
					p.setAttribute("to", address);
					midlet.connection.send(p);
				} else {
					// The request is approved, and a subscription back is asked for only when the
					// list does not already hold one.
					midlet.connection.send(midlet.stanzaFactory.buildSubscribedStanza(address));
					if (!midlet.contactList.isSubscribed(address)) {
						midlet.connection.send(midlet.stanzaFactory.buildSubscribeStanza(address));
					}
				}
				midlet.showScreen(returnTo);
			} else if (c == noCommand) {
				midlet.showScreen(returnTo);
			}
		} catch (Exception pe) {
			pe.printStackTrace();
		}
	}
	
	public void setInvite() {
		invite = true;
	}
	
	public void setText(String s) {
		// Every item is removed before the new text goes in, so repeated calls leave a single
		// string on the form.
		text = new String(s);
		while (this.size() > 0) {
			this.delete(0);
		}
		this.append(text);
	}
}
