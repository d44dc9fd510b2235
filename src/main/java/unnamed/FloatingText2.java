/*
 * Holds one text label, or a number drawn through Engine.drawNumber, that glides toward a target
 * point. The owner sets the public fields, may call measureWidth, and then calls drawAndStep once
 * per frame until it returns true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class FloatingText2 {
	public String text;
	public int width;
	private int lineHeight;
	public int x;
	public int y;
	public int targetX;
	public int targetY;
	public int steps;
	public int speed;
	private int tickInterval;
	public boolean isImage;
	public String imageText;
	public byte imageKind;

	public FloatingText2() {
		this.lineHeight = Engine.fontHeight;
		this.speed = 0;
		this.tickInterval = 1;
	}

	/**
	 * Draws first, then on each tick moves by the remaining distance divided by steps, so x=0,
	 * targetX=10, steps=5 gives x=2. When both axis distances are below steps, steps is cut to the
	 * larger distance. steps falls by one each tick even when speed is 0, and the method returns
	 * true when steps reaches zero.
	 */
	public final boolean drawAndStep(final Graphics g, final int frameCounter) {
		if (this.isImage) {
			Engine.drawNumber(g, this.x, this.y, this.imageText, this.imageKind);
		} else {
			// A black copy offset by one pixel under the white one gives a shadow, clipped to the
			// width measured earlier.
			g.setClip(this.x, this.y, this.width, this.lineHeight);
			g.setColor(0);
			g.drawString(this.text, this.x + 1, this.y + 1, 20);
			g.setColor(16777215);
			g.drawString(this.text, this.x, this.y, 20);
		}
		if (frameCounter % this.tickInterval == 0) {
			if (this.speed > 0) {
				final int dx = Math.abs(this.targetX - this.x);
				final int dy = Math.abs(this.targetY - this.y);
				if (this.steps > dx && this.steps > dy) {
					this.steps = (dx > dy ? dx : dy);
				}
				if (this.steps > 0) {
					this.x += (this.targetX - this.x) / this.steps;
					this.y += (this.targetY - this.y) / this.steps;
				}
			}
			--this.steps;
		}
		return this.steps == 0;
	}

	public final int measureWidth() {
		if (this.isImage) {
			this.width = 7 * this.imageText.length();
		} else {
			this.width = Engine.font.stringWidth(this.text);
		}
		return this.width;
	}

	static {
		CalraRel.classLoaded("o");
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("o");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
