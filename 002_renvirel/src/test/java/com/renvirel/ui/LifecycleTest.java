/*
 * Covers about, area, errors, keep-alive, session recovery, logout, console and exit in name
 * order, on the session Bob.withAliceLoggedIn opens; d_ ends that session and e_ logs in again.
 * Unread counts carry across tests, from one in c_ to three in d_, and g_ runs a fresh phone in a
 * child JVM so that its exit does not end the test run.
 */
package com.renvirel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.renvirel.core.StreamReader;
import com.renvirel.core.XmlElement;
import com.renvirel.http.ServerConnection;

/**
 * Jobs 13 to 18: about with the data transferred, area, server errors and acks, session
 * recovery, logout, console and exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifecycleTest {

	static Bob bob;

	@BeforeClass
	public static void start() throws Exception {
		bob = Bob.withAliceLoggedIn();
	}

	@Test
	public void a_aboutShowsDataTransferred() throws Exception {
		Phone.toolbar(4);
		Phone.waitFor(SplashCanvas.class, 3000);
		String about = Phone.text();
		// The count must be a positive number with no leading zero.
		assertTrue(about, about.matches("(?s).*Data transfered: [1-9][0-9]* bytes.*"));
		Phone.key(Phone.fireKey());
		Phone.waitFor(RosterCanvas.class, 3000);
	}

	@Test
	public void b_areaSetBySeverGoesOutInPresence() throws Exception {
		bob.clear();
		// An area query set on the TipicME resource; the phone answers with presence carrying the
		// name as status and the area nested in a client Area element.
		bob.send("<iq type='set' id='area' to='alice@im.example/TipicME'><query xmlns='tipic:location:area'>"
				+ "<Area><name>Rome</name></Area></query></iq>");
		String presence = bob.waitFor("</presence>");
		assertTrue(presence, presence.matches("(?s).*<status>Rome</status>.*<Area xmlns='tipic:location:client'>"
				+ "<Area xmlns='tipic:location:area'><name>Rome</name></Area></Area>.*"));
		// The roster header ends with the area name as status.
		assertTrue(Phone.text().endsWith("alice\nalice\nRome\n"));

		// an area with no name still goes out, and the header keeps the last name
		bob.clear();
		bob.send("<iq type='set' id='area2' to='alice@im.example/TipicME'><query xmlns='tipic:location:area'>"
				+ "<Area/></query></iq>");
		assertTrue(bob.waitFor("</presence>").indexOf("<status>Rome</status>") != -1);
		assertTrue(Phone.text().endsWith("alice\nalice\nRome\n"));
	}

	@Test
	public void c_serverErrorsHeadlinesAndKeepAlive() throws Exception {
		bob.send("<message type='headline' to='alice@im.example/TipicME'><body>news</body></message>");
		bob.send("<message type='error' to='alice@im.example/TipicME'><error type='cancel'>"
				+ "<item-not-found xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></message>");
		bob.send("<iq type='error' id='e' to='alice@im.example/TipicME'><error type='modify'>"
				+ "<bad-request xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
		Phone.waitFor(Alert.class, 10000);
		// The alert shows the iq error's type; the message error's type is logged in the console
		// as Undelivered, and bob's unread count stays zero after the headline.
		assertEquals("Error\nmodify", Phone.text());
		ConsoleForm console = LociMidlet.instance.console;
		String line = "";
		for (int i = 0; i < console.size(); i++) {
			line += Phone.itemText(console.get(i)) + "\n";
		}
		assertTrue(line, line.indexOf("Undelivered: cancel\n") != -1);
		assertEquals(0, LociMidlet.instance.contactList.findContact("bob@im.example").getUnread());

		// the keep-alive KeepAlive sends every five minutes: the gateway answers it, the stream lives on
		LociMidlet.instance.connection.send(new XmlElement("ack", null, null));
		bob.send("<message type='chat' to='alice@im.example/TipicME'><body>still there?</body></message>");
		LociMidlet.instance.showScreen(LociMidlet.instance.contactList);
		Phone.waitForText("Click: 1 message(s)", 10000);
	}

	@Test
	public void d_lostStreamIsRecoveredOnTheSameKey() throws Exception {
		ServerConnection transport = (ServerConnection) LociMidlet.instance.connection.transport;
		// a failed send prompts while the first poll is still open; after Ok that reader ends
		// quietly, so it neither polls on nor logs in again on the gateway's recovered header
		String gatewayPort = System.getProperty("http.proxyPort");
		// Port 1 for the HTTP proxy makes the next send fail and raises the reconnect prompt; the
		// saved port is put back before Ok.
		System.setProperty("http.proxyPort", "1");
		Phone.toolbar(2);
		Phone.waitFor(ContactForm.class, 3000);
		Phone.type("Username", "erin");
		Phone.command("Ok");
		Phone.waitFor(ReconnectPrompt.class, 10000);
		System.setProperty("http.proxyPort", gatewayPort);
		Phone.command("Ok");
		Phone.waitFor(RosterCanvas.class, 20000);
		// Waits up to five seconds for any extra reader thread to end.
		for (int i = 0; i < 50 && readers() > 1; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, readers());
		assertTrue(Phone.text(), Phone.current() instanceof RosterCanvas);
		bob.send("<message type='chat' to='alice@im.example/TipicME'><body>still?</body></message>");
		// Two, counting the unread message left by c_.
		Phone.waitForText("Click: 2 message(s)", 10000);

		// Closing the transport's input breaks the open poll; after Ok bob sees presence from the
		// same TipicME resource again.
		transport.getInputStream().close();
		Phone.waitFor(ReconnectPrompt.class, 10000);
		bob.clear();
		Phone.command("Ok");
		Phone.waitFor(RosterCanvas.class, 20000);
		assertTrue(bob.waitFor("</presence>").indexOf("from='alice@im.example/TipicME'") != -1);
		bob.send("<message type='chat' to='alice@im.example/TipicME'><body>back?</body></message>");
		Phone.waitForText("Click: 3 message(s)", 10000);

		transport.getInputStream().close();
		Phone.waitFor(ReconnectPrompt.class, 10000);
		// Cancel gives up the session and clears the connection.
		Phone.command("Cancel");
		Phone.waitFor(MainCanvas.class, 10000);
		assertEquals(null, LociMidlet.instance.connection);
	}

	/**
	 * Counts live StreamReader threads anywhere in the JVM.
	 */
	static int readers() {
		int alive = 0;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof StreamReader && t.isAlive()) {
				alive++;
			}
		}
		return alive;
	}

	@Test
	public void e_logoutSendsUnavailable() throws Exception {
		// d_ left the main screen without a connection, so this logs in again.
		Phone.connect();
		Phone.waitForText("bob", 10000);
		bob.clear();
		Phone.toolbar(5);
		assertTrue(bob.waitFor("type='unavailable'").indexOf("from='alice@im.example/TipicME'") != -1);
		Phone.waitFor(MainCanvas.class, 10000);
		// Logout also empties the contact list.
		assertEquals(0, LociMidlet.instance.contactList.getContactCount());
	}

	@Test
	public void f_consoleShowsLatestLines() throws Exception {
		Phone.command("Console");
		ConsoleForm console = (ConsoleForm) Phone.waitFor(ConsoleForm.class, 3000);
		// The console must hold some lines but no more than fifteen.
		assertTrue(console.size() > 0 && console.size() <= 15);
		Phone.command("clear");
		assertEquals(0, console.size());
		Phone.command("Back");
		Phone.waitFor(MainCanvas.class, 3000);
	}

	@Test
	public void g_exitEndsTheMidlet() throws Exception {
		// A fresh home folder per run under target, and headless AWT, for the child phone.
		Process phone = new ProcessBuilder("java", "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), Exit.class.getName(),
				new File("target/exit-" + System.nanoTime()).getAbsolutePath()).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(phone.getInputStream()));
		String last = null;
		// Only the last MIDLET line counts.
		for (String line; (line = out.readLine()) != null;) {
			if (line.startsWith("MIDLET")) {
				last = line;
			}
		}
		// The child must end within twenty seconds.
		assertTrue(phone.waitFor(20, TimeUnit.SECONDS));
		assertEquals("MIDLET ENDED", last);
	}

	/** A phone whose user presses Exit on the main screen. */
	public static class Exit {
		public static void main(String[] args) throws Exception {
			Phone.start(new File(args[0]));
			Phone.command("Exit");
			// Polls up to five seconds for the midlet to clear its instance.
			for (int i = 0; i < 50 && LociMidlet.instance != null; i++) {
				Thread.sleep(100);
			}
			System.out.println(LociMidlet.instance == null ? "MIDLET ENDED" : "MIDLET RUNNING");
			System.exit(0);
		}
	}
}
