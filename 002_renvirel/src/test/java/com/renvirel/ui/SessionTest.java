package com.renvirel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.renvirel.http.HttpInputStream;
import com.renvirel.http.ServerConnection;

/**
 * Job 3 and 4: connect and log in over the HTTP gateway, the contact list and the presence in it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {

	static Bob bob;

	@BeforeClass
	public static void start() throws Exception {
		File data = Servers.start();
		Bob.befriend("alice", "alicepw");
		Phone.start(data);
	}

	@Test
	public void a_cancelWhileConnectingReturnsToMainScreen() throws Exception {
		Phone.account("alice", "alicepw");
		Phone.command("Connect");
		assertTrue(Phone.text().indexOf("Connecting") != -1);
		Phone.command("Cancel");
		Phone.waitFor(MainCanvas.class, 10000);
		Thread.sleep(3000);
		assertTrue(Phone.current() instanceof MainCanvas);
		assertTrue(Phone.commands().indexOf("Connect") != -1);
	}

	@Test
	public void aa_fireOnAnEmptyListOpensNothing() throws Exception {
		LociMidlet.instance.showScreen(LociMidlet.instance.contactList);
		Phone.waitFor(RosterCanvas.class, 3000);
		Phone.key(Phone.fireKey());
		assertTrue(Phone.current() instanceof RosterCanvas);
		LociMidlet.instance.showScreen(new MainCanvas());
		Phone.waitFor(MainCanvas.class, 3000);
	}

	@Test
	public void b_wrongPasswordShowsTheServerError() throws Exception {
		Phone.account("alice", "wrong");
		Phone.command("Connect");
		Phone.waitFor(Alert.class, 20000);
		String alert = Phone.text();
		// the error's type, as prosody names no code
		assertEquals("Error\nauth", alert);
		Thread.sleep(1000);
		assertFalse(Phone.current() instanceof RosterCanvas);
		Phone.command("OK");
		Phone.waitFor(MainCanvas.class, 3000);
		Phone.command("Cancel");
		Phone.waitFor(MainCanvas.class, 10000);
		assertTrue(Phone.commands().indexOf("Connect") != -1);
	}

	@Test
	public void c_loginShowsRosterAndPresence() throws Exception {
		bob = new Bob("bob", "bobpw");
		bob.send("<presence><show>away</show><status>at lunch</status></presence>");
		Phone.account("alice", "alicepw");
		long before = System.currentTimeMillis();
		Phone.connect();
		String list = Phone.waitForText("at lunch", 10000);
		// the gateway key does not carry the time of the login
		Field key = ServerConnection.class.getDeclaredField("sessionId");
		key.setAccessible(true);
		String suffix = ((String) key.get(LociMidlet.instance.connection.transport)).substring("alice@im.example-".length());
		assertFalse(suffix, suffix.matches("[0-9]+") && Long.parseLong(suffix) >= before
				&& Long.parseLong(suffix) <= System.currentTimeMillis());
		// rows, then the header with the account's name and show drawn over them
		assertTrue(list, list.endsWith("alice\nalice\navailable\n"));
		assertTrue(list, list.indexOf("at lunch\nbob\n") != -1);
		assertTrue(LociMidlet.instance.contactList.findContact("bob@im.example").getShow().equals("away"));
	}

	@Test
	public void d_rowFollowsPresence() throws Exception {
		bob.send("<presence><show>dnd</show><status>busy</status><x xmlns='jabber:x:avatar'>"
				+ "<hash>03d5f06d79b738d7f55aa03f054e6bc263f9f054</hash></x></presence>");
		Phone.waitForText("busy\nbob\n", 10000);
		RosterCanvas list = LociMidlet.instance.contactList;
		assertEquals("dnd", list.findContact("bob@im.example").getShow());
		assertTrue(list.findContact("bob@im.example").getData() != null);
		bob.send("<presence type='unavailable'/>");
		long end = System.currentTimeMillis() + 10000;
		while (Phone.text().indexOf("bob") != -1 && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		assertTrue(Phone.text().indexOf("bob") == -1);
		// toolbar: the first button from the right is Show offline
		Phone.key(-4);
		Phone.key(Phone.fireKey());
		Phone.waitForText("bob", 5000);

		// a roster push whose item names no subscription is taken whole, with the items after it
		bob.send("<iq type='set' id='push' to='alice@im.example/TipicME'><query xmlns='jabber:iq:roster'>"
				+ "<item jid='bob@im.example' name='Bobby'/><item jid='carol@im.example' name='Carol' subscription='none'/>"
				+ "</query></iq>");
		assertTrue(Phone.waitForText("Carol", 5000).indexOf("Bobby") != -1);
	}

	@Test
	public void e_pollThatFailsToOpenIsRetried() throws Exception {
		// the gateway refuses a poll for a key it does not know
		HttpInputStream poll = new HttpInputStream(LociMidlet.serverUrls[0], "nobody@im.example-0");
		assertEquals(' ', poll.read());
		poll.close();
	}
}
