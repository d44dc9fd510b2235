package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class StyledText {
	public int lineStart = -1;
	public int lineEnd = -1;
	public int lineWidth;
	public int lineHeight;
	public String rawText;
	public String encodedText;
	public int scrollX;
	public char defaultTag = '0';
	private static int[] colorTable;
	public static char lastChar;

	static {
		CalraRel.classLoaded("by");
		colorTable = new int[] { 
			0, 16711680, 16776960, 
			65280, 255, 16711935, 
			10485760, 160, 40960, 
			16777215
		};
	}

	public final int layout(String text, int lineStart, int lineWidthLimit, char defaultTag) {
		int offset = lineStart;
		StringBuffer buffer;
		
		(buffer = new StringBuffer(text.length() - lineStart + 1)).append((char) 27);
		buffer.append(defaultTag);
		buffer.append('\t');
		scrollX = 0;
		lineWidth = 0;
		encodedText = "";
		lineHeight = Engine.fontHeight + 2;
		StyledText.lastChar = defaultTag;
		// 每排为last token或text超过lineWidthLimit或text最末段
		for(; offset < text.length(); offset++) {
			char ch;
			if((ch = text.charAt(offset)) == (char) 27) {
				if(++offset < text.length()) {
					buffer.append('\t');
					buffer.append(ch);
					buffer.append(ch = text.charAt(offset));
					buffer.append('\t');
					StyledText.lastChar = ch;
				}
			} else if(ch == '{') {
				int end;
				if((end = text.indexOf('}', offset)) > offset) {
					if(end > offset + 1) {
						String name = text.substring(offset + 1, end);
						String encoded = null;
						int iconWidth = 16;
						int iconHeight = 16;
						if(!name.startsWith("`")) {
							int i;
							for(i = 0; i < Engine.nameList.length; i++) {
								if(name.equals(Engine.nameList[i])) {
									encoded = new StringBuffer().append((char) 1).append(i).toString(); 
									break;
								}
							}
							if(i >= Engine.nameList.length) {
								for(i = 0; i < Engine.altNameList.length; i++) {
									if(name.equals(Engine.altNameList[i])) {
										encoded = new StringBuffer().append((char) 2).append(i).toString();
										iconWidth = 10;
										iconHeight = 10;
										break;
									}
								}
							}
						} else {
							String key = name.substring(1);
							Image image;
							if((image = (Image) Engine.imageCache.get(key)) != null) {
								iconWidth = image.getWidth();
								iconHeight = image.getHeight();
								encoded = new StringBuffer().append((char) 3).append(key).toString();
							}
						}
						if(encoded != null) {
							if(lineWidth + iconWidth >= lineWidthLimit && lineWidth != 0) {
								break;
							}
							buffer.append('\t');
							buffer.append(encoded);
							buffer.append('\t');
							lineWidth += iconWidth;
							if(lineHeight < iconHeight) {
								lineHeight = iconHeight;
							}
						}
					}
					offset = end;
				} else {
					offset = text.length();
				}
			} else if(ch == (char) 24) {
				buffer.append('\t');
				buffer.append(text.substring(offset));
				offset++;
				break;
			} else if(ch == (char) 26) {
				offset++;
				break;
			} else {
				int charWidth = Engine.font.charWidth(ch);
				if(lineWidth + charWidth > lineWidthLimit) {
					break;
				}
				lineWidth += charWidth;
				buffer.append(ch);
			}
		}
		buffer.append('\t');
		encodedText = buffer.toString();
		return offset;
	}

	public final void draw(Graphics g, int defaultColor, int x, int y, int leftX, int rightX, boolean scroll) {
		x += scrollX;
		int end;
		for(int i = 0; (end = this.encodedText.indexOf('\t', i)) >= i; i = end + 1) {
			if(end > i) {
				String token;
				if((token = this.encodedText.substring(i, end)).startsWith("\u001b")) {
					char ctrlCode;
					if((ctrlCode = token.charAt(1)) >= 48 && ctrlCode <= 57) {
						defaultColor = colorTable[ctrlCode - 48];
					} else {
						defaultColor = 0xffffff;
					}
				} else if(token.startsWith("\u0003")) {
					Image image;
					if(Engine.imageCache != null && (image = (Image) Engine.imageCache.get(token.substring(1))) != null) {
						g.setClip(x, y, lineWidth, lineHeight);
						g.drawImage(image, x, y, 20);
						x += image.getWidth();
					}
				} else if(token.startsWith("\u0001")) {
					Engine.drawIcon(g, x, y, Integer.parseInt(token.substring(1)));
					x += 16;
				} else if(token.startsWith("\u0002")) {
					Engine.drawSmallIcon(g, x, y + (lineHeight - 10) / 2, Integer.parseInt(token.substring(1)));
					x += 10;
				} else if(token.startsWith("\u0018")) {
					break;
				} else {
					if(x < leftX) {
						g.setClip(leftX, y, rightX - leftX, lineHeight);
					} else {
						g.setClip(x, y, rightX - x, lineHeight);
					}
					g.setColor(defaultColor);
					g.drawString(token, x, y, 20);
					x += Engine.font.stringWidth(token);
				}
			}
		}
		if(scroll) {
			if(scrollX >= -lineWidth) {
				scrollX -= 8;
			} else {
				scrollX = Engine.screenWidth;
			}
		} else {
			scrollX = 0;
		}
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("by");
		colorTable = new int[] { 
			0, 16711680, 16776960, 
			65280, 255, 16711935, 
			10485760, 160, 40960, 
			16777215
		};
	}

	public static void staticSuperCleaningRoutine() {
		lastChar = '\0';
		colorTable = null;
	}
}
