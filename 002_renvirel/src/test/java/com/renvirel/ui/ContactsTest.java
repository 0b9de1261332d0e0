/*
 * Exercises contacts, subscriptions, status, avatar and transports in name order against live
 * servers plus two transport components on the component port. Here bob logs in without being
 * subscribed to alice, so a_ creates that subscription; later tests rely on it and on the screens
 * and settings each test leaves, such as Show offline from d_.
 */
package com.renvirel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ImageItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import stubs.KeylessTransport;
import stubs.TransportComponent;

/**
 * Jobs 7, 8, 10, 11 and 12: contacts, subscriptions, status, avatar and IM transports.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ContactsTest {

	static Bob bob;
	/**
	 * Regular transport; its registrations map records the username each JID registered.
	 */
	static TransportComponent icq = new TransportComponent("127.0.0.1", Servers.COMPONENT, "transport", "icq.im.example");
	/**
	 * Transport that gives no registration key; reached through gateway type 2 in e_.
	 */
	static TransportComponent aim = new KeylessTransport("127.0.0.1", Servers.COMPONENT, "transport", "aim.im.example");

	@BeforeClass
	public static void start() throws Exception {
		Phone.start(Servers.start());
		// Each component runs on its own thread for the whole class.
		new Thread(icq).start();
		new Thread(aim).start();
		bob = new Bob("bob", "bobpw");
		bob.send("<presence/>");
		Phone.account("alice", "alicepw");
		Phone.connect();
	}

	@Test
	public void a_subscribeAnsweredAndAskedBack() throws Exception {
		bob.clear();
		bob.send("<presence to='alice@im.example' type='subscribe'/>");
		Phone.waitFor(ConfirmForm.class, 10000);
		assertTrue(Phone.text(), Phone.text().indexOf("bob@im.example sent a subscription request") != -1);
		Phone.command("Yes");
		// Yes answers subscribed and then asks back with subscribe; bob's subscribed completes a
		// two-way subscription.
		bob.waitFor("type='subscribed'");
		bob.waitFor("type='subscribe'");
		bob.send("<presence to='alice@im.example' type='subscribed'/>");
		Phone.waitFor(RosterCanvas.class, 3000);
	}

	@Test
	public void b_statusGoesOutAndShows() throws Exception {
		Phone.toolbar(1);
		Phone.waitFor(SettingsForm.class, 3000);
		// Choice 1 is away and choice 0 available, as the presence assertions show; the presence
		// goes out when Back is pressed.
		Phone.choose("Set Status:", 1);
		bob.clear();
		Phone.command("Back");
		assertTrue(bob.waitFor("</presence>").indexOf("<show>away</show>") != -1);
		Phone.waitFor(RosterCanvas.class, 8000);
		// The roster header ends with alice, alice, then the status text.
		assertTrue(Phone.text().endsWith("alice\nalice\naway\n"));

		Phone.toolbar(1);
		Phone.waitFor(SettingsForm.class, 3000);
		Phone.choose("Set Status:", 0);
		bob.clear();
		Phone.command("Back");
		assertTrue(bob.waitFor("</presence>").indexOf("<show>available</show>") != -1);
		Phone.waitFor(RosterCanvas.class, 8000);
		assertTrue(Phone.text().endsWith("alice\nalice\navailable\n"));
	}

	@Test
	public void c_avatarGoesOutAndIsKept() throws Exception {
		String avatar = "09084fcff61fab8c7088551c39a5fb5a206bc294";
		Phone.toolbar(1);
		SettingsForm settings = (SettingsForm) Phone.waitFor(SettingsForm.class, 3000);
		Phone.command("Change Avatar");
		AvatarPickerCanvas picker = (AvatarPickerCanvas) Phone.waitFor(AvatarPickerCanvas.class, 3000);
		bob.clear();
		Phone.key(picker.getKeyCode(Canvas.RIGHT));
		Phone.key(picker.getKeyCode(Canvas.FIRE));
		// One step right, then fire, picks an avatar; the presence then carries its hash.
		assertTrue(bob.waitFor("</presence>").indexOf("<hash>" + avatar + "</hash>") != -1);
		Phone.waitFor(SettingsForm.class, 3000);
		// The settings image is the account's stored data itself, and not the default logo icon.
		assertTrue(((ImageItem) settings.get(2)).getImage() == LociMidlet.instance.getAccount().getData());
		assertTrue(LociMidlet.instance.getAccount().getData() != LociMidlet.instance.contactList.logoIcon);
		Phone.command("Back");
		Phone.waitFor(RosterCanvas.class, 8000);

		// the next session sends it again
		Phone.toolbar(5);
		Phone.waitFor(MainCanvas.class, 10000);
		bob.clear();
		Phone.connect();
		assertTrue(bob.waitFor("</presence>").indexOf("<hash>" + avatar + "</hash>") != -1);
	}

	@Test
	public void d_addAndDeleteContact() throws Exception {
		Phone.toolbar(2);
		Phone.waitFor(ContactForm.class, 3000);
		assertTrue(Phone.text(), Phone.text().indexOf("Server: im.example") != -1);
		Phone.command("ICQ type");
		// ICQ type fills in the ICQ gateway server; the test then types its own server over it.
		assertTrue(Phone.text(), Phone.text().indexOf("Server: icq.gateway.example") != -1);
		Phone.type("Username", "carol");
		Phone.type("Server", "im.example");
		Phone.type("Nick", "Carol");
		Phone.command("Ok");
		Phone.waitFor(RosterCanvas.class, 5000);
		// Reads the roster as the server stores it, by logging alice in again on a plain socket.
		String roster = Bob.roster("alice", "alicepw");
		assertTrue(roster, roster.matches("(?s).*<item [^>]*jid='carol@im.example'.*"));
		// ask='subscribe' shows the add also sent a subscription request that is still pending.
		assertTrue(roster, roster.matches("(?s).*<item [^>]*name='Carol'.*") && roster.indexOf("ask='subscribe'") != -1);

		// a server under four characters falls back to the default
		Phone.toolbar(2);
		Phone.waitFor(ContactForm.class, 3000);
		Phone.type("Username", "dave");
		Phone.type("Server", "ab");
		Phone.command("Ok");
		Phone.waitFor(RosterCanvas.class, 5000);
		assertTrue(Bob.roster("alice", "alicepw").indexOf("dave@gateway.example") != -1);

		// Delete, from the chat's Edit
		Phone.toolbar(0);
		// Presses key -2 up to ten times until carol is the selected contact.
		for (int i = 0; i < 10 && !"carol@im.example".equals(LociMidlet.instance.contactList.getSelectedContact().getJid()); i++) {
			Phone.key(-2);
		}
		Phone.key(Phone.fireKey());
		Phone.waitFor(MessageForm.class, 3000);
		Phone.command("Edit");
		Phone.waitFor(ContactForm.class, 3000);
		Phone.command("Delete");
		Phone.waitFor(RosterCanvas.class, 5000);
		// Gives the server time to apply the removal before its roster is read.
		Thread.sleep(1000);
		assertTrue(Bob.roster("alice", "alicepw").indexOf("carol@im.example") == -1);
		assertTrue(LociMidlet.instance.contactList.findContact("carol@im.example") == null);
	}

	@Test
	public void e_registerAndUnregisterTransport() throws Exception {
		Phone.toolbar(3);
		Phone.waitFor(RegisterTransportForm.class, 3000);
		Phone.command("Continue");
		Phone.waitForText("username: ", 10000);
		assertTrue(Phone.text().indexOf("Enter your icq.im.example username and password") != -1);
		Phone.type("username", "123456");
		Phone.type("password", "secret");
		Phone.command("Continue");
		// the transport asks alice to subscribe; Yes subscribes back and it shows itself online
		Phone.waitFor(ConfirmForm.class, 10000);
		assertTrue(Phone.text(), Phone.text().indexOf("Confirm registration to service: icq.im.example?") != -1);
		// The transport already holds the username when the confirm form appears.
		assertEquals("123456", icq.registrations.get("alice@im.example"));
		Phone.command("Yes");
		Phone.waitFor(RosterCanvas.class, 5000);
		// Show offline is on since d_, which looked for carol
		assertTrue(Phone.waitForText("Transport - ", 10000).indexOf("icq.im.example") != -1);
		// The server roster files the transport under the Transports group.
		assertTrue(Bob.roster("alice", "alicepw").matches("(?s).*jid='icq.im.example'.*<group>Transports</group>.*"));

		Phone.toolbar(3);
		Phone.waitFor(RegisterTransportForm.class, 3000);
		Phone.command("Continue");
		Phone.waitForText("username: 123456", 10000);
		Phone.command("Unregister");
		Phone.waitFor(RosterCanvas.class, 5000);
		// Polls up to ten seconds for the roster canvas to drop the transport.
		for (int i = 0; i < 50 && Phone.text().indexOf("icq.im.example") != -1; i++) {
			Thread.sleep(200);
		}
		assertEquals(null, icq.registrations.get("alice@im.example"));
		assertTrue(Phone.text(), Phone.text().indexOf("icq.im.example") == -1);
		assertTrue(Bob.roster("alice", "alicepw").indexOf("icq.im.example") == -1);

		// a transport that gives no key
		Phone.toolbar(3);
		Phone.waitFor(RegisterTransportForm.class, 3000);
		// Gateway type 2 selects the keyless transport, whose registrations are checked below.
		Phone.choose("Gateway type:", 2);
		Phone.command("Continue");
		Phone.waitForText("username: ", 10000);
		Phone.type("username", "aliceaim");
		Phone.command("Continue");
		Phone.waitFor(ConfirmForm.class, 10000);
		assertEquals("aliceaim", aim.registrations.get("alice@im.example"));
		// Declining the confirm leaves the registration in place, so Unregister finds and removes
		// it.
		Phone.command("No");
		Phone.toolbar(3);
		Phone.waitFor(RegisterTransportForm.class, 3000);
		Phone.choose("Gateway type:", 2);
		Phone.command("Continue");
		Phone.waitForText("username: aliceaim", 10000);
		Phone.command("Unregister");
		// Unregister gives no screen to wait for here, so the map is polled for up to ten seconds.
		for (int i = 0; i < 50 && aim.registrations.get("alice@im.example") != null; i++) {
			Thread.sleep(200);
		}
		assertEquals(null, aim.registrations.get("alice@im.example"));
	}

	@Test
	public void f_gatewayWithoutTransportShowsError() throws Exception {
		Phone.toolbar(3);
		Phone.waitFor(RegisterTransportForm.class, 3000);
		// Gateway type 1 leads to an error alert titled Error with the condition wait.
		Phone.choose("Gateway type:", 1);
		Phone.command("Continue");
		Phone.waitFor(Alert.class, 10000);
		assertTrue(Phone.text(), Phone.text().startsWith("Error\nwait"));
	}

	@Test
	public void g_unsubscribeAnswered() throws Exception {
		// Returns to the contact list, since f_ left an alert showing.
		LociMidlet.instance.showScreen(LociMidlet.instance.contactList);
		bob.clear();
		bob.send("<presence to='alice@im.example' type='unsubscribe'/>");
		// The unsubscribe bob waits for comes back from the server after his own.
		bob.waitFor("type='unsubscribe'");
		Thread.sleep(1000);
		// After a pause, alice's stored roster no longer lists bob.
		assertTrue(Bob.roster("alice", "alicepw").indexOf("bob@im.example") == -1);
	}
}
