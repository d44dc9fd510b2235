/*
 * Decodes a palette block from a slice of a byte array. One header byte gives the colour count and
 * a transparency bit, then 20-byte colour entries follow, and the remaining bytes form the image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class PaletteImage {
    public byte[] colors;
    public byte colorCount;
    public boolean transparent;
    public Image image;
    
    public PaletteImage(byte[] data, int offset, int length) {
        // A header of 0x13 gives 3+1 = 4 colours, transparent, 80 entry bytes starting at
        // offset+2, and an image of length-82 bytes.
        this.colorCount = (byte) ((data[offset] & 0x0f) + 1);
        this.transparent = (data[offset] & 0x10) >= 0x10;
        this.colors = new byte[20 * this.colorCount];
        
        System.arraycopy( data, offset + 2, this.colors, 0, 20*this.colorCount );
        this.image = Image.createImage(data, 20 * this.colorCount + offset + 2,
                length - (20 * this.colorCount + 2));
    }
    
    static {
        CalraRel.classLoaded("db");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("db");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
