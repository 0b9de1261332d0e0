/*
 * Grid picker for the smileys in the array: arrow keys move the selection, and Fire or Insert
 * hands the selected one to the chat screen's insertText before returning to that screen.
 */
package com.renvirel.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SmileyCanvas extends Canvas implements CommandListener {

	ChatScreen chatScreen;

	private int selected = 0;

	private int columns;

	private int cellWidth;

	private Font font;

	private String[] smileys = { ":-)", ";-)", ":-(", ">:|", ":P", ":D", "@:)" };

	public SmileyCanvas(ChatScreen form) {
		this.chatScreen = form;
		try {
			this.setCommandListener(this);
			addCommand(new Command("Back", Command.BACK, 1));
			addCommand(new Command("Insert", Command.OK, 1));
		} catch (Exception e) {
			e.printStackTrace();
		}

		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		// The columns fit the padded widest entry, so a 176-pixel screen and a 44-pixel string
		// give 4 columns of 44 pixels.
		columns = getWidth() / font.stringWidth(" @:) ");
		cellWidth = getWidth() / columns;
	}

	public void commandAction(Command c, Displayable d) {
		// Both commands return to the chat screen, and only Insert adds text.
		if (c.getCommandType() == Command.OK) {
			chatScreen.insertText(smileys[selected]);
		}
		chatScreen.show();
	}

	protected void keyPressed(int keyCode) {

		// the negative numbers are device-specific key codes checked besides the game actions
		if (keyCode == getKeyCode(FIRE) || keyCode == -110) {
			chatScreen.insertText(smileys[selected]);
			chatScreen.show();
			return;
		}
		// Moves are bounded by index: with 4 columns and 7 smileys, Down from 2 goes to 6 while
		// Down from 3 stays, and Up needs selected to be at least columns.
		if ((keyCode == getKeyCode(DOWN) || keyCode == -60)
				&& selected + columns < smileys.length) {
			selected += columns;
		}
		if ((keyCode == getKeyCode(UP) || keyCode == -59) 
				&& (selected - columns + 1) > 0) {
			selected -= columns;
		}
		// Left and Right step through the linear index, so they wrap across rows.
		if ((keyCode == getKeyCode(LEFT) || keyCode == -61) 
				&& selected > 0) {
			selected--;
		}
		if ((keyCode == getKeyCode(RIGHT) || keyCode == -62)
				&& selected < smileys.length - 1) {
			selected++;
		}

		repaint();
	}

	protected void paint(Graphics g) {

		int x = cellWidth / 2, y = cellWidth / 2;

		g.setColor(84, 126, 188);
		g.fillRect(0, 0, getWidth(), getHeight());

		g.setFont(font);
		g.setColor(0xff, 0xff, 0xff);
		for (int i = 0; i < smileys.length; i++) {

			// The selected entry is drawn twice, the second copy one pixel up and left, and then
			// the default colour is restored.
			if (i == selected) {
				g.setColor(10, 10, 10);
				g.drawString(smileys[i], x, y - cellWidth / 4,
						Graphics.HCENTER | Graphics.TOP);

				g.setColor(0, 200, 200);
				g.drawString(smileys[i], x - 1, y - cellWidth / 4 - 1, Graphics.HCENTER
						| Graphics.TOP);

				g.setColor(0xff, 0xff, 0xff);
			} else
				g.drawString(smileys[i], x, y - cellWidth / 4,
						Graphics.HCENTER | Graphics.TOP);

			x += cellWidth;
			// Wraps when the next centre would pass the width: with 44-pixel cells the centres run
			// 22, 66, 110, 154, then 198 plus 22 exceeds 176.
			if (x + cellWidth / 2 > getWidth()) {
				x = cellWidth / 2;
				y += cellWidth;
			}

		}
	}

}
