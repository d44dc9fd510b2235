/*
 * A label that is drawn each frame, either as text with a black one-pixel shadow or through
 * GameCanvas3.drawNumber; it can glide toward a target point while counting down its lifetime.
 * drawAndStep returns true once that count reaches zero. For text labels, measureWidth must run
 * first, because textWidth sets the clip width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class FloatingText
{
	public String text;
	public int textWidth;
	private int lineHeight = GameCanvas3.fontHeight;
	public int posX;
	public int posY;
	public int targetX;
	public int targetY;
	public int framesLeft;
	public int speed = 0;
	private int interval = 1;
	public boolean useImage;
	public String imageText;
	public byte imageIndex;

	public final boolean drawAndStep(Graphics g, int animTime)
	{
		if(useImage)
		{
			GameCanvas3.drawNumber(g, posX, posY, imageText, imageIndex);
		}
		else
		{
			g.setClip(posX, posY, textWidth, lineHeight);
			g.setColor(0);
			g.drawString(text, posX + 1, posY + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xFFFFFF);
			g.drawString(text, posX, posY, Graphics.TOP | Graphics.LEFT);
		}

		// Movement and the countdown advance only on ticks where animTime is a multiple of
		// interval, which is 1 by default.
		if(animTime % interval == 0)
		{
			if(speed > 0)
			{
				int dx = Math.abs(targetX - posX);
				int dy = Math.abs(targetY - posY);

				// Clamping framesLeft to the larger remaining distance keeps each step at least
				// one pixel; for example, dx=10, dy=4 and framesLeft=30 become 10, so x moves by 1
				// per tick.
				if(framesLeft > dx && framesLeft > dy)
					framesLeft = dx > dy ? dx : dy;

				if(framesLeft > 0)
				{
					posX += (targetX - posX) / framesLeft;
					posY += (targetY - posY) / framesLeft;
				}
			}

			framesLeft--;
		}

		// Only an exact zero reports completion, so a count that is already negative keeps falling
		// without ever finishing.
		if(framesLeft == 0)
			return true;
		else
			return false;
	}

	public final int measureWidth()
	{
		if(useImage)
		{
			textWidth = 7 * imageText.length();
		}
		else
		{
			textWidth = GameCanvas3.font.stringWidth(text);
		}

		return textWidth;
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("fu");
	}

	public static void staticSuperCleaningRoutine()
	{
	}

	 	static{
		CalraRel.classLoaded("fu");
	}
}
