/*
 * Handles an actor on a tile map, and also a static two-level cache of AnimatedTile resources.
 * getResource first checks resourceCache and GameCanvas.loadChunk, then a short recently-used list
 * of raw bytes that storeResourceBytes fills, and otherwise queues a single outstanding request.
 * step runs an actor's one-character movement script, handing direction codes 1..4 to
 * moveDirection. moveDirection turns the actor, checks neighbouring tile flags, fires map
 * triggers, and rolls random encounters for the player. parseMenu fills the menu arrays that
 * buildMenuText combines with scriptData to make the interaction menu string.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import calrarel.CalraRel;

public final class MapActor {

    // 地图上的角色；同时按名字缓存已加载的 AnimatedTile 资源

    public static Hashtable<String, AnimatedTile> resourceCache;
    /**
     * Alternates name and byte[] entries; pairs nearer the end were stored or looked up more
     * recently.
     */
    private static Vector recentEntries;
    /**
     * Name of the one resource requested but not yet stored; while set, getResource requests
     * nothing else.
     */
    public static String pendingName;

    static {
        CalraRel.classLoaded("co");
        resourceCache = new Hashtable<>();
    }

    // ---- fields ----
    public short npcId;
    public String label;
    public String text;
    public short spriteWidth;
    public short spriteHeight;
    public String[] menuItems;
    public int[] itemWidths;
    public int[] itemColors;
    /**
     * Facing frame: moveDirection sets 0, 2, 4 or 6, and odd values are dropped back to the even
     * one when the actor stops.
     */
    public byte frameIndex;
    public int cellX;
    public int cellY;
    public int prevPixelX;
    public int prevPixelY;
    public int pixelX;
    public int pixelY;
    public boolean active;
    public String script;
    public String scriptData;
    public String cachedMenuText;
    public boolean canWander;
    public int direction;
    private int lastDirection;
    public byte frameMin;
    public byte frameMax;
    public byte speed;
    public byte priority;
    public int timer;
    public int maxTimer;
    public boolean flipped;
    public boolean frozen;
    public boolean dead;

    public MapActor() {
        super();

        // Slot 0 is the menu header that buildMenuText uses; parseMenu fills slots from 1.
        menuItems = new String[2];
        itemWidths = new int[2];
        itemColors = new int[2];

    }

    // -------------------------
    // static: 资源加载缓存
    // -------------------------
    public static AnimatedTile getResource(String name) {
        // Returns null while the data is unavailable, so callers must retry later; relies on
        // resourceCache being non-null, which staticSuperCleaningRoutine undoes.
        AnimatedTile hang = (AnimatedTile) resourceCache.get(name);
        if (hang != null)
            return hang;

        hang = GameCanvas.loadChunk(name);
        if (hang != null) {
            resourceCache.put(name, hang);
            return hang;
        }

        byte[] chunkBytes = null;

        if (recentEntries != null) {
            // Scans pairs from the newest name backwards, stepping by two so that i always indexes
            // a name.
            for (int i = recentEntries.size() - 2; i >= 0; i -= 2) {
                if (name.equals((String) recentEntries.elementAt(i))) {
                    chunkBytes = (byte[]) recentEntries.elementAt(i + 1);
                    String tmp = (String) recentEntries.elementAt(i);
                    recentEntries.removeElementAt(i + 1);
                    recentEntries.removeElementAt(i);
                    // 移到末尾：类似 “最近使用”
                    recentEntries.addElement(tmp);
                    recentEntries.addElement(chunkBytes);
                    break;
                }
            }
        }

        if (chunkBytes != null) {
            hang = new AnimatedTile(chunkBytes, name);
            resourceCache.put(name, hang);
            return hang;
        }

        // Both checks return null while any request is outstanding, so at most one request is
        // pending at a time.
        if (name.equals(pendingName))
            return null;

        if (pendingName != null)
            return null;

        pendingName = name;
        // Queues the request; pendingName stays set until other code clears it.
        GameCanvas.pending.addElement("#ch 60 " + name);
        return null;
    }

    // -------------------------
    // static: 保存最近 chunk 资源
    // -------------------------
    public static void storeResourceBytes(String name, byte[] data) {
        if (recentEntries == null)
            recentEntries = new Vector();

        // The check runs before adding, so the list tops out at 11 pairs: at 22 elements the
        // oldest pair at the front is removed first.
        if (recentEntries.size() > 20) {
            recentEntries.removeElementAt(1);
            recentEntries.removeElementAt(0);
        }

        StringBuffer sb = new StringBuffer();
        boolean exists = false;

        // A duplicate name gets its bytes replaced in place without reordering, and every name
        // still goes into the list that is sent.
        for (int i = 0; i < recentEntries.size(); i += 2) {
            String entryName = (String) recentEntries.elementAt(i);
            if (entryName.equals(name)) {
                exists = true;
                recentEntries.setElementAt(data, i + 1);
            }
            sb.append(entryName).append(",");
        }

        if (!exists) {
            recentEntries.addElement(name);
            recentEntries.addElement(data);
            sb.append(name);
        }

        // When the name already existed, the last appended name ends with a comma. For example,
        // with entries a and b, storing c sends "a,b,c", while storing a again builds "a,b," and
        // trims it to "a,b".
        if (sb.charAt(sb.length() - 1) == ',')
            sb.deleteCharAt(sb.length() - 1);

        GameCanvas.sendCommand("#chs " + sb.toString());
    }

    // -------------------------
    // instance: 单步更新
    // -------------------------
    public final int step(GameMap world) {
        // Actors with ids above 999 never move; if canWander, they pick a random facing frame (0,
        // 2, 4 or 6) once every 40 frames.
        if (this.npcId > 999) {
            if (this.canWander && (GameCanvas.frames % 40 == 0))
                this.frameIndex = (byte) ((Math.abs(GameCanvas.random.nextInt()) % 4) << 1);
            return 0;
        }

        if (this.script != null && this.script.length() > 0) {
            // A new script character is taken only when the actor is at rest, meaning the pixel
            // position equals the previous one.
            if (this.prevPixelX == this.pixelX && this.prevPixelY == this.pixelY) {
                char token = this.script.charAt(0);

                int cmd;
                // Digit value of the character. Codes above 4 step 2 pixels straight within the
                // map bounds without checking tile flags; for example, '7' gives 7 % 4 = 3, which
                // is direction 2 and moves pixelX down by 2 if cellX > 0.
                if ((cmd = token - 48) > 4) {
                    this.direction = lastDirection = mapDirectionCode(cmd);
                    this.prevPixelX = this.pixelX;
                    this.prevPixelY = this.pixelY;
                    // A cell is two pixels, so the cell is the pixel position halved.
                    this.cellX = (byte) (this.prevPixelX / 2);
                    this.cellY = (byte) (this.prevPixelY / 2);
                    if (this.direction == 2) {
                        if (this.cellX > 0)
                            this.pixelX -= 2;
                    } else if (this.direction == 5) {
                        if (this.cellX < world.mapWidth - 1)
                            this.pixelX += 2;
                    } else if (this.direction == 1) {
                        if (this.cellY > 0)
                            this.pixelY -= 2;
                    } else if (this.direction == 6)
                        if (this.cellY < world.mapHeight - 1)
                            this.pixelY += 2;
                } else {
                    // Codes 1..4 go through the tile checks as a non-player. If this turns the
                    // actor, moveDirection returns without moving, and the character is still
                    // consumed.
                    this.moveDirection(mapDirectionCode(cmd), world, false, true);
                }

                this.script = this.script.substring(1);
            }
            // Returns 2 while a script or a move is in progress and 0 once the actor is at rest.
            return 2;
        }

        if (!(this.prevPixelX == this.pixelX && this.prevPixelY == this.pixelY)) {
            return 2;
        }

        if (this.frameIndex % 2 == 1)
            --this.frameIndex;

        return 0;
    }

    // -------------------------
    // instance: 转向并移动
    // -------------------------
    public final void moveDirection(int newDirection, GameMap world, boolean isPlayer, boolean doMove) {
        // Remembering the old direction lets a call that repeats the same direction move straight
        // away.
        lastDirection = this.direction;
        this.direction = newDirection;

        if (this.direction != lastDirection) {
            if (this.direction == 1)
                this.frameIndex = (byte) 2;
            else if (this.direction == 6)
                this.frameIndex = (byte) 0;
            else if (this.direction == 2)
                this.frameIndex = (byte) 4;
            else if (this.direction == 5)
                this.frameIndex = (byte) 6;

            if (isPlayer) {
                if (this.direction == 2)
                    GameCanvas.sendCommand("#13");
                else if (this.direction == 5)
                    GameCanvas.sendCommand("#16");
                else if (this.direction == 1)
                    GameCanvas.sendCommand("#7");
                else if (this.direction == 6)
                    GameCanvas.sendCommand("#10");
            }

            // After a turn, only the player with doMove continues to move in the same call. A call
            // that does not turn always goes on to move, whatever doMove is.
            if (!doMove || !isPlayer)
                return;
        }

        this.prevPixelX = this.pixelX;
        this.prevPixelY = this.pixelY;
        this.cellX = (byte) (this.prevPixelX / 2);
        this.cellY = (byte) (this.prevPixelY / 2);

        // Each cell has 4 bytes, and the code reads byte 3. With mapWidth 10 and cell (2,1), the
        // index is (2+10)*4+3 = 51; the left cell's byte is at 47, the right at 55, the one above
        // at 11 and the one below at 91.
        int tileIndex = (this.cellX + this.cellY * world.mapWidth) << 2;
        tileIndex += 3;

        int trigger;

        // Only the player checks triggers, and this happens before the edge checks. A trigger
        // above 2000 sends "t l <value>" and ends the call with no move. Values from 4000 to 19999
        // also reset pending data, may show a random line from extras, and clear birdMode.
        if (isPlayer && (trigger = world.triggerAt(this.prevPixelX, this.prevPixelY, this.direction)) > 2000) {
            GameCanvas.ready = true;
            GameCanvas.sendCommand("t l " + trigger);
            GameCanvas.loadProgress = 1;

            if (trigger >= 4000 && trigger < 20000) {
                GameCanvas.pendingData = null;
                GameCanvas.pendingKey = null;

                int cnt;
                // A random extras line is shown only if no lines are already queued.
                if ((cnt = GameCanvas.instance.extras.size()) > 0 && GameCanvas.world.lineQueue.size() == 0) {
                    String pick = (String) GameCanvas.instance.extras
                            .elementAt(Math.abs(GameCanvas.random.nextInt()) % cnt);
                    TextLine tl = new TextLine();
                    tl.wrapLine(pick, 0, 1000, '9');
                    GameCanvas.world.activeLine = tl;
                    GameCanvas.world.lineOffsetX = 0;
                    GameCanvas.world.lineOffsetY = -tl.lineHeight;
                    GameCanvas.world.lineTicks = 0;
                }

                world.birdMode = false;
            }
            return;
        }

        String stepSound = null;

        // Each direction checks, in order: the map edge, then the player's interaction target,
        // then the neighbour bit for entering (4 to go left, 2 right, 8 up, 1 down). Next it tries
        // the current cell's bit 16, which slides up or left, and then bit 32, which slides down
        // or right. stepSound being null makes these three mutually exclusive.
        if (this.direction == 2) {
            if (this.cellX == 0)
                return;

            if (isPlayer && world.interactAt(this.prevPixelX - 2, this.prevPixelY))
                return;

            if ((world.tileData[tileIndex - 4] & 4) > 0) {
                this.pixelX -= 2;
                stepSound = "#3";
            }

            if (stepSound == null && (world.tileData[tileIndex] & 16) > 0 && this.cellY > 0
                    && (world.tileData[tileIndex - (world.mapWidth << 2)] & 8) > 0) {
                this.pixelY -= 2;
                stepSound = "#11";
            }

            if (stepSound == null && (world.tileData[tileIndex] & 32) > 0
                    && this.cellY < world.mapHeight - 1
                    && (world.tileData[tileIndex + (world.mapWidth << 2)] & 1) > 0) {
                this.pixelY += 2;
                stepSound = "#12";
            }

        } else if (this.direction == 5) {
            if (this.cellX == world.mapWidth - 1)
                return;

            if (isPlayer && world.interactAt(this.prevPixelX + 2, this.prevPixelY))
                return;

            if ((world.tileData[tileIndex + 4] & 2) > 0) {
                this.pixelX += 2;
                stepSound = "#4";
            }

            if (stepSound == null && (world.tileData[tileIndex] & 16) > 0 && this.cellY > 0
                    && (world.tileData[tileIndex - (world.mapWidth << 2)] & 8) > 0) {
                this.pixelY -= 2;
                stepSound = "#14";
            }

            if (stepSound == null && (world.tileData[tileIndex] & 32) > 0
                    && this.cellY < world.mapHeight - 1
                    && (world.tileData[tileIndex + (world.mapWidth << 2)] & 1) > 0) {
                this.pixelY += 2;
                stepSound = "#15";
            }

        } else if (this.direction == 1) {
            if (this.cellY == 0)
                return;

            if (isPlayer && world.interactAt(this.prevPixelX, this.prevPixelY - 2))
                return;

            if ((world.tileData[tileIndex - (world.mapWidth << 2)] & 8) > 0) {
                this.pixelY -= 2;
                stepSound = "#1";
            }

            if (stepSound == null && (world.tileData[tileIndex] & 16) > 0 && this.cellX > 0
                    && (world.tileData[tileIndex - 4] & 4) > 0) {
                this.pixelX -= 2;
                stepSound = "#5";
            }

            if (stepSound == null && (world.tileData[tileIndex] & 32) > 0
                    && this.cellX < world.mapWidth - 1
                    && (world.tileData[tileIndex + 4] & 2) > 0) {
                this.pixelX += 2;
                stepSound = "#6";
            }

        } else if (this.direction == 6) {
            if (this.cellY == world.mapHeight - 1)
                return;

            if (isPlayer && world.interactAt(this.prevPixelX, this.prevPixelY + 2))
                return;

            if ((world.tileData[tileIndex + (world.mapWidth << 2)] & 1) > 0) {
                this.pixelY += 2;
                stepSound = "#2";
            }

            if (stepSound == null && (world.tileData[tileIndex] & 16) > 0 && this.cellX > 0
                    && (world.tileData[tileIndex - 4] & 4) > 0) {
                this.pixelX -= 2;
                stepSound = "#8";
            }

            if (stepSound == null && (world.tileData[tileIndex] & 32) > 0
                    && this.cellX < world.mapWidth - 1
                    && (world.tileData[tileIndex + 4] & 2) > 0) {
                this.pixelX += 2;
                stepSound = "#9";
            }
        }

        // Only the player reports the step sound and rolls an encounter. The encounter may happen
        // even when no tile let the actor move.
        if (isPlayer) {
            if (stepSound != null)
                GameCanvas.sendCommand(stepSound);

            // Encounters need killCycle frames since the last one; after that, a remainder of zero
            // is about 1 in monsterCount likely.
            if (world.monsterCount > 0 && GameCanvas.frames - GameMap.initMarker > GameMap.killCycle
                    && GameCanvas.random.nextInt() % world.monsterCount == 0) {
                GameMap.initMarker = GameCanvas.frames;
                GameCanvas.sendCommand("kill");
                GameCanvas.loadProgress = 1;
                world.mode = -1;
            }
        }
    }

    /**
     * Maps a digit by its value mod 4: 1 gives 1, 2 gives 6, 3 gives 2, and 0 gives 5, so 4 and 8
     * both give 5.
     */
    private static int mapDirectionCode(int code) {
        if (code % 4 == 1)
            return 1;
        if (code % 4 == 2)
            return 6;
        if (code % 4 == 3)
            return 2;
        return 5;
    }

    // -------------------------
    // instance: 生成菜单文本
    // -------------------------
    public final String buildMenuText() {
        if (this.cachedMenuText != null)
            return this.cachedMenuText;

        if (this.scriptData == null)
            return null;

        // Menu items are joined with '|'. Each one is "[npc <id> <key>]" followed by its label.
        StringBuffer sb = new StringBuffer();
        sb.append("<menu(g:a)>").append(this.menuItems[0]);

        int scriptLen;
        // Each character before the first ';' is an alias key. If any key has no alias, the whole
        // menu is null.
        if ((scriptLen = this.scriptData.indexOf(";")) < 0)
            scriptLen = this.scriptData.length();

        for (int k = 0; k < scriptLen; k++) {
            String ch = "" + this.scriptData.charAt(k);
            String desc = (String) GameCanvas.aliases.get(ch);
            if (desc == null)
                return null;
            sb.append("|[npc ").append(this.npcId).append(" ").append(ch).append("]").append(desc);
        }

        // The rest is read as ";[key]label" segments. For example, "ab;[x]Go;[y]Stop" with npcId 5
        // adds "|[npc 5 x]Go|[npc 5 y]Stop" after the two alias items.
        if (scriptLen < this.scriptData.length()) {
            while (scriptLen >= 0) {
                int bracketStart = this.scriptData.indexOf("[", scriptLen);
                int bracketEnd = this.scriptData.indexOf("]", scriptLen);

                // 找下一个以 ";[" 开头的分段
                scriptLen = this.scriptData.indexOf(";", scriptLen + 1);
                // A ';' that is not followed by '[' is skipped, so it stays inside the label. When
                // indexOf returns -1, the last label runs to the end and the outer loop stops.
                while ((!this.scriptData.startsWith(";[", scriptLen)) && scriptLen > 0)
                    scriptLen = this.scriptData.indexOf(";", scriptLen + 1);

                sb.append("|[npc ").append(this.npcId).append(" ")
                        .append(this.scriptData.substring(bracketStart + 1, bracketEnd)).append("]");
                if (scriptLen > 0)
                    sb.append(this.scriptData.substring(bracketEnd + 1, scriptLen));
                else
                    sb.append(this.scriptData.substring(bracketEnd + 1));
            }
        }

        return sb.toString();
    }

    // -------------------------
    // instance: 解析菜单项
    // -------------------------
    public final void parseMenu(String data) {
        int j = 1;
        GameCanvas.instance.setTokens(data, 0, "\u001d");

        String label;

        while ((label = GameCanvas.instance.nextToken()) != null) {
            this.menuItems[j] = label;

            int colorSep;
            if ((colorSep = label.indexOf("\u001e")) > 0) {
                this.menuItems[j] = label.substring(0, colorSep);
                this.itemColors[j] = Integer.parseInt(label.substring(colorSep + 1), 16);
            } else {
                this.itemColors[j] = 0x00FFFFFF;
            }

            this.itemWidths[j] = GameCanvas.font.stringWidth(this.menuItems[j]);

            // With two slots and filling from 1, only the first token is used.
            if (++j >= this.menuItems.length)
                break;
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("co");
        // Recreates the cache that staticSuperCleaningRoutine nulls.
        resourceCache = new Hashtable<>();
    }

    public static void staticSuperCleaningRoutine() {
        resourceCache = null;
        recentEntries = null;
        pendingName = null;
    }
}
