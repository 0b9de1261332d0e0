/*
 * Builds the client's outgoing presence and IQ stanzas as XmlElement trees, and reads roster items
 * and error text back out of incoming ones. The class keeps no state, so one instance can serve
 * every call. Each builder makes a fresh stanza, creates each child with its parent reference, and
 * then links it with addChild, because the constructor alone does not attach it. Null values are
 * left out rather than written, because setAttribute drops a null key or value.
 */
package com.renvirel.core;

import com.renvirel.core.stanza.IqStanza;
import com.renvirel.core.stanza.PresenceStanza;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class StanzaBuilder
{
	
	public StanzaBuilder()
	{
		
	}
	
	/**
	 * Children are added in the order show, status, avatar, extra stanza, which is the order
	 * writeTo emits them. Each one is skipped when its getter returns null, so a contact with only
	 * show "away" gives a presence with a single show child.
	 */
	public PresenceStanza buildPresence(RosterItem contact)
	{
		PresenceStanza pres = new PresenceStanza();
		XmlElement child;
		
		if(contact.getShow() != null)
		{
			child = new XmlElement("show", pres, contact.getShow(), null);
			pres.addChild(child);
		}
		
		if(contact.getStatusText() != null)
		{
			child = new XmlElement("status", pres, contact.getStatusText(), null);
			pres.addChild(child);
		}
		
		if(contact.getAvatarId() != null)
		{
			// The avatar hash sits inside an x element in the jabber:x:avatar namespace, not on
			// the presence itself.
			XmlElement avatar = new XmlElement("x", pres, null);
			avatar.setNamespace("jabber:x:avatar");
			child = new XmlElement("hash", avatar, contact.getAvatarId(), null);
			avatar.addChild(child);
			pres.addChild(avatar);
		}
		
		// Whatever element getStanza returns is attached as is, after the built children.
		if(contact.getStanza() != null)
			pres.addChild(contact.getStanza());
		
		return pres;
	}
	

	
	/**
	 * Returns "" when the element has no error child.
	 */
	public String extractErrorText(XmlElement error)
	{
		String errorTxt = "";
		XmlElement current = null;
		
		int i = 0;
		Vector<XmlElement> children = error.getChildren();
		if(children == null) return "";
		while((current = children.elementAt(i++)).getName().equals("error") != true && i < children.size());
		
		// The scan above stops on the last child when none is named error, so the name is checked
		// again here.
		if(current.getName().equals("error") != true) return "";
		
		String extra = current.getText();
		String type = current.getAttribute("type");
		String code = current.getAttribute("code");
		
		// Type, code and text are joined with no separator: type cancel, code 404 and no text give
		// cancel404. getText yields "" rather than null, so the text part never adds null.
		if(type != null)
			errorTxt += type;
		
		if(code != null)
			errorTxt += code;
		
		if(extra != null)
			errorTxt += extra;
		
		return errorTxt;	
	}
	
	/**
	 * Returns null, not an empty vector, when there is no query child or the query has no children.
	 */
	public Vector<RosterItem> parseRosterItems(IqStanza iq)
	{
		// Items are taken from the first query child only, found by the same scan as in
		// extractErrorText.
		Vector<RosterItem> result = new Vector<RosterItem>();
		XmlElement current = null;
		
		int i = 0;
		Vector<XmlElement> children = iq.getChildren();
		if(children == null) return null;
		while((current = children.elementAt(i++)).getName().equals("query") != true && i < children.size());
		
		if(current.getName().equals("query") != true) return null;
		
		if((children = current.getChildren()) == null) return null;
		
		for(i = 0; i < children.size(); i++)
		{
			current = children.elementAt(i);
			// Only item children become contacts and any others are skipped, so a query with
			// children but no items yields an empty vector. Missing jid, name or subscription
			// attributes reach RosterItem as null.
			if(current.getName().equals("item"))
			{
				RosterItem contact = new RosterItem(current.getAttribute("jid"), current.getAttribute("name"), current.getAttribute("subscription"));
				result.addElement(contact);
			}
		}
		
		return result;
	}
	
	/**
	 * Builds a jabber:iq:auth set query whose username, password and resource children carry the
	 * three arguments as text, in that order.
	 */
	public XmlElement buildLoginIq(String id, String password, String resourceName)
	{
		XmlElement iq = new IqStanza(null, null);
		iq.setAttribute("id", "1001");
		iq.setAttribute("type", "set");
		XmlElement auth = new XmlElement("query", iq, null);
		auth.setNamespace("jabber:iq:auth");
		
		iq.addChild(auth);
		XmlElement username = new XmlElement("username", auth, null);
		XmlElement pass = new XmlElement("password", auth, null);
		XmlElement res = new XmlElement("resource", auth, null);
		username.appendText(id);
		pass.appendText(password);
		res.appendText(resourceName);
		auth.addChild(username);
		auth.addChild(pass);
		auth.addChild(res);
		
		return iq;
	}
	
	public IqStanza buildRegistrationIq(Hashtable fields, String to)
	{
		IqStanza iq = new IqStanza(null, null);
		XmlElement elem = null;
		XmlElement qry = new XmlElement("query", iq, null);
		qry.setNamespace("jabber:iq:register");
		
		iq.setAttribute("id", "1001");
		iq.setAttribute("type", "set");
		iq.setAttribute("to", to);
		
		// Each entry becomes a query child named by its key, with its value as text, so every key
		// and value must be a String. Child order follows Hashtable enumeration, not insertion
		// order, and a null to leaves the attribute off.
		Enumeration keys = fields.keys();
		
		while(keys.hasMoreElements())
		{
			String key  = (String)keys.nextElement();
			elem = new XmlElement(key, iq, null);
			elem.appendText((String)fields.get(key));
			qry.addChild(elem);
		}
		
		iq.addChild(qry);

		return iq;
	}
	
	public IqStanza buildRegisterGetIq(String to)
	{
		IqStanza regGet = new IqStanza(null, null);
		XmlElement reg = new XmlElement("query", regGet, null);
		regGet.setAttribute("id", "1001");
		regGet.setAttribute("type", "get");
		regGet.setAttribute("to", to);
		reg.setNamespace("jabber:iq:register");
		
		regGet.addChild(reg);
		
		return regGet;
	}

	/**
	 * Asks for jid to be dropped from the roster: an item with subscription remove inside a
	 * jabber:iq:roster set.
	 */
	public IqStanza buildRosterDeleteIq(String jid)
	{
		IqStanza removeRoster = new IqStanza(null, null);
		removeRoster.setAttribute("id", "1001");
		removeRoster.setAttribute("type", "set");
		XmlElement query = new XmlElement("query", removeRoster, null);
		query.setNamespace("jabber:iq:roster");
		removeRoster.addChild(query);
		XmlElement item = new XmlElement("item", query, null);
		item.setAttribute("jid", jid);
		item.setAttribute("subscription", "remove");
		query.addChild(item);
		
		return removeRoster;
	}
	
	/**
	 * An empty jabber:iq:roster get query requests the whole roster, and parseRosterItems reads
	 * the reply.
	 */
	public IqStanza buildRosterGetIq()
	{
		IqStanza roster = new IqStanza(null, null);
		
		roster.setAttribute("id", "1001");
		roster.setAttribute("type", "get");
		
		XmlElement query = new XmlElement("query", roster, null);
		query.setNamespace("jabber:iq:roster");
		roster.addChild(query);
		
		return roster;		
	}
	
	/**
	 * The item carries the full JID and the alias; a null alias leaves the name attribute off.
	 */
	public IqStanza buildRosterSetIq(RosterItem contact)
	{
		IqStanza roster = new IqStanza(null, null);
		
		roster.setAttribute("id", "1001");
		roster.setAttribute("type", "set");
		
		XmlElement query = new XmlElement("query", roster, null);
		query.setNamespace("jabber:iq:roster");
		roster.addChild(query);
		
		XmlElement item = new XmlElement("item", query, null);
		item.setAttribute("jid", contact.getFullJid());
		item.setAttribute("name", contact.getAlias());
		
		// The group child is added only when getGroup() is non-null.
		if(contact.getGroup() != null)
		{
			XmlElement group = new XmlElement("group", item, null);
			group.setText(contact.getGroup());
			item.addChild(group);
		}
		query.addChild(item);
		
		return roster;
	}
	
	public IqStanza buildRegisterRemoveIq(String host, String registrationKey)
	{
		IqStanza regSet = new IqStanza(null, null);
		XmlElement reg = new XmlElement("query", regSet, null);
		reg.setNamespace("jabber:iq:register");
		regSet.setAttribute("id", "1001");
		regSet.setAttribute("type", "set");
		regSet.setAttribute("to", host);
		
		// The remove child always comes before the optional key child.
		XmlElement remove = new XmlElement("remove", reg, null);
		reg.addChild(remove);
		
		// The key goes only when the transport gave one, as setText takes no null.
		if(registrationKey != null)
		{
			XmlElement key = new XmlElement("key", reg, null);
			key.setText(registrationKey);
			reg.addChild(key);
		}
		
		regSet.addChild(reg);
		
		return regSet;
	}
	
	/**
	 * With a null to, the presence is returned bare, with neither to nor type set.
	 */
	public PresenceStanza buildSubscribeStanza(String to)
	{
		PresenceStanza request = new PresenceStanza();
		
		if(to == null) return request;
		
		request.setAttribute("to", to);
		request.setAttribute("type", "subscribe");
		
		return request;
	}
	
	/**
	 * Same shape as buildSubscribeStanza, with type subscribed.
	 */
	public PresenceStanza buildSubscribedStanza(String to)
	{
		PresenceStanza request = new PresenceStanza();
		
		if(to == null) return request;
		
		request.setAttribute("to", to);
		request.setAttribute("type", "subscribed");
		
		return request;
	}
	
	/**
	 * Same shape as buildSubscribeStanza, with type unsubscribe.
	 */
	public PresenceStanza buildUnsubscribeStanza(String to)
	{
		PresenceStanza request = new PresenceStanza();
		
		if(to == null) return request;
		
		request.setAttribute("to", to);
		request.setAttribute("type", "unsubscribe");
		
		return request;
	}
	
	/**
	 * Same shape as buildSubscribeStanza, with type unsubscribed.
	 */
	public PresenceStanza buildUnsubscribedStanza(String to)
	{
		PresenceStanza request = new PresenceStanza();
		
		if(to == null) return request;
		
		request.setAttribute("to", to);
		request.setAttribute("type", "unsubscribed");
		
		return request;
	}
}
