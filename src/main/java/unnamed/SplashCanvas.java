/*
 * Full-screen start screen that paints an image centred on white, the MIDlet name and version near
 * the top and a footer text at the bottom. Its single OK command cancels the given timer and moves
 * on to the next displayable, showing the alert first when one was supplied.
 */
package unnamed;

import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SplashCanvas extends Canvas implements CommandListener {

	private MIDlet midlet;
	private Alert alert;
	private Displayable nextDisplayable;
	private Timer timer;
	private Image image;
	private String imageUrl;
	private String footerText;
	
	public SplashCanvas(MIDlet midlet, Alert alert,
	        Displayable nextDisplayable, Timer timer, String imageUrl, String footerText) {
		this.midlet = midlet;
		this.alert = alert;
		this.nextDisplayable = nextDisplayable;
		this.timer = timer;
		this.imageUrl = imageUrl;
		this.footerText = footerText;
		// Full-screen mode lets the splash use the whole display height for the footer position.
		setFullScreenMode(true);
		// A failed load is only printed; the start command is added first, and paint then leaves
		// the image out.
		try {
			loadResources();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    private void loadResources() throws Exception {
		// The canvas handles its own start command.
		this.setCommandListener(this);
		this.addCommand(new Command(Messages.get("LABEL_START"), Command.OK, 1));
		image = Image.createImage(imageUrl);


	}

	public final void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.OK) {
			// Cancelling discards any task still scheduled on the timer, so only this command
			// switches away from the splash.
			timer.cancel();
			Display display = Display.getDisplay(midlet);
			if (alert != null) {
				// show the alert, then the next displayable
				display.setCurrent(alert, nextDisplayable);
			} else {
				display.setCurrent(nextDisplayable);
			}
		}
	}

	public final void paint(Graphics g) {
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (image != null) {
			// A failed load leaves image null, and the screen shows only the texts.
			g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
		g.setColor(0, 0, 255);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
		// Name and version come from the MIDlet's descriptor attributes, drawn 12 pixels below the
		// top edge.
		g.drawString(
		        midlet.getAppProperty("MIDlet-Name") + " " + midlet.getAppProperty("MIDlet-Version"),
		        getWidth() / 2, 12, Graphics.HCENTER | Graphics.TOP);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		// The footer's bottom edge sits 10 pixels above the bottom of the canvas.
		g.drawString(footerText, getWidth() / 2, getHeight() - 10, Graphics.HCENTER | Graphics.BOTTOM);
	}


}
