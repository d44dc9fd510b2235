/*
 * Exit screen showing a short note in white on black. On construction it takes the text from the
 * "quitNote" setting if present, otherwise three fixed lines, and adds itself to the world's
 * screens. Key -6 asks the platform to open a fixed address carrying the version string, then ends
 * the MIDlet. Key -7 only ends it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class QuitScreen2 implements CellRenderer {
    private String[] lines;

    public QuitScreen2() {
        String quitNote;
        if ((quitNote = GameCanvas.getSetting("quitNote")) != null) {
            // The note is cut into 8-character lines; 19 characters give (19+7)/8 = 3 lines: 0-8,
            // 8-16 and 16-19. An empty note gives no lines.
            this.lines = new String[(quitNote.length() + 7) / 8];
            for (int i = 0; i < this.lines.length; i++) {
                if (((i << 3) + 8) >= quitNote.length()) {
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

        GameCanvas.world.screens.addElement(this);
    }

    public final int indexFor(int key) {
        if (key == -6) {
            try {
                // If the platform request throws, the exception is swallowed and notifyDestroyed
                // is skipped, so the MIDlet keeps running.
                GameCanvas.midlet
                        .platformRequest("http://portal.example/exit.jsp?ver="
                                + GameCanvas.instance.getVersionString(null));
                GameCanvas.midlet.notifyDestroyed();

            } catch (Exception e) {
            }
        } else if (key == -7)
            GameCanvas.midlet.notifyDestroyed();

        return -1000;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);

        g.setColor(0xffffff);
        // lines.length/2 is integer division, so 3 lines start one font height above the middle.
        int y = GameCanvas.height / 2 - lines.length / 2
                * GameCanvas.fontHeight;
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], GameCanvas.width / 2, y, Graphics.TOP
                    | Graphics.HCENTER);
            y += GameCanvas.fontHeight;
        }

        GameCanvas.drawCommandBar(g, "确定", "取消", false);
    }

    /**
     * This screen takes no commands, so the pending list is left untouched.
     */
    public final byte codeFor(Vector mids) {
        return 0;
    }
    
    static {
      CalraRel.classLoaded("df");
    }

    public static void staticClinitSuperClone() {
      CalraRel.classLoaded("df");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
