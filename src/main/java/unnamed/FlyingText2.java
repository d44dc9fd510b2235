/*
 * Shows a short text or symbol string at (x, y) and, when speed is positive, moves it toward
 * (targetX, targetY) while counting steps down. textWidth, set by measureWidth, is the clip width
 * for plain text, so it has to be measured before the first draw. drawAndStep returns true once
 * the countdown reaches zero.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class FlyingText2 {
    public String text;
    public int textWidth;
    private int lineHeight = MainScreen.fontHeight;
    public int x;
    public int y;
    public int targetX;
    public int targetY;
    public int steps;
    public int speed = 0;
    private int interval = 1;
    public boolean useSymbols;
    public String symbols;
    public byte symbolType;

    static {
        CalraRel.classLoaded("em");
    }

    public final boolean drawAndStep(Graphics g, int frameCount) {
        if (this.useSymbols) {
            MainScreen.drawNumber(g, this.x, this.y, this.symbols, this.symbolType);
        } else {
            g.setClip(this.x, this.y, this.textWidth, this.lineHeight);
            g.setColor(0);
            // Black copy one pixel down-right, then white on top, gives a drop shadow.
            g.drawString(this.text, this.x + 1, this.y + 1, 20);
            g.setColor(16777215);
            g.drawString(this.text, this.x, this.y, 20);
        }

        // Only every interval-th frame moves and counts down; with speed 0 the text stays put and
        // steps acts as a plain timer.
        if (frameCount % this.interval == 0) {
            if (this.speed > 0) {
                int dx = Math.abs(this.targetX - this.x);
                int dy = Math.abs(this.targetY - this.y);
                // Caps steps at the larger pixel distance so each move covers at least one pixel:
                // dx 4, dy 2 and steps 10 give steps 4 and x moves 1 per step.
                if (this.steps > dx && this.steps > dy) {
                    this.steps = dx > dy ? dx : dy;
                }

                if (this.steps > 0) {
                    this.x += (this.targetX - this.x) / this.steps;
                    this.y += (this.targetY - this.y) / this.steps;
                }
            }

            --this.steps;
        }

        if (this.steps == 0) {
            return true;
        } else {
            return false;
        }
    }

    public final int measureWidth() {
        if (this.useSymbols) {
            // Symbols take a fixed 7 pixels each, so three symbols measure 21.
            this.textWidth = 7 * this.symbols.length();
        } else {
            this.textWidth = MainScreen.font.stringWidth(this.text);
        }

        return this.textWidth;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("em");
    }

    public static void staticSuperCleaningRoutine() {}
}
