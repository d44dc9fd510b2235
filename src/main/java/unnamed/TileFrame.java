/*
 * Builds one frame from a packed record. The low nibble of the first byte plus one gives
 * paletteCount, bit 4 sets mirrored, and the second byte is skipped. Next come 20 header bytes per
 * palette entry, and the remaining bytes are decoded as an image.
 */
package unnamed;

import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class TileFrame
{
	public byte[] header;
	public byte paletteCount;
	public boolean mirrored;
	public Image image;

	public TileFrame(byte[] data, int offset, int endOffset)
	{
		paletteCount = (byte) ((data[offset] & 15) + 1);
		mirrored = (data[offset] & 16) >= 16;

		header = new byte[20 * paletteCount];
		System.arraycopy(data, offset + 2, header, 0, 20 * paletteCount);

		// endOffset acts as the record's length; for example, offset 100, one entry and endOffset
		// 500 decode 478 image bytes starting at 122.
		image = Image.createImage(data, 20 * paletteCount + offset + 2, endOffset - (20 * paletteCount + 2));
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("fr");
	}

	public static void staticSuperCleaningRoutine()
	{
	}

	 	static{
		CalraRel.classLoaded("fr");
	}
}
