package stubs;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in IM transport (ICQ, MSN, AIM, Yahoo): an XMPP component (XEP-0114) that answers
 * jabber:iq:register get, set and remove for its domain from its own store of registrations. As a
 * gateway does, it asks a user who registers to subscribe to it, shows itself online to a
 * registered user who subscribes, probes or comes online, and unsubscribes on remove.
 * Arguments: host port secret domain...
 */
public class TransportComponent implements Runnable {

	/** Registered bare JIDs and their transport usernames. */
	public final Map<String, String> registrations = new HashMap<String, String>();
	final String host;
	final int port;
	final String secret;
	final String domain;
	OutputStream out;

	public TransportComponent(String host, int port, String secret, String domain) {
		this.host = host;
		this.port = port;
		this.secret = secret;
		this.domain = domain;
	}

	public static void main(String[] args) {
		for (int i = 3; i < args.length; i++) {
			new Thread(new TransportComponent(args[0], Integer.parseInt(args[1]), args[2], args[i])).start();
		}
	}

	public void run() {
		try {
			Socket socket = new Socket(host, port);
			out = socket.getOutputStream();
			send("<stream:stream xmlns='jabber:component:accept' xmlns:stream='http://etherx.jabber.org/streams' to='"
					+ domain + "'>");
			KXmlParser parser = new KXmlParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			parser.nextTag();
			StringBuffer hash = new StringBuffer();
			for (byte b : MessageDigest.getInstance("SHA-1").digest((parser.getAttributeValue(null, "id") + secret).getBytes("UTF-8"))) {
				hash.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
			}
			send("<handshake>" + hash + "</handshake>");
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == 2 && parser.getName().equals("iq")) {
					iq(parser);
				} else if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == 2 && parser.getName().equals("presence")) {
					presence(parser.getAttributeValue(null, "type"), parser.getAttributeValue(null, "from").split("/")[0]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void iq(KXmlParser parser) throws Exception {
		String type = parser.getAttributeValue(null, "type");
		String id = parser.getAttributeValue(null, "id");
		String from = parser.getAttributeValue(null, "from");
		String jid = from.indexOf('/') == -1 ? from : from.substring(0, from.indexOf('/'));
		Map<String, String> fields = new HashMap<String, String>();
		String namespace = null;
		while (!(parser.next() == XmlPullParser.END_TAG && parser.getDepth() == 2)) {
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == 3) {
				namespace = parser.getNamespace();
			} else if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == 4) {
				String name = parser.getName();
				fields.put(name, parser.nextText());
			}
		}
		String reply = "<iq type='result' id='" + id + "' to='" + from + "' from='" + domain + "'";
		if (!"jabber:iq:register".equals(namespace)) {
			send("<iq type='error' id='" + id + "' to='" + from + "' from='" + domain
					+ "'><error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
		} else if ("get".equals(type)) {
			String user = registrations.get(jid);
			send(reply + "><query xmlns='jabber:iq:register'><instructions>Enter your " + domain
					+ " username and password</instructions>" + (user == null ? "" : "<registered/>") + "<username>"
					+ (user == null ? "" : user) + "</username><password/><key>" + Long.toHexString(System.nanoTime())
					+ "</key></query></iq>");
		} else if (fields.containsKey("remove")) {
			registrations.remove(jid);
			send(reply + "/>" + presenceTo(jid, "unsubscribe") + presenceTo(jid, "unsubscribed") + presenceTo(jid, "unavailable"));
		} else {
			// Any username is stored as sent, and the password is ignored here, whereas a real
			// gateway logs in to the legacy network with them.
			registrations.put(jid, fields.get("username"));
			send(reply + "/>" + presenceTo(jid, "subscribe"));
		}
	}

	/** Answers a registered user's subscribe, probe or available presence with its own presence. */
	void presence(String type, String jid) throws Exception {
		if (registrations.containsKey(jid) && (type == null || type.equals("subscribe") || type.equals("probe"))) {
			send(("subscribe".equals(type) ? presenceTo(jid, "subscribed") : "") + presenceTo(jid, null));
		}
	}

	String presenceTo(String jid, String type) {
		return "<presence from='" + domain + "' to='" + jid + "'" + (type == null ? "" : " type='" + type + "'") + "/>";
	}

	synchronized void send(String xml) throws Exception {
		out.write(xml.getBytes("UTF-8"));
		out.flush();
	}
}
