/*
 * Text entry with an emoticon picker. showEditor opens a TextBox (multiline) or a Form holding one
 * TextField. Each gets an OK-type command, and for unconstrained input with emojiEnabled also a
 * BACK-type command that switches to this canvas. The canvas paints a 3x3 emoticon grid, and
 * number keys append the chosen name in braces before returning to the editor. Confirming sends
 * prefix plus the entered text through RpgCanvas.sendCommand.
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

public final class SymbolPickerCanvas extends Canvas implements CommandListener, PublicKeys {
	public String title;
	public String text;
	public int maxSize = 32;
	public int constraints;
	public String prefix = "";
	public boolean emojiEnabled = false;
	public Form form;
	public TextField textField;
	/**
	 * The emoticon page is 0 or 1, and each page covers nine icons.
	 */
	private int page;
	public boolean multiline;
	public TextBox textBox;

	static {
		CalraRel.classLoaded("cd");
	}

	public final void showEditor() {
		if (this.multiline) {
			this.textBox = new TextBox(this.title, this.text, this.maxSize, this.constraints);
			this.textBox.addCommand(new Command("\u786e\u5b9a", 4, 1));
			// A constraints value of 0 is TextField.ANY, so the picker is offered only for free
			// text.
			if (this.constraints == 0 && this.emojiEnabled) {
				this.textBox.addCommand(new Command("\u8868\u60c5", 2, 2));
			}

			this.textBox.setCommandListener(this);
			RpgCanvas.showDisplayable(this.textBox);
		} else {
			this.textField = new TextField(this.title, this.text, this.maxSize, this.constraints);
			this.form = new Form("");
			this.form.append(this.textField);
			this.form.addCommand(new Command("\u786e\u5b9a", 4, 1));
			if (this.constraints == 0 && this.emojiEnabled) {
				this.form.addCommand(new Command("\u8868\u60c5", 2, 2));
			}

			this.form.setCommandListener(this);
			RpgCanvas.showDisplayable(this.form);
		}
	}

	public final void commandAction(Command c, Displayable d) {
		// The handling below runs only when previewCommandAction returns false.
		if (!CalraRel.previewCommandAction(this, c, d)) {

			if (d == this.form || d == this.textBox) {
				// Commands are matched by label, so these labels must equal those added in
				// showEditor.
				if ("\u786e\u5b9a".equals(c.getLabel())) {
					RpgCanvas.showDisplayable(RpgCanvas.instance);
					String s = this.multiline ? this.textBox.getString() : this.textField.getString();
					StringBuffer sb = new StringBuffer();

					// Drop control characters before sending
					for (int i = 0; i < s.length(); ++i) {
						if (s.charAt(i) >= 32) {
							sb.append(s.charAt(i));
						}
					}

					// Example: prefix "p:" and typed "hi\t!" send "p:hi!", because the tab is
					// below 32.
					RpgCanvas.sendCommand(this.prefix + sb.toString());
				} else if ("\u8868\u60c5".equals(c.getLabel())) {
					RpgCanvas.showDisplayable(this);
					this.repaint();
				}
			}
		}
	}

	public final void paint(Graphics g) {
		int clientWidth = 100;
		int clientHeight = 100;
		if (clientHeight > this.getHeight()) {
			clientHeight = this.getHeight();
		}

		// Three grid rows share the height left after the title bar and 8 pixels of padding. With
		// fontHeight 16, (100-16-8)/3 gives 25 per row.
		int emotionHeight = (clientHeight - RpgCanvas.fontHeight - 4 - 4) / 3;
		int x0 = (this.getWidth() - clientWidth) / 2;
		int y0 = (this.getHeight() - clientHeight) / 2;
		g.setColor(16777215);
		g.fillRect(x0, y0, clientWidth, clientHeight);
		g.setColor(0);
		g.drawRect(x0, y0, clientWidth - 1, clientHeight - 1);
		g.fillRect(x0 + 2, y0 + 2, clientWidth - 4, RpgCanvas.fontHeight);
		g.setColor(16777215);
		// Anchor 17 is TOP|HCENTER, which centres the title over the canvas.
		g.drawString("\u6309\u6570\u5b57\u952e\u9009\u62e9", this.getWidth() / 2, y0, 17);
		g.setColor(0);
		int y1 = y0 + 4 + RpgCanvas.fontHeight;

		// 3x3 grid of emoticons, one per number key
		for (int j = 0; j < 3; ++j) {
			int x1 = x0 + 2;

			for (int i = 0; i < 3; ++i) {
				// Each cell is 33 pixels wide, with the digit at its left and the icon 10 pixels
				// in. The clip keeps the drawing inside its cell.
				g.setClip(x1, y1, 33, emotionHeight);
				g.drawString(String.valueOf(j * 3 + i + 1), x1, y1, 20);
				// The icon index is page*9 plus the cell position, so page 0 shows 0 to 8 and page
				// 1 shows 9 to 17.
				RpgCanvas.drawIcon(g, x1 += 10, y1, this.page * 9 + j * 3 + i);
				x1 += 23;
			}

			y1 += emotionHeight;
		}

		RpgCanvas.drawSmallIcon(g, x0 + 2, y0 + clientHeight - 11, 0);
		RpgCanvas.drawSmallIcon(g, x0 + 100 - 13, y0 + clientHeight - 11, 1);
	}

	public void keyPressed(int keyCode) {
		CalraRel.globalKeyPressed(this, keyCode);
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("cd");
	}

	public void __keyPressed(int keyCode) {
		// Codes 49 to 57 are the characters '1' to '9'. For example, key '1' on page 1 picks
		// emoticonNames[9].
		if (keyCode >= 49 && keyCode <= 57) {
			String s = (this.multiline ? this.textBox.getString() : this.textField.getString()) + "{" + RpgCanvas.emoticonNames[keyCode - 49 + this.page * 9] + "}";
			int maxLength = this.multiline ? this.textBox.getMaxSize() : this.textField.getMaxSize();
			// A name that would exceed the field's maximum size is dropped without notice, but the
			// editor is still shown again.
			if (s.length() <= maxLength) {
				if (this.multiline) {
					this.textBox.setString(s);
				} else {
					this.textField.setString(s);
				}
			}

			if (this.multiline) {
				RpgCanvas.showDisplayable(this.textBox);
			} else {
				RpgCanvas.showDisplayable(this.form);
			}
		} else if (keyCode != -6 && keyCode != -7) {
			// Left/right/up/down (or 4/6) switch between the two emoticon pages
			if (keyCode == -3 || keyCode == 52 || keyCode == -4 || keyCode == 54 || keyCode == -2 || keyCode == -5) {
				this.page = 1 - this.page;
				this.repaint();
			}
		} else if (this.multiline) {
			RpgCanvas.showDisplayable(this.textBox);
		} else {
			RpgCanvas.showDisplayable(this.form);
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
