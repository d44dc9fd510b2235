package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Without a stored account the rules page comes first; accepting leads to the cover.
 * The network type menu stores the chosen type; the help page opens and closes.
 */
public class CoverMenuTest {

	/**
	 * Accepts the rules page and waits until the cover shows with no window open.
	 */
	static void toCover() throws Exception {
		Program.start();
		Program.waitFor("the rules page", 5000, new Program.Condition() {
			public boolean holds() {
				// The rules page is the only window.
				return MainScreen.world.panels.size() == 1;
			}
		});
		Program.press(-6);
		Program.waitFor("the login cover", 5000, new Program.Condition() {
			public boolean holds() {
				return MainScreen.scene instanceof LoginScreen3 && MainScreen.world.panels.isEmpty();
			}
		});
	}

	static void waitPanels(final int n) throws Exception {
		Program.waitFor(n + " windows", 5000, new Program.Condition() {
			public boolean holds() {
				return MainScreen.world.panels.size() == n;
			}
		});
	}

	@Test
	public void rulesThenNetworkTypeMenuAndHelpPage() throws Exception {
		Program.start();
		assertNull(MainScreen.getSetting("usr"));
		waitPanels(1);
		// The rules window is known by its prefix.
		assertEquals("\u001b<rule", ((MenuPanel2) MainScreen.world.panels.firstElement()).prefix);
		assertNull(MainScreen.scene);
		toCover();
		// cover entry 3: network settings
		for (int i = 0; i < 3; i++) {
			// Three steps down from the first cover entry.
			Program.press(-2);
		}
		Program.press(-6);
		waitPanels(1);
		MenuPanel2 menu = (MenuPanel2) MainScreen.world.panels.firstElement();
		assertEquals(3, menu.kind);
		// The menu opens on the stored network level.
		assertEquals(MainScreen.settingLevel, menu.selected);
		// choose "network B" by its number key
		Program.press('2');
		waitPanels(0);
		// Key '2' picks the second type, stored as level 1 and as setting "1".
		assertEquals(1, MainScreen.settingLevel);
		assertEquals("1", MainScreen.getSetting("setting"));
		// cover entry 4: help page
		Program.press(-2);
		Program.press(-6);
		waitPanels(1);
		MenuPanel2 help = (MenuPanel2) MainScreen.world.panels.firstElement();
		assertEquals(2, help.kind);
		// The help text adds items beyond the fixed ones.
		assertTrue(help.items.size() > help.fixedCount);
		Program.press(-6);
		waitPanels(0);
	}
}
