/*
 * MIDlet entry point. startApp shows a splash screen and blocks for five seconds. It then creates
 * the game canvas once and makes a canvas current.
 */
package unnamed;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class MainMIDlet extends FakeMIDlet {
  private GameCanvas screen;
  private FakeDisplay display;

  static {
    CalraRel.classLoaded("ci");
  }

  public MainMIDlet() {
    super();
    this.display = null;
    this.display = FakeDisplay.getDisplay(this);
  }

  public void startApp() {
    new SplashCanvas(this);

    try {
      // The sleep blocks whichever thread called startApp.
      Thread.sleep(5000L);
    } catch (Exception e) {
    }

    if (this.screen == null) {
      this.screen = new GameCanvas(this, this.display);
    }

    // This shows the static GameCanvas.current, not the screen field.
    this.display.setCurrent(GameCanvas.current);
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("ci");
  }

  public static void staticSuperCleaningRoutine() {
  }
}
