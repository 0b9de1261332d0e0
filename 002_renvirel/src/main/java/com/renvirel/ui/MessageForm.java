/*
 * One-to-one chat with a contact: the history lists each stored message under the account's or the
 * contact's username, and sending runs on a thread while a wait alert covers the form. sendPacket
 * keeps the stanza in pendingPacket, and onSent reads it back, records a delivered text in the
 * contact's history and shows the form again. Labels come from the "menu" and "jidinfo" entries of
 * the app bundle.
 */
package com.renvirel.ui;

import app.AppContext;

import com.renvirel.core.RosterItem;
import com.renvirel.core.RosterItem.ChatMessage;
import com.renvirel.core.XmlElement;
import com.renvirel.core.stanza.MessageStanza;

import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public class MessageForm extends ChatScreen 
	implements CommandListener {
	
	private StringItem historyItem;
	
	private TextField inputField;
	
	private Displayable returnTo;

	public RosterItem contact;

	/**
	 * The stanza being sent, set by sendPacket and cleared by onSent.
	 */
	private XmlElement pendingPacket = null;

	String backLabel;
	String sendLabel;
	String smileLabel;
	String editLabel;
	String writeLabel;
	String sendingLabel;
	
	public MessageForm(Displayable returnTo, RosterItem contact) {
		super("Msgs: " + contact.getAlias());
		this.contact = contact;
		
		XmlElement bundle = AppContext.getInstance().
		getBundle().getChild("menu");
		
		this.backLabel = bundle.getChild("back").getText();
		
		bundle = AppContext.getInstance().
		getBundle().getChild("jidinfo");
		
		this.sendLabel = bundle.getChild("send").getText();
		this.smileLabel = bundle.getChild("smile").getText();
		this.editLabel = bundle.getChild("edit").getText();
		this.writeLabel = bundle.getChild("write").getText();
		this.sendingLabel = bundle.getChild("sending").getText();

		historyItem = new StringItem(null, "");
		inputField = new TextField(writeLabel, "", 600, TextField.ANY);
		append(historyItem);
		append(inputField);
		
		this.returnTo = returnTo;
		
		
		// Back has type STOP, which commandAction maps to returning to returnTo.
		addCommand(new Command(backLabel, Command.STOP, 1));
		addCommand(new Command(sendLabel, Command.OK, 1));
		addCommand(new Command(smileLabel, Command.ITEM, 1));
		// commandAction opens the contact editor on HELP.
		addCommand(new Command(editLabel, Command.HELP, 10));
		
		setCommandListener(this);
		
		refreshHistory();
	}
	
	public RosterItem getContact() {
		return contact;
	}
	
	/**
	 * Rebuilds the text from scratch and marks each message read. An outgoing "hi" from account
	 * user "alice" becomes "<alice> hi", and an incoming one is prefixed with the contact's
	 * username instead.
	 */
	public synchronized void refreshHistory() {
		String text = "";
		for (Enumeration e = contact.getMessages().elements(); e.hasMoreElements();) {
			ChatMessage msg = (ChatMessage) e.nextElement();
			msg.read = true;
			String qualifier = "<";
			
			if (msg.outgoing) {
				LociMidlet midlet = LociMidlet.instance;
				qualifier = qualifier + midlet.getAccount().getUsername() + "> ";
			} else
				qualifier = qualifier + contact.getUsername() + "> ";
			
			text = text + qualifier + msg.text + "\n";
			
		}
		historyItem.setText(text);
	}

	public void insertText(String text) {
		int caretPos = inputField.getCaretPosition();
		inputField.insert(text, caretPos);
		inputField.setString(inputField.getString());
	}

	public void show() {
		// Refreshing first shows, and marks read, any message that arrived while another screen
		// was up.
		this.refreshHistory();
		LociMidlet.instance.showScreen(this);
	}
	
	/**
	 * Runs on the sending thread, or on the server's acknowledgement; with no send pending it does
	 * nothing. On success the text that went out is stored as an outgoing message, and the field
	 * is cleared only while it still holds that text. The never-ending alert covers the form
	 * meanwhile.
	 */
	public void onSent(boolean delivered) {
		if (pendingPacket == null) {
			return;
		}
		// The cast needs pendingPacket to be a MessageStanza, so callers of sendPacket must pass
		// one.
		String sent = ((MessageStanza) pendingPacket).getBody();
		// Clearing it first makes a second call return early at the null check.
		pendingPacket = null;
		if (delivered) {
			contact.addMessage(sent, "", true);
			if (inputField.getString().equals(sent)) {
				inputField.delete(0, inputField.size());
			}
			
			refreshHistory();
		}
		// Also shown on failure, so the alert is replaced and the unsent text stays in the field.
		LociMidlet.instance.showScreen(this);
	}
	
	public void commandAction(Command command, Displayable display) {
		LociMidlet midlet = LociMidlet.instance;
		if (command.getCommandType() == Command.OK || command.getCommandType() == Command.SCREEN) {
			// Empty input sends nothing.
			if (inputField.getString().length() == 0) {
				return;
			}
			
			sendPacket(new MessageStanza(contact.getJid(), inputField.getString()));
		} else if (command.getCommandType() == Command.STOP) {
			midlet.showScreen(returnTo);
		} else if (command.getCommandType() == Command.ITEM) { // inserting smiles
			midlet.showScreen(new SmileyCanvas(this));
		} else if (command.getCommandType() == Command.HELP) { // edit contact
			midlet.showScreen(new ContactForm(contact));
		} else if (command.getCommandType() == Command.BACK) {
			
		}

	}
	
	public void sendPacket(XmlElement packet) {
		LociMidlet midlet = LociMidlet.instance;
		// The alert text echoes the input field at the moment of sending.
		Alert alert = new Alert(sendingLabel, sendingLabel + ":\n " + inputField.getString(), null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);

		midlet.showScreen(alert);
		
		// Stored before the thread starts, since the thread sends pendingPacket rather than the
		// argument.
		this.pendingPacket = packet;
		
		Thread thread = new Thread() {
			public void run() {
				try {
					LociMidlet.instance.connection.send(pendingPacket);
					// Success and failure both go through onSent, which restores this form.
					onSent(true);
				} catch (Exception e) {
					LociMidlet.instance.logMessage(e.toString());
					e.printStackTrace();
					System.out.println("UNDELIVERED");
					onSent(false);
				}
			}
		};
		thread.start();
	}
	
}
