package xml.writer;

import xml.lib.XmlNamespace;

/**
 * One scope in a chain; parent is the enclosing scope, null at the root.
 */
public class NamespaceNode 
{
	public XmlNamespace ns;
	public String prefix;
	public NamespaceNode parent;
	public NamespaceNode(NamespaceNode parent, XmlNamespace ns, String prefix)
	{
		this.parent = parent;
		this.ns = ns;
		this.prefix = prefix;
	}
	
}
