package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import calrarel.CalraRel;

/** Moving entity (player or NPC) with animation and collision support. */
public final class Npc {
    public String name, title;
    public short npcId, spriteWidth, spriteHeight;
    public byte animFrame;
    public String[] menuLines = new String[2];
    /** Per-line pixel widths cached by {@link #setText}. */
    public int[] lineWidths = new int[2];
    /** Per-line colors parsed from the RS 0x1E text-color marker in {@link #setText}. */
    public int[] lineColors = new int[2];
    public int cellX, cellY;
    public int lastPixelX, lastPixelY, pixelX, pixelY;
    public boolean moving;
    public String pendingCommand, menuSource, cachedMenuText;
    public boolean autoTurn;
    public int direction;
    private int prevDirection;
    public byte walkFrame, idleTimer, turnFrame, hopFrame;
    public int targetX, targetY;
    public boolean visible, blocked, flipped;

    public static Hashtable resourceCache;
    private static Vector recentCache;
    public static String pendingName;

    public static FontGlyph loadResource(String name) {
        FontGlyph r;
        if ((r = (FontGlyph) resourceCache.get(name)) != null)
            return r;
        if ((r = RpgCanvas.loadChunk(name)) != null) {
            resourceCache.put(name, r);
            return r;
        }
        byte[] data = null;
        if (recentCache != null)
            for (int i = recentCache.size() - 2; i >= 0; i -= 2)
                if (name.equals(recentCache.elementAt(i))) {
                    data = (byte[]) recentCache.elementAt(i + 1);
                    String nm = (String) recentCache.elementAt(i);
                    recentCache.removeElementAt(i + 1);
                    recentCache.removeElementAt(i);
                    recentCache.addElement(nm);
                    recentCache.addElement(data);
                    break;
                }
        if (data != null) {
            r = new FontGlyph(data, name);
            resourceCache.put(name, r);
            return r;
        }
        if (name.equals(pendingName))
            return null;
        if (pendingName == null) {
            pendingName = name;
            RpgCanvas.commandQueue.addElement("#ch 60 " + name);
            return null;
        }
        return null;
    }

    public static void cacheBytes(String k, byte[] v) {
        if (recentCache == null)
            recentCache = new Vector();
        if (recentCache.size() > 20) {
            recentCache.removeElementAt(1);
            recentCache.removeElementAt(0);
        }
        StringBuffer sb = new StringBuffer();
        boolean dup = false;
        for (int i = 0; i < recentCache.size(); i += 2) {
            String s;
            if ((s = (String) recentCache.elementAt(i)).equals(k)) {
                dup = true;
                recentCache.setElementAt(v, i + 1);
            }
            sb.append(s).append(",");
        }
        if (!dup) {
            recentCache.addElement(k);
            recentCache.addElement(v);
            sb.append(k);
        }
        if (sb.charAt(sb.length() - 1) == ',')
            sb.deleteCharAt(sb.length() - 1);
        RpgCanvas.sendCommand("#chs " + sb.toString());
    }

    /** Advance animation state; returns 2 if the entity is still busy. */
    public final int update(MapScene map) {
        if (npcId > 999) {
            if (autoTurn && RpgCanvas.frameCount % 40 == 0)
                animFrame = (byte) ((Math.abs(RpgCanvas.random.nextInt()) % 4) << 1);
            return 0;
        }
        if (pendingCommand == null || pendingCommand.length() <= 0) {
            if (lastPixelX == pixelX && lastPixelY == pixelY) {
                if (animFrame % 2 == 1)
                    animFrame--;
                return 0;
            }
            return 2;
        }
        if (lastPixelX == pixelX && lastPixelY == pixelY) {
            int dir;
            if ((dir = pendingCommand.charAt(0) - 48) > 4) {
                // codes above 4 step directly without checking tile passability
                prevDirection = (direction = directionFor(dir));
                lastPixelX = pixelX;
                lastPixelY = pixelY;
                cellX = (byte) (lastPixelX / 2);
                cellY = (byte) (lastPixelY / 2);
                if (direction == 2) {
                    if (cellX > 0)
                        pixelX -= 2;
                } else if (direction == 5) {
                    if (cellX < map.mapWidth - 1)
                        pixelX += 2;
                } else if (direction == 1) {
                    if (cellY > 0)
                        pixelY -= 2;
                } else if (direction == 6 && cellY < map.mapHeight - 1)
                    pixelY += 2;
            } else
                moveTo(directionFor(dir), map, false, true);
            pendingCommand = pendingCommand.substring(1);
        }
        return 2;
    }

    /** Attempt to move in newDir; fires a server command if the move is permitted. */
    public final void moveTo(int newDir, MapScene map, boolean isPlayer, boolean force) {
        prevDirection = direction;
        direction = newDir;
        if (direction != prevDirection) {
            if (direction == 1)
                animFrame = 2;
            else if (direction == 6)
                animFrame = 0;
            else if (direction == 2)
                animFrame = 4;
            else if (direction == 5)
                animFrame = 6;
            if (isPlayer) {
                if (direction == 2)
                    RpgCanvas.sendCommand("#13");
                else if (direction == 5)
                    RpgCanvas.sendCommand("#16");
                else if (direction == 1)
                    RpgCanvas.sendCommand("#7");
                else if (direction == 6)
                    RpgCanvas.sendCommand("#10");
            }
            if (!force || !isPlayer)
                return;
        }
        lastPixelX = pixelX;
        lastPixelY = pixelY;
        cellX = (byte) (lastPixelX / 2);
        cellY = (byte) (lastPixelY / 2);
        int tex = (cellY * map.mapWidth + cellX << 2) + 3, trigger;
        if (isPlayer && (trigger = map.triggerAt(lastPixelX, lastPixelY, direction)) > 2000) {
            RpgCanvas.stopped = true;
            RpgCanvas.sendCommand("t l " + trigger);
            RpgCanvas.waitState = 1;
            if (trigger >= 4000 && trigger < 20000) {
                RpgCanvas.mapData = null;
                RpgCanvas.mapName = null;
                int count;
                if ((count = RpgCanvas.instance.pendingObjects.size()) > 0 && RpgCanvas.world.queue.size() == 0) {
                    String s = (String) RpgCanvas.instance.pendingObjects
                            .elementAt(Math.abs(RpgCanvas.random.nextInt()) % count);
                    StyledText text = new StyledText();
                    text.layout(s, 0, 1000, (char) 57);
                    RpgCanvas.world.textBox = text;
                    RpgCanvas.world.scrollX = 0;
                    RpgCanvas.world.startY = -text.lineHeight;
                    RpgCanvas.world.scrollSpeed = 0;
                }
                map.birdMode = false;
            }
            return;
        }
        String cmd = null;
        if (direction == 2) {
            if (cellX == 0)
                return;
            if (isPlayer && map.talkAt(lastPixelX - 2, lastPixelY))
                return;
            if ((map.tileData[tex - 4] & 4) > 0) {
                pixelX -= 2;
                cmd = "#3";
            }
            if (cmd == null && (map.tileData[tex] & 16) > 0 && cellY > 0
                    && (map.tileData[tex - (map.mapWidth << 2)] & 8) > 0) {
                pixelY -= 2;
                cmd = "#11";
            }
            if (cmd == null && (map.tileData[tex] & 32) > 0 && cellY < map.mapHeight - 1
                    && (map.tileData[tex + (map.mapWidth << 2)] & 1) > 0) {
                pixelY += 2;
                cmd = "#12";
            }
        } else if (direction == 5) {
            if (cellX == map.mapWidth - 1)
                return;
            if (isPlayer && map.talkAt(lastPixelX + 2, lastPixelY))
                return;
            if ((map.tileData[tex + 4] & 2) > 0) {
                pixelX += 2;
                cmd = "#4";
            }
            if (cmd == null && (map.tileData[tex] & 16) > 0 && cellY > 0
                    && (map.tileData[tex - (map.mapWidth << 2)] & 8) > 0) {
                pixelY -= 2;
                cmd = "#14";
            }
            if (cmd == null && (map.tileData[tex] & 32) > 0 && cellY < map.mapHeight - 1
                    && (map.tileData[tex + (map.mapWidth << 2)] & 1) > 0) {
                pixelY += 2;
                cmd = "#15";
            }
        } else if (direction == 1) {
            if (cellY == 0)
                return;
            if (isPlayer && map.talkAt(lastPixelX, lastPixelY - 2))
                return;
            if ((map.tileData[tex - (map.mapWidth << 2)] & 8) > 0) {
                pixelY -= 2;
                cmd = "#1";
            }
            if (cmd == null && (map.tileData[tex] & 16) > 0 && cellX > 0 && (map.tileData[tex - 4] & 4) > 0) {
                pixelX -= 2;
                cmd = "#5";
            }
            if (cmd == null && (map.tileData[tex] & 32) > 0 && cellX < map.mapWidth - 1
                    && (map.tileData[tex + 4] & 2) > 0) {
                pixelX += 2;
                cmd = "#6";
            }
        } else if (direction == 6) {
            if (cellY == map.mapHeight - 1)
                return;
            if (isPlayer && map.talkAt(lastPixelX, lastPixelY + 2))
                return;
            if ((map.tileData[tex + (map.mapWidth << 2)] & 1) > 0) {
                pixelY += 2;
                cmd = "#2";
            }
            if (cmd == null && (map.tileData[tex] & 16) > 0 && cellX > 0 && (map.tileData[tex - 4] & 4) > 0) {
                pixelX -= 2;
                cmd = "#8";
            }
            if (cmd == null && (map.tileData[tex] & 32) > 0 && cellX < map.mapWidth - 1
                    && (map.tileData[tex + 4] & 2) > 0) {
                pixelX += 2;
                cmd = "#9";
            }
        }
        if (isPlayer) {
            if (cmd != null)
                RpgCanvas.sendCommand(cmd);
            if (map.monsterCount > 0 && RpgCanvas.frameCount - MapScene.initGuard > MapScene.killCycle) {
                if (RpgCanvas.random.nextInt() % map.monsterCount == 0) {
                    MapScene.initGuard = RpgCanvas.frameCount;
                    RpgCanvas.sendCommand("kill");
                    RpgCanvas.waitState = 1;
                    map.state = -1;
                }
            }
        }
    }

    private static int directionFor(int n) { // returns 1, 6, 2, or 5
        if (n % 4 == 1)
            return 1;
        if (n % 4 == 2)
            return 6;
        if (n % 4 == 3)
            return 2;
        return 5;
    }

    /**
     * Build the interactive menu string for this NPC; returns cachedMenuText if set.
     */
    public final String buildMenuText() {
        if (cachedMenuText != null)
            return cachedMenuText;
        if (menuSource != null) {
            String result = "<menu(g:a)>" + menuLines[0];
            int semi;
            if ((semi = menuSource.indexOf(";")) < 0)
                semi = menuSource.length();
            int i = 0;
            for (; i < semi; i++) {
                String key = "" + menuSource.charAt(i);
                String entry;
                if ((entry = (String) RpgCanvas.lookupTable.get(key)) == null)
                    return null;
                result = result + "|[npc " + npcId + " " + key + "]" + entry;
            }
            if (i < menuSource.length())
                while (i >= 0) {
                    int lb = menuSource.indexOf("[", i);
                    int rb = menuSource.indexOf("]", i);
                    for (i = menuSource.indexOf(";", i + 1); !menuSource.startsWith(";[", i) && i > 0; i = menuSource
                            .indexOf(";", i + 1))
                        ;
                    result = result + "|[npc " + npcId + " " + menuSource.substring(lb + 1, rb) + "]";
                    if (i > 0)
                        result = result + menuSource.substring(rb + 1, i);
                    else
                        result = result + menuSource.substring(rb + 1);
                }
            return result;
        }
        return null;
    }

    /** Parse a 0x1D-separated multi-line string and populate menuLines and colors. */
    public final void setText(String text) {
        int i = 1;
        RpgCanvas.instance.setParseSource(text, 0, "\u001d");
        String tok;
        while ((tok = RpgCanvas.instance.nextToken()) != null) {
            menuLines[i] = tok;
            int marker;
            if ((marker = tok.indexOf("\u001e")) > 0) {
                menuLines[i] = tok.substring(0, marker);
                lineColors[i] = Integer.parseInt(tok.substring(marker + 1), 16);
            } else
                lineColors[i] = 16777215;
            lineWidths[i] = RpgCanvas.font.stringWidth(menuLines[i]);
            if (++i >= menuLines.length)
                break;
        }
    }

    static {
        CalraRel.classLoaded("bg");
        resourceCache = new Hashtable();
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bg");
        resourceCache = new Hashtable();
    }

    public static void staticSuperCleaningRoutine() {
        resourceCache = null;
        recentCache = null;
        pendingName = null;
    }
}
