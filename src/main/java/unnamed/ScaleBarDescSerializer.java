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

  public static Class cachedClass;

  public final Object readValue(XmlPullParser parser, String name) throws IOException, XmlPullParserException {
    throw new RuntimeException("Not yet implemented.");
  }

  public final void writeValue(XmlSerializer writer, Object value) throws IOException {
	ScaleBarDescSerializer x = (ScaleBarDescSerializer) value;
	SoapObject soap = new SoapObject(null, null);
    if (x.barColor != null)
    	soap.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "barColor", x.barColor);
    if (x.barLength != null)
    	soap.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "barLength", x.barLength);
    if (x.barUnits != null)
    	soap.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "barUnits", x.barUnits);
    if (x.barWidth != null)
    	soap.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "barWidth", x.barWidth);
    if (x.font != null)
    	soap.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "font", x.font);
    if (x.fontSize != null)
    	soap.addProperty("http://www.arcwebservices.com/v2006_1/com.esri.aws.dto.mapimage/", "fontSize", x.fontSize);
	serializer.writeObject(writer, soap);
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
		catch (ClassNotFoundException e1) {
			throw new NoClassDefFoundError(e1.getMessage());
		}
	}

}
