/*
 * Parses a packed sprite table into named byte frames, and draws one step of a frame as glyph
 * cells cut from a shared sheet. The constructor fills names, offsets, fileNames and frames from
 * one byte array. drawSprite looks a frame up by name, picks a step from the height/width
 * difference and places each part around an interpolated base point. If images is null, drawSprite
 * still walks the frame and returns 0 but draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class SpriteAtlas {

    private String[] names;

    private short[] offsets;

    private String[] fileNames;

    private byte[][] frames;

    public GlyphSet images;

    /**
     * Returns -1 when drawHeight is below drawWidth, and 1 when their difference exceeds the
     * frame's first byte. Otherwise it returns 0 after drawing the chosen step.
     */
    public final byte drawSprite(final Graphics graphics, final String spriteName, final byte flags,
            int spriteOffsetX, int spriteOffsetY, int offsetX, final int offsetY,
            final int drawWidth, final int drawHeight) {
        int widthDifference;
        if ((widthDifference = drawHeight - drawWidth) >= 0) {
            // Unknown names fall back to entry 5, so the table needs at least six entries for them
            // to draw.
            int spriteIndex = 5;

            for (int i = 0; i < this.names.length; ++i) {
                if (spriteName.equals(this.names[i])) {
                    spriteIndex = i;
                    break;
                }
            }

            int offset;
            if (widthDifference > (offset = (this.frames[spriteIndex])[0])) {
                return 1;
            }
            int baseX;
            int baseY;

            if (widthDifference != offset) {
                // Moves the base point part of the way from (spriteOffsetX, spriteOffsetY) toward
                // (offsetX, offsetY). For example, spriteOffsetX 0, offsetX 30, frame byte 4 and
                // difference 1 give baseX 0 + 30/3 = 10; integer division truncates.
                baseX = (offsetX - spriteOffsetX) / (offset - widthDifference) + spriteOffsetX;
                baseY = (offsetY - spriteOffsetY) / (offset - widthDifference) + spriteOffsetY;
            } else {

                baseX = offsetX;
                baseY = offsetY;
            }
            offset = 0x2;
            // Skip one -1 terminated part per step
            for (; widthDifference > 0; --widthDifference) {
                // Parts are runs of four-byte records, each run ended by a single -1 byte. Bytes 0
                // and 1 are a header, which is why the scan starts at 2.
                while ((this.frames[spriteIndex])[offset] != -1) {
                    offset += 0x4;
                }
                ++offset;
            }
            if (offset < (this.frames[spriteIndex]).length) {
                // There is no bounds check here, so the chosen part must end with -1 inside the
                // frame array.
                while (true) {
                    if ((this.frames[spriteIndex])[offset + 0x0] != -1) {
                        int offsetXAdjusted = 0;
                        int texturePart = 0;
                        // When flags is 1 and header byte 1 is non-zero, the part is mirrored: its
                        // x offset is negated and the next texture column is used.
                        if ((!(flags == 1) || (this.frames[spriteIndex])[0x1] == 0)) {
                            offsetXAdjusted = (this.frames[spriteIndex])[offset + 0x2];
                            texturePart = (this.frames[spriteIndex])[offset + 0x1];
                        } else {
                            offsetXAdjusted = -(this.frames[spriteIndex])[offset + 0x2];
                            texturePart = (this.frames[spriteIndex])[offset + 0x1] + 0x1;
                        }
                        spriteOffsetX = baseX + offsetXAdjusted;
                        spriteOffsetY = baseY + (this.frames[spriteIndex])[offset + 0x3];
                        if (this.images != null) {
                            final GlyphSet glyphs = this.images;
                            // The clip is a glyph-sized cell centred on spriteOffsetX with its
                            // bottom at spriteOffsetY. Shifting the sheet left by glyphWidth times
                            // alphas[texturePart] brings that sheet column into the cell, and
                            // parts past the end of alphas are skipped.
                            final int left = spriteOffsetX - glyphs.glyphWidth / 2;
                            graphics.setClip(left, spriteOffsetY - glyphs.glyphHeight,
                                    glyphs.glyphWidth, glyphs.glyphHeight);
                            if (texturePart < glyphs.alphas.length) {
                                graphics.drawImage(glyphs.sheet, left - glyphs.glyphWidth * glyphs.alphas[texturePart], spriteOffsetY, Graphics.LEFT | Graphics.BOTTOM);
                            }
                        }
                        offset += 0x4;
                    } else {
                        break;
                    }
                }
            }
            return 0;
        }
        return -1;
    }

    public SpriteAtlas(byte[] data) {
        // data[2] is the entry count, data[3] the file name count.
        names = new String[data[2]];
        // Each entry name takes four bytes from offset 4.
        for (int i = 0; i < names.length; ++i) {
            // Names are fixed four-byte fields; trim drops the padding at either end.
            names[i] = new String(data, 4 + i * 4, 4).trim();
        }

        offsets = new short[names.length];
        //Offsets follow the names
        int index = 4 + names.length * 4;


        for (int i = 0; i < names.length; ++i) {
            //Little-endian 16-bit offsets
            offsets[i] = (short) (((data[index] & 255)) 
                  + ((data[index + 1] & 255) << 8));
            index += 2;
        }
        //Where filenames start
        index = 4 + names.length * 6;
        // With an odd count the two-byte offsets stop two bytes short of a four-byte boundary. For
        // example, three entries give 4 + 18 = 22, which is padded to 24.
        if (names.length % 2 == 1) {
            //Pad to a four-byte boundary.
            index += 2;
        }
        fileNames = new String[data[3]];

        int end = index;

        //For all the filenames
        for (int i = 0; i < fileNames.length; ++i) {

            // Each file name ends with a zero byte; the next name starts just past it.
            for (; data[end] != 0; ++end) {
            }

            final byte[] fileNameBytes = new byte[end - index];
            //Copy full file name to bytes
            System.arraycopy(data, index, fileNameBytes, 0, end - index);
            //File names to string with the .ch extension
            fileNames[i] = new String(fileNameBytes) + ".ch";
            index = end + 1;
            end = index;
        }
        frames = new byte[names.length][];

        // Frame i spans from offsets[i] up to offsets[i + 1], so the offsets must rise in entry
        // order.
        for (int i = 0; i < names.length - 1; ++i) {
            //Each frame runs up to the next offset
            frames[i] = new byte[offsets[i + 1] - offsets[i]];
            System.arraycopy(data, offsets[i], frames[i], 0, frames[i].length);
        }
        //The last frame runs to the end of the data
        frames[names.length - 1] = new byte[data.length - offsets[names.length - 1]];
        System.arraycopy(data, offsets[names.length - 1], frames[names.length - 1],
                0, frames[names.length - 1].length);
    }

    static {
        CalraRel.classLoaded("fy");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("fy");
    }
    public static void staticSuperCleaningRoutine() {

    }
}
