package xml.lib.parser;

import java.util.Vector;

/**
 * One parse event; the type codes are the ones StreamReader reads.
 */
public class XmlPullEvent {

	public static final int END_DOCUMENT = 8;
	public static final int END_TAG = 16;
	public static final int START_TAG = 64;
	public static final int TEXT = 128;
	public static final int WHITESPACE = 256;

	private int type;
	private String name;
	private String namespace;
	private String text;
	private Vector attributes;

	public XmlPullEvent(int type, String name, String namespace, String text, Vector attributes) {
		this.type = type;
		this.name = name;
		this.namespace = namespace;
		this.text = text;
		this.attributes = attributes;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getText() {
		return text;
	}

	/**
	 * A Vector of XmlAttribute, or null when the tag has none; xmlns declarations are not listed.
	 */
	public Vector getAttributes() {
		return attributes;
	}
}
