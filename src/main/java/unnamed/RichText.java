package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class RichText {
    public int colorStart = -1;
    public int backgroundStart = -1;
    public int lineWidth;
    public int lineHeight;
    public String text;
    public String output;
    public int scrollX;
    public static char currentCode;
    private static int[] colorTable;
    public char defaultCode = 48;

    static {
        CalraRel.classLoaded("eo");
        colorTable = new int[]{0, 16711680, 16776960, 65280, 255, 16711935, 10485760, 160, 40960, 16777215};
    }

    // Splits one line of marked-up text into tab-separated items that fit into maxWidth; returns the next index
    public final int layout(String text, int start, int maxWidth, char defaultCode) {
        StringBuffer buf;
        (buf = new StringBuffer(text.length() - start + 1)).append('\u001b');
        buf.append(defaultCode);
        buf.append('\t');
        int i = start;
        this.scrollX = 0;
        this.lineWidth = 0;
        this.output = "";
        this.lineHeight = MainScreen.fontHeight + 2;
        currentCode = defaultCode;

        char ch;
        for(; i < text.length(); ++i) {
            if ((ch = text.charAt(i)) == 27) {
                ++i;
                if (i < text.length()) {
                    buf.append('\t');
                    buf.append(ch);
                    buf.append(ch = text.charAt(i));
                    buf.append('\t');
                    currentCode = ch;
                }
            } else {
                String picName;
                int index;
                if (ch == '{') {
                    if ((index = text.indexOf(125, i)) <= i) {
                        i = text.length();
                    } else {
                        if (index > i + 1) {
                            picName = text.substring(i + 1, index);
                            String drawable = null;
                            int picWidth = 16;
                            int picHeight = 16;
                            if (!picName.startsWith("`")) {
                                int iconIndex;
                                for(iconIndex = 0; iconIndex < MainScreen.mapNames.length; ++iconIndex) {
                                    if (picName.equals(MainScreen.mapNames[iconIndex])) {
                                        drawable = "\u0001" + iconIndex;
                                        break;
                                    }
                                }

                                if (iconIndex >= MainScreen.mapNames.length) {
                                    for(int spriteIndex = 0; spriteIndex < MainScreen.spriteNames.length; ++spriteIndex) {
                                        if (picName.equals(MainScreen.spriteNames[spriteIndex])) {
                                            picWidth = 10;
                                            picHeight = 10;
                                            drawable = "\u0002" + spriteIndex;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                picName = picName.substring(1);
                                Image img;
                                if ((img = (Image)MainScreen.imageCache.get(picName)) != null) {
                                    picWidth = img.getWidth();
                                    picHeight = img.getHeight();
                                    drawable = "\u0003" + picName;
                                }
                            }

                            if (drawable != null) {
                                if (this.lineWidth + picWidth >= maxWidth && this.lineWidth != 0) {
                                    break;
                                }

                                buf.append('\t');
                                buf.append(drawable);
                                buf.append('\t');
                                this.lineWidth += picWidth;
                                if (this.lineHeight < picHeight) {
                                    this.lineHeight = picHeight;
                                }
                            }
                        }

                        i = index;
                    }
                } else {
                    if (ch == 24) {
                        buf.append('\t');
                        buf.append(text.substring(i));
                        i = text.length();
                        break;
                    }

                    if (ch == 26) {
                        ++i;
                        break;
                    }

                    index = MainScreen.font.charWidth(ch);
                    if (this.lineWidth + index > maxWidth) {
                        break;
                    }

                    this.lineWidth += index;
                    buf.append(ch);
                }
            }
        }

        buf.append('\t');
        this.output = buf.toString();
        return i;
    }

    public final void draw(Graphics g, int color, int x, int y, int clipLeft, int clipRight, boolean scrollEnabled) {
        int drawX = x + this.scrollX;

        int start;
        for(int end = 0; (start = this.output.indexOf(9, end)) >= end; end = start + 1) {
            if (start > end) {
                String item;
                if ((item = this.output.substring(end, start)).startsWith("\u001b")) {
                    char switchChar;
                    color = (switchChar = item.charAt(1)) < '0' || switchChar > '9' ? 16777215 : colorTable[switchChar - 48];
                } else {
                    Image img;
                    if (item.startsWith("\u0003")) {
                        if (MainScreen.imageCache != null && (img = (Image)MainScreen.imageCache.get(item.substring(1))) != null) {
                            g.setClip(drawX, y, this.lineWidth, this.lineHeight);
                            g.drawImage(img, drawX, y, 20);
                            drawX += img.getWidth();
                        }
                    } else if (item.startsWith("\u0001")) {
                        MainScreen.drawIcon(g, drawX, y, Integer.parseInt(item.substring(1)));
                        drawX += 16;
                    } else if (item.startsWith("\u0002")) {
                        MainScreen.drawSmallIcon(g, drawX, y + (this.lineHeight - 10) / 2, Integer.parseInt(item.substring(1)));
                        drawX += 10;
                    } else {
                        if (item.startsWith("\u0018")) {
                            break;
                        }

                        if (drawX < clipLeft){
                            g.setClip(clipLeft, y, clipRight - clipLeft, this.lineHeight);
                        }else{
                            g.setClip(drawX, y, clipRight - drawX, this.lineHeight);
                        }
                        g.setColor(color);
                        g.drawString(item, drawX, y, 20);
                        drawX += MainScreen.font.stringWidth(item);
                    }
                }
            }
        }

        if (scrollEnabled) {
            if (this.scrollX >= -this.lineWidth) {
                this.scrollX -= 8;
            } else {
                this.scrollX = MainScreen.screenWidth;
            }
        } else {
            this.scrollX = 0;
        }

    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("eo");
        colorTable = new int[]{0, 16711680, 16776960, 65280, 255, 16711935, 10485760, 160, 40960, 16777215};
    }

    public static void staticSuperCleaningRoutine() {
        currentCode = '\0';
        colorTable = null;
    }
}
