/*
 * A mutable XML tree node holding a name, an attribute table, a namespace, text and ordered
 * children, used both for stanzas parsed by StreamReader and for ones built by StanzaBuilder. The
 * parent link is set only by the constructor and children only by addChild, so callers do both to
 * link a node into a tree. The attribute table and the child vector stay null until first needed.
 * toString renders the tree as text, while writeTo streams it through an XmlWriter, which handles
 * the namespace declarations.
 */
package com.renvirel.core;

import xml.writer.XmlWriter;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

@SuppressWarnings("unchecked")
public class XmlElement
{
	/**
	 * Holds the table passed to the constructor itself, so a table shared with the caller is
	 * shared here too.
	 */
	protected Hashtable attributes;
	protected Vector children;

	protected String namespace = null;
	protected XmlElement parent;
	private String name;
	protected StringBuffer text = null;

	public XmlElement(String tag, XmlElement parent, Hashtable attr)
	{
		this.parent = parent;
		attributes = attr;
		name = tag;
	}

	public XmlElement(String tag, XmlElement parent, String text, Hashtable attr)
	{
		this(tag, parent, attr);
		setText(text);
	}

	/**
	 * Named unknown until setName is called.
	 */
	public XmlElement(XmlElement parent, Hashtable attr)
	{
		this("unknown", parent, attr);
	}

	public XmlElement()
	{
		this("unknown", null, null);
	}

	public void addChild(XmlElement elem)
	{
		if(children == null)
			children = new Vector();
		
		children.addElement(elem);
	}
	
	public void appendText(String str)
	{
		if(text == null)
			text = new StringBuffer();
		
		text.append(str);
	}
	
	public String getAttribute(String key)
	{
		if(attributes == null) return null;
		Object val = attributes.get(key);
		
		if(val == null) return null;
		else return (String)val;
	}

	/**
	 * Returns the first child with that name, in the order the children were added.
	 */
	public XmlElement getChild(String name)
	{
		if(children == null) return null;
		
		XmlElement curElement = null;
		for(int i = 0; i < children.size(); i++)
		{
			curElement = (XmlElement)children.elementAt(i);
			if(curElement.getName().equals(name))
				return curElement;
		}
		
		return null;
	}
	
	public Vector getChildren()
	{
		return children;
	}
	
	/**
	 * ns must be non-null; children with no namespace never match.
	 */
	public XmlElement getChildByNamespace(String ns)
	{
		if(children == null) return null;
		
		XmlElement curElement = null;
		for(int i = 0; i < children.size(); i++)
		{
			curElement = (XmlElement)children.elementAt(i);
			if(ns.equals(curElement.getNamespace()))
				return curElement;
		}
		
		return null;
	}
	
	public XmlElement getParent()
	{
		return parent;
	}
	
	public String getClosingTag()
	{
		StringBuffer closer = new StringBuffer("</");
		closer.append(getName());
		closer.append('>');
		
		return closer.toString();
	}
	
	public String getName()
	{
		return name;
	}
	
	/**
	 * Attribute order follows Hashtable enumeration. A namespace adds a trailing xmlns, so name
	 * query with namespace jabber:iq:roster gives <query xmlns="jabber:iq:roster" >.
	 */
	public String getOpeningTag()
	{
		StringBuffer opener = new StringBuffer("<");
		opener.append(getName());
		String atName, atValue;
		
		if(attributes != null)
		{
			Enumeration keys = attributes.keys();
			while(keys.hasMoreElements())
			{
				atName = (String)keys.nextElement();
				atValue = (String)attributes.get(atName);
				opener.append(' ');
				opener.append(atName);
				opener.append("=\"");
				opener.append(atValue);
				opener.append('"');
			}
		}
		
		if(namespace != null && namespace.equals("") != true)
		{
			opener.append(" xmlns=\"");
			opener.append(namespace);
			opener.append("\" ");
		}
		
		opener.append('>');
		return opener.toString();
	}
	
	public String getText()
	{
		if(text != null)
			return text.toString();
		else
			return "";
	}
	
	/**
	 * Gives "" both when the child is missing and when it has no text.
	 */
	public String getChildText(String name)
	{
		XmlElement target = getChild(name);
		
		if(target == null) return "";
		
		return target.getText();
	}
	
	public String getNamespace()
	{
		return namespace;
	}
	
	public void setAttribute(String key, String value)
	{
		if(key == null || value == null) return;
		
		if(attributes == null)
			attributes = new Hashtable();
		
		attributes.put(key, value);
	}
	
	/**
	 * Replaces any text already appended.
	 */
	public void setText(String value)
	{
		text = new StringBuffer(value);
	}
	
	public void setName(String value)
	{
		name = value;
	}
	
	public void setNamespace(String value)
	{
		namespace = value;
	}
	
	/**
	 * Text comes right after the opening tag, then each child on its own line. A message with a
	 * body child holding hi gives <message>, a newline, <body>hi</body>, a newline, </message>.
	 */
	public String toString()
	{
		XmlElement child;
		String thisOpeningTag = getOpeningTag();
		StringBuffer xml = new StringBuffer(thisOpeningTag);
		
		if(text != null)
		{
			xml.append(text);
		}
		
		if(children != null)
		{
			xml.append("\n");
			Enumeration childEnum = children.elements();
			while(childEnum.hasMoreElements())
			{
				child = (XmlElement)childEnum.nextElement();
				xml.append(child.toString() + "\n");
			}
		}
		
		xml.append(getClosingTag());
		return xml.toString();
	}
	

	/**
	 * Children are written before the element's own text, the reverse of toString. A namespace
	 * goes through startPrefixedElement, which declares it only when the current scope lacks it.
	 */
	public synchronized void writeTo(XmlWriter out) throws IOException
	{
		
	        
	        if(namespace != null && namespace.length() > 0)
	        {
	            out.startPrefixedElement(namespace, getName());
	        }
	        else
	        {
	            out.startElement(getName());
	        }
	        
	        if(attributes != null)
	        {
	        	// Keys and values are walked side by side and paired by position.
	        	Enumeration keys = attributes.keys();
	        	Enumeration values = attributes.elements();
	        	String a;
	        	String v;
	        	while(keys.hasMoreElements()) {
	        		a = (String)keys.nextElement();
	        		v = (String)values.nextElement();
	            out.writeAttribute(a,v);
	        		
	        	}
	        }
	        
	        if(children != null)
			{
				Enumeration childEnum = children.elements();
				while(childEnum.hasMoreElements())
				{
					XmlElement tag = (XmlElement)childEnum.nextElement();
					tag.writeTo(out);
				}
			}
	        if(getText().length() > 0)
	        	out.write(getText().toCharArray(),0,getText().length());
	            
	        out.endElement();
	        
	}
}
