/*
 * Starts the app by showing a splash canvas, waiting five seconds on the calling thread, then
 * switching to the game screen.
 */
package unnamed;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class MainMidlet3 extends FakeMIDlet {
	private GameCanvas3 mainScreen;

	private FakeDisplay display = null;

	static {
		CalraRel.classLoaded("ey");
	}

	public MainMidlet3() {
		display = FakeDisplay.getDisplay(this);
	}

	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {
	}

	public void startApp() {
		new SplashCanvas3(this);
		try {
			Thread.sleep(5000);
		} catch (Exception ex) {
		}
		// The game canvas is built only once, so a later startApp reuses it, and the display shows
		// the static GameCanvas3.currentDisplay.
		if (mainScreen == null) {
			mainScreen = new GameCanvas3(this, display);
		}
		display.setCurrent(GameCanvas3.currentDisplay);
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("ey");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
