package xml.writer;

import xml.lib.XmlNamespace;

import java.io.IOException;
import java.io.Writer;

/**
 * XmlWriter over a character stream. A start tag stays open for its attributes until content,
 * another tag or a flush closes it.
 */
public class TextXmlWriter extends XmlWriter {

	private Writer out;
	private boolean pendingStartTag = false;

	public TextXmlWriter(Writer out) {
		this.out = out;
	}

	protected void emitStartTag(XmlNamespace xmlns, String name) throws IOException {
		closeStartTag();
		out.write('<');
		out.write(name);
		pendingStartTag = true;
		// the scope of the new element keeps its name for the end tag
		namespaces = new NamespaceNode(namespaces, xmlns, name);
	}

	public void writeAttribute(String name, String value) throws IOException {
		out.write(' ');
		out.write(name);
		out.write("=\"");
		writeEscaped(value, true);
		out.write('"');
	}

	public void endElement() throws IOException {
		if (pendingStartTag) {
			out.write("/>");
			pendingStartTag = false;
		} else {
			out.write("</");
			out.write(namespaces.name);
			out.write('>');
		}
		namespaces = namespaces.parent;
	}

	public void write(char[] text, int off, int len) throws IOException {
		closeStartTag();
		writeEscaped(new String(text, off, len), false);
	}

	public void flush() throws IOException {
		closeStartTag();
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}

	private void closeStartTag() throws IOException {
		if (pendingStartTag) {
			out.write('>');
			pendingStartTag = false;
		}
	}

	private void writeEscaped(String s, boolean quoted) throws IOException {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '&') {
				out.write("&amp;");
			} else if (c == '<') {
				out.write("&lt;");
			} else if (c == '>') {
				out.write("&gt;");
			} else if (c == '"' && quoted) {
				out.write("&quot;");
			} else {
				out.write(c);
			}
		}
	}
}
