package com.renvirel.ui;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Test helper: bob as a second client on a plain socket; it keeps all that the server sent.
 */
public class Bob implements Runnable {

	Socket socket;
	StringBuffer received = new StringBuffer();

	public Bob(String user, String password) throws Exception {
		socket = new Socket("127.0.0.1", Servers.C2S);
		new Thread(this).start();
		send("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' to='im.example'>");
		waitFor("<stream:features");
		send("<iq type='set' id='auth'><query xmlns='jabber:iq:auth'><username>" + user + "</username><password>"
				+ password + "</password><resource>test</resource></query></iq>");
		waitFor("id='auth'");
		// an interested resource: it gets roster pushes and subscription presences
		send("<iq type='get' id='interest'><query xmlns='jabber:iq:roster'/></iq>");
		waitFor("id='interest'");
	}

	/** Servers and the phone with alice logged in; bob, her contact, online. */
	public static Bob withAliceLoggedIn() throws Exception {
		Phone.start(Servers.start());
		befriend("alice", "alicepw");
		Bob bob = new Bob("bob", "bobpw");
		bob.send("<presence/>");
		Phone.account("alice", "alicepw");
		Phone.connect();
		Phone.waitForText("bob", 10000);
		return bob;
	}

	/** Makes user and bob subscribed to each other, as two plain clients. */
	public static void befriend(String user, String password) throws Exception {
		Bob one = new Bob(user, password);
		Bob bob = new Bob("bob", "bobpw");
		bob.send("<presence/>");
		one.send("<presence/>");
		one.send("<presence to='bob@im.example' type='subscribe'/>");
		bob.waitFor("type='subscribe'");
		bob.send("<presence to='" + user + "@im.example' type='subscribed'/><presence to='" + user
				+ "@im.example' type='subscribe'/>");
		one.waitFor("type='subscribe'");
		one.send("<presence to='bob@im.example' type='subscribed'/><iq type='get' id='r'><query xmlns='jabber:iq:roster'/></iq>");
		one.waitFor("subscription='both'");
		one.socket.close();
		bob.socket.close();
	}

	/** The user's roster as the server keeps it. */
	public static String roster(String user, String password) throws Exception {
		Bob client = new Bob(user, password);
		String roster = client.waitFor("</iq>");
		client.socket.close();
		return roster.substring(roster.indexOf("id='auth'"));
	}

	public void run() {
		byte[] buf = new byte[4096];
		try {
			InputStream in = socket.getInputStream();
			for (int n; (n = in.read(buf)) != -1;) {
				synchronized (this) {
					received.append(new String(buf, 0, n, "UTF-8"));
					notifyAll();
				}
			}
		} catch (Exception e) {
		}
	}

	public void send(String xml) throws Exception {
		OutputStream out = socket.getOutputStream();
		out.write(xml.getBytes("UTF-8"));
		out.flush();
	}

	/** Forgets what was received so far. */
	public synchronized void clear() {
		received.setLength(0);
	}

	/** Waits until the server has sent the text, and returns all received since the last clear. */
	public synchronized String waitFor(String part) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (received.indexOf(part) == -1) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("bob waited for " + part + " in " + received);
			}
			wait(200);
		}
		return received.toString();
	}
}
