package calrarel;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The display of a FakeMIDlet.
 */
public final class FakeDisplay {

	private final Display display;

	private FakeDisplay(Display display) {
		this.display = display;
	}

	public static FakeDisplay getDisplay(FakeMIDlet midlet) {
		// Each call makes a new wrapper, but every wrapper for one midlet drives the same Display.
		return new FakeDisplay(Display.getDisplay(midlet));
	}

	public void setCurrent(Displayable displayable) {
		display.setCurrent(displayable);
	}

	public Displayable getCurrent() {
		return display.getCurrent();
	}
}
