package com.renvirel.ui;

import com.renvirel.core.RosterItem;
import com.renvirel.core.XmlElement;
import com.renvirel.core.stanza.IqStanza;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Form that registers the user to an IM transport: the user picks the gateway, the transport
 * sends its registration fields, the filled fields are sent back with the registration key.
 */
public class RegisterTransportForm extends Form implements CommandListener {

	private Command continueCommand;
	private Command unregisterCommand;
	private Command backCommand;

	/**
	 * 0 = choosing a gateway, 1 = request sent and awaiting fields, 2 = fields shown and awaiting
	 * the user.
	 */
	int state = 0;
	String transportJid = "";
	public Displayable returnScreen;
	ChoiceGroup gatewayChoice = new ChoiceGroup("Gateway type:", Choice.EXCLUSIVE);
	String registrationKey;

	public RegisterTransportForm() {
		super("Register Transport");
		gatewayChoice.append("ICQ", null);
		gatewayChoice.append("MSN", null);
		gatewayChoice.append("AIM", null);
		gatewayChoice.append("Yahoo", null);
		append(gatewayChoice);

		continueCommand = new Command("Continue", Command.OK, 1);
		unregisterCommand = new Command("Unregister", Command.OK, 1);
		backCommand = new Command("Back", Command.ITEM, 10);

		addCommand(backCommand);
		addCommand(continueCommand);
		setCommandListener(this);
	}

	public String getGatewayHost() {
		// Indexes follow the append order in the constructor; any other index falls back to the
		// first host.
		switch (gatewayChoice.getSelectedIndex()) {
		case 0:
			return "icq.im.example";
		case 1:
			return "msn.im.example";
		case 2:
			return "aim.im.example";
		case 3:
			return "yim.im.example";
		}

		return "icq.im.example";
	}

	public void clearForm() {
		// Delete of all Items
		while (size() > 0) {
			delete(0);
		}
	}

	public void handleRegisterResult(IqStanza result) {
		LociMidlet.instance.logMessage("ARRIVATO: " + result.toString());
		// Accepted only in states 0 and 1; state 0 covers a fresh form the midlet creates for an
		// unrequested reply. Once in state 2, further results are ignored.
		if ("result".equals(result.getAttribute("type")) && (state == 0 || state == 1)) {
			// Registration start (or not) result
			transportJid = result.getAttribute("from");

			clearForm();

			// The result must carry a query child with children.
			Vector items = result.getChild("query").getChildren();
			// I have to create the form
			Enumeration enumOfItems = items.elements();
			while (enumOfItems.hasMoreElements()) {

				XmlElement child = (XmlElement) enumOfItems.nextElement();
				if (child.getName().equals("key")) {
					registrationKey = child.getText();
				} else if (child.getName().equals("instructions")) {
					// Instructions string item
					insert(0, new StringItem("", child.getText()));
				} else if (child.getName().equals("registered")) {
					// User is already registered
					removeCommand(continueCommand);
					addCommand(unregisterCommand);
				} else {
					// All other fields become text fields
					if ("password".equals(child.getName())) {
						// The label is the element name and later becomes the key in the submitted
						// data, so labels must stay equal to element names; at most 50 characters.
						append(new TextField(child.getName(), child.getText(), 50, TextField.PASSWORD));
					} else {
						append(new TextField(child.getName(), child.getText(), 50, TextField.ANY));
					}
				}
			}
			// wait for the filled form
			this.state = 2;
		}
	}

	/**
	 * Handles the back, unregister and continue commands of the registration steps.
	 */
	public void commandAction(Command c, Displayable displayable) {

		LociMidlet midlet = LociMidlet.instance;

		try {
			if (c == backCommand) {
				// Return to settings screen
				midlet.showScreen(returnScreen);
			} else if (c == unregisterCommand) {
				// Unregister from gate
				midlet.connection.send(midlet.stanzaFactory.buildRegisterRemoveIq(transportJid, registrationKey));
				midlet.showScreen(returnScreen);
			} else if (c == continueCommand) {
				switch (state) {
					case 0 :
						// Start request
						transportJid = getGatewayHost();
						IqStanza request = midlet.stanzaFactory.buildRegisterGetIq(transportJid);
						// The form waits before the request goes out, so a quick reply finds it in state 1.
						clearForm();
						append("Waiting server response...");
						this.state = 1;
						midlet.connection.send(request);
						break;
					case 1 :
						// still waiting for the server
						break;
					case 2 :
						// Back first, so the transport's quick subscription request is not wiped
						midlet.showScreen(returnScreen);
						// Send registration data
						Hashtable data = new Hashtable();
						// Every text field is sent, keyed by its label; string items are skipped.
						for (int i = 0; i < this.size(); i++) {
							if (this.get(i) instanceof TextField) {
								TextField field = (TextField) this.get(i);
								data.put(field.getLabel(), field.getString());
							}
						}
						// Add registration key, when the transport gave one
						if (registrationKey != null) {
							data.put("key", registrationKey);
						}
						request = midlet.stanzaFactory.buildRegistrationIq(data, transportJid);
						midlet.connection.send(request);
						// Add the transport to the roster, in the Transports group
						RosterItem transport = new RosterItem(transportJid);
						transport.setGroup("Transports");
						midlet.connection.send(midlet.stanzaFactory.buildRosterSetIq(transport));
						break;
				}
			}
		} catch (IOException e) {
			midlet.logMessage(e.toString());
			// A send failure is handled as a lost connection.
			midlet.onConnectionLost(true);
		}
	}
}
