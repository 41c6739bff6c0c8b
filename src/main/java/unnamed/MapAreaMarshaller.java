/*
 * Turns a map area (optional extent and scale) into a SOAP object in the map image namespace and
 * writes it through the serializer saved by register. register must run before writeValue, because
 * writeValue uses that saved serializer. register also registers the Envelope type and maps the
 * "MapArea" type name to this class, with this instance as its codec.
 */
package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class MapAreaMarshaller implements ValueCodec
{
	private SoapSerializer serializer;
	
	public Envelope extent;
	public Long scale;

	public final Object readValue(XmlPullParser parser, String attributeValue) throws IOException, XmlPullParserException
	{
		throw new RuntimeException("Not yet implemented.");
	}

	public final void writeValue(XmlSerializer writer, Object value) throws IOException
	{
		// The value is cast to this class, so callers must pass a MapAreaMarshaller; fields left
		// null are omitted from the written element.
		MapAreaMarshaller area = (MapAreaMarshaller) value;
		SoapObject object = new SoapObject(null, null);
		if (area.extent != null)
		{
			object.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "extent", area.extent);
		}
		if (area.scale != null)
		{
			object.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "scale", area.scale);
		}
		serializer.writeObject(writer, object);
	}

	public final void register(SoapSerializer serializer)
	{
		this.serializer = serializer;
		new Envelope().register(serializer);
		// The Class object is looked up once by name and cached in the static mapAreaClass for
		// later registrations.
		serializer.addMapping("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "MapArea", mapAreaClass == null ? (mapAreaClass = loadClass("unnamed.MapAreaMarshaller")) : mapAreaClass, this);
	}
	
	private static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	public static Class mapAreaClass;
	
	
}
