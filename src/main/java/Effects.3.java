/*
 * Draws and drives a set of full-screen menu and info screens on a 240x320 canvas, and keeps a
 * countdown clock that survives restarts. Each draw method is called with the frame's Graphics,
 * paints its whole screen, then polls GameCanvas key state and may switch state through
 * GameCanvas.setGameState. The clock lives in the static hours, minutes and seconds fields.
 * loadState rebuilds it from a stored timestamp, updateCountdown ticks it down, and
 * drawCountdownMenu shows it and runs a digit-roll animation after it has run out. saveState and
 * loadState share one byte layout through GameCanvas.saveBytes, which GameCanvas reads from or
 * writes to record 2.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds only static state and static methods, so every screen reads and writes the same shared
 * values.
 */
public final class Effects implements Tables {
    public static int score = 0;
    /**
     * combo is reset to zero in drawCountdownMenu when the roll animation hands off to state 10.
     */
    public static int combo = 0;
    public static int bonus = 0;
    public static boolean paused;
    public static boolean dialogOpen;
    public static int cursorPos2;
    static int offsetX;
    static int offsetY;
    static int stepCount;
    /**
     * Persisted as the first int after the timestamp by saveState and read back in the same place
     * by loadState.
     */
    static int progress;
    static int tickCount;
    /**
     * Item ids of the countdown menu. drawCountdownMenu points this at defaultMenuItems at the
     * start of every call, and cursorStep indexes into it.
     */
    private static int[] menuItems2;
    private static int[] defaultMenuItems;
    /**
     * Vertical centre of the logo image; the label box and the item label sit 78 to 85 pixels
     * below it.
     */
    private static int logoY;
    private static int cursorStep;
    static Image backgroundImage;
    /**
     * While true, the menu shows the single textA[88] prompt and ignores navigation; any key press
     * clears it.
     */
    private static boolean menuEnabled;
    /**
     * Vertical text position in the scrolling screens, kept between -extent+80 and 290 by
     * wrapping; leaving a scrolling screen resets it to 5.
     */
    private static int menuCount;
    /**
     * Total seconds left on the clock. hours, minutes and seconds are derived from it in loadState
     * and when the roll animation ends, but updateCountdown ticks those three fields without
     * touching it.
     */
    private static int remainingSeconds;
    private static int levelTime;
    private static int hours;
    /**
     * Used as the y origin of the clock digits, which are drawn at levelTime + 26.
     */
    private static int minutes;
    private static int seconds;
    /**
     * Set once the clock shows 0:00:00 or loadState finds the stored time used up. It stops
     * updateCountdown, makes the clock separators blink, and turns menu item 89 into the trigger
     * for the roll animation; it is cleared when that animation hands off.
     */
    private static boolean soundOn;
    /**
     * Used as the x origin of the clock digits in drawCountdownMenu.
     */
    private static int delayFrames;
    /**
     * Roll-animation state: animating starts it, animTick counts steps against animLength,
     * animFrame is the digit shown on rolling positions, and effectOn with rewardReady mark the
     * end so the next frame can leave the screen.
     */
    private static boolean animating;
    private static int animFrame;
    private static boolean effectOn;
    private static int animTick;
    private static boolean rewardReady;
    private static int animLength;
    /**
     * Set by updateCountdown when a minute step leaves minutes above 30. The hour is only taken
     * when minutes next reach 0 with this flag set.
     */
    private static boolean hourRollover;
    /**
     * Millisecond wall-clock stamp, saved as the first long of the record; loadState measures
     * elapsed whole seconds from it. Zero means not yet stamped, and saveState then stamps the
     * current time.
     */
    static long lastFrameTime;
    /**
     * With canRetry, steers the one-shot loadState. canRetry gates the whole method and is cleared
     * after one run; canContinue chooses between creating record 2 and reading it.
     */
    private static boolean canContinue;
    private static boolean canRetry;
    /**
     * The only value saveCounter writes, as a lone int.
     */
    static int flashTimer;
    /**
     * Lazily loaded image shared by the exit prompt and the more-games screen. It stays cached
     * until drawExitPrompt clears it on leaving.
     */
    private static Image bannerImage;
    private static boolean barShown;
    static int clipMode;
    private static int amountScale;
    private static boolean stageDone;
    static int pendingReward;
    /**
     * Used for centring the menu label, dialog boxes and soft-key labels, while most fills use the
     * fixed 240x320 area directly.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static Font font;
    public static boolean focusMode;
    private static int musicIndexSaved;

    /**
     * Fills a bar of fixed height 9 from x, y over a share of width proportional to value/max,
     * then draws a line in fillEnd along its bottom row. With value 30, max 120 and width 100,
     * percent is 25 and 25 pixels are filled; because percent is an integer, shares below 1% draw
     * nothing. A max of zero throws ArithmeticException. The border branch stays off while
     * showBorder is 0.
     */
    private static void drawProgressBar(Graphics graphics, int spare1, int spare2, int x,
            int y, int width, int spare3, int max, int value, boolean unusedFlag) {
        int showFill = 0;
        int showBorder = 0;
        int barH = 9;
        int percent = value * 100 / max;
        int barY = y;
        int barX = x;
        int barW = width;
        int fillColor = 16771092;
        int fillEnd = 0;
        Graphics paintTarget = graphics;
        // Resets the clip to the full screen so an earlier clip cannot cut the bar.
        paintTarget.setClip(0, 0, 240, 320);
        if (showBorder != 0) {
            paintTarget.setColor(47, 47, 47);
            paintTarget.fillRect(barX, barY, barW, barH);
            paintTarget.setColor(69, 53, 2);
            paintTarget.drawLine(barX, barY + barH - 1, barX + barW - 1, barY + barH - 1);
        }
        if (percent != 0) {
            int fillLen = barW * percent / 100;
            paintTarget.setColor(fillColor);
            paintTarget.fillRect(barX, barY, fillLen, barH);
            paintTarget.setColor(fillEnd);
            paintTarget.drawLine(barX, barY + barH - 1, barX + fillLen - 1, barY + barH - 1);
        }
    }

    /**
     * Fills a rounded rectangle with 10-pixel corner arcs and leaves the given colour set on
     * graphics.
     */
    private static void drawRoundedBox(int x, int y, int w, int h, int color, Graphics graphics) {
        graphics.setColor(color);
        graphics.fillRoundRect(x, y, w, h, 10, 10);
    }


    /**
     * Paints the main menu with its countdown clock and handles the menu keys in the same frame.
     * The order matters. The gradient, logo, label box and item label are drawn first. Input then
     * moves the cursor or dispatches the chosen item id. The clock block comes last: it advances
     * the roll animation and draws hours, minutes and seconds over everything. Any exception in
     * the clock block is swallowed and does not propagate out of the paint.
     */
    static void drawCountdownMenu(Graphics graphics) {
        Graphics paintTarget = graphics;
        menuItems2 = defaultMenuItems;
        resetClip(graphics);
        int gradientEnd = 12974591;
        int gradientStart = 44799;
        int gradientHeight = 320;
        int gradientWidth = 240;
        int gradientX = 0;
        int gradientY = 0;
        // Vertical gradient from gradientStart at the top row to gradientEnd at the bottom.
        for (int row = 0; row < 320; row++) {
            // ratio is row/320 in 16.16 fixed point, so red climbs from 0 to 196 and green from
            // 174 to 248 while blue stays 255. At row 160, ratio is 32768, which gives red 98 and
            // green 211.
            int ratio = (row << 16) / 320;
            // + binds tighter than <<, so each channel is summed before it is shifted into place.
            paintTarget.setColor(0 + (ratio * 197 >> 16) << 16 | 174 + (ratio * 75 >> 16) << 8 | 255 + (0 >> 16));
            // drawRect with height 1 outlines rows row and row+1; each pass overdraws the one
            // before it.
            paintTarget.drawRect(0, row + 0, 240, 1);
        }
        // Anchor 3 is HCENTER | VCENTER, so the logo is centred on x 120 and logoY.
        paintTarget.drawImage(backgroundImage, 120, logoY, 3);
        drawRoundedBox(screenWidth / 2 - 80, logoY + 80, 160, 20, 3474446, graphics);
        resetClip(graphics);
        // The prompt and the selected item share the label box, and only one of them is drawn.
        if (menuEnabled) {
            drawFontString(GameCanvas.textA[88], screenWidth / 2, logoY + 78, 17, graphics, 16777215, 4533803, font);
        } else {
            // Each item id gets its own x offset inside the box, and item 91 also passes 1 as
            // drawCharRow's fifth argument. Ids not listed here draw no label.
            switch (menuItems2[cursorStep]) {
                case 89:
                    drawCharRow(GameCanvas.textA[menuItems2[cursorStep]], screenWidth / 2 - 33, logoY + 85, 0, 0, 0, graphics);
                    break;
                case 90:
                case 93:
                case 94:
                case 96:
                    drawCharRow(GameCanvas.textA[menuItems2[cursorStep]], screenWidth / 2 - 28, logoY + 85, 0, 0, 0, graphics);
                    break;
                case 91:
                    drawCharRow(GameCanvas.textA[menuItems2[cursorStep]], screenWidth / 2 - 35, logoY + 85, 0, 1, 0, graphics);
                    break;
                case 95:
                    drawCharRow(GameCanvas.textA[menuItems2[cursorStep]], screenWidth / 2 - 15, logoY + 85, 0, 0, 0, graphics);
            }
        }
        if (menuEnabled) {
            if (GameCanvas.isAnyKeyPressed()) {
                menuEnabled = false;
            }
        } else if (GameCanvas.isKeyPressed(5)) {
            // The test compares the old value. In the else branch cursorStep already holds the
            // decremented value and the two stores leave it there, so index 3 becomes 2 while
            // index 0 wraps to the last item.
            if (cursorStep-- <= 0) {
                int j = menuItems2.length - 1;
                cursorStep = j;
                cursorStep = j;
            } else {
                int i = cursorStep;
                cursorStep = i - 1;
                cursorStep = i;
            }
        } else if (GameCanvas.isKeyPressed(10)) {
            // Index length-1 wraps to 0; otherwise the post-increment stands, so 2 becomes 3.
            if (cursorStep++ >= menuItems2.length - 1) {
                int j = 0;
                cursorStep = j;
                cursorStep = j;
            } else {
                int i = cursorStep;
                cursorStep = i + 1;
                cursorStep = i;
            }
        } else if (GameCanvas.isKeyPressed(1114112)) {
            switch (menuItems2[cursorStep]) {
                case 89:
                    // Once the clock has run out, item 89 starts the roll animation instead of
                    // leaving. Otherwise it picks pendingReward from 117 plus randomRange(0, 9)
                    // and goes to state 10, dropping the font sprite and the background image.
                    if (soundOn) {
                        animating = true;
                    } else {
                        pendingReward = 117 + GameCanvas.randomRange(0, 9);
                        GameCanvas.setGameState(10);
                        GameCanvas.unloadFontSprite();
                        backgroundImage = null;
                    }
                    break;
                case 90:
                    GameCanvas.setGameState(23);
                    break;
                case 91:
                    // A failing platform request is ignored, and the app exits either way.
                    try {
                        GameCanvas.midlet.platformRequest("http://wap.portal.example/?from=game");
                    } catch (Exception ex) {
                    }
                    GameCanvas.requestExit();
                    break;
                case 93:
                    GameCanvas.setGameState(21);
                    break;
                case 94:
                    GameCanvas.setGameState(12);
                    break;
                case 95:
                    GameCanvas.setGameState(13);
                    break;
                case 96:
                    GameCanvas.setGameState(30);
            }
        }
        Graphics paintTarget3;
        resetClip(graphics);
        paintTarget3 = graphics;
        try {
            // The clock reading 0:00:00 is what sets soundOn; this check runs every frame, before
            // the animation.
            if (seconds == 0 && minutes == 0 && hours == 0) {
                soundOn = true;
            }
            // The animation advances on even stateTicks only and stops once effectOn is set. Each
            // step raises animTick and rolls animFrame. Position k keeps rolling while animTick is
            // below k times animLength; once past that, the matching field is pinned (seconds 9
            // then 59, minutes 9 then 59, hours 7, 67, then 167), so the digits settle one by one
            // toward 167:59:59.
            if (animating && GameCanvas.stateTicks % 2 == 0 && !effectOn) {
                if (++animTick < animLength) {
                    int digit;
                    // animFrame++ tests the old value. At 9 or more the shown digit wraps to 0;
                    // otherwise the digit is old+1, and animFrame is left equal to the digit
                    // drawn, so 4 shows 5.
                    if (animFrame++ >= 9) {
                        digit = 0;
                    } else {
                        digit = animFrame;
                        animFrame = digit + 1;
                    }
                    animFrame = digit;
                    drawNumber(digit, 12, delayFrames + 30, levelTime + 26, 72, paintTarget3);
                } else {
                    seconds = 9;
                }
                if (animTick < animLength * 2) {
                    int digit;
                    if (animFrame++ >= 9) {
                        digit = 0;
                    } else {
                        digit = animFrame;
                        animFrame = digit + 1;
                    }
                    animFrame = digit;
                    drawNumber(digit, 12, delayFrames + 38, levelTime + 26, 72, paintTarget3);
                } else {
                    seconds = 59;
                }
                if (animTick < animLength * 3) {
                    int digit;
                    if (animFrame++ >= 9) {
                        digit = 0;
                    } else {
                        digit = animFrame;
                        animFrame = digit + 1;
                    }
                    animFrame = digit;
                    drawNumber(digit, 12, delayFrames + 1, levelTime + 26, 72, paintTarget3);
                } else {
                    minutes = 9;
                }
                if (animTick < animLength * 4) {
                    int digit;
                    if (animFrame++ >= 9) {
                        digit = 0;
                    } else {
                        digit = animFrame;
                        animFrame = digit + 1;
                    }
                    animFrame = digit;
                    drawNumber(digit, 12, delayFrames + 9, levelTime + 26, 72, paintTarget3);
                } else {
                    minutes = 59;
                }
                if (animTick < animLength * 5) {
                    int digit;
                    if (animFrame++ >= 9) {
                        digit = 0;
                    } else {
                        digit = animFrame;
                        animFrame = digit + 1;
                    }
                    animFrame = digit;
                    drawNumber(digit, 12, delayFrames - 32, levelTime + 26, 72, paintTarget3);
                } else {
                    hours = 7;
                }
                if (animTick < animLength * 6) {
                    int digit;
                    if (animFrame++ >= 9) {
                        digit = 0;
                    } else {
                        digit = animFrame;
                        animFrame = digit + 1;
                    }
                    animFrame = digit;
                    drawNumber(digit, 12, delayFrames - 24, levelTime + 26, 72, paintTarget3);
                } else {
                    hours = 67;
                }
                if (animTick < animLength * 7) {
                    int digit;
                    if (animFrame++ >= 9) {
                        digit = 0;
                    } else {
                        digit = animFrame;
                        animFrame = digit + 1;
                    }
                    animFrame = digit;
                    drawNumber(digit, 12, delayFrames - 16, levelTime + 26, 72, paintTarget3);
                } else {
                    hours = 167;
                }
                // Exactly at 8 times animLength the clock is reset to 604799 seconds, which splits
                // to 167:59:59, and both end flags are set. effectOn then blocks the branch above,
                // so animTick stops here.
                if (animTick == animLength * 8) {
                    effectOn = true;
                    rewardReady = true;
                    remainingSeconds = 604799;
                    hours = 604799 / 3600;
                    minutes = remainingSeconds % 3600 / 60;
                    seconds = remainingSeconds % 60;
                }
            } else if (animating && effectOn && rewardReady) {
                rewardReady = false;
                combo = 0;
                GameCanvas.setGameState(10);
                backgroundImage = null;
                soundOn = false;
            }
            // Hours show as three digits with leading zeros at x -32, -24 and -16, and minutes and
            // seconds as two digits each. drawNumber only gets the zeros a value lacks, so hours 7
            // draws 0, 0, then 7.
            if (hours < 100) {
                drawNumber(0, 12, delayFrames - 32, levelTime + 26, 72, paintTarget3);
            }
            if (hours < 10) {
                drawNumber(0, 12, delayFrames - 24, levelTime + 26, 72, paintTarget3);
            }
            drawNumber(hours, 12, delayFrames - 16, levelTime + 26, 72, paintTarget3);
            if (minutes < 10) {
                drawNumber(0, 12, delayFrames + 1, levelTime + 26, 72, paintTarget3);
            }
            drawNumber(minutes, 12, delayFrames + 9, levelTime + 26, 72, paintTarget3);
            if (seconds < 10) {
                drawNumber(0, 12, delayFrames + 30, levelTime + 26, 72, paintTarget3);
            }
            drawNumber(seconds, 12, delayFrames + 38, levelTime + 26, 72, paintTarget3);
            // The two separators are steady while the clock runs; once it has run out, they show
            // for 12 of every 24 ticks.
            if (!soundOn) {
                GameCanvas.actors[3].drawFrame(0, 23, delayFrames - 15, levelTime + 28, false, false, paintTarget3);
                GameCanvas.actors[3].drawFrame(0, 23, delayFrames + 13, levelTime + 28, false, false, paintTarget3);
            }
            if (soundOn && GameCanvas.stateTicks % 24 / 12 == 1) {
                GameCanvas.actors[3].drawFrame(0, 23, delayFrames - 15, levelTime + 28, false, false, paintTarget3);
                GameCanvas.actors[3].drawFrame(0, 23, delayFrames + 13, levelTime + 28, false, false, paintTarget3);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows textA[104] on black at vertical offset menuCount, and held keys 1 and 2 scroll it 5
     * pixels per frame. drawWrappedText's return value is used as the text's extent for wrapping.
     */
    static void drawScrollingText(Graphics graphics) {
        resetClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        int textWidth = drawWrappedText(GameCanvas.textA[104], graphics, 120, menuCount, 215, 16777215, 17, 0, 30, 240, 260);
        GameCanvas.actors[0].drawFrame(0, 3, 114, 10, false, false, graphics);
        GameCanvas.actors[0].drawFrame(0, 3, 114, 310, false, true, graphics);
        GameCanvas.actors[0].drawFrameDirect(0, 5, 216, 297, false, false);
        // Wraps the scroll: below -extent+80 the text jumps to 280, and above 290 it jumps back to
        // -extent+80. With an extent of 500 the range is -420 to 290.
        if (menuCount < -textWidth + 80) {
            menuCount = 280;
        } else if (menuCount > 290) {
            menuCount = -textWidth + 80;
        }
        // Key 131072 returns to prevStateForInfo and resets menuCount to 5, so the next scrolling
        // screen starts at y 5.
        if (GameCanvas.isKeyPressed(131072)) {
            menuCount = 5;
            GameCanvas.setGameState(GameCanvas.prevStateForInfo);
        } else if (GameCanvas.isKeyHeld(1)) {
            menuCount += 5;
        } else if (GameCanvas.isKeyHeld(2)) {
            menuCount -= 5;
        }
    }

    /**
     * Same layout as drawScrollingText but for textA[103], and the text also drifts up 3 pixels
     * every frame. Held key 1 nets +4 per frame and held key 2 nets -10.
     */
    static void drawScrollingInfo(Graphics graphics) {
        resetClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        int textWidth = drawWrappedText(GameCanvas.textA[103], graphics, 120, menuCount, 215, 16777215, 17, 0, 30, 240, 260);
        GameCanvas.actors[0].drawFrameDirect(0, 5, 216, 297, false, false);
        // Bounds are checked before this frame's move, so the position can overshoot by one step
        // and then wraps on the next frame.
        if (menuCount < -textWidth + 80) {
            menuCount = 280;
        } else if (menuCount > 290) {
            menuCount = -textWidth + 80;
        }
        menuCount -= 3;
        if (GameCanvas.isKeyPressed(131072)) {
            menuCount = 5;
            GameCanvas.setGameState(GameCanvas.prevStateForInfo);
        } else if (GameCanvas.isKeyHeld(1)) {
            menuCount += 7;
        } else if (GameCanvas.isKeyHeld(2)) {
            menuCount -= 7;
        }
    }

    /**
     * Shows one setting: the label textA[187] with a full-width colon, then textA[188] or
     * textA[189] depending on focusMode. Key 65536 toggles focusMode and starts or stops music to
     * match; key 131072 returns to prevStateForInfo.
     */
    static void drawConfirmDialog2(Graphics graphics) {
        resetClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawHints();
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(8947967);
        // A 150x50 box with a 144x44 box inset by 3 pixels leaves a 3-pixel border in the first
        // colour.
        graphics.fillRect(screenWidth / 2 - 75, screenHeight / 2 - 10, 150, 50);
        graphics.setColor(4473975);
        graphics.fillRect(screenWidth / 2 - 72, screenHeight / 2 - 7, 144, 44);
        drawWrappedText(new StringBuffer().append(GameCanvas.textA[187]).append("\uff1a").toString(),
                graphics, screenWidth / 2 - 20, screenHeight / 2 + 5, 215, 16777215, 17, 0, 5, 240, 300);
        if (focusMode) {
            drawWrappedText(GameCanvas.textA[188], graphics, screenWidth / 2 + 40, screenHeight / 2 + 5, 215, 16777215, 17, 0, 0, 240, 320);
        } else {
            drawWrappedText(GameCanvas.textA[189], graphics, screenWidth / 2 + 40, screenHeight / 2 + 5, 215, 16777215, 17, 0, 0, 240, 320);
        }
        if (GameCanvas.isKeyPressed(131072)) {
            GameCanvas.setGameState(GameCanvas.prevStateForInfo);
        } else if (GameCanvas.isKeyPressed(65536)) {
            if (focusMode) {
                focusMode = false;
                stopMusic();
            } else {
                focusMode = true;
                playMusic(-1);
            }
        }
    }

    /**
     * Ticks the clock down one second on every 12th stateTicks, and not at all while soundOn is
     * set. Seconds wrap from 0 to 59 without borrowing. A minute is taken when seconds step from 1
     * to 0, and minutes wrap from 0 to 59. An hour is taken only when minutes are 0 and
     * hourRollover is armed; hours stop at 0.
     */
    static void updateCountdown() {
        if (GameCanvas.stateTicks % 12 == 0 && !soundOn) {
            int i;
            // The test uses the old value. The else branch leaves seconds one lower, so 5 becomes
            // 4, while 0 becomes 59.
            if (seconds-- <= 0) {
                i = 59;
                seconds = i;
                seconds = i;
            } else {
                i = seconds;
                seconds = i - 1;
                seconds = i;
            }
            if (seconds == 0) {
                if (minutes-- <= 0) {
                    i = 59;
                    minutes = i;
                    minutes = i;
                } else {
                    i = minutes;
                    minutes = i - 1;
                    minutes = i;
                }
                // Any minute step that ends above 30, including a wrap from 0 to 59, arms the next
                // hour step.
                if (minutes > 30) {
                    hourRollover = true;
                }
            }
            // From 2:00:01, one step gives 2:59:00 with the flag armed; the hour only drops to 1
            // when minutes later reach 0.
            if (minutes == 0 && hourRollover) {
                if (hours-- <= 0) {
                    i = 0;
                    hours = i;
                    hours = i;
                } else {
                    i = hours;
                    hours = i - 1;
                    hours = i;
                }
                hourRollover = false;
            }
        }
    }

    /**
     * Restores the clock and the saved fields once, guarded by canRetry, which it clears at the
     * end. If canContinue is set and record 2 does not exist yet, it stamps and writes a fresh
     * record and keeps the current clock. If the record exists, or canContinue was false, it reads
     * record 2 back and charges the seconds elapsed since lastFrameTime against remainingSeconds.
     */
    static void loadState() {
        if (canRetry) {
            if (canContinue) {
                if (!GameCanvas.hasSevenRecord(2)) {
                    refreshClock();
                    saveState();
                    GameCanvas.writeSevenRecord(2);
                } else {
                    canContinue = false;
                }
            }
            if (!canContinue) {
                refreshClock();
                GameCanvas.loadSevenRecord(2);
                try {
                    // Fields are read in exactly the order saveState writes them: long, int,
                    // boolean, int, int, boolean, int. Changing either side alone misaligns every
                    // later field. A short or missing record throws; the exception is ignored, and
                    // the fields read so far stay in place.
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(GameCanvas.saveBytes);
                    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                    lastFrameTime = dataInputStream.readLong();
                    progress = dataInputStream.readInt();
                    barShown = dataInputStream.readBoolean();
                    clipMode = dataInputStream.readInt();
                    amountScale = dataInputStream.readInt();
                    stageDone = dataInputStream.readBoolean();
                    musicIndexSaved = dataInputStream.readInt();
                    dataInputStream.close();
                    byteArrayInputStream.close();
                } catch (Exception ex) {
                }
                // Elapsed time is counted in whole seconds. With remainingSeconds at 604799 and
                // 3600 seconds elapsed, it becomes 601199, shown as 166:59:59. At 604799 seconds
                // elapsed or more, the clock is zeroed and soundOn is set.
                if (System.currentTimeMillis() / 1000L - lastFrameTime / 1000L < 604799L) {
                    remainingSeconds -= (int)(System.currentTimeMillis() / 1000L - lastFrameTime / 1000L);
                    hours = remainingSeconds / 3600;
                    minutes = remainingSeconds % 3600 / 60;
                    seconds = remainingSeconds % 60;
                } else {
                    seconds = 0;
                    minutes = 0;
                    hours = 0;
                    soundOn = true;
                }
            }
            canRetry = false;
        }
    }

    /**
     * Serialises the persisted fields into GameCanvas.saveBytes in the layout loadState reads; it
     * does not write the record itself. The first save stamps lastFrameTime with the current time
     * and later saves keep that stamp, so elapsed time is measured from the first save. If an
     * exception occurs, saveBytes keeps its previous content.
     */
    static void saveState() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            if (lastFrameTime == 0L) {
                dataOutputStream.writeLong(System.currentTimeMillis());
                lastFrameTime = System.currentTimeMillis();
            } else {
                dataOutputStream.writeLong(lastFrameTime);
            }
            dataOutputStream.writeInt(progress);
            dataOutputStream.writeBoolean(barShown);
            dataOutputStream.writeInt(clipMode);
            dataOutputStream.writeInt(amountScale);
            dataOutputStream.writeBoolean(stageDone);
            dataOutputStream.writeInt(musicIndexSaved);
            GameCanvas.saveBytes = byteArrayOutputStream.toByteArray();
        } catch (Exception ex) {
        }
    }

    /**
     * Replaces GameCanvas.saveBytes with flashTimer alone as a 4-byte int, a layout that does not
     * match what loadState parses from record 2.
     */
    static void saveCounter() {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeInt(flashTimer);
            GameCanvas.saveBytes = byteArrayOutputStream.toByteArray();
        } catch (Exception ex) {
        }
    }

    /**
     * Asks for confirmation before issuing the platform request. Key 65536 issues it and exits;
     * key 131072 drops the cached banner and returns to state 8.
     */
    public static void drawExitPrompt(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        try {
            // The banner is loaded on first display and reused every frame; if loading throws
            // IOException, the prompt is drawn without it.
            if (bannerImage == null) {
                bannerImage = Image.createImage("/logo/last.png");
            }
            graphics.drawImage(bannerImage, 120, 160, 3);
        } catch (IOException ex) {
        }
        // Three fixed text lines in the current font. Anchor 17 is TOP | HCENTER, so each line is
        // centred on x 120.
        graphics.drawString("\u60a8\u786e\u5b9a\u8981\u8bbf\u95ee", 120, 115, 17);
        graphics.drawString("\u6e38\u620f\u9891\u9053\u5e76\u9000", 120, 139, 17);
        graphics.drawString("\u51fa\u6e38\u620f\u5417\uff1f", 120, 160, 17);
        drawHints();
        if (GameCanvas.isKeyPressed(65536)) {
            try {
                GameCanvas.midlet.platformRequest("http://wap.portal.example/?from=game");
            } catch (Exception ex) {
            }
            GameCanvas.requestExit();
        } else if (GameCanvas.isKeyPressed(131072)) {
            bannerImage = null;
            GameCanvas.setGameState(8);
        }
    }

    /**
     * Same banner and layout as drawExitPrompt with its own text and soft-key labels. Key 65536
     * issues the platform request and exits, and key 131072 calls GameCanvas.quitGame; leaving
     * this way does not clear bannerImage.
     */
    static void drawMoreGamesScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16777215);
        try {
            if (bannerImage == null) {
                bannerImage = Image.createImage("/logo/last.png");
            }
            graphics.drawImage(bannerImage, 120, 160, 3);
        } catch (IOException ex) {
        }
        graphics.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 120, 115, 17);
        graphics.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 120, 139, 17);
        graphics.drawString("wap.portal.example", 120, 160, 17);
        // Anchors 36 and 40 are BOTTOM | LEFT and BOTTOM | RIGHT, which places the two labels in
        // the bottom corners at y 320.
        graphics.drawString("\u786e\u5b9a", 3, 320, 36);
        graphics.drawString("\u9000\u51fa", screenWidth - 3, 320, 40);
        if (GameCanvas.isKeyPressed(65536)) {
            try {
                GameCanvas.midlet.platformRequest("http://wap.portal.example/?from=game");
            } catch (Exception ex) {
            }
            GameCanvas.requestExit();
        } else if (GameCanvas.isKeyPressed(131072)) {
            GameCanvas.quitGame();
        }
    }

    /**
     * Shows textA[217] centred at y 145. The 1114112 mask moves to state 34, and key 131072
     * returns to prevStateForInfo.
     */
    static void drawAboutScreen(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawWrappedText(GameCanvas.textA[217], graphics, 120, 145, 240, 16777215, 17, 0, 0, 240, 320);
        drawHints();
        if (GameCanvas.isKeyPressed(1114112)) {
            GameCanvas.setGameState(34);
        } else if (GameCanvas.isKeyPressed(131072)) {
            GameCanvas.setGameState(GameCanvas.prevStateForInfo);
        }
    }
}
