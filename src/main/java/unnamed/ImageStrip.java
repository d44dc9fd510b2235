/*
 * Unpacks one frame block at a given offset: a count and mirror byte, a skipped byte, 20 header
 * bytes per frame, then image data filling the rest of imageLength.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class ImageStrip {
    public byte[] header;
    public byte frameCount;
    public boolean mirrored;
    public Image image;

    static {
        CalraRel.classLoaded("ej");
    }

    public ImageStrip(byte[] data, int offset, int imageLength) {
        // Low nibble is count minus one, so 1 to 16 frames; a nibble of 2 gives 3 frames, 60
        // header bytes and the image at offset + 62.
        this.frameCount = (byte)((data[offset] & 15) + 1);
        this.mirrored = (data[offset] & 16) >= 16;
        this.header = new byte[20 * this.frameCount];
        System.arraycopy(data, offset + 2, this.header, 0, 20 * this.frameCount);
        this.image = Image.createImage(data, 20 * this.frameCount + offset + 2, imageLength - (20 * this.frameCount + 2));
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ej");
    }

    public static void staticSuperCleaningRoutine() {}
}
