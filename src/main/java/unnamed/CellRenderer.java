/*
 * Contract to paint with a Graphics, to map an offset to an index and to map a Vector to a byte.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public interface CellRenderer {
	
	public abstract void paint(Graphics g);
	
	public abstract int indexFor(int offset);

	public abstract byte codeFor(Vector vector);
	
}
