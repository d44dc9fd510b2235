package unnamed;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class MainMidlet2 extends FakeMIDlet {

	private GameCanvas2 mainMenu;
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

	/**
	 * The calling thread sleeps 5000 ms after the banner is created, before the menu is built.
	 */
	public void startApp() {
		new BannerCanvas2(this);
		try {
			Thread.sleep(5000);
		} catch (Exception e) {
		}
		// The menu is built only once, so a later startApp reuses it.
		if (mainMenu == null) {
			mainMenu = new GameCanvas2(this, display);
		}
		display.setCurrent(GameCanvas2.currentDisplayable);
	}

	public static void staticClinitSuperClone() {
		calrarel.CalraRel.classLoaded("dq");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
