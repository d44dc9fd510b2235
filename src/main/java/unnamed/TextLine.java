package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class TextLine {
	public int selectionStart = -1;
	public int selectionEnd = -1;
	public int lineWidth;
	public int lineHeight;
	public String text;
	public String formatted;
	public int scrollOffset;
	/**
	 * This field is shared by all instances and holds the colour code in effect when the latest
	 * wrapLine call ended.
	 */
	public static char currentColor;
	private static int[] colors;
	public char defaultColorCode = '0';

	static {
		CalraRel.classLoaded("dg");
		colors = new int[] { 0x000000, 0xFF0000, 0xFFFF00, 0x00FF00, 0x0000FF, 0xFF00FF, 0xA00000, 0x0000A0,
				0x00A000, 0xFFFFFF };
	}

	public final int wrapLine(String source, int start, int maxWidth, char defaultColor) {
		StringBuffer buffer = new StringBuffer(source.length() - start + 1);
		// Every line opens with a default-colour segment, so draw sets a colour before any text.
		buffer.append('\033');
		buffer.append(defaultColor);
		buffer.append('\011');
		int cursor = start;
		scrollOffset = 0;
		lineWidth = 0;
		formatted = "";
		// Height starts at the font height plus 2 and grows to fit the tallest token.
		lineHeight = GameCanvas.fontHeight + 2;
		currentColor = defaultColor;
		while (cursor < source.length()) {
			char ch;
			if ((ch = source.charAt(cursor)) == '\033') {
				++cursor;
				// An ESC that is the last character is dropped.
				if (cursor < source.length()) {
					buffer.append('\011');
					buffer.append(ch);
					buffer.append(ch = source.charAt(cursor));
					buffer.append('\011');
					currentColor = ch;
				}
			} else if (ch == '{') {
				int end = source.indexOf(125, cursor);
				if (end > cursor) {
					String token = null;
					int tokenWidth = 16;
					int tokenHeight = 16;
					if (end > cursor + 1) {
						String name = source.substring(cursor + 1, end);
						int index;
						// A name with a leading backquote is looked up in imageCache; other names
						// are matched against map names, then item names. Names found nowhere, and
						// an empty {}, produce nothing.
						if (name.startsWith("`")) {
							Image image;
							if ((image = (Image) GameCanvas.imageCache.get(name = name.substring(1))) != null) {
								tokenWidth = image.getWidth();
								tokenHeight = image.getHeight();
								token = new StringBuffer().append("\003").append(name).toString();
							}
						} else {
							for (index = 0; index < GameCanvas.mapNames.length; index++) {
								if (name.equals(GameCanvas.mapNames[index])) {
									token = new StringBuffer().append("\001").append(index).toString();
									break;
								}
							}
							if (index >= GameCanvas.mapNames.length) {
								for (index = 0; index < GameCanvas.itemNames.length; index++) {
									if (name.equals(GameCanvas.itemNames[index])) {
										tokenWidth = 10;
										tokenHeight = 10;
										token = new StringBuffer().append("\002").append(index).toString();
										break;
									}
								}
							}
						}
					}
					if (token != null) {
						// A token that does not fit ends the line with cursor still on '{', so the
						// next line starts with it. The first token on a line is placed whatever
						// its width.
						if ((lineWidth + tokenWidth >= maxWidth) && (lineWidth != 0)) {
							break;
						}
						buffer.append('\011');
						buffer.append(token);
						buffer.append('\011');
						lineWidth += tokenWidth;
						if (lineHeight < tokenHeight) {
							lineHeight = tokenHeight;
						}
					}
					cursor = end;
				} else {
					// Without a closing brace, the rest of the source is skipped.
					cursor = source.length();
				}
			} else if (ch == '\030') {
				buffer.append('\011');
				buffer.append(source.substring(cursor));
				++cursor;
				break;
			} else if (ch == '\032') {
				// \032 forces the line to end and is consumed.
				++cursor;
				break;
			} else {
				int charWidth;
				// Unlike a token, a character that would pass maxWidth is never placed, even on an
				// empty line. It stays at cursor for the next call.
				if (((charWidth = GameCanvas.font.charWidth(ch)) + lineWidth) > maxWidth) {
					break;
				}
				lineWidth += charWidth;
				buffer.append(ch);
			}
			++cursor;
		}
		buffer.append('\011');
		this.formatted = buffer.toString();
		return cursor;
	}

	public final void draw(Graphics g, int color, int x, int y, int l, int r, boolean scroll) {
		int pos = x + scrollOffset;
		int cursor = 0;
		int temp;
		// Consecutive tabs give empty segments, which the temp > cursor check skips.
		while ((temp = formatted.indexOf('\011', cursor)) >= cursor) {
			if (temp > cursor) {
				String part = formatted.substring(cursor, temp);
				if (part.startsWith("\033")) {
					char code;
					// Codes '0' to '9' index colors, and any other code draws white.
					color = (code = part.charAt(1)) < '0' || code > '9' ? 16777215 : colors[code - 48];
				} else if (part.startsWith("\003")) {
					Image image;
					if ((GameCanvas.imageCache != null) && (image = (Image) GameCanvas.imageCache.get(part.substring(1))) != null) {
						g.setClip(pos, y, lineWidth, lineHeight);
						g.drawImage(image, pos, y, 20);
						pos += image.getWidth();
					}
				} else if (part.startsWith("\001")) {
					GameCanvas.drawIcon(g, pos, y, Integer.parseInt(part.substring(1)));
					pos += 16;
				} else if (part.startsWith("\002")) {
					// Item icons are 10 pixels high and are centred vertically in the line.
					GameCanvas.drawSmallIcon(g, pos, y + ((lineHeight - 10) / 2), Integer.parseInt(part.substring(1)));
					pos += 10;
				} else if (part.startsWith("\u0018")) {
					break;
				} else {
					// Text scrolled left of l is clipped at l, and the clip always ends at r.
					if (pos < l) {
						g.setClip(l, y, r - l, lineHeight);
					} else {
						g.setClip(pos, y, r - pos, lineHeight);
					}
					g.setColor(color);
					g.drawString(part, pos, y, 20);
					pos += GameCanvas.font.stringWidth((part));
				}
			}
			cursor = temp + 1;
		}
		if (scroll) {
			if (scrollOffset >= (-lineWidth)) {
				scrollOffset -= 8;
			} else {
				scrollOffset = GameCanvas.width;
			}
		} else {
			scrollOffset = 0;
		}
	}

	/**
	 * Re-runs the static setup. After staticSuperCleaningRoutine has cleared colors, this call
	 * must run before draw meets a colour segment again.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("dg");
		colors = new int[] { 0x000000, 0xFF0000, 0xFFFF00, 0x00FF00, 0x0000FF, 0xFF00FF, 0xA00000, 0x0000A0,
				0x00A000, 0xFFFFFF };
	}

	public static void staticSuperCleaningRoutine() {
		currentColor = '\0';
		colors = null;
	}
}
