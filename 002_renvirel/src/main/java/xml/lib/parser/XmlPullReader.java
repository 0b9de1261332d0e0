/*
 * Wraps kXML's pull parser with namespace processing on and turns each token into an XmlPullEvent:
 * read advances one token; start tags carry local name, namespace URI and attributes, end tags
 * carry name and URI, and text carries its characters. Parser errors become XmlParseException with
 * line and column.
 */
package xml.lib.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.Vector;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import xml.lib.XmlAttribute;
import xml.writer.XmlParseException;

/**
 * Pull reader over a character stream; the tokenizing is done by kXML 2. The input ending, inside
 * an element or not, is reported as the end of the document.
 */
public class XmlPullReader {

	private KXmlParser parser = new KXmlParser();

	public XmlPullReader(Reader reader) throws IOException {
		try {
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			throw new XmlParseException(e.getMessage(), e, e.getLineNumber(), e.getColumnNumber());
		}
	}

	public XmlPullEvent read() throws IOException {
		int type;
		boolean whitespace;
		try {
			type = parser.next();
			// isWhitespace is asked inside the try because it too can throw
			// XmlPullParserException; it is asked only for TEXT tokens.
			whitespace = type == XmlPullParser.TEXT && parser.isWhitespace();
		} catch (XmlPullParserException e) {
			// An error whose message contains EOF, such as input ending inside an element, is
			// returned as END_DOCUMENT instead of thrown.
			if (e.getMessage() != null && e.getMessage().indexOf("EOF") != -1) {
				return new XmlPullEvent(XmlPullEvent.END_DOCUMENT, null, null, null, null);
			}
			throw new XmlParseException(e.getMessage(), e, e.getLineNumber(), e.getColumnNumber());
		}
		switch (type) {
		case XmlPullParser.START_TAG:
			// Left null for a tag without attributes, so callers get null and not an empty Vector.
			Vector attributes = null;
			for (int i = 0; i < parser.getAttributeCount(); i++) {
				if (attributes == null) {
					attributes = new Vector();
				}
				attributes.addElement(new XmlAttribute(parser.getAttributeName(i), parser.getAttributeValue(i)));
			}
			return new XmlPullEvent(XmlPullEvent.START_TAG, parser.getName(), parser.getNamespace(), null, attributes);
		case XmlPullParser.END_TAG:
			return new XmlPullEvent(XmlPullEvent.END_TAG, parser.getName(), parser.getNamespace(), null, null);
		case XmlPullParser.TEXT:
			// Whitespace-only text gets the WHITESPACE code so consumers can skip it.
			return new XmlPullEvent(whitespace ? XmlPullEvent.WHITESPACE : XmlPullEvent.TEXT, null, null,
					parser.getText(), null);
		// END_DOCUMENT, and any other token type next returns, ends the event stream.
		default:
			return new XmlPullEvent(XmlPullEvent.END_DOCUMENT, null, null, null, null);
		}
	}
}
