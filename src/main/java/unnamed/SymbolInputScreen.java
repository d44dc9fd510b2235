/*
 * A caller sets title, text, maxLength, constraints, prefix, useTextBox and emojiEnabled, then
 * calls show, which makes a TextBox or a Form holding one TextField the MainScreen screen.
 * commandAction handles that screen's commands. Confirming returns to MainScreen.instance and
 * enqueues prefix plus the filtered text, while the emoji command swaps in this canvas. On the
 * canvas, paint draws a 3x3 grid for the current page. __keyPressed either appends the chosen name
 * and goes back to the input, or flips the page.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * 表情输入界面：使用 Form+TextField 或 TextBox 完成输入，同时作为 Canvas 显示表情选择面板。
 * 在面板中按数字键即可将对应表情插入到文本中，选择“确定”命令后提交输入。
 */
public final class SymbolInputScreen extends Canvas implements CommandListener, PublicKeys {
    public Form form;
    public TextField textField;
    public TextBox textBox;

    /**
     * Always 0 or 1; each page shifts both icon and name indices by 9.
     */
    private int pageIndex = 0;
    public boolean useTextBox = false;

    public String title;
    public String text;
    public int maxLength = 32;
    public int constraints;
    public String prefix = "";

    /**
     * 表情开关：为 true 时在普通输入模式下提供“表情”命令。
     */
    public boolean emojiEnabled = false;

    static {
        CalraRel.classLoaded("et");
    }

    public SymbolInputScreen() {
    }

    public final void show() {
        if (useTextBox) {
            // A new widget is built on every call, starting from text, so earlier input is not
            // carried over unless the caller updates text.
            textBox = new TextBox(title, text, maxLength, constraints);
            textBox.addCommand(new Command("确定", Command.OK, 1));
            // 只有在允许的输入模式且 emojiEnabled 为 true 时添加表情命令
            if (constraints == TextField.ANY && emojiEnabled)
                textBox.addCommand(new Command("表情", Command.BACK, 2));
            textBox.setCommandListener(this);
            MainScreen.setScreen(textBox);
        } else {
            textField = new TextField(title, text, maxLength, constraints);
            form = new Form("");
            form.append(textField);
            form.addCommand(new Command("确定", Command.OK, 1));
            // 只有在允许的输入模式且 emojiEnabled 为 true 时添加表情命令
            if (constraints == TextField.ANY && emojiEnabled)
                form.addCommand(new Command("表情", Command.BACK, 2));
            form.setCommandListener(this);
            MainScreen.setScreen(form);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        // If the global CalraRel hook handles the command, nothing below runs.
        if (CalraRel.previewCommandAction(this, command, displayable))
            return;
        
        // Commands are matched by label because the Command objects made in show are not kept.
        if (displayable == form || displayable == textBox) {
            if ("确定".equals(command.getLabel())) {
                MainScreen.setScreen(MainScreen.instance);
                // 删除字符串中的控制字符
                String input = useTextBox ? textBox.getString() : textField.getString();
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < input.length(); i++) {
                    // Characters below 32 are dropped, so "a\nb" is sent as "ab".
                    if (input.charAt(i) >= 32)
                        sb.append(input.charAt(i));
                }
                MainScreen.enqueueMessage(prefix + sb.toString());
            } else if ("表情".equals(command.getLabel())) {
                // 显示表情界面
                MainScreen.setScreen(this);
                repaint();
            }
        }
    }

    public final void paint(Graphics g) {
        int w = 100;
        // The panel is 100 pixels square, or shorter on screens below 100 pixels. dh splits what
        // remains below the title bar and 8 pixels of padding into three rows, so h 100 with
        // fontHeight 12 gives rows of 26.
        int h = 100 > this.getHeight() ? this.getHeight() : 100;
        int dh = (h - MainScreen.fontHeight - 4 - 4) / 3;
        int x = (this.getWidth() - w) / 2;
        int y = (this.getHeight() - h) / 2;

        // 清背景
        g.setColor(0xffffff);
        g.fillRect(x, y, w, h);

        // 边框
        g.setColor(0);
        g.drawRect(x, y, w - 1, h - 1);
        g.fillRect(x + 2, y + 2, w - 4, MainScreen.fontHeight);
        g.setColor(0xffffff);
        g.drawString("按数字键选择", this.getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);

        g.setColor(0);
        int hy = y + 2 + 2 + MainScreen.fontHeight;
        for (int i = 0; i < 3; i++) {
            int vx = x + 2;
            for (int j = 0; j < 3; j++) {
                // Each cell is 33 pixels wide: the digit at its left, the icon 10 pixels in, then
                // the next cell 23 further on.
                g.setClip(vx, hy, 33, dh);
                g.drawString(String.valueOf(i * 3 + j + 1), vx, hy, Graphics.TOP | Graphics.LEFT);
                vx += 10;
                // This index matches the mapNames entry that key i*3+j+1 inserts on the same page.
                MainScreen.drawIcon(g, vx, hy, pageIndex * 9 + i * 3 + j);
                vx += 23;
            }
            hy += dh;
        }
        MainScreen.drawSmallIcon(g, x + 2, y + h - 11, 0);
        MainScreen.drawSmallIcon(g, x + w - 13, y + h - 11, 1);
    }

    /**
     * keyPressed only forwards to CalraRel. This screen's own key handling is in __keyPressed.
     */
    public void keyPressed(int keyCode) {
        CalraRel.globalKeyPressed(this, keyCode);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("et");
    }

    public void __keyPressed(int keyCode) {
        // KEY_NUM1 to KEY_NUM9 are consecutive, so keyCode - KEY_NUM1 runs from 0 to 8. For
        // example, KEY_NUM3 on page 1 picks mapNames[11].
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            String current = useTextBox ? textBox.getString() : textField.getString();
            int maxSize = useTextBox ? textBox.getMaxSize() : textField.getMaxSize();
            String str = current + "{"
                    + MainScreen.mapNames[keyCode - KEY_NUM1 + pageIndex * 9] + "}";
            // An insertion that would exceed the maximum size is silently dropped, but the input
            // screen still comes back.
            if (str.length() <= maxSize) {
                if (useTextBox)
                    textBox.setString(str);
                else
                    textField.setString(str);
            }
            if (useTextBox)
                MainScreen.setScreen(textBox);
            else
                MainScreen.setScreen(form);
        } else if (keyCode == -6 || keyCode == -7) {
            // Codes -6 and -7 leave the panel without inserting anything.
            if (useTextBox)
                MainScreen.setScreen(textBox);
            else
                MainScreen.setScreen(form);
        } else if (keyCode == KEY_NUM4 || keyCode == -3
                || keyCode == KEY_NUM6 || keyCode == -4
                || keyCode == -2 || keyCode == -5) {
            // 切换表情页
            pageIndex = 1 - pageIndex;
            // Flipping pageIndex changes which icons the grid shows, so the panel is redrawn.
            repaint();
        }
    }

    public void keyRepeated(int keyCode) {
        CalraRel.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int keyCode) {
    }

    public void keyReleased(int keyCode) {
        CalraRel.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int keyCode) {
    }

    public static void staticSuperCleaningRoutine() {
    }
}
