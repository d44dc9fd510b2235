/*
 * Holds one map actor's position, facing, movement script and NPC menu, plus a shared lookup for
 * sprite resources. loadResource tries the cache table, then MainCanvas.loadChunk, then the
 * recentData list filled by cacheRecent, and otherwise queues a server request named by
 * pendingName. Each tick advance idles, reports an unfinished step, or consumes one script
 * character and calls moveDirection, which reads neighbouring tile flags in map.tileData, steps 2
 * position units, fires triggers, sends step messages and may start a random encounter.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import calrarel.CalraRel;

public final class MapActor2 {
	/** 资源缓存 */
	public static Hashtable cache;
	/** 最近资源数据列表 */
	private static Vector recentData;
	/** 待下载资源名 */
	public static String pendingName;
	
	public String label;
	public String description;
	/** NPC编号 */
	public short npcId;
	public byte spriteX;
	public byte spriteY;
	public byte spriteFrame;
	public byte pickFrame;
	public int hitWidth;
	public int hitHeight;
	public short speed;
	/** 动画帧 */
	public byte animFrame;
	
	/** 脚本 */
	public String moveScript;
	/** 菜单 */
	public String menuSpec;
	/** 菜单内容 */
	public String menuCache;
	/** 菜单项[0-主标题] */
	public String[] menuItems = new String[2];
	/** 菜单项宽度[0-主标题] */
	public int[] itemWidths = new int[2];
	/** 菜单项色彩 */
	public int[] itemColors = new int[2];
	
	public short scriptTimer;
	/** 地图坐标x */
	public int tileX;
	/** 地图坐标y */
	public int tileY;
	/** 移动前位置x */
	public int savedX;
	/** 移动前位置y */
	public int savedY;
	/** 位置x */
	public int posX;
	/** 位置y */
	public int posY;
	
	public boolean blocked;
	/** 随机走动 */
	public boolean wandering;
	
	/** 方向 */
	public int direction;
	/** 原始方向 */
	private int lastDirection;
	
	public boolean dirty;
	public boolean locked;
	public boolean visible;
	
	static {
		CalraRel.classLoaded("fe");
		cache = new Hashtable();
	}
	
	public MapActor2() {
	}
    
	/**
	 * 读取资源
	 */
	public static GlyphSet loadResource(String name) {
		GlyphSet sprite = null;
		if ((sprite = (GlyphSet) cache.get(name)) != null)
			return sprite;
		if ((sprite = MainCanvas.loadChunk(name)) != null) {
			cache.put(name, sprite);
			return sprite;
		}		
		// 获取数据
		byte[] data = null;
		if (recentData != null) {
			String key = name;
			String entry = null;
			// Scans pairs from newest to oldest; a hit is moved to the end (pair removed, higher
			// index first, then re-added) so recency order is kept.
			for (int i = recentData.size() - 2; i >= 0; i -= 2) {
				if (key.equals((String) recentData.elementAt(i))) {
					data = (byte[]) recentData.elementAt(i + 1);
					entry = (String) recentData.elementAt(i);
					recentData.removeElementAt(i + 1);
					recentData.removeElementAt(i);
					recentData.addElement(entry);
					recentData.addElement(data);
					break;
				}
			}
		}
		if (data != null) {
			sprite = new GlyphSet(data, name);
			cache.put(name, sprite);
			return sprite;
		}
		if (name.equals(pendingName))
			return null;
		// Only one request is outstanding at a time; a different name asked for while another is
		// pending gets null and no request.
		if (pendingName == null) {
			pendingName = name;
			MainCanvas.outbox.addElement(
					new StringBuffer().append("#ch ").append("60").append(
							" ").append(name).toString());
		}
		return null;
	}

	/**
	 * 缓存资源数据
	 */
	public static void cacheRecent(String resName, byte[] saveData) {
		if (recentData == null)
			recentData = new Vector();
		// More than 20 entries (11 pairs) drops the oldest pair, index 1 before 0 so the name
		// index stays valid; because the check comes before adding, the list holds at most 11
		// pairs.
		if (recentData.size() > (10 << 1)) {
			recentData.removeElementAt(1);
			recentData.removeElementAt(0);
		}
		StringBuffer history = new StringBuffer();
		boolean keyUsed = false;
		for (int i = 0; i < recentData.size(); i += 2) {
			String entry = (String) recentData.elementAt(i);
			if (entry.equals(resName)) {
				keyUsed = true;
				recentData.setElementAt(saveData, i + 1);
			}
			history.append(entry);
			history.append(",");
		}
		if (keyUsed == false) {
			recentData.addElement(resName);
			recentData.addElement(saveData);
			history.append(resName);
		}
		// A replaced name leaves the list ending with a comma, which is trimmed so the message
		// reads like '#chs a,b'.
		if (history.charAt(history.length() - 1) == ',')
			history.deleteCharAt(history.length() - 1);
		String cmd = new StringBuffer().append("#chs ").append(
				history.toString()).toString();
		MainCanvas.dispatchMessage(cmd);
	}

	/**
	 * 更新图像位置
	 */
	public final int advance(MapView map) {
        // Returns 0 when the actor is idle and 2 while a step is under way or a script character
        // was just consumed.
        short idle = 0;
		// 静止动画
		if (npcId > 999) {
			// Actors with npcId above 999 never move; a wandering one picks a random even
			// animFrame 0, 2, 4 or 6 every 40 frames.
			if (wandering && (MainCanvas.frameCount % 40) == 0) {
				animFrame = (byte) ((Math.abs(MainCanvas.random.nextInt()) % 4) << 1);
			}
			return idle;
		}
		// 脚本类NPC
		if (moveScript != null && moveScript.length() > 0) {
			// A step sets savedX/savedY before changing posX/posY, so while they differ the
			// previous step is still pending and no new script character is read.
			if (savedX != posX || savedY != posY) {
				return 2;
			}
			else {
				// 偏转
				int deflect = 0;
				// Codes above 4 turn and step without tile-flag checks, bounded only by the map
				// edges; codes 0 to 4 go through moveDirection with scene false, where a change of
				// facing only turns and the step waits for a later character.
				deflect = moveScript.charAt(0) - '0';
				if (deflect > 4) {
					direction = mapDirectionCode(deflect);
					lastDirection = direction;
					savedX = posX;
					savedY = posY;
					tileX = (byte) (savedX / 2);
					tileY = (byte) (savedY / 2);
					if (direction == 2) {
						if (tileX > 0)
							posX -= 2;
					} else if (direction == 5) {
						if (tileX < map.mapWidth - 1)
							posX += 2;
					} else if (direction == 1) {
						if (tileY > 0)
							posY -= 2;
					} else if (direction == 6) {
						if (tileY < map.mapHeight - 1)
							posY += 2;
					}
				} else
					moveDirection(mapDirectionCode(deflect), map, false, true);
				moveScript = moveScript.substring(1);
				return 2;
			}
		} else {
			if (savedX == posX && savedY == posY) {
				if ((animFrame % 2) == 1)
					animFrame--;

				return idle;
			}
			return 2;
		}
	}
    
	/**
	 * 换算方向
	 */
	private static int mapDirectionCode(int code) {
		// 方向：1上 6下 2左 5右
		return code % 4 == 1 ?
		        1 :
		            code % 4 == 2 ?
		                    6 :
		                        code % 4 == 3 ?
		                            2 :
		                                5;
	}

	/**
	 * 更新图像
	 */
	public final void moveDirection(int direction, MapView map, boolean scene, boolean script) {
        short idle = 0;
		int horizMeta = 0;
		int vertMeta = 0;
		int lowerMeta = 0;
		lastDirection = this.direction;
		this.direction = direction;
		if (this.direction != lastDirection) {
			if (this.direction == 1) {
				animFrame = 2;
			} else if (this.direction == 6) {
				animFrame = 0;
			} else if (this.direction == 2) {
				animFrame = 4;
			} else if (this.direction == 5) {
				animFrame = 6;
			}
			
            // Without scene nothing is sent and a turn ends the call; with scene the facing
            // message #13/#16/#7/#10 is sent, and only script calls go on to move in the same
            // call.
            if (scene == false)
				return;
			if (this.direction == 2)
				MainCanvas.dispatchMessage("#13");
			else if (this.direction == 5)
				MainCanvas.dispatchMessage("#16");
			else if (this.direction == 1)
				MainCanvas.dispatchMessage("#7");
			else if (this.direction == 6)
				MainCanvas.dispatchMessage("#10");
			if (script == false)
				return;
		}
		savedX = posX;
		savedY = posY;
		tileX = (byte) (savedX / 2);
		tileY = (byte) (savedY / 2);
		// Positions are half-tile units (tile = pos/2, one step = 2). Each tile takes 4 bytes with
		// flags in byte 3: for mapWidth 10 and tile (3,2) the offset is (2*10+3)*4+3 = 95,
		// neighbours at ±4 and ±40.
		int metaOffset = (tileY * map.mapWidth + tileX << 2) + 3;
		
        if (scene) {
			// Triggers above 2000 stop the step and hand control to the server with 't l <id>';
			// ids 4000 to 19999 also drop pending map data and, if no tip is queued, start a
			// random tip from tipTexts.
			int trigger = map.getTriggerAt(savedX, savedY, this.direction);
			if (trigger > 2000) {
				MainCanvas.awaitingServer = true;
				MainCanvas.dispatchMessage("t l " + trigger);
				MainCanvas.progressState = 1;
				if (trigger >= 4000 && trigger < 20000) {
					MainCanvas.pendingMapData = null;
					MainCanvas.pendingMapName = null;
					int len = MainCanvas.instance.tipTexts.size();
					if (len > 0 && MainCanvas.tipPanel.queue.size() == 0) {
						String cz = (String) MainCanvas.instance.tipTexts.elementAt(Math
								.abs(MainCanvas.random.nextInt())
								% len);
						ColoredText tip = new ColoredText();
						tip.wrapText(cz, 0, 1000, '9');
						MainCanvas.tipPanel.text = tip;
						MainCanvas.tipPanel.line = 0;
						MainCanvas.tipPanel.offsetY = -(tip.lineHeight);
						MainCanvas.tipPanel.ticks = 0;
					}
					map.birdActive = false;
				}
				return;
			}
		}
		
        String hitObstacle = null;
		
        // A neighbour is entered only if its flag bit facing this tile is set: 4 from the east, 2
        // from the west, 8 from the south, 1 from the north. If the straight step is refused, bits
        // 16 and 32 of the current tile let the actor slide up/left or down/right instead;
        // hitObstacle holds the message for the step taken.
        if (this.direction == 2) {
			if (tileX == horizMeta)
				return;
			if (scene && map.hasInteraction(savedX - 2, savedY))
				return;
			horizMeta = map.tileData[metaOffset - 4];
			if ((horizMeta & 4) > 0) {
				// 朝西
				posX -= 2;
				hitObstacle = "#3";
			}
			if (hitObstacle == null && (map.tileData[metaOffset] & 16) > 0
					&& tileY > 0) {
				vertMeta = map.tileData[metaOffset - (map.mapWidth << 2)];
				if ((vertMeta & 8) > 0) {
					// 北上，即向西北
					posY -= 2;
					hitObstacle = "#11";
				}
			}
			if (hitObstacle == null && (map.tileData[metaOffset] & 32) > 0
					&& tileY < map.mapHeight - 1) {
				lowerMeta = map.tileData[metaOffset + (map.mapWidth << 2)];
				if ((lowerMeta & 1) > 0) {
					// 南下，即向西南
					posY += 2;
					hitObstacle = "#12";
				}
			}
		} else if (this.direction == 5) {
			if (tileX == map.mapWidth - 1)
				return;
			if (scene && map.hasInteraction(savedX + 2, savedY))
				return;
			horizMeta = map.tileData[metaOffset + 4];
			if ((horizMeta & 2) > 0) {
				// 朝东
				posX += 2;
				hitObstacle = "#4";
			}
			if (hitObstacle == null && (map.tileData[metaOffset] & 16) > 0
					&& tileY > 0) {
				vertMeta = map.tileData[metaOffset - (map.mapWidth << 2)];
				if ((vertMeta & 8) > 0) {
					// 北上，即向东北
					posY -= 2;
					hitObstacle = "#14";
				}
			}
			if (hitObstacle == null && (map.tileData[metaOffset] & 32) > 0
					&& tileY < map.mapHeight - 1) {
				lowerMeta = map.tileData[metaOffset + (map.mapWidth << 2)];
				if ((lowerMeta & 1) > 0) {
					// 南下，即向东南
					posY += 2;
					hitObstacle = "#15";
				}
			}
		} else if (this.direction == 1) {
			if (tileY == horizMeta)
				return;
			if (scene && map.hasInteraction(savedX, savedY - 2))
				return;
			vertMeta = map.tileData[metaOffset - (map.mapWidth << 2)];
			if ((vertMeta & 8) > 0) {
				// 朝北
				posY -= 2;
				hitObstacle = "#1";
			}
			if (hitObstacle == null && (map.tileData[metaOffset] & 16) > 0
					&& tileX > 0) {
				horizMeta = map.tileData[metaOffset - 4];
				if ((horizMeta & 4) > 0) {
					posX -= 2;
					hitObstacle = "#5";
				}
			}
			if (hitObstacle == null && (map.tileData[metaOffset] & 32) > 0
					&& tileX < map.mapWidth - 1) {
				horizMeta = map.tileData[metaOffset + 4];
				if ((horizMeta & 2) > 0) {
					posX += 2;
					hitObstacle = "#6";
				}
			}
		} else if (this.direction == 6) {
			if (tileY == map.mapHeight - 1)
				return;
			if (scene && map.hasInteraction(savedX, savedY + 2))
				return;
			vertMeta = map.tileData[metaOffset + (map.mapWidth << 2)];
			if ((vertMeta & 1) > 0) {
				// 朝南
				posY += 2;
				hitObstacle = "#2";
			}
			if (hitObstacle == null && (map.tileData[metaOffset] & 16) > 0
					&& tileX > 0) {
				horizMeta = map.tileData[metaOffset - 4];
				if ((horizMeta & 4) > 0) {
					posX -= 2;
					hitObstacle = "#8";
				}
			}
			if (hitObstacle == null && (map.tileData[metaOffset] & 32) > 0
					&& tileX < map.mapWidth - 1) {
				horizMeta = map.tileData[metaOffset + 4];
				if ((horizMeta & 2) > 0) {
					posX += 2;
					hitObstacle = "#9";
				}
			}
		}
		if (scene == false)
			return;
		if (hitObstacle != null)
			MainCanvas.dispatchMessage(hitObstacle);
		// idle is 0, so encounters need monsterCode above 0, more than killCycle frames since the
		// last one, and a random draw that holds about once in monsterCode steps, e.g. 1 in 20 for
		// 20.
		if (map.monsterCode > (idle & 0xFFFF)
				&& (MainCanvas.frameCount - MapView.initMarker) > MapView.killCycle
				&& (MainCanvas.random.nextInt() % map.monsterCode) == 0) {
			MapView.initMarker = MainCanvas.frameCount;
			MainCanvas.dispatchMessage("kill");
			MainCanvas.progressState = 1;
			map.moveState = (byte) -1;
		}
	}
	
	/**
	 * 生成菜单文本
	 */
	public final String buildMenuText() {
		if (menuCache != null)
			return menuCache;
		if (menuSpec != null) {
			StringBuffer b = new StringBuffer();
			// Characters before the first ';' are one-letter keys looked up in
			// MainCanvas.serverTable; each adds '|[npc <id> <key>]<text>', and any unknown key
			// makes the whole menu null.
			b.append("<menu(g:a)>");
			b.append(menuItems[0]);
			int first = menuSpec.indexOf(";");
			if (first < 0)
				first = menuSpec.length();
			String key = null;
			String serverM = null;
			for (int i = 0; i < first; i++) {
				key = new StringBuffer().append(menuSpec.charAt(i)).toString();
				if ((serverM = (String) MainCanvas.serverTable.get(key)) != null) {
					b.append("|");
					b.append("[npc ").append(npcId).append(" ").append(key)
							.append("]");
					b.append(serverM);
					continue;
				}
				return null;
			}
			if (first < menuSpec.length()) {
				int nextSep = first;
				int nb = 0;
				int ne = 0;
				// After ';' come '[command]label' entries split only at ';[', so labels may
				// contain ';'. Example: 'a;[x]Hi;[y]Yo' adds '|[npc id x]Hi' and '|[npc id y]Yo',
				// the last running to the end of menuSpec.
				while (nextSep >= 0) {
					nb = menuSpec.indexOf("[", nextSep);
					ne = menuSpec.indexOf("]", nextSep);
					nextSep = menuSpec.indexOf(";", nextSep + 1);
					while (menuSpec.startsWith(";[", nextSep) == false && nextSep > 0) {
						nextSep = menuSpec.indexOf(";", nextSep + 1);
					}

					b.append("|");
					b.append("[npc ").append(npcId).append(" ").append(
							menuSpec.substring(nb + 1, ne)).append("]");
					if (nextSep > 0)
						b.append(menuSpec.substring(ne + 1, nextSep));
					else
						b.append(menuSpec.substring(ne + 1));
				}
			}
			return b.toString();
		}
		return null;
	}

	/**
	 * 解析菜单项
	 */
	public final void loadMenuItems(String itemsTxt) {
		// 命令只分行
		String text = null;
		// Tokens fill from index 1 and the loop stops once the arrays are full, so with two slots
		// only the first token is used.
		MainCanvas.instance.setTokenizer(itemsTxt, 0, "\u001D");
		int separator = 0;
		for (int i = 1; (text = MainCanvas.instance.nextToken()) != null; i++) {
			menuItems[i] = text;
			if ((separator = text.indexOf("\u001E")) > 0) {
				menuItems[i] = text.substring(0, separator);
				itemColors[i] = Integer.parseInt(text.substring(separator + 1),
						16);
			} else
				itemColors[i] = 0xFFFFFF;
			itemWidths[i] = MainCanvas.font.stringWidth(menuItems[i]);
			if (i + 1 >= menuItems.length)
				break;
		}
	}
	/**
	 * Re-runs the static setup; loadResource needs it after staticSuperCleaningRoutine has set
	 * cache to null.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("fe");
		cache = new Hashtable();
	}
	public static void staticSuperCleaningRoutine() {
		cache = null;
		recentData = null;
		pendingName = null;
	}
}
