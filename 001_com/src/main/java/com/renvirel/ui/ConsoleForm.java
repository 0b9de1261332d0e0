/*
 * Keeps a short log of text items. Back returns to previousScreen, and clear empties the log.
 */
package com.renvirel.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class ConsoleForm extends Form implements CommandListener {

	public Displayable previousScreen;
	public ConsoleForm() {
		super("console");

		try {
			addCommands();
		}
		catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	// keeps only the 15 most recent entries
	public int append(String text){
		super.append(text);

		while(size()>15){
			delete(0);
		}
		// The returned count is therefore at most 15.
		return size();
	}

	public void commandAction(Command command, Displayable display) {
		// Commands are told apart by type, so any BACK or CANCEL command added to this form
		// behaves the same way.
		if (command.getCommandType() == Command.BACK) {
			ChatMidlet.instance.showScreen(previousScreen);
		}
		else if (command.getCommandType() == Command.CANCEL){
			while(size()>0){
				delete(0);
			}
		}
	}

	private void addCommands() throws Exception {
		setCommandListener(this);
		addCommand( new Command("Back", Command.BACK, 1));
		addCommand( new Command("clear", Command.CANCEL, 1));
	}
}
