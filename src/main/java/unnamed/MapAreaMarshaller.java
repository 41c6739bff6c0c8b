package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * MapArea codec with optional extent and scale. It only writes; reading throws.
 */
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
		MapAreaMarshaller map2 = (MapAreaMarshaller) value;
		SoapObject so = new SoapObject(null, null);
		// Null fields are left out of the output instead of written empty.
		if (map2.extent != null)
		{
			so.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "extent", map2.extent);
		}
		if (map2.scale != null)
		{
			so.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "scale", map2.scale);
		}
		serializer.writeObject(writer, so);
	}

	public final void register(SoapSerializer serializer)
	{
		this.serializer = serializer;
		// The Envelope mapping is registered too, since extent holds an Envelope.
		new Envelope().register(serializer);
		// The class is looked up by name once and cached in mapAreaClass. A failed lookup raises
		// NoClassDefFoundError.
		serializer.addMapping("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "MapArea", mapAreaClass == null ? (mapAreaClass = loadClass("unnamed.MapAreaMarshaller")) : mapAreaClass, this);
	}
	
	private static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException ncdfe)
		{
			throw new NoClassDefFoundError(ncdfe.getMessage());
		}
	}
	public static Class mapAreaClass;
	
	
}
