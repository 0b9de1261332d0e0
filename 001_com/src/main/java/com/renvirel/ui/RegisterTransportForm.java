/*
 * Walks through registering with a gateway service. The user picks a gateway, and Continue sends
 * it a register request. handleResult() then turns the query children of the reply into a form of
 * fields. A second Continue sends the filled-in values with any stored key, adds the gateway as a
 * roster item in the "Transports" group and returns to returnScreen. The step field keeps this
 * order: 0 before the request, 1 while waiting, 2 once the reply's form is shown. If the reply
 * says the account is already registered, an Unregister command takes the place of Continue.
 */
package com.renvirel.ui;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import com.renvirel.core.RosterItem;
import com.renvirel.core.XmlElement;
import com.renvirel.core.stanza.IqStanza;

public class RegisterTransportForm extends Form implements CommandListener {

    private Command backCommand;
    private Command continueCommand;
    private Command unregisterCommand;
    /**
     * Back, Unregister and the final Continue all show this screen.
     */
    public Displayable returnScreen;
    
    int step = 0;
    ChoiceGroup gatewayChoice;
    /**
     * Stays null until a reply carries a key child; both the registration request and the
     * unregister request send it back.
     */
    String registrationKey;
    /**
     * Starts as the chosen gateway host and is then replaced by the from address of the reply.
     */
    String transportJid = "";

    public RegisterTransportForm() {
        super("Register Transport");
        gatewayChoice = new ChoiceGroup("Gateway type:", ChoiceGroup.EXCLUSIVE);
        gatewayChoice.append("ICQ", null);
        gatewayChoice.append("MSN", null);
        gatewayChoice.append("AIM", null);
        gatewayChoice.append("Yahoo", null);
        this.append(gatewayChoice);
        continueCommand = new Command("Continue", Command.OK, 1);
        unregisterCommand = new Command("Unregister", Command.OK, 1);
        backCommand = new Command("Back", Command.ITEM, 10);
        this.addCommand(backCommand);
        this.addCommand(continueCommand);
        this.setCommandListener(this);
    }
    
    public void commandAction(Command command, Displayable displayable) {
        ChatMidlet controller = ChatMidlet.instance;
        try {
            if (command == backCommand) {
                controller.showScreen(returnScreen);
            } else if (command == this.unregisterCommand) {
                IqStanza iq = controller.stanzaFactory.buildUnregister(transportJid, registrationKey);
                controller.connection.send(iq);
                controller.display.setCurrent(returnScreen);
            } else if (command == continueCommand) {
                IqStanza iq;
                RosterItem buddy;
                // There is no case for step 1, so Continue does nothing while the reply is
                // awaited.
                switch(step) {
                    case 0:
                        transportJid = this.selectedGateway();
                        iq = controller.stanzaFactory.buildRegister(transportJid);
                        controller.connection.send(iq);
                        this.clearForm();
                        this.append("Waiting server response...");
                        step = 1;
                        break;
                    case 2:
                        // registration data
                        Hashtable values = new Hashtable();
                        // Only TextField items are collected, keyed by the label that handleResult
                        // set from the name of each child. For example, a field labelled
                        // "username" that holds "ann" sends username=ann.
                        for (int i = 0; i < this.size(); i++) {
                            if (this.get(i) instanceof TextField) {
                                TextField f = (TextField) this.get(i);
                                values.put(f.getLabel(), f.getString());
                            }
                        }
                        // Put after the fields, so the stored key wins over any field with the
                        // same label; only when the gateway gave one.
                        if (registrationKey != null) values.put("key", registrationKey);
                        iq = controller.stanzaFactory.buildRegistration(values, transportJid);
                        controller.connection.send(iq);
                        // Add buddy
                        buddy = new RosterItem(transportJid);
                        buddy.setGroup("Transports");
                        controller.connection.send(controller.stanzaFactory.buildRosterItem(buddy));
                        controller.showScreen(returnScreen);
                        break;
                }
            }
        }catch(IOException e) {
            controller.onStatusMessage(e.toString());
            controller.onDisconnected(true);
        }
    }

    /**
     * Maps the four choice positions to gateway hosts; with no selection, getSelectedIndex gives
     * -1 and the first host is used.
     */
    public String selectedGateway() {
        switch(gatewayChoice.getSelectedIndex()) {
            case 0: return "icq.gateway.example";
            case 1: return "msn.gateway.example";
            case 2: return "aim.gateway.example";
            case 3: return "yim.gateway.example";
            default: return "icq.gateway.example";
        }
    }

    public void handleResult(IqStanza iq) {
        // Every reply is first shown in full as a status message; only a reply of type "result"
        // changes the form.
        ChatMidlet.instance.onStatusMessage("ARRIVATO: " + iq.toString());
        if("result".equals(iq.getAttribute("type"))) {
            // Results that arrive once step is 2 are ignored, so the answer to the registration
            // itself does not rebuild the form.
            if(this.step != 0 && this.step != 1) return;
            
            transportJid = iq.getAttribute("from");
            this.clearForm();
            XmlElement query = iq.getChild("query");
            Vector children = query.getChildren();
            for(Enumeration e = children.elements(); e.hasMoreElements();) {
                XmlElement var = (XmlElement)e.nextElement();
                if(var.getName().equals("key")) {
                    this.registrationKey = var.getText();
                } else if(var.getName().equals("instructions")) {
                    // Instructions go to position 0, above any fields already appended.
                    this.insert(0, new StringItem("", var.getText()));
                } else if(var.getName().equals("registered")) {
                    this.removeCommand(continueCommand);
                    this.addCommand(unregisterCommand);
                } else {
                    // Every other child becomes an editable field named after the element,
                    // prefilled with its text and limited to 50 characters; a child named
                    // "password" is masked.
                    int constraints = TextField.ANY;
                    if(var.getName().equals("password")) {
                        constraints |= TextField.PASSWORD;
                    }
                    this.append(new TextField(var.getName(), var.getText(), 50, constraints));
                }
            }
            step = 2;
        }
        
    }

    /**
     * Deletes index 0 again and again until size() reaches zero, because each delete shifts the
     * later items down.
     */
    public void clearForm() {
        while(this.size()>0) {
            this.delete(0);
        }
    }
}
