/*
 * An element node of a small XML tree built on XmlNodeBase, which handles the children. parse
 * reads the namespace declarations and attributes of the element the parser is on, lets the base
 * class read the children, and consumes the end tag. write emits the same parts in the order
 * XmlSerializer needs. Attributes are kept as {namespace, name, value} arrays and namespace
 * declarations as {prefix, uri} arrays.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class XmlNode extends XmlNodeBase {

	public String namespace, name;

	public Vector attributes;

	/**
	 * When delegate is set, setAttribute writes to it instead of this node's own attribute list.
	 */
	public XmlNodeBase delegate;

	public Vector namespaces;

	public final XmlNode setAttribute(String name, String value) {
		return delegate == null ? super.setAttribute(name, value) : delegate.setAttribute(name, value);
	}

	private int attributeCount() {
		return attributes == null ? 0 : attributes.size();
	}

	private String attributeNamespace(int pos) {
		return ((String[]) attributes.elementAt(pos))[0];
	}

	private String attributeName(int pos) {
		return ((String[]) attributes.elementAt(pos))[1];
	}

	private String attributeValue(int pos) {
		return ((String[]) attributes.elementAt(pos))[2];
	}

	private String namespacePrefix(int pos) {
		return ((String[]) namespaces.elementAt(pos))[0];
	}

	private String namespaceUri(int pos) {
		return ((String[]) namespaces.elementAt(pos))[1];
	}

	public final void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
		// read prefixes
		for (int start = parser.getNamespaceCount(parser.getDepth() - 1); start < parser.getNamespaceCount(parser.getDepth()); start++) {
			addNamespace(parser.getNamespacePrefix(start), parser.getNamespaceUri(start));
		}
		// read attributes
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			putAttribute(parser.getAttributeNamespace(i), parser.getAttributeName(i), parser.getAttributeValue(i));
		}
		// read child nodes
		if (parser.isEmptyElementTag()) {
			parser.nextToken();
		} else {
			parser.nextToken();
			super.parse(parser);
			// add an empty whitespace child if nothing was read
			if (getChildCount() == 0) {
				addChild(IGNORABLE_WHITESPACE, "");
			}
		}
		// parse never reads namespace or name, so the caller must set both to match the element
		// before calling parse, or this require check throws.
		parser.require(XmlPullParser.END_TAG, namespace, name);
		// Moves past the end tag and leaves the parser on whatever follows, for the caller.
		parser.nextToken();
	}

	private void putAttribute(String namespace, String name, String value) {
		if (attributes == null) {
			attributes = new Vector();
		}
		// Storing "" instead of null lets the equals checks below also match attributes that have
		// no namespace.
		if (namespace == null) {
			namespace = "";
		}
		for (int i = attributes.size() - 1; i >= 0; i--) {
			String[] attribute = ((String[]) attributes.elementAt(i));
			if (attribute[0].equals(namespace) && attribute[1].equals(name)) {
				// A null value removes a matching attribute. A repeated name replaces the value
				// instead of adding a second entry.
				if (value == null) {
					attributes.removeElementAt(i);
				} else {
					attribute[2] = value;
				}
				return;
			}
		}
		attributes.addElement(new String[] { namespace, name, value });
	}

	private void addNamespace(String prefix, String uri) {
		if (namespaces == null) {
			namespaces = new Vector();
		}
		namespaces.addElement(new String[] { prefix, uri });
	}

	public final void write(XmlSerializer w) throws IOException {
		// declare namespace prefixes first
		if (namespaces != null) {
			for (int i = 0; i < namespaces.size(); i++) {
				// Prefixes must be set before startTag, because XmlSerializer binds them to the
				// next element it starts.
				w.setPrefix(namespacePrefix(i), namespaceUri(i));
			}
		}

		w.startTag(namespace, name);

		// Attributes have to follow startTag directly, before any child content is written.
		for (int i = 0, count = attributeCount(); i < count; i++) {
			w.attribute(attributeNamespace(i), attributeName(i), attributeValue(i));
		}

		writeChildren(w);

		w.endTag(namespace, name);
	}

}
