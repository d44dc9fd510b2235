/*
 * Collects a line of text for GameCanvas.sendCommand, using either a TextBox or a Form holding a
 * TextField depending on useTextBox. The public fields must be set before showInput builds the
 * screen. The 确定 command sends prefix plus the text. When constraints is ANY and emojiEnabled is
 * set, a 表情 command opens this canvas as a two-page 3x3 icon picker. Its number keys append a
 * braced icon name to the text and return to the input screen.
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

public final class SymbolInputCanvas extends Canvas implements CommandListener, PublicKeys {

	public String title, initialText;
	public int maxSize = 32, constraints;
	public String prefix = "";
	public boolean emojiEnabled = false;
	
	public Form form;
	public TextField textField;
	/**
	 * Current icon page, only ever 0 or 1; icons on page p are numbered p * 9 to p * 9 + 8.
	 */
	private int page;
	public boolean useTextBox;
	public TextBox textBox;

	static {
		CalraRel.classLoaded("dl");
	}
	
	public final void showInput() {
		if (useTextBox) {
			textBox = new TextBox(title, initialText, maxSize, constraints);
			textBox.addCommand(new Command("确定", Command.OK, 1));
			if (constraints == TextField.ANY && emojiEnabled) {
				textBox.addCommand(new Command("表情", Command.BACK, 2));
			}
			textBox.setCommandListener(this);
			GameCanvas.setScreen(textBox);
		} else {
			textField = new TextField(title, initialText, maxSize, constraints);
			form = new Form("");
			form.append(textField);
			form.addCommand(new Command("确定", Command.OK, 1));
			if (constraints == TextField.ANY && emojiEnabled) {
				form.addCommand(new Command("表情", Command.BACK, 2));
			}
			form.setCommandListener(this);
			GameCanvas.setScreen(form);
		}
	}

	public final void commandAction(Command c, Displayable d) {
		// Commands are handled here only when CalraRel.previewCommandAction returns false.
		if (!CalraRel.previewCommandAction(this, c, d)) {
			// Only the input screens built by showInput are handled; commands from any other
			// displayable are ignored.
			if (d == form || d == textBox) {
				if ("确定".equals(c.getLabel())) {
					GameCanvas.setScreen(GameCanvas.instance);
					String s = useTextBox ? textBox.getString() : textField.getString();
					// drop control characters before sending
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < s.length(); i++) {
						// Characters below space are dropped, so a tab typed between a and b
						// results in prefix + "ab" being sent.
						if (s.charAt(i) >= ' ') sb.append(s.charAt(i));
					}
					GameCanvas.sendCommand(prefix + sb.toString());
				} else if ("表情".equals(c.getLabel())) {
					GameCanvas.setScreen(this);
					repaint();
				}
			}
		}
	}

	public final void paint(Graphics g) {
		// The box is 100 px wide and at most 100 px high; with a 16 px font, h2 = (100 - 16 - 8) /
		// 3 = 25 px per grid row.
		int h = 100 > getHeight() ? getHeight() : 100;
		int h2 = (h - GameCanvas.fontHeight - 8) / 3;
		int x = (getWidth() - 100) / 2;
		int y = (getHeight() - h) / 2;
		g.setColor(0xFFFFFF);
		g.fillRect(x, y, 100, h);
		g.setColor(0x000000);
		g.drawRect(x, y, 99, h - 1);
		g.fillRect(x + 2, y + 2, 96, GameCanvas.fontHeight);
		g.setColor(0xFFFFFF);
		g.drawString("按数字键选择", getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0x000000);
		// 3x3 grid of icons, selected with keys 1-9
		int drawX, drawY = y + 4 + GameCanvas.fontHeight;
		for (int j = 0; j < 3; j++) {
			drawX = x + 2;
			for (int i = 0; i < 3; i++) {
				g.setClip(drawX, drawY, 33, h2);
				g.drawString(String.valueOf(j * 3 + i + 1), drawX, drawY, Graphics.TOP | Graphics.LEFT);
				drawX += 10;
				// Icon index page * 9 + j * 3 + i matches the digit label j * 3 + i + 1, so key 7
				// on page 1 picks icon 15, the same index __keyPressed uses.
				GameCanvas.drawIcon(g, drawX, drawY, page * 9 + j * 3 + i);
				drawX += 23;
			}
			drawY += h2;
		}
		GameCanvas.drawSmallIcon(g, x + 2, y + h - 11, 0);
		GameCanvas.drawSmallIcon(g, x + 87, y + h - 11, 1);
	}

	/**
	 * Only forwards to CalraRel.globalKeyPressed; the picker's own key handling is in
	 * __keyPressed.
	 */
	public void keyPressed(int keyCode) {
		CalraRel.globalKeyPressed(this, keyCode);
	}

public void __keyPressed(int keyCode) {
		if (keyCode >= '1' && keyCode <= '9') {
			String current = useTextBox ? textBox.getString() : textField.getString();
			String str = current + "{" + GameCanvas.mapNames[keyCode - '1' + page * 9] + "}";
			int limit = useTextBox ? textBox.getMaxSize() : textField.getMaxSize();
			// Results that are too long are dropped silently: with limit 32 and 28 chars already
			// present, {ab} fits exactly but {abc} does not. The input screen comes back either
			// way.
			if (str.length() <= limit) {
				if (useTextBox) {
					textBox.setString(str);
				} else {
					textField.setString(str);
				}
			}
			if (useTextBox) {
				GameCanvas.setScreen(textBox);
			} else {
				GameCanvas.setScreen(form);
			}
		} else if (keyCode == -6 || keyCode == -7) {
			// Returns to the input screen without changing the text.
			if (useTextBox) {
				GameCanvas.setScreen(textBox);
			} else {
				GameCanvas.setScreen(form);
			}
		} else if (keyCode == -3 || keyCode == Canvas.KEY_NUM4 || keyCode == -4 || keyCode == Canvas.KEY_NUM6 || keyCode == -2 || keyCode == -5) {
			// switch between the two icon pages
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
	
	public SymbolInputCanvas() {
		super();
	}

	public static void staticClinitSuperClone() {
		calrarel.CalraRel.classLoaded("dl");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
