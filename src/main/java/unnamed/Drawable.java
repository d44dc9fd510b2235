/*
 * Contract for objects that draw, remap an index and encode a Vector.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Drawable {
    void draw(Graphics graphics);
    int resolveIndex(int index);
    byte encode(Vector vector);
}
