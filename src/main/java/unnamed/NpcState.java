/*
 * Holds the state of one map character plus a static sprite lookup. loadResource tries the
 * Hashtable cache, then ChatApp.loadChunk, then the raw byte pairs kept by storeRecent, and
 * otherwise sends one outstanding "#ch 60" request tracked by pendingName. stepMovement consumes
 * queued direction digits from pendingText whenever the position equals the previous one,
 * delegating most steps to moveDirection. moveDirection reads four bytes per map tile to decide a
 * two-unit step and queues the matching movement message. buildMenuText and loadMenuItems build
 * the interaction menu and its labels.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import calrarel.CalraRel;

public final class NpcState {
	public static Hashtable cache;
	// Alternating key / byte[] pairs, most recently used at the end
	private static Vector recentEntries;

	/**
	 * Name of the single resource requested from the server; while it is set, lookups of any other
	 * uncached name return null without sending a request.
	 */
	public static String pendingName;

	public String name;
	public String title;

	public short npcId;
	public short spriteId;
	public short spriteVariant;
	public byte animFrame;

	public String[] labels;
	public int[] textWidths;
	public int[] colors;
	public int tileX;
	public int tileY;
	public int prevX;
	public int prevY;
	public int x;
	public int y;
	public boolean active;
	public String pendingText;
	public String rawText;
	public String menuText;
	public boolean idleAnimate;
	public int direction;
	private int previousDirection;
	public byte markX;
	public byte markY;
	public byte markType;
	public byte markState;
	public int targetId;
	public int targetValue;
	public boolean selected;
	public boolean hidden;
	public boolean highlighted;

	static {
		CalraRel.classLoaded("ae");
		cache = new Hashtable();
	}

	public NpcState () {
		labels = new String[2];
		textWidths = new int[2];
		colors = new int[2];
	}

	/**
	 * Returns null when the sprite is not available yet, so callers must cope with null and call
	 * again later.
	 */
	public static Sprite loadResource(String name) {
		Sprite sprite;
		if ((sprite = (Sprite) cache.get(name)) != null)
			return sprite;
		if ((sprite = ChatApp.loadChunk(name)) != null) {
			cache.put(name, sprite);
			return sprite;
		}
		byte[] entry = null;
		String key = name;
		String currentKey = null;
		
		if (NpcState.recentEntries != null) {
			// Scans pairs from newest to oldest; a hit is moved to the end of the vector so it
			// counts as most recently used.
			for (int i = NpcState.recentEntries.size() - 2; i >= 0; i -= 2) {
				if (key.equals((String) NpcState.recentEntries.elementAt(i))) {
					entry = (byte[]) NpcState.recentEntries.elementAt(i + 1);
					currentKey = (String) NpcState.recentEntries.elementAt(i);
					NpcState.recentEntries.removeElementAt(i + 1);
					NpcState.recentEntries.removeElementAt(i);
					NpcState.recentEntries.addElement(currentKey);
					NpcState.recentEntries.addElement(entry);
					break;
				}
			}
		}
		// The built sprite goes into cache, so the next call for this name returns at the first
		// check.
		if (entry != null) {
			Sprite s = new Sprite(entry, name);
			NpcState.cache.put(name, s);
			return s;
		}
		// Request the resource from the server, one at a time
		if (!name.equals(pendingName)) {
			if (pendingName != null)
				return null;
			pendingName = name;
			ChatApp.pendingMessages.addElement(new StringBuffer().append("#ch 60 ").append(name).toString());
		}
		return null;
	}

	public static void storeRecent(String key, byte[] data) {
		if (recentEntries == null)
			NpcState.recentEntries = new Vector();
		// More than 20 elements means more than ten pairs; the oldest pair is dropped, index 1
		// before index 0 so the first index stays valid, which caps the vector at eleven pairs.
		if (NpcState.recentEntries.size() > 20) {
			NpcState.recentEntries.removeElementAt(1);
			NpcState.recentEntries.removeElementAt(0);
		}
		StringBuffer buffer = new StringBuffer();
		boolean alreadyCached = false;
		// Builds a comma-separated list of every stored key and replaces the bytes in place when
		// the key is already present; for example, keys a and b with new key c send "#chs a,b,c",
		// while storing a again sends "#chs a,b".
		for (int i = 0; i < NpcState.recentEntries.size(); i += 2) {
			String entry;
			if ((entry = (String) NpcState.recentEntries.elementAt(i)).equals(key)) {
				alreadyCached = true;
				NpcState.recentEntries.setElementAt(data, i + 1);
			}
			buffer.append(entry);
			buffer.append(",");
		}
		if (!alreadyCached) {
			NpcState.recentEntries.addElement(key);
			NpcState.recentEntries.addElement(data);
			buffer.append(key);
		}
		// A trailing comma remains only when the key was already present, because then no key is
		// appended after the loop.
		if (buffer.charAt(buffer.length() - 1) == ',')
			buffer.deleteCharAt(buffer.length() - 1);
		ChatApp.queueMessage(new StringBuffer().append("#chs ").append(buffer.toString()).toString());
	}

	/**
	 * Returns 0 when the character is at rest and 2 while it is moving or still has queued steps.
	 */
	public final int stepMovement(GameMap3 map) {
		if (npcId > 999) {
			// Characters with ids above 999 never walk; every 40th frame they pick a random
			// standing frame, (0..3) << 1, so 0, 2, 4 or 6.
			if (idleAnimate && ChatApp.frameCounter % 40 == 0)
				animFrame = (byte) (Math.abs(ChatApp.random.nextInt()) % 4 << 1);
			return 0;
		}
		if (pendingText != null && pendingText.length() > 0) {
			if (prevX == x && prevY == y) {
				int key;
				// Digit value is the character minus '0'; for example '7' gives 7, which is above
				// 4, and 7 % 4 = 3 maps to direction 2, so the character faces left and x drops by
				// 2 if tileX > 0. These steps check only the map edges, not the tile flags.
				if ((key = pendingText.charAt(0) - 48) > 4) {
					int newDir = directionFromChar(key);
					GameMap3 map2 = map;
                    int dir2 = newDir;
                    NpcState npc = this;
                    npc.previousDirection = dir2;
                    npc.direction = dir2;
                    npc.prevX = npc.x;
                    npc.prevY = npc.y;
                    npc.tileX = (byte) (npc.prevX / 2);
                    npc.tileY = (byte) (npc.prevY / 2);
                    if (npc.direction == 2) {
                        if (npc.tileX > 0) npc.x -= 2;
                    } else if (npc.direction == 5) {
                        if (npc.tileX < map2.mapCols - 1) npc.x += 2;
                    } else if (npc.direction == 1) {
                        if (npc.tileY > 0) npc.y -= 2;
                    } else if (npc.direction == 6) {
                        if (npc.tileY < map2.mapRows - 1) npc.y += 2;
                    }

				} else
					moveDirection(directionFromChar(key), map, false, true);
				pendingText = pendingText.substring(1);
			}
			return 2;
		}
		if (prevX == x && prevY == y) {
			// Odd animation frames are walking poses; at rest they fall back to the even standing
			// frame before them.
			if (animFrame % 2 == 1)
				animFrame--;
			return 0;
		}
		return 2;
	}

	/**
	 * Directions are 1 up, 6 down, 2 left and 5 right; positions move 2 units per tile, so tileX =
	 * x / 2.
	 */
	public final void moveDirection(int dir, GameMap3 map, boolean checkCollision, boolean moveOnly) {
		previousDirection = direction;
		direction = dir;
		if (direction != previousDirection) {
			// A turn selects the standing frame for the new direction: 1→2, 6→0, 2→4, 5→6.
			if (direction == 1)
				animFrame = 2;
			else if (direction == 6)
				animFrame = 0;
			else if (direction == 2)
				animFrame = 4;
			else if (direction == 5)
				animFrame = 6;
			if (checkCollision) {
				if (direction == 2)
					ChatApp.queueMessage("#13");
				else if (direction == 5)
					ChatApp.queueMessage("#16");
				else if (direction == 1)
					ChatApp.queueMessage("#7");
				else if (direction == 6)
					ChatApp.queueMessage("#10");
			}
			// After a turn this returns unless both flags are true, so the call from stepMovement
			// with (false, true) only turns.
			if (!moveOnly || !checkCollision)
				return;
		}
		prevX = x;
		prevY = y;
		tileX = (byte) (prevX / 2);
		tileY = (byte) (prevY / 2);
		// tileData holds 4 bytes per tile and idx points at offset 3 of the current tile; ±4
		// reaches the same byte of the left or right neighbour and ±mapCols*4 the tile above or
		// below, e.g. mapCols 10 at tile (2,1) gives (10+2)*4+3 = 51.
		int idx = (tileY * map.mapCols + tileX << 2) + 3;
		int triggerId;
		// A trigger id above 2000 pauses play, sends "t l <id>" and stops the step; ids
		// 4000..19999 also clear the pending map and show a random server line as a hint when the
		// game message queue is empty.
		if (checkCollision && (triggerId = map.getTriggerId(prevX, prevY, direction)) > 2000) {
			ChatApp.paused = true;
			ChatApp.queueMessage(new StringBuffer().append("t l ").append(triggerId).toString());
			ChatApp.loadProgress = 1;
			if (triggerId >= 4000 && triggerId < 20000) {
				ChatApp.pendingMapData = null;
				ChatApp.pendingMapName = null;
				int size;
				if ((size = ChatApp.instance.serverLines.size()) > 0 && ChatApp.game.messageQueue.size() == 0) {
					String hint = (String) ChatApp.instance.serverLines.elementAt(Math.abs(ChatApp.random.nextInt()) % size);
					RichText2 text;
					(text = new RichText2()).layout(hint, 0, 1000, '9');
					ChatApp.game.hintText = text;
					ChatApp.game.hintOffsetX = 0;
					ChatApp.game.hintOffsetY = -text.lineHeight;
					ChatApp.game.hintTicks = 0;
				}
				map.birdMode = false;
			}
			return;
		}
		String cmd = null;
		if (direction == 2) {
			if (tileX == 0)
				return;
			if (checkCollision && map.interact(prevX - 2, prevY))
				return;
			// The neighbour's flag (4 going left, 2 right, 8 up, 1 down) allows the straight step;
			// otherwise bit 0x10 of the current tile tries the up or left sidestep and 0x20 the
			// down or right one, each checked against the target tile's entry flag.
			if ((map.tileData[idx - 4] & 4) > 0) {
				x -= 2;
				cmd = "#3";
			}
			if (cmd == null && (map.tileData[idx] & 0x10) > 0 && tileY > 0 && (map.tileData[idx - (map.mapCols << 2)] & 8) > 0) {
				y -= 2;
				cmd = "#11";
			}
			if (cmd == null && (map.tileData[idx] & 0x20) > 0 && tileY < map.mapRows - 1 && (map.tileData[idx + (map.mapCols << 2)] & 1) > 0) {
				y += 2;
				cmd = "#12";
			}
		} else if (direction == 5) {
			if (tileX == map.mapCols - 1)
				return;
			if (checkCollision && map.interact(prevX + 2, prevY))
				return;
			if ((map.tileData[idx + 4] & 2) > 0) {
				x += 2;
				cmd = "#4";
			}
			if (cmd == null && (map.tileData[idx] & 0x10) > 0 && tileY > 0 && (map.tileData[idx - (map.mapCols << 2)] & 8) > 0) {
				y -= 2;
				cmd = "#14";
			}
			if (cmd == null && (map.tileData[idx] & 0x20) > 0 && tileY < map.mapRows - 1 && (map.tileData[idx + (map.mapCols << 2)] & 1) > 0) {
				y += 2;
				cmd = "#15";
			}
		} else if (direction == 1) {
			if (tileY == 0)
				return;
			if (checkCollision && map.interact(prevX, prevY - 2))
				return;
			if ((map.tileData[idx - (map.mapCols << 2)] & 8) > 0) {
				y -= 2;
				cmd = "#1";
			}
			if (cmd == null && (map.tileData[idx] & 0x10) > 0 && tileX > 0 && (map.tileData[idx - 4] & 4) > 0) {
				x -= 2;
				cmd = "#5";
			}
			if (cmd == null && (map.tileData[idx] & 0x20) > 0 && tileX < map.mapCols - 1 && (map.tileData[idx + 4] & 2) > 0) {
				x += 2;
				cmd = "#6";
			}
		} else if (direction == 6) {
			if (tileY == map.mapRows - 1)
				return;
			if (checkCollision && map.interact(prevX, prevY + 2))
				return;
			if ((map.tileData[idx + (map.mapCols << 2)] & 1) > 0) {
				y += 2;
				cmd = "#2";
			}
			if (cmd == null && (map.tileData[idx] & 0x10) > 0 && tileX > 0 && (map.tileData[idx - 4] & 4) > 0) {
				x -= 2;
				cmd = "#8";
			}
			if (cmd == null && (map.tileData[idx] & 0x20) > 0 && tileX < map.mapCols - 1 && (map.tileData[idx + 4] & 2) > 0) {
				x += 2;
				cmd = "#9";
			}
		}
		if (checkCollision) {
			if (cmd != null)
				ChatApp.queueMessage(cmd);
			// Encounter roll: only after killCycle frames since cycleStart, with nextInt() %
			// monsterId == 0 as the chance, which sends "kill" and sets map mode to -1.
			if (map.monsterId > 0 && ChatApp.frameCounter - GameMap3.cycleStart > GameMap3.killCycle && ChatApp.random.nextInt() % map.monsterId == 0) {
				GameMap3.cycleStart = ChatApp.frameCounter;
				ChatApp.queueMessage("kill");
				ChatApp.loadProgress = 1;
				map.mode = -1;
			}
		}
	}

	/**
	 * Maps key % 4 to a direction: 5→1, 6→6, 7→2, 8→5; any remainder other than 1, 2 or 3 gives 5.
	 */
	private static int directionFromChar(int key) {
		if (key % 4 == 1)
			return 1;
		if (key % 4 == 2)
			return 6;
		if (key % 4 == 3)
			return 2;
		return 5;
	}

	/**
	 * A cached menuText wins; otherwise characters before the first ';' become alias items, and
	 * any character missing from ChatApp.aliasTable makes the whole result null.
	 */
	public final String buildMenuText() {
		if (menuText != null)
			return menuText;
		if (rawText != null) {
			String menu = new StringBuffer().append("<menu(g:a)>").append(labels[0]).toString();
			int indexOf;
			if ((indexOf = rawText.indexOf(";")) < 0)
				indexOf = rawText.length();
			for (int idx = 0; idx < indexOf; idx++) {
				String item = new StringBuffer().append("").append(rawText.charAt(idx)).toString();
				String alias;
				if ((alias = (String) ChatApp.aliasTable.get(item)) == null)
					return null;
				menu = new StringBuffer().append(menu).append("|[npc ").append(npcId).append(" ").append(item).append("]").append(alias).toString();
			}
			if (indexOf < rawText.length()) {
				// Each ";[" starts a "[command]label" segment, and a ';' not followed by '[' stays
				// inside the label; for example "ab;[x]Go" with npcId 5 gives "<menu(g:a)>" +
				// labels[0] + "|[npc 5 a]" + alias of a + "|[npc 5 b]" + alias of b + "|[npc 5
				// x]Go".
				while (indexOf >= 0) {
					int openIdx = rawText.indexOf("[", indexOf);
					int closeIdx = rawText.indexOf("]", indexOf);
					for (indexOf = rawText.indexOf(";", indexOf + 1); !rawText.startsWith(";[", indexOf) && indexOf > 0; indexOf = rawText.indexOf(";", indexOf + 1))
						;
					String item = new StringBuffer().append(menu).append("|[npc ").append(npcId).append(" ").append(rawText.substring(openIdx + 1, closeIdx)).append("]").toString();
					if (indexOf > 0)
						menu = new StringBuffer().append(item).append(rawText.substring(closeIdx + 1, indexOf)).toString();
					else
						menu = new StringBuffer().append(item).append(rawText.substring(closeIdx + 1)).toString();
				}
			}
			return menu;
		}
		return null;
	}

	public final void loadMenuItems(String text) {
		int idx = 1;
		ChatApp.instance.setTokenizer(text, 0, "\u001d");
		String token;
		while ((token = ChatApp.instance.nextToken()) != null) {
			labels[idx] = token;
			int indexOf;
			// A separator at position 0 is treated as if no colour were given.
			if ((indexOf = token.indexOf("\u001e")) > 0) {
				labels[idx] = token.substring(0, indexOf);
				colors[idx] = Integer.parseInt(token.substring(indexOf + 1), 16);
			} else
				colors[idx] = 16777215;
			textWidths[idx] = ChatApp.font.stringWidth(labels[idx]);
			idx++;
			if (idx >= labels.length)
				break;
		}
	}

	/**
	 * Repeats the static initializer's work, including a fresh empty cache.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("ae");
		cache = new Hashtable();
	}

	/**
	 * Clears all three static fields; storeRecent creates a new vector on its next call.
	 */
	public static void staticSuperCleaningRoutine() {
		cache = null;
		recentEntries = null;
		pendingName = null;
	}

}
