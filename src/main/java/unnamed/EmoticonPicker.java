/*
 * Collects a line of text in either a TextBox or a Form holding a TextField, chosen by useTextBox,
 * and paints a 3x3 icon grid on this canvas for inserting item codes. showInput builds the input
 * screen. commandAction dispatches prefix plus the filtered text on the OK-type command, or shows
 * the grid on the second command. keyPressed forwards keys to CalraRel; __keyPressed appends a
 * "{name}" code or flips between two pages of nine. showInput must run before any command or key
 * handling, since those read the component it created.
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

public final class EmoticonPicker extends Canvas implements CommandListener,PublicKeys{    

    static {
        CalraRel.classLoaded("gb");
    }

    /**
     * Only maxSize (32) and prefix (empty) get defaults here; title, text, constraints, useTextBox
     * and showEmoticons are left to the caller to set before showInput.
     */
    public EmoticonPicker() {
        this.maxSize = 32;
        this.prefix = "";
    }

    /**
     * Builds a new component on every call, replacing any earlier one; commandAction tells the two
     * commands apart by label text, so these labels must match the ones it compares.
     */
    public void showInput() {
        if (useTextBox) {
            this.textBox = new TextBox(title, text, maxSize, constraints);
            this.textBox.addCommand(new Command("确定", Command.OK, 1));

            // Constraint 0 is TextField.ANY, so the grid command is offered only for unrestricted
            // input with showEmoticons set.
            if (constraints == 0 && showEmoticons)
                textBox.addCommand(new Command("表情", Command.BACK, 2));

            this.textBox.setCommandListener(this);

            MainScreen.setScreen(this.textBox);
        } else {
            this.textField = new TextField(title, text, maxSize, constraints);
            this.form = new Form("");

            this.form.append(this.textField);

            this.form.addCommand(new Command("确定", Command.OK, 1));

            if (constraints == 0 && showEmoticons)
                this.form.addCommand(new Command("表情", Command.BACK, 2));

            this.form.setCommandListener(this);

            MainScreen.setScreen(form);
        }
    }

    public void commandAction(Command command,
                              Displayable screen) {
        // A true result from CalraRel.previewCommandAction ends handling here.
        if (CalraRel.previewCommandAction(this, command, screen))
            return;
        
        if (screen == form || screen == textBox) {
            if ("确定".equals(command.getLabel())) {
                // MainScreen.instance is set as the screen first; the text is then read from the
                // component still held in the field.
                MainScreen.setScreen(MainScreen.instance);
                String text;
                if (this.useTextBox) {
                    text = this.textBox.getString();
                } else {
                    text = this.textField.getString();
                }

                // drop control characters
                StringBuffer buffer = new StringBuffer();
                // For example "hi\tyo" becomes "hiyo", since tab is below 32.
                for (int i = 0; i < text.length(); i++) {
                    if (text.charAt(i) >= 32)
                        buffer.append(text.charAt(i));
                }
                // With prefix "/say " and text "hi", the message is "/say hi".
                MainScreen.dispatchMessage(this.prefix + buffer.toString());
            } else if ("表情".equals(command.getLabel())) {
                MainScreen.setScreen(this);
                this.repaint();
            }
        }
    }

    public void paint(Graphics g) {
        // The panel is 100 pixels wide and as tall as the screen but at most 100; three rows share
        // what is left after the header and 8 pixels, e.g. height 100 and fontHeight 16 give
        // (100-16-8)/3 = 25 per row.
        int height = 100 > getHeight() ? (getHeight()) : 100;
        int itemHeight = (height - MainScreen.fontHeight - 8) / 3;
        int left = (getWidth() - 100) / 2, top = (getHeight() - height) / 2;
        g.setColor(0xffffff);
        g.fillRect(left, top, 100, height);
        g.setColor(0x000000);
        g.drawRect(left, top, 99, height - 1);
        g.fillRect(left + 2, top + 2, 96, MainScreen.fontHeight);
        g.setColor(0xffffff);
        g.drawString("按数字键选择", getWidth() / 2, top, Graphics.HCENTER | Graphics.TOP);
        g.setColor(0x000000);
        int y = top + 4 + MainScreen.fontHeight;
        int x;
        for (int i = 0; i < 3; i++) {
            x = left + 2;
            for (int m = 0; m < 3; m++) {
                // Each cell is clipped to 33 by itemHeight, with the digit at its left edge and
                // the icon 10 pixels in; the icon index page*9+i*3+m gives 15 for page 1, row 2,
                // column 0.
                g.setClip(x, y, 33, itemHeight);
                g.drawString(String.valueOf(i * 3 + m + 1), x, y, Graphics.LEFT | Graphics.TOP);
                x += 10;
                MainScreen.drawIcon(g, x, y, page * 9 + i * 3 + m);
                x += 23;
            }
            y += itemHeight;
        }
        MainScreen.drawSmallIcon(g, left + 2, top + height - 11, 0);
        MainScreen.drawSmallIcon(g, left + 87, top + height - 11, 1);
    }

    public String title;
    public String text;
    public int maxSize;
    public int constraints;
    public String prefix;
    public boolean showEmoticons = false;
    public Form form;
    public TextField textField;
    private int page;
    public boolean useTextBox;
    public TextBox textBox;

    public void keyPressed(int keyCode) {
        // Key events are handed to CalraRel rather than handled in this method.
        CalraRel.globalKeyPressed(this, keyCode);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("gb");
    }

    /**
     * Keys 1 to 9 map to index keyCode-KEY_NUM1+page*9, so KEY_NUM9 on page 1 reads itemNames[17];
     * the code is appended only if the result fits the component's maximum size, which setString
     * enforces, and either way the input screen comes back. Codes -6 and -7 return without change;
     * KEY_NUM4, KEY_NUM6 and codes -2 to -5 flip the page.
     */
    public void __keyPressed(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            // keys 1-9 insert the emoticon code of the current page
            String text = (this.useTextBox ? textBox.getString() : textField.getString()) + "{" + MainScreen.itemNames[keyCode - Canvas.KEY_NUM1 + page * 9] + "}";
            if (text.length() <= (this.useTextBox ? textBox.getMaxSize() : textField.getMaxSize())) {
                if (this.useTextBox) {
                    textBox.setString(text);
                } else {
                    textField.setString(text);
                }
            }
            if (this.useTextBox) {
                MainScreen.setScreen(this.textBox);
            } else {
                MainScreen.setScreen(form);
            }
        } else if (keyCode == -6 || keyCode == -7) {
            if (this.useTextBox) {
                MainScreen.setScreen(this.textBox);
            } else {
                MainScreen.setScreen(form);
            }
        } else if (keyCode == -3 || keyCode == Canvas.KEY_NUM4 || keyCode == -4
                   || keyCode == Canvas.KEY_NUM6 || keyCode == -2 || keyCode == -5) {
            // switch between the two emoticon pages
            page = 1 - page;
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
