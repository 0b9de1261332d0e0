/*
 * Lets the user edit and save the account: username, password, server, gateway, and the
 * auto-reconnect and economy flags. The fields are filled from ChatMidlet.instance.settings when
 * the form is built. The Ok command checks the input, writes it with AccountStore.saveAccount,
 * reloads it and shows returnScreen. ChatMidlet.instance and its localization texts must exist
 * before the form is created.
 */
package com.renvirel.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import com.renvirel.core.XmlElement;

import localization.Localization;

/**
 * Login screen application screen
 */
public class LoginForm extends Form implements CommandListener {

    private AccountStore accountStore;
    private TextField gatewayField;
    private TextField usernameField;
    private TextField serverField;
    String insertHint;
    String usernameHint;
    private TextField passwordField;
    private ChoiceGroup autoReconnectGroup;
    private ChoiceGroup economyGroup;
    public Displayable returnScreen;


    /**
     * Creates a LoginForm
     *
     * This is the screen that lets you modify your settings for the connection
     */
    public LoginForm() {
        super("Login");

        XmlElement menuDef = Localization.getInstance().getTexts()
                .getChild("loginform");
        insertHint = menuDef.getChild("insert").getText();
        usernameHint = menuDef.getChild("getusername").getText();

        // This is the application's shared account store, so values saved here are seen by other
        // screens that read ChatMidlet.instance.settings.
        accountStore = ChatMidlet.instance.settings;

        try {
            // If building fails part way through, the error is only printed and the form keeps
            // whatever items were already added.
            buildForm();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void commandAction(Command c, Displayable d) {
        // The Ok command has type BACK, so this branch is the save path.
        if (c.getCommandType() == Command.BACK) {

            // when logging in, if user inserts username@server.com, it is interpreted
            // as username and server.com is ignored.
            int i = this.usernameField.getString()
                    .indexOf('@');
            // For example, "alice@host" becomes "alice". The field itself is also updated, so the
            // name shown and the name stored agree.
            if (i != -1)
                this.usernameField.setString(this.usernameField.getString()
                        .substring(0, i));

            // get inserted data
            String username = this.usernameField.getString();
            String password = this.passwordField.getString();
            String server = this.serverField.getString();
            String gateway = this.gatewayField.getString();
            boolean autoReconnect = this.autoReconnectGroup.isSelected(0);
            boolean economy = this.economyGroup.isSelected(0);

            // check data
            if (username == null || password == null ||
                    username.length() <= 0 || password.length() <= 0) {
                // insert data
                Alert a = new Alert("Error", insertHint, null, AlertType.ERROR);
                // The alert returns to this form when dismissed, and the entered values are kept.
                // Server and gateway are not checked.
                ChatMidlet.instance.display.setCurrent(a, this);
                return;
            }

            // save data
            accountStore.saveAccount(username, server, password, gateway, autoReconnect,
                    economy);
            // saveAccount does not set the store's auto-reconnect and economy fields. Reloading
            // the record is what makes isAutoReconnect and isEconomy reflect the new choices.
            accountStore.loadAccount();

            ChatMidlet.instance.showScreen(this.returnScreen);
        }
    }

    /* Adds input fields to form
         */
    private void buildForm() throws Exception {

        // Loads the stored record so the getters below return saved values. With nothing stored
        // they return null and the fields start empty.
        accountStore.loadAccount();

        usernameField = new TextField("Username", accountStore.getUsername(), 32, TextField.URL);
        passwordField = new TextField("Password", accountStore.getPassword(), 32,
                TextField.PASSWORD | TextField.EMAILADDR);
        serverField = new TextField("Server", accountStore.getServer(), 32, TextField.URL);
        gatewayField = new TextField("Gateway", accountStore.getGateway(), 60, TextField.URL);
        autoReconnectGroup = new ChoiceGroup("AutoReconnect", ChoiceGroup.EXCLUSIVE);
        autoReconnectGroup.append("yes", null);
        autoReconnectGroup.append("no", null);
        // Selects "yes" (index 0) when the stored flag is true, otherwise "no" (index 1).
        // isSelected(0) in commandAction relies on this order.
        autoReconnectGroup.setSelectedIndex(accountStore.isAutoReconnect() ? 0 : 1, true);

        economyGroup = new ChoiceGroup("Economy (NO NICKs)", ChoiceGroup.EXCLUSIVE);
        economyGroup.append("yes", null);
        economyGroup.append("no", null);
        economyGroup.setSelectedIndex(accountStore.isEconomy() ? 0 : 1, true);


        append(usernameField);
        append(passwordField);
        append(serverField);

        // This default only fills the field on screen. It is saved only when the user presses Ok.
        if (serverField.getString()
                .length() == 0)
            serverField.setString("xmpp.example");

        append(gatewayField);

        if (gatewayField.getString()
                .length() == 0)
            gatewayField.setString("http://gateway.example/httpproxy/proxy");

        append(autoReconnectGroup);
        append(economyGroup);
        append(usernameHint);
        setCommandListener(this);
        addCommand(new Command("Ok", Command.BACK, 1));

    }
}
