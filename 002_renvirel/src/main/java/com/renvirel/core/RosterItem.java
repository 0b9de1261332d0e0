package com.renvirel.core;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Class for storing info about single roster item.
 */

public class RosterItem  {
	private String jid;
	private String avatarId;		 // hash of the avatar image
	private String group;			 // optional group it is in
	private String alias;			 // shown instead of the username when set
	private String subscription;	 // subscription state, "none" by default
	private String statusText;		 // short message describing their status
	private String show;             // away, xa or dnd; "available" when unset
	private boolean active;			 // if contact is available to receive messages
	private Vector messages;		 // buffer of the last ten messages
	private int unread;		         // number of unread messages
	private boolean groupChat;       // a group chat room joined on an invitation
	private Vector resources = new Vector();			// list of resources the contact may be logged in as
	
	private XmlElement stanza;   // payload
	private Object data;
	


	public RosterItem(String userAtHost) {
		this(userAtHost,"");
	}

	/**
	 * splits an optional "/resource" off the jid and keeps it as a resource
	 * @param fullJid
	 * @param alias
	 */
	public RosterItem(String fullJid,String alias) {
		groupChat = false;
		unread = 0;
		int slash = fullJid.indexOf('/');
		if (slash==-1) {
			jid = fullJid;
		} else {
			jid = fullJid.substring(0,slash);
			resources.addElement(fullJid.substring(slash+1));
		}
		this.alias = alias;
		active = false;
		subscription = "none";
	}

	public RosterItem(String fullJid,String alias,String subscription) {
		this(fullJid,alias);
		this.subscription = subscription;
	}
	
	public RosterItem() {
		groupChat = false;
		unread = 0;
		jid = "";
		active = false;
		subscription = "none";
	}
	

	/**
	 * this is used to create a Roster item from a Presence Item. subscription
	 * is not set (presence does not typically know about "subscription)
	 * @param userAtHost
	 * @param active
	 */
	public RosterItem(String userAtHost,boolean active) {
		this(userAtHost);
		this.active=active;
	}
    
	public void addResource(String aResource) {
		if (aResource.startsWith("/")) aResource = aResource.substring(1);
		if (!resources.contains(aResource)) resources.addElement(aResource);
	}

	public void removeResource(String aResource) {
		resources.removeElement(aResource);
		if (resources.size()==0) active=false;
	}



    public boolean matches(String aJid) {
        if (isService()&&isServerJid(aJid)==false) return false;
        if (isService()==false&&isServerJid(aJid)) return false;
		// the same bare jid, with or without a resource
		return aJid.equals(jid) || aJid.startsWith(jid + "/");
    }

    public boolean isService() {
    	return jid.indexOf('@')==-1;
    }




	/**
	 * for putting extra info on this object
	 */
	public void setData(Object value) {
		this.data = value;
	}
	public void setAvatarId(String name) {
		this.avatarId = name;
	}
	public void setGroupChat(boolean value) {
		this.groupChat = value;
	}
	public void setGroup(String value) {
		this.group = new String(value);
	}
    public void setAlias(String name) {
        if (name!=null) this.alias = new String(name);
    }
	/**
	 * Updates every given resource; with no resources given, only sets the active flag
	 * @param active
	 * @param someResources
	 */
	public void updateResources(boolean active,Vector someResources) {
		Enumeration e = someResources.elements();
		while(e.hasMoreElements()) {
			String resource = e.nextElement().toString();
			updateResource(active,resource);
		}
        // without resources, the flag is set directly
        if (someResources.size()==0) this.active=active;
	}
	public void updateResource(boolean active,String resource) {
		if (!active) {
			removeResource(resource);
		}else {
            // we could be available
            addResource(resource);
			this.active=active;			
		}
	}

	public void setShow(String value) {
		show = value;		
	}
	public void setStatusText(String value) {
		this.statusText = value;		
	}
    public void setSubscription(String value) {
        this.subscription = new String(value);
    }
    public void addMessage(final String aMessage,final String fromJid,final boolean outgoing) {
		if (messages==null) messages = new Vector();
		while (messages.size()>9) {
			messages.removeElementAt(0);
		}
        messages.addElement(new ChatMessage(aMessage, fromJid, outgoing));
		unread++;
    }


	public Object getData() {
		return data;
	}
	public String getAvatarId() {
		return avatarId;
	}
	public String getGroup() {
		return group;
	}
	public String getDomain() {
        int at = jid.indexOf('@')+1;
        return jid.substring(at);
	}
	public String getJid() {
		return jid;
	}
	public void setStanza(XmlElement value) {
		this.stanza = value;
	}
	public XmlElement getStanza() {
		return stanza;
	}
	public Vector getMessages() {
	    if (messages==null) messages = new Vector();
		unread = 0;
		return messages;
	}
    /**
     * returns either the "alias" or the "username" if not defined
     */
    public String getAlias() {
        if (alias==null || alias.equals("")) {
            return getUsername();
        }
        return alias; 
    }
	public static String getResource(String jid){
		int slash = jid.indexOf('/');
		if (slash==-1) return null;
			else return jid.substring(slash+1);
	}
    
    public Vector getResources() {
        return resources;
    }
	public String getShow() {
		if (show==null || show.length()<1) show = "available";
		return show;		
	}
	public String getStatusText() {
		return statusText;
	}
	/**
	 * "none" unless set otherwise
	 */
	public String getSubscription() {
        return subscription;
    }
	public int getServiceType() {
		String domain = getDomain();
		int serviceType = 0; // ie, XMPP/Jabber
		if (domain.indexOf("icq.")!=-1) serviceType = 1;
		else if (domain.indexOf("yahoo.")!=-1) serviceType = 2;
		else if (domain.indexOf("msn.")!=-1) serviceType = 3;
		else if (domain.indexOf("aim.")!=-1) serviceType = 4;
		return serviceType;
	}
	public int getUnread() {
        return unread;
    }
    /**
     * the string before the "@" 
     */
    public String getUsername() {
    	int at = jid.indexOf('@');
    	if (at==-1) return null;
    		else return jid.substring(0,at);
    }
    public String getFullJid() {
    	return jid;
    }
	public boolean isGroupChat() {		
		return groupChat;
	}
	public static boolean isServerJid(String fromJid) {
		return fromJid.indexOf('@')==-1;
	}
	/**
	 * has one or more resources
	 */
	public boolean getActive() {		
		return active;
	}


	/**
	 * One line of the chat history; outgoing is true for our own copy.
	 */
	public static class ChatMessage {
		public boolean read = false;
		public boolean outgoing;
		public String text;
		public String from;

		public ChatMessage(String text, String from, boolean outgoing) {
			this.text = text;
			this.from = from;
			this.outgoing = outgoing;
		}
	}
}
