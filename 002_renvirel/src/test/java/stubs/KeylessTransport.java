package stubs;

/**
 * Test helper: a transport whose registration form carries no key, as jabber:iq:register allows.
 */
public class KeylessTransport extends TransportComponent {

	public KeylessTransport(String host, int port, String secret, String domain) {
		super(host, port, secret, domain);
	}

	synchronized void send(String xml) throws Exception {
		super.send(xml.replaceAll("<key>[^<]*</key>", ""));
	}
}
