/*
 * Shows the chat screen for one contact: a history text above an input field, with labels read
 * from the localized strings document. Sending builds a message stanza and hands it to a
 * background thread, which sends it and then polls awaitingAck while a sending alert is on screen.
 * submit() ends that wait, records a delivered message and puts this form back. A send error or a
 * timeout calls submit(false) and reports a disconnect. refreshHistory() rebuilds the whole
 * history text from the contact's message list.
 */
package com.renvirel.ui;

import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import com.renvirel.core.RosterItem;
import com.renvirel.core.XmlElement;
import com.renvirel.core.stanza.MessageStanza;

public class ChatForm extends BaseForm implements CommandListener {
	private TextField inputField;
	private Displayable parent;
	String sendText;
	String smileText;
	String writeText;
	String editText;
	String backText;
	String sendingText;
	private RosterItem contact;
        private StringItem historyItem;
        /**
         * The sending thread sets and polls this flag, and submit() clears it; the field is
         * public, so code outside the class can read or clear it.
         */
        public boolean awaitingAck = false;
        // the text of the last message sent, stored by submit(true)
        private String sentText;
	
	public ChatForm(Displayable parent, RosterItem contactItem) {
		super("Msgs: " + contactItem.getAlias());
		
		this.contact = contactItem;

		
		backText = (Strings.document.getRoot().getParent().getChild("menu")).getChild("back").getText();
		XmlElement jidinfoRoot = (Strings.document.getRoot().getParent().getChild("jidinfo"));
		sendText = (jidinfoRoot.getChild("send")).getText();
		smileText = (jidinfoRoot.getChild("smile")).getText();
		editText = (jidinfoRoot.getChild("edit")).getText();
		writeText = (jidinfoRoot.getChild("write")).getText();
		sendingText = (jidinfoRoot.getChild("sending")).getText();
		
		historyItem = new StringItem(null, "");
		// The input holds up to 600 characters of any kind, and its label is the localized write
		// prompt.
		inputField = new TextField(writeText, "", 600, TextField.ANY);
                this.append(historyItem);
		this.append(inputField);
		
		this.parent = parent;
		
		this.addCommand(new Command(backText, Command.BACK, 6));
		this.addCommand(new Command(sendText, Command.OK, 1));
		this.addCommand(new Command( smileText, Command.ITEM, 1));
		this.addCommand(new Command( editText, Command.HELP, 10));
		this.setCommandListener(this);
                // Called once here so an earlier conversation appears at once; this also marks
                // those messages as read.
                this.refreshHistory();
	}
	
        
        public void commandAction(Command cmd, Displayable displayable) {
            if (cmd.getCommandType() == Command.OK || cmd.getCommandType() == Command.SCREEN){
                // Empty input sends nothing and shows no alert.
                if(inputField.getString().length() == 0) return;
                
                final MessageStanza stanza = new MessageStanza(contact.getJid(), 
                            inputField.getString());
                // Kept so that submit(true) adds exactly this text to the history, even if the
                // field changes while the message is pending.
                sentText = inputField.getString();
                try {
                    Thread t = new Thread() {

                        public void run() {
                            System.out.println("sending...");
                            // Set before sending, so an acknowledgement that comes at once is not
                            // overwritten. Cleared by submit(). Until then the loop below keeps polling.
                            awaitingAck = true;
                            try {
                            ChatMidlet.instance.connection.send(stanza);
                            } catch(IOException e) {
                                e.printStackTrace();
                                // not sent: reported at once, as an undelivered message is
                                ChatForm.this.submit(false);
                                ChatMidlet.instance.onDisconnected(true);
                                return;
                            }
                            System.out.println("sent");
                            // wait up to 30 seconds for the delivery acknowledgement
                            int sec = 0;
                            while(awaitingAck && sec<60) try {
                                Thread.sleep(500);
                                sec++;
                            } catch(Exception e) { }
                            // If the flag is still set, no submit() arrived in time, so the
                            // message counts as undelivered and the connection is reported lost.
                            if(awaitingAck) {
                                System.out.println("UNDELIVERED");
                                ChatForm.this.submit(false);
                                ChatMidlet.instance.onDisconnected(true);
                            }
                        }
                    };
                    t.start();
                    
                    // The alert never times out, so it stays until submit() shows this form again;
                    // this form is also named as the screen that follows the alert.
                    Alert a = new Alert(sendingText, sendingText+":\n "+inputField.getString(), null, AlertType.INFO);
                    a.setTimeout(Alert.FOREVER);
                    ChatMidlet.instance.display.setCurrent(a, this);
                    
                } catch(Exception e) {
                    // Only exceptions from starting the thread or building the alert reach this
                    // handler; failures inside the thread are handled there.
                    ChatMidlet.instance.onStatusMessage(e.toString());
                    ChatMidlet.instance.onDisconnected(true);
                }
            } else if (cmd.getCommandType() == Command.BACK) {
                ChatMidlet.instance.showScreen(parent);
            } else if (cmd.getCommandType() == Command.HELP) {
                // Each use of the edit command builds a new contact detail form.
                ContactForm x = new ContactForm(contact);
                ChatMidlet.instance.showScreen(x);
            }
        }

	public RosterItem getContact() {
		return contact;
	}
        
        /**
         * On true, stores the text that was sent as an outgoing message, clears the field if it
         * still holds that text, and redraws the history. It always ends the wait and shows this
         * form.
         */
        public void submit(boolean sent) {
            if(sent) {
                contact.addMessage(sentText, "", true);
                // The field is cleared only if it is unchanged, so text typed while the message
                // was pending is kept.
                if(inputField.getString().equals(sentText)) inputField.delete(0, inputField.size()); 
                this.refreshHistory();
            }
            this.awaitingAck = false;
            ChatMidlet.instance.showScreen(this);
        }
	
	/**
	 * Synchronized on this form, so two refreshes never overlap. Each message becomes one line
	 * "<sender> text": the account's username for outgoing messages, and the contact's username
	 * otherwise. For example, an outgoing "hi" from user "ann" gives "<ann> hi\n". Every message
	 * is marked read on the way, and the result replaces the history item's whole text.
	 */
	public synchronized void refreshHistory() {
            String text = "";
            for(Enumeration e = contact.getMessages().elements(); e.hasMoreElements();) {
                RosterItem.ChatMessage chatMsg = (RosterItem.ChatMessage)e.nextElement();
                chatMsg.read = true;
                String str = "<";
                if(chatMsg.outgoing) str += ChatMidlet.instance.getAccount().getUsername() + "> ";
                else str += contact.getUsername()+"> ";
                text += str + chatMsg.text + "\n";
            }
            historyItem.setText(text);
	}
}
