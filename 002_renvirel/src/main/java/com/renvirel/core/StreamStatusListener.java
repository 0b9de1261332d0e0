/*
 * Callbacks through which the connection reports lost links, log text and re-login.
 */
package com.renvirel.core;

public interface StreamStatusListener
{
	public static final StreamStatusListener NONE = null;
	public void onConnectionLost(boolean willRecover);
	public void logMessage(String message);
	public void login();
}
