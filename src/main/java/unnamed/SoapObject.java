package unnamed;

import java.util.Vector;

/**
 * This class defines the SoapObject type, representing a generic SOAP object.
 **/
public class SoapObject {

	/**
	 * The name of this object (class name)
	 **/
	public String name;

	/**
	 * The namespace of this object
	 **/
	public String namespace;

	/**
	 * Property information objects describing elements
	 */
	public Vector propertyInfos = new Vector();

	/**
	 * All instance data of this object
	 */
	public Vector values = new Vector();

	/**
	 * Constructor taking the qualified name of this type.
	 **/
	public SoapObject(String namespace, String name) {
		this.name = name;
		this.namespace = namespace;
	}

	public final Object getProperty(String name) {
		for (int i = 0; i < values.size(); i++) {
			if (name.equals(((PropertyInfo) propertyInfos.elementAt(i)).name)) {
				return values.elementAt(i);
			}
		}
		throw new RuntimeException("illegal property: " + name);
	}

	public final int getPropertyCount() {
		return values.size();
	}

	public final void getPropertyInfo(int index, PropertyInfo info) {
		PropertyInfo sourceInfo = (PropertyInfo) propertyInfos.elementAt(index);

		info.name = sourceInfo.name;
		info.namespace = sourceInfo.namespace;
		info.flags = sourceInfo.flags;
		info.type = sourceInfo.type;
		info.multiRef = sourceInfo.multiRef;
	}

	/**
	 * Check this object for equality with the given object. Two objects are equal if the object is a SoapObject with the same property count
	 * and the same values for the same property names.
	 * @param obj the SoapObject to compare
	 * @return true if this object is equal to the given argument, false otherwise
	 */
	public final boolean equals(Object obj) {

		if (!(obj instanceof SoapObject)) {
			return false;
		}

		SoapObject other = (SoapObject) obj;

		int count = values.size();

		if (count != other.values.size()) {
			return false;
		}

		try {
			for (int i = 0; i < count; i++) {
				if (!values.elementAt(i).equals(other.getProperty(((PropertyInfo) propertyInfos.elementAt(i)).name))) {
					return false;
				}
			}
		}
		catch (Exception e) {
			return false;
		}

		return true;
	}

	public final Object getValue(int index) {
		return values.elementAt(index);
	}

	public final String toString() {
		StringBuffer buf = new StringBuffer(name + "{");

		for (int i = 0; i < getPropertyCount(); i++) {
			buf.append(((PropertyInfo) propertyInfos.elementAt(i)).name + "=" + getValue(i) + "; ");
		}

		buf.append("}");

		return buf.toString();
	}

	public final SoapObject clone()

	{
		SoapObject clone = new SoapObject(namespace, name);

		for (int i = 0; i < values.size(); i++) {
			Object value = values.elementAt(i);
			PropertyInfo pi = (PropertyInfo) propertyInfos.elementAt(i);

			clone.addProperty(pi, value);
		}

		return clone;
	}

	public final void setProperty(int index, Object value) {
		values.setElementAt(value, index);
	}

	public final SoapObject addProperty(String name, Object value) {
		PropertyInfo info = new PropertyInfo();
		info.name = name;
		info.type = value == null ? PropertyInfo.defaultType : value.getClass();

		return addProperty(info, value);
	}

	public final SoapObject addProperty(String namespace, String name, Object value) {
		PropertyInfo info = new PropertyInfo();
		info.name = name;
		info.namespace = namespace;
		info.type = value == null ? PropertyInfo.defaultType : value.getClass();

		return addProperty(info, value);
	}

	public final SoapObject addProperty(PropertyInfo propertyInfo, Object value) {
		propertyInfos.addElement(propertyInfo);
		values.addElement(value);
		return this;
	}

}
