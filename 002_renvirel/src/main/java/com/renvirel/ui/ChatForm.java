/*
 * Shows a group chat with one room contact: the history lists the contact's stored messages, each
 * prefixed with the sender's resource, and the input field sends groupchat messages to the
 * contact's full JID. commandAction tells commands apart by their type, so a new command needs a
 * type not already taken here. SmileyCanvas receives this form as its ChatScreen and comes back
 * through insertText and show.
 */
package com.renvirel.ui;

import com.renvirel.core.RosterItem;
import com.renvirel.core.RosterItem.ChatMessage;
import com.renvirel.core.XmlElement;
import com.renvirel.core.stanza.MessageStanza;
import com.renvirel.core.stanza.PresenceStanza;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class ChatForm extends ChatScreen implements CommandListener {

	private StringItem historyItem;
	private TextField inputField;

	RosterItem contact;

	public ChatForm(RosterItem contact) {
		super("Chat: " + contact.getJid());
		this.contact = contact;

		historyItem = new StringItem(null, "");
		// Input holds up to 600 characters.
		inputField = new TextField("write message:", "", 600, TextField.ANY);
		append(historyItem);
		append(inputField);
		
		addCommand(new Command("Back", Command.BACK, 6));
		addCommand(new Command("Send Msg", Command.OK, 6));
		addCommand(new Command("Insert Smile", Command.ITEM, 1));
		addCommand(new Command("Show Users", Command.SCREEN, 3));
		addCommand(new Command("Leave chat", Command.CANCEL, 10));
		setCommandListener(this);

		refreshHistory();

	}

	public void show() {
		LociMidlet.instance.showScreen(this);
	}

	public RosterItem getContact() {
		return contact;
	}

	public void insertText(String text) {
		int caretPos = inputField.getCaretPosition();
		inputField.insert(text, caretPos);
		inputField.setString(inputField.getString());
	}
	
	/**
	 * Rebuilds the whole history text from the contact's message list and marks each message read.
	 * Each line is the sender's resource in angle brackets, then the message text.
	 */
	public synchronized void refreshHistory() {
		String text = "";
		for (Enumeration e = contact.getMessages().elements(); e.hasMoreElements();) {
			ChatMessage msg = (ChatMessage) e.nextElement();
			msg.read = true;
			String qualifier = "<" + RosterItem.getResource(msg.from) + "> ";
			
			text = text + qualifier + msg.text + "\n";
			
		}
		historyItem.setText(text);
	}

	public void commandAction(Command command, Displayable display) {
		LociMidlet midlet = LociMidlet.instance;
		if (command.getCommandType() == Command.OK) {
			// Empty input sends nothing.
			if (inputField.getString().length() == 0)
				return;
			// The sent text is not added to the history here; refreshHistory shows only what the
			// contact's message list holds.
			MessageStanza message = new MessageStanza(contact.getFullJid(), inputField.getString());
			message.setAttribute("type", "groupchat");
			
			try {
				midlet.connection.send(message);
			} catch (Exception e) {
				midlet.logMessage(e.toString());
				midlet.onConnectionLost(true);
			}

			inputField.delete(0, inputField.size());
			refreshHistory();
		} else if (command.getCommandType() == Command.BACK) {
			midlet.showScreen(midlet.contactList);
		} else if (command.getCommandType() == Command.ITEM) { // inserting smiles
			midlet.showScreen(new SmileyCanvas(this));
		} else if (command.getCommandType() == Command.SCREEN) { // listing the users

			// The user list is appended after the current history text, and the next
			// refreshHistory call replaces it.
			Enumeration e = contact.getResources().elements();
			String s = "";
			while (e.hasMoreElements())
				s += e.nextElement().toString() + "\n";

			historyItem
					.setText(historyItem.getText() + "\n\nUser list:\n" + s);

		} else if (command.getCommandType() == Command.CANCEL) { // leaving
			try {
				// Leaving sends unavailable presence to the room's full JID and then drops the
				// room from the contact list; if the send throws, the removal is skipped but the
				// contact list is still shown.
				XmlElement p = new PresenceStanza();
				p.setAttribute("to", contact.getFullJid());
				p.setAttribute("type", "unavailable");		
				midlet.connection.send(p);
				midlet.contactList.removeContact(midlet.contactList
						.indexOfContact(contact.getFullJid()));
			} catch (Exception e) {
				midlet.logMessage(e.toString());
			}
			midlet.showScreen(midlet.contactList);
		}

	}

	public void onSent(boolean delivered) {
		
	}
	
}
