/*
 * A text or icon label that is drawn each frame and glides toward a target position, counting down
 * frames until done. Set text or the icon fields, call measureWidth before drawing text so the
 * clip width is set, then call animate every frame until it returns true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class ScrollingText {
    private int lineHeight;
    public String text;
    public boolean isIcon;
    public String iconName;
    public byte iconId;
    public int speed;
    public int x, y;
    public int targetX, targetY;
    public int frames;
    private int interval;
    public int textWidth;

    public ScrollingText() {
        this.lineHeight = GameCanvas.fontHeight;
        this.speed = 0;
        this.interval = 1;
    }
    
    public final boolean animate(Graphics g, int frame) {
        if (this.isIcon) 
            GameCanvas.drawNumber(g, x, y, this.iconName, iconId);
        else {
            g.setClip(x, y, this.textWidth, this.lineHeight);
            g.setColor(0);
            g.drawString(this.text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            g.setColor(0xffffff);
            g.drawString(this.text, x, y, Graphics.TOP | Graphics.LEFT);
        }
        // Moves only on frames divisible by interval, which defaults to 1.
        if (frame % this.interval == 0) {
            if (this.speed > 0) {
                int dx = Math.abs(this.targetX - x);
                int dy = Math.abs(this.targetY - y);
                // Caps the remaining steps at the larger distance so each step moves at least one
                // pixel; with x 0, target 30 and 50 frames, frames becomes 30 and the first step
                // is 1.
                if (this.frames > dx && this.frames > dy)
                    this.frames = (dx > dy) ? dx : dy;
                if (this.frames > 0) {
                    // Each step covers the remaining distance divided by the remaining steps: 30
                    // pixels over 10 frames moves 3 per step.
                    this.x += (this.targetX - this.x) / this.frames;
                    this.y += (this.targetY - this.y) / this.frames;
                }
            }
            this.frames--;
        }
        // True only on the frame the counter reaches exactly 0; with speed 0 the label stays put
        // until then.
        if (this.frames == 0) {
            return true;
        }
        return false;
    }
    
    public final int measureWidth() {
        if (this.isIcon) {
            // Icons are measured at a fixed 7 pixels per character.
            this.textWidth = 7 * this.iconName.length();
        } else {
            this.textWidth = GameCanvas.font.stringWidth(this.text);
        }
        return this.textWidth;
    }
    
    static {
        CalraRel.classLoaded("de");
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("de");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
