package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import server.HttpStandIn;

/** Take a photo with the stand-in camera, name it, pick the network and upload it. */
public class PhotoUploadTest {

	private static HttpStandIn standIn;
	private static final Vector<Object> posted = new Vector<Object>();

	@BeforeClass
	public static void startProgram() throws Exception {
		// BindException is not caught here. This relies on each test class running in a JVM of its
		// own.
		standIn = HttpStandIn.start(17780);
		Program.start();
		// The upload is offered to a logged-in player: the account is stored by then.
		if (MainScreen.getSetting("usr") == null) {
			MainScreen.putSetting("usr", "tester");
			MainScreen.putSetting("pwd", "secret");
		}
		// Notes what the client posts to its message queue (the world shows it from there).
		Vector<Object> queue = new Vector<Object>() {
			public synchronized void addElement(Object message) {
				posted.addElement(message);
				super.addElement(message);
			}
		};
		// Vector's own methods lock on the vector, so holding its lock keeps additions out while
		// pending messages are copied and the field is swapped.
		synchronized (MainScreen.messageQueue) {
			queue.addAll(MainScreen.messageQueue);
			MainScreen.messageQueue = queue;
		}
	}

	@Test
	public void networkAGoesThroughTheProxySetting() throws Exception {
		assertTrue(MainScreen.getSetting("proxy").startsWith("http://127.0.0.1:"));
		HttpStandIn.Photo photo = upload("harbour", 0);
		assertEquals("127.0.0.1:17780", photo.onlineHost);
	}

	@Test
	public void networkBPostsToThePhotoUrl() throws Exception {
		HttpStandIn.Photo photo = upload("dragon boat", 1);
		// Network B posts to the photo URL directly, so no online host is recorded.
		assertNull(photo.onlineHost);
	}

	private HttpStandIn.Photo upload(String name, int network) throws Exception {
		int before = standIn.photos().size();
		// Cleared so the wait below can match only this upload's success text.
		posted.removeAllElements();
		// the personal menu's item posts "<photo", and the world opens the uploader
		MainScreen.enqueueMessage("\u001b<photo");
		Program.waitFor("the camera form", 10000, new Program.Condition() {
			public boolean holds() {
				return MainScreen.currentDisplayable instanceof Form;
			}
		});
		Form camera = (Form) MainScreen.currentDisplayable;
		assertTrue(camera.get(0) instanceof ImageItem);

		command("\u62cd\u7167"); // take the photo
		((TextField) form().get(0)).setString("abc");
		// Three characters are rejected, and the form asks again under a changed label.
		command("\u786e\u5b9a"); // too short: asked again
		assertTrue(form().get(0).getLabel().startsWith("\u60a8\u8f93\u5165\u7684\u540d\u5b57\u592a\u77ed"));
		((TextField) form().get(0)).setString(name);
		command("\u786e\u5b9a");
		((ChoiceGroup) form().get(0)).setSelectedIndex(network, true);
		command("\u53d1\u9001"); // send

		Program.waitFor("the client shows its success text", 10000, new Program.Condition() {
			public boolean holds() {
				return posted.contains("<pmg>\u7167\u7247\u53d1\u9001\u6210\u529f");
			}
		});
		// After the upload the main canvas is shown again.
		assertEquals(MainScreen.instance, MainScreen.currentDisplayable);
		assertEquals(before + 1, standIn.photos().size());
		// The new photo is the one at the old count's index.
		HttpStandIn.Photo photo = standIn.photos().get(before);
		assertEquals(name, photo.name);
		assertEquals(MainScreen.getSetting("usr"), photo.user);
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(photo.png));
		// The posted PNG must decode at 160 by 120.
		assertEquals(160, image.getWidth());
		assertEquals(120, image.getHeight());
		return photo;
	}

	private static Form form() {
		return (Form) MainScreen.currentDisplayable;
	}

	/** Presses the shown screen's command with this label, as the host does. */
	private static void command(String label) throws Exception {
		Displayable shown = MainScreen.currentDisplayable;
		// Displayable's commands and listener are reached by reflection, since getDeclaredMethod
		// and setAccessible are needed to call them.
		Method commands = Displayable.class.getDeclaredMethod("getCommands");
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		commands.setAccessible(true);
		listener.setAccessible(true);
		for (Object c : (Vector<?>) commands.invoke(shown)) {
			if (label.equals(((Command) c).getLabel())) {
				((CommandListener) listener.invoke(shown)).commandAction((Command) c, shown);
				return;
			}
		}
		// Also fails when the screen has not changed yet and still shows another form.
		throw new AssertionError("no command " + label + " on " + shown);
	}
}
