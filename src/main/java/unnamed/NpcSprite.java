/*
 * Tracks one character on the tile map, along with a static sprite cache shared by all instances.
 * loadResource resolves a sprite by name from resourceCache, then MainScreen.loadChunk, then the
 * recent-bytes list that cacheResourceBytes fills. Failing those, it sends a single outstanding
 * server request and returns null. Each frame, updateMovement takes one character from
 * pendingMoves whenever target and position agree, and turnAndStep does the tile-flag, event and
 * trigger checks. For player input, turnAndStep also queues move messages and random encounters.
 * buildMenuText and parseMenu turn server strings into menu markup and entries.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import calrarel.CalraRel;

/**
 * NPC精灵类 - 管理NPC的资源、移动和菜单
 */
public final class NpcSprite {

    // 静态资源缓存
    public static Hashtable resourceCache;
    private static Vector recentResources;                  // 最近使用的资源（名称与数据交替存放）
    public static String pendingResource;                 // 当前正在加载的资源

    static {
        CalraRel.classLoaded("dw");
        resourceCache = new Hashtable();
    }

    // ================== 基本属性 ==================
    public short npcId;             // NPC ID
    public short frameTime;
    public short idleTime;
    public byte animFrame;          // 动画帧索引
    public String menuName;
    public String npcName;
    public String[] menuEntries = new String[2];  // 菜单项
    public int[] entryWidths;       // 菜单项宽度
    public int[] entryColors = new int[2];  // 菜单项颜色

    // 位置相关
    public int tileX;
    public int tileY;
    public int targetTileX;
    public int targetTileY;
    public int pixelX;
    public int pixelY;

    // 状态相关
    public boolean hidden;
    public String pendingMoves;     // 待执行的移动序列
    public String menuSource;
    public String cachedMenu;
    public boolean autoMove;              // 自主移动模式
    public int direction;                      // 当前朝向 (1=上, 2=左, 5=右, 6=下)
    private int lastDirection;

    // 动画帧相关
    public byte walkSpeed;
    public byte walkFrame;
    public byte turnFrame;
    public byte idleFrame;

    // 渲染相关
    public int offsetX;
    public int offsetY;
    public boolean moving;
    public boolean dirty;
    public boolean visible;

    // ================== 构造函数 ==================
    public NpcSprite() {
        entryWidths = new int[2];
    }

    // ================== 静态资源加载 ==================
    /**
     * 加载NPC资源
     * @param resourceName 资源名称
     * @return AnimatedSprite对象，加载中返回null
     */
    public static AnimatedSprite loadResource(String resourceName) {
        // 1. 检查缓存
        AnimatedSprite cachedSprite = (AnimatedSprite) resourceCache.get(resourceName);
        if (cachedSprite != null) {
            return cachedSprite;
        }

        // 2. 尝试直接加载
        AnimatedSprite chunkSprite = MainScreen.loadChunk(resourceName);
        // The loadChunk result is cached under the same name, so later calls stop at the first
        // lookup.
        if (chunkSprite != null) {
            resourceCache.put(resourceName, chunkSprite);
            return chunkSprite;
        }

        // 3. 从最近资源列表中查找
        byte[] resourceData = null;
        if (recentResources != null) {
            // Pairs are scanned from the newest end, starting at size-2, which is the last name
            // slot. A hit is moved to the end so the list stays in order of last use, and that
            // order is what cacheResourceBytes relies on when it evicts the front pair.
            for (int i = recentResources.size() - 2; i >= 0; i -= 2) {
                if (resourceName.equals((String) recentResources.elementAt(i))) {
                    resourceData = (byte[]) recentResources.elementAt(i + 1);
                    String name = (String) recentResources.elementAt(i);
                    recentResources.removeElementAt(i + 1);
                    recentResources.removeElementAt(i);
                    recentResources.addElement(name);
                    recentResources.addElement(resourceData);
                    break;
                }
            }
        }

        // 4. 由已有数据创建，否则向服务器请求
        if (resourceData != null) {
            chunkSprite = new AnimatedSprite(resourceData, resourceName);
            resourceCache.put(resourceName, chunkSprite);
            return chunkSprite;
        } else if (resourceName.equals(pendingResource)) {
            return null;
        } else if (pendingResource == null) {
            pendingResource = resourceName;
            MainScreen.outbox.addElement("#ch 60 " + resourceName);
            return null;
        }
        return null;
    }

    /**
     * 缓存资源数据
     * @param resourceName 资源名称
     * @param data 资源数据
     */
    public static void cacheResourceBytes(String resourceName, byte[] data) {
        // Stores or replaces the bytes for a name, then reports every cached name to the server as
        // one comma-separated "#chs" message.
        if (recentResources == null) {
            recentResources = new Vector();
        }
        // More than 20 elements means more than 10 pairs, so the oldest pair is dropped. Index 1
        // (data) is removed before index 0 (name) so that both indices stay valid. Only one pair
        // goes per call, so after the add the list holds at most 11 pairs.
        if (recentResources.size() > 20) {
            recentResources.removeElementAt(1);
            recentResources.removeElementAt(0);
        }

        StringBuffer sb = new StringBuffer();
        boolean found = false;

        // An existing name has its data replaced in place without moving to the end. Every name is
        // appended to sb, so the message lists all cached names.
        for (int i = 0; i < recentResources.size(); i += 2) {
            String name = (String) recentResources.elementAt(i);
            if (name.equals(resourceName)) {
                found = true;
                recentResources.setElementAt(data, i + 1);
            }
            sb.append(name).append(",");
        }

        if (!found) {
            recentResources.addElement(resourceName);
            recentResources.addElement(data);
            sb.append(resourceName);
        }

        // 移除末尾逗号
        if (sb.charAt(sb.length() - 1) == ',') {
            sb.deleteCharAt(sb.length() - 1);
        }

        MainScreen.enqueueMessage("#chs " + sb.toString());
    }

    // ================== 移动逻辑 ==================
    /**
     * 更新移动状态
     * @param map 当前地图
     * @return 0=停止, 2=正在移动
     */
    public final int updateMovement(GameMap2 map) {
        // 特殊NPC ID处理
        if (npcId > 999) {
            // IDs above 999 never walk and always report 0. In autoMove mode, every 40th frame
            // they pick a random animFrame of 0, 2, 4 or 6, because the remainder mod 4 is shifted
            // left once.
            if (autoMove) {
                if (MainScreen.frameCount % 40 == 0) {
                    animFrame = (byte) (Math.abs(MainScreen.random.nextInt()) % 4 << 1);
                }
                return 0;
            }
            return 0;
        }

        // 处理待移动序列
        if (pendingMoves != null && pendingMoves.length() > 0) {
            // A new move is taken only when target equals position. Otherwise 2 is returned and
            // the queue waits.
            if (targetTileX == pixelX && targetTileY == pixelY) {
                // Each character is a digit code (char minus '0'). Codes above 4 turn and shift
                // the position by one tile (2 units) with only a map-edge check and no passability
                // test. For example, '7' gives 7%4=3, which means left. Codes up to 4 go through
                // turnAndStep as non-player moves.
                int moveCode = pendingMoves.charAt(0) - 48;
                if (moveCode > 4) {
                    int dir = directionFromCode(moveCode);
                    GameMap2 stepMap = map;
                    int stepDir = dir;
                    NpcSprite self = this;
                    lastDirection = stepDir;
                    self.direction = stepDir;
                    self.targetTileX = self.pixelX;
                    self.targetTileY = self.pixelY;
                    self.tileX = (byte) (self.targetTileX / 2);
                    self.tileY = (byte) (self.targetTileY / 2);
                    if (self.direction == 2) {
                        if (self.tileX > 0) {
                            self.pixelX -= 2;
                        }
                    } else if (self.direction == 5) {
                        if (self.tileX < stepMap.tileCols - 1) {
                            self.pixelX += 2;
                        }
                    } else if (self.direction == 1) {
                        if (self.tileY > 0) {
                            self.pixelY -= 2;
                        }
                    } else if (self.direction == 6) {
                        if (self.tileY < stepMap.tileRows - 1) {
                            self.pixelY += 2;
                        }
                    }
                } else {
                    // With playerInput false, a change of facing returns inside turnAndStep before
                    // any step. So a code in a new direction only turns the character, and the
                    // code is still consumed.
                    turnAndStep(directionFromCode(moveCode), map, false, true);
                }
                // The first character is dropped whether or not the step moved.
                pendingMoves = pendingMoves.substring(1);
            }
            return 2;
        }

        // 无待移动序列，停止
        if (targetTileX == pixelX && targetTileY == pixelY) {
            // On arrival an odd animFrame is lowered to the even one before it, for example 5
            // becomes 4. This matches the even facing frames that turnAndStep assigns.
            if (animFrame % 2 == 1) {
                animFrame--;
            }
            return 0;
        }
        return 2;
    }

    /**
     * 转向并移动一步
     * @param dir 目标方向
     * @param map 当前地图
     * @param playerInput 是否由玩家操作（发送移动消息并检查事件、阻挡与遇敌）
     * @param stepAfterTurn 朝向改变后是否继续移动（仅在 playerInput 时生效）
     */
    public final void turnAndStep(int dir, GameMap2 map, boolean playerInput, boolean stepAfterTurn) {
        // The previous facing is kept so a change can be detected. Facing frames are 2 for up, 0
        // for down, 4 for left and 6 for right.
        lastDirection = direction;
        direction = dir;
        String moveMsg = null;

        // 处理方向改变
        if (direction != lastDirection) {
            if (direction == 1) {
                animFrame = 2;
            } else if (direction == 6) {
                animFrame = 0;
            } else if (direction == 2) {
                animFrame = 4;
            } else if (direction == 5) {
                animFrame = 6;
            }

            // Player turns report the new facing to the server before any step is tried.
            if (playerInput) {
                setDirection:
                {
                    if (direction == 2) {
                        MainScreen.enqueueMessage("#13");
                        break setDirection;
                    }
                    if (direction == 5) {
                        MainScreen.enqueueMessage("#16");
                        break setDirection;
                    }
                    if (direction == 1) {
                        MainScreen.enqueueMessage("#7");
                        break setDirection;
                    }
                    if (direction == 6) {
                        MainScreen.enqueueMessage("#10");
                        break setDirection;
                    }
                }
            }

            // A changed facing stops here unless this is player input with stepAfterTurn. An
            // unchanged facing always goes on to attempt the step.
            if (!stepAfterTurn || !playerInput) {
                return;
            }
        }

        // 重置目标位置为当前位置
        targetTileX = pixelX;
        targetTileY = pixelY;
        tileX = (byte) (targetTileX / 2);
        tileY = (byte) (targetTileY / 2);

        // 计算瓦片数据索引
        int tileDataIdx = (tileY * map.tileCols + tileX << 2) + 3;

        // 检查触发事件
        if (playerInput) {
            // A player step onto an event id above 2000 replaces the move: the id is sent, loading
            // starts and nothing moves. Ids 4000 to 19999 also clear the pending map data and turn
            // off birdMode. When no tip is active, they also show a random line from the
            // instance's pending list as a tip, starting at minus one line height.
            int eventId = map.findEventAt(targetTileX, targetTileY, direction);
            if (eventId > 2000) {
                MainScreen.ready = true;
                MainScreen.enqueueMessage("t l " + eventId);
                MainScreen.loadState = 1;

                // 特殊事件处理
                if (eventId >= 4000 && eventId < 20000) {
                    MainScreen.pendingMapData = null;
                    MainScreen.pendingMapName = null;
                    int chatCount = MainScreen.instance.pending.size();
                    if (chatCount > 0 && MainScreen.world.activeTips.size() == 0) {
                        String chatLine = (String) MainScreen.instance.pending.elementAt(Math.abs(MainScreen.random.nextInt()) % chatCount);
                        RichText rt = new RichText();
                        rt.layout(chatLine, 0, 1000, '9');
                        MainScreen.world.tipText = rt;
                        MainScreen.world.tipTick = 0;
                        MainScreen.world.tipOffsetY = -rt.lineHeight;
                        MainScreen.world.tipState = 0;
                    }
                    map.birdMode = false;
                }
                return;
            }
        }

        // 执行移动逻辑
        if (direction == 2) {  // 向左移动
            if (tileX == 0) return;

            // A trigger on the destination tile also ends a player step before moving. Non-player
            // moves skip both the event check and the trigger check.
            if (playerInput && map.checkTrigger(targetTileX - 2, targetTileY)) {
                return;
            }

            // 检查左侧通行
            if ((map.tileData[tileDataIdx - (4)] & 4) > 0) {
                pixelX -= 2;
                moveMsg = "#3";
            }
            // 绕开障碍（向上）
            if (moveMsg == null && (map.tileData[tileDataIdx] & 16) > 0) {
                if (tileY > 0 && (map.tileData[tileDataIdx - (map.tileCols << 2)] & 8) > 0) {
                    pixelY -= 2;
                    moveMsg = "#11";
                }
            }
            // 绕开障碍（向下）
            if (moveMsg == null && (map.tileData[tileDataIdx] & 32) > 0) {
                if (tileY < map.tileRows - 1 && (map.tileData[tileDataIdx + (map.tileCols << 2)] & 1) > 0) {
                    pixelY += 2;
                    moveMsg = "#12";
                }
            }
        } else if (direction == 5) {  // 向右移动
            if (tileX == map.tileCols - 1) return;

            if (playerInput && map.checkTrigger(targetTileX + 2, targetTileY)) {
                return;
            }

            // 检查右侧通行
            if ((map.tileData[tileDataIdx + (4)] & 2) > 0) {
                pixelX += 2;
                moveMsg = "#4";
            }
            // 绕开障碍（向上）
            if (moveMsg == null && (map.tileData[tileDataIdx] & 16) > 0) {
                if (tileY > 0 && (map.tileData[tileDataIdx - (map.tileCols << 2)] & 8) > 0) {
                    pixelY -= 2;
                    moveMsg = "#14";
                }
            }
            // 绕开障碍（向下）
            if (moveMsg == null && (map.tileData[tileDataIdx] & 32) > 0) {
                if (tileY < map.tileRows - 1 && (map.tileData[tileDataIdx + (map.tileCols << 2)] & 1) > 0) {
                    pixelY += 2;
                    moveMsg = "#15";
                }
            }
        } else if (direction == 1) {  // 向上移动
            if (tileY == 0) return;

            if (playerInput && map.checkTrigger(targetTileX, targetTileY - 2)) {
                return;
            }

            // 检查上方通行
            if ((map.tileData[tileDataIdx - (map.tileCols << 2)] & 8) > 0) {
                pixelY -= 2;
                moveMsg = "#1";
            }
            // 绕开障碍（向左）
            if (moveMsg == null && (map.tileData[tileDataIdx] & 16) > 0) {
                if (tileX > 0 && (map.tileData[tileDataIdx - (4)] & 4) > 0) {
                    pixelX -= 2;
                    moveMsg = "#5";
                }
            }
            // 绕开障碍（向右）
            if (moveMsg == null && (map.tileData[tileDataIdx] & 32) > 0) {
                if (tileX < map.tileCols - 1 && (map.tileData[tileDataIdx + (4)] & 2) > 0) {
                    pixelX += 2;
                    moveMsg = "#6";
                }
            }
        } else if (direction == 6) {  // 向下移动
            if (tileY == map.tileRows - 1) return;

            if (playerInput && map.checkTrigger(targetTileX, targetTileY + 2)) {
                return;
            }

            // 检查下方通行
            if ((map.tileData[tileDataIdx + (map.tileCols << 2)] & 1) > 0) {
                pixelY += 2;
                moveMsg = "#2";
            }
            // 绕开障碍（向左）
            if (moveMsg == null && (map.tileData[tileDataIdx] & 16) > 0) {
                if (tileX > 0 && (map.tileData[tileDataIdx - (4)] & 4) > 0) {
                    pixelX -= 2;
                    moveMsg = "#8";
                }
            }
            // 绕开障碍（向右）
            if (moveMsg == null && (map.tileData[tileDataIdx] & 32) > 0) {
                if (tileX < map.tileCols - 1 && (map.tileData[tileDataIdx + (4)] & 2) > 0) {
                    pixelX += 2;
                    moveMsg = "#9";
                }
            }
        }

        if (playerInput) {
            // 发送移动消息
            if (moveMsg != null) {
                // Each message code names both the direction pressed and the way actually moved,
                // so the server can replay slides.
                MainScreen.enqueueMessage(moveMsg);
            }
            // 随机战斗
            if (map.monsterId > 0
                    && MainScreen.frameCount - GameMap2.initGuard > GameMap2.killCycle
                    && MainScreen.random.nextInt() % map.monsterId == 0) {
                // An encounter needs a positive monsterId and more than killCycle frames since the
                // last one. nextInt()%monsterId is zero about once in monsterId tries. The check
                // runs on every player attempt that reaches this point, including blocked ones.
                // "kill" is sent and moveMode is set to -1.
                GameMap2.initGuard = MainScreen.frameCount;
                MainScreen.enqueueMessage("kill");
                MainScreen.loadState = 1;
                map.moveMode = -1;
            }
        }
    }

    // ================== 工具方法 ==================
    private static int directionFromCode(int code) {
        // code%4 values of 1, 2, 3 and 0 map to up (1), down (6), left (2) and right (5). Negative
        // codes give negative remainders and fall through to right.
        if (code % 4 == 1) return 1;
        if (code % 4 == 2) return 6;
        if (code % 4 == 3) return 2;
        return 5;
    }

    /**
     * 获取NPC菜单文本
     */
    public final String buildMenuText() {
        if (cachedMenu != null) {
            return cachedMenu;
        }
        if (menuSource != null) {
            // Output starts with the menu tag and entry 0, and each item adds "|[npc id
            // key]label".
            String menuText = "<menu(g:a)>" + menuEntries[0];

            int semicolonIdx = menuSource.indexOf(";");
            if (semicolonIdx < 0) {
                semicolonIdx = menuSource.length();
            }

            // 处理前半部分
            for (int i = 0; i < semicolonIdx; i++) {
                String char_ = "" + menuSource.charAt(i);
                String cmd = (String) MainScreen.aliasTable.get(char_);
                if (cmd == null) {
                    return null;
                }
                menuText += "|[npc " + npcId + " " + char_ + "]" + cmd;
            }

            // 处理后半部分（带参数的命令）
            if (semicolonIdx < menuSource.length()) {
                // After the ';' come items of the form ";[cmd]label". The inner loop skips any ';'
                // that is not followed by '[', so a label may contain semicolons and runs to the
                // next ";[" or to the end. Example: ";[buy]Buy;[sell]Sell" gives "|[npc 7
                // buy]Buy|[npc 7 sell]Sell". The loop ends when indexOf returns -1.
                int start = semicolonIdx;
                while (start >= 0) {
                    int bracketStart = menuSource.indexOf("[", start);
                    int bracketEnd = menuSource.indexOf("]", start);
                    semicolonIdx = menuSource.indexOf(";", start + 1);
                    while (!menuSource.startsWith(";[", semicolonIdx) && semicolonIdx > 0) {
                        semicolonIdx = menuSource.indexOf(";", semicolonIdx + 1);
                    }
                    String cmdName = menuSource.substring(bracketStart + 1, bracketEnd);
                    menuText += "|[npc " + npcId + " " + cmdName + "]";
                    if (semicolonIdx > 0) {
                        menuText += menuSource.substring(bracketEnd + 1, semicolonIdx);
                    } else {
                        menuText += menuSource.substring(bracketEnd + 1);
                    }
                    start = semicolonIdx;
                }
            }
            return menuText;
        }
        return null;
    }

    /**
     * 解析菜单数据
     */
    public final void parseMenu(String menuData) {
        MainScreen.instance.setTokenSource(menuData, 0, "\u001d");
        int idx = 1;
        String token;
        while ((token = MainScreen.instance.nextToken()) != null) {
            menuEntries[idx] = token;
            int colorSep = token.indexOf("\u001e");
            if (colorSep > 0) {
                menuEntries[idx] = token.substring(0, colorSep);
                entryColors[idx] = Integer.parseInt(token.substring(colorSep + 1), 16);
            } else {
                entryColors[idx] = 0xFFFFFF;
            }
            entryWidths[idx] = MainScreen.font.stringWidth(menuEntries[idx]);
            idx++;
            if (idx >= menuEntries.length) break;
        }
    }

    // ================== 静态初始化 ==================
    public static void staticClinitSuperClone() {
        // Recreates an empty cache. This must run again after the cleanup routine before
        // loadResource is used, because cleanup leaves resourceCache null.
        CalraRel.classLoaded("dw");
        resourceCache = new Hashtable();
    }

    // ================== 静态清理 ==================
    public static void staticSuperCleaningRoutine() {
        // Clearing pendingResource lets the next loadResource call send a fresh request.
        resourceCache = null;
        recentResources = null;
        pendingResource = null;
    }
}
