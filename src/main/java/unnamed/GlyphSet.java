/*
 * Parses a packed byte record into a glyph size, a per-glyph run of frame entries and a strip
 * image, then draws one strip column clipped just above a point. drawGlyphState first seeds an
 * actor's scriptTimer and speed from the glyph size, then draws the actor's animFrame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class GlyphSet
{
	public String label;
	public byte glyphWidth;
	public byte glyphHeight;
	private byte frameLimit;
	private byte[] offsets;
	public byte[] alphas;
	public Image sheet = null;

	public GlyphSet(byte[] tiles, String label)
	{
		this.label = label;
		glyphWidth = tiles[2];
		glyphHeight = tiles[3];
		frameLimit = tiles[6];

		offsets = new byte[frameLimit + 1];
		System.arraycopy(tiles, 7, offsets, 0, frameLimit + 1);

		// This byte is also the last value copied into offsets, so the frame table's length equals
		// offsets[frameLimit] and the image bytes start right after it.
		byte alphaSize = tiles[7 + frameLimit];
		alphas = new byte[offsets[frameLimit]];
		System.arraycopy(tiles, 8 + frameLimit, alphas, 0, alphaSize);

		sheet = Image.createImage(tiles, 8 + frameLimit + alphaSize, tiles.length - (8 + frameLimit + alphaSize));
	}

	public final void drawGlyph(Graphics g, int x, int y, int glyphIndex, int animIndex)
	{
		g.setClip(x + 8 - glyphWidth / 2, y - glyphHeight, glyphWidth, glyphHeight);
		byte alpha = alphas[0];

		// Glyph g cycles through entries offsets[g] to offsets[g+1]-1; for example, bounds 2 and 5
		// with animIndex 7 pick entry 2+7%3=3. Indices at or past frameLimit use entry 0.
		if(glyphIndex < frameLimit)
			alpha = alphas[offsets[glyphIndex] + animIndex % (offsets[glyphIndex + 1] - offsets[glyphIndex])];

		// An entry of 255 (-1 as a byte) draws nothing; any other value shifts the strip left by
		// that many glyph widths so the chosen column lands in the clip.
		if((alpha & 255) < 255)
		{
			int dstX = x + (8 - glyphWidth / 2 - glyphWidth * alpha);
			g.drawImage(sheet, dstX, y, Graphics.LEFT | Graphics.BOTTOM);
		}
	}

	public final void drawGlyphState(Graphics g, MapActor2 actor, int x, int y, int animIndex)
	{
		if(actor.scriptTimer == 0)
		{
			actor.scriptTimer = (short) glyphWidth;
			actor.speed = (short) glyphHeight;
		}

		drawGlyph(g, x, y, (actor).animFrame, animIndex);
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("fs");
	}

	public static void staticSuperCleaningRoutine()
	{
	}

	 	static{
		CalraRel.classLoaded("fs");
	}
}
