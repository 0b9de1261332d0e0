/*
 * Lets the user pick a presence status and shows an avatar image. The constructor preselects the
 * choice from the account's current show value, and shows the account's image or the logo when
 * there is none. Back writes the chosen status into the account, sends a presence built from it
 * and returns to the roster screen.
 */
package com.renvirel.ui;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;

/**
 * SettingsForm: presence status and avatar screen
 *
 */
public class SettingsForm extends Form implements CommandListener {
    ChatMidlet controller;

    ChoiceGroup statusChoice;
    ImageItem avatarItem;
    Command backCommand;
    Command avatarCommand;

    public SettingsForm() {
        super("Settings");
        this.controller = ChatMidlet.instance;

        statusChoice = new ChoiceGroup("Set Status:", ChoiceGroup.EXCLUSIVE);
        statusChoice.append("Available", null);
        // The icons come from the roster screen, so that screen has to exist before this form is
        // built; Available has no icon.
        statusChoice.append("Away", controller.rosterScreen.awayIcon);
        statusChoice.append("Ext. Away", controller.rosterScreen.xaIcon);
        statusChoice.append("Do not Disturb", controller.rosterScreen.dndIcon);

        String currentStatus = controller.getAccount().getShow();
        // Null and "available" both select index 0. Values other than away, xa and dnd leave the
        // group's own default selection.
        if (currentStatus != null && !currentStatus.equals("available")) {
            if (currentStatus.equals("away")) {
                statusChoice.setSelectedIndex(1, true);
            } else if (currentStatus.equals("xa")) {
                statusChoice.setSelectedIndex(2, true);
            } else if (currentStatus.equals("dnd")) {
                statusChoice.setSelectedIndex(3, true);
            }
        } else {
            statusChoice.setSelectedIndex(0, true);
        }
        
        Image avatarImage;
        if(controller.getAccount().getData()!=null) {
            // The account's data object is cast to Image, so when it is set it has to hold an
            // image.
            avatarImage = (Image)controller.getAccount().getData();
        } else {
            avatarImage = controller.rosterScreen.logoIcon;
        }
        
        avatarItem = new ImageItem("", avatarImage, ImageItem.LAYOUT_LEFT, "");

        this.append(statusChoice);
        this.append("My Avatar: ");
        this.append(avatarItem);

        backCommand = new Command("Back", Command.BACK, 10);
        avatarCommand = new Command("Change Avatar", Command.ITEM, 10);
        this.addCommand(backCommand);
        this.addCommand(avatarCommand);
        this.setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            if (statusChoice.getSelectedIndex() == 1) {
                controller.getAccount().setShow("away");
            } else if (statusChoice.getSelectedIndex() == 2) {
                controller.getAccount().setShow("xa");
            } else if (statusChoice.getSelectedIndex() == 3) {
                controller.getAccount().setShow("dnd");
            } else if (statusChoice.getSelectedIndex() == 0) {
                // Index 0 stores null rather than "available"; the other indices store the same
                // values the constructor reads.
                controller.getAccount().setShow(null);
            }
            
            try {
                // The presence is built after setShow so it carries the new choice; a failure is
                // only reported, and the roster screen is shown either way.
                controller.connection.send(controller.stanzaFactory.buildPresence(controller.getAccount()));
            } catch (Exception e) {
                controller.onStatusMessage(e.toString());
                e.printStackTrace();
            }
            controller.showScreen(controller.rosterScreen);
        } else if (command == avatarCommand) {
            
        }
    }
}
