/*
 * Shows a full-screen closing message and waits for a soft key to leave the application. The text
 * comes from the "quitNote" setting cut into 8-character lines, or from three built-in lines when
 * that setting is absent. The constructor adds the screen to the world's panel list, so creating
 * it is enough to display it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class QuitScreen3 implements Drawable {
    private String[] lines;

    static {
        CalraRel.classLoaded("en");
    }

    public QuitScreen3() {
        String quitNote;
        if ((quitNote = MainScreen.getSetting("quitNote")) != null) {
            // Rounds up: a 20-character note gives 3 lines covering 0-8, 8-16 and 16-20.
            this.lines = new String[(quitNote.length() + 7) / 8];

            for(int i = 0; i < this.lines.length; ++i) {
                if ((i << 3) + 8 >= quitNote.length()) {
                    this.lines[i] = quitNote.substring(i << 3);
                    break;
                }

                this.lines[i] = quitNote.substring(i << 3, (i << 3) + 8);
            }
        } else {
            this.lines = new String[3];
            this.lines[0] = "访问手机游戏专业网站";
            this.lines[1] = "下载更多免费";
            this.lines[2] = "精彩游戏和实用程序";
        }

        MainScreen.world.panels.addElement(this);
    }

    /**
     * Takes no commands, so the vector is left unchanged.
     */
    public final byte encode(Vector commands) {
        return 0;
    }

    /**
     * Always returns -1000. Key -6 asks the platform to open a web request tagged with the app
     * version, then exits. If that request throws, the exception is swallowed and the app keeps
     * running. Key -7 exits directly.
     */
    public final int resolveIndex(int keyCode) {
        if (keyCode == -6) {
            try {
                MainScreen.midlet.platformRequest("http://portal.example/td/cexithz.jsp?ver=" + MainScreen.instance.getVersion(null));
                MainScreen.midlet.notifyDestroyed();
            } catch (Exception e) {
            }
        } else if (keyCode == -7) {
            MainScreen.midlet.notifyDestroyed();
        }

        return -1000;
    }

    public final void draw(Graphics g) {
        g.setClip(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
        g.setColor(16777215);
        // Integer halving of the line count: 3 lines start one font height above the middle.
        int y = MainScreen.screenHeight / 2 - this.lines.length / 2 * MainScreen.fontHeight;

        for(int i = 0; i < this.lines.length; ++i) {
            g.drawString(this.lines[i], MainScreen.screenWidth / 2, y, 17);
            y += MainScreen.fontHeight;
        }

        MainScreen.drawCommandBar(g, "确定", "取消", false);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("en");
    }

    public static void staticSuperCleaningRoutine() {}
}
