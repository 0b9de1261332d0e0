package com.renvirel.core;

import xml.lib.XmlNamespace;
import xml.writer.XmlWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class XmppConnection
{
	protected volatile boolean closed = false;
	protected StreamStatusListener listener;
	public KeepAlive keepAlive;	

	public Transport transport;
	private XmlWriter writer;
	private OutputStream output;
	private InputStream input;
	StreamReader reader;
	private PacketDispatcher dispatcher;
	
	/**
	 * The reader is started before the header is sent, so it is already reading when the server
	 * answers.
	 */
	public XmppConnection(Transport transport, StreamStatusListener listener) throws IOException {
		this.listener = listener;
		this.transport = transport;
		
		output = transport.getOutputStream();
		input = transport.getInputStream();
		writer=transport.createWriter();
		
		dispatcher = new PacketDispatcher();
		reader = new StreamReader(this, dispatcher, transport);
		reader.start();
		
		// With "stream" bound on top and jabber:client as the default, this writes <stream:stream>
		// with both xmlns declarations.
		XmlNamespace nses = new XmlNamespace( new XmlNamespace(null, "stream", "http://etherx.jabber.org/streams"), "", "jabber:client");
		writer.startElementInNamespace( nses, "http://etherx.jabber.org/streams", "stream" );
		// The header stays open until close calls endElement.
		writer.writeAttribute("to", transport.getServer());
		writer.flush();
		listener.logMessage("stream opening...");
		keepAlive = new KeepAlive(this);
	}
	
	public void close()
	{
		// closed is set first so the reader's end of document and KeepAlive treat the close as
		// expected.
		closed = true;
		keepAlive.running = false;
		// Clearing the listener stops callbacks after close. halt runs whether or not the close
		// succeeds.
		dispatcher.setListener(null);
		try
		{
			writer.endElement();
			writer.flush();
		}
		catch(IOException ioe)
		{
			dispatcher.halt();
		}
		finally {
			dispatcher.halt();
		}
		dispatcher.halt();
	}
	
	public void reset() throws IOException
	{
		input.close();
		writer.close();
		transport.close();
	}
	
	public int getBytesSent()
	{
		return transport.getSentBytes();
	}
	
	public int getBytesReceived()
	{
		return transport.getReceivedBytes();
	}
	
	public synchronized void onReconnected() 
	{
		try {
		output=transport.getOutputStream();
		input = transport.getInputStream();
		writer=transport.createWriter();
		reader = new StreamReader(this, dispatcher, transport);
		// resuming suppresses notifyClosed when the new stream header arrives.
		reader.resuming = true;
		reader.start();
		
		XmlNamespace nses = new XmlNamespace( new XmlNamespace(null, "stream", "http://etherx.jabber.org/streams"), "", "jabber:client");
		writer.startElementInNamespace( nses, "http://etherx.jabber.org/streams", "stream" );
		writer.writeAttribute("to", transport.getServer());
		writer.flush();
		listener.login();
		listener.logMessage("session recovered...");
		} catch (IOException e) {
			e.printStackTrace();
			// Any IOException reports a disconnect that will not recover.
			listener.onConnectionLost(false);
		}
	}	
	
	public synchronized void disconnect() 
	{
		// Acts only when the transport is not already reconnecting. Errors from closing are ignored
		// before reconnecting; closing the input ends the old reader, so only the new one polls.
		if(!transport.isReconnecting())
		{
			try {
				input.close();
				output.close();
			} catch (IOException x) {
			}
			transport.reconnect(this);
		}
	}
	
	/**
	 * Synchronized with onReconnected, so a send waits while the writer is being replaced, and
	 * concurrent sends never interleave.
	 */
	public synchronized void send(XmlElement elem)  throws IOException
	{
		elem.writeTo(writer);
		writer.flush();
	}
	
	public void setListener(ConnectionListener list)
	{
		dispatcher.setListener(list);
	}
}
