package com.renvirel.xmpp;

/** 
* <p>Description: Receives packets and connection events from the dispatcher</p> 
*/ 
public interface XmppListener {
	void connectionClosed();
	void packetReceived(LocaleBundle pack);
	void errorOccurred(Exception e);
}
