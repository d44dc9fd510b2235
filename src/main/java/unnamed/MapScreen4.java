/*
 * Loads a packed map of grid nodes, each with 4-bit coordinates, a name and a 16-bit id, plus
 * edges between grid points, then makes itself the world's current screen. loadMap must succeed
 * before painting or input, because it fills every table and the layout. symbolAt moves a cursor
 * between nodes or opens the world menu. pickFrom feeds queued string commands to handleCommand,
 * which re-dispatches map commands tagged with the selected node's id. In panel mode the whole
 * graph is fitted on screen; otherwise the view scrolls to follow the cursor.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class MapScreen4 implements SymbolRenderer
{
	public String title;

	private String mapName;
	private int startNode;
	private int goalNode;
	private int cursor;
	public byte[] tileData;
	private int nodeCount;
	// Six bytes per node: x, y, flags, type, id low byte, id high byte
	private byte[] nodeInfo;
	private String[] nodeNames;
	private byte[] edgeInfo;
	private static Image iconImage;
	private MenuScreen2 menu;
	private int defaultZoom;
	private int zoom;
	/**
	 * Pixels scrolled per paint when the cursor leaves the view: 18 if the graph spans more than
	 * 10 cells in either direction, otherwise 12.
	 */
	private int labelSize;
	/**
	 * True only when computeLayout found a zoom of at least 5; node names are then hidden and only
	 * the cursor's name is shown at the bottom.
	 */
	private boolean panelOpen;
	private int offsetX;
	private int offsetY;
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;
	/**
	 * Height available for the graph below the title line, minus a 22-pixel bottom margin.
	 */
	private int areaHeight;

	/**
	 * Fill colours chosen by the node's type nibble.
	 */
	private int[] palette =
	{ 0xFFFFFF, 0x00FFFF, 0x00FF00, 0xFF0000, 0xFFFF00, 0xC0C0C0, 0xFF00FF, };

	/**
	 * Expects the node count in tiles[2], the edge count in tiles[3], then a zero-terminated UTF-8
	 * map name from byte 4. Each node takes 4 packed bytes plus a zero-terminated name, and each
	 * edge takes 2 bytes of four nibbles. A start or goal of 65535 matches no node.
	 */
	public final boolean loadMap(byte[] tiles, int start, int goal)
	{
		areaHeight = GameCanvas3.screenHeight - GameCanvas3.fontHeight - 22;
		labelSize = 12;
		// Fallback cell size; for example, a 12-pixel font gives 96/3 = 32 pixels.
		defaultZoom = (GameCanvas3.fontHeight << 3) / 3;
		nodeCount = tiles[2] & 255;
		int edgeCount = tiles[3] & 255;
		nodeInfo = new byte[nodeCount * 6];
		edgeInfo = new byte[edgeCount << 2];
		nodeNames = new String[nodeCount];

		try
		{
			int offset = 4;
			int i = 4;
			
			// If no zero byte ends the name, mapName stays null and node parsing begins at byte 4.
			while(i < tiles.length)
			{
				if(tiles[i] == 0)
				{
					byte[] buff = new byte[i - 4];
					System.arraycopy(tiles, 4, buff, 0, buff.length);
					
					mapName = new String(buff, "UTF-8");
					offset = i + 1;
					break;
				}
				++i;
			}

			startNode = -1;
			goalNode = -1;
			i = 0;
			
			while(i < nodeCount)
			{
				nodeInfo[i * 6] = (byte) (tiles[offset] & 15);
				nodeInfo[i * 6 + 1] = (byte) (tiles[offset] >> 4 & 15);
				nodeInfo[i * 6 + 2] = (byte) (tiles[offset + 1] >> 4 & 15);
				// Flag bit 2 marks a goal node, but a node whose id matches the goal argument,
				// checked below, takes precedence if it comes later.
				if((nodeInfo[i * 6 + 2] & 2) > 0) goalNode = i;
				nodeInfo[i * 6 + 3] = (byte) (tiles[offset + 1] & 15);
				nodeInfo[i * 6 + 4] = tiles[offset + 2];
				nodeInfo[i * 6 + 5] = tiles[offset + 3];
				offset += 4;
				int j = offset;
				
				while(j < tiles.length)
				{
					if(tiles[j] == 0)
					{
						byte[] buff = new byte[j - offset];
						System.arraycopy(tiles, offset, buff, 0, buff.length);
						nodeNames[i] = new String(buff, "UTF-8");
						offset = j + 1;
						break;
					}
					++j;
				}

				// The id is little-endian; bytes 0x34 and 0x12 give 0x1234.
				int part = (nodeInfo[i * 6 + 4] & 255) + ((nodeInfo[i * 6 + 5] & 255) << 8);
				if(part == start && start != 65535) startNode = i;
				if(part == goal && goal != 65535) goalNode = i;
				++i;
			}
			
			for(i = 0; i < edgeCount; ++i)
			{
				edgeInfo[i << 2] = (byte) (tiles[offset + (i << 1)] & 0x0F);
				edgeInfo[(i << 2) + 1] = (byte) (tiles[offset + (i << 1)] >> 4 & 0x0F);
				edgeInfo[(i << 2) + 2] = (byte) (tiles[offset + (i << 1) + 1] & 0x0F);
				edgeInfo[(i << 2) + 3] = (byte) (tiles[offset + (i << 1) + 1] >> 4 & 0x0F);
			}

			// The cursor starts on the goal if there is one, else on the start; otherwise it keeps
			// its earlier value, which is 0 on a fresh object.
			if(goalNode != -1)
			{
				cursor = goalNode;
			}
			else if(startNode != -1)
			{
				cursor = startNode;
			}
			
			computeLayout();
			
			if(iconImage == null)
			{
				iconImage = GameCanvas3.loadImage("mp");
			}

			// World state changes only after parsing succeeds, so a failed load leaves the
			// previous current screen in place.
			if(GameCanvas3.world.current != null)
			{
				GameCanvas3.world.screens.removeElement(GameCanvas3.world.current);
			}
			
			GameCanvas3.world.current = this;
			GameCanvas3.world.screens.addElement(this);
			GameCanvas3.progressState = -1;
			
			return true;
		}
		
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns -1000 in every case and ignores input while a menu is open. Actions 2 and 5 step
	 * through nodes in load order with wraparound, 1 and 6 jump rows through moveSelection, and
	 * key code 42 ('*') toggles the panel.
	 */
	public final int symbolAt(int symbol)
	{
		if(symbol != -1000 && menu == null)
		{
			int key = GameCanvas3.toGameAction(symbol);
			
			if(key == 2)
			{
				--cursor;
				if(cursor < 0)
				{
					cursor = nodeCount - 1;
				}
			}

			else if(key == 5)
			{
				++cursor;
				if(cursor > nodeCount - 1)
				{
					cursor = 0;
				}
			}

			else if(key == 1)
			{
				moveSelection(true);
			}

			else if(key == 6)
			{
				moveSelection(false);
			}

			else if(symbol == 42)
			{
				togglePanel();
			}

			else if(key != 8 && symbol != -6)
			{
				// Any other symbol except -7 is ignored; -7 removes this screen, clears current
				// and stops GameCanvas3.
				if(symbol == -7)
				{
					if(menu != null)
					{
						GameCanvas3.world.screens.removeElement(menu);
					}
					
					GameCanvas3.world.screens.removeElement(this);
					GameCanvas3.world.current = null;
					GameCanvas3.running = false;
				}
			}
			else
			{
				// Opens the world menu; symbolAt then ignores input until handleCommand clears the
				// menu field.
				if(menu != null)
				{
					GameCanvas3.world.screens.removeElement(menu);
				}
				
				menu = GameCanvas3.world.openMenu(GameCanvas3.world.menuTable, true);
			}

			return -1000;

		}
		else
		{
			return -1000;
		}
	}

	/**
	 * Each non-array entry goes to handleCommand. A nonzero result removes the entry without
	 * advancing the index, so the next entry slides into place, and a negative result returns at
	 * once. Array entries stay queued; because handleCommand always returns 1, every string is
	 * consumed.
	 */
	public final byte pickFrom(Vector msgQueue)
	{
		int handled = 0;
		while(handled < msgQueue.size())
		{
			Object msg = msgQueue.elementAt(handled);
			byte result = 0;
			
			if(!msg.getClass().isArray())
			{
				result = handleCommand((String) msg);
			}

			if(result != 0)
			{
				// The size is checked again in case the queue shrank while the command was being
				// handled.
				if(msgQueue.size() > handled)
					msgQueue.removeElementAt(handled);
				
				if(result < 0)
					return result;
			}
			else
			{
				handled++;
			}
		}

		return 0;
	}

	/**
	 * A 'map move' onto a node of type 5 posts a notice to GameCanvas3.messages instead. Other
	 * 'map ' commands not ending in ' ?' are re-dispatched with '~' prepended and the title and
	 * node id appended; for example, 'map move' with title T and id 300 becomes '~map move T 300'.
	 * Every call clears the menu and returns 1.
	 */
	public final byte handleCommand(String command)
	{
		if(command.startsWith("map move"))
		{

			if(nodeInfo[cursor * 6 + 3] == 5)
			{
				GameCanvas3.messages.addElement("<pmg>那个地方您尚未探索，请探索过再试。");
			}

			else
			{
				int part = (nodeInfo[cursor * 6 + 4] & 255) + ((nodeInfo[cursor * 6 + 5] & 255) << 8);
				GameCanvas3.dispatchMessage("~" + command + " " + title + " " + part);
			}

		}
		else if(command.startsWith("map ") && !command.endsWith(" ?"))
		{
			int part = (nodeInfo[cursor * 6 + 4] & 255) + ((nodeInfo[cursor * 6 + 5] & 255) << 8);
			GameCanvas3.dispatchMessage("~" + command + " " + title + " " + part);
		}

		menu = null;
		
		return (byte) 1;
	}

	/**
	 * Opening runs computeLayout, which can close the panel again when cells would be smaller than
	 * 5 pixels. Closing restores defaultZoom but keeps the current offsets.
	 */
	public final void togglePanel()
	{
		panelOpen = !panelOpen;
		
		if(panelOpen)
		{
			computeLayout();
		}
		else
		{
			zoom = defaultZoom;
		}

	}

	/**
	 * Bounds start at 100 and 0 so any 4-bit coordinate replaces them. With no nodes the span is
	 * negative, so zoom falls below 5 and the panel stays closed.
	 */
	private boolean computeLayout()
	{
		minX = 100;
		maxX = 0;
		minY = 100;
		maxY = 0;
		
		for(int i = 0; i < nodeCount; ++i)
		{
			if(minX > nodeInfo[i * 6])
			{
				minX = nodeInfo[i * 6];
			}

			if(maxX < nodeInfo[i * 6])
			{
				maxX = nodeInfo[i * 6];
			}

			if(minY > nodeInfo[i * 6 + 1])
			{
				minY = nodeInfo[i * 6 + 1];
			}

			if(maxY < nodeInfo[i * 6 + 1])
			{
				maxY = nodeInfo[i * 6 + 1];
			}
		}

		int spanX = maxX - minX + 1;
		int spanY = maxY - minY + 1;
		
		if(spanX > 10 || spanY > 10)
		{
			labelSize = 18;
		}
		else
		{
			labelSize = 12;
		}

		// Zoom is the largest cell that fits both ways, capped at 20; for example, width 240 and
		// areaHeight 270 with an 8x6 span give min(30, 45) = 30, which is capped to 20.
		zoom = GameCanvas3.screenWidth / spanX;
		
		if(zoom > areaHeight / spanY)
		{
			zoom = areaHeight / spanY;
		}

		zoom = zoom > 20 ? 20 : zoom;
		if(zoom < 5)
		{
			panelOpen = false;
			zoom = defaultZoom;
			return false;
		}
		else
		{
			// Centres the graph: half the screen minus half the graph's pixel size.
			offsetX = GameCanvas3.screenWidth / 2 - spanX * zoom / 2;
			offsetY = (GameCanvas3.screenHeight - GameCanvas3.fontHeight) / 2 - spanY * zoom / 2;
			panelOpen = true;
			return true;
		}
	}

	/**
	 * At row minY with left true the cursor wraps to the last node, and at row maxY with left
	 * false it wraps to node 0. Otherwise it scans indices away from the cursor for the nearest
	 * node by squared grid distance on a different row, falling back to node 0 if none is found.
	 */
	private void moveSelection(boolean left)
	{
		if(nodeInfo[cursor * 6 + 1] == minY && left)
		{
			cursor = nodeCount - 1;
		}
		else if(nodeInfo[cursor * 6 + 1] == maxY && !left)
		{
			cursor = 0;
		}
		else
		{
			int[] squared = new int[nodeCount];

			for(int i = 0; i < nodeCount; ++i)
			{
				squared[i] = (nodeInfo[i * 6] - nodeInfo[cursor * 6]) 
						   * (nodeInfo[i * 6] - nodeInfo[cursor * 6]) 
						   + (nodeInfo[i * 6 + 1] - nodeInfo[cursor * 6 + 1]) 
						   * (nodeInfo[i * 6 + 1] - nodeInfo[cursor * 6 + 1]);
			}

			// Any real distance is at most 15²+15² = 450, so a start of 10000 is always beaten.
			int best = 10000;
			int result = 0;
			int index = cursor;

			while((index += left ? -1 : 1) >= 0 && index < nodeCount)
			{
				if(best > squared[index] 
				&& nodeInfo[index * 6 + 1] != nodeInfo[cursor * 6 + 1]) {
					result = index;
					best = squared[index];
				}
			}

			cursor = result;
		}
	}

	/**
	 * Icons are 16x16 cells in one horizontal strip; index i shifts the strip left by 16*i under a
	 * 16x16 clip.
	 */
	private static void drawIcon(Graphics g, int x, int y, int i)
	{
		g.setClip(x, y, 16, 16);
		g.drawImage(iconImage, x - (i << 4), y, Graphics.TOP | Graphics.LEFT);
	}

	public final void paint(Graphics g)
	{
		GameCanvas3.drawTiledColumn(g, 0, 0, GameCanvas3.screenWidth, GameCanvas3.screenHeight);
		g.setClip(0, 0, GameCanvas3.screenWidth, GameCanvas3.screenHeight);
		g.setColor(0xFFFFFF);
		
		// Edge ends are offset by zoom/3 so the lines meet inside the 3/4-cell node squares rather
		// than at their corners.
		for(int i = 0; i < edgeInfo.length / 4; ++i)
		{
			int x1 = zoom * (edgeInfo[i << 2] - minX) + zoom / 3;
			int y1 = zoom * (edgeInfo[(i << 2) + 1] - minY) + zoom / 3;
			int x2 = zoom * (edgeInfo[(i << 2) + 2] - minX) + zoom / 3;
			int y2 = zoom * (edgeInfo[(i << 2) + 3] - minY) + zoom / 3;
			g.drawLine(offsetX + x1, offsetY + y1, offsetX + x2, offsetY + y2);
		}

		for(int i = 0; i < nodeCount; ++i)
		{
			// Flag bit 4 draws the node grey whatever its type; flag bit 1 below adds icon 1.
			if((nodeInfo[i * 6 + 2] & 4) > 0)
			{
				g.setColor(12632256);
			}
			else
			{
				g.setColor(palette[nodeInfo[i * 6 + 3] & 15]);
			}

			int x = zoom * (nodeInfo[(i * 6)] - minX) + offsetX;
			int y = zoom * (nodeInfo[i * 6 + 1] - minY) + offsetY;
			g.fillRect(x, y, zoom * 3 / 4, zoom * 3 / 4);
			g.setColor(0);
			g.drawRect(x, y, zoom * 3 / 4, zoom * 3 / 4);
			
			if((nodeInfo[i * 6 + 2] & 1) > 0)
			{
				drawIcon(g, x + zoom / 2, y + zoom / 2, 1);
				g.setClip(0, 0, GameCanvas3.screenWidth, GameCanvas3.screenHeight);
			}

			if(!panelOpen)
			{
				g.setColor(0);
				// Names longer than two characters break after the second character onto a second
				// line.
				if(nodeNames[i].length() < 3)
				{
					g.drawString(nodeNames[i], x, y, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					g.drawString(nodeNames[i].substring(0, 2), x, y, Graphics.TOP | Graphics.LEFT);
					y += GameCanvas3.fontHeight;
					g.drawString(nodeNames[i].substring(2), x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		int cx = zoom * (nodeInfo[cursor * 6] - minX) + offsetX;
		int cy = zoom * (nodeInfo[cursor * 6 + 1] - minY) + offsetY;

		// Flash animation pattern visible for 3 out of every 5 ticks
		if(GameCanvas3.frameCount % 5 < 3)
		{
			g.setClip(0, 0, GameCanvas3.screenWidth, GameCanvas3.screenHeight);
			int selColor = 0xA0FFA0;
			g.setColor(selColor);
			int outer = zoom * 3 / 4 + 4;
			g.drawRect(cx - 2, cy - 2, outer, outer);
			g.drawRect(cx - 3, cy - 3, outer + 2, outer + 2);
		}

		// With the panel closed, the view shifts by labelSize on each paint while the cursor is
		// outside it, so it catches up over several frames.
		if(!panelOpen)
		{
			if(cx < 0)
			{
				offsetX += labelSize;
			}
			else if(cx + zoom > GameCanvas3.screenWidth)
			{
				offsetX -= labelSize;
			}

			if(cy < GameCanvas3.fontHeight)
			{
				offsetY += labelSize;
			}
			else if(cy + zoom > GameCanvas3.fontHeight + areaHeight)
			{
				offsetY -= labelSize;
			}
		}

		if(startNode >= 0)
		{
			int sx = zoom * (nodeInfo[startNode * 6] - minX) + offsetX;
			int sy = zoom * (nodeInfo[startNode * 6 + 1] - minY) + offsetY;
			drawIcon(g, sx + zoom / 4 - 12, sy + zoom / 2, 0);
		}

		if(goalNode >= 0)
		{
			int gx = zoom * (nodeInfo[goalNode * 6] - minX) + offsetX;
			int gy = zoom * (nodeInfo[goalNode * 6 + 1] - minY) + offsetY;
			drawIcon(g, gx + zoom / 2, gy + zoom / 2 - 8, 2);
		}

		g.setClip(0, 0, GameCanvas3.screenWidth, GameCanvas3.screenHeight);
		g.setColor(0);
		g.drawString(mapName, 1, 1, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFFFFFF);
		g.drawString(mapName, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		if(panelOpen)
		{
			int y = GameCanvas3.screenHeight - GameCanvas3.fontHeight - 2;
			g.setColor(0);
			// Anchor 17 is Graphics.TOP | Graphics.HCENTER, which centres the shadowed name
			// horizontally.
			g.drawString(nodeNames[cursor], GameCanvas3.screenWidth / 2 + 1, y + 1, 17);
			g.setColor(0xFFFFFF);
			g.drawString(nodeNames[cursor], GameCanvas3.screenWidth / 2, y, 17);
		}

		if(menu == null)
		{
			GameCanvas3.drawCommandBar(g, "选择", "退出", false);
		}

		drawIcon(g, GameCanvas3.screenWidth - 24, 8, 4);
	}

	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("fq");
	}

	/**
	 * Releases the shared icon strip; the next loadMap reloads it because it is null.
	 */
	public static void staticSuperCleaningRoutine()
	{
		iconImage = null;
	}

	static{
		CalraRel.classLoaded("fq");
	}
}
