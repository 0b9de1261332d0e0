/*
 * Log screen that keeps the latest fifteen lines; Back returns to returnTo and clear empties it.
 */
package com.renvirel.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class ConsoleForm extends Form implements CommandListener {

	public Displayable returnTo;

	public ConsoleForm() {
		super("console");

		try {
			initCommands();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the item count after trimming, so appending a sixteenth line deletes the oldest and
	 * returns 15.
	 */
	public int append(String msg) {

		super.append(msg);
		
		while(size() > 15) {
			super.delete(0);
		}
		
		return super.size();
	}

	private void initCommands() throws Exception {

		this.setCommandListener(this);
		this.addCommand(new Command("Back", Command.BACK, 1));
		this.addCommand(new Command("clear", Command.CANCEL, 1));
	}

	public void commandAction(Command c, Displayable d) {

		if (c.getCommandType() == Command.BACK)
			LociMidlet.instance.showScreen(returnTo);
		else if (c.getCommandType() == Command.CANCEL) {
			while (this.size() > 0)
				this.delete(0);
		} 

	}

}
