/*
 * Shows a map of grid nodes joined by lines, lets the player move a selection between them with
 * keys, and sends map commands for the selected node. load parses the packed record, picks the
 * first selection, lays the map out and pushes this screen onto Engine.world.stack as current;
 * after that itemAt handles keys, pick and handleCommand consume menu commands, and paint draws
 * each frame. Nodes and edges live in flat byte arrays read six and four bytes per entry. The
 * bounds, zoom and origin fields set by computeLayout are shared by paint and moveSelection.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class MapScreen implements Renderable {
	private int selectedIndex;
	// 6 bytes per node: x, y, flags, color type, map id (low byte), map id (high byte)
	private byte[] nodes;
	private String[] labels;
	// 4 bytes per edge: x1, y1, x2, y2
	private byte[] edges;
	private int nodeCount;
	public byte[] rawData;
	private String title;
	private int startIndex;
	private int targetIndex;
	public String mapName;
	private static Image iconImage;
	private MenuPanel menu;
	private int zoom;
	private int defaultZoom;
	private boolean detailMode;
	private int minX;
	private int minY;
	private int maxX;
	private int maxY;
	private int originX;
	private int originY;
	private int viewHeight;
	private int scrollStep;

	/**
	 * Indexed by a node's colour-type nibble in paint; only types 0 to 6 have an entry.
	 */
	private int[] palette = { 0xffffff, 0xffff, 0xff00, 0xff0000, 0xffff00, 0xc0c0c0, 0xff00ff};

	static {
		CalraRel.classLoaded("bs");
	}

	/**
	 * Layout read here: node count at byte 2, edge count at byte 3, a zero-terminated UTF-8 title
	 * from byte 4, then four packed bytes plus a zero-terminated label per node, then two bytes
	 * per edge. Any exception, such as data shorter than the counts claim, makes it return false.
	 */
	public final boolean load(byte[] data, int currentMapId, int targetNodeId) {
		viewHeight = Engine.screenHeight - Engine.fontHeight - 22;
		scrollStep = 12;
		defaultZoom = Engine.fontHeight * 8 / 3;
		nodeCount = data[2] & 0xff;
		int edgeBytes = data[3] & 0xff;
		nodes = new byte[(nodeCount * 6)];
		edges = new byte[(edgeBytes << 2)];
		labels = new String[nodeCount];
		
		try {
			int pos = 4;
			// If no zero byte ends the title, title stays unset and node parsing starts at byte 4.
			for(int i = 4; i < data.length; i++) {
				if(data[i] != 0) {
					continue;
				}
				byte[] titleBytes = new byte[i - 4];
				System.arraycopy(data, 4, titleBytes, 0, titleBytes.length);
				title = new String(titleBytes, "UTF-8");
				pos = i + 1;
				break;
			}
			startIndex = -1;
			targetIndex = -1;
			for(int i = 0; i < nodeCount; i++) {
				// A first byte of 0x35 gives x = 5 and y = 3; the second byte's high nibble is the
				// flags (bit 2 marks the target) and its low nibble the colour type.
				nodes[i * 6] = (byte)(data[pos] & 0xf);
				nodes[i * 6 + 1] = (byte)(data[pos] >> 4 & 0xf);
				nodes[i * 6 + 2] = (byte)(data[pos + 1] >> 4 & 0xf);
				if((nodes[i * 6 + 2] & 2) > 0) {
					targetIndex = i;
				}
				nodes[i * 6 + 3] = (byte)(data[pos + 1] & 0xf);
				nodes[i * 6 + 4] = data[pos + 2];
				nodes[i * 6 + 5] = data[pos + 3];
				pos += 4;

				for(int j = pos; j < data.length; j++) {
					if(data[j] != 0) {
						continue;
					}
					byte[] localLabelBytes = new byte[j - pos];
					System.arraycopy(data, pos, localLabelBytes, 0, localLabelBytes.length);
					labels[i] = new String(localLabelBytes, "UTF-8");
					pos = j + 1;
					break;
				}
				
				// Map ids are little-endian: bytes 0x34, 0x12 give 0x1234. An argument of 0xffff
				// matches nothing, and a later id match overrides the flag-based target.
				int mapId = (nodes[i * 6 + 4] & 0xff) + ((nodes[i * 6 + 5] & 0xff) << 8);
				if(mapId == currentMapId && currentMapId != 0xffff) {
					startIndex = i;
				}
				if(mapId == targetNodeId && targetNodeId != 0xffff) {
					targetIndex = i;
				}
			}
			// Each edge's first byte gives x1 then y1 and its second gives x2 then y2, low nibble
			// first.
			for(int i = 0; i < edgeBytes; i++) {
				edges[i << 2] = (byte)(data[pos + (i << 1)] & 0xf);
				edges[(i << 2) + 1] = (byte)(data[pos + (i << 1)] >> 4 & 0xf);
				edges[(i << 2) + 2] = (byte)(data[pos + (i << 1) + 1] & 0xf);
				edges[(i << 2) + 3] = (byte)(data[pos + (i << 1) + 1] >> 4 & 0xf);
			}
			// The target wins over the start; with neither, selectedIndex keeps its old value, 0
			// for a new screen.
			if(targetIndex != -1) {
				selectedIndex = targetIndex;
			} else if(startIndex != -1) {
				selectedIndex = startIndex;
			}
			computeLayout();
			if(iconImage == null) {
				iconImage = Engine.loadEncryptedImage("mp");
			}
			// The previous current screen leaves the stack before this one is pushed.
			if(Engine.world.current != null) {
				Engine.world.stack.removeElement(Engine.world.current);
			}
			Engine.world.current = this;
			Engine.world.stack.addElement(this);
			Engine.waitState = -1;
			return true;
		} catch(Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Every path returns -1000; the key -1000 and an open menu are ignored. Mapped codes 2 and 5
	 * step through node order with wraparound, 1 and 6 change row, raw 42 toggles detail, 8 or -6
	 * opens the menu and -7 closes the screen.
	 */
	public final int itemAt(int keyCode) {
		if(keyCode == -1000 || menu != null) {
			return -1000;
		}
		int mappedKey;
		if((mappedKey = Engine.mapKeyCode(keyCode)) == 2) {
			--selectedIndex;
			if(selectedIndex < 0) {
				selectedIndex = nodeCount - 1;
			}
		} else if(mappedKey == 5) {
			++selectedIndex;
			if(selectedIndex > nodeCount - 1) {
				selectedIndex = 0;
			}
		} else if(mappedKey == 1) {
			moveSelection(true);
		} else if(mappedKey == 6) {
			moveSelection(false);
		} else if(keyCode == 42) {
			toggleDetail();
		} else if(mappedKey == 8 || keyCode == -6) {
			if(menu != null) {
				Engine.world.stack.removeElement(menu);
			}
			menu = Engine.world.openMenu(Engine.world.menuTable, true);
		} else if(keyCode == -7) {
			if(menu != null) {
				Engine.world.stack.removeElement(menu);
			}
			// Closing takes this screen off the stack and clears current.
			Engine.world.stack.removeElement(this);
			Engine.world.current = null;
			Engine.stopped = false;
		}
		return -1000;
	}

	/**
	 * A nonzero result removes the entry without advancing j, so the next element shifts into slot
	 * j; a negative one would be returned at once. Array entries are skipped, and since
	 * handleCommand returns 1 every String is removed.
	 */
	public final byte pick(Vector commands) {
		int j = 0;

		while (j < commands.size()) {
			Object cmd = commands.elementAt(j);
			byte continueFlag = 0;

			if (!cmd.getClass().isArray()) {
				continueFlag = handleCommand((String) cmd);
			}

			if (continueFlag != 0) {
				if (commands.size() > j) {
					commands.removeElementAt(j);
				}
				if (continueFlag < 0) {
					return continueFlag;
				}
			} else {
				j++;
			}
		}
		return 0;
	}

	/**
	 * Both branches use the selected node's map id: "map move" with mapName "w" and id 300 sends
	 * "~map move w 300", but a node of colour type 5 only queues a message instead. Other "map "
	 * commands ending in " ?" send nothing. menu is cleared in every case.
	 */
	public final byte handleCommand(String command) {
		if(command.startsWith("map move")) {
			if(nodes[selectedIndex * 6 + 3] == 5) {
				Engine.messages.addElement("<pmg>那个地方您尚未探索，请探索过再试。");
			} else {
				int mapId = (nodes[selectedIndex * 6 + 4] & 0xff) + ((nodes[selectedIndex * 6 + 5] & 0xff) << 8);
				Engine.sendCommand("~" + command + " " + mapName + " " + mapId);
			}
		} else if(command.startsWith("map ") && !command.endsWith(" ?")) {
			int mapId = (nodes[selectedIndex * 6 + 4] & 0xff) + ((nodes[selectedIndex * 6 + 5] & 0xff) << 8);
			Engine.sendCommand("~" + command + " " + mapName + " " + mapId);
		}
		menu = null;
		return 1;
	}

	/**
	 * Turning detail on reruns computeLayout, which switches it back off when zoom would drop
	 * below 5.
	 */
	public final void toggleDetail() {
		detailMode = !detailMode;
		if(detailMode) {
			computeLayout();
		} else {
			zoom = defaultZoom;
		}
	}

	/**
	 * Bounds start at 100 and 0 so the first node replaces them. Example: x 2..9 and y 1..4 give
	 * width 8 and height 4; a 176 px screen with viewHeight 140 gives min(22, 35) = 22, capped to
	 * 20, and the origins centre the grid. A zoom under 5 restores defaultZoom and returns false.
	 */
	private boolean computeLayout() {
		minX = 100;
		maxX = 0;
		minY = 100;
		maxY = 0;
		for(int i = 0; i < nodeCount; i++) {
			if(minX > nodes[i * 6]) {
				minX = nodes[i * 6];
			}
			if(maxX < nodes[i * 6]) {
				maxX = nodes[i * 6];
			}
			if(minY > nodes[i * 6 + 1]) {
				minY = nodes[i * 6 + 1];
			}
			if(maxY < nodes[i * 6 + 1]) {
				maxY = nodes[i * 6 + 1];
			}
		}
		int width = maxX - minX + 1;
		int height = maxY - minY + 1;
		if(width <= 10 && height <= 10) {
			scrollStep = 12;
		} else {
			scrollStep = 18;
		}
		zoom = Engine.screenWidth / width;
		if(zoom > viewHeight / height) {
			zoom = viewHeight / height;
		}
		zoom = zoom > 20 ? 20 : zoom;
		if(zoom < 5) {
			detailMode = false;
			zoom = defaultZoom;
			return false;
		}
		originX = Engine.screenWidth / 2 - width * zoom / 2;
		originY = (Engine.screenHeight - Engine.fontHeight) / 2 - height * zoom / 2;
		detailMode = true;
		return true;
	}

	/**
	 * From the top row going forward it jumps to the last node, and from the bottom row going back
	 * to node 0. Otherwise it scans indices below (forward) or above (back) the selection for the
	 * nearest node on another row by squared distance, keeping the first on ties and falling back
	 * to 0.
	 */
	private void moveSelection(boolean wrapForward) {
		if(nodes[selectedIndex * 6 + 1] == minY && wrapForward) {
			selectedIndex = nodeCount - 1;
			return;
		}
		if(nodes[selectedIndex * 6 + 1] == maxY && !wrapForward) {
			selectedIndex = 0;
			return;
		}
		int[] distances = new int[nodeCount];
		for(int i = 0; i < nodeCount; i++) {
			distances[i] = 
			  (nodes[i * 6] - nodes[selectedIndex * 6]) * (nodes[i * 6] - nodes[selectedIndex * 6])
			+ (nodes[i * 6 + 1] - nodes[selectedIndex * 6 + 1])
			* (nodes[i * 6 + 1] - nodes[selectedIndex * 6 + 1]);
		}
		// Larger than any squared distance between nibble coordinates, at most 2 × 15² = 450.
		int bestDistance = 10000;
		int step = selectedIndex;
		int bestIndex = 0;
		while((step += wrapForward ? -1 : 1) >= 0 && step < nodeCount) {
			if(bestDistance > distances[step] && nodes[step * 6 + 1] != nodes[selectedIndex * 6 + 1]) {
				bestIndex = step;
				bestDistance = distances[step];
			}
		}
		selectedIndex = bestIndex;
	}

	/**
	 * iconImage is a strip of 16 px icons; shifting it left by index × 16 under a 16×16 clip shows
	 * icon index.
	 */
	private static void drawIcon(Graphics g, int x, int y, int index) {
		g.setClip(x, y, 16, 16);
		g.drawImage(iconImage, x - (index << 4), y, 20);
	}

	public final void paint(Graphics g) {
			Engine.drawTiledPanel(g, 0, 0, Engine.screenWidth, Engine.screenHeight);
			g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
			g.setColor(0xffffff);
			for(int i = 0; i < edges.length / 4; i++) {
				// Cell (cx, cy) maps to origin + zoom × (c − min); edges add zoom/3 so lines end
				// inside the 3/4-zoom node squares.
				int x1 = zoom * (edges[i << 2] - minX) + zoom / 3;
				int y1 = zoom * (edges[(i << 2) + 1] - minY) + zoom / 3;
				int x2 = zoom * (edges[(i << 2) + 2] - minX) + zoom / 3;
				int y2 = zoom * (edges[(i << 2) + 3] - minY) + zoom / 3;
				g.drawLine(originX + x1, originY + y1, originX + x2, originY + y2);
			}
			for(int i = 0; i < nodeCount; i++) {
				// Flag bit 4 paints the square grey, and flag bit 1 adds icon 1.
				if((nodes[i * 6 + 2] & 4) > 0) {
					g.setColor(0xc0c0c0);
				} else {
					g.setColor(palette[nodes[i * 6 + 3] & 0xf]);
				}
				int x = zoom * (nodes[i * 6] - minX) + originX;
				int y = zoom * (nodes[i * 6 + 1] - minY) + originY;
				g.fillRect(x, y, zoom * 3 / 4, zoom * 3 / 4);
				g.setColor(0);
				g.drawRect(x, y, zoom * 3 / 4, zoom * 3 / 4);
				if((nodes[i * 6 + 2] & 1) > 0) {
					drawIcon(g, x + zoom / 2, y + zoom / 2, 1);
					g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
				}
				if(!detailMode) {
					g.setColor(0);
					// Labels of three or more characters wrap after the first two.
					if(labels[i].length() < 3) {
						g.drawString(labels[i], x, y, 20);
					} else {
						g.drawString(labels[i].substring(0, 2), x, y, 20);
						int ym = y + Engine.fontHeight;
						g.drawString(labels[i].substring(2), x, ym, 20);
					}
				}
			}
			
			int sx = zoom * (nodes[selectedIndex * 6] - minX) + originX;
			int sy = zoom * (nodes[selectedIndex * 6 + 1] - minY) + originY;
			// The selection frame blinks, shown on 3 of every 5 frames.
			if(Engine.frameCount % 5 < 3) {
				g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
				g.setColor(0xa0ffa0);
				int w = zoom * 3 / 4 + 4;
				g.drawRect(sx - 2, sy - 2, w, w);
				g.drawRect(sx - 3, sy - 3, w + 2, w + 2);
			}
			// Outside detail mode the origin moves scrollStep per frame toward an off-screen
			// selection, so the view follows it over several frames.
			if(!detailMode) {
				if(sx < 0) {
					originX += scrollStep;
				} else if(sx + zoom > Engine.screenWidth) {
					originX -= scrollStep;
				}
				if(sy < Engine.fontHeight) {
					originY += scrollStep;
				} else if(sy + zoom > Engine.fontHeight + viewHeight) {
					originY -= scrollStep;
				}
			}
			// Icon 0 marks the start node and icon 2 the target node.
			if(startIndex >= 0) {
				int x = zoom * (nodes[startIndex * 6] - minX) + originX;
				int y = zoom * (nodes[startIndex * 6 + 1] - minY) + originY;
				drawIcon(g, x + zoom / 4 - 12, y + zoom / 2, 0);
			}
			if(targetIndex >= 0) {
				int x = zoom * (nodes[targetIndex * 6] - minX) + originX;
				int y = zoom * (nodes[targetIndex * 6 + 1] - minY) + originY;
				drawIcon(g, x + zoom / 2, y + zoom / 2 - 8, 2);
			}
		g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
		g.setColor(0);
		g.drawString(title, 1, 1, 20);
		g.setColor(0xffffff);
		g.drawString(title, 0, 0, 20);
		// Detail mode hides per-node labels, so the selected label is centred at the bottom
		// instead.
		if(detailMode) {
			int ty = Engine.screenHeight - Engine.fontHeight - 2;
			g.setColor(0);
			g.drawString(labels[selectedIndex], Engine.screenWidth / 2 + 1, ty + 1, 17);
			g.setColor(0xffffff);
			g.drawString(labels[selectedIndex], Engine.screenWidth / 2, ty, 17);
		}
		if(menu == null) {
			Engine.drawCommandBar(g, "\u9009\u62e9", "\u9000\u51fa", false);
		}
		drawIcon(g, Engine.screenWidth - 24, 8, 4);
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bs");
	}

	/**
	 * Dropping the shared strip makes the next load fetch it again.
	 */
	public static void staticSuperCleaningRoutine() {
		iconImage = null;
	}
}
