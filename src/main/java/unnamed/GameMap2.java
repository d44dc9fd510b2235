/*
 * Holds one loaded tile map with its placed objects, per-tile flag values and a list of NpcSprite
 * entities, and paints them through a camera that scrolls over a cached map image. encode drains a
 * queue of incoming items: binary packets load maps, add, move and remove entities and patch tile
 * and flag bytes, while "<r>" text commands go to runCommand. resolveIndex runs once per tick with
 * a key code. It advances entity movement and the DiceSprite walking event, turns unclaimed keys
 * into player steps or outgoing messages, and returns the key, or -1000 once it is used. draw
 * repaints only the strips the camera has newly exposed, then layers animated cells, objects,
 * row-sorted entities, front tiles, labels, birds and the dice box over them. loadMap must run
 * first, because tileData, flagTable, tilesets and the view size all come from it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * Only one map is held at a time: loadMap replaces the tile, flag, object and entity state, so
 * references taken from an earlier map must not be kept across a map change.
 */
public final class GameMap2 implements Drawable {
    /**
     * Map width in 16-pixel tiles, copied as a signed byte from offset 18 of the map data, so
     * loadMap yields at most 127 columns; tileRows comes from offset 19 in the same way.
     */
    public byte tileCols;
    public byte tileRows;
    /**
     * Visible area in pixels: the smaller of the map size (16 pixels per tile) and the screen
     * size, set by loadMap, or by the combat command when no map is loaded.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * NpcSprite entities of the current map. Ids below 1000 move and are stepped in resolveIndex;
     * ids of 1000 and above are only matched by checkTrigger. draw reorders this vector in place
     * every frame.
     */
    private Vector entities;
    /**
     * Id of the entity that keys steer and the camera follows; set by the walk, follow and
     * dice-start commands.
     */
    private short playerId;
    /**
     * Frame count when the last key-driven step began, or -1 when no key is held and after
     * loadMap; while it is positive in moveMode 0, resolveIndex repeats steps in the walker's
     * current direction.
     */
    private volatile int lastCycle;
    /**
     * Back buffer for scrolling: draw paints the shifted view into it and then swaps it with
     * mapImage, so the two images and their Graphics always move together.
     */
    private Image mapBuffer;
    private Graphics mapBufferGraphics;
    /**
     * Cached picture of the visible map tiles; it stays null after loadMap until rebuildMapImage
     * runs, and draw skips the whole base layer while it is null.
     */
    private Image mapImage;
    private Graphics mapGraphics;
    /**
     * 0 allows key-driven walking; the follow command sets -3 and the stop command sets -4, and
     * loadMap keeps -4 but resets any other value to 0.
     */
    public byte moveMode;
    public int monsterId;
    /**
     * Read cursor into the packet being parsed; readValue and readString move it past each field,
     * and encode resets it to 3 (just past the header) for each packet.
     */
    private int parsePos;
    public boolean birdMode;
    /**
     * Seven ints: [0] is the shared flight direction 0 to 3, then three per bird for up to two
     * birds: a live flag at 1+3i, x at 2+3i and y at 3+3i.
     */
    private int[] birdState;
    private AnimatedSprite birdSprite;
    private int cameraX;
    private int cameraY;
    private int prevCameraX;
    private int prevCameraY;
    /**
     * Tilesets used by cells whose tileset nibble is below 15; the nibble indexes this array
     * directly.
     */
    private ImageStrip[] tilesets;
    /**
     * For each tile image index, the number of extra animation frames that follow it; 0 marks a
     * still image.
     */
    private byte[] tileFrames;
    /**
     * Each image is a strip of 16 tiles of 16x16 pixels, so tile image index i lives in image i /
     * 16 at column i % 16.
     */
    private Image[] tileImages;
    /**
     * Twelve bytes per object: [0] index of its Image in objectImages, [4..5] x and [6..7] y as
     * little-endian pixels, [8] width, [9] height, [10] visible when non-zero, [11] the object id
     * used by hide, show and anim.
     */
    private byte[] objectData;
    /**
     * Alternating pairs of (Integer data offset, decoded Image), so each Image sits at an odd
     * index.
     */
    private Vector objectImages;
    /**
     * Four bytes per entry: column, row and a little-endian 16-bit value. findEventAt reads event
     * numbers from it, the dice walk reads its low four bits as open directions, and bits 4 to 7
     * mark an award tile.
     */
    private byte[] flagTable;
    /**
     * Four bytes per cell at (row * tileCols + col) << 2. Byte 0 holds the tileset index (15 means
     * a plain image) in its low nibble and a height in its high nibble. Byte 1 holds neighbour
     * bits or a base image index, byte 2 an upper image index (255 for none), and bit 0x80 of byte
     * 3 moves the upper image to the pass drawn after entities.
     */
    public byte[] tileData;
    /**
     * Two-byte (column, row) cells whose picture changes over time; the cached map image holds
     * only one frame of them, so draw repaints these over it every frame.
     */
    private Vector overlayQueue;
    /**
     * [object id, snap flag, target x, target y], parsed from the anim command; while set, draw
     * moves that object toward the target each frame.
     */
    private int[] animState;
    /**
     * Cached entity for playerId; it is looked up lazily because the entity may arrive after the
     * command that names it.
     */
    private NpcSprite walker;
    /**
     * Counts entities below id 1000 that were added as the last record of an entity packet, so
     * such records stop once MainScreen.cacheCapacity is reached; removeEntity decrements it.
     */
    private int loadedCount;
    /**
     * Shared across instances: the constructor sets killCycle to 134 only while initGuard is 0,
     * then marks initGuard so later instances keep the current value until
     * staticSuperCleaningRoutine zeroes both.
     */
    public static int initGuard;
    public static int killCycle;
    /**
     * Dice walking event; non-null between the "<r>fu0" and "<r>fu1" commands, and while it is set
     * resolveIndex absorbs every key.
     */
    private DiceSprite fuEvent;
    /**
     * X position of a second label line, recomputed for each entity in drawEntity.
     */
    private int labelX;

    static {
        CalraRel.classLoaded("ew");
    }

    /**
     * Starts with empty entity and animated-cell lists and no map; loadMap must run before drawing
     * or ticking, since tileData and flagTable are still null.
     */
    public GameMap2() {
        this.birdState = new int[7];
        this.labelX = 0;
        this.entities = new Vector();
        this.overlayQueue = new Vector();
        if (GameMap2.initGuard == 0) {
            GameMap2.killCycle = 134;
            GameMap2.initGuard = -200;
        }
    }

    /**
     * Per-tick update. k is a key code (48 to 57 are the digit keys) or -1000 for no key. It
     * returns k unchanged when nothing used it, or -1000 when the dice event, a step, a forwarded
     * digit or the walker update took it. The steps run in order: dice event, movement of every
     * entity, key handling, then key repeat.
     */
    public final int resolveIndex(int k) {
        // While the dice event is active, the whole event block runs and k is forced to -1000 at
        // the end, so no key reaches walking or digit handling.
        if (this.fuEvent != null) {
            // Key -7 or '1' (49) leaves the event: a message goes out and result 1 stops further
            // rolls or awards.
            if (k == -7 || k == 49) {
                MainScreen.enqueueMessage("~quitfuweng");
                this.fuEvent.result = 1;
            } else {
                // targetX is a countdown that "<r>fu2" starts at 20. When it reaches 0, pending
                // world actions are dropped and rollStep 24 with result 2 lets the walk logic run
                // again without granting an award.
                if (this.fuEvent.targetX > 0) {
                    --this.fuEvent.targetX;
                    if (this.fuEvent.targetX == 0) {
                        MainScreen.world.pendingList.removeAllElements();
                        MainScreen.world.busy = false;
                        this.fuEvent.rollStep = 24;
                        this.fuEvent.result = 2;
                    }
                }
                // targetY is a pause counter: -1 means idle, and a positive value counts down one
                // per tick. While it is positive nothing else in the event moves; the re-roll
                // branch below runs only once it is back at 0.
                if (this.fuEvent.targetY > 0) {
                    --this.fuEvent.targetY;
                } else if (this.fuEvent.result != 1) {
                    // Key -6 or '0' (48) sends a message and sets result 1, which blocks further
                    // re-rolls, just like leaving.
                    if (k == -6 || k == 48) {
                        MainScreen.enqueueMessage("~income");
                        this.fuEvent.result = 1;
                    }
                    // Acts only once the roll has played out (rollStep of at least 24) and the
                    // walker stands exactly on a tile, meaning both half-tile coordinates are
                    // even.
                    if (this.fuEvent.rollStep >= 24 && this.walker.targetTileX % 2 == 0 && this.walker.targetTileY % 2 == 0) {
                        int value = 0;
                        // Looks up the flag value of the walker's tile; a tile with no entry
                        // leaves value 0, which has no open directions and no award bits.
                        for (int i = 0; i < this.flagTable.length; i += 4) {
                            if (this.walker.tileX == this.flagTable[i] && this.walker.tileY == this.flagTable[i + 1]) {
                                value = (this.flagTable[i + 2] & 0xFF) + ((this.flagTable[i + 3] & 0xFF) << 8);
                                break;
                            }
                        }
                        // While bounce steps remain, one direction is queued at a time, and only
                        // after the walker's previous queued moves have been used up.
                        if (this.fuEvent.bounceCount > 0) {
                            if (this.walker.pendingMoves == null) {
                                this.walker.pendingMoves = "";
                            }
                            if (this.walker.pendingMoves.length() <= 0) {
                                // pick the first open direction bit, starting at a random one
                                final int start = Math.abs(MainScreen.random.nextInt() % 4);
                                int step = 0;
                                for (int j = start; j < 4; ++j) {
                                    if ((value & 1 << j) > 0) {
                                        // Bits 0 to 3 become move codes 8, 7, 6 and 5, which are
                                        // appended to pendingMoves as one decimal digit.
                                        step = 8 - j;
                                        break;
                                    }
                                }
                                if (step == 0) {
                                    for (int j = 0; j < start; ++j) {
                                        if ((value & 1 << j) > 0) {
                                            step = 8 - j;
                                            break;
                                        }
                                    }
                                }
                                if (step > 0) {
                                    StringBuffer append = new StringBuffer();
                                    final NpcSprite walker = this.walker;
                                    walker.pendingMoves = append.append(walker.pendingMoves).append(step).toString();
                                    --this.fuEvent.bounceCount;
                                }
                                else {
                                    // A tile with no open direction ends the walk by putting the
                                    // walker back on the event's start tile and clearing the
                                    // remaining bounces.
                                    setEntityPosition(this.walker, this.fuEvent.startX, this.fuEvent.startY);
                                    this.fuEvent.bounceCount = 0;
                                }
                            }
                        }
                        else if ((value & 0xF0) > 0 && this.fuEvent.result < 2) {
                            if (this.fuEvent.result == 0) {
                                MainScreen.enqueueMessage(new StringBuffer().append("~award ").append(value).toString());
                                this.fuEvent.result = 1;
                            }
                        }
                        else if (this.fuEvent.targetY == -1) {
                            this.fuEvent.targetY = 6;
                        }
                        else {
                            // New roll: faceCount is 1 to 6, as many bounce steps are queued, the
                            // die is placed at the top centre of the view, and its horizontal
                            // velocity is -2 or 2 depending on the frame count modulo 4.
                            this.fuEvent.result = 0;
                            this.fuEvent.faceCount = 1 + Math.abs(MainScreen.random.nextInt() % 6);
                            this.fuEvent.rollStep = 0;
                            this.fuEvent.posX = this.viewWidth / 2;
                            this.fuEvent.posY = 20;
                            this.fuEvent.bounceCount = this.fuEvent.faceCount;
                            this.fuEvent.velocity = ((MainScreen.frameCount % 4 < 2) ? -2 : 2);
                            this.fuEvent.targetY = -1;
                        }
                    }
                }
            }
            k = -1000;
        }
        // Movement for entities below id 1000. Positions are in half-tile units: targetTileX and
        // targetTileY hold where the entity is now, pixelX and pixelY where it is heading. Each
        // time updateMovement returns 2, the entity moves one half-tile along a single axis, with
        // x checked before y.
        for (int index = 0; index < this.entities.size(); ++index) {
            final NpcSprite npcSprite = (NpcSprite)this.entities.elementAt(index);
            if (npcSprite.npcId < 1000) {
                if (npcSprite.updateMovement(this) == 2) {
                    // Each move sets the facing frame: left 5, right 7, up 3, down 1. updateFrame
                    // turns these into direction codes 2, 5, 1 and 6.
                    if (npcSprite.pixelX < npcSprite.targetTileX) {
                        if (npcSprite.targetTileX > 0) {
                            --npcSprite.targetTileX;
                            npcSprite.tileX = npcSprite.targetTileX / 2;
                            npcSprite.animFrame = 5;
                        }
                    }
                    else if (npcSprite.pixelX > npcSprite.targetTileX) {
                        // The shift binds after the subtraction, so the limit is (tileCols - 1) *
                        // 2: with 10 columns the largest half-tile x is 18.
                        if (npcSprite.targetTileX < this.tileCols - 1 << 1) {
                            ++npcSprite.targetTileX;
                            npcSprite.tileX = npcSprite.targetTileX / 2;
                            npcSprite.animFrame = 7;
                        }
                    }
                    else if (npcSprite.pixelY < npcSprite.targetTileY) {
                        if (npcSprite.targetTileY > 0) {
                            --npcSprite.targetTileY;
                            npcSprite.tileY = npcSprite.targetTileY / 2;
                            npcSprite.animFrame = 3;
                        }
                    }
                    else if (npcSprite.pixelY > npcSprite.targetTileY && npcSprite.targetTileY < this.tileRows - 1 << 1) {
                        ++npcSprite.targetTileY;
                        npcSprite.tileY = npcSprite.targetTileY / 2;
                        npcSprite.animFrame = 1;
                    }
                    // Events fire only when the entity lands squarely on a tile. Direction 0 lets
                    // findEventAt return only values 1001 to 3999, and only 1001 to 1999 are
                    // forwarded here.
                    if (npcSprite.targetTileX % 2 == 0 && npcSprite.targetTileY % 2 == 0) {
                        final int eventAt = this.findEventAt(npcSprite.targetTileX, npcSprite.targetTileY, 0);
                        if (eventAt > 999 && eventAt < 2000) {
                            MainScreen.enqueueMessage(new StringBuffer().append("t l ").append(eventAt).toString());
                        }
                    }
                }
                // The camera follows the player's exact half-tile position (times 8 pixels),
                // centred in the view and clamped by setCamera.
                if (npcSprite.npcId == this.playerId) {
                    this.setCamera((npcSprite.targetTileX << 3) - this.viewWidth / 2, (npcSprite.targetTileY << 3) - this.viewHeight / 2);
                }
            }
        }
        // Key handling runs only when nothing above consumed the key, and only while
        // MainScreen.ready is false.
        if (k != -1000) {
            final int mapKey = MainScreen.mapKey(k);
            if (!MainScreen.ready) {
                final int digit = k - 48;
                // digit is the key code minus 48. Digits 0, 1, 3, 7 and 9 are forwarded at the
                // else branch below. Other key codes fall through to the 5 key, the two negative
                // keys and the movement keys.
                if (digit != 0 && digit != 1 && digit != 3 && digit != 7 && digit != 9) {
                    // The 5 key sends its digit and sets MainScreen.ready, which blocks further
                    // key handling here and stops key repeat.
                    if (digit == 5) {
                        MainScreen.enqueueMessage(new StringBuffer().append("~").append(digit).toString());
                        MainScreen.ready = true;
                        k = -1000;
                    }
                    else if (k == -6) {
                        MainScreen.enqueueMessage("\u001c1");
                        k = -1000;
                    }
                    else if (k == -7) {
                        MainScreen.enqueueMessage("\u001c0");
                        k = -1000;
                    }
                    else if (mapKey == 1 || mapKey == 6 || mapKey == 2 || mapKey == 5) {
                        // The first movement key after the walker is lost only finds it, and the
                        // key counts as used even if no step follows.
                        if (this.walker == null) {
                            this.walker = this.findEntity(this.playerId);
                            k = -1000;
                        }
                        // A step needs walking mode 0 and the walker's hidden flag set; lastCycle
                        // records the frame so that a held key keeps stepping.
                        if (this.walker != null && this.moveMode == 0 && this.walker.hidden) {
                            this.walker.turnAndStep(mapKey, this, true, MainScreen.keyHeld);
                            this.lastCycle = MainScreen.frameCount;
                            k = -1000;
                        }
                    }
                }
                else {
                    MainScreen.enqueueMessage(new StringBuffer().append("\u001c").append(String.valueOf(digit)).toString());
                    k = -1000;
                }
            }
        }
        // With no key held, repetition is cancelled and the walker gets an extra movement update,
        // which also consumes any key code passed this tick.
        if (!MainScreen.keyHeld) {
            this.lastCycle = -1;
            if (this.walker != null) {
                this.walker.updateMovement(this);
                k = -1000;
            }
        }
        // Key repeat: once more than one frame has passed since lastCycle, the walker steps again
        // in its current facing, but only from a whole tile. For example, lastCycle 100 repeats
        // from frame 102 on.
        if (this.lastCycle > 0 && this.moveMode == 0) {
            // Stops repeating as soon as another part of the game sets MainScreen.ready.
            if (MainScreen.ready) {
                this.lastCycle = -1;
                return k;
            }
            if (MainScreen.frameCount > this.lastCycle + 1) {
                if (this.walker == null) {
                    this.walker = this.findEntity(this.playerId);
                }
                if (this.walker != null && this.walker.targetTileX % 2 == 0 && this.walker.targetTileY % 2 == 0) {
                    this.walker.turnAndStep(this.walker.direction, this, true, false);
                }
            }
        }
        return k;
    }

    /**
     * Paints one frame in layers: base map image, animated cells, visible objects, entities sorted
     * by row, front tiles, name labels, birds, the object animation, and the dice event with its
     * command bar. Each later layer covers the earlier ones, so moving a step changes what
     * overlaps what.
     */
    @Override
    public final void draw(final Graphics graphics) {
        // Visible tile range with one tile of margin on each side; for example, cameraX 40 with
        // viewWidth 176 gives columns 1 to 14.
        final int firstCol = this.cameraX / 16 - 1;
        final int lastCol = (this.cameraX + this.viewWidth) / 16 + 1;
        final int firstRow = this.cameraY / 16 - 1;
        final int lastRow = (this.cameraY + this.viewHeight) / 16 + 1;
        int rowEnd = lastRow;
        int rowStart = firstRow;
        int colEnd = lastCol;
        int colStart = firstCol;
        if (this.mapImage != null) {
            // The tile layer is repainted only when the camera has moved since the last frame;
            // otherwise the cached image is reused as it is.
            if (this.cameraX != this.prevCameraX || this.cameraY != this.prevCameraY) {
                if (this.mapBuffer == null) {
                    this.mapBuffer = Image.createImage(this.viewWidth, this.viewHeight);
                    this.mapBufferGraphics = this.mapBuffer.getGraphics();
                    this.mapBufferGraphics.setFont(MainScreen.font);
                }
                this.mapBufferGraphics.setClip(0, 0, this.viewWidth, this.viewHeight);
                // shift the old view and redraw only the newly exposed tiles
                if (this.cameraX != this.prevCameraX) {
                    // The old image is blitted shifted by the camera delta (anchor 20 is
                    // TOP|LEFT), and only the newly exposed columns are redrawn. Moving from 48 to
                    // 40 limits columns to firstCol through 3, while moving right starts at
                    // (prevCameraX + viewWidth) / 16.
                    this.mapBufferGraphics.drawImage(this.mapImage, this.prevCameraX - this.cameraX, 0, 20);
                    if (this.prevCameraX - this.cameraX > 0) {
                        colEnd = this.prevCameraX / 16;
                    }
                    else {
                        colStart = (this.prevCameraX + this.viewWidth) / 16;
                    }
                    // prevCameraX is updated here so that the next frame shifts relative to this
                    // one.
                    this.prevCameraX = this.cameraX;
                }
                if (this.cameraY != this.prevCameraY) {
                    this.mapBufferGraphics.drawImage(this.mapImage, 0, this.prevCameraY - this.cameraY, 20);
                    if (this.prevCameraY - this.cameraY > 0) {
                        rowEnd = this.prevCameraY / 16;
                    }
                    else {
                        rowStart = (this.prevCameraY + this.viewHeight) / 16;
                    }
                    this.prevCameraY = this.cameraY;
                }
                // Tiles outside the map grid or fully off-view are skipped, so margins that reach
                // past the map edges are harmless.
                for (int row = rowStart; row <= rowEnd; ++row) {
                    if (row >= 0 && row < this.tileRows) {
                        final int tileY = (row << 4) - this.cameraY;
                        for (int col = colStart; col <= colEnd; ++col) {
                            if (col >= 0 && col < this.tileCols) {
                                final int tileX = (col << 4) - this.cameraX;
                                if (tileX > -16 && tileX < this.viewWidth && tileY > -16 && tileY < this.viewHeight) {
                                    this.drawTile(this.mapBufferGraphics, col, row, tileX, tileY);
                                }
                            }
                        }
                    }
                }
                // Swapping keeps the previous view as the source for the next shift; Image and
                // Graphics are swapped as a pair so that each Graphics keeps drawing into its own
                // image.
                final Image swapImage = this.mapImage;
                this.mapImage = this.mapBuffer;
                this.mapBuffer = swapImage;
                final Graphics swapGraphics = this.mapGraphics;
                this.mapGraphics = this.mapBufferGraphics;
                this.mapBufferGraphics = swapGraphics;
            }
            graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
            graphics.drawImage(this.mapImage, 0, 0, 20);
        }
        // Animated cells are painted straight onto the screen each frame using the current frame
        // count; the cached image holds only their first frame.
        final int overlayCount = this.overlayQueue.size();
        for (int i = 0; i < overlayCount; ++i) {
            final byte[] cell = (byte[])this.overlayQueue.elementAt(i);
            final int cellY = (cell[1] << 4) - this.cameraY;
            final int cellX = (cell[0] << 4) - this.cameraX;
            if (cellX > -16 && cellX < this.viewWidth && cellY > -16 && cellY < this.viewHeight) {
                this.drawTile(graphics, cell[0], cell[1], cellX, cellY);
            }
        }
        if (this.objectData != null) {
            // objectData.length / 12 is the object count; objects whose byte 10 is zero are hidden
            // by the hide command and are skipped.
            for (int obj = 0; obj < this.objectData.length / 12; ++obj) {
                final int base = obj * 12;
                if (this.objectData[base + 10] != 0) {
                    final int objX = (this.objectData[base + 4] & 0xFF) + ((this.objectData[base + 5] & 0xFF) << 8) - this.cameraX;
                    final int objY = (this.objectData[base + 6] & 0xFF) + ((this.objectData[base + 7] & 0xFF) << 8) - this.cameraY;
                    // An object counts as visible while any part of its width by height box
                    // overlaps the view. It is clipped to that box, and the clip is then reset to
                    // a fixed 176x208 rectangle.
                    if (objX > -(this.objectData[base + 8] & 0xFF) && objX < this.viewWidth && objY > -(this.objectData[base + 9] & 0xFF) && objY < this.viewHeight) {
                        graphics.setClip(objX, objY, this.objectData[base + 8] & 0xFF, this.objectData[base + 9] & 0xFF);
                        // Byte 0 was rewritten by loadMap to point at the Image entry of
                        // objectImages, not at its offset entry.
                        final Image image = (Image)this.objectImages.elementAt(this.objectData[base]);
                        graphics.drawImage(image, objX, objY, 20);
                        graphics.setClip(0, 0, 176, 208);
                    }
                }
            }
        }
        // sort entities by row so nearer ones are drawn last
        final Vector entities = this.entities;
        final int size = entities.size();
        for (int j = 0; j < size - 1; ++j) {
            int minIndex = j;
            NpcSprite lowest = (NpcSprite)entities.elementAt(j);
            for (int other = j + 1; other < size; ++other) {
                final NpcSprite candidate = (NpcSprite)entities.elementAt(other);
                if (lowest.targetTileY > candidate.targetTileY) {
                    lowest = candidate;
                    minIndex = other;
                }
            }
            if (j != minIndex) {
                final Object previous = entities.elementAt(j);
                entities.setElementAt(lowest, j);
                entities.setElementAt(previous, minIndex);
            }
        }
        for (int l = 0; l < this.entities.size(); ++l) {
            final NpcSprite npcSprite = (NpcSprite)this.entities.elementAt(l);
            final int screenX = (npcSprite.targetTileX << 3) - this.cameraX;
            final int screenY = (npcSprite.targetTileY << 3) - this.cameraY;
            // Entities are culled by their half-tile position times 8. frameTime acts as the
            // allowance for an entity partly off the left edge.
            if (screenX >= -npcSprite.frameTime && screenX <= this.viewWidth && screenY >= 0 && screenY <= this.viewHeight) {
                // While paused, only fixed entities (id 1000 or more) and the player are drawn. An
                // entity also needs its hidden flag and a sprite name in menuName, which
                // loadResource turns into a sprite.
                if ((!MainScreen.paused || npcSprite.npcId >= 1000 || npcSprite.npcId == this.playerId) && npcSprite.hidden && npcSprite.menuName != null) {
                    // Height is the high nibble of the cell's byte 0, with values 12 to 15
                    // wrapping to -3 to 0. Nibble 14 gives -1, so the sprite is drawn 13 pixels
                    // below the cell's top.
                    int height = this.tileData[npcSprite.tileX + npcSprite.tileY * this.tileCols << 2] >> 4 & 0xF;
                    if (height > 11) {
                        height -= 15;
                    }
                    final int drawY = screenY + (12 - height);
                    final AnimatedSprite resource = NpcSprite.loadResource(npcSprite.menuName);
                    if (resource != null) {
                        resource.drawAnimated(graphics, npcSprite, screenX, drawY, MainScreen.frameCount);
                    }
                    if (npcSprite.npcName != null) {
                        final AnimatedSprite labelSprite = NpcSprite.loadResource(npcSprite.npcName);
                        if (labelSprite != null) {
                            // A second sprite from npcName is layered on top. Its frame is
                            // turnFrame, unless turnFrame is 127, in which case it follows
                            // animFrame. walkSpeed shifts it right and walkFrame lifts it, all
                            // values set by packet type 31.
                            final byte frame = (npcSprite.turnFrame == 127) ? npcSprite.animFrame : npcSprite.turnFrame;
                            int labelDrawX = screenX + npcSprite.walkSpeed;
                            if (MainScreen.mode != 0) {
                                labelDrawX -= npcSprite.entryWidths[0] / 2 + 2;
                            }
                            labelSprite.drawFrame(graphics, labelDrawX, drawY - npcSprite.walkFrame, frame, MainScreen.frameCount);
                        }
                    }
                }
            }
        }
        // Cells whose byte 3 has bit 0x80 set get their upper image drawn here, after the
        // entities, so those tiles cover anyone standing behind them.
        this.drawOverlayTiles(graphics, firstCol, lastCol, firstRow, lastRow);
        // In any mode above 0, names are drawn for every on-screen entity that has a first label
        // line.
        if (MainScreen.mode > 0) {
            for (int n = 0; n < this.entities.size(); ++n) {
                final NpcSprite npcSprite = (NpcSprite)this.entities.elementAt(n);
                final int screenX = (npcSprite.targetTileX << 3) - this.cameraX;
                final int screenY = (npcSprite.targetTileY << 3) - this.cameraY;
                if (screenX >= -npcSprite.frameTime && screenX <= this.viewWidth && screenY >= 0 && screenY <= this.viewHeight
                        && npcSprite.hidden && npcSprite.menuEntries[0] != null) {
                    this.drawEntity(graphics, npcSprite, screenX, screenY);
                }
            }
        }
        if (this.birdMode) {
            this.drawBird(graphics);
        }
        // Moves the object whose id byte matches anim[0]. With anim[1] non-zero it jumps straight
        // to the target; otherwise each axis moves 8 pixels per frame while it is at least 8 away.
        // From 100 toward 83, x goes to 92, then 84, and stays at 84.
        if (this.animState != null) {
            final int[] anim = this.animState;
            int objectIndex = -1;
            for (int obj = 0; obj < this.objectData.length / 12; ++obj) {
                if ((this.objectData[obj * 12 + 11] & 0xFF) == anim[0]) {
                    objectIndex = obj;
                    break;
                }
            }
            if (objectIndex != -1) {
                final int base = objectIndex * 12;
                int objX = (this.objectData[base + 4] & 0xFF) + ((this.objectData[base + 5] & 0xFF) << 8);
                int objY = (this.objectData[base + 6] & 0xFF) + ((this.objectData[base + 7] & 0xFF) << 8);
                if (anim[1] != 0) {
                    objX = anim[2];
                    objY = anim[3];
                }
                else {
                    // move towards the target by 8 pixels per frame
                    if (Math.abs(objX - anim[2]) >= 8) {
                        objX += (objX > anim[2]) ? -8 : 8;
                    }
                    if (Math.abs(objY - anim[3]) >= 8) {
                        objY += (objY > anim[3]) ? -8 : 8;
                    }
                }
                // The new position is written back into objectData as little-endian 16-bit values,
                // so the object keeps it on later frames and for visibility tests.
                this.objectData[base + 4] = (byte)objX;
                this.objectData[base + 5] = (byte)(objX >> 8);
                this.objectData[base + 6] = (byte)objY;
                this.objectData[base + 7] = (byte)(objY >> 8);
                if (Math.abs(objX - anim[2]) <= 8) {
                    Math.abs(objY - anim[3]);
                }
            }
        }
        if (this.fuEvent != null) {
            this.fuEvent.drawFrame(graphics);
            final DiceSprite fuEvent = this.fuEvent;
            // The die image sits in a 62x22 box centred at the top of the view; the two command
            // labels appear only when the world has no pending actions.
            final int boxX = this.viewWidth / 2 - 30;
            if (fuEvent.image != null) {
                graphics.setClip(boxX, 2, 62, 22);
                graphics.drawImage(fuEvent.image, boxX, 2, 20);
            }
            if (MainScreen.world.pendingList.size() == 0) {
                MainScreen.drawCommandBar(graphics, this.fuEvent.optionLabels[0], this.fuEvent.optionLabels[1], false);
            }
        }
    }

    /**
     * Works through the queue front to back. A handled item is removed and processing continues;
     * an item that returns 0 (text that is not a command) is left in place. It returns -1 when a
     * map must be fetched first and -2 when combat starts, leaving later items for the next call,
     * and 0 once the queue has been scanned.
     */
    public final byte encode(final Vector vector) {
        // After a map request, no item is handled until both the pending map name and data exist;
        // then the map loads, the pending copy is flushed and normal parsing resumes.
        if (MainScreen.enabled) {
            if (MainScreen.pendingMapName == null || MainScreen.pendingMapData == null) {
                return -1;
            }
            this.loadMap(MainScreen.pendingMapData);
            MainScreen.flushMapCache();
            MainScreen.enabled = false;
        }
        int i = 0;
        while (i < vector.size()) {
            final Object element = vector.elementAt(i);
            byte b;
            if (element.getClass().isArray()) {
                final byte[] array = (byte[])element;
                // A packet starts with a big-endian 16-bit body length in bytes 0 and 1 and needs
                // at least that many bytes plus 2. Byte 2 is the packet type and fields start at
                // offset 3. A shorter packet is dropped without effect.
                if (array.length >= 3 && array.length >= (array[0] << 8) + (array[1] & 0xFF) + 2) {
                    this.parsePos = 3;
                    if (array[2] == 1) {
                        // Type 1 changes the map. Byte 3 is the name length plus 128. A zero byte
                        // there, or a packet under 7 bytes, is dropped.
                        if (array[this.parsePos] == 0 || array.length < 7) {
                            b = 1;
                        }
                        else {
                            String mapName = new String(array, 4, (array[3] & 0xFF) - 128).trim();
                            if (!"".equals(mapName)) {
                                // The last two characters of the name are replaced with "sj", so
                                // "m1ab" becomes "m1sj"; a name shorter than two characters makes
                                // substring throw.
                                mapName = new StringBuffer().append(mapName.substring(0, mapName.length() - 2)).append("sj").toString();
                                byte[] cachedMapData = null;
                                // With nothing pending, the local fetch is tried. A pending map is
                                // used only when its name matches, so a pending map with a
                                // different name leads to a new request.
                                if (MainScreen.pendingMapName == null || MainScreen.pendingMapData == null) {
                                    cachedMapData = MainScreen.fetchMapData(mapName);
                                }
                                else if (mapName.equals(MainScreen.pendingMapName)) {
                                    cachedMapData = MainScreen.pendingMapData;
                                    MainScreen.flushMapCache();
                                }
                                // The request goes out, enabled makes later calls wait for the
                                // data, and -1 removes this packet and returns at once.
                                if (cachedMapData == null) {
                                    MainScreen.enqueueMessage(new StringBuffer().append("#map 60 ").append(mapName).toString());
                                    MainScreen.enabled = true;
                                    MainScreen.loadState += 2;
                                    b = -1;
                                }
                                else {
                                    // Sprites cached from the previous map are cleared before the
                                    // new map's entities are created.
                                    NpcSprite.resourceCache.clear();
                                    this.loadMap(cachedMapData);
                                    b = 1;
                                }
                            }
                            else {
                                b = 1;
                            }
                        }
                    }
                    else {
                        if (array[2] == 4) {
                            // Type 4 adds entities. Each record is a name string, then sprite id,
                            // frame, id, tile x and tile y as readValue fields, and reading stops
                            // within 6 bytes of the end.
                            while (this.parsePos < array.length - 6) {
                                final String name = this.readString(array, this.parsePos);
                                final int spriteId = this.readValue(array, this.parsePos);
                                final byte frame = (byte)this.readValue(array, this.parsePos);
                                final short id = (short)this.readValue(array, this.parsePos);
                                final int tileX = this.readValue(array, this.parsePos);
                                final int tileY = this.readValue(array, this.parsePos);
                                // An entity below id 1000 that ends the packet is added only while
                                // loadedCount is below MainScreen.cacheCapacity; every other
                                // record is always added.
                                if (id < 1000 && this.parsePos >= array.length) {
                                    if (this.loadedCount < MainScreen.cacheCapacity) {
                                        this.addEntity(name, spriteId, frame, id, tileX, tileY);
                                        ++this.loadedCount;
                                    }
                                    continue;
                                }
                                this.addEntity(name, spriteId, frame, id, tileX, tileY);
                            }
                        }
                        else if (array[2] == 5) {
                            // Type 5 queues moves: one leading value is skipped, then (id, move)
                            // pairs append the move as a decimal digit to that entity's
                            // pendingMoves. Unknown ids are ignored.
                            this.readValue(array, this.parsePos);
                            while (this.parsePos < array.length) {
                                final short id = (short)this.readValue(array, this.parsePos);
                                final byte move = (byte)this.readValue(array, this.parsePos);
                                final NpcSprite entity = this.findEntity(id);
                                if (entity != null) {
                                    if (entity.pendingMoves == null) {
                                        entity.pendingMoves = "";
                                    }
                                    entity.pendingMoves = new StringBuffer().append(entity.pendingMoves).append(move).toString();
                                }
                            }
                        }
                        else if (array[2] == 6) {
                            // Type 6 removes each listed id; readValue always advances, so the
                            // loop ends at the packet end.
                            while (this.parsePos < array.length) {
                                this.removeEntity(this.readValue(array, this.parsePos));
                            }
                        }
                        else if (array[2] == 7) {
                            // Type 7 places an entity on a tile and faces it: id, x, y, two
                            // ignored values, then the frame. Placement also drops its queued
                            // moves.
                            final int id = this.readValue(array, this.parsePos);
                            final byte tileX = (byte)this.readValue(array, this.parsePos);
                            final byte tileY = (byte)this.readValue(array, this.parsePos);
                            this.readValue(array, this.parsePos);
                            this.readValue(array, this.parsePos);
                            final byte frame = (byte)this.readValue(array, this.parsePos);
                            final NpcSprite entity = this.findEntity(id);
                            if (entity != null) {
                                setEntityPosition(entity, tileX, tileY);
                                entity.animFrame = frame;
                                updateFrame(entity);
                            }
                        }
                        else if (array[2] == 13) {
                            // Type 13 replaces the entity's first label line, the name that
                            // drawEntity draws.
                            final NpcSprite entity = this.findEntity(this.readValue(array, this.parsePos));
                            if (entity != null) {
                                entity.menuEntries[0] = this.readString(array, this.parsePos);
                            }
                        }
                        else if (array[2] == 15) {
                            // Type 15 puts the first entity on the second's tile with a new frame;
                            // it needs both ids to exist, but the fields are read either way.
                            final NpcSprite mover = this.findEntity(this.readValue(array, this.parsePos));
                            final NpcSprite target = this.findEntity(this.readValue(array, this.parsePos));
                            this.readValue(array, this.parsePos);
                            this.readValue(array, this.parsePos);
                            final byte frame = (byte)this.readValue(array, this.parsePos);
                            if (mover != null && target != null) {
                                setEntityPosition(mover, target.tileX, target.tileY);
                                mover.animFrame = frame;
                                updateFrame(mover);
                            }
                        }
                        else if (array[2] == 19) {
                            // Type 19 swaps the body sprite by setting menuName to the decimal
                            // sprite id and zeroing frameTime and idleTime, which drawing uses as
                            // offsets.
                            final NpcSprite entity = this.findEntity(this.readValue(array, this.parsePos));
                            final int spriteId = this.readValue(array, this.parsePos);
                            if (entity != null) {
                                entity.menuName = new StringBuffer().append("").append(spriteId).toString();
                                entity.frameTime = 0;
                                entity.idleTime = 0;
                            }
                        }
                        else if (array[2] == 20) {
                            // Type 20 recolours first labels from (id, colour index) pairs through
                            // colorOf; the index must not be negative.
                            while (this.parsePos < array.length - 1) {
                                final short id = (short)this.readValue(array, this.parsePos);
                                final byte colorIndex = (byte)this.readValue(array, this.parsePos);
                                final NpcSprite entity = this.findEntity(id);
                                if (entity != null) {
                                    entity.entryColors[0] = colorOf(colorIndex);
                                }
                            }
                        }
                        else if (array[2] == 23) {
                            // Type 23 writes bytes 0 and 1 of listed cells (tileset and height,
                            // neighbour bits or base image). Out-of-range cells are read and
                            // skipped. The cached map image is not repainted here.
                            while (this.parsePos < array.length) {
                                final byte col = (byte)this.readValue(array, this.parsePos);
                                final byte row = (byte)this.readValue(array, this.parsePos);
                                final byte first = (byte)this.readValue(array, this.parsePos);
                                final byte second = (byte)this.readValue(array, this.parsePos);
                                if (this.isTileInBounds(col, row)) {
                                    this.tileData[row * this.tileCols + col << 2] = first;
                                    this.tileData[(row * this.tileCols + col << 2) + 1] = second;
                                }
                            }
                        }
                        else if (array[2] == 25) {
                            // Type 25 writes bytes 2 and 3 of listed cells: the upper image and
                            // the byte holding the front-layer bit.
                            while (this.parsePos < array.length) {
                                final byte col = (byte)this.readValue(array, this.parsePos);
                                final byte row = (byte)this.readValue(array, this.parsePos);
                                final byte third = (byte)this.readValue(array, this.parsePos);
                                final byte fourth = (byte)this.readValue(array, this.parsePos);
                                if (this.isTileInBounds(col, row)) {
                                    this.tileData[(row * this.tileCols + col << 2) + 2] = third;
                                    this.tileData[(row * this.tileCols + col << 2) + 3] = fourth;
                                }
                            }
                        }
                        else if (array[2] == 27) {
                            // Type 27 writes only byte 3 of listed cells, so it can move an upper
                            // image between the normal and the front pass.
                            while (this.parsePos < array.length) {
                                final byte col = (byte)this.readValue(array, this.parsePos);
                                final byte row = (byte)this.readValue(array, this.parsePos);
                                final byte fourth = (byte)this.readValue(array, this.parsePos);
                                if (this.isTileInBounds(col, row)) {
                                    this.tileData[(row * this.tileCols + col << 2) + 3] = fourth;
                                }
                            }
                        }
                        else if (array[2] == 29) {
                            // Type 29 sets flag values: an existing (column, row) entry is
                            // overwritten in place, otherwise the table grows by one 4-byte entry.
                            while (this.parsePos < array.length) {
                                final byte col = (byte)this.readValue(array, this.parsePos);
                                final byte row = (byte)this.readValue(array, this.parsePos);
                                final short flag = (short)this.readValue(array, this.parsePos);
                                boolean found = false;
                                for (int n = 0; n < this.flagTable.length / 4; ++n) {
                                    if (this.flagTable[n << 2] == col && this.flagTable[(n << 2) + 1] == row) {
                                        this.flagTable[(n << 2) + 2] = (byte)flag;
                                        this.flagTable[(n << 2) + 3] = (byte)(flag >> 8);
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    // The table is rebuilt one entry larger for each new cell,
                                    // which keeps the column, row, low, high layout that
                                    // findEventAt and the dice walk scan.
                                    final byte[] flagTable = new byte[this.flagTable.length + 4];
                                    System.arraycopy(this.flagTable, 0, flagTable, 0, this.flagTable.length);
                                    flagTable[this.flagTable.length] = col;
                                    flagTable[this.flagTable.length + 1] = row;
                                    flagTable[this.flagTable.length + 2] = (byte)flag;
                                    flagTable[this.flagTable.length + 3] = (byte)(flag >> 8);
                                    this.flagTable = flagTable;
                                }
                            }
                        }
                        else if (array[2] == 31) {
                            // Type 31 sets the second sprite layer (sprite id, turn frame, x
                            // offset, lift); with no bytes left after the id, it clears the layer.
                            final NpcSprite entity = this.findEntity(this.readValue(array, this.parsePos));
                            if (entity != null) {
                                if (this.parsePos < array.length) {
                                    entity.npcName = new StringBuffer().append("").append(this.readValue(array, this.parsePos)).toString();
                                    entity.turnFrame = (byte)this.readValue(array, this.parsePos);
                                    entity.walkSpeed = (byte)this.readValue(array, this.parsePos);
                                    entity.walkFrame = (byte)this.readValue(array, this.parsePos);
                                }
                                else {
                                    entity.npcName = null;
                                }
                            }
                        }
                        else if (array[2] == 41) {
                            // Type 41 hands a menu string to the entity's own parser.
                            final short id = (short)this.readValue(array, this.parsePos);
                            final String menu = this.readString(array, this.parsePos);
                            final NpcSprite entity = this.findEntity(id);
                            if (entity != null) {
                                entity.parseMenu(menu);
                            }
                        }
                        // Every packet type, known or not, counts as handled and is removed.
                        b = 1;
                    }
                }
                else {
                    b = 1;
                }
            }
            else {
                b = this.runCommand((String)element);
            }
            // The size check guards against the handler having emptied this vector, which the
            // combat command does to the world's pending list.
            if (b != 0) {
                if (vector.size() > i) {
                    vector.removeElementAt(i);
                }
                if (b < 0) {
                    return b;
                }
                continue;
            }
            ++i;
        }
        return 0;
    }

    /**
     * Handles one text item. It returns 1 when handled, 0 for text that is not a command (it stays
     * queued), and -2 after starting combat so that encode stops. Fixed offsets in substring and
     * setTokenSource skip the command word plus one separator character.
     */
    private byte runCommand(final String s) {
        if (s.startsWith("<cid")) {
            // The channel index is the sum of the character codes after the 5-character prefix;
            // "ab" gives 97 + 98 = 195.
            MainScreen.pendingText = s.substring(5);
            MainScreen.channelIndex = 0;
            for (int i = 0; i < MainScreen.pendingText.length(); ++i) {
                MainScreen.channelIndex += MainScreen.pendingText.charAt(i);
            }
            return 1;
        }
        if (s.equals("<r>bird")) {
            this.birdMode = true;
            this.birdState = new int[7];
            return 1;
        }
        if (s.equals("<r>stop")) {
            this.moveMode = -4;
            return 1;
        }
        if (s.equals("<r>noenter")) {
            MainScreen.ready = false;
            MainScreen.loadState = -1;
            return 1;
        }
        // Reads the character after "<r>auto" plus one separator, so "<r>auto 1" sets inited and
        // any other character clears it.
        if (s.startsWith("<r>auto")) {
            if (s.charAt(8) == '1') {
                MainScreen.inited = true;
                return 1;
            }
            MainScreen.inited = false;
            return 1;
        }
        else {
            if (s.equals("<r>cnt")) {
                MainScreen.ready = false;
                MainScreen.loadState = -1;
                return 1;
            }
            if (s.startsWith("<r>npc")) {
                // "<r>npc 12:text" stores "text" as the menu source of entity 12; the id sits
                // between offset 7 and the first colon, and a missing colon makes substring throw.
                final NpcSprite entity = this.findEntity(Integer.parseInt(s.substring(7, s.indexOf(":"))));
                if (entity != null) {
                    entity.menuSource = s.substring(s.indexOf(":") + 1);
                }
                return 1;
            }
            if (s.startsWith("<r>info")) {
                final NpcSprite entity2 = this.findEntity(Integer.parseInt(s.substring(8, s.indexOf(":"))));
                if (entity2 != null) {
                    entity2.cachedMenu = s.substring(s.indexOf(":") + 1);
                }
                return 1;
            }
            if (s.startsWith("<r>turn")) {
                // Comma-separated ids after offset 8 each get autoMove set; unknown ids are
                // skipped.
                MainScreen.instance.setTokenSource(s, 8, ",");
                String nextToken;
                while ((nextToken = MainScreen.instance.nextToken()) != null) {
                    final NpcSprite entity3 = this.findEntity(Integer.parseInt(nextToken));
                    if (entity3 != null) {
                        entity3.autoMove = true;
                    }
                }
                return 1;
            }
            if (s.startsWith("<r>walk")) {
                // Switches the player to the given id, re-centres the camera and redraws the
                // cached map, then allows key walking.
                this.walker = this.findEntity(this.playerId = (short)Integer.parseInt(s.substring(8)));
                if (this.walker != null) {
                    this.centerOnEntity(this.walker);
                }
                this.moveMode = 0;
                return 1;
            }
            if (s.startsWith("<r>follow")) {
                this.playerId = (short)Integer.parseInt(s.substring(10));
                this.walker = this.findEntity(this.playerId);
                if (this.walker != null) {
                    this.centerOnEntity(this.walker);
                }
                this.moveMode = -3;
                return 1;
            }
            if (s.startsWith("<r>monster")) {
                this.monsterId = Integer.parseInt(s.substring(11));
                return 1;
            }
            if (s.startsWith("<r>killcycle ")) {
                // The value is scaled by 1000 / 150 with integer division: "<r>killcycle 20" gives
                // 133.
                GameMap2.killCycle = Integer.parseInt(s.substring(13)) * 1000 / 150;
                return 1;
            }
            if (s.startsWith("<r>combat")) {
                // Starts combat. With a map loaded, the camera moves to the map centre, the cached
                // image is rebuilt and handed to the scene as its background, and front tiles are
                // painted onto it. Otherwise a blank screen-sized image is used. A tiled strip and
                // a frame are drawn over it either way.
                final BattleScreen scene = new BattleScreen();
                MainScreen.world.pendingBattle = null;
                scene.targetType = (short)Integer.parseInt(s.substring(10));
                Graphics graphics = null;
                if (this.viewWidth > 0 && this.viewHeight > 0) {
                    this.setCamera((this.tileCols / 2 << 4) - this.viewWidth / 2, (this.tileRows / 2 << 4) - this.viewHeight / 2);
                    this.rebuildMapImage(this.cameraX, this.cameraY);
                    scene.background = this.mapImage;
                    graphics = scene.background.getGraphics();
                    this.drawOverlayTiles(graphics, this.cameraX / 16 - 1, (this.cameraX + this.viewWidth) / 16 + 1, this.cameraY / 16 - 1, (this.cameraY + this.viewHeight) / 16 + 1);
                }
                else {
                    this.viewWidth = MainScreen.screenWidth;
                    this.viewHeight = MainScreen.screenHeight;
                    scene.background = Image.createImage(this.viewWidth, this.viewHeight);
                    graphics = scene.background.getGraphics();
                }
                MainScreen.drawTiledStrip(graphics, 0, 0, this.viewWidth, this.viewHeight);
                MainScreen.drawFrameBack(graphics, MainScreen.screenWidth / 2 - 66, MainScreen.screenHeight / 2 - 30);
                MainScreen.scene = scene;
                MainScreen.world.pendingList.removeAllElements();
                // -2 makes encode return at once, leaving the items after this command for later.
                return -2;
            }
            if (s.startsWith("<r>hide")) {
                // hide and show take comma-separated object ids after offset 8 and set visibility
                // byte 10 on the first object with each id.
                this.setObjectsVisible(s, (byte)0);
                return 1;
            }
            if (s.startsWith("<r>show")) {
                this.setObjectsVisible(s, (byte)1);
                return 1;
            }
            if (s.startsWith("<r>anim")) {
                // Needs exactly four comma-separated integers after offset 8; a missing token
                // gives parseInt a null, which throws NumberFormatException.
                this.animState = new int[4];
                MainScreen.instance.setTokenSource(s, 8, ",");
                for (int i = 0; i < this.animState.length; ++i) {
                    this.animState[i] = Integer.parseInt(MainScreen.instance.nextToken());
                }
                return 1;
            }
            else if (s.startsWith("<r>fu")) {
                // The character after "<r>fu" selects the action: 0 starts the dice event, 1 ends
                // it, 2 or 3 forward the rest of the text, and 4 allows a new award. Actions 2 and
                // 4 need the event to exist.
                final char char1 = s.charAt(5);
                if (char1 == '0') {
                    MainScreen.world.fuActive = true;
                    this.fuEvent = new DiceSprite();
                    this.fuEvent.rollStep = -1;
                    this.fuEvent.targetY = -1;
                    // Tokens after offset 7 are the player id, then the start tile x and y;
                    // reading stops after the third.
                    MainScreen.instance.setTokenSource(s, 7, ",");
                    int i = 0;
                    String nextToken2;
                    while ((nextToken2 = MainScreen.instance.nextToken()) != null) {
                        if (i == 0) {
                            this.playerId = (short)Integer.parseInt(nextToken2);
                        }
                        else if (i == 1) {
                            this.fuEvent.startX = Integer.parseInt(nextToken2);
                        }
                        else {
                            this.fuEvent.startY = Integer.parseInt(nextToken2);
                            break;
                        }
                        ++i;
                    }
                    if (this.walker == null) {
                        this.walker = this.findEntity(this.playerId);
                    }
                    if (this.walker != null) {
                        // The walker is placed on the start tile with current and destination
                        // half-tile positions both at twice the tile coordinates, so it begins at
                        // rest.
                        this.walker.tileX = this.fuEvent.startX;
                        this.walker.tileY = this.fuEvent.startY;
                        this.walker.targetTileX = 2 * this.walker.tileX;
                        this.walker.targetTileY = 2 * this.walker.tileY;
                        this.walker.pixelX = this.walker.targetTileX;
                        this.walker.pixelY = this.walker.targetTileY;
                        this.centerOnEntity(this.walker);
                    }
                }
                else if (char1 == '1') {
                    MainScreen.world.fuActive = false;
                    this.fuEvent = null;
                }
                else if (char1 == '2' || char1 == '3') {
                    MainScreen.world.pendingList.removeAllElements();
                    MainScreen.world.busy = false;
                    MainScreen.messageQueue.addElement(s.substring(7));
                    if (char1 == '2') {
                        // A 20-tick countdown; when it ends, resolveIndex re-enables walking with
                        // result 2.
                        this.fuEvent.targetX = 20;
                    }
                }
                else if (char1 == '4') {
                    this.fuEvent.result = 0;
                }
                return 1;
            }
            else {
                // Any other "<r>" command is dropped; text without that prefix returns 0 and stays
                // in the queue.
                if (s.startsWith("<r>")) {
                    return 1;
                }
                return 0;
            }
        }
    }

    /**
     * Creates an entity at rest on its tile, measures its label with the screen font for centring,
     * and names its sprite only for a positive sprite id, since draw skips entities with no
     * menuName.
     */
    private void addEntity(final String cachedMenu, final int value, final int animFrame, final int n, final int tileX, final int tileY) {
        final NpcSprite npcSprite = new NpcSprite();
        npcSprite.hidden = true;
        npcSprite.menuEntries[0] = cachedMenu;
        npcSprite.entryWidths[0] = MainScreen.font.stringWidth(npcSprite.menuEntries[0]);
        if (value > 0) {
            npcSprite.menuName = new StringBuffer().append("").append(value).toString();
        }
        npcSprite.animFrame = (byte)animFrame;
        npcSprite.npcId = (short)n;
        npcSprite.tileX = tileX;
        npcSprite.tileY = tileY;
        npcSprite.targetTileX = npcSprite.tileX << 1;
        npcSprite.targetTileY = npcSprite.tileY << 1;
        npcSprite.pixelX = npcSprite.targetTileX;
        npcSprite.pixelY = npcSprite.targetTileY;
        // ids outside 0..4096 carry a color index in their top bits
        if (npcSprite.npcId < 0 || npcSprite.npcId > 4096) {
            npcSprite.entryColors[0] = colorOf(npcSprite.npcId >> 12 & 0xF);
            npcSprite.npcId &= 0xFFF;
        }
        else {
            npcSprite.entryColors[0] = 16777215;
        }
        // Only ids below 999 get a facing derived from their frame; fixed entities keep their
        // default direction.
        if (npcSprite.npcId < 999) {
            updateFrame(npcSprite);
        }
        this.entities.addElement(npcSprite);
    }

    /**
     * Maps animFrame ranges to direction codes: 0 to 1 give 6, 2 to 3 give 1, 4 to 5 give 2, and
     * higher give 5. These codes are the ones turnAndStep receives and findEventAt checks.
     */
    private static int updateFrame(final NpcSprite npcSprite) {
        if (npcSprite.animFrame < 2) {
            npcSprite.direction = 6;
        }
        else if (npcSprite.animFrame < 4) {
            npcSprite.direction = 1;
        }
        else if (npcSprite.animFrame < 6) {
            npcSprite.direction = 2;
        }
        else {
            npcSprite.direction = 5;
        }
        return npcSprite.direction;
    }

    /**
     * Sets byte 10 of the first object whose id byte matches each listed id; ids with no object
     * are ignored.
     */
    private void setObjectsVisible(final String s, final byte b) {
        MainScreen.instance.setTokenSource(s, 8, ",");
        String nextToken;
        while ((nextToken = MainScreen.instance.nextToken()) != null) {
            final int objectId = Integer.parseInt(nextToken);
            for (int i = 0; i < this.objectData.length / 12; ++i) {
                if ((this.objectData[i * 12 + 11] & 0xFF) == objectId) {
                    this.objectData[i * 12 + 10] = b;
                    break;
                }
            }
        }
    }

    /**
     * Allocates a new cached image and paints every map tile that falls in the view at the given
     * camera corner. Rows and columns here stop before the last margin index, while draw includes
     * it. It resets MainScreen.loadState to -1 when done.
     */
    private void rebuildMapImage(final int left, final int top) {
        this.mapImage = Image.createImage(this.viewWidth, this.viewHeight);
        this.mapGraphics = this.mapImage.getGraphics();
        this.mapGraphics.setFont(MainScreen.font);
        final int firstCol = left / 16 - 1;
        final int lastCol = (left + this.viewWidth) / 16 + 1;
        final int firstRow = top / 16 - 1;
        for (int lastRow = (top + this.viewHeight) / 16 + 1, i = firstRow; i < lastRow; ++i) {
            if (i >= 0) {
                if (i < this.tileRows) {
                    final int tileY = (i << 4) - top;
                    for (int j = firstCol; j < lastCol; ++j) {
                        if (j >= 0 && j < this.tileCols) {
                            final int tileX = (j << 4) - left;
                            if (tileX >= -16) {
                                if (tileX <= this.viewWidth) {
                                    if (tileY >= -16) {
                                        if (tileY <= this.viewHeight) {
                                            this.drawTile(this.mapGraphics, j, i, tileX, tileY);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        MainScreen.loadState = -1;
    }

    /**
     * Paints one 16x16 cell. A tileset cell is built from four 8x8 pieces chosen by neighbour
     * bits; a plain cell copies one image tile. In both cases the upper image follows unless bit
     * 0x80 of byte 3 defers it to drawOverlayTiles.
     */
    private void drawTile(final Graphics graphics, final int col, final int row, final int x, final int y) {
        final int offset = row * this.tileCols + col << 2;
        final int tilesetIndex = this.tileData[offset] & 0xF;
        if (tilesetIndex < 15) {
            final ImageStrip imageStrip = this.tilesets[tilesetIndex];
            int frame = MainScreen.frameCount;
            final byte b = this.tileData[offset + 1];
            // Non-mirrored tilesets animate at half the frame rate.
            if (!imageStrip.mirrored) {
                frame /= 2;
            }
            // pick the four 8x8 corner pieces from the neighbour bits
            final byte[] array = new byte[4];
            final int bit0 = ((b & 0x1) > 0) ? 1 : 0;
            final int bit1 = ((b & 0x2) > 0) ? 1 : 0;
            final int bit2 = ((b & 0x4) > 0) ? 1 : 0;
            final int bit3 = ((b & 0x8) > 0) ? 1 : 0;
            final int bit4 = ((b & 0x10) > 0) ? 1 : 0;
            final int bit5 = ((b & 0x20) > 0) ? 1 : 0;
            final int bit6 = ((b & 0x40) > 0) ? 1 : 0;
            final int bit7 = ((b & 0x80) > 0) ? 1 : 0;
            if (bit1 != 0 && bit0 != 0) {
                array[0] = 12;
            }
            else if (bit1 != 0 && bit0 == 0) {
                array[0] = 4;
            }
            else if (bit1 == 0 && bit0 != 0) {
                array[0] = 8;
            }
            else if (bit1 == 0 && bit0 == 0 && bit4 != 0) {
                array[0] = 16;
            }
            else {
                array[0] = 0;
            }
            if (bit2 != 0 && bit0 != 0) {
                array[1] = 13;
            }
            else if (bit2 != 0 && bit0 == 0) {
                array[1] = 5;
            }
            else if (bit2 == 0 && bit0 != 0) {
                array[1] = 9;
            }
            else if (bit2 == 0 && bit0 == 0 && bit5 != 0) {
                array[1] = 17;
            }
            else {
                array[1] = 1;
            }
            if (bit1 != 0 && bit3 != 0) {
                array[2] = 14;
            }
            else if (bit1 != 0 && bit3 == 0) {
                array[2] = 6;
            }
            else if (bit1 == 0 && bit3 != 0) {
                array[2] = 10;
            }
            else if (bit1 == 0 && bit3 == 0 && bit6 != 0) {
                array[2] = 18;
            }
            else {
                array[2] = 2;
            }
            if (bit2 != 0 && bit3 != 0) {
                array[3] = 15;
            }
            else if (bit2 != 0 && bit3 == 0) {
                array[3] = 7;
            }
            else if (bit2 == 0 && bit3 != 0) {
                array[3] = 11;
            }
            else if (bit2 == 0 && bit3 == 0 && bit7 != 0) {
                array[3] = 19;
            }
            else {
                array[3] = 3;
            }
            int stripFrame;
            // A strip with a zero frame count always uses frame 0, which avoids a modulo by zero.
            if (imageStrip.frameCount > 0) {
                stripFrame = frame % imageStrip.frameCount;
            }
            else {
                stripFrame = 0;
            }
            graphics.setClip(x, y, 8, 8);
            // Each strip frame has 20 header entries, one per piece, giving the piece's column in
            // 8-pixel units. The image is offset so that only that column shows through the 8x8
            // clip.
            graphics.drawImage(imageStrip.image, x - 8 * imageStrip.header[stripFrame * 20 + array[0]], y, 20);
            graphics.setClip(x + 8, y, 8, 8);
            graphics.drawImage(imageStrip.image, x + 8 - 8 * imageStrip.header[stripFrame * 20 + array[1]], y, 20);
            graphics.setClip(x, y + 8, 8, 8);
            graphics.drawImage(imageStrip.image, x - 8 * imageStrip.header[stripFrame * 20 + array[2]], y + 8, 20);
            graphics.setClip(x + 8, y + 8, 8, 8);
            graphics.drawImage(imageStrip.image, x + 8 - 8 * imageStrip.header[stripFrame * 20 + array[3]], y + 8, 20);
        }
        else {
            graphics.setClip(x, y, 16, 16);
            // Plain cells use byte 1 as a tile image index, with 255 meaning empty: index 37 is
            // image 2, drawn 80 pixels left so that column 5 shows.
            final int imageIndex = this.tileData[offset + 1] & 0xFF;
            if (imageIndex < 255) {
                graphics.drawImage(this.tileImages[imageIndex / 16], x - 16 * (imageIndex % 16), y, 20);
            }
        }
        if ((this.tileData[offset + 3] & 0x80) == 0x0) {
            this.drawTileAnim(graphics, col, row, x, y, MainScreen.frameCount);
        }
    }

    /**
     * Repaints, for the given inclusive range, only cells whose byte 3 has bit 0x80 set, so their
     * upper images cover entities drawn earlier.
     */
    private void drawOverlayTiles(final Graphics graphics, final int firstCol, final int lastCol, final int firstRow, final int lastRow) {
        for (int i = firstRow; i < lastRow + 1; ++i) {
            if (i >= 0 && i < this.tileRows) {
                final int tileY = (i << 4) - this.cameraY;
                for (int j = firstCol; j < lastCol + 1; ++j) {
                    if (j >= 0) {
                        if (j < this.tileCols) {
                            final int tileX = (j << 4) - this.cameraX;
                            if (tileX > -16) {
                                if (tileX < this.viewWidth) {
                                    if (tileY > -16) {
                                        if (tileY < this.viewHeight) {
                                            if ((this.tileData[(i * this.tileCols + j << 2) + 3] & 0x80) > 0) {
                                                this.drawTileAnim(graphics, j, i, tileX, tileY, MainScreen.frameCount);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the upper image from byte 2, with 255 meaning none. An image with n extra frames
     * cycles every two frames through n + 1 images: n = 3 at frame 10 gives 10 / 2 % 4 = 1, the
     * next index.
     */
    private void drawTileAnim(final Graphics graphics, final int col, final int row, final int x, final int y, final int frame) {
        final int offset = row * this.tileCols + col << 2;
        int imageIndex = this.tileData[offset + 2] & 0xFF;
        if (imageIndex != 255) {
            if (this.tileFrames[imageIndex] > 0) {
                imageIndex += frame / 2 % (this.tileFrames[imageIndex] + 1);
            }
            graphics.setClip(x, y, 16, 16);
            graphics.drawImage(this.tileImages[imageIndex / 16], x - 16 * (imageIndex % 16), y, 20);
        }
    }

    private void drawBird(final Graphics graphics) {
        // While either bird is alive, both slots move 6 pixels per frame in the shared direction:
        // 0 down, 1 up, 2 left, 3 right. When nextInt() % 3 is 0 they also drift 3 pixels
        // sideways.
        if (this.birdState[1] > 0 || this.birdState[4] > 0) {
            if (this.birdSprite == null) {
                // The sprite is loaded once and kept; if loading fails, nothing is drawn and it is
                // retried next frame.
                this.birdSprite = NpcSprite.loadResource("66");
            }
            if (this.birdSprite != null) {
                for (int i = 0; i < 2; ++i) {
                    if (this.birdState[0] == 2 || this.birdState[0] == 3) {
                        if (this.birdState[0] == 2) {
                            this.birdState[2 + i * 3] -= 6;
                        }
                        else {
                            this.birdState[2 + i * 3] += 6;
                        }
                        if (MainScreen.random.nextInt() % 3 == 0) {
                            if (MainScreen.random.nextInt() > 0) {
                                this.birdState[3 + i * 3] += 3;
                            }
                            else {
                                this.birdState[3 + i * 3] -= 3;
                            }
                        }
                    }
                    else {
                        if (this.birdState[0] == 0) {
                            this.birdState[3 + i * 3] += 6;
                        }
                        else {
                            this.birdState[3 + i * 3] -= 6;
                        }
                        if (MainScreen.random.nextInt() % 3 == 0) {
                            if (MainScreen.random.nextInt() > 0) {
                                this.birdState[2 + i * 3] += 3;
                            }
                            else {
                                this.birdState[2 + i * 3] -= 3;
                            }
                        }
                    }
                    // A bird that leaves the view is marked dead, which ends the flight once no
                    // slot is alive.
                    if (this.birdState[i * 3 + 2] < -12 || this.birdState[i * 3 + 2] > this.viewWidth || this.birdState[i * 3 + 3] < 0 || this.birdState[i * 3 + 3] > this.viewHeight) {
                        this.birdState[i * 3 + 1] = 0;
                    }
                    else {
                        // The sprite frame is 2 * direction + 1, and the frame counter is jittered
                        // by a random -1, 0 or 1.
                        this.birdSprite.drawFrame(graphics, this.birdState[i * 3 + 2], this.birdState[i * 3 + 3], (this.birdState[0] << 1) + 1, MainScreen.frameCount + MainScreen.random.nextInt() % 2);
                    }
                }
            }
        }
        else if (MainScreen.random.nextInt() % 60 == 0) {
            int birdCount = 1;
            if (MainScreen.random.nextInt() > 0) {
                birdCount = 2;
            }
            this.birdState = new int[7];
            this.birdState[0] = Math.abs(MainScreen.random.nextInt() % 4);
            for (int j = 0; j < birdCount; ++j) {
                this.birdState[1 + j * 3] = 1;
                // Vertical flights start at the map's horizontal centre, give or take 7 pixels, on
                // the top or bottom edge; horizontal ones start at its vertical centre on the
                // right or left edge. A second bird trails 10 pixels behind.
                if (this.birdState[0] == 0 || this.birdState[0] == 1) {
                    this.birdState[2 + j * 3] = (this.tileCols << 3) + MainScreen.random.nextInt() % 8;
                    if (this.birdState[0] == 0) {
                        this.birdState[3 + j * 3] = 0 + j * 10;
                    }
                    else {
                        this.birdState[3 + j * 3] = 16 * this.tileRows - j * 10;
                    }
                }
                else {
                    this.birdState[3 + j * 3] = (this.tileRows << 3) + MainScreen.random.nextInt() % 8;
                    if (this.birdState[0] == 2) {
                        this.birdState[2 + j * 3] = 16 * this.tileCols - j * 10;
                    }
                    else {
                        this.birdState[2 + j * 3] = 0 + j * 10;
                    }
                }
            }
        }
    }

    /**
     * Draws an entity's name, with a 1-pixel shadow, above its sprite. It uses the same height
     * offset as the sprite, moved up by idleTime and one font line, and centred using frameTime
     * and the measured label widths.
     */
    private void drawEntity(final Graphics graphics, final NpcSprite npcSprite, int x, int y) {
        if (MainScreen.paused && npcSprite.npcId < 1000 && npcSprite.npcId != this.playerId) {
            return;
        }
        // In mode 0, only the player's label shows; mode 3 or a pause hides labels of moving
        // entities other than the player.
        if (MainScreen.mode != 3 && !MainScreen.paused || npcSprite.npcId >= 1000 || npcSprite.npcId == this.playerId) {
            if (MainScreen.mode != 0 || npcSprite.npcId == this.playerId) {
                final int rawHeight = this.tileData[npcSprite.tileX + npcSprite.tileY * this.tileCols << 2] >> 4 & 0xF;
                int height;
                if (rawHeight > 11) {
                    height = rawHeight - 15;
                }
                else {
                    height = rawHeight;
                }
                this.labelX = x + npcSprite.frameTime / 2 - npcSprite.entryWidths[1] / 2;
                y += 12 - height;
                x += npcSprite.frameTime / 2 - npcSprite.entryWidths[0] / 2;
                y += -npcSprite.idleTime - MainScreen.fontHeight;
                // Mode 2 with a second line draws it at labelX and moves the first line one font
                // height higher.
                if (MainScreen.mode == 2 && npcSprite.menuEntries[1] != null) {
                    MainScreen.drawTextLine(graphics, this.labelX + 1, y + 1, npcSprite.menuEntries[1], 0);
                    MainScreen.drawTextLine(graphics, this.labelX, y, npcSprite.menuEntries[1], npcSprite.entryColors[1]);
                    // For these two colour values the shadow is drawn in 16777215 instead of 0.
                    if (npcSprite.entryColors[0] == 16711680 || npcSprite.entryColors[0] == 255) {
                        MainScreen.drawTextLine(graphics, x + 1, y + 1 - MainScreen.fontHeight, npcSprite.menuEntries[0], 16777215);
                    }
                    else {
                        MainScreen.drawTextLine(graphics, x + 1, y + 1 - MainScreen.fontHeight, npcSprite.menuEntries[0], 0);
                    }
                    MainScreen.drawTextLine(graphics, x, y - MainScreen.fontHeight, npcSprite.menuEntries[0], npcSprite.entryColors[0]);
                }
                else {
                    if (npcSprite.entryColors[0] == 16711680 || npcSprite.entryColors[0] == 255) {
                        MainScreen.drawTextLine(graphics, x + 1, y + 1, npcSprite.menuEntries[0], 16777215);
                    }
                    else {
                        MainScreen.drawTextLine(graphics, x + 1, y + 1, npcSprite.menuEntries[0], 0);
                    }
                    MainScreen.drawTextLine(graphics, x, y, npcSprite.menuEntries[0], npcSprite.entryColors[0]);
                }
            }
        }
    }

    /**
     * Parses a map blob. Byte 2's low nibble is the tileset count, and 16-bit little-endian
     * offsets at 4, 8, 12 and 16 locate the tileset, frame, object and flag tables, with counts at
     * 6, 10 and 14. Columns and rows sit at 18 and 19, tile data starts at 20, and all per-map
     * state resets.
     */
    private void loadMap(final byte[] array) {
        final Vector entities = this.entities;
        final Vector overlayQueue = this.overlayQueue;
        entities.removeAllElements();
        overlayQueue.removeAllElements();
        this.objectData = new byte[0];
        this.objectImages = null;
        final int tilesetCount = array[2] & 0xF;
        final int tilesetTable = (array[4] & 0xFF) + ((array[5] & 0xFF) << 8);
        this.tilesets = new ImageStrip[tilesetCount];
        // Each tileset entry is 4 bytes, a start and a length in little-endian, handed to
        // ImageStrip as a slice of the same array.
        for (int j = 0; j < tilesetCount; ++j) {
            final int start = (array[tilesetTable + j * 4] & 0xFF) + ((array[tilesetTable + j * 4 + 1] & 0xFF) << 8);
            final int length = (array[tilesetTable + j * 4 + 2] & 0xFF) + ((array[tilesetTable + j * 4 + 3] & 0xFF) << 8);
            this.tilesets[j] = new ImageStrip(array, start, length);
        }
        final int frameCount = array[6] & 0xFF;
        final int frameTable = (array[8] & 0xFF) + ((array[9] & 0xFF) << 8);
        this.tileFrames = new byte[frameCount];
        System.arraycopy(array, frameTable, this.tileFrames, 0, this.tileFrames.length);
        // one image holds 16 tiles
        int imageCount = frameCount / 16;
        if (frameCount % 16 != 0) {
            ++imageCount;
        }
        this.tileImages = new Image[imageCount];
        final int imageTable = frameTable + frameCount;
        for (int k = 0; k < imageCount; ++k) {
            final int start = (array[imageTable + k * 4] & 0xFF) + ((array[imageTable + k * 4 + 1] & 0xFF) << 8);
            final int length = (array[imageTable + k * 4 + 2] & 0xFF) + ((array[imageTable + k * 4 + 3] & 0xFF) << 8);
            this.tileImages[k] = Image.createImage(array, start, length);
        }
        final int objectCount = array[10] & 0xFF;
        if (objectCount > 0) {
            this.objectImages = new Vector();
            final int objectTable = (array[12] & 0xFF) + ((array[13] & 0xFF) << 8);
            this.objectData = new byte[objectCount * 12];
            System.arraycopy(array, objectTable, this.objectData, 0, this.objectData.length);
            for (int l = 0; l < objectCount; ++l) {
                final int start = (array[objectTable + l * 12] & 0xFF) + ((array[objectTable + l * 12 + 1] & 0xFF) << 8);
                final int length = (array[objectTable + l * 12 + 2] & 0xFF) + ((array[objectTable + l * 12 + 3] & 0xFF) << 8);
                // objectImages holds pairs of (image offset, image); reuse images already decoded
                boolean found = false;
                for (int n = 0; n < this.objectImages.size(); n += 2) {
                    if (start == ((Integer)this.objectImages.elementAt(n)).intValue()) {
                        this.objectData[l * 12] = (byte)(n + 1);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    this.objectImages.addElement(new Integer(start));
                    this.objectImages.addElement(Image.createImage(array, start, length));
                    this.objectData[l * 12] = (byte)(this.objectImages.size() - 1);
                }
            }
        }
        final int flagCount = array[14] & 0xFF;
        final int flagOffset = (array[16] & 0xFF) + ((array[17] & 0xFF) << 8);
        this.flagTable = new byte[flagCount << 2];
        System.arraycopy(array, flagOffset, this.flagTable, 0, this.flagTable.length);
        this.tileCols = array[18];
        this.tileRows = array[19];
        this.tileData = new byte[this.tileCols * this.tileRows << 2];
        System.arraycopy(array, 20, this.tileData, 0, this.tileData.length);
        // collect animated tiles that need redrawing every frame
        for (int row = 0; row < this.tileRows; ++row) {
            for (int col = 0; col < this.tileCols; ++col) {
                final int offset = row * this.tileCols + col << 2;
                final int tilesetIndex = this.tileData[offset] & 0xF;
                byte[] cell;
                if (tilesetIndex < 15) {
                    if (this.tilesets[tilesetIndex].frameCount > 1) {
                        cell = new byte[2];
                        cell[0] = (byte)col;
                        cell[1] = (byte)row;
                        overlayQueue.addElement(cell);
                        continue;
                    }
                }
                else {
                    final int baseImage = this.tileData[(row * this.tileCols + col << 2) + 1] & 0xFF;
                    if (baseImage < 255 && (this.tileData[offset + 3] & 0x80) == 0x0 && this.tileFrames[baseImage] > 0) {
                        cell = new byte[2];
                        cell[0] = (byte)col;
                        cell[1] = (byte)row;
                        overlayQueue.addElement(cell);
                        continue;
                    }
                }
                final int topImage = this.tileData[(row * this.tileCols + col << 2) + 2] & 0xFF;
                if (topImage < 255 && (this.tileData[offset + 3] & 0x80) == 0x0 && this.tileFrames[topImage] > 0) {
                    cell = new byte[2];
                    cell[0] = (byte)col;
                    cell[1] = (byte)row;
                    overlayQueue.addElement(cell);
                }
            }
        }
        // A map narrower than the screen uses a view only as wide as the map: 8 columns give a
        // 128-pixel view.
        this.viewWidth = ((16 * this.tileCols > MainScreen.screenWidth) ? MainScreen.screenWidth : (16 * this.tileCols));
        this.viewHeight = ((16 * this.tileRows > MainScreen.screenHeight) ? MainScreen.screenHeight : (16 * this.tileRows));
        MainScreen.bufferGraphics.setFont(MainScreen.font);
        MainScreen.bufferGraphics.setClip(0, 0, MainScreen.screenWidth, MainScreen.screenHeight);
        // Dropping both cached images makes draw skip the base layer until rebuildMapImage runs,
        // normally through centerOnEntity.
        this.mapImage = null;
        this.mapBuffer = null;
        if (this.moveMode != -4) {
            this.moveMode = 0;
        }
        this.lastCycle = -1;
        this.birdMode = false;
        MainScreen.world.pendingScript = null;
        this.monsterId = 0;
        this.loadedCount = 0;
        MainScreen.ready = false;
    }

    /**
     * Puts an entity at rest on a tile (current and destination half-tile positions both at twice
     * the tile coordinates) and discards its queued moves. It always returns 1.
     */
    private static byte setEntityPosition(final NpcSprite npcSprite, final int tileX, final int tileY) {
        npcSprite.tileX = tileX;
        npcSprite.tileY = tileY;
        npcSprite.pixelX = tileX << 1;
        npcSprite.pixelY = tileY << 1;
        npcSprite.targetTileX = npcSprite.pixelX;
        npcSprite.targetTileY = npcSprite.pixelY;
        if (npcSprite.pendingMoves != null) {
            npcSprite.pendingMoves = null;
        }
        return 1;
    }

    /**
     * Removes only the first entity with the id, and gives back a slot in loadedCount for ids
     * below 1000.
     */
    private void removeEntity(final int id) {
        for (int i = 0; i < this.entities.size(); ++i) {
            final NpcSprite npcSprite = (NpcSprite)this.entities.elementAt(i);
            if (npcSprite.npcId == id) {
                this.entities.removeElementAt(i);
                if (npcSprite.npcId < 1000) {
                    --this.loadedCount;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Clamps the camera so the view stays inside the map: 30 columns (480 pixels) with a 176-pixel
     * view allow x from 0 to 304. A map no wider than the view pins x to 0.
     */
    private void setCamera(final int x, final int y) {
        this.cameraX = x;
        this.cameraY = y;
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }
        else if (this.cameraX > (this.tileCols << 4) - this.viewWidth) {
            this.cameraX = (this.tileCols << 4) - this.viewWidth;
        }
        if (this.cameraY < 0) {
            this.cameraY = 0;
        }
        else if (this.cameraY > (this.tileRows << 4) - this.viewHeight) {
            this.cameraY = (this.tileRows << 4) - this.viewHeight;
        }
    }

    /**
     * Uses whole-tile coordinates, so the view centres on the tile rather than the half-step. The
     * image is rebuilt and the previous camera is synced so that draw does not shift it again.
     */
    private void centerOnEntity(final NpcSprite npcSprite) {
        this.setCamera((npcSprite.tileX << 4) - this.viewWidth / 2, (npcSprite.tileY << 4) - this.viewHeight / 2);
        this.rebuildMapImage(this.cameraX, this.cameraY);
        this.prevCameraX = this.cameraX;
        this.prevCameraY = this.cameraY;
    }

    /**
     * Searches from the end, so when ids repeat, the most recently added entity wins.
     */
    private NpcSprite findEntity(final int id) {
        for (int i = this.entities.size() - 1; i >= 0; --i) {
            final NpcSprite npcSprite = (NpcSprite)this.entities.elementAt(i);
            if (npcSprite.npcId == id) {
                return npcSprite;
            }
        }
        return null;
    }

    /**
     * Takes half-tile coordinates. It proceeds when neither coordinate is a positive odd value, or
     * when either is 2 or less, and fires for the first entity of id 1000 or more on tile (x / 2,
     * y / 2).
     */
    public final boolean checkTrigger(final int x, final int y) {
        if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2) {
            for (int i = 0; i < this.entities.size(); ++i) {
                final NpcSprite npcSprite = (NpcSprite)this.entities.elementAt(i);
                if (npcSprite.tileX == x / 2 && npcSprite.tileY == y / 2 && npcSprite.npcId >= 1000) {
                    // The entity's own menu text is queued directly when it has one; otherwise an
                    // open request for its id goes out and loadState becomes 1. Either way
                    // MainScreen.ready is set.
                    final String buildMenuText = npcSprite.buildMenuText();
                    MainScreen.ready = true;
                    if (buildMenuText != null) {
                        MainScreen.messageQueue.addElement(buildMenuText);
                    }
                    else {
                        MainScreen.enqueueMessage(new StringBuffer().append("o 1 ").append(npcSprite.npcId).toString());
                        MainScreen.loadState = 1;
                    }
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns the first flag value on tile (x / 2, y / 2) that applies, or 0. Values 1001 to 3999
     * apply from any side. 5000 to 5999 need direction 1, 6000 to 7999 direction 6, 8000 to 11999
     * direction 2, and 12000 to 19999 direction 5. For example, 9000 with direction 2 is returned,
     * but not with 0.
     */
    public final int findEventAt(final int x, final int y, final int direction) {
        if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2) {
            final int tileX = x / 2;
            final int tileY = y / 2;
            for (int i = 0; i < this.flagTable.length / 4; ++i) {
                if (this.flagTable[i << 2] == tileX && this.flagTable[(i << 2) + 1] == tileY) {
                    // The two bytes form a signed short, so stored values of 32768 or more become
                    // negative and never match.
                    final short flag = (short)((this.flagTable[(i << 2) + 2] & 0xFF) + ((this.flagTable[(i << 2) + 3] & 0xFF) << 8));
                    if (flag > 1000 && flag < 4000) {
                        return flag;
                    }
                    if (flag >= 4000 && flag < 20000) {
                        if (direction == 5 && flag >= 12000) {
                            return flag;
                        }
                        if (direction == 2 && flag >= 8000 && flag < 12000) {
                            return flag;
                        }
                        if (direction == 6 && flag >= 6000 && flag < 8000) {
                            return flag;
                        }
                        if (direction == 1 && flag >= 5000 && flag < 6000) {
                            return flag;
                        }
                    }
                }
            }
            return 0;
        }
        return 0;
    }

    // values below 127 take one byte; 127 marks a following little-endian 16-bit value
    private int readValue(final byte[] array, final int pos) {
        if (array[pos] == 127) {
            this.parsePos = pos + 3;
            return ((array[pos + 2] & 0xFF) << 8) + (array[pos + 1] & 0xFF);
        }
        if (array[pos] < 127) {
            this.parsePos = pos + 1;
            return array[pos];
        }
        return -1;
    }

    // length-prefixed UTF-8 string; the length byte is stored with 128 added
    private String readString(final byte[] array, final int pos) {
        try {
            // The prefix byte minus 128 gives L. L - 1 bytes of UTF-8 follow, and parsePos moves L
            // + 1 past the prefix, skipping one extra byte: prefix 0x85 reads 4 bytes and the next
            // field starts 6 bytes on. On any exception it returns "" and parsePos does not move.
            final int length = (array[pos] & 0xFF) - 128;
            final byte[] bytes = new byte[length - 1];
            System.arraycopy(array, pos + 1, bytes, 0, length - 1);
            this.parsePos = pos + length + 1;
            return new String(bytes, "UTF-8");
        }
        catch (Exception ex) {
            return "";
        }
    }

    private boolean isTileInBounds(final int col, final int row) {
        // Besides the grid limits, this checks that the cell's fourth byte exists in tileData, so
        // patches cannot index past a shorter array.
        return this.tileData != null && col >= 0 && col < this.tileCols && row >= 0 && row < this.tileRows
                && (row * this.tileCols + col << 2) + 3 < this.tileData.length;
    }

    /**
     * Picks one of eight colour values by index modulo 8: index 11 gives entry 3. A negative index
     * gives a negative remainder and throws ArrayIndexOutOfBoundsException.
     */
    private static int colorOf(final int index) {
        final int[] array = { 16777215, 16776960, 65535, 65280, 16711935, 12632256, 16711680, 255 };
        return array[index % 8];
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ew");
    }

    /**
     * Zeroing both statics makes the next constructor restore the default killCycle of 134.
     */
    public static void staticSuperCleaningRoutine() {
        GameMap2.initGuard = 0;
        GameMap2.killCycle = 0;
    }
}
