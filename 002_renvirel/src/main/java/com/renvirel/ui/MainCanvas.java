/*
 * Home screen that draws the logo, the account name and, while connecting, a progress bar, and
 * turns menu commands into app actions. Connect reads credentials from
 * LociMidlet.instance.settings, checks them, creates a ServerConnection, registers the account's
 * RosterItem, and swaps the connect command for cancel. Cancel and exit disconnect the connection.
 * setProgress takes a percentage from outside and repaints the bar while the screen is shown. The
 * connected flag decides whether paint draws the bar.
 */
package com.renvirel.ui;

import app.AppContext;

import com.renvirel.core.RosterItem;
import com.renvirel.core.XmlElement;
import com.renvirel.http.ServerConnection;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas
        extends Canvas
        implements CommandListener {

    /**
     * Stays null if the logo resource cannot be loaded.
     */
    Image logoImage;
    private boolean connected = false;
    Command exitCommand;
    Command connectCommand;
    public Command cancelCommand;
    Command settingsCommand;
    Command consoleCommand;
    Command aboutCommand;
    String connectText;
    String exitText;
    String cancelText;
    String aboutText;
    String settingsText;
    /**
     * Percentage from 0 to 100 that scales the filled part of the bar.
     */
    private int progress = 0;
    /**
     * Null until the first connect; the cancel command is only added after connect, so cancel
     * always finds a connection.
     */
    private ServerConnection connection;

    public MainCanvas() {
        super();

        try {
            logoImage = Image.createImage("/icons/logo_big.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Menu labels come from the locale bundle's menu child; the Console label is fixed text.
        XmlElement localeBundle = AppContext.getInstance().getBundle().getChild("menu");
        connectText = localeBundle.getChild("connect").getText();
        cancelText = localeBundle.getChild("cancel").getText();
        exitText = localeBundle.getChild("exit").getText();
        aboutText = localeBundle.getChild("about").getText();
        settingsText = localeBundle.getChild("settings").getText();

        // Cancel and connect share type and priority; only one of them is on the screen at a time,
        // swapped by the connect and cancel branches.
        cancelCommand = new Command(cancelText, Command.BACK, 1);
        connectCommand = new Command(connectText, Command.BACK, 1);
        exitCommand = new Command(exitText, Command.EXIT, 10);
        settingsCommand = new Command(settingsText, Command.ITEM, 5);
        consoleCommand = new Command("Console", Command.ITEM, 9);
        aboutCommand = new Command(aboutText, Command.ITEM, 1);
        addCommand(connectCommand);
        addCommand(exitCommand);
        addCommand(aboutCommand);
        addCommand(consoleCommand);
        setCommandListener(this);
        addCommand(settingsCommand);
    }

    public void commandAction(Command c, Displayable displayable) {
        if (c == exitCommand) {
            connected = false;

            if (connection != null) {
                connection.disconnect();
            }

            LociMidlet.shutdown();
        } else if (c == settingsCommand) {
            // returnTo lets the login form come back to this canvas.
            LoginForm loginForm = new LoginForm();
            loginForm.returnTo = this;
            LociMidlet.instance.showScreen(loginForm);
        } else if (c == connectCommand) {
            String username = LociMidlet.instance.settings.getUsername();
            String server = LociMidlet.instance.settings.getServer();
            String gatewayUrl = LociMidlet.instance.settings.getGatewayUrl();
            String password = LociMidlet.instance.settings.getPassword();

            // Only username and password are checked, because the server and gateway getters fall
            // back to defaults when empty.
            if (username == null || password == null || username.length() == 0 || password.length() == 0) {
                LociMidlet.instance.display.setCurrent(new Alert(
                        "Error", "Invalid username or passord! Go to Settings and insert your details", null,
                        AlertType.ERROR));

                return;
            }

            connection = new ServerConnection(this, server, gatewayUrl, 5222);

            RosterItem instanceContact = new RosterItem(username + '@' + server + '/' + "TipicME");
            // The avatar image is attached only when a file name was stored with saveAvatar.
            Object avatar = LociMidlet.instance.settings.loadAvatar().get("Avatar");
            if(avatar != null) {
                instanceContact.setAvatarId(avatar.toString());
                instanceContact.setData(LociMidlet.instance.contactList.loadAvatar(avatar.toString()));
            }
            LociMidlet.instance.setAccount(instanceContact);

            removeCommand(connectCommand);
            addCommand(cancelCommand);
            connected = true;
            // Resets progress so the bar starts empty for each new attempt.
            progress = 0;
            repaint();
        } else if (c == cancelCommand) {
            connected = false;
            connection.disconnect();
            removeCommand(cancelCommand);
            addCommand(connectCommand);
            repaint();

            // The canvas state is reset before the app-level disconnect runs.
            LociMidlet.instance.disconnect();

        } else if(c == consoleCommand) {
            LociMidlet.instance.console.returnTo = this;
            LociMidlet.instance.showScreen(LociMidlet.instance.console);
            
        } else if(c == aboutCommand) {
            SplashCanvas aboutForm = new SplashCanvas();
            aboutForm.showVersionInfo = true;
            aboutForm.nextScreen = this;
            LociMidlet.instance.showScreen(aboutForm);
        }


    }

    protected void paint(Graphics g) {
        g.setColor(0x547ebc);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setColor(0xfffeff);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

        g.drawImage(logoImage, getWidth() / 2, getHeight() / 2 - 30, Graphics.HCENTER | Graphics.TOP);

        // With no stored username this shows null followed by @ and the server.
        String fullUsername = LociMidlet.instance.settings.getUsername() + "@" + LociMidlet.instance.settings.getServer();

        g.drawString(fullUsername, getWidth() / 2, getHeight() / 2 - 5, Graphics.HCENTER | Graphics.TOP);

        if (connected) {
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            int width = getWidth();
            // The bar is two lines of the monospace font high.
            int height = 2 * g.getFont().getHeight();

            // progress bar spanning the middle three quarters of the screen
            g.drawRect(width / 8, getHeight() - 10 - height, 6 * width / 8, height);
            // On a screen 240 wide the outline starts at 30 and is 180 wide; progress 50 fills 50
            // * 6 * 30 / 100 = 90 pixels, half the outline.
            g.fillRect(width / 8, getHeight() - 10 - height, progress * 6 * (width / 8) / 100, height);
            // The bar keeps the earlier light colour; only the label text is red.
            g.setColor(0xcc0000);

            g.drawString("Connecting " + progress + "%", width / 2, getHeight() - 13, Graphics.HCENTER | Graphics.BOTTOM);


        }
    }

    /**
     * While the canvas is hidden the value is only stored and is shown at the next paint.
     */
    public void setProgress(int progress) {
        this.progress = progress;

        if (isShown()) {
            repaint();
        }
    }
}
