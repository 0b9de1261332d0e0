/*
 * Draws the startup splash or, when showVersionInfo is set, a version screen with a traffic
 * counter. LociMidlet runs run() on its own thread: it shows this canvas, sleeps displayDelayMs,
 * then switches to nextScreen. In version mode any key or tap leaves for nextScreen at once; in
 * splash mode input is ignored and only the timer advances.
 */
package com.renvirel.ui;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Splash screen shown at startup; with showVersionInfo set it shows the version information.
 */
public class SplashCanvas extends FullCanvas implements Runnable {

	public boolean showVersionInfo = false;
	/**
	 * Milliseconds run() waits before switching screens; 3000 gives a three-second splash.
	 */
	public long displayDelayMs = 3000;
	public Displayable nextScreen;
	Image logo;

	public SplashCanvas() {
		try {
			logo = Image.createImage("/icons/logo_big.png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void run() {
		LociMidlet.instance.showScreen(this);
		try {
			Thread.sleep(displayDelayMs);
		} catch (Exception ex) {
			LociMidlet.instance.logMessage(ex.toString());
		}

		// With no nextScreen the splash stays up after the delay.
		if (nextScreen != null) {
			LociMidlet.instance.showScreen(nextScreen);
		}
	}

	protected void paint(Graphics g) {
		if (showVersionInfo) {
			int min = 5;

			g.setColor(84, 126, 188);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(255, 254, 255);
			g.drawImage(logo, this.getWidth() / 2, min + 73, Graphics.TOP | Graphics.HCENTER);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

			g.setColor(0, 0, 0);
			// The version line is drawn twice, black one pixel right and down, then light, giving
			// a shadow; the other lines sit 10 pixels apart below min.
			g.drawString("Version: 2.7beta", 3, min + 1, Graphics.LEFT | Graphics.TOP);
			g.setColor(255, 254, 255);
			g.drawString("Version: 2.7beta", 2, min, Graphics.LEFT | Graphics.TOP);
			g.drawString("Development team:", 2, min + 10, Graphics.LEFT | Graphics.TOP);
			g.drawString("Anna Rossi", 2, min + 20, Graphics.LEFT | Graphics.TOP);
			g.drawString("Marco Bianchi", 2, min + 30, Graphics.LEFT | Graphics.TOP);
			g.drawString("Paul Green", 2, min + 40, Graphics.LEFT | Graphics.TOP);

			if (LociMidlet.instance.connection != null) {
				int y = min + 40;
				// Totals the connection's received and sent bytes plus the midlet's
				// bytesTransferred, and draws it at y + 90 only when the sum is positive.
				int bytes = LociMidlet.instance.connection.getBytesReceived()
						+ LociMidlet.instance.connection.getBytesSent()
						+ LociMidlet.instance.bytesTransferred;
				g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
				if (bytes > 0) {
					g.drawString("Data transfered: " + bytes + " bytes", 2, y + 90, Graphics.LEFT | Graphics.TOP);
				}
			}
		} else {
			g.setColor(84, 126, 188);
			g.fillRect(0, 0, this.getWidth(), this.getHeight());
			g.setColor(255, 254, 255);
			g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

			// The logo sits 30 pixels above the centre, with the text lines at the centre and 20
			// and 40 below it.
			g.drawImage(logo, this.getWidth() / 2, this.getHeight() / 2 - 30, Graphics.HCENTER | Graphics.TOP);
			g.drawString("More Than", this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
			g.drawString("Instant Messaging", this.getWidth() / 2, this.getHeight() / 2 + 20, Graphics.HCENTER
					| Graphics.TOP);

			g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
			g.drawString("Vers. 2.7beta", this.getWidth() / 2, this.getHeight() / 2 + 40, Graphics.HCENTER
					| Graphics.TOP);
		}
	}

	protected void keyPressed(int keycode) {
		if (showVersionInfo) {
			LociMidlet.instance.showScreen(nextScreen);
		}
	}

	protected void pointerPressed(int x, int y) {
		// Taps reuse the key path with code 0, so they also leave only in version mode.
		keyPressed(0);
	}
}
