/*
 * A text box that asks whether to recover the session. OK closes the connection's output, removes
 * itself so it cannot be pressed twice, and shows "Reconnecting...". Cancel goes through
 * AppMain.onDisconnected.
 */
package com.renvirel.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public class ReconnectBox extends TextBox implements CommandListener {
	Command okCommand;

	public ReconnectBox() { 
		super(
			"Session Recovery",
			"Reconnect?",
			50,
			0);		
		setCommandListener(this);
		addCommand(okCommand=new Command("Ok",Command.OK,1)); 
		addCommand(new Command("Cancel",Command.BACK,1));
	}
	
	public void commandAction(Command c, Displayable d) {
		AppMain m=AppMain.instance;
		try {
			// Commands are told apart by type, so any OK-type command starts the reconnect.
			if(c.getCommandType()==Command.OK)
			{				
				m.connection.closeOutput();
				this.removeCommand(okCommand);
				this.setString("Reconnecting...");
			}
			else {
				AppMain.instance.onDisconnected(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
