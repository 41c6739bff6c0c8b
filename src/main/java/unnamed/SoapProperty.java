package unnamed;

/**
 * A leaf of a parsed SOAP reply: the text of an element without child elements.
 */
public final class SoapProperty {

	public String value;

	public SoapProperty(String value) {
		this.value = value;
	}

	public final String toString() {
		return value;
	}
}
