/*
 * Checks the XML in both directions. TextXmlWriter must write the stream header with its namespace
 * declarations ahead of its attributes, and must escape stanza text. XmlPullReader must report
 * each element's namespace apart from its xmlns attributes, and must give END_DOCUMENT when the
 * input stops inside open elements.
 */
package xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.io.StringWriter;

import org.junit.Test;

import com.renvirel.core.StanzaBuilder;
import com.renvirel.core.stanza.MessageStanza;

import xml.lib.XmlAttribute;
import xml.lib.XmlNamespace;
import xml.lib.parser.XmlPullEvent;
import xml.lib.parser.XmlPullReader;
import xml.writer.TextXmlWriter;

/**
 * The XML both ways of the stream: the header and stanzas as XmppConnection writes them, and the
 * events StreamReader builds stanzas from.
 */
public class XmlStreamTest {

	@Test
	public void headerAndStanzasAreWrittenWithTheirNamespaces() throws Exception {
		StringWriter out = new StringWriter();
		TextXmlWriter writer = new TextXmlWriter(out);
		// as XmppConnection opens the stream
		XmlNamespace nses = new XmlNamespace(new XmlNamespace(null, "stream", "http://etherx.jabber.org/streams"), "", "jabber:client");
		writer.startElementInNamespace(nses, "http://etherx.jabber.org/streams", "stream");
		writer.writeAttribute("to", "im.example");
		writer.flush();
		// The default namespace is declared before the stream prefix, so the binding chain is
		// written from its newest entry back to its parent.
		assertEquals("<stream:stream xmlns=\"jabber:client\" xmlns:stream=\"http://etherx.jabber.org/streams\" to=\"im.example\">",
				out.toString());

		// Only the buffer is cleared: the stream element stays open in the writer, and endElement
		// later closes it.
		out.getBuffer().setLength(0);
		new StanzaBuilder().buildRosterGetIq().writeTo(writer);
		// The body holds <, & and a double quote. The expected text escapes the first two and
		// leaves the quote as it is.
		new MessageStanza("bob@im.example", "1 < 2 & \"so\"").writeTo(writer);
		writer.endElement();
		writer.flush();
		String written = out.toString();
		// The roster query has no children and is written self-closed.
		assertEquals(true, written.startsWith("<iq ") && written.indexOf("<query xmlns=\"jabber:iq:roster\"/></iq><message ") != -1);
		assertEquals(true, written.endsWith("<body>1 &lt; 2 &amp; \"so\"</body></message></stream:stream>"));
	}

	@Test
	public void readerGivesNamespacesApartFromAttributesAndEndsOnEof() throws Exception {
		// The input closes the body but not the message or the stream.
		XmlPullReader reader = new XmlPullReader(new StringReader("<stream:stream xmlns='jabber:client' "
				+ "xmlns:stream='http://etherx.jabber.org/streams' id='s1'> <message from='bob@im.example'>"
				+ "<x xmlns='jabber:x:conference' jid='room@conference.im.example'/><body>a &amp; b</body>"));
		XmlPullEvent header = reader.read();
		assertEquals(XmlPullEvent.START_TAG, header.getType());
		assertEquals("stream", header.getName());
		assertEquals("http://etherx.jabber.org/streams", header.getNamespace());
		// The two xmlns declarations are not counted as attributes, so only id remains.
		assertEquals(1, header.getAttributes().size());
		assertEquals("id", ((XmlAttribute) header.getAttributes().elementAt(0)).getName());
		// The single space between the header and the message arrives as its own event.
		assertEquals(XmlPullEvent.WHITESPACE, reader.read().getType());
		XmlPullEvent message = reader.read();
		// The message declares no namespace and inherits jabber:client from the stream element.
		assertEquals("jabber:client", message.getNamespace());
		XmlPullEvent x = reader.read();
		assertEquals("jabber:x:conference", x.getNamespace());
		assertEquals("room@conference.im.example", ((XmlAttribute) x.getAttributes().elementAt(0)).getValue());
		// The self-closed x gives an END_TAG right after its START_TAG.
		assertEquals(XmlPullEvent.END_TAG, reader.read().getType());
		// The body start tag has no attributes and gives null rather than an empty vector.
		assertNull(reader.read().getAttributes());
		assertEquals("a & b", reader.read().getText());
		assertEquals(XmlPullEvent.END_TAG, reader.read().getType());
		// the input ends inside the stream: the end of the document
		assertEquals(XmlPullEvent.END_DOCUMENT, reader.read().getType());
	}
}
