/*
 * Draws a full-screen canvas in one of two modes chosen by showInfo: a centered logo splash, or an
 * information page of text lines with the total bytes exchanged. run() shows the canvas, blocks
 * its calling thread for splashDelay milliseconds and then switches to nextScreen if that is set.
 * In info mode, any key press or tap goes to nextScreen; in splash mode input is ignored.
 */
package com.renvirel.ui;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends FullCanvas implements Runnable {

    /**
     * run() skips the switch when this is null.
     */
    public Displayable nextScreen;
    Image logo;
    public long splashDelay = 3000;
    public boolean showInfo = false;

    public SplashCanvas() {
        try {
            // A load failure is only printed, which leaves logo null.
            logo = ChatMidlet.instance.loadImage("/icons/logo_big.png", true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void keyPressed(int keyCode) {
        // In splash mode keys do nothing, so only run() moves on.
        if(showInfo) ChatMidlet.instance.showScreen(nextScreen);
    }

    protected void paint(javax.microedition.lcdui.Graphics g) {
        if(showInfo) {
            // The text starts at y = 5, and each of the eight lines is 15 pixels lower, so the
            // last one is at 5 + 7 × 15 = 110.
            int line = 5;
            g.setColor(84, 126, 188);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0xff, 0xfe, 0xff);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            
            // shadow, one pixel right and down
            g.setColor(0, 0, 0);
            int height = 15;
            g.drawString("PRO-Version: 1.3.9beta", 3, line+1 , Graphics.TOP|Graphics.LEFT); line+=height;
            g.drawString("Development team:", 3, line+1, Graphics.TOP|Graphics.LEFT); line+=height;
            g.drawString("Alex Rowan", 3, line+1, Graphics.TOP|Graphics.LEFT); line+=height;
            g.drawString("(alex@devteam.example)", 3, line+1, Graphics.TOP|Graphics.LEFT); line+=height;
            g.drawString("Sam Carter", 3, line+1, Graphics.TOP|Graphics.LEFT); line+=height;
            g.drawString("(sam@devteam.example)", 3, line+1, Graphics.TOP|Graphics.LEFT); line+=height;
            g.drawString("Robin Hale", 3, line+1, Graphics.TOP|Graphics.LEFT); line+=height;
            g.drawString("(robin@devteam.example)", 3, line+1, Graphics.TOP|Graphics.LEFT); line+=height;
            
            // The light copy is drawn second, again from line = 5, so it lies on top of the black
            // copy and only the edge of the black copy shows.
            g.setColor(0xff, 0xfe, 0xff);
            height = 15;
            line = 5;
            g.drawString("PRO-Version: 1.3.9beta", 2, line , Graphics.TOP|Graphics.LEFT); line+=height;
            g.drawString("Development team:", 2, line, Graphics.TOP|Graphics.LEFT); line+=height;
            g.drawString("Alex Rowan", 2, line, Graphics.TOP|Graphics.LEFT); line+=height;
            g.drawString("(alex@devteam.example)", 2, line, Graphics.TOP|Graphics.LEFT); line+=height;
            g.drawString("Sam Carter", 2, line, Graphics.TOP|Graphics.LEFT); line+=height;
            g.drawString("(sam@devteam.example)", 2, line, Graphics.TOP|Graphics.LEFT); line+=height;
            g.drawString("Robin Hale", 2, line, Graphics.TOP|Graphics.LEFT); line+=height;
            g.drawString("(robin@devteam.example)", 2, line, Graphics.TOP|Graphics.LEFT); line+=height;
            
            // The total is shown only when there is a connection; it adds the connection's bytes
            // read and written to the midlet's bytesTransferred total.
            if(ChatMidlet.instance.connection != null) {
            int dataLine = 45;
            int transfered = ChatMidlet.instance.connection.getBytesRead() + ChatMidlet.instance.connection.getBytesWritten()+ChatMidlet.instance.bytesTransferred;
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // The total is drawn at y = 45 + 90 = 135, below the last text line at 110.
            g.drawString("Data transfered: " + transfered + " bytes", 2, dataLine + 90, Graphics.TOP|Graphics.LEFT);
            }
        } else {
            g.setColor(84, 126, 188);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            g.setColor(0xff, 0xfe, 0xff);
            g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            // The top of the logo sits 40 pixels above the vertical center; the two text lines are
            // at the center and 20 pixels below it, and the last line is 40 pixels below it.
            g.drawImage(logo, this.getWidth()/2, this.getHeight()/2 - 40, Graphics.HCENTER | Graphics.TOP);
            g.drawString("More Than", this.getWidth()/2, this.getHeight()/2, Graphics.HCENTER | Graphics.TOP);
            g.drawString("Instant Messaging", this.getWidth()/2, this.getHeight()/2 + 20, Graphics.HCENTER | Graphics.TOP);
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
            g.drawString("Vers. 1.3.9beta", this.getWidth()/2, this.getHeight()/2 + 40, Graphics.HCENTER | Graphics.TOP);
        }
    }

    protected void pointerPressed(int x, int y) {
        // A tap acts as a key press with code 0, so it follows the same showInfo rule.
        this.keyPressed(0);
    }

    public void run() {
        ChatMidlet.instance.showScreen(this);

        try {
            Thread.sleep(splashDelay);
        } catch (Exception e) {
            ChatMidlet.instance.onStatusMessage(e.toString());
        }
        
        if (nextScreen != null) {
            ChatMidlet.instance.showScreen(nextScreen);
        }
    }
}
