package xml.writer;

import xml.lib.XmlNamespace;

/**
 * The scope of one open element: its name, for the end tag, and its namespace bindings; parent is
 * the enclosing scope, null at the root.
 */
public class NamespaceNode 
{
	public XmlNamespace ns;
	public String name;
	public NamespaceNode parent;
	public NamespaceNode(NamespaceNode parent, XmlNamespace ns, String name)
	{
		this.parent = parent;
		this.ns = ns;
		this.name = name;
	}
	
}
