/*
 * Acts as the full-screen canvas that turns device keys into per-frame action bits and draws
 * whichever screen SimsApp.current.state selects. keyPressed and keyReleased set and clear bits in
 * a three-slot history. advanceKeyHistory shifts that history once per step, and keyStateOf reads
 * it back as 1, 2, 4 or 8. paint dispatches on state, and for states 9 and 10 it calls paintHud,
 * which slides the needs and skills panels against each other and draws sprite-strip frames
 * through a clip window. loadImages must run before paintHud, and loadStrings before getString.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import root.SimsApp;

public final class HudScreen extends GameCanvas {
   public static boolean paused = false;
   /**
    * ScreenLayout's static initializer reads this handle, so it must be assigned before
    * ScreenLayout is first used; paint also draws the HUD through it.
    */
   public static HudScreen instance;
   public boolean visible;
   private byte[][] strings;
   /**
    * Six entries indexed by need 0..5: x from the panel's left edge, and y where the gauge's
    * bottom sits below the panel's top.
    */
   private static int[][] needsBarPos = new int[][]{{22, 28}, {52, 28}, {78, 28}, {106, 28}, {137, 28}, {166, 28}};
   /**
    * Five entries indexed by skill number minus 6, measured the same way as needsBarPos.
    */
   private static int[][] skillBeadPos = new int[][]{{25, 28}, {58, 28}, {95, 28}, {130, 28}, {164, 28}};
   /**
    * Slot 2 holds the action bits currently down and is updated live by pressKey and releaseKey;
    * slots 1 and 0 are the snapshots taken at the last two shifts.
    */
   private int[] keyHistory;
   /**
    * True slides the needs panel into view and the skills panel out; false does the reverse.
    */
   private boolean panelFlip;
   private Image needsBg;
   private Image needsBars;
   private Image phoneIcon;
   private Image skillBead;
   private Image skillGauge;
   private Image skillsBg;
   private Image softkeyBg;
   /**
    * Slide position in pixels, clamped to 0..needsBg height.
    */
   private int panelOffset;
   /**
    * Bits pressed since the last shift; releasedKeys collects the releases over the same span, and
    * both reset together.
    */
   private int heldKeys;
   private int releasedKeys;
   /**
    * With the reset at 100, System.gc runs on every 101st paint.
    */
   public static int frameCounter = 0;

   public HudScreen() {
      this.setFullScreenMode(true);
      this.keyHistory = new int[3];
   }

   /**
    * The paint methods use these images without null checks. Starting at the maximum offset with
    * panelFlip true shows the needs panel fully from the first frame.
    */
   public final void loadImages() {
      this.needsBg = MediaUtils.loadImage("panels/NeedsPanel_BG", true);
      this.skillsBg = MediaUtils.loadImage("panels/SkillsPanel_BG", true);
      this.softkeyBg = MediaUtils.loadImage("panels/softkey_panel", true);
      this.needsBars = MediaUtils.loadImage("panels/Needs_bars_ALL", true);
      this.skillBead = MediaUtils.loadImage("panels/Skills_Bead_all", true);
      this.skillGauge = MediaUtils.loadImage("panels/Skill_Gauge_strip", true);
      this.phoneIcon = MediaUtils.loadImage("in_game_menus/phone", true);
      this.panelFlip = true;
      this.panelOffset = this.needsBg.getHeight();
   }

   /**
    * Shifts the per-frame key history and clears the press/release flags of the current frame.
    */
   public final void advanceKeyHistory(boolean clearCurrent) {
      // Slot 1 is copied down before slot 2 overwrites it, so no snapshot is lost.
      for(int i = 0; i < 2; ++i) {
         this.keyHistory[i] = this.keyHistory[i + 1];
      }

      // With false, keys still down stay in slot 2 and carry into the next shift; hideNotify
      // passes true so bits held at hide time are dropped.
      if(clearCurrent) {
         this.keyHistory[2] = 0;
      }

      this.heldKeys = 0;
      this.releasedKeys = 0;
   }

   /**
    * Returns 2 if the key was both pressed and released since the last shift. Otherwise it reads
    * slots 1 and 0: 8 if set in both, 4 if set only in the older slot, 2 if set only in slot 1, 1
    * if set in neither. Example: a key held through two shifts is set in both slots and gives 8;
    * after only one shift it gives 2.
    */
   public final int keyStateOf(int key) {
      boolean hit = (this.heldKeys & this.releasedKeys & key) != 0;
      if(hit) {
         return 2;
      } else {
         hit = (this.keyHistory[1] & key) != 0;
         boolean hitOlder = (this.keyHistory[0] & key) != 0;
         int state;
         if(hitOlder) {
            if(hit) {
               state = 8;
            } else {
               state = 4;
            }
         } else if(hit) {
            state = 2;
         } else {
            state = 1;
         }

         return state;
      }
   }

   /**
    * Produces one bit per action so several keys combine in one int: up 1, down 2, left 4, right
    * 8, digits 1/3/7/9 16 to 128, fire 256, codes -6 and -7 512 and 1024, 0 2048, pound 4096, star
    * 8192.
    */
   public final int getGameAction(int keyCode) {
      int action;
      switch(keyCode) {
      case -7:
         action = 1024;
         break;
      case -6:
         action = 512;
         break;
      case KEY_POUND:
         action = 4096;
         break;
      case KEY_STAR:
         action = 8192;
         break;
      case KEY_NUM0:
         action = 2048;
         break;
      case KEY_NUM1:
         action = 16;
         break;
      case KEY_NUM2:
         action = 1;
         break;
      case KEY_NUM3:
         action = 32;
         break;
      case KEY_NUM4:
         action = 4;
         break;
      case KEY_NUM5:
         action = 256;
         break;
      case KEY_NUM6:
         action = 8;
         break;
      case KEY_NUM7:
         action = 64;
         break;
      case KEY_NUM8:
         action = 2;
         break;
      case KEY_NUM9:
         action = 128;
         break;
      default:
         action = 0;
      }

      // Only unmatched codes reach KeyMapper. Its actions reuse the digit bits, so KEY_NUM2 and UP
      // both give 1, and GAME_A..GAME_D match digits 1, 3, 7 and 9.
      if(action == 0) {
         int mapped;
         switch((mapped = KeyMapper.mapKeyCode(this, keyCode))) {
         case UP:
            action = 1;
            break;
         case LEFT:
            action = 4;
            break;
         // Values 3, 4 and 7, and KeyMapper's 999, all yield 0, which ORs in as no change.
         case 3:
         case 4:
         case 7:
         default:
            action = 0;
            break;
         case RIGHT:
            action = 8;
            break;
         case DOWN:
            action = 2;
            break;
         case FIRE:
            action = 256;
            break;
         case GAME_A:
            action = 16;
            break;
         case GAME_B:
            action = 32;
            break;
         case GAME_C:
            action = 64;
            break;
         case GAME_D:
            action = 128;
         }
      }

      return action;
   }

   /**
    * True only when keyStateOf gives 2: a press and release within this step, or the bit is set in
    * slot 1 but not in slot 0.
    */
   public final boolean isKeyHeld(int key) {
      if(this.keyStateOf(key) == 2) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Expects a short count followed by that many readUTF strings; each is stored as bytes in the
    * default encoding, which getString decodes again.
    */
   public final void loadStrings() {
      try {
         DataInputStream input = new DataInputStream(this.getClass().getResourceAsStream("/s"));
         this.strings = new byte[input.readShort()][];

         for(int i = 0; i < this.strings.length; ++i) {
            this.strings[i] = input.readUTF().getBytes();
         }

         input.close();
      } catch (IOException e) {
         ;
      }
   }

   public final String getString(int index) {
      return new String(this.strings[index]);
   }

   public final synchronized void paint(Graphics graphics) {
      if(frameCounter == 100) {
         frameCounter = 0;
         System.gc();
      } else {
         ++frameCounter;
      }

      try {
         if(this.visible) {
            // The logo is the backdrop in every state except 9 and 10, where the map render comes
            // first instead.
            if(SimsApp.logoImage != null && SimsApp.current.state != 9 && SimsApp.current.state != 10) {
               graphics.drawImage(SimsApp.logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            switch(SimsApp.current.state) {
            case 7:
               if(SimsApp.current.sim != null) {
                  SimsApp.current.sim.drawAt(graphics, Layout.simPreviewX, Layout.simPreviewY);
               }

               graphics.drawImage(SimsApp.itemImages[0], SimsApp.relIconPos[0][0], SimsApp.relIconPos[0][1], Graphics.TOP | Graphics.LEFT);
               graphics.drawImage(SimsApp.arrowImages[0], SimsApp.relIconPosRight[0][0], SimsApp.relIconPosRight[0][1], Graphics.TOP | Graphics.LEFT);
               // falls through to draw the dialog on top
            case 5:
            case 6:
               MessageDialog.paint(graphics);
               break;
            case 9:
            case 10:
               // Call order sets layering: map, HUD panels, map label, dialog, and then funds when
               // flags bit 4 is set.
               IsoMap.instance.render(graphics);
               instance.paintHud(graphics);
               IsoMap.instance.drawLabel(graphics);
               MessageDialog.paint(graphics);
               if((SimsApp.current.flags & 4) != 0) {
                  MediaUtils.drawNumber(graphics, SimsApp.current.funds, ScreenLayout.contentWidth - Layout.labelMargin, Layout.fundsY, 16510213, Graphics.TOP | Graphics.RIGHT);
               }
               break;
            case 11:
            case 12:
            case 13:
               if(SimsApp.thoughtImage != null) {
                  graphics.drawImage(SimsApp.thoughtImage, SimsApp.thoughtX, SimsApp.thoughtY, Graphics.TOP | Graphics.LEFT);
               }

               for(int i = 0; i < 6; ++i) {
                  if(SimsApp.itemImages[i] != null) {
                     graphics.drawImage(SimsApp.itemImages[i], SimsApp.relIconPos[i][0], SimsApp.relIconPos[i][1], Graphics.TOP | Graphics.LEFT);
                  }

                  if(SimsApp.arrowImages[i] != null) {
                     graphics.drawImage(SimsApp.arrowImages[i], SimsApp.relIconPosRight[i][0], SimsApp.relIconPosRight[i][1], Graphics.TOP | Graphics.LEFT);
                  }
               }

               if(SimsApp.current.state == 12 || SimsApp.current.state == 13) {
                  SimsApp.current.sim.drawAt(graphics, Layout.socialSimLeftX, Layout.socialSimY);
                  SimsApp.current.selected.drawAt(graphics, Layout.socialSimRightX, Layout.socialSimY);
               }

               MessageDialog.paint(graphics);
               break;
            default:
               break;
            }

            // Widgets paint over everything else. State 14 limits them to slots 17 and 18; other
            // states draw every non-null slot from 0 to 18 in order.
            if(SimsApp.current.state == 14) {
               if(SimsApp.current.widgets[17] != null) {
                  SimsApp.current.widgets[17].paintSelf(graphics);
               }

               if(SimsApp.current.widgets[18] != null) {
                  SimsApp.current.widgets[18].paintSelf(graphics);
               }
            } else {
               for(int i = 0; i < 19; ++i) {
                  if(SimsApp.current.widgets[i] != null) {
                     SimsApp.current.widgets[i].paintSelf(graphics);
                  }
               }
            }
         }
      } catch (Exception e) {
         ;
      }
   }

   /**
    * With jumpCheat on, pound sets funds to 1000000 and skills 6..10 to 20480, and star raises
    * skipTimeCheat; the key is still recorded as an action.
    */
   private void pressKey(int keyCode) {
      if(SimsApp.jumpCheat) {
         if(keyCode == KEY_POUND) {
            SimsApp.current.funds = 1000000;

            for(int skill = 6; skill < 11; ++skill) {
               SimsApp.current.setSkillValue(skill, 20480);
            }
         }

         if(keyCode == KEY_STAR) {
            SimsApp.skipTimeCheat = true;
         }
      }

      int action = this.getGameAction(keyCode);
      this.heldKeys |= action;
      this.keyHistory[2] |= action;
   }

   /**
    * Clearing slot 2 stops the next shift from carrying the bit. heldKeys keeps the bit, which is
    * how keyStateOf detects a press and release within one step.
    */
   private void releaseKey(int keyCode) {
      int action = this.getGameAction(keyCode);
      this.releasedKeys |= action;
      this.keyHistory[2] &= ~action;
   }

   public final void showNotify() {
      SimsApp.current.setPaused(false);
   }

   public final void hideNotify() {
      this.advanceKeyHistory(true);
      paused = true;
   }

   public final void togglePanelFlip() {
      this.panelFlip = !this.panelFlip;
   }

   /**
    * Each HUD paint moves the slide one step before drawing. The gauge is drawn under both panels,
    * and the panel drawn second overlaps the first.
    */
   public final void paintHud(Graphics graphics) {
      this.updatePanelOffset();
      this.paintSkillGauge(graphics);
      if(this.panelFlip) {
         this.paintNeedsBars(graphics);
         this.paintSkillBars(graphics);
      } else {
         this.paintSkillBars(graphics);
         this.paintNeedsBars(graphics);
      }

      this.paintPhoneIcon(graphics);
   }

   private void paintNeedsBars(Graphics graphics) {
      // The image is anchored at its bottom. At the maximum offset it rests on the softkey bar at
      // screenHeight minus the softkey height; at offset 0 it sits a full panel height lower.
      int panelY = ScreenLayout.screenHeight + this.needsBg.getHeight() - this.panelOffset - this.softkeyBg.getHeight();
      graphics.drawImage(this.needsBg, 0, panelY, Graphics.BOTTOM | Graphics.LEFT);

      for(int need = 0; need <= 5; ++need) {
         // 5120 units per bar step, rounded up
         int frame = (SimsApp.current.getNeedValue(need) * 10 + 5120 - 1) / 5120;
         // Example: 2560 gives (25600 + 5119) / 5120 = 5, then frame 4. Any value up to 512 ends
         // at 0 and draws nothing, and frames above 10 are skipped.
         if(--frame > 0 && frame <= 10) {
            Image bars = this.needsBars;
            int x = 0 + needsBarPos[need][0];
            int y = panelY - this.needsBg.getHeight() + needsBarPos[need][1] - 21;
            // Frames sit side by side, 7 pixels wide. The clip shows one 7x21 window while the
            // image shifts left by frame*7, and the old clip is restored so later drawing is not
            // cut.
            int[] clip = MediaUtils.getClip(graphics);
            graphics.setClip(x, y, 7, 21);
            graphics.drawImage(bars, x - frame * 7, y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
         }
      }

   }

   /**
    * Draws a 4x11 frame 75 pixels above the sim's drawn position (tile to screen, minus camera,
    * plus draw offset); progressStep values outside 0..9 draw nothing.
    */
   private void paintSkillGauge(Graphics graphics) {
      byte frame = SimsApp.current.progressStep;
      Sim sim = SimsApp.current.sim;
      int[] screenPos = MediaUtils.tileToScreen(sim.tileX, sim.tileY);
      screenPos[0] -= IsoMap.instance.cameraX;
      screenPos[1] -= IsoMap.instance.cameraY;
      int[] drawOffset = sim.getDrawOffset();
      int x = drawOffset[0] + screenPos[0];
      int y = drawOffset[1] + screenPos[1] - 75;
      if(frame >= 0) {
         if(frame >= 0 && frame < 10) {
            Image gauge = this.skillGauge;
            int[] clip = MediaUtils.getClip(graphics);
            graphics.setClip(x, y, 4, 11);
            graphics.drawImage(gauge, x - frame * 4, y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
         }
      }
   }

   private void paintSkillBars(Graphics graphics) {
      // Mirrors paintNeedsBars: the same offset raises this panel as it lowers the other, so this
      // one rests on the softkey bar at offset 0.
      int panelY = ScreenLayout.screenHeight + this.panelOffset - this.softkeyBg.getHeight();
      graphics.drawImage(this.skillsBg, 0, panelY, Graphics.BOTTOM | Graphics.LEFT);

      // Levels 1..5 select bead frames 0..4; level 0 or above 5 draws nothing.
      for(int skill = 6; skill <= 10; ++skill) {
         int level = SimsApp.current.getSkillLevel(skill);
         if(--level >= 0 && level < 5) {
            Image beads = this.skillBead;
            int x = 0 + skillBeadPos[skill - 6][0];
            int y = panelY - this.skillsBg.getHeight() + skillBeadPos[skill - 6][1] - 25;
            int[] clip = MediaUtils.getClip(graphics);
            graphics.setClip(x, y, 9, 25);
            graphics.drawImage(beads, x - level * 9, y, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
         }
      }

   }

   /**
    * The phone frame is 18x10, set 4 pixels from the right and centred in the bar: for a bar 20
    * high, y is the screen height minus 15.
    */
   private void paintPhoneIcon(Graphics graphics) {
      graphics.drawImage(this.softkeyBg, 0, ScreenLayout.screenHeight, Graphics.BOTTOM | Graphics.LEFT);
      int frame = SimsApp.current.pulseFrame;
      int x = ScreenLayout.screenWidth - 18 - 4;
      Image phone = this.phoneIcon;
      int y = ScreenLayout.screenHeight - this.softkeyBg.getHeight() + (this.softkeyBg.getHeight() - 10) / 2;
      int[] clip = MediaUtils.getClip(graphics);
      graphics.setClip(x, y, 18, 10);
      graphics.drawImage(phone, x - frame * 18, y, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
   }

   /**
    * Moves 2 pixels per frame toward the end that panelFlip picks, then clamps; a 40-pixel panel
    * takes 20 frames.
    */
   private void updatePanelOffset() {
      if(this.panelFlip) {
         ++this.panelOffset;
         ++this.panelOffset;
      } else {
         --this.panelOffset;
         --this.panelOffset;
      }

      if(this.panelOffset < 0) {
         this.panelOffset = 0;
      }

      if(this.panelOffset > this.needsBg.getHeight()) {
         this.panelOffset = this.needsBg.getHeight();
      }

   }

   public final void keyPressed(int keyCode) {
      keyCode = this.mapKey(keyCode);
      AppSettings.debug = true;
      this.pressKey(keyCode);
      AppSettings.debug = false;
   }

   public final void keyReleased(int keyCode) {
      this.releaseKey(this.mapKey(keyCode));
   }

   public final void keyRepeated(int keyCode) {
      // Repeated keys are not processed; only the handler flag is toggled
      AppSettings.debug = true;
      AppSettings.debug = false;
   }

   public final int mapKey(int keyCode) {
      if(AppSettings.debug) {
         return keyCode;
      }
      return keyCode;
   }

}
