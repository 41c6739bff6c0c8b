/*
 * Holds scale-bar settings and acts as their SOAP codec. register keeps the serializer and maps
 * the ScaleBarDesc type to this class, with this object as the codec. writeValue turns an instance
 * into a SoapObject holding only its non-null fields, all in one namespace, and hands it to that
 * serializer. Reading is not supported.
 */
package unnamed;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public final class ScaleBarDescSerializer implements ValueCodec  {

  
  public String barColor;
  
  public Integer barLength;
  
  public String barUnits;
  
  public Integer barWidth;
  
  public String font;
  
  public Integer fontSize;

  private SoapSerializer serializer;

  /**
   * Caches the class that register looks up by name, so Class.forName runs only once.
   */
  public static Class cachedClass;

  public final Object readValue(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
    throw new RuntimeException("Not yet implemented.");
  }

  public final void writeValue(XmlSerializer writer, Object value) throws IOException {
	// The value must be an instance of this class. Fields left null are left out of the SoapObject
	// rather than sent empty.
	ScaleBarDescSerializer desc = (ScaleBarDescSerializer) value;
	SoapObject object = new SoapObject(null, null);
    if (desc.barColor != null)
    	object.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "barColor", desc.barColor);
    if (desc.barLength != null)
    	object.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "barLength", desc.barLength);
    if (desc.barUnits != null)
    	object.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "barUnits", desc.barUnits);
    if (desc.barWidth != null)
    	object.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "barWidth", desc.barWidth);
    if (desc.font != null)
    	object.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "font", desc.font);
    if (desc.fontSize != null)
    	object.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "fontSize", desc.fontSize);
	// register must have run first, because it is the only place serializer is set.
	serializer.writeObject(writer, object);
  }

  public final void register(SoapSerializer serializer) {
    this.serializer = serializer;
    serializer.addMapping("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "ScaleBarDesc",
    		cachedClass == null ? (cachedClass = loadClass("unnamed.ScaleBarDescSerializer")) : cachedClass, this);
  }

	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		}
		catch (ClassNotFoundException e) {
			// A missing class becomes an Error, so callers of register don't have to handle a
			// checked exception.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
