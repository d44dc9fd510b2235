package unnamed;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

/**
 * MIDlet entry point. It shows the splash screen, then builds the single ChatApp and hands the
 * display to its current screen.
 */
public class Heart extends FakeMIDlet {
    private unnamed.ChatApp gameState;
    private FakeDisplay display = null;

    static {
        CalraRel.classLoaded("Heart");
    }

    public Heart() {
        this.display = FakeDisplay.getDisplay(this);
    }

    // This method gets called when the midlet is destroyed
    public void destroyApp(boolean unconditional) {
    }

    // This method gets called when the midlet is paused
    public void pauseApp() {
    }

    // This method gets called when the midlet is started
    public void startApp() {
        new unnamed.SplashCanvas2(this);

        // give the splash screen time before the game is created
        try {
            Thread.sleep(5000L);
        } catch (Exception e) {
        }

        // ChatApp is built only once, so a startApp call after a pause reuses it instead of
        // creating a second game state.
        if (gameState == null) {
            gameState = new unnamed.ChatApp(this, this.display);
        }

        // This shows the screen ChatApp exposes right now, not one held by this class.
        this.display.setCurrent(ChatApp.currentScreen);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("Heart");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
