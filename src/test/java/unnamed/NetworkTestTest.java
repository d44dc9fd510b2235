package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import server.HttpStandIn;

/** The first cover entry runs the network test once, then shows the settings page. */
public class NetworkTestTest {

	@Test
	public void networkTestStoresItsResultAndShowsSettings() throws Exception {
		try {
			HttpStandIn.start(17780);
		} catch (java.net.BindException e) {
			// a stand-in already listens on the port
		}
		CoverMenuTest.toCover();
		// No stored result yet, so this press runs the test rather than skipping it.
		assertNull(MainScreen.getSetting("ua_finish"));
		Program.press(-6);
		Program.waitFor("the test to finish", 20000, new Program.Condition() {
			public boolean holds() {
				// The result is stored only when the test ends, so its presence marks the end.
				return MainScreen.getSetting("ua_finish") != null;
			}
		});
		CoverMenuTest.waitPanels(1);
		MenuPanel2 page = (MenuPanel2) MainScreen.world.panels.firstElement();
		assertEquals("\u001bsetted", page.softKeys[0]);
		assertNotNull(MainScreen.getSetting("uaver"));
		// its OK key leads on to the server list ("setted" with cover entry 0)
		Program.press(-6);
		CoverMenuTest.waitPanels(1);
		assertEquals(3, ((MenuPanel2) MainScreen.world.panels.firstElement()).kind);
	}
}
