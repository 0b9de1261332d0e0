package com.renvirel.core;

public interface StreamStatusListener
{
	/**
	 * NONE is null, so calling methods on it throws NullPointerException.
	 */
	public static final StreamStatusListener NONE = null;
	public void onDisconnected(boolean willRecover);
	public void onStatusMessage(String message);
	public void onRecovered();
}
