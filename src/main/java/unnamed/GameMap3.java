/*
 * Runs a scrolling tile-map scene: loadMap unpacks a packed map blob into tile sheets, tile
 * images, objects, a per-cell trigger table and four bytes of data per cell, and selectCode feeds
 * server packets and "<r>" text commands into that state. Each frame keyToIndex handles input,
 * steps the actors and runs the dice game, then draw paints the cached background, animated cells,
 * objects, y-sorted actor sprites, the above-actor overlay layer, labels and effects. All of them
 * share the actors Vector, tileData, npcTable and the camera fields, so a map must be loaded
 * before these per-frame calls can index the grid. readVarInt and readString advance the shared
 * readPos cursor, so packet fields must be read in order.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class GameMap3 implements Drawable2
{

    /**
     * Runs one input and update tick and returns the key, or -1000 once something has consumed it.
     * The dice game goes first, then every actor below id 1000 is stepped, then the leftover key
     * is mapped to messages or target moves, and last comes the held-key auto-repeat.
     */
    public final int keyToIndex(int key)
    {
        // While a dice game exists, every key is consumed because key becomes -1000 after the
        // switch, so the digit, soft-key and movement handling below never sees it.
        if (fight != null)
        {
            switch (key)
            {
            // Key -7 and '1' both end the game's input: state 1 blocks the whole roll branch,
            // which needs state != 1.
            case -7: 
            case 49: // '1'
                GameScreen.queueMessage("~quitfuweng");
                fight.state = 1;
                break;

            default:
                // The countdown is set to 20 by "<r>fu2" and is counted down once per key tick.
                // When it reaches zero it clears the game queue and forces frame 24 and state 2,
                // so the next tick passes the frame check while the award branch, which needs
                // state < 2, can no longer fire.
                if (fight.countdown > 0)
                {
                    fight.countdown--;
                    if (fight.countdown == 0)
                    {
                        GameScreen.game.queue.removeAllElements();
                        GameScreen.game.active = false;
                        fight.frame = 24;
                        fight.state = 2;
                    }
                }
                if (fight.wait > 0)
                    fight.wait--;
                else
                if (fight.state != 1)
                {
                    // Key -6 or '0' queues its message and sets state 1 on any tick the roll logic
                    // runs.
                    if (key == -6 || key == 48)
                    {
                        GameScreen.queueMessage("~income");
                        fight.state = 1;
                    }
                    // Steps are only issued once the dice frame has reached 24 and the target
                    // stands on a whole tile, meaning both half-tile coordinates are even.
                    if (fight.frame >= 24 && target.x % 2 == 0 && target.y % 2 == 0)
                    {
                        // Finds the npcTable record for the target's tile and joins its two value
                        // bytes little-endian, so bytes 0x23,0x00 give 35. A tile with no record
                        // gives 0. The low four bits are the direction bits used below, and any
                        // bit in 0xf0 makes the tile an award cell.
                        int cellCode = 0;
                        for (int n = 0; n < npcTable.length; n += 4)
                        {
                            if (target.tileX == npcTable[n] && target.tileY == npcTable[n + 1])
                            {
                                cellCode = (npcTable[n + 2] & 0xff) + ((npcTable[n + 3] & 0xff) << 8);
                                break;
                            }
                        }

                        // rollsLeft starts at the rolled face and drops by one for each step
                        // queued, so a roll of 4 moves the target four steps.
                        if (fight.rollsLeft > 0)
                        {
                            if (target.pendingText == null)
                                target.pendingText = "";
                            // A new step is appended only while pendingText is empty, so steps are
                            // queued one at a time rather than all at once.
                            if (target.pendingText.length() <= 0)
                            {
                                // pick the first open direction bit, starting at a random one and wrapping around
                                int start = Math.abs(GameScreen.random.nextInt() % 4);
                                // The step code is 8 - bit, so bits 0..3 give 8, 7, 6, 5. Example:
                                // cellCode 0b0110 and start 3. Bit 3 is clear and the first scan
                                // ends with step 0, so the wrap-around scan of bits 0..2 finds bit
                                // 1 and gives step 7.
                                int step = 0;
                                int bit = start;
                                do
                                {
                                    if (bit >= 4)
                                        break;
                                    if ((cellCode & 1 << bit) > 0)
                                    {
                                        step = 8 - bit;
                                        break;
                                    }
                                    bit++;
                                } while (true);
                                // The first scan only covers start..3, so this second pass covers
                                // 0..start-1 and every one of the four bits gets checked once.
                                if (step == 0)
                                {
                                    for (bit = 0; bit < start; bit++)
                                        if ((cellCode & 1 << bit) > 0)
                                        {
                                            step = 8 - bit;
                                            break;
                                        }

                                }
                                // A tile with no direction bits ends the roll. The target is
                                // snapped back to the game's own tile, which also clears its
                                // pendingText.
                                if (step > 0)
                                {
                                    target.pendingText += step;
                                    fight.rollsLeft--;
                                } else
                                {
                                    moveActor(target, fight.tileX, fight.tileY);
                                    fight.rollsLeft = 0;
                                }
                            }
                        } else
                        if ((cellCode & 0xf0) > 0 && fight.state < 2)
                        {
                            if (fight.state == 0)
                            {
                                GameScreen.queueMessage("~award " + cellCode);
                                fight.state = 1;
                            }
                        } else
                        if (fight.wait == -1)
                            fight.wait = 6;
                        else
                        {
                            // Starts a new roll. The face is 1 + |nextInt % 6|, which lies in
                            // 1..6, and rollsLeft copies it. frame returns to 0, so no steps
                            // happen until frame again reaches 24. The velocity sign comes from
                            // frameCounter % 4, and wait = -1 marks the roll as fresh.
                            fight.state = 0;
                            fight.faceIndex = 1 + Math.abs(GameScreen.random.nextInt() % 6);
                            fight.frame = 0;
                            fight.posX = viewWidth / 2;
                            fight.posY = 20;
                            fight.rollsLeft = fight.faceIndex;
                            fight.velocity = GameScreen.frameCounter % 4 < 2 ? -2 : 2;
                            fight.wait = -1;
                        }
                    }
                }
                break;
            }
            key = -1000;
        }
        // Only ids below 1000 are stepped here. A stepMovement result of 2 moves x or y one
        // half-tile back toward prevX/prevY, recomputes the tile (half-tile / 2) and sets a facing
        // frame. The bounds are 0 and (cols-1)<<1, because the shift binds weaker than the
        // subtraction.
        for (int n = 0; n < actors.size(); n++)
        {
            NpcState actor;
            if ((actor = (NpcState)actors.elementAt(n)).npcId < 1000)
            {
                if (actor.stepMovement(this) == 2)
                {
                    if (actor.prevX < actor.x)
                    {
                        if (actor.x > 0)
                        {
                            actor.x--;
                            actor.tileX = actor.x / 2;
                            actor.animFrame = 5;
                        }
                    } else
                    if (actor.prevX > actor.x)
                    {
                        if (actor.x < mapCols - 1 << 1)
                        {
                            actor.x++;
                            actor.tileX = actor.x / 2;
                            actor.animFrame = 7;
                        }
                    } else
                    if (actor.prevY < actor.y)
                    {
                        if (actor.y > 0)
                        {
                            actor.y--;
                            actor.tileY = actor.y / 2;
                            actor.animFrame = 3;
                        }
                    } else
                    if (actor.prevY > actor.y && actor.y < mapRows - 1 << 1)
                    {
                        actor.y++;
                        actor.tileY = actor.y / 2;
                        actor.animFrame = 1;
                    }
                    // Triggers are only looked up on whole tiles. With direction 0, getTriggerId
                    // can only return values in 1001..3999, and this filter narrows that to
                    // 1001..1999 before queueing the "t l" message.
                    int trigger = 0;
                    if (actor.x % 2 == 0 && actor.y % 2 == 0)
                        trigger = getTriggerId(actor.x, actor.y, 0);
                    if (trigger > 999 && trigger < 2000)
                        GameScreen.queueMessage("t l " + trigger);
                }
                // Positions are in half-tiles of 8 px, so x<<3 is the pixel position. This keeps
                // the camera centred on the target, clamped by setCamera.
                if (actor.npcId == targetId)
                    setCamera((actor.x << 3) - viewWidth / 2, (actor.y << 3) - viewHeight / 2);
            }
        }

        if (key != -1000)
        {
            // The key is mapped to a direction before the digit checks, but the direction is only
            // used if no digit or soft-key branch consumed the key first.
            int direction = GameScreen.mapKey(key);
            if (!GameScreen.paused)
            {
                int digit;
                // Digits 0, 1, 3, 7 and 9 are each sent as a message with the same prefix. Key -6
                // sends the same message as '1' and -7 the same as '0', so the soft keys act as
                // aliases.
                if ((digit = key - 48) == 0 || digit == 1 || digit == 3 || digit == 7 || digit == 9)
                {
                    GameScreen.queueMessage("\u001c" + String.valueOf(digit));
                    key = -1000;
                } else
                if (digit == 5)
                {
                    GameScreen.queueMessage("~" + digit);
                    GameScreen.paused = true;
                    key = -1000;
                } else
                if (key == -6)
                {
                    GameScreen.queueMessage("\u001c1");
                    key = -1000;
                } else
                if (key == -7)
                {
                    GameScreen.queueMessage("\u001c0");
                    key = -1000;
                } else
                if (direction == 1 || direction == 6 || direction == 2 || direction == 5)
                {
                    // The target is looked up lazily by targetId. If that lookup finds it, the
                    // move check below still runs on this same key.
                    if (target == null)
                    {
                        target = findActor(targetId);
                        key = -1000;
                    }
                    // Moves only happen in mode 0, which is set by "<r>walk" and by map loads, and
                    // only for a visible target. The recorded lastTick starts the auto-repeat
                    // timing.
                    if (target != null && mode == 0 && target.visible)
                    {
                        target.moveDirection(direction, this, true, GameScreen.keyHeld);
                        lastTick = GameScreen.frameCounter;
                        key = -1000;
                    }
                }
            }
        }
        // Releasing the key disarms auto-repeat and gives the target an extra stepMovement call on
        // that tick.
        if (!GameScreen.keyHeld)
        {
            lastTick = -1;
            if (target != null)
            {
                target.stepMovement(this);
                key = -1000;
            }
        }
        // Auto-repeat: while the key is held and more than one frame has passed since the press,
        // the target keeps moving in its current direction, but only from a whole tile. A lastTick
        // of 0 or -1 disables this.
        if (lastTick > 0 && mode == 0)
        {
            if (GameScreen.paused)
            {
                lastTick = -1;
                return key;
            }
            if (GameScreen.frameCounter > lastTick + 1)
            {
                if (target == null)
                    target = findActor(targetId);
                if (target != null && target.x % 2 == 0 && target.y % 2 == 0)
                    target.moveDirection(target.direction, this, true, false);
            }
        }
        return key;
    }

    /**
     * Paints one frame in layers: the cached background scrolled by the camera delta, animated
     * cells, objects, actor sprites in y order, the overlay tiles flagged to sit above actors,
     * labels, the bird effect, the object glide animation and the dice overlay. The later layers
     * cover the earlier ones.
     */
    public final void draw(Graphics g)
    {
        // The visible tile range has one tile of margin on each side. Example: camX 40 and
        // viewWidth 176 give columns 1..14 (40/16-1 = 1 and 216/16+1 = 14).
        int colStart = camX / 16 - 1;
        int colEnd = (camX + viewWidth) / 16 + 1;
        int rowStart = camY / 16 - 1;
        int rowEnd = (camY + viewHeight) / 16 + 1;
        int dirtyRowEnd = rowEnd;
        int dirtyRowStart = rowStart;
        int dirtyColEnd = colEnd;
        int dirtyColStart = colStart;
        // frontBuffer is null after loadMap until centerOn or "<r>combat" builds it, and until
        // then no background is drawn.
        if (frontBuffer != null)
        {
            if (camX != prevCamX || camY != prevCamY)
            {
                if (backBuffer == null)
                {
                    backBuffer = Image.createImage(viewWidth, viewHeight);
                    backGraphics = backBuffer.getGraphics();
                    backGraphics.setFont(GameScreen.font);
                }
                backGraphics.setClip(0, 0, viewWidth, viewHeight);
                // shift the previous frame and redraw only the uncovered strip
                if (camX != prevCamX)
                {
                    // Anchor 20 is TOP|LEFT. The old frame is copied shifted by the camera delta,
                    // and only the newly exposed columns are repainted. Example: prevCamX 40 and
                    // camX 32 draw the copy 8 px to the right and limit the dirty columns to
                    // 1..40/16 = 2.
                    backGraphics.drawImage(frontBuffer, prevCamX - camX, 0, 20);
                    if (prevCamX - camX > 0)
                        dirtyColEnd = prevCamX / 16;
                    else
                        dirtyColStart = (prevCamX + viewWidth) / 16;
                    prevCamX = camX;
                }
                if (camY != prevCamY)
                {
                    // The same shift is applied vertically. The dirty rows are narrowed to the
                    // exposed strip and the row and column limits are applied together in the loop
                    // below.
                    backGraphics.drawImage(frontBuffer, 0, prevCamY - camY, 20);
                    if (prevCamY - camY > 0)
                        dirtyRowEnd = prevCamY / 16;
                    else
                        dirtyRowStart = (prevCamY + viewHeight) / 16;
                    prevCamY = camY;
                }
                for (int row = dirtyRowStart; row <= dirtyRowEnd; row++)
                {
                    if (row < 0 || row >= mapRows)
                        continue;
                    int tileY = (row << 4) - camY;
                    for (int col = dirtyColStart; col <= dirtyColEnd; col++)
                    {
                        if (col < 0 || col >= mapCols)
                            continue;
                        int tileX = (col << 4) - camX;
                        if (tileX > -16 && tileX < viewWidth && tileY > -16 && tileY < viewHeight)
                            drawTile(backGraphics, col, row, tileX, tileY);
                    }

                }

                // Swapping the buffers makes the freshly composed image the front and keeps the
                // old front as scratch for the next scroll, so no new image is allocated per
                // frame.
                Image image = frontBuffer;
                frontBuffer = backBuffer;
                backBuffer = image;
                Graphics graphics = frontGraphics;
                frontGraphics = backGraphics;
                backGraphics = graphics;
            }
            g.setClip(0, 0, viewWidth, viewHeight);
            g.drawImage(frontBuffer, 0, 0, 20);
        }
        // Animated cells are repainted on g every frame on top of the cached background, because
        // their images change with frameCounter.
        int animCount = animTiles.size();
        for (int n = 0; n < animCount; n++)
        {
            byte cell[] = (byte[])animTiles.elementAt(n);
            int tileY = (cell[1] << 4) - camY;
            int tileX = (cell[0] << 4) - camX;
            if (tileX > -16 && tileX < viewWidth && tileY > -16 && tileY < viewHeight)
                drawTile(g, cell[0], cell[1], tileX, tileY);
        }

        // objects holds 12-byte records: byte 0 is the image index into objectImages, bytes 4-5
        // and 6-7 are little-endian pixel x and y, bytes 8 and 9 are width and height, byte 10 is
        // the visibility flag and byte 11 is the id used by hide, show and anim.
        if (objects != null)
        {
            for (int n = 0; n < objects.length / 12; n++)
            {
                int offset = n * 12;
                if (objects[offset + 10] == 0)
                    continue;
                int objX = (objects[offset + 4] & 0xff) + ((objects[offset + 5] & 0xff) << 8) - camX;
                int objY = (objects[offset + 6] & 0xff) + ((objects[offset + 7] & 0xff) << 8) - camY;
                // A record is skipped when its whole width and height box lies outside the view.
                // The clip is set to that box so the image draws only inside it.
                if (objX <= -(objects[offset + 8] & 0xff) || objX >= viewWidth || objY <= -(objects[offset + 9] & 0xff) || objY >= viewHeight)
                    continue;
                g.setClip(objX, objY, objects[offset + 8] & 0xff, objects[offset + 9] & 0xff);
                Image objectImage = (Image)objectImages.elementAt(objects[offset]);
                g.drawImage(objectImage, objX, objY, 20);
                g.setClip(0, 0, 176, 208);
            }

        }
        // sort actors by y so that nearer ones are painted last
        Vector sorted;
        // sorted is the same Vector as actors, so this selection sort by y reorders actors itself
        // and changes the iteration order seen by keyToIndex and findActor.
        int actorCount = (sorted = actors).size();
        for (int n = 0; n < actorCount - 1; n++)
        {
            int minIndex = n;
            NpcState lowest = (NpcState)sorted.elementAt(n);
            for (int m = n + 1; m < actorCount; m++)
            {
                NpcState other = (NpcState)sorted.elementAt(m);
                if (lowest.y > other.y)
                {
                    lowest = other;
                    minIndex = m;
                }
            }

            if (n != minIndex)
            {
                NpcState swapped = (NpcState)sorted.elementAt(n);
                sorted.setElementAt(lowest, n);
                sorted.setElementAt(swapped, minIndex);
            }
        }

        for (int n = 0; n < actors.size(); n++)
        {
            NpcState actor = (NpcState)actors.elementAt(n);
            int screenX = (actor.x << 3) - camX;
            int screenY = (actor.y << 3) - camY;
            // Actors are culled by screen position: anything above the view (screenY < 0) is
            // skipped even if its sprite would reach into it.
            if (screenX < -actor.width || screenX > viewWidth || screenY < 0 || screenY > viewHeight)
                continue;
            // While GameScreen.running, only ids of 1000 and above and the target are painted.
            // Otherwise every visible actor with a sprite is painted.
            if ((!GameScreen.running || actor.npcId >= 1000 || actor.npcId == targetId) && actor.visible && actor.spriteId != null)
            {
                int lift;
                // The lift is the high nibble of the cell's byte 0. Values 12..15 wrap to -3..0,
                // so nibble 14 gives -1 and the sprite sits at screenY + 13, while nibble 4 gives
                // screenY + 8.
                if ((lift = tileData[actor.tileX + actor.tileY * mapCols << 2] >> 4 & 0xf) > 11)
                    lift -= 15;
                int spriteY = screenY + (12 - lift);
                Sprite sprite;
                if ((sprite = NpcState.loadResource(actor.spriteId)) != null)
                    sprite.paintState(g, actor, screenX, spriteY, GameScreen.frameCounter);
                Sprite overlaySprite;
                if (actor.overlay != null && (overlaySprite = NpcState.loadResource(actor.overlay)) != null)
                {
                    // An overlayFrame of 127 means the overlay follows the actor's own animFrame
                    // instead of a fixed frame.
                    byte frame = actor.overlayFrame == 127 ? actor.animFrame : actor.overlayFrame;
                    int overlayX = screenX + actor.offsetX;
                    // Outside GameScreen.mode 0, the overlay is moved left by half the name width
                    // plus 2 px.
                    if (GameScreen.mode != 0)
                        overlayX -= actor.textWidths[0] / 2 + 2;
                    overlaySprite.paintFrame(g, overlayX, spriteY - actor.offsetY, frame, GameScreen.frameCounter);
                }
            }
        }

        // This second tile pass draws only the overlays whose cell byte 3 has 0x80 set, so those
        // overlays cover the actors painted above.
        drawTiles(g, colStart, colEnd, rowStart, rowEnd);
        // Labels are drawn only when GameScreen.mode is above 0. Actors without a first label are
        // skipped.
        if (GameScreen.mode > 0)
        {
            for (int n = 0; n < actors.size(); n++)
            {
                NpcState actor = (NpcState)actors.elementAt(n);
                int screenX = (actor.x << 3) - camX;
                int screenY = (actor.y << 3) - camY;
                if (screenX < -actor.width || screenX > viewWidth || screenY < 0 || screenY > viewHeight || !actor.visible || actor.labels[0] == null)
                    continue;
                drawActorLabel(g, actor, screenX, screenY);
            }

        }
        if (birdMode)
            drawBird(g);
        // animFrames comes from "<r>anim id,jump,x,y" and moves the first object whose byte 11
        // matches the id. A nonzero jump places it at (x,y) at once. Otherwise each axis steps 8
        // px per frame while at least 8 px away, so x 100 toward 130 goes 108, 116, 124 and then
        // stays. The new position is written back little-endian.
        if (animFrames != null)
        {
            int anim[] = animFrames;
            int offset = -1;
            for (int n = 0; n < objects.length / 12; n++)
                if ((objects[n * 12 + 11] & 0xff) == anim[0])
                {
                    offset = n * 12;
                    break;
                }

            if (offset != -1)
            {
                int objX = (objects[offset + 4] & 0xff) + ((objects[offset + 5] & 0xff) << 8);
                int objY = (objects[offset + 6] & 0xff) + ((objects[offset + 7] & 0xff) << 8);
                if (anim[1] != 0)
                {
                    objX = anim[2];
                    objY = anim[3];
                } else
                {
                    if (Math.abs(objX - anim[2]) >= 8)
                        objX += objX <= anim[2] ? 8 : -8;
                    if (Math.abs(objY - anim[3]) >= 8)
                        objY += objY <= anim[3] ? 8 : -8;
                }
                objects[offset + 4] = (byte)objX;
                objects[offset + 5] = (byte)(objX >> 8);
                objects[offset + 6] = (byte)objY;
                objects[offset + 7] = (byte)(objY >> 8);
                if (Math.abs(objX - anim[2]) <= 8)
                {
                    Math.abs(objY - anim[3]);
                }
            }
        }
        // The dice overlay is painted over everything: the game's own paint, then the face image
        // clipped to 62x22 near the top centre. The option box is shown only while the game queue
        // is empty.
        if (fight != null)
        {
            fight.paint(g);
            int faceX = viewWidth / 2 - 30;
            if (fight.faceImage != null)
            {
                g.setClip(faceX, 2, 62, 22);
                g.drawImage(fight.faceImage, faceX, 2, 20);
            }
            if (GameScreen.game.queue.size() == 0)
                GameScreen.drawDiceBox(g, fight.options[0], fight.options[1], false);
        }
    }

    /**
     * Drains the pending queue in order. A byte-array entry is a binary packet and a String goes
     * to runCommand. A nonzero result removes the entry and 0 leaves it and moves on. A negative
     * result returns at once: -1 while a map is still awaited, -2 after switching to combat.
     * Returns 0 once every entry has been looked at.
     */
    public final byte selectCode(Vector pending)
    {
        if (GameScreen.hasLogin)
        {
            if (GameScreen.pendingMapName == null || GameScreen.pendingMapData == null)
                return -1;
            loadMap(GameScreen.pendingMapData);
            GameScreen.flushMapCache();
            GameScreen.hasLogin = false;
        }
        int i = 0;
        do
        {
            if (i >= pending.size())
                break;
            Object entry = pending.elementAt(i);
            byte result = 0;
            if (entry.getClass().isArray())
            {
                byte data[];
                // A packet carries a big-endian body length in bytes 0-1 and its type in byte 2.
                // Example: bytes 0,10 need at least 12 bytes. A packet shorter than 3 bytes or
                // shorter than its length + 2 is dropped with result 1.
                if ((data = (byte[])entry).length < 3 || data.length < (data[0] << 8) + (data[1] & 0xff) + 2)
                    result = 1;
                else
                {
                    // The body starts at index 3, and result 1 marks the packet as consumed unless
                    // a branch changes it.
                    readPos = 3;
                    result = 1;
                    if (data[2] == 1)
                    {
                        if (data[readPos] != 0 && data.length >= 7)
                        {
                            // Type 1 changes the map. Byte 3 is the name length plus 128 and the
                            // name follows from index 4. The last two characters are replaced by
                            // "sj", so "abcde" becomes "abcsj". The data comes from the pending
                            // download if the names match, otherwise from the cache.
                            String name = (new String(data, 4, (data[3] & 0xff) - 128)).trim();
                            if (!"".equals(name))
                            {
                                String mapName = name.substring(0, name.length() - 2) + "sj";
                                byte mapData[] = null;
                                if (GameScreen.pendingMapName != null && GameScreen.pendingMapData != null)
                                {
                                    if (mapName.equals(GameScreen.pendingMapName))
                                    {
                                        mapData = GameScreen.pendingMapData;
                                        GameScreen.flushMapCache();
                                    }
                                } else
                                {
                                    mapData = GameScreen.takeMapFromCache(mapName);
                                }
                                // With no map data yet, a download is requested and the packet is
                                // removed with -1, which stops the drain. The next selectCode call
                                // takes the hasLogin path once the data has arrived.
                                if (mapData == null)
                                {
                                    GameScreen.queueMessage("#map 60 " + mapName);
                                    GameScreen.hasLogin = true;
                                    GameScreen.loadProgress += 2;
                                    result = -1;
                                } else
                                {
                                    NpcState.cache.clear();
                                    loadMap(mapData);
                                }
                            }
                        }
                    } else
                    if (data[2] == 4)
                    {
                        // Type 4 adds actors from records of label, sprite, frame, id, tileX and
                        // tileY. An id below 1000 is checked against GameScreen.capacity only when
                        // its record ends exactly at the packet end, and only then is loadedCount
                        // raised. Every other record is added without the check.
                        while (readPos < data.length - 6) 
                        {
                            String label = readString(data, readPos);
                            int sprite = readVarInt(data, readPos);
                            byte frame = (byte)readVarInt(data, readPos);
                            short id = (short)readVarInt(data, readPos);
                            int tileX = readVarInt(data, readPos);
                            int tileY = readVarInt(data, readPos);
                            if (id < 1000 && readPos >= data.length)
                            {
                                if (loadedCount < GameScreen.capacity)
                                {
                                    addActor(label, sprite, frame, id, tileX, tileY);
                                    loadedCount++;
                                }
                            } else
                            {
                                addActor(label, sprite, frame, id, tileX, tileY);
                            }
                        }
                    } else
                    if (data[2] == 5)
                    {
                        // Type 5 skips one leading value, then reads (id, step) pairs and appends
                        // each step as decimal text to that actor's pendingText. Unknown ids are
                        // skipped but their bytes are still read.
                        readVarInt(data, readPos);
                        while (readPos < data.length) 
                        {
                            short id = (short)readVarInt(data, readPos);
                            byte step = (byte)readVarInt(data, readPos);
                            NpcState actor;
                            if ((actor = findActor(id)) != null)
                            {
                                if (actor.pendingText == null)
                                    actor.pendingText = "";
                                actor.pendingText = actor.pendingText + step;
                            }
                        }
                    } else
                    if (data[2] == 6)
                    {
                        // Type 6 removes each listed id in turn, one actor per id.
                        while (readPos < data.length) 
                            removeActor(readVarInt(data, readPos));
                    } else
                    if (data[2] == 7)
                    {
                        // Type 7 teleports an actor to a tile and sets its frame. Two middle
                        // values are read only to keep the cursor aligned. pickFrame then
                        // recomputes the direction from the new frame.
                        int id = readVarInt(data, readPos);
                        byte tileX = (byte)readVarInt(data, readPos);
                        byte tileY = (byte)readVarInt(data, readPos);
                        readVarInt(data, readPos);
                        readVarInt(data, readPos);
                        byte frame = (byte)readVarInt(data, readPos);
                        NpcState actor;
                        if ((actor = findActor(id)) != null)
                        {
                            moveActor(actor, tileX, tileY);
                            actor.animFrame = frame;
                            pickFrame(actor);
                        }
                    } else
                    if (data[2] == 13)
                    {
                        // Type 13 replaces the actor's first label. textWidths is not updated
                        // here.
                        NpcState actor;
                        if ((actor = findActor(readVarInt(data, readPos))) != null)
                            actor.labels[0] = readString(data, readPos);
                    } else
                    if (data[2] == 15)
                    {
                        // Type 15 teleports the first actor onto the second actor's tile, skipping
                        // two values before the frame. Nothing happens unless both ids exist.
                        NpcState mover = findActor(readVarInt(data, readPos));
                        NpcState anchor = findActor(readVarInt(data, readPos));
                        readVarInt(data, readPos);
                        readVarInt(data, readPos);
                        byte frame = (byte)readVarInt(data, readPos);
                        if (mover != null && anchor != null)
                        {
                            moveActor(mover, anchor.tileX, anchor.tileY);
                            mover.animFrame = frame;
                            pickFrame(mover);
                        }
                    } else
                    if (data[2] == 19)
                    {
                        // Type 19 swaps the sprite id and zeroes width and height.
                        NpcState actor = findActor(readVarInt(data, readPos));
                        int sprite = readVarInt(data, readPos);
                        if (actor != null)
                        {
                            actor.spriteId = "" + sprite;
                            actor.width = 0;
                            actor.height = 0;
                        }
                    } else
                    if (data[2] == 20)
                    {
                        // Type 20 reads (id, colour index) pairs while at least two bytes remain,
                        // mapping each index through colorOf into the first label colour.
                        while (readPos < data.length - 1) 
                        {
                            short id = (short)readVarInt(data, readPos);
                            byte color = (byte)readVarInt(data, readPos);
                            NpcState actor;
                            if ((actor = findActor(id)) != null)
                                actor.colors[0] = colorOf(color);
                        }
                    } else
                    if (data[2] == 23)
                    {
                        // Type 23 sets the ground bytes (0 and 1) of listed cells. All four values
                        // are read before the range check, so a rejected cell still keeps the
                        // cursor aligned.
                        while (readPos < data.length) 
                        {
                            byte col = (byte)readVarInt(data, readPos);
                            byte row = (byte)readVarInt(data, readPos);
                            byte ground = (byte)readVarInt(data, readPos);
                            byte edges = (byte)readVarInt(data, readPos);
                            if (col < 0 || col >= mapCols || row < 0 || row >= mapRows)
                                continue;
                            tileData[row * mapCols + col << 2] = ground;
                            tileData[(row * mapCols + col << 2) + 1] = edges;
                        }
                    } else
                    if (data[2] == 25)
                    {
                        // Type 25 sets the overlay byte and the flags byte (2 and 3) of listed
                        // cells, with the same read-then-check order.
                        while (readPos < data.length) 
                        {
                            byte col = (byte)readVarInt(data, readPos);
                            byte row = (byte)readVarInt(data, readPos);
                            byte overlay = (byte)readVarInt(data, readPos);
                            byte flags = (byte)readVarInt(data, readPos);
                            if (col < 0 || col >= mapCols || row < 0 || row >= mapRows)
                                continue;
                            tileData[(row * mapCols + col << 2) + 2] = overlay;
                            tileData[(row * mapCols + col << 2) + 3] = flags;
                        }
                    } else
                    if (data[2] == 27)
                    {
                        // Type 27 sets only byte 3, the flags byte whose 0x80 bit moves the
                        // overlay above actors.
                        while (readPos < data.length) 
                        {
                            byte col = (byte)readVarInt(data, readPos);
                            byte row = (byte)readVarInt(data, readPos);
                            byte flags = (byte)readVarInt(data, readPos);
                            if (col < 0 || col >= mapCols || row < 0 || row >= mapRows)
                                continue;
                            tileData[(row * mapCols + col << 2) + 3] = flags;
                        }
                    } else
                    if (data[2] == 29)
                    {
                        // Type 29 upserts trigger records. A matching (col,row) record gets the
                        // 16-bit value little-endian, otherwise the table grows by one 4-byte
                        // record. Duplicates cannot be created because the first match is always
                        // updated.
                        while (readPos < data.length) 
                        {
                            byte col = (byte)readVarInt(data, readPos);
                            byte row = (byte)readVarInt(data, readPos);
                            short value = (short)readVarInt(data, readPos);
                            boolean found = false;
                            for (int n = 0; n < npcTable.length / 4; n++)
                            {
                                if (npcTable[n << 2] != col || npcTable[(n << 2) + 1] != row)
                                    continue;
                                npcTable[(n << 2) + 2] = (byte)value;
                                npcTable[(n << 2) + 3] = (byte)(value >> 8);
                                found = true;
                                break;
                            }

                            if (!found)
                            {
                                byte grown[] = new byte[npcTable.length + 4];
                                System.arraycopy(npcTable, 0, grown, 0, npcTable.length);
                                grown[npcTable.length] = col;
                                grown[npcTable.length + 1] = row;
                                grown[npcTable.length + 2] = (byte)value;
                                grown[npcTable.length + 3] = (byte)(value >> 8);
                                npcTable = grown;
                            }
                        }
                    } else
                    if (data[2] == 31)
                    {
                        // Type 31 sets an actor's overlay sprite, frame and offsets. A packet that
                        // ends right after the id clears the overlay instead.
                        NpcState actor;
                        if ((actor = findActor(readVarInt(data, readPos))) != null)
                            if (readPos < data.length)
                            {
                                actor.overlay = "" + readVarInt(data, readPos);
                                actor.overlayFrame = (byte)readVarInt(data, readPos);
                                actor.offsetX = (byte)readVarInt(data, readPos);
                                actor.offsetY = (byte)readVarInt(data, readPos);
                            } else
                            {
                                actor.overlay = null;
                            }
                    } else
                    if (data[2] == 41)
                    {
                        // Type 41 passes the item string to the actor's loadMenuItems.
                        short id = (short)readVarInt(data, readPos);
                        String items = readString(data, readPos);
                        NpcState actor;
                        if ((actor = findActor(id)) != null)
                            actor.loadMenuItems(items);
                    }
                }
            } else
            {
                result = runCommand((String)entry);
            }
            if (result != 0)
            {
                if (pending.size() > i)
                    pending.removeElementAt(i);
                if (result < 0)
                    return result;
            } else
            {
                i++;
            }
        } while (true);
        return 0;
    }

    /**
     * Handles one text command. Returns 1 for any "<cid" or "<r>" command, consumed even if
     * unknown, 0 for other text, which stays queued, and -2 after switching to the battle scene.
     */
    private byte runCommand(String s)
    {
        if (s.startsWith("<cid"))
        {
            // The text after "<cid" and one separator is kept, and pendingIndex becomes the sum of
            // its char codes, so "<cid ab" gives 97 + 98 = 195.
            GameScreen.sessionText = s.substring(5);
            GameScreen.pendingIndex = 0;
            for (int i = 0; i < GameScreen.sessionText.length(); i++)
                GameScreen.pendingIndex += GameScreen.sessionText.charAt(i);

            return 1;
        }
        if (s.equals("<r>bird"))
        {
            birdMode = true;
            wanderState = new int[7];
            return 1;
        }
        if (s.equals("<r>stop"))
        {
            mode = -4;
            return 1;
        }
        if (s.equals("<r>noenter"))
        {
            GameScreen.paused = false;
            GameScreen.loadProgress = -1;
            return 1;
        }
        if (s.startsWith("<r>auto"))
        {
            // The flag is the character at index 8, so "<r>auto 1" sets ready and any other
            // character clears it.
            if (s.charAt(8) == '1')
                GameScreen.ready = true;
            else
                GameScreen.ready = false;
            return 1;
        }
        if (s.equals("<r>cnt"))
        {
            GameScreen.paused = false;
            GameScreen.loadProgress = -1;
            return 1;
        }
        if (s.startsWith("<r>npc"))
        {
            NpcState actor;
            // The format is "<r>npc ID:text": the id runs from index 7 up to the first colon.
            // "<r>npc 12:hi" stores "hi" as the rawText of actor 12.
            if ((actor = findActor(Integer.parseInt(s.substring(7, s.indexOf(":"))))) != null)
                actor.rawText = s.substring(s.indexOf(":") + 1);
            return 1;
        }
        if (s.startsWith("<r>info"))
        {
            NpcState actor;
            // "<r>info ID:text" uses the same layout with the id from index 8, storing into
            // menuText.
            if ((actor = findActor(Integer.parseInt(s.substring(8, s.indexOf(":"))))) != null)
                actor.menuText = s.substring(s.indexOf(":") + 1);
            return 1;
        }
        if (s.startsWith("<r>turn"))
        {
            // The comma-separated ids from index 8 are each marked turned, and unknown ids are
            // ignored.
            GameScreen.instance.setTokenizer(s, 8, ",");
            String token;
            while ((token = GameScreen.instance.nextToken()) != null)
            {
                NpcState actor;
                if ((actor = findActor(Integer.parseInt(token))) != null)
                    actor.turned = true;
            }

            return 1;
        }
        if (s.startsWith("<r>walk"))
        {
            // "<r>walk ID" sets the controlled actor, recentres with a full buffer rebuild and
            // sets mode 0, which is the only mode keyToIndex moves in.
            targetId = (short)Integer.parseInt(s.substring(8));
            target = findActor(targetId);
            if (target != null)
                centerOn(target);
            mode = 0;
            return 1;
        }
        if (s.startsWith("<r>follow"))
        {
            // "<r>follow ID" recentres the same way but sets mode -3, so direction keys no longer
            // move the target.
            targetId = (short)Integer.parseInt(s.substring(10));
            target = findActor(targetId);
            if (target != null)
                centerOn(target);
            mode = -3;
            return 1;
        }
        if (s.startsWith("<r>monster"))
        {
            monsterId = Integer.parseInt(s.substring(11));
            return 1;
        }
        if (s.startsWith("<r>killcycle "))
        {
            // The value from index 13 is scaled by 1000/150, so "<r>killcycle 20" gives 133.
            killCycle = Integer.parseInt(s.substring(13)) * 1000 / 150;
            return 1;
        }
        if (s.startsWith("<r>combat"))
        {
            // Builds the battle background. With a known view size, the camera is placed at the
            // map centre, a fresh buffer is painted and the above-actor overlays are added, and
            // that buffer image becomes the background. Without one, a blank screen-sized image is
            // used. A frame is drawn over it, the scene is switched and -2 stops the queue drain.
            BattleView battleview = new BattleView();
            GameScreen.game.battleResult = null;
            battleview.selectedPetId = (short)Integer.parseInt(s.substring(10));
            Graphics g;
            if (viewWidth > 0 && viewHeight > 0)
            {
                setCamera((mapCols / 2 << 4) - viewWidth / 2, (mapRows / 2 << 4) - viewHeight / 2);
                buildBackBuffer(camX, camY);
                battleview.background = frontBuffer;
                g = battleview.background.getGraphics();
                drawTiles(g, camX / 16 - 1, (camX + viewWidth) / 16 + 1, camY / 16 - 1, (camY + viewHeight) / 16 + 1);
            } else
            {
                viewWidth = GameScreen.screenWidth;
                viewHeight = GameScreen.screenHeight;
                battleview.background = Image.createImage(viewWidth, viewHeight);
                g = battleview.background.getGraphics();
            }
            GameScreen.drawTiledBar(g, 0, 0, viewWidth, viewHeight);
            GameScreen.drawFrameBack(g, GameScreen.screenWidth / 2 - 66, GameScreen.screenHeight / 2 - 30);
            GameScreen.scene = battleview;
            GameScreen.game.queue.removeAllElements();
            return -2;
        }
        if (s.startsWith("<r>hide"))
        {
            // "<r>hide" and "<r>show" take comma-separated object ids from index 8 and set each
            // object's visibility byte.
            setVisible(s, (byte)0);
            return 1;
        }
        if (s.startsWith("<r>show"))
        {
            setVisible(s, (byte)1);
            return 1;
        }
        if (s.startsWith("<r>anim"))
        {
            // Exactly four comma-separated integers are read from index 8 into animFrames, which
            // draw then uses every frame.
            animFrames = new int[4];
            GameScreen.instance.setTokenizer(s, 8, ",");
            for (int n = 0; n < animFrames.length; n++)
                animFrames[n] = Integer.parseInt(GameScreen.instance.nextToken());

            return 1;
        }
        if (s.startsWith("<r>fu"))
        {
            // The character at index 5 selects the action. '0' starts a dice game placed by target
            // id, tileX and tileY from index 7. '1' ends it. '2' and '3' push the text from index
            // 7 into the messages, and '2' also starts the 20-tick countdown. '4' resets state so
            // another award can fire.
            int subCommand = s.charAt(5);
            if (subCommand == 48)
            {
                GameScreen.game.inBattleMode = true;
                fight = new DiceAnimation();
                fight.frame = -1;
                fight.wait = -1;
                GameScreen.instance.setTokenizer(s, 7, ",");
                int n = 0;
                String token;
                for (; (token = GameScreen.instance.nextToken()) != null; n++)
                    if (n == 0)
                        targetId = (short)Integer.parseInt(token);
                    else
                    if (n == 1)
                        fight.tileX = Integer.parseInt(token);
                    else
                    {
                        fight.tileY = Integer.parseInt(token);
                        break;
                    }

                // The target is snapped onto the game's tile with prevX/prevY equal to x/y, so no
                // step is in progress, and then centred with a full redraw.
                if (target == null)
                    target = findActor(targetId);
                if (target != null)
                {
                    target.tileX = fight.tileX;
                    target.tileY = fight.tileY;
                    target.x = 2 * target.tileX;
                    target.y = 2 * target.tileY;
                    target.prevX = target.x;
                    target.prevY = target.y;
                    centerOn(target);
                }
            } else
            if (subCommand == 49)
            {
                GameScreen.game.inBattleMode = false;
                fight = null;
            } else
            if (subCommand == 50 || subCommand == 51)
            {
                GameScreen.game.queue.removeAllElements();
                GameScreen.game.active = false;
                GameScreen.messages.addElement(s.substring(7));
                if (subCommand == 50)
                    fight.countdown = 20;
            } else
            if (subCommand == 52)
                fight.state = 0;
            return 1;
        }
        if (s.startsWith("<r>"))
            return 1;
        else
            return 0;
    }

    /**
     * Creates a visible actor on the given tile in half-tile coordinates, so tile 3 becomes x = 6.
     * Ids from 0 to 4096 get the colour 0xffffff.
     */
    private void addActor(String label, int sprite, int frame, int id, int tileX, int tileY)
    {
        NpcState actor;
        (actor = new NpcState()).visible = true;
        actor.labels[0] = label;
        actor.textWidths[0] = GameScreen.font.stringWidth(actor.labels[0]);
        if (sprite > 0)
            actor.spriteId = "" + sprite;
        actor.animFrame = (byte)frame;
        actor.npcId = (short)id;
        actor.tileX = tileX;
        actor.tileY = tileY;
        actor.x = actor.tileX << 1;
        actor.y = actor.tileY << 1;
        actor.prevX = actor.x;
        actor.prevY = actor.y;
        if (actor.npcId >= 0 && actor.npcId <= 4096)
        {
            actor.colors[0] = 0xffffff;
        } else
        {
            // the top bits of the id carry the label colour
            actor.colors[0] = colorOf(actor.npcId >> 12 & 0xF);
            actor.npcId &= 0xfff;
        }
        // Only ids below 999 have their direction derived from the start frame.
        if (actor.npcId < 999)
            pickFrame(actor);
        actors.addElement(actor);
    }

    /**
     * Maps frame ranges to direction codes: 0-1 gives 6, 2-3 gives 1, 4-5 gives 2 and anything
     * higher gives 5. The code is stored in the actor and also returned.
     */
    private static int pickFrame(NpcState actor)
    {
        if (actor.animFrame < 2)
            actor.direction = 6;
        else
        if (actor.animFrame < 4)
            actor.direction = 1;
        else
        if (actor.animFrame < 6)
            actor.direction = 2;
        else
            actor.direction = 5;
        return actor.direction;
    }

    /**
     * For each comma-separated id from index 8, only the first object whose byte 11 matches gets
     * byte 10 set. Ids with no matching object are ignored.
     */
    private void setVisible(String s, byte visible)
    {
        GameScreen.instance.setTokenizer(s, 8, ",");
        String token;
        while ((token = GameScreen.instance.nextToken()) != null) 
        {
            int objectId = Integer.parseInt(token);
            for (int n = 0; n < objects.length / 12; n++)
            {
                if ((objects[n * 12 + 11] & 0xff) != objectId)
                    continue;
                objects[n * 12 + 10] = visible;
                break;
            }

        }
    }

    /**
     * Allocates a new front buffer and paints every tile in the range around the given top-left
     * pixel. Because this bypasses the scroll copy, callers must sync prevCamX/prevCamY. It also
     * sets loadProgress to -1.
     */
    private void buildBackBuffer(int left, int top)
    {
        frontBuffer = Image.createImage(viewWidth, viewHeight);
        frontGraphics = frontBuffer.getGraphics();
        frontGraphics.setFont(GameScreen.font);
        int colStart = left / 16 - 1;
        int colEnd = (left + viewWidth) / 16 + 1;
        int rowStart = top / 16 - 1;
        int rowEnd = (top + viewHeight) / 16 + 1;
        for (int row = rowStart; row < rowEnd; row++)
        {
            if (row < 0 || row >= mapRows)
                continue;
            int tileY = (row << 4) - top;
            for (int col = colStart; col < colEnd; col++)
            {
                if (col < 0 || col >= mapCols)
                    continue;
                int tileX = (col << 4) - left;
                if (tileX >= -16 && tileX <= viewWidth && tileY >= -16 && tileY <= viewHeight)
                    drawTile(frontGraphics, col, row, tileX, tileY);
            }

        }

        GameScreen.loadProgress = -1;
    }

    /**
     * Draws one 16x16 cell. If the low nibble of byte 0 is below 15, it picks a tile sheet and
     * builds the cell from four 8x8 quarters chosen by the edge bits in byte 1. Otherwise byte 1
     * is a plain tile image index, where 255 means none. The overlay is drawn here only when byte
     * 3 lacks 0x80.
     */
    private void drawTile(Graphics g, int col, int row, int x, int y)
    {
        int index = row * mapCols + col << 2;
        int sheetIndex;
        if ((sheetIndex = tileData[index] & 0xf) < 15)
        {
            TileSheet tilesheet = tileSets[sheetIndex];
            // Sheets with mirrored set advance on every frame, while the others advance every
            // second frame.
            int tick = tilesheet.mirrored ? GameScreen.frameCounter : GameScreen.frameCounter / 2;
            byte edges = tileData[index + 1];
            byte parts[] = new byte[4];
            boolean top = (edges & 1) > 0;
            boolean left = (edges & 2) > 0;
            boolean right = (edges & 4) > 0;
            boolean bottom = (edges & 8) > 0;
            boolean cornerTopLeft = (edges & 0x10) > 0;
            boolean cornerTopRight = (edges & 0x20) > 0;
            boolean cornerBottomLeft = (edges & 0x40) > 0;
            boolean cornerBottomRight = (edges & 0x80) > 0;
            // Each quarter picks a part number: 0-3 for plain, 4-7 for a side edge, 8-11 for a top
            // or bottom edge, 12-15 for both, and 16-19 for an inner corner, used only when
            // neither edge is set. Example: edges 0x03 (top and left) give parts 12, 9, 6 and 3.
            if (left && top)
                parts[0] = 12;
            else
            if (left && !top)
                parts[0] = 4;
            else
            if (!left && top)
                parts[0] = 8;
            else
            if (!left && !top && cornerTopLeft)
                parts[0] = 16;
            else
                parts[0] = 0;
            if (right && top)
                parts[1] = 13;
            else
            if (right && !top)
                parts[1] = 5;
            else
            if (!right && top)
                parts[1] = 9;
            else
            if (!right && !top && cornerTopRight)
                parts[1] = 17;
            else
                parts[1] = 1;
            if (left && bottom)
                parts[2] = 14;
            else
            if (left && !bottom)
                parts[2] = 6;
            else
            if (!left && bottom)
                parts[2] = 10;
            else
            if (!left && !bottom && cornerBottomLeft)
                parts[2] = 18;
            else
                parts[2] = 2;
            if (right && bottom)
                parts[3] = 15;
            else
            if (right && !bottom)
                parts[3] = 7;
            else
            if (!right && bottom)
                parts[3] = 11;
            else
            if (!right && !bottom && cornerBottomRight)
                parts[3] = 19;
            else
                parts[3] = 3;
            // frameData holds 20 entries per frame, one column per part number. Each quarter is
            // drawn shifted left by 8 px times that column so that column shows through its 8x8
            // clip. A frameCount of 0 or less always uses frame 0.
            int frame = tilesheet.frameCount <= 0 ? 0 : tick % tilesheet.frameCount;
            g.setClip(x, y, 8, 8);
            g.drawImage(tilesheet.image, x - 8 * tilesheet.frameData[frame * 20 + parts[0]], y, 20);
            g.setClip(x + 8, y, 8, 8);
            g.drawImage(tilesheet.image, x + 8 - 8 * tilesheet.frameData[frame * 20 + parts[1]], y, 20);
            g.setClip(x, y + 8, 8, 8);
            g.drawImage(tilesheet.image, x - 8 * tilesheet.frameData[frame * 20 + parts[2]], y + 8, 20);
            g.setClip(x + 8, y + 8, 8, 8);
            g.drawImage(tilesheet.image, x + 8 - 8 * tilesheet.frameData[frame * 20 + parts[3]], y + 8, 20);
        } else
        {
            g.setClip(x, y, 16, 16);
            int imageIndex;
            // Tile images are strips of 16 tiles, so index 37 draws strip 2 shifted left 80 px to
            // expose column 5.
            if ((imageIndex = tileData[index + 1] & 0xff) < 255)
                g.drawImage(tileImages[imageIndex / 16], x - 16 * (imageIndex % 16), y, 20);
        }
        if ((tileData[index + 3] & 0x80) == 0)
            drawOverlay(g, col, row, x, y, GameScreen.frameCounter);
    }

    /**
     * The above-actor overlay pass draws only cells whose byte 3 has 0x80 set. Unlike the buffer
     * builder, its end row and column are inclusive.
     */
    private void drawTiles(Graphics g, int colStart, int colEnd, int rowStart, int rowEnd)
    {
        for (int row = rowStart; row < rowEnd + 1; row++)
        {
            if (row < 0 || row >= mapRows)
                continue;
            int tileY = (row << 4) - camY;
            for (int col = colStart; col < colEnd + 1; col++)
            {
                if (col < 0 || col >= mapCols)
                    continue;
                int tileX = (col << 4) - camX;
                if (tileX > -16 && tileX < viewWidth && tileY > -16 && tileY < viewHeight && (tileData[(row * mapCols + col << 2) + 3] & 0x80) > 0)
                    drawOverlay(g, col, row, tileX, tileY, GameScreen.frameCounter);
            }

        }

    }

    /**
     * Byte 2 of the cell is the overlay tile, and 255 means none. tileFlags gives the number of
     * extra frames, which are stored at the following indices. Example: flags 3 at tick 10 gives
     * 10/2 % 4 = 1, so overlay+1 is drawn.
     */
    private void drawOverlay(Graphics g, int col, int row, int x, int y, int tick)
    {
        int index = row * mapCols + col << 2;
        int overlay;
        if ((overlay = tileData[index + 2] & 0xff) == 255)
            return;
        if (tileFlags[overlay] > 0)
            overlay += tick / 2 % (tileFlags[overlay] + 1);
        g.setClip(x, y, 16, 16);
        g.drawImage(tileImages[overlay / 16], x - 16 * (overlay % 16), y, 20);
    }

    /**
     * wanderState[0] holds a direction 0..3, and for each of two birds the slots 1+3n, 2+3n and
     * 3+3n hold an alive flag, x and y. When both are idle, a spawn happens on about one call in
     * 60. The spawn call places one or two birds and returns without drawing anything.
     */
    private void drawBird(Graphics g)
    {
        if (wanderState[1] <= 0 && wanderState[4] <= 0)
        {
            if (GameScreen.random.nextInt() % 60 != 0)
                return;
            int count = 1;
            if (GameScreen.random.nextInt() > 0)
                count = 2;
            wanderState = new int[7];
            wanderState[0] = Math.abs(GameScreen.random.nextInt() % 4);
            for (int n = 0; n < count; n++)
            {
                wanderState[1 + n * 3] = 1;
                // Directions 0 and 1 start near the map's horizontal centre (±7 px) at the top or
                // bottom edge. Directions 2 and 3 start near the vertical centre at the right or
                // left edge. A second bird is offset 10 px further out.
                if (wanderState[0] == 0 || wanderState[0] == 1)
                {
                    wanderState[2 + n * 3] = (mapCols << 3) + GameScreen.random.nextInt() % 8;
                    if (wanderState[0] == 0)
                        wanderState[3 + n * 3] = 0 + n * 10;
                    else
                        wanderState[3 + n * 3] = 16 * mapRows - n * 10;
                } else
                {
                    wanderState[3 + n * 3] = (mapRows << 3) + GameScreen.random.nextInt() % 8;
                    if (wanderState[0] == 2)
                        wanderState[2 + n * 3] = 16 * mapCols - n * 10;
                    else
                        wanderState[2 + n * 3] = 0 + n * 10;
                }
            }

            return;
        }
        if (wanderSprite == null)
            wanderSprite = NpcState.loadResource("66");
        if (wanderSprite == null)
            return;
        // Each bird moves 6 px along its direction and, on about one frame in three, drifts 3 px
        // sideways. A bird outside the view range has its alive flag cleared instead of being
        // drawn. The frame is (direction << 1) + 1.
        for (int n = 0; n < 2; n++)
        {
            if (wanderState[0] == 2 || wanderState[0] == 3)
            {
                if (wanderState[0] == 2)
                    wanderState[2 + n * 3] -= 6;
                else
                    wanderState[2 + n * 3] += 6;
                if (GameScreen.random.nextInt() % 3 == 0)
                    if (GameScreen.random.nextInt() > 0)
                        wanderState[3 + n * 3] += 3;
                    else
                        wanderState[3 + n * 3] -= 3;
            } else
            {
                if (wanderState[0] == 0)
                    wanderState[3 + n * 3] += 6;
                else
                    wanderState[3 + n * 3] -= 6;
                if (GameScreen.random.nextInt() % 3 == 0)
                    if (GameScreen.random.nextInt() > 0)
                        wanderState[2 + n * 3] += 3;
                    else
                        wanderState[2 + n * 3] -= 3;
            }
            if (wanderState[n * 3 + 2] < -12 || wanderState[n * 3 + 2] > viewWidth || wanderState[n * 3 + 3] < 0 || wanderState[n * 3 + 3] > viewHeight)
            {
                wanderState[n * 3 + 1] = 0;
            } else
            {
                wanderSprite.paintFrame(g, wanderState[n * 3 + 2], wanderState[n * 3 + 3], (wanderState[0] << 1) + 1, GameScreen.frameCounter + GameScreen.random.nextInt() % 2);
            }
        }

    }

    /**
     * While running, names are only shown for ids of 1000 and above or for the target. In
     * GameScreen.mode 0, only the target is labelled. The lift rule matches the sprite offset so
     * the label follows the sprite.
     */
    private void drawActorLabel(Graphics g, NpcState actor, int x, int y)
    {
        if (GameScreen.running && actor.npcId < 1000 && actor.npcId != targetId)
            return;
        if (GameScreen.mode != 3 && !GameScreen.running || actor.npcId >= 1000 || actor.npcId == targetId)
        {
            if (GameScreen.mode == 0 && actor.npcId != targetId)
                return;
            int lift;
            if ((lift = tileData[actor.tileX + actor.tileY * mapCols << 2] >> 4 & 0xf) > 11)
                lift -= 15;
            labelX = x + actor.width / 2 - actor.textWidths[1] / 2;
            int baseY = y + (12 - lift);
            int nameX = x + actor.width / 2 - actor.textWidths[0] / 2;
            int nameY = baseY - actor.height - GameScreen.fontHeight;
            // In mode 2, when a second label exists, that label takes the name row and the name
            // moves one font height higher. labelX is centred on the second label's width.
            if (GameScreen.mode == 2 && actor.labels[1] != null)
            {
                GameScreen.drawText(g, labelX + 1, nameY + 1, actor.labels[1], 0);
                GameScreen.drawText(g, labelX, nameY, actor.labels[1], actor.colors[1]);
                if (actor.colors[0] != 0xff0000 && actor.colors[0] != 255)
                    GameScreen.drawText(g, nameX + 1, nameY + 1 - GameScreen.fontHeight, actor.labels[0], 0);
                else
                    GameScreen.drawText(g, nameX + 1, nameY + 1 - GameScreen.fontHeight, actor.labels[0], 0xffffff);
                GameScreen.drawText(g, nameX, nameY - GameScreen.fontHeight, actor.labels[0], actor.colors[0]);
                return;
            }
            // Each name is drawn twice, first one pixel down and right as a shadow in colour 0.
            // The shadow switches to 0xffffff when the name colour is 0xff0000 or 255, which are
            // colorOf indices 6 and 7.
            if (actor.colors[0] != 0xff0000 && actor.colors[0] != 255)
                GameScreen.drawText(g, nameX + 1, nameY + 1, actor.labels[0], 0);
            else
                GameScreen.drawText(g, nameX + 1, nameY + 1, actor.labels[0], 0xffffff);
            GameScreen.drawText(g, nameX, nameY, actor.labels[0], actor.colors[0]);
        }
    }

    /**
     * Reads the map header: byte 2 low nibble holds the sheet count, bytes 4-5 the sheet table,
     * byte 6 the tile count, bytes 8-9 the tile flags immediately followed by the image table,
     * byte 10 the object count, bytes 12-13 the object table, byte 14 the trigger count and bytes
     * 16-17 the trigger table. Bytes 18-19 give columns and rows, and cell data starts at 20.
     * Offsets and lengths are little-endian.
     */
    private void loadMap(byte data[])
    {
        actors.removeAllElements();
        animTiles.removeAllElements();
        objects = new byte[0];
        objectImages = null;
        int sheetCount = data[2] & 0xf;
        int sheetTable = (data[4] & 0xff) + ((data[5] & 0xff) << 8);
        tileSets = new TileSheet[sheetCount];
        for (int n = 0; n < sheetCount; n++)
        {
            int offset = (data[sheetTable + n * 4] & 0xff) + ((data[sheetTable + n * 4 + 1] & 0xff) << 8);
            int length = (data[sheetTable + n * 4 + 2] & 0xff) + ((data[sheetTable + n * 4 + 3] & 0xff) << 8);
            tileSets[n] = new TileSheet(data, offset, length);
        }

        int tileCount = data[6] & 0xff;
        int flagsOffset = (data[8] & 0xff) + ((data[9] & 0xff) << 8);
        tileFlags = new byte[tileCount];
        System.arraycopy(data, flagsOffset, tileFlags, 0, tileFlags.length);
        // One strip image covers 16 tiles and the count rounds up, so 40 tiles need 3 images.
        int imageCount = tileCount / 16;
        if (tileCount % 16 != 0)
            imageCount++;
        tileImages = new Image[imageCount];
        int imageTable = flagsOffset + tileCount;
        for (int n = 0; n < imageCount; n++)
        {
            int offset = (data[imageTable + n * 4] & 0xff) + ((data[imageTable + n * 4 + 1] & 0xff) << 8);
            int length = (data[imageTable + n * 4 + 2] & 0xff) + ((data[imageTable + n * 4 + 3] & 0xff) << 8);
            tileImages[n] = Image.createImage(data, offset, length);
        }

        int objectCount;
        if ((objectCount = data[10] & 0xff) > 0)
        {
            objectImages = new Vector();
            int objectTable = (data[12] & 0xff) + ((data[13] & 0xff) << 8);
            objects = new byte[objectCount * 12];
            System.arraycopy(data, objectTable, objects, 0, objects.length);
            for (int n = 0; n < objectCount; n++)
            {
                int offset = (data[objectTable + n * 12] & 0xff) + ((data[objectTable + n * 12 + 1] & 0xff) << 8);
                int length = (data[objectTable + n * 12 + 2] & 0xff) + ((data[objectTable + n * 12 + 3] & 0xff) << 8);
                // objectImages holds pairs of (data offset, image) so shared images load once
                boolean found = false;
                // The image index stored in byte 0 is the Vector slot of the image, always odd.
                // The first distinct offset gets slots 0 and 1 and index 1.
                for (int m = 0; m < objectImages.size(); m += 2)
                    if (offset == ((Integer)objectImages.elementAt(m)).intValue())
                    {
                        objects[n * 12] = (byte)(m + 1);
                        found = true;
                        break;
                    }

                if (!found)
                {
                    objectImages.addElement(new Integer(offset));
                    objectImages.addElement(Image.createImage(data, offset, length));
                    objects[n * 12] = (byte)(objectImages.size() - 1);
                }
            }

        }
        int triggerCount = data[14] & 0xff;
        int triggerOffset = (data[16] & 0xff) + ((data[17] & 0xff) << 8);
        npcTable = new byte[triggerCount << 2];
        System.arraycopy(data, triggerOffset, npcTable, 0, npcTable.length);
        mapCols = data[18];
        mapRows = data[19];
        tileData = new byte[mapCols * mapRows << 2];
        System.arraycopy(data, 20, tileData, 0, tileData.length);
        // Records the cells that draw must repaint every frame: sheet cells with more than one
        // frame, and plain tiles or overlays with animation frames that are not in the 0x80
        // above-actor layer. Each cell is added at most once thanks to the continue statements.
        for (int row = 0; row < mapRows; row++)
        {
            for (int col = 0; col < mapCols; col++)
            {
                int index = row * mapCols + col << 2;
                int sheetIndex;
                if ((sheetIndex = tileData[index] & 0xf) < 15)
                {
                    if (tileSets[sheetIndex].frameCount > 1)
                    {
                        byte cell[] = new byte[2];
                        cell[0] = (byte)col;
                        cell[1] = (byte)row;
                        animTiles.addElement(cell);
                        continue;
                    }
                } else
                {
                    int imageIndex;
                    if ((imageIndex = tileData[index + 1] & 0xff) < 255 && (tileData[index + 3] & 0x80) == 0 && tileFlags[imageIndex] > 0)
                    {
                        byte cell[] = new byte[2];
                        cell[0] = (byte)col;
                        cell[1] = (byte)row;
                        animTiles.addElement(cell);
                        continue;
                    }
                }
                int overlay;
                if ((overlay = tileData[index + 2] & 0xff) < 255 && (tileData[index + 3] & 0x80) == 0 && tileFlags[overlay] > 0)
                {
                    byte cell[] = new byte[2];
                    cell[0] = (byte)col;
                    cell[1] = (byte)row;
                    animTiles.addElement(cell);
                }
            }

        }

        // The view is the map size capped at the screen, so an 8-column map gives a 128 px wide
        // view.
        viewWidth = 16 * mapCols <= GameScreen.screenWidth ? 16 * mapCols : GameScreen.screenWidth;
        viewHeight = 16 * mapRows <= GameScreen.screenHeight ? 16 * mapRows : GameScreen.screenHeight;
        GameScreen.screenGraphics.setFont(GameScreen.font);
        GameScreen.screenGraphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        frontBuffer = null;
        backBuffer = null;
        // Mode -4 from "<r>stop" survives map loads, while any other mode falls back to 0.
        if (mode != -4)
            mode = 0;
        lastTick = -1;
        birdMode = false;
        GameScreen.game.statusText = null;
        monsterId = 0;
        loadedCount = 0;
        GameScreen.paused = false;
    }

    /**
     * Teleports an actor with prevX/prevY equal to the new position, so no step is in progress,
     * and drops any queued pendingText. Always returns 1.
     */
    private static byte moveActor(NpcState actor, int tileX, int tileY)
    {
        actor.tileX = tileX;
        actor.tileY = tileY;
        actor.prevX = tileX << 1;
        actor.prevY = tileY << 1;
        actor.x = actor.prevX;
        actor.y = actor.prevY;
        if (actor.pendingText != null)
            actor.pendingText = null;
        return 1;
    }

    /**
     * Removes only the first actor with the id, lowering loadedCount for ids below 1000. A missing
     * id changes nothing.
     */
    private void removeActor(int id)
    {
        for (int n = 0; n < actors.size(); n++)
        {
            NpcState actor;
            if ((actor = (NpcState)actors.elementAt(n)).npcId != id)
                continue;
            actors.removeElementAt(n);
            if (actor.npcId < 1000)
                loadedCount--;
            return;
        }

    }

    /**
     * Clamps the camera to the map in pixels. Example: 20 columns give 320 px, so with a 176 px
     * view camX stays within 0..144. Because the view never exceeds the map, the upper bound is at
     * least 0.
     */
    private void setCamera(int x, int y)
    {
        camX = x;
        camY = y;
        if (camX < 0)
            camX = 0;
        else
        if (camX > (mapCols << 4) - viewWidth)
            camX = (mapCols << 4) - viewWidth;
        if (camY < 0)
            camY = 0;
        else
        if (camY > (mapRows << 4) - viewHeight)
            camY = (mapRows << 4) - viewHeight;
    }

    private void centerOn(NpcState actor)
    {
        // Centres on the actor's tile and rebuilds the whole background. Syncing prevCamX/prevCamY
        // afterwards stops the next draw from scroll-copying against a stale position.
        setCamera((actor.tileX << 4) - viewWidth / 2, (actor.tileY << 4) - viewHeight / 2);
        buildBackBuffer(camX, camY);
        prevCamX = camX;
        prevCamY = camY;
    }

    /**
     * Searches from the end, so with duplicate ids the most recent element in the current Vector
     * order wins.
     */
    private NpcState findActor(int id)
    {
        for (int n = actors.size() - 1; n >= 0; n--)
        {
            NpcState actor;
            if ((actor = (NpcState)actors.elementAt(n)).npcId == id)
                return actor;
        }

        return null;
    }

    /**
     * Takes half-tile coordinates. An odd coordinate is rejected only when both x and y exceed 2.
     * The first actor with an id of 1000 or above on that tile pauses the game and either shows
     * its menu text or requests one with "o 1 ID" and loadProgress 1. Returns whether an actor was
     * found.
     */
    public final boolean interact(int x, int y)
    {
        if ((x % 2 == 1 || y % 2 == 1) && x > 2 && y > 2)
            return false;
        for (int n = 0; n < actors.size(); n++)
        {
            NpcState actor;
            if ((actor = (NpcState)actors.elementAt(n)).tileX == x / 2 && actor.tileY == y / 2 && actor.npcId >= 1000)
            {
                String s = actor.buildMenuText();
                GameScreen.paused = true;
                if (s != null)
                    GameScreen.messages.addElement(s);
                else
                {
                    GameScreen.queueMessage("o 1 " + actor.npcId);
                    GameScreen.loadProgress = 1;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Returns the value of the first trigger record on the tile that fits. Values 1001..3999 match
     * any direction. Directional values need direction 5 for 12000..19999, 2 for 8000..11999, 6
     * for 6000..7999 and 1 for 5000..5999. Values 4000..4999 and values of 1000 or less give 0.
     */
    public final int getTriggerId(int x, int y, int direction)
    {
        if ((x % 2 == 1 || y % 2 == 1) && x > 2 && y > 2)
            return 0;
        int tileX = x / 2;
        int tileY = y / 2;
        for (int n = 0; n < npcTable.length / 4; n++)
        {
            if (npcTable[n << 2] != tileX || npcTable[(n << 2) + 1] != tileY)
                continue;
            short value;
            if ((value = (short)((npcTable[(n << 2) + 2] & 0xff) + ((npcTable[(n << 2) + 3] & 0xff) << 8))) > 1000 && value < 4000)
                return value;
            if (value >= 4000 && value < 20000)
            {
                if (direction == 5 && value >= 12000)
                    return value;
                if (direction == 2 && value >= 8000 && value < 12000)
                    return value;
                if (direction == 6 && value >= 6000 && value < 8000)
                    return value;
                if (direction == 1 && value >= 5000 && value < 6000)
                    return value;
            }
        }

        return 0;
    }

    // 127 marks a following two-byte little-endian value; smaller bytes are the value itself
    private int readVarInt(byte data[], int pos)
    {
        // Example: bytes 127, 0x34, 0x12 give 0x1234 = 4660 and readPos moves to pos + 3.
        if (data[pos] == 127)
        {
            readPos = pos + 3;
            return ((data[pos + 2] & 0xff) << 8) + (data[pos + 1] & 0xff);
        }
        // Any other byte, including negative ones, is returned as its signed value with readPos
        // moved on by one, so 0xF0 reads as -16.
        if (data[pos] < 127)
        {
            readPos = pos + 1;
            return data[pos];
        } else
        {
            return -1;
        }
    }

    private String readString(byte data[], int pos)
    {
        try
        {
            int length;
            // The first byte is the length plus 128, and length - 1 text bytes follow, decoded as
            // UTF-8. Example: 0x85 copies 4 bytes and sets readPos to pos + 6. Any exception, such
            // as a length byte of 128, returns "" and leaves readPos where it was.
            byte text[] = new byte[(length = (data[pos] & 0xff) - 128) - 1];
            System.arraycopy(data, pos + 1, text, 0, length - 1);
            readPos = pos + length + 1;
            return new String(text, "UTF-8");
        }
        catch (Exception _ex)
        {
            return "";
        }
    }

    /**
     * Indexes an eight-entry RGB table by i % 8, so 14 selects entry 6.
     */
    private static int colorOf(int i)
    {
        return new int[] {
            0xffffff, 0xffff00, 65535, 65280, 0xff00ff, 12632256, 0xff0000, 255
        }[i % 8];
    }

    /**
     * The statics are shared by all instances. killCycle and cycleStart get their defaults only
     * while cycleStart is 0, meaning for the first instance or after staticSuperCleaningRoutine.
     */
    public GameMap3()
    {
        actors = new Vector();
        animTiles = new Vector();
        wanderState = new int[7];
        if (cycleStart == 0)
        {
            killCycle = 134;
            cycleStart = -200;
        }
    }

    static
    {
        CalraRel.classLoaded("y");
    }

    /**
     * Repeats the call made by the static initialiser.
     */
    public static void staticClinitSuperClone()
    {
        CalraRel.classLoaded("y");
    }

    public static void staticSuperCleaningRoutine()
    {
        // Zeroing cycleStart makes the next constructor install the defaults again.
        cycleStart = 0;
        killCycle = 0;
    }

    /**
     * Read from signed header bytes. These bound every cell index, computed as (row * mapCols +
     * col) << 2.
     */
    public byte mapCols;
    public byte mapRows;
    private int viewWidth;
    private int viewHeight;
    private Vector actors;
    /**
     * Id of the actor controlled by input and followed by the camera, set by "<r>walk",
     * "<r>follow" and "<r>fu0".
     */
    private short targetId;
    /**
     * Frame of the last direction press. -1 disables auto-repeat.
     */
    private volatile int lastTick;
    private Image backBuffer;
    private Graphics backGraphics;
    private Image frontBuffer;
    private Graphics frontGraphics;
    /**
     * 0 allows direction keys to move the target, -3 is set by "<r>follow" and -4 by "<r>stop",
     * which persists across map loads.
     */
    public byte mode;
    public int monsterId;
    /**
     * Cursor shared by readVarInt and readString, and reset to 3 for each packet.
     */
    private int readPos;
    public boolean birdMode;
    /**
     * Slot 0 is the direction, then alive, x and y for each of two birds.
     */
    private int wanderState[];
    private Sprite wanderSprite;
    private int camX;
    private int camY;
    /**
     * Camera position when frontBuffer was last composed, which draw uses to compute the scroll
     * delta.
     */
    private int prevCamX;
    private int prevCamY;
    private TileSheet tileSets[];
    private byte tileFlags[];
    private Image tileImages[];
    /**
     * 12-byte object records, with the layout described in draw.
     */
    private byte objects[];
    /**
     * Alternating (Integer data offset, Image) pairs so objects sharing an offset share one image.
     */
    private Vector objectImages;
    /**
     * 4-byte trigger records: col, row, then a little-endian 16-bit value.
     */
    private byte npcTable[];
    /**
     * Four bytes per cell: sheet nibble plus lift nibble, edges or tile index, overlay index, and
     * flags.
     */
    public byte tileData[];
    /**
     * Two-byte (col, row) cells repainted every frame.
     */
    private Vector animTiles;
    private int animFrames[];
    private NpcState target;
    /**
     * Number of actors below id 1000 added under the capacity check.
     */
    private int loadedCount;
    public static int cycleStart;
    public static int killCycle;
    /**
     * Active dice game. Non-null while it runs, which makes keyToIndex consume every key.
     */
    private DiceAnimation fight;
    private int labelX;

}
