/*
 * Holds one loaded tile map with its actors, static sprites and trigger table, and both advances
 * and draws them. codeFor takes a queue of byte packets and text commands: it loads map data
 * through loadMap and changes actors, cells and triggers. indexFor runs each frame's walking, key
 * handling and the dice state in fightState. paint scrolls a cached background, redraws the
 * exposed tiles, then adds animated tiles, sprites, actors sorted by row, overlay tiles, names,
 * birds and the dice display. Cells are 16 pixels wide, actor positions are counted in half-cell
 * steps of 8 pixels, and tileData and triggerTable must be loaded before paint or indexFor use
 * them.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public final class GameMap implements CellRenderer
{

	/**
	 * Map size in cells, read from bytes 18 and 19 of the map data; the map is 16 times these in
	 * pixels.
	 */
	public byte mapWidth, mapHeight;

	/**
	 * Visible area in pixels; loadMap sets it to the map's pixel size capped at the canvas size.
	 */
	private int viewWidth, viewHeight;
	/**
	 * MapActor objects; paint re-sorts this Vector by row every frame, so an actor's index changes
	 * between frames.
	 */
	private Vector actors;
	/**
	 * npcId of the actor that the camera follows and the keys move; set by the walk, follow and fu
	 * commands.
	 */
	private short focusId;
	/**
	 * Frame number of the last directional key press, or -1 while no key is held; indexFor uses it
	 * to repeat the step while the key stays down.
	 */
	private volatile int lastTick;
	/**
	 * Scratch image for scrolling; paint composes the shifted view here and then swaps it with
	 * backImage.
	 */
	private Image bufferImage;
	private Graphics bufferGraphics;
	/**
	 * Map tiles for the view at prevViewX/prevViewY; null after loadMap until renderMap builds it,
	 * and paint draws no background while it is null.
	 */
	private Image backImage;
	private Graphics backGraphics;
	/**
	 * 0 allows key walking and auto-repeat; the follow command sets -3 and stop sets -4, and
	 * loadMap keeps -4 across a map change.
	 */
	public byte mode;
	public int monsterCount;
	/**
	 * Read cursor shared by readVarInt and readString; codeFor resets it to 3 for each packet.
	 */
	private int readPos;
	public boolean birdMode;
	/**
	 * Slot 0 holds the flight direction 0..3; each of two birds uses three slots from 1 + 3k:
	 * active flag, x, y.
	 */
	private int birdState[] = new int[7];
	private AnimatedTile birdSprite;
	/**
	 * Top-left corner of the view in map pixels, kept inside the map by clampView.
	 */
	private int viewX, viewY;
	/**
	 * View position that backImage was drawn for; paint compares it with viewX/viewY to decide how
	 * far to scroll.
	 */
	private int prevViewX, prevViewY;
	/**
	 * Indexed by the low four bits of a cell's first byte when that value is below 15.
	 */
	private PaletteImage tileSets[];
	/**
	 * Extra animation frames per tile index; 0 means the tile is static.
	 */
	private byte tileFrames[];
	/**
	 * Each image is a strip of 16 tiles, 16 pixels each: tile t sits in image t / 16 at column t %
	 * 16.
	 */
	private Image tileImages[];
	/**
	 * Layout: byte 0 index of the Image in spriteImages (rewritten by loadMap), 4-5 x and 6-7 y as
	 * little-endian map pixels, 8 width, 9 height, 10 visible flag, 11 id used by the hide, show
	 * and anim commands.
	 */
	private byte spriteData[]; // 12 bytes per sprite record
	/**
	 * Alternates an Integer data offset and its Image, so images sit at odd indexes; sharing by
	 * offset lets sprite records reuse one Image.
	 */
	private Vector spriteImages;
	private byte triggerTable[]; // x, y, value low byte, value high byte per entry
	/**
	 * Four bytes per cell in row order: byte 0 low nibble tile set (15 means a single image tile)
	 * and high nibble height shift, byte 1 edge bits or tile index, byte 2 overlay tile (255
	 * none), byte 3 bit 7 draws the overlay above actors.
	 */
	public byte tileData[];
	/**
	 * Two-byte {x, y} cell entries that paint redraws every frame on top of the cached background.
	 */
	private Vector animTiles;
	/**
	 * Four values from the anim command: sprite id, jump flag, target x, target y.
	 */
	private int animParams[];
	/**
	 * Cached lookup of focusId; may stay null until findActor finds the actor.
	 */
	private MapActor focusActor;
	private int monsterSpawned; // monsters currently added, limited by GameCanvas.capacity
	/**
	 * 0 means the static defaults below have not been set yet.
	 */
	public static int initMarker;
	/**
	 * Set by the killcycle command as seconds scaled by 1000 / 150.
	 */
	public static int killCycle;
	/**
	 * Non-null while a fu session is open; indexFor then consumes every key and paint draws the
	 * dice display.
	 */
	private DiceAnimation2 fightState;

	/**
	 * Left edge of the second name line, written by drawActorLabel.
	 */
	private int textX=0;

	static {
		CalraRel.classLoaded("do");
	}

	/**
	 * The statics get their defaults only while initMarker is 0, so a second GameMap keeps the
	 * current killCycle; staticSuperCleaningRoutine sets it back to 0 so the next construction
	 * applies them again.
	 */
	public GameMap() {
		actors = new Vector();
		animTiles = new Vector();

		if (initMarker == 0) {
			killCycle = 134;
			initMarker = -200;
		}
	}

	// per-frame update and key handling; returns the key if it was not consumed, else -1000
	public final int indexFor(int key) {

		// Every branch of this block ends with key = -1000, so during a fu session keys never
		// reach the walking code below.
		if (fightState != null) {
			int key2 = key;
			// Key -7 or 49 sends the quit command and sets kind to 1, which blocks the award and
			// roll logic below.
			if (key2 == -7 || key2 == 49) {
				GameCanvas.sendCommand("~quitfuweng");
				fightState.kind = 1;
			} else {
				// startY is a 20-frame countdown started by the fu2 command; when it runs out the
				// messages are cleared and stage 24 with kind 2 lets movement resume while the
				// award branch, which needs kind below 2, stays closed.
				if (fightState.startY > 0) {
					if (--fightState.startY == 0) {
						GameCanvas.world.messages.removeAllElements();
						GameCanvas.world.pending = false;
						fightState.stage = 24;
						fightState.kind = 2;
					}
				}
				// A positive total is a pause in frames; -1 marks that a roll has just started.
				if (fightState.total > 0) {
					fightState.total--;
				} else {
					if (fightState.kind != 1) {
						if (key2 == -6 || key2 == 48) {
							GameCanvas.sendCommand("~income");
							fightState.kind = 1;
						}

						// Acts only when stage is at least 24 and the focus actor stands exactly
						// on a cell, meaning both half-step positions are even.
						if (fightState.stage >= 24 && focusActor.prevPixelX % 2 == 0 && focusActor.prevPixelY % 2 == 0) {
							int triggerData = 0;
							// Linear scan for the actor's cell; triggerData is the little-endian
							// value of the first match, or 0 when the cell has no entry.
							for (int i = 0; i < triggerTable.length; i += 4) {
								if (focusActor.cellX == triggerTable[i] && focusActor.cellY == triggerTable[i + 1]) {
									triggerData = (triggerTable[i + 2] & 0xff) + ((triggerTable[i + 3] & 0xff) << 8);
									break;
								}
							}
							// startX holds the steps left from the roll; a new step is chosen only
							// once the actor's script is empty.
							if (fightState.startX > 0) {
								if (focusActor.script == null) {
									focusActor.script = "";
								}
								if (focusActor.script.length() <= 0) {
									// The low four bits of triggerData mark open exits; the search
									// starts at a random bit j2 and wraps round, and bit i gives
									// step code 8 - i. Example: triggerData 5 (bits 0 and 2) with
									// j2 = 1 finds bit 2 first, so code 6 is added.
									int j2 = Math.abs(GameCanvas.random.nextInt() % 4);
									int key3 = triggerData;
									int l = 0;
									// look for a set bit starting at a random position, wrapping around
									for (int i1 = j2; i1 < 4; i1++) {
										if ((key3 & 1 << i1) > 0) {
											l = 8 - i1;
											break;
										}
									}

									if (l == 0) {
										for (int k3 = 0; k3 < j2; k3++) {
											if ((key3 & 1 << k3) > 0) {
												l = 8 - k3;
												break;
											}
										}
									}

									// The code is appended to the script as a digit and one step
									// is used up.
									if (l > 0) {
										StringBuffer stringbuffer = new StringBuffer();
										focusActor.script = stringbuffer.append(focusActor.script).append(l).toString();
										fightState.startX--;
									} else {
										setActorPosition(focusActor, fightState.unusedB, fightState.unusedC);
										fightState.startX = 0;
									}
								}
							} else if ((triggerData & 0xf0) > 0 && fightState.kind < 2) {
								if (fightState.kind == 0) {
									GameCanvas.sendCommand((new StringBuffer()).append("~award ").append(triggerData).toString());
									fightState.kind = 1;
								}
							} else if (fightState.total == -1) {
								fightState.total = 6;
							} else {
								fightState.kind = 0;
								// frame is a die value 1..6 and becomes the step count in startX;
								// the drift direction of the dice alternates every two frames.
								fightState.frame = 1 + Math.abs(GameCanvas.random.nextInt() % 6);
								fightState.stage = 0;
								fightState.posX = viewWidth / 2;
								fightState.posY = 20;
								fightState.startX = fightState.frame;
								fightState.velocity = GameCanvas.frames % 4 >= 2 ? 2 : -2;
								fightState.total = -1;
							}
						}
					}
				}
			}
			key = -1000;
		}
		// Only actors with npcId below 1000 are moved here; when step returns 2, the shown
		// position moves one half-step toward pixelX/pixelY, trying X before Y, and frameIndex
		// records the facing: 5 left, 7 right, 3 up, 1 down.
		for (int i2 = 0; i2 < actors.size(); i2++) {
			MapActor co1;
			if ((co1 = (MapActor) actors.elementAt(i2)).npcId < 1000) {
				MapActor co2 = co1;
				if (co2.step(this) == 2) {
					if (co2.pixelX < co2.prevPixelX) {
						if (co2.prevPixelX > 0) {
							co2.prevPixelX--;
							co2.cellX = co2.prevPixelX / 2;
							co2.frameIndex = 5;
						}
					} else if (co2.pixelX > co2.prevPixelX) {
						// The shift binds after the subtraction, so the limit is (mapWidth - 1) *
						// 2; for a 20-cell map the last half-step is 38.
						if (co2.prevPixelX < mapWidth - 1 << 1) {
							co2.prevPixelX++;
							co2.cellX = co2.prevPixelX / 2;
							co2.frameIndex = 7;
						}
					} else if (co2.pixelY < co2.prevPixelY) {
						if (co2.prevPixelY > 0) {
							co2.prevPixelY--;
							co2.cellY = co2.prevPixelY / 2;
							co2.frameIndex = 3;
						}
					} else if (co2.pixelY > co2.prevPixelY) {
						if (co2.prevPixelY < mapHeight - 1 << 1) {
							co2.prevPixelY++;
							co2.cellY = co2.prevPixelY / 2;
							co2.frameIndex = 1;
						}
					}
					int i = 0;
					// On a whole cell, triggerAt with direction 0 returns only values 1001..3999,
					// and of these 1001..1999 are sent as a command.
					if (co2.prevPixelX % 2 == 0 && co2.prevPixelY % 2 == 0 && (i = triggerAt(co2.prevPixelX, co2.prevPixelY, 0)) > 999 && i < 2000) {
						GameCanvas.sendCommand((new StringBuffer()).append("t l ").append(i).toString());
					}
				}
				// Half-steps times 8 give pixels, so the camera centres on the focus actor and
				// clampView keeps it inside the map.
				if (co1.npcId == focusId) {
					clampView((co1.prevPixelX << 3) - viewWidth / 2, (co1.prevPixelY << 3) - viewHeight / 2);
				}
			}
		}

		// Runs only for a key not yet consumed and while GameCanvas.ready is false.
		if (key != -1000) {
			int j1 = GameCanvas.mapKey(key);
			if (!GameCanvas.ready) {
				int i3;
				// i3 is the digit of keys '0'..'9'; digits 0, 1, 3, 7 and 9 take the else branch
				// below.
				if ((i3 = key - 48) != 0 && i3 != 1 && i3 != 3 && i3 != 7 && i3 != 9) {
					if (i3 == 5) {
						// Digit 5 sends its command and sets ready, which stops further key
						// handling and cancels auto-repeat.
						GameCanvas.sendCommand("~" + i3);
						GameCanvas.ready = true;
						key = -1000;
					} else if (key == -6) {
						GameCanvas.sendCommand("\u001c1");
						key = -1000;
					} else if (key == -7) {
						GameCanvas.sendCommand("\u001c0");
						key = -1000;
					} else if (j1 == 1 || j1 == 6 || j1 == 2 || j1 == 5) {
						// Lazy lookup; the key counts as consumed even when no actor with focusId
						// exists.
						if (focusActor == null) {
							focusActor = findActor(focusId);
							key = -1000;
						}
						if (focusActor != null && mode == 0 && focusActor.active) {
							focusActor.moveDirection(j1, this, true, GameCanvas.keyDown);
							// Records the press frame so the block below can keep walking while
							// the key stays down.
							lastTick = GameCanvas.frames;
							key = -1000;
						}
					}
				} else {
					GameCanvas.sendCommand("\u001c" + String.valueOf(i3));
					key = -1000;
				}
			}
		}
		// On release auto-repeat stops and the actor gets one more step call.
		if (!GameCanvas.keyDown) {
			lastTick = -1;
			if (focusActor != null) {
				focusActor.step(this);
				key = -1000;
			}
		}
		if (lastTick > 0 && mode == 0) {
			if (GameCanvas.ready) {
				lastTick = -1;
			} else {
				// Once more than one frame has passed since the press, the actor keeps walking in
				// its current direction whenever it reaches a whole cell.
				if (GameCanvas.frames > lastTick + 1) {
					if (focusActor == null) {
						focusActor = findActor(focusId);
					}
					if (focusActor != null && focusActor.prevPixelX % 2 == 0 && focusActor.prevPixelY % 2 == 0) {
						focusActor.moveDirection(focusActor.direction, this, true, false);
					}
				}
			}
		}
		return key;
	}

	
	// main map refresh
	public final void paint(Graphics graphics) {
			// scroll the back buffer and redraw only the newly exposed tiles
			int tlx = viewX / 16 - 1;
			// Tile range of the view, padded by one tile on each side so partly visible tiles are
			// drawn.
			int trx = (viewX + viewWidth) / 16 + 1;
			int tty = viewY / 16 - 1;
			int tby = (viewY + viewHeight) / 16 + 1;
			// Copies that the scroll code below narrows to the newly exposed strip.
			int byy = tby;
			int tyy = tty;
			int trxx = trx;
			int tlxx = tlx;
			Graphics graphics1 = graphics;
			GameMap map = this;
			// No background is drawn until renderMap has built backImage.
			if (backImage != null) {
				// Scrolling: the old background is copied into bufferImage shifted by the scroll
				// distance, only the exposed tiles are redrawn, then the images are swapped.
				if (map.viewX != map.prevViewX || map.viewY != map.prevViewY) {
					if (bufferImage == null) {
						bufferImage = Image.createImage(viewWidth, viewHeight);
						bufferGraphics = bufferImage.getGraphics();
						bufferGraphics.setFont(GameCanvas.font);
					}
					bufferGraphics.setClip(0, 0, viewWidth, viewHeight);
					if (map.viewX != map.prevViewX) {
						// Anchor 20 is TOP | LEFT in MIDP Graphics.
						bufferGraphics.drawImage(map.backImage, map.prevViewX - map.viewX, 0, 20);
						// Moving left exposes a strip on the left, so the right bound becomes the
						// old left tile; moving right raises the left bound instead. Example:
						// prevViewX 40 and viewX 32 shift the image 8 pixels right and redraw
						// tiles 1..2.
						if (map.prevViewX - map.viewX > 0) {
							trxx = map.prevViewX / 16;
						} else {
							tlxx = (map.prevViewX + map.viewWidth) / 16;
						}
						map.prevViewX = map.viewX;
					}

					if (map.viewY != map.prevViewY) {
						bufferGraphics.drawImage(map.backImage, 0, map.prevViewY - map.viewY, 20);
						if (map.prevViewY - map.viewY > 0) {
							byy = map.prevViewY / 16;
						} else {
							tyy = (map.prevViewY + map.viewHeight) / 16;
						}
						map.prevViewY = map.viewY;
					}


					for (int ty = tyy; ty <= byy; ty++) {

						if (ty < 0 || ty >= map.mapHeight) {
							continue;
						}

						// Row top in view coordinates.
						int py = (ty << 4) - map.viewY;

						for (int tx = tlxx; tx <= trxx; tx++) {

							if (tx < 0 || tx >= map.mapWidth) {
								continue;
							}

							int x;
							// Skips tiles that lie wholly outside the view.
							if ((x = (tx << 4) - map.viewX) <= -16 || x >= map.viewWidth || py <= -16 || py >= map.viewHeight) {
								continue;
							}

							map.drawTile(bufferGraphics, tx, ty, x, py);
						}

					}
					// The composed image becomes backImage and the old one is kept as the next
					// scratch buffer, so no new image is allocated per scroll.
					Image bufferImage1 = map.backImage;
					map.backImage = map.bufferImage;
					map.bufferImage = bufferImage1;
					Graphics bufferGraphics1 = map.backGraphics;
					map.backGraphics = map.bufferGraphics;
					map.bufferGraphics = bufferGraphics1;
				}
				graphics1.setClip(0, 0, viewWidth, viewHeight);
				graphics1.drawImage(map.backImage, 0, 0, 20);
			}
			Graphics graphics2 = graphics;
			// Animated cells are drawn straight to the screen each frame because the cached
			// background holds only one animation frame.
			int size = animTiles.size();

			for(int i=0;i<size;i++){
				byte ad[];
				int l = ((ad = (byte[]) animTiles.elementAt(i))[1] << 4) - viewY;
				int l1;
				if ((l1 = (ad[0] << 4) - viewX) > -16 && l1 < viewWidth && l > -16 && l < viewHeight) {
					drawTile(graphics2, ad[0], ad[1], l1, l);
				}
			}


			// Records with byte 10 at 0 are hidden; the clip limits drawing to the sprite's own
			// width and height, and afterwards it is reset to a fixed 176 by 208 area.
			if (spriteData != null) {
				Graphics graphics3 = graphics;
				for (int i = 0; i < spriteData.length / 12; i++) {
					int j = i * 12;
					if (spriteData[j + 10] == 0) {
						continue;
					}
					int i1 = (spriteData[j + 4] & 0xff) + ((spriteData[j + 5] & 0xff) << 8) - viewX;
					int j1 = (spriteData[j + 6] & 0xff) + ((spriteData[j + 7] & 0xff) << 8) - viewY;
					if (i1 > -(spriteData[j + 8] & 0xff) && i1 < viewWidth && j1 > -(spriteData[j + 9] & 0xff) && j1 < viewHeight) {
						graphics3.setClip(i1, j1, spriteData[j + 8] & 0xff, spriteData[j + 9] & 0xff);
						// Byte 0 was rewritten by loadMap to the index of the Image in
						// spriteImages.
						Image image = (Image) spriteImages.elementAt(spriteData[j]);
						graphics3.drawImage(image, i1, j1, 20);
						graphics3.setClip(0, 0, 176, 208);
					}
				}

			}
			// sort actors by row so that lower ones are drawn last
			Vector vector;
			// Selection sort on prevPixelY ascending: each pass finds the smallest remaining row
			// and swaps it into place, so actors lower on screen are drawn later and overlap those
			// above.
			int i1 = (vector = actors).size();
			for (int j1 = 0; j1 < i1 - 1; j1++) {
				int l1 = j1;
				MapActor co1 = (MapActor) vector.elementAt(l1);
				int l = j1;
				for (int i2 = j1 + 1; i2 < i1; i2++) {
					MapActor co2;
					if ((co2 = (MapActor) vector.elementAt(i2)).prevPixelY < co1.prevPixelY) {
						co1 = co2;
						l = i2;
					}
				}

				if (l1 != l) {
					MapActor co2 = (MapActor) vector.elementAt(l1);
					vector.setElementAt(co1, l1);
					vector.setElementAt(co2, l);
				}
			}

			for (int j1 = 0; j1 < actors.size(); j1++) {
				MapActor co1;
				int i3 = ((co1 = (MapActor) actors.elementAt(j1)).prevPixelX << 3) - viewX;
				int j3 = (co1.prevPixelY << 3) - viewY;
				// Actors whose top is above the view (j3 below 0) are skipped as well as those off
				// the sides.
				if (i3 < -co1.spriteWidth || i3 > viewWidth || j3 < 0 || j3 > viewHeight) {
					continue;
				}
				int k3 = j3;
				int l3 = i3;
				MapActor co2 = co1;
				Graphics graphics3 = graphics;
				// While GameCanvas.busy, actors below id 1000 other than the focus actor are
				// hidden.
				if (GameCanvas.busy && co2.npcId < 1000 && co2.npcId != focusId) {
					continue;
				}
				// label is the key passed to MapActor.getResource; an actor without one is not
				// drawn.
				if (!co2.active || co2.label == null) {
					continue;
				}

				int k6;
				// The high nibble of the cell's first byte is a height shift; 12..15 become -3..0.
				// The sprite is drawn 12 - shift pixels lower: nibble 4 gives 8 pixels, nibble 13
				// gives 14.
				if ((k6 = tileData[co2.cellX + co2.cellY * mapWidth << 2] >> 4 & 0xf) > 11) {
					k6 -= 15;
				}
				k3 += 12 - k6;
				AnimatedTile dc1;
				if ((dc1 = MapActor.getResource(co2.label)) != null) {
					dc1.drawForState(graphics3, co2, l3, k3, GameCanvas.frames);
				}
				if (co2.text == null) {
					continue;
				}
				AnimatedTile dc2;
				if ((dc2 = MapActor.getResource(co2.text)) != null) {
					// speed 127 means the attached sprite follows the actor's frameIndex instead
					// of a fixed frame.
					int l6 = (byte) (co2.speed != 127 ? co2.speed : co2.frameIndex);
					int i7 = l3 + co2.frameMin;
					// With a non-zero protocolType the attachment is moved left by half the name
					// width plus 2 pixels.
					if (GameCanvas.protocolType != 0) {
						i7 -= co2.itemWidths[0] / 2 + 2;
					}
					dc2.drawFrame(graphics3, i7, k3 - co2.frameMax, l6, GameCanvas.frames);
				}
			}

			// Overlay tiles with bit 7 set are drawn after the actors so that they cover them.
			drawOverlayTiles(graphics, tlx, trx, tty, tby);
			if (GameCanvas.protocolType > 0) {
				for (int k1 = 0; k1 < actors.size(); k1++) {
					MapActor co1;
					int j3 = ((co1 = (MapActor) actors.elementAt(k1)).prevPixelX << 3) - viewX;
					int k3 = (co1.prevPixelY << 3) - viewY;
					if (j3 < -co1.spriteWidth || j3 > viewWidth || k3 < 0 || k3 > viewHeight || !co1.active || co1.menuItems[0] == null) {
						continue;
					}
					drawActorLabel(graphics, co1, j3, k3);
				}
			}
			if (birdMode) {
				drawBirds(graphics);
			}
			// Finds the sprite whose id byte matches animParams[0]; a non-zero flag jumps it to
			// the target, otherwise it moves 8 pixels per frame per axis until within 8. Example:
			// x 100 toward 130 goes 108, 116, 124 and stops, as 6 is below 8.
			if (animParams != null) {
				int ai[] = animParams;
				int j5 = 0;
				int ai1[] = ai;
				int k5 = -1;
				for (int i6 = 0; i6 < spriteData.length / 12; i6++) {
					if ((spriteData[i6 * 12 + 11] & 0xff) == ai1[j5]) {
						k5 = i6 * 12;
						break;
					}
				}

				if (k5 != -1) {
					int j6 = (spriteData[k5 + 4] & 0xff) + ((spriteData[k5 + 5] & 0xff) << 8);
					int j7 = (spriteData[k5 + 6] & 0xff) + ((spriteData[k5 + 7] & 0xff) << 8);
					if (ai1[j5 + 1] != 0) {
						j6 = ai1[j5 + 2];
						j7 = ai1[j5 + 3];
					} else {
						if (Math.abs(j6 - ai1[j5 + 2]) >= 8) {
							j6 += ((j6 > ai1[j5 + 2]) ? -8 : 8);
						}
						if (Math.abs(j7 - ai1[j5 + 3]) >= 8) {
							j7 += ((j7 > ai1[j5 + 3]) ? -8 : 8);
						}
					}
					// The new position is written back little-endian, so it lasts into later
					// frames and the sprite loop above draws it there.
					spriteData[k5 + 4] = (byte) j6;
					spriteData[k5 + 5] = (byte) (j6 >> 8);
					spriteData[k5 + 6] = (byte) j7;
					spriteData[k5 + 7] = (byte) (j7 >> 8);
					if (Math.abs(j6 - ai1[j5 + 2]) > 8 || Math.abs(j7 - ai1[j5 + 3]) > 8) {
						;
					}
				}
			}
			// Dice overlay: the animation, the 62 by 22 hang image at top centre, and the command
			// bar while no world message is showing.
			if (fightState != null) {
				fightState.paintAnimation(graphics);
				DiceAnimation2 dc = fightState;
				Graphics graphics5 = graphics;
				int i = viewWidth / 2 - 30;
				int j = 2;
				Graphics graphics6 = graphics5;
				if (dc.hangImage != null) {
					graphics6.setClip(i, j, 62, 22);
					graphics6.drawImage(dc.hangImage, i, j, 20);
				}
				if (GameCanvas.world.messages.size() == 0) {
					GameCanvas.drawCommandBar(graphics, dc.buttonLabels[0], dc.buttonLabels[1], false);
				}
			}
		}

		// processes queued server packets and commands; a negative result stops processing
		public final byte codeFor(Vector vector) {

			// GameCanvas.debug is set when a map download was requested; until the data has
			// arrived codeFor returns -1 without touching the queue.
			if (GameCanvas.debug) {
				if (GameCanvas.pendingKey != null && GameCanvas.pendingData != null) {
					loadMap(GameCanvas.pendingData);
					GameCanvas.saveMapCache();
					GameCanvas.debug = false;
				} else {
					return -1;
				}
			}
			// Elements are byte[] packets or Strings; a handled element is removed and the index
			// stepped back, while one that returns 0 stays queued.
			for (int my = 0; my < vector.size(); my++) {
				Object obj = vector.elementAt(my);
				byte byte0;
				if (obj.getClass().isArray()) {
					byte byte2;
					byte abyte0[] = (byte[]) obj;
					GameMap map = this;
					// Bytes 0-1 give the payload length big-endian and byte 2 the packet type; a
					// packet shorter than its stated length is removed unread.
					if (abyte0.length >= 3 && abyte0.length >= (abyte0[0] << 8) + (abyte0[1] & 0xff) + 2) {
						map.readPos = 3;
						// Type 1 changes map: the name length is byte 3 minus 128, and its last
						// two characters are replaced by "sj" to form the cache key, so "town01"
						// becomes "townsj".
						if (abyte0[2] == 1) {
							if (abyte0[map.readPos] == 0 || abyte0.length < 7) {
								byte2 = 1;
							} else {
								String s = new String(abyte0, 4, (abyte0[3] & 0xff) - 128).trim();
								if (!"".equals(s)) {
									String s1 = s.substring(0, s.length() - 2) + "sj";
									byte abyte1[] = null;
									// While a download is pending only its own key matches;
									// otherwise the cache is asked for the data.
									if (GameCanvas.pendingKey != null && GameCanvas.pendingData != null) {
										if (s1.equals(GameCanvas.pendingKey)) {
											abyte1 = GameCanvas.pendingData;
											GameCanvas.saveMapCache();
										}
									} else {
										abyte1 = GameCanvas.takeMapCache(s1);
									}
									// Missing data: the download is requested, this packet is
									// removed and codeFor returns -1; later calls stop at the
									// debug check until the data can be loaded.
									if (abyte1 == null) {
										GameCanvas.sendCommand("#map 60 " + s1);
										GameCanvas.debug = true;
										GameCanvas.loadProgress += 2;
										byte2 = -1;
									} else {
										// The resource cache is cleared before the new map is
										// loaded.
										MapActor.resourceCache.clear();
										map.loadMap(abyte1);
										byte2 = 1;
									}
								} else {
									byte2 = 1;
								}
							}
						} else {
							// Type 4 lists actors: name, sprite id, frame, id, cell x, cell y.
							// Records with id 1000 or more and records followed by more data are
							// always added; a final record below 1000 is added only while
							// monsterSpawned is below GameCanvas.capacity.
							if (abyte0[2] == 4) { //people
								while (map.readPos < abyte0.length - 6) {
									String s = map.readString(abyte0, map.readPos);
									int j1 = map.readVarInt(abyte0, map.readPos);
									byte byte3 = (byte) map.readVarInt(abyte0, map.readPos);
									short word0 = (short) map.readVarInt(abyte0, map.readPos);
									int k3 = map.readVarInt(abyte0, map.readPos);
									int i = map.readVarInt(abyte0, map.readPos);
									if (word0 >= 1000 || map.readPos < abyte0.length) {
										map.addActor(s, j1, byte3, word0, k3, i);
										continue;
									}
									if (map.monsterSpawned < GameCanvas.capacity) {
										map.addActor(s, j1, byte3, word0, k3, i);
										map.monsterSpawned++;
									}
								}
							} else if (abyte0[2] == 5) {
								// Type 5 skips one leading value, then reads (id, step) pairs and
								// appends each step digit to that actor's script.
								map.readVarInt(abyte0, map.readPos);
								while (map.readPos < abyte0.length) {
									short word1 = (short) map.readVarInt(abyte0, map.readPos);
									byte byte5 = (byte) map.readVarInt(abyte0, map.readPos);
									MapActor co3;
									if ((co3 = map.findActor(word1)) != null) {
										if (co3.script == null) {
											co3.script = "";
										}
										StringBuffer stringbuffer = new StringBuffer();
										co3.script = stringbuffer.append(co3.script).append(byte5).toString();
									}
								}
							} else if (abyte0[2] == 6) {
								// Type 6 removes every actor id listed.
								while (map.readPos < abyte0.length) {
									int k1 = map.readVarInt(abyte0, map.readPos);
									map.removeActor(k1);
								}
							} else if (abyte0[2] == 7) {
								// Type 7: id, cell x, cell y, two skipped values, frame; the actor
								// is placed and its direction derived from the frame.
								int i2 = map.readVarInt(abyte0, map.readPos);
								byte byte8 = (byte) map.readVarInt(abyte0, map.readPos);
								byte byte10 = (byte) map.readVarInt(abyte0, map.readPos);
								map.readVarInt(abyte0, map.readPos);
								map.readVarInt(abyte0, map.readPos);
								byte byte11 = (byte) map.readVarInt(abyte0, map.readPos);
								MapActor co5;
								if ((co5 = map.findActor(i2)) != null) {
									setActorPosition(co5, byte8, byte10);
									co5.frameIndex = byte11;
									pickFrame(co5);
								}
							} else if (abyte0[2] == 13) {
								// Type 13 replaces the actor's name.
								MapActor co6;
								if ((co6 = map.findActor(map.readVarInt(abyte0, map.readPos))) != null) {
									co6.menuItems[0] = map.readString(abyte0, map.readPos);
								}
							} else if (abyte0[2] == 15) {
								// Type 15 moves the first actor onto the second actor's cell, with
								// the last value as its frame.
								MapActor co7 = map.findActor(map.readVarInt(abyte0, map.readPos));
								MapActor co8 = map.findActor(map.readVarInt(abyte0, map.readPos));
								map.readVarInt(abyte0, map.readPos);
								map.readVarInt(abyte0, map.readPos);
								byte byte12 = (byte) map.readVarInt(abyte0, map.readPos);
								if (co7 != null && co8 != null) {
									setActorPosition(co7, co8.cellX, co8.cellY);
									co7.frameIndex = byte12;
									pickFrame(co7);
								}
							} else if (abyte0[2] == 19) {
								// Type 19 switches the actor to another sprite resource and resets
								// its stored sprite size to 0.
								MapActor co9 = map.findActor(map.readVarInt(abyte0, map.readPos));
								int l11 = map.readVarInt(abyte0, map.readPos);
								if (co9 != null) {
									co9.label = (new StringBuffer()).append("").append(l11).toString();
									co9.spriteWidth = 0;
									co9.spriteHeight = 0;
								}
							} else if (abyte0[2] == 20) {
								// Type 20 reads (id, colour index) pairs and recolours the names
								// through colorOf.
								while (map.readPos < abyte0.length - 1) {
									short word2 = (short) map.readVarInt(abyte0, map.readPos);
									byte byte6 = (byte) map.readVarInt(abyte0, map.readPos);
									MapActor co4;
									if ((co4 = map.findActor(word2)) != null) {
										co4.itemColors[0] = colorOf(byte6);
									}
								}
							} else if (abyte0[2] == 23) {
								// Type 23 sets bytes 0 and 1 of a cell; isCellInMap drops cells
								// outside the grid.
								while (map.readPos < abyte0.length) {
									byte byte7 = (byte) map.readVarInt(abyte0, map.readPos);
									byte byte9 = (byte) map.readVarInt(abyte0, map.readPos);
									byte byte13 = (byte) map.readVarInt(abyte0, map.readPos);
									byte byte14 = (byte) map.readVarInt(abyte0, map.readPos);
									if (map.isCellInMap(byte7, byte9)) {
										map.tileData[byte9 * map.mapWidth + byte7 << 2] = byte13;
										map.tileData[(byte9 * map.mapWidth + byte7 << 2) + 1] = byte14;
									}
								}
							} else if (abyte0[2] == 25) {
								// Type 25 sets bytes 2 and 3, the overlay tile and its flags.
								while (map.readPos < abyte0.length) {
									byte byte3 = (byte) map.readVarInt(abyte0, map.readPos);
									byte byte10 = (byte) map.readVarInt(abyte0, map.readPos);
									byte byte14 = (byte) map.readVarInt(abyte0, map.readPos);
									byte byte15 = (byte) map.readVarInt(abyte0, map.readPos);
									if (map.isCellInMap(byte3, byte10)) {
										map.tileData[(byte10 * map.mapWidth + byte3 << 2) + 2] = byte14;
										map.tileData[(byte10 * map.mapWidth + byte3 << 2) + 3] = byte15;
									}
								}
							} else if (abyte0[2] == 27) {
								// Type 27 sets only byte 3.
								while (map.readPos < abyte0.length) {
									byte byte7 = (byte) map.readVarInt(abyte0, map.readPos);
									byte byte9 = (byte) map.readVarInt(abyte0, map.readPos);
									byte byte12 = (byte) map.readVarInt(abyte0, map.readPos);
									if (map.isCellInMap(byte7, byte9)) {
										map.tileData[(byte9 * map.mapWidth + byte7 << 2) + 3] = byte12;
									}
								}
							} else if (abyte0[2] == 29) {
								// Type 29 updates the value of an existing trigger at the cell, or
								// appends a new four-byte entry by copying into an array four
								// bytes longer.
								while (map.readPos < abyte0.length) {
									byte byte3 = (byte) map.readVarInt(abyte0, map.readPos);
									byte byte5 = (byte) map.readVarInt(abyte0, map.readPos);
									short word3 = (short) map.readVarInt(abyte0, map.readPos);
									boolean useless = false;
									for (int k13 = 0; k13 < map.triggerTable.length / 4; k13++) {
										if (map.triggerTable[k13 << 2] == byte3 && map.triggerTable[(k13 << 2) + 1] == byte5) {
											map.triggerTable[(k13 << 2) + 2] = (byte) word3;
											map.triggerTable[(k13 << 2) + 3] = (byte) (word3 >> 8);
											useless = true;
											break;
										}
									}

									if (!useless) {
										byte abyte2[] = new byte[map.triggerTable.length + 4];
										System.arraycopy(map.triggerTable, 0, abyte2, 0, map.triggerTable.length);
										abyte2[map.triggerTable.length] = byte3;
										abyte2[map.triggerTable.length + 1] = byte5;
										abyte2[map.triggerTable.length + 2] = (byte) word3;
										abyte2[map.triggerTable.length + 3] = (byte) (word3 >> 8);
										map.triggerTable = abyte2;
									}
								}
							} else if (abyte0[2] == 31) {
								// Type 31 attaches a sprite with a frame (speed) and offsets
								// frameMin and frameMax; a packet that ends right after the id
								// removes the attachment.
								MapActor co10;
								if ((co10 = map.findActor(map.readVarInt(abyte0, map.readPos))) != null) {
									if (map.readPos < abyte0.length) {
										int i14 = map.readVarInt(abyte0, map.readPos);
										co10.text = (new StringBuffer()).append("").append(i14).toString();
										co10.speed = (byte) map.readVarInt(abyte0, map.readPos);
										co10.frameMin = (byte) map.readVarInt(abyte0, map.readPos);
										co10.frameMax = (byte) map.readVarInt(abyte0, map.readPos);
									} else {
										co10.text = null;
									}
								}
							} else if (abyte0[2] == 41) {
								// Type 41 gives an actor a menu string for parseMenu.
								short word4 = (short) map.readVarInt(abyte0, map.readPos);
								String s1 = map.readString(abyte0, map.readPos);
								MapActor co11 = map.findActor(word4);
								if (co11 != null) {
									co11.parseMenu(s1);
								}
							}
							// Any other packet type is consumed without effect.
							byte2 = 1;
						}
					} else {
						byte2 = 1;
					}
					byte0 = byte2;
				} else {
					byte0 = handleCommand((String) obj);
				}
				// Any non-zero code removes the element; a negative one also stops processing and
				// is returned to the caller.
				if (byte0 != 0) {
					if (vector.size() > my) {
						vector.removeElementAt(my);
					}
					if (byte0 < 0) {
						return byte0;
					}
					my--;
				}
			}

			return 0;
		}

		// handles a text command: 1 if consumed, 0 if not, -2 when combat starts
		private byte handleCommand(String s) {

			// Stores the text after the 5-character prefix and sets cursor to the sum of its
			// character codes: "AB" gives 65 + 66 = 131.
			if (s.startsWith("<cid")) {
				GameCanvas.lastInput = s.substring(5);
				GameCanvas.cursor = 0;
				for (int i = 0; i < GameCanvas.lastInput.length(); i++) {
					GameCanvas.cursor += GameCanvas.lastInput.charAt(i);
				}

				return 1;
			}
			// Only enables birds; drawBirds decides when they appear.
			if (s.equals("<r>bird")) {
				birdMode = true;
				birdState = new int[7];
				return 1;
			}
			if (s.equals("<r>stop")) {
				mode = -4;
				return 1;
			}
			if (s.equals("<r>noenter")) {
				GameCanvas.ready = false;
				GameCanvas.loadProgress = -1;
				return 1;
			}
			if (s.startsWith("<r>auto")) {
				// Character 8 follows "<r>auto " and 49 is '1', so "<r>auto 1" turns connecting on
				// and anything else turns it off.
				if (s.charAt(8) == 49) {
					GameCanvas.connecting = true;
				} else {
					GameCanvas.connecting = false;
				}
				return 1;
			}
			if (s.equals("<r>cnt")) {
				GameCanvas.ready = false;
				GameCanvas.loadProgress = -1;
				return 1;
			}
			if (s.startsWith("<r>npc")) {
				MapActor co;
				// Format "<r>npc id:data": the id is read from index 7 up to the first colon, so
				// "<r>npc 1005:abc" gives actor 1005 the data "abc".
				if ((co = findActor(Integer.parseInt(s.substring(7, s.indexOf(":"))))) != null) {
					co.scriptData = s.substring(s.indexOf(":") + 1);
				}
				return 1;
			}
			if (s.startsWith("<r>info")) {
				MapActor co1;
				// Same format with the 8-character "<r>info " prefix; the text goes to
				// cachedMenuText, which interactAt shows.
				if ((co1 = findActor(Integer.parseInt(s.substring(8, s.indexOf(":"))))) != null) {
					co1.cachedMenuText = s.substring(s.indexOf(":") + 1);
				}
				return 1;
			}
			if (s.startsWith("<r>turn")) {
				// Comma list of actor ids from index 8.
				GameCanvas.instance.setTokens(s, 8, ",");
				String s2;
				while ((s2 = GameCanvas.instance.nextToken()) != null) {
					MapActor co2;
					if ((co2 = findActor(Integer.parseInt(s2))) != null) {
						co2.canWander = true;
					}
				}
				return 1;
			}
			if (s.startsWith("<r>walk")) {
				// Focuses an actor, rebuilds the background around it and sets mode 0 so keys can
				// walk it.
				focusId = (short) Integer.parseInt(s.substring(8));
				focusActor = findActor(focusId);
				if (focusActor != null) {
					centerOn(focusActor);
				}
				mode = 0;
				return 1;
			}
			if (s.startsWith("<r>follow")) {
				focusId = (short) Integer.parseInt(s.substring(10));
				focusActor = findActor(focusId);
				if (focusActor != null) {
					centerOn(focusActor);
				}
				// mode -3 blocks key walking and auto-repeat, which both need mode 0.
				mode = -3;

				return 1;
			}
			if (s.startsWith("<r>monster")) {
				monsterCount = Integer.parseInt(s.substring(11));
				return 1;
			}
			if (s.startsWith("<r>killcycle ")) {
				// Example: "<r>killcycle 3" gives 3 * 1000 / 150 = 20.
				killCycle = Integer.parseInt(s.substring(13)) * 1000 / 150;
				return 1;
			}
			if (s.startsWith("<r>combat")) {
				BattleScene ct1 = new BattleScene();
				GameCanvas.world.battleData = null;
				ct1.targetType = (short) Integer.parseInt(s.substring(10));
				Graphics graphics;
				// With a known view the battle background is the map's middle, rendered with
				// overlays; before any map has set the view it becomes a blank canvas-sized image.
				if(viewWidth>0&&viewHeight>0){
					clampView((mapWidth / 2 << 4) - viewWidth / 2, (mapHeight / 2 << 4) - viewHeight / 2);
					renderMap(viewX, viewY);
					ct1.background = backImage;
					graphics = ct1.background.getGraphics();
					drawOverlayTiles(graphics, viewX / 16 - 1, (viewX + viewWidth) / 16 + 1, viewY / 16 - 1, (viewY + viewHeight) / 16 + 1);
				}
				else{
					viewWidth=GameCanvas.width;
					viewHeight=GameCanvas.height;
					ct1.background=Image.createImage(viewWidth,viewHeight);
					graphics = ct1.background.getGraphics();
				}
				
				GameCanvas.drawTiles(graphics, 0, 0, viewWidth, viewHeight);
				GameCanvas.drawPanelBack(graphics, GameCanvas.width / 2 - 66, GameCanvas.height / 2 - 30);
				GameCanvas.screen = ct1;
				GameCanvas.world.messages.removeAllElements();
				// -2 makes codeFor stop, leaving the rest of the queue for later.
				return -2;
			}
			if (s.startsWith("<r>hide")) {
				// Comma list of sprite ids from index 8; each sets byte 10 of the first matching
				// record.
				setSpritesVisible(s, (byte) 0);
				return 1;
			}
			if (s.startsWith("<r>show")) {
				setSpritesVisible(s, (byte) 1);
				return 1;
			}
			if (s.startsWith("<r>anim")) {
				String s1= s;
				GameMap map = this;
				map.animParams = new int[4];
				// Reads exactly four comma-separated numbers from index 8.
				GameCanvas.instance.setTokens(s1, 8, ",");
				for (int l15 = 0; l15 < map.animParams.length; l15++) {
					map.animParams[l15] = Integer.parseInt(GameCanvas.instance.nextToken());
				}

				return 1;
			}
			if (s.startsWith("<r>fu")) {
				String s1 = s;
				GameMap map = this;
				char c;
				// Character 5 selects the action; '0' (48) opens a session from "<r>fu0,id,x,y",
				// for example "<r>fu0,1234,5,6" focuses actor 1234 and stores cell 5,6 as the
				// return point.
				if ((c = s1.charAt(5)) == 48) {
					GameCanvas.world.fightOpen = true;
					map.fightState = new DiceAnimation2();
					map.fightState.stage = -1;
					map.fightState.total = -1;
					GameCanvas.instance.setTokens(s1, 7, ",");
					int i12 = 0;
					String s3;
					while ((s3 = GameCanvas.instance.nextToken()) != null) {
						if (i12 == 0) {
							map.focusId = (short) Integer.parseInt(s3);
						} else if (i12 == 1) {
							map.fightState.unusedB = Integer.parseInt(s3);
						} else {
							map.fightState.unusedC = Integer.parseInt(s3);
							break;
						}
						i12++;
					}

					if (map.focusActor == null) {
						map.focusActor = map.findActor(map.focusId);
					}
					// The focus actor is placed on the stored cell and the view is rebuilt around
					// it.
					if (map.focusActor != null) {
						map.focusActor.cellX = map.fightState.unusedB;
						map.focusActor.cellY = map.fightState.unusedC;
						map.focusActor.prevPixelX = map.focusActor.cellX * 2;
						map.focusActor.prevPixelY = map.focusActor.cellY * 2;
						map.focusActor.pixelX = map.focusActor.prevPixelX;
						map.focusActor.pixelY = map.focusActor.prevPixelY;
						map.centerOn(map.focusActor);
					}
				} else if (c == 49) {
					GameCanvas.world.fightOpen = false;
					map.fightState = null;
				} else if (c == 50 || c == 51) {
					GameCanvas.world.messages.removeAllElements();
					GameCanvas.world.pending = false;
					GameCanvas.messages.addElement(s1.substring(7));
					if (c == 50) {
						map.fightState.startY = 20;
					}
				} else if (c == 52) {
					map.fightState.kind = 0;
				}
				return 1;
			}
			// Unknown "<r>" commands are consumed silently; other strings return 0 and stay
			// queued.
			if (s.startsWith("<r>")) {
				return 1;
			} else {
				return 0;
			}
		}

		/**
		 * Creates an active actor with name s, sprite resource i (none when i is 0 or less), frame
		 * j, id k and cell (l, i1), with target and shown positions on that cell. An id below 0 or
		 * above 4096 keeps a colour index in its top four bits: 9193 (0x23E9) becomes id 1001 with
		 * colour colorOf(2).
		 */
		private void addActor(String s, int i, int j, int k, int l, int i1) {
			MapActor co;
			(co = new MapActor()).active = true;
			co.menuItems[0] = s;
			co.itemWidths[0] = GameCanvas.font.stringWidth(co.menuItems[0]);
			if (i > 0) {
				co.label = (new StringBuffer()).append("").append(i).toString();
			}
			co.frameIndex = (byte) j;
			co.npcId = (short) k;
			co.cellX = l;
			co.cellY = i1;
			co.prevPixelX = co.cellX << 1;
			co.prevPixelY = co.cellY << 1;
			co.pixelX = co.prevPixelX;
			co.pixelY = co.prevPixelY;
			if (co.npcId < 0 || co.npcId > 4096) {
				co.itemColors[0] = colorOf(co.npcId >> 12 & 0xF);
				co.npcId = (short) (co.npcId & 0xfff);
			} else {
				co.itemColors[0] = 0xffffff;
			}
			// Only ids below 999 take their direction from the frame.
			if (co.npcId < 999) {
				pickFrame(co);
			}
			actors.addElement(co);
		}

		/**
		 * Maps frameIndex pairs to walking directions: 0-1 to 6, 2-3 to 1, 4-5 to 2, 6 and up to
		 * 5, so the frames 1, 3, 5 and 7 set during movement in indexFor give 6, 1, 2 and 5.
		 */
		private static int pickFrame(MapActor co) {
			if (co.frameIndex < 2) { 
				co.direction = 6;
			} else if (co.frameIndex < 4) {
				co.direction = 1;
			} else if (co.frameIndex < 6) {
				co.direction = 2;
			} else {
				co.direction = 5;
			}
			return co.direction;
		}

		/**
		 * Sets the visible byte of the first sprite record whose id matches each comma-separated
		 * id after index 8.
		 */
		private void setSpritesVisible(String s, byte byte0) {
			GameCanvas.instance.setTokens(s, 8, ",");
			String s1;
			while ((s1 = GameCanvas.instance.nextToken()) != null) {
				int j = Integer.parseInt(s1);
				for (int k = 0; k < spriteData.length / 12; k++) {
					if ((spriteData[k * 12 + 11] & 0xff) == j) {
						spriteData[k * 12 + 10] = byte0;
						break;
					}
				}

			}

		}

		// renders the whole visible area into a fresh back buffer
		private void renderMap(int i, int j) {
		  // Padded tile range as in paint, but the loops below stop one row and column before the
		  // upper bounds.
		  int tlx = i / 16 - 1;
		  int trx = (i + viewWidth) / 16 + 1;
		  int tty = j / 16 - 1; //top row
		  int tby = (j + viewHeight) / 16 + 1; //bottom
		  // A new image is allocated on each call; paint later swaps it with bufferImage.
		  backImage = Image.createImage(viewWidth, viewHeight);
		  backGraphics = backImage.getGraphics();
		  backGraphics.setFont(GameCanvas.font);
		  for(int ty = tty; ty < tby; ty++){
		    if(ty < 0 || ty >= mapHeight){
		      continue;
		    }
		    int py = (ty << 4) - j;

		    for(int tx = tlx; tx < trx; tx++){
		      if(tx < 0 || tx >= mapWidth){
		        continue;
		      }
		      int x;
		      if((x = (tx << 4) - i) < -16 || x > viewWidth
		          || py < -16 || py > viewHeight){
		        continue;
		      }
		      drawTile(backGraphics, tx, ty, x, py);
		    }
		  }
		  GameCanvas.loadProgress = -1;
		}

		/**
		 * Draws a cell's base layer at view position px, py, then its overlay unless byte 3 bit 7
		 * defers that to drawOverlayTiles. Set values below 15 build the tile from four 8 by 8
		 * quarters; 15 draws a whole 16-pixel tile chosen by byte 1, where 255 means none.
		 */
		private void drawTile(Graphics g, int tx, int ty, int px, int py) {
		  int index = ty * mapWidth + tx << 2;
		  int tileSet;
		  if((tileSet = tileData[index] & 0xf) < 15){
		    // terrain tile: four 8x8 quarters picked from the neighbour bits
		    PaletteImage set = tileSets[tileSet];
		    byte edges = tileData[index + 1];
		    int frame = GameCanvas.frames;
		    // Sets without fastAnimation advance every second frame.
		    if(!set.fastAnimation){
		      frame /= 2;
		    }
		    byte[] pieces = new byte[4];
		    boolean top = (edges & 1) > 0;
		    boolean left = (edges & 2) > 0;
		    boolean right = (edges & 4) > 0;
		    boolean bottom = (edges & 8) > 0;
		    boolean cornerTopLeft = (edges & 0x10) > 0;
		    boolean cornerTopRight = (edges & 0x20) > 0;
		    boolean cornerBottomLeft = (edges & 0x40) > 0;
		    boolean cornerBottomRight = (edges & 0x80) > 0;
		    // Each quarter picks piece 0..19: plain 0-3, side edge 4-7, top or bottom edge 8-11,
		    // both 12-15, inner corner 16-19, in the order top-left, top-right, bottom-left,
		    // bottom-right. Example: edges 0x03 (top and left) give pieces 12, 9, 6, 3.
		    if(left && top){
		      pieces[0] = 12;
		    } else if(left){
		      pieces[0] = 4;
		    } else if(top){
		      pieces[0] = 8;
		    } else if(cornerTopLeft){
		      pieces[0] = 16;
		    } else {
		      pieces[0] = 0;
		    }
		    if(right && top){
		      pieces[1] = 13;
		    } else if(right){
		      pieces[1] = 5;
		    } else if(top){
		      pieces[1] = 9;
		    } else if(cornerTopRight){
		      pieces[1] = 17;
		    } else {
		      pieces[1] = 1;
		    }
		    if(left && bottom){
		      pieces[2] = 14;
		    } else if(left){
		      pieces[2] = 6;
		    } else if(bottom){
		      pieces[2] = 10;
		    } else if(cornerBottomLeft){
		      pieces[2] = 18;
		    } else {
		      pieces[2] = 2;
		    }
		    if(right && bottom){
		      pieces[3] = 15;
		    } else if(right){
		      pieces[3] = 7;
		    } else if(bottom){
		      pieces[3] = 11;
		    } else if(cornerBottomRight){
		      pieces[3] = 19;
		    } else {
		      pieces[3] = 3;
		    }
		    // pieceColumns has 20 entries per colour step; the image is shifted left by 8 times
		    // the column so the piece lands in the 8 by 8 clip. Example: step 1, piece 12 reads
		    // pieceColumns[32].
		    int step = set.colorCount > 0 ? frame % set.colorCount : 0;
		    g.setClip(px, py, 8, 8);
		    g.drawImage(set.image, px - 8 * set.pieceColumns[step * 20 + pieces[0]], py, 20);
		    g.setClip(px + 8, py, 8, 8);
		    g.drawImage(set.image, px + 8 - 8 * set.pieceColumns[step * 20 + pieces[1]], py, 20);
		    g.setClip(px, py + 8, 8, 8);
		    g.drawImage(set.image, px - 8 * set.pieceColumns[step * 20 + pieces[2]], py + 8, 20);
		    g.setClip(px + 8, py + 8, 8, 8);
		    g.drawImage(set.image, px + 8 - 8 * set.pieceColumns[step * 20 + pieces[3]], py + 8, 20);
		  } else {
		    g.setClip(px, py, 16, 16);
		    int tile;
		    if((tile = tileData[index + 1] & 0xff) < 255){
		      // tile / 16 picks the strip and tile % 16 the 16-pixel column within it.
		      g.drawImage(tileImages[tile / 16], px - 16 * (tile % 16), py, 20);
		    }
		  }
		  // Overlays without bit 7 are drawn here, under the actors and into the cached
		  // background.
		  if((tileData[index + 3] & 0x80) == 0){
		    drawTileOverlay(g, tx, ty, px, py, GameCanvas.frames);
		  }
		}


		// draws the overlay layer of tiles flagged to be drawn above actors
		private void drawOverlayTiles(Graphics graphics, int i, int j, int k, int l) {
			 // Unlike renderMap both bounds are inclusive here, and only cells with bit 7 of byte
			 // 3 are drawn.
			 int trx = j;
			  int tlx = i;
			  int tby = l;
			  int tty = k;
			  for(int ty = tty; ty < tby + 1; ty++){
			    if(ty < 0 || ty >= mapHeight){
			      continue;
			    }
			    int py = (ty << 4) - viewY;

			    for(int tx = tlx; tx < trx + 1; tx++){
			      if(tx < 0 || tx >= mapWidth){
			        continue;
			      }
			      int x;
			      if((x = (tx << 4) - viewX) > -16
			          && x < viewWidth
			          && py > -16
			          && py < viewHeight
			          && (tileData[(ty * mapWidth + tx << 2) + 3] & 0x80) > 0){
			        drawTileOverlay(graphics, tx, ty, x, py, GameCanvas.frames);
			      }
			    }
			  }
		}

		/**
		 * Draws cell (i, j)'s overlay tile from byte 2 at view position k, l; 255 means none.
		 * Animated tiles occupy consecutive indexes: with tileFrames[t] = 3 and frame 10, 10 / 2 %
		 * 4 = 1 draws t + 1.
		 */
		private void drawTileOverlay(Graphics graphics, int i, int j, int k, int l, int i1) {
		    int index = j * mapWidth + i << 2;
		    int tdout;
		    if((tdout = tileData[index + 2] & 0xff) == 255){
		      return;
		    }
		    if(tileFrames[tdout] > 0){
		      tdout += i1 / 2 % (tileFrames[tdout] + 1);
		    }
		    graphics.setClip(k, l, 16, 16);
		    graphics.drawImage(tileImages[tdout / 16], k - 16 * (tdout % 16), l, 20);
		}
		
		/**
		 * With no bird active, spawns one or two when nextInt() % 60 is 0: direction 0 or 1 flies
		 * down or up from the top or bottom edge, 2 or 3 left or right from the right or left
		 * edge, centred on the map with up to 7 pixels of jitter and the second bird 10 pixels
		 * behind. Each frame moves a bird 6 pixels, sometimes drifts it 3 pixels sideways, and
		 * deactivates it once outside the view size.
		 */
		private void drawBirds(Graphics graphics) {
			if (birdState[1] <= 0 && birdState[4] <= 0) {
				if (GameCanvas.random.nextInt() % 60 == 0) {
					int i = 1;
					if (GameCanvas.random.nextInt() > 0) {
						i = 2;
					}
					birdState = new int[7];
					birdState[0] = (int) Math.abs(GameCanvas.random.nextInt() % 4);
					for (int j = 0; j < i; j++) {
						birdState[1 + j * 3] = 1;
						if (birdState[0] == 0 || birdState[0] == 1) {
							birdState[2 + j * 3] = (mapWidth << 3) + GameCanvas.random.nextInt() % 8;
							if (birdState[0] == 0) {
								birdState[3 + j * 3] = 0 + j * 10;
							} else {
								birdState[3 + j * 3] = 16 * mapHeight - j * 10;
							}
						} else {
							birdState[3 + j * 3] = (mapHeight << 3) + GameCanvas.random.nextInt() % 8;
							if (birdState[0] == 2) {
								birdState[2 + j * 3] = 16 * mapWidth - j * 10;
							} else {
								birdState[2 + j * 3] = 0 + j * 10;
							}
						}
					}

				}
				return;
			}
			if (birdSprite == null) {
				// Resource "66" is looked up once and kept; the frame drawn is 2 * direction + 1.
				birdSprite = MapActor.getResource("66");
			}
			if (birdSprite == null) {
				return;
			}
			for (int k = 0; k < 2; k++) {
				if (birdState[0] == 2 || birdState[0] == 3) {
					if (birdState[0] == 2) {
						birdState[2 + k * 3] -= 6;
					} else {
						birdState[2 + k * 3] += 6;
					}
					if (GameCanvas.random.nextInt() % 3 == 0) {
						if (GameCanvas.random.nextInt() > 0) {
							birdState[3 + k * 3] += 3;
						} else {
							birdState[3 + k * 3] -= 3;
						}
					}
				} else {
					if (birdState[0] == 0) {
						birdState[3 + k * 3] += 6;
					} else {
						birdState[3 + k * 3] -= 6;
					}
					if (GameCanvas.random.nextInt() % 3 == 0) {
						if (GameCanvas.random.nextInt() > 0) {
							birdState[2 + k * 3] += 3;
						} else {
							birdState[2 + k * 3] -= 3;
						}
					}
				}
				if (birdState[k * 3 + 2] < -12 || birdState[k * 3 + 2] > viewWidth || birdState[k * 3 + 3] < 0 || birdState[k * 3 + 3] > viewHeight) {
					birdState[k * 3 + 1] = 0;
				} else {
					birdSprite.drawFrame(graphics, birdState[k * 3 + 2], birdState[k * 3 + 3], (birdState[0] << 1) + 1, GameCanvas.frames + GameCanvas.random.nextInt() % 2);
				}
			}

		}
		
		/**
		 * Draws actor names with a one-pixel shadow: white behind the two colours 0xff0000 and
		 * 255, black behind the others. protocolType 0 shows only the focus actor, and
		 * protocolType 3 or busy hides other actors below id 1000. protocolType 2 with a second
		 * item draws it at the top position and the name one font height above.
		 */
		private void drawActorLabel(Graphics graphics, MapActor actor, int x, int y) {
			// draw a label for the character
			if (GameCanvas.busy && actor.npcId < 1000 && actor.npcId != focusId) {
				return;
			}
			
			if ((GameCanvas.protocolType == 3 || GameCanvas.busy) && actor.npcId < 1000 && actor.npcId != focusId) {
				return;
			}
			if (GameCanvas.protocolType == 0 && actor.npcId != focusId) {
				return;
			}
			
			
			  int shift;
			  // Same height shift as the actor drawing in paint, so the name follows the sprite.
			  if((shift = tileData[actor.cellX + actor.cellY * mapWidth << 2] >> 4 & 0xf) > 11){
			    shift -= 15;
			  }
			  // Both lines are centred on the sprite width using the stored text widths.
			  textX = x + actor.spriteWidth / 2 - actor.itemWidths[1] / 2; 
			  int textY = y + (12 - shift);
			  int i8 = x + actor.spriteWidth / 2 - actor.itemWidths[0] / 2;
			  int textTop = textY - actor.spriteHeight - GameCanvas.fontHeight;
			  if(GameCanvas.protocolType == 2 && actor.menuItems[1] != null){
			    GameCanvas.drawText(graphics, textX + 1, textTop + 1, actor.menuItems[1], 0);
			    GameCanvas.drawText(graphics, textX, textTop, actor.menuItems[1], actor.itemColors[1]);
			    if(actor.itemColors[0] == 0xff0000 || actor.itemColors[0] == 255){
			      GameCanvas.drawText(graphics, i8 + 1, textTop + 1 - GameCanvas.fontHeight, actor.menuItems[0], 0xffffff);
			    } else {
			      GameCanvas.drawText(graphics, i8 + 1, textTop + 1 - GameCanvas.fontHeight, actor.menuItems[0], 0);
			    }
			    GameCanvas.drawText(graphics, i8, textTop - GameCanvas.fontHeight, actor.menuItems[0], actor.itemColors[0]);
			    return;
			  }
			  if(actor.itemColors[0] == 0xff0000 || actor.itemColors[0] == 255){
			    GameCanvas.drawText(graphics, i8 + 1, textTop + 1, actor.menuItems[0], 0xffffff);
			  } else {
			    GameCanvas.drawText(graphics, i8 + 1, textTop + 1, actor.menuItems[0], 0);
			  }
			  GameCanvas.drawText(graphics, i8, textTop, actor.menuItems[0], actor.itemColors[0]);
		}
		
		// parses map data: tile sets, tile images, sprites, triggers and the cell grid
		private void loadMap(byte abyte0[]) {
			// Header: byte 2 low nibble tile set count with a table offset in 4-5; byte 6 tile
			// count with offset 8-9 of tileFrames followed by its image table; byte 10 sprite
			// count with offset 12-13; byte 14 trigger count with offset 16-17; bytes 18-19 size;
			// cells from byte 20. Offsets are little-endian and tables hold (offset, length)
			// pairs.
			actors.removeAllElements();
			animTiles.removeAllElements();
			spriteData = new byte[0];
			spriteImages = null;
			int i2 = abyte0[2] & 15;
			int k = (abyte0[4] & 0xff) + ((abyte0[5] & 0xff) << 8);
			tileSets = new PaletteImage[i2];

			for (int i = 0; i < i2; i++) {
				int l1 = (abyte0[k + i * 4] & 0xff) + ((abyte0[k + i * 4 + 1] & 0xff) << 8);
				int l3 = (abyte0[k + i * 4 + 2] & 0xff) + ((abyte0[k + i * 4 + 3] & 0xff) << 8);
				tileSets[i] = new PaletteImage(abyte0, l1, l3);
			}

			i2 = abyte0[6] & 0xff;
			k = (abyte0[8] & 0xff) + ((abyte0[9] & 0xff) << 8);
			tileFrames = new byte[i2];
			System.arraycopy(abyte0, k, tileFrames, 0, tileFrames.length);

			// Tiles come in strips of 16, rounded up: 40 tiles need 3 images.
			int imageCount = i2 / 16;
			if (i2 % 16 != 0) {
				imageCount++;
			}
			tileImages = new Image[imageCount];
			int k1 = k + tileFrames.length;
			for (int j = 0; j < imageCount; j++) {
				int i4 = (abyte0[k1 + j * 4] & 0xff) + ((abyte0[k1 + j * 4 + 1] & 0xff) << 8);
				int k4 = (abyte0[k1 + j * 4 + 2] & 0xff) + ((abyte0[k1 + j * 4 + 3] & 0xff) << 8);
				tileImages[j] = Image.createImage(abyte0, i4, k4);
			}

			if ((i2 = abyte0[10] & 0xff) > 0) {
				spriteImages = new Vector();
				k = (abyte0[12] & 0xff) + ((abyte0[13] & 0xff) << 8);
				spriteData = new byte[i2 * 12];
				System.arraycopy(abyte0, k, spriteData, 0, spriteData.length);
				// Records with the same image offset share one Image; byte 0 of each record
				// becomes the index of that Image in spriteImages.
				for (int l = 0; l < i2; l++) {
					int j2 = (abyte0[k + l * 12] & 0xff) + ((abyte0[k + l * 12 + 1] & 0xff) << 8);
					int j4 = (abyte0[k + l * 12 + 2] & 0xff) + ((abyte0[k + l * 12 + 3] & 0xff) << 8);
					boolean flag = false;
					for (int l4 = 0; l4 < spriteImages.size(); l4 += 2) {
						if (j2 != ((Integer) spriteImages.elementAt(l4)).intValue()) {
							continue;
						}
						spriteData[l * 12] = (byte) (l4 + 1);
						flag = true;
						break;
					}

					if (!flag) {
						spriteImages.addElement(new Integer(j2));
						spriteImages.addElement(Image.createImage(abyte0, j2, j4));
						spriteData[l * 12] = (byte) (spriteImages.size() - 1);
					}
				}

			}
			i2 = abyte0[14] & 0xff;
			k = (abyte0[16] & 0xff) + ((abyte0[17] & 0xff) << 8);
			triggerTable = new byte[i2 << 2];
			System.arraycopy(abyte0, k, triggerTable, 0, triggerTable.length);
			mapWidth = abyte0[18];
			mapHeight = abyte0[19];
			tileData = new byte[mapWidth * mapHeight << 2];
			System.arraycopy(abyte0, 20, tileData, 0, tileData.length);
			// A cell goes into animTiles at most once: for a set with more than one colour step,
			// an image tile with frames, or an overlay with frames, the last two only when bit 7
			// of byte 3 is clear.
			for (int i3 = 0; i3 < mapHeight; i3++) {
				for (int k2 = 0; k2 < mapWidth; k2++) {
					int k3 = i3 * mapWidth + k2 << 2;
					int l2;
					if ((l2 = tileData[k3] & 0xf) < 15) {
						if (tileSets[l2].colorCount > 1) {
							byte abyte1[];
							(abyte1 = new byte[2])[0] = (byte) k2;
							abyte1[1] = (byte) i3;
							animTiles.addElement(abyte1);
							continue;
						}
					} else {
						if ((l2 = tileData[(i3 * mapWidth + k2 << 2) + 1] & 0xff) < 255 && (tileData[k3 + 3] & 128) == 0 && tileFrames[l2] > 0) {
							byte abyte2[];
							(abyte2 = new byte[2])[0] = (byte) k2;
							abyte2[1] = (byte) i3;
							animTiles.addElement(abyte2);
							continue;
						}
					}
					if ((l2 = tileData[(i3 * mapWidth + k2 << 2) + 2] & 0xff) < 255 && (tileData[k3 + 3] & 128) == 0 && tileFrames[l2] > 0) {
						byte abyte3[];
						(abyte3 = new byte[2])[0] = (byte) k2;
						abyte3[1] = (byte) i3;
						animTiles.addElement(abyte3);
					}
				}

			}

			// Example: a 10 by 8 map on a 176 by 208 canvas gives a 160 by 128 view.
			viewWidth = 16 * mapWidth <= GameCanvas.width ? 16 * mapWidth : GameCanvas.width;
			viewHeight = 16 * mapHeight <= GameCanvas.height ? 16 * mapHeight : GameCanvas.height;
			GameCanvas.graphics.setFont(GameCanvas.font);
			GameCanvas.graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
			// Clearing both images makes paint skip the background until centerOn or the combat
			// command renders it.
			backImage = null;
			bufferImage = null;
			if (mode != -4) {
				mode = 0;
			}
			lastTick = -1;
			birdMode = false;
			GameCanvas.world.sceneData = null;
			// Per-map counters start over, so the spawn limit in codeFor counts only this map's
			// actors.
			monsterCount = 0;
			monsterSpawned = 0;
			GameCanvas.ready = false;
		}

		/**
		 * Puts the actor on a cell with target and shown position equal, so step has nothing left
		 * to move; clearing script drops queued steps.
		 */
		private static byte setActorPosition(MapActor co, int i, int j) {
			co.cellX = i;
			co.cellY = j;
			co.pixelX = i << 1;
			co.pixelY = j << 1;
			co.prevPixelX = co.pixelX;
			co.prevPixelY = co.pixelY;
			if (co.script != null) {
				co.script = null;
			}
			return 1;
		}

		/**
		 * Removes the first actor with that id; ids below 1000 lower monsterSpawned, freeing room
		 * under the spawn limit.
		 */
		private void removeActor(int i) {
			for (int j = 0; j < actors.size(); j++) {
				MapActor co;
				if ((co = (MapActor) actors.elementAt(j)).npcId != i) {
					continue;
				}
				actors.removeElementAt(j);
				if (co.npcId < 1000) {
					monsterSpawned--;
				}
				break;
			}

		}

		/**
		 * Keeps the view within 0..map pixels minus view size: a 30-cell map (480 pixels) with a
		 * 176-pixel view allows x up to 304.
		 */
		private void clampView(int i, int j) {
			viewX = i;
			viewY = j;
			if (viewX < 0) {
				viewX = 0;
			} else if (viewX > (mapWidth << 4) - viewWidth) {
				viewX = (mapWidth << 4) - viewWidth;
			}
			if (viewY < 0) {
				viewY = 0;
				return;
			}
			if (viewY > (mapHeight << 4) - viewHeight) {
				viewY = (mapHeight << 4) - viewHeight;
			}
		}

		/**
		 * Rebuilds the whole background at the new view and sets prevViewX/prevViewY, so the next
		 * paint draws it without a scroll copy.
		 */
		private void centerOn(MapActor co) {
			clampView((co.cellX << 4) - viewWidth / 2, (co.cellY << 4) - viewHeight / 2);
			renderMap(viewX, viewY);
			prevViewX = viewX;
			prevViewY = viewY;
		}

		/**
		 * Searches from the end, so among duplicate ids the one at the highest current index wins.
		 */
		private MapActor findActor(int i) {

			for (int j = actors.size() - 1; j >= 0; j--) {
				MapActor co;
				if ((co = (MapActor) actors.elementAt(j)).npcId == i) {
					return co;
				}
			}

			return null;
		}
		
		// opens the menu of the object standing at the given position
		public final boolean interactAt(int x, int y) {
			
			// x and y are half-steps; odd positions are rejected only when both exceed 2, and
			// otherwise are halved toward zero to a cell.
			if ((x % 2 == 1 || y % 2 == 1) && x > 2 && y > 2)
				return false;
			for (int i = 0; i < actors.size(); i++){
				MapActor co;
				if ((co = (MapActor) actors.elementAt(i)).cellX != x / 2 || co.cellY != y / 2 || co.npcId < 1000)
					continue;
				// The first actor on the cell with id 1000 or more is used: cached menu text is
				// shown at once, otherwise the menu is requested and loadProgress is set to 1.
				String s = co.buildMenuText();
				GameCanvas.ready = true;
				if (s != null)
					GameCanvas.messages.addElement(s);
				else{
					GameCanvas.sendCommand(new StringBuffer().append("o 1 ").append(co.npcId).toString());
					GameCanvas.loadProgress = 1;
				}
				return true;
			}

			return false;
		}
		
		// returns the trigger value at the given position that applies to the direction
		public final int triggerAt(int i, int j, int direction) {
		
			// Same half-step rule as interactAt.
			if ((i % 2 == 1 || j % 2 == 1) && i > 2 && j > 2) {
				return 0;
			}
			int k = i / 2;
			int l = j / 2;

			for (int i1 = 0; i1 < triggerTable.length / 4; i1++) {
				if (triggerTable[i1 << 2] != k || triggerTable[(i1 << 2) + 1] != l) {
					continue;
				}
				short npcId;
				// Values 1001..3999 apply in any direction; 4000..19999 need a matching direction:
				// 5000-5999 for 1, 6000-7999 for 6, 8000-11999 for 2, 12000-19999 for 5. Example:
				// 6500 is returned for direction 6, while for direction 1 the scan moves on to the
				// next entry.
				if ((npcId = (short) ((triggerTable[(i1 << 2) + 2] & 0xff) + ((triggerTable[(i1 << 2) + 3] & 0xff) << 8))) > 1000 && npcId < 4000) {
					return npcId;
				}
				if (npcId >= 4000 && npcId < 20000) {
					if (direction == 5 && npcId >= 12000) {
						return npcId;
					}
					if (direction == 2 && npcId >= 8000 && npcId < 12000) {
						return npcId;
					}
					if (direction == 6 && npcId >= 6000 && npcId < 8000) {
						return npcId;
					}
					if (direction == 1 && npcId >= 5000 && npcId < 6000) {
						return npcId;
					}
				}
			}

			return 0;
		}
		

		// reads a value: 127 marks a following 16-bit little-endian value, else a single byte
		private int readVarInt(byte abyte0[], int i) {
			// Example: bytes 127, 0x34, 0x12 give 0x1234 = 4660 and advance readPos by 3; any byte
			// other than 127 is returned as a signed value and advances it by 1.
			if (abyte0[i] == 127) {
				readPos = i + 3;
				return ((abyte0[i + 2] & 255) << 8) + (abyte0[i + 1] & 255);
			} else if (abyte0[i] < 127) {
				readPos = i + 1;
				return abyte0[i];
			} else {
				return -1;
			}
		}

		// reads a UTF-8 string whose length byte is offset by 128
		private String readString(byte abyte0[], int i) {
			try {
				// The length byte minus 128 counts the text plus one; readPos moves to i + j + 1,
				// one byte past the text. Example: 0x85 means 4 text bytes. Any exception returns
				// "" with readPos unchanged.
				int j = (abyte0[i] & 255) - 128;
				byte abyte1[] = new byte[j - 1];
				System.arraycopy(abyte0, i + 1, abyte1, 0, j - 1);
				readPos = i + j + 1;
				return new String(abyte1, "UTF-8");
			} catch (Exception e) {
				return "";
			}
		}

		private static int colorOf(int i) {
			// Eight RGB colours chosen by i % 8: index 6 gives 0xff0000.
			int j = new int[]{0xffffff, 0xffff00, 65535, 65280, 0xff00ff, 0xc0c0c0, 0xff0000, 255}[i%8];
		return j;
		}

		private boolean isCellInMap(int x, int y) {
			// Also false before any map is loaded, when tileData is null.
			return tileData != null && x >= 0 && y >= 0 && x < mapWidth && y < mapHeight
					&& (y * mapWidth + x << 2) + 3 < tileData.length;
		}
		

		public static void staticClinitSuperClone() {
			CalraRel.classLoaded("do");
		}

		/**
		 * Clearing initMarker makes the next constructor apply the static defaults again.
		 */
		public static void staticSuperCleaningRoutine() {
			initMarker = 0;
			killCycle = 0;
		}
}
