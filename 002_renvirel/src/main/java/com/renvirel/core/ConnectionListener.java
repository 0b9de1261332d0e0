/*
 * Callbacks for a closed stream, each incoming stanza, and errors.
 */
package com.renvirel.core;

public interface ConnectionListener
{
	public void onClosed();
	public void onStanza(XmlElement packet);
	public void onError(Exception e);
}
