/*
 * Edits and stores the login settings: buildForm loads the stored account into the fields, and the
 * Ok command saves them and returns to returnTo. The prompt texts come from the "loginform" entry
 * of the app bundle, which must hold "insert" and "getusername" children.
 */
package com.renvirel.ui;

import app.AppContext;

import com.renvirel.core.XmlElement;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public class LoginForm extends Form implements CommandListener{
	
	private TextField usernameField;
	private TextField serverField;
	private TextField passwordField;
	
	private ChoiceGroup autoReconnectGroup ;
	private ChoiceGroup economyGroup;
	private ChoiceGroup gatewayGroup;
	
	private AccountStore settings;
	
	public Displayable returnTo;
	
	String insertLabel;
	String getUsernameText;
	
	public LoginForm(){
		super("Login");
		
		XmlElement bundle = AppContext.getInstance().getBundle().getChild("loginform");
		
		this.insertLabel = bundle.getChild("insert").getText();
		this.getUsernameText = bundle.getChild("getusername").getText();
		
		// settings is taken from the midlet, so the midlet must be set up before this form is
		// built; errors in buildForm are only printed.
		settings=LociMidlet.instance.settings;
		
		try {
			buildForm();
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	
	private void buildForm() throws Exception {
		// Loading first lets each field start with the stored value.
		settings.load();
		usernameField = new TextField("Username", settings.getUsername(), 32, TextField.URL);
		passwordField = new TextField("Password", settings.getPassword(), 32, TextField.EMAILADDR | TextField.PASSWORD);
		serverField = new TextField("Server", settings.getServer(), 32, TextField.URL);
		
		autoReconnectGroup = new ChoiceGroup("AutoReconnect", Choice.EXCLUSIVE);
		autoReconnectGroup.append("yes", null);
		autoReconnectGroup.append("no", null);
		autoReconnectGroup.setSelectedIndex(settings.isAutoConnect() ? 0 : 1, true);
		
		economyGroup = new ChoiceGroup("Economy (NO NICKs)", Choice.EXCLUSIVE);
		economyGroup.append("yes", null);
		economyGroup.append("no", null);
		// The economy choice is read and stored through the remember-password setting.
		economyGroup.setSelectedIndex(settings.isRememberPassword() ? 0 : 1, true);
		
		append(usernameField);
		append(passwordField);
		append(serverField);
		
		gatewayGroup = new ChoiceGroup("Gateway", Choice.EXCLUSIVE);
		// The gateway whose URL equals the stored one is selected. With no match, the
		// exclusive group keeps its first entry selected.
		for (int i=0; i < LociMidlet.serverUrls.length; i++) {
			gatewayGroup.append(LociMidlet.serverUrls[i], null);
			if (LociMidlet.serverUrls[i].equals(settings.getGatewayUrl())) {
				gatewayGroup.setSelectedIndex(i, true);
			}
		}
		
		append(gatewayGroup);
		
		append(getUsernameText);
		setCommandListener(this);
		// Ok has type BACK, and commandAction reacts to that type.
		addCommand(new Command("Ok", Command.BACK, 1));
	}	
	
	
	public void commandAction(Command c, Displayable d){
		LociMidlet midlet = LociMidlet.instance;
		if (c.getCommandType() == Command.BACK) {
			int point = -1;
			// A full address is cut at the first '@' and the field shows the result, so "bob@host"
			// is saved as "bob".
			if ( (point = usernameField.getString().indexOf('@')) != -1) {
				usernameField.setString(usernameField.getString().substring(0, point));
			}
			String username = usernameField.getString();
			String password = passwordField.getString();
			String server = serverField.getString();
			String serverUrl = gatewayGroup.getString(gatewayGroup.getSelectedIndex());
			boolean autoConnect=autoReconnectGroup.isSelected(0);
			boolean remPassword=economyGroup.isSelected(0);
			// An empty username or password saves nothing; the error alert is set straight on the
			// display and goes back to this form when dismissed. The server may be empty.
			if (username == null || password == null ||
				username.length() <= 0 || password.length() <= 0) {
		
				midlet.display.setCurrent(new Alert("Error", insertLabel, null, AlertType.ERROR));
				return;
			}
			
			// The selected gateway's text is stored as the server URL.
			settings.save(username, server, password, serverUrl,autoConnect,remPassword);
			// Reloaded right after saving so the settings hold the stored values.
			settings.load();
			midlet.showScreen(returnTo);
		}
	}
	
}
