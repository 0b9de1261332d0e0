/*
 * Main screen of the client. It paints the stored username and server and offers commands to
 * connect, cancel, edit settings, open the console, show the about splash and exit. Connect checks
 * the stored account, creates a ConnectionThread that is given this canvas, registers the account
 * with ChatMidlet and enters the connecting state. Cancel undoes this and logs out. The connecting
 * flag and the progress value from setProgress decide whether paint draws a progress bar.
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

import com.renvirel.core.RosterItem;
import com.renvirel.core.XmlElement;
import com.renvirel.net.ConnectionThread;

import localization.Localization;

public class MenuCanvas extends Canvas implements CommandListener {

    /**
     * True from Connect until Cancel or Exit. While it is set, paint draws the progress bar.
     */
    private boolean connecting = false;

    Command connectCommand;
    public Command cancelCommand;
    Command exitCommand;
    Command settingsCommand;
    Command consoleCommand;
    Command aboutCommand;

    String connectText;
    String cancelText;
    String exitText;
    String aboutText;
    String settingsText;
    private ConnectionThread connection;
    /**
     * Read by paint as a percentage. Each Connect resets it to 0.
     */
    private int progress = 0;


    public MenuCanvas() {
        super();

        XmlElement menuDef = Localization.getInstance().getTexts().getChild("menu");

        connectText = menuDef.getChild("connect").getText();
        cancelText = menuDef.getChild("cancel").getText();
        exitText = menuDef.getChild("exit").getText();
        aboutText = menuDef.getChild("about").getText();
        settingsText = menuDef.getChild("settings").getText();
        // Connect and cancel share type BACK and priority 1. commandAction swaps one for the
        // other, so only one is present at a time.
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


    public void commandAction(Command c, Displayable d) {
        if (c == exitCommand) {
            connecting = false;
            // The connection stays null until Connect has been used, hence the check.
            if (connection != null)
                connection.shutdown();
            ChatMidlet.shutdown();
        } else if (c == settingsCommand) {
            LoginForm loginForm = new LoginForm();
            loginForm.returnScreen = this;
            ChatMidlet.instance.showScreen(loginForm);
        } else if (c == connectCommand) {
            // add username to logged account
            // set roster as current screen
            // connect to server
            String username = ChatMidlet.instance.settings.getUsername();
            String server = ChatMidlet.instance.settings.getServer();
            String gateway = ChatMidlet.instance.settings.getGateway();
            String password = ChatMidlet.instance.settings.getPassword();

            // Only a missing or empty username or password blocks connecting. Server and gateway
            // are not checked here.
            if (username == null || password == null ||
                    username.length() == 0 || password.length() == 0) {
                Alert a = new Alert("Error",
                        "Invalid username or passord! Go to Settings and insert your details",
                        null,
                        AlertType.ERROR);
                ChatMidlet.instance.display.setCurrent(a, this);
                return;
            }

            // 5222 is the standard XMPP client port. It is passed along with the stored server and
            // gateway.
            this.connection = new ConnectionThread(this, server, gateway, 5222);
            RosterItem account = new RosterItem(username + '@' + server + '/' + "TipicME");

            Object av;
            // The Avatar setting is used both as the avatar id and as the key for loading the
            // avatar image.
            if ((av = ChatMidlet.instance.settings.getSettings().get("Avatar")) != null){
                account.setAvatarId(av.toString());
                account.setData(ChatMidlet.instance.rosterScreen.loadAvatar(av.toString()));
            }

            ChatMidlet.instance.setAccount(account);

            removeCommand(connectCommand);
            addCommand(cancelCommand);
            connecting = true;
            progress = 0;
            repaint();
        } else if (c == cancelCommand) {
            connecting = false;
            // Cancel is only on screen after Connect, which sets connection, so it is not null
            // here.
            connection.shutdown();
            removeCommand(cancelCommand);
            addCommand(connectCommand);
            repaint();
            ChatMidlet.instance.logout();
        } else if (c == consoleCommand) {
            ChatMidlet.instance.console.previousScreen = this;
            ChatMidlet.instance.showScreen(ChatMidlet.instance.console);
        } else if (c == aboutCommand) {
            SplashCanvas aboutSplash = new SplashCanvas();
            aboutSplash.showInfo = true;
            aboutSplash.nextScreen = this;
            ChatMidlet.instance.showScreen(aboutSplash);
        }
    }


    protected void paint(Graphics g) {
        int clientWidth = getWidth(),
                clientHeight = getHeight();

        g.setColor(84, 126, 188);
        g.fillRect(0, 0, clientWidth, clientHeight);
        g.setColor(255, 254, 255);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        // Both lines are centered horizontally. The username sits 15 pixels above the vertical
        // middle and the server line starts at the middle.
        g.drawString("Username: " + ChatMidlet.instance.settings.getUsername(), getWidth() / 2, getHeight() / 2 - 15,
                Graphics.TOP | Graphics.HCENTER);
        g.drawString("Server: " + ChatMidlet.instance.settings.getServer(), getWidth() / 2, getHeight() / 2,
                Graphics.TOP | Graphics.HCENTER);

        if (connecting) {
            g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL));
            int w = getWidth(),
                h = 2 * g.getFont().getHeight();

            g.drawRect(w / 8, getHeight()-10-h, 6 * w / 8, h);
            // The fill width scales progress to the outline's width. With w = 240, w/8 is 30 and
            // the outline is 180 wide, so progress 50 gives 50*6*30/100 = 90, half the bar.
            int width = progress*6*(w/8)/100;
            g.fillRect(w / 8, getHeight()-10-h, width, h);

            // The percentage text is drawn in red, 13 pixels above the bottom, over the bar.
            g.setColor(0xcc, 0x00, 0x00);

            g.drawString("Connecting " + progress + "%",
                    w/2, getHeight() - 13, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }


    public void setProgress(int progress) {
        this.progress = progress;
        // When the canvas is hidden, the value is only stored and is drawn the next time paint
        // runs.
        if (isShown()){
            repaint();
        }
    }

    public void showNotify() {
      super.showNotify();
      // Requests garbage collection each time the canvas becomes visible.
      System.gc();
    }
}
