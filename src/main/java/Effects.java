/*
 * Static state and helpers for screen effects: timed colour fades, a pause screen, a red border
 * that fades out over a few frames, camera shake, and recomputation of stats from lookup tables.
 * startFade arms a fade, and each drawFade call then plays one step of it; the shared paused flag
 * stays set until the fade ends, and while it is set a new fade is ignored unless forced.
 * setPendingMode stores a mode and switches GameCanvas.gameState to 50, and drawPauseMenu later
 * writes that stored mode back. resetShake loads shake parameters that updateShake applies to the
 * GameCanvas camera once per call. updatePoseFrame fills the enemy and rival cooldowns that
 * updateSpriteFrame reads, so it must run first.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * All members are static, so every caller shares one set of effect state. Table arrays are still
 * referenced with the Tables prefix.
 */
public final class Effects implements Tables {
    public static int stage = 0;
    public static int bonusCount = 0;
    public static int comboCount = 0;
    /**
     * drawFade uses this as the fade length in calls. A negative value keeps a fade running,
     * because fadeElapsed then never advances and paused is never cleared.
     */
    public static int dialogResult = 0;
    /**
     * Bits are tested in drawFade: 0x10 fades in, 0x08 fades out, neither draws a solid overlay,
     * and bit 4 adds the caption text.
     */
    private static int fadeFlags = 0;
    public static int fadeElapsed = 0;
    /**
     * Set by startFade and cleared by drawFade when the fade length is passed. While true,
     * startFade ignores new fades unless forced.
     */
    public static boolean paused;
    /**
     * ARGB colour. Its top byte is the peak alpha that fades scale from.
     */
    private static int fadeColor = 0;
    /**
     * Mode restored by drawPauseMenu. It starts at 0 and is only written with nonzero values other
     * than 0x32.
     */
    private static int pendingMode;
    static boolean paused2 = false;
    public static boolean dialogOpen;
    /**
     * Frame counter for drawRings. Rings are drawn while it is below 5, and it stops advancing at
     * 5 until reset elsewhere.
     */
    public static int cursorPos2;
    /**
     * Bit 1 lets updateShake move cameraX, and bit 2 lets it move cameraY.
     */
    private static int shakeX;
    private static int shakeAmplitude;
    private static int shakeDecay;
    private static int shakeDuration;
    /**
     * Bit 1 or 2 makes the X or Y offset flip sign on even ticks. Without the bit, that offset is
     * always positive.
     */
    private static int shakeAxes;
    /**
     * While positive, amplitude decay is skipped and this counts down instead.
     */
    private static int shakeDelay;
    private static int shakeTicks;
    /**
     * Amplitude decays only on ticks that are a multiple of this value. Zero would divide by zero
     * in updateShake.
     */
    private static int shakePeriod;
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
    private static int[] menuItems2;
    private static int[] defaultMenuItems;
    private static int logoY;
    private static int menuAvailable;
    static Image backgroundImage;
    private static boolean menuEnabled;
    static int cursor;
    private static int menuCount;
    /**
     * Split into hours, minutes and seconds at class load. For example, 604799 gives 167 h, 59
     * min, 59 s.
     */
    private static int remainingSeconds;
    private static int levelTime;
    private static int hours;
    private static int minutes;
    private static int seconds;
    private static boolean soundOn;
    private static int delayFrames;
    private static boolean animating;
    private static int animFrame;
    private static boolean effectOn;
    private static int animTick;
    private static boolean rewardReady;
    private static int animLength;
    private static boolean hasCheats;
    static long lastFrameTime;
    private static boolean canContinue;
    private static boolean canRetry;
    static int flashTimer;
    private static Image bannerImage;
    private static int itemSpacingX;
    private static int itemSpacingY;
    private static int panelWidth;
    private static int panelHeight;
    private static boolean barsPending;
    private static int displayedCurrent;
    private static int displayedTarget;
    private static int appliedGain;
    private static int bonusLimit;
    private static boolean bonusReady;
    private static boolean boss;
    private static int rechargeTime;
    private static boolean hasShield;
    private static int carryPoints;
    private static int appliedSkillGain;
    private static int carrySkillPoints;
    private static int comboLimit;
    private static int lifeCount;
    private static int lifeLimit;
    private static int[] keyCodes;
    private static int firstItemId;
    private static int firstItemAmount;
    private static int itemIdB;
    private static int itemCountB;
    private static boolean hasPendingItems;
    private static String firstItemName;
    private static String itemNameB;
    private static byte alertCode;
    private static int alertStatus;
    private static boolean confirmPending;
    private static int listCursor;
    static int frameCounter;
    private static int lastItemIndex;
    private static int panelX;
    private static int panelY;
    private static int panelWidth2;
    private static int panelHeight2;
    private static int borderWidth;
    private static int panelColor;
    private static int borderColor;
    private static int innerColor;
    private static int barColor;
    private static boolean colorValid;
    private static int barX2;
    private static int barY2;
    private static boolean barShown;
    private static int barLength;
    static int clipMode;
    private static int amountScale;
    private static boolean stageDone;
    private static int phase;
    private static boolean busy;
    private static boolean option2Open;
    private static boolean locked;
    private static boolean active;
    private static int barHeight1;
    private static int barHeight2;
    private static int detailOffsetY;
    private static int listOffsetY;
    private static int detailLineHeight;
    static int focusIndex;
    private static int deathCount;
    private static int equipSlot;
    private static int waveCount;
    private static int dataIndexB;
    private static int armorSlot;
    private static int accessorySlot;
    static int[] costTable2;
    static int gold;
    private static int barWidth2;
    private static int barWidthBottom;
    private static int cellWidth;
    private static int cellHeight;
    static int scrollIndex;
    private static int bulletSpeed;
    private static int bulletDelay;
    private static int bulletTimer;
    private static int fireCooldown;
    private static int blinkTimer;
    static int cursorColumn;
    private static int[] itemSlots;
    private static int itemIndex;
    static int coinPool;
    static int bigCoinPool;
    static int anchorY;
    private static int[] damageValues;
    static int[] menuItems;
    static int[] itemFlags;
    static int[] itemLevels;
    private static int bossHp;
    private static int bossMaxHp;
    private static int costCurrent;
    static int gridRows;
    static int cursorPosRow;
    private static int mapWidth;
    private static int mapHeight;
    private static int scrollSpeed;
    static boolean autoScroll;
    private static int mapLayer;
    private static int tileCount;
    private static int cursorPos;
    private static int[] cellData;
    private static int fillIndex;
    private static int routeCount;
    private static int routeStep;
    private static int routeLength;
    private static int cursorYPos;
    static int[] statBonuses;
    private static boolean confirmOpen;
    private static int barWidth;
    static int enemyDelay;
    private static int barHeight;
    private static int cameraMinX;
    private static int cameraMinY;
    private static int cameraTargetY;
    static int[] cameraTargetX;
    private static int[] firstRow;
    private static boolean firstRowFresh;
    private static int[] secondRow;
    private static boolean secondRowFresh;
    private static int[] thirdRow;
    private static boolean thirdRowFresh;
    static int barState;
    static int cursorRow;
    private static int[][] gridValues;
    private static int screenWidth;
    private static int screenHeight;
    private static int[] jumpHeights;
    private static int[] jumpSpeeds;
    private static int groundY;
    private static Font font;
    private static int topBarHeight;
    private static int bottomBarHeight;
    public static int uiGridX;
    public static int currentLevel;
    public static int listIndex;
    private static int[][] colorTable;
    public static int[] listPos;
    private static boolean inLinkTag;
    private static int dialogKind;
    public static int dialogScrollMax;
    private static String dialogTitle;
    private static String dialogBody;
    private static boolean musicPlaying;
    private static int musicVolume;
    private static int musicLoops;
    private static int musicSpeed;
    private static String[] musicFiles;
    public static boolean confirmState;
    private static int currentMusicTrack;
    private static Player musicPlayer;
    private static int musicCount;
    private static int musicIndexSaved;

    static {
        // Runs once at class load. Order matters, because hours, minutes and seconds come from
        // remainingSeconds, and the bar sizes come from the panel fields set above them.
        int[] keyMasks = {-1, 12, 1048576, 1, 160, 32784, 16384, 10240};
        dialogOpen = false;
        dialogState = 0;
        progress = 0;
        pickedTypeA = 0;
        stateR = 2;
        barY = 265;
        fadeStep = 0;
        elapsed = 0;
        barX = 31;
        int[] menuOptions1 = {89, 90, 93, 94, 95, 96};
        int[] menuOptions2 = {89, 90, 94, 95, 96};
        defaultMenuItems = new int[]{89, 90, 91, 93, 94, 95, 96};
        int[] menuOptions3 = {89, 90, 91, 94, 95, 96};
        int[] menuOptions4 = {89, 90, 94, 95, 96};
        logoY = 140;
        menuEnabled = true;
        cursor = 0;
        menuCount = 5;
        int[] timeMarks1 = {293, 346, 400, 453, 506, 560, 613, 666, 720};
        int[] timeOffsets1 = {23, 16, 0, 43, 63, 0, 36, 0, 56};
        int[] timeMarks2 = {293, 346, 400, 453, 506, 560, 613, 666, 720};
        int[] timeOffsets2 = {23, 16, 30, 0, 63, 50, 36, 0, 56};
        remainingSeconds = 604799;
        levelTime = 138;
        // Integer division: 604799 / 3600 = 167 with 3599 left over. That remainder gives 59
        // minutes and 59 seconds.
        hours = remainingSeconds / 3600;
        minutes = remainingSeconds % 3600 / 60;
        seconds = remainingSeconds % 60;
        soundOn = false;
        delayFrames = 120;
        animating = false;
        animFrame = 0;
        effectOn = false;
        animTick = 0;
        animLength = 4;
        hasCheats = true;
        lastFrameTime = 0L;
        canContinue = true;
        canRetry = true;
        flashTimer = 0;
        itemSpacingX = 20;
        itemSpacingY = 40;
        panelWidth = 200;
        panelHeight = 190;
        barsPending = true;
        appliedGain = 0;
        boss = false;
        rechargeTime = 10;
        hasShield = false;
        appliedSkillGain = 0;
        keyCodes = new int[]{0, 1, 2, 3, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        firstItemId = 0;
        firstItemAmount = 0;
        itemIdB = 0;
        itemCountB = 0;
        hasPendingItems = false;
        alertCode = 0;
        alertStatus = 10;
        confirmPending = true;
        lastItemIndex = 0;
        panelX = 20;
        panelY = 50;
        panelWidth2 = 200;
        panelHeight2 = 250;
        borderWidth = 3;
        panelColor = -1442840576;
        borderColor = -1426063361;
        innerColor = -1111661056;
        barColor = -1438043077;
        colorValid = true;
        barShown = false;
        barLength = 30;
        String[] shopTexts = {"点播", "返回", "双倍经验,赠送1000金币.",
                "双倍掉率,赠送1000金币.", "飞行技能.",
                "20000金币.", "提升3级.",
                "开启后续剧情,赠送2000金币.",
                "释放必杀技秒杀当前敌人,赠送回复药剂一瓶.",
                "原地复活.", "购买", "需支付信息费",
                "元，需要发送", "条短信，",
                "元/条（不含通信费）。", "正在发送...",
                "您还需要发送", "条"};
        clipMode = 1;
        amountScale = 1;
        stageDone = false;
        phase = 1;
        active = true;
        // Uses panelHeight2 set just above: 250 - 54 - 80 = 116.
        barHeight1 = panelHeight2 - 54 - 80;
        barHeight2 = 78;
        detailOffsetY = 150;
        listOffsetY = 40;
        detailLineHeight = 25;
        focusIndex = 0;
        deathCount = 0;
        waveCount = 0;
        dataIndexB = 1;
        armorSlot = 3;
        accessorySlot = 2;
        costTable2 = new int[4];
        gold = 300;
        // Subtracts eight border widths, since borderWidth << 3 is 3 * 8 = 24. So 200 - 24 = 176
        // for both bar widths.
        barWidth2 = panelWidth2 - (borderWidth << 3);
        barWidthBottom = panelWidth2 - (borderWidth << 3);
        cellWidth = 32;
        cellHeight = 33;
        scrollIndex = 0;
        blinkTimer = 0;
        cursorColumn = 0;
        itemSlots = new int[40];
        itemIndex = 0;
        coinPool = 10000;
        bigCoinPool = 100000;
        anchorY = 0;
        damageValues = new int[]{2, 1, 1, 1};
        menuItems = new int[4];
        itemFlags = new int[4];
        itemLevels = new int[4];
        bossHp = 500;
        bossMaxHp = 200;
        cursorPosRow = 0;
        mapHeight = 1;
        scrollSpeed = 1;
        autoScroll = true;
        mapLayer = 1;
        cellData = new int[20];
        fillIndex = 0;
        routeCount = 0;
        cursorYPos = 149;
        statBonuses = new int[6];
        confirmOpen = true;
        barWidth = 0;
        enemyDelay = 10;
        barHeight = 0;
        cameraMinX = 1;
        cameraTargetY = 0;
        cameraTargetX = new int[5];
        firstRow = new int[9];
        firstRowFresh = true;
        secondRow = new int[9];
        secondRowFresh = true;
        thirdRow = new int[9];
        thirdRowFresh = true;
        gridValues = new int[5][4];
        screenWidth = 240;
        screenHeight = 320;
        // Assigned before jumpFrames is built, because its rows read these entries by index.
        jumpHeights = new int[]{16, 14, 5, 1, -3, -2, 2};
        int[] jumpHeightsAlt = {16, 12, 2, -8, -12};
        jumpSpeeds = new int[]{18, 15, -2, 0};
        groundY = 80;
        int[][] jumpFrames = {{2, jumpHeights[6], 0, jumpHeights[6], 1, jumpHeights[6], 500},
                {2, jumpHeights[2], 0, jumpHeights[2], 1, jumpHeights[2], groundY},
                {2, jumpHeights[1], 0, jumpHeights[1], 1, jumpHeights[1], groundY},
                {2, jumpHeights[0], 0, jumpHeights[0], 1, jumpHeights[0], groundY, 2},
                {-1, jumpSpeeds[0], -1, jumpSpeeds[0], -1, jumpSpeeds[0], groundY},
                {-1, jumpSpeeds[0], 5, jumpSpeeds[0], -1, jumpSpeeds[0], groundY},
                {-1, jumpSpeeds[0], 5, jumpSpeeds[1], -1, jumpSpeeds[0], groundY},
                {-1, jumpSpeeds[0], 5, jumpSpeeds[2], -1, jumpSpeeds[0], groundY},
                {-1, jumpSpeeds[0], 5, jumpSpeeds[3], -1, jumpSpeeds[0], groundY},
                {-1, jumpSpeeds[0], 5, jumpSpeeds[0], -1, jumpSpeeds[0], groundY},
                {-1, jumpSpeeds[0], 5, jumpSpeeds[1], 5, jumpSpeeds[0], groundY, 1},
                {-1, jumpSpeeds[0], 5, jumpSpeeds[2], 5, jumpSpeeds[1], groundY},
                {5, jumpSpeeds[0], 5, jumpSpeeds[3], 5, jumpSpeeds[2], groundY},
                {5, jumpSpeeds[1], 5, jumpSpeeds[0], 5, jumpSpeeds[3], groundY},
                {5, jumpSpeeds[2], 5, jumpSpeeds[1], 5, jumpSpeeds[0], groundY},
                {5, jumpSpeeds[3], 5, jumpSpeeds[2], 5, jumpSpeeds[1], groundY},
                {5, jumpSpeeds[0], 5, jumpSpeeds[3], 5, jumpSpeeds[2], groundY},
                {5, jumpSpeeds[1], 5, jumpSpeeds[0], 5, jumpSpeeds[3], groundY},
                {5, jumpSpeeds[2], 2, jumpHeights[0], 5, jumpSpeeds[0], groundY},
                {5, jumpSpeeds[3], 2, jumpHeights[1], 5, jumpSpeeds[1], groundY},
                {5, jumpSpeeds[0], 2, jumpHeights[2], 5, jumpSpeeds[2], groundY},
                {5, jumpSpeeds[1], 2, jumpHeights[3], 5, jumpSpeeds[3], groundY},
                {5, jumpSpeeds[2], 2, jumpHeights[4], 5, jumpSpeeds[0], groundY},
                {5, jumpSpeeds[3], 2, jumpHeights[5], 5, jumpSpeeds[1], groundY},
                {3, jumpHeights[0], 2, jumpHeights[6], 5, jumpSpeeds[2], groundY},
                {3, jumpHeights[1], 2, jumpHeights[6], 5, jumpSpeeds[3], groundY},
                {3, jumpHeights[2], 2, jumpHeights[6], 5, jumpSpeeds[0], groundY},
                {3, jumpHeights[3], 2, jumpHeights[6], 5, jumpSpeeds[1], groundY},
                {3, jumpHeights[4], 2, jumpHeights[6], 5, jumpSpeeds[2], groundY},
                {3, jumpHeights[5], 2, jumpHeights[6], 5, jumpSpeeds[3], groundY},
                {4, jumpHeights[0], 2, jumpHeights[6], 3, jumpHeights[6], groundY},
                {4, jumpHeights[1], 2, jumpHeights[6], 3, jumpHeights[6], groundY},
                {4, jumpHeights[2], 2, jumpHeights[6], 3, jumpHeights[6], groundY},
                {4, jumpHeights[6], 2, jumpHeights[6], 3, jumpHeights[6], 1000}};
        int[] buttonX = {107, 160, 212};
        int[] buttonY = {88, 159, 231};
        // MIDP constants: system face, plain style, small size.
        font = Font.getFont(0, 0, 8);
        currentLevel = -1;
        listIndex = -1;
        colorTable = new int[][]{{16777215, 4533803}, {65535, 65535}, {4533803, 16742208}, {16711680, 4734269},
                {16711680, 4533803}};
        listPos = new int[2];
        inLinkTag = false;
        dialogKind = 0;
        dialogScrollMax = 0;
        musicPlaying = false;
        musicVolume = 0;
        musicLoops = 1;
        musicSpeed = 10;
        // Resource paths inside the application jar.
        musicFiles = new String[]{"/battle2.mid", "/trailer1.mid", "/sound_0.mp3", "/sound1.mid"};
        musicCount = 3;
        musicIndexSaved = 0;
    }

    // 开始淡入淡出；force 为真时打断正在进行的淡入淡出
    public static void startFade(int flags, int duration, int color, boolean force) {
        // Forcing clears the running-fade flag so the new parameters replace it immediately.
        if (force) {
            paused = false;
        }
        // Without force, a call made while a fade runs changes nothing.
        if (!paused) {
            fadeFlags = flags;
            // Restarts the step counter, so the new fade begins at its first frame.
            fadeElapsed = 0;
            dialogResult = duration;
            paused = true;
            fadeColor = color;
        }
    }

    // 0x10 淡入，0x08 淡出，按 alpha 插值；4 时额外绘制提示文字
    public static void drawFade(Graphics graphics, int mask) {
        // Resets any clip left by earlier drawing, so the overlay covers the full 240x320 screen.
        graphics.setClip(0, 0, 240, 320);
        // Only acts when fadeFlags shares a bit with mask. This lets callers place the fade in
        // different drawing passes with different masks.
        if ((fadeFlags & mask) != 0) {
            if ((fadeFlags & 0x18) != 0) {
                // Unsigned shift keeps the alpha in 0..255 even when the colour int is negative.
                int alpha = fadeColor >>> 24;
                int alphaOut;
                if ((fadeFlags & 0x10) != 0) {
                    // Fade in rises from 0 to the full alpha, and fade out falls the other way.
                    // With alpha 255, length 20 and step 5, fade in gives 63 and fade out gives
                    // 191.
                    alphaOut = alpha * fadeElapsed / dialogResult;
                } else {
                    alphaOut = alpha * (dialogResult - fadeElapsed) / dialogResult;
                }
                // Keeps the RGB of fadeColor and puts the scaled alpha in the top byte.
                drawRoundedBox(0, 0, 240, 320, fadeColor & 0xffffff | alphaOut << 24, graphics);
            } else {
                // Neither fade bit is set, so the colour is drawn with its own alpha on every
                // step.
                drawRoundedBox(0, 0, 240, 320, fadeColor, graphics);
            }
            // The step advances only for a non-negative length. Once it passes the length, paused
            // clears, but the overlay keeps being drawn while the flags still match.
            if (dialogResult >= 0 && ++fadeElapsed > dialogResult) {
                paused = false;
            }
        }
        // The caption is checked apart from mask and fade progress. It needs a level loaded and a
        // valid listIndex into GameCanvas.textB.
        if ((fadeFlags & 4) != 0 && currentLevel != -1 && listIndex >= 0) {
            drawWrappedTextHeight(GameCanvas.textB[listIndex], graphics, 120, 54, 220, 0xffffff, 17, 0, 0, 240, 320);
        }
    }

    public static void setPendingMode(int mode) {
        // Zero is ignored entirely: neither the stored mode nor the game state changes.
        if (mode == 0) {
            return;
        }
        // 0x32 equals 50, the state switched to below. Storing it would make drawPauseMenu return
        // to the same state, so the previous pendingMode is kept.
        if (mode != 0x32) {
            pendingMode = mode;
        }
        GameCanvas.gameState = 50;
    }

    /**
     * Redraws a full black screen with the pause prompt on every call. It leaves only when the key
     * mask 1048576 is reported pressed.
     */
    public static void drawPauseMenu(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawWrappedTextHeight("游戏暂停|按确认键或5键继续", graphics, 120, 140, 240, 0xffffff, 17, 0, 0, 240, 320);
        if (GameCanvas.isKeyPressed(1048576)) {
            // Music is resumed only when a real mode is stored. A pendingMode of 0 still becomes
            // the game state below.
            if (pendingMode != 0) {
                playMusic(-1);
            }
            GameCanvas.clearInputBuffer();
            // Returns to the mode saved by setPendingMode.
            GameCanvas.gameState = pendingMode;
        }
    }

    // 屏幕边缘逐渐消失的红色边框
    public static void drawRings(Graphics graphics) {
        // The counter stops at 5, so once it gets there nothing is drawn and it no longer
        // advances.
        if (cursorPos2 >= 5) {
            return;
        }
        int ring = 2;
        // Counter 0 to 2 gives 2 rings, 3 gives 2*2/3 = 1, and 4 gives 2*1/3 = 0. Frame 4 draws
        // nothing but still moves the counter to 5.
        if (cursorPos2 >= 2) {
            ring = 2 * (5 - cursorPos2) / 3;
        }
        for (int ringIdx = 0; ringIdx < ring; ringIdx++) {
            // The multiply and divide bind before the shift, and the shift before the OR. With 2
            // rings, the outer ring gets alpha 255 and the inner ring 127.
            int color = 0xff0000 | 255 * (ring - ringIdx) / ring << 24;
            Graphics graphicsCopy = graphics;
            int colorArgb = color;
            // The 320-based value is the height span and the 240-based value the width span. Ring
            // i outlines the screen inset by i pixels, so ring 1 runs x 1..238 and y 1..318.
            int rectW = 320 - (ringIdx << 1) - 1;
            int rectH = 240 - (ringIdx << 1) - 1;
            int offX = ringIdx;
            int offY = ringIdx;
            int[] xs = {offY, offY + rectH, offY + rectH, offY};
            int[] ys = {offX, offX, offX + rectW, offX + rectW};
            // Nokia DirectGraphics draws the closed outline with a per-pixel ARGB colour, so the
            // alpha above takes effect.
            DirectUtils.getDirectGraphics(graphicsCopy).drawPolygon(xs, 0, ys, 0, 4, colorArgb);
        }
        // One step per call, so the border fades over successive frames.
        cursorPos2++;
    }

    public static void resetShake(int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {
        // A new shake is loaded only when none is active or the last one passed 10 ticks.
        // Otherwise the running shake continues unchanged. The values are fixed, and the arguments
        // do not change them.
        if (shakeTicks > 10 || shakeAmplitude == 0) {
            // Loads a Y-only shake of 1 px. Traced through updateShake: tick 0 moves cameraY by -1
            // and decays the amplitude to 0, so the next call returns at once.
            shakeX = 2;
            shakeAmplitude = 1;
            shakeDecay = 1;
            shakeDuration = 3;
            shakeAxes = 2;
            shakeDelay = 0;
            shakePeriod = 2;
            shakeTicks = 0;
        }
    }

    public static void updateShake() {
        // No shake is active, so the camera is left alone.
        if (shakeAmplitude <= 0) {
            return;
        }
        // Both axes use the same current amplitude.
        int ampX = shakeAmplitude;
        int ampY = shakeAmplitude;
        int offsetX = ampX * ((shakeAxes & 1) != 0 && shakeTicks % 2 == 0 ? -1 : 1);
        int offsetY = ampY * ((shakeAxes & 2) != 0 && shakeTicks % 2 == 0 ? -1 : 1);
        // Offsets are added to the camera each active call. This method never subtracts them
        // afterwards.
        if ((shakeX & 1) != 0) {
            GameCanvas.cameraX += offsetX;
        }
        if ((shakeX & 2) != 0) {
            GameCanvas.cameraY += offsetY;
        }
        // Decay happens only when no delay remains and the tick is on the period. On other ticks
        // shakeDelay is decremented, which can take it below zero harmlessly.
        if (shakeDelay <= 0 && shakeTicks % shakePeriod == 0) {
            // Clamped so a decay step larger than the amplitude still ends at 0, which stops
            // further updates.
            if ((shakeAmplitude -= shakeDecay) < 0) {
                shakeAmplitude = 0;
            }
        } else {
            shakeDelay--;
        }
        // Hard stop after shakeDuration ticks, whatever amplitude is left.
        if (++shakeTicks > shakeDuration) {
            shakeAmplitude = 0;
        }
    }

    /**
     * Recomputes the player's maximum stats and the four upgrade levels from difficulty, so call
     * it after any of these inputs change. Each difficulty uses a row of 7 entries in
     * GameCanvas.actorFrames, starting at (difficulty - 1) * 7, and only the first six are read.
     * Difficulty 2 reads entries 7 to 12. difficulty must be at least 1, or the index goes
     * negative.
     */
    static void updateSpriteFrame() {
        GameWorld.player.maxStats[0] = GameCanvas.actorFrames[(GameWorld.difficulty - 1) * 7] + statBonuses[0];
        GameWorld.player.maxStats[1] = GameCanvas.actorFrames[(GameWorld.difficulty - 1) * 7 + 1] + statBonuses[1];
        // Adds the enemy and rival cooldowns set by updatePoseFrame, so stale values carry over if
        // that has not run first.
        GameWorld.upgradeLevels[0] = GameCanvas.actorFrames[(GameWorld.difficulty - 1) * 7 + 2] + statBonuses[2] + GameWorld.enemy.cooldowns[0] + GameWorld.rival.cooldowns[0];
        GameWorld.upgradeLevels[1] = GameCanvas.actorFrames[(GameWorld.difficulty - 1) * 7 + 3] + statBonuses[3] + GameWorld.enemy.cooldowns[1] + GameWorld.rival.cooldowns[1];
        GameWorld.upgradeLevels[2] = GameCanvas.actorFrames[(GameWorld.difficulty - 1) * 7 + 4] + statBonuses[4] + GameWorld.enemy.cooldowns[2] + GameWorld.rival.cooldowns[2];
        GameWorld.upgradeLevels[3] = GameCanvas.actorFrames[(GameWorld.difficulty - 1) * 7 + 5] + statBonuses[5] + GameWorld.enemy.cooldowns[3] + GameWorld.rival.cooldowns[3];
        // Copies the first upgrade level into player stat 2 after it is recomputed.
        GameWorld.player.stats[2] = GameWorld.upgradeLevels[0];
    }

    /**
     * Each multiplier value uses a row of four entries. Subtraction binds before the shift, so the
     * base is (multiplier - 1) * 4. For multiplier 3 this reads entries 8 to 11, then adds the
     * per-slot menuItems values.
     */
    public static void updatePoseFrame() {
        GameWorld.enemy.cooldowns[0] = Tables.stepTable[GameWorld.multiplier - 1 << 2] + menuItems[0];
        GameWorld.enemy.cooldowns[1] = Tables.stepTable[(GameWorld.multiplier - 1 << 2) + 1] + menuItems[1];
        GameWorld.enemy.cooldowns[2] = Tables.stepTable[(GameWorld.multiplier - 1 << 2) + 2] + menuItems[2];
        GameWorld.enemy.cooldowns[3] = Tables.stepTable[(GameWorld.multiplier - 1 << 2) + 3] + menuItems[3];
        // The same row base in rangeTable, plus per-slot itemLevels, gives the rival cooldowns.
        GameWorld.rival.cooldowns[0] = Tables.rangeTable[GameWorld.multiplier - 1 << 2] + itemLevels[0];
        GameWorld.rival.cooldowns[1] = Tables.rangeTable[(GameWorld.multiplier - 1 << 2) + 1] + itemLevels[1];
        GameWorld.rival.cooldowns[2] = Tables.rangeTable[(GameWorld.multiplier - 1 << 2) + 2] + itemLevels[2];
        GameWorld.rival.cooldowns[3] = Tables.rangeTable[(GameWorld.multiplier - 1 << 2) + 3] + itemLevels[3];
        // Uses one entry per multiplier, not four.
        GameWorld.phase = Tables.costTable[GameWorld.multiplier - 1];
    }

    // 每 7500 帧两个计数各减一，最小为 0
    static void tickCounters() {
        // Fires on ticks 1, 7501, 15001 and so on, since the remainder must equal 1.
        if (GameCanvas.stateTicks % 7500 == 1) {
            int widthValue;
            // The post-decrement compares the old value. If it was 0 or less, the result is
            // clamped to 0.
            if (GameWorld.worldWidth-- <= 0) {
                widthValue = 0;
            } else {
                // This already holds old - 1. The extra decrement on the next line is overwritten
                // below, so 5 becomes 4, 0 stays 0, and -3 becomes 0.
                widthValue = GameWorld.worldWidth;
                GameWorld.worldWidth = widthValue - 1;
            }
            GameWorld.worldWidth = widthValue;
            int heightValue;
            // Same clamped decrement for the height count.
            if (GameWorld.worldHeight-- <= 0) {
                heightValue = 0;
            } else {
                heightValue = GameWorld.worldHeight;
                GameWorld.worldHeight = heightValue - 1;
            }
            GameWorld.worldHeight = heightValue;
        }
    }
}
