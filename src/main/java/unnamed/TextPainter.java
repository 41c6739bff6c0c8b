package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Paints a filled box behind text so that it covers exactly where drawString places the string.
 */
public final class TextPainter {
	/**
	 * Draws a string with the given background and foreground colors.
	 * @param backColor Background RGB color.
	 * @param foreColor Foreground (text) RGB color.
	 * @param str String to draw.
	 */
	public static void drawBoxedString(Graphics g, int backColor, int foreColor, String str, int x, int y, int anchor) {
		Font font = g.getFont();
		int w = font.stringWidth(str);
		// Box origin follows the anchor, e.g. HCENTER at x=100 with width 40 gives x0=80.
		int x0;
		if ((anchor & Graphics.RIGHT) != 0)
			x0 = x - w;
		else if ((anchor & Graphics.HCENTER) != 0)
			x0 = x - w / 2;
		else
			x0 = x;
		int h = font.getHeight();
		int y0;
		if ((anchor & Graphics.BOTTOM) != 0)
			y0 = y - h;
		else if ((anchor & Graphics.BASELINE) != 0)
			y0 = y - font.getBaselinePosition();
		else if ((anchor & Graphics.VCENTER) != 0)
			y0 = y - h / 2;
		else
			y0 = y;
		// Colours are packed 0xRRGGBB values.
		g.setColor(backColor);
		g.fillRect(x0, y0, w, h);
		g.setColor(foreColor);
		g.drawString(str, x, y, anchor);
	}
}
