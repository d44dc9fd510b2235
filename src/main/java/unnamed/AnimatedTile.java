/*
 * Holds one tile animation decoded from a byte array: its size, ranges of column entries for each
 * frame, and a strip image. drawFrame draws one column of the strip per call. drawForState is the
 * entry point used with a MapActor: it records the tile size on the actor once, then calls
 * drawFrame. drawFrame picks the column from the actor's frame index and a running frame counter.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class AnimatedTile {
    private byte frameCount;
    private byte[] frameOffsets;
    public byte[] alphas;
    public String title;
    
    public byte width;
    public byte height;
    
    public Image image = null;
    
    /**
     * Byte layout: bytes 2 and 3 hold width and height, and byte 6 the frame count n. Next come
     * n+1 offsets, a count byte, that many column entries, and image data filling the rest of the
     * array.
     */
    public AnimatedTile(byte[] data, String title) {
        this.title = title;
        this.width = data[2];
        this.height = data[3];
        this.frameCount = data[6];
        this.frameOffsets = new byte[this.frameCount + 1];
        System.arraycopy(data, 7, this.frameOffsets, 0, this.frameCount + 1);
        byte alphaCount = data[7 + this.frameCount];
        // The array is sized by the last offset, but only alphaCount bytes are copied into it, so
        // any slots past alphaCount stay zero.
        this.alphas = new byte[this.frameOffsets[this.frameCount]];
        System.arraycopy(data, 8 + this.frameCount, this.alphas, 0, alphaCount);
        this.image = Image.createImage(data, 8 + this.frameCount + alphaCount, data.length
                - (8 + this.frameCount + alphaCount));
    }

    public final void drawFrame(Graphics g, int x, int y, int frame, int frames) {
       g.setClip(x + 8 - this.width / 2, y - this.height, this.width, this.height);
       byte b = this.alphas[0];
       // Frame f cycles through entries offsets[f] to offsets[f+1]-1. For offsets {0,3,5}, f=1 and
       // frames=7 this gives 0+3+(7 % 2)=4 for f=0? No: f=1 gives 3 + 7 % 2 = 4, so entry 4.
       // Frames at or past frameCount use entry 0.
       if (frame < this.frameCount)
           b = this.alphas[this.frameOffsets[frame]
                           + (frames % (this.frameOffsets[frame + 1]
                                   - this.frameOffsets[frame]))];
       // An entry of 0xff draws nothing. Any other value b shifts the strip left by width*b, so
       // column b lands inside the clip set above.
       if ((b & 0xff) < 0xff) {
           int x1 = x + (8 - this.width / 2 - this.width * b);
           g.drawImage(this.image, x1, y,
                   Graphics.LEFT | Graphics.BOTTOM);
       }
    }

    public final void drawForState( Graphics g, MapActor actor, int offsetX, int offsetY, int frames ) {
        // A zero spriteWidth marks an actor whose size has not been copied yet.
        if ( actor.spriteWidth == 0 ) {
            actor.spriteWidth = this.width;
            actor.spriteHeight = this.height;
        }
        this.drawFrame( g, offsetX, offsetY, actor.frameIndex, frames );
    }
    
    static {
        CalraRel.classLoaded("dc");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("dc");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
