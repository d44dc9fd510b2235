/*
 * Starts the application: startApp shows a BannerCanvas2 and blocks the calling thread for five
 * seconds. It then builds the MainScreen and makes MainScreen.currentDisplayable current on the
 * display obtained in the constructor.
 */
package unnamed;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class MainMidlet2 extends FakeMIDlet {

	private MainScreen mainMenu;
	private FakeDisplay display = null;

	static {
		CalraRel.classLoaded("dq");
	}
	
	public MainMidlet2() {
		display = FakeDisplay.getDisplay(this);
	}

	public void destroyApp(boolean unconditional) {
	}

	public void pauseApp() {
	}

	public void startApp() {
		new BannerCanvas2(this);
		try {
			Thread.sleep(5000);
		} catch (Exception e) {
		}
		// The null check keeps a repeated startApp call from building a second MainScreen.
		if (mainMenu == null) {
			mainMenu = new MainScreen(this, display);
		}
		display.setCurrent(MainScreen.currentDisplayable);
	}

	public static void staticClinitSuperClone() {
		calrarel.CalraRel.classLoaded("dq");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
