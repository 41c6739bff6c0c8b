package unnamed;

import org.kxml2.io.KXmlSerializer;

/**
 * The writer the SOAP classes and codecs write requests with: kXML's serializer.
 */
public final class XmlWriter extends KXmlSerializer {
}
