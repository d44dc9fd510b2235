/*
 * Shows a closing message on a black screen and exits the MIDlet on either soft key. The
 * constructor takes its lines from the "quitNote" setting split into 8-character chunks, or from a
 * fixed three-line text, and pushes itself onto Engine.world.stack.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class QuitScreen implements Renderable {
	private String[] lines;

	static {
		CalraRel.classLoaded("bx");
	}

	public QuitScreen() {
		String note;
		if((note = Engine.getSetting("quitNote")) != null) {
			// (n + 7) / 8 rounds up: a 20-character note gives chunks of 8, 8 and 4, the last
			// taken to the end; an empty note gives no lines.
			lines = new String[(note.length() + 7) / 8];
			for(int i = 0; i < lines.length; i++) {
				if((i << 3) + 8 >= note.length()) {
					lines[i] = note.substring(i << 3);
					break;
				}
				lines[i] = note.substring(i << 3, (i << 3) + 8);
			}
		} else {
			lines = new String[3];
			lines[0] = "\u8bbf\u95ee\u624b\u673a\u6e38\u620f\u4e13\u4e1a\u7f51\u7ad9";
			lines[1] = "\u4e0b\u8f7d\u66f4\u591a\u514d\u8d39";
			lines[2] = "\u7cbe\u5f69\u6e38\u620f\u548c\u5b9e\u7528\u7a0b\u5e8f";
		}
		Engine.world.stack.addElement(this);
	}

	public final int itemAt(int keyCode) {
		// -6 opens a platform request carrying the version, then exits; if the request throws, the
		// exception is swallowed and the app keeps running. -7 exits directly.
		if(keyCode == -6) {
			try {
				Engine.midlet.platformRequest("http://portal.example/exit.jsp?ver=" + Engine.instance.getVersion(null));
				Engine.midlet.notifyDestroyed();
			} catch(Exception exception) {	}	
		} else if(keyCode == -7) {
			Engine.midlet.notifyDestroyed();
		}
		return -1000;
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
		g.setColor(0xffffff);
		// Integer division puts three lines one font height above the middle.
		int yy = Engine.screenHeight / 2 - lines.length / 2 * Engine.fontHeight;
		for(int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], Engine.screenWidth / 2, yy, 17);
			yy += Engine.fontHeight;
		}
		Engine.drawCommandBar(g, "\u786e\u5b9a", "\u53d6\u6d88", false);
	}

	/**
	 * Commands are ignored; it always returns 0.
	 */
	public final byte pick(Vector commands) {
		return 0;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bx");
	}

	public static void staticSuperCleaningRoutine() {}
}
