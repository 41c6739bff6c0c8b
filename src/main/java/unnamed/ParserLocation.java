package unnamed;

import org.kxml2.io.KXmlParser;

/**
 * The pull parser the SOAP classes read replies with: kXML's parser.
 */
public final class ParserLocation extends KXmlParser {
}
