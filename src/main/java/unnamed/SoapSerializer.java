package unnamed;

import java.io.IOException;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

/**
 * An envelope that writes SoapObject bodies, each value through the codec mapped to its class.
 */
public class SoapSerializer extends SoapEnvelope {

	/** The XML Schema namespace, where the simple types are mapped. */
	public String namespace = XSD;

	// per mapping: namespace, type name, class and codec at the same index
	private Vector mappedNamespaces = new Vector();
	private Vector mappedNames = new Vector();
	private Vector mappedClasses = new Vector();
	private Vector codecs = new Vector();

	public SoapSerializer() {
		new TypedValueCodec().register(this);
	}

	/**
	 * Maps a class to a schema type and the codec that writes it; a later mapping of the same class
	 * replaces the earlier one.
	 */
	public final void addMapping(String namespace, String name, Class type, ValueCodec codec) {
		int i = mappedClasses.indexOf(type);
		if (i >= 0) {
			mappedNamespaces.setElementAt(namespace, i);
			mappedNames.setElementAt(name, i);
			codecs.setElementAt(codec, i);
		} else {
			mappedNamespaces.addElement(namespace);
			mappedNames.addElement(name);
			mappedClasses.addElement(type);
			codecs.addElement(codec);
		}
	}

	/**
	 * The first property of the reply body (for a call with one return value, the value), or null.
	 */
	public final Object getResponse() {
		if (body instanceof SoapObject && ((SoapObject) body).getPropertyCount() > 0) {
			return ((SoapObject) body).getValue(0);
		}
		return null;
	}

	protected void writeBody(XmlSerializer writer) throws IOException {
		if (body instanceof SoapObject) {
			SoapObject object = (SoapObject) body;
			writer.startTag(object.namespace, object.name);
			writeObject(writer, object);
			writer.endTag(object.namespace, object.name);
		}
	}

	/**
	 * Writes each property of the object as a child element of the element being written.
	 */
	public final void writeObject(XmlSerializer writer, SoapObject object) throws IOException {
		PropertyInfo info = new PropertyInfo();
		for (int i = 0; i < object.getPropertyCount(); i++) {
			object.getPropertyInfo(i, info);
			Object value = object.getValue(i);
			if (value instanceof Vector) {
				// one element of the property's name per item
				Vector items = (Vector) value;
				for (int j = 0; j < items.size(); j++) {
					writeProperty(writer, info.namespace, info.name, items.elementAt(j));
				}
			} else {
				writeProperty(writer, info.namespace, info.name, value);
			}
		}
	}

	private void writeProperty(XmlSerializer writer, String namespace, String name, Object value)
			throws IOException {
		int mapping = value == null ? -1 : mappedClasses.indexOf(value.getClass());
		// The type prefix must be declared before the element starts (the envelope declares them).
		String typePrefix = mapping < 0 ? null
				: writer.getPrefix((String) mappedNamespaces.elementAt(mapping), false);
		writer.startTag(namespace, name);
		if (value == null) {
			writer.attribute(XSI, "nil", "true");
		} else if (mapping >= 0) {
			if (typePrefix != null) {
				writer.attribute(XSI, "type", (typePrefix.length() == 0 ? "" : typePrefix + ":")
						+ mappedNames.elementAt(mapping));
			}
			((ValueCodec) codecs.elementAt(mapping)).writeValue(writer, value);
		} else if (value instanceof SoapObject) {
			writeObject(writer, (SoapObject) value);
		} else {
			writer.text(value.toString());
		}
		writer.endTag(namespace, name);
	}
}
