/*
 * Draws the game's overlays on a fixed 240x320 screen with MIDP Graphics: a timed message box, a
 * paged text box, the top status bar, an animated stage title, an item-reward panel, soft-key
 * hints, full-screen prompts, an event dialog and the in-level HUD. All state lives in static
 * fields, so each paint call continues from the frame before. Counters such as dialogScrollMax,
 * barState, fadeStep and elapsed step once per call, and key presses read through GameCanvas move
 * them to their next state. Many methods end by calling resetGame or GameCanvas.setGameState to
 * leave the screen.
 */
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effects implements Tables {
   public static int stage = 0;
   public static int bonusCount = 0;
   public static int comboCount = 0;
   public static int dialogResult = 0;
   public static boolean paused;
   public static boolean dialogOpen;
   static int spriteA;
   static int elapsedMinutes;
   static int day;
   static int animCountA;
   static int animCountB;
   static int dialogState;
   static int progress;
   private static Image bgImage;
   static int pickedTypeA;
   static int stateR;
   private static int barY;
   static int fadeStep;
   static int elapsed;
   private static int barX;
   static Image backgroundImage;
   private static int hours;
   private static int minutes;
   private static int seconds;
   static long lastFrameTime;
   private static int firstItemId;
   private static int firstItemAmount;
   private static int itemIdB;
   private static int itemCountB;
   private static boolean hasPendingItems;
   private static String firstItemName;
   private static String itemNameB;
   private static int panelY;
   private static int barY2;
   /**
    * Stays set while the item-reward panel in paint should be drawn; any key clears it together
    * with the two item slots.
    */
   static int clipMode;
   static int focusIndex;
   static int gold;
   static int bigCoinPool;
   private static int barWidth;
   static int barState;
   private static int barHeight;
   private static int screenWidth;
   private static int screenHeight;
   private static Font font;
   public static int currentLevel;
   public static int listIndex;
   /**
    * Two-element cursor handed to layoutMarkedText and replaced by its return value; a first
    * element of -1 means the current line is finished.
    */
   public static int[] listPos;
   /**
    * Frames left to show the message box in paint; it drops by one per paint and any key sets it
    * to zero.
    */
   public static int dialogScrollMax;
   private static String dialogTitle;
   private static String dialogBody;
   private static boolean musicPlaying;

   /**
    * Refills both player stats to their maxima.
    */
   static void syncProgress() {
      Actor.player.stats[0] = Actor.player.maxStats[0];
      Actor.player.stats[1] = Actor.player.maxStats[1];
   }

   private static void refreshClock() {
      Calendar calendar = Calendar.getInstance();
      // Calendar field 2 is the zero-based month, hence the +1 on the next line; fields 1 and 5
      // are year and day of month.
      spriteA = calendar.get(1);
      elapsedMinutes = calendar.get(2) + 1;
      day = calendar.get(5);
      // Clock value reduced to the time of day, split into hours and minutes, e.g. 90061 % 86400 =
      // 3661 gives hour 1 and minute (3661 % 3600) / 60 = 1.
      animCountA = TurnState.getClock(3) % 86400 / 3600;
      animCountB = TurnState.getClock(3) % 86400 % 3600 / 60;
      int secondsOfDay = TurnState.getClock(3) % 86400;
   }

   public static void paint(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      Graphics g = graphics;
      graphics.setClip(0, 0, 240, 320);
      // The box stays up until the countdown reaches zero or a key is pressed; clearing
      // keyPressedMask keeps that press from also reaching the checks further down this frame.
      if (dialogScrollMax > 0) {
         drawRoundedBox(30, 60, 180, 150, -872415232, g);
         drawWrappedTextHeight(dialogTitle, g, 120, 70, 150, 16777215, 17, 0, 5, 240, 300);
         drawWrappedTextHeight(dialogBody, g, 120, 110, 150, 16777215, 17, 0, 5, 240, 300);
         musicPlaying = true;
         --dialogScrollMax;
         if (GameCanvas.isAnyKeyPressed() && musicPlaying) {
            musicPlaying = false;
            GameCanvas.keyPressedMask = 0;
            dialogScrollMax = 0;
         }
      }

      if (GameCanvas.focusMode) {
         g = graphics;
         // listIndex walks the textB lines up to currentLevel. Once the last one finishes, it is
         // set to 0 with currentLevel at -1, so the next frame takes the else branch and parks it
         // at -1, which turns the box off.
         if (listIndex >= 0) {
            if (listIndex <= currentLevel) {
               char first;
               if ((first = GameCanvas.textB[listIndex].charAt(0)) == '[') {
                  try {
                     // The parsed value is not kept; lines starting with '[' only trigger a clip
                     // reset.
                     Integer.parseInt(GameCanvas.textB[listIndex].substring(1, 2));
                  } catch (Exception ignored) {
                  }

                  resetClip(g);
               }

               g.setClip(0, 0, 240, 320);
               int boxHeight = 55;
               int boxWidth = 229;
               int boxY = 245;
               int boxX = 5;
               int borderColor = 5846560;
               int innerColor = 15526042;
               Graphics box = g;
               g.setColor(5846560);
               box.drawRect(5, 245, 229, 55);
               box.drawRect(7, 247, 225, 51);
               box.setColor(15526042);
               box.drawRect(6, 246, 227, 53);
               drawRoundedBox(7, 248, 226, 50, -930590680, g);
               g.setClip(0, 0, 240, 320);

               try {
                  g.setClip(0, 0, 240, 320);
                  // a result of -1 means the current line has been shown completely
                  if ((listPos = layoutMarkedText(GameCanvas.textB[listIndex].substring(2, GameCanvas.textB[listIndex].length()), g, listPos[0], listPos[1], 20, 248, 205, 50, 1, true))[0] == -1) {
                     if (++listIndex <= currentLevel) {
                        listPos[0] = 0;
                        listPos[1] = 0;
                     } else {
                        listPos[0] = 0;
                        listPos[1] = 0;
                        listIndex = 0;
                        currentLevel = -1;
                     }
                  }
               } catch (Exception e) {
                  Exception error = e;
                  e.printStackTrace();
               }
            } else {
               int[] pos = listPos;
               pos[0] = 0;
               pos[1] = 0;
               listIndex = -1;
               currentLevel = -1;
            }
         }
      }

      // The status bar appears only for stages below 43.
      if (stage < 43) {
         resetClip(graphics);
         graphics.setColor(6208191);
         graphics.fillRect(50, 0, 190, 20);
         graphics.setColor(4152949);
         graphics.fillRect(50, 20, 190, 20);
         graphics.setColor(43775);
         graphics.fillRect(0, 0, 52, 52);
         resetClip(graphics);
         graphics.setColor(0);
         graphics.drawRect(52, 10, 60, 10);
         graphics.drawRect(52, 26, 60, 10);
         graphics.setColor(16711816);
         // Bar width scales to 60 pixels, e.g. 30 of 120 gives 15; maxStats entries must be
         // nonzero.
         graphics.fillRect(52, 11, 60 * Actor.player.stats[0] / Actor.player.maxStats[0], 9);
         graphics.setColor(4508876);
         graphics.fillRect(52, 27, 60 * Actor.player.stats[1] / Actor.player.maxStats[1], 9);
         GameCanvas.actors[0].drawFrameDefault(0, 12, 2, -3, false, false);
         drawNumber(Actor.player.stats[0], 12, 80, 7, 72, graphics);
         drawNumber(-1, 12, 80, 7, 72, graphics);
         drawNumber(Actor.player.maxStats[0], 12, 88, 7, 68, graphics);
         drawNumber(Actor.player.stats[1], 12, 80, 23, 72, graphics);
         drawNumber(-1, 12, 80, 23, 72, graphics);
         drawNumber(Actor.player.maxStats[1], 12, 88, 23, 68, graphics);
         resetClip(graphics);
         graphics.setColor(16777215);
         // These two triangles point at each other above and below the sprite drawn at screenWidth
         // - 54.
         graphics.fillTriangle(screenWidth - 50, 0, screenWidth - 56, 9, screenWidth - 44, 9);
         graphics.fillTriangle(screenWidth - 44, 29, screenWidth - 56, 29, screenWidth - 50, 38);
         GameCanvas.actors[3].drawFrame(0, 24, screenWidth - 54, 15, false, false, graphics);
         GameCanvas.actors[11].drawFrame(0, 0, 220, 28, true, false, graphics);
         // Frames 41/42 and actor 11/12 follow playerType; other types draw neither.
         switch(Actor.playerType) {
         case 11:
            GameCanvas.actors[9].drawFrame(0, 41, 203, 0, false, false, graphics);
            GameCanvas.actors[11].drawFrame(0, 6, 221, 30, false, false, graphics);
            break;
         case 12:
            GameCanvas.actors[9].drawFrame(0, 42, 203, 0, false, false, graphics);
            GameCanvas.actors[12].drawFrame(0, 0, 221, 30, false, false, graphics);
         }

         graphics.setClip(0, 0, 240, 320);
         drawFontString(new StringBuffer().append(hours).append(":").append(minutes).append(":").append(seconds).toString(), 240, 42, 24, graphics, 16777215, 4533803, font);
      }

      if (stage != 43) {
         // Stage 43 has no entry drawn from textC here, so the title block is skipped for it.
         String title = GameCanvas.textC[stage];
         Graphics bar = graphics;
         if (barState != 10) {
            bar.setClip(0, 0, 240, 320);
            bar.setColor(3342336);
            bar.fillRect(123 - barWidth / 2, 129, barWidth, 3);
            bar.setColor(16777215);
            bar.fillRect(120 - barWidth / 2, 128, barWidth, 2);
            drawWrappedTextHeight(title, bar, 120, 132 - (barHeight / 2 > 23 ? 23 : barHeight / 2), 240, 0, 17, 0, 0, 240, 128);
            // 0/1: widen the line, 3: open the title, 4: close it, 2: shrink the line
            switch(barState) {
            case 0:
               barWidth = 0;
               barHeight = 0;
               barState = 1;
            case 1:
               barWidth = barWidth + 20 > 100 ? 100 : barWidth + 20;
               break;
            case 2:
               barWidth = barWidth - 20 < -1 ? -1 : barWidth - 20;
               break;
            case 3:
               barHeight = barHeight + 3 >= 80 ? 80 : barHeight + 3;
               break;
            case 4:
               barHeight = barHeight - 3 < 0 ? -1 : barHeight - 3;
            }

            if (barWidth == 100) {
               barState = 3;
               // Moving to 101 stops the width == 100 check from firing again; 101 then shrinks
               // 81, 61, 41, 21, 1 and clamps to -1.
               barWidth = 101;
            }

            if (barHeight == 80) {
               barState = 4;
            }

            // Height shrinking from 80 reaches 2 and then clamps to -1, which switches to
            // shrinking the line.
            if (barHeight == -1) {
               barState = 2;
               barHeight = 0;
            }

            if (barWidth == -1) {
               barHeight = 0;
               barState = 10;
            }
         }

         resetClip(graphics);
      }

      // Waits for the message box to close so the two panels do not overlap.
      if (hasPendingItems && dialogScrollMax == 0) {
         Graphics panel = graphics;
         resetClip(graphics);
         drawRoundedBox(38, 103, 164, 94, -1442840576, panel);
         drawRoundedBox(40, 105, 160, 90, 1157627903, panel);
         drawWrappedTextHeight(GameCanvas.textA[209], panel, 120, panelY + 80, 190, 65535, 65, 0, 0, 240, 320);
         if (firstItemAmount != 0) {
            // Item 19 shows the stored name string; other ids look up their name in textA at index
            // id * 2.
            if (firstItemId == 19) {
               drawWrappedTextHeight(new StringBuffer().append(firstItemName).append(" X ").append(firstItemAmount).toString(), panel, 120, panelY + 100, 240, 16742208, 65, 0, 0, 240, 320);
            } else {
               drawWrappedTextHeight(new StringBuffer().append(GameCanvas.textA[firstItemId << 1]).append(" X ").append(firstItemAmount).toString(), panel, 120, panelY + 100, 240, 16742208, 65, 0, 0, 240, 320);
            }
         }

         if (itemCountB != 0) {
            if (itemIdB == 19) {
               drawWrappedTextHeight(new StringBuffer().append(itemNameB).append(" X ").append(itemCountB).toString(), panel, 120, panelY + 125, 240, 16742208, 65, 0, 0, 240, 320);
            } else {
               drawWrappedTextHeight(new StringBuffer().append(GameCanvas.textA[itemIdB << 1]).append(" X ").append(itemCountB).toString(), panel, 120, panelY + 125, 240, 16742208, 65, 0, 0, 240, 320);
            }
         }

         if (GameCanvas.isAnyKeyPressed()) {
            hasPendingItems = false;
            firstItemId = 0;
            firstItemAmount = 0;
            itemIdB = 0;
            itemCountB = 0;
         }
      }

      drawBottomBar(graphics);
      // Key 2048 adds 10000 gold while gold is below 9999999 and returns before the rest of paint.
      // Key 8192 raises difficulty up to 50, reads score from actorFrames[difficulty * 7 - 1] and
      // refills both stats.
      if (GameCanvas.isKeyPressed(2048)) {
         if (gold < 9999999) {
            gold += 10000;
            return;
         }
      } else if (GameCanvas.isKeyPressed(8192) && Actor.difficulty < 50) {
         ++Actor.difficulty;
         updateSpriteFrame();
         Actor.score = GameCanvas.actorFrames[Actor.difficulty * 7 - 1];
         Actor.player.stats[0] = Actor.player.maxStats[0];
         Actor.player.stats[1] = Actor.player.maxStats[1];
      }

   }

   private static void drawBottomBar(Graphics graphics) {
      // State 22, or state 9 with renderMode 1, shows frames 6 and 7; every other state shows the
      // usual hints, frames 4 and 5.
      if (GameCanvas.gameState != 22 && (GameCanvas.gameState != 9 || GameCanvas.renderMode != 1)) {
         drawHints();
      } else {
         GameCanvas.actors[0].drawFrameDefault(0, 6, 6, 297, false, false);
         GameCanvas.actors[0].drawFrameDefault(0, 7, 216, 297, false, false);
      }
   }

   /**
    * Swaps playerType between 11 and 12 and leaves any other value as it is.
    */
   static void toggleMode() {
      switch(Actor.playerType) {
      case 11:
         Actor.playerType = 12;
         return;
      case 12:
         Actor.playerType = 11;
      default:
      }
   }

   /**
    * Any key leaves this box by switching to game state 9.
    */
   static void drawConfirm(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      drawRoundedBox(53, 108, 134, 84, -1442840576, graphics);
      drawRoundedBox(55, 110, 130, 80, 1157627903, graphics);
      drawHints();
      drawWrappedTextHeight(GameCanvas.textA[216], graphics, 120, 120, 130, 16777215, 17, 0, 0, 240, 320);
      if (GameCanvas.isAnyKeyPressed()) {
         GameCanvas.setGameState(9);
      }

   }

   static void drawHints() {
      GameCanvas.actors[0].drawFrameDefault(0, 4, 6, 297, false, false);
      GameCanvas.actors[0].drawFrameDefault(0, 5, 216, 297, false, false);
   }

   /**
    * Any key calls resetGame; the hint bar is drawn after the text either way.
    */
   static void drawPromptA(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      drawWrappedTextHeight(GameCanvas.textA[214], graphics, 120, 155, 240, 16777215, 17, 0, 0, 240, 320);
      drawWrappedTextHeight(GameCanvas.textA[215], graphics, 120, 190, 240, 16777215, 17, 0, 0, 240, 320);
      if (GameCanvas.isAnyKeyPressed()) {
         resetGame();
      }

      drawBottomBar(graphics);
   }

   /**
    * Any key clears barY2 before calling resetGame.
    */
   static void drawPromptB(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      drawWrappedTextHeight(GameCanvas.textA[215], graphics, 120, 160, 240, 16777215, 17, 0, 0, 240, 320);
      if (GameCanvas.isAnyKeyPressed()) {
         barY2 = 0;
         resetGame();
      }

   }

   /**
    * dialogState drives this screen: 0 shows the image with two soft-key labels, 1 waits while
    * sending, 2 and 3 show the result, 4 asks to confirm declining. This method never leaves state
    * 1 on its own, so it waits for dialogState to become 2 or 3.
    */
   static void drawDialog2(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      switch(dialogState) {
      case 0:
         // The image is loaded once and cached; if loading fails, bgImage stays null and the load
         // is tried again on the next frame.
         if (bgImage == null) {
            try {
               bgImage = Image.createImage("/huodong.n");
            } catch (IOException e) {
               IOException error = e;
               e.printStackTrace();
            }
         }

         graphics.drawImage(bgImage, 120, 0, 17);
         resetClip(graphics);
         graphics.setColor(16777215);
         // Anchor 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT, which pins the labels to the lower
         // corners.
         graphics.drawString("确定", 0, 320, 36);
         graphics.drawString("取消", 240, 320, 40);
         if (GameCanvas.isKeyPressed(131072)) {
            dialogState = 4;
         } else if (GameCanvas.isKeyPressed(65536)) {
            // The message joins "Tx", the milliseconds since lastFrameTime, "]", a literal 0,
            // progress and the current time, and is printed before the thread starts.
            long playTime = System.currentTimeMillis() - lastFrameTime;
            GameCanvas.midlet.getAppProperty("key");
            String message = new StringBuffer().append("Tx").append(playTime).append("]").append(0).append(progress).append(System.currentTimeMillis()).toString();
            System.out.println(new StringBuffer().append("str==").append(message).toString());
            (new SendThread(6, "1065000000 ", message)).start();
            dialogState = 1;
         }
         break;
      case 1:
         drawWrappedTextHeight("正在发送......", graphics, 120, 160, 240, 16777215, 17, 0, 0, 240, 320);
         break;
      case 2:
         drawWrappedTextHeight("发送成功，按任意键返回主菜单", graphics, 120, 160, 240, 16777215, 17, 0, 0, 240, 320);
         // Both result screens clear barY2, reset the game and return dialogState to 0 so the next
         // visit starts from the first screen.
         if (GameCanvas.isAnyKeyPressed()) {
            barY2 = 0;
            resetGame();
            dialogState = 0;
         }
         break;
      case 3:
         drawWrappedTextHeight("发送失败......按任意键返回", graphics, 120, 160, 240, 16777215, 17, 0, 0, 240, 320);
         if (GameCanvas.isAnyKeyPressed()) {
            barY2 = 0;
            resetGame();
            dialogState = 0;
         }
         break;
      case 4:
         drawWrappedTextHeight("是否确认不参与活动？", graphics, 120, 160, 240, 16777215, 17, 0, 0, 240, 320);
         resetClip(graphics);
         graphics.setColor(16777215);
         graphics.drawString("确定", 0, 320, 36);
         graphics.drawString("返回", 240, 320, 40);
         // Key 131072 goes back to the first screen; key 65536 leaves through resetGame without
         // sending.
         if (GameCanvas.isKeyPressed(131072)) {
            dialogState = 0;
         } else if (GameCanvas.isKeyPressed(65536)) {
            barY2 = 0;
            resetGame();
         }
      }

   }

   public static void drawHud(Graphics graphics) {
      // HUD elements are placed relative to barY, which is fixed at 265 on every call.
      barY = 265;
      graphics.setClip(0, 0, 240, 320);
      resetClip(graphics);
      graphics.setColor(61693);
      graphics.fillRect(0, screenHeight - 60, screenWidth, 30);
      graphics.setColor(37370);
      graphics.fillRect(0, screenHeight - 30, screenWidth, 30);
      GameCanvas.actors[0].drawFrame(0, 12, 0, barY - 5, false, false, graphics);
      Graphics map = graphics;
      resetClip(graphics);
      map.setColor(2697513);
      map.fillRoundRect(40, 3, 133, 13, 10, 10);
      map.setColor(16777215);
      map.fillRect(barX + 15, 8, 120, 3);

      // positions of the player and the other actors on the level strip
      for(int slot = 1; slot < GameCanvas.actorSlots.length - 1; ++slot) {
         if (slot != 1 && slot != 2 && slot != 3) {
            if (GameCanvas.actorSlots[0] != null) {
               resetClip(map);
               map.setColor(16711680);
               // posX >> 8 gives whole units, scaled so 335 maps to 125 pixels, e.g. posX 335 << 8
               // puts the marker at barX + 131.
               map.fillRect(barX + 6 + 125 * (GameCanvas.actorSlots[0].posX >> 8) / 335, 6, 6, 6);
            }

            if (GameCanvas.actorSlots[slot] != null && GameCanvas.actorSlots[slot].queuedState >= 0) {
               resetClip(map);
               map.setColor(255);
               map.fillRect(barX + 6 + 125 * (GameCanvas.actorSlots[slot].posX >> 8) / 335, 6, 6, 6);
            }
         }
      }

      resetClip(graphics);
      graphics.setColor(13521414);
      graphics.fillRoundRect(36, 16, 48, 15, 10, 10);
      GameCanvas.actors[0].drawFrame(0, 0, 70, 18, false, false, graphics);
      GameCanvas.actors[0].drawFrame(0, 0, 50, 18, true, false, graphics);
      GameCanvas.actors[3].drawFrame(0, 24, 57, 20, false, false, graphics);
      switch(Actor.playerType) {
      case 11:
         GameCanvas.actors[9].drawFrame(0, 41, 2, 3, false, false, graphics);
         GameCanvas.actors[11].drawFrame(0, 6, 20, 33, false, false, graphics);
         break;
      case 12:
         GameCanvas.actors[9].drawFrame(0, 42, 2, 3, false, false, graphics);
         GameCanvas.actors[12].drawFrame(0, 0, 20, 33, false, false, graphics);
      }

      resetClip(graphics);
      graphics.setColor(0);
      graphics.drawRect(49, 271, 61, 10);
      graphics.drawRect(49, 288, 61, 10);
      graphics.setColor(16711816);
      // Same 60-pixel scaling as the top bar, e.g. 90 of 120 fills 45 pixels.
      graphics.fillRect(50, 272, 60 * Actor.player.stats[0] / Actor.player.maxStats[0], 9);
      graphics.setColor(4508876);
      graphics.fillRect(50, 289, 60 * Actor.player.stats[1] / Actor.player.maxStats[1], 9);
      drawNumber(Actor.player.stats[0], 12, 80, 268, 72, graphics);
      drawNumber(-1, 12, 80, 268, 72, graphics);
      drawNumber(Actor.player.maxStats[0], 12, 88, 268, 68, graphics);
      drawNumber(Actor.player.stats[1], 12, 80, 285, 72, graphics);
      drawNumber(-1, 12, 80, 285, 72, graphics);
      drawNumber(Actor.player.maxStats[1], 12, 88, 285, 68, graphics);
      resetClip(graphics);
      graphics.setColor(3154978);
      graphics.fillRect(185, barY + 11, 30, 30);
      graphics.fillRect(212, barY + 11, 30, 30);
      // The clip height shrinks as Actor.layout.offsetY grows, which reveals less of the overlay
      // on the portrait.
      graphics.setClip(3, 2, 36, 36 - Actor.layout.offsetY / 2);
      drawRoundedBox(3, 2, 36, 36, 1996488704, graphics);
      graphics.setClip(0, 0, 240, screenHeight);
      // The count is held above the low 8 bits of an inventory entry, so a slot is drawn only when
      // that count is positive.
      if (pickedTypeA != -1 && GameCanvas.inventory[GameCanvas.findItemSlot(pickedTypeA)] >> 8 > 0) {
         GameCanvas.actors[9].drawFrame(0, pickedTypeA, 188, barY + 14, false, false, graphics);
         // The overlay height is fadeStep / 4, e.g. 112 covers the full 28 pixels and 0 covers
         // nothing, so it shrinks as the counter runs down.
         graphics.setClip(185, barY + 11, 28, fadeStep / 4);
         drawRoundedBox(185, barY + 11, 28, 28, 1996488704, graphics);
         resetClip(graphics);
      }

      if (stateR != -1 && GameCanvas.inventory[GameCanvas.findItemSlot(stateR)] >> 8 > 0) {
         GameCanvas.actors[9].drawFrame(0, stateR, 215, barY + 14, false, false, graphics);
         graphics.setClip(212, barY + 11, 28, elapsed / 4);
         drawRoundedBox(212, barY + 11, 28, 28, 1996488704, graphics);
         resetClip(graphics);
         graphics.setColor(255);
         graphics.fillArc(208, barY + 5, 15, 15, 0, 360);
         graphics.fillArc(179, barY + 5, 15, 15, 0, 360);
         drawNumber(9, 12, 212, barY + 9, 68, graphics);
         drawNumber(7, 12, 183, barY + 9, 68, graphics);
      }

      // fadeStep and elapsed lose one per HUD frame and stop at zero, which makes the slot
      // overlays shrink away.
      if (fadeStep > 0) {
         --fadeStep;
      }

      if (elapsed > 0) {
         --elapsed;
      }

   }
}
