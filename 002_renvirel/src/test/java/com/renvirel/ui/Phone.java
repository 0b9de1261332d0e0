package com.renvirel.ui;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts the MIDlet in MicroEmulator (headless, RMS in files under user.home) and
 * drives it through its commands and keys.
 */
public class Phone {

	/** Starts the MIDlet with its RMS under home, and waits for the main screen. */
	public static void start(File home) throws Exception {
		launch(home);
		waitFor(MainCanvas.class, 10000);
	}

	public static void launch(File home) throws Exception {
		System.setProperty("user.home", home.getAbsolutePath());
		org.microemu.app.Headless.main(new String[] { "--rms", "file", "--appclassloader", "system",
				"com.renvirel.ui.TipicME" });
		while (LociMidlet.instance == null) {
			Thread.sleep(20);
		}
	}

	/** Stores the account through Settings on the main screen. */
	public static void account(String user, String password) throws Exception {
		command("Settings");
		waitFor(LoginForm.class, 3000);
		type("Username", user);
		type("Password", password);
		command("Ok");
		waitFor(MainCanvas.class, 3000);
	}

	/** Connects from the main screen and waits for the contact list. */
	public static RosterCanvas connect() throws Exception {
		command("Connect");
		return (RosterCanvas) waitFor(RosterCanvas.class, 20000);
	}

	public static Displayable current() {
		return LociMidlet.instance.display.getCurrent();
	}

	public static Displayable waitFor(Class type, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (type.isInstance(current())) {
				return current();
			}
			Thread.sleep(50);
		}
		throw new AssertionError("waited for " + type.getSimpleName() + ", shown: " + current() + " " + text());
	}

	/** Waits until what the screen shows contains the text. */
	public static String waitForText(String part, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (text().indexOf(part) != -1) {
				return text();
			}
			Thread.sleep(100);
		}
		throw new AssertionError("waited for '" + part + "' on " + current() + ": " + text());
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Fires the command of the shown screen that has this label. */
	public static void command(String label) throws Exception {
		Displayable d = current();
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(d);
		for (int i = 0; i < commands.size(); i++) {
			Command c = (Command) commands.elementAt(i);
			if (c.getLabel().equals(label)) {
				display().commandAction(c, d);
				// the emulator hands the command to its event thread
				Thread.sleep(300);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d + ": " + text());
	}

	public static String commands() throws Exception {
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		Vector commands = (Vector) m.invoke(current());
		String labels = "";
		for (int i = 0; i < commands.size(); i++) {
			labels += ((Command) commands.elementAt(i)).getLabel() + " ";
		}
		return labels;
	}

	public static void key(int keyCode) throws InterruptedException {
		display().keyPressed(keyCode);
		Thread.sleep(150);
	}

	public static int fireKey() {
		return ((Canvas) LociMidlet.instance.contactList).getKeyCode(Canvas.FIRE);
	}

	/**
	 * Runs a button of the contact list's toolbar: 0 Show offline, 1 Status, 2 Add contact,
	 * 3 Register transport, 4 About, 5 Logout.
	 */
	public static void toolbar(int button) throws Exception {
		for (int i = 0; i < 6; i++) {
			key(-4);
		}
		for (int i = 0; i < 5 - button; i++) {
			key(-3);
		}
		key(fireKey());
	}

	/** Chooses an entry of the choice group with this label on the shown form. */
	public static void choose(String label, int index) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			if (form.get(i) instanceof ChoiceGroup && label.equals(form.get(i).getLabel())) {
				((ChoiceGroup) form.get(i)).setSelectedIndex(index, true);
				return;
			}
		}
		throw new AssertionError("no choice " + label);
	}

	/** Sets the text field with this label on the shown form. */
	public static void type(String label, String value) {
		Form form = (Form) current();
		for (int i = 0; i < form.size(); i++) {
			Item item = form.get(i);
			if (item instanceof TextField && label.equals(item.getLabel())) {
				((TextField) item).setString(value);
				return;
			}
		}
		throw new AssertionError("no field " + label);
	}

	static String itemText(Item item) {
		String label = item.getLabel() == null ? "" : item.getLabel() + ": ";
		if (item instanceof StringItem) {
			return label + ((StringItem) item).getText();
		} else if (item instanceof TextField) {
			return label + ((TextField) item).getString();
		}
		return label;
	}

	/** What the shown screen shows: the strings a canvas draws, or a form's items. */
	public static String text() {
		Displayable d = current();
		final StringBuffer out = new StringBuffer();
		if (d == null) {
			return "";
		}
		if (d.getTitle() != null) {
			out.append(d.getTitle()).append('\n');
		}
		if (d instanceof Canvas) {
			Graphics g = new Graphics() {
				Font font = Font.getDefaultFont();

				public void drawString(String s, int x, int y, int anchor) {
					out.append(s).append('\n');
				}

				public void setFont(Font f) {
					font = f;
				}

				public Font getFont() {
					return font;
				}

				public void drawImage(Image img, int x, int y, int anchor) {
				}

				public void setColor(int rgb) {
				}

				public void setColor(int r, int g, int b) {
				}

				public void fillRect(int x, int y, int w, int h) {
				}

				public void drawRect(int x, int y, int w, int h) {
				}
			};
			display().paint(g);
		} else if (d instanceof Form) {
			Form form = (Form) d;
			for (int i = 0; i < form.size(); i++) {
				out.append(itemText(form.get(i))).append('\n');
			}
		} else if (d instanceof Alert) {
			out.append(((Alert) d).getString());
		} else if (d instanceof TextBox) {
			out.append(((TextBox) d).getString());
		}
		return out.toString();
	}
}
