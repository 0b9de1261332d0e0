/*
 * Shows a grid of bundled avatar images, moves a selection box with the keys and applies the
 * chosen avatar to the logged-in account. The constructor loads the images and sizes the grid from
 * the canvas width. paint lays the images out row by row, and keyPressed and commandAction move or
 * confirm selectedIndex. Confirming runs applyAvatar, which does the loading, saving and presence
 * send on a background thread.
 */
package com.renvirel.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that lets the user pick an avatar from a grid of images.
 */
public class AvatarPickerCanvas extends Canvas implements CommandListener {
	SettingsForm owner;
	/**
	 * Indexes both avatarIds and avatarImages; key handling keeps it between 0 and the last index.
	 */
	private int selectedIndex = 0;
	private int columns;
	private int cellWidth;
	/**
	 * Carries the id from applyAvatar to its worker thread, which reads it back when it starts.
	 */
	private String selectedAvatar = null;
	private Font font;

	private String avatarIds[] = new String[] {
			"03d5f06d79b738d7f55aa03f054e6bc263f9f054",
			"09084fcff61fab8c7088551c39a5fb5a206bc294",
			"1fe629f8f56e71d0a92104cc1eb64159d7b3aeb6",
			"291ff452f8bc484efc46c0f79d332b1668d3780c",
			"2aefb2b8aea7f531ba442a8cdde1357a4cc7ccd1",
			"2e0ec9230ff0a3f8615839b1ade7973ef98f428a",
			"4448c00da800da7405e40863326ed75197dd50b1",
			"5434cff13b2b33c1dbf6941f26af4c13a22570c7",
			"6aea9fffbb8d97491e96c40f8e8abd1c178fad00",
			"87dc5de378612de6d80b67f5f24379d4caa6eb61",
			"8846ea523d1185eb903bfc2218c153a7cf3bbf70",
			"9e9b945aa652428f1ccb318f8492c7829088925e",
			"9fab1ae539ce8352e86e0f769e7355cc2acee99d",
			"add221a1fe148d0ef6532a770ecd8e5f56104cc1",
			"ae31e9c60ad59701ea5f39be4017e051e8aa9f4b",
			"b5134dfbb0e67835f713a8f63b460f105246c289",
			"b583b323f8681f80d52d512d6b1386459a0aa9cf",
			"bd2e0519fea04598b7cd4fb431c9c1396cbbd9fa",
			"f3e450256d13b85cbdbf7191454872465f59f5bf",
			"f75fdf7cefacc93c3b9a8c1f510aea2d7b0b1557"
	};
	private Image[] avatarImages;

	public AvatarPickerCanvas(SettingsForm settingsForm) {
		owner = settingsForm;
		try {
			setCommandListener(this);
			addCommand(new Command("Back", Command.BACK, 1));
			addCommand(new Command("Ok", Command.OK, 1));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		loadAvatarImages();

		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		// One column per 30 pixels, rounded down; cellWidth spreads the rest evenly, e.g. width
		// 250 gives 8 columns of 31 pixels.
		columns = getWidth() / 30;
		cellWidth = getWidth() / columns;
	}

	public void commandAction(Command c, Displayable displayable) {
		if (c.getCommandType() == Command.OK) {
			applyAvatar(avatarIds[selectedIndex]);
		} else {
			LociMidlet.instance.showScreen(owner);
		}
	}

	public void applyAvatar(String avatarId) {
		LociMidlet midlet = LociMidlet.instance;
		selectedAvatar = avatarId;

		// Say to the user that he should wait
		Alert waitAlert = new Alert("Wait...", "Wait...", null, AlertType.INFO);
		// The alert stays until the worker thread shows the settings form, whether or not the
		// avatar loaded.
		waitAlert.setTimeout(Alert.FOREVER);
		midlet.showScreen(waitAlert);

		new Thread() {
			public void run() {
				final String avatarId = selectedAvatar;
				Image av = LociMidlet.instance.contactList.loadAvatar(avatarId);

				// A null image leaves account, form and stored settings untouched and sends no
				// presence.
				if (av != null) {
					LociMidlet midlet = LociMidlet.instance;
					// update own contact image
					midlet.getAccount().setData(av);
					midlet.getAccount().setAvatarId(avatarId);
					// update own settingsform avatar
					owner.avatarItem.setImage(av);
					// save avatar with the account
					midlet.settings.saveAvatar(avatarId);
					try {
						midlet.connection.send(midlet.stanzaFactory.buildPresence(midlet.getAccount()));
					} catch (Exception ex) {
						midlet.logMessage(ex.toString());
						ex.printStackTrace();
					}
				}

				// Exit the form.
				LociMidlet.instance.showScreen(AvatarPickerCanvas.this.owner);
			}
		}.start();
	}

	protected void keyPressed(int keyCode) {
		// FIRE or the extra code -110 confirms the current cell; other keys move the selection,
		// then repaint.
		if (keyCode == getKeyCode(FIRE) || keyCode == -110) {
			applyAvatar(avatarIds[selectedIndex]);
		} else {
			// Down moves a full row only if that cell exists: with 20 avatars and 8 columns, index
			// 10 goes to 18, but 13 stays since 21 is past the end.
			if ((keyCode == getKeyCode(DOWN) || keyCode == -60)
					&& selectedIndex + columns < avatarIds.length) {
				selectedIndex += columns;
			}

			// Same as selectedIndex >= columns, so the top row never moves up.
			if ((keyCode == getKeyCode(UP) || keyCode == -59)
					&& ((selectedIndex - columns + 1) > 0)) {
				selectedIndex -= columns;
			}

			// Left and right step through the flat index and so cross row ends: index 7 right
			// becomes 8.
			if ((keyCode == getKeyCode(LEFT) || keyCode == -61)
					&& selectedIndex > 0) {
				selectedIndex--;
			}

			if ((keyCode == getKeyCode(RIGHT) || keyCode == -62)
					&& selectedIndex < avatarIds.length - 1) {
				selectedIndex++;
			}

			repaint();
		}
	}

	protected void paint(Graphics g) {
		// Make sure avatar images are loaded
		if (avatarImages == null) {
			loadAvatarImages();
		}

		int i = 0;
		// Each image top sits a quarter cell above its centre line, e.g. 15 - 7 = 8 for 30-pixel
		// cells.
		int cellX = cellWidth / 2;
		int cellY = cellX;

		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0, 0, 0);

		for (i = 0; i < avatarIds.length; i++) {
			g.drawImage(avatarImages[i], cellX, cellY - cellWidth / 4,
					Graphics.HCENTER | Graphics.TOP);

			if (i == selectedIndex) {
				g.drawRect(cellX - 1 - (avatarImages[i].getWidth() / 2),
						cellY - cellWidth / 4 - 1,
						avatarImages[i].getWidth() + 1,
						avatarImages[i].getHeight() + 1);
			}

			// At width 240 the ninth centre is 255 and 255 + 15 > 240, so rows hold 8 images,
			// matching columns.
			cellX += cellWidth;

			// next line
			if (cellX + cellWidth / 2 > getWidth()) {
				cellX = cellWidth / 2;
				cellY += cellWidth;
			}
		}
	}

	public void loadAvatarImages() {
		try {
			// open the images
			avatarImages = new Image[avatarIds.length];
			for (int i = 0; i < avatarImages.length; i++) {
				// An exception here stops the loop, leaving the later entries null.
				avatarImages[i] = Image.createImage("/avatar/" + avatarIds[i] + ".png");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
