package unnamed;

/**
 * Describes one property of a SoapObject: its element name and namespace and the class of its
 * value.
 */
public final class PropertyInfo {

	/** The type of a property without a value. */
	public static final Class defaultType = new Object().getClass();

	public static final Class TYPE_INT = new Integer(0).getClass();
	public static final Class TYPE_LONG = new Long(0).getClass();
	public static final Class TYPE_STRING = "".getClass();
	public static final Class TYPE_BOOLEAN = new Boolean(true).getClass();

	public String name;
	public String namespace;
	public Class type;
	public int flags;
	public boolean multiRef;
}
