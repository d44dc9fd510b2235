package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The MIDlet shows the splash, which paints its image, then the main screen. */
public class StartTest {

	static Object shown() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
	}

	@Test
	public void splashPaintsThenMainScreenShows() throws Exception {
		// Started on its own thread so the splash can be caught while start runs.
		new Thread() {
			public void run() {
				try {
					Program.start();
				} catch (Exception e) {
				}
			}
		}.start();
		Program.waitFor("the splash", 30000, new Program.Condition() {
			public boolean holds() {
				return shown() instanceof BannerCanvas2;
			}
		});
		// Painted into an off-screen frame of 176 by 208 pixels so single pixels can be read.
		Image frame = Image.createImage(176, 208);
		((BannerCanvas2) shown()).paint(frame.getGraphics());
		int[] pixel = new int[1];
		// its background, and its image in the middle
		frame.getRGB(pixel, 0, 1, 0, 100, 1, 1);
		// getRGB gives ARGB, so the alpha byte is masked off before comparing.
		assertEquals(0xCC00FF, pixel[0] & 0xFFFFFF);
		frame.getRGB(pixel, 0, 1, 88, 104, 1, 1);
		assertEquals(0x10203A, pixel[0] & 0xFFFFFF);
		Program.start();
		assertEquals(MainScreen.instance, shown());
	}
}
