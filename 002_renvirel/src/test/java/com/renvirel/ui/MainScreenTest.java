/*
 * Checks the splash, main screen, account settings and about without any server, in name order on
 * one phone. The phone uses a fresh home folder per run, so the account store starts empty; d_
 * saves an account and then starts a second phone in a child JVM on the same folder to see that it
 * was kept.
 */
package com.renvirel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Alert;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1, 2, 3 (no account) and 13: the splash, the main screen, account settings and about,
 * without a server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainScreenTest {

	/**
	 * nanoTime keeps the folders of different runs apart.
	 */
	static File home = new File("target/home-" + System.nanoTime()).getAbsoluteFile();

	@BeforeClass
	public static void startPhone() throws Exception {
		home.mkdirs();
		Phone.launch(home);
	}

	@Test
	public void a_splashThenMainScreenWithCommands() throws Exception {
		Phone.waitFor(SplashCanvas.class, 5000);
		assertTrue(Phone.text().indexOf("Instant Messaging") != -1);
		Phone.waitFor(MainCanvas.class, 10000);
		// With no account the screen shows null as the user part.
		assertEquals("null@im.example\n", Phone.text());
		String commands = Phone.commands();
		// Each label must appear among the main screen's commands.
		for (String label : new String[] { "Connect", "Exit", "About", "Console", "Settings" }) {
			assertTrue(commands, commands.indexOf(label) != -1);
		}
	}

	@Test
	public void b_connectWithoutAccountShowsInvalidUsername() throws Exception {
		Phone.command("Connect");
		Phone.waitFor(Alert.class, 3000);
		assertTrue(Phone.text().indexOf("Invalid username") != -1);
	}

	@Test
	public void c_emptyPasswordShowsInsertAlertAndSavesNothing() throws Exception {
		// A new main canvas replaces the alert left by b_.
		LociMidlet.instance.showScreen(new MainCanvas());
		Phone.waitFor(MainCanvas.class, 3000);
		Phone.command("Settings");
		Phone.waitFor(LoginForm.class, 3000);
		Phone.type("Username", "alice");
		Phone.command("Ok");
		Phone.waitFor(Alert.class, 3000);
		assertTrue(Phone.text().indexOf("Insert username and password") != -1);
		// A fresh store reads no username, so nothing was saved.
		assertEquals(null, new AccountStore().getUsername());
	}

	@Test
	public void d_savedAccountShowsAndStaysAfterRestart() throws Exception {
		LociMidlet.instance.showScreen(new MainCanvas());
		Phone.waitFor(MainCanvas.class, 3000);
		Phone.command("Settings");
		Phone.waitFor(LoginForm.class, 3000);
		Phone.type("Username", "alice@elsewhere");
		Phone.type("Password", "secret");
		Phone.type("Server", "im.example");
		Phone.command("Ok");
		Phone.waitFor(MainCanvas.class, 3000);
		// The server field supplies the domain: the part typed after @ is not shown.
		assertEquals("alice@im.example\n", Phone.text());

		// a second emulator on the same RMS folder
		Process restarted = new ProcessBuilder("java", "-Djava.awt.headless=true", "-cp",
				System.getProperty("java.class.path"), Restart.class.getName(), home.getPath())
				.redirectErrorStream(true).start();
		// Reads the child's output to its end; the last SHOWN line is what its main screen
		// displayed.
		BufferedReader out = new BufferedReader(new InputStreamReader(restarted.getInputStream()));
		String shown = null;
		for (String line; (line = out.readLine()) != null;) {
			if (line.startsWith("SHOWN ")) {
				shown = line;
			}
		}
		assertEquals("SHOWN alice@im.example", shown);

		// stored choices that the form does not show stay when it is saved again
		LociMidlet.instance.settings.save("alice", "im.example", "secret", LociMidlet.serverUrls[0], true, true);
		Phone.command("Settings");
		Phone.waitFor(LoginForm.class, 3000);
		Phone.command("Ok");
		Phone.waitFor(MainCanvas.class, 3000);
		AccountStore stored = new AccountStore();
		stored.load();
		assertTrue(stored.isAutoConnect() && stored.isRememberPassword());
	}

	@Test
	public void e_aboutShowsVersionAndKeyReturns() throws Exception {
		Phone.command("About");
		Phone.waitFor(SplashCanvas.class, 3000);
		assertTrue(Phone.text().indexOf("Version: 2.7beta") != -1);
		// Fire leaves the about screen back to the main one.
		Phone.key(Phone.fireKey());
		Phone.waitFor(MainCanvas.class, 3000);
	}

	/** The restarted emulator: prints what its main screen shows. */
	public static class Restart {
		public static void main(String[] args) throws Exception {
			Phone.start(new File(args[0]));
			// Prints what the restarted main screen shows, for the parent test to match.
			System.out.println("SHOWN " + Phone.text().trim());
			System.exit(0);
		}
	}
}
