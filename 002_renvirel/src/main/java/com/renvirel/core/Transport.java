package com.renvirel.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Transport {
	  public void setConnection(XmppConnection c);
	  public String getPort();
	  public int closeStreams();
	  public int getMode();
	  public void close() throws IOException;
	  public xml.lib.parser.XmlPullReader openReader() throws IOException;
	  public xml.writer.XmlWriter getTimeout() throws IOException;
	  public boolean isConnected();
	  public InputStream recover() throws IOException;
	  public OutputStream closeOutput() throws IOException;
	  
}
