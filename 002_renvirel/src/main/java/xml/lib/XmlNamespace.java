package xml.lib;

/**
 * One prefix/URI binding, chained to the bindings made before it. The newest binding of a prefix
 * hides the older ones.
 */
public class XmlNamespace {

	/** The root binding: the empty prefix bound to no namespace. */
	public static final XmlNamespace EMPTY = new XmlNamespace(null, "", "");

	private XmlNamespace previous;
	private String prefix;
	private String uri;

	public XmlNamespace(XmlNamespace previous, String prefix, String uri) {
		this.previous = previous;
		this.prefix = prefix;
		this.uri = uri;
	}

	/**
	 * The prefix bound to uri and not hidden by a newer binding, or null.
	 */
	public String prefixFor(String uri) {
		for (XmlNamespace cur = this; cur != null; cur = cur.previous) {
			if (cur.uri.equals(uri) && uri.equals(uriFor(cur.prefix))) {
				return cur.prefix;
			}
		}
		return null;
	}

	/**
	 * The URI bound to prefix, or null.
	 */
	public String uriFor(String prefix) {
		for (XmlNamespace cur = this; cur != null; cur = cur.previous) {
			if (cur.prefix.equals(prefix)) {
				return cur.uri;
			}
		}
		return null;
	}

	public String getPrefix() {
		return prefix;
	}

	public String getUri() {
		return uri;
	}

	public XmlNamespace getPrevious() {
		return previous;
	}
}
