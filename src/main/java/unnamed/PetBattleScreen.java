/*
 * Runs a turn-based battle screen. pick consumes server lines prefixed with "<r>". Those lines
 * build the combatant list, queue timed BattleEvents and open the command menu. itemAt turns key
 * presses into menu moves and outgoing commands sent through RpgCanvas.sendCommand. paint draws
 * the combatants, plays events that are due in queue order and renders the floating texts those
 * events spawn. The methods share instance fields (selection, selectedMenu, selectedIndex,
 * commandName, primarySelectMode) and RpgCanvas statics such as active, waitState and frameCount.
 * A turn is a menu choice followed by a target choice; when totalPets is above zero,
 * togglePrimarySelectMode repeats both steps in pet mode.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class PetBattleScreen
    implements Renderable {
  /**
   * The pets list is already built by its field initializer before this body runs. The constructor
   * then resets the scene's message queue and flags so that nothing left over from the previous
   * screen is drawn here.
   */
  public PetBattleScreen() {
    this.events = new Vector();
    floaters = new Vector();
    selectedMenu = (byte) -1;
    RpgCanvas.scene.messages.removeAllElements();
    RpgCanvas.scene.activityFlag = 0;
    RpgCanvas.scene.refreshFlag = false;
  }

  /**
   * Digit keys are found by subtracting 48, the character code of '0'. Keys 1, 3, 7 and 9 always
   * act first, whatever menu is open. Otherwise the key moves the four-row menu while selection is
   * 0 or more, or moves the target choice while selectedMenu is 0 or more. Both of those apply
   * only while auto battle is off. Every path returns -1000.
   */
  public final int itemAt(int keyCode) {
    if (keyCode == -1000) {
      return -1000;
    }
    int key = keyCode - 48;
    int mappedKey = RpgCanvas.mapKeyCode(keyCode);
    boolean isTruth = RpgCanvas.active;

    if (key == 1) {
      RpgCanvas.sendCommand("\u001cf" + String.valueOf(key));
    }
    else if (key == 7) {
      // keyCode is reused here to hold the comma position. If entries[0] has no comma, indexOf
      // gives -1 and substring(0) sends the whole entry.
      keyCode = RpgCanvas.scene.entries[0].indexOf(44);
      RpgCanvas.sendCommand("\u001c" + RpgCanvas.scene.entries[0].substring(
          keyCode + 1));
    }
    else if (key == 3) {
      RpgCanvas.sendCommand("f3");
    }
    else if (key == 9) {
      RpgCanvas.sendCommand("f9");
      // Flips auto battle locally at once. Turning it off also hides the menu, so the player is
      // not left inside a menu that was opened under auto mode.
      RpgCanvas.active = !RpgCanvas.active;
      RpgCanvas.scene.sendAction("<msg>\u6b63\u5728" + (RpgCanvas.active ? "\u6253\u5f00" : "\u5173\u95ed") +
                                 "\u81ea\u52a8\u6218\u6597\uff0c\u8bf7\u7b49\u5f85");
      if (!RpgCanvas.active) {
        this.selection = -1;
        this.activeSubView = false;
      }
    }
    else if (this.selection >= 0 && !isTruth) {
      // The menu has rows 0 to 3 and wraps at both ends. For example, moving back from row 0 lands
      // on row 3.
      if (mappedKey == 1) {
        --this.selection;
        if (this.selection < 0) {
          this.selection = (byte) 3;
        }
      }
      else if (mappedKey == 6) {
        ++this.selection;
        if (this.selection > 3) {
          this.selection = (byte) 0;
        }
      }
      else if (mappedKey == 8 || keyCode == -6) {
        // In pet mode, the four rows map to a pet attack (which goes on to target choice), item
        // use (always refused with a message), the pet skill command, and "pete". The pet skill
        // row shows a message instead when no "<r>pets" line has supplied a command.
        if (this.primarySelectMode) {
          if (this.selection == 0) {
            this.selectedMenu = (byte) 1;
            this.activeSubView = true;
            this.selectedIndex = (byte) 0;
            this.commandName = "peta ";
            // Starts with selectedIndex 0 and searches forward. The search checks index 1 first
            // and wraps back to 0 last, so the first pet on the opposite side (hopFrame 1) that is
            // not blocked gets highlighted.
            selectNearestPetForSelectedTarget(this.selectedMenu, true);
          }
          else if (this.selection == 1) {
            RpgCanvas.scene.sendAction(
                "<pmg(g:z)>\u5ba0\u7269\u8bd5\u56fe\u4f7f\u7528\u4f60\u7684\u9053\u5177\uff0c\u4f46\u662f\u6ca1\u6cd5\u6253\u5f00\u884c\u56ca");
          }
          else if (this.selection == 2) {
            if (this.petSkillTitle == null) {
              RpgCanvas.scene.
                  sendAction(
                      "<pmg(g:z)>\u4f60\u7684\u5ba0\u7269\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
            }
            else {
              RpgCanvas.scene.runCommand(this.petSkillTitle, true);
            }
          }
          else {
            RpgCanvas.sendCommand("pete");
            RpgCanvas.waitState = 1;
            // Since primarySelectMode is true here, this call only switches pet mode off.
            togglePrimarySelectMode();
          }
          this.selection = (byte) -1;
        }
        else if (this.selection == 0) {
          this.selectedMenu = (byte) 1;
          this.activeSubView = true;
          this.selectedIndex = (byte) 0;
          this.commandName = "attack ";
          selectNearestPetForSelectedTarget(this.selectedMenu, true);
          this.selection = (byte) -1;
        }
        else if (this.selection == 1) {
          if (this.itemName == null) {
            RpgCanvas.scene.
                sendAction(
                    "<pmg(g:z)>\u4f60\u67e5\u770b\u4e86\u884c\u56ca\uff0c\u5374\u53d1\u73b0\u91cc\u9762\u6ca1\u6709\u4ec0\u4e48\u597d\u7528\u7684\u4e1c\u897f\u3002");
          }
          else {
            RpgCanvas.scene.runCommand(this.itemName, true);
          }
          this.selection = (byte) -1;
        }
        else if (this.selection == 2) {
          if (this.skillTitle == null) {
            RpgCanvas.scene.sendAction("<pmg(g:z)>\u4f60\u8fd8\u6ca1\u6709\u5b66\u4f1a\u4efb\u4f55\u6280\u80fd\u3002");
          }
          else {
            RpgCanvas.scene.runCommand(this.skillTitle, true);
          }
          this.selection = (byte) -1;
        }
        else {
          // When no pets are owned, waitState is set here. togglePrimarySelectMode would set it
          // again in its else branch, and does nothing more in that case.
          RpgCanvas.sendCommand("escape");
          if (this.totalPets == 0) {
            RpgCanvas.waitState = 1;
          }
          togglePrimarySelectMode();
        }
        // This runs after every confirm in the row menu, including pet mode, whichever row was
        // picked.
        RpgCanvas.pushState("<r>fmenu", 'a');
      }
    }
    else if (this.selectedMenu >= 0 && !isTruth) {
      if (mappedKey != 8 && keyCode != -6) {
        if (mappedKey == 1) {
          selectNearestPetForSelectedTarget(this.selectedMenu, false);
        }
        else if (mappedKey == 6) {
          selectNearestPetForSelectedTarget(this.selectedMenu, true);
        }
        else if (keyCode == -7) {
          // Backing out of target choice adds the top of RpgCanvas.stateStack to
          // RpgCanvas.messages. It also drops the command prefix and every highlight.
          this.activeSubView = false;
          clearSelection();
          RpgCanvas.messages.addElement(RpgCanvas.stateStack.peek());
          this.commandName = "";
        }
      }
      else {
        // selectedIndex always points at the pet last highlighted by
        // selectNearestPetForSelectedTarget. The command sent is the stored prefix plus that pet's
        // npcId, for example "attack 12".
        FontGlyph target = (FontGlyph) this.pets.elementAt(this.selectedIndex);
        RpgCanvas.sendCommand(this.commandName + target.npcId);
        if (this.primarySelectMode) {
          RpgCanvas.waitState = 1;
        }
        clearSelection();
        this.activeSubView = false;
        // Clearing the stack comes before the mode toggle. When the player finishes with pets
        // owned, the toggle reopens the row menu in pet mode with selection 0.
        RpgCanvas.stateStack.removeAllElements();
        togglePrimarySelectMode();
      }
    }

    return -1000;
  }

  /**
   * Scans the lines in place. A handled line gets result 1 and is removed; index does not advance,
   * so the line that shifts into the gap is checked next. Array elements and unknown lines get
   * result 0 and are skipped but kept. "<r>walk" and "<r>follow" get result -2: they switch to a
   * MapScene, stay in the list and end the scan with -2. The scan otherwise returns 0.
   */
  public final byte pick(Vector lines) {
    int index = 0;
    while (index < lines.size()) {
      Object element = lines.elementAt(index);
      int result = 0;
      if (!element.getClass().isArray()) {
        String line = (String) element;
        // The format is "<r>act" followed by a kind character at index 6, then comma-separated
        // tokens starting at index 8. The first token is a frame delay: with frameCount 500 and a
        // delay of 3, startFrame becomes 503.
        if (line.startsWith("<r>act")) {
          this.activeSubView = false;
          RpgCanvas.waitState = -1;
          this.selection = -1;
          this.countdown = -1;
          BattleEvent event = new BattleEvent();
          int frame = RpgCanvas.frameCount;
          event.kind = line.charAt(6);
          RpgCanvas.instance.setParseSource(line, 8, ",");
          event.startFrame = frame +
              Integer.parseInt(RpgCanvas.instance.nextToken());
          // Each kind reads its own token layout. Kinds '4' and '5' carry only an actor id. Any
          // other kind keeps only its startFrame.
          if (event.kind == '0') {
            event.actorId = Integer.parseInt(RpgCanvas.instance.
                                             nextToken());
            event.speechText = RpgCanvas.instance.nextToken();
            event.thoughtText = RpgCanvas.instance.nextToken();
            event.text = RpgCanvas.instance.nextToken();
          }
          else if (event.kind == '1') {
            event.actorId = Integer.parseInt(RpgCanvas.instance.
                                             nextToken());
            event.targetId = Integer.parseInt(RpgCanvas.instance.
                                              nextToken());
            event.text = RpgCanvas.instance.nextToken();
          }
          else if (event.kind == '2') {
            event.actorId = Integer.parseInt(RpgCanvas.instance.
                                             nextToken());
            event.effectName = RpgCanvas.instance.nextToken();
            event.speechText = RpgCanvas.instance.nextToken();
            event.thoughtText = RpgCanvas.instance.nextToken();
            event.text = RpgCanvas.instance.nextToken();
          }
          else if (event.kind == '3') {
            event.actorId = Integer.parseInt(RpgCanvas.instance.
                                             nextToken());
            event.targetId = Integer.parseInt(RpgCanvas.instance.
                                              nextToken());
            event.effectName = RpgCanvas.instance.nextToken();
            event.text = RpgCanvas.instance.nextToken();
          }
          else if (event.kind == '4') {
            event.actorId = Integer.parseInt(RpgCanvas.instance.
                                             nextToken());
          }
          else if (event.kind == '5') {
            event.actorId = Integer.parseInt(RpgCanvas.instance.
                                             nextToken());
          }

          // Empty bubble texts become null so that paint never spawns an empty bubble for them.
          if ("".equals(event.speechText)) {
            event.speechText = null;
          }

          if ("".equals(event.thoughtText)) {
            event.thoughtText = null;
          }

          this.events.addElement(event);
          // A new event cancels any target choice still open, and its highlight with it.
          if (this.selectedMenu != -1) {
            clearSelection();
          }

          result = 1;
        }
        else if (line.equals("<r>fight")) {
          this.fight = true;
          if (AutoFight.autoAttack || AutoFight.autoSkill) {
            RpgCanvas.sendCommand(AutoFight.buildSkillCommand());
          }

          // This starts the turn timer. paint lowers it once every 7 frames, so 25 lasts about 175
          // frames before the selection is cleared.
          this.countdown = 25;
          if (!RpgCanvas.active) {
            this.selection = 0;
            this.activeSubView = true;
          }

          result = 1;
        }
        else if (line.startsWith("<r>fmenu")) {
          if (!RpgCanvas.active) {
            this.selection = 0;
            this.activeSubView = true;
          }
          RpgCanvas.stateStack.removeAllElements();
          result = 1;
        }
        else if (line.startsWith("<r>select")) {
          // The digit at index 9 picks the target rule used by matchesTarget, and the text from
          // index 11 is the command. Rules 2 and 3 need no target, so they send the command at
          // once and move to the next stage.
          this.selectedMenu = (byte) (line.charAt(9) - 48);
          if (this.selectedMenu != 2 && this.selectedMenu != 3) {
            this.commandName = line.substring(11) + " ";
            this.activeSubView = true;
            this.selectedIndex = (byte) 0;
            // If no pet fits the rule, the screen goes back to the row menu and queues a notice
            // instead of leaving an empty choice open.
            if (selectNearestPetForSelectedTarget(this.selectedMenu,
                true) == null) {
              this.selection = 0;
              this.commandName = null;
              this.selectedMenu = (byte) -1;

              RpgCanvas.messages.addElement(
                  "<pmg>\u6ca1\u6709\u5408\u9002\u7684\u5bf9\u8c61");
            }
          }
          else {
            RpgCanvas.sendCommand(line.substring(11));
            this.selectedMenu = (byte) -1;
            togglePrimarySelectMode();
          }

          result = 1;
        }
        else if (line.startsWith("<r>step")) {
          FontGlyph pet;
          if ( (pet = findPet(Integer.parseInt(line.substring(8)))) != null) {
            // Steps the pet 16 pixels off its home cell: +16 when hopFrame is 0 and -16 when it is
            // 1, from 16 * (hopFrame * -2 + 1).
            pet.lastPixelX = pet.cellX +
                16 * (pet.hopFrame * -2 + 1);
          }

          result = 1;
        }
        else if (line.startsWith("<r>lm")) {
          RpgCanvas.instance.setParseSource(line, 6, ",");
          FontGlyph pet;
          if ( (pet = findPet(Integer.parseInt(RpgCanvas.instance.
                                               nextToken()))) != null) {
            // targetX and targetY feed the two 20-pixel bars that paint draws. Those bars read
            // these fields as values on a 0 to 100 scale.
            pet.targetX = Integer.parseInt(RpgCanvas.instance.
                                           nextToken());
            pet.targetY = Integer.parseInt(RpgCanvas.instance.
                                           nextToken());
          }

          result = 1;
        }
        else if (line.startsWith("<r>auto")) {
          if (line.charAt(8) == '1') {
            // Unlike key 9, a server "auto on" line also closes the row menu and the target
            // choice.
            RpgCanvas.active = true;
            RpgCanvas.scene.postMessage("<msg>\u5f00\u59cb\u81ea\u52a8\u6218\u6597");
            this.selection = -1;
            this.selectedMenu = (byte) -1;
          }
          else {
            RpgCanvas.active = false;
            RpgCanvas.scene.postMessage("<msg>\u81ea\u52a8\u6218\u6597\u5df2\u7ecf\u5173\u95ed");
          }

          result = 1;
        }
        else if (!line.startsWith("<r>walk") &&
                 !line.startsWith("<r>follow")) {
          // Layout comes from fixed characters: index 10 is the side, 11 the slot count and 12 the
          // slot number. Tokens start at index 15. All three characters must be single digits.
          if (line.startsWith("<r>person")) {
            FontGlyph pet = new FontGlyph();
            pet.moving = true;
            RpgCanvas.instance.setParseSource(line, 15, ",");
            pet.menuLines[0] = RpgCanvas.instance.nextToken();
            pet.lineWidths[0] = RpgCanvas.font.
                stringWidth(pet.menuLines[0]);
            pet.name = RpgCanvas.instance.nextToken();
            pet.npcId = (short)
                Integer.parseInt(RpgCanvas.instance.nextToken());
            pet.targetX = Integer.parseInt(RpgCanvas.instance.
                nextToken());
            pet.targetY = Integer.parseInt(RpgCanvas.instance.
                nextToken());
            pet.blocked = "1".equals(RpgCanvas.instance.nextToken());
            pet.lineColors[0] = 16777215;
            // A leading ':' is stripped from the label. It marks the pet visible, and a visible
            // pet sits 20 pixels nearer the centre and half a slot lower.
            if (pet.menuLines[0].startsWith(":")) {
              pet.menuLines[0] = pet.menuLines[0].substring(1);
              pet.visible = true;
            }

            int slot = line.charAt(12) - 48;
            int slotCount = line.charAt(11) - 48;
            if (line.charAt(10) == '0') {
              pet.hopFrame = 0;
              pet.facing = 6;
              pet.cellX = 42;
              // Worked example with a height of 240, 3 slots and slot 2: 240 / 4 * 2 = 120. When
              // visible, 240 / 4 / 2 = 30 is added, giving 150. On side '0', cellX is 42, or 62
              // when visible. On the other side with width 320, cellX is 268, or 248 when visible.
              pet.cellY = this.screenHeight / (slotCount + 1) * slot;
              if (pet.visible) {
                pet.cellX += 20;
                pet.cellY += this.screenHeight / (slotCount + 1) / 2;
              }
            }
            else {
              pet.hopFrame = 1;
              pet.facing = 4;
              pet.cellX = this.screenWidth - 52;
              pet.cellY = this.screenHeight / (slotCount + 1) * slot;
              if (pet.visible) {
                pet.cellX -= 20;
                pet.cellY += this.screenHeight / (slotCount + 1) / 2;
              }
            }

            // The drawn position starts on the home cell. Events later move lastPixelX and
            // lastPixelY and reset them from cellX and cellY.
            pet.lastPixelX = pet.cellX;
            pet.lastPixelY = pet.cellY;
            this.pets.addElement(pet);
            result = 1;
          }
          else if (line.startsWith("<r>skill")) {
            // "<r>skill" is 8 characters, so the command starts at index 9 after one separator.
            // Anything 9 characters or shorter clears it.
            if (line.length() < 10) {
              this.skillTitle = null;
            }
            else {
              this.skillTitle = line.substring(9);
            }

            result = 1;
          }
          else if (line.startsWith("<r>item")) {
            if (line.length() < 9) {
              this.itemName = null;
            }
            else {
              this.itemName = line.substring(8);
            }

            result = 1;
          }
          else if (line.startsWith("<r>ownpet")) {
            // Reads only one digit, so the count ranges from 0 to 9.
            this.totalPets = line.charAt(9) - 48;
            result = 1;
          }
          else if (line.startsWith("<r>pets")) {
            // Unlike skill and item, the pet skill command starts straight after "<r>pets", at
            // index 7, with no separator.
            if (line.length() < 8) {
              this.petSkillTitle = null;
            }
            else {
              this.petSkillTitle = line.substring(7);
            }

            result = 1;
          }
          else {
            // endfight sets its flags but still returns 0, so the line stays in the list for
            // another consumer.
            if (line.startsWith("<r>endfight")) {
              this.fight = false;
              this.battleEnded = true;
            }
            result = 0;
          }
        }
        else {
          // Walking lines mean the battle is over. Memory is released before the map screen loads,
          // and the line is kept so the new screen can handle it.
          RpgCanvas.currentScreen = new MapScene();
          System.gc();
          result = -2;
        }
      }

      if (result != 0) {
        // -2 leaves the line in place for the next screen
        if (lines.size() > index && result != -2) {
          lines.removeElementAt(index);
        }

        if (result < 0) {
          return (byte) result;
        }
        continue;
      }
      index++;
    }

    return 0;
  }

  public final void paint(Graphics graphics) {
    // introTimer is 6 after a kind '9' event. It counts down one per frame while auto is off, then
    // reopens the row menu with a new 25 countdown. It is parked at -1 so this block stays idle
    // until the next such event.
    if (this.introTimer > 0 && !RpgCanvas.active) {
      --this.introTimer;
      if (this.introTimer == 0) {
        this.selection = 0;
        this.countdown = 25;
        this.activeSubView = true;
        this.introTimer = -1;
      }
    }

    graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    // Anchor 20 is TOP|LEFT (16 | 4), so the background is placed by its top-left corner.
    graphics.drawImage(this.background, 0, 0, 20);
    // Only pets with the moving flag set are drawn. If a pet's sprite fails to load, the loop
    // stops and later pets are not drawn this frame.
    for (int index = 0; index < this.pets.size(); ++index) {
      FontGlyph pet = (FontGlyph) this.pets.elementAt(index);
      int x = pet.lastPixelX;
      int y = pet.lastPixelY + 4;
      if (pet.moving) {
        CharSprite sprite = null;
        if (pet.name != null) {
          sprite = FontGlyph.loadResource(pet.name);
        }

        if (sprite == null) {
          break;
        }

        sprite.drawState(graphics, pet, x, y, RpgCanvas.frameCount);
        if (pet.blocked) {
          RpgCanvas.drawIcon(graphics, x, y - 16, 4);
        }

        int barX;
        // Pets with hopFrame 0 get their bars to the right of the sprite; the other side gets them
        // to the left.
        if (pet.hopFrame == 0) {
          barX = x + (pet.spriteWidth - 8);
        }
        else {
          barX = x - (pet.spriteWidth / 2 + 12);
        }

        int barY = y - pet.spriteHeight / 2;
        if (this.activeSubView) {
          if (pet.hopFrame != 0) {
            barY += 6;
          }

          graphics.setClip(barX, barY, 20, 4);
          graphics.setColor(16777215);
          graphics.fillRect(barX, barY, 20, 4);
          graphics.setColor(16711680);
          if (pet.hopFrame == 0) {
            // Fill widths are rounded up: a value of 100 fills all 20 pixels, and 73 gives (73 +
            // 4) / 5 = 15. On the right-hand side the fill is right-aligned by offsetting it by 20
            // minus its width.
            graphics.fillRect(barX, barY, (pet.targetX + 4) / 5, 2);
          }
          else {
            graphics.fillRect(barX + (20 - (pet.targetX + 4) / 5), barY,
                              (pet.targetX + 4) / 5, 2);
          }

          graphics.setColor(255);
          if (pet.hopFrame == 0) {
            graphics.fillRect(barX, barY + 2, (pet.targetY + 4) / 5, 2);
          }
          else {
            graphics.fillRect(barX + (20 - (pet.targetY + 4) / 5), barY + 2,
                              (pet.targetY + 4) / 5, 2);
          }

          if (pet.hopFrame != 0) {
            barY -= 6;
          }
        }

        // flipped marks the pet chosen in target choice. It gets a marker icon and its name label
        // even on maps where labels are normally hidden.
        if (pet.flipped) {
          barY -= 2;
          if (pet.hopFrame == 0) {
            RpgCanvas.drawIcon(graphics, barX + 10, barY, 5);
          }
          else {
            RpgCanvas.drawIcon(graphics, barX, barY, 6);
          }
        }

        if (RpgCanvas.mapType > 0 || pet.flipped) {
          int labelX;
          // The label is centred over the sprite, then pulled left if it would come within 5
          // pixels of the right edge.
          if ( (labelX = pet.lastPixelX + pet.spriteWidth / 2 -
                pet.lineWidths[0] / 2) + pet.lineWidths[0] >
              RpgCanvas.screenWidth - 5) {
            labelX = RpgCanvas.screenWidth - pet.lineWidths[0] - 5;
          }

          int labelY = pet.lastPixelY - pet.spriteHeight - RpgCanvas.fontHeight;
          // A black copy one pixel down and to the right is drawn first, giving the white label a
          // shadow.
          RpgCanvas.drawText(graphics, labelX + 1, labelY + 1, pet.menuLines[0], 0);
          RpgCanvas.drawText(graphics, labelX, labelY, pet.menuLines[0], 16777215);
        }
      }
    }

    int count;
    byte[] results = new byte[count = this.events.size()];
    BattleEvent event;
    // Events play in queue order. The loop stops at the first event not yet due, so later entries
    // wait even if their own frame has passed.
    for (int index = 0; index < count &&
         (event = (BattleEvent) this.events.elementAt(index)).startFrame <=
         RpgCanvas.frameCount; ++index) {
      // Effect animation data is loaded lazily the first time any event becomes due.
      if (this.effects == null) {
        byte[] effectData = RpgCanvas.loadResource("/c/a.a2");
        this.effects = new AnimationSet(effectData);
        byte[] spriteData = RpgCanvas.loadResource("/c/9.chj");
        this.effects.image = new CharSprite(spriteData, "/c/9.ch");
      }

      byte result;
      if (RpgCanvas.frameCount >= event.startFrame) {
        int elapsed = RpgCanvas.frameCount - event.startFrame;
        if (event.kind == '0') {
          FontGlyph actor;
          // findPet returns null only when the pets list is empty. When no id matches, it returns
          // the last pet scanned.
          if ((actor = findPet(event.actorId)).hopFrame == 0) {
            actor.lastPixelX -= 6;
          }
          else {
            actor.lastPixelX += 6;
          }

          if (event.speechText != null) {
            addSpeechBubble(actor, event);
          }

          if (event.thoughtText != null) {
            addThoughtBubble(actor, event);
          }

          if (event.text != null) {
            addItemEffect(actor, event);
          }

          // The actor shifts 6 pixels on each of frames 0, 1 and 2. At elapsed 2 it snaps back to
          // its resting spot 16 pixels off home, and the event finishes.
          if (elapsed >= 2) {
            actor.lastPixelX = actor.cellX + (actor.hopFrame * -2 + 1 << 4);
            actor.lastPixelY = actor.cellY;
            result = 1;
          }
          else {
            result = 0;
          }
        }
        else if (event.kind == '1') {
          FontGlyph actor = findPet(event.actorId);
          FontGlyph target = findPet(event.targetId);
          if (elapsed < 4) {
            // The actor closes a quarter of the remaining gap each frame. For example, from x 58
            // toward x 268 it moves (268 - 58) / 4 = 52 to x 110. At elapsed 4 it lands 4 pixels
            // beside the target, and at elapsed 5 it returns.
            actor.lastPixelX += (target.lastPixelX - actor.lastPixelX) / 4;
            actor.lastPixelY += (target.lastPixelY - actor.lastPixelY) / 4;
          }
          else {
            if (actor.hopFrame == 0) {
              actor.lastPixelX = target.lastPixelX - 4;
            }
            else {
              actor.lastPixelX = target.lastPixelX + 4;
            }

            actor.lastPixelY = target.lastPixelY;
          }

          if (event.text != null) {
            addPetEffect(actor, event);
          }

          if (elapsed > 4) {
            actor.lastPixelX = actor.cellX + (actor.hopFrame * -2 + 1 << 4);
            actor.lastPixelY = actor.cellY;
            result = 1;
          }
          else {
            result = 0;
          }
        }
        else if (event.kind == '2') {
          FontGlyph actor = findPet(event.actorId);
          if (event.text != null) {
            addItemEffect(actor, event);
          }

          // Kind '2' holds its speech bubble until elapsed passes 2, so the bubble appears after
          // the effect has started. The event ends once drawFrame returns a value above 0.
          if (elapsed > 2 && event.speechText != null) {
            addSpeechBubble(actor, event);
          }

          if (event.thoughtText != null) {
            addThoughtBubble(actor, event);
          }

          if (this.effects.drawFrame(graphics, event.effectName, actor.hopFrame,
                                     actor.lastPixelX, actor.lastPixelY,
                                     actor.lastPixelX, actor.lastPixelY,
                                     event.startFrame,
                                     RpgCanvas.frameCount) > 0) {
            result = 1;
          }
          else {
            result = 0;
          }
        }
        else if (event.kind == '3') {
          FontGlyph actor;
          int fromX = (actor = findPet(event.actorId)).lastPixelX;
          int fromY = actor.lastPixelY;
          int toX;
          int toY;
          // A target id of -1 aims at the actor's own edge, and 0 aims at the opposite edge. Both
          // cases also move the start point to mid-height, so the projectile flies level.
          if (event.targetId == -1) {
            if (actor.hopFrame == 0) {
              toX = 32;
            }
            else {
              toX = this.screenWidth - 32;
            }

            toY = fromY = this.screenHeight / 2;
          }
          else if (event.targetId == 0) {
            if (actor.hopFrame == 0) {
              toX = this.screenWidth - 32;
            }
            else {
              toX = 32;
            }

            toY = fromY = this.screenHeight / 2;
          }
          else {
            FontGlyph target;
            toX = (target = findPet(event.targetId)).lastPixelX;
            toY = target.lastPixelY;
          }

          if (event.text != null) {
            addPetEffect(actor, event);
          }

          if (this.effects.drawFrame(graphics, event.effectName, actor.hopFrame,
                                     fromX, fromY, toX, toY,
                                     event.startFrame,
                                     RpgCanvas.frameCount) > 0) {
            result = 1;
          }
          else {
            result = 0;
          }
        }
        else if (event.kind == '4') {
          findPet(event.actorId).blocked = true;
          result = 1;
        }
        else if (event.kind == '5') {
          findPet(event.actorId).blocked = false;
          result = 1;
        }
        else if (event.kind == '9') {
          // Kind '9' ends a round. Pets go back to their home cells, and unless the fight has
          // ended, the intro timer is armed to reopen the menu.
          int petCount = this.pets.size();

          for (int petIndex = 0; petIndex < petCount; ++petIndex) {
            FontGlyph pet = (FontGlyph) this.pets.elementAt(petIndex);
            pet.lastPixelX = pet.cellX;
            pet.lastPixelY = pet.cellY;
          }

          if (!this.battleEnded) {
            this.introTimer = 6;
            this.activeSubView = true;
          }

          RpgCanvas.sendCommand("eft");
          if (this.fight && (AutoFight.autoAttack || AutoFight.autoSkill)) {
            RpgCanvas.sendCommand(AutoFight.buildSkillCommand());
          }

          // Result 2 makes the cleanup below drop the whole queue, including events that have not
          // been played.
          result = 2;
        }
        else {
          result = 0;
        }
      }
      else {
        result = 0;
      }

      results[index] = result;
    }

    // Cleanup walks backwards so that removing an entry does not shift the indexes still to be
    // visited.
    for (int index = count - 1; index >= 0; --index) {
      if (results[index] != 0) {
        if (results[index] == 2) {
          this.events.removeAllElements();
          break;
        }

        this.events.removeElementAt(index);
      }
    }

    // A floater that reports it has finished is removed. Iterating backwards keeps the removal
    // safe.
    for (int index = this.floaters.size() - 1; index >= 0; --index) {
      if ( ( (FlyingText) this.floaters.elementAt(index)).render(graphics,
          RpgCanvas.frameCount)) {
        this.floaters.removeElementAt(index);
      }
    }

    if (this.countdown >= 0) {
      // The frameCount % 4 argument cycles the countdown icon through four frames.
      RpgCanvas.drawIcon(graphics, this.screenWidth / 2 - 17,
                         this.screenHeight - 16, RpgCanvas.frameCount % 4);
      RpgCanvas.drawNumber(graphics, this.screenWidth / 2,
                           this.screenHeight - 13, String.valueOf(this.countdown), 0);
      if (RpgCanvas.frameCount % 7 == 0) {
        --this.countdown;
      }

      if (this.countdown < 0) {
        clearSelection();
      }
    }

    // The rows are 23 pixels apart. Selection 2 puts the cursor at height / 2 - 36 + 46.
    if (this.selection >= 0 && this.selection < 4 && !RpgCanvas.active) {
      RpgCanvas.instance.drawMenu(graphics, this.screenWidth / 2 - 40,
                                  this.screenHeight / 2 - 64);
      RpgCanvas.drawSmallIcon(graphics, this.screenWidth / 2 - 30,
                              this.screenHeight / 2 - 36 + 23 * this.selection,
                              1);
      RpgCanvas.drawCommandBar(graphics, "\u786e\u5b9a", (String) null, false);
      if (this.primarySelectMode) {
        RpgCanvas.drawText(graphics, 0, 0, "\u9009\u62e9\u5ba0\u7269\u7684\u52a8\u4f5c", 16777215);
      }
    }

    if (this.selectedMenu >= 0) {
      RpgCanvas.drawCommandBar(graphics, "\u786e\u5b9a", "\u8fd4\u56de", false);
    }

  }

  /**
   * Called after each confirmed stage. Pet mode always switches off. From player mode it switches
   * on only if pets are owned, clearing commandName and opening row 0; with no pets it sets
   * waitState to 1 instead.
   */
  private void togglePrimarySelectMode() {
    if (this.primarySelectMode) {
      this.primarySelectMode = false;
    }
    else if (this.totalPets > 0) {
      this.primarySelectMode = true;
      this.commandName = null;
      this.selection = 0;
    }
    else {
      RpgCanvas.waitState = 1;
    }
  }

  /**
   * Searches cyclically from selectedIndex. Forward checks selectedIndex + 1 to the end, then 0
   * through selectedIndex; with 4 pets and index 2 the order is 3, 0, 1, 2. Backward mirrors this.
   * The first match becomes selectedIndex and is the only pet left flipped. Returns null with
   * selectedIndex unchanged and no pet highlighted when nothing matches.
   */
  private FontGlyph selectNearestPetForSelectedTarget(int target, boolean forward) {
    int size = this.pets.size();
    for (int index = 0; index < size; ++index) {
      ( (FontGlyph) this.pets.elementAt(index)).flipped = false;
    }

    if (forward) {
      for (int index = this.selectedIndex + 1; index < size; ++index) {
        FontGlyph pet = (FontGlyph) this.pets.elementAt(index);
        if (matchesTarget(target, pet)) {
          this.selectedIndex = (byte) index;
          pet.flipped = true;
          return pet;
        }
      }

      for (int index = 0; index <= this.selectedIndex; ++index) {
        FontGlyph pet = (FontGlyph) this.pets.elementAt(index);
        if (matchesTarget(target, pet)) {
          this.selectedIndex = (byte) index;
          pet.flipped = true;
          return pet;
        }
      }
    }
    else {
      for (int index = this.selectedIndex - 1; index >= 0; --index) {
        FontGlyph pet = (FontGlyph) this.pets.elementAt(index);
        if (matchesTarget(target, pet)) {
          this.selectedIndex = (byte) index;
          pet.flipped = true;
          return pet;
        }
      }

      for (int index = size - 1; index >= this.selectedIndex; --index) {
        FontGlyph pet = (FontGlyph) this.pets.elementAt(index);
        if (matchesTarget(target, pet)) {
          this.selectedIndex = (byte) index;
          pet.flipped = true;
          return pet;
        }
      }
    }

    return null;
  }

  /**
   * Rule 0 accepts unblocked pets with hopFrame 0, and rule 1 unblocked pets with hopFrame 1. Rule
   * 5 accepts only the pet whose npcId equals targetPetId, and rule 6 accepts blocked pets with
   * hopFrame 0. Any other rule matches nothing.
   */
  private boolean matchesTarget(int target, FontGlyph pet) {
    if (target == 0) {
      if (pet.hopFrame == 0 && !pet.blocked) {
        return true;
      }
    }
    else if (target == 1) {
      if (pet.hopFrame == 1 && !pet.blocked) {
        return true;
      }
    }
    else if (target == 5) {
      if (pet.npcId == this.targetPetId) {
        return true;
      }
    }
    else if (target == 6 && pet.hopFrame == 0 && pet.blocked) {
      return true;
    }
    return false;
  }

  /**
   * The icon bubble starts 8 pixels above the sprite, drifts up 4 pixels at speed 2 and lasts 4
   * frames. The text is nulled so that later paint calls for the same event do not add it again.
   */
  private void addSpeechBubble(FontGlyph pet, BattleEvent event) {
    FlyingText floater;
    (floater = new FlyingText()).iconMode = true;
    floater.iconIndex = 2;
    floater.iconName = event.speechText;
    floater.remainingFrames = 4;
    floater.x = pet.lastPixelX - 8;
    floater.y = pet.lastPixelY - pet.spriteHeight - 8;
    floater.targetY = floater.y - 4;
    floater.targetX = floater.x;
    floater.speed = 2;
    this.floaters.addElement(floater);
    event.speechText = null;
  }

  private void addThoughtBubble(FontGlyph pet, BattleEvent event) {
    FlyingText floater;
    (floater = new FlyingText()).iconMode = true;
    // Icon 1 marks thought bubbles and icon 2 speech bubbles; otherwise both bubbles have the same
    // motion.
    floater.iconIndex = 1;
    floater.iconName = event.thoughtText;
    floater.remainingFrames = 4;
    floater.x = pet.lastPixelX - 8;
    floater.y = pet.lastPixelY - pet.spriteHeight - 8;
    floater.targetY = floater.y - 4;
    floater.targetX = floater.x;
    floater.speed = 2;
    this.floaters.addElement(floater);
    event.thoughtText = null;
  }

  private void addItemEffect(FontGlyph pet, BattleEvent event) {
    FlyingText floater;
    (floater = new FlyingText()).text = event.text;
    floater.measure();
    // The text is pinned to the screen edge on the actor's side. For hopFrame 1, its right edge is
    // aligned using the full RpgCanvas.screenWidth.
    if (pet.hopFrame == 0) {
      floater.x = 0;
    }
    else {
      floater.x = RpgCanvas.screenWidth - floater.textWidth;
    }

    floater.y = pet.lastPixelY - pet.spriteHeight - 12;
    floater.remainingFrames = 4;
    this.floaters.addElement(floater);
    event.text = null;
  }

  private void addPetEffect(FontGlyph pet, BattleEvent event) {
    FlyingText floater;
    (floater = new FlyingText()).text = event.text;
    floater.measure();
    // The text slides across the middle third toward the other side. With a width of 320 it runs
    // from 106 to 212, or the other way round.
    if (pet.hopFrame == 0) {
      floater.x = this.screenWidth / 3;
      floater.targetX = this.screenWidth / 3 << 1;
    }
    else {
      floater.x = this.screenWidth / 3 << 1;
      floater.targetX = this.screenWidth / 3;
    }

    floater.speed = 3;
    floater.remainingFrames = 4;
    this.floaters.addElement(floater);
    event.text = null;
  }

  /**
   * This is a linear scan by npcId. It leaves pet on the last element it looked at.
   */
  private FontGlyph findPet(int npcId) {
    FontGlyph pet = null;
    int size = this.pets.size();

    for (int index = 0; index < size; ++index) {
      pet = (FontGlyph) this.pets.elementAt(index);
      if (npcId == pet.npcId) {
        break;
      }
    }

    return pet;
  }

  /**
   * Ends target choice and removes every highlight. selectedIndex is kept, so the next search
   * continues from the same place.
   */
  private void clearSelection() {
    this.selectedMenu = (byte) -1;
    int size = this.pets.size();

    for (int index = 0; index < size; ++index) {
      ( (FontGlyph) this.pets.elementAt(index)).flipped = false;
    }

  }

  /**
   * The static initializer below passes the same tag to CalraRel.classLoaded.
   */
  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("bl");
  }

  public static void staticSuperCleaningRoutine() {}

  static {
    CalraRel.classLoaded("bl");
  }

  /**
   * The queue of BattleEvents in arrival order. pick appends to it, and paint removes events once
   * they finish.
   */
  private Vector events;
  public Image background;
  /**
   * FlyingText bubbles and labels that are alive. paint renders each one every frame until it
   * reports it is done.
   */
  private Vector floaters;
  /**
   * The battle area is capped at 320 by 240. Layout, the clip and the menu use these fields rather
   * than the canvas size.
   */
  private int screenWidth = RpgCanvas.screenWidth > 320 ? 320 : RpgCanvas.screenWidth;
  private int screenHeight = RpgCanvas.screenHeight > 240 ? 240 : RpgCanvas.screenHeight;
  /**
   * FontGlyph combatants in the order their "<r>person" lines arrived. selectedIndex indexes into
   * this list.
   */
  private Vector pets = new Vector();
  private byte introTimer;
  private AnimationSet effects;
  private boolean fight;
  private boolean battleEnded;
  /**
   * A value of -1 hides the timer. It becomes 25 when a fight line arrives or the intro timer
   * fires.
   */
  private int countdown;
  private int totalPets;
  private String skillTitle;
  private String itemName;
  private String petSkillTitle;
  private boolean activeSubView;
  /**
   * Holds the target rule for the target choice that is open, or -1 when none is open. Both itemAt
   * and paint test it to decide whether target choice is active.
   */
  private byte selectedMenu;
  private byte selectedIndex;
  /**
   * The command prefix, ending in a space. The chosen pet's npcId is appended to it on confirm.
   */
  private String commandName;
  /**
   * Only rule 5 in matchesTarget reads this id.
   */
  public int targetPetId;
  private boolean primarySelectMode; // 正在选择宠物的动作
  private byte selection; // 现在正处在战斗 特技 道具 家园的哪一个选项
}

// 协议                                       介绍
//<r>fight                                   进入战斗
//<r>fmenu                                   战斗菜单
//<r>auto1                                   进入自动战斗状态
//<r>auto0                                   退出自动战斗
//<r>ownpet3                                 宠物数量
//<r>pets...                                 宠物特技
