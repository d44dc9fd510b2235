package calrarel;

import java.io.InputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import calrarel.misc.PublicKeys;

/**
 * The runtime the converted classes call. Every method takes the caller's original class id last.
 */
public final class CalraRel {

	/**
	 * Every runtime log line goes through this stream, so replacing it redirects all of them at
	 * once.
	 */
	public static PrintStream out = System.out;

	private CalraRel() {
	}

	/**
	 * Each converted class calls this with its id from its static initializer and from
	 * staticClinitSuperClone.
	 */
	public static void classLoaded(String id) {
	}

	public static RecordStore openRecordStore(String name, boolean create, String id) throws RecordStoreException {
		return RecordStore.openRecordStore(name, create);
	}

	public static void deleteRecordStore(String name, String id) throws RecordStoreException {
		RecordStore.deleteRecordStore(name);
	}

	/**
	 * The original classes had no package, so a relative path is read from the resource root.
	 * Returns null when the resource is absent.
	 */
	public static InputStream getResourceAsStream(Class c, String path, String id) {
		// A relative path is read from the resource root, so "img/a.png" and "/img/a.png" both
		// read "/img/a.png".
		return c.getResourceAsStream(path.startsWith("/") ? path : "/" + path);
	}

	/**
	 * Has the first look at every command; true means the command was consumed here.
	 */
	public static boolean previewCommandAction(CommandListener listener, Command command, Displayable displayable) {
		// Always false: no command is consumed here.
		return false;
	}

	public static void globalKeyPressed(Canvas canvas, int keyCode) {
		// A canvas that does not implement PublicKeys gets no call here.
		if (canvas instanceof PublicKeys) {
			((PublicKeys) canvas).__keyPressed(keyCode);
		}
	}

	public static void globalKeyRepeated(Canvas canvas, int keyCode) {
		if (canvas instanceof PublicKeys) {
			((PublicKeys) canvas).__keyRepeated(keyCode);
		}
	}

	public static void globalKeyReleased(Canvas canvas, int keyCode) {
		if (canvas instanceof PublicKeys) {
			((PublicKeys) canvas).__keyReleased(keyCode);
		}
	}
}
