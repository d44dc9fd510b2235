/*
 * Shows an area map parsed from a byte block. load decodes nodes, labels and links, registers the
 * screen as the game's active map and picks a starting cursor, and draw paints it every frame.
 * Nodes sit on a grid of 4-bit coordinates, and computeLayout turns the grid bounds into the
 * cellSize and origin that draw uses for every position. paused means the whole map is fitted on
 * screen with only the cursor's label shown. Otherwise cellSize is fullZoom and draw pans the
 * origin to keep the cursor visible, while menu commands come back through selectCode and
 * handleCommand.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class MapScreen5 implements Drawable2 {
	private String title;
	public byte[] rawData;
	private UiItem menu;

	private int nodeCount;
	private byte[] nodeData;
	private String[] nodeLabels;
	private byte[] linkData;
	private int fullZoom;
	private int cellSize;
	// 每次移动屏幕的距离
	private int labelOffset;
	private boolean paused;
	// 原点坐标
	private int originX;
	private int originY;
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;
	private int viewHeight;
	// 路线入口
	private int entryIndex;
	// 路线出口
	private int exitIndex;
	// 当前选中的节点 [0, nodeCount)
	private int cursor;
	public String mapName;
	// 各类节点的颜色
	private int[] palette = new int[] { 0xFFFFFF, 0x00FFFF, 0x00FF00, 0xFF0000,
			0xFFFF00, 0xC0C0C0, 0xFF00FF };
	private static Image arrowImage;

	public MapScreen5() {
	}

	/**
	 * Layout: byte 2 is the node count and byte 3 the link count, followed by a zero-terminated
	 * UTF-8 title from byte 4, then four bytes plus a zero-terminated label per node, then two
	 * bytes per link. Any exception, such as a read past the end of a short block, returns false
	 * before the screen is registered.
	 */
	public final boolean load(byte[] data, int targetMapId, int targetPortalId) {
		// draw（）中减去标题和命令条的高度
		viewHeight = Engine.screenHeight - Engine.fontHeight - 22;
		labelOffset = 12;
		// Cell size outside overview, about 2.67 font heights; a 12-pixel font gives 32.
		fullZoom = Engine.fontHeight * 8 / 3;
		nodeCount = data[2] & 0xFF;
		int linkCount = data[3] & 0xFF;
		nodeData = new byte[6 * nodeCount];
		linkData = new byte[4 * linkCount];
		nodeLabels = new String[nodeCount];
		try {
			// If no zero byte ends the title, index stays 4 and title is left unset.
			int index = 4;
			for (int i = 4;; ++i) {
				if (i >= data.length) {
					break;
				}
				if (data[i] == 0) {
					final byte[] buffer = new byte[i - 4];
					System.arraycopy(data, 4, buffer, 0, buffer.length);
					title = new String(buffer, "UTF-8");
					index = i + 1;
					break;
				}
			}
			entryIndex = exitIndex = -1;
			for (int j = 0; j < nodeCount; ++j) {
				// Node byte 0 holds x in the low nibble and y in the high one. Byte 1 holds flags
				// in the high nibble and a kind, used as the palette index, in the low one. The
				// shift works on the sign-extended byte, so the 0xF mask is what keeps each value
				// in 0..15.
				nodeData[6 * j] = (byte) (data[index] & 0xF);
				nodeData[6 * j + 1] = (byte) (data[index] >> 4 & 0xF);
				nodeData[6 * j + 2] = (byte) (data[index + 1] >> 4 & 0xF);
				// Flag value 2 marks the exit node from the data; a later target match below
				// overrides it.
				if ((nodeData[6 * j + 2] & 2) > 0) {
					exitIndex = j;
				}
				nodeData[6 * j + 3] = (byte) (data[index + 1] & 0xF);
				nodeData[6 * j + 4] = data[index + 2];
				nodeData[6 * j + 5] = data[index + 3];
				index += 4;
				existLoop: for (int i = index;; ++i) {
					if (i >= data.length) {
						break;
					}
					if (data[i] == 0) {
						final byte[] buffer2 = new byte[i - index];
						System.arraycopy(data, index, buffer2, 0,
								buffer2.length);
						nodeLabels[j] = new String(buffer2, "UTF-8");
						index = i + 1;
						break existLoop;
					}
				}
				// Bytes 2 and 3 form a little-endian id: 0x34 then 0x12 gives 0x1234.
				final int nodeId = (nodeData[6 * j + 4] & 255)
						+ ((nodeData[6 * j + 5] & 255) << 8);
				// A target of 65535 never matches, so passing that value leaves entryIndex or
				// exitIndex untouched.
				if (nodeId == targetMapId && targetMapId != 65535) {
					entryIndex = j;
				}
				if (nodeId == targetPortalId && targetPortalId != 65535) {
					exitIndex = j;
				}
			}
			// Each link takes two bytes, decoded low nibble first into x0, y0, x1, y1 grid
			// coordinates.
			for (int i = 0; i < linkCount; ++i) {
				linkData[4 * i] = (byte) (data[index + (i << 1)] & 0xF);
				linkData[4 * i + 1] = (byte) (data[index + (i << 1)] >> 4 & 0xF);
				linkData[4 * i + 2] = (byte) (data[index + (i << 1) + 1] & 0xF);
				linkData[4 * i + 3] = (byte) (data[index + (i << 1) + 1] >> 4 & 0xF);
			}
			// The cursor starts on the exit, else on the entry, else stays where it was (0 on a
			// fresh object).
			if (exitIndex != -1) {
				cursor = exitIndex;
			} else if (entryIndex != -1) {
				cursor = entryIndex;
			}
			// Starts in overview when the whole map fits with cells of 5 pixels or more; otherwise
			// computeLayout leaves full zoom.
			computeLayout();
			// The arrow image is shared by all instances and kept until staticSuperCleaningRoutine
			// clears it.
			if (arrowImage == null) {
				arrowImage = Engine.loadImage("mp");
			}
			// Only one map is registered at a time: the previous one leaves the drawables list
			// before this one joins.
			if (Engine.game.activeMap != null) {
				Engine.game.drawables.removeElement(Engine.game.activeMap);
			}
			Engine.game.activeMap = this;
			Engine.game.drawables.addElement(this);
			Engine.loadProgress = -1;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Acts on the key and always returns -1000, ignoring input while the menu is open. LEFT and
	 * RIGHT step through nodes in array order and wrap, while UP and DOWN search by row in
	 * moveCursor.
	 */
	public final int keyToIndex(int key) {
		if (key == -1000 || menu != null) {
			return -1000;
		}
		int action = Engine.mapKey(key);
		if (action == Canvas.LEFT) {
			--cursor;
			if (cursor < 0) {
				cursor = nodeCount - 1;
			}
		} else if (action == Canvas.RIGHT) {
			++cursor;
			if (cursor > nodeCount - 1) {
				cursor = 0;
			}
		} else if (action == Canvas.UP) {
			moveCursor(true);
		} else if (action == Canvas.DOWN) {
			moveCursor(false);
		} else if (key == Canvas.KEY_STAR) {
			togglePause();
		} else if (action == Canvas.FIRE || key == -6) {
			if (menu != null) {
				Engine.game.drawables.removeElement(menu);
			}
			menu = Engine.game.openMenu(Engine.game.menuTable, true);
		} else if (key == -7) {
			if (menu != null) {
				Engine.game.drawables.removeElement(menu);
			}
			Engine.game.drawables.removeElement(this);
			Engine.game.activeMap = null;
			Engine.paused = false;
		}
		return -1000;
	}

	/**
	 * Each string entry goes to handleCommand, which returns 1, so every string is removed and i
	 * stays put to read the entry that moved into its place. Array entries are skipped, and with
	 * the shown handleCommand the method ends by returning 0.
	 */
	public final byte selectCode(final Vector vector) {
		for (int i = 0; i < vector.size();) {
			final Object item = vector.elementAt(i);
			byte returnCode = 0;
			if (!item.getClass().isArray()) {
				returnCode = this.handleCommand((String) item);
			}
			if (returnCode != 0) {
				if (vector.size() > i) {
					vector.removeElementAt(i);
				}
				if (returnCode < 0) {
					return returnCode;
				}
			} else {
				++i;
			}
		}
		return 0;
	}

	/**
	 * Turns a menu command into a queued message "~command mapName id" for the node under the
	 * cursor. "map move" is refused with a message when the node's kind is 5, and "map" commands
	 * ending in " ?" are dropped. The menu reference is cleared whatever the input.
	 */
	public final byte handleCommand(final String s) {
		if (s.startsWith("map move")) {
			if (nodeData[6 * cursor + 3] == 5) {
				Engine.messages.addElement("<pmg>那个地方您尚未探索，请探索过再试。");
			} else {
				int mapId = nodeData[6 * cursor + 4] & 255;
				mapId += (nodeData[6 * cursor + 5] & 255) << 8;
				Engine.queueMessage("~" + s + " " + mapName + " " + mapId);
			}
		} else if (s.startsWith("map ") && !s.endsWith(" ?")) {
			int mapId = nodeData[6 * cursor + 4] & 255;
			mapId += (nodeData[6 * cursor + 5] & 255) << 8;
			Engine.queueMessage("~" + s + " " + mapName + " " + mapId);
		}
		menu = null;
		return 1;
	}

	/**
	 * Turning overview on runs computeLayout, which turns it straight back off when cells would be
	 * under 5 pixels. Turning it off keeps originX and originY, and draw then pans toward the
	 * cursor.
	 */
	public final void togglePause() {
		paused = !paused;
		if (paused) {
			computeLayout();
		} else {
			cellSize = fullZoom;
		}
	}

	private boolean computeLayout() {
		// The bounds start at 100 and 0 so the first node sets them; node coordinates are nibbles,
		// 0..15.
		minX = 100;
		maxX = 0;
		minY = 100;
		maxY = 0;
		for (int i = 0; i < nodeCount; ++i) {
			if (minX > nodeData[6 * i]) {
				minX = nodeData[6 * i];
			}
			if (maxX < nodeData[6 * i]) {
				maxX = nodeData[6 * i];
			}
			if (minY > nodeData[6 * i + 1]) {
				minY = nodeData[6 * i + 1];
			}
			if (maxY < nodeData[6 * i + 1]) {
				maxY = nodeData[6 * i + 1];
			}
		}
		final int width = maxX - minX + 1;
		final int height = maxY - minY + 1;
		// labelOffset is also the per-frame pan step used in draw: 12 for maps up to 10 by 10
		// cells, 18 for larger ones.
		if (width <= 10 && height <= 10) {
			labelOffset = 12;
		} else {
			labelOffset = 18;
		}
		// The cell is the smaller of the width fit and height fit, capped at 20. For example, 176
		// pixels over 8 columns gives 22 and 150 pixels over 6 rows gives 25, so 22 is taken and
		// then capped to 20.
		cellSize = Engine.screenWidth / width;
		if (cellSize > viewHeight / height) {
			cellSize = viewHeight / height;
		}
		cellSize = cellSize > 20 ? 20 : cellSize;
		// Below 5 pixels the overview is refused, full zoom is restored and the origin is left as
		// it was.
		if (cellSize < 5) {
			paused = false;
			cellSize = fullZoom;
			return false;
		}
		// Centres the grid across the screen width and across the screen height minus one font
		// height.
		originX = Engine.screenWidth / 2 - width * cellSize / 2;
		originY = (Engine.screenHeight - Engine.fontHeight) / 2 - height * cellSize / 2;
		paused = true;
		return true;
	}

	/**
	 * isToLeft true means up. On the top row, up wraps to the last node, and on the bottom row,
	 * down wraps to node 0. Otherwise only lower indices (up) or higher ones (down) are searched,
	 * and the nearest node on a different row by squared grid distance wins, the first found on
	 * ties. If none qualifies, the cursor goes to node 0.
	 */
	private void moveCursor(final boolean isToLeft) {
		if (nodeData[6 * cursor + 1] == minY && isToLeft) {
			cursor = nodeCount - 1;
			return;
		}
		if (nodeData[6 * cursor + 1] == maxY && !isToLeft) {
			cursor = 0;
			return;
		}
		final int[] array = new int[nodeCount];
		for (int i = 0; i < nodeCount; ++i) {
			array[i] = (nodeData[6 * i] - nodeData[6 * cursor])
					* (nodeData[6 * i] - nodeData[6 * cursor])
					+ (nodeData[6 * i + 1] - nodeData[6 * cursor + 1])
					* (nodeData[6 * i + 1] - nodeData[6 * cursor + 1]);
		}
		// 10000 exceeds any squared distance between nibble coordinates, which is at most
		// 15*15+15*15 = 450.
		int minDist = 10000;
		int bestIndex = 0;
		int i = cursor;
		while (true) {
			if ((i += (isToLeft ? -1 : 1)) < 0) {
				break;
			}
			if (i >= nodeCount) {
				break;
			}
			if (minDist > array[i]
					&& nodeData[6 * i + 1] != nodeData[6 * cursor + 1]) {
				bestIndex = i;
				minDist = array[i];
			}
		}
		cursor = bestIndex;
	}

	/**
	 * arrowImage is a strip of 16 by 16 frames; shifting it left by aid*16 under a 16 by 16 clip
	 * shows frame aid, anchored top-left.
	 */
	private static void drawArrow(final Graphics g, final int sx, final int sy,
			final int aid) {
		g.setClip(sx, sy, 16, 16);
		g.drawImage(arrowImage, sx - (aid << 4), sy, 0x14);
	}

	public final void draw(final Graphics g) {
		Engine.drawTiledBar(g, 0, 0, Engine.screenWidth, Engine.screenHeight);
		g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
		g.setColor(16777215);
		// Links join points a third of a cell inside each node square, which is three quarters of
		// a cell wide.
		for (int i = 0; i < linkData.length / 4; ++i) {
			final int ax0 = cellSize * (linkData[i << 2] - minX) + cellSize / 3;
			final int ay0 = cellSize * (linkData[(i << 2) + 1] - minY)
					+ cellSize / 3;
			final int ax1 = cellSize * (linkData[(i << 2) + 2] - minX)
					+ cellSize / 3;
			final int ay1 = cellSize * (linkData[(i << 2) + 3] - minY)
					+ cellSize / 3;
			g.drawLine(originX + ax0, originY + ay0, originX + ax1, originY
					+ ay1);
		}
		for (int j = 0; j < nodeCount; ++j) {
			// Flag value 4 fills the node grey instead of its kind colour. Flag value 1 adds arrow
			// frame 1 at the node centre, after which the full clip is restored for the next node.
			if ((nodeData[6 * j + 2] & 4) > 0) {
				g.setColor(12632256);
			} else {
				g.setColor(palette[nodeData[6 * j + 3] & 0xF]);
			}
			final int sx = cellSize * (nodeData[6 * j] - minX) + originX;
			final int sy = cellSize * (nodeData[6 * j + 1] - minY) + originY;
			g.fillRect(sx, sy, cellSize * 3 / 4, cellSize * 3 / 4);
			g.setColor(0);
			g.drawRect(sx, sy, cellSize * 3 / 4, cellSize * 3 / 4);
			if ((nodeData[6 * j + 2] & 1) > 0) {
				drawArrow(g, sx + cellSize / 2, sy + cellSize / 2, 1);
				g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
			}
			// Labels appear only at full zoom: up to two characters on one line, with longer ones
			// split after the second character onto a second line.
			if (!paused) {
				g.setColor(0);
				if (nodeLabels[j].length() < 3) {
					g.drawString(nodeLabels[j], sx, sy, 20);
				} else {
					g.drawString(nodeLabels[j].substring(0, 2), sx, sy, 20);
					g.drawString(nodeLabels[j].substring(2), sx, sy
							+ Engine.fontHeight, 20);
				}
			}
		}
		final int sx2 = cellSize * (nodeData[6 * cursor] - minX) + originX;
		final int sy2 = cellSize * (nodeData[6 * cursor + 1] - minY) + originY;
		// The cursor frame shows on 3 of every 5 frames, so it blinks.
		if (Engine.frameCounter % 5 < 3) {
			g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
			g.setColor(10551200);
			final int tn = cellSize * 3 / 4 + 4;
			g.drawRect(sx2 - 2, sy2 - 2, tn, tn);
			g.drawRect(sx2 - 3, sy2 - 3, tn + 2, tn + 2);
		}
		// At full zoom the origin moves by labelOffset per frame until the cursor cell lies
		// between the title and the command bar, so panning spreads over several frames.
		if (!paused) {
			if (sx2 < 0) {
				originX += labelOffset;
			} else if (sx2 + cellSize > Engine.screenWidth) {
				originX -= labelOffset;
			}
			if (sy2 < Engine.fontHeight) {
				originY += labelOffset;
			} else if (sy2 + cellSize > Engine.fontHeight + viewHeight) {
				originY -= labelOffset;
			}
		}
		// The entry arrow (frame 0) sits left of its node, and the exit arrow (frame 2) sits above
		// its centre.
		if (entryIndex >= 0) {
			final int ax3 = cellSize * (nodeData[6 * entryIndex] - minX)
					+ originX;
			final int ay3 = cellSize * (nodeData[6 * entryIndex + 1] - minY)
					+ originY;
			drawArrow(g, ax3 + cellSize / 4 - 12, ay3 + cellSize / 2, 0);
		}
		if (exitIndex >= 0) {
			final int ax4 = cellSize * (nodeData[6 * exitIndex] - minX)
					+ originX;
			final int ay4 = cellSize * (nodeData[6 * exitIndex + 1] - minY)
					+ originY;
			drawArrow(g, ax4 + cellSize / 2, ay4 + cellSize / 2 - 8, 2);
		}

		// end map drawing
		g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
		g.setColor(0);
		g.drawString(title, 1, 1, 20);
		g.setColor(16777215);
		g.drawString(title, 0, 0, 20);
		// In overview the node labels are hidden, so the cursor's label is shown centred at the
		// bottom.
		if (paused) {
			final int ty = Engine.screenHeight - Engine.fontHeight - 2;
			g.setColor(0);
			g.drawString(nodeLabels[cursor], Engine.screenWidth / 2 + 1, ty + 1, 17);
			g.setColor(16777215);
			g.drawString(nodeLabels[cursor], Engine.screenWidth / 2, ty, 17);
		}
		if (menu == null) {
			Engine.drawCommandBar(g, "选择", "退出", false);
		}
		// Frame 4 of the arrow strip is drawn near the top-right corner on every call.
		drawArrow(g, Engine.screenWidth - 24, 8, 4);
	}

	static {
		CalraRel.classLoaded("k");
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("k");
	}

	/**
	 * Drops the shared arrow image; the next load reads it again.
	 */
	public static void staticSuperCleaningRoutine() {
		arrowImage = null;
	}
}
