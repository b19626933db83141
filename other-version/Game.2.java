/*
 * Draws the in-game overlays and several full-screen states of a 320x240 MIDP game, and runs
 * timers keyed to GameCanvas.frameCount. drawMainScreen and drawHud are per-frame paint entry
 * points. They read shared statics in Sprite and GameCanvas (player stats, the selected weapon,
 * text tables, sprite definitions). While drawing, they also advance this class's countdowns and
 * state machines, so each call doubles as one tick. Cue dialogue, the title banner, the reward
 * panel and the SMS prompt keep their progress in static fields between frames. applyPartOffsets
 * and restoreStats write derived values back into Sprite objects.
 */
import java.util.Calendar;
import java.util.TimeZone;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so the timers and state machines below are shared by all callers and
 * persist across screens until something resets them.
 */
public final class Game implements Tickable {
    /**
     * Indexes GameCanvas.textsC for the banner text in drawMainScreen. Values below 84 also draw
     * the top status bar, and 92 skips the banner entirely.
     */
    public static int flashMode = 0;
    public static int mode = 0;
    public static int combo = 0;
    static boolean paused = false;
    public static boolean needsRedraw = false;
    public static Sprite currentScreen;
    /**
     * readCurrentTime stores the calendar year here.
     */
    static int lastKey;
    static int month;
    static int day;
    static int hour;
    static int minute;
    /**
     * drawSmsSendStatus uses this as its dialog state: 0 asks, 1 shows sending, 2 shows success, 3
     * shows failure. That method itself only moves from 0 to 1.
     */
    static int keyRepeat = 0;
    private static int bestRecord = 0;
    /**
     * Item id drawn in the first quick slot of drawHud; -1 hides the slot.
     */
    static int quickSlotA = 0;
    /**
     * Item id drawn in the second quick slot of drawHud; -1 hides the slot.
     */
    static int quickSlotB = 2;
    public static Image backgroundImage;
    /**
     * Top edge of the bottom panel. drawHud sets it back to 185 on every call, so assignments
     * elsewhere last at most until the next HUD draw.
     */
    private static int panelY = 185;
    /**
     * Cooldown for the first quick slot. drawHud covers quickSlotACooldown / 4 pixels of the 28-pixel
     * icon, then lowers it by one per call; 112 therefore starts fully covered.
     */
    static int quickSlotACooldown = 0;
    /**
     * Same cooldown as quickSlotACooldown, but for the second quick slot.
     */
    static int quickSlotBCooldown = 0;
    private static int barX = 61;
    static int baseX;
    static int clockHours;
    static int clockMinutes;
    static int clockSeconds;
    /**
     * Start time subtracted from the current time to give the elapsed-milliseconds figure in the
     * SMS text.
     */
    private static long lastSavedMillis;
    /**
     * Reward panel contents for two lines. A count of 0 hides a line, and type 19 shows the
     * matching itemName string instead of a text-table entry.
     */
    private static int itemTypeA;
    private static int itemCountA;
    private static int itemTypeB;
    private static int itemCountB;
    private static boolean hasMessage;
    private static String itemNameA;
    private static String itemNameB;
    static int detailScrollY;
    private static int rowCursor;
    static int cursorIndex;
    static int[] ship15Upgrades;
    static int[] ship17Upgrades;
    static int[] itemCounts;
    static int flags;
    /**
     * Counted down by one every 750 frames in drawMainScreen; reaching zero clears flag bit value
     * 4.
     */
    private static int cooldown;
    private static int barWidth;
    /**
     * Banner animation state in drawMainScreen: 0 start, 1 widen, 3 lift, 4 drop, 2 shrink, 10
     * finished and no longer drawn.
     */
    static int barState;
    /**
     * Vertical banner offset, driven between 0 and 80 by states 3 and 4; -1 is used briefly as a
     * "drop finished" signal.
     */
    private static int barLift;
    private static int clipWidth;
    private static int clipHeight;
    private static Font font;
    /**
     * Last cue line index in GameCanvas.textsB; -1 together with currentIndex -1 means no cue is
     * playing.
     */
    public static int lastIndex;
    public static int currentIndex;
    static Image portrait1;
    static Image portrait3;
    static Image portrait2;
    private static int iconX;
    private static int iconY;
    /**
     * Two-element layout cursor passed back into layoutText each frame; a -1 in element 0 means
     * the current cue line has been fully shown.
     */
    public static int[] scrollState;
    /**
     * Frames the centered message box stays up; drawMainScreen decrements it once per call, and
     * any key sets it to 0 at once.
     */
    public static int messageTimer;
    private static String messageLine1;
    private static String bodyText;

    /**
     * Builds each weapon's four values from a row of a Tickable table plus the player's per-weapon
     * upgrades. Subtraction binds tighter than the shift, so the row start is (damageScale - 1) *
     * 4; for damageScale 2 the entries are 4 to 7. damageScale must be at least 1, or the index
     * goes negative. ship15Upgrades, ship17Upgrades and itemCounts each need at least four elements.
     */
    public static void applyPartOffsets() {
        Sprite.ship15.weaponAmmo[0] = Tickable.partOffsetX[(Sprite.damageScale - 1 << 2)]
                + ship15Upgrades[0];
        Sprite.ship15.weaponAmmo[1] = Tickable.partOffsetX[(Sprite.damageScale - 1 << 2) + 1]
                + ship15Upgrades[1];
        Sprite.ship15.weaponAmmo[2] = Tickable.partOffsetX[(Sprite.damageScale - 1 << 2) + 2]
                + ship15Upgrades[2];
        Sprite.ship15.weaponAmmo[3] = Tickable.partOffsetX[(Sprite.damageScale - 1 << 2) + 3]
                + ship15Upgrades[3];
        Sprite.ship17.weaponAmmo[0] = Tickable.partOffsetY[(Sprite.damageScale - 1 << 2)]
                + ship17Upgrades[0];
        Sprite.ship17.weaponAmmo[1] = Tickable.partOffsetY[(Sprite.damageScale - 1 << 2) + 1]
                + ship17Upgrades[1];
        Sprite.ship17.weaponAmmo[2] = Tickable.partOffsetY[(Sprite.damageScale - 1 << 2) + 2]
                + ship17Upgrades[2];
        Sprite.ship17.weaponAmmo[3] = Tickable.partOffsetY[(Sprite.damageScale - 1 << 2) + 3]
                + ship17Upgrades[3];
        Sprite.ship18.weaponAmmo[0] = Tickable.partOffsetZ[(Sprite.damageScale - 1 << 2)]
                + itemCounts[0];
        Sprite.ship18.weaponAmmo[1] = Tickable.partOffsetZ[(Sprite.damageScale - 1 << 2) + 1]
                + itemCounts[1];
        Sprite.ship18.weaponAmmo[2] = Tickable.partOffsetZ[(Sprite.damageScale - 1 << 2) + 2]
                + itemCounts[2];
        Sprite.ship18.weaponAmmo[3] = Tickable.partOffsetZ[(Sprite.damageScale - 1 << 2) + 3]
                + itemCounts[3];
        // One table entry per damage-scale level, for example entry 1 when damageScale is 2.
        Sprite.bonusMark = Tickable.bonusMarkTable[Sprite.damageScale - 1];
    }

    /**
     * Every 7500 frames (on the frame where the remainder is 1), lowers maxEnergy and maxShield by
     * one each, never below zero. The post-decrement and reassignments collapse to that net
     * effect. Example: maxEnergy 3 gives energy 2 and ends at 2; maxEnergy 0 gives energy 0 and
     * stays 0.
     */
    static void tickCooldowns() {
        int shield = 0;
        if ((GameCanvas.frameCount % 7500) == 1) {
            int energy;
            if (Sprite.maxEnergy-- <= 0) {
                energy = 0;
            } else {
                energy = Sprite.maxEnergy;
                Sprite.maxEnergy = energy - 1;
            }
            Sprite.maxEnergy = energy;
            if (Sprite.maxShield-- <= 0) {
                shield = 0;
            } else {
                shield = Sprite.maxShield;
                Sprite.maxShield = shield - 1;
            }
            Sprite.maxShield = shield;
        }
    }

    /**
     * Refills the two player stats (drawn as the two HUD bars) to their maxima; other stat slots
     * are left alone.
     */
    static void restoreStats() {
        Sprite.player.stats[0] = Sprite.player.maxStats[0];
        Sprite.player.stats[1] = Sprite.player.maxStats[1];
    }

    /**
     * Calendar field numbers are used directly: 1 year, 2 zero-based month (hence the +1), 5 day
     * of month. The time of day comes from a separate calendar fixed to GMT+08:00, using 10 for
     * the 12-hour hour, 12 minute, 13 second (read and discarded) and 9 AM/PM.
     */
    private static void readCurrentTime() {
        Calendar instance = Calendar.getInstance();
        lastKey = instance.get(1);
        month = instance.get(2) + 1;
        day = instance.get(5);
        TimeZone timeZone = TimeZone.getTimeZone("GMT+08:00");
        Calendar instance3 = Calendar.getInstance(timeZone);
        hour = instance3.get(10);
        minute = instance3.get(12);
        instance3.get(13);
        // AM_PM == PM turns the 12-hour value into a 24-hour one
        int val2 = instance3.get(9);
        // The 12-hour field runs 0 to 11, so 3 PM becomes 15, noon becomes 12, and midnight stays
        // 0.
        hour = val2 == 1 ? hour + 12 : hour;
    }

    /**
     * Paints the layers in a fixed order: message box, cue dialogue, top status bar, banner,
     * reward panel, footer. Later layers overdraw earlier ones. Several steps change state as they
     * draw, so call this exactly once per frame.
     */
    public static void drawMainScreen(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setClip(0, 0, 320, 240);
        // The box stays up for messageTimer calls; the reward panel below waits until the timer
        // reaches zero.
        if (messageTimer > 0) {
            drawRoundedRect(70, 90, 180, 155, -872415232, graphics);
            drawWrappedText(messageLine1, graphics, 160, 100,
                    180, 16777215, 4533803, 17, 0, 5, 320, 220);
            drawWrappedText(bodyText, graphics, 160,
                    145, 150, 16777215, 4533803, 17, 0, 5, 320, 220);
            messageTimer--;
            if (GameCanvas.anyKeyPressed()) {
                messageTimer = 0;
            }
        }
        if (GameCanvas.cueRunning) {
            if (currentIndex >= 0) {
                if (currentIndex <= lastIndex) {
                    // A cue line is either "[n" plus text, where digit n picks a portrait, or two
                    // other leading characters plus text. In both cases the first two characters
                    // are dropped before layout.
                    char firstChar = GameCanvas.textsB[currentIndex].charAt(0);
                    // 9 matches no case, so a bad or non-numeric digit after '[' (or a line
                    // shorter than two characters) draws no portrait.
                    int portraitIndex = 9;
                    if (firstChar == '[') {
                        try {
                            portraitIndex = Integer.parseInt(
                                    GameCanvas.textsB[currentIndex].substring(1, 2));
                        } catch (Exception unused) {
                        }
                        beginPanelClip(graphics);
                        switch (portraitIndex) {
                            case 1:
                                graphics.drawImage(portrait1, iconX, iconY, 36);
                                break;
                            case 2:
                                graphics.drawRegion(portrait2, 0, 0,
                                        portrait2.getWidth(), portrait2.getHeight(), 2, clipWidth + 5, iconY - 3, 40);
                                break;
                            case 3:
                                graphics.drawRegion(portrait3, 0, 0,
                                        portrait3.getWidth(), portrait3.getHeight(), 2, clipWidth + 5, iconY - 3, 40);
                                break;
                            default:
                                break;
                        }
                    }
                    // Restores the full clip that beginPanelClip may have narrowed, so the text
                    // box frame is not cut off.
                    graphics.setClip(0, 0, 320, 240);
                    int boxHeight = 55;
                    int boxWidth = 309;
                    int boxTop = 165;
                    int boxLeft = 5;
                    int outerColor = 5846560;
                    int innerColor = 15526042;
                    graphics.setColor(outerColor);
                    graphics.drawRect(boxLeft, boxTop, boxWidth, boxHeight);
                    graphics.drawRect(7, 167, 305, 51);
                    graphics.setColor(innerColor);
                    graphics.drawRect(6, 166, 307, 53);
                    drawRoundedRect(7, 168, 306, 50, -930590680, graphics);
                    graphics.setClip(0, 0, 320,
                            240);
                    try {
                        graphics.setClip(0, 0, 320,
                                240);
                        scrollState = layoutText(
                                GameCanvas.textsB[currentIndex].substring(
                                        2, GameCanvas.textsB[currentIndex].length()),
                                graphics, scrollState[0], scrollState[1], 20, 168, 285, 50, 1,
                                true);
                        // The line is finished. Advancing past lastIndex sets currentIndex 0 and
                        // lastIndex -1. On the next frame 0 > -1 takes the else branch, which sets
                        // currentIndex to -1, and later frames skip the cue entirely.
                        if (scrollState[0] == -1) {
                            if (++currentIndex <= lastIndex) {
                                scrollState[0] = 0;
                                scrollState[1] = 0;
                            } else {
                                scrollState[0] = 0;
                                scrollState[1] = 0;
                                currentIndex = 0;
                                lastIndex = -1;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    scrollState[0] = 0;
                    scrollState[1] = 0;
                    currentIndex = -1;
                    lastIndex = -1;
                }
            }
        }
        // Top status bar. Each bar's width is scaled to 78 pixels, for example stat 50 of max 100
        // gives 39. A max of zero would throw ArithmeticException.
        if (flashMode < 84) {
            GameCanvas.spriteDefs[0].draw(0, 50, 320, 0, false, false, graphics);
            GameCanvas.spriteDefs[0].draw(0, 38, 60, 25, false, false, graphics);
            GameCanvas.spriteDefs[0].draw(0,
                    38, 60, 9, false, false, graphics);
            beginPanelClip(graphics);
            graphics.setColor(16711816);
            graphics.fillRect(52, 11, (78 * Sprite.player.stats[0]) / Sprite.player.maxStats[0],
                    9);
            graphics.setColor(4508876);
            graphics.fillRect(52, 27, (78 * Sprite.player.stats[1]) / Sprite.player.maxStats[1],
                    9);
            GameCanvas.spriteDefs[0].draw(0, 2, -1, -1, false, false, graphics);
            GameCanvas.spriteDefs[0].draw(0, 43, 6, -1, false, false, graphics);
            drawNumber(Sprite.player.stats[0], 83, 95, 7, 72, graphics);
            drawNumber(-1, 83, 95, 7, 72, graphics);
            drawNumber(Sprite.player.maxStats[0],
                    83, 103, 7, 68, graphics);
            drawNumber(Sprite.player.stats[1], 54, 95, 23, 72, graphics);
            drawNumber(-1, 54, 95, 23, 72, graphics);
            drawNumber(Sprite.player.maxStats[1], 54,
                    103, 23, 68, graphics);
            GameCanvas.spriteDefs[0].draw(0, 12, 265, 15, false, false, graphics);
            GameCanvas.spriteDefs[0].draw(0, 10, 306, 18, false, false, graphics);
            GameCanvas.spriteDefs[0].draw(0, 10, 290, 18, true, false, graphics);
            GameCanvas.spriteDefs[2].draw(0, 79, 300, 21, true, false, graphics);
            GameCanvas.spriteDefs[0].draw(0, 19, 280, 0, true, false, graphics);
            switch (Sprite.weapon) {
                case 15:
                    GameCanvas.spriteDefs[11].draw(0, 41, 239,
                            3, false, false, graphics);
                    GameCanvas.spriteDefs[15].draw(0, 6, 257,
                            33, false, false, graphics);
                    break;
                case 17:
                    GameCanvas.spriteDefs[11].draw(0, 42, 239,
                            3, false, false, graphics);
                    GameCanvas.spriteDefs[17].draw(0, 6, 257,
                            33, false, false, graphics);
                    break;
                case 18:
                    GameCanvas.spriteDefs[11].draw(0, 43, 239,
                            3, false, false, graphics);
                    GameCanvas.spriteDefs[18].draw(0, 0, 257,
                            33, false, false, graphics);
                    break;
                default:
                    break;
            }
            graphics.setClip(0, 0, 320, 240);
            // Components are appended without zero padding, so 1 h 5 min 9 s shows as "1:5:9".
            drawOutlinedString(new StringBuffer()
                            .append(clockHours)
                            .append(":")
                            .append(clockMinutes)
                            .append(":")
                            .append(clockSeconds)
                            .toString(), 320,
                    50, 24, true, graphics, 16777215, 4533803, font);
        }
        // The banner is drawn with the current width and lift before the state machine advances,
        // so each frame shows the previous step's values.
        if (flashMode != 92) {
            String str = GameCanvas.textsC[flashMode];
            if (barState != 10) {
                graphics.setClip(0, 0, 320, 240);
                graphics.setColor(3342336);
                graphics.fillRect(163 - (barWidth / 2), 97, barWidth, 3);
                graphics.setColor(16777215);
                graphics.fillRect(160 - (barWidth / 2), 96,
                        barWidth, 2);
                // The text rises by half the lift, capped at 23 pixels. At lift 80 the text sits
                // at y 77 instead of 100.
                drawWrappedText(str, graphics, 160, 100 - (barLift / 2 > 23 ? 23 : barLift / 2), 240,
                        16777215, 4533803, 17, 0, 0, 320, 96);
                // Full cycle from state 0: widths 20, 40, 60, 80, 100 over five frames; lift 3 to
                // 78, then clamped to 80; lift back down to -1; then the width shrinks from 101 by
                // 20 (81 ... 1, -19 clamped to -1) and the state becomes 10.
                switch (barState) {
                    case 0:
                        barWidth = 0;
                        barLift = 0;
                        barState = 1;
                        // fall through
                    case 1:
                        barWidth += 20;
                        if (barWidth > 100) {
                            barWidth = 100;
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        barWidth -= 20;
                        if (barWidth < -1) {
                            barWidth = -1;
                            break;
                        } else {
                            break;
                        }
                    case 3:
                        barLift += 3;
                        if (barLift >= 80) {
                            barLift = 80;
                            break;
                        } else {
                            break;
                        }
                    case 4:
                        barLift -= 3;
                        if (barLift < 0) {
                            barLift = -1;
                            break;
                        } else {
                            break;
                        }
                    default:
                        break;
                }
                if (barWidth == 100) {
                    barState = 3;
                    // Moving to 101 keeps this test from firing again once state 3 starts.
                    barWidth = 101;
                }
                if (barLift == 80) {
                    barState = 4;
                }
                if (barLift == -1) {
                    barState = 2;
                    barLift = 0;
                }
                if (barWidth == -1) {
                    barLift = 0;
                    barState = 10;
                }
            }
            beginPanelClip(graphics);
        }
        // Runs when frameCount % 750 == 1. The mask clears bit value 4 and also every bit above
        // 0x800.
        if (GameCanvas.frameCount % 750 == 1 && cooldown > 0) {
            cooldown--;
            if (cooldown <= 0) {
                flags &= 0xffb;
            }
        }
        // Every 25 frames the player loses 1% of stat 0's maximum, using integer division. A max
        // of 150 loses 1 per tick; a max below 100 loses nothing. The loss applies only while bit
        // value 2 is set and bit value 4 is clear.
        if ((flags & 2) != 0 && (flags & 4) == 0 && GameCanvas.frameCount % 25 == 0) {
            Sprite.player.stats[0] -= Sprite.player.maxStats[0] / 100;
            applyPendingRestore();
            // Health at or below zero switches to screen 27, after applyPendingRestore has had its
            // chance to change the value.
            if (Sprite.player.stats[0] <= 0) {
                GameCanvas.setScreen(27);
            }
        }
        if (hasMessage && messageTimer == 0) {
            beginPanelClip(graphics);
            drawRoundedRect(78, 63, 164, 94, -1442840576, graphics);
            drawRoundedRect(80, 65, 160, 90, 1157627903, graphics);
            drawWrappedText(GameCanvas.textsA[210], graphics, 160, 80,
                    190, 65535, 4533803, 65, 0, 0, 320, 240);
            // Non-custom item names sit at even indices of textsA: type 3 reads textsA[6].
            if (itemCountA != 0) {
                if (itemTypeA == 19) {
                    drawWrappedText(new StringBuffer().append(itemNameA).append(" X ").append(
                            itemCountA).toString(), graphics, 160, 100, 240,
                            16742208, 4533803, 65, 0, 0, 320, 240);
                } else {
                    drawWrappedText(new StringBuffer().append(GameCanvas.textsA[
                            itemTypeA << 1]).append(" X ").append(itemCountA).toString(),
                            graphics, 160, 100, 240, 16742208, 4533803, 65, 0, 0, 320,
                            240);
                }
            }
            if (itemCountB != 0) {
                if (itemTypeB == 19) {
                    drawWrappedText(new StringBuffer().append(itemNameB).append(" X ").append(
                            itemCountB).toString(), graphics, 160, 125, 240,
                            16742208, 4533803, 65, 0, 0, 320, 240);
                } else {
                    drawWrappedText(new StringBuffer().append(GameCanvas.textsA[
                            itemTypeB << 1]).append(" X ").append(itemCountB).toString(),
                            graphics, 160, 125, 240, 16742208, 4533803, 65, 0, 0, 320,
                            240);
                }
            }
            // Any key hides the panel and zeroes both reward lines, so the next reward starts from
            // an empty panel.
            if (GameCanvas.anyKeyPressed()) {
                hasMessage = false;
                itemTypeA = 0;
                itemCountA = 0;
                itemTypeB = 0;
                itemCountB = 0;
            }
        }
        drawFooterOrHint(graphics);
    }

    /**
     * On screen 22, or on screen 9 in control mode 1, draws sprite frames 27 and 28 in the bottom
     * corners; otherwise draws the standard pair 25 and 26 via drawFooterButtons.
     */
    private static void drawFooterOrHint(Graphics graphics) {
        if (GameCanvas.screenState == 22 || (GameCanvas.screenState == 9 && GameCanvas.controlMode == 1)) {
            GameCanvas.spriteDefs[0].draw(0, 27, 6, 217, false, false);
            GameCanvas.spriteDefs[0].draw(0, 28, 296, 217, false, false);
        } else {
            drawFooterButtons();
        }
    }

    /**
     * Cycles the weapon 15 -> 17 -> 18 -> 15. Any other value is left unchanged.
     */
    static void cycleTabForward() {
        switch (Sprite.weapon) {
            case 15:
                Sprite.weapon = 17;
                return;
            case 17:
                Sprite.weapon = 18;
                return;
            case 18:
                Sprite.weapon = 15;
                return;
            default:
                return;
        }
    }

    /**
     * Reverse of cycleTabForward: 15 -> 18 -> 17 -> 15. Other values are left unchanged.
     */
    private static void cycleTabBackward() {
        switch (Sprite.weapon) {
            case 15:
                Sprite.weapon = 18;
                return;
            case 17:
                Sprite.weapon = 15;
                return;
            case 18:
                Sprite.weapon = 17;
                return;
            default:
                return;
        }
    }

    /**
     * Draws a framed box with textsA[217] and the footer. Any key leaves for screen 9.
     */
    static void drawNoticeDialog(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        drawRoundedRect(93, 68, 134, 84, -1442840576, graphics);
        drawRoundedRect(95, 70, 130, 80, 1157627903, graphics);
        drawFooterButtons();
        drawWrappedText(GameCanvas.textsA[217],
                graphics, 160, 80, 130, 16777215, 4533803, 17, 0, 0, 320,
                240);
        if (GameCanvas.anyKeyPressed()) {
            GameCanvas.setScreen(9);
        }
    }

    static void drawFooterButtons() {
        GameCanvas.spriteDefs[0].draw(0, 25, 6, 217, false,
                false);
        GameCanvas.spriteDefs[0].draw(0, 26, 296, 217,
                false, false);
    }

    /**
     * Black screen with two lines of text. Any key calls resetGame, and the footer is drawn on the
     * same frame.
     */
    static void drawTitleScreen(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        drawWrappedText(GameCanvas.textsA[215],
                graphics, 160, 115, 240, 16777215, 0, 17, 0, 0, 320, 240);
        drawWrappedText(GameCanvas.textsA[216],
                graphics, 160, 150, 320, 16777215, 0, 17, 0, 0, 320, 240);
        if (GameCanvas.anyKeyPressed()) {
            resetGame();
        }
        drawFooterOrHint(graphics);
    }

    /**
     * Single-line black screen. Any key clears rowCursor before resetGame runs.
     */
    static void drawSplashScreen(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        drawWrappedText(GameCanvas.textsA[216],
                graphics, 160, 120, 320, 16777215, -1, 17, 0, 0, 320, 240);
        if (GameCanvas.anyKeyPressed()) {
            rowCursor = 0;
            resetGame();
        }
    }

    /**
     * Runs once per frame. keyRepeat selects which line is shown and which keys are checked.
     */
    static void drawSmsSendStatus(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        switch (keyRepeat) {
            case 0:
                drawWrappedText("获得资格，是否发送短信",
                        graphics, 160, 120, 320, 16777215, -1, 17, 0, 0, 320, 240);
                // The key with bit value 131072 declines: the game resets without sending.
                if (GameCanvas.isKeyPressed(131072)) {
                    rowCursor = 0;
                    resetGame();
                    return;
                } else if (GameCanvas.isKeyPressed(65536)) {
                    long currentTimeMillis = System.currentTimeMillis() - lastSavedMillis;
                    Midlet.instance.getAppProperty("key");
                    String str = new StringBuffer().append("Tx").append(currentTimeMillis)
                            .append("]").append(0).append(
                                    bestRecord).append(System.currentTimeMillis()).toString();
                    System.out.println(new StringBuffer().append("str==").append(str).toString());
                    new SmsSendThread(6, "5550123456 ", str).start();
                    keyRepeat = 1;
                    return;
                } else {
                    return;
                }
            // No key is checked while sending, so the screen stays until keyRepeat is changed to 2
            // or 3.
            case 1:
                drawWrappedText("正在发送......",
                        graphics, 160, 120, 320, 16777215, -1, 17, 0, 0, 320, 240);
                return;
            case 2:
                drawWrappedText("发送成功，按任意键返回主菜单",
                        graphics, 160, 120, 320, 16777215, -1, 17, 0, 0, 320, 240);
                if (GameCanvas.anyKeyPressed()) {
                    rowCursor = 0;
                    resetGame();
                    return;
                }
                return;
            case 3:
                drawWrappedText("发送失败......",
                        graphics, 160, 120, 320, 16777215, -1, 17, 0, 0, 320, 240);
                if (GameCanvas.anyKeyPressed()) {
                    rowCursor = 0;
                    resetGame();
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Bottom-panel HUD. It draws the background strip, the level progress strip, the weapon icons,
     * both stat bars, the spawn cover and the two quick slots. At the end it ticks the quick-slot
     * cooldowns down by one.
     */
    public static void drawHud(Graphics graphics) {
        panelY = 185;
        graphics.setClip(0, 0, 320, 240);
        graphics.drawImage(backgroundImage, 0, panelY, 36);
        // Drawing the image again at its own width tiles it, so a narrow strip still spans the
        // panel.
        graphics.drawImage(backgroundImage, backgroundImage.getWidth(), panelY, 36);
        GameCanvas.spriteDefs[0].draw(0, 50, 320, panelY, false, false, graphics);
        GameCanvas.spriteDefs[0].draw(0, 38, 60, panelY + 22, false, false,
                graphics);
        GameCanvas.spriteDefs[0].draw(0, 38, 60, panelY + 5, false, false,
                graphics);
        GameCanvas.spriteDefs[0].draw(0, 2, -1, panelY - 2, false, false, graphics);
        GameCanvas.spriteDefs[0].draw(0, 42, 3, panelY - 12, false, false,
                graphics);
        GameCanvas.spriteDefs[0].draw(0, 29, 270, 3, false, false, graphics);
        graphics.setColor(16777215);
        beginPanelClip(graphics);
        graphics.fillRect(barX + 15, 8, 188, 3);
        // markers on the progress strip: the first actor and every active one from index 4 on
        for (int i = 1; i < GameCanvas.pendingActors.length; i++) {
            if (i != 1 && i != 2 && i != 3) {
                if (GameCanvas.pendingActors[0] != null) {
                    GameCanvas.spriteDefs[0].draw(0, 20,
                            barX + 192 * (GameCanvas.pendingActors[0].posX >> 8) / 335, 5, false,
                            false);
                }
                // Only actors with a non-negative slot get a marker.
                if (GameCanvas.pendingActors[i] != null && GameCanvas.pendingActors[i].slot >= 0) {
                    GameCanvas.spriteDefs[0].draw(0, 21, barX +
                                    192 * (GameCanvas.pendingActors[i].posX >> 8) / 335, 3, false,
                            false);
                }
            }
        }
        GameCanvas.spriteDefs[0].draw(0, 12, 40, 15, false, false, graphics);
        GameCanvas.spriteDefs[0].draw(0, 10, 75, 18, false, false, graphics);
        GameCanvas.spriteDefs[0].draw(0, 10, 60, 18, true, false, graphics);
        GameCanvas.spriteDefs[2].draw(0, 79, 70, 21, true, false, graphics);
        GameCanvas.spriteDefs[0].draw(0, 19, 43, 0, true, false, graphics);
        switch (Sprite.weapon) {
            case 15:
                GameCanvas.spriteDefs[11].draw(0, 41, 2, 3, false, false,
                        graphics);
                GameCanvas.spriteDefs[15].draw(0, 6, 20, 33, false, false,
                        graphics);
                break;
            case 17:
                GameCanvas.spriteDefs[11].draw(0, 42, 2, 3, false, false,
                        graphics);
                GameCanvas.spriteDefs[17].draw(0, 6, 20, 33, false, false,
                        graphics);
                break;
            case 18:
                GameCanvas.spriteDefs[11].draw(0, 43, 2, 3, false, false,
                        graphics);
                GameCanvas.spriteDefs[18].draw(0, 0, 20, 33, false, false,
                        graphics);
                break;
            default:
                break;
        }
        beginPanelClip(graphics);
        graphics.setColor(16711816);
        // Bars here are 70 pixels wide: stat 35 of max 70 fills 35. The maxima must be nonzero.
        graphics.fillRect(60, 192, (70 * Sprite.player.stats[0]) / Sprite.player.maxStats[0], 9);
        graphics.setColor(4508876);
        graphics.fillRect(60, 209, (70 * Sprite.player.stats[1]) / Sprite.player.maxStats[1], 9);
        drawNumber(Sprite.player.stats[0], 83, 95, 188, 72, graphics);
        drawNumber(-1, 83, 95, 188, 72, graphics);
        drawNumber(Sprite.player.maxStats[0], 83, 103, 188, 68,
                graphics);
        drawNumber(Sprite.player.stats[1], 54, 95, 205, 72, graphics);
        drawNumber(-1, 54, 95, 205, 72, graphics);
        drawNumber(Sprite.player.maxStats[1], 54,
                103, 205, 68, graphics);
        GameCanvas.spriteDefs[0].draw(0, 44, 310, panelY + 5, false, false, graphics);
        drawNumber(9, 67, 264, panelY + 9, 68, graphics);
        drawNumber(7, 67, 228, panelY + 9, 68, graphics);
        // The cover over the top-left icon shrinks as spawnTimer grows: spawnTimer 20 leaves 26
        // pixels covered, and 72 or more leaves none.
        graphics.setClip(3, 2, 36, 36 - (Sprite.ship.spawnTimer / 2));
        drawRoundedRect(3, 2, 36, 36, 1996488704, graphics);
        graphics.setClip(0, 0, 320, clipHeight);
        if (quickSlotA != -1) {
            // The count is kept above the low 8 bits of the inventory entry, so the slot is drawn
            // only when that upper part is positive.
            if (GameCanvas.inventory[GameCanvas.findInventoryItem(quickSlotA)] >> 8 > 0) {
                GameCanvas.spriteDefs[11].draw(0, quickSlotA, 236, panelY + 14, false, false,
                        graphics);
                // Clipping the 28-pixel cover to quickSlotACooldown / 4 rows makes it shrink from the
                // top down as the cooldown runs out.
                graphics.setClip(233, panelY + 11, 28, quickSlotACooldown / 4);
                drawRoundedRect(233, panelY + 11, 28, 28, 1996488704, graphics);
                beginPanelClip(graphics);
            }
        }
        if (quickSlotB != -1) {
            if (GameCanvas.inventory[GameCanvas.findInventoryItem(quickSlotB)] >> 8 > 0) {
                GameCanvas.spriteDefs[11].draw(0, quickSlotB, 272, panelY + 14, false,
                        false, graphics);
                graphics.setClip(269, panelY + 11, 28,
                        quickSlotBCooldown / 4);
                drawRoundedRect(269, panelY + 11, 28, 28, 1996488704, graphics);
                beginPanelClip(graphics);
            }
        }
        if (quickSlotACooldown > 0) {
            quickSlotACooldown--;
        }
        if (quickSlotBCooldown > 0) {
            quickSlotBCooldown--;
        }
    }

    /**
     * Fill width is 73 pixels times the integer percentage: current 30 of total 60 gives 50%,
     * which is 36 pixels. A total of zero throws ArithmeticException. drawBackground is fixed at
     * 0, so only the fill and its bottom line are drawn.
     */
    private static void drawProgressBar(Graphics graphics, int id, int type, int x, int y,
                                        int width, int height, int total, int current, boolean framed) {
        int percent = (current * 100) / total;
        int drawBackground = 0;
        int fillPercent = percent;
        int barHeight = 9;
        int barWidth = 73;
        int top = y;
        int left = x;
        int lineColor = 0;
        int fillColor = 16771092;
        graphics.setClip(0, 0, 320, 240);
        if (drawBackground != 0) {
            graphics.setColor(47, 47, 47);
            graphics.fillRect(left, top, barWidth, barHeight);
            graphics.setColor(69, 53, 2);
            graphics.drawLine(left, (top + barHeight) - 1, left + barWidth - 1, (top + barHeight) - 1);
        }
        if (fillPercent != 0) {
            int fillWidth = (barWidth * fillPercent) / 100;
            graphics.setColor(fillColor);
            graphics.fillRect(left, top, fillWidth, barHeight);
            graphics.setColor(lineColor);
            graphics.drawLine(left, (top + barHeight) - 1, left + fillWidth - 1, (top + barHeight) - 1);
        }
    }

    /**
     * Fills with corner arcs of 10 by 10, leaving the graphics color set to the given value
     * afterwards.
     */
    private static void drawRoundedRect(int x, int y, int width, int height, int color, Graphics graphics) {
        graphics.setColor(color);
        graphics.fillRoundRect(x, y, width, height, 10, 10);
    }
}
