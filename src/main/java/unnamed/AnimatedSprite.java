/*
 * Decodes a packed sprite record into a cell size, a per-frame table of strip columns and an
 * image, then draws one cell of that image strip per call. drawAnimated seeds an NpcSprite's
 * timing fields on first use and hands off to drawFrame, which picks the column from the frame
 * number and a tick counter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class AnimatedSprite {
    public String name;
    public byte charWidth;
    public byte charHeight;
    private byte frameCount;
    private byte[] frameOffsets;
    public byte[] alphaTable;
    public Image image = null;

    static {
        CalraRel.classLoaded("ek");
    }

    /**
     * Layout: bytes 2 and 3 give the cell size, byte 6 the frame count n, bytes 7 to 7+n the n+1
     * frame offsets, then the table, then encoded image bytes to the end; the last offset byte
     * also serves as the table length.
     */
    public AnimatedSprite(byte[] data, String name) {
        this.name = name;
        this.charWidth = data[2];
        this.charHeight = data[3];
        this.frameCount = data[6];
        this.frameOffsets = new byte[this.frameCount + 1];
        System.arraycopy(data, 7, this.frameOffsets, 0, this.frameCount + 1);
        byte alphaLen = data[7 + this.frameCount];
        this.alphaTable = new byte[this.frameOffsets[this.frameCount]];
        System.arraycopy(data, 8 + this.frameCount, this.alphaTable, 0, alphaLen);
        this.image = Image.createImage(data, 8 + this.frameCount + alphaLen, data.length - (8 + this.frameCount + alphaLen));
    }

    public final void drawFrame(Graphics g, int x, int y, int frame, int tickCount) {
        g.setClip(x + 8 - this.charWidth / 2, y - this.charHeight, this.charWidth, this.charHeight);
        byte alpha = this.alphaTable[0];
        if (frame < this.frameCount) {
            // Each frame cycles through its own slice of the table: offsets {0,3,5}, frame 1, tick
            // 7 give entry 3 + 7 % 2 = 4.
            alpha = this.alphaTable[this.frameOffsets[frame] + tickCount % (this.frameOffsets[frame + 1] - this.frameOffsets[frame])];
        }

        if ((alpha & 255) < 255) {
            // Shifts the strip left by whole cells so the chosen column falls inside the clip; an
            // entry of 255 skips drawing.
            int drawX = x + (8 - this.charWidth / 2 - this.charWidth * alpha);
            g.drawImage(this.image, drawX, y, 36);
        }

    }

    public final void drawAnimated(Graphics g, NpcSprite npc, int x, int y, int tickCount) {
        if (npc.frameTime == 0) {
            npc.frameTime = this.charWidth;
            npc.idleTime = this.charHeight;
        }

        this.drawFrame(g, x, y, npc.animFrame, tickCount);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ek");
    }

    public static void staticSuperCleaningRoutine() {}
}
