/*
 * Draws and drives the title menu on each frame. render reads keys for the current menu state,
 * then paints the cloud, gradient and frame backdrop. Next come an optional countdown timer with
 * rolling digit effects, the drifting star sprites and the label of the selected option, and last
 * the slide, scroll or load logic of the state. All state sits in static fields kept between
 * frames: titleState picks the active state, and setState records the state being left so its panel
 * keeps drawing while the camera moves. GameCanvas camera values plus the offsets deathCount and
 * scrollOffsetY shift every layer together, so changing one value slides the whole screen.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game implements Tickable {

    public static int flashMode = 0;
    /**
     * Value 1 hides the clouds, gradient, frames and stars, lets slot confirm skip the wait for
     * cameraY to reach -50, and sends a saved slot through the settings check; the load paths set
     * it back to 0.
     */
    public static int mode = 0;
    static boolean menuFlag = false;
    public static int frameCount;
    static int cursorIndex;
    public static Image backgroundImage;
    /**
     * Action codes of the menu entries, indexed by optionIndex; render replaces it with
     * defaultActionCodes on every frame after input is read.
     */
    private static int[] equippedIds;
    private static int[] defaultActionCodes;
    /**
     * Selected entry of equippedIds, kept in 0..length-1 by the wrap-around in render.
     */
    private static int optionIndex;
    static Image cloudImage;
    static Image buttonImage;
    static Image frameImage;
    static Image cursorImage;
    static boolean dialogOpen;
    private static int cursorY;
    /**
     * Active menu state: 0 option list, 1 and 2 scrolling text panels, 3 toggle box, 4 slot
     * selection, 5 closing scroll. This class changes it through setState.
     */
    static int titleState;
    /**
     * State left by the last setState; its panel is still drawn at the end of render while it
     * slides away.
     */
    private static int previousState;
    /**
     * Gate for menu keys. setState clears it, and states 0 and 3 set it again once their camera
     * slide ends, so a key pressed mid-transition does nothing there.
     */
    private static boolean inputReady;
    /**
     * Vertical offset added to the backdrop, button, timer and label; state 5 lowers it to -260 to
     * scroll the title away.
     */
    private static int scrollOffsetY;
    private static boolean panelOpen;
    static int baseX;
    private static int layoutX;
    /**
     * Vertical offset of scrolling text, wrapped between bounds taken from the returned text
     * height.
     */
    private static int listScroll;
    static boolean confirmed;
    private static int slotIndex;
    /**
     * Vertical slide offset for the button, timer and panels: state 4 lowers it past -320 and
     * state 0 raises it back to 0. Clouds move by a third of it.
     */
    private static int deathCount;
    /**
     * Asks the star loop to roll fresh speeds on its next frame.
     */
    private static boolean needsStarInit;
    /**
     * Star x positions in world pixels; starX, starY and starSpeed are parallel arrays sized by
     * starX.length.
     */
    private static int[] starX;
    private static int[] starY;
    private static int[] starSpeed;
    /**
     * True: stars drift and wrap. False: stars near the view are pushed right and pile up at 1120.
     */
    private static boolean firstRun;
    private static int remainingSeconds;
    private static int timerY;
    static int timerHours;
    static int timerMinutes;
    static int timerSeconds;
    private static int prevHours;
    private static int prevMinutes;
    /**
     * Digit effects are spawned where a timer digit differs from the matching digit of these
     * values.
     */
    private static int prevSeconds;
    /**
     * Set when the timer reads zero; makes the separator sprites blink and lets the start action
     * begin the countdown.
     */
    private static boolean pausedTimer;
    private static int timerX;
    private static boolean countdownActive;
    /**
     * Rolling digit value 0..9 shared by every rolling position, advanced once per rolling
     * position per step.
     */
    private static int frameMod;
    private static boolean countdownFinished;
    private static int frameCounter;
    /**
     * Makes the transition after the countdown run only once.
     */
    private static boolean resultPending;
    /**
     * Steps per digit: position k, counting from the seconds units as 1, rolls until frameCounter
     * reaches k * countdownPhase.
     */
    private static int countdownPhase;
    static int lastChoice;
    private static int borderColor2;
    static int gold;
    /**
     * Unlock flags for save slots 0, 1 and 2 in state 4.
     */
    private static boolean slotOneOpen;
    private static boolean slotTwoOpen;
    private static boolean slotThreeOpen;
    static int gamesPlayed;
    static int[] itemIds;
    static int lastKey;
    static int item5Pool;
    private static int saveSlotCursor;
    static int loadingCaption;
    static int animY;
    private static int clipWidth;
    private static int clipHeight;
    private static Font font;
    /**
     * Toggle shown in state 3; true while music has been started from there.
     */
    public static boolean confirmSelected;

   public static void render(Graphics g) {

       // An open dialog pins the camera to baseX and blocks menu input; any key closes it once
       // inputReady is set.
       if(dialogOpen) {
           GameCanvas.cameraX = baseX;
           GameCanvas.cameraY = 0;
           if(GameCanvas.anyKeyPressed() && inputReady) {
               dialogOpen = false;
           }
       } else if(titleState == 0) {
           if(GameCanvas.isKeyPressed(5) && inputReady) {
               // Post-decrement compares the old index: 0 becomes -1 and is then reset to the last
               // entry, so with 4 entries index 0 wraps to 3.
               if((optionIndex--) <= 0) {
                   optionIndex = equippedIds.length - 1;
               }
           } else if(GameCanvas.isKeyPressed(10) && inputReady) {
               // The old index is compared here too, so with 4 entries index 3 becomes 4 and is
               // reset to 0.
               if((optionIndex++) >= equippedIds.length - 1) {
                   optionIndex = 0;
               }
           } else if(GameCanvas.isKeyPressed(1114112) && inputReady) {
               // The code stored at the selected entry picks the action; any unlisted code does
               // nothing.
               switch(equippedIds[optionIndex]) {
                   case 89:
                       // With mode 1 and the timer at zero, confirm starts the digit countdown
                       // instead of closing the title.
                       if(mode == 1 && pausedTimer) {
                           countdownActive = true;
                       } else {
                           setState(5);
                       }

                       GameCanvas.endCutscene();
                       GameCanvas.cueFocus = null;
                       GameCanvas.cueRunning = false;
                       firstRun = false;
                       break;
                   case 90:
                       setState(4);
                       firstRun = false;
                       GameCanvas.endCutscene();
                       break;
                   case 91:
                       try {
                           // Any exception from the platform request is discarded, and the game
                           // stops either way.
                           Midlet.instance.platformRequest("http://portal.example/go/more");
                       } catch(Exception e) {
                       }

                       GameCanvas.stopGame();
                       break;
                   case 93:
                       setState(3);
                       break;
                   case 94:
                       setState(1);
                       // Each text panel opens at scroll offset 5.
                       listScroll = 5;
                       break;
                   case 95:
                       setState(2);
                       listScroll = 5;
                       break;
                   case 96:
                       GameCanvas.setScreen(30);
                       break;
                   default:
                       break;
               }

               GameCanvas.keyPressedMask = 0;
           }
       }

      g.setClip(0, 0, 320, 240);
      // Reset on every frame after input handling, so the label drawn below and the next frame's
      // input always use defaultActionCodes.
      equippedIds = defaultActionCodes;
      if(mode != 1) {
         // Three copies side by side tile the cloud strip. Anchor 20 is TOP|LEFT, and the strip
         // moves a third as far as deathCount.
         g.drawImage(cloudImage, 0, 95 - GameCanvas.cameraY - deathCount / 3 + scrollOffsetY, 20);
         g.drawImage(cloudImage, cloudImage.getWidth(), 95 - GameCanvas.cameraY - deathCount / 3 + scrollOffsetY, 20);
         g.drawImage(cloudImage, cloudImage.getWidth() << 1, 95 - GameCanvas.cameraY - deathCount / 3 + scrollOffsetY, 20);
      }

      if(mode != 1) {
          // The band's height grows as cameraY or deathCount fall, so it stretches when state 4
          // slides the view down.
          Game.fillGradient(g, 0, 50 + scrollOffsetY, 320, layoutX - 30 - GameCanvas.cameraY - deathCount / 7, 44799, 12974591);
          if(titleState == 1 || titleState == 2 || titleState == 0) {
              // The cameraY terms cancel, so every frame sits at scrollOffsetY - 80. This extra
              // copy on the right shows in states 0 to 2.
              g.drawImage(frameImage, (frameImage.getWidth() << 1) + layoutX - GameCanvas.cameraX, -50 - GameCanvas.cameraY + GameCanvas.cameraY + scrollOffsetY - 30, 20);
          }

          if(titleState == 3 || titleState == 0) {
              // Transform 2 is Sprite.TRANS_MIRROR; this mirrored copy at layoutX minus one width
              // extends the frame to the left in states 3 and 0.
              g.drawRegion(frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 2, (-frameImage.getWidth() << 1) + layoutX + frameImage.getWidth() - GameCanvas.cameraX, -50 - GameCanvas.cameraY + GameCanvas.cameraY + scrollOffsetY - 30, 20);
          }

          // The pair drawn in every state: a plain frame at layoutX and its mirror beside it,
          // meeting at layoutX + width.
          g.drawRegion(frameImage, 0, 0, frameImage.getWidth(), frameImage.getHeight(), 2, layoutX + frameImage.getWidth() - GameCanvas.cameraX, -50 - GameCanvas.cameraY + GameCanvas.cameraY + scrollOffsetY - 30, 20);
          g.drawImage(frameImage, layoutX - GameCanvas.cameraX, -50 - GameCanvas.cameraY + GameCanvas.cameraY + scrollOffsetY - 30, 20);
      }

      g.setClip(0, 0, 320, 240);
      // Anchor 3 is HCENTER|VCENTER, centring the button on the seam of that pair.
      g.drawImage(buttonImage, layoutX + frameImage.getWidth() - GameCanvas.cameraX, 100 - GameCanvas.cameraY + deathCount + scrollOffsetY, 3);
         if(panelOpen) {
            Graphics gfx = g;

            try {
               if(timerSeconds == 0 && timerMinutes == 0 && timerHours == 0) {
                  pausedTimer = true;
               }

               // the digits roll one after another until each settles on its preset value
               if(countdownActive && GameCanvas.frameCount % 2 == 0 && !countdownFinished) {
                  // frameCounter advances once every two frames. Each position rolls while
                  // frameCounter is below its multiple of countdownPhase, then pins its field.
                  if(++frameCounter < countdownPhase) {
                     if(frameMod++ >= 9) {
                        frameMod = 0;
                     }

                     // The << applies to the whole sum, so the coordinate passed is the screen x
                     // times 256; this position is the seconds units digit.
                     Battle.spawnEffect(2, frameMod, baseX + timerX + 36 - GameCanvas.cameraX << 8, timerY - GameCanvas.cameraY + deathCount + scrollOffsetY << 8, 0, false, 6, -1);
                  } else {
                     // Seconds settle to 9 when the units position stops, then to 59 when the tens
                     // stops, so digits settle from right to left.
                     timerSeconds = 9;
                  }

                  if(frameCounter < countdownPhase << 1) {
                     if(frameMod++ >= 9) {
                        frameMod = 0;
                     }

                     Battle.spawnEffect(2, frameMod, baseX + timerX + 22 - GameCanvas.cameraX << 8, timerY - GameCanvas.cameraY + deathCount + scrollOffsetY << 8, 0, false, 6, -1);
                  } else {
                     timerSeconds = 59;
                  }

                  if(frameCounter < countdownPhase * 3) {
                     if(frameMod++ >= 9) {
                        frameMod = 0;
                     }

                     Battle.spawnEffect(2, frameMod, baseX + timerX + 3 - GameCanvas.cameraX << 8, timerY - GameCanvas.cameraY + deathCount + scrollOffsetY << 8, 0, false, 6, -1);
                  } else {
                     timerMinutes = 9;
                  }

                  if(frameCounter < countdownPhase << 2) {
                     if(frameMod++ >= 9) {
                        frameMod = 0;
                     }

                     Battle.spawnEffect(2, frameMod, baseX + timerX - 11 - GameCanvas.cameraX << 8, timerY - GameCanvas.cameraY + deathCount + scrollOffsetY << 8, 0, false, 6, -1);
                  } else {
                     timerMinutes = 59;
                  }

                  if(frameCounter < countdownPhase * 5) {
                     if(frameMod++ >= 9) {
                        frameMod = 0;
                     }

                     Battle.spawnEffect(2, frameMod, baseX + timerX - 30 - GameCanvas.cameraX << 8, timerY - GameCanvas.cameraY + deathCount + scrollOffsetY << 8, 0, false, 6, -1);
                  } else {
                     // Hours settle through 7, 67 and 167 as each of their three positions stops.
                     timerHours = 7;
                  }

                  if(frameCounter < countdownPhase * 6) {
                     if(frameMod++ >= 9) {
                        frameMod = 0;
                     }

                     Battle.spawnEffect(2, frameMod, baseX + timerX - 44 - GameCanvas.cameraX << 8, timerY - GameCanvas.cameraY + deathCount + scrollOffsetY << 8, 0, false, 6, -1);
                  } else {
                     timerHours = 67;
                  }

                  if(frameCounter < countdownPhase * 7) {
                     // The hundreds position shows the current hours value, not frameMod.
                     Battle.spawnEffect(2, timerHours / 100, baseX + timerX - 58 - GameCanvas.cameraX << 8, timerY - GameCanvas.cameraY + deathCount + scrollOffsetY << 8, 0, false, 6, -1);
                  } else {
                     timerHours = 167;
                  }

                  // At eight phases the final value is written: 604799 s is 167 h (601200 s) with
                  // 3599 s left, giving 59 minutes and 59 seconds.
                  if(frameCounter == countdownPhase << 3) {
                     countdownFinished = true;
                     resultPending = true;
                     remainingSeconds = 604799;
                     timerHours = 604799 / 3600;
                     timerMinutes = remainingSeconds % 3600 / 60;
                     timerSeconds = remainingSeconds % 60;
                  }
               } else if(countdownActive && countdownFinished && resultPending) {
                  resultPending = false;
                  mode = 0;
                  resetSnow();
                  GameCanvas.resetScene();
                  animY = 0;

                  // animY steps through 0, 10, ..., 100, calling loadStep eleven times.
                  while(animY <= 100) {
                     GameCanvas.loadStep();
                     animY += 10;
                  }

                  setState(5);

                  pausedTimer = false;
               }

               // Each position spawns an effect only when its digit changed, at the same x offsets
               // used by the rolling positions.
               if(prevSeconds % 10 != timerSeconds % 10) {
                  Battle.spawnEffect(2, timerSeconds % 10, baseX + timerX + 36 - GameCanvas.cameraX << 8, timerY - GameCanvas.cameraY + deathCount + scrollOffsetY << 8, 0, false, 6, -1);
               }

               if(prevSeconds / 10 != timerSeconds / 10) {
                  Battle.spawnEffect(2, timerSeconds / 10, baseX + timerX + 22 - GameCanvas.cameraX << 8, timerY - GameCanvas.cameraY + deathCount + scrollOffsetY << 8, 0, false, 6, -1);
               }

               if(prevMinutes % 10 != timerMinutes % 10) {
                  Battle.spawnEffect(2, timerMinutes % 10, baseX + timerX + 3 - GameCanvas.cameraX << 8, timerY - GameCanvas.cameraY + deathCount + scrollOffsetY << 8, 0, false, 6, -1);
               }

               if(prevMinutes / 10 != timerMinutes / 10) {
                  Battle.spawnEffect(2, timerMinutes / 10, baseX + timerX - 11 - GameCanvas.cameraX << 8, timerY - GameCanvas.cameraY + deathCount + scrollOffsetY << 8, 0, false, 6, -1);
               }

               if(prevHours % 10 != timerHours % 10) {
                  Battle.spawnEffect(2, timerHours % 10, baseX + timerX - 30 - GameCanvas.cameraX << 8, timerY - GameCanvas.cameraY + deathCount + scrollOffsetY << 8, 0, false, 6, -1);
               }

               if(prevHours / 10 % 10 != timerHours / 10 % 10) {
                  Battle.spawnEffect(2, timerHours / 10 % 10, baseX + timerX - 44 - GameCanvas.cameraX << 8, timerY - GameCanvas.cameraY + deathCount + scrollOffsetY << 8, 0, false, 6, -1);
               }

               if(prevHours / 100 != timerHours / 100) {
                  Battle.spawnEffect(2, timerHours / 100, baseX + timerX - 58 - GameCanvas.cameraX << 8, timerY - GameCanvas.cameraY + deathCount + scrollOffsetY << 8, 0, false, 6, -1);
               }

               // Leading zeros pad the hours to three digits and the minutes and seconds to two.
               if(timerHours < 100) {
                  Game.drawNumber(0, 96, timerX - 44 - GameCanvas.cameraX, timerY - GameCanvas.cameraY + deathCount + scrollOffsetY, 72, gfx);
               }

               if(timerHours < 10) {
                  Game.drawNumber(0, 96, timerX - 30 - GameCanvas.cameraX, timerY - GameCanvas.cameraY + deathCount + scrollOffsetY, 72, gfx);
               }

               Game.drawNumber(timerHours, 96, timerX - 16 - GameCanvas.cameraX, timerY - GameCanvas.cameraY + deathCount + scrollOffsetY, 72, gfx);
               if(timerMinutes < 10) {
                  Game.drawNumber(0, 96, timerX + 3 - GameCanvas.cameraX, timerY - GameCanvas.cameraY + deathCount + scrollOffsetY, 72, gfx);
               }

               Game.drawNumber(timerMinutes, 96, timerX + 17 - GameCanvas.cameraX, timerY - GameCanvas.cameraY + deathCount + scrollOffsetY, 72, gfx);
               if(timerSeconds < 10) {
                  Game.drawNumber(0, 96, timerX + 36 - GameCanvas.cameraX, timerY - GameCanvas.cameraY + deathCount + scrollOffsetY, 72, gfx);
               }

               Game.drawNumber(timerSeconds, 96, timerX + 50 - GameCanvas.cameraX, timerY - GameCanvas.cameraY + deathCount + scrollOffsetY, 72, gfx);
               // The two sprites between the digit groups stay on while running. When paused,
               // frameCount % 24 / 12 is 1 for frames 12 to 23 of each 24, so they blink.
               if(!pausedTimer) {
                  GameCanvas.spriteDefs[2].drawFrame(0, 106, timerX - 15 - GameCanvas.cameraX, timerY - GameCanvas.cameraY + deathCount + 5 + scrollOffsetY, false, false);
                  GameCanvas.spriteDefs[2].drawFrame(0, 106, timerX + 18 - GameCanvas.cameraX, timerY - GameCanvas.cameraY + deathCount + 5 + scrollOffsetY, false, false);
               }

               if(pausedTimer && GameCanvas.frameCount % 24 / 12 == 1) {
                  GameCanvas.spriteDefs[2].drawFrame(0, 106, timerX - 15 - GameCanvas.cameraX, timerY - GameCanvas.cameraY + deathCount + 5 + scrollOffsetY, false, false);
                  GameCanvas.spriteDefs[2].drawFrame(0, 106, timerX + 18 - GameCanvas.cameraX, timerY - GameCanvas.cameraY + deathCount + 5 + scrollOffsetY, false, false);
               }
            } catch(Exception e) {
            }

            Battle.drawEffects(g);
         }

         g.setClip(0, 0, 320, 240);
         if(mode != 1) {
            // Speeds are rolled once whenever the star run restarts.
            if(needsStarInit) {
               for(int i = 0; i < starX.length; ++i) {
                   starSpeed[i] = GameCanvas.randomRange(1, 3);
               }

               needsStarInit = false;
            }

            // A drifting star that passes 1120 restarts at -160 with a new speed; its sprite frame
            // is the speed % 3.
            if(firstRun) {
               for(int i = 0; i < starX.length; ++i) {
                  starX[i] += starSpeed[i];
                  if(starX[i] > 1120) {
                     starX[i] = -160;
                      starSpeed[i] = GameCanvas.randomRange(1, 3);
                  }

                  GameCanvas.spriteDefs[1].drawFrame(0, Math.abs(starSpeed[i] % 3), starX[i] - GameCanvas.cameraX, starY[i] - GameCanvas.cameraY, false, false);
               }
            } else {
               // Stars between baseX - 150 and baseX + clipWidth move 15 px per frame and stop
               // at 1120, sweeping them out of view.
               for(int i = 0; i < starX.length; ++i) {
                  if(starX[i] > 0 + baseX - 150 && starX[i] < clipWidth + baseX) {
                     starX[i] += 15;
                  }

                  if(starX[i] > 1120) {
                     starX[i] = 1120;
                  }

                  GameCanvas.spriteDefs[1].drawFrame(0, Math.abs(starSpeed[i] % 3), starX[i] - GameCanvas.cameraX, starY[i] - GameCanvas.cameraY, false, false);
               }
            }

            if(panelOpen) {
               g.setClip(0, 0, 320, 240);
               g.drawImage(cursorImage, layoutX + frameImage.getWidth() - GameCanvas.cameraX, -10 + cursorY - 7 - GameCanvas.cameraY - deathCount - scrollOffsetY, 17);
            }
         }

         if(panelOpen) {
            g.setClip(0, 0, 320, 240);
            // The open dialog shows textsA[88]. Otherwise the selected entry's text is shown, and
            // code 91 uses its own text colour with the same outline.
            if(dialogOpen) {
                drawBorderedText(GameCanvas.textsA[88], layoutX + frameImage.getWidth() - GameCanvas.cameraX, -10 + cursorY - GameCanvas.cameraY - scrollOffsetY, 17, true, g, 16777215, 4533803, font);
            } else if(equippedIds[optionIndex] == 91) {
                drawBorderedText(GameCanvas.textsA[equippedIds[optionIndex]], layoutX + frameImage.getWidth() - GameCanvas.cameraX, -10 + cursorY - GameCanvas.cameraY - deathCount - scrollOffsetY, 17, true, g, 16711680, 0, font);
            } else {
                drawBorderedText(GameCanvas.textsA[equippedIds[optionIndex]], layoutX + frameImage.getWidth() - GameCanvas.cameraX, -10 + cursorY - GameCanvas.cameraY - deathCount - scrollOffsetY, 17, true, g, 16777215, 0, font);
            }
         }

         int i;
         switch(titleState) {
         case 0:
            // Eases the camera to layoutX + 200 in 30 px steps and snaps within 30. From layoutX +
            // 275 it goes 245, 215, then snaps and enables input.
            if(Math.abs(GameCanvas.cameraX - layoutX - 200) <= 30) {
               GameCanvas.cameraX = layoutX + 200;
               inputReady = true;
            } else if(GameCanvas.cameraX > layoutX + 200) {
               GameCanvas.cameraX -= 30;
            } else if(GameCanvas.cameraX < layoutX + 200) {
               GameCanvas.cameraX += 30;
            }

            panelOpen = true;
            // cameraY and deathCount rise by 30 per frame and clamp at 0, so -50 becomes -20 and
            // then 0.
            GameCanvas.cameraY = GameCanvas.cameraY + 30 >= 0?0:GameCanvas.cameraY + 30;
            deathCount = deathCount + 30 >= 0?0:deathCount + 30;
            break;
         case 1:
            // Scroll arrows show only once input is enabled.
            if(inputReady) {
                GameCanvas.spriteDefs[0].drawFrameOn(0, 24, 154, 10, false, false, g);
                GameCanvas.spriteDefs[0].drawFrameOn(0, 24, 154, 230, false, true, g);
            }

            Game.slideInPanel();
            i = Game.drawListMenu(g);
            // Wrap: below the bound -height + 80 the text jumps to clipHeight - 40, and above 290
            // it jumps to that bound. A height of 300 gives a bound of -220.
            if(listScroll < -i + 80) {
               listScroll = clipHeight - 40;
            } else if(listScroll > 290) {
               listScroll = -i + 80;
            }

            if(GameCanvas.isKeyPressed(131072) && inputReady) {
               setState(0);
            } else if(GameCanvas.isKeyHeld(1) && inputReady) {
               listScroll += 5;
            } else if(GameCanvas.isKeyHeld(2) && inputReady) {
               listScroll -= 5;
            }
            break;
         case 2:
             Game.slideInPanel();
            i = Game.drawSecondList(g);
            // When cameraX is exactly 630 the text scrolls up 5 px per frame on its own.
            if(GameCanvas.cameraX == 630) {
               listScroll -= 5;
            }

            if(listScroll < -i + 20) {
               listScroll = clipHeight - 40;
            } else if(listScroll > 290) {
               listScroll = -i + 80;
            }

            if(GameCanvas.isKeyPressed(131072) && inputReady) {
               setState(0);
            } else if(GameCanvas.isKeyHeld(1048591) && inputReady) {
               listScroll -= 7;
            }
            break;
         case 3:
            // Slides the camera left 30 px per frame. Only once cameraX is 50 or less does input
            // turn on and panelOpen clear.
            if(GameCanvas.cameraX > 50) {
               GameCanvas.cameraX -= 30;
            } else {
               inputReady = true;
               panelOpen = false;
               drawFooterButtons();
            }

            Game.drawToggleBox(g);
            // Key 65536 flips confirmSelected and starts or stops music to match; neither key here
            // checks inputReady.
            if(GameCanvas.isKeyPressed(65536)) {
               if(confirmSelected) {
                  confirmSelected = false;
                  stopMusic();
               } else {
                  confirmSelected = true;
                  playMusic(-1);
               }
            } else if(GameCanvas.isKeyPressed(131072)) {
               setState(0);
            }
            break;
         case 4:
            if(mode != 1) {
               // cameraY falls by 30 per frame to a floor of -50. Slot confirm waits for that
               // value unless mode is 1.
               GameCanvas.cameraY = GameCanvas.cameraY - 30 <= -50?-50:GameCanvas.cameraY - 30;
            }

            // From 0, deathCount takes eleven steps to reach -330, the first value not above -320;
            // then panelOpen is cleared.
            if(deathCount > -320) {
               deathCount -= 30;
            } else {
               panelOpen = false;
            }

            Game.drawTeamPanels(g);
            drawFooterButtons();
            if(GameCanvas.isKeyPressed(2)) {
               // The slot wraps through 0..2 in both directions, using the same old-value check as
               // the option list.
               if(slotIndex++ >= 2) {
                  slotIndex = 0;
               }
            } else if(GameCanvas.isKeyPressed(1)) {
               if(slotIndex-- <= 0) {
                  slotIndex = 2;
               }
            }

            if(GameCanvas.isKeyPressed(131072)) {
               setState(0);
               // Going back restarts star drift with new speeds.
               firstRun = true;
               needsStarInit = true;
            } else if(GameCanvas.isKeyPressed(1114112) && (GameCanvas.cameraY == -50 || mode == 1) && confirmed) {
               boolean slotUnlocked;
               // Each slot has its own unlock flag; confirm on a locked slot does nothing.
               switch(slotIndex) {
               case 0:
                  slotUnlocked = slotOneOpen;
                  break;
               case 1:
                  slotUnlocked = slotTwoOpen;
                  break;
               case 2:
                  slotUnlocked = slotThreeOpen;
                  break;
               default:
                  slotUnlocked = false;
               }

               if(slotUnlocked) {
                  // Save slots are numbered from 1, so slot index 0 checks save 1.
                  if(GameCanvas.hasTmsSave(slotIndex + 1)) {
                     if(mode == 1) {
                        // In mode 1, the settings in save 3 decide: lastChoice 100 resumes the
                        // slot's game, while any other value or no such save starts over on screen
                        // 9. i is reused as that flag.
                        if(GameCanvas.hasSevenSave(3)) {
                           GameCanvas.loadSettings(3);
                           loadCounter();
                           if(lastChoice == 100) {
                              i = 0;
                           } else {
                              i = 1;
                           }
                        } else {
                           i = 1;
                        }

                        if(i != 0) {
                           flashMode = 96;
                           mode = 0;
                           GameCanvas.resetScene();
                           animY = 0;

                           while(animY <= 100) {
                              GameCanvas.loadStep();
                              animY += 10;
                           }

                           GameCanvas.setScreen(9);

                           GameCanvas.cameraX = 0;
                        } else {
                           GameCanvas.loadFromSlot(slotIndex + 1);
                           GameCanvas.restoreGame();
                           mode = 0;
                           loadingCaption = 116 + GameCanvas.randomRange(0, 9);
                           animY = 0;
                           GameCanvas.setScreen(37);
                           saveSlotCursor = 1;
                           GameCanvas.cueFocus = null;
                           GameCanvas.cueRunning = false;
                           firstRun = false;
                        }
                     } else {
                         GameCanvas.loadFromSlot(slotIndex + 1);
                         GameCanvas.restoreGame();
                        loadingCaption = 116 + GameCanvas.randomRange(0, 9);
                        animY = 0;
                        GameCanvas.setScreen(37);
                        saveSlotCursor = 1;
                         GameCanvas.cueFocus = null;
                         GameCanvas.cueRunning = false;
                        firstRun = false;
                     }

                     // Title images and sprite sheets are released here only after a saved slot is
                     // entered; the empty-slot path leaves them to state 5.
                     GameCanvas.releaseTitleImages();
                     SpriteSheet.release(3, true);
                     GameCanvas.spriteSheets[1] = null;
                  } else {
                     // No save in this slot: runs the same start sequence as after the countdown,
                     // ending in state 5.
                     resultPending = false;
                     mode = 0;
                     resetSnow();
                     GameCanvas.resetScene();
                     animY = 0;

                     while(animY <= 100) {
                        GameCanvas.loadStep();
                        animY += 10;
                     }

                     setState(5);
                  }
               }
            }
            break;
         case 5:
            // Scrolls the title up 10 px per frame. From 0 it reaches -260 after 26 frames, then
            // on the next frame switches to screen 9 and releases title assets.
            if(scrollOffsetY > -260) {
               scrollOffsetY -= 10;
            } else {
               GameCanvas.setScreen(9);
               GameCanvas.releaseTitleImages();
               SpriteSheet.release(3, true);
               GameCanvas.spriteSheets[1] = null;
            }
            break;
         default:
            break;
         }

         // the panel of the previous state is drawn while it slides away
         switch(previousState) {
         case 1:
            Game.drawListMenu(g);
            return;
         case 2:
            Game.drawSecondList(g);
            break;
         case 3:
            break;
         case 4:
            Game.drawTeamPanels(g);
         default:
            return;
         }

         Game.drawToggleBox(g);
   }

   /**
    * Records the state being left so its panel keeps drawing, and clears inputReady so the new
    * state ignores keys until its own slide enables them.
    */
   private static void setState(int state) {
      previousState = titleState;
      titleState = state;
      inputReady = false;
   }


    /**
     * Full-screen page of textsA[104]: it draws the text at listScroll and wraps the scroll. Key
     * 131072 returns to GameCanvas.prevScreenState and resets the scroll to 5 for the next
     * opening.
     */
    static void drawOptionsScreen(Graphics g) {
        Game.beginPanelClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        int listHeight = Game.drawWrappedText(GameCanvas.textsA[104], g, 160, listScroll, 295, 16777215, 4533803, 17, 0, 30, 320, 180);
         GameCanvas.spriteDefs[0].drawFrameOn(0, 24, 154, 10, false, false, g);
         GameCanvas.spriteDefs[0].drawFrameOn(0, 24, 154, 230, false, true, g);
         GameCanvas.spriteDefs[0].drawFrame(0, 26, 296, 217, false, false);
        // Wrap example: with a text height of 400, scrolling below -320 jumps to 280, and going
        // above 290 jumps back to -320.
        if(listScroll < -listHeight + 80) {
           listScroll = 280;
        } else if(listScroll > 290) {
           listScroll = -listHeight + 80;
        }

        if(GameCanvas.isKeyPressed(131072)) {
           listScroll = 5;
            GameCanvas.setScreen(GameCanvas.prevScreenState);
        } else if(GameCanvas.isKeyHeld(1)) {
           listScroll += 5;
        } else if(GameCanvas.isKeyHeld(2)) {
           listScroll -= 5;
        }

     }

     /**
      * Same page for textsA[103], but the text also drifts up 3 px on every frame and held keys
      * move it 7 px.
      */
     static void drawAboutScreen(Graphics g) {
        Game.beginPanelClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        int listHeight = Game.drawWrappedText(GameCanvas.textsA[103], g, 160, listScroll, 295, 16777215, 4533803, 17, 0, 30, 320, 180);
         GameCanvas.spriteDefs[0].drawFrame(0, 26, 296, 217, false, false);
        if(listScroll < -listHeight + 80) {
           listScroll = 280;
        } else if(listScroll > 290) {
           listScroll = -listHeight + 80;
        }

        listScroll -= 3;
        if(GameCanvas.isKeyPressed(131072)) {
           listScroll = 5;
            GameCanvas.setScreen(GameCanvas.prevScreenState);
        } else if(GameCanvas.isKeyHeld(1)) {
           listScroll += 7;
        } else if(GameCanvas.isKeyHeld(2)) {
           listScroll -= 7;
        }

     }

     /**
      * Returns the drawn text height for the scroll wrap in render; its x follows cameraX, so the
      * text slides with the camera.
      */
     private static int drawSecondList(Graphics g) {
        return Game.drawWrappedText(GameCanvas.textsA[103], g, 470 + frameImage.getWidth() - GameCanvas.cameraX - 40, listScroll, 420, 16777215, 4533803, 17, 0, 5, 320, 220);
     }

     /**
      * Clips, draws the panel box and textsA[104], and returns the text height for the scroll wrap
      * in render.
      */
     private static int drawListMenu(Graphics g) {

        Game.beginPanelClip(g);
        Game.drawRoundedRect(layoutX + 160 + frameImage.getWidth() - GameCanvas.cameraX, 30, clipWidth - 40, 180, borderColor2, g);
        return Game.drawWrappedText(GameCanvas.textsA[104], g, 60 + layoutX + 240 + frameImage.getWidth() - GameCanvas.cameraX, listScroll, 282, 16777215, -1, 17, 0, 30, 320, 180);
     }

     /**
      * A 150x50 fill with a 144x44 fill inset 3 px forms a bordered box. Its value text switches
      * between textsA[189] and textsA[190] with confirmSelected.
      */
     private static void drawToggleBox(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setColor(8947967);
        g.fillRect(layoutX - 10 - GameCanvas.cameraX, 150, 150, 50);
        g.setColor(4473975);
        g.fillRect(layoutX - 7 - GameCanvas.cameraX, 153, 144, 44);
        drawWrappedText(GameCanvas.textsA[188] + "：", g, layoutX + 45 - GameCanvas.cameraX, 165, 295, 16777215, 4533803, 17, 0, 5, 320, 220);
        if(confirmSelected) {
            drawWrappedText(GameCanvas.textsA[189], g, layoutX + 110 - GameCanvas.cameraX, 165, 295, 16777215, 4533803, 17, 0, 5, 320, 220);
        } else {
            drawWrappedText(GameCanvas.textsA[190], g, layoutX + 110 - GameCanvas.cameraX, 165, 295, 16777215, 4533803, 17, 0, 5, 320, 220);
        }
     }

}
