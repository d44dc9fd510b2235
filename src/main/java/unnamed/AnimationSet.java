/*
 * Parses a packed byte buffer into named animations, each with its own block of frame data, plus
 * zero-terminated file names given a ".ch" suffix. drawFrame finds an animation by name and counts
 * the cycles since it began. It then interpolates a position between two points and walks the
 * block to the current frame's parts, drawing each part as one cell of the image strip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class AnimationSet
{
    private String names[];
    private byte frames[][];
    private String fileNames[];
    /**
     * Start byte, within the constructor's input, of each animation's frame block; each block runs
     * to the next start, and the last runs to the end of the buffer.
     */
    private short offsets[];
    public FontGlyph image;

    static
    {
        CalraRel.classLoaded("ca");
    }
    
    /**
     * Bytes 2 and 3 hold the animation and file counts, followed by 4-byte trimmed names and
     * 16-bit little-endian offsets. For 3 animations the names fill bytes 4-15 and the offsets
     * 16-21, and the odd count moves the file names from 22 to 24.
     */
    public AnimationSet(byte input[])
    {
        int nameStart = 0;
        int nameEnd = 0;
        byte nAnims = input[2];
        byte nFiles = input[3];
        names = new String[nAnims];
        for(int i = 0; i < nAnims; i++)
            names[i] = new String(input, 4 + i * 4, 4).trim();
        offsets = new short[nAnims];
        int pos_ = 4 + (nAnims << 2);
        for(int i = 0; i < nAnims; i++)
        {
            offsets[i] = (short)((0xff & input[pos_]) + ((0xff & input[pos_+1]) << 8));
            pos_ += 2;
        }
        nameStart = 4 + nAnims * 6;
        if(nAnims % 2 == 1) nameStart += 2;
        fileNames = new String[nFiles];
        nameEnd = nameStart;
        for(int i = 0; i < nFiles; i++)
        {
            while(input[nameEnd] != 0) nameEnd++;
            byte fileName[] = new byte[nameEnd - nameStart];
            System.arraycopy(input, nameStart, fileName, 0, nameEnd - nameStart);
            fileNames[i] = new String(fileName) + ".ch";
            nameStart = nameEnd + 1;
            nameEnd++;
        }
        frames = new byte[nAnims][];
        int frameLength;
        for(int i = 0; i < nAnims - 1; i++)
        {
            frameLength = offsets[i + 1] - offsets[i];
            frames[i] = new byte[frameLength];
            System.arraycopy(input, offsets[i], frames[i], 0, frameLength);
        }
        frameLength = input.length - offsets[nAnims - 1];
        frames[nAnims - 1] = new byte[frameLength];
        System.arraycopy(input, offsets[nAnims - 1], frames[nAnims - 1], 0, frameLength);
    }

    /**
     * Returns -1 before the animation starts, 1 once more cycles have passed than the frame count
     * in byte 0 of its block, else 0. Byte 1 non-zero allows mirroring, and the part lists start
     * at byte 2.
     */
    public final byte drawFrame(Graphics graphics, String animName, byte flip, int x1, int y1, int x2, int y2, int elapsedCycles, int curCycles)
    {
        byte _frames[];
        
        if ((elapsedCycles = curCycles - elapsedCycles) < 0) {
            return -1;
        }

        int animIndex = 5;
        for(int i = 0; i < names.length; i++) {
            if(animName.equals(names[i])) {
                animIndex = i;
                break;
            }
        }

        byte totalFrames;
        if(elapsedCycles > (totalFrames = (_frames = frames[animIndex])[0])) {
            return 1;
        }

        int xpixDisp, ypixDisp;
        if(elapsedCycles == totalFrames) {
            xpixDisp = x2;
            ypixDisp = y2;
        } else {
            // Moves 1/(remaining frames) of the way from x1 to x2: x1=0, x2=30, 4 frames and 1
            // elapsed give 30/3 = 10. The equal case above avoids dividing by zero.
            xpixDisp = (x2 - x1) / (totalFrames - elapsedCycles) + x1;
            ypixDisp = (y2 - y1) / (totalFrames - elapsedCycles) + y1;
        }

        int cursor = 2;

        // Skip the parts of the preceding frames, each list ends with -1
        for(; elapsedCycles > 0; elapsedCycles--) {
            while(_frames[cursor] != -1) {
                cursor += 4;
            }

            cursor++;
        }

        if(cursor < _frames.length) {
            while(_frames[cursor] != -1) {
                int x, imageIndex;
                // A mirrored part reflects its x offset and uses the next image index.
                if(flip == 1 && _frames[1] != 0) {
                    x = xpixDisp - _frames[cursor + 2];
                    imageIndex = _frames[cursor + 1] + 1;
                } else {
                    x = xpixDisp + _frames[cursor + 2];
                    imageIndex = _frames[cursor + 1];
                }

                int y = ypixDisp + _frames[cursor + 3];
                if (image != null) {
                    FontGlyph img = image;
                    // The clip is one cell wide, centred on x with its bottom at y. Shifting the
                    // strip left by width times the cell's alphas entry puts that cell under the
                    // clip, and anchor 36 is bottom-left.
                    int left = x - img.width / 2;
                    graphics.setClip(left, y - img.height, img.width, img.height);
                    if(imageIndex < img.alphas.length)
                        graphics.drawImage(img.image, left - img.width * img.alphas[imageIndex], y, 36);
                }
                cursor += 4;
            }
        }
        return 0;
    }

    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("ca");
    }

    public static void staticSuperCleaningRoutine() {}
}
