/*
 * Reads the /texts.xml resource once, as UTF-8, into a tree of XmlElement nodes and hands out its
 * root; getInstance creates the one instance lazily under the class lock. The constructor walks
 * pull events: a start tag becomes a child of the current element and then the current one, an end
 * tag steps back to the parent, and text is appended to the current element.
 */
package app;

import com.renvirel.core.XmlElement;

import java.io.InputStreamReader;

import xml.lib.parser.XmlPullEvent;
import xml.lib.parser.XmlPullReader;

/**
 * Holds the texts document shipped in the jar (/texts.xml), read once.
 */
public class AppContext {

	private static AppContext instance;
	private XmlElement bundle;

	public static synchronized AppContext getInstance() {
		if (instance == null) {
			instance = new AppContext();
		}
		return instance;
	}

	private AppContext() {
		try {
			XmlPullReader reader = new XmlPullReader(new InputStreamReader(
					AppContext.class.getResourceAsStream("/texts.xml"), "UTF-8"));
			XmlElement current = null;
			for (XmlPullEvent e = reader.read(); e.getType() != XmlPullEvent.END_DOCUMENT; e = reader.read()) {
				// Whitespace-only text arrives as WHITESPACE and matches no branch, so it is
				// dropped.
				if (e.getType() == XmlPullEvent.START_TAG) {
					XmlElement child = new XmlElement(e.getName(), current, null);
					if (current == null) {
						bundle = child;
					} else {
						current.addChild(child);
					}
					current = child;
				} else if (e.getType() == XmlPullEvent.END_TAG) {
					current = current.getParent();
				} else if (e.getType() == XmlPullEvent.TEXT) {
					current.appendText(e.getText());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The root element of the texts document.
	 */
	public XmlElement getBundle() {
		return bundle;
	}
}
