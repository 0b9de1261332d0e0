/*
 * Shows a yes/no confirmation about one contact and acts on the answer through the shared
 * ChatMidlet instance. A caller sets contactId and returnScreen, fills the text with setMessage,
 * optionally calls enableInvite, and then shows the form. Yes sends stanzas over app.connection,
 * No sends nothing, and both go back to returnScreen.
 */
package com.renvirel.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import com.renvirel.core.RosterItem;
import com.renvirel.core.XmlElement;
import com.renvirel.core.stanza.PresenceStanza;

public class ConfirmForm extends Form implements CommandListener {
    public Displayable returnScreen;

    private boolean inviteMode = false;

    private Command yesCommand, noCommand;

    private String message = null;

    /**
     * Must be set before Yes is chosen, because it is both the stanza target and the roster entry
     * id.
     */
    public String contactId;

    public ConfirmForm() {
        super("");

        addCommand(yesCommand = new Command("Yes", Command.OK, 1));
        addCommand(noCommand = new Command("No", Command.BACK, 3));
        setCommandListener(this);
    }


    public void commandAction(Command command, Displayable display) {
        ChatMidlet app = ChatMidlet.instance;
        try {
            if (command == yesCommand) {
                // Invite mode adds the contact locally as a group chat, then sends a presence
                // addressed to it.
                if (inviteMode) {
                    RosterItem p = new RosterItem(this.contactId, true);
                    p.setGroupChat(true);
                    app.rosterScreen.mergeContact(p);

                    XmlElement s = new PresenceStanza();
                    s.setAttribute("to",this.contactId);

                    app.connection.send(s);
                }
                else {

                    // Outside invite mode, Yes first accepts the contact's subscription request,
                    // then asks for the contact's presence only if the roster shows no
                    // subscription yet.
                    app.connection.send(app.stanzaFactory.acceptSubscription(this.contactId));

                    // subscribe to this contact for presence
                    if (!app.rosterScreen.isSubscribed(this.contactId))
                        app.connection.send(app.stanzaFactory.subscribe(this.contactId));
                }

                app.display.setCurrent(returnScreen);
            }
            else if (command == noCommand) {
                app.display.setCurrent(returnScreen);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Nothing here clears the flag, so a form stays in invite mode for the rest of its life.
     */
    public void enableInvite(){
        inviteMode = true;
    }

    public void setMessage(String message){
        this.message = new String(message);
        // Every existing item is removed, so the form holds only the new message.
        while(this.size()>0)
            this.delete(0);
        this.append(this.message);
    }
}
