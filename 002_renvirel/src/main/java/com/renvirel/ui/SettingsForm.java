/*
 * Lets the user pick a presence status and an avatar. The status choice starts from the account's
 * show value; on Back it is written to the account and sent as presence on a new thread, after
 * which the contact list is shown. Change Avatar opens AvatarPickerCanvas and hands it this form.
 */
package com.renvirel.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

public class SettingsForm extends Form implements CommandListener {
	/**
	 * Read when the form is created, so LociMidlet.instance must be set by then.
	 */
	LociMidlet controller = LociMidlet.instance;

	ChoiceGroup statusGroup = new ChoiceGroup("Set Status:", Choice.EXCLUSIVE);
	public ImageItem avatarItem;
	Command backCommand, changeAvatarCommand;

	public SettingsForm() {
		super("Settings");

		statusGroup.append("Available", null);
		statusGroup.append("Away", controller.contactList.awayIcon);
		statusGroup.append("Ext. Away", controller.contactList.xaIcon);
		statusGroup.append("Do not Disturb", controller.contactList.dndIcon);
		
		String status = controller.getAccount().getShow();

		// Null and "available" select the first entry; any other value leaves the group's default
		// selection.
		if (status == null || status.equals("available")) {
			statusGroup.setSelectedIndex(0, true);
		} else if (status.equals("away")) {
			statusGroup.setSelectedIndex(1, true);
		} else if (status.equals("xa")) {
			statusGroup.setSelectedIndex(2, true);
		} else if (status.equals("dnd")) {
			statusGroup.setSelectedIndex(3, true);
		}

		// The account data, when present, must be an Image; otherwise the contact list's logo is
		// shown.
		Image av = (controller.getAccount().getData() != null) ? (Image) controller
				.getAccount().getData()
				: controller.contactList.logoIcon;
		avatarItem = new ImageItem("", av, ImageItem.LAYOUT_LEFT, "");

		this.append(statusGroup);
		this.append("My Avatar: ");
		this.append(avatarItem);

		backCommand = new Command("Back", Command.BACK, 10);
		changeAvatarCommand = new Command("Change Avatar", Command.ITEM, 10);

		this.addCommand(backCommand);
		this.addCommand(changeAvatarCommand);
		this.setCommandListener(this);
	}

	public void commandAction(Command command, Displayable displayable) {
		if (command == backCommand) {
			if (statusGroup.getSelectedIndex() == 1) {
				controller.getAccount().setShow("away");
			} else if (statusGroup.getSelectedIndex() == 2) {
				controller.getAccount().setShow("xa");
			} else if (statusGroup.getSelectedIndex() == 3) {
				controller.getAccount().setShow("dnd");
			} else if (statusGroup.getSelectedIndex() == 0) {
				// Available is stored as a null show value, which the constructor maps back to the
				// first entry.
				controller.getAccount().setShow(null);
			}

			Alert alert = new Alert("Wait...", "Wait...", null, AlertType.INFO);
			// Unlike the other wait alerts, this one times out after five seconds.
			alert.setTimeout(5000);
			controller.showScreen(alert);

			new Thread() {
				public void run() {
					try {
						controller.connection.send(controller.stanzaFactory
								.buildPresence(controller.getAccount()));

					} catch (Exception e) {
						controller.logMessage(e.toString());
						e.printStackTrace();
					} finally {
						// The contact list is shown whether or not the presence send failed.
						controller.showScreen(controller.contactList);
					}
				}
			}.start();
		} else if (command == changeAvatarCommand) {

			AvatarPickerCanvas ui = new AvatarPickerCanvas(this);
			controller.showScreen(ui);

		}
	}
}
