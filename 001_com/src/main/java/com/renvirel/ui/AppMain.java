/*
 * The MIDlet that drives the chat client: it builds the account store, the stanza builder and the
 * roster screen, then runs a splash screen that leads to the menu. It also receives every event
 * from the XMPP connection. connect creates the connection with this object as listener, onClosed
 * sends the login IQ, and onStanza routes incoming IQ, message and presence stanzas to the roster
 * and to forms. connection, loggedIn and account are shared by login, logout, recovery and
 * teardown, and setAccount must run before login succeeds, since presence and unavailable stanzas
 * read the account.
 */
package com.renvirel.ui;

import com.renvirel.core.ConnectionListener;
import com.renvirel.core.RosterItem;
import com.renvirel.core.StanzaBuilder;
import com.renvirel.core.StreamStatusListener;
import com.renvirel.core.Transport;
import com.renvirel.core.XmlElement;
import com.renvirel.core.XmppConnection;
import com.renvirel.core.stanza.IqStanza;
import com.renvirel.core.stanza.MessageStanza;
import com.renvirel.core.stanza.PresenceStanza;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class AppMain extends MIDlet implements ConnectionListener, StreamStatusListener {

	public XmppConnection connection;
	public AccountStore settings;
	public Display display;	
	public RosterCanvas rosterScreen;
	/**
	 * Set in the constructor so that other screens, such as ReconnectBox, can reach the
	 * connection; shutdown clears it.
	 */
	public static AppMain instance;
	public ConsoleForm console;
	public StanzaBuilder stanzaFactory;
	private RosterItem account;
	/**
	 * Gates the login branch of onStanza so that only the first childless result IQ counts as
	 * login acceptance; onDisconnected, onError and logout reset it.
	 */
	private boolean loggedIn=false;
	public int bytesTransferred=0;
	ReconnectBox recoveryBox;
	
	public AppMain() {
		instance = this;
		settings = new AccountStore();
		stanzaFactory = new StanzaBuilder();
		display=Display.getDisplay(this);
		// The splash screen gets its nextScreen before its thread starts, so the thread can switch
		// to the menu when it finishes.
		SplashCanvas s=new SplashCanvas();		
		rosterScreen = new RosterCanvas("Contacts");
		s.nextScreen = new MenuCanvas();
		new Thread(s).start();		

	}

	public void onDisconnected(boolean reconnect) {
			System.gc();
			Alert a=new Alert("Disconnected!", "In/Out Error.\nDisconnected.", null, AlertType.ERROR);
			a.setTimeout(Alert.FOREVER);
			// Shutdown failures are only reported, so the state reset and the switch to the menu
			// below still happen.
			try {				
				if (connection != null) {
					connection.shutdown();
					connection.closeStreams();
				}
			} catch (Exception e) {
				e.printStackTrace();
				onStatusMessage(e.toString());
			}			
			loggedIn=false;
			connection=null;
			rosterScreen.clearContacts();
			MenuCanvas srl = new MenuCanvas();
			// The alert stays until it is dismissed, and then a fresh menu screen replaces it.
			display.setCurrent(a,srl);
	}

	public void onClosed() {
		try {
			// Uses the same "MobileChat" resource that logout and destroyApp put in their
			// unavailable presence.
			XmlElement iq=stanzaFactory.buildLoginIq(settings.getUsername(), settings.getPassword(), "MobileChat");
			connection.send(iq);
		} catch (Exception e) {
			onStatusMessage(e.toString());
		}
	}

	public void onStanza(XmlElement st) {
		try {
			if(st instanceof IqStanza)
			{
				IqStanza iq=(IqStanza)st;
				Vector items=iq.getChildren();
				String type=st.getAttribute("type");
				// A result with no children while not logged in is taken as login success. Later
				// childless results match no branch and are ignored.
				if(type!=null && type.equals("result") && items==null && !loggedIn)
				{
					// login accepted: announce presence and fetch the roster
					loggedIn=true;
					connection.send( stanzaFactory.buildPresence(account) );		
					rosterScreen.requestRepaint();
					XmlElement presence=new PresenceStanza();
					presence.setAttribute("to", "mobilepro@update.example/1.3.9beta/NOKIA_S40");
					connection.send(presence);
					// In economy mode the roster is not requested, so rosterRequested stays false;
					// connect resets it for every new session.
					if(!settings.isEconomy())
					{
						connection.send( stanzaFactory.buildRosterGetIq() );					
						rosterScreen.rosterRequested=true;	
					}					
					display.setCurrent(rosterScreen);
				}
				else if(type!=null && type.equals("error"))
				{
					Alert a=new Alert("Error", stanzaFactory.extractErrorText(iq), null, AlertType.ERROR);
					a.setTimeout(Alert.FOREVER);
					display.setCurrent(a);
				}
				else if(items!=null)
				{
					// Only "query" children with a namespace are acted on; roster queries refresh
					// the contact list and register queries feed the registration form.
					for(int i=0; i< items.size(); i++)
					{                                                
						XmlElement item=(XmlElement)items.elementAt(i);
						if(item.getName().equals("query"))
						{
							String namespace = item.getNamespace();
							if (namespace != null) {
								if(namespace.equals("jabber:iq:roster"))
								{
									rosterScreen.applyRoster( stanzaFactory.parseRosterItems(iq) );
									rosterScreen.repaintSafely();
								}
								else if(namespace.equals("jabber:iq:register"))
								{
									RegisterTransportForm myForm=null;
									Displayable d=display.getCurrent();
									// If the registration form is already on screen, it is reused
									// so that successive results update the same form.
									if(d instanceof RegisterTransportForm) {
										myForm=(RegisterTransportForm)d;
									} 
									else
									{										
										myForm=new RegisterTransportForm();
									}
									myForm.handleResult(iq);
									if(!myForm.isShown()) {
										// Records the screen showing before the form, so the form
										// can return to it.
										myForm.returnScreen=display.getCurrent();										
										showScreen(myForm);
									}
								}
							}
						}
					}
				}		
			}
			else if(st instanceof MessageStanza)
			{
				MessageStanza message=(MessageStanza)st;
				// An ack child is echoed back to the server as is, before the message itself is
				// handled; presence does the same below.
				XmlElement ack=message.getChild("ack");
				System.out.println("ACK: "+ack);
				if(ack!=null)
				{
					connection.send(ack);
				}
				String type=st.getAttribute("type");				
				// Delivery errors only reach onStatusMessage, which just prints them. Messages
				// with an empty or missing body are dropped.
				if(type!=null && type.equals("error")) onStatusMessage("Undelivered: "+stanzaFactory.extractErrorText(message));
				else if( message.getBody()!=null && message.getBody().length()>0 )
					rosterScreen.handleMessage(message, false);
			}
			else if(st instanceof PresenceStanza)
			{
				PresenceStanza p=(PresenceStanza)st;
				XmlElement ack=p.getChild("ack");
				System.out.println("ACKp: "+ack);
				if(ack!=null)
				{
					connection.send(ack);
				}
				// Every presence updates the roster first, whatever its type; subscribe then asks
				// the user, and unsubscribe is answered with an unsubscribed stanza.
				rosterScreen.handlePresence(p);
				if( p.getAttribute("type")!=null )
				{
					if( p.getAttribute("type").equals("subscribe") )
					{
						String from=p.getAttribute("from");
						if(from!=null)
						{
							ConfirmForm c=new ConfirmForm();
							// Server JIDs are worded as a service registration rather than a
							// contact request.
							if(RosterItem.isServerJid(from))c.setMessage("Confirm registration to service: "+from+"?");
							else
							{
								c.setMessage(from+" sent a subscription request to you: \n"+
										"Do you want to be inserted in his contact list?");
							}
							c.setTitle("Subscription request");
							c.contactId=from;
							c.returnScreen=display.getCurrent();
							display.setCurrent(c);
						}
					}
					else if(p.getAttribute("type").equals("unsubscribe"))
					{
						connection.send( stanzaFactory.buildUnsubscribedStanza( p.getAttribute("from") ) );
					}
				}		
				rosterScreen.repaintSafely();
			}
			else if(st.getName().equals("ack"))
			{
				rosterScreen.dismissPopup();
			}
			else if(st.getName().equals("alive"))
			{
				//answer!
				connection.send(st);
				System.out.println(st.toString());
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			onStatusMessage(e.toString());
		}
	}

	/**
	 * Resets rosterRequested for the new session and starts the connection with keep-alive
	 * disabled. Login follows later through onClosed.
	 */
	public void connect(Transport t) throws Exception {
		System.gc();
		rosterScreen.rosterRequested=false;
		// Starting the connection
		connection = new XmppConnection(t,this);
		connection.keepAlive.enabled=false;
		connection.setListener(this);		
		System.gc();
	}

	/**
	 * Only marks the session as logged out and reports the error; the connection and the current
	 * screen stay as they are.
	 */
	public void onError(Exception e) {
		System.out.println("conn terminated!!!");
		loggedIn = false;
		if(e!=null)
		{
			e.printStackTrace();
			onStatusMessage(e.toString());
		}
		System.gc();
	}
	
	/**
	 * With style false the message is only printed. With style true an Info alert with its default
	 * timeout is shown over the current screen.
	 */
	public void logAndAlert(String m,boolean style) {
		System.out.println(m);
		if(style)
		{
			Alert a=new Alert("Info", m,null, AlertType.INFO);
			display.setCurrent(a,display.getCurrent());
		}
	}

	public void onStatusMessage(String m) {
		logAndAlert(m,false);
	}

	public void startApp() {
	}

	public void pauseApp() {
	}

	/**
	 * Announces an unavailable presence for account JID plus "/MobileChat" before shutting down,
	 * so account must be set whenever a connection exists.
	 */
	public void destroyApp(boolean b) {
		try {
			if(connection!=null) {
				XmlElement xe=new PresenceStanza();
				xe.setAttribute("from", account.getJid()+"/"+"MobileChat");
				xe.setAttribute("type", "unavailable");
				connection.send(xe);
				connection.shutdown();
			}
			connection = null;
			settings.closeStores();
			notifyDestroyed();
		} catch (Exception e) {
			e.printStackTrace();
			onStatusMessage(e.toString());
		}
	}

	public RosterItem getAccount() {
		return account;
	}
	
	/**
	 * Looks up id in the image table held by the settings first. On a miss it downloads base URL
	 * plus id, joined with no separator (for example "a.png" gives ".../res_mobilechata.png"),
	 * reads it byte by byte, optionally saves the bytes, decodes them and caches the Image.
	 */
	public Image loadImage(String id,boolean cache) throws IOException  { //load an image from the proxy, keeping it in memory
		Hashtable table=settings.getImages();
		Object image=table.get(id);
		if(image==null)
		{
			String emoteUrl="http://test.example/httpproxy/res_mobilechat";
	    	HttpConnection h = (HttpConnection)Connector.open(emoteUrl+id);
	    	DataInputStream dis = null;
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			try {
				dis = h.openDataInputStream();
				int k=-1;
				while((k=dis.read())!=-1)
				{
					b.write(k);
				}
			} finally {
				// the stream and the connection are released on every load, failed or not
				if(dis != null) dis.close();
				h.close();
			}
			byte[] data=b.toByteArray();
			if(cache)
			{
				settings.saveImage(id, data);
			}
			Image img=Image.createImage(data, 0, data.length);
			// The in-memory table is filled only after decoding succeeds, so the next call for the
			// same id skips the download.
			table.put(id, img);
			System.gc();
			return img;
		}
		else return (Image)image;
	}

	/**
	 * Sends the same unavailable presence as destroyApp, then clears session state and shows a new
	 * menu. Unlike onDisconnected, it shows no alert and does not call closeStreams.
	 */
	public void logout()
	{
		try {
			if(connection!=null) {
				XmlElement xe=new PresenceStanza();
				xe.setAttribute("from", account.getJid()+"/"+"MobileChat");
				xe.setAttribute("type", "unavailable");
				connection.send(xe);
				connection.shutdown();
			}
		} catch (Exception e) {
			e.printStackTrace();
			onStatusMessage(e.toString());
		}
		loggedIn=false;
		connection=null;
		rosterScreen.clearContacts();
		showScreen(new MenuCanvas());
	}
	
	/**
	 * Runs after a session is restored: it shows the roster, drops the recovery box reference and
	 * re-announces presence. If sending fails, it falls back to the full disconnect path.
	 */
	public void onRecovered()
	{
		try {
			showScreen(rosterScreen);
			if(recoveryBox!=null)
			{
				recoveryBox=null;
				System.gc();
			}
			connection.send( stanzaFactory.buildPresence(account) );
		} catch (Exception e) {
			onStatusMessage(e.toString());
			onDisconnected(false);
		}
	}
	
	public void showInfo(String m)
	{
		Alert a=new Alert("Info", m,null, AlertType.INFO);
		a.setTimeout(Alert.FOREVER);
		display.setCurrent(a,display.getCurrent());
	}
	
	/**
	 * destroyApp(true) sends the unavailable presence and closes the stores. instance is then
	 * nulled, so later AppMain.instance lookups return null.
	 */
	public static void shutdown()
	{
		instance.destroyApp(true);	
		instance.notifyDestroyed();	
		instance=null;
	}

	public void setAccount(RosterItem account) {
		this.account = account;
	}

	public void showScreen(Displayable d) {
		display.setCurrent(d);
	}
	
}
