package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the HTTP polling gateway the client reaches at LociMidlet.serverUrls (through
 * -Dhttp.proxyHost/-Dhttp.proxyPort). A GET carrying jabber-server opens, or for a known key keeps,
 * a TCP stream to the XMPP server for that key; a GET with the key streams the server's bytes back,
 * holding the response open while bytes come; a POST with the key forwards its body. The client's
 * top-level keep-alive <ack/> and a new stream header on a kept stream are answered here.
 * Arguments: port xmppHost xmppPort.
 */
public class HttpGateway implements Runnable {

	static final String STREAM_HEADER = "<stream:stream xmlns='jabber:client' "
			+ "xmlns:stream='http://etherx.jabber.org/streams' from='im.example' id='";

	final Map<String, Session> sessions = new HashMap<String, Session>();
	final ServerSocket server;
	final String xmppHost;
	final int xmppPort;

	public HttpGateway(int port, String xmppHost, int xmppPort) throws IOException {
		server = new ServerSocket(port);
		this.xmppHost = xmppHost;
		this.xmppPort = xmppPort;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public static void main(String[] args) throws IOException {
		new Thread(new HttpGateway(Integer.parseInt(args[0]), args[1], Integer.parseInt(args[2]))).start();
	}

	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket client = server.accept();
				new Thread() {
					public void run() {
						try {
							handle(client);
						} catch (Exception e) {
							// the client went away
						} finally {
							try {
								client.close();
							} catch (IOException e) {
							}
						}
					}
				}.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	/** Server bytes waiting for the next GET, and the TCP stream they come from. */
	class Session implements Runnable {
		final Socket socket;
		final ByteArrayOutputStream pending = new ByteArrayOutputStream();
		boolean closed = false;
		boolean headerSent = false;
		int poll = 0;
		int holdMillis = 600000;

		Session(Socket socket) {
			this.socket = socket;
			new Thread(this).start();
		}

		public void run() {
			byte[] buf = new byte[4096];
			try {
				InputStream in = socket.getInputStream();
				for (int n; (n = in.read(buf)) != -1;) {
					offer(new String(buf, 0, n, "UTF-8"));
				}
			} catch (IOException e) {
			}
			synchronized (this) {
				closed = true;
				notifyAll();
			}
		}

		synchronized void offer(String text) throws IOException {
			pending.write(text.getBytes("UTF-8"));
			notifyAll();
		}

		synchronized byte[] take(long timeout) throws InterruptedException {
			if (pending.size() == 0 && !closed) {
				wait(timeout);
			}
			byte[] out = pending.toByteArray();
			pending.reset();
			return out;
		}
	}

	void handle(Socket client) throws Exception {
		DataInputStream in = new DataInputStream(client.getInputStream());
		String requestLine = readLine(in);
		Map<String, String> headers = new HashMap<String, String>();
		for (String line; (line = readLine(in)).length() > 0;) {
			int colon = line.indexOf(':');
			headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
		}
		String key = headers.get("key");
		OutputStream out = client.getOutputStream();
		Session session;
		synchronized (sessions) {
			session = key == null ? null : sessions.get(key);
			if (requestLine.startsWith("GET") && headers.containsKey("jabber-server")
					&& (session == null || session.closed)) {
				session = new Session(new Socket(xmppHost, xmppPort));
				if (headers.containsKey("hold-time")) {
					session.holdMillis = Integer.parseInt(headers.get("hold-time")) * 1000;
				}
				sessions.put(key, session);
			}
		}
		if (session == null) {
			out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
		} else if (requestLine.startsWith("POST")) {
			byte[] body = new byte[Integer.parseInt(headers.get("content-length"))];
			in.readFully(body);
			post(session, new String(body, "UTF-8"));
			out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
		} else if (headers.containsKey("jabber-server")) {
			out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
		} else {
			stream(session, out);
		}
		out.flush();
	}

	void post(Session session, String body) throws IOException {
		String trimmed = body.trim();
		if (trimmed.startsWith("<ack")) {
			// keep-alive: answered here, the XMPP server would close the stream on it
			session.offer("<ack/>");
			return;
		}
		if (trimmed.startsWith("<stream:stream")) {
			if (session.headerSent) {
				// a recovered client opens its stream again on the kept one
				session.offer(STREAM_HEADER + System.currentTimeMillis() + "'>");
				body = trimmed.substring(trimmed.indexOf('>') + 1);
			}
			session.headerSent = true;
		}
		if (body.length() > 0) {
			OutputStream xmpp = session.socket.getOutputStream();
			xmpp.write(body.getBytes("UTF-8"));
			xmpp.flush();
		}
	}

	void stream(Session session, OutputStream out) throws Exception {
		int poll;
		synchronized (session) {
			poll = ++session.poll;
			session.notifyAll();
		}
		out.write("HTTP/1.1 200 OK\r\nContent-Type: text/xml\r\nConnection: close\r\n\r\n".getBytes());
		out.flush();
		long idleSince = System.currentTimeMillis();
		while (poll == session.poll && System.currentTimeMillis() - idleSince < session.holdMillis) {
			byte[] bytes = session.take(1000);
			if (bytes.length > 0) {
				out.write(bytes);
				out.flush();
				idleSince = System.currentTimeMillis();
			} else if (session.closed) {
				return;
			}
		}
	}

	static String readLine(DataInputStream in) throws IOException {
		StringBuffer line = new StringBuffer();
		for (int c; (c = in.read()) != '\n';) {
			if (c == -1) {
				throw new IOException("connection closed");
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}
}
