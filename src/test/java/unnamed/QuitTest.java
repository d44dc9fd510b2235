package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cover's last entry shows the exit page with the quit note. */
public class QuitTest {

	@Test
	public void quitShowsTheExitPage() throws Exception {
		CoverMenuTest.toCover();
		for (int i = 0; i < 5; i++) {
			// Five presses down from the first entry reach the last one.
			Program.press(-2);
		}
		Program.press(-6);
		CoverMenuTest.waitPanels(1);
		Object screen = MainScreen.world.panels.firstElement();
		assertTrue(screen instanceof QuitScreen3);
		// the note, cut in lines of 8 characters
		assertEquals(MainScreen.getSetting("quitNote"), String.join("", (String[]) Login.field(screen, "lines")));
	}
}
