/*
 * Runs the chat scenarios in name order against live servers, with bob as the other party; each
 * test starts on the screen the previous one left, so the order and shared state matter.
 */
package com.renvirel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.renvirel.core.XmlElement;

/**
 * Jobs 5, 6 and 9: one-to-one chat, smileys, the contact editor from the chat, and group chat
 * from an invitation.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {

	/**
	 * Shared by all tests; logged in once before the first one.
	 */
	static Bob bob;

	@BeforeClass
	public static void start() throws Exception {
		bob = Bob.withAliceLoggedIn();
	}

	@Test
	public void a_messagesBothWays() throws Exception {
		bob.send("<message to='alice@im.example' type='chat'><body>hi alice</body></message>"
				+ "<message to='alice@im.example' type='chat'><body>are you there?</body></message>");
		// Both messages go out in one write; the roster then reports a pending count of two.
		Phone.waitForText("Click: 2 message(s)", 10000);
		Phone.key(-6);
		Phone.waitFor(MessageForm.class, 3000);
		assertTrue(Phone.text(), Phone.text().indexOf("<bob> hi alice\n<bob> are you there?\n") != -1);

		// Cleared before each exchange so waitFor sees only what follows.
		bob.clear();
		Phone.type("Write:", "hello bob");
		Phone.command("Send");
		assertTrue(bob.waitFor("</message>").indexOf("<body>hello bob</body>") != -1);
		Phone.waitFor(MessageForm.class, 3000);
		assertTrue(Phone.text(), Phone.text().indexOf("<bob> are you there?\n<alice> hello bob\n") != -1);

		// an empty field sends nothing
		bob.clear();
		Phone.command("Send");
		// The ping's reply marks a point to wait for; the message check then runs on everything
		// bob received before it.
		bob.send("<iq type='get' id='ping'><ping xmlns='urn:xmpp:ping'/></iq>");
		assertTrue(bob.waitFor("id='ping'").indexOf("<message") == -1);

		// the gateway's answer to a keep-alive neither stores nor clears the text being written
		Phone.type("Write:", "draft");
		LociMidlet.instance.connection.send(new XmlElement("ack", null, null));
		// Fixed pause for the gateway's answer to arrive and be handled before the field is
		// checked.
		Thread.sleep(3000);
		assertTrue(Phone.text(), Phone.text().indexOf("Write:: draft") != -1 && Phone.text().indexOf("<alice> draft") == -1);
		// Emptying the field leaves the form clean for the next test.
		Phone.type("Write:", "");
	}

	@Test
	public void b_smileyInsertedAndSent() throws Exception {
		Phone.command("Smile");
		SmileyCanvas smileys = (SmileyCanvas) Phone.waitFor(SmileyCanvas.class, 3000);
		// One step right, then fire; the test expects this choice to insert ;-) into the write
		// field.
		Phone.key(smileys.getKeyCode(Canvas.RIGHT));
		Phone.key(smileys.getKeyCode(Canvas.FIRE));
		Phone.waitFor(MessageForm.class, 3000);
		assertTrue(Phone.text(), Phone.text().indexOf("Write:: ;-)") != -1);
		bob.clear();
		Phone.command("Send");
		assertTrue(bob.waitFor("</message>").indexOf("<body>;-)</body>") != -1);
	}

	@Test
	public void c_editOpensTheContactForm() throws Exception {
		// Still on bob's message form from b_.
		Phone.waitFor(MessageForm.class, 3000);
		Phone.command("Edit");
		Phone.waitFor(ContactForm.class, 3000);
		assertEquals("Edit Contact\nUsername: bob\nServer: im.example\nNick: bob\n", Phone.text());
		Phone.command("Back");
		Phone.waitFor(RosterCanvas.class, 3000);
	}

	@Test
	public void d_groupChatFromAnInvitation() throws Exception {
		// bob enters the room first and waits for the room to echo his presence.
		bob.send("<presence to='room@conference.im.example/bob'><x xmlns='http://jabber.org/protocol/muc'/></presence>");
		bob.waitFor("room@conference.im.example/bob");
		bob.send("<message to='alice@im.example'><body>join us</body>"
				+ "<x xmlns='jabber:x:conference' jid='room@conference.im.example'/></message>");
		Phone.waitFor(ConfirmForm.class, 10000);
		assertEquals("\njoin us\n", Phone.text());
		bob.clear();
		Phone.command("Yes");
		// Alice's join shows to bob as presence from her room nickname.
		bob.waitFor("from='room@conference.im.example/alice'");
		Phone.waitFor(RosterCanvas.class, 3000);

		// the room is the first row
		Phone.key(Phone.fireKey());
		Phone.waitFor(ChatForm.class, 3000);
		bob.clear();
		Phone.type("write message:", "hello room");
		Phone.command("Send Msg");
		// Room messages must go out as groupchat.
		assertTrue(bob.waitFor("</message>").indexOf("type='groupchat'") != -1);
		bob.send("<message to='room@conference.im.example' type='groupchat'><body>welcome</body></message>");
		// The room's log shows alice's line before bob's.
		Phone.waitForText("<alice> hello room\n<bob> welcome\n", 10000);

		Phone.command("Show Users");
		String users = Phone.text();
		assertTrue(users, users.indexOf("User list:\nalice\nbob\n") != -1);

		bob.clear();
		Phone.command("Leave chat");
		Phone.waitFor(RosterCanvas.class, 3000);
		assertTrue(bob.waitFor("type='unavailable'").indexOf("room@conference.im.example/alice") != -1);
		// Leaving both sends unavailable to the room and removes the room from the contact list.
		assertEquals(-1, LociMidlet.instance.contactList.indexOfContact("room@conference.im.example"));
	}
}
