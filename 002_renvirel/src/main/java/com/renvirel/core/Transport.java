/*
 * Declares what the XMPP connection needs from a network link: its streams, XML reader and writer,
 * server name, byte counts, closing and reconnecting.
 */
package com.renvirel.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Transport {
	  public void reconnect(XmppConnection c);
	  public String getServer();
	  public int getSentBytes();
	  public int getReceivedBytes();
	  public void close() throws IOException;
	  public xml.lib.parser.XmlPullReader openReader() throws IOException;
	  public xml.writer.XmlWriter createWriter() throws IOException;
	  public boolean isReconnecting();
	  public InputStream getInputStream() throws IOException;
	  public OutputStream getOutputStream() throws IOException;
	  
}
