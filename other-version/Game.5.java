/*
 * Draws the post-battle result panel and advances it by one step per call. It paints the frame and
 * the four attributes, and after a level-up it adds each attribute's gain. It then feeds
 * Sprite.score into two progress tracks: the level track (Sprite.kills toward Sprite.timeLimit,
 * capped at level 50) and the scale track (Sprite.bonusCount toward Sprite.bonusMark, capped at
 * 20). While GameCanvas.screenState is 17, each call moves the counters by a step of 20, 10 or 2.
 * The first key press jumps to the final values, and a second press resets the static animation
 * state, leaves to screen 9 and rolls item drops. addItem records the drops for display and merges
 * them into the packed inventory.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game implements Tickable {
   /**
    * Item drops are rolled only while this is below 92.
    */
   public static int mapIndex = 0;
   public static int selection = 0;
   public static int cursorIndex = 0;
   static boolean visible = false;
   public static Image backgroundImage;
   private static int panelX;
   private static int panelY;
   private static int panelWidth;
   private static int panelHeight;
   /**
    * Effect created lazily at the top of drawResultScreen and released once effectTimer passes 6
    * or when the screen is left.
    */
   private static Battle levelUpEffect;
   /**
    * When true, the next draw loads the countdown counters from the gained amounts; only the exit
    * branch sets it back to true.
    */
   private static boolean firstFrame = true;
   /**
    * Countdown shown beside the level gauge, floored at 0; while it is above 0 a key press skips
    * the animation instead of leaving the screen.
    */
   private static int expRemaining;
   private static int bonusRemaining;
   /**
    * Portion of the gained score already counted into the level track; it can overshoot the target
    * by up to one step.
    */
   private static int expShown;
   private static int expGained;
   private static boolean leveledUp;
   private static boolean finishAnimation;
   private static int effectTimer;
   private static boolean skipAnimation;
   private static int expCarry;
   private static int bonusShown;
   private static int bonusCarry;
   private static int bonusGained;
   private static int dropAmount;
   private static int extraDropAmount;
   /**
    * Drop table read at indexes 0 to 14 by the roll logic below.
    */
   private static int[] rewardItems;
   /**
    * Two display slots for the drops of this screen; an id and a count both of 0 mark a slot as
    * free.
    */
   private static int firstItemId;
   private static int firstItemCount;
   private static int secondItemId;
   private static int secondItemCount;
   private static boolean hasNewItems;
   private static String firstItemLabel;
   private static String secondItemLabel;
   private static int textOffsetX;
   private static int panelFillColor;
   private static int panelBorderColor;
   /**
    * Every addItem count is multiplied by this before being recorded or stored.
    */
   private static int dropMultiplier;
   static int mode;
   /**
    * Entries 2 to 5 are added to the stat table columns when the previous level's attributes are
    * rebuilt.
    */
   static int[] levelBonus;

   /**
    * Paints the whole result screen and advances both tracks, the countdowns and the key handling.
    * Static fields carry the progress from one call to the next, so it must be called once per
    * frame while the screen is shown.
    */
   public static void drawResultScreen(Graphics graphics) {
      if(levelUpEffect == null) {
         // Also runs on the first call after a release, so the effect comes back and shows again
         // after a later level-up resets effectTimer to 0.
         levelUpEffect = Battle.create(32, 8, 59, 149, 0, false, 0x804 | Battle.defaultFlags, 3);
      }

      preparePanel(graphics);
      // Outer rect in the border colour, then the same rect inset by 3 px on each side in the fill
      // colour, leaving a 3-pixel border.
      drawRoundedRect(panelX, panelY, panelWidth, panelHeight, panelBorderColor, graphics);
      drawRoundedRect(panelX + 3, panelY + 3, panelWidth - 6, panelHeight - 6, panelFillColor, graphics);
      GameCanvas.spriteDefs[0].drawFrame(0, 5, 160, panelY + 5, false, false, graphics);
      preparePanel(graphics);
      drawRoundedRect(panelX + 5, panelY + 28, panelWidth - 10, 113, panelBorderColor, graphics);
      // The second box starts 115 px down, so a 2-pixel gap separates it from the 113-pixel stat
      // box above it.
      drawRoundedRect(panelX + 5, panelY + 28 + 115, panelWidth - 10, 40, panelBorderColor, graphics);
      drawTextRow(GameCanvas.textsA[157], 125, panelY + 10, 0, 0, 0, graphics);
      GameCanvas.spriteDefs[14].drawFrame(0, 4, panelX + 40, panelY + 88, false, false, graphics);
      GameCanvas.spriteDefs[21].drawFrame(0, 0, panelX + 40, panelY + 80, false, false, graphics);
      // Only weapon values 15 and 17 draw a portrait and icon; any other value draws neither.
      switch(Sprite.weapon) {
      case 15:
         GameCanvas.spriteDefs[11].drawFrame(0, 41, panelX + 5, panelY + 145, false, false, graphics);
         GameCanvas.spriteDefs[15].drawFrame(0, 6, panelX + 22, panelY + 175, false, false, graphics);
         break;
      case 17:
         GameCanvas.spriteDefs[11].drawFrame(0, 42, panelX + 5, panelY + 145, false, false, graphics);
         GameCanvas.spriteDefs[17].drawFrame(0, 6, panelX + 22, panelY + 175, false, false, graphics);
      }

      preparePanel(graphics);
      drawTextRow(GameCanvas.textsA[131], 145, panelY + 30, 0, 0, 0, graphics);
      drawTextRow(GameCanvas.textsA[135], 145, panelY + 50, 0, 0, 0, graphics);
      // Attributes are drawn in the order 0, 2, 1, 3 on rows 20 px apart, matching the label order
      // 131, 135, 132, 136.
      drawNumber(Sprite.attributes[0], 67, 190, panelY + 33, 68, graphics);
      drawNumber(Sprite.attributes[2], 67, 190, panelY + 53, 68, graphics);
      drawTextRow(GameCanvas.textsA[132], 145, panelY + 70, 0, 0, 0, graphics);
      drawTextRow(GameCanvas.textsA[136], 145, panelY + 90, 0, 0, 0, graphics);
      drawNumber(Sprite.attributes[1], 67, 190, panelY + 73, 68, graphics);
      drawNumber(Sprite.attributes[3], 67, 190, panelY + 93, 68, graphics);
      // The stat table has 7 ints per level, with level n in the row starting at (n-1)*7. Columns
      // 2 to 5 hold attributes 0 to 3, so the previous level's row starts at (currentLevel-2)*7.
      // For example, at level 5 it reads indexes 23 to 26. A level-up only raises currentLevel
      // from at least 1, so the index stays non-negative here.
      if(leveledUp) {
         // attribute values of the previous level, used to show the gain
         int previous0 = GameCanvas.statTable[(Sprite.currentLevel - 2) * 7 + 2] + levelBonus[2] + Sprite.ship15.bonusStats[0] + Sprite.ship17.bonusStats[0] + Sprite.ship18.bonusStats[0];
         int previous2 = GameCanvas.statTable[(Sprite.currentLevel - 2) * 7 + 4] + levelBonus[4] + Sprite.ship15.bonusStats[2] + Sprite.ship17.bonusStats[2] + Sprite.ship18.bonusStats[2];
         int previous1 = GameCanvas.statTable[(Sprite.currentLevel - 2) * 7 + 3] + levelBonus[3] + Sprite.ship15.bonusStats[1] + Sprite.ship17.bonusStats[1] + Sprite.ship18.bonusStats[1];
         int previous3 = GameCanvas.statTable[(Sprite.currentLevel - 2) * 7 + 5] + levelBonus[5] + Sprite.ship15.bonusStats[3] + Sprite.ship17.bonusStats[3] + Sprite.ship18.bonusStats[3];
         int gain0 = Sprite.attributes[0] - previous0;
         int gain2 = Sprite.attributes[2] - previous2;
         int gain1 = Sprite.attributes[1] - previous1;
         int gain3 = Sprite.attributes[3] - previous3;
         // A gain is drawn only when positive, so an attribute that did not rise shows no arrow or
         // number.
         if(gain0 > 0) {
            GameCanvas.spriteDefs[0].drawFrame(0, 24, 215, panelY + 28, false, false, graphics);
            drawNumber(gain0, 67, 235, panelY + 33, 68, graphics);
         }

         if(gain2 > 0) {
            GameCanvas.spriteDefs[0].drawFrame(0, 24, 215, panelY + 28 + 20, false, false, graphics);
            drawNumber(gain2, 67, 235, panelY + 53, 68, graphics);
         }

         if(gain1 > 0) {
            GameCanvas.spriteDefs[0].drawFrame(0, 24, 215, panelY + 28 + 40, false, false, graphics);
            GameCanvas.spriteDefs[0].drawFrame(0, 24, 215, panelY + 28 + 40, false, false, graphics);
            drawNumber(gain1, 67, 235, panelY + 73, 68, graphics);
         }

         if(gain3 > 0) {
            GameCanvas.spriteDefs[0].drawFrame(0, 24, 215, panelY + 28 + 60, false, false, graphics);
            drawNumber(gain3, 67, 235, panelY + 93, 68, graphics);
         }
      }

      // At the level cap, kills is pinned to the threshold, so the gauge reads full and nothing
      // more is gained; effectTimer still advances so the effect can expire.
      if(Sprite.currentLevel >= 50) {
         Sprite.currentLevel = 50;
         Sprite.kills = Sprite.timeLimit = GameCanvas.statTable[Sprite.currentLevel * 7 - 1];
         expGained = 0;
         ++effectTimer;
      } else {
         // The threshold is the last column of the current level's row; for example, level 3 reads
         // index 20.
         Sprite.timeLimit = GameCanvas.statTable[Sprite.currentLevel * 7 - 1];
         expGained = Sprite.score;
         // The step depends on the total gain: above 100 it is 20, from 10 to 100 it is 10, below
         // 10 it is 2. A gain of 150 therefore needs 8 frames, since expShown reaches 160, which
         // is at least 150.
         if(GameCanvas.screenState == 17) {
            if(expGained > 100) {
               expShown += 20;
               ++effectTimer;
            } else if(expGained >= 10) {
               expShown += 10;
               ++effectTimer;
            } else {
               expShown += 2;
               ++effectTimer;
            }
         }

         if(expShown < expGained) {
            // skipAnimation and finishAnimation are set together by the first key press, so on the
            // next frame this branch settles the whole remaining gain at once.
            if(skipAnimation) {
               if(Sprite.kills >= Sprite.timeLimit) {
                  expCarry = Sprite.kills + expGained - expShown;

                  while(expCarry >= Sprite.timeLimit) {
                     leveledUp = true;
                     effectTimer = 0;
                     if(Sprite.currentLevel >= 50) {
                        Sprite.currentLevel = 50;
                     } else {
                        ++Sprite.currentLevel;
                     }

                     updatePlayerPositions();
                     expCarry = Sprite.kills - Sprite.timeLimit;
                     Sprite.timeLimit = GameCanvas.statTable[Sprite.currentLevel * 7 - 1];
                     Sprite.player.stats[0] = Sprite.player.maxStats[0];
                     Sprite.player.stats[1] = Sprite.player.maxStats[1];
                     Sprite.kills = expCarry;
                  }
               }

               if(finishAnimation) {
                  // The uncounted gain is added to kills, and the loop spends whole thresholds,
                  // raising the level and refilling stats 0 and 1 each time. For example, kills
                  // 40, threshold 100, gain 150 and shown 20 give 170, which is one level up with
                  // 70 left over.
                  expCarry = Sprite.kills + expGained - expShown;

                  while(expCarry >= Sprite.timeLimit) {
                     leveledUp = true;
                     effectTimer = 0;
                     if(Sprite.currentLevel >= 50) {
                        Sprite.currentLevel = 50;
                     } else {
                        ++Sprite.currentLevel;
                     }

                     updatePlayerPositions();
                     expCarry -= Sprite.timeLimit;
                     Sprite.timeLimit = GameCanvas.statTable[Sprite.currentLevel * 7 - 1];
                     Sprite.player.stats[0] = Sprite.player.maxStats[0];
                     Sprite.player.stats[1] = Sprite.player.maxStats[1];
                     Sprite.kills = expCarry;
                  }

                  Sprite.kills = expCarry;
                  // Marking everything as shown makes expShown < expGained false, so the settle
                  // loop runs only once.
                  expShown = expGained;
               }
            } else {
               // On the normal path kills rises by the same step as expShown, and the while loop
               // handles a step that crosses a threshold. For example, kills 95 plus 10 against a
               // threshold of 100 becomes level+1 with kills 5.
               if(GameCanvas.screenState == 17) {
                  if(expGained > 100) {
                     Sprite.kills += 20;
                     ++effectTimer;
                  } else if(expGained >= 10) {
                     Sprite.kills += 10;
                     ++effectTimer;
                  } else {
                     Sprite.kills += 2;
                     ++effectTimer;
                  }
               }

               if(Sprite.kills >= Sprite.timeLimit) {
                  while(Sprite.kills >= Sprite.timeLimit) {
                     leveledUp = true;
                     effectTimer = 0;
                     if(Sprite.currentLevel >= 50) {
                        Sprite.currentLevel = 50;
                     } else {
                        ++Sprite.currentLevel;
                     }

                     updatePlayerPositions();
                     Sprite.kills -= Sprite.timeLimit;
                     Sprite.timeLimit = GameCanvas.statTable[Sprite.currentLevel * 7 - 1];
                     Sprite.player.stats[0] = Sprite.player.maxStats[0];
                     Sprite.player.stats[1] = Sprite.player.maxStats[1];
                  }
               }
            }
         }
      }

      // The scale track mirrors the level track, using scaleThresholds[damageScale-1] with a cap
      // of 20. It calls applyPartOffsets after each raise and neither touches effectTimer nor
      // refills stats.
      if(Sprite.damageScale >= 20) {
         Sprite.damageScale = 20;
         Sprite.bonusCount = Sprite.bonusMark = Tickable.scaleThresholds[Sprite.damageScale - 1];
         bonusGained = 0;
      } else {
         // For example, damageScale 4 reads scaleThresholds[3].
         Sprite.bonusMark = Tickable.scaleThresholds[Sprite.damageScale - 1];
         bonusGained = Sprite.score;
         if(GameCanvas.screenState == 17) {
            if(bonusGained > 100) {
               bonusShown += 20;
            } else if(bonusGained >= 10) {
               bonusShown += 10;
            } else {
               bonusShown += 2;
            }
         }

         if(bonusShown < bonusGained) {
            if(skipAnimation) {
               if(Sprite.bonusCount >= Sprite.bonusMark) {
                  bonusCarry = Sprite.bonusCount + bonusGained - bonusShown;

                  while(bonusCarry >= Sprite.bonusMark) {
                     if(Sprite.damageScale >= 20) {
                        Sprite.damageScale = 20;
                     } else {
                        ++Sprite.damageScale;
                     }

                     bonusCarry = Sprite.bonusCount - Sprite.bonusMark;
                     Sprite.bonusMark = Tickable.scaleThresholds[Sprite.damageScale - 1];
                     Sprite.bonusCount = bonusCarry;
                     applyPartOffsets();
                  }
               }

               if(finishAnimation) {
                  bonusCarry = Sprite.bonusCount + bonusGained - bonusShown;

                  while(bonusCarry >= Sprite.bonusMark) {
                     if(Sprite.damageScale >= 20) {
                        Sprite.damageScale = 20;
                     } else {
                        ++Sprite.damageScale;
                     }

                     bonusCarry -= Sprite.bonusMark;
                     Sprite.bonusMark = Tickable.scaleThresholds[Sprite.damageScale - 1];
                     Sprite.bonusCount = bonusCarry;
                     applyPartOffsets();
                  }

                  Sprite.bonusCount = bonusCarry;
                  bonusShown = bonusGained;
               }
            } else {
               if(GameCanvas.screenState == 17) {
                  if(bonusGained > 100) {
                     Sprite.bonusCount += 20;
                  } else if(bonusGained >= 10) {
                     Sprite.bonusCount += 10;
                  } else {
                     Sprite.bonusCount += 2;
                  }
               }

               if(Sprite.bonusCount >= Sprite.bonusMark) {
                  while(Sprite.bonusCount >= Sprite.bonusMark) {
                     if(Sprite.damageScale >= 20) {
                        Sprite.damageScale = 20;
                     } else {
                        ++Sprite.damageScale;
                     }

                     Sprite.bonusCount -= Sprite.bonusMark;
                     Sprite.bonusMark = Tickable.scaleThresholds[Sprite.damageScale - 1];
                     applyPartOffsets();
                  }
               }
            }
         }
      }

      // On the first frame the countdowns start at the full gained amounts; clearing the flag lets
      // later frames count them down.
      if(firstFrame) {
         expRemaining = expGained;
         bonusRemaining = bonusGained;
      }

      firstFrame = false;
      // The countdown uses the same step size as the tracks but runs every call, regardless of
      // screenState. It is floored at 0, so a remaining 15 with step 10 goes to 5 and then to 0.
      if(expGained > 100) {
         expRemaining = expRemaining - 20 < 0?0:expRemaining - 20;
      } else if(expGained >= 10) {
         expRemaining = expRemaining - 10 < 0?0:expRemaining - 10;
      } else {
         expRemaining = expRemaining - 2 < 0?0:expRemaining - 2;
      }

      if(bonusGained > 100) {
         bonusRemaining = bonusRemaining - 20 < 0?0:bonusRemaining - 20;
      } else if(bonusGained >= 10) {
         bonusRemaining = bonusRemaining - 10 < 0?0:bonusRemaining - 10;
      } else {
         bonusRemaining = bonusRemaining - 2 < 0?0:bonusRemaining - 2;
      }

      if(effectTimer <= 6) {
         levelUpEffect.posX = 50;
         levelUpEffect.posY = 150;
         levelUpEffect.paint(graphics, 0);
      } else if(levelUpEffect != null) {
         Battle.release(levelUpEffect.handle);
         levelUpEffect = null;
      }

      GameCanvas.spriteDefs[0].drawFrame(0, 12, panelX + 15, panelY + 90, false, false, graphics);
      drawTextRow(GameCanvas.textsA[156], 17 + textOffsetX, 93 + panelY, 0, 0, 0, graphics);
      drawNumber(Sprite.currentLevel, 67, textOffsetX + 63, 96 + panelY, 72, graphics);
      drawTextRow(GameCanvas.textsA[161], 10 + textOffsetX, 120 + panelY, 0, 0, 0, graphics);
      drawTextRow(GameCanvas.textsA[160], 20 + textOffsetX + 20, 155 + panelY, 0, 0, 0, graphics);
      GameCanvas.spriteDefs[0].drawFrame(0, 47, 160, panelY + 120, false, false, graphics);
      GameCanvas.spriteDefs[0].drawFrame(0, 47, 180, panelY + 155, false, false, graphics);
      preparePanel(graphics);
      // Level gauge filled by kills out of timeLimit; the scale gauge below it uses bonusCount out
      // of bonusMark.
      drawGauge(graphics, 16771092, 0, 63 + textOffsetX, 123 + panelY, 73, 9, Sprite.timeLimit, Sprite.kills, false);
      drawGauge(graphics, 16771092, 0, 63 + textOffsetX + 20, 158 + panelY, 73, 9, Sprite.bonusMark, Sprite.bonusCount, false);
      drawNumber(Sprite.kills, 67, 154, panelY + 115, 72, graphics);
      drawNumber(-1, 67, 154, panelY + 115, 72, graphics);
      drawNumber(Sprite.timeLimit, 67, 161, panelY + 115, 68, graphics);
      drawNumber(Sprite.bonusCount, 67, 174, panelY + 150, 72, graphics);
      drawNumber(-1, 67, 174, panelY + 150, 72, graphics);
      drawNumber(Sprite.bonusMark, 67, 181, panelY + 150, 68, graphics);
      // Once a track's counter has reached its threshold, as it does at the cap, its countdown is
      // forced to 0 and 0 is shown.
      if(Sprite.kills >= Sprite.timeLimit) {
         expRemaining = 0;
         drawNumber(0, 54, textOffsetX + 175, 125 + panelY, 65, graphics);
      } else if(!skipAnimation) {
         drawNumber(expRemaining, 54, textOffsetX + 175, 125 + panelY, 65, graphics);
      } else {
         drawNumber(expRemaining, 54, textOffsetX + 175, 125 + panelY, 65, graphics);
      }

      if(Sprite.bonusCount >= Sprite.bonusMark) {
         bonusRemaining = 0;
         drawNumber(0, 54, textOffsetX + 180, 160 + panelY, 65, graphics);
      } else if(!skipAnimation) {
         drawNumber(bonusRemaining, 54, textOffsetX + 180, 160 + panelY, 65, graphics);
      } else {
         drawNumber(bonusRemaining, 54, textOffsetX + 180, 160 + panelY, 65, graphics);
      }

      // The indicator stays visible while that track still has amount left to count.
      if(expRemaining > 0) {
         GameCanvas.spriteDefs[0].drawFrame(0, 24, 203, panelY + 120, false, false, graphics);
      }

      if(bonusRemaining > 0) {
         GameCanvas.spriteDefs[0].drawFrame(0, 24, 203, panelY + 155, false, false, graphics);
      }

      // Only expRemaining decides whether a press skips or exits; bonusRemaining is not checked.
      if(GameCanvas.anyKeyPressed()) {
         if(expRemaining > 0) {
            // first key press skips the counting animation
            finishAnimation = true;
            skipAnimation = true;
            expRemaining = 0;
            bonusRemaining = 0;
         } else {
            // Resets the animation state so that the next result screen starts from zero, with
            // firstFrame reloading its countdowns.
            finishAnimation = false;
            firstFrame = true;
            leveledUp = false;
            skipAnimation = false;
            expShown = 0;
            bonusShown = 0;
            expRemaining = 0;
            bonusRemaining = 0;
            GameCanvas.setPaused(1);
            GameCanvas.setScreen(9);
            Sprite.player.facingLeft = false;
            Sprite.player.moveDir = 8;
            Sprite.player.setAnimSimple(1, 2, 0, 0);
            if(levelUpEffect != null) {
               Battle.release(levelUpEffect.handle);
               levelUpEffect = null;
            }

            if(mapIndex < 92) {
               // The value-2 change happens only when a moving entity exists and value 19 is below
               // that entity's value 0.
               if(GameCanvas.movingEntity != null && GameCanvas.getValue(19) < GameCanvas.movingEntity.getValue(0)) {
                  GameCanvas.changeValue(2, -1);
               }

               // random item drops
               dropAmount = 1;
               // The first roll picks one drop by band: up to 20 gives item 0 or 1 depending on
               // level, up to 40 gives 2 or 3, up to 50 gives 4 or 5 on a coin flip, and up to 55
               // gives 6 or 7. Up to 60 gives item 13, up to 62 gives item 14, and anything higher
               // gives nothing.
               int roll = GameCanvas.randomInt(0, 100);
               int itemIndex;
               if(roll <= 20) {
                  if(Sprite.currentLevel <= 20) {
                     itemIndex = 0;
                  } else {
                     itemIndex = 1;
                  }

                  addItem(rewardItems[itemIndex], dropAmount, "");
               } else if(roll <= 40) {
                  if(Sprite.currentLevel <= 20) {
                     itemIndex = 2;
                  } else {
                     itemIndex = 3;
                  }

                  addItem(rewardItems[itemIndex], dropAmount, "");
               } else if(roll <= 50) {
                  if(GameCanvas.randomInt(0, 1) == 0) {
                     itemIndex = 4;
                  } else {
                     itemIndex = 5;
                  }

                  addItem(rewardItems[itemIndex], dropAmount, "");
               } else if(roll <= 55) {
                  if(GameCanvas.randomInt(0, 1) == 0) {
                     itemIndex = 6;
                  } else {
                     itemIndex = 7;
                  }

                  addItem(rewardItems[itemIndex], dropAmount, "");
               } else if(roll <= 60) {
                  addItem(rewardItems[13], dropAmount, "");
               } else if(roll <= 62) {
                  addItem(rewardItems[14], dropAmount, "");
               }

               // A second, independent roll of 40 or below adds one item tiered by level in bands
               // of ten; for example, level 27 gets rewardItems[10].
               int secondRoll = GameCanvas.randomInt(0, 100);
               extraDropAmount = 1;
               if(secondRoll <= 40) {
                  if(Sprite.currentLevel <= 10) {
                     addItem(rewardItems[8], extraDropAmount, "");
                  } else if(Sprite.currentLevel <= 20) {
                     addItem(rewardItems[9], extraDropAmount, "");
                  } else if(Sprite.currentLevel <= 30) {
                     addItem(rewardItems[10], extraDropAmount, "");
                  } else if(Sprite.currentLevel <= 40) {
                     addItem(rewardItems[11], extraDropAmount, "");
                  } else {
                     addItem(rewardItems[12], extraDropAmount, "");
                  }
               }
            }

         }
      }
   }

   /**
    * The first positive amount fills the first free display slot, and later calls with the same id
    * add to it; the second slot works the same way. A third distinct id is left out of the display
    * but is still stored in the inventory. A label is kept only when non-empty, so the "" passed
    * by the drop code leaves labels unchanged.
    */
   public static void addItem(int itemId, int count, String label) {
      hasNewItems = true;
      // For example, count 1 with a multiplier of 2 stores 2.
      int amount = count * dropMultiplier;
      if(firstItemId == 0 && firstItemCount == 0 && amount > 0) {
         firstItemId = itemId;
         firstItemCount = amount;
         if(label != null && label.length() > 0) {
            firstItemLabel = label;
         }
      } else if(firstItemId == itemId) {
         firstItemCount += amount;
      } else if(secondItemId == 0 && secondItemCount == 0 && amount > 0) {
         secondItemId = itemId;
         secondItemCount = amount;
         if(label != null && label.length() > 0) {
            secondItemLabel = label;
         }
      } else if(secondItemId == itemId) {
         secondItemCount += amount;
      }

      // inventory entries hold the item id in the low 8 bits and the count above
      int slot = GameCanvas.findInventoryItem(itemId);
      if(slot == -1) {
         // The scan has no break, so inventoryIndex ends on the last empty slot of the 40; if none
         // is empty, it keeps its earlier value.
         for(int i = 0; i < 40; ++i) {
            if(GameCanvas.inventory[i] == 0) {
               GameCanvas.inventoryIndex = i;
            }
         }

         // An empty slot holds 0, so its count part reads 0 and the entry becomes itemId plus
         // amount<<8.
         GameCanvas.inventory[GameCanvas.inventoryIndex] = itemId + (((GameCanvas.inventory[GameCanvas.inventoryIndex] >> 8) + amount << 8));
      } else {
         GameCanvas.inventory[slot] = itemId + (((GameCanvas.inventory[slot] >> 8) + amount << 8));
      }

      // The item list is rebuilt after every inventory change, so it matches the updated counts.
      buildItemList();
   }
}
