/*
 * Text box that asks whether to recover a lost session. OK disconnects the current LociMidlet
 * connection, removes itself and shows "Reconnecting..."; any other command hands off to
 * onConnectionLost(false).
 */
package com.renvirel.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class ReconnectPrompt extends TextBox implements CommandListener {
    Command okCommand;

    public ReconnectPrompt() {
        super("Session Recovery", "Reconnect?", 50, TextField.ANY);

        setCommandListener(this);
        addCommand(okCommand = new Command("Ok", Command.OK, 1));
        addCommand(new Command("Cancel", Command.BACK, 1));

    }

    public void commandAction(Command c, Displayable displayable) {
        LociMidlet parent = LociMidlet.instance;
        try {
            // Only the OK type takes the reconnect path; the BACK Cancel command falls to the else
            // branch.
            if(c.getCommandType() == Command.OK) {
                parent.connection.disconnect();
                removeCommand(okCommand);
                setString("Reconnecting...");
            }
            else
                LociMidlet.instance.onConnectionLost(false);
        } catch (Exception ex) {
            // Any failure, such as a missing connection, is only printed.
            ex.printStackTrace();
        }
    }
}
