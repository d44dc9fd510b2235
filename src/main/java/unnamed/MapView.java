/*
 * Keeps one tile map, its entities and its objects, updates them from a queue of server messages,
 * runs per-frame input and movement, and draws the scene. loadMap unpacks a map blob into the
 * tile, object and trigger arrays, and it must run before paint or symbolAt can touch them.
 * pickFrom drains the queue: byte-array packets, dispatched on the opcode at index 2, edit
 * entities and tiles, and "<r>" strings go through runCommand. symbolAt takes a key code each
 * frame, steps entities, runs the board-game dice loop and moves the focused entity. paint draws
 * the scene from the shared viewX/viewY camera, reusing a double-buffered tile layer that centerOn
 * or redrawView must first build.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class MapView implements Drawable
{
    /**
     * Map width in tiles, copied from byte 18 of the map blob. It is a signed byte, so the pixel
     * width is mapWidth << 4.
     */
    public byte mapWidth;
    public byte mapHeight;
    /**
     * Visible width in pixels. loadMap sets it to the smaller of the map's pixel width and the
     * screen width, so the camera never shows space past the map edge.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * MapActor2 instances on this map. paint reorders them by savedY on every frame, so their
     * indices are not stable between frames.
     */
    private Vector entities;
    /**
     * npcId of the entity that the camera follows and that direction keys move. It is set by
     * "<r>walk", "<r>follow" and "<r>fu0".
     */
    private short focusId;
    /**
     * Frame number at which a direction key last started a step, or -1 when no key is held.
     * symbolAt uses it to repeat steps while the key stays down.
     */
    private volatile int pathTimer;
    /**
     * Spare half of the tile-layer double buffer. paint creates it lazily, composes the scrolled
     * layer into it, then swaps it with frontImage.
     */
    private Image backImage;
    private Graphics backGraphics;
    /**
     * Tile layer for the current lastViewX/lastViewY. When it is null, paint skips the base tiles
     * entirely, which is the state right after loadMap.
     */
    private Image frontImage;
    private Graphics frontGraphics;
    /**
     * Key movement only happens while this is 0. "<r>stop" sets -4, which survives loadMap, and
     * "<r>follow" sets -3.
     */
    public byte moveState;
    public int monsterCode;
    /**
     * Read cursor into the packet being parsed. Both readByteValue and readString move it past
     * what they consumed.
     */
    private int readOffset;
    public boolean birdActive;
    /**
     * Index 0 is the flight direction (0 to 3). Each of the two bird slots then takes three ints:
     * an active flag, x and y.
     */
    private int[] birdParams;
    private GlyphSet birdSprite;
    private int viewX;
    private int viewY;
    private int lastViewX;
    private int lastViewY;
    /**
     * One TileFrame per autotile set, selected by the low nibble of a cell's first tile byte.
     */
    private TileFrame[] tileSets;
    /**
     * Extra animation frames per tile image index. 0 means the image is static, and n means the
     * following n indices are its frames.
     */
    private byte[] animFrameCounts;
    /**
     * Tile sheets of 16 tiles each, 16 pixels square, laid out in a single row. A tile index
     * selects sheet index/16 and column index%16.
     */
    private Image[] tileImages;
    /**
     * Object records of 12 bytes each. Byte 0 is the index of the object's image in objectImages,
     * bytes 4-5 and 6-7 are the pixel x and y (little-endian), 8 and 9 are width and height, 10 is
     * the visibility flag and 11 is the object id.
     */
    private byte[] objectData;
    private Vector objectImages;
    /**
     * Per-cell records of 4 bytes: tile x, tile y and a 16-bit little-endian value. The value
     * holds trigger codes and, in board mode, direction bits.
     */
    private byte[] cellValues;
    /**
     * Four bytes per cell, row-major. Byte 0's low nibble is the tileset (15 means a plain image
     * tile) and its high nibble is a height offset. Byte 1 is the neighbour mask or the image
     * index, byte 2 is the overlay image (255 for none), and bit 7 of byte 3 draws the overlay
     * above entities.
     */
    public byte[] tileData;
    /**
     * Two-byte [x, y] cells that paint redraws onto the screen on every frame because their tile
     * or overlay animates. The cached tile layer would otherwise freeze them.
     */
    private Vector animatedCells;
    /**
     * Set by "<r>anim" as [object id, snap flag, target x, target y]. paint moves the matching
     * object toward the target on each frame.
     */
    private int[] animParams;
    /**
     * Cached entity for focusId. Some paths look it up only while it is null.
     */
    private MapActor2 targetEntity;
    private int labelX = 0;
    /**
     * Count of entities below id 1000 that were added through the capacity-limited path in opcode
     * 4. removeEntity decrements it.
     */
    private int loadedCount;
    /**
     * Set by "<r>killcycle " as the given value times 1000/150, and reset to 134 by the
     * constructor when initMarker is 0.
     */
    public static int killCycle;
    /**
     * A 0 here tells the constructor to initialise the statics again. staticSuperCleaningRoutine
     * puts it back to 0.
     */
    public static int initMarker;
    /**
     * Dice and board state, non-null between "<r>fu0" and "<r>fu1". While it is set, symbolAt
     * swallows every key and paint draws the dice overlay.
     */
    private DiceAnimation3 battleState;

    public MapView()
    {
        this.labelX = 0;
        this.birdParams = new int[7];
        this.entities = new Vector();
        this.animatedCells = new Vector();
        // The statics are initialised only on the first construction, or on the first one after
        // staticSuperCleaningRoutine has zeroed initMarker.
        if (MapView.initMarker == 0) {
            MapView.killCycle = 134;
            MapView.initMarker = -200;
        }
    }

    /**
     * Runs one frame of input and movement for key code i. It returns i when the caller may still
     * use the key, or -1000 when this method consumed it. Order matters: dice logic, then stepping
     * every entity and the camera, then key handling, and last the repeat step for a held key.
     */
    public final int symbolAt(int i) {
        if (this.battleState != null) {
            // Keys -7 and 49 leave the board game. Any other key, or no key, drives the dice loop.
            if (i != -7 && i != 49) {
                // gravity counts down once per call after "<r>fu2" sets it to 20. At zero it
                // clears the dialog, sets frame to 24 and blocks further awards by setting
                // rollState to 2.
                if (this.battleState.gravity > 0) {
                    --this.battleState.gravity;
                    if (this.battleState.gravity == 0) {
                        GameCanvas3.world.dialogQueue.removeAllElements();
                        GameCanvas3.world.dialogShown = false;
                        this.battleState.frame = 24;
                        this.battleState.rollState = 2;
                    }
                }
                // A positive settleFrame is a pause. The countdown runs one call at a time, and
                // nothing else happens until it reaches 0.
                if (this.battleState.settleFrame > 0) {
                    --this.battleState.settleFrame;
                }
                else if (this.battleState.rollState != 1) {
                    // Keys -6 and 48 send the income message and mark the roll as handled
                    // (rollState 1).
                    if (i == -6 || i == 48) {
                        GameCanvas3.dispatchMessage("~income");
                        this.battleState.rollState = 1;
                    }
                    // Work only happens once frame has reached 24 and the token stands on a whole
                    // tile, meaning both half-tile coordinates are even.
                    if (this.battleState.frame >= 24 && this.targetEntity.savedX % 2 == 0 && this.targetEntity.savedY % 2 == 0) {
                        // n becomes the cell value stored for the token's tile, or 0 when the tile
                        // has no record. Its low four bits are allowed step directions, and bits 4
                        // to 7 mark an award cell.
                        int n = 0;
                        for (int n2 = 0; n2 < this.cellValues.length; n2 += 4) {
                            if (this.targetEntity.tileX == this.cellValues[n2] && this.targetEntity.tileY == this.cellValues[n2 + 1]) {
                                n = (this.cellValues[n2 + 2] & 0xFF) + ((this.cellValues[n2 + 3] & 0xFF) << 8);
                                break;
                            }
                        }
                        // targetY is the number of steps still to walk. A new step is queued only
                        // when the previous moveScript has been fully consumed.
                        if (this.battleState.targetY > 0) {
                            if (this.targetEntity.moveScript == null) {
                                this.targetEntity.moveScript = "";
                            }
                            if (this.targetEntity.moveScript.length() <= 0) {
                                // pick the first allowed direction bit, starting at a random one and wrapping around
                                final int abs = Math.abs(GameCanvas3.random.nextInt() % 4);
                                int n3 = 0;
                                int length = n;
                                int i2;
                                for (i2 = abs; i2 < 4; ++i2) {
                                    if ((length & 1 << i2) > 0) {
                                        // Bits 0 to 3 become direction codes 8, 7, 6 and 5. For
                                        // example, with n = 0b0110 and a random start of 3, the
                                        // first loop finds nothing and the wrap-around finds bit
                                        // 1, giving code 7.
                                        n3 = 8 - i2;
                                        break;
                                    }
                                }
                                if (n3 <= 0) {
                                    for (i2 = 0; i2 < abs; ++i2) {
                                        if ((length & 1 << i2) > 0) {
                                            n3 = 8 - i2;
                                            break;
                                        }
                                    }
                                }
                                length = n3;
                                if (length > 0) {
                                    final StringBuffer sb = new StringBuffer();
                                    final MapActor2 targetEntity = this.targetEntity;
                                    targetEntity.moveScript = sb.append(targetEntity.moveScript).append(length).toString();
                                    --this.battleState.targetY;
                                }
                                else {
                                    setEntityPosition(this.targetEntity, this.battleState.bounce, this.battleState.spin);
                                    this.battleState.targetY = 0;
                                }
                            }
                        }
                        else if ((n & 0xF0) > 0 && this.battleState.rollState < 2) {
                            if (this.battleState.rollState == 0) {
                                GameCanvas3.dispatchMessage(new StringBuffer().append("~award ").append(n).toString());
                                this.battleState.rollState = 1;
                            }
                        }
                        else if (this.battleState.settleFrame == -1) {
                            this.battleState.settleFrame = 6;
                        }
                        else {
                            // Starts a new roll. faceCount is 1 to 6 and also becomes the step
                            // count. The dice restart at the view's top centre, and the sign of
                            // velocity depends on the frame count (frameCount % 4 below 2 gives
                            // -2).
                            this.battleState.rollState = 0;
                            this.battleState.faceCount = 1 + Math.abs(GameCanvas3.random.nextInt() % 6);
                            this.battleState.frame = 0;
                            this.battleState.posX = this.viewWidth / 2;
                            this.battleState.posY = 20;
                            this.battleState.targetY = this.battleState.faceCount;
                            this.battleState.velocity = ((GameCanvas3.frameCount % 4 < 2) ? -2 : 2);
                            this.battleState.settleFrame = -1;
                        }
                    }
                }
            }
            else {
                GameCanvas3.dispatchMessage("~quitfuweng");
                this.battleState.rollState = 1;
            }
            // In board mode every key is consumed, so nothing below reacts to it.
            i = -1000;
        }
        for (int i3 = 0; i3 < this.entities.size(); ++i3) {
            final MapActor2 mapActor2 = (MapActor2)this.entities.elementAt(i3);
            // Entities with id 1000 or more never move. Only lower ids are stepped here.
            if (mapActor2.npcId < 1000) {
                // When advance returns 2, savedX/savedY moves one half-tile toward posX/posY, on a
                // single axis per call with x before y. Each half-tile is 8 pixels, so a whole
                // tile takes two steps.
                if (mapActor2.advance(this) == 2) {
                    if (mapActor2.posX < mapActor2.savedX) {
                        if (mapActor2.savedX > 0) {
                            --mapActor2.savedX;
                            mapActor2.tileX = mapActor2.savedX / 2;
                            mapActor2.animFrame = 5;
                        }
                    }
                    else if (mapActor2.posX > mapActor2.savedX) {
                        // The upper bound is (mapWidth - 1) * 2, the last whole-tile half-tile
                        // coordinate. For example, a 20-wide map stops at savedX 38.
                        if (mapActor2.savedX < this.mapWidth - 1 << 1) {
                            ++mapActor2.savedX;
                            mapActor2.tileX = mapActor2.savedX / 2;
                            mapActor2.animFrame = 7;
                        }
                    }
                    else if (mapActor2.posY < mapActor2.savedY) {
                        if (mapActor2.savedY > 0) {
                            --mapActor2.savedY;
                            mapActor2.tileY = mapActor2.savedY / 2;
                            mapActor2.animFrame = 3;
                        }
                    }
                    else if (mapActor2.posY > mapActor2.savedY && mapActor2.savedY < this.mapHeight - 1 << 1) {
                        ++mapActor2.savedY;
                        mapActor2.tileY = mapActor2.savedY / 2;
                        mapActor2.animFrame = 1;
                    }
                    // Triggers are checked only when a whole tile is reached. getTriggerAt with
                    // direction 0 returns only values from 1001 to 3999, and this line forwards
                    // those up to 1999.
                    if (mapActor2.savedX % 2 == 0 && mapActor2.savedY % 2 == 0) {
                        final int triggerAt = this.getTriggerAt(mapActor2.savedX, mapActor2.savedY, 0);
                        if (triggerAt > 999 && triggerAt < 2000) {
                            GameCanvas3.dispatchMessage(new StringBuffer().append("t l ").append(triggerAt).toString());
                        }
                    }
                }
                // The camera follows the focused entity, centring its pixel position (savedX * 8)
                // and then clamping it to the map.
                if (mapActor2.npcId == this.focusId) {
                    this.clampView((mapActor2.savedX << 3) - this.viewWidth / 2, (mapActor2.savedY << 3) - this.viewHeight / 2);
                }
            }
        }
        if (i != -1000) {
            final int toGameAction = GameCanvas3.toGameAction(i);
            // While running is set, unconsumed keys are returned to the caller untouched.
            if (!GameCanvas3.running) {
                // n5 is the digit for keys '0' to '9'. Digits 0, 1, 3, 7 and 9 and the -6/-7 keys
                // are forwarded with the same prefix, with -6 sent as 1 and -7 as 0.
                final int n5 = i - 48;
                if (n5 == 0 || n5 == 1 || n5 == 3 || n5 == 7 || n5 == 9) {
                    GameCanvas3.dispatchMessage(new StringBuffer().append("\u001c").append(String.valueOf(n5)).toString());
                    i = -1000;
                }
                else if (n5 == 5) {
                    // Key 5 is forwarded as "~5" and switches to running, so later keys bypass
                    // this block.
                    GameCanvas3.dispatchMessage(new StringBuffer().append("~").append(n5).toString());
                    GameCanvas3.running = true;
                    i = -1000;
                }
                else if (i == -6) {
                    GameCanvas3.dispatchMessage("\u001c1");
                    i = -1000;
                }
                else if (i == -7) {
                    GameCanvas3.dispatchMessage("\u001c0");
                    i = -1000;
                }
                else if (toGameAction == 1 || toGameAction == 6 || toGameAction == 2 || toGameAction == 5) {
                    // When the focus entity is not cached yet, the first key press only looks it
                    // up. If it is found, the same press can still move it below.
                    if (this.targetEntity == null) {
                        this.targetEntity = this.findEntity(this.focusId);
                        i = -1000;
                    }
                    if (this.targetEntity != null && this.moveState == 0 && this.targetEntity.blocked) {
                        this.targetEntity.moveDirection(toGameAction, this, true, GameCanvas3.keyHeld);
                        // Stores the frame of this key press so the repeat block below only
                        // continues after at least two frames have passed.
                        this.pathTimer = GameCanvas3.frameCount;
                        i = -1000;
                    }
                }
            }
        }
        // When no key is held, repeating stops, and the focused entity gets one more advance that
        // finishes any pending step.
        if (!GameCanvas3.keyHeld) {
            this.pathTimer = -1;
            if (this.targetEntity != null) {
                this.targetEntity.advance(this);
                i = -1000;
            }
        }
        if (this.pathTimer > 0 && this.moveState == 0) {
            if (!GameCanvas3.running) {
                // A held key repeats the step in the entity's current direction, but only once the
                // entity stands on a whole tile, so steps do not stack up in the middle of a tile.
                if (GameCanvas3.frameCount > this.pathTimer + 1) {
                    if (this.targetEntity == null) {
                        this.targetEntity = this.findEntity(this.focusId);
                    }
                    if (this.targetEntity != null && this.targetEntity.savedX % 2 == 0 && this.targetEntity.savedY % 2 == 0) {
                        this.targetEntity.moveDirection(this.targetEntity.direction, this, true, false);
                    }
                }
            }
            else {
                this.pathTimer = -1;
            }
        }
        return i;
    }

    /**
     * Draws one frame in layers: the cached tile layer, animated cells, objects, entities sorted
     * by row, overlays that cover entities, name labels, birds, the animated object move, and the
     * dice overlay. Tile ranges n..n2 and n3..n4 carry a one-tile margin on each side.
     */
    public final void paint(final Graphics graphics) {
        int n = this.viewX / 16 - 1;
        int n2 = (this.viewX + this.viewWidth) / 16 + 1;
        int n3 = this.viewY / 16 - 1;
        int n4 = (this.viewY + this.viewHeight) / 16 + 1;
        int n5 = n3;
        int n6 = n;
        // i, j, n5 and n6 start as the full visible tile range. When the camera has moved, they
        // are narrowed below to just the newly exposed strip.
        int i = n2;
        int j = n4;
        if (this.frontImage != null) {
            // The tile layer is only recomposed when the camera moved since the last composition.
            // Otherwise the cached frontImage is blitted as it is.
            if (this.viewX != this.lastViewX || this.viewY != this.lastViewY) {
                if (this.backImage == null) {
                    this.backImage = Image.createImage(this.viewWidth, this.viewHeight);
                    this.backGraphics = this.backImage.getGraphics();
                    this.backGraphics.setFont(GameCanvas3.font);
                }
                this.backGraphics.setClip(0, 0, this.viewWidth, this.viewHeight);
                // shift the previous frame and only redraw the newly exposed tiles
                if (this.viewX != this.lastViewX) {
                    // The anchor 20 is Graphics.TOP | Graphics.LEFT.
                    this.backGraphics.drawImage(this.frontImage, this.lastViewX - this.viewX, 0, 20);
                    // A camera move to the left exposes columns on the left edge, and a move to
                    // the right exposes columns on the right. For example, lastViewX 32 and viewX
                    // 40 with a 176-pixel view redraw columns (32+176)/16 = 13 through
                    // (40+176)/16+1 = 14.
                    if (this.lastViewX - this.viewX > 0) {
                        i = this.lastViewX / 16;
                    }
                    else {
                        n6 = (this.lastViewX + this.viewWidth) / 16;
                    }
                    this.lastViewX = this.viewX;
                }
                if (this.viewY != this.lastViewY) {
                    this.backGraphics.drawImage(this.frontImage, 0, this.lastViewY - this.viewY, 20);
                    if (this.lastViewY - this.viewY > 0) {
                        j = this.lastViewY / 16;
                    }
                    else {
                        n5 = (this.lastViewY + this.viewHeight) / 16;
                    }
                    this.lastViewY = this.viewY;
                }
                for (int k = n5; k <= j; ++k) {
                    if (k >= 0) {
                        if (k >= this.mapHeight) {
                            break;
                        }
                        final int n7 = (k << 4) - this.viewY;
                        for (int l = n6; l <= i; ++l) {
                            if (l >= 0 && l < this.mapWidth) {
                                final int n8 = (l << 4) - this.viewX;
                                // The cull test skips tiles lying fully outside the view, even
                                // inside the margin range.
                                if (n8 > -16 && n8 < this.viewWidth && n7 > -16 && n7 < this.viewHeight) {
                                    this.drawTile(this.backGraphics, l, k, n8, n7);
                                }
                            }
                        }
                    }
                }
                // Swaps the buffers so the freshly composed image becomes frontImage, and the old
                // front is reused as the back buffer next time.
                final Image frontImage = this.frontImage;
                this.frontImage = this.backImage;
                this.backImage = frontImage;
                final Graphics frontGraphics = this.frontGraphics;
                this.frontGraphics = this.backGraphics;
                this.backGraphics = frontGraphics;
            }
            graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
            graphics.drawImage(this.frontImage, 0, 0, 20);
        }
        // Animated cells are drawn over the cached layer straight onto the screen, so their frames
        // advance even when the camera is still.
        for (int size = this.animatedCells.size(), n9 = 0; n9 < size; ++n9) {
            final byte[] array = (byte[])this.animatedCells.elementAt(n9);
            final int n10 = (array[1] << 4) - this.viewY;
            final int n11 = (array[0] << 4) - this.viewX;
            if (n11 > -16 && n11 < this.viewWidth && n10 > -16 && n10 < this.viewHeight) {
                this.drawTile(graphics, array[0], array[1], n11, n10);
            }
        }
        if (this.objectData != null) {
            // each object record is 12 bytes long
            for (int k = 0; k < this.objectData.length / 12; ++k) {
                final int i2 = k * 12;
                // Byte 10 is the visibility flag, set to 0 by "<r>hide" and to 1 by "<r>show".
                if (this.objectData[i2 + 10] != 0) {
                    final int n13 = (this.objectData[i2 + 4] & 0xFF) + ((this.objectData[i2 + 5] & 0xFF) << 8);
                    final int n14 = (this.objectData[i2 + 6] & 0xFF) + ((this.objectData[i2 + 7] & 0xFF) << 8) - this.viewY;
                    final int n15 = n13 - this.viewX;
                    // An object is drawn when any part of its width × height box overlaps the
                    // view. The clip is then set to that box and reset to a fixed 176×208
                    // afterward.
                    if (n15 > -(this.objectData[i2 + 8] & 0xFF) && n15 < this.viewWidth && n14 > -(this.objectData[i2 + 9] & 0xFF) && n14 < this.viewHeight) {
                        graphics.setClip(n15, n14, this.objectData[i2 + 8] & 0xFF, this.objectData[i2 + 9] & 0xFF);
                        final Image image = (Image)this.objectImages.elementAt(this.objectData[i2]);
                        graphics.drawImage(image, n15, n14, 20);
                        graphics.setClip(0, 0, 176, 208);
                    }
                }
            }
        }
        // sort entities by row so nearer ones are drawn last
        final Vector entities = this.entities;
        final int i2 = entities.size();
        // Selection sort on savedY, ascending. Entities lower on the map are drawn later and so
        // appear in front.
        for (int k2 = 0; k2 < i2 - 1; ++k2) {
            int n16 = k2;
            MapActor2 mapActor3 = (MapActor2)entities.elementAt(k2);
            for (int n18 = k2 + 1; n18 < i2; ++n18) {
                final MapActor2 mapActor4 = (MapActor2)entities.elementAt(n18);
                if (mapActor3.savedY > mapActor4.savedY) {
                    mapActor3 = mapActor4;
                    n16 = n18;
                }
            }
            if (k2 != n16) {
                final MapActor2 mapActor5 = (MapActor2)entities.elementAt(k2);
                entities.setElementAt(mapActor3, k2);
                entities.setElementAt(mapActor5, n16);
            }
        }
        for (int n19 = 0; n19 < this.entities.size(); ++n19) {
            final MapActor2 mapActor7 = (MapActor2)this.entities.elementAt(n19);
            final int n20 = (mapActor7.savedX << 3) - this.viewX;
            int j2 = (mapActor7.savedY << 3) - this.viewY;
            // The on-screen test lets an entity start up to scriptTimer pixels left of the view,
            // and requires its y to be inside the view.
            if (n20 >= -mapActor7.scriptTimer && n20 <= this.viewWidth && j2 >= 0 && j2 <= this.viewHeight) {
                // While busy is set, only fixed entities (id 1000 or more) and the focused entity
                // are drawn.
                if (!GameCanvas3.busy || mapActor7.npcId >= 1000 || mapActor7.npcId == this.focusId) {
                    if (mapActor7.blocked && mapActor7.label != null) {
                        // The high nibble of the cell's first tile byte is a height offset. Values
                        // above 11 wrap to negative ones, so 2 gives y + 10 and 14 (read as -1)
                        // gives y + 13.
                        final int n21 = this.tileData[mapActor7.tileX + mapActor7.tileY * this.mapWidth << 2] >> 4 & 0xF;
                        j2 += 12 - ((n21 > 11) ? (n21 - 15) : n21);
                        GlyphSet loadResource;
                        if ((loadResource = MapActor2.loadResource(mapActor7.label)) != null) {
                            loadResource.drawGlyphState(graphics, mapActor7, n20, j2, GameCanvas3.frameCount);
                        }
                        if (mapActor7.description != null && (loadResource = MapActor2.loadResource(mapActor7.description)) != null) {
                            // A spriteFrame of 127 means the sprite follows the entity's walking
                            // frame instead of a fixed frame.
                            final int n31 = (mapActor7.spriteFrame == Byte.MAX_VALUE) ? mapActor7.animFrame : mapActor7.spriteFrame;
                            int scriptTimer = n20 + mapActor7.spriteX;
                            // In any label mode other than 0, the extra sprite moves left by half
                            // the name width plus 2, so it sits beside the centred name.
                            if (GameCanvas3.mode != 0) {
                                scriptTimer = scriptTimer - (mapActor7.itemWidths[0] / 2 + 2);
                            }
                            loadResource.drawGlyph(graphics, scriptTimer, j2 - mapActor7.spriteY, n31, GameCanvas3.frameCount);
                        }
                    }
                }
            }
        }
        // Overlay tiles with bit 7 of byte 3 set are drawn after the entities, so they cover them.
        this.drawTileRange(graphics, n, n2, n3, n4);
        // Name labels are drawn only when mode is above 0. drawEntityLabel applies further
        // per-mode filtering.
        if (GameCanvas3.mode > 0) {
            for (int n32 = 0; n32 < this.entities.size(); ++n32) {
                final MapActor2 mapActor10 = (MapActor2)this.entities.elementAt(n32);
                final int n33 = (mapActor10.savedX << 3) - this.viewX;
                final int n34 = (mapActor10.savedY << 3) - this.viewY;
                if (n33 >= -mapActor10.scriptTimer && n33 <= this.viewWidth && n34 >= 0 && n34 <= this.viewHeight) {
                    if (mapActor10.blocked) {
                        if (mapActor10.menuItems[0] != null) {
                            this.drawEntityLabel(graphics, mapActor10, n33, n34);
                        }
                    }
                }
            }
        }
        if (this.birdActive) {
            this.drawBirds(graphics);
        }
        // Finds the first object whose id (byte 11) equals animParams[0]. When no object matches,
        // nothing moves.
        if (this.animParams != null) {
            final int[] item = this.animParams;
            int n35 = -1;
            for (int n36 = 0; n36 < this.objectData.length / 12; ++n36) {
                if ((this.objectData[n36 * 12 + 11] & 0xFF) == item[0]) {
                    n35 = n36 * 12;
                    break;
                }
            }
            if (n35 != -1) {
                int n37 = (this.objectData[n35 + 4] & 0xFF) + ((this.objectData[n35 + 5] & 0xFF) << 8);
                int n38 = (this.objectData[n35 + 6] & 0xFF) + ((this.objectData[n35 + 7] & 0xFF) << 8);
                // A non-zero snap flag jumps straight to the target. Otherwise each axis moves 8
                // pixels per frame until it is within 8 pixels of the target.
                if (item[1] != 0) {
                    n37 = item[2];
                    n38 = item[3];
                }
                else {
                    // move towards the target in steps of 8 pixels
                    if (Math.abs(n37 - item[2]) >= 8) {
                        n37 += ((n37 > item[2]) ? -8 : 8);
                    }
                    if (Math.abs(n38 - item[3]) >= 8) {
                        n38 += ((n38 > item[3]) ? -8 : 8);
                    }
                }
                // The new position is written back into the record as two little-endian 16-bit
                // values, which the object drawing code reads on the next frame.
                this.objectData[n35 + 4] = (byte)n37;
                this.objectData[n35 + 5] = (byte)(n37 >> 8);
                this.objectData[n35 + 6] = (byte)n38;
                this.objectData[n35 + 7] = (byte)(n38 >> 8);
                if (Math.abs(n37 - item[2]) <= 8) {
                    Math.abs(n38 - item[3]);
                }
            }
        }
        if (this.battleState != null) {
            this.battleState.paint(graphics);
            // The image is placed 30 pixels left of the view centre and clipped to 62×22 at y 2.
            final int n39 = this.viewWidth / 2 - 30;
            if (this.battleState.hangImage != null) {
                graphics.setClip(n39, 2, 62, 22);
                graphics.drawImage(this.battleState.hangImage, n39, 2, 20);
            }
            // The command bar is drawn only while no dialog is queued.
            if (GameCanvas3.world.dialogQueue.size() == 0) {
                GameCanvas3.drawCommandBar(graphics, this.battleState.buttonLabels[0], this.battleState.buttonLabels[1], false);
            }
        }
    }

    /**
     * Consumes messages from the vector in order. Byte arrays are packets with the opcode at index
     * 2, and strings go to runCommand. A non-zero result removes the item, and a negative result
     * stops processing and is returned, leaving later items for the next call. Zero keeps the item
     * in place for another consumer.
     */
    public final byte pickFrom(Vector vector) {
        // enabled means a map download is pending. Until both the name and the data have arrived,
        // -1 is returned and the queue stays untouched.
        if (GameCanvas3.enabled) {
            if (GameCanvas3.pendingMapName == null || GameCanvas3.pendingMapData == null) {
                return -1;
            }
            this.loadMap(GameCanvas3.pendingMapData);
            GameCanvas3.sendMapCache();
            GameCanvas3.enabled = false;
        }
        int i = 0;
        while (i < vector.size()) {
            final Object element = vector.elementAt(i);
            byte result;
            if (element.getClass().isArray()) {
                final byte[] array = (byte[])element;
                byte b = 1;
                // packet: two length bytes, then the opcode at index 2
                if (array.length >= 3 && array.length >= (array[0] << 8) + (array[1] & 0xFF) + 2) {
                    this.readOffset = 3;
                    if (array[2] == 1) {
                        if (array[this.readOffset] != 0 && array.length >= 7) {
                            // Opcode 1 changes the map. Its name length is byte 3 minus 128, and
                            // the last two characters of the trimmed name are replaced by "sj" to
                            // form the cache key.
                            final String trim = new String(array, 4, (array[3] & 0xFF) - 128).trim();
                            if (!"".equals(trim)) {
                                final String string = new StringBuffer().append(trim.substring(0, trim.length() - 2)).append("sj").toString();
                                byte[] cachedBytes = null;
                                // When a download is pending, only its matching name is accepted.
                                // Otherwise the local byte cache is consulted.
                                if (GameCanvas3.pendingMapName != null && GameCanvas3.pendingMapData != null) {
                                    if (string.equals(GameCanvas3.pendingMapName)) {
                                        cachedBytes = GameCanvas3.pendingMapData;
                                        GameCanvas3.sendMapCache();
                                    }
                                }
                                else {
                                    cachedBytes = GameCanvas3.getCachedBytes(string);
                                }
                                // When the map is not available, it is requested and the download
                                // flag is set. The -1 result removes this packet and makes
                                // pickFrom return, so later messages wait until the map has
                                // loaded.
                                if (cachedBytes == null) {
                                    GameCanvas3.dispatchMessage(new StringBuffer().append("#map 60 ").append(string).toString());
                                    GameCanvas3.enabled = true;
                                    GameCanvas3.progressState += 2;
                                    b = -1;
                                }
                                else {
                                    MapActor2.cache.clear();
                                    this.loadMap(cachedBytes);
                                }
                            }
                        }
                    }
                    else if (array[2] == 4) {
                        // Opcode 4 adds entities, one record after another while at least 7 bytes
                        // remain: name, label sprite id, animation frame, id, tile x, tile y.
                        while (this.readOffset < array.length - 6) {
                            final String string2 = this.readString(array, this.readOffset);
                            final int byteValue = this.readByteValue(array, this.readOffset);
                            final byte b2 = (byte)this.readByteValue(array, this.readOffset);
                            final short n = (short)this.readByteValue(array, this.readOffset);
                            final int byteValue2 = this.readByteValue(array, this.readOffset);
                            final int byteValue3 = this.readByteValue(array, this.readOffset);
                            // An entity below id 1000 whose record ends exactly at the packet's
                            // end is added only while loadedCount is under GameCanvas3.capacity,
                            // and it is counted. All other records are added unconditionally.
                            if (n >= 1000 || this.readOffset < array.length) {
                                this.addLabelEntity(string2, byteValue, b2, n, byteValue2, byteValue3);
                            }
                            else {
                                if (this.loadedCount < GameCanvas3.capacity) {
                                    this.addLabelEntity(string2, byteValue, b2, n, byteValue2, byteValue3);
                                    ++this.loadedCount;
                                }
                            }
                        }
                    }
                    else if (array[2] == 5) {
                        // Opcode 5 skips one leading value, then reads pairs of entity id and
                        // direction code. Each code is appended to that entity's moveScript, and
                        // unknown ids are ignored.
                        this.readByteValue(array, this.readOffset);
                        while (this.readOffset < array.length) {
                            final short n2 = (short)this.readByteValue(array, this.readOffset);
                            final byte b3 = (byte)this.readByteValue(array, this.readOffset);
                            final MapActor2 entity = this.findEntity(n2);
                            if (entity == null) {
                                continue;
                            }
                            if (entity.moveScript == null) {
                                entity.moveScript = "";
                            }
                            entity.moveScript = new StringBuffer().append(entity.moveScript).append(b3).toString();
                        }
                    }
                    else if (array[2] == 6) {
                        // Opcode 6 removes every listed entity id. The loop ends because
                        // readByteValue moves readOffset to the end once it runs out of bytes.
                        while (this.readOffset < array.length) {
                            this.removeEntity(this.readByteValue(array, this.readOffset));
                        }
                    }
                    else if (array[2] == 7) {
                        // Opcode 7 reads id, tile x, tile y, two values it ignores, and an
                        // animation frame. It places the entity there and turns it to match the
                        // frame.
                        final int byteValue4 = this.readByteValue(array, this.readOffset);
                        final byte b4 = (byte)this.readByteValue(array, this.readOffset);
                        final byte b5 = (byte)this.readByteValue(array, this.readOffset);
                        this.readByteValue(array, this.readOffset);
                        this.readByteValue(array, this.readOffset);
                        final byte b6 = (byte)this.readByteValue(array, this.readOffset);
                        final MapActor2 entity2 = this.findEntity(byteValue4);
                        if (entity2 != null) {
                            setEntityPosition(entity2, b4, b5);
                            entity2.animFrame = b6;
                            pickFrame(entity2);
                        }
                    }
                    else if (array[2] == 13) {
                        // Opcode 13 replaces the entity's name, the first menu item.
                        final MapActor2 entity3 = this.findEntity(this.readByteValue(array, this.readOffset));
                        if (entity3 != null) {
                            entity3.menuItems[0] = this.readString(array, this.readOffset);
                        }
                    }
                    else if (array[2] == 15) {
                        // Opcode 15 moves the first entity onto the tile of the second and sets
                        // its frame. It does nothing unless both ids exist.
                        final MapActor2 entity4 = this.findEntity(this.readByteValue(array, this.readOffset));
                        final MapActor2 entity5 = this.findEntity(this.readByteValue(array, this.readOffset));
                        this.readByteValue(array, this.readOffset);
                        this.readByteValue(array, this.readOffset);
                        final byte b7 = (byte)this.readByteValue(array, this.readOffset);
                        if (entity4 != null && entity5 != null) {
                            setEntityPosition(entity4, entity5.tileX, entity5.tileY);
                            entity4.animFrame = b7;
                            pickFrame(entity4);
                        }
                    }
                    else if (array[2] == 19) {
                        // Opcode 19 sets the label sprite id and zeroes scriptTimer and speed, the
                        // values that paint uses as the label's width margin and lift.
                        final MapActor2 entity6 = this.findEntity(this.readByteValue(array, this.readOffset));
                        final int byteValue9 = this.readByteValue(array, this.readOffset);
                        if (entity6 != null) {
                            entity6.label = new StringBuffer().append("").append(byteValue9).toString();
                            entity6.scriptTimer = 0;
                            entity6.speed = 0;
                        }
                    }
                    else if (array[2] == 20) {
                        // Opcode 20 reads pairs of entity id and palette index, which set the name
                        // colour.
                        while (this.readOffset < array.length - 1) {
                            final short n3 = (short)this.readByteValue(array, this.readOffset);
                            final byte b8 = (byte)this.readByteValue(array, this.readOffset);
                            final MapActor2 entity7 = this.findEntity(n3);
                            if (entity7 == null) {
                                continue;
                            }
                            entity7.itemColors[0] = paletteColor(b8);
                        }
                    }
                    else if (array[2] == 23) {
                        // Opcode 23 writes bytes 0 and 1 of each listed cell (tileset/height and
                        // mask/image). Cells outside the map are skipped.
                        while (this.readOffset < array.length) {
                            final byte b9 = (byte)this.readByteValue(array, this.readOffset);
                            final byte b10 = (byte)this.readByteValue(array, this.readOffset);
                            final byte b11 = (byte)this.readByteValue(array, this.readOffset);
                            final byte b12 = (byte)this.readByteValue(array, this.readOffset);
                            if (!this.isInMap(b9, b10)) {
                                continue;
                            }
                            this.tileData[b10 * this.mapWidth + b9 << 2] = b11;
                            this.tileData[(b10 * this.mapWidth + b9 << 2) + 1] = b12;
                        }
                    }
                    else if (array[2] == 25) {
                        // Opcode 25 writes bytes 2 and 3 of each listed cell, the overlay image
                        // and its layer flag.
                        while (this.readOffset < array.length) {
                            final byte b13 = (byte)this.readByteValue(array, this.readOffset);
                            final byte b14 = (byte)this.readByteValue(array, this.readOffset);
                            final byte b15 = (byte)this.readByteValue(array, this.readOffset);
                            final byte b16 = (byte)this.readByteValue(array, this.readOffset);
                            if (!this.isInMap(b13, b14)) {
                                continue;
                            }
                            this.tileData[(b14 * this.mapWidth + b13 << 2) + 2] = b15;
                            this.tileData[(b14 * this.mapWidth + b13 << 2) + 3] = b16;
                        }
                    }
                    else if (array[2] == 27) {
                        // Opcode 27 writes only byte 3 of each listed cell.
                        while (this.readOffset < array.length) {
                            final byte b17 = (byte)this.readByteValue(array, this.readOffset);
                            final byte b18 = (byte)this.readByteValue(array, this.readOffset);
                            final byte b19 = (byte)this.readByteValue(array, this.readOffset);
                            if (!this.isInMap(b17, b18)) {
                                continue;
                            }
                            this.tileData[(b18 * this.mapWidth + b17 << 2) + 3] = b19;
                        }
                    }
                    else if (array[2] == 29) {
                        // Opcode 29 upserts cell values. A record with the same x and y gets its
                        // value replaced. Otherwise cellValues grows by one 4-byte record, so a
                        // value becomes visible to getTriggerAt and the dice logic right away.
                        while (this.readOffset < array.length) {
                            final byte b20 = (byte)this.readByteValue(array, this.readOffset);
                            final byte b21 = (byte)this.readByteValue(array, this.readOffset);
                            final short n4 = (short)this.readByteValue(array, this.readOffset);
                            byte[] array3;
                            int n5 = 0;
                            for (int n6 = 0; n6 < this.cellValues.length / 4; ++n6) {
                                if (this.cellValues[n6 << 2] == b20 && this.cellValues[(n6 << 2) + 1] == b21) {
                                    this.cellValues[(n6 << 2) + 2] = (byte)n4;
                                    this.cellValues[(n6 << 2) + 3] = (byte)(n4 >> 8);
                                    n5 = 1;
                                    break;
                                }
                            }
                            if (n5 == 0) {
                                array3 = new byte[this.cellValues.length + 4];
                                System.arraycopy(this.cellValues, 0, array3, 0, this.cellValues.length);
                                array3[this.cellValues.length] = b20;
                                array3[this.cellValues.length + 1] = b21;
                                array3[this.cellValues.length + 2] = (byte)n4;
                                array3[this.cellValues.length + 3] = (byte)(n4 >> 8);
                                this.cellValues = array3;
                            }
                        }
                    }
                    else if (array[2] == 31) {
                        // Opcode 31 sets the entity's extra sprite: id, frame and x/y offsets. If
                        // the packet ends right after the entity id, the sprite is cleared
                        // instead.
                        final MapActor2 entity8 = this.findEntity(this.readByteValue(array, this.readOffset));
                        if (entity8 != null) {
                            if (this.readOffset < array.length) {
                                entity8.description = new StringBuffer().append("").append(this.readByteValue(array, this.readOffset)).toString();
                                entity8.spriteFrame = (byte)this.readByteValue(array, this.readOffset);
                                entity8.spriteX = (byte)this.readByteValue(array, this.readOffset);
                                entity8.spriteY = (byte)this.readByteValue(array, this.readOffset);
                            }
                            else {
                                entity8.description = null;
                            }
                        }
                    }
                    else if (array[2] == 41) {
                        // Opcode 41 gives the entity's menu text to loadMenuItems.
                        final short n7 = (short)this.readByteValue(array, this.readOffset);
                        final String string3 = this.readString(array, this.readOffset);
                        final MapActor2 entity9 = this.findEntity(n7);
                        if (entity9 != null) {
                            entity9.loadMenuItems(string3);
                        }
                    }
                }
                result = b;
            }
            else {
                result = this.runCommand((String)element);
            }
            if (result != 0) {
                // runCommand may already have changed the queue, so the size is checked before
                // removing. Because i is not advanced after a removal, the next item slides into
                // the same index.
                if (vector.size() > i) {
                    vector.removeElementAt(i);
                }
                if (result < 0) {
                    return result;
                }
                continue;
            }
            ++i;
        }
        return 0;
    }

    /**
     * Handles one string message. It returns 1 when the message was used or is an unknown "<r>"
     * command, -2 when a battle scene starts (which also stops pickFrom), and 0 for non-"<r>"
     * strings, which then stay queued. Argument offsets are fixed per command, e.g. "<r>npc
     * 12:spec" reads the id from index 7 up to the colon.
     */
    private byte runCommand(final String s) {
        if (s.startsWith("<cid")) {
            // The text after "<cid" and one separator character is stored, and mapIndex becomes
            // the sum of its character codes. For example, "ab" gives 97 + 98 = 195.
            GameCanvas3.lastMessage = s.substring(5);
            GameCanvas3.mapIndex = 0;
            for (int i = 0; i < GameCanvas3.lastMessage.length(); ++i) {
                GameCanvas3.mapIndex += GameCanvas3.lastMessage.charAt(i);
            }
            return 1;
        }
        if (s.equals("<r>bird")) {
            this.birdActive = true;
            this.birdParams = new int[7];
        }
        else if (s.equals("<r>stop")) {
            // -4 blocks key movement in symbolAt. Unlike other values, it survives loadMap.
            this.moveState = -4;
        }
        else if (s.equals("<r>noenter")) {
            GameCanvas3.running = false;
            GameCanvas3.progressState = -1;
        }
        else if (s.startsWith("<r>auto")) {
            // Index 8 is the flag character after "<r>auto" and one separator: '1' pauses, and
            // anything else clears the pause.
            if (s.charAt(8) == '1') {
                GameCanvas3.paused = true;
            }
            else {
                GameCanvas3.paused = false;
            }
        }
        else if (s.equals("<r>cnt")) {
            GameCanvas3.running = false;
            GameCanvas3.progressState = -1;
        }
        else if (s.startsWith("<r>npc")) {
            final MapActor2 entity = this.findEntity(Integer.parseInt(s.substring(7, s.indexOf(":"))));
            if (entity != null) {
                entity.menuSpec = s.substring(s.indexOf(":") + 1);
            }
        }
        else if (s.startsWith("<r>info")) {
            final MapActor2 entity2 = this.findEntity(Integer.parseInt(s.substring(8, s.indexOf(":"))));
            if (entity2 != null) {
                entity2.menuCache = s.substring(s.indexOf(":") + 1);
            }
        }
        else if (s.startsWith("<r>turn")) {
            // Reads a comma list starting at index 8 and marks each existing entity as wandering.
            GameCanvas3.instance.setTokenizer(s, 8, ",");
            while (true) {
                final String nextToken = GameCanvas3.instance.nextToken();
                if (nextToken == null) {
                    break;
                }
                final MapActor2 entity3 = this.findEntity(Integer.parseInt(nextToken));
                if (entity3 == null) {
                    continue;
                }
                entity3.wandering = true;
            }
        }
        else if (s.startsWith("<r>walk")) {
            // Makes the given id the focus, centres the camera on it, which rebuilds the tile
            // layer, and enables key movement.
            this.focusId = (short)Integer.parseInt(s.substring(8));
            this.targetEntity = this.findEntity(this.focusId);
            if (this.targetEntity != null) {
                this.centerOn(this.targetEntity);
            }
            this.moveState = 0;
        }
        else if (s.startsWith("<r>follow")) {
            this.focusId = (short)Integer.parseInt(s.substring(10));
            this.targetEntity = this.findEntity(this.focusId);
            if (this.targetEntity != null) {
                this.centerOn(this.targetEntity);
            }
            // Same as "<r>walk", except that moveState -3 keeps the keys from moving the followed
            // entity.
            this.moveState = -3;
        }
        else if (s.startsWith("<r>monster")) {
            this.monsterCode = Integer.parseInt(s.substring(11));
        }
        else if (s.startsWith("<r>killcycle ")) {
            // For example, "<r>killcycle 3" gives 3 * 1000 / 150 = 20. The multiplication happens
            // first, so integer division does not lose precision early.
            MapView.killCycle = Integer.parseInt(s.substring(13)) * 1000 / 150;
        }
        else {
            if (s.startsWith("<r>combat")) {
                // Builds a battle scene whose background is the map centre. That background is the
                // freshly built frontImage plus the overlays that cover entities, or a blank
                // screen-sized image when no view size has been set yet.
                final BattleMenu scene = new BattleMenu();
                GameCanvas3.world.popup = null;
                scene.petType = (short)Integer.parseInt(s.substring(10));
                Graphics graphics = null;
                if (this.viewWidth > 0 && this.viewHeight > 0) {
                    this.clampView((this.mapWidth / 2 << 4) - this.viewWidth / 2, (this.mapHeight / 2 << 4) - this.viewHeight / 2);
                    this.redrawView(this.viewX, this.viewY);
                    scene.background = this.frontImage;
                    graphics = scene.background.getGraphics();
                    this.drawTileRange(graphics, this.viewX / 16 - 1, (this.viewX + this.viewWidth) / 16 + 1, this.viewY / 16 - 1, (this.viewY + this.viewHeight) / 16 + 1);
                }
                else {
                    this.viewWidth = GameCanvas3.screenWidth;
                    this.viewHeight = GameCanvas3.screenHeight;
                    scene.background = Image.createImage(this.viewWidth, this.viewHeight);
                    graphics = scene.background.getGraphics();
                }
                GameCanvas3.drawTiledColumn(graphics, 0, 0, this.viewWidth, this.viewHeight);
                GameCanvas3.drawFrameBack(graphics, GameCanvas3.screenWidth / 2 - 66, GameCanvas3.screenHeight / 2 - 30);
                GameCanvas3.scene = scene;
                GameCanvas3.world.dialogQueue.removeAllElements();
                // -2 makes pickFrom stop, so the remaining messages wait until the scene is done.
                return -2;
            }
            if (s.startsWith("<r>hide")) {
                this.toggleObjects(s, (byte)0);
            }
            else if (s.startsWith("<r>show")) {
                this.toggleObjects(s, (byte)1);
            }
            else if (s.startsWith("<r>anim")) {
                // Exactly four comma-separated integers are expected after index 8. A missing
                // token would reach Integer.parseInt as null.
                this.animParams = new int[4];
                GameCanvas3.instance.setTokenizer(s, 8, ",");
                for (int j = 0; j < this.animParams.length; ++j) {
                    this.animParams[j] = Integer.parseInt(GameCanvas3.instance.nextToken());
                }
            }
            else if (s.startsWith("<r>fu")) {
                final char char1;
                // The character at index 5 selects the board action. Arguments start at index 7.
                switch (char1 = s.charAt(5)) {
                    case '0': {
                        GameCanvas3.world.boardMode = true;
                        this.battleState = new DiceAnimation3();
                        // frame and settleFrame start at -1, so no roll happens until a later
                        // state change. The tokens are the focus id and the start tile, stored in
                        // bounce and spin.
                        this.battleState.frame = -1;
                        this.battleState.settleFrame = -1;
                        GameCanvas3.instance.setTokenizer(s, 7, ",");
                        int n = 0;
                        String s2;
                        while ((s2 = GameCanvas3.instance.nextToken()) != null) {
                            if (n == 0) {
                                this.focusId = (short)Integer.parseInt(s2);
                            }
                            else if (n == 1) {
                                this.battleState.bounce = Integer.parseInt(s2);
                            }
                            else {
                                this.battleState.spin = Integer.parseInt(s2);
                                break;
                            }
                            ++n;
                        }
                        if (this.targetEntity == null) {
                            this.targetEntity = this.findEntity(this.focusId);
                        }
                        if (this.targetEntity != null) {
                            // The token is placed on the start tile in both tile and half-tile
                            // coordinates, with posX/posY matching so it does not walk.
                            this.targetEntity.tileX = this.battleState.bounce;
                            this.targetEntity.tileY = this.battleState.spin;
                            this.targetEntity.savedX = 2 * this.targetEntity.tileX;
                            this.targetEntity.savedY = 2 * this.targetEntity.tileY;
                            this.targetEntity.posX = this.targetEntity.savedX;
                            this.targetEntity.posY = this.targetEntity.savedY;
                            this.centerOn(this.targetEntity);
                        }
                        break;
                    }
                    case '1': {
                        GameCanvas3.world.boardMode = false;
                        this.battleState = null;
                        break;
                    }
                    case '2':
                    case '3': {
                        GameCanvas3.world.dialogQueue.removeAllElements();
                        GameCanvas3.world.dialogShown = false;
                        // '2' and '3' both queue the text after index 7 as a message. '2' also
                        // starts the 20-call gravity countdown in symbolAt.
                        GameCanvas3.messages.addElement(s.substring(7));
                        if (char1 == '2') {
                            this.battleState.gravity = 20;
                        }
                        break;
                    }
                    case '4': {
                        // Clears rollState so the next landing check in symbolAt can roll or award
                        // again.
                        this.battleState.rollState = 0;
                        break;
                    }
                }
            }
            else {
                if (s.startsWith("<r>")) {
                    return 1;
                }
                return 0;
            }
        }
        return 1;
    }

    /**
     * Creates a fixed entity from an opcode-4 record and appends it. Its coordinates are tile x/y
     * times 2 in half-tile units. The name width is measured now for centring, and no label sprite
     * is set when the sprite id is 0 or negative.
     */
    private void addLabelEntity(final String s, final int n, final int n2, final int i, final int tileX, final int tileY) {
        final MapActor2 mapActor2 = new MapActor2();
        mapActor2.blocked = true;
        mapActor2.menuItems[0] = s;
        mapActor2.itemWidths[0] = GameCanvas3.font.stringWidth(mapActor2.menuItems[0]);
        if (n > 0) {
            mapActor2.label = new StringBuffer().append("").append(n).toString();
        }
        mapActor2.animFrame = (byte)n2;
        mapActor2.npcId = (short)i;
        mapActor2.tileX = tileX;
        mapActor2.tileY = tileY;
        mapActor2.savedX = mapActor2.tileX << 1;
        mapActor2.savedY = mapActor2.tileY << 1;
        mapActor2.posX = mapActor2.savedX;
        mapActor2.posY = mapActor2.savedY;
        // the upper bits of the id carry the label colour
        if (mapActor2.npcId >= 0 && mapActor2.npcId <= 4096) {
            // Ids outside 0 to 4096 carry a colour index in their top 4 bits and keep the low 12
            // bits as the id. For example, 0x2005 gives palette entry 2 and id 5.
            mapActor2.itemColors[0] = 16777215;
        }
        else {
            mapActor2.itemColors[0] = paletteColor(mapActor2.npcId >> 12 & 0xF);
            mapActor2.npcId &= 0xFFF;
        }
        // Only ids below 999 get a facing direction from their frame. Fixed entities keep their
        // default direction.
        if (mapActor2.npcId < 999) {
            pickFrame(mapActor2);
        }
        this.entities.addElement(mapActor2);
    }

    /**
     * Maps walking frames to direction codes: frames 0-1 give 6, 2-3 give 1, 4-5 give 2, and 6 or
     * more give 5. These match the frames symbolAt assigns when stepping (1 down, 3 up, 5 left, 7
     * right).
     */
    private static int pickFrame(final MapActor2 mapActor2) {
        if (mapActor2.animFrame < 2) {
            mapActor2.direction = 6;
        }
        else if (mapActor2.animFrame < 4) {
            mapActor2.direction = 1;
        }
        else if (mapActor2.animFrame < 6) {
            mapActor2.direction = 2;
        }
        else {
            mapActor2.direction = 5;
        }
        return mapActor2.direction;
    }

    /**
     * Sets the visibility byte of the first object matching each comma-separated id after index 8.
     * objectData must be non-null, which it is from the first loadMap onward.
     */
    private void toggleObjects(final String s, final byte b) {
        GameCanvas3.instance.setTokenizer(s, 8, ",");
        while (true) {
            final String nextToken = GameCanvas3.instance.nextToken();
            if (nextToken == null) {
                break;
            }
            final int int1 = Integer.parseInt(nextToken);
            for (int i = 0; i < this.objectData.length / 12; ++i) {
                if ((this.objectData[i * 12 + 11] & 0xFF) == int1) {
                    this.objectData[i * 12 + 10] = b;
                    break;
                }
            }
        }
    }

    /**
     * Builds a new frontImage covering the whole view at (n, n2). The row and column loops stop
     * one tile before the upper margin, unlike paint's inclusive ranges. Callers set
     * lastViewX/lastViewY afterward so paint blits the layer without shifting it.
     */
    private void redrawView(final int n, final int n2) {
        this.frontImage = Image.createImage(this.viewWidth, this.viewHeight);
        this.frontGraphics = this.frontImage.getGraphics();
        this.frontGraphics.setFont(GameCanvas3.font);
        int n3 = n / 16 - 1;
        final int n4 = (n + this.viewWidth) / 16 + 1;
        final int n5 = n2 / 16 - 1;
        final int n6 = (n2 + this.viewHeight) / 16 + 1;
        for (int i = n5; i < n6; ++i) {
            if (i >= 0 && i < this.mapHeight) {
                final int n7 = (i << 4) - n2;
                for (int j = n3; j < n4; ++j) {
                    if (j >= 0 && j < this.mapWidth) {
                        final int n8 = (j << 4) - n;
                        if (n8 >= -16 && n8 <= this.viewWidth && n7 >= -16 && n7 <= this.viewHeight) {
                            this.drawTile(this.frontGraphics, j, i, n8, n7);
                        }
                    }
                }
            }
        }
        GameCanvas3.progressState = -1;
    }

    private void drawTile(final Graphics graphics, final int n, final int n2, int n3, final int n4) {
        // Byte offset of cell (n, n2) in tileData: four bytes per cell, row-major. For example, x
        // 3 and y 2 on a 20-wide map gives (2*20 + 3) * 4 = 172.
        final int n5 = n2 * this.mapWidth + n << 2;
        if ((this.tileData[n5] & 0xF) < 15) {
            final TileFrame tileFrame = this.tileSets[this.tileData[n5] & 0xF];
            final byte b = this.tileData[n5 + 1];
            int frameCount = GameCanvas3.frameCount;
            // Tilesets without the mirrored flag animate at half the frame rate.
            if (!tileFrame.mirrored) {
                frameCount /= 2;
            }
            // the neighbour bits select which 8x8 corner piece to draw in each quarter
            final byte[] array = new byte[4];
            final boolean b2 = (b & 0x1) > 0;
            final boolean b3 = (b & 0x2) > 0;
            final boolean b4 = (b & 0x4) > 0;
            final boolean b5 = (b & 0x8) > 0;
            final boolean b6 = (b & 0x10) > 0;
            final boolean b7 = (b & 0x20) > 0;
            final boolean b8 = (b & 0x40) > 0;
            final boolean b9 = (b & 0x80) > 0;
            // Each quarter uses two edge bits and one diagonal bit. The variant is base + 4 (first
            // edge only), +8 (second edge only), +12 (both) or +16 (diagonal only), where base is
            // 0 to 3 for the quarter. For example, mask 0x03 gives codes 12, 9, 6 and 3.
            if (b3 && b2) {
                array[0] = 12;
            }
            else if (b3 && !b2) {
                array[0] = 4;
            }
            else if (!b3 && b2) {
                array[0] = 8;
            }
            else if (!b3 && !b2 && b6) {
                array[0] = 16;
            }
            else {
                array[0] = 0;
            }
            if (b4 && b2) {
                array[1] = 13;
            }
            else if (b4 && !b2) {
                array[1] = 5;
            }
            else if (!b4 && b2) {
                array[1] = 9;
            }
            else if (!b4 && !b2 && b7) {
                array[1] = 17;
            }
            else {
                array[1] = 1;
            }
            if (b3 && b5) {
                array[2] = 14;
            }
            else if (b3 && !b5) {
                array[2] = 6;
            }
            else if (!b3 && b5) {
                array[2] = 10;
            }
            else if (!b3 && !b5 && b8) {
                array[2] = 18;
            }
            else {
                array[2] = 2;
            }
            if (b4 && b5) {
                array[3] = 15;
            }
            else if (b4 && !b5) {
                array[3] = 7;
            }
            else if (!b4 && b5) {
                array[3] = 11;
            }
            else if (!b4 && !b5 && b9) {
                array[3] = 19;
            }
            else {
                array[3] = 3;
            }
            // Each animation frame has 20 header entries, one per quarter code, holding the source
            // column of an 8-pixel piece. The image is shifted left by 8 times that column and
            // clipped to the quarter.
            final int n6 = (tileFrame.frameCount > 0) ? (frameCount % tileFrame.frameCount) : 0;
            graphics.setClip(n3, n4, 8, 8);
            graphics.drawImage(tileFrame.image, n3 - 8 * tileFrame.header[n6 * 20 + array[0]], n4, 20);
            graphics.setClip(n3 + 8, n4, 8, 8);
            graphics.drawImage(tileFrame.image, n3 + 8 - 8 * tileFrame.header[n6 * 20 + array[1]], n4, 20);
            graphics.setClip(n3, n4 + 8, 8, 8);
            graphics.drawImage(tileFrame.image, n3 - 8 * tileFrame.header[n6 * 20 + array[2]], n4 + 8, 20);
            graphics.setClip(n3 + 8, n4 + 8, 8, 8);
            graphics.drawImage(tileFrame.image, n3 + 8 - 8 * tileFrame.header[n6 * 20 + array[3]], n4 + 8, 20);
        }
        else {
            graphics.setClip(n3, n4, 16, 16);
            // Plain tiles use byte 1 as an image index, and 255 draws nothing. For example, index
            // 37 comes from sheet 2, shifted 80 pixels left.
            final int n7 = this.tileData[n5 + 1] & 0xFF;
            if (n7 < 255) {
                graphics.drawImage(this.tileImages[n7 / 16], n3 - 16 * (n7 % 16), n4, 20);
            }
        }
        // Only overlays without bit 7 are drawn with the base tile. Bit-7 overlays wait for
        // drawTileRange, after the entities.
        if ((this.tileData[n5 + 3] & 0x80) == 0x0) {
            this.drawTileOverlay(graphics, n, n2, n3, n4, GameCanvas3.frameCount);
        }
    }

    /**
     * Draws the overlays marked to cover entities (bit 7 of byte 3) across the inclusive tile
     * ranges n..n2 and i..n3. Tile rows outside the map are skipped.
     */
    private void drawTileRange(final Graphics graphics, final int n, final int n2, final int i, final int n3) {
        for (int j = i; j < n3 + 1; ++j) {
            if (j >= 0) {
                if (j >= this.mapHeight) {
                    break;
                }
                final int y = (j << 4) - this.viewY;
                for (int k = n; k < n2 + 1; ++k) {
                    if (k >= 0 && k < this.mapWidth) {
                        final int x = (k << 4) - this.viewX;
                        if (x > -16 && x < this.viewWidth && y > -16 && y < this.viewHeight && (this.tileData[(j * this.mapWidth + k << 2) + 3] & 0x80) > 0) {
                            this.drawTileOverlay(graphics, k, j, x, y, GameCanvas3.frameCount);
                        }
                    }
                }
            }
        }
    }

    private void drawTileOverlay(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = n2 * this.mapWidth + n << 2;
        int n7 = this.tileData[n6 + 2] & 0xFF;
        if (n7 == 255) {
            return;
        }
        // Animated overlays cycle through consecutive image indices at half the frame rate. For
        // example, 3 extra frames at frameCount 10 give index + (5 % 4) = index + 1.
        if (this.animFrameCounts[n7] > 0) {
            n7 += n5 / 2 % (this.animFrameCounts[n7] + 1);
        }
        graphics.setClip(n3, n4, 16, 16);
        graphics.drawImage(this.tileImages[n7 / 16], n3 - 16 * (n7 % 16), n4, 20);
    }

    /**
     * Spawns and moves up to two birds flying straight across. While both slot flags are 0, each
     * call has a chance of nextInt() % 60 being zero, which starts one or two birds from one side.
     * Otherwise it moves them 6 pixels per call, with ±3 sideways jitter on a third of calls.
     */
    private void drawBirds(final Graphics graphics) {
        if (this.birdParams[1] <= 0 && this.birdParams[4] <= 0) {
            if (GameCanvas3.random.nextInt() % 60 == 0) {
                int n = 1;
                if (GameCanvas3.random.nextInt() > 0) {
                    n = 2;
                }
                this.birdParams = new int[7];
                this.birdParams[0] = Math.abs(GameCanvas3.random.nextInt() % 4);
                for (int i = 0; i < n; ++i) {
                    this.birdParams[1 + i * 3] = 1;
                    // Directions 0 and 1 start near the horizontal middle of the map, at the top
                    // or bottom, with the second bird 10 pixels further out. Directions 2 and 3
                    // start near the vertical middle, at the right or left edge.
                    if (this.birdParams[0] == 0 || this.birdParams[0] == 1) {
                        this.birdParams[2 + i * 3] = (this.mapWidth << 3) + GameCanvas3.random.nextInt() % 8;
                        if (this.birdParams[0] == 0) {
                            this.birdParams[3 + i * 3] = 0 + i * 10;
                        }
                        else {
                            this.birdParams[3 + i * 3] = 16 * this.mapHeight - i * 10;
                        }
                    }
                    else {
                        this.birdParams[3 + i * 3] = (this.mapHeight << 3) + GameCanvas3.random.nextInt() % 8;
                        if (this.birdParams[0] == 2) {
                            this.birdParams[2 + i * 3] = 16 * this.mapWidth - i * 10;
                        }
                        else {
                            this.birdParams[2 + i * 3] = 0 + i * 10;
                        }
                    }
                }
            }
        }
        else {
            if (this.birdSprite == null) {
                this.birdSprite = MapActor2.loadResource("66");
            }
            if (this.birdSprite != null) {
                // Both slots are updated on every call. A slot that leaves the view box has its
                // flag cleared, and spawning waits until both flags are 0.
                for (int j = 0; j < 2; ++j) {
                    if (this.birdParams[0] != 2 && this.birdParams[0] != 3) {
                        if (this.birdParams[0] == 0) {
                            this.birdParams[3 + j * 3] += 6;
                        }
                        else {
                            this.birdParams[3 + j * 3] -= 6;
                        }
                        if (GameCanvas3.random.nextInt() % 3 == 0) {
                            if (GameCanvas3.random.nextInt() > 0) {
                                this.birdParams[2 + j * 3] += 3;
                            }
                            else {
                                this.birdParams[2 + j * 3] -= 3;
                            }
                        }
                    }
                    else {
                        if (this.birdParams[0] == 2) {
                            this.birdParams[2 + j * 3] -= 6;
                        }
                        else {
                            this.birdParams[2 + j * 3] += 6;
                        }
                        if (GameCanvas3.random.nextInt() % 3 == 0) {
                            if (GameCanvas3.random.nextInt() > 0) {
                                this.birdParams[3 + j * 3] += 3;
                            }
                            else {
                                this.birdParams[3 + j * 3] -= 3;
                            }
                        }
                    }
                    if (this.birdParams[j * 3 + 2] < -12 || this.birdParams[j * 3 + 2] > this.viewWidth || this.birdParams[j * 3 + 3] < 0 || this.birdParams[j * 3 + 3] > this.viewHeight) {
                        this.birdParams[j * 3 + 1] = 0;
                    }
                    else {
                        // The frame is (direction × 2) + 1, and a random offset of the frame
                        // counter makes the wing animation uneven.
                        this.birdSprite.drawGlyph(graphics, this.birdParams[j * 3 + 2], this.birdParams[j * 3 + 3], (this.birdParams[0] << 1) + 1, GameCanvas3.frameCount + GameCanvas3.random.nextInt() % 2);
                    }
                }
            }
        }
    }

    /**
     * Draws an entity's name, centred over scriptTimer/2, with a 1-pixel shadow. In mode 2 a
     * second menu line is drawn too, with the name one font height above it. Mode 0 shows only the
     * focus entity, and busy or mode 3 hides other entities below id 1000.
     */
    private void drawEntityLabel(final Graphics graphics, final MapActor2 mapActor2, final int n, int n2) {
        if (GameCanvas3.busy && mapActor2.npcId < 1000 && mapActor2.npcId != this.focusId) {
            return;
        }
        if (GameCanvas3.mode == 3 || GameCanvas3.busy) {
            if (mapActor2.npcId < 1000 && mapActor2.npcId != this.focusId) {
                return;
            }
        }
        if (GameCanvas3.mode == 0 && mapActor2.npcId != this.focusId) {
            return;
        }
        final int n3 = this.tileData[mapActor2.tileX + mapActor2.tileY * this.mapWidth << 2] >> 4 & 0xF;
        // labelX is the centred x of the second line. It is stored in the field, but only this
        // method reads it.
        this.labelX = n + mapActor2.scriptTimer / 2 - mapActor2.itemWidths[1] / 2;
        n2 += 12 - ((n3 > 11) ? (n3 - 15) : n3);
        final int n4 = n + mapActor2.scriptTimer / 2 - mapActor2.itemWidths[0] / 2;
        // The text sits above the entity's height-adjusted y by speed pixels plus one font height.
        final int n5 = n2 - mapActor2.speed - GameCanvas3.fontHeight;
        if (GameCanvas3.mode == 2 && mapActor2.menuItems[1] != null) {
            GameCanvas3.drawTextLine(graphics, this.labelX + 1, n5 + 1, mapActor2.menuItems[1], 0);
            GameCanvas3.drawTextLine(graphics, this.labelX, n5, mapActor2.menuItems[1], mapActor2.itemColors[1]);
            // red and blue names get a white shadow instead of a black one
            if (mapActor2.itemColors[0] == 16711680 || mapActor2.itemColors[0] == 255) {
                GameCanvas3.drawTextLine(graphics, n4 + 1, n5 + 1 - GameCanvas3.fontHeight, mapActor2.menuItems[0], 16777215);
            }
            else {
                GameCanvas3.drawTextLine(graphics, n4 + 1, n5 + 1 - GameCanvas3.fontHeight, mapActor2.menuItems[0], 0);
            }
            GameCanvas3.drawTextLine(graphics, n4, n5 - GameCanvas3.fontHeight, mapActor2.menuItems[0], mapActor2.itemColors[0]);
            return;
        }
        else if (mapActor2.itemColors[0] == 16711680 || mapActor2.itemColors[0] == 255) {
            GameCanvas3.drawTextLine(graphics, n4 + 1, n5 + 1, mapActor2.menuItems[0], 16777215);
        }
        else {
            GameCanvas3.drawTextLine(graphics, n4 + 1, n5 + 1, mapActor2.menuItems[0], 0);
        }
        GameCanvas3.drawTextLine(graphics, n4, n5, mapActor2.menuItems[0], mapActor2.itemColors[0]);
    }

    /**
     * Unpacks a map blob and resets all per-map state. The header holds little-endian offsets:
     * bytes 4-5 to the tileset table, 8-9 to the frame counts (followed directly by the sheet
     * table), 12-13 to the object records and 16-17 to the cell values. Counts are at bytes 2, 6,
     * 10 and 14, width and height at 18 and 19, and tile data starts at 20.
     */
    private void loadMap(final byte[] array) {
        this.entities.removeAllElements();
        this.animatedCells.removeAllElements();
        this.objectData = new byte[0];
        this.objectImages = null;
        final int n = array[2] & 0xF;
        final int n2 = (array[4] & 0xFF) + ((array[5] & 0xFF) << 8);
        this.tileSets = new TileFrame[n];
        for (int i = 0; i < n; ++i) {
            // Each tileset table entry holds 4 bytes: the data offset and the length, both
            // little-endian.
            this.tileSets[i] = new TileFrame(array, (array[n2 + i * 4] & 0xFF) + ((array[n2 + i * 4 + 1] & 0xFF) << 8), (array[n2 + i * 4 + 2] & 0xFF) + ((array[n2 + i * 4 + 3] & 0xFF) << 8));
        }
        final int n3 = array[6] & 0xFF;
        final int n4 = (array[8] & 0xFF) + ((array[9] & 0xFF) << 8);
        this.animFrameCounts = new byte[n3];
        System.arraycopy(array, n4, this.animFrameCounts, 0, this.animFrameCounts.length);
        // Sheets hold 16 tiles each, so the count rounds up. For example, 40 tile images need 3
        // sheets.
        int n5 = n3 / 16;
        if (n3 % 16 != 0) {
            ++n5;
        }
        this.tileImages = new Image[n5];
        final int n6 = n4 + n3;
        for (int j = 0; j < n5; ++j) {
            this.tileImages[j] = Image.createImage(array, (array[n6 + j * 4] & 0xFF) + ((array[n6 + j * 4 + 1] & 0xFF) << 8), (array[n6 + j * 4 + 2] & 0xFF) + ((array[n6 + j * 4 + 3] & 0xFF) << 8));
        }
        final int n7 = array[10] & 0xFF;
        if (n7 > 0) {
            // objectImages holds pairs of (data offset, image) so shared images are decoded once
            this.objectImages = new Vector();
            final int n8 = (array[12] & 0xFF) + ((array[13] & 0xFF) << 8);
            this.objectData = new byte[n7 * 12];
            System.arraycopy(array, n8, this.objectData, 0, this.objectData.length);
            // Bytes 0-3 of each record are the image's blob offset and length. Records sharing an
            // offset reuse one decoded image, and byte 0 of the copied record is overwritten with
            // the image's index in objectImages.
            for (int k = 0; k < n7; ++k) {
                final int n9 = (array[n8 + k * 12] & 0xFF) + ((array[n8 + k * 12 + 1] & 0xFF) << 8);
                final int n10 = (array[n8 + k * 12 + 2] & 0xFF) + ((array[n8 + k * 12 + 3] & 0xFF) << 8);
                boolean b = false;
                int n11 = 0;
                while (n11 < this.objectImages.size()) {
                    if (n9 == ((Integer)this.objectImages.elementAt(n11)).intValue()) {
                        this.objectData[k * 12] = (byte)(n11 + 1);
                        b = true;
                        break;
                    }
                    n11 += 2;
                }
                if (!b) {
                    this.objectImages.addElement(new Integer(n9));
                    this.objectImages.addElement(Image.createImage(array, n9, n10));
                    this.objectData[k * 12] = (byte)(this.objectImages.size() - 1);
                }
            }
        }
        final int n12 = array[14] & 0xFF;
        final int n13 = (array[16] & 0xFF) + ((array[17] & 0xFF) << 8);
        this.cellValues = new byte[n12 << 2];
        System.arraycopy(array, n13, this.cellValues, 0, this.cellValues.length);
        this.mapWidth = array[18];
        this.mapHeight = array[19];
        this.tileData = new byte[this.mapWidth * this.mapHeight << 2];
        System.arraycopy(array, 20, this.tileData, 0, this.tileData.length);
        // Collects the cells that need per-frame redraw: autotiles with more than one frame, plain
        // tiles whose image animates below the entities, and cells whose overlay animates below
        // the entities.
        for (int l = 0; l < this.mapHeight; ++l) {
            for (int n14 = 0; n14 < this.mapWidth; ++n14) {
                final int n15 = l * this.mapWidth + n14 << 2;
                if ((this.tileData[n15] & 0xF) < 15) {
                    if (this.tileSets[this.tileData[n15] & 0xF].frameCount > 1) {
                        final byte[] array2 = new byte[2];
                        array2[0] = (byte)n14;
                        array2[1] = (byte)l;
                        this.animatedCells.addElement(array2);
                        continue;
                    }
                }
                else {
                    final int n16 = this.tileData[n15 + 1] & 0xFF;
                    if (n16 < 255 && (this.tileData[n15 + 3] & 0x80) == 0x0 && this.animFrameCounts[n16] > 0) {
                        final byte[] array3 = new byte[2];
                        array3[0] = (byte)n14;
                        array3[1] = (byte)l;
                        this.animatedCells.addElement(array3);
                        continue;
                    }
                }
                final int n17 = this.tileData[n15 + 2] & 0xFF;
                if (n17 < 255 && (this.tileData[n15 + 3] & 0x80) == 0x0 && this.animFrameCounts[n17] > 0) {
                    final byte[] array4 = new byte[2];
                    array4[0] = (byte)n14;
                    array4[1] = (byte)l;
                    this.animatedCells.addElement(array4);
                }
            }
        }
        // The view shrinks to the map when the map is smaller than the screen, which also keeps
        // clampView's upper bound at 0.
        this.viewWidth = ((16 * this.mapWidth > GameCanvas3.screenWidth) ? GameCanvas3.screenWidth : (16 * this.mapWidth));
        this.viewHeight = ((16 * this.mapHeight > GameCanvas3.screenHeight) ? GameCanvas3.screenHeight : (16 * this.mapHeight));
        GameCanvas3.backGraphics.setFont(GameCanvas3.font);
        GameCanvas3.backGraphics.setClip(0, 0, GameCanvas3.screenWidth, GameCanvas3.screenHeight);
        // Both buffers are dropped, so paint draws no base tiles until centerOn or redrawView
        // rebuilds the front layer for the new map.
        this.backImage = (this.frontImage = null);
        if (this.moveState != -4) {
            this.moveState = 0;
        }
        this.pathTimer = -1;
        this.birdActive = false;
        GameCanvas3.world.selected = null;
        this.monsterCode = 0;
        this.loadedCount = 0;
        GameCanvas3.running = false;
    }

    /**
     * Places the entity on a tile in both tile and half-tile coordinates, with its target equal to
     * its position so it stands still, and drops any queued moveScript. The return value is always
     * 1, and no caller shown uses it.
     */
    private static byte setEntityPosition(final MapActor2 mapActor2, final int tileX, final int tileY) {
        mapActor2.tileX = tileX;
        mapActor2.tileY = tileY;
        mapActor2.posX = tileX << 1;
        mapActor2.posY = tileY << 1;
        mapActor2.savedX = mapActor2.posX;
        mapActor2.savedY = mapActor2.posY;
        if (mapActor2.moveScript != null) {
            mapActor2.moveScript = null;
        }
        return 1;
    }

    /**
     * Removes only the first entity with the given id. Removing an id below 1000 decrements
     * loadedCount, which frees room under the capacity limit in opcode 4.
     */
    private void removeEntity(final int n) {
        for (int i = 0; i < this.entities.size(); ++i) {
            final MapActor2 mapActor2 = (MapActor2)this.entities.elementAt(i);
            if (mapActor2.npcId == n) {
                this.entities.removeElementAt(i);
                if (mapActor2.npcId < 1000) {
                    --this.loadedCount;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Clamps the camera to the range 0 to map pixels minus view pixels. For example, a 20-tile map
     * (320 px) with a 176 px view allows viewX from 0 to 144.
     */
    private void clampView(final int n, final int n2) {
        this.viewX = n;
        this.viewY = n2;
        if (this.viewX < 0) {
            this.viewX = 0;
        }
        else if (this.viewX > (this.mapWidth << 4) - this.viewWidth) {
            this.viewX = (this.mapWidth << 4) - this.viewWidth;
        }
        if (this.viewY < 0) {
            this.viewY = 0;
        }
        else if (this.viewY > (this.mapHeight << 4) - this.viewHeight) {
            this.viewY = (this.mapHeight << 4) - this.viewHeight;
        }
    }

    /**
     * Centres the camera on the entity's tile, rebuilds the whole tile layer and records the view
     * as the last composed one.
     */
    private void centerOn(final MapActor2 mapActor2) {
        this.clampView((mapActor2.tileX << 4) - this.viewWidth / 2, (mapActor2.tileY << 4) - this.viewHeight / 2);
        this.redrawView(this.viewX, this.viewY);
        this.lastViewX = this.viewX;
        this.lastViewY = this.viewY;
    }

    /**
     * Searches from the end, so when two entities share an id, the most recently added one is
     * returned.
     */
    private MapActor2 findEntity(final int n) {
        for (int i = this.entities.size() - 1; i >= 0; --i) {
            final MapActor2 mapActor2 = (MapActor2)this.entities.elementAt(i);
            if (mapActor2.npcId == n) {
                return mapActor2;
            }
        }
        return null;
    }

    /**
     * Coordinates are in half-tile units. Odd positions are rejected unless either coordinate is 2
     * or less. It only reacts to fixed entities (id 1000 or more) on that tile, queuing their menu
     * text or requesting it from the server, and always sets running when it finds one.
     */
    public final boolean hasInteraction(final int n, final int n2) {
        if ((n % 2 == 1 || n2 % 2 == 1) && n > 2 && n2 > 2) {
            return false;
        }
        for (int i = 0; i < this.entities.size(); ++i) {
            final MapActor2 mapActor2 = (MapActor2)this.entities.elementAt(i);
            if (mapActor2.tileX == n / 2 && mapActor2.tileY == n2 / 2 && mapActor2.npcId >= 1000) {
                final String buildMenuText = mapActor2.buildMenuText();
                GameCanvas3.running = true;
                if (buildMenuText != null) {
                    GameCanvas3.messages.addElement(buildMenuText);
                }
                else {
                    GameCanvas3.dispatchMessage(new StringBuffer().append("o 1 ").append(mapActor2.npcId).toString());
                    GameCanvas3.progressState = 1;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the trigger value for half-tile position (n, n2) when moving in direction n3.
     * Values 1001 to 3999 match any direction. In 4000 to 19999, direction 5 takes 12000 and up, 2
     * takes 8000-11999, 6 takes 6000-7999 and 1 takes 5000-5999. A record that does not match lets
     * the search continue to later records at the same tile.
     */
    public final int getTriggerAt(final int n, final int n2, final int n3) {
        if ((n % 2 == 1 || n2 % 2 == 1) && n > 2 && n2 > 2) {
            return 0;
        }
        final int n4 = n / 2;
        final int n5 = n2 / 2;
        for (int i = 0; i < this.cellValues.length / 4; ++i) {
            if (this.cellValues[i << 2] == n4 && this.cellValues[(i << 2) + 1] == n5) {
                // The 16-bit value is read as a signed short, so stored values of 32768 and above
                // become negative and never match.
                final short n6 = (short)((this.cellValues[(i << 2) + 2] & 0xFF) + ((this.cellValues[(i << 2) + 3] & 0xFF) << 8));
                if (n6 <= 1000 || n6 >= 4000) {
                    if (n6 < 4000 || n6 >= 20000) {
                        continue;
                    }
                    if (n3 == 5 && n6 >= 12000) {
                        return n6;
                    }
                    if (n3 != 2 || n6 < 8000 || n6 >= 12000) {
                        if (n3 != 6 || n6 < 6000 || n6 >= 8000) {
                            if (n3 != 1 || n6 < 5000 || n6 >= 6000) {
                                continue;
                            }
                            return n6;
                        }
                    }
                    return n6;
                }
                else {
                    return n6;
                }
            }
        }
        return 0;
    }

    // a leading 127 marks a two-byte little-endian value, otherwise the byte itself is the value
    private int readByteValue(final byte[] array, final int n) {
        // Past the end, it returns -1 and moves readOffset to the end, which ends every record
        // loop in pickFrom. For example, [127, 0xE8, 0x03] reads as 1000, and a lone byte 0xFE
        // reads as -2 because single bytes stay signed.
        if (n < 0 || n >= array.length) {
            this.readOffset = array.length;
            return -1;
        }
        if (array[n] == Byte.MAX_VALUE) {
            if (n + 2 >= array.length) {
                this.readOffset = array.length;
                return -1;
            }
            this.readOffset = n + 3;
            return (array[n + 2] & 0xFF) << 8 | (array[n + 1] & 0xFF);
        }
        if (array[n] < Byte.MAX_VALUE) {
            this.readOffset = n + 1;
            return array[n];
        }
        this.readOffset = n + 1;
        return -1;
    }

    /**
     * True only for a cell inside the map whose four tile bytes lie inside tileData. Packet edits
     * use it to skip cells off the map.
     */
    private boolean isInMap(final int x, final int y) {
        return this.tileData != null && x >= 0 && x < this.mapWidth && y >= 0 && y < this.mapHeight
                && (y * this.mapWidth + x << 2) + 3 < this.tileData.length;
    }

    /**
     * The length byte is offset by 128. Its value minus 129 bytes are decoded as UTF-8, and
     * readOffset ends one byte past the payload. On any exception it returns "" and leaves
     * readOffset unchanged.
     */
    private String readString(final byte[] array, final int n) {
        try {
            final byte[] array2 = new byte[(array[n] & 0xFF) - 128 - 1];
            System.arraycopy(array, n + 1, array2, 0, array2.length);
            this.readOffset = n + ((array[n] & 0xFF) - 128) + 1;
            return new String(array2, "UTF-8");
        }
        catch (Exception ex) {
            return "";
        }
    }

    /**
     * Eight 0xRRGGBB colours, chosen by index modulo 8: white, yellow, cyan, green, magenta, grey,
     * red and blue.
     */
    private static int paletteColor(final int n) {
        return new int[] { 16777215, 16776960, 65535, 65280, 16711935, 12632256, 16711680, 255 }[n % 8];
    }

    /**
     * Reports this class's tag to CalraRel, just like the static initialiser.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("ge");
    }

    /**
     * Zeroes both statics so the next constructor sets killCycle back to 134.
     */
    public static void staticSuperCleaningRoutine() {
        MapView.initMarker = 0;
        MapView.killCycle = 0;
    }

    static {
        CalraRel.classLoaded("ge");
    }
}
