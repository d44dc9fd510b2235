/*
 * Contract to draw, pick a byte code, and map keys.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface Renderable2 {
   void draw(Graphics graphics);

   byte selectCode(Vector items);

   int keyToIndex(int keyCode);
}
