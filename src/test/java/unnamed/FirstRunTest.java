package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: without a stored account the rules page comes first; accepting leads to the cover. */
public class FirstRunTest {

	@Test
	public void acceptingTheRulesOpensTheCover() throws Exception {
		Program.start();
		assertNull(MainScreen.getSetting("usr"));
		Program.waitFor("the rules page", 5000, new Program.Condition() {
			public boolean holds() {
				return MainScreen.world.panels.size() == 1;
			}
		});
		MenuPanel2 page = (MenuPanel2) MainScreen.world.panels.firstElement();
		assertEquals("\u001b<rule", page.prefix);
		assertNull(MainScreen.scene);
		Program.press(-6);
		Program.waitFor("the login cover", 5000, new Program.Condition() {
			public boolean holds() {
				return MainScreen.scene instanceof LoginScreen3;
			}
		});
		assertTrue(MainScreen.world.panels.isEmpty());
	}
}
