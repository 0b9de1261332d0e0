package com.renvirel.ui;

import com.renvirel.core.RosterItem;
import com.renvirel.core.Transport;
import com.renvirel.core.StreamStatusListener;
import com.renvirel.core.XmlElement;
import com.renvirel.core.StanzaBuilder;
import com.renvirel.core.XmppConnection;
import com.renvirel.core.ConnectionListener;
import com.renvirel.xmpp.stanza.AreaElement;
import com.renvirel.core.stanza.IqStanza;
import com.renvirel.core.stanza.MessageStanza;
import com.renvirel.core.stanza.PresenceStanza;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * TipicME Midlet: owns the connection and dispatches the received stanzas.
 */
public class LociMidlet extends MIDlet implements ConnectionListener, StreamStatusListener {

	private boolean connected = false;
	public AccountStore settings;
	public Display display;
	public RosterCanvas contactList;
	public XmppConnection connection;
	private RosterItem account; // account loggato
	public StanzaBuilder stanzaFactory; // stanza factory
	public ConsoleForm console;
	public AreaElement pendingStanza = null;
	public int bytesTransferred = 0;
	ReconnectPrompt reconnectPrompt;

	public static final String[] serverUrls = { "http://im.example/httpproxy/proxy",
			"http://im.example:8080/httpproxy/proxy" };

	/**
	 * Set by the constructor and cleared by shutdown(); forms and canvases reach the midlet only
	 * through this field.
	 */
	public static LociMidlet instance = null;

	/**
	 * Constructor.
	 */
	public LociMidlet() {
		// Assigned before the splash thread starts, because SplashCanvas.run calls
		// LociMidlet.instance.showScreen.
		instance = this;

		// start the UI
		display = Display.getDisplay(this);
		// The splash runs on its own thread so the constructor returns while the delay runs;
		// MainCanvas is shown when it ends.
		SplashCanvas splash = new SplashCanvas();
		splash.nextScreen = new MainCanvas();

		// show the splash screen in a new thread
		new Thread(splash).start();

		// account settings from the application properties
		settings = new AccountStore(getAppProperty("user"),
		getAppProperty("pwd"), getAppProperty("server"),
		getAppProperty("proxy"));
		stanzaFactory = new StanzaBuilder();
		console = new ConsoleForm();
		contactList = new RosterCanvas("Contacts");
	}

	public void startApp() {
	}

	/**
	 * Handles Suspend/Pause of the application.
	 */
	public void pauseApp() {
	}

	/**
	 * Handles shutting down of the application.
	 * 
	 * @param unconditional - indicates termination without a user action
	 */
	public void destroyApp(boolean unconditional) {
		try {
			if (connection != null) {
				// shutdown
				XmlElement message = new PresenceStanza();
				// Needs account set whenever connection is non-null; the sender is the bare JID
				// plus the resource TipicME, the same resource used at login.
				message.setAttribute("from", account.getJid() + "/" + "TipicME");
				message.setAttribute("type", "unavailable");
				connection.send(message);

				// The unavailable presence goes out before close so the server sees the logout on
				// this connection.
				connection.close();
			}
			connection = null;
			settings.closeStores();

			notifyDestroyed();
		} catch (Exception ex) {
			ex.printStackTrace();
			logMessage(ex.toString());
		}
	}

	public static void shutdown() {
		// destroyApp already calls notifyDestroyed; instance is cleared last, so
		// LociMidlet.instance is null afterwards.
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public void connect(Transport transport) throws Exception {
		// Reset here so the login branch in onStanza can set it again for this connection.
		contactList.rosterRequested = false;
		connection = new XmppConnection(transport, this);
		connection.setListener(this);
		System.gc();
	}

	/**
	 * Handles the stanzas received from the server. Errors are logged.
	 */
	public void onStanza(XmlElement stanza) {
		try {
			if (stanza instanceof IqStanza) {
				IqStanza iq = (IqStanza) stanza;

				Vector children = iq.getChildren();
				String iqType = stanza.getAttribute("type");
				// A login result is an IQ result with no children while not yet connected; the
				// connected flag makes this branch run once per session, and onError resets
				// it.
				if (iqType != null && iqType.equals("result") && children == null && !connected) {
					// Login Result.
					connected = true;
					
					// Order: own account stanza, view refresh, presence, then roster request; the
					// roster reply is handled in the jabber:iq:roster branch below.
					connection.send(stanzaFactory.buildPresence(account));

					contactList.requestRepaint();
					// Send rosterRequest and presence
					XmlElement outbound = new PresenceStanza();
					outbound.setAttribute("to", "client@update.im.example/2.7beta/NOKIA_s60");
					connection.send(outbound);

					connection.send(stanzaFactory.buildRosterGetIq());
					contactList.rosterRequested = true;
					showScreen(contactList);
				} else if (iqType != null && iqType.equals("error")) {
					// The error alert stays until the user dismisses it.
					Alert alert = new Alert("Error", stanzaFactory.extractErrorText(iq), null, AlertType.ERROR);
					alert.setTimeout(Alert.FOREVER);
					display.setCurrent(alert);
				} else if (children != null) {

					// Only children named query with a namespace are acted on; other children are
					// ignored.
					for (int i = 0; i < children.size(); i++) {
						XmlElement child = (XmlElement) children.elementAt(i);

						// Check the childname
						if (child.getName().equals("query")) {
							String ns = child.getNamespace();
							if (ns != null) {
								if (ns.equals("jabber:iq:roster")) {
									// parseRosterItems is given the whole IQ, not the query child.
									contactList.applyRoster(stanzaFactory.parseRosterItems(iq));
									contactList.repaintSafely();
								} else if (ns.equals("jabber:iq:register")) {
									// Registration response
									Displayable current = display.getCurrent();
									RegisterTransportForm regForm;
									// Reuse the form already on screen so it continues from its
									// current state; otherwise a new form in state 0 accepts the
									// result.
									if (current instanceof RegisterTransportForm) {
										regForm = (RegisterTransportForm) current;
									} else {
										regForm = new RegisterTransportForm();
									}
									regForm.handleRegisterResult(iq);
									if (!regForm.isShown()) {
										// Register form wasn't shown
										regForm.returnScreen = display.getCurrent();
										showScreen(regForm);
									}
								} else if (ns.equals("tipic:location:area") && iqType.equals("set")) {
									// Change region settings
									XmlElement labels = child.getChild("Area");

									// The area is created lazily in the tipic:location:client
									// namespace and then renamed to Area.
									if (account.getStanza() == null) {
										XmlElement payload = new XmlElement("x", null, null);
										payload.setNamespace("tipic:location:client");
										account.setStanza(payload);
									}
									account.getStanza().setName("Area");
									// A received Area is attached, and its name shown, only when it has a name child.
									if (labels != null && labels.getChild("name") != null) {
										account.getStanza().addChild(labels);
										account.setStatusText(labels.getChild("name").getText());
									}
									// Send self account
									connection.send(stanzaFactory.buildPresence(account));
								}
							}
						}
					}
				}
			} else if (stanza instanceof MessageStanza) {
				// incoming messages
				MessageStanza message = (MessageStanza) stanza;
				// The ack child is echoed to the server before the message itself is processed;
				// presences do the same.
				XmlElement ack = message.getChild("ack");
				System.out.println("ACK: " + ack);
				if (ack != null) {
					connection.send(ack);
				}
				String type = message.getAttribute("type");
				if (type != null && type.equals("headline")) {
					// headline messages are ignored
				} else if (type != null && type.equals("error")) {
					logMessage("Undelivered: " + stanzaFactory.extractErrorText(message));
				} else if (message.getBody() != null && message.getBody().length() > 0) {
					contactList.handleMessage(message, false);
				}
			} else if (stanza instanceof PresenceStanza) {
				// contact presences
				PresenceStanza presence = (PresenceStanza) stanza;
				XmlElement ack = presence.getChild("ack");
				System.out.println("ACKp: " + ack);
				if (ack != null) {
					connection.send(ack);
				}
				// Every presence updates the contact list before subscription handling.
				contactList.handlePresence(presence);

				if (presence.getAttribute("type") != null) {
					if (presence.getAttribute("type").equals("subscribe")) {
						// Presence authorization request
						String from = presence.getAttribute("from");
						if (from != null) {
							final ConfirmForm confirmForm = new ConfirmForm();
							if (RosterItem.isServerJid(from)) {
								confirmForm.setText("Confirm registration to service: " + from + "?");

							} else {
								confirmForm.setText(from + " sent a subscription request to you: \n"
										+ "Do you want to be inserted in his contact list?");
							}
							confirmForm.setTitle("Subscription request");
							confirmForm.address = from;
							// The confirm form keeps the sender and the screen to return to after
							// the answer.
							confirmForm.returnTo = display.getCurrent();
							display.setCurrent(confirmForm);
						}
					} else if (presence.getAttribute("type").equals("unsubscribe")) {
						// Unsubscribe for presence
						connection.send(stanzaFactory.buildUnsubscribeStanza(presence.getAttribute("from")));
						connection.send(stanzaFactory.buildUnsubscribedStanza(presence.getAttribute("from")));
						// Remove if from contact list
						connection.send(stanzaFactory.buildRosterDeleteIq(presence.getAttribute("from")));
					}
				}

				contactList.repaintSafely();
			} else if (stanza.getName().equals("ack")) {
				contactList.dismissPopup();
			} else if (stanza.getName().equals("alive")) {
				connection.send(stanza);
				System.out.println(stanza.toString());
			}
		} catch (Exception e) {
			// Any failure while handling a stanza is logged and that stanza dropped; later stanzas
			// are still handled.
			e.printStackTrace();
			logMessage(e.toString());
		}
	}

	/**
	 * Called when an error occurs and i.e. the connection is lost.
	 * 
	 * @param x
	 *            the Exception that occurred
	 **/
	public void onError(Exception x) {
		// Cleared so the next login result is recognised again.
		connected = false;
		if (x != null) {
			x.printStackTrace();
			logMessage(x.toString());
		}
		System.gc();
	}

	/**
	 * Sends the login stanza.
	 */
	public void onClosed() {
		try {
			// Login uses the stored credentials and resource TipicME; its reply is the childless
			// IQ result handled in onStanza.
			String userId = settings.getUsername();
			String userPassword = settings.getPassword();

			XmlElement loginMessage = stanzaFactory.buildLoginIq(userId, userPassword, "TipicME");
			connection.send(loginMessage);
		} catch (Exception e) {
			logMessage(e.toString());
		}
	}

	/**
	 * Sets the account for this session.
	 * 
	 * @param account
	 *            the account for this session.
	 */
	public void setAccount(RosterItem account) {
		this.account = account;
	}

	/**
	 * Gets the current logged account.
	 * 
	 * @return current logged account
	 */
	public RosterItem getAccount() {
		return account;
	}

	/**
	 * Transistion method for Forms.
	 * 
	 * @param displayable
	 *            the Form to be shown
	 */
	public void showScreen(Displayable displayable) {
		display.setCurrent(displayable);
	}

	/**
	 * Closes the connection and returns to the main screen.
	 */
	public void disconnect() {
		try {
			// ask connection to shutdown
			Alert alert = new Alert("Info", "Closing...", null, AlertType.INFO);
			// The alert is shown at once; send and close run on a separate thread so the UI thread
			// is not blocked.
			alert.setTimeout(Alert.FOREVER);
			display.setCurrent(alert);

			// close connection
			new Thread() {

				public void run() {
					if (connection != null) {
						try {
							XmlElement message = new PresenceStanza();
							message.setAttribute("from", account.getJid() + "/" + "TipicME");
							message.setAttribute("type", "unavailable");
							connection.send(message);

							connection.close();
						} catch (IOException ex) {
							ex.printStackTrace();
							logMessage(ex.toString());
						}
						connected = false;
						// close connection
						connection = null;

						contactList.clearContacts();

						MainCanvas mainCanvas = new MainCanvas();
						display.setCurrent(mainCanvas);
					}
				}

			}.start();

		} catch (Exception ex) {
			ex.printStackTrace();
			logMessage(ex.toString());
		}
	}

	public void logMessage(String message) {
		logMessageWithAlert(message, false);
	}

	public void logMessageWithAlert(String message, boolean showAlert) {
		// Console only unless showAlert is true; logMessage never shows an alert.
		System.out.println(message);
		console.append(message);
		if (showAlert) {
			Alert alert = new Alert("Info", message, null, AlertType.INFO);
			display.setCurrent(alert);
		}
	}

	public void login() {
		try {
			showScreen(contactList);
			if (reconnectPrompt != null) {
				// Dropping the prompt and collecting frees memory before the contact list
				// is used.
				reconnectPrompt = null;
				System.gc();
			}

			connection.send(stanzaFactory.buildPresence(account));
		} catch (Exception e) {
			logMessage(e.toString());
			// A failed send is handled as a lost connection.
			onConnectionLost(false);
		}
	}

	public void onConnectionLost(boolean prompt) {
		System.gc();
		if (prompt && connected) {
			// a logged-in session is offered for recovery; login() clears the prompt once it is back
			reconnectPrompt = new ReconnectPrompt();
			display.setCurrent(reconnectPrompt);
			return;
		}

		Alert alert = new Alert("Disconnected!", "In/Out Error.\nDisconnected.", null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		display.setCurrent(alert);

		// Close and reset run off the UI thread; state is cleared even when close throws, since
		// the catch only logs.
		new Thread() {
			public void run() {
				try {
					if (connection != null) {
						connection.close();
						connection.reset();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					logMessage(ex.toString());
				}
				connected = false;
				// close connection
				connection = null;
				
				contactList.clearContacts();

				MainCanvas mainCanvas = new MainCanvas();
				display.setCurrent(mainCanvas);
			}
		}.start();
	}
}
