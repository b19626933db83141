/*
 * Drives several screen-wide states and effects from static fields: a pause screen that returns to
 * the screen saved by requestState, a scripted intro of nine captioned steps with an animated
 * Battle actor, a fading outline ring at the screen edge, a decaying view shake, and a full-screen
 * colour flash. The drawing methods are called once per frame with the current Graphics and
 * advance their own counters while drawing, so each call both renders and updates state.
 * startFlash and resetEffectState arm effects that drawFlash and updateEffectState then play out
 * frame by frame. updatePlayerPositions rebuilds the player's limits from the level table, stat
 * bonuses and three ships' weapon values.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Implements Tickable, but every member shown is static, so all state is shared process-wide and
 * there is only ever one set of effect counters.
 */
public final class Game implements Tickable {
    public static int overlayIndex = 0;
    public static int overlayTick = 0;
    /**
     * Length of the current flash in frames; a negative value keeps the flash active until another
     * startFlash call with force replaces it.
     */
    public static int flashDuration = 0;
    /**
     * Bit mask read by drawFlash: bits 8 and 16 pick a fade-out or fade-in of the colour's alpha,
     * bit 4 adds a caption, and other bits are matched against the desc argument of each drawFlash
     * call.
     */
    private static int flashStyle = 0;
    public static int flashFrame = 0;
    /** 屏闪标志 */
    public static boolean flashActive;
    private static int flashColor = 0;
    /**
     * Screen state that the pause screen restores; requestState writes it and drawPauseScreen
     * reads it.
     */
    private static int savedScreen;
    static boolean paused = false;
    /**
     * One key mask per intro step, indexed by introStep; steps 1 to 7 wait for their key before
     * advancing, while step 0 advances on time alone and step 8 never checks its entry.
     */
    private static int[] introKeys = {-1, 12, 1048576, 1, 160, 32784, 16384, 10240};
    public static boolean introDone = false;
    public static boolean needsRedraw = false;
    /**
     * Intro step from 0 to 8; it also offsets the caption index (107 + step) and chooses the actor
     * animation.
     */
    private static int introStep;
    /**
     * 0 while a caption is showing and -1 during the short blank gap between captions.
     */
    private static int introPhase = 0;
    public static Sprite currentScreen;
    public static int activeSlot = 0;
    private static Battle introBattle;
    /**
     * Latched true when the current step's key is pressed and cleared on every step change, so a
     * press early in a step still counts once the frame threshold passes.
     */
    private static boolean introSkip = false;
    /**
     * Caption x position; it drops by 5 pixels per frame, so the text scrolls left from the right
     * edge at 320.
     */
    private static int introScrollX = 320;
    /**
     * Counts frames of the ring fade; drawRingFade draws nothing once it reaches 5, so setting it
     * back to 0 replays the effect.
     */
    public static int ringFadeFrame;
    /**
     * Bit 1 shakes the view horizontally and bit 2 shakes it vertically; shakeDirMask uses the
     * same bits to pick which axis flips sign on even ticks.
     */
    private static int shakeMode;
    private static int shakeAmp;
    private static int shakeStep;
    private static int shakeDuration;
    private static int shakeDirMask;
    private static int shakeHold;
    /**
     * Ticks since the shake started; resetEffectState only restarts the shake once this passes 10
     * or the amplitude has reached 0.
     */
    private static int shakeTick;
    private static int shakeInterval;
    static int mapColumn;
    static int mapRow;
    static int mapColumns;
    static int mapRows;
    static int mapLayer;
    static int menuIndex = 0;
    private static int menuScroll = 0;
    static int menuTop = 0;
    static int menuPage = 2;
    public static Image backgroundImage;
    private static int panelY = 185;
    static int cursorX = 0;
    static int cursorY = 0;
    private static int panelHeight = 61;
    private static int[] itemSlots;
    private static int[] shopItemIds;
    private static int shopCursor;
    static Image iconImage;
    static Image frameImage;
    static Image arrowImage;
    static Image panelImage;
    static boolean showHud;
    private static int hudY;
    static int hudOffset;
    private static int hudTimer;
    private static boolean statusVisible;
    private static int statusTimer;
    private static boolean statusDirty;
    static int trackLength;
    private static int trackTop;
    private static int trackSpeed;
    static boolean trackEnabled;
    private static int trackOffset;
    private static int trackGap;
    private static int trackFrame;
    private static boolean trackLoop;
    private static int[] markerX;
    private static int[] markerY;
    private static int[] markerState;
    private static boolean markersVisible;
    private static int remainingSeconds;
    private static int timerAlpha;
    static int timerHours;
    static int timerMinutes;
    static int timerSeconds;
    private static int timerX;
    private static int timerY;
    private static int timerWidth;
    private static boolean timerRunning;
    private static int trackEnd;
    private static boolean bossActive;
    private static int bossTimer;
    private static boolean warningShown;
    private static int warningTimer;
    private static boolean comboActive;
    private static int comboLimit;
    private static int comboCount;
    private static int comboTimer;
    private static int comboBest;
    private static boolean soundOn;
    private static long lastTickTime;
    private static boolean vibrationOn;
    private static boolean autoSave;
    static int stageIndex;
    private static Image stageImage;
    private static int stageBannerY;
    private static int stageBannerHeight;
    private static int dialogWidth;
    private static int dialogY;
    private static Battle dialogPortrait;
    private static boolean dialogVisible;
    private static int dialogLine;
    private static int dialogChar;
    private static int dialogPage;
    private static int dialogSpeaker;
    private static boolean dialogWaiting;
    private static boolean dialogDone;
    private static int dialogSpeed;
    private static boolean choiceOpen;
    private static int choiceIndex;
    private static int choiceScroll;
    private static int choiceCount;
    private static int choiceX;
    private static int choiceY;
    private static int choiceResult;
    private static int[] menuOptions;
    private static int optionIndex;
    private static int optionScroll;
    private static int optionPage;
    private static int optionTimer;
    private static boolean optionChanged;
    private static String messageTitle;
    private static String messageText;
    private static byte messageType;
    private static int messageDelay;
    private static boolean messageVisible;
    private static int messageTimer;
    static int weatherType;
    private static int tipIndex;
    private static int tipDelay;
    private static int tipTimer;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxBorder;
    private static int boxFillColor;
    private static int boxLightColor;
    private static int boxShadeColor;
    private static int boxEdgeColor;
    private static boolean boxVisible;
    private static int boxX;
    private static int boxY;
    private static boolean boxAnimating;
    private static int boxAnimFrames;
    static int purchaseCount;
    private static int purchaseRequired;
    private static boolean purchasePending;
    private static int purchaseStep;
    private static boolean purchaseFailed;
    private static boolean purchaseDone;
    private static boolean purchaseConfirmed;
    private static boolean purchaseEnabled;
    private static int listTop;
    private static int listLeft;
    private static int listWidth;
    private static int listRowHeight;
    private static int listItemHeight;
    static int listIndex;
    private static int listScroll;
    private static int listCount;
    private static int tabIndex;
    private static int tabCount;
    private static int columns;
    private static int rows;
    static int[] equipSlots;
    static int energyMax;
    private static int barWidth;
    private static int barFill;
    private static int iconSize;
    private static int iconSpacing;
    static int score;
    private static int scoreX;
    private static int scoreY;
    private static int scoreTarget;
    private static int scoreStep;
    private static int scoreTimer;
    static int money;
    private static int[] rankScores;
    private static int rankCount;
    static int priceBase;
    static int moneyMax;
    static int experience;
    private static int[] statWeights;
    static int[] attributes;
    static int[] attributeBonus;
    static int[] attributeGrowth;
    private static int hpMax;
    private static int mpMax;
    private static int hpRegen;
    static int playerLevel;
    private static int skillPoints;
    static int killCount;
    private static int killTarget;
    private static int difficulty;
    private static int chapter;
    static boolean autoAim;
    private static int gameSpeed;
    private static int saveSlot;
    private static int loadSlot;
    private static int[] questFlags;
    private static int questIndex;
    private static int questProgress;
    private static int questTarget;
    private static int questReward;
    private static int questTextBase;
    static int[] statBonus;
    private static boolean firstRun;
    private static int playTime;
    static int potionCount;
    private static int potionUsed;
    private static int potionLevel;
    private static int reviveCount;
    private static int itemCount;
    static int[] itemCounts;
    private static int[] skillLevels;
    private static boolean skillsUnlocked;
    private static int[] skillCooldowns;
    private static boolean cooldownsReady;
    private static int[] skillTimers;
    private static boolean timersReady;
    static int targetX;
    static int targetY;
    private static int aimX;
    private static int aimY;
    private static int[][] formation;
    private static int formationIndex;
    private static int spawnTimer;
    private static int spawnInterval;
    private static int spawnX;
    private static int spawnY;
    private static int spawnType;
    private static int spawnCount;
    private static boolean spawnEnabled;
    private static int waveIndex;
    private static int waveTimer;
    private static boolean waveCleared;
    private static int screenWidth;
    private static int screenHeight;
    private static int[] walkOffsets;
    private static int[] runOffsets;
    private static int animFrameTime;
    private static Font font;
    private static int textX;
    private static int textY;
    public static int textIndex;
    public static int captionMode;
    public static int captionIndex;
    static Image logoImage;
    static Image titleImage;
    static Image loadingImage;
    private static int captionOffset;
    private static int captionY;
    private static int[][] textColors;
    public static int[] lastKeys;
    private static boolean keyHeld;
    private static int keyRepeat;
    public static int selection;
    private static String promptText;
    private static String promptTitle;
    private static int volume;
    private static int volumeStep;
    private static int volumeMax;
    private static String[] musicFiles;
    public static boolean musicOn;
    private static int currentTrack;
    private static Player musicPlayer;
    private static int musicLoops;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleDx;
    private static int[] particleDy;
    private static int[] particleLife;
    private static int[] particleType;
    private static int[] particleColor;
    private static int[] particleSize;
    private static int[] particleFrame;
    static boolean effectsEnabled;
    private static int particleCount;

    static {
        int[] basicItems = {89, 90, 93, 94, 95, 96};
        int[] reducedItems = {89, 90, 94, 95, 96};
        shopItemIds = new int[]{89, 90, 91, 93, 94, 95, 96};
        int[] extendedItems = {89, 90, 91, 94, 95, 96};
        int[] compactItems = {89, 90, 94, 95, 96};
        showHud = true;
        hudY = 210;
        hudOffset = 0;
        statusVisible = true;
        statusDirty = true;
        trackLength = 330;
        trackTop = 130;
        trackSpeed = 5;
        trackEnabled = true;
        trackGap = 40;
        trackFrame = 0;
        trackLoop = true;
        markerX = new int[]{293, 346, 400, 453, 506, 560, 613, 666, 720};
        markerY = new int[]{23, 16, 0, 43, 63, 0, 36, 0, 56};
        markerState = new int[9];
        markersVisible = true;
        int[] markerXCopy = {293, 346, 400, 453, 506, 560, 613, 666, 720};
        int[] markerYAlt = {23, 16, 30, 0, 63, 50, 36, 0, 56};
        // Countdown in seconds, split below into hours, minutes and seconds: 604799 / 3600 = 167
        // hours, 604799 % 3600 = 3599 so 3599 / 60 = 59 minutes, and 604799 % 60 = 59 seconds.
        remainingSeconds = 604799;
        timerAlpha = 127;
        timerHours = remainingSeconds / 3600;
        timerMinutes = remainingSeconds % 3600 / 60;
        timerSeconds = remainingSeconds % 60;
        timerRunning = false;
        // Right end of the track, derived from its length: 160 + 330 = 490.
        trackEnd = 160 + trackLength;
        bossActive = false;
        bossTimer = 0;
        warningShown = false;
        warningTimer = 0;
        comboLimit = 4;
        comboCount = 0;
        comboTimer = 0;
        comboBest = 0;
        soundOn = true;
        lastTickTime = 0L;
        vibrationOn = true;
        autoSave = true;
        stageIndex = 0;
        stageBannerY = 60;
        stageBannerHeight = 15;
        dialogWidth = 200;
        dialogY = 190;
        dialogVisible = true;
        dialogPage = 0;
        dialogDone = false;
        dialogSpeed = 10;
        choiceOpen = false;
        choiceScroll = 0;
        menuOptions = new int[]{0, 1, 2, 3, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        optionIndex = 0;
        optionScroll = 0;
        optionPage = 0;
        optionTimer = 0;
        optionChanged = false;
        messageType = 0;
        messageDelay = 10;
        messageVisible = true;
        tipIndex = 0;
        tipDelay = 60;
        tipTimer = 0;
        boxWidth = 200;
        boxHeight = 240;
        boxBorder = 3;
        // The box colours are ARGB values; as signed ints they come out negative whenever the
        // alpha byte is 0x80 or higher.
        boxFillColor = -1442840576;
        boxLightColor = -1426063361;
        boxShadeColor = -1111661056;
        boxEdgeColor = -1438043077;
        boxVisible = true;
        boxAnimating = false;
        boxAnimFrames = 30;
        String[] shopTexts = {"\u70b9\u64ad", "\u8fd4\u56de", "\u53cc\u500d\u7ecf\u9a8c,\u8d60\u90011000\u91d1\u5e01.",
                "\u53cc\u500d\u6389\u7387,\u8d60\u90011000\u91d1\u5e01.", "\u98de\u884c\u6280\u80fd.",
                "20000\u91d1\u5e01.", "\u63d0\u53473\u7ea7.",
                "\u5f00\u542f\u540e\u7eed\u5267\u60c5,\u8d60\u90012000\u91d1\u5e01.",
                "\u91ca\u653e\u5fc5\u6740\u6280\u79d2\u6740\u5f53\u524d\u654c\u4eba,\u8d60\u9001\u56de\u590d\u836f\u5242\u4e00\u74f6.",
                "\u539f\u5730\u590d\u6d3b.", "\u8d2d\u4e70", "\u9700\u652f\u4ed8\u4fe1\u606f\u8d39",
                "\u5143\uff0c\u9700\u8981\u53d1\u9001", "\u6761\u77ed\u4fe1\uff0c",
                "\u5143/\u6761\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\u3002", "\u6b63\u5728\u53d1\u9001...",
                "\u60a8\u8fd8\u9700\u8981\u53d1\u9001", "\u6761"};
        purchaseCount = 1;
        purchaseRequired = 1;
        purchasePending = false;
        purchaseStep = 1;
        purchaseEnabled = true;
        // Derived from the box height: 240 - 54 - 80 = 106.
        listTop = boxHeight - 54 - 80;
        listLeft = 78;
        listWidth = 140;
        listRowHeight = 40;
        listItemHeight = 25;
        listIndex = 0;
        listScroll = 0;
        tabIndex = 0;
        tabCount = 1;
        columns = 3;
        rows = 2;
        equipSlots = new int[4];
        energyMax = 300;
        // The bar fits inside the box minus eight border widths: 200 - (3 << 3) = 200 - 24 = 176;
        // barFill starts at the same full value.
        barWidth = boxWidth - (boxBorder << 3);
        barFill = boxWidth - (boxBorder << 3);
        iconSize = 32;
        iconSpacing = 33;
        score = 0;
        scoreTimer = 0;
        money = 0;
        rankScores = new int[40];
        rankCount = 0;
        priceBase = 10000;
        moneyMax = 100000;
        experience = 0;
        statWeights = new int[]{2, 1, 1, 1};
        attributes = new int[4];
        attributeBonus = new int[4];
        attributeGrowth = new int[4];
        hpMax = 500;
        mpMax = 200;
        killCount = 0;
        difficulty = 1;
        chapter = 1;
        autoAim = true;
        gameSpeed = 1;
        questFlags = new int[20];
        questIndex = 0;
        questProgress = 0;
        questTextBase = 109;
        statBonus = new int[6];
        firstRun = true;
        playTime = 0;
        potionCount = 10;
        potionUsed = 0;
        potionLevel = 1;
        itemCount = 0;
        itemCounts = new int[5];
        skillLevels = new int[9];
        skillsUnlocked = true;
        skillCooldowns = new int[9];
        cooldownsReady = true;
        skillTimers = new int[9];
        timersReady = true;
        formation = new int[4][5];
        formationIndex = 0;
        spawnInterval = 30000;
        spawnEnabled = true;
        waveIndex = 0;
        waveTimer = 0;
        waveCleared = false;
        screenWidth = 320;
        screenHeight = 240;
        // walkOffsets and runOffsets must be assigned before frameTable is built, because its rows
        // read elements of both arrays at this point.
        walkOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
        int[] runOffsetsAlt = {16, 12, 2, -8, -12};
        runOffsets = new int[]{18, 15, -2, 0};
        animFrameTime = 80;
        // Each row holds three pairs of values taken from walkOffsets or runOffsets, then a
        // duration that is animFrameTime (80) in most rows and 500 or 1000 in the first and last
        // rows; two rows carry an eighth value.
        int[][] frameTable = {{2, walkOffsets[6], 0, walkOffsets[6], 1, walkOffsets[6], 500},
                {2, walkOffsets[2], 0, walkOffsets[2], 1, walkOffsets[2], animFrameTime},
                {2, walkOffsets[1], 0, walkOffsets[1], 1, walkOffsets[1], animFrameTime},
                {2, walkOffsets[0], 0, walkOffsets[0], 1, walkOffsets[0], animFrameTime, 2},
                {-1, runOffsets[0], -1, runOffsets[0], -1, runOffsets[0], animFrameTime},
                {-1, runOffsets[0], 5, runOffsets[0], -1, runOffsets[0], animFrameTime},
                {-1, runOffsets[0], 5, runOffsets[1], -1, runOffsets[0], animFrameTime},
                {-1, runOffsets[0], 5, runOffsets[2], -1, runOffsets[0], animFrameTime},
                {-1, runOffsets[0], 5, runOffsets[3], -1, runOffsets[0], animFrameTime},
                {-1, runOffsets[0], 5, runOffsets[0], -1, runOffsets[0], animFrameTime},
                {-1, runOffsets[0], 5, runOffsets[1], 5, runOffsets[0], animFrameTime, 1},
                {-1, runOffsets[0], 5, runOffsets[2], 5, runOffsets[1], animFrameTime},
                {5, runOffsets[0], 5, runOffsets[3], 5, runOffsets[2], animFrameTime},
                {5, runOffsets[1], 5, runOffsets[0], 5, runOffsets[3], animFrameTime},
                {5, runOffsets[2], 5, runOffsets[1], 5, runOffsets[0], animFrameTime},
                {5, runOffsets[3], 5, runOffsets[2], 5, runOffsets[1], animFrameTime},
                {5, runOffsets[0], 5, runOffsets[3], 5, runOffsets[2], animFrameTime},
                {5, runOffsets[1], 5, runOffsets[0], 5, runOffsets[3], animFrameTime},
                {5, runOffsets[2], 2, walkOffsets[0], 5, runOffsets[0], animFrameTime},
                {5, runOffsets[3], 2, walkOffsets[1], 5, runOffsets[1], animFrameTime},
                {5, runOffsets[0], 2, walkOffsets[2], 5, runOffsets[2], animFrameTime},
                {5, runOffsets[1], 2, walkOffsets[3], 5, runOffsets[3], animFrameTime},
                {5, runOffsets[2], 2, walkOffsets[4], 5, runOffsets[0], animFrameTime},
                {5, runOffsets[3], 2, walkOffsets[5], 5, runOffsets[1], animFrameTime},
                {3, walkOffsets[0], 2, walkOffsets[6], 5, runOffsets[2], animFrameTime},
                {3, walkOffsets[1], 2, walkOffsets[6], 5, runOffsets[3], animFrameTime},
                {3, walkOffsets[2], 2, walkOffsets[6], 5, runOffsets[0], animFrameTime},
                {3, walkOffsets[3], 2, walkOffsets[6], 5, runOffsets[1], animFrameTime},
                {3, walkOffsets[4], 2, walkOffsets[6], 5, runOffsets[2], animFrameTime},
                {3, walkOffsets[5], 2, walkOffsets[6], 5, runOffsets[3], animFrameTime},
                {4, walkOffsets[0], 2, walkOffsets[6], 3, walkOffsets[6], animFrameTime},
                {4, walkOffsets[1], 2, walkOffsets[6], 3, walkOffsets[6], animFrameTime},
                {4, walkOffsets[2], 2, walkOffsets[6], 3, walkOffsets[6], animFrameTime},
                {4, walkOffsets[6], 2, walkOffsets[6], 3, walkOffsets[6], 1000}};
        int[] columnXs = {107, 160, 212};
        int[] columnXsAlt = {88, 159, 231};
        // Requests the MIDP system face, plain style, small size (0, 0, 8), which is the font used
        // for the intro captions.
        font = Font.getFont(0, 0, 8);
        captionMode = -1;
        captionIndex = -1;
        captionOffset = -10;
        captionY = 175;
        // Each row is a pair of RGB values; the first row is the same pair that the pause and
        // flash captions pass to the text drawing calls.
        textColors = new int[][]{{16777215, 4533803}, {4533803, 65535}, {4533803, 16742208}, {16711680, 4734269},
                {16711680, 4533803}};
        lastKeys = new int[2];
        keyHeld = false;
        keyRepeat = 0;
        selection = 0;
        volume = 0;
        volumeStep = 1;
        volumeMax = 10;
        musicFiles = new String[]{"/battle2.mid", "/trailer1.mid", "/sound_0.mp3", "/sound1.mid"};
        musicLoops = 3;
        // The particle arrays are parallel, indexed by particle slot, and all share the fixed
        // capacity of 60.
        particleX = new int[60];
        particleY = new int[60];
        particleDx = new int[60];
        particleDy = new int[60];
        particleLife = new int[60];
        particleType = new int[60];
        particleColor = new int[60];
        particleSize = new int[60];
        particleFrame = new int[60];
        effectsEnabled = true;
        particleCount = 0;
    }

    /**
     * Arms the pause screen: 0 is ignored, and any other value except 50 is remembered so
     * drawPauseScreen can return to it. Skipping 50 means a second request made while already
     * paused cannot overwrite the saved screen with the pause state itself.
     */
    public static void requestState(int state) {
        if (state == 0) {
            return;
        }
        if (state != 50) {
            savedScreen = state;
        }
        // Every accepted request, including 50, switches the canvas to state 50, the state this
        // class treats as the pause screen.
        GameCanvas.screenState = 50;
    }

    /**
     * Draws the pause screen each frame and handles its exit: when key mask 1048576 is pressed it
     * restarts music through playMusic(-1) unless the saved screen is 16, clears pending input so
     * the same press is not seen by the next screen, restores savedScreen and clears paused.
     */
    public static void drawPauseScreen(Graphics g) {
        paused = true;
        if (true != false) {
            // Clears a 640 by 240 area to black, covering more than the 320-pixel width that the
            // text is centred in.
            g.setClip(0, 0, 640, 240);
            g.setColor(0);
            g.fillRect(0, 0, 640, 240);
        } else {
            g.setClip(0, 0, 320, 240);
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
        }

        if (paused) {
            // Parts of the message separated by | are laid out by drawWrappedText, centred at x
            // 160 inside a 320 by 240 clip.
            drawWrappedText("游戏暂停|请将手机竖直后|按确认键继续", g, 160, 100, 320, 16777215, 4533803, 17, 0, 0, 320, 240);

        } else {
            drawWrappedText("游戏暂停|按确认键或5键继续", g, 160, 100, 320, 16777215, 4533803, 17, 0, 0, 320, 240);
        }

        if (GameCanvas.isKeyPressed(1048576)) {
            if (paused) {
                if (savedScreen != 16) {
                    playMusic(-1);
                }

                // Input is cleared before the state switch so the confirm press does not also
                // trigger an action on the restored screen.
                GameCanvas.clearInput();
                GameCanvas.screenState = savedScreen;
                paused = false;
                return;
            }

            if (savedScreen != 0) {
                playMusic(-1);
            }

            GameCanvas.clearInput();
            GameCanvas.screenState = savedScreen;
        }

    }

    /**
     * Plays the intro one frame per call. While introPhase is 0 it shows a caption bar and, from
     * step 1 on, the actor; a step ends after 170 frames (steps 1 to 7 also need their key), or
     * after 85 frames at step 8. Each step change inserts a gap of about three frames (introPhase
     * -1). After step 8, or at once on key mask 131072, the intro ends and the game screen is set
     * up.
     */
    public static void drawIntroSequence(Graphics g) {
        GameCanvas.setPaused(false);

        // The actor is created lazily on the first intro frame and set to null when the intro
        // ends, so a later intro builds a fresh one.
        if (introBattle == null) {
            introBattle = Battle.create(29, 0, 0, 0, 0, false, Battle.defaultFlags | 4 | 0x800 | Battle.overlayFlags, 0);
            introBattle.setAnimation(0);
            // Places the actor at the horizontal centre, 50 pixels above the vertical centre,
            // using the fixed 320 by 240 screen size.
            introBattle.x = screenWidth / 2;
            introBattle.y = screenHeight / 2 - 50;
        }

        // The world is drawn first so the caption bar and actor sit on top of it.
        GameCanvas.renderWorld(g);
        g.setClip(0, 0, screenWidth, screenHeight);

        if (introPhase == 0) {
            // Semi-transparent bar 22 pixels high at y 40 behind the caption.
            drawRoundedRect(0, 40, screenWidth, 22, -872415232, g);
            drawOutlinedString(GameCanvas.textsA[107 + introStep], introScrollX, 41, 20, true, g, 16777215, 4533803, font);
            if (introStep != 0) {
                introBattle.draw(g, 0);
            }

            introScrollX -= 5;
            if (introStep != 8 && GameCanvas.isKeyPressed(introKeys[introStep])) {
                introSkip = true;
            }

            // Example: at step 3 the player presses introKeys[3] at frame 40, which latches
            // introSkip; the step advances on the first frame where frameCount exceeds 170. Step 0
            // only waits for 170 frames and step 8 for 85.
            if (introStep != 0 && introStep != 8 && introSkip && GameCanvas.frameCount > 170 || introStep == 0 && GameCanvas.frameCount > 170 || introStep == 8 && GameCanvas.frameCount > 85) {
                introSkip = false;
                // Steps 1 to 7 use animations 1 to 7; step 8 returns to animation 0.
                if (++introStep <= 7) {
                    introBattle.setAnimation(0 + introStep);
                } else {
                    introBattle.setAnimation(0);
                }

                needsRedraw = false;
                // frameCount is reset here and again when the gap ends, so both thresholds are
                // measured from the start of their phase.
                GameCanvas.frameCount = 0;
                introPhase = -1;
                introScrollX = 10;
                // Incrementing past 8 ends the intro: the actor is dropped, actors are cleared
                // with argument 1, sprites are spawned for currentScreen and the canvas moves to
                // screen 9.
                if (introStep > 8) {
                    introDone = true;
                    introBattle = null;
                    GameCanvas.clearActors(1);
                    Sprite.spawnFromStart(currentScreen);
                    GameCanvas.setScreen(9);
                    return;
                }
            } else if (GameCanvas.isKeyPressed(131072)) {
                introDone = true;
                introBattle = null;
                GameCanvas.clearActors(1);
                Sprite.spawnFromStart(currentScreen);
                GameCanvas.setScreen(9);
                return;
            }
        } else {
            drawRoundedRect(0, 40, screenWidth, 22, -872415232, g);
            // The gap lasts until frameCount passes 2, then the next caption restarts its scroll
            // from x 320.
            if (GameCanvas.frameCount > 2) {
                introPhase = 0;
                GameCanvas.frameCount = 0;
                introScrollX = 320;
            }
        }

    }

    /** 镜头渐变 */
    public static void drawRingFade(Graphics g) {
        // Draws nested one-pixel rectangle outlines inset from the screen edge, one ring per index
        // i. The ring count j is 2 for frames 0 to 2, then 2 * 2 / 3 = 1 at frame 3 and 2 * 1 / 3
        // = 0 at frame 4, so the last frame draws nothing.
        if (ringFadeFrame >= 5) {
            return;
        }

        int j = 2;
        if (ringFadeFrame >= 2) {
            j = 2 * (5 - ringFadeFrame) / 3;
        }

        for (int i = 0; i < j; ++i) {
            // Alpha falls toward the inside: with j = 2 the outer ring gets 255 * 2 / 2 = 255 and
            // the inner ring 255 * 1 / 2 = 127, placed in the top byte over a fixed RGB value.
            int col = 16711680 | 255 * (j - i) / j << 24;
            int h = 240 - (i << 1) - 1;
            // Width and height shrink by 2i + 1, so ring i runs from (i, i) to (319 - i, 239 - i)
            // and each ring sits one pixel inside the previous one.
            int w = 320 - (i << 1) - 1;
            int y = i;
            int x = i;
            int[] px = new int[]{x, x + w, x + w, x};
            int[] py = new int[]{y, y, y + h, y + h};
            // DirectUtils is used because its drawPolygon takes an ARGB colour, so the alpha
            // computed above takes effect.
            DirectUtils.getDirectGraphics(g).drawPolygon(px, 0, py, 0, 4, col);
        }

        ++ringFadeFrame;
    }

    /** 启动屏幕抖动，参数不参与计算 */
    public static void resetEffectState(int mode, int amplitude, int step, int duration, int dirMask, int hold, int interval) {
        // A new shake replaces the current one only after more than 10 ticks or once the amplitude
        // has reached 0, so repeated calls during a fresh shake do not restart it. The values are
        // fixed: vertical only, amplitude 1, lasting 3 ticks.
        if (shakeTick > 10 || shakeAmp == 0) {
            shakeMode = 2;
            shakeAmp = 1;
            shakeStep = 1;
            shakeDuration = 3;
            shakeDirMask = 2;
            shakeHold = 0;
            shakeInterval = 2;
            shakeTick = 0;
        }

    }

    /**
     * Applies one tick of the shake by adding an offset to GameCanvas.viewOffsetX or viewOffsetY;
     * it adds rather than assigns, so the offset builds up across calls unless it is reset
     * elsewhere. With the values from resetEffectState, tick 0 adds -1 to viewOffsetY, the
     * amplitude drops to 0, and later calls return at once.
     */
    public static void updateEffectState() {
        if (shakeAmp <= 0) {
            return;
        }
        int ampX = shakeAmp;
        int ampY = shakeAmp;
        // 偶数帧按方向掩码反向偏移，形成抖动
        int dx = ampX * ((shakeDirMask & 1) != 0 && shakeTick % 2 == 0 ? -1 : 1);
        int dy = ampY * ((shakeDirMask & 2) != 0 && shakeTick % 2 == 0 ? -1 : 1);
        if ((shakeMode & 1) != 0) {
            GameCanvas.viewOffsetX += dx;
        }

        if ((shakeMode & 2) != 0) {
            GameCanvas.viewOffsetY += dy;
        }

        // After the hold expires the amplitude falls by shakeStep on every shakeInterval-th tick
        // and is clamped at 0; until then the hold counts down each tick instead.
        if (shakeHold <= 0 && shakeTick % shakeInterval == 0) {
            if ((shakeAmp -= shakeStep) < 0) {
                shakeAmp = 0;
            }
        } else {
            --shakeHold;
        }

        // Passing shakeDuration ends the shake even if the amplitude has not decayed to 0.
        if (++shakeTick > shakeDuration) {
            shakeAmp = 0;
        }

    }


    /**
     * Rebuilds the player's limits from GameCanvas.levelStats, which holds 7 values per level
     * starting at level 1; this method reads only offsets 0 to 5. Example: level 3 reads indices
     * 14 to 19. Sprite.currentLevel must be at least 1, or the index goes negative.
     */
    static void updatePlayerPositions() {
        Sprite.player.maxStats[0] = GameCanvas.levelStats[(Sprite.currentLevel - 1) * 7] + statBonus[0];
        Sprite.player.maxStats[1] = GameCanvas.levelStats[(Sprite.currentLevel - 1) * 7 + 1] + statBonus[1];
        // Each of the four upgrade levels is the level's base value plus the matching statBonus
        // entry plus the same weaponAmmo slot from all three ships.
        Sprite.upgradeLevels[0] = GameCanvas.levelStats[(Sprite.currentLevel - 1) * 7 + 2] + statBonus[2] + Sprite.ship15.weaponAmmo[0] + Sprite.ship17.weaponAmmo[0] + Sprite.ship18.weaponAmmo[0];
        Sprite.upgradeLevels[1] = GameCanvas.levelStats[(Sprite.currentLevel - 1) * 7 + 3] + statBonus[3] + Sprite.ship15.weaponAmmo[1] + Sprite.ship17.weaponAmmo[1] + Sprite.ship18.weaponAmmo[1];
        Sprite.upgradeLevels[2] = GameCanvas.levelStats[(Sprite.currentLevel - 1) * 7 + 4] + statBonus[4] + Sprite.ship15.weaponAmmo[2] + Sprite.ship17.weaponAmmo[2] + Sprite.ship18.weaponAmmo[2];
        Sprite.upgradeLevels[3] = GameCanvas.levelStats[(Sprite.currentLevel - 1) * 7 + 5] + statBonus[5] + Sprite.ship15.weaponAmmo[3] + Sprite.ship17.weaponAmmo[3] + Sprite.ship18.weaponAmmo[3];
        // currentStats[2] is copied from the freshly computed upgradeLevels[0], so this method
        // must run after anything that changes the level, bonuses or ship ammo.
        Sprite.player.currentStats[2] = Sprite.upgradeLevels[0];
    }

    /**
     * Fills the screen with the flash colour only when flashStyle shares a bit with desc, so each
     * call site can draw the flash in its own layer. Only those matching calls advance flashFrame,
     * so the duration counts matching calls, not wall time.
     */
    public static void drawFlash(Graphics g, int desc) {
        g.setClip(0, 0, 320, 240);
        if ((flashStyle & desc) != 0) {
            int col;
            // With bit 16 the alpha rises from 0 toward the colour's own alpha, otherwise bit 8
            // makes it fall. Example: alpha 200, duration 10, frame 4 gives a fade-in of 200 * 4 /
            // 10 = 80 and a fade-out of 200 * 6 / 10 = 120.
            if ((flashStyle & 24) != 0) {
                col = flashColor >>> 24;
                if ((flashStyle & 16) != 0) {
                    col = col * flashFrame / flashDuration;
                } else {
                    col = col * (flashDuration - flashFrame) / flashDuration;
                }

                // Keeps the original RGB and replaces only the alpha byte with the scaled value.
                col = ((flashColor & 16777215) | col << 24);
            } else {
                col = flashColor;
            }

            drawRoundedRect(0, 0, 320, 240, col, g);
            // A negative duration skips the end check, so such a flash stays active until
            // replaced.
            if (flashDuration >= 0 && ++flashFrame > flashDuration) {
                flashActive = false;
            }
        }

        // The caption is drawn on every call whose style has bit 4 and a valid caption set,
        // whether or not desc matched.
        if ((flashStyle & 4) != 0 && captionMode != -1 && captionIndex >= 0) {
            drawWrappedText(GameCanvas.textsB[captionIndex], g, 160, 40, 300, 16777215, 4533803, 17, 0, 0, 320, 240);
        }

    }

    /**
     * 启动屏闪效果
     *
     * @param style    效果位掩码
     * @param duration 持续帧数，负数表示不自动结束
     * @param color    ARGB 颜色
     * @param force    true=覆盖当前效果
     */
    public static void startFlash(int style, int duration, int color, boolean force) {
        // force drops the running flash so the block below always installs the new one.
        if (force) {
            flashActive = false;
        }

        // Without force, a call made while a flash is running is ignored, and the current flash
        // keeps its style, colour and frame count.
        if (!flashActive) {
            flashStyle = style;
            flashFrame = 0;
            flashDuration = duration;
            flashActive = true;
            flashColor = color;
        }
    }
}
