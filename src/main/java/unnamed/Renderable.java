/*
 * Interface: paint to a Graphics, map an int index to an int, pick a byte from a Vector.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Renderable {
  void paint(Graphics g);

  int itemAt(int index);

  byte pick(Vector items);
}
