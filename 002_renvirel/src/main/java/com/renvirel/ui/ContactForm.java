/*
 * Adds or edits a roster contact. The no-argument constructor opens an empty form with the
 * account's domain as server and adds commands that fill in gateway servers; the contact
 * constructor fills the fields from that contact and adds Delete. Ok and Delete build a RosterItem
 * from the current fields, send the roster change and subscription stanzas on a new thread, and
 * show the contact list after the sends succeed. An IOException there reports the lost connection
 * and skips showing the contact list.
 */
package com.renvirel.ui;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import com.renvirel.core.RosterItem;

public class ContactForm extends Form implements CommandListener {

	private TextField usernameField;

	private TextField serverField;

	private TextField nickField;

	private String serverName;

	private Command okCommand;

	private Command backCommand;

	private Command deleteCommand;

	private Command icqCommand;

	private Command aimCommand;

	private Command yahooCommand;

	private Command msnCommand;

	public ContactForm() {
		super("Add Contact");
		// initCommands must run before these calls, since it creates the command objects they add.
		initCommands();
		this.addCommand(icqCommand);
		this.addCommand(aimCommand);
		this.addCommand(msnCommand);
		this.addCommand(yahooCommand);

		usernameField = new TextField("Username", "", 256, TextField.ANY);
		serverField = new TextField("Server", LociMidlet.instance.getAccount().getDomain(),
				256, TextField.ANY);
		nickField = new TextField("Nick", "", 256, TextField.ANY);

		append(usernameField);
		append(serverField);
		append(nickField);

	}

	public ContactForm(RosterItem contact) {
		super("Edit Contact");
		initCommands();

		usernameField = new TextField("Username", contact.getUsername(), 256, TextField.ANY);
		serverField = new TextField("Server", contact.getDomain(), 256, TextField.ANY);
		nickField = new TextField("Nick", contact.getAlias(), 256, TextField.ANY);

		this.addCommand(deleteCommand);
		append(usernameField);
		append(serverField);
		append(nickField);

	}

	/**
	 * Ok and Back are added for both modes; the other five commands are only created here and
	 * added by the constructor that needs them.
	 */
	private void initCommands() {
		this.addCommand(okCommand = new Command("Ok", Command.OK, 1));
		this.addCommand(backCommand = new Command("Back", Command.BACK, 5));

		icqCommand = new Command("ICQ type", Command.ITEM, 5);
		aimCommand = new Command("AIM type", Command.ITEM, 5);
		msnCommand = new Command("MSN type", Command.ITEM, 5);
		yahooCommand = new Command("Yahoo type", Command.ITEM, 5);
		deleteCommand = new Command("Delete", Command.ITEM, 10);
		this.setCommandListener(this);
	}

	public RosterItem buildContact() {
		
		// fall back to the default server when none is given
		serverName=serverField.getString();
		if((serverName==null) || (serverName.length()<4))
			serverName = "gateway.example";		
		
		String address = serverName;
		if (usernameField.getString().length() != 0) {
			address = usernameField.getString() + '@' + serverName;
		}
		

		RosterItem contact = new RosterItem(address);
		
		// An empty nick leaves the alias unset.
		if (!nickField.getString().equals("")) {
			contact.setAlias(nickField.getString());
		}
		return contact;
	}

	public void commandAction(Command c, Displayable s) {
		LociMidlet midlet = LociMidlet.instance;
		try {
			if (c == okCommand) {
				Alert alert = new Alert("Wait...", "Wait...", null, AlertType.INFO);
				alert.setTimeout(Alert.FOREVER);
				midlet.showScreen(alert);
				
				// Network work runs on a thread. The never-ending alert stays until the contact
				// list is shown, or the lost connection is reported after a failed send.
				new Thread() {
					public void run() {
						LociMidlet midlet = LociMidlet.instance;
						try {
							RosterItem contact = buildContact();
							// The roster entry is set before subscribing, and the subscription is
							// asked for only when the list shows none for this JID.
							midlet.connection.send(midlet.stanzaFactory.buildRosterSetIq(contact));
							if (!midlet.contactList.isSubscribed(contact.getFullJid())) {
								midlet.connection.send(midlet.stanzaFactory.buildSubscribeStanza(contact.getFullJid()));
							}
						} catch (IOException e) {
							midlet.logMessage(e.toString());
							midlet.onConnectionLost(true);
							return;
						}
						
						midlet.showScreen(midlet.contactList);
					}
				}.start();

			} else if (c == backCommand) {
				midlet.showScreen(midlet.contactList);
			} else if (c == deleteCommand) {
				Alert alert = new Alert("Wait...", "Wait...", null, AlertType.INFO);
				alert.setTimeout(Alert.FOREVER);
				midlet.showScreen(alert);
				

				new Thread() {
					public void run() {
						LociMidlet midlet = LociMidlet.instance;
						try {
							// Both stanzas use the JID built from the current fields, so a
							// username edited before Delete removes the edited address.
							midlet.connection.send(
									midlet.stanzaFactory.buildRosterDeleteIq(buildContact().getJid()));
							midlet.connection.send(midlet.stanzaFactory.buildUnsubscribeStanza(buildContact().getJid()));
						} catch (IOException e) {
							midlet.logMessage(e.toString());
							midlet.onConnectionLost(true);
							return;
						}
						midlet.showScreen(midlet.contactList);
					}
				}.start();

				
			} else if (c == icqCommand) {
				// These commands only replace the server text; nothing is sent until Ok.
				serverField.setString("icq.gateway.example");
			} else if (c == aimCommand) {
				serverField.setString("aim.gateway.example");
			} else if (c == msnCommand) {
				serverField.setString("msn.gateway.example");
			} else if (c == yahooCommand) {
				serverField.setString("yim.gateway.example");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
