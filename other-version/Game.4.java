/*
 * Game keeps static state shared by the menus, dialogs and countdown clock, and draws those
 * screens on a 320 by 240 MIDP Graphics. Each draw method is meant to be called once per frame: it
 * paints, then polls Engine.isKeyPressed and switches screen through Engine.setScreen. The
 * countdown is stepped by updateCountdown, drawn by drawClock and drawDigits, and kept between
 * runs by saveTimer and loadTimer. Those two pass data through Engine.saveBuffer as a
 * DataOutputStream record whose field order both must share. The slot panels read three save slots
 * once, then redraw from the cached values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static, so every screen here reads and writes one shared state rather than
 * per-instance fields.
 */
public final class Game implements Tickable {
    /**
     * Set to 1 by loadTimer when the saved countdown is too old to resume.
     */
    public static int mode = 0;
    static boolean paused = false;
    public static boolean needsRedraw = false;
    public static Sprite currentScreen;
    public static int frameCount;
    static int month;
    static int day;
    static int keyRepeat = 0;
    private static int bestRecord = 0;
    static int quickSlotA = 0;
    static int quickSlotB = 2;
    public static Image backgroundImage;
    static int quickSlotACooldown = 0;
    static Image cloudImage;
    static Image buttonImage;
    static int titleState;
    /**
     * Set once slideInPanel has moved the panel fully into place.
     */
    private static boolean inputReady;
    private static boolean panelOpen;
    static int baseX;
    private static int layoutX;
    static boolean confirmed;
    private static int optionIndex;
    private static int scrollY;
    private static int deathCount;
    /**
     * Seconds left on the countdown; loadTimer subtracts the time elapsed since the last save
     * before splitting it into clock fields.
     */
    private static int remainingSeconds;
    static int clockHours;
    static int clockMinutes;
    static int clockSeconds;
    /**
     * Copies of the clock fields taken at the start of each updateCountdown call, before that call
     * changes them.
     */
    private static int prevHours;
    private static int prevMinutes;
    private static int prevSeconds;
    /**
     * Stops updateCountdown from stepping the clock and makes drawClock blink its separators.
     */
    private static boolean pausedTimer;
    /**
     * The values drawClock drew last time; drawDigits compares against them to find which digits
     * changed.
     */
    private static int shownHours;
    private static int shownMinutes;
    private static int shownSeconds;
    /**
     * Set when the minute field wraps to 59, so the hour is taken down once the minutes next reach
     * zero.
     */
    private static boolean minuteRollover;
    /**
     * Wall-clock time of the first save in milliseconds; saveTimer writes it once and later saves
     * reuse it.
     */
    private static long lastSavedMillis;
    /**
     * With loadRequested, controls whether loadTimer first creates a slot-2 record before reading
     * one.
     */
    private static boolean loadPending;
    private static boolean loadRequested;
    static int lastChoice;
    /**
     * Cached logo shared by the exit and more-games screens so the image is loaded only once.
     */
    private static Image exitLogo;
    private static boolean soundOn;
    static int gamesPlayed;
    private static int coins;
    private static boolean vibrateOn;
    private static boolean slotOneOpen;
    private static boolean slotTwoOpen;
    private static boolean slotThreeOpen;
    /**
     * While true, drawTeamPanels re-checks which of the three slots hold saves.
     */
    private static boolean initPending;
    static int gold;
    static int cursorIndex;
    /**
     * Filled by loadSaveOne; drawTeamPanels shows entries 1 to 4, each followed by textsA[179] to
     * [182].
     */
    private static int[] slotValuesOne;
    /**
     * Forces a one-time reload of slot 1 when the slot was found to exist.
     */
    private static boolean slotOneChanged;
    private static int[] slotValuesTwo;
    private static boolean slotTwoChanged;
    private static int[] slotValuesThree;
    private static boolean slotThreeChanged;
    static int loadingCaption;
    static int animY;
    /**
     * clipWidth and clipHeight serve as the width and height that centre the quit dialog and the
     * info screen.
     */
    private static int clipWidth;
    private static int clipHeight;
    /**
     * Toggled by the quit dialog and set by the menu background screen before it moves to screen
     * 16.
     */
    public static boolean confirmSelected;
    private static int pendingTimer;

    /**
     * Paints the dialog box centred on clipWidth and clipHeight, then shows textsA[189] or [190]
     * depending on confirmSelected. Key 131072 returns to Engine.prevScreenState. Key 65536 flips
     * confirmSelected and stops the music, or starts it with playMusic(-1). Each key branch
     * returns at once, so only one action happens per frame.
     */
    static void drawQuitDialog(Graphics g) {
        beginPanelClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        drawFooterButtons();
        // Resets the clip that beginPanelClip set, so the dialog can be drawn anywhere on screen.
        g.setClip(0, 0, 320, 240);
        g.setColor(8947967);
        g.fillRect(clipWidth / 2 - 75, clipHeight / 2 - 10, 150, 50);
        g.setColor(4473975);
        g.fillRect(clipWidth / 2 - 72, clipHeight / 2 - 7, 144, 44);
        drawWrappedText(Engine.textsA[188] + "：", g, clipWidth / 2 - 20, clipHeight / 2 + 5, 295, 16777215,
                4533803, 17, 0, 5, 320, 220);
        if (confirmSelected) {
            drawWrappedText(Engine.textsA[189], g, clipWidth / 2 + 40, clipHeight / 2 + 5, 295, 16777215,
                    4533803, 17, 0, 0, 320, 240);
        } else {
            drawWrappedText(Engine.textsA[190], g, clipWidth / 2 + 40, clipHeight / 2 + 5, 295, 16777215,
                    4533803, 17, 0, 0, 320, 240);
        }
        if (Engine.isKeyPressed(131072)) {
            Engine.setScreen(Engine.prevScreenState);
            return;
        }
        if (Engine.isKeyPressed(65536)) {
            if (confirmSelected) {
                confirmSelected = false;
                stopMusic();
                return;
            } else {
                confirmSelected = true;
                playMusic(-1);
                return;
            }
        }
    }

    /**
     * Draws three stacked save-slot rows whose shared x is layoutX + 620 - Engine.slideOffset +
     * deathCount, so the rows move as slideOffset grows. Slots with a save show their four cached
     * values; empty slots show textsA[209] 40 pixels further right. The cursor sprite is drawn 50
     * pixels left of the rows, at y 80 + optionIndex * 60, which lines up with the text rows at
     * 80, 140 and 200.
     */
    private static void drawTeamPanels(Graphics g) {
        // Runs once per initPending: it records which slots exist, marks each existing slot for
        // one load, and puts the cursor back on the first row.
        if (initPending) {
            slotOneOpen = Engine.hasTmsSave(1);
            slotOneChanged = slotOneOpen;
            slotTwoOpen = Engine.hasTmsSave(2);
            slotTwoChanged = slotTwoOpen;
            slotThreeOpen = Engine.hasTmsSave(3);
            slotThreeChanged = slotThreeOpen;
            optionIndex = 0;
            initPending = false;
        }
        // Each slot is loaded on the first frame after the check, then its flag is cleared so
        // later frames only redraw the cached values.
        if (slotOneChanged) {
            Engine.loadFromSlot(1);
            loadSaveOne();
            slotOneChanged = false;
        }
        if (slotTwoChanged) {
            Engine.loadFromSlot(2);
            loadSaveTwo();
            slotTwoChanged = false;
        }
        if (slotThreeChanged) {
            Engine.loadFromSlot(3);
            loadSaveThree();
            slotThreeChanged = false;
        }
        // The cursor is drawn only when at least one slot has a save.
        if (slotOneOpen || slotTwoOpen || slotThreeOpen) {
            Engine.sprites[1].draw(0, 2,
                    layoutX + 620 - Engine.slideOffset + deathCount - 50, 80 - scrollY + optionIndex * 60, false,
                    false);
        }
        Engine.sprites[1].draw(0, 0, layoutX + 620 - Engine.slideOffset + deathCount, 60 - scrollY,
                false, false);
        Engine.sprites[1].draw(0, 0, layoutX + 620 - Engine.slideOffset + deathCount, 120 - scrollY,
                false, false);
        Engine.sprites[1].draw(0, 0, layoutX + 620 - Engine.slideOffset + deathCount, 180 - scrollY,
                false, false);
        if (slotOneOpen) {
            drawWrappedText(slotValuesOne[1] + Engine.textsA[179] + slotValuesOne[2]
                            + Engine.textsA[180] + slotValuesOne[3] + Engine.textsA[181]
                            + slotValuesOne[4] + Engine.textsA[182], g,
                    layoutX + 620 - Engine.slideOffset + deathCount + 20, 80 - scrollY, 240,
                    16777215,
                    4533803, 20, 0, 0, 320, 240);
        } else {
            drawWrappedText(Engine.textsA[209], g,
                    layoutX + 620 - Engine.slideOffset + deathCount + 60, 80 - scrollY, 240,
                    16777215,
                    4533803, 20, 0, 0, 320, 240);
        }
        if (slotTwoOpen) {
            drawWrappedText(slotValuesTwo[1] + Engine.textsA[179] + slotValuesTwo[2]
                            + Engine.textsA[180] + slotValuesTwo[3] + Engine.textsA[181]
                            + slotValuesTwo[4] + Engine.textsA[182], g,
                    layoutX + 620 - Engine.slideOffset + deathCount + 20, 140 - scrollY, 240,
                    16777215,
                    4533803, 20, 0, 0, 320, 240);
        } else {
            drawWrappedText(Engine.textsA[209], g,
                    layoutX + 620 - Engine.slideOffset + deathCount + 60, 140 - scrollY, 240,
                    16777215,
                    4533803, 20, 0, 0, 320, 240);
        }
        if (slotThreeOpen) {
            drawWrappedText(slotValuesThree[1] + Engine.textsA[179] + slotValuesThree[2]
                            + Engine.textsA[180] + slotValuesThree[3] + Engine.textsA[181]
                            + slotValuesThree[4] + Engine.textsA[182], g,
                    layoutX + 620 - Engine.slideOffset + deathCount + 20, 200 - scrollY, 240,
                    16777215,
                    4533803, 20, 0, 0, 320, 240);
        } else {
            drawWrappedText(Engine.textsA[209], g,
                    layoutX + 620 - Engine.slideOffset + deathCount + 60, 200 - scrollY, 240,
                    16777215, 4533803, 20, 0, 0, 320, 240);
        }
    }

    /**
     * Moves Engine.slideOffset by 30 per call until it reaches 630, which takes 21 calls from
     * zero. After that it marks the panel closed, sets inputReady, and draws the corner sprite on
     * every further call.
     */
    private static void slideInPanel() {
        if (Engine.slideOffset < 630) {
            Engine.slideOffset += 30;
        } else {
            panelOpen = false;
            inputReady = true;
            Engine.sprites[0].draw(0, 26, 296, 217, false, false);
        }
    }

    // mode bit 2: value is in milliseconds (shown as seconds and hundredths); bit 1: no digit-change effects
    public static void drawClock(Graphics g, int seconds, int x, int y, int mode) {
        // Negative input is treated as zero, so nothing below ever sees a negative value.
        if (seconds < 0) {
            seconds = 0;
        }
        int hours;
        int minutes;
        int secs;
        // In millisecond mode the "minutes" slot holds whole seconds and "secs" holds hundredths:
        // 12345 gives 12 and 34. Otherwise 3725 gives 1 hour, 2 minutes and 5 seconds.
        if ((mode & 2) != 0) {
            hours = 0;
            minutes = seconds / 1000;
            secs = seconds % 1000 / 10;
        } else {
            hours = seconds / 3600;
            minutes = seconds % 3600 / 60;
            secs = seconds % 60;
        }
        int offset = 0;
        if ((mode & 2) == 0) {
            // drawCounter's return value is used as the width of what it drew, moving x to the
            // right edge of the hours so the separator and the next counter follow it.
            offset = drawCounter(hours, 96, x, y, 20, g, 3);
            if ((mode & 1) == 0) {
                // drawDigits receives the right edge and the value drawn last time, so only digits
                // that changed get the effect.
                drawDigits(x + offset, y, hours, shownHours);
            }
            // the separator blinks while the timer is paused
            if (!pausedTimer || Engine.tick % 24 / 12 != 1) {
                Engine.sprites[2].draw(0, 106, x + offset, y + 5, false, false, g);
            }
            offset += 4;
        }
        offset += drawCounter(minutes, 96, x + offset, y, 20, g, 2);
        if ((mode & 1) == 0) {
            drawDigits(x + offset, y, minutes, shownMinutes);
        }
        if (!pausedTimer || Engine.tick % 24 / 12 != 1) {
            Engine.sprites[2].draw(0, 106, x + offset, y + 5, false, false, g);
        }
        offset += 4;
        offset += drawCounter(secs, 96, x + offset, y, 20, g, 2);
        // Seconds get the digit effect only in normal mode, never in millisecond mode.
        if ((mode & 1) == 0 && (mode & 2) == 0) {
            drawDigits(x + offset, y, secs, shownSeconds);
        }
        // Stored after drawing so the next call compares against what is on screen now.
        shownHours = hours;
        shownMinutes = minutes;
        shownSeconds = secs;
    }

    // walks the digits right to left and marks each one that changed
    private static void drawDigits(int x, int y, int value, int prev) {
        // Example: value 10 against prev 9 marks the 0, then the 1, then stops. The loop ends as
        // soon as value reaches 0, so a value of 0 marks nothing.
        if (value == prev) {
            return;
        }
        while (true) {
            if (value != 0) {
                // Each digit is taken to be as wide as digit 0, which lets x step left by a fixed
                // amount.
                x -= getDigitWidth(96, 0);
                if (value % 10 != prev % 10) {
                    Effects.drawFrame(2, value % 10, x, y, 0, false, 2052,
                            -1);
                }
                value /= 10;
                prev /= 10;
            } else {
                return;
            }
        }
    }

    /**
     * Steps the clock by one second every 12 ticks unless pausedTimer is set. The branches on
     * clockSeconds-- leave the field one lower, or set it to 59 if it was already 0. The minute is
     * taken down in the same step in which the seconds reach 0, not when they wrap. A minute wrap
     * to 59 sets minuteRollover, which later takes the hours down once, stopping at 0.
     */
    static void updateCountdown() {
        prevHours = clockHours;
        prevMinutes = clockMinutes;
        prevSeconds = clockSeconds;
        if (Engine.tick % 12 == 0 && !pausedTimer) {
            int seconds;
            if (clockSeconds-- <= 0) {
                seconds = 59;
            } else {
                seconds = clockSeconds;
                clockSeconds--;
            }
            clockSeconds = seconds;
            if (seconds == 0) {
                int minutes;
                if (clockMinutes-- <= 0) {
                    minutes = 59;
                } else {
                    minutes = clockMinutes;
                    clockMinutes--;
                }
                clockMinutes = minutes;
                if (minutes > 30) {
                    minuteRollover = true;
                }
            }
            if (clockMinutes == 0 && minuteRollover) {
                int hours;
                if (clockHours-- <= 0) {
                    hours = 0;
                } else {
                    hours = clockHours;
                    clockHours--;
                }
                clockHours = hours;
                minuteRollover = false;
            }
        }
    }

    /**
     * Does nothing until loadRequested is set, then runs once and clears it. If loadPending is set
     * and slot 2 has no record, a fresh one is written from the current time. In that case
     * loadPending stays true and nothing is read. Once a record exists, loadPending is cleared and
     * the record is read back in the order saveTimer writes it.
     */
    static void loadTimer() {
        if (loadRequested) {
            if (loadPending) {
                if (!Engine.hasSevenSave(2)) {
                    readCurrentTime();
                    saveTimer();
                    Engine.writeSevenRecord(2);
                } else {
                    loadPending = false;
                }
            }
            if (!loadPending) {
                readCurrentTime();
                Engine.loadSettings(2);
                try {
                    ByteArrayInputStream bais = new ByteArrayInputStream(Engine.saveBuffer);
                    DataInputStream dis = new DataInputStream(bais);
                    // If a read throws, the exception is swallowed; fields read before the failure
                    // keep their new values and the rest keep their old ones.
                    lastSavedMillis = dis.readLong();
                    bestRecord = dis.readInt();
                    soundOn = dis.readBoolean();
                    gamesPlayed = dis.readInt();
                    coins = dis.readInt();
                    vibrateOn = dis.readBoolean();
                    pendingTimer = dis.readInt();
                    dis.close();
                    bais.close();
                } catch (Exception e) {
                }
                // a save older than a week ends the countdown
                if (System.currentTimeMillis() / 1000L - lastSavedMillis / 1000L >= 604799L) {
                    int n2 = 0;
                    clockSeconds = n2;
                    clockMinutes = n2;
                    clockHours = n2;
                    pausedTimer = true;
                    mode = 1;
                } else {
                    // Only whole seconds are compared, so a gap of 1999 ms may count as 1 or 2
                    // seconds depending on where the second boundaries fall.
                    remainingSeconds -= (int) (System.currentTimeMillis() / 1000L - lastSavedMillis / 1000L);
                    clockHours = remainingSeconds / 3600;
                    clockMinutes = remainingSeconds % 3600 / 60;
                    clockSeconds = remainingSeconds % 60;
                }
            }
            loadRequested = false;
        }
    }

    /**
     * Writes the record loadTimer reads, in the same field order: timestamp, bestRecord, soundOn,
     * gamesPlayed, coins, vibrateOn, pendingTimer. The timestamp is taken on the first save only,
     * so the age check in loadTimer counts from that save. On an exception Engine.saveBuffer keeps
     * its previous contents.
     */
    static void saveTimer() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            if (lastSavedMillis == 0L) {
                dos.writeLong(System.currentTimeMillis());
                lastSavedMillis = System.currentTimeMillis();
            } else {
                dos.writeLong(lastSavedMillis);
            }
            dos.writeInt(bestRecord);
            dos.writeBoolean(soundOn);
            dos.writeInt(gamesPlayed);
            dos.writeInt(coins);
            dos.writeBoolean(vibrateOn);
            dos.writeInt(pendingTimer);
            Engine.saveBuffer = baos.toByteArray();
        } catch (Exception e) {
        }
    }

    /**
     * saveCounter and loadCounter pass lastChoice through Engine.saveBuffer as a single int.
     */
    static void saveCounter() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(lastChoice);
            Engine.saveBuffer = baos.toByteArray();
        } catch (Exception e) {
        }
    }

    private static void loadCounter() {
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(Engine.saveBuffer);
            DataInputStream dis = new DataInputStream(bais);
            lastChoice = dis.readInt();
            dis.close();
            bais.close();
        } catch (Exception e) {
        }
    }

    /**
     * Anchor 3 centres the logo on both axes, and 17 centres each text line horizontally from its
     * top. The logo is loaded on first use; if loading throws IOException the logo is simply not
     * drawn. Key 65536 asks the platform to open the channel address and then stops the game. Key
     * 131072 drops the cached logo and goes to screen 8.
     */
    public static void drawExitPrompt(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setColor(16777215);
        try {
            if (exitLogo == null) {
                exitLogo = Image.createImage("/logo/last.png");
            }
            g.drawImage(exitLogo, 160, 120, 3);
        } catch (IOException e) {
        }
        g.drawString("您确定要访问", 160, 75, 17);
        g.drawString("游戏频道并退", 160, 99, 17);
        g.drawString("出游戏吗？", 160, 120, 17);
        drawFooterButtons();
        if (Engine.isKeyPressed(65536)) {
            try {
                Midlet.app.platformRequest("http://portal.example/gamecms/go/jpgd");
            } catch (Exception e) {
            }
            Engine.stopGame();
            return;
        }
        if (Engine.isKeyPressed(131072)) {
            exitLogo = null;
            Engine.setScreen(8);
        }
    }

    /**
     * Behaves like drawExitPrompt, except that the back key calls Engine.exitGame and the cached
     * logo is kept. Anchors 36 and 40 pin the two labels to the bottom-left and bottom-right
     * corners.
     */
    static void drawMoreGamesScreen(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setColor(16777215);
        try {
            if (exitLogo == null) {
                exitLogo = Image.createImage("/logo/last.png");
            }
            g.drawImage(exitLogo, 160, 120, 3);
        } catch (IOException e) {
        }
        g.drawString("更多精彩游戏", 160, 75, 17);
        g.drawString("尽在游戏频道", 160, 99, 17);
        g.drawString("wap.publisher.example", 160, 120, 17);
        g.drawString("确定", 3, 240, 36);
        g.drawString("退出", clipWidth - 3, 240, 40);
        if (Engine.isKeyPressed(65536)) {
            try {
                Midlet.app.platformRequest("http://portal.example/gamecms/go/jpgd");
            } catch (Exception e) {
            }
            Engine.stopGame();
            return;
        }
        if (Engine.isKeyPressed(131072)) {
            Engine.exitGame();
        }
    }

    /**
     * The key mask 1114112 is checked before 131072, so if both are reported in one frame the move
     * to screen 34 wins.
     */
    static void drawConfirmScreen(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        drawWrappedText(Engine.textsA[218], g, 160, 105, 320, 16777215, 0, 17, 0, 0, 320,
                240);
        drawFooterButtons();
        if (Engine.isKeyPressed(1114112)) {
            Engine.setScreen(34);
        } else if (Engine.isKeyPressed(131072)) {
            Engine.setScreen(Engine.prevScreenState);
        }
    }

    /**
     * Moves to screen 33 on 131072 and back to the previous screen on 1114112. Its corner sprites
     * are drawn after input handling, so they still appear on the frame the screen changes.
     */
    static void drawContinuePrompt(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        drawWrappedText("联网并退出游戏是否继续?", g, 160, 105, 320, 16777215, 0, 17, 0, 0, 320,
                240);
        if (Engine.isKeyPressed(1114112)) {
            Engine.setScreen(Engine.prevScreenState);
        } else if (Engine.isKeyPressed(131072)) {
            Engine.setScreen(33);
        }
        Engine.sprites[0].draw(0, 26, 6, 217, false, false);
        Engine.sprites[0].draw(0, 25, 296, 217, false, false);
    }

    /**
     * Fills one-pixel rows from 0 to 240 with a gradient. Red is 68 + i/2, green 220 - i/29 and
     * blue 222 - i/3; at i = 240 that gives 188, 212 and 142, all within 0 to 255. Both keys lead
     * to screen 16 and differ only in the confirmSelected they leave behind.
     */
    public static void drawMenuBackground(Graphics g) {
        g.setClip(0, 0, 320, 240);
        int i = 0;
        while (i <= 240) {
            g.setColor(57 + (i / 2 + 11), 220 - i / 29, 222 - i / 3);
            g.fillRect(0, i, 320, 1);
            i++;
        }
        drawFooterButtons();
        drawWrappedText(Engine.textsA[126], g, 160, 60, 240, 0, 16777215, 17, 0, 0, 320, 240);
        drawWrappedText(Engine.textsA[127], g, 160, 88, 240, 0, 16777215, 17, 0, 0, 320, 240);
        drawWrappedText(Engine.textsA[128], g, 160, 110, 240, 0, 16777215, 17, 0, 0, 320,
                240);
        if (Engine.isKeyPressed(65536)) {
            confirmSelected = true;
            Engine.setScreen(16);
        } else if (Engine.isKeyPressed(131072)) {
            confirmSelected = false;
            Engine.setScreen(16);
        }
    }

    /**
     * Refreshes the date with readCurrentTime before drawing, then fills a gradient down to
     * clipHeight.
     */
    public static void drawInfoScreen(Graphics g) {
        readCurrentTime();
        g.setClip(0, 0, 320, 240);
        int i = 0;
        while (i <= clipHeight) {
            g.setColor(57 + (i / 2 + 11), 220 - i / 29, 222 - i / 3);
            g.fillRect(0, i, 320, 1);
            i++;
        }
        drawFooterButtons();
        drawWrappedText(Engine.textsA[129], g, 160, 10, 180, 0, 16777215, 17, 0, 0, 320, 240);
        drawWrappedText(Engine.textsA[130], g, 160, 105, clipWidth, 0, 16777215, 17, 0,
                0, 320, 240);
        // Takes the time of day from Clock.getClockSeconds(3) modulo 86400, with no zero padding:
        // 90061 becomes 3661, shown as 1:1:1.
        drawWrappedText(Clock.getClockSeconds(3) % 86400 / 3600 + ":"
                        + Clock.getClockSeconds(3) % 86400 % 3600 / 60 + ":"
                        + Clock.getClockSeconds(3) % 86400 % 60, g, 160, 160, clipWidth, 0, 16777215,
                17, 0, 0, 320,
                240);
        drawWrappedText(month + Engine.textsA[179] + day + Engine.textsA[180], g, 160, 140,
                clipWidth, 0, 16777215,
                17, 0, 0, 320, 240);
        if (Engine.isKeyPressed(65536)) {
            // Sets the start position for screen 10, with x at 116 plus Engine.randomRange(0, 9)
            // and y at 0.
            loadingCaption = 116 + Engine.randomRange(0, 9);
            animY = 0;
            Engine.setScreen(10);
        } else if (Engine.isKeyPressed(131072)) {
            Engine.exitGame();
        }
    }
}
