package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class ColoredText {

    public String text;
    public String encoded;

    public int scrollX;

    public int lineWidth;
    public int lineHeight;

    public int firstIndex = -1;

    public int lastIndex = -1;

    public char defaultColorCode = 48;

    private static int[] palette = new int[]{
        0x000000,
        0xFF0000,
        0xFFFF00,
        0x00FF00,
        0x0000FF,
        0xFF00FF,
        0xA00000,
        0x00A0,
        0xA000, 
        0xFFFFFF
    };

    public static char lastChar;

    public final int wrapText(final String str, final int start, final int maxWidth, final char colorCode) {


        StringBuffer encodedBuffer;
        (encodedBuffer = new StringBuffer(str.length() - start + 1))
            .append('\u001b');

        encodedBuffer.append(colorCode);
        encodedBuffer.append('\t');

        int index = start;
        this.scrollX = 0;

        this.lineWidth = 0;

        this.encoded = "";

        this.lineHeight = GameCanvas3.fontHeight + 2;

        lastChar = colorCode;

        for (; index < str.length(); ++index) {

            final char ch;
            if ((ch = str.charAt(index)) == '\u001b') {
                //Check if it's color and the next char exists
                if (++index < str.length()) {

                    encodedBuffer.append('\t');
                    encodedBuffer.append(ch);
                    char colorChar = str.charAt(index);
                    encodedBuffer.append(colorChar);
                    encodedBuffer.append('\t');
                    lastChar = colorChar;

                }
            } else {
                //Chat links to item images
                if (ch == '{') {
                    final int endIndex;
                    //Without a closing brace the rest of the string is skipped
                    if ((endIndex = str.indexOf('}', index)) > index) {
                        if (endIndex > index + 1) {
                            //Grab whatever is between the { }
                            final String key;
                            String itemImageId;
                            int width = 16;
                            int height = 16;
                            itemImageId = null;

                            //If it doesn't start with `
                            if (!(key = str.substring(index + 1, endIndex)).startsWith("`")) {

                                int gfxIndex;
                                //Hardcoded item gfxes
                                for (gfxIndex = 0; gfxIndex < GameCanvas3.itemNames.length; ++gfxIndex) {
                                    //Compare item name with hardcoded item list
                                    if (key.equals(GameCanvas3.itemNames[gfxIndex])) {
                                        itemImageId = "\u0001" + gfxIndex;
                                        break;
                                    }
                                }
                                //Otherwise look in the table of small icons
                                if (gfxIndex >= GameCanvas3.itemNames.length) {
                                    for (gfxIndex = 0; gfxIndex < GameCanvas3.itemCodes.length; ++gfxIndex) {
                                        //Compare item name with hardcoded item list
                                        if (key.equals(GameCanvas3.itemCodes[gfxIndex])) {
                                            itemImageId = "\u0002" 
                                                    + gfxIndex;
                                            width = 10;
                                            height = 10;
                                            break;
                                        }
                                    }
                                }
                            } else {
                                final String fileName = key.substring(1);
                                final Image imgFromFileName;
                                //Size of image from cache
                                if ((imgFromFileName = (Image) GameCanvas3.imageCache.get(fileName)) != null) {
                                    width = imgFromFileName.getWidth();
                                    height = imgFromFileName.getHeight();
                                    itemImageId = "\u0003" + fileName;
                                }
                            }

                            if (itemImageId != null) {
                                //If the image doesn't fit on the line
                                if (this.lineWidth + width >= maxWidth && this.lineWidth != 0) {
                                    break;
                                }
                                encodedBuffer.append('\t');
                                encodedBuffer.append(itemImageId);
                                encodedBuffer.append('\t');
                                this.lineWidth += width;
                                if (this.lineHeight < height) {
                                    this.lineHeight = height;
                                }
                            }
                        }
                        index = endIndex;
                    } else {
                        index = str.length();
                    }
                } else {
                    //Copy the rest of the string unchanged
                    if (ch == '\u0018') {
                        encodedBuffer.append('\t');
                        encodedBuffer.append(str.substring(index));
                        ++index;
                        break;
                    }
                    //Forced end of line
                    if (ch == '\u001a') {
                        ++index;
                        break;
                    }
                    //Add regular character to string
                    final int width = GameCanvas3.font.charWidth(ch);
                    //Stop when the line is full
                    if (this.lineWidth + width > maxWidth) {
                        break;
                    }
                    //Add width of char.
                    this.lineWidth += width;
                    encodedBuffer.append(ch);
                }
            }
        }

        encodedBuffer.append('\t');
        this.encoded = encodedBuffer.toString();
        return index;
    }

    public final void drawText(Graphics graphics, int color, int x, int y, int left, int right,
            boolean scrolling) {
        int pos = x + this.scrollX;
        int last = 0;
        int tabIndex;
        while ((tabIndex = this.encoded.indexOf('\u0009', last))
                >= last) {

            if (tabIndex > last) {
                String token;
                if ((token = this.encoded.substring(last, tabIndex)).startsWith("\u001b")) {
                    char code;
                    if ((code = token.charAt(1)) >= '0' && code <= '9') {
                        color = ColoredText.palette[code - '0'];
                    } else {
                        color = 0xFFFFFF;
                    }
                } else if (token.startsWith("\u0003")) {
                    final Image cachedImage;
                    if (GameCanvas3.imageCache != null
                            && (cachedImage = (Image) GameCanvas3.imageCache.get(token.substring(1))) != null) {
                        graphics.setClip(pos, y, this.lineWidth, this.lineHeight);
                        graphics.drawImage(cachedImage, pos, y, Graphics.LEFT | Graphics.TOP);
                        pos += cachedImage.getWidth();
                    }
                } else if (token.startsWith("\u0001")) {
                    GameCanvas3.drawIcon(graphics, pos, y, Integer.parseInt(token.substring(1)));
                    pos += 16;
                } else if (token.startsWith("\u0002")) {
                    GameCanvas3.drawSmallIcon(graphics, pos, y + (this.lineHeight - 10) / 2, Integer.parseInt(token.substring(1)));
                    pos += 10;
                } else if (token.startsWith("\u0018")) {
                    break;
                } else {
                    if (pos < left) {
                        graphics.setClip(left, y, right - left, this.lineHeight);
                    } else {
                        graphics.setClip(pos, y, right - pos, this.lineHeight);
                    }
                    graphics.setColor(color);
                    graphics.drawString(token, pos, y, Graphics.LEFT | Graphics.TOP);
                    pos += GameCanvas3.font.stringWidth(token);
                }
            }
            last = tabIndex + 1;
        }
        if (!scrolling) {
            this.scrollX = 0;
            return;
        }

        if (this.scrollX >= -this.lineWidth) {
            this.scrollX -= 8;
        } else {
            this.scrollX = GameCanvas3.screenWidth;
        }
    }

    static {
        CalraRel.classLoaded("fw");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("fw");
        ColoredText.palette = new int[]{
            0x000000,
            0xFF0000,
            0xFFFF00,
            0x00FF00,
            0x0000FF,
            0xFF00FF,
            0xA00000,
            0x00A0,
            0xA000, 
            0xFFFFFF
        };
    }
    public static void staticSuperCleaningRoutine() {

        lastChar = 0;
        ColoredText.palette = null;
    }
}
