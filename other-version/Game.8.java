/*
 * Runs an inventory screen and its effects on player state. buildItemList packs the non-empty
 * entries of GameCanvas.inventory into itemCodes, and drawItemGrid and drawSelectionCursor lay
 * them out in a five-column grid addressed by scrollOffset and cursorIndex. applyItemEffect uses
 * up one unit of an item to raise player stats or the shield, and applyPendingRestore drains two
 * deferred pools (item4Pool for item 4, item5Pool for item 5) into low stats. computeUpgradeCost
 * must run before purchaseUpgrade, because the purchase charges the currentPrice that the cost
 * step cached. All state is static and shared with GameCanvas, Sprite and SaveState, and
 * displayState and menuState are always set together.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game implements Tickable {
   public static int flashMode = 0;
   public static int noDamage = 0;
   public static int comboCount = 0;
   static boolean redraw = false;
   public static boolean dead = false;
   public static Sprite sprite;
   static int charState = 0;
   static Image frameImage;
   static Image overlayImage;
   static boolean overlayShown;
   private static byte menuState;
   /**
    * Every assignment shown gives this the same value as menuState: 1, 15, 17 or 18.
    */
   private static int displayState;
   private static int originX;
   private static int borderWidth;
   private static int equipSlot1;
   private static int equipSlot2;
   private static int equipSlot3;
   static int[] equippedIds;
   static int gold;
   private static int cellWidth;
   private static int cellHeight;
   static int scrollOffset;
   private static int itemIcon;
   private static int itemFlag;
   private static int itemCount;
   /**
    * Vertical offset of the description text in the detail panel; drawItemGrid changes it each
    * frame so that text taller than 48 scrolls.
    */
   private static int descScrollY;
   static int cursorIndex;
   /**
    * Compacted copy of the inventory filled by buildItemList; both the rebuild and the detail
    * panel index up to 39, so it needs at least 40 entries.
    */
   private static int[] itemCodes;
   /**
    * Write position used only inside buildItemList, which resets it to 0 so that the next rebuild
    * starts at the front.
    */
   private static int writeIndex;
   static int item4Pool;
   static int item5Pool;
   /**
    * 10000 marks the item4Pool pool (item 4) as active and 100000 marks the item5Pool pool (item
    * 5); applyPendingRestore sets it back to 0 when the pool runs dry.
    */
   static int rewardType;
   private static int[] ammoStep;
   static int[] ship15Upgrades;
   static int[] ship17Upgrades;
   static int[] itemCounts;
   private static int basePrice;
   private static int priceStep;
   /**
    * Cached by computeUpgradeCost and charged by purchaseUpgrade, so it is stale if the cost step
    * is skipped.
    */
   private static int currentPrice;
   static int flags;
   private static int cooldown;
   static int menuCursor;
   private static int choice;
   private static int returnState;
   private static int buyState;
   static boolean confirming;
   /**
    * Twenty packed item codes written by drawConfirmation when a choice is confirmed.
    */
   private static int[] slotGrid;
   private static int slotGridIndex;
   static int loadingCaption;
   static int animY;

   // Item codes keep the item id in the low byte and the count in the bits above it.
   private static void drawItemGrid(Graphics g) {
      int textHeight = 0;

      // Draws at most 10 cells, two rows of five, starting at scrollOffset; every read clamps its
      // index to the last element of itemCodes.
      for (int cell = 0; cell < 10; cell++) {
         // If the first visible index is already the last element, nothing is drawn, so a
         // scrollOffset at or past length-1 shows an empty grid.
         if (cell == 0 && ((cell + scrollOffset > itemCodes.length - 1) ? (itemCodes.length - 1) : (cell + scrollOffset)) == itemCodes.length - 1) {
            return;
         }

         // Icon and itemFlag both take the low-byte id; the count is the rest of the code shifted
         // down by 8.
         itemIcon = itemCodes[(cell + scrollOffset > itemCodes.length - 1) ? (itemCodes.length - 1) : (cell + scrollOffset)] & 255;
         itemCount = itemCodes[(cell + scrollOffset > itemCodes.length - 1) ? (itemCodes.length - 1) : (cell + scrollOffset)] >> 8;
         itemFlag = itemCodes[(cell + scrollOffset > itemCodes.length - 1) ? (itemCodes.length - 1) : (cell + scrollOffset)] & 255;
         if (itemCount != 0) {
            // Cell number cell sits in column cell % 5 and row cell / 5, so cell = 7 lands in column 2, row 1.
            GameCanvas.spriteDefs[11].draw(0, itemIcon, Game.originX + 19 + cell % 5 * cellWidth, 69 + cell / 5 * cellHeight, false, false);
            drawNumber(itemCount, 67, Game.originX + 42 + cell % 5 * cellWidth, 85 + cell / 5 * cellHeight, 72, g);
            // The marker is drawn when the id matches any of the three equip slots or
            // equippedIds[0], or when the id owns the active restore pool (4 for 10000, 5 for
            // 100000).
            if (Game.equippedIds[Game.equipSlot1] == itemFlag && itemFlag != 0 || Game.equippedIds[Game.equipSlot2] == itemFlag && itemFlag != 0 || Game.equippedIds[Game.equipSlot3] == itemFlag && itemFlag != 0 || Game.equippedIds[0] == itemFlag && itemFlag != 0 || Game.rewardType == 10000 && itemFlag == 4 && itemFlag != 0 || Game.rewardType == 100000 && itemFlag == 5 && itemFlag != 0) {
               GameCanvas.spriteDefs[11].draw(0, 40, Game.originX + 16 + cell % 5 * cellWidth, 81 + cell / 5 * cellHeight, false, false);
            }
         }

         // Stops after drawing the last element, so a short list never repeats its final entry
         // through the clamp.
         if ((cell + scrollOffset > itemCodes.length - 1 ? (itemCodes.length - 1) : (cell + scrollOffset)) == itemCodes.length - 1) {
            break;
         }
      }

      // The detail panel needs the selected index within 39 and a non-zero count.
      if (scrollOffset + cursorIndex <= 39 && itemCodes[scrollOffset + cursorIndex] >> 8 != 0) {
         g.setClip(0, 0, 320, 240);
         GameCanvas.spriteDefs[0].draw(0, 15, Game.originX + Game.borderWidth * 5, 153, false, false, g);
         GameCanvas.spriteDefs[11].draw(0, itemCodes[scrollOffset + cursorIndex] & 255, Game.originX + 20, 156, false, false);
         // Text id << 1 holds the item's name and the odd entry after it holds its description.
         drawWrappedText(GameCanvas.textsA[(itemCodes[scrollOffset + cursorIndex] & 255) << 1], g, Game.originX + 55, 174, 240, 16742208, 4533803, 68, 0, 0, 320, 240);
         // Id 4 gives description index 9 and id 5 gives 11; these get their pool's remaining
         // amount appended against its cap.
         if (((itemCodes[scrollOffset + cursorIndex] & 255) << 1) + 1 == 9) {
            textHeight = drawWrappedText(GameCanvas.textsA[((itemCodes[scrollOffset + cursorIndex] & 255) << 1) + 1] + "(" + item4Pool + "/" + 10000 + ")", g, 160, 190 + descScrollY, 180, 65535, 4533803, 17, 0, 182, 320, 50);
         } else if (((itemCodes[scrollOffset + cursorIndex] & 255) << 1) + 1 == 11) {
            textHeight = drawWrappedText(GameCanvas.textsA[((itemCodes[scrollOffset + cursorIndex] & 255) << 1) + 1] + "(" + Game.item5Pool + "/" + 100000 + ")", g, 160, 190 + descScrollY, 180, 65535, 4533803, 17, 0, 182, 320, 50);
         } else {
            textHeight = drawWrappedText(GameCanvas.textsA[((itemCodes[scrollOffset + cursorIndex] & 255) << 1) + 1], g, 160, 190 + descScrollY, 180, 65535, 4533803, 17, 0, 182, 320, 50);
         }

         // The return value of drawWrappedText is compared with 48. Above it, the offset drops by
         // 4 per frame until it reaches -textHeight, and then it is set to +textHeight.
         if (textHeight > 48) {
            if (descScrollY > -textHeight) {
               descScrollY -= 4;
            } else {
               descScrollY = textHeight;
            }
         }
      }
   }

   private static void drawSelectionCursor() {
      // Uses the same cell layout as drawItemGrid, with the frame origin at 12, 60.
      GameCanvas.spriteDefs[0].draw(0, 16, Game.originX + 12 + cursorIndex % 5 * cellWidth, 60 + cursorIndex / 5 * cellHeight, false, false);
   }

   static void buildItemList() {
      int i;
      // Clears all 40 slots first so that entries left from an earlier, longer list do not stay.
      for (i = 0; i < 40; i++) {
         itemCodes[i] = 0;
      }

      // Copies only slots with a positive count, in order, into the front. If slots 0 and 3 hold
      // items, they become itemCodes[0] and [1].
      for (i = 0; i < 40; i++) {
         if (GameCanvas.inventory[i] >> 8 > 0) {
            itemCodes[writeIndex] = GameCanvas.inventory[i];
            ++writeIndex;
         }
      }

      writeIndex = 0;
   }

   static void applyItemEffect(int itemId) {
      // findItemSlot is called again for every access; the effect runs only if at least one unit
      // is left.
      if (GameCanvas.inventory[findItemSlot(itemId)] >> 8 > 0) {
         // Writes id + ((count - 1) << 8). With id 4 and count 3 this gives 4 + 512 = 516.
         GameCanvas.inventory[findItemSlot(itemId)] = itemId + ((GameCanvas.inventory[findItemSlot(itemId)] >> 8) - 1 << 8);
         // itemTable has 7 ints per item: [0] is the category, [1]/[2] the first effect's mode and
         // amount, [3]/[4] the second's.
         switch (GameCanvas.itemTable[itemId * 7]) {
            case 1:
               switch (GameCanvas.itemTable[itemId * 7 + 1]) {
                  case 1:
                     // Mode 1 adds a flat amount, capped at maxStats. With stat 200, max 250 and
                     // amount 80, the sum 280 is clamped to 250.
                     Sprite.player.stats[0] = Sprite.player.stats[0] + GameCanvas.itemTable[itemId * 7 + 2] >= Sprite.player.maxStats[0] ? Sprite.player.maxStats[0] : Sprite.player.stats[0] + GameCanvas.itemTable[itemId * 7 + 2];
                     break;
                  case 2:
                     // Mode 2 scales by maxStats / 10, and integer division truncates first: max
                     // 255 gives 25 per point, so amount 3 adds 75.
                     Sprite.player.stats[0] = Sprite.player.stats[0] + Sprite.player.maxStats[0] / 10 * GameCanvas.itemTable[itemId * 7 + 2] >= Sprite.player.maxStats[0] ? Sprite.player.maxStats[0] : Sprite.player.stats[0] + Sprite.player.maxStats[0] / 10 * GameCanvas.itemTable[itemId * 7 + 2];
               }

               switch (GameCanvas.itemTable[itemId * 7 + 3]) {
                  case 1:
                     Sprite.player.stats[0] = Sprite.player.stats[0] + GameCanvas.itemTable[itemId * 7 + 4] >= Sprite.player.maxStats[0] ? Sprite.player.maxStats[0] : Sprite.player.stats[0] + GameCanvas.itemTable[itemId * 7 + 4];
                     break;
                  case 2:
                     // This branch divides by 100 instead: max 255 gives 2 per point.
                     Sprite.player.stats[0] = Sprite.player.stats[0] + Sprite.player.maxStats[0] / 100 * GameCanvas.itemTable[itemId * 7 + 4] >= Sprite.player.maxStats[0] ? Sprite.player.maxStats[0] : Sprite.player.stats[0] + Sprite.player.maxStats[0] / 100 * GameCanvas.itemTable[itemId * 7 + 4];
               }
               break;
            case 2:
               switch (GameCanvas.itemTable[itemId * 7 + 1]) {
                  case 1:
                     Sprite.player.stats[1] = Sprite.player.stats[1] + GameCanvas.itemTable[itemId * 7 + 2] >= Sprite.player.maxStats[1] ? Sprite.player.maxStats[1] : Sprite.player.stats[1] + GameCanvas.itemTable[itemId * 7 + 2];
                     break;
                  case 2:
                     Sprite.player.stats[1] = Sprite.player.stats[1] + Sprite.player.maxStats[1] / 100 * GameCanvas.itemTable[itemId * 7 + 2] >= Sprite.player.maxStats[1] ? Sprite.player.maxStats[1] : Sprite.player.stats[1] + Sprite.player.maxStats[1] / 100 * GameCanvas.itemTable[itemId * 7 + 2];
               }

               switch (GameCanvas.itemTable[itemId * 7 + 3]) {
                  case 1:
                     Sprite.player.stats[1] = Sprite.player.stats[1] + GameCanvas.itemTable[itemId * 7 + 4] >= Sprite.player.maxStats[1] ? Sprite.player.maxStats[1] : Sprite.player.stats[1] + GameCanvas.itemTable[itemId * 7 + 4];
                     break;
                  case 2:
                     Sprite.player.stats[1] = Sprite.player.stats[1] + Sprite.player.maxStats[1] / 10 * GameCanvas.itemTable[itemId * 7 + 4] >= Sprite.player.maxStats[1] ? Sprite.player.maxStats[1] : Sprite.player.stats[1] + Sprite.player.maxStats[1] / 10 * GameCanvas.itemTable[itemId * 7 + 4];
               }
               break;
            case 7:
               // Category 7 raises Sprite.maxShield by itemTable[+1], never above 100.
               Sprite.maxShield = Sprite.maxShield + GameCanvas.itemTable[itemId * 7 + 1] >= 100 ? 100 : Sprite.maxShield + GameCanvas.itemTable[itemId * 7 + 1];
         }

      }
   }

   static void applyPendingRestore() {
      switch (Game.rewardType) {
         case 10000:
            // A stat is refilled only when it is at or below max/10*3. With max 100, the stat must
            // be 30 or less.
            if (Sprite.player.stats[0] <= Sprite.player.maxStats[0] / 10 * 3) {
               // If the pool covers the gap, the stat is filled and the pool shrinks. With max
               // 100, stat 25 and pool 200, the stat becomes 100 and the pool 125.
               if (Game.item4Pool >= Sprite.player.maxStats[0] - Sprite.player.stats[0]) {
                  Game.item4Pool = Game.item4Pool - Sprite.player.maxStats[0] + Sprite.player.stats[0];
                  Sprite.player.stats[0] = Sprite.player.maxStats[0];
               } else {
                  // Otherwise the whole pool goes into the stat, the pool closes and one unit of
                  // item 4 is used up.
                  Sprite.player.stats[0] += Game.item4Pool;
                  Game.item4Pool = 0;
                  Game.rewardType = 0;
                  GameCanvas.inventory[findItemSlot(4)] = 4 + ((GameCanvas.inventory[findItemSlot(4)] >> 8) - 1 << 8);
               }
            }

            // stats[1] is checked in the same call right after stats[0], using whatever the first
            // step left in the pool, unless that step already closed the pool.
            if (Game.rewardType == 10000 && Sprite.player.stats[1] <= Sprite.player.maxStats[1] / 10 * 3) {
               if (Game.item4Pool >= Sprite.player.maxStats[1] - Sprite.player.stats[1]) {
                  Game.item4Pool = Game.item4Pool - Sprite.player.maxStats[1] + Sprite.player.stats[1];
                  Sprite.player.stats[1] = Sprite.player.maxStats[1];
               } else {
                  Sprite.player.stats[1] += Game.item4Pool;
                  Game.item4Pool = 0;
                  Game.rewardType = 0;
                  GameCanvas.inventory[findItemSlot(4)] = 4 + ((GameCanvas.inventory[findItemSlot(4)] >> 8) - 1 << 8);
               }
            }
            break;
         case 100000:
            // Same logic as the 10000 case, but draining item5Pool and using up item 5.
            if (Sprite.player.stats[0] <= Sprite.player.maxStats[0] / 10 * 3) {
               if (Game.item5Pool >= Sprite.player.maxStats[0] - Sprite.player.stats[0]) {
                  Game.item5Pool = Game.item5Pool - Sprite.player.maxStats[0] + Sprite.player.stats[0];
                  Sprite.player.stats[0] = Sprite.player.maxStats[0];
               } else {
                  Sprite.player.stats[0] += Game.item5Pool;
                  Game.item5Pool = 0;
                  Game.rewardType = 0;
                  GameCanvas.inventory[findItemSlot(5)] = 5 + ((GameCanvas.inventory[findItemSlot(5)] >> 8) - 1 << 8);
               }
            }

            if (Game.rewardType == 100000 && Sprite.player.stats[1] <= Sprite.player.maxStats[1] / 10 * 3) {
               if (Game.item5Pool >= Sprite.player.maxStats[1] - Sprite.player.stats[1]) {
                  Game.item5Pool = Game.item5Pool - Sprite.player.maxStats[1] + Sprite.player.stats[1];
                  Sprite.player.stats[1] = Sprite.player.maxStats[1];
               } else {
                  Sprite.player.stats[1] += Game.item5Pool;
                  Game.item5Pool = 0;
                  Game.rewardType = 0;
                  GameCanvas.inventory[findItemSlot(5)] = 5 + ((GameCanvas.inventory[findItemSlot(5)] >> 8) - 1 << 8);
               }
            }
      }

   }

   private static void initSession() {
      // A slotId other than -1 means saved data exists. The saved mode and position are restored,
      // one unit of item 17 is used up, and the menus go to state 1.
      if (SaveState.slotId != -1) {
         flashMode = SaveState.savedMode;
         Sprite.player.posX = SaveState.savedPosX;
         Sprite.player.posY = SaveState.savedPosY;
         // Start column is 116 plus GameCanvas.randomRange(0, 9).
         loadingCaption = 116 + GameCanvas.randomRange(0, 9);
         animY = 0;
         GameCanvas.setScreen(22);
         GameCanvas.inventory[findItemSlot(17)] = 17 + ((GameCanvas.inventory[findItemSlot(17)] >> 8) - 1 << 8);
         displayState = 1;
         menuState = 1;
      } else {
         // With no saved slot, both states go to 15 and no item is used.
         displayState = 15;
         menuState = 15;
      }

   }

   private static int computeUpgradeCost(int itemId) {
      int upgradeIndex = 0;
      // Items 6 to 9 map to upgrade indices 0 to 3; any other item falls back to index 0.
      switch (itemId) {
         case 6:
            upgradeIndex = 0;
            break;
         case 7:
            upgradeIndex = 1;
            break;
         case 8:
            upgradeIndex = 2;
            break;
         case 9:
            upgradeIndex = 3;
      }

      // For a weapon other than 15, 17 or 18, this array stays all zeros and the price is
      // basePrice.
      int[] workingArr = new int[4];
      switch (Sprite.weapon) {
         case 15:
            workingArr = ship15Upgrades;
            break;
         case 17:
            workingArr = ship17Upgrades;
            break;
         case 18:
            workingArr = itemCounts;
      }

      int count;
      // Price is basePrice + (units / ammoStep) * priceStep. For example, 30 units with step 10,
      // base 100 and priceStep 50 give 100 + 3 * 50 = 250.
      return (count = workingArr[upgradeIndex] / ammoStep[upgradeIndex]) == 0 ? (currentPrice = basePrice) : (currentPrice = basePrice + count * priceStep);
   }

   private static void purchaseUpgrade(int itemId) {
      // Checks gold against the price cached by the last computeUpgradeCost call.
      if (gold >= currentPrice) {
         gold -= currentPrice;
         int upgradeIndex = 0;
         switch (itemId) {
            case 6:
               upgradeIndex = 0;
               break;
            case 7:
               upgradeIndex = 1;
               break;
            case 8:
               upgradeIndex = 2;
               break;
            case 9:
               upgradeIndex = 3;
         }

         // Adds one ammoStep to the array for weapon 15, 17 or 18; a later computeUpgradeCost
         // then sees the higher count and quotes a higher price.
         switch (Sprite.weapon) {
            case 15:
               ship15Upgrades[upgradeIndex] += ammoStep[upgradeIndex];
               break;
            case 17:
               ship17Upgrades[upgradeIndex] += ammoStep[upgradeIndex];
               break;
            case 18:
               itemCounts[upgradeIndex] += ammoStep[upgradeIndex];
         }

         displayState = 17;
         menuState = 17;
         // Uses up one unit of the item, then applies applyPartOffsets.
         GameCanvas.inventory[findItemSlot(itemId)] = itemId + ((GameCanvas.inventory[findItemSlot(itemId)] >> 8) - 1 << 8);
         applyPartOffsets();
      } else {
         // Not enough gold: state 18, with no charge and no item used.
         displayState = 18;
         menuState = 18;
      }

   }

   static void updateSceneFlags() {
      // Sets flag bit value 2 while flashMode is in 32..59.
      if (flashMode >= 32 && flashMode <= 59) {
         flags |= 2;
      } else {
         // Mask 0x7fd clears bit value 2 and also every bit above the lowest 11.
         flags &= 0x7fd;
      }

   }

   private static void startCooldown(int itemId) {
      // Only item 18 starts the 30-tick cooldown, sets flag bit value 4 and uses up one unit;
      // other items change nothing.
      if (itemId == 18) {
         flags |= 4;
         cooldown = 30;
         GameCanvas.inventory[findItemSlot(itemId)] = itemId + ((GameCanvas.inventory[findItemSlot(itemId)] >> 8) - 1 << 8);
         displayState = 1;
         menuState = 1;
      }

   }

   static void openConfirmation(int context) {
      // Resets the cursor to the first option; choice picks the title text and, on confirm, which
      // grid to fill.
      menuCursor = 0;
      choice = context;
      confirming = true;
      GameCanvas.setScreen(19);
   }

   static void drawConfirmation(Graphics g) {
      g.setClip(0, 0, 320, 240);
      // Two stacked rectangles: a 2-pixel border around the inner panel.
      drawRoundedRect(88, 78, 144, 84, -1442840576, g);
      drawRoundedRect(90, 80, 140, 80, 1157627903, g);
      if (choice == 0) {
         drawWrappedText(GameCanvas.textsA[146], g, 160, 85, 240, 0, 16777215, 17, 0, 0, 320, 240);
      } else {
         drawWrappedText(GameCanvas.textsA[147], g, 160, 85, 240, 0, 16777215, 17, 0, 0, 320, 240);
      }

      g.setClip(0, 0, 320, 240);
      // Cursor moves 25 pixels per option, lining up with the option texts at 112 and 137.
      GameCanvas.spriteDefs[0].draw(0, 46, 160, 107 + menuCursor * 25, false, false);
      drawWrappedText(GameCanvas.textsA[195], g, 160, 112, 240, 0, 16777215, 17, 0, 0, 320, 240);
      drawWrappedText(GameCanvas.textsA[196], g, 160, 137, 240, 0, 16777215, 17, 0, 0, 320, 240);
      if (GameCanvas.isKeyPressed(5)) {
         // Because of the post-decrements, this toggles the cursor: 0 becomes 1 and 1 becomes 0.
         menuCursor = menuCursor-- <= 0 ? 1 : menuCursor--;
      } else {
         if (!GameCanvas.isKeyPressed(10)) {
            // Confirm ends the dialog. Cursor 0 saves choice into returnState and buyState,
            // and cursor 1 rebuilds the item list.
            if (GameCanvas.isKeyPressed(1114112)) {
               confirming = false;
               int i = choice;
               switch (menuCursor) {
                  case 0:
                     returnState = i;
                     buyState = i;
                     break;
                  case 1:
                     buildItemList();
               }

               i = choice;
               slotGridIndex = 0;
               switch (i) {
                  case 0:
                     while(slotGridIndex < 20) {
                        slotGrid[slotGridIndex] = slotGridIndex + 20;
                        // Adding 25344 sets the count field to 99, so choice 0 fills ids 20..39,
                        // each with 99.
                        slotGrid[slotGridIndex] = slotGrid[slotGridIndex] + 25344;
                        ++slotGridIndex;
                     }
                     break;
                  case 1:
                     while(slotGridIndex < 20) {
                        if (slotGridIndex < 14) {
                           if (slotGridIndex <= 9) {
                              slotGrid[slotGridIndex] = slotGridIndex;
                           } else {
                              // Entries 10..13 take ids 15..18, so choice 1 covers ids 0..9 and
                              // 15..18 with count 99 and leaves the last six entries empty.
                              slotGrid[slotGridIndex] = slotGridIndex + 5;
                           }

                           slotGrid[slotGridIndex] = slotGrid[slotGridIndex] + 25344;
                        } else {
                           slotGrid[slotGridIndex] = 0;
                           slotGrid[slotGridIndex] = slotGrid[slotGridIndex] + 0;
                        }

                        ++slotGridIndex;
                     }
               }

               // Scroll goes back to the top so that the refreshed grid starts at its first cell.
               scrollOffset = 0;
            } else if (GameCanvas.isKeyPressed(131072)) {
               // Cancels by going back to the screen GameCanvas was on before.
               GameCanvas.setScreen(GameCanvas.prevScreenState);
            }
         } else {
            // The mirror of the decrement above: post-increments make this a toggle between 0 and
            // 1 as well.
            menuCursor = menuCursor++ > 0 ? 0 : menuCursor++;
         }
      }

   }
}
