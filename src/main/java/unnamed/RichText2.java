package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class RichText2 {
	public String rawText;
	public String encodedText;
	public int usedWidth;
	public int scrollX;
	public int lineHeight;
	public int hoverIndex;
	public int pressedIndex;
	public char colorCode;
	public static char lastChar;
	private static int[] colors;

	public RichText2() {
		this.hoverIndex = -1;
		this.pressedIndex = -1;
		this.colorCode = '0';
	}

	public final int layout(final String s, final int p, final int w,
			final char color) {
		final StringBuffer text = new StringBuffer(s.length() - p + 1);
		text.append('\u001b').append(color).append('\t');
		int index = p;
		this.scrollX = 0;
		this.usedWidth = 0;
		this.encodedText = "";
		this.lineHeight = Engine.fontHeight + 2;
		RichText2.lastChar = color;
		while (index < s.length()) {
			final char c = s.charAt(index);
			if (c == '\u001b') {
				++index;
				if (index < s.length()) {
					text.append('\t').append(c);
					text.append(RichText2.lastChar = s.charAt(index)).append(
							'\t');
				}
			} else if (c == '{') {
				final int findEnd = s.indexOf(125, index);
				if (findEnd > index) {
					if (findEnd > index + 1) {
						final String substring = s.substring(index + 1, findEnd);
						String text2 = null;
						int iconWidth = 16;
						int iconHeight = 16;
						if (substring.startsWith("`")) {
							final String key = substring.substring(1);
							final Image image = (Image) Engine.imageCache.get(key);
							if (image != null) {
								iconWidth = image.getWidth();
								iconHeight = image.getHeight();
								text2 = "\u0003" + key;
							}
						} else {
							int icon = 0;
							while (icon < Engine.firstList.length) {
								if (substring.equals(Engine.firstList[icon])) {
									text2 = "\u0001" + icon;
									break;
								}
								++icon;
							}
							if (icon >= Engine.firstList.length) {
								icon = 0;
								while (icon < Engine.secondList.length) {
									if (substring.equals(Engine.secondList[icon])) {
										text2 = "\u0002" + icon;
										iconWidth = (iconHeight = 10);
										break;
									}
									++icon;
								}
							}
						}
						if (text2 != null) {
							// the icon does not fit: it starts the next line
							if (this.usedWidth + iconWidth >= w && this.usedWidth != 0) {
								break;
							}
							text.append('\t').append(text2).append('\t');
							this.usedWidth += iconWidth;
							if (this.lineHeight < iconHeight) {
								this.lineHeight = iconHeight;
							}
						}
					}
					index = findEnd;
				} else {
					index = s.length();
				}
			} else if (c == '\u0018') {
				text.append('\t').append(s.substring(index));
				++index;
				break;
			} else if (c == '\u001a') {
				++index;
				break;
			} else {
				final int cw = Engine.font.charWidth(c);
				if (this.usedWidth + cw > w) {
					break;
				}
				this.usedWidth += cw;
				text.append(c);
			}
			++index;
		}
		text.append('\t');
		this.encodedText = text.toString();
		return index;
	}

	public final void render(final Graphics g, int color, final int x,
			int y1, final int leftBound, final int rightBound,
			final boolean scrolling) {
		int x2 = x + this.scrollX;
		int end;
		for (int i = 0; (end = this.encodedText.indexOf('\t', i)) >= i; i = end + 1) {
			if (end > i) {
				final String t = this.encodedText.substring(i, end);
				if (t.startsWith("\u001b")) {
					final char ccode = t.charAt(1);
					if (ccode >= '0' && ccode <= '9') {
						color = RichText2.colors[ccode - '0'];
					} else {
						color = 16777215;
					}
				} else if (t.startsWith("\u0003")) {
					if (Engine.imageCache != null) {
						final Image image = (Image) Engine.imageCache.get(t
								.substring(1));
						if (image != null) {
							g.setClip(x2, y1, this.usedWidth, this.lineHeight);
							g.drawImage(image, x2, y1, 20);
							x2 += image.getWidth();
						}
					}
				} else if (t.startsWith("\u0001")) {
					Engine.drawIcon(g, x2, y1, Integer.parseInt(t.substring(1)));
					x2 += 16;
				} else if (t.startsWith("\u0002")) {
					Engine.drawSmallIcon(g, x2, y1 + (this.lineHeight - 10) / 2,
							Integer.parseInt(t.substring(1)));
					x2 += 10;
				} else {
					if (t.startsWith("\u0018")) {
						break;
					}
					if (x2 < leftBound) {
						g.setClip(leftBound, y1, rightBound - leftBound,
								this.lineHeight);
					} else {
						g.setClip(x2, y1, rightBound - x2, this.lineHeight);
					}
					g.setColor(color);
					g.drawString(t, x2, y1, 20);
					x2 += Engine.font.stringWidth(t);
				}
			}
		}
		if (scrolling) {
			if (this.scrollX >= -this.usedWidth) {
				this.scrollX -= 8;
			} else {
				this.scrollX = Engine.screenWidth;
			}
		} else {
			this.scrollX = 0;
		}
	}

	static {
		CalraRel.classLoaded("q");
		RichText2.colors = new int[] { 0, 16711680, 16776960, 65280, 255,
				16711935, 10485760, 160, 40960, 16777215 };
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("q");
		RichText2.colors = new int[] { 0, 16711680, 16776960, 65280, 255,
				16711935, 10485760, 160, 40960, 16777215 };
	}

	public static void staticSuperCleaningRoutine() {
		RichText2.lastChar = '\0';
		RichText2.colors = null;
	}
}
