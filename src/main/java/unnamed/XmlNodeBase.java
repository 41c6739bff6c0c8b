package unnamed;

import java.util.Vector;

import org.kxml2.kdom.Node;

/**
 * A kXML node that can carry attributes without a namespace.
 */
public class XmlNodeBase extends Node {

	/**
	 * Sets the attribute on this node (a null value removes it) and returns the node.
	 */
	public XmlNode setAttribute(String name, String value) {
		XmlNode node = (XmlNode) this;
		if (node.attributes == null) {
			node.attributes = new Vector();
		}
		for (int i = node.attributes.size() - 1; i >= 0; i--) {
			String[] attribute = (String[]) node.attributes.elementAt(i);
			if (attribute[0].length() == 0 && attribute[1].equals(name)) {
				if (value == null) {
					node.attributes.removeElementAt(i);
				} else {
					attribute[2] = value;
				}
				return node;
			}
		}
		if (value != null) {
			node.attributes.addElement(new String[] { "", name, value });
		}
		return node;
	}
}
