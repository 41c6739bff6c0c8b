package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

/**
 * A SoapSerializer that declares extra namespace prefixes on the Envelope element.
 */
public final class NamespacedEnvelope extends SoapSerializer {

	private String[] prefixes;
	private String[] uris;

	public NamespacedEnvelope(String[] prefixes, String[] uris) {
		this.prefixes = prefixes;
		this.uris = uris;
	}

	public final void writeTo(XmlSerializer writer) throws IOException {
		for (int i = 0; i < prefixes.length; i++) {
			writer.setPrefix(prefixes[i], uris[i]);
		}
		super.writeTo(writer);
	}
}
