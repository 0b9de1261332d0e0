/*
 * A Writer base that tracks namespace scope and turns namespace-qualified element starts into
 * prefixed names plus the xmlns attributes they need. Subclasses supply the start tag, the
 * attributes and the end tag.
 */
package xml.writer;

import xml.lib.XmlNamespace;

import java.io.IOException;
import java.io.Writer;


public abstract class XmlWriter extends Writer {
    /**
     * Root scope with the empty namespace and a null name; namespaces.ns is read as the current
     * scope.
     */
    protected NamespaceNode namespaces = new NamespaceNode(null,XmlNamespace.EMPTY, null);



    public abstract void writeAttribute( String name, String value)
	throws IOException;

    public abstract void endElement()
	    throws IOException;

    protected abstract void emitStartTag(XmlNamespace xmlns, String name)
    throws IOException;
    
    public void startElement(String name)
            throws IOException
    {
    	
    	startElementInNamespace(null, "", name);
    }

    public void startPrefixedElement( String namespace, String name )
	    throws IOException
    {
    	
    	startElementInNamespace( null, namespace, name );
    }

    /**
     * A null ns means the current scope. A URI that has no prefix in that scope is bound as a new
     * default namespace layered on top of it.
     */
    public void startElementInNamespace(XmlNamespace ns, String namespace, String name)
    throws IOException
    {
        
		if (ns == null) {
			ns = namespaces.ns;
		}
		if (namespace == null) {
			namespace = "";
		}

		String prefix = ns.prefixFor(namespace);
		if (prefix == null) {
			ns=new XmlNamespace( ns, "", namespace);
			prefix = "";
		}

		String expandedName = (prefix.length() == 0) ? name : prefix + ':' + name;
		XmlNamespace oldns=namespaces.ns;
		emitStartTag(ns,expandedName);
		// declare the namespaces added since the current scope
		if(ns != oldns)
		{
			// Walks the bindings added on top of the old scope, writing an xmlns attribute for
			// each one still visible under its prefix and not already bound the same way in the
			// old scope. These attributes follow emitStartTag.
			XmlNamespace cur=ns;
			do {
				String prfx=cur.getPrefix();
				String uri=cur.getUri();
				if(uri.length()>0 && ns.uriFor(prfx).equals(uri)
				&&  !uri.equals(oldns.uriFor(prfx)))
				{
					writeAttribute(
						(prfx.equals(""))? "xmlns" : "xmlns:"+prfx,
						uri
					);
				}
				cur=cur.getPrevious();
			}while(cur != null && cur != oldns);
		}
	}
    
}
