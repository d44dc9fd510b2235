/*
 * Turns a packed map blob into tilesets, tile strips, object and trigger tables and a grid of four
 * bytes per cell, then keeps a list of Npc actors in step with binary packets and text commands.
 * pick drains the world command queue and may load a new map. itemAt runs once per input tick: it
 * drives the DiceView overlay, steps each actor half a cell at a time, dispatches keys and moves
 * the camera. paint then draws, in order, the scrolling double-buffered static layer, animated
 * tiles, objects, depth-sorted actors, overlay tiles, labels, birds and the dice overlay. The
 * three methods share state through RpgCanvas (frameCount, stopped, waitState, the world queue),
 * and they index tileData and triggerTable, which loadMap fills.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class MapScene implements Renderable {

    /**
     * Map size in 16-pixel cells, read as signed bytes from header offsets 18 and 19 in loadMap;
     * tileData holds four bytes for every cell of that width times height.
     */
    public byte mapWidth, mapHeight;
    /**
     * Visible area in pixels. loadMap sets it to the map's pixel size clamped to the screen. The
     * combat command sets it to the full screen when no map view exists yet.
     */
    private int viewWidth, viewHeight;
    /**
     * Npc instances of the current map. paint re-sorts this vector by lastPixelY every frame, so
     * an actor's index changes between frames and must not be cached.
     */
    private Vector actors;
    /**
     * npcId of the actor that keys move and the camera follows; set by the walk, follow and fu0
     * commands.
     */
    private short playerId;
    /**
     * frameCount of the last key-driven step, or -1 when no key is held; itemAt uses it to
     * auto-repeat walking. Being volatile, writes to it become visible to other threads.
     */
    private volatile int lastActionTick;
    /**
     * Two view-sized images holding the static map layer for the camera position in lastCameraX/Y.
     * paint shifts the old frame into the back image, redraws only the newly exposed strip, then
     * swaps the two.
     */
    private Image backBuffer, frontBuffer;
    private Graphics backGraphics, frontGraphics;
    /**
     * Movement mode checked by itemAt: key walking and auto-repeat run only in state 0. follow
     * sets -3 and stop sets -4, and loadMap keeps -4 while resetting other values to 0.
     */
    public byte state;
    /**
     * Count set by the monster command and cleared to 0 on every map load.
     */
    public int monsterCount;
    /**
     * Read cursor into the packet being decoded. readVarInt and readString both advance it, so the
     * calls in pick must follow the field order of each packet.
     */
    private int readPos;
    public boolean birdMode;
    /**
     * Layout: [0] is the flight direction 0..3, then three ints for each of two birds: active
     * flag, x, y.
     */
    private int[] birdStates = new int[7];
    private FontGlyph birdSprite;
    /**
     * Top-left of the view in map pixels, kept inside the map by setCamera.
     */
    private int cameraX, cameraY;
    /**
     * Camera position the front buffer was drawn for; paint compares it with cameraX/Y to find how
     * far to scroll.
     */
    private int lastCameraX, lastCameraY;
    /**
     * One autotile set per entry, picked by the low nibble of a cell's first byte; nibble 15 means
     * the cell uses a plain tile instead.
     */
    private FrameImage[] tileSets;
    /**
     * Extra animation frames per plain tile index; 0 means static, n means the tile cycles through
     * n+1 consecutive indices.
     */
    private byte[] tileFrameCounts;
    /**
     * Strips of 16 tiles each, every tile 16 pixels wide: tile n is in strip n/16 at column n%16.
     */
    private Image[] tileImages;
    /**
     * 12-byte object records: [0] index of the Image in objectImages, [4..5] x and [6..7] y in
     * little-endian pixels, [8] width, [9] height, [10] visible flag, [11] id matched by the hide,
     * show and anim commands.
     */
    private byte[] objectTable;
    /**
     * Alternating entries: an Integer blob offset followed by the Image decoded from it, so
     * records sharing an offset share one Image.
     */
    private Vector objectImages;
    /**
     * Four-byte trigger records: column, row, then a 16-bit little-endian value read by triggerAt
     * and itemAt.
     */
    private byte[] triggerTable;
    /**
     * Four bytes per cell in row-major order. Byte 0: low nibble is the tileset (15 means plain)
     * and high nibble the height. Byte 1: neighbour flags, or the plain tile index with 255
     * meaning none. Byte 2: overlay tile index, 255 meaning none. Byte 3: bit 7 moves the overlay
     * above actors.
     */
    public byte[] tileData;
    /**
     * Two-byte [column,row] entries for cells whose image changes over time; paint redraws them on
     * top of the buffered map every frame.
     */
    private Vector animatedTiles;
    /**
     * Four ints from the anim command: object id, snap flag, target x, target y. paint keeps
     * applying them until the array is replaced.
     */
    private int[] animData;
    /**
     * Cached player actor, looked up lazily by playerId. It is reset only when the walk or follow
     * commands reassign it.
     */
    private Npc activeActor;
    /**
     * Number of spawned actors with id below 1000 that count toward RpgCanvas.capacity;
     * removeActor decrements it.
     */
    private int pendingCount;
    /**
     * Static so the value survives scene changes; the constructor seeds it only while it is 0.
     */
    public static int killTimer;
    public static int killCycle;
    /**
     * Overlay created by the fu0 command and dropped by fu1; while it is non-null, itemAt routes
     * every key to it and consumes the key.
     */
    private DiceView fight;
    /**
     * x of the second label line; drawActorLabel recomputes it on every call.
     */
    private int labelX = 0;

    static {
        // Registers this class under the tag "cg" as soon as it is loaded; staticClinitSuperClone
        // makes the same call on demand.
        CalraRel.classLoaded("cg");
    }

    public MapScene() {
        actors = new Vector();
        animatedTiles = new Vector();
        // Both counters are static and shared, so they are seeded only when killTimer is 0. A
        // second scene keeps the existing values, and staticSuperCleaningRoutine zeroes them so
        // the next constructor seeds them again.
        if (killTimer == 0) {
            killCycle = 134;
            killTimer = -200;
        }
    }

    /**
     * Handles one key code per tick and returns it, or -1000 once something consumed it. Order
     * matters: the DiceView overlay takes the key first, then every actor takes a half-cell step
     * and the camera follows the player, then the key is dispatched. After that, releasing the key
     * disarms auto-repeat and holding it past one frame keeps walking.
     */
    public int itemAt(int i) {
        // While the overlay exists, the key is always set to -1000 at the end of this block, so
        // the key dispatch below never runs during the overlay.
        if (fight != null) {
            // Code 49 equals Canvas.KEY_NUM1; it and -7 send the quit command instead of driving
            // the overlay.
            if (i != -7 && i != 49) {
                // spinCount counts down once per call. When it reaches zero, the world queue is
                // emptied and the overlay jumps to frame 24, state 2.
                if (fight.spinCount > 0) {
                    fight.spinCount--;
                    if (fight.spinCount == 0) {
                        RpgCanvas.world.queue.removeAllElements();
                        RpgCanvas.world.busy = false;
                        fight.frame = 24;
                        fight.state = 2;
                    }
                }

                // A positive resultIndex works as a delay of that many ticks before the next step.
                if (fight.resultIndex > 0) {
                    fight.resultIndex--;
                } else {
                    // State 1 means a command has been sent and its reply is awaited, so no
                    // further step is taken.
                    if (fight.state != 1) {
                        if (i == -6 || i == 48) {
                            RpgCanvas.sendCommand("~income");
                            fight.state = 1;
                        }

                        // Acts only after the overlay animation reaches frame 24 and the player
                        // stands exactly on a cell: even half-cell coordinates.
                        if (fight.frame >= 24 && activeActor.lastPixelX % 2 == 0 && activeActor.lastPixelY % 2 == 0) {
                            int mapid = 0;

                            // Linear search for a trigger record on the player's cell; mapid stays
                            // 0 when no record matches, and the first match wins.
                            for (int index = 0; index < triggerTable.length; index += 4) {
                                if (activeActor.cellX == triggerTable[index] && activeActor.cellY == triggerTable[index + 1]) {
                                    mapid = (triggerTable[index + 2] & 0xff) + ((triggerTable[index + 3] & 0xff) << 8);
                                    break;
                                }
                            }

                            // lastFrame is the number of steps still to walk. Each step appends
                            // one direction digit to pendingCommand, and the actor consumes those
                            // digits as it moves.
                            if (fight.lastFrame > 0) {
                                if (activeActor.pendingCommand == null) {
                                    activeActor.pendingCommand = "";
                                }

                                if (activeActor.pendingCommand.length() <= 0) {
                                    // The low four bits of the cell's trigger value mark usable
                                    // exits. The search starts at a random bit 0..3, goes upward,
                                    // then wraps to the bits below the start. Bit d yields digit
                                    // 8-d. Example: value 6 (bits 1 and 2) with start 3: bit 3 is
                                    // clear, so the wrap checks bit 0 (clear) then bit 1 (set),
                                    // giving digit 7.
                                    int num1 = Math.abs(RpgCanvas.random.nextInt() % 4);
                                    int num2 = mapid;
                                    int num3 = 0;

                                    // look for a set bit starting at a random position, wrapping around
                                    int digit;
                                    for (digit = num1; digit < 4; ++digit) {
                                        if ((num2 & (1 << digit)) > 0) {
                                            num3 = 8 - digit;
                                            break;
                                        }
                                    }

                                    if (digit >= 4) {
                                        for (digit = 0; digit < num1; ++digit) {
                                            if ((num2 & (1 << digit)) > 0) {
                                                num3 = 8 - digit;
                                                break;
                                            }
                                        }
                                    }

                                    // With no exit bit set, the player is put back on the
                                    // overlay's start cell and the walk ends.
                                    if (num3 > 0) {
                                        activeActor.pendingCommand = new StringBuffer().append(activeActor.pendingCommand).append(num3).toString();
                                        --fight.lastFrame;
                                    } else {
                                        placeActor(activeActor, fight.offsetX, fight.offsetY);
                                        fight.lastFrame = 0;
                                    }
                                }
                            } else if ((mapid & 240) > 0 && fight.state < 2) {
                                if (fight.state == 0) {
                                    RpgCanvas.sendCommand(new StringBuffer().append("~award ").append(mapid).toString());
                                    fight.state = 1;
                                }
                            } else if (fight.resultIndex == -1) {
                                fight.resultIndex = 6;
                            } else {
                                // Starts a new roll: faceCount 1..6 becomes the step count, the
                                // animation restarts at frame 0 at the top centre of the view, and
                                // speed is -2 or +2 depending on frameCount modulo 4.
                                fight.state = 0;
                                fight.faceCount = 1 + Math.abs(RpgCanvas.random.nextInt() % 6);
                                fight.frame = 0;
                                fight.posX = viewWidth / 2;
                                fight.posY = 20;
                                fight.lastFrame = fight.faceCount;
                                fight.speed = RpgCanvas.frameCount % 4 < 2 ? -2 : 2;
                                fight.resultIndex = -1;
                            }
                        }
                    }
                }
            } else {
                RpgCanvas.sendCommand("~quitfuweng");
                fight.state = 1;
            }

            i = -1000;
        }

        // Only actors with npcId below 1000 are stepped. When update returns 2, the actor moves
        // one half-cell from lastPixelX/Y toward pixelX/Y, checking only one axis per tick in the
        // order left, right, up, down. It stays inside the map and gets the facing frame for that
        // direction.
        for (int index = 0; index < actors.size(); ++index) {
            Npc actor = (Npc) actors.elementAt(index);
            if (actor.npcId < 1000) {
                if (actor.update(this) == 2) {
                    if (actor.pixelX < actor.lastPixelX) {
                        if (actor.lastPixelX > 0) {
                            --actor.lastPixelX;
                            actor.cellX = actor.lastPixelX / 2;
                            // Frames 5, 7, 3 and 1 fall into chooseFrame's ranges for directions
                            // 2, 5, 1 and 6 respectively.
                            actor.animFrame = 5;
                        }
                    } else if (actor.pixelX > actor.lastPixelX) {
                        // The last valid half-cell coordinate is (mapWidth-1)*2; for a 20-cell map
                        // that is 38.
                        if (actor.lastPixelX < (mapWidth - 1) << 1) {
                            ++actor.lastPixelX;
                            actor.cellX = actor.lastPixelX / 2;
                            actor.animFrame = 7;
                        }
                    } else if (actor.pixelY < actor.lastPixelY) {
                        if (actor.lastPixelY > 0) {
                            --actor.lastPixelY;
                            actor.cellY = actor.lastPixelY / 2;
                            actor.animFrame = 3;
                        }
                    } else if (actor.pixelY > actor.lastPixelY && actor.lastPixelY < (mapHeight - 1) << 1) {
                        ++actor.lastPixelY;
                        actor.cellY = actor.lastPixelY / 2;
                        actor.animFrame = 1;
                    }

                    int mapid;
                    // Fires only on whole cells. triggerAt with kind 0 returns only values
                    // 1001..3999, and this test narrows that to 1001..1999 before sending the
                    // command.
                    if (actor.lastPixelX % 2 == 0 && actor.lastPixelY % 2 == 0 && (mapid = triggerAt(actor.lastPixelX, actor.lastPixelY, 0)) > 999 && mapid < 2000) {
                        RpgCanvas.sendCommand(new StringBuffer().append("t l ").append(mapid).toString());
                    }
                }

                if (actor.npcId == playerId) {
                    // Half-cell units times 8 give pixels, so the player is centred in the view;
                    // setCamera then clamps to the map edges.
                    setCamera((actor.lastPixelX << 3) - viewWidth / 2, (actor.lastPixelY << 3) - viewHeight / 2);
                }
            }
        }

        if (i != -1000) {
            // Codes 48..57 equal Canvas.KEY_NUM0..KEY_NUM9, so mapid is the pressed digit. Other
            // codes give values outside 0..9 and fall through to the soft-key and direction tests.
            int index = RpgCanvas.mapKeyCode(i);
            if (!RpgCanvas.stopped) {
                int mapid = i - 48;
                // Digits 0, 1, 3, 7 and 9 are forwarded as a command built from a fixed prefix and
                // the digit. Digit 5 sends its own command and sets RpgCanvas.stopped, which
                // blocks further key dispatch until cleared.
                if (mapid != 0 && mapid != 1 && mapid != 3 && mapid != 7 && mapid != 9) {
                    if (mapid == 5) {
                        RpgCanvas.sendCommand(new StringBuffer().append("~").append(mapid).toString());
                        RpgCanvas.stopped = true;
                        i = -1000;
                    } else if (i == -6) {
                        RpgCanvas.sendCommand("\u001c1");
                        i = -1000;
                    } else if (i == -7) {
                        RpgCanvas.sendCommand("\u001c0");
                        i = -1000;
                    } else if (index == 1 || index == 6 || index == 2 || index == 5) {
                        if (activeActor == null) {
                            activeActor = findActor(playerId);
                            i = -1000;
                        }

                        // Walking needs state 0 and a moving actor. Recording frameCount arms the
                        // auto-repeat below.
                        if (activeActor != null && state == 0 && activeActor.moving) {
                            activeActor.moveTo(index, this, true, RpgCanvas.keyHeld);
                            lastActionTick = RpgCanvas.frameCount;
                            i = -1000;
                        }
                    }
                } else {
                    RpgCanvas.sendCommand(new StringBuffer().append("\u001c").append(String.valueOf(mapid)).toString());
                    i = -1000;
                }
            }
        }

        // Once the key is released, auto-repeat is disarmed and the player actor gets one extra
        // update this tick.
        if (!RpgCanvas.keyHeld) {
            lastActionTick = -1;
            if (activeActor != null) {
                activeActor.update(this);
                i = -1000;
            }
        }

        // Auto-repeat: while a key is held and more than one frame has passed since the last step,
        // the player keeps walking in its current direction, but only from whole cells.
        // RpgCanvas.stopped cancels it.
        if (lastActionTick > 0 && state == 0) {
            if (RpgCanvas.stopped) {
                lastActionTick = -1;
            } else if (RpgCanvas.frameCount > lastActionTick + 1) {
                if (activeActor == null) {
                    activeActor = findActor(playerId);
                }

                if (activeActor != null && activeActor.lastPixelX % 2 == 0 && activeActor.lastPixelY % 2 == 0) {
                    activeActor.moveTo(activeActor.direction, this, true, false);
                }
            }
        }

        return i;
    }

    /**
     * Draws the visible range with one extra cell on each side. Example: cameraX 40 and viewWidth
     * 176 give columns 40/16-1 = 1 through 216/16+1 = 14. The first/last copies narrow this range
     * when only a scrolled strip needs redrawing.
     */
    public void paint(Graphics graphics) {
        int colStart = cameraX / 16 - 1;
        int colEnd = (cameraX + viewWidth) / 16 + 1;
        int rowStart = cameraY / 16 - 1;
        int rowEnd = (cameraY + viewHeight) / 16 + 1;
        int rowFirst = rowStart;
        int rowLast = rowEnd;
        int colFirst = colStart;
        int colLast = colEnd;
        // The static layer is drawn only after focusOn or redrawMap has built frontBuffer; loadMap
        // clears it, so until then only the per-frame layers appear.
        if (frontBuffer != null) {
            // Scrolling copies the previous frame, shifted by the camera delta, into the back
            // image and redraws only the exposed columns or rows. Example: cameraX moving from 40
            // to 48 shifts by -8 and sets colFirst to 216/16 = 13, so only columns 13..14 are
            // redrawn. Anchor 20 is Graphics.TOP|LEFT.
            if (cameraX != lastCameraX || cameraY != lastCameraY) {
                // The back image is created on the first scroll and then reused through the swaps
                // below.
                if (backBuffer == null) {
                    backBuffer = Image.createImage(viewWidth, viewHeight);
                    backGraphics = backBuffer.getGraphics();
                    backGraphics.setFont(RpgCanvas.font);
                }

                backGraphics.setClip(0, 0, viewWidth, viewHeight);
                if (cameraX != lastCameraX) {
                    backGraphics.drawImage(frontBuffer, lastCameraX - cameraX, 0, 20);
                    // A positive delta means the camera moved left, exposing the left edge, so the
                    // range stops at the old left column; otherwise it starts at the old right
                    // column.
                    if (lastCameraX - cameraX > 0) {
                        colLast = lastCameraX / 16;
                    } else {
                        colFirst = (lastCameraX + viewWidth) / 16;
                    }

                    lastCameraX = cameraX;
                }

                if (cameraY != lastCameraY) {
                    backGraphics.drawImage(frontBuffer, 0, lastCameraY - cameraY, 20);
                    if (lastCameraY - cameraY > 0) {
                        rowLast = lastCameraY / 16;
                    } else {
                        rowFirst = (lastCameraY + viewHeight) / 16;
                    }

                    lastCameraY = cameraY;
                }

                for (int row = rowFirst; row <= rowLast; ++row) {
                    if (row >= 0 && row < mapHeight) {
                        int pixelY = (row << 4) - cameraY;

                        for (int col = colFirst; col <= colLast; ++col) {
                            if (col >= 0 && col < mapWidth) {
                                int pixelX = (col << 4) - cameraX;
                                // Skips cells fully outside the view, since the range above
                                // already includes a margin.
                                if (pixelX > -16 && pixelX < viewWidth && pixelY > -16 && pixelY < viewHeight) {
                                    drawTile(backGraphics, col, row, pixelX, pixelY);
                                }
                            }
                        }
                    }
                }

                // After the swap, front holds the new frame and the old front becomes the next
                // back image, so no image is allocated per frame.
                Image tempBuffer = frontBuffer;
                frontBuffer = backBuffer;
                backBuffer = tempBuffer;
                Graphics tempGraphics = frontGraphics;
                frontGraphics = backGraphics;
                backGraphics = tempGraphics;
            }

            graphics.setClip(0, 0, viewWidth, viewHeight);
            graphics.drawImage(frontBuffer, 0, 0, 20);
        }

        // Animated cells change every frame, so they are drawn straight to the screen over the
        // buffered snapshot rather than into it.
        int animatedTilesSize = animatedTiles.size();

        int rowsFirst;
        int rowsLast;
        int tileX;
        for (rowsFirst = 0; rowsFirst < animatedTilesSize; ++rowsFirst) {
            byte[] tile = (byte[]) animatedTiles.elementAt(rowsFirst);
            rowsLast = (tile[1] << 4) - cameraY;
            tileX = (tile[0] << 4) - cameraX;
            if (tileX > -16 && tileX < viewWidth && rowsLast > -16 && rowsLast < viewHeight) {
                drawTile(graphics, tile[0], tile[1], tileX, rowsLast);
            }
        }

        if (objectTable != null) {
            // Each visible object is clipped to its own width and height, and its image is drawn
            // at the object's stored pixel position. The clip is then reset to a fixed 176x208
            // area.
            for (rowsFirst = 0; rowsFirst < objectTable.length / 12; ++rowsFirst) {
                int index = rowsFirst * 12;
                if (objectTable[index + 10] != 0) {
                    rowsLast = (objectTable[index + 4] & 255) + ((objectTable[index + 5] & 255) << 8) - cameraX;
                    tileX = (objectTable[index + 6] & 255) + ((objectTable[index + 7] & 255) << 8) - cameraY;
                    if (rowsLast > -(objectTable[index + 8] & 255) && rowsLast < viewWidth && tileX > -(objectTable[index + 9] & 255) && tileX < viewHeight) {
                        graphics.setClip(rowsLast, tileX, objectTable[index + 8] & 255, objectTable[index + 9] & 255);
                        // objectTable byte 0 holds the Vector index of the Image element, not of
                        // its offset Integer, as set by loadMap.
                        Image objectImage = (Image) objectImages.elementAt(objectTable[index]);
                        graphics.drawImage(objectImage, rowsLast, tileX, 20);
                        graphics.setClip(0, 0, 176, 208);
                    }
                }
            }
        }

        // Selection sort by lastPixelY, ascending, so actors lower on the map are drawn later and
        // overlap those above them. The sorted order stays in actors for the next itemAt.
        Vector actorsList = actors;
        int actorsListSize = actorsList.size();

        int indexMin;
        Npc minActorYObj;
        for (rowsFirst = 0; rowsFirst < actorsListSize - 1; ++rowsFirst) {
            int indexI = rowsFirst;
            indexMin = rowsFirst;
            minActorYObj = (Npc) actorsList.elementAt(indexI);

            for (int indexJ = rowsFirst + 1; indexJ < actorsListSize; ++indexJ) {
                Npc actorYObj = (Npc) actorsList.elementAt(indexJ);
                if (minActorYObj.lastPixelY > actorYObj.lastPixelY) {
                    minActorYObj = actorYObj;
                    indexMin = indexJ;
                }
            }

            if (indexI != indexMin) {
                Npc tempActorYObj = (Npc) actorsList.elementAt(indexI);
                actorsList.setElementAt(minActorYObj, indexI);
                actorsList.setElementAt(tempActorYObj, indexMin);
            }
        }

        for (rowsFirst = 0; rowsFirst < actors.size(); ++rowsFirst) {
            Npc actor = (Npc) actors.elementAt(rowsFirst);
            int pixelX = (actor.lastPixelX << 3) - cameraX;
            int pixelY = (actor.lastPixelY << 3) - cameraY;
            // Only actors whose anchor lies inside the view are drawn; sprites may hang off the
            // left edge by up to their width.
            if (pixelX >= -actor.spriteWidth && pixelX <= viewWidth && pixelY >= 0 && pixelY <= viewHeight) {
                // While RpgCanvas.ready is set, only the player and actors with id 1000 or more
                // are drawn; otherwise every moving actor with a sprite name is drawn.
                if ((!RpgCanvas.ready || actor.npcId >= 1000 || actor.npcId == playerId) && actor.moving && actor.name != null) {
                    int heightOffset;
                    // The high nibble of the cell's first byte is a height; 12..15 wrap to -3..0.
                    // The sprite is drawn at pixelY + 12 - height, so height 13 becomes -2 and the
                    // sprite sits 14 pixels down.
                    if ((heightOffset = tileData[actor.cellX + actor.cellY * mapWidth << 2] >> 4 & 15) > 11) {
                        heightOffset -= 15;
                    }

                    int spriteY = pixelY + (12 - heightOffset);
                    FontGlyph bodySprite;
                    if ((bodySprite = Npc.loadResource(actor.name)) != null) {
                        bodySprite.drawActor(graphics, actor, pixelX, spriteY, RpgCanvas.frameCount);
                    }

                    FontGlyph titleSprite;
                    if (actor.title != null && (titleSprite = Npc.loadResource(actor.title)) != null) {
                        // turnFrame 127 means the title sprite follows the body's animFrame.
                        byte frame = actor.turnFrame == 127 ? actor.animFrame : actor.turnFrame;
                        int titleX = pixelX + actor.walkFrame;
                        if (RpgCanvas.mapType != 0) {
                            // On maps with a non-zero mapType, the title is moved left by half the
                            // name width plus 2 pixels.
                            titleX -= actor.lineWidths[0] / 2 + 2;
                        }

                        titleSprite.draw(graphics, titleX, spriteY - actor.idleTimer, frame, RpgCanvas.frameCount);
                    }
                }
            }
        }

        // Overlay tiles (cell byte 3 bit 7) are drawn after actors so they cover them.
        drawOverlayTiles(graphics, colStart, colEnd, rowStart, rowEnd);
        // Name labels are drawn only for non-zero mapType, after overlays so they stay readable.
        if (RpgCanvas.mapType > 0) {
            for (rowsFirst = 0; rowsFirst < actors.size(); ++rowsFirst) {
                Npc actor = (Npc) actors.elementAt(rowsFirst);
                rowsLast = (actor.lastPixelX << 3) - cameraX;
                tileX = (actor.lastPixelY << 3) - cameraY;
                if (rowsLast >= -actor.spriteWidth && rowsLast <= viewWidth && tileX >= 0 && tileX <= viewHeight && actor.moving && actor.menuLines[0] != null) {
                    drawActorLabel(graphics, actor, rowsLast, tileX);
                }
            }
        }

        if (birdMode) {
            drawBirds(graphics);
        }

        // Moves the object whose id matches animData[0] toward (animData[2], animData[3]). A
        // non-zero snap flag jumps there at once; otherwise each axis moves 8 pixels per frame
        // while it is at least 8 away. Example: x 100 toward 120 goes 108, 116, then stays at 116
        // because the gap of 4 is under 8.
        if (animData != null) {
            int[] animDataMin = animData;
            indexMin = 0;
            int objectIndex = -1;

            for (int i = 0; i < objectTable.length / 12; ++i) {
                if ((objectTable[i * 12 + 11] & 0xff) == animDataMin[indexMin]) {
                    objectIndex = i;
                    break;
                }
            }

            if (objectIndex != -1) {
                int base = objectIndex * 12;
                int targetX = (objectTable[base + 4] & 0xff) + ((objectTable[base + 5] & 0xff) << 8);
                int targetY = (objectTable[base + 6] & 0xff) + ((objectTable[base + 7] & 0xff) << 8);
                if (animDataMin[indexMin + 1] != 0) {
                    targetX = animDataMin[indexMin + 2];
                    targetY = animDataMin[indexMin + 3];
                } else {
                    if (Math.abs(targetX - animDataMin[indexMin + 2]) >= 8) {
                        targetX += targetX > animDataMin[indexMin + 2] ? -8 : 8;
                    }

                    if (Math.abs(targetY - animDataMin[indexMin + 3]) >= 8) {
                        targetY += targetY > animDataMin[indexMin + 3] ? -8 : 8;
                    }
                }

                // The new position is written back little-endian into the record, so the next
                // object pass draws it there.
                objectTable[base + 4] = (byte) targetX;
                objectTable[base + 5] = (byte) (targetX >> 8);
                objectTable[base + 6] = (byte) targetY;
                objectTable[base + 7] = (byte) (targetY >> 8);
                if (Math.abs(targetX - animDataMin[indexMin + 2]) <= 8 && Math.abs(targetY - animDataMin[indexMin + 3]) <= 8) {
                }
            }
        }

        // The overlay is drawn last. Its background panel is 62x22 near the top centre, and the
        // command bar appears only while the world queue is empty.
        if (fight != null) {
            fight.drawFrame(graphics);
            DiceView fightRef = fight;
            int overlayY = 2;
            int overlayX = viewWidth / 2 - 30;
            if (fightRef.background != null) {
                graphics.setClip(overlayX, overlayY, 62, 22);
                graphics.drawImage(fightRef.background, overlayX, overlayY, 20);
            }

            if (RpgCanvas.world.queue.size() == 0) {
                RpgCanvas.drawCommandBar(graphics, fight.menuLabels[0], fight.menuLabels[1], false);
            }
        }

    }

    /**
     * Drains the queue front to back. An entry's result of 1 removes it and continues; 0 leaves it
     * and moves on; a negative result removes it and returns at once, so later entries wait for
     * the next call. Returns 0 when the end of the queue is reached.
     */
    public byte pick(Vector commands) {
        // enabled is set while a requested map is awaited. Until both name and data have arrived,
        // the call returns -1 without touching the queue; once they have, the map is loaded and
        // the flag is cleared.
        if (RpgCanvas.enabled) {
            if (RpgCanvas.mapName == null || RpgCanvas.mapData == null) {
                return -1;
            }

            loadMap(RpgCanvas.mapData);
            RpgCanvas.sendMapList();
            RpgCanvas.enabled = false;
        }

        int index = 0;
        while (index < commands.size()) {
            Object obj = commands.elementAt(index);
            byte result;
            if (obj.getClass().isArray()) {
                result = 1;
                byte[] byteBuffer = (byte[]) obj;
                // Packet header: a two-byte big-endian body length that, plus 2, must fit in the
                // array, then the type in byte 2; fields start at byte 3. Example: header bytes 0
                // and 5 need at least 7 bytes.
                if (byteBuffer.length >= 3 && byteBuffer.length >= (byteBuffer[0] << 8) + (byteBuffer[1] & 255) + 2) {
                    readPos = 3;
                    if (byteBuffer[2] == 1) {
                        if (byteBuffer[readPos] != 0 && byteBuffer.length >= 7) {
                            // Byte 3 is the name length plus 128 and the name follows at byte 4.
                            // The final two characters are replaced with a fixed suffix before the
                            // lookup.
                            String mapName = new String(byteBuffer, 4, (byteBuffer[3] & 255) - 128).trim();
                            if (!"".equals(mapName)) {
                                mapName = mapName.substring(0, mapName.length() - 2) + "sj";
                                byte[] mapData = null;
                                // A received map is reused only when its name matches; when a
                                // different map is pending, mapData stays null and the new map is
                                // requested.
                                if (RpgCanvas.mapName != null && RpgCanvas.mapData != null) {
                                    if (mapName.equals(RpgCanvas.mapName)) {
                                        mapData = RpgCanvas.mapData;
                                        RpgCanvas.sendMapList();
                                    }
                                } else {
                                    mapData = RpgCanvas.getCachedMap(mapName);
                                }

                                // The map is not available yet: the request is sent, enabled is
                                // set so the top of pick loads the map on arrival, and -1 stops
                                // processing so the remaining packets apply to the new map.
                                if (mapData == null) {
                                    RpgCanvas.sendCommand(new StringBuffer().append("#map 60 ").append(mapName).toString());
                                    RpgCanvas.enabled = true;
                                    RpgCanvas.waitState += 2;
                                    result = -1;
                                } else {
                                    // Cached sprite resources are dropped before a new map loads.
                                    Npc.resourceCache.clear();
                                    loadMap(mapData);
                                }
                            }
                        }
                    } else if (byteBuffer[2] == 4) {
                        // Type 4 spawns actors from records of label, sprite number, facing frame,
                        // id, column and row. A record with id below 1000 that ends exactly at the
                        // packet end spawns only while pendingCount is below RpgCanvas.capacity.
                        while (readPos < byteBuffer.length - 6) {
                            String label = readString(byteBuffer, readPos);
                            int count = readVarInt(byteBuffer, readPos);
                            byte direction = (byte) readVarInt(byteBuffer, readPos);
                            short id = (short) readVarInt(byteBuffer, readPos);
                            int cellX = readVarInt(byteBuffer, readPos);
                            int cellY = readVarInt(byteBuffer, readPos);
                            if (id >= 1000 || readPos < byteBuffer.length) {
                                spawnActor(label, count, direction, id, cellX, cellY);
                            } else if (pendingCount < RpgCanvas.capacity) {
                                spawnActor(label, count, direction, id, cellX, cellY);
                                ++pendingCount;
                            }
                        }
                    } else if (byteBuffer[2] == 5) {
                        // Type 5 skips one leading value, then reads (actor id, step digit) pairs
                        // and appends each digit to that actor's pendingCommand queue.
                        readVarInt(byteBuffer, readPos);

                        while (readPos < byteBuffer.length) {
                            short actorId = (short) readVarInt(byteBuffer, readPos);
                            byte command = (byte) readVarInt(byteBuffer, readPos);
                            Npc npc;
                            if ((npc = findActor(actorId)) != null) {
                                if (npc.pendingCommand == null) {
                                    npc.pendingCommand = "";
                                }

                                npc.pendingCommand = new StringBuffer().append(npc.pendingCommand).append(command).toString();
                            }
                        }
                    } else if (byteBuffer[2] == 6) {
                        // Type 6 lists ids to remove, one varint each.
                        while (readPos < byteBuffer.length) {
                            removeActor(readVarInt(byteBuffer, readPos));
                        }
                    } else if (byteBuffer[2] == 7) {
                        // Type 7 teleports an actor: id, column, row, two ignored values, then the
                        // facing frame that chooseFrame turns into a direction.
                        int actorId = readVarInt(byteBuffer, readPos);
                        byte cellX = (byte) readVarInt(byteBuffer, readPos);
                        byte cellY = (byte) readVarInt(byteBuffer, readPos);
                        readVarInt(byteBuffer, readPos);
                        readVarInt(byteBuffer, readPos);
                        byte frame = (byte) readVarInt(byteBuffer, readPos);
                        Npc npc;
                        if ((npc = findActor(actorId)) != null) {
                            placeActor(npc, cellX, cellY);
                            npc.animFrame = frame;
                            chooseFrame(npc);
                        }
                    } else if (byteBuffer[2] == 13) {
                        Npc npc;
                        // Type 13 replaces the actor's first label line.
                        if ((npc = findActor(readVarInt(byteBuffer, readPos))) != null) {
                            npc.menuLines[0] = readString(byteBuffer, readPos);
                        }
                    } else if (byteBuffer[2] == 15) {
                        // Type 15 moves one actor onto another's cell. Two ignored values follow,
                        // then the facing frame.
                        Npc mover = findActor(readVarInt(byteBuffer, readPos));
                        Npc target = findActor(readVarInt(byteBuffer, readPos));
                        readVarInt(byteBuffer, readPos);
                        readVarInt(byteBuffer, readPos);
                        byte frame = (byte) readVarInt(byteBuffer, readPos);
                        if (mover != null && target != null) {
                            placeActor(mover, target.cellX, target.cellY);
                            mover.animFrame = frame;
                            chooseFrame(mover);
                        }
                    } else if (byteBuffer[2] == 19) {
                        // Type 19 swaps the sprite, whose name is the decimal id, and zeroes the
                        // stored sprite size.
                        Npc actor = findActor(readVarInt(byteBuffer, readPos));
                        int spriteId = readVarInt(byteBuffer, readPos);
                        if (actor != null) {
                            actor.name = new StringBuffer().append("").append(spriteId).toString();
                            actor.spriteWidth = 0;
                            actor.spriteHeight = 0;
                        }
                    } else if (byteBuffer[2] == 20) {
                        // Type 20 sets label colours by palette index, reading pairs while at
                        // least two bytes remain.
                        while (readPos < byteBuffer.length - 1) {
                            short actorId = (short) readVarInt(byteBuffer, readPos);
                            byte colorIndex = (byte) readVarInt(byteBuffer, readPos);
                            Npc npc;
                            if ((npc = findActor(actorId)) != null) {
                                npc.lineColors[0] = paletteColor(colorIndex);
                            }
                        }
                    } else if (byteBuffer[2] == 23) {
                        // Type 23 rewrites cell bytes 0 and 1 (tileset/height and flags/plain
                        // index). inMap drops cells outside the grid.
                        while (readPos < byteBuffer.length) {
                            byte col = (byte) readVarInt(byteBuffer, readPos);
                            byte row = (byte) readVarInt(byteBuffer, readPos);
                            byte first = (byte) readVarInt(byteBuffer, readPos);
                            byte second = (byte) readVarInt(byteBuffer, readPos);
                            if (inMap(col, row)) {
                                tileData[(row * mapWidth + col) * 4] = first;
                                tileData[(row * mapWidth + col) * 4 + 1] = second;
                            }
                        }
                    } else if (byteBuffer[2] == 25) {
                        // Type 25 rewrites cell bytes 2 and 3 (overlay index and flags).
                        while (readPos < byteBuffer.length) {
                            byte col = (byte) readVarInt(byteBuffer, readPos);
                            byte row = (byte) readVarInt(byteBuffer, readPos);
                            byte first = (byte) readVarInt(byteBuffer, readPos);
                            byte second = (byte) readVarInt(byteBuffer, readPos);
                            if (inMap(col, row)) {
                                tileData[(row * mapWidth + col) * 4 + 2] = first;
                                tileData[(row * mapWidth + col) * 4 + 3] = second;
                            }
                        }
                    } else if (byteBuffer[2] == 27) {
                        // Type 27 rewrites only cell byte 3, whose bit 7 decides whether the
                        // overlay is drawn above actors.
                        while (readPos < byteBuffer.length) {
                            byte col = (byte) readVarInt(byteBuffer, readPos);
                            byte row = (byte) readVarInt(byteBuffer, readPos);
                            byte flags = (byte) readVarInt(byteBuffer, readPos);
                            if (inMap(col, row)) {
                                tileData[(row * mapWidth + col) * 4 + 3] = flags;
                            }
                        }
                    } else if (byteBuffer[2] == 29) {
                        // Type 29 updates the trigger value of an existing cell record in place,
                        // or grows triggerTable by one four-byte record copied into a new array.
                        while (readPos < byteBuffer.length) {
                            byte col = (byte) readVarInt(byteBuffer, readPos);
                            byte row = (byte) readVarInt(byteBuffer, readPos);
                            short trigger = (short) readVarInt(byteBuffer, readPos);
                            boolean found = false;

                            for (int x = 0; x < triggerTable.length / 4; ++x) {
                                if (triggerTable[x << 2] == col && triggerTable[(x << 2) + 1] == row) {
                                    triggerTable[(x << 2) + 2] = (byte) trigger;
                                    triggerTable[(x << 2) + 3] = (byte) (trigger >> 8);
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                byte[] triggerTableAux = new byte[triggerTable.length + 4];
                                System.arraycopy(triggerTable, 0, triggerTableAux, 0, triggerTable.length);
                                triggerTableAux[triggerTable.length] = col;
                                triggerTableAux[triggerTable.length + 1] = row;
                                triggerTableAux[triggerTable.length + 2] = (byte) trigger;
                                triggerTableAux[triggerTable.length + 3] = (byte) (trigger >> 8);
                                triggerTable = triggerTableAux;
                            }
                        }
                    } else if (byteBuffer[2] == 31) {
                        Npc actor;
                        // Type 31 sets a title sprite and its frame and offsets when more bytes
                        // follow the id; a bare id clears the title.
                        if ((actor = findActor(readVarInt(byteBuffer, readPos))) != null) {
                            if (readPos < byteBuffer.length) {
                                actor.title = new StringBuffer().append("").append(readVarInt(byteBuffer, readPos)).toString();
                                actor.turnFrame = (byte) readVarInt(byteBuffer, readPos);
                                actor.walkFrame = (byte) readVarInt(byteBuffer, readPos);
                                actor.idleTimer = (byte) readVarInt(byteBuffer, readPos);
                            } else {
                                actor.title = null;
                            }
                        }
                    } else if (byteBuffer[2] == 41) {
                        // Type 41 passes the decoded text to the actor's setText.
                        short actorId = (short) readVarInt(byteBuffer, readPos);
                        String text = readString(byteBuffer, readPos);
                        Npc npc;
                        if ((npc = findActor(actorId)) != null) {
                            npc.setText(text);
                        }
                    }
                }
            } else {
                // Plain strings go to runCommand, which returns 0 for text this scene does not
                // handle so it stays queued.
                result = runCommand((String) obj);
            }

            if (result != 0) {
                if (commands.size() > index) {
                    commands.removeElementAt(index);
                }

                if (result < 0) {
                    return result;
                }
            } else {
                ++index;
            }
        }

        return 0;
    }

    /**
     * Handles one text command. Returns 1 when it is consumed, 0 when the text is not of the form
     * this method handles so pick leaves it queued, and -2 after the combat command replaces the
     * current scene.
     */
    private byte runCommand(String command) {
        if (command.startsWith("<cid")) {
            // The payload starts after "<cid" and one separator character. sequenceNumber is the
            // sum of its character codes; for "ab" that is 97+98 = 195.
            RpgCanvas.pendingText = command.substring(5);
            RpgCanvas.sequenceNumber = 0;

            for (int ch = 0; ch < RpgCanvas.pendingText.length(); ++ch) {
                RpgCanvas.sequenceNumber += RpgCanvas.pendingText.charAt(ch);
            }

            return 1;
        } else if (command.equals("<r>bird")) {
            // Resets both birds to inactive so drawBirds waits for a new random flight.
            birdMode = true;
            birdStates = new int[7];
            return 1;
        } else if (command.equals("<r>stop")) {
            // state -4 blocks key walking and survives the next loadMap.
            state = -4;
            return 1;
        } else if (command.equals("<r>noenter")) {
            RpgCanvas.stopped = false;
            RpgCanvas.waitState = -1;
            return 1;
        } else if (command.startsWith("<r>auto")) {
            // Reads the character after "<r>auto" and one separator; only '1' turns
            // RpgCanvas.active on.
            if (command.charAt(8) == '1') {
                RpgCanvas.active = true;
            } else {
                RpgCanvas.active = false;
            }

            return 1;
        } else if (command.equals("<r>cnt")) {
            RpgCanvas.stopped = false;
            RpgCanvas.waitState = -1;
            return 1;
        } else {
            String token;
            Npc npc;
            int startDelimeter;
            int objectIndex;
            if (command.startsWith("<r>npc")) {
                // Format is "<r>npc", one separator, the id, ':' and the text; an unknown id is
                // ignored but the command is still consumed.
                startDelimeter = command.indexOf(":");
                objectIndex = Integer.parseInt(command.substring(7, startDelimeter));
                if ((npc = findActor(objectIndex)) != null) {
                    npc.menuSource = command.substring(startDelimeter + 1);
                }

                return 1;
            } else if (command.startsWith("<r>info")) {
                startDelimeter = command.indexOf(":");
                objectIndex = Integer.parseInt(command.substring(8, startDelimeter));
                if ((npc = findActor(objectIndex)) != null) {
                    npc.cachedMenuText = command.substring(startDelimeter + 1);
                }

                return 1;
            } else {
                int actorId;
                if (command.startsWith("<r>turn")) {
                    // Comma-separated actor ids start at index 8; each known actor gets autoTurn.
                    RpgCanvas.instance.setParseSource(command, 8, ",");

                    while ((token = RpgCanvas.instance.nextToken()) != null) {
                        actorId = Integer.parseInt(token);
                        if ((npc = findActor(actorId)) != null) {
                            npc.autoTurn = true;
                        }
                    }

                    return 1;
                } else if (command.startsWith("<r>walk")) {
                    // Makes the given actor the player and centres a freshly drawn map buffer on
                    // it; state 0 re-enables key walking.
                    actorId = Integer.parseInt(command.substring(8));
                    playerId = (short) actorId;
                    activeActor = findActor(playerId);
                    if (activeActor != null) {
                        focusOn(activeActor);
                    }

                    state = 0;
                    return 1;
                } else if (command.startsWith("<r>follow")) {
                    // Same as walk but sets state -3, which itemAt does not accept for key
                    // walking, so the camera tracks an actor that keys do not move.
                    actorId = Integer.parseInt(command.substring(10));
                    playerId = (short) actorId;
                    activeActor = findActor(playerId);
                    if (activeActor != null) {
                        focusOn(activeActor);
                    }

                    state = -3;
                    return 1;
                } else {
                    int mapId;
                    if (command.startsWith("<r>monster")) {
                        mapId = Integer.parseInt(command.substring(11));
                        monsterCount = mapId;
                        return 1;
                    } else if (command.startsWith("<r>killcycle ")) {
                        mapId = Integer.parseInt(command.substring(13));
                        // The value is scaled by 1000/150 in integer maths, so 300 becomes 2000.
                        killCycle = mapId * 1000 / 150;
                        return 1;
                    } else if (command.startsWith("<r>combat")) {
                        PetBattleScreen screen = new PetBattleScreen();
                        RpgCanvas.world.pendingScreen = null;
                        short petId = (short) Integer.parseInt(command.substring(10));
                        screen.targetPetId = petId;
                        Graphics bgGraphics;
                        // With a map view, the camera is centred on the map middle and the front
                        // buffer redrawn with overlays. That same image becomes the screen
                        // background, so the panels drawn below also end up in the front buffer.
                        // Without a view, a blank screen-sized image is used.
                        if (viewWidth > 0 && viewHeight > 0) {
                            // The shift applies after the halving, so a 21-cell-wide map centres
                            // on pixel 160.
                            setCamera((mapWidth / 2 << 4) - viewWidth / 2, (mapHeight / 2 << 4) - viewHeight / 2);
                            redrawMap(cameraX, cameraY);
                            screen.background = frontBuffer;
                            bgGraphics = screen.background.getGraphics();
                            drawOverlayTiles(bgGraphics, cameraX / 16 - 1, (cameraX + viewWidth) / 16 + 1, cameraY / 16 - 1, (cameraY + viewHeight) / 16 + 1);
                        } else {
                            viewWidth = RpgCanvas.screenWidth;
                            viewHeight = RpgCanvas.screenHeight;
                            screen.background = Image.createImage(viewWidth, viewHeight);
                            bgGraphics = screen.background.getGraphics();
                        }

                        RpgCanvas.drawTiledPanel(bgGraphics, 0, 0, viewWidth, viewHeight);
                        RpgCanvas.drawBackPanel(bgGraphics, RpgCanvas.screenWidth / 2 - 66, RpgCanvas.screenHeight / 2 - 30);
                        // The new screen replaces this scene and the world queue is emptied; -2
                        // makes pick return at once.
                        RpgCanvas.scene = screen;
                        RpgCanvas.world.queue.removeAllElements();
                        return -2;
                    } else if (command.startsWith("<r>hide")) {
                        // Sets the visible flag of the listed objects to 0; show below sets it to
                        // 1.
                        setVisibility(command, (byte) 0);
                        return 1;
                    } else if (command.startsWith("<r>show")) {
                        setVisibility(command, (byte) 1);
                        return 1;
                    } else {
                        if (command.startsWith("<r>anim")) {
                            final String animCommand = command;
                            animData = new int[4];
                            // Four comma-separated ints from index 8 fill animData; if fewer
                            // tokens arrive, parseInt receives null and throws
                            // NumberFormatException.
                            RpgCanvas.instance.setParseSource(animCommand, 8, ",");

                            for (int i = 0; i < animData.length; ++i) {
                                animData[i] = Integer.parseInt(RpgCanvas.instance.nextToken());
                            }

                            return 1;
                        } else if (command.startsWith("<r>fu")) {
                            // The character at index 5 chooses the action. '0' starts the overlay,
                            // reading player id, start column and start row from index 7 and
                            // placing the player there in half-cell units.
                            char subCommand = command.charAt(5);
                            if (subCommand == '0') {
                                RpgCanvas.world.inBattle = true;
                                fight = new DiceView();
                                fight.frame = -1;
                                fight.resultIndex = -1;
                                RpgCanvas.instance.setParseSource(command, 7, ",");
                                int count = 0;

                                while ((token = RpgCanvas.instance.nextToken()) != null) {
                                    if (count == 0) {
                                        playerId = (short) Integer.parseInt(token);
                                    } else if (count == 1) {
                                        fight.offsetX = Integer.parseInt(token);
                                    } else {
                                        fight.offsetY = Integer.parseInt(token);
                                        break;
                                    }

                                    ++count;
                                }

                                if (activeActor == null) {
                                    activeActor = findActor(playerId);
                                }

                                if (activeActor != null) {
                                    activeActor.cellX = fight.offsetX;
                                    activeActor.cellY = fight.offsetY;
                                    activeActor.lastPixelX = 2 * activeActor.cellX;
                                    activeActor.lastPixelY = 2 * activeActor.cellY;
                                    activeActor.pixelX = activeActor.lastPixelX;
                                    activeActor.pixelY = activeActor.lastPixelY;
                                    focusOn(activeActor);
                                }

                                return 1;
                            } else {
                                // '1' ends the overlay. '2' and '3' clear the world queue and
                                // queue the text from index 7 as a message, and '2' also starts a
                                // 20-tick spin. '4' sets state 0 so a new award can be sent. Other
                                // characters are consumed without effect.
                                if (subCommand == '1') {
                                    RpgCanvas.world.inBattle = false;
                                    fight = null;
                                } else if (subCommand != '2' && subCommand != '3') {
                                    if (subCommand == '4') {
                                        fight.state = 0;
                                    }
                                } else {
                                    RpgCanvas.world.queue.removeAllElements();
                                    RpgCanvas.world.busy = false;
                                    RpgCanvas.messages.addElement(command.substring(7));
                                    if (subCommand == '2') {
                                        fight.spinCount = 20;
                                    }
                                }

                                return 1;
                            }
                        } else if (command.startsWith("<r>")) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a moving actor at a whole cell. Ids 0..4096 get a white label. Other values use bits
     * 12..15 as a palette index and keep only the low 12 bits as the id. Example: 0x3005 gives
     * palette 3 (green) and id 5. Only ids below 999 get a direction from the facing frame.
     */
    private void spawnActor(String label, int count, int animFrame, int npcId, int cellX, int cellY) {
        Npc actor = new Npc();
        actor.moving = true;
        actor.menuLines[0] = label;
        actor.lineWidths[0] = RpgCanvas.font.stringWidth(actor.menuLines[0]);
        if (count > 0) {
            actor.name = new StringBuffer().append("").append(count).toString();
        }

        actor.animFrame = (byte) animFrame;
        actor.npcId = (short) npcId;
        actor.cellX = cellX;
        actor.cellY = cellY;
        actor.lastPixelX = actor.cellX << 1;
        actor.lastPixelY = actor.cellY << 1;
        actor.pixelX = actor.lastPixelX;
        actor.pixelY = actor.lastPixelY;
        if (actor.npcId >= 0 && actor.npcId <= 4096) {
            actor.lineColors[0] = 16777215;
        } else {
            actor.lineColors[0] = paletteColor(actor.npcId >> 12 & 0xF);
            actor.npcId &= 4095;
        }

        if (actor.npcId < 999) {
            chooseFrame(actor);
        }

        actors.addElement(actor);
    }

    /**
     * Frames 0-1 give direction 6, 2-3 give 1, 4-5 give 2, and all others give 5. The direction is
     * also returned, though callers here ignore it.
     */
    private static int chooseFrame(Npc actor) {
        if (actor.animFrame < 2) {
            actor.direction = 6;
        } else if (actor.animFrame < 4) {
            actor.direction = 1;
        } else if (actor.animFrame < 6) {
            actor.direction = 2;
        } else {
            actor.direction = 5;
        }

        return actor.direction;
    }

    /**
     * Ids are a comma list from index 8, after "<r>hide" or "<r>show" plus one separator. Each id
     * sets the flag on the first record with that id; ids without a record are ignored.
     */
    private void setVisibility(String command, byte visibleState) {
        RpgCanvas.instance.setParseSource(command, 8, ",");

        String token;
        while ((token = RpgCanvas.instance.nextToken()) != null) {
            int objectIndex = Integer.parseInt(token);

            for (int i = 0; i < objectTable.length / 12; ++i) {
                if ((objectTable[i * 12 + 11] & 255) == objectIndex) {
                    objectTable[i * 12 + 10] = visibleState;
                    break;
                }
            }
        }

    }

    /**
     * Allocates a new front image and draws every cell whose top-left lies within 16 pixels of the
     * view. Callers must sync lastCameraX/Y afterwards, as focusOn does, or paint will scroll this
     * fresh frame again.
     */
    private void redrawMap(int viewX, int viewY) {
        frontBuffer = Image.createImage(viewWidth, viewHeight);
        frontGraphics = frontBuffer.getGraphics();
        frontGraphics.setFont(RpgCanvas.font);
        int colStart = viewX / 16 - 1;
        int colEnd = (viewX + viewWidth) / 16 + 1;
        int rowStart = viewY / 16 - 1;
        int rowEnd = (viewY + viewHeight) / 16 + 1;

        for (int row = rowStart; row < rowEnd; ++row) {
            if (row >= 0 && row < mapHeight) {
                int pixelY = (row << 4) - viewY;

                for (int col = colStart; col < colEnd; ++col) {
                    if (col >= 0 && col < mapWidth) {
                        int pixelX = (col << 4) - viewX;
                        if (pixelX >= -16 && pixelX <= viewWidth && pixelY >= -16 && pixelY <= viewHeight) {
                            drawTile(frontGraphics, col, row, pixelX, pixelY);
                        }
                    }
                }
            }
        }

        RpgCanvas.waitState = -1;
    }

    private void drawTile(Graphics graphics, int tileX, int tileY, int pixelX, int pixelY) {
        // Cells are row-major, four bytes each.
        int tileOffset = (tileX + tileY * mapWidth) * 4;
        int tileIndex;
        // Tileset 0..14 draws an autotile; 15 draws a plain tile from byte 1.
        if ((tileIndex = tileData[tileOffset] & 0xf) < 15) {
            FrameImage frameImage = tileSets[tileIndex];
            byte flags = tileData[tileOffset + 1];
            int frameTime = RpgCanvas.frameCount;
            boolean hasNeighborTop = (flags & 1) > 0;
            boolean hasNeighborBottom = (flags & 2) > 0;
            boolean hasNeighborLeft = (flags & 4) > 0;
            boolean hasNeighborRight = (flags & 8) > 0;
            boolean hasCornerTL = (flags & 16) > 0;
            boolean hasCornerTR = (flags & 32) > 0;
            boolean hasCornerBL = (flags & 64) > 0;
            boolean hasCornerBR = (flags & 128) > 0;
            // Tilesets flagged mirrored advance one animation step per frame; the others advance
            // every two frames.
            int substep = frameImage.mirrored ? frameTime : frameTime / 2;
            // each 16x16 tile is drawn as four 8x8 quarters picked by the neighbour flags
            byte[] cornerIndices = new byte[4];
            // Each quarter picks from a group of five pieces: a base 0..3, plus 4, 8 or 12 by two
            // neighbour flags, or a corner piece 16..19 when neither flag is set. Example: flags 5
            // (top and left) give pieces 8, 13, 2 and 7.
            if (hasNeighborBottom && hasNeighborTop) {
                cornerIndices[0] = 12;
            } else if (hasNeighborBottom && !hasNeighborTop) {
                cornerIndices[0] = 4;
            } else if (!hasNeighborBottom && hasNeighborTop) {
                cornerIndices[0] = 8;
            } else if (!hasNeighborBottom && !hasNeighborTop) {
                if (hasCornerTL) {
                    cornerIndices[0] = 16;
                } else {
                    cornerIndices[0] = 0;
                }
            }

            if (hasNeighborLeft && hasNeighborTop) {
                cornerIndices[1] = 13;
            } else if (hasNeighborLeft && !hasNeighborTop) {
                cornerIndices[1] = 5;
            } else if (!hasNeighborLeft && hasNeighborTop) {
                cornerIndices[1] = 9;
            } else if (!hasNeighborLeft && !hasNeighborTop) {
                if (hasCornerTR) {
                    cornerIndices[1] = 17;
                } else {
                    cornerIndices[1] = 1;
                }
            }

            if (hasNeighborBottom && hasNeighborRight) {
                cornerIndices[2] = 14;
            } else if (hasNeighborBottom && !hasNeighborRight) {
                cornerIndices[2] = 6;
            } else if (!hasNeighborBottom && hasNeighborRight) {
                cornerIndices[2] = 10;
            } else if (!hasNeighborBottom && !hasNeighborRight) {
                if (hasCornerBL) {
                    cornerIndices[2] = 18;
                } else {
                    cornerIndices[2] = 2;
                }
            }

            if (hasNeighborLeft && hasNeighborRight) {
                cornerIndices[3] = 15;
            } else if (hasNeighborLeft && !hasNeighborRight) {
                cornerIndices[3] = 7;
            } else if (!hasNeighborLeft && hasNeighborRight) {
                cornerIndices[3] = 11;
            } else if (!hasNeighborLeft && !hasNeighborRight) {
                if (hasCornerBR) {
                    cornerIndices[3] = 19;
                } else {
                    cornerIndices[3] = 3;
                }
            }

            // header holds 20 bytes per animation frame, one per piece, each giving the piece's
            // column in 8-pixel units inside the image; a frameCount of 0 always uses frame 0.
            int accum = frameImage.frameCount > 0 ? substep % frameImage.frameCount : 0;
            // Each 8x8 quarter is clipped and the whole image is shifted so the chosen column
            // lands inside the clip.
            graphics.setClip(pixelX, pixelY, 8, 8);
            graphics.drawImage(frameImage.image, pixelX - 8 * frameImage.header[accum * 20 + cornerIndices[0]], pixelY, 20);
            graphics.setClip(pixelX + 8, pixelY, 8, 8);
            graphics.drawImage(frameImage.image, pixelX + 8 - 8 * frameImage.header[accum * 20 + cornerIndices[1]], pixelY, 20);
            graphics.setClip(pixelX, pixelY + 8, 8, 8);
            graphics.drawImage(frameImage.image, pixelX - 8 * frameImage.header[accum * 20 + cornerIndices[2]], pixelY + 8, 20);
            graphics.setClip(pixelX + 8, pixelY + 8, 8, 8);
            graphics.drawImage(frameImage.image, pixelX + 8 - 8 * frameImage.header[accum * 20 + cornerIndices[3]], pixelY + 8, 20);
        } else {
            graphics.setClip(pixelX, pixelY, 16, 16);
            // Plain tiles use byte 1 as an index into the 16-tile strips; 255 leaves the cell
            // undrawn.
            tileIndex = tileData[tileOffset + 1] & 0xff;
            if (tileIndex < 255) {
                graphics.drawImage(tileImages[tileIndex / 16], pixelX - 16 * (tileIndex % 16), pixelY, 20);
            }
        }

        // Overlays without bit 7 are drawn with the ground; those with bit 7 wait for
        // drawOverlayTiles after actors.
        if ((tileData[tileOffset + 3] & 0x80) == 0) {
            drawTileAnim(graphics, tileX, tileY, pixelX, pixelY, RpgCanvas.frameCount);
        }

    }

    private void drawOverlayTiles(Graphics graphics, int colStart, int colEnd, int rowStart, int rowEnd) {
        int rowMin = rowStart;
        // The end row and column are made inclusive, so this covers one more cell on the far side
        // than the ground loops in redrawMap.
        int rowMax = rowEnd + 1;
        int colMin = colStart;
        int colMax = colEnd + 1;

        for (int row = rowMin; row < rowMax; ++row) {
            if (row >= 0 && row < mapHeight) {
                int pixelY = (row << 4) - cameraY;

                for (int col = colMin; col < colMax; ++col) {
                    if (col >= 0 && col < mapWidth) {
                        int pixelX = (col << 4) - cameraX;
                        // Only cells with byte 3 bit 7 set are drawn, which keeps this pass from
                        // repeating what drawTile already drew.
                        if (pixelX > -16 && pixelX < viewWidth && pixelY > -16 && pixelY < viewHeight && (tileData[(row * mapWidth + col) * 4 + 3] & 128) > 0) {
                            drawTileAnim(graphics, col, row, pixelX, pixelY, RpgCanvas.frameCount);
                        }
                    }
                }
            }
        }

    }

    /**
     * Draws the cell's byte 2 overlay. A positive frame count cycles through count+1 consecutive
     * tile indices every two frames. Example: index 40 with count 2 at frameCount 9 gives 4%3 = 1,
     * so tile 41, strip 2, column 9, drawn shifted left by 144 pixels.
     */
    private void drawTileAnim(Graphics graphics, int tileX, int tileY, int pixelX, int pixelY, int frameTime) {
        int tileOffset = (tileY * mapWidth + tileX) * 4;
        int tileIndex = tileData[tileOffset + 2] & 0xff;
        if (tileIndex == 255) {
            return;
        } else {
            if (tileFrameCounts[tileIndex] > 0) {
                byte frames = tileFrameCounts[tileIndex];
                int frameIndex = frameTime / 2 % (frames + 1);
                tileIndex += frameIndex;
            }

            graphics.setClip(pixelX, pixelY, 16, 16);
            graphics.drawImage(tileImages[tileIndex / 16], pixelX - 16 * (tileIndex % 16), pixelY, 20);
        }
    }

    private void drawBirds(Graphics graphics) {
        // While both birds are inactive, each frame has roughly a 1-in-60 chance of starting a
        // flight of one or two birds. Direction 0 starts at the top and flies down, 1 at the
        // bottom flying up, 2 at the right flying left, and 3 at the left flying right.
        if (birdStates[1] <= 0 && birdStates[4] <= 0) {
            if (RpgCanvas.random.nextInt() % 60 == 0) {
                int count = 1;
                if (RpgCanvas.random.nextInt() > 0) {
                    count = 2;
                }

                birdStates = new int[7];
                birdStates[0] = Math.abs(RpgCanvas.random.nextInt() % 4);

                for (int index = 0; index < count; ++index) {
                    birdStates[1 + index * 3] = 1;
                    if (birdStates[0] != 0 && birdStates[0] != 1) {
                        // The cross-axis start is half the map's pixel size plus up to ±7; a
                        // second bird starts 10 pixels behind the first.
                        birdStates[3 + index * 3] = (mapHeight << 3) + RpgCanvas.random.nextInt() % 8;
                        if (birdStates[0] == 2) {
                            birdStates[2 + index * 3] = 16 * mapWidth - index * 10;
                        } else {
                            birdStates[2 + index * 3] = 0 + index * 10;
                        }
                    } else {
                        birdStates[2 + index * 3] = (mapWidth << 3) + RpgCanvas.random.nextInt() % 8;
                        if (birdStates[0] == 0) {
                            birdStates[3 + index * 3] = 0 + index * 10;
                        } else {
                            birdStates[3 + index * 3] = 16 * mapHeight - index * 10;
                        }
                    }
                }
            }
        } else {
            // The sprite is loaded on first use and kept for later flights.
            if (birdSprite == null) {
                birdSprite = Npc.loadResource("66");
            }

            if (birdSprite != null) {
                for (int index = 0; index < 2; ++index) {
                    if (birdStates[0] != 2 && birdStates[0] != 3) {
                        if (birdStates[0] == 0) {
                            birdStates[3 + index * 3] += 6;
                        } else {
                            birdStates[3 + index * 3] -= 6;
                        }

                        // Each frame a bird moves 6 pixels along its direction and, on about a
                        // third of frames, drifts 3 pixels sideways in a random direction.
                        if (RpgCanvas.random.nextInt() % 3 == 0) {
                            if (RpgCanvas.random.nextInt() > 0) {
                                birdStates[2 + index * 3] += 3;
                            } else {
                                birdStates[2 + index * 3] -= 3;
                            }
                        }
                    } else {
                        if (birdStates[0] == 2) {
                            birdStates[2 + index * 3] -= 6;
                        } else {
                            birdStates[2 + index * 3] += 6;
                        }

                        if (RpgCanvas.random.nextInt() % 3 == 0) {
                            if (RpgCanvas.random.nextInt() > 0) {
                                birdStates[3 + index * 3] += 3;
                            } else {
                                birdStates[3 + index * 3] -= 3;
                            }
                        }
                    }

                    // A bird outside the view bounds is marked inactive; once both are, a new
                    // flight can start.
                    if (birdStates[index * 3 + 2] >= -12 && birdStates[index * 3 + 2] <= viewWidth && birdStates[index * 3 + 3] >= 0 && birdStates[index * 3 + 3] <= viewHeight) {
                        // Direction d draws frame 2d+1, with a small random jitter on the
                        // animation time.
                        birdSprite.draw(graphics, birdStates[index * 3 + 2], birdStates[index * 3 + 3], (birdStates[0] << 1) + 1, RpgCanvas.frameCount + RpgCanvas.random.nextInt() % 2);
                    } else {
                        birdStates[index * 3 + 1] = 0;
                    }
                }
            }

        }
    }

    /**
     * Draws an actor's name, or two lines on mapType 2, centred above its sprite. When ready or on
     * mapType 3, only the player and actors with id 1000 or more get labels, and on mapType 0 only
     * the player does.
     */
    private void drawActorLabel(Graphics graphics, Npc actor, int pixelX, int pixelY) {
        if (!RpgCanvas.ready || actor.npcId >= 1000 || actor.npcId == playerId) {
            if (RpgCanvas.mapType == 3 || RpgCanvas.ready) {
                if (actor.npcId < 1000) {
                    if (actor.npcId != playerId) {
                        return;
                    }
                }
            }

            if (RpgCanvas.mapType == 0 && actor.npcId != playerId) {
                return;
            } else {
                int index = actor.cellX + actor.cellY * mapWidth << 2;
                int profileIndex;
                // Uses the same height adjustment as the sprite in paint (12..15 become -3..0), so
                // the label moves with its sprite.
                if ((profileIndex = tileData[index] >> 4 & 15) > 11) {
                    profileIndex -= 15;
                }

                labelX = pixelX + actor.spriteWidth / 2 - actor.lineWidths[1] / 2;
                int labelY = pixelY + (12 - profileIndex);
                int nameX = pixelX + actor.spriteWidth / 2 - actor.lineWidths[0] / 2;
                // The text sits one font height above the sprite's top edge.
                int nameY = labelY - actor.spriteHeight - RpgCanvas.fontHeight;
                if (RpgCanvas.mapType == 2 && actor.menuLines[1] != null) {
                    RpgCanvas.drawText(graphics, labelX + 1, nameY + 1, actor.menuLines[1], 0);
                    RpgCanvas.drawText(graphics, labelX, nameY, actor.menuLines[1], actor.lineColors[1]);
                    // Each line gets a 1-pixel shadow: black normally, but white when the label
                    // colour is pure red or pure blue.
                    if (actor.lineColors[0] != 16711680 && actor.lineColors[0] != 255) {
                        RpgCanvas.drawText(graphics, nameX + 1, nameY + 1 - RpgCanvas.fontHeight, actor.menuLines[0], 0);
                    } else {
                        RpgCanvas.drawText(graphics, nameX + 1, nameY + 1 - RpgCanvas.fontHeight, actor.menuLines[0], 16777215);
                    }

                    RpgCanvas.drawText(graphics, nameX, nameY - RpgCanvas.fontHeight, actor.menuLines[0], actor.lineColors[0]);
                } else {
                    if (actor.lineColors[0] != 16711680 && actor.lineColors[0] != 255) {
                        RpgCanvas.drawText(graphics, nameX + 1, nameY + 1, actor.menuLines[0], 0);
                    } else {
                        RpgCanvas.drawText(graphics, nameX + 1, nameY + 1, actor.menuLines[0], 16777215);
                    }

                    RpgCanvas.drawText(graphics, nameX, nameY, actor.menuLines[0], actor.lineColors[0]);
                }

            }
        }
    }

    /**
     * Replaces all map state from a blob whose 16-bit values are little-endian. Byte 2's low
     * nibble is the tileset count (table at 4-5). Byte 6 is the plain tile count (frame counts at
     * 8-9, then image entries). Byte 10 is the object count (records at 12-13), byte 14 the
     * trigger count (records at 16-17), bytes 18-19 the size, and the grid starts at byte 20.
     */
    private void loadMap(byte[] data) {
        // Actors and animated cells from the previous map are cleared before the new tables are
        // read.
        actors.removeAllElements();
        animatedTiles.removeAllElements();
        objectTable = new byte[0];
        objectImages = null;
        int tilesetCount = data[2] & 15;
        int offset = (data[4] & 255) + ((data[5] & 255) << 8);
        tileSets = new FrameImage[tilesetCount];

        int tileId;
        int len;
        for (tileId = 0; tileId < tilesetCount; ++tileId) {
            // Each tileset entry is a four-byte (offset, length) pair pointing into the same blob.
            len = (data[offset + tileId * 4] & 255) + ((data[offset + tileId * 4 + 1] & 255) << 8);
            int length = (data[offset + tileId * 4 + 2] & 255) + ((data[offset + tileId * 4 + 3] & 255) << 8);
            tileSets[tileId] = new FrameImage(data, len, length);
        }

        tilesetCount = data[6] & 255;
        offset = (data[8] & 255) + ((data[9] & 255) << 8);
        tileFrameCounts = new byte[tilesetCount];
        System.arraycopy(data, offset, tileFrameCounts, 0, tileFrameCounts.length);
        // One image strip per 16 tiles, rounded up; 40 tiles need 3 strips.
        tileId = tilesetCount / 16;
        if (tilesetCount % 16 != 0) {
            ++tileId;
        }

        tileImages = new Image[tileId];
        // The strip table follows the frame counts directly.
        offset += tilesetCount;

        int offsetLen;
        for (len = 0; len < tileId; ++len) {
            offsetLen = (data[offset + len * 4] & 255) + ((data[offset + len * 4 + 1] & 255) << 8);
            int length = (data[offset + len * 4 + 2] & 255) + ((data[offset + len * 4 + 3] & 255) << 8);
            tileImages[len] = Image.createImage(data, offsetLen, length);
        }

        tilesetCount = data[10] & 255;
        if (tilesetCount > 0) {
            objectImages = new Vector();
            offset = (data[12] & 255) + ((data[13] & 255) << 8);
            objectTable = new byte[tilesetCount * 12];
            System.arraycopy(data, offset, objectTable, 0, objectTable.length);

            for (len = 0; len < tilesetCount; ++len) {
                // Record bytes 0-3 hold the image offset and length before byte 0 is overwritten
                // with the Image's position in objectImages.
                offsetLen = (data[offset + len * 12] & 255) + ((data[offset + len * 12 + 1] & 255) << 8);
                int imageLength = (data[offset + len * 12 + 2] & 255) + ((data[offset + len * 12 + 3] & 255) << 8);
                boolean found = false;

                // objectImages holds (offset, image) pairs so shared images are decoded once
                int i;
                // An offset already seen reuses its decoded Image, so objects sharing artwork
                // decode it only once.
                for (i = 0; i < objectImages.size(); i += 2) {
                    if (offsetLen == ((Integer) objectImages.elementAt(i)).intValue()) {
                        objectTable[len * 12] = (byte) (i + 1);
                        found = true;
                        break;
                    }
                }

                if (!found) {
                    objectImages.addElement(new Integer(offsetLen));
                    objectImages.addElement(Image.createImage(data, offsetLen, imageLength));
                    objectTable[len * 12] = (byte) (objectImages.size() - 1);
                }
            }
        }

        tilesetCount = data[14] & 255;
        offset = (data[16] & 255) + ((data[17] & 255) << 8);
        triggerTable = new byte[tilesetCount << 2];
        System.arraycopy(data, offset, triggerTable, 0, triggerTable.length);
        mapWidth = data[18];
        mapHeight = data[19];
        // The grid is four bytes per cell, and the shift applies to the whole product.
        tileData = new byte[mapWidth * mapHeight << 2];
        System.arraycopy(data, 20, tileData, 0, tileData.length);

        // Lists a cell as animated when its autotile has more than one frame, or its plain tile
        // has frames, or its overlay has frames. Overlay and plain checks apply only while byte 3
        // bit 7 is clear. continue stops a cell from being added twice.
        for (len = 0; len < mapHeight; ++len) {
            for (offsetLen = 0; offsetLen < mapWidth; ++offsetLen) {
                tileId = len * mapWidth + offsetLen << 2;
                int animId;
                if ((animId = tileData[tileId] & 15) < 15) {
                    if (tileSets[animId].frameCount > 1) {
                        byte[] animTile = new byte[2];
                        animTile[0] = (byte) offsetLen;
                        animTile[1] = (byte) len;
                        animatedTiles.addElement(animTile);
                        continue;
                    }
                } else {
                    int baseImageId;
                    if ((baseImageId = tileData[(len * mapWidth + offsetLen) * 4 + 1] & 255) < 255) {
                        if ((tileData[tileId + 3] & 128) == 0 && tileFrameCounts[baseImageId] > 0) {
                            byte[] animTile = new byte[2];
                            animTile[0] = (byte) offsetLen;
                            animTile[1] = (byte) len;
                            animatedTiles.addElement(animTile);
                            continue;
                        }
                    }
                }

                if ((animId = tileData[(len * mapWidth + offsetLen) * 4 + 2] & 255) < 255 && (tileData[tileId + 3] & 128) == 0 && tileFrameCounts[animId] > 0) {
                    byte[] animTile = new byte[2];
                    animTile[0] = (byte) offsetLen;
                    animTile[1] = (byte) len;
                    animatedTiles.addElement(animTile);
                }
            }
        }

        // The view never exceeds the screen; an 8-cell-wide map gives a 128-pixel view on a wider
        // screen.
        viewWidth = 16 * mapWidth > RpgCanvas.screenWidth ? RpgCanvas.screenWidth : 16 * mapWidth;
        viewHeight = 16 * mapHeight > RpgCanvas.screenHeight ? RpgCanvas.screenHeight : 16 * mapHeight;
        RpgCanvas.backGraphics.setFont(RpgCanvas.font);
        RpgCanvas.backGraphics.setClip(0, 0, RpgCanvas.screenWidth, RpgCanvas.screenHeight);
        // Both buffers are dropped, so the static layer is not painted until focusOn or the combat
        // command rebuilds the front buffer.
        frontBuffer = null;
        backBuffer = null;
        // A stop set by the stop command survives the map load; any other state returns to 0.
        if (state != -4) {
            state = 0;
        }

        lastActionTick = -1;
        birdMode = false;
        RpgCanvas.world.pendingResult = null;
        monsterCount = 0;
        pendingCount = 0;
        RpgCanvas.stopped = false;
    }

    /**
     * Teleports an actor to a whole cell with no step in progress and drops its queued steps.
     * Always returns 1.
     */
    private static byte placeActor(Npc actor, int cellX, int cellY) {
        actor.cellX = cellX;
        actor.cellY = cellY;
        actor.pixelX = actor.cellX << 1;
        actor.pixelY = actor.cellY << 1;
        actor.lastPixelX = actor.pixelX;
        actor.lastPixelY = actor.pixelY;
        if (actor.pendingCommand != null) {
            actor.pendingCommand = null;
        }

        return 1;
    }

    /**
     * Removes only the first actor with this id; removing one with id below 1000 frees a slot
     * counted by pendingCount.
     */
    private void removeActor(int i) {
        for (int index = 0; index < actors.size(); ++index) {
            Npc actor = (Npc) actors.elementAt(index);
            if (actor.npcId == i) {
                actors.removeElementAt(index);
                if (actor.npcId < 1000) {
                    --pendingCount;
                }
                break;
            }
        }

    }

    /**
     * Clamps the camera so the view stays inside the map. Example: a 30-cell map with a 176-pixel
     * view allows cameraX up to 480-176 = 304; a map no wider than the screen allows only 0.
     */
    private void setCamera(int px, int py) {
        cameraX = px;
        cameraY = py;
        if (cameraX < 0) {
            cameraX = 0;
        } else if (cameraX > (mapWidth << 4) - viewWidth) {
            cameraX = (mapWidth << 4) - viewWidth;
        }

        if (cameraY < 0) {
            cameraY = 0;
        } else if (cameraY > (mapHeight << 4) - viewHeight) {
            cameraY = (mapHeight << 4) - viewHeight;
        }

    }

    /**
     * Centres on the actor's cell, redraws the whole front buffer, and syncs lastCameraX/Y so
     * paint does not scroll the new frame.
     */
    private void focusOn(Npc actor) {
        setCamera((actor.cellX << 4) - viewWidth / 2, (actor.cellY << 4) - viewHeight / 2);
        redrawMap(cameraX, cameraY);
        lastCameraX = cameraX;
        lastCameraY = cameraY;
    }

    /**
     * Searches from the end, so when ids repeat, the match latest in the current order wins.
     */
    private Npc findActor(int i) {
        for (int index = actors.size() - 1; index >= 0; --index) {
            Npc actor = (Npc) actors.elementAt(index);
            if (actor.npcId == i) {
                return actor;
            }
        }

        return null;
    }

    /**
     * Takes half-cell coordinates; odd coordinates are rejected unless one of them is 2 or less.
     * An actor with id 1000 or more on that cell shows its local menu text, or, when none is
     * built, asks for it and sets waitState to 1. Either way RpgCanvas.stopped is set and true is
     * returned.
     */
    public boolean talkAt(int pixelX, int pixelY) {
        if ((pixelX % 2 == 1 || pixelY % 2 == 1) && pixelX > 2 && pixelY > 2) {
            return false;
        } else {
            for (int index = 0; index < actors.size(); ++index) {
                Npc actor = (Npc) actors.elementAt(index);
                if (actor.cellX == pixelX / 2 && actor.cellY == pixelY / 2 && actor.npcId >= 1000) {
                    String text = actor.buildMenuText();
                    RpgCanvas.stopped = true;
                    if (text != null) {
                        RpgCanvas.messages.addElement(text);
                    } else {
                        RpgCanvas.sendCommand(new StringBuffer().append("o 1 ").append(actor.npcId).toString());
                        RpgCanvas.waitState = 1;
                    }

                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Returns the trigger value on the cell at these half-cell coordinates, or 0. 1001..3999 is
     * returned for any kind. Higher values depend on kind: 5 takes 12000..19999, 2 takes
     * 8000..11999, 6 takes 6000..7999 and 1 takes 5000..5999. Example: 9000 is returned only for
     * kind 2.
     */
    public int triggerAt(int pixelX, int pixelY, int kind) {
        if ((pixelX % 2 == 1 || pixelY % 2 == 1) && pixelX > 2 && pixelY > 2) {
            return 0;
        } else {
            int tileX = pixelX / 2;
            int tileY = pixelY / 2;

            for (int index = 0; index < triggerTable.length / 4; ++index) {
                if (triggerTable[index << 2] == tileX && triggerTable[(index << 2) + 1] == tileY) {
                    short trigger;
                    // The 16-bit value is read as a short, so stored values above 32767 come out
                    // negative and are never returned.
                    if ((trigger = (short) ((triggerTable[(index << 2) + 2] & 255) + ((triggerTable[(index << 2) + 3] & 255) << 8))) > 1000 && trigger < 4000) {
                        return trigger;
                    }

                    if (trigger >= 4000 && trigger < 20000) {
                        if (kind == 5 && trigger >= 12000) {
                            return trigger;
                        }

                        if (kind == 2 && trigger >= 8000 && trigger < 12000) {
                            return trigger;
                        }

                        if (kind == 6 && trigger >= 6000 && trigger < 8000) {
                            return trigger;
                        }

                        if (kind == 1 && trigger >= 5000 && trigger < 6000) {
                            return trigger;
                        }
                    }
                }
            }

            return 0;
        }
    }

    /**
     * Values 0..126 take one byte. 127 is followed by a little-endian 16-bit value, so bytes 127,
     * 16, 2 give 528 and advance readPos by 3. Negative bytes return -1 without moving readPos.
     */
    private int readVarInt(byte[] bytes, int offset) {
        if (bytes[offset] == 127) {
            readPos = offset + 3;
            return ((bytes[offset + 2] & 255) << 8) + (bytes[offset + 1] & 255);
        } else {
            if (bytes[offset] < 127) {
                readPos = offset + 1;
            } else {
                return -1;
            }

            return bytes[offset];
        }
    }

    /**
     * The first byte minus 128 gives n; n-1 bytes of UTF-8 follow, and readPos moves to
     * offset+n+1. Example: a length byte of 133 copies 4 bytes and moves the cursor to offset+6.
     * Any exception yields an empty string.
     */
    private String readString(byte[] data, int offset) {
        try {
            int strLength = (data[offset] & 255) - 128;
            byte[] strBytes = new byte[strLength - 1];
            System.arraycopy(data, offset + 1, strBytes, 0, strLength - 1);
            readPos = offset + strLength + 1;
            return new String(strBytes, "UTF-8");
        } catch (Exception ex) {
            return "";
        }
    }

    private boolean inMap(int col, int row) {
        // Rejects coordinates outside the map and any cell whose four bytes would run past
        // tileData.
        return tileData != null && col >= 0 && col < mapWidth && row >= 0 && row < mapHeight
                && (row * mapWidth + col) * 4 + 3 < tileData.length;
    }

    /**
     * Eight RGB values: white, yellow, cyan, green, magenta, light grey, red and blue, chosen by
     * index modulo 8.
     */
    private static int paletteColor(int colorIndex) {
        int[] colors = new int[]{16777215, 16776960, 65535, 65280, 16711935, 12632256, 16711680, 255};
        return colors[colorIndex % 8];
    }

    /**
     * Repeats the registration done by the static initialiser.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("cg");
    }

    /**
     * Zeroes both shared counters so the next constructor seeds killCycle 134 and killTimer -200
     * again.
     */
    public static void staticSuperCleaningRoutine() {
        killTimer = 0;
        killCycle = 0;
    }
}
