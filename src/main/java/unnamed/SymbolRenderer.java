/*
 * Declares painting, an int-to-int lookup and picking a byte from a Vector.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface SymbolRenderer {

    void paint(Graphics g);

    int symbolAt(int i);

    byte pickFrom(Vector vector);
}
