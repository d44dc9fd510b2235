/*
 * Full-screen exit prompt that registers itself on construction and shows a setting's text, or a
 * built-in message, centred on black. Keys -6 and -7 both end the MIDlet.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class QuitScreen5 implements Drawable2 {
	private String[] lines;

	public QuitScreen5() {
		String quitNote;
		if ((quitNote = Engine.getSetting("quitNote")) != null) {
			// The note is cut into 8-character lines, rounded up: 20 characters give 3 lines of 8,
			// 8 and 4.
			lines = new String[(quitNote.length() + 7) / 8];
			for (int i = 0; i < lines.length; ++i) {
				if ((i << 3) + 8 < quitNote.length()) {
					lines[i] = quitNote.substring(i << 3, (i << 3) + 8);
				} else {
					lines[i] = quitNote.substring(i << 3);
					break;
				}
			}
		} else {
			lines = new String[3];
			lines[0] = "访问手机游戏专业网站";
			lines[1] = "下载更多免费";
			lines[2] = "精彩游戏和实用程序";
		}
		Engine.game.drawables.addElement(this);
	}

	public final int keyToIndex(final int key) {
		if (key == -6) {
			// Key -6 asks the platform to open a page carrying the version string, then exits. If
			// the request throws, the exception is swallowed and the app keeps running.
			try {
				Engine.midlet.platformRequest("http://portal.example/exit.jsp?ver="
						+ Engine.instance.getVersionString(null));
				Engine.midlet.notifyDestroyed();
			} catch (Exception ex) {
			}
		} else if (key == -7) {
			Engine.midlet.notifyDestroyed();
		}
		return -1000;
	}

	public final void draw(final Graphics g) {
		g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
		g.setColor(0);
		g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
		g.setColor(16777215);
		// Starts half the line count, rounded down, above the middle, so 3 lines put one line
		// above centre.
		int y = Engine.screenHeight / 2 - lines.length / 2 * Engine.fontHeight;
		for (int i = 0; i < lines.length; ++i) {
			g.drawString(lines[i], Engine.screenWidth / 2, y, 17);
			y += Engine.fontHeight;
		}
		Engine.drawCommandBar(g, "确定", "取消", false);
	}

	public final byte selectCode(final Vector vector) {
		return 0;
	}

	static {
		CalraRel.classLoaded("p");
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("p");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
