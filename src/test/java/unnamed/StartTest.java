package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the main screen runs its frames after loading list.dat. */
public class StartTest {

	@Test
	public void mainScreenLoadsListAndRuns() throws Exception {
		Program.start();
		assertNotNull(MainScreen.mapNames);
		assertTrue(MainScreen.mapNames.length >= 18);
		assertNotNull(MainScreen.getSetting("newproxy"));
		Program.frames(5);
	}
}
