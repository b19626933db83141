/*
 * Static state and helpers for screen effects: timed colour fades, a pause screen, a red border
 * that fades out over a few frames, camera shake, and recomputation of stats from lookup tables.
 * startFade arms a fade, and each drawFade call then plays one step of it; the shared fadeActive flag
 * stays set until the fade ends, and while it is set a new fade is ignored unless forced.
 * setPendingMode stores a mode and switches GameCanvas.gameState to 50, and drawPauseMenu later
 * writes that stored mode back. resetShake loads shake parameters that updateShake applies to the
 * GameCanvas camera once per call. updatePetStats fills the firePet and windPet petStats that
 * updatePlayerStats reads, so it must run first.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import java.io.IOException;
import java.util.Calendar;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.media.Manager;

/**
 * All members are static, so every caller shares one set of effect state. Table arrays are still
 * referenced with the Tables prefix.
 */
public final class Effects implements Tables {
    public static int stage = 0;
    /**
     * bonusCount is reset to zero in drawCountdownMenu when the roll animation hands off to
     * state 10.
     */
    public static int bonusCount = 0;
    public static int comboCount = 0;
    /**
     * drawFade uses this as the fade length in calls. A negative value keeps a fade running,
     * because fadeElapsed then never advances and fadeActive is never cleared.
     */
    public static int fadeLength = 0;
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
    public static boolean fadeActive;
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
    public static int ringFrame;
    /**
     * Bit 1 lets updateShake move cameraX, and bit 2 lets it move cameraY.
     */
    private static int shakeMoveAxes;
    private static int shakeAmplitude;
    private static int shakeDecay;
    private static int shakeDuration;
    /**
     * Bit 1 or 2 makes the X or Y offset flip sign on even ticks. Without the bit, that offset is
     * always positive.
     */
    private static int shakeFlipAxes;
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
    /**
     * Persisted as the first int after the timestamp by saveState and read back in the same place
     * by loadState.
     */
    static int progress;
    private static Image bgImage;
    static int quickItemA;
    static int quickItemB;
    private static int barY;
    static int quickCooldownA;
    static int quickCooldownB;
    private static int barX;
    /**
     * Item ids of the countdown menu. drawCountdownMenu points this at defaultMenuItems at the
     * start of every call, and cursorStep indexes into it.
     */
    private static int[] titleMenuItems;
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
    private static boolean titlePromptShown;
    static int cursor;
    /**
     * Vertical text position in the scrolling screens, kept between -extent+80 and 290 by
     * wrapping; leaving a scrolling screen resets it to 5.
     */
    private static int scrollTextY;
    /**
     * Split into hours, minutes and seconds at class load. For example, 604799 gives 167 h, 59
     * min, 59 s.
     * Total seconds left on the clock. hours, minutes and seconds are derived from it in loadState
     * and when the roll animation ends, but updateCountdown ticks those three fields without
     * touching it.
     */
    private static int remainingSeconds;
    /**
     * Used as the y origin of the clock digits, which are drawn at levelTime + 26.
     */
    private static int levelTime;
    private static int hours;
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
    private static int statusPanelX;
    private static int statusPanelY;
    private static int statusPanelWidth;
    private static int statusPanelHeight;
    /**
     * When true, the next status panel paint reloads the displayed counters from levelGainTotal and
     * skillGainTotal; it is set on close, so the next showing starts from the full amounts.
     */
    private static boolean countersPending;
    /**
     * Countdown shown beside the level bar. It falls toward 0 by the same step updateLevelProgress
     * applies, and a value above 0 means counting is still under way.
     */
    private static int levelGainLeft;
    private static int skillGainLeft;
    /**
     * Part of levelGainTotal already counted; once it reaches levelGainTotal, updateLevelProgress stops
     * adding.
     */
    private static int appliedGain;
    /**
     * Total level gain for this panel, copied from Actor.battleExp each frame, or 0 at the level cap.
     */
    private static int levelGainTotal;
    /**
     * Set whenever at least one level is gained; it turns on the per-stat gain display and is
     * cleared on close.
     */
    private static boolean leveledUp;
    /**
     * Set by the first confirm press so the remaining gain is applied in one frame.
     */
    private static boolean applyRemainingGain;
    /**
     * Incremented on each counting frame and reset to 0 on every level up.
     */
    private static int countingFrames;
    /**
     * Set together with applyRemainingGain on the skip press; it selects the lump-sum branches of
     * both progress methods.
     */
    private static boolean countingSkipped;
    /**
     * Scratch total of experience plus uncounted gain during lump-sum level ups.
     */
    private static int carryPoints;
    private static int appliedSkillGain;
    private static int carrySkillPoints;
    private static int skillGainTotal;
    private static int firstRewardCount;
    private static int secondRewardCount;
    /**
     * Reward item ids, indexed by the random brackets in paintStatusPanel.
     */
    private static int[] rewardItemIds;
    /**
     * The first two distinct rewards, with their summed amounts and optional names, as recorded by
     * addItemReward; an id and amount of 0 mark a record as free.
     */
    private static int firstItemId;
    private static int firstItemAmount;
    private static int secondItemId;
    private static int secondItemAmount;
    /**
     * Stays set while the item-reward panel in drawWorld should be drawn; any key clears it
     * together with the two item records.
     */
    private static boolean hasPendingItems;
    private static String firstItemName;
    private static String secondItemName;
    /**
     * What the state-14 menu draws (menuPage) and how it takes keys (menuFocus). equipItem sets
     * both to 1 after a successful equip and to 13 when the item's requirement is above
     * Actor.heroLevel.
     */
    private static byte menuPage;
    private static int menuFocus;
    private static boolean mainQuestTab;
    private static int listCursor;
    static int questTextScroll;
    private static int lastQuestIndex;
    private static int panelX;
    private static int panelY;
    private static int menuPanelWidth;
    private static int menuPanelHeight;
    private static int borderWidth;
    private static int panelColor;
    private static int borderColor;
    private static int innerColor;
    private static int barColor;
    private static boolean rightIconSelected;
    private static int tickerX;
    private static int systemMenuCursor;
    private static boolean barShown;
    private static int systemMenuRowHeight;
    static int clipMode;
    /**
     * Multiplier from a reward count to the stored amount; when it is 0 the amount is 0 and
     * neither record is filled.
     */
    private static int amountScale;
    private static boolean stageDone;
    private static int saveScreenPhase;
    /**
     * slotOneUsed, slotTwoUsed and slotThreeUsed record whether save slots 1, 2 and 3 hold a
     * record. They choose between the slot summary and the empty-slot label.
     */
    private static boolean slotOneUsed;
    private static boolean slotTwoUsed;
    private static boolean slotThreeUsed;
    /**
     * Set to request that drawLoadMenu re-check which slots hold records on its next call. It is
     * cleared once the check is done and set again after a load or save.
     */
    private static boolean recheckSlots;
    private static int slotListHeight;
    private static int slotDetailHeight;
    private static int detailOffsetY;
    private static int listOffsetY;
    private static int detailLineHeight;
    static int debugPage;
    private static int targetMap;
    private static int equipSlot;
    private static int waveCount;
    private static int topRightSlot;
    private static int armorSlot;
    private static int accessorySlot;
    /**
     * Holds the equipped item id for each slot, indexed by armorSlot, accessorySlot, topRightSlot or
     * 0. A value of 0 marks the slot as empty, which both equip and unequip rely on.
     */
    static int[] equippedItems;
    static int gold;
    private static int bagTopBoxWidth;
    private static int bagBottomBoxWidth;
    private static int cellWidth;
    private static int cellHeight;
    static int scrollIndex;
    private static int cellItemId;
    private static int equipCheckId;
    private static int cellItemCount;
    private static int initSlot;
    private static int itemTextScroll;
    static int cursorCell;
    /**
     * Compacted copy of the nonzero GameCanvas.inventory entries, with the same packing;
     * drawBagItems treats its last index as the end of the list.
     */
    private static int[] itemSlots;
    /**
     * Write position used only inside collectBagItems, and set back to 0 when it finishes.
     */
    private static int itemIndex;
    static int reservePool;
    static int bigReservePool;
    /**
     * Either 10000 or 100000 here selects which pool applyReservePotion draws from (reservePool or
     * bigReservePool) and which item, 4 or 5, is marked as in use.
     */
    static int activeReserve;
    private static int[] upgradeSteps;
    static int[] firePetBonus;
    static int[] counterB;
    static int[] windPetBonus;
    private static int upgradeBaseCost;
    private static int upgradeCostStep;
    private static int upgradeCost;
    static int stateFlags;
    static int shopMenuRow;
    private static int shopKind;
    private static int buyBrowseState;
    private static int buyState;
    static boolean shopMenuOpen;
    private static int tradeQuantity;
    private static int tradePrice;
    private static int buyCursor;
    private static int[] shopItems;
    private static int fillIndex;
    private static int sellState;
    private static int itemMenuKind;
    private static int itemMenuCursor;
    private static int itemMenuY;
    /**
     * Running totals of the equipped items' template values. They stay correct only while every
     * add in equipItem is matched by the same subtract in unequipItem. paintStatusPanel adds
     * entries 2 to 5 to the table values when working out the stat gains it shows.
     */
    static int[] statBonuses;
    private static boolean confirmOpen;
    private static int barWidth;
    /**
     * Loading progress in percent, increased by drawLoadingScreen. drawLoadMenu zeroes it before
     * starting a load.
     */
    static int loadPercent;
    private static int barHeight;
    /**
     * Selected save slot, kept in the range 1 to 3 by the wrap-around in drawLoadMenu. It also
     * indexes the slot passed to hasRecord, loadRecordSlot and writeRecord.
     */
    private static int selectedSlot;
    /**
     * Choice in the load/save popup, which only ever holds 0 or 1.
     */
    private static int slotAction;
    /**
     * drawLoadMenu's stage: 0 slot list, 1 load/save choice, 2 confirm load, 3 confirm save.
     */
    private static int loadMenuStage;
    static int[] cameraTargetX;
    /**
     * firstRow, secondRow and thirdRow hold the parsed summaries of slots 1, 2 and 3. Each has
     * entries 0 to 7 read as ints, and entry 8 read as a byte that indexes GameCanvas.textC.
     */
    private static int[] firstRow;
    /**
     * firstRowFresh, secondRowFresh and thirdRowFresh are one-shot flags asking drawLoadMenu to
     * parse that slot's summary. Each is cleared right after its parse.
     */
    private static boolean firstRowFresh;
    private static int[] secondRow;
    private static boolean secondRowFresh;
    private static int[] thirdRow;
    private static boolean thirdRowFresh;
    static int barState;
    static int cursorRow;
    private static int[][] gridValues;
    /**
     * Used for centring the menu label, dialog boxes and soft-key labels, while most fills use the
     * fixed 240x320 area directly.
     */
    private static int screenWidth;
    private static int screenHeight;
    private static int[] jumpHeights;
    private static int[] jumpSpeeds;
    private static int groundY;
    private static Font font;
    /**
     * Current heights in pixels of the top and bottom letterbox bars, grown and shrunk by
     * drawFadeBars; they persist between frames.
     */
    private static int topBarHeight;
    private static int bottomBarHeight;
    public static int uiGridX;
    public static int lastTextLine;
    public static int textLine;
    /**
     * Indexed by the colour digit of the "[n" markup: element 0 is the colour drawn, element 1 is
     * passed to drawFontString as its desc argument.
     */
    private static int[][] colorTable;
    /**
     * Two-element cursor handed to layoutMarkedText and replaced by its return value; a first
     * element of -1 means the current line is finished.
     */
    public static int[] listPos;
    /**
     * Set once an actor effect has been spawned for the current page, so a marker redrawn on later
     * frames does not spawn it again; cleared when the confirm key turns the page or ends the
     * text.
     */
    private static boolean pageEffectSpawned;
    private static int dialogKind;
    /**
     * Frames left to show the message box in drawWorld; it drops by one per call and any key sets
     * it to zero.
     */
    public static int messageFrames;
    private static String dialogTitle;
    private static String dialogBody;
    private static boolean messageOpen;
    /**
     * Vertical scroll offset of the dialog text, lowered each frame while the text is taller than
     * the box and reset to 0 when the dialog closes.
     */
    private static int dialogScrollY;
    private static int musicLoops;
    private static int musicSpeed;
    private static String[] musicFiles;
    public static boolean musicOn;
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
        quickItemA = 0;
        quickItemB = 2;
        barY = 265;
        quickCooldownA = 0;
        quickCooldownB = 0;
        barX = 31;
        int[] menuOptions1 = {89, 90, 93, 94, 95, 96};
        int[] menuOptions2 = {89, 90, 94, 95, 96};
        defaultMenuItems = new int[]{89, 90, 91, 93, 94, 95, 96};
        int[] menuOptions3 = {89, 90, 91, 94, 95, 96};
        int[] menuOptions4 = {89, 90, 94, 95, 96};
        logoY = 140;
        titlePromptShown = true;
        cursor = 0;
        scrollTextY = 5;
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
        hourRollover = true;
        lastFrameTime = 0L;
        canContinue = true;
        canRetry = true;
        flashTimer = 0;
        statusPanelX = 20;
        statusPanelY = 40;
        statusPanelWidth = 200;
        statusPanelHeight = 190;
        countersPending = true;
        appliedGain = 0;
        applyRemainingGain = false;
        countingFrames = 10;
        countingSkipped = false;
        appliedSkillGain = 0;
        rewardItemIds = new int[]{0, 1, 2, 3, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
        firstItemId = 0;
        firstItemAmount = 0;
        secondItemId = 0;
        secondItemAmount = 0;
        hasPendingItems = false;
        menuPage = 0;
        menuFocus = 10;
        mainQuestTab = true;
        lastQuestIndex = 0;
        panelX = 20;
        panelY = 50;
        menuPanelWidth = 200;
        menuPanelHeight = 250;
        borderWidth = 3;
        panelColor = -1442840576;
        borderColor = -1426063361;
        innerColor = -1111661056;
        barColor = -1438043077;
        rightIconSelected = true;
        barShown = false;
        systemMenuRowHeight = 30;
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
        saveScreenPhase = 1;
        recheckSlots = true;
        // Uses menuPanelHeight set just above: 250 - 54 - 80 = 116.
        slotListHeight = menuPanelHeight - 54 - 80;
        slotDetailHeight = 78;
        detailOffsetY = 150;
        listOffsetY = 40;
        detailLineHeight = 25;
        debugPage = 0;
        targetMap = 0;
        waveCount = 0;
        topRightSlot = 1;
        armorSlot = 3;
        accessorySlot = 2;
        equippedItems = new int[4];
        gold = 300;
        // Subtracts eight border widths, since borderWidth << 3 is 3 * 8 = 24. So 200 - 24 = 176
        // for both box widths.
        bagTopBoxWidth = menuPanelWidth - (borderWidth << 3);
        bagBottomBoxWidth = menuPanelWidth - (borderWidth << 3);
        cellWidth = 32;
        cellHeight = 33;
        scrollIndex = 0;
        itemTextScroll = 0;
        cursorCell = 0;
        itemSlots = new int[40];
        itemIndex = 0;
        reservePool = 10000;
        bigReservePool = 100000;
        activeReserve = 0;
        upgradeSteps = new int[]{2, 1, 1, 1};
        firePetBonus = new int[4];
        counterB = new int[4];
        windPetBonus = new int[4];
        upgradeBaseCost = 500;
        upgradeCostStep = 200;
        shopMenuRow = 0;
        buyBrowseState = 1;
        buyState = 1;
        shopMenuOpen = true;
        tradeQuantity = 1;
        shopItems = new int[20];
        fillIndex = 0;
        sellState = 0;
        itemMenuY = 149;
        statBonuses = new int[6];
        confirmOpen = true;
        barWidth = 0;
        loadPercent = 10;
        barHeight = 0;
        selectedSlot = 1;
        loadMenuStage = 0;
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
        lastTextLine = -1;
        textLine = -1;
        colorTable = new int[][]{{16777215, 4533803}, {65535, 65535}, {4533803, 16742208}, {16711680, 4734269},
                {16711680, 4533803}};
        listPos = new int[2];
        pageEffectSpawned = false;
        dialogKind = 0;
        messageFrames = 0;
        messageOpen = false;
        dialogScrollY = 0;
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
            fadeActive = false;
        }
        // Without force, a call made while a fade runs changes nothing.
        if (!fadeActive) {
            fadeFlags = flags;
            // Restarts the step counter, so the new fade begins at its first frame.
            fadeElapsed = 0;
            fadeLength = duration;
            fadeActive = true;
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
                    alphaOut = alpha * fadeElapsed / fadeLength;
                } else {
                    alphaOut = alpha * (fadeLength - fadeElapsed) / fadeLength;
                }
                // Keeps the RGB of fadeColor and puts the scaled alpha in the top byte.
                drawRoundedBox(0, 0, 240, 320, fadeColor & 0xffffff | alphaOut << 24, graphics);
            } else {
                // Neither fade bit is set, so the colour is drawn with its own alpha on every
                // step.
                drawRoundedBox(0, 0, 240, 320, fadeColor, graphics);
            }
            // The step advances only for a non-negative length. Once it passes the length, fadeActive
            // clears, but the overlay keeps being drawn while the flags still match.
            if (fadeLength >= 0 && ++fadeElapsed > fadeLength) {
                fadeActive = false;
            }
        }
        // The caption is checked apart from mask and fade progress. It needs a level loaded and a
        // valid textLine into GameCanvas.stageTexts.
        if ((fadeFlags & 4) != 0 && lastTextLine != -1 && textLine >= 0) {
            drawWrappedTextHeight(GameCanvas.stageTexts[textLine], graphics, 120, 54, 220, 0xffffff, 17, 0, 0, 240, 320);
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
        if (ringFrame >= 5) {
            return;
        }
        int ring = 2;
        // Counter 0 to 2 gives 2 rings, 3 gives 2*2/3 = 1, and 4 gives 2*1/3 = 0. Frame 4 draws
        // nothing but still moves the counter to 5.
        if (ringFrame >= 2) {
            ring = 2 * (5 - ringFrame) / 3;
        }
        for (int ringIdx = 0; ringIdx < ring; ringIdx++) {
            // The multiply and divide bind before the shift, and the shift before the OR. With 2
            // rings, the outer ring gets alpha 255 and the inner ring 127.
            int color = 0xff0000 | 255 * (ring - ringIdx) / ring << 24;
            // The 320-based value is the height span and the 240-based value the width span. Ring
            // i outlines the screen inset by i pixels, so ring 1 runs x 1..238 and y 1..318.
            int rectHeight = 320 - (ringIdx << 1) - 1;
            int rectWidth = 240 - (ringIdx << 1) - 1;
            int insetY = ringIdx;
            int insetX = ringIdx;
            int[] xs = {insetX, insetX + rectWidth, insetX + rectWidth, insetX};
            int[] ys = {insetY, insetY, insetY + rectHeight, insetY + rectHeight};
            // Nokia DirectGraphics draws the closed outline with a per-pixel ARGB colour, so the
            // alpha above takes effect.
            DirectUtils.getDirectGraphics(graphics).drawPolygon(xs, 0, ys, 0, 4, color);
        }
        // One step per call, so the border fades over successive frames.
        ringFrame++;
    }

    public static void resetShake(int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {
        // A new shake is loaded only when none is active or the last one passed 10 ticks.
        // Otherwise the running shake continues unchanged. The values are fixed, and the arguments
        // do not change them.
        if (shakeTicks > 10 || shakeAmplitude == 0) {
            // Loads a Y-only shake of 1 px. Traced through updateShake: tick 0 moves cameraY by -1
            // and decays the amplitude to 0, so the next call returns at once.
            shakeMoveAxes = 2;
            shakeAmplitude = 1;
            shakeDecay = 1;
            shakeDuration = 3;
            shakeFlipAxes = 2;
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
        int offsetX = shakeAmplitude * ((shakeFlipAxes & 1) != 0 && shakeTicks % 2 == 0 ? -1 : 1);
        int offsetY = shakeAmplitude * ((shakeFlipAxes & 2) != 0 && shakeTicks % 2 == 0 ? -1 : 1);
        // Offsets are added to the camera each active call. This method never subtracts them
        // afterwards.
        if ((shakeMoveAxes & 1) != 0) {
            GameCanvas.cameraX += offsetX;
        }
        if ((shakeMoveAxes & 2) != 0) {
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
     * Recomputes the player's maximum stats and the four combatStats from heroLevel, so call
     * it after any of these inputs change. Each heroLevel uses a row of 7 entries in
     * GameCanvas.levelStats, starting at (heroLevel - 1) * 7, and only the first six are read.
     * heroLevel 2 reads entries 7 to 12. heroLevel must be at least 1, or the index goes
     * negative.
     */
    static void updatePlayerStats() {
        Actor.player.maxStats[0] = GameCanvas.levelStats[(Actor.heroLevel - 1) * 7] + statBonuses[0];
        Actor.player.maxStats[1] = GameCanvas.levelStats[(Actor.heroLevel - 1) * 7 + 1] + statBonuses[1];
        // Adds the firePet and windPet petStats set by updatePetStats, so stale values carry over if
        // that has not run first.
        Actor.combatStats[0] = GameCanvas.levelStats[(Actor.heroLevel - 1) * 7 + 2] + statBonuses[2] + Actor.firePet.petStats[0] + Actor.windPet.petStats[0];
        Actor.combatStats[1] = GameCanvas.levelStats[(Actor.heroLevel - 1) * 7 + 3] + statBonuses[3] + Actor.firePet.petStats[1] + Actor.windPet.petStats[1];
        Actor.combatStats[2] = GameCanvas.levelStats[(Actor.heroLevel - 1) * 7 + 4] + statBonuses[4] + Actor.firePet.petStats[2] + Actor.windPet.petStats[2];
        Actor.combatStats[3] = GameCanvas.levelStats[(Actor.heroLevel - 1) * 7 + 5] + statBonuses[5] + Actor.firePet.petStats[3] + Actor.windPet.petStats[3];
        // Copies combatStats[0] into player stat 2 after it is recomputed.
        Actor.player.stats[2] = Actor.combatStats[0];
    }

    /**
     * Each rank value uses a row of four entries. Subtraction binds before the shift, so the
     * base is (rank - 1) * 4. For rank 3 this reads entries 8 to 11, then adds the
     * per-slot firePetBonus values.
     */
    public static void updatePetStats() {
        Actor.firePet.petStats[0] = Tables.firePetStats[Actor.rank - 1 << 2] + firePetBonus[0];
        Actor.firePet.petStats[1] = Tables.firePetStats[(Actor.rank - 1 << 2) + 1] + firePetBonus[1];
        Actor.firePet.petStats[2] = Tables.firePetStats[(Actor.rank - 1 << 2) + 2] + firePetBonus[2];
        Actor.firePet.petStats[3] = Tables.firePetStats[(Actor.rank - 1 << 2) + 3] + firePetBonus[3];
        // The same row base in windPetStats, plus per-slot windPetBonus, gives the windPet petStats.
        Actor.windPet.petStats[0] = Tables.windPetStats[Actor.rank - 1 << 2] + windPetBonus[0];
        Actor.windPet.petStats[1] = Tables.windPetStats[(Actor.rank - 1 << 2) + 1] + windPetBonus[1];
        Actor.windPet.petStats[2] = Tables.windPetStats[(Actor.rank - 1 << 2) + 2] + windPetBonus[2];
        Actor.windPet.petStats[3] = Tables.windPetStats[(Actor.rank - 1 << 2) + 3] + windPetBonus[3];
        // Uses one entry per rank, not four.
        Actor.nextRankPoints = Tables.costTable[Actor.rank - 1];
    }

    // 每 7500 帧两个计数各减一，最小为 0
    static void tickCounters() {
        // Fires on ticks 1, 7501, 15001 and so on, since the remainder must equal 1.
        if (GameCanvas.stateTicks % 7500 == 1) {
            int widthValue;
            // The post-decrement compares the old value. If it was 0 or less, the result is
            // clamped to 0.
            if (Actor.baseHp-- <= 0) {
                widthValue = 0;
            } else {
                // This already holds old - 1. The extra decrement on the next line is overwritten
                // below, so 5 becomes 4, 0 stays 0, and -3 becomes 0.
                widthValue = Actor.baseHp;
                Actor.baseHp = widthValue - 1;
            }
            Actor.baseHp = widthValue;
            int heightValue;
            // Same clamped decrement for baseMp.
            if (Actor.baseMp-- <= 0) {
                heightValue = 0;
            } else {
                heightValue = Actor.baseMp;
                Actor.baseMp = heightValue - 1;
            }
            Actor.baseMp = heightValue;
        }
    }

   /**
    * Refills both player stats to their maxima.
    */
   static void refillStats() {
      Actor.player.stats[0] = Actor.player.maxStats[0];
      Actor.player.stats[1] = Actor.player.maxStats[1];
   }

   static void refreshClock() {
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

   public static void drawWorld(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setClip(0, 0, 240, 320);
      // The box stays up until the countdown reaches zero or a key is pressed; clearing
      // keyPressedMask keeps that press from also reaching the checks further down this frame.
      if (messageFrames > 0) {
         drawRoundedBox(30, 60, 180, 150, -872415232, graphics);
         drawWrappedTextHeight(dialogTitle, graphics, 120, 70, 150, 16777215, 17, 0, 5, 240, 300);
         drawWrappedTextHeight(dialogBody, graphics, 120, 110, 150, 16777215, 17, 0, 5, 240, 300);
         messageOpen = true;
         --messageFrames;
         if (GameCanvas.isAnyKeyPressed() && messageOpen) {
            messageOpen = false;
            GameCanvas.keyPressedMask = 0;
            messageFrames = 0;
         }
      }

      if (GameCanvas.focusMode) {
         // textLine walks the stageTexts lines up to lastTextLine. Once the last one finishes, both
         // are set to -1, which turns the box off (the dialog action then ends focus mode).
         if (textLine >= 0) {
            if (textLine <= lastTextLine) {
               char first;
               if ((first = GameCanvas.stageTexts[textLine].charAt(0)) == '[') {
                  try {
                     // The parsed value is not kept; lines starting with '[' only trigger a clip
                     // reset.
                     Integer.parseInt(GameCanvas.stageTexts[textLine].substring(1, 2));
                  } catch (Exception ignored) {
                  }

                  resetClip(graphics);
               }

               graphics.setClip(0, 0, 240, 320);
               int boxHeight = 55;
               int boxWidth = 229;
               int boxY = 245;
               int boxX = 5;
               int borderColor = 5846560;
               int innerColor = 15526042;
               graphics.setColor(borderColor);
               graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
               graphics.drawRect(7, 247, 225, 51);
               graphics.setColor(innerColor);
               graphics.drawRect(6, 246, 227, 53);
               drawRoundedBox(7, 248, 226, 50, -930590680, graphics);
               graphics.setClip(0, 0, 240, 320);

               try {
                  graphics.setClip(0, 0, 240, 320);
                  // a result of -1 means the current line has been shown completely
                  if ((listPos = layoutMarkedText(GameCanvas.stageTexts[textLine].substring(2, GameCanvas.stageTexts[textLine].length()), graphics, listPos[0], listPos[1], 20, 248, 205, 50, 1, true))[0] == -1) {
                     if (++textLine <= lastTextLine) {
                        listPos[0] = 0;
                        listPos[1] = 0;
                     } else {
                        listPos[0] = 0;
                        listPos[1] = 0;
                        textLine = -1;
                        lastTextLine = -1;
                     }
                  }
               } catch (Exception e) {
                  e.printStackTrace();
               }
            } else {
               listPos[0] = 0;
               listPos[1] = 0;
               textLine = -1;
               lastTextLine = -1;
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
         GameCanvas.actors[0].drawFrame(0, 12, 2, -3, false, false);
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
         // Frames 41/42 and actor 11/12 follow petKind; other types draw neither.
         switch(Actor.petKind) {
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
         if (barState != 10) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(3342336);
            graphics.fillRect(123 - barWidth / 2, 129, barWidth, 3);
            graphics.setColor(16777215);
            graphics.fillRect(120 - barWidth / 2, 128, barWidth, 2);
            drawWrappedTextHeight(title, graphics, 120, 132 - (barHeight / 2 > 23 ? 23 : barHeight / 2), 240, 0, 17, 0, 0, 240, 128);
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
      if (hasPendingItems && messageFrames == 0) {
         resetClip(graphics);
         drawRoundedBox(38, 103, 164, 94, -1442840576, graphics);
         drawRoundedBox(40, 105, 160, 90, 1157627903, graphics);
         drawWrappedTextHeight(GameCanvas.textA[209], graphics, 120, panelY + 80, 190, 65535, 65, 0, 0, 240, 320);
         if (firstItemAmount != 0) {
            // Item 19 shows the stored name string; other ids look up their name in textA at index
            // id * 2.
            if (firstItemId == 19) {
               drawWrappedTextHeight(new StringBuffer().append(firstItemName).append(" X ").append(firstItemAmount).toString(), graphics, 120, panelY + 100, 240, 16742208, 65, 0, 0, 240, 320);
            } else {
               drawWrappedTextHeight(new StringBuffer().append(GameCanvas.textA[firstItemId << 1]).append(" X ").append(firstItemAmount).toString(), graphics, 120, panelY + 100, 240, 16742208, 65, 0, 0, 240, 320);
            }
         }

         if (secondItemAmount != 0) {
            if (secondItemId == 19) {
               drawWrappedTextHeight(new StringBuffer().append(secondItemName).append(" X ").append(secondItemAmount).toString(), graphics, 120, panelY + 125, 240, 16742208, 65, 0, 0, 240, 320);
            } else {
               drawWrappedTextHeight(new StringBuffer().append(GameCanvas.textA[secondItemId << 1]).append(" X ").append(secondItemAmount).toString(), graphics, 120, panelY + 125, 240, 16742208, 65, 0, 0, 240, 320);
            }
         }

         if (GameCanvas.isAnyKeyPressed()) {
            hasPendingItems = false;
            firstItemId = 0;
            firstItemAmount = 0;
            secondItemId = 0;
            secondItemAmount = 0;
         }
      }

      drawBottomBar(graphics);
      // Key 2048 adds 10000 gold while gold is below 9999999 and returns before the rest of
      // drawWorld. Key 8192 raises heroLevel up to 50, reads nextLevelExp from
      // levelStats[heroLevel * 7 - 1] and refills both stats.
      if (GameCanvas.isKeyPressed(2048)) {
         if (gold < 9999999) {
            gold += 10000;
            return;
         }
      } else if (GameCanvas.isKeyPressed(8192) && Actor.heroLevel < 50) {
         ++Actor.heroLevel;
         updatePlayerStats();
         Actor.nextLevelExp = GameCanvas.levelStats[Actor.heroLevel * 7 - 1];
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
         GameCanvas.actors[0].drawFrame(0, 6, 6, 297, false, false);
         GameCanvas.actors[0].drawFrame(0, 7, 216, 297, false, false);
      }
   }

   /**
    * Swaps petKind between 11 and 12 and leaves any other value as it is.
    */
   static void toggleMode() {
      switch(Actor.petKind) {
      case 11:
         Actor.petKind = 12;
         return;
      case 12:
         Actor.petKind = 11;
      default:
      }
   }

   /**
    * Any key leaves this box by switching to game state 9.
    */
   static void drawNoticeBox(Graphics graphics) {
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
      GameCanvas.actors[0].drawFrame(0, 4, 6, 297, false, false);
      GameCanvas.actors[0].drawFrame(0, 5, 216, 297, false, false);
   }

   /**
    * Any key calls resetGame; the hint bar is drawn after the text either way.
    */
   static void drawQuitNotice(Graphics graphics) {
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
    * Any key clears systemMenuCursor before calling resetGame.
    */
   static void drawResetNotice(Graphics graphics) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(0);
      graphics.fillRect(0, 0, 240, 320);
      drawWrappedTextHeight(GameCanvas.textA[215], graphics, 120, 160, 240, 16777215, 17, 0, 0, 240, 320);
      if (GameCanvas.isAnyKeyPressed()) {
         systemMenuCursor = 0;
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
            dialogState = 1;
            (new SendThread(6, "1065000000 ", message)).start();
         }
         break;
      case 1:
         drawWrappedTextHeight("正在发送......", graphics, 120, 160, 240, 16777215, 17, 0, 0, 240, 320);
         break;
      case 2:
         drawWrappedTextHeight("发送成功，按任意键返回主菜单", graphics, 120, 160, 240, 16777215, 17, 0, 0, 240, 320);
         // Both result screens clear systemMenuCursor, reset the game and return dialogState to 0 so
         // the next visit starts from the first screen.
         if (GameCanvas.isAnyKeyPressed()) {
            systemMenuCursor = 0;
            resetGame();
            dialogState = 0;
         }
         break;
      case 3:
         drawWrappedTextHeight("发送失败......按任意键返回", graphics, 120, 160, 240, 16777215, 17, 0, 0, 240, 320);
         if (GameCanvas.isAnyKeyPressed()) {
            systemMenuCursor = 0;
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
         // sending, and the next visit starts from the first screen.
         if (GameCanvas.isKeyPressed(131072)) {
            dialogState = 0;
         } else if (GameCanvas.isKeyPressed(65536)) {
            systemMenuCursor = 0;
            resetGame();
            dialogState = 0;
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
      resetClip(graphics);
      graphics.setColor(2697513);
      graphics.fillRoundRect(40, 3, 133, 13, 10, 10);
      graphics.setColor(16777215);
      graphics.fillRect(barX + 15, 8, 120, 3);

      // positions of the player and the other actors on the level strip
      for(int slot = 1; slot < GameCanvas.actorSlots.length - 1; ++slot) {
         if (slot != 1 && slot != 2 && slot != 3) {
            if (GameCanvas.actorSlots[0] != null) {
               resetClip(graphics);
               graphics.setColor(16711680);
               // posX >> 8 gives whole units, scaled so 335 maps to 125 pixels, e.g. posX 335 << 8
               // puts the marker at barX + 131.
               graphics.fillRect(barX + 6 + 125 * (GameCanvas.actorSlots[0].posX >> 8) / 335, 6, 6, 6);
            }

            if (GameCanvas.actorSlots[slot] != null && GameCanvas.actorSlots[slot].shellId >= 0) {
               resetClip(graphics);
               graphics.setColor(255);
               graphics.fillRect(barX + 6 + 125 * (GameCanvas.actorSlots[slot].posX >> 8) / 335, 6, 6, 6);
            }
         }
      }

      resetClip(graphics);
      graphics.setColor(13521414);
      graphics.fillRoundRect(36, 16, 48, 15, 10, 10);
      GameCanvas.actors[0].drawFrame(0, 0, 70, 18, false, false, graphics);
      GameCanvas.actors[0].drawFrame(0, 0, 50, 18, true, false, graphics);
      GameCanvas.actors[3].drawFrame(0, 24, 57, 20, false, false, graphics);
      switch(Actor.petKind) {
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
      // The clip height shrinks as the active companion's rechargeTicks grows, which reveals less of
      // the overlay on the portrait.
      graphics.setClip(3, 2, 36, 36 - Actor.activePet.rechargeTicks / 2);
      drawRoundedBox(3, 2, 36, 36, 1996488704, graphics);
      graphics.setClip(0, 0, 240, screenHeight);
      // The count is held above the low 8 bits of an inventory entry, so a slot is drawn only when
      // that count is positive.
      if (quickItemA != -1 && GameCanvas.inventory[GameCanvas.findItemSlot(quickItemA)] >> 8 > 0) {
         GameCanvas.actors[9].drawFrame(0, quickItemA, 188, barY + 14, false, false, graphics);
         // The overlay height is quickCooldownA / 4, e.g. 112 covers the full 28 pixels and 0 covers
         // nothing, so it shrinks as the counter runs down.
         graphics.setClip(185, barY + 11, 28, quickCooldownA / 4);
         drawRoundedBox(185, barY + 11, 28, 28, 1996488704, graphics);
         resetClip(graphics);
      }

      if (quickItemB != -1 && GameCanvas.inventory[GameCanvas.findItemSlot(quickItemB)] >> 8 > 0) {
         GameCanvas.actors[9].drawFrame(0, quickItemB, 215, barY + 14, false, false, graphics);
         graphics.setClip(212, barY + 11, 28, quickCooldownB / 4);
         drawRoundedBox(212, barY + 11, 28, 28, 1996488704, graphics);
         resetClip(graphics);
         graphics.setColor(255);
         graphics.fillArc(208, barY + 5, 15, 15, 0, 360);
         graphics.fillArc(179, barY + 5, 15, 15, 0, 360);
         drawNumber(9, 12, 212, barY + 9, 68, graphics);
         drawNumber(7, 12, 183, barY + 9, 68, graphics);
      }

      // quickCooldownA and quickCooldownB lose one per HUD frame and stop at zero, which makes the slot
      // overlays shrink away.
      if (quickCooldownA > 0) {
         --quickCooldownA;
      }

      if (quickCooldownB > 0) {
         --quickCooldownB;
      }

   }

    /**
     * Index of the loading tip: 117 plus randomRange(0, 9) before a load.
     */
    static int tipIndex;

    /**
     * Fills a bar of fixed height 9 from x, y over a share of width proportional to value/max,
     * then draws a line in fillEnd along its bottom row. With value 30, max 120 and width 100,
     * percent is 25 and 25 pixels are filled; because percent is an integer, shares below 1% draw
     * nothing. A max of zero throws ArithmeticException. The border branch stays off while
     * showBorder is 0.
     */
    static void drawProgressBar(Graphics graphics, int spare1, int spare2, int x,
            int y, int width, int spare3, int max, int value, boolean unusedFlag) {
        int showFill = 0;
        int showBorder = 0;
        int barH = 9;
        int percent = value * 100 / max;
        int fillColor = 16771092;
        int fillEnd = 0;
        // Resets the clip to the full screen so an earlier clip cannot cut the bar.
        graphics.setClip(0, 0, 240, 320);
        if (showBorder != 0) {
            graphics.setColor(47, 47, 47);
            graphics.fillRect(x, y, width, barH);
            graphics.setColor(69, 53, 2);
            graphics.drawLine(x, y + barH - 1, x + width - 1, y + barH - 1);
        }
        if (percent != 0) {
            int fillLen = width * percent / 100;
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, fillLen, barH);
            graphics.setColor(fillEnd);
            graphics.drawLine(x, y + barH - 1, x + fillLen - 1, y + barH - 1);
        }
    }

    /**
     * Fills a rounded rectangle with 10-pixel corner arcs and leaves the given colour set on
     * graphics.
     */
    static void drawRoundedBox(int x, int y, int w, int h, int color, Graphics graphics) {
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
        titleMenuItems = defaultMenuItems;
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
        if (titlePromptShown) {
            drawFontString(GameCanvas.textA[88], screenWidth / 2, logoY + 78, 17, graphics, 16777215, 4533803, font);
        } else {
            // Each item id gets its own x offset inside the box, and item 91 also passes 1 as
            // drawCharRow's fifth argument. Ids not listed here draw no label.
            switch (titleMenuItems[cursorStep]) {
                case 89:
                    drawCharRow(GameCanvas.textA[titleMenuItems[cursorStep]], screenWidth / 2 - 33, logoY + 85, 0, 0, 0, graphics);
                    break;
                case 90:
                case 93:
                case 94:
                case 96:
                    drawCharRow(GameCanvas.textA[titleMenuItems[cursorStep]], screenWidth / 2 - 28, logoY + 85, 0, 0, 0, graphics);
                    break;
                case 91:
                    drawCharRow(GameCanvas.textA[titleMenuItems[cursorStep]], screenWidth / 2 - 35, logoY + 85, 0, 1, 0, graphics);
                    break;
                case 95:
                    drawCharRow(GameCanvas.textA[titleMenuItems[cursorStep]], screenWidth / 2 - 15, logoY + 85, 0, 0, 0, graphics);
            }
        }
        if (titlePromptShown) {
            if (GameCanvas.isAnyKeyPressed()) {
                titlePromptShown = false;
            }
        } else if (GameCanvas.isKeyPressed(5)) {
            // The test compares the old value. In the else branch cursorStep already holds the
            // decremented value and the two stores leave it there, so index 3 becomes 2 while
            // index 0 wraps to the last item.
            if (cursorStep-- <= 0) {
                int j = titleMenuItems.length - 1;
                cursorStep = j;
                cursorStep = j;
            } else {
                int i = cursorStep;
                cursorStep = i - 1;
                cursorStep = i;
            }
        } else if (GameCanvas.isKeyPressed(10)) {
            // Index length-1 wraps to 0; otherwise the post-increment stands, so 2 becomes 3.
            if (cursorStep++ >= titleMenuItems.length - 1) {
                int j = 0;
                cursorStep = j;
                cursorStep = j;
            } else {
                int i = cursorStep;
                cursorStep = i + 1;
                cursorStep = i;
            }
        } else if (GameCanvas.isKeyPressed(1114112)) {
            switch (titleMenuItems[cursorStep]) {
                case 89:
                    // Once the clock has run out, item 89 starts the roll animation instead of
                    // leaving. Otherwise it picks tipIndex from 117 plus randomRange(0, 9)
                    // and goes to state 10, dropping the font sprite and the background image.
                    if (soundOn) {
                        animating = true;
                    } else {
                        tipIndex = 117 + GameCanvas.randomRange(0, 9);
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
                bonusCount = 0;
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
     * Shows textA[104] on black at vertical offset scrollTextY, and held keys 1 and 2 scroll it 5
     * pixels per frame. drawWrappedTextHeight's return value is used as the text's extent for
     * wrapping.
     */
    static void drawScrollingText(Graphics graphics) {
        resetClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        int textHeight = drawWrappedTextHeight(GameCanvas.textA[104], graphics, 120, scrollTextY, 215, 16777215, 17, 0, 30, 240, 260);
        GameCanvas.actors[0].drawFrame(0, 3, 114, 10, false, false, graphics);
        GameCanvas.actors[0].drawFrame(0, 3, 114, 310, false, true, graphics);
        GameCanvas.actors[0].drawFrame(0, 5, 216, 297, false, false);
        // Wraps the scroll: below -extent+80 the text jumps to 280, and above 290 it jumps back to
        // -extent+80. With an extent of 500 the range is -420 to 290.
        if (scrollTextY < -textHeight + 80) {
            scrollTextY = 280;
        } else if (scrollTextY > 290) {
            scrollTextY = -textHeight + 80;
        }
        // Key 131072 returns to previousState and resets scrollTextY to 5, so the next scrolling
        // screen starts at y 5.
        if (GameCanvas.isKeyPressed(131072)) {
            scrollTextY = 5;
            GameCanvas.setGameState(GameCanvas.previousState);
        } else if (GameCanvas.isKeyHeld(1)) {
            scrollTextY += 5;
        } else if (GameCanvas.isKeyHeld(2)) {
            scrollTextY -= 5;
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
        int textHeight = drawWrappedTextHeight(GameCanvas.textA[103], graphics, 120, scrollTextY, 215, 16777215, 17, 0, 30, 240, 260);
        GameCanvas.actors[0].drawFrame(0, 5, 216, 297, false, false);
        // Bounds are checked before this frame's move, so the position can overshoot by one step
        // and then wraps on the next frame.
        if (scrollTextY < -textHeight + 80) {
            scrollTextY = 280;
        } else if (scrollTextY > 290) {
            scrollTextY = -textHeight + 80;
        }
        scrollTextY -= 3;
        if (GameCanvas.isKeyPressed(131072)) {
            scrollTextY = 5;
            GameCanvas.setGameState(GameCanvas.previousState);
        } else if (GameCanvas.isKeyHeld(1)) {
            scrollTextY += 7;
        } else if (GameCanvas.isKeyHeld(2)) {
            scrollTextY -= 7;
        }
    }

    /**
     * Shows one setting: the label textA[187] with a full-width colon, then textA[188] or
     * textA[189] depending on musicOn. Key 65536 toggles musicOn and starts or stops
     * music to match; key 131072 returns to previousState.
     */
    static void drawSoundSetting(Graphics graphics) {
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
        drawWrappedTextHeight(new StringBuffer().append(GameCanvas.textA[187]).append("\uff1a").toString(),
                graphics, screenWidth / 2 - 20, screenHeight / 2 + 5, 215, 16777215, 17, 0, 5, 240, 300);
        if (musicOn) {
            drawWrappedTextHeight(GameCanvas.textA[188], graphics, screenWidth / 2 + 40, screenHeight / 2 + 5, 215, 16777215, 17, 0, 0, 240, 320);
        } else {
            drawWrappedTextHeight(GameCanvas.textA[189], graphics, screenWidth / 2 + 40, screenHeight / 2 + 5, 215, 16777215, 17, 0, 0, 240, 320);
        }
        if (GameCanvas.isKeyPressed(131072)) {
            GameCanvas.setGameState(GameCanvas.previousState);
        } else if (GameCanvas.isKeyPressed(65536)) {
            if (musicOn) {
                musicOn = false;
                stopMusic();
            } else {
                musicOn = true;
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
     * returns to previousState.
     */
    static void drawLeaveConfirm(Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        drawWrappedTextHeight(GameCanvas.textA[217], graphics, 120, 145, 240, 16777215, 17, 0, 0, 240, 320);
        drawHints();
        if (GameCanvas.isKeyPressed(1114112)) {
            GameCanvas.setGameState(34);
        } else if (GameCanvas.isKeyPressed(131072)) {
            GameCanvas.setGameState(GameCanvas.previousState);
        }
    }

    /**
     * Black screen with a fixed prompt. One key returns to GameCanvas.previousState and another
     * goes to state 33; with no key the prompt simply repeats next frame.
     */
    static void paintQuitConfirm(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Anchor 17 is HCENTER | TOP, so x 120 is the horizontal centre of the 240-pixel screen.
        drawWrappedTextHeight("联网并退出游戏是否继续?", g, 120, 145, 240, 16777215, 17, 0, 0, 240, 320);
        if (GameCanvas.isKeyPressed(1114112)) {
            GameCanvas.setGameState(GameCanvas.previousState);
        } else if (GameCanvas.isKeyPressed(131072)) {
            GameCanvas.setGameState(33);
        }
        // These two frames of actor 0 near the bottom corners are drawn after the key check, so
        // they still appear on the frame that changes state.
        GameCanvas.actors[0].drawFrame(0, 5, 6, 297, false, false);
        GameCanvas.actors[0].drawFrame(0, 4, 216, 297, false, false);
    }

    public static void paintSoundPrompt(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // One-pixel rows form a vertical gradient: row 0 gets (68, 220, 222) and row 320 gets
        // (228, 209, 116), so every component stays within 0 to 255.
        for (int i = 0; i <= 320; i++) {
            g.setColor(57 + (i / 2 + 11), 220 - i / 29, 222 - i / 3);
            g.fillRect(0, i, 240, 1);
        }
        drawHints();
        drawWrappedTextHeight(GameCanvas.textA[127], g, 120, 100, 240, 0, 17, 0, 0, 240, 320);
        drawWrappedTextHeight(GameCanvas.textA[128], g, 120, 128, 240, 0, 17, 0, 0, 240, 320);
        drawWrappedTextHeight(GameCanvas.textA[129], g, 120, 150, 240, 0, 17, 0, 0, 240, 320);
        // Both keys lead to state 16 and only musicOn records which one was pressed; it is
        // assigned before setGameState, so it already holds the choice when the state switches.
        if (GameCanvas.isKeyPressed(65536)) {
            musicOn = true;
            GameCanvas.setGameState(16);
        } else {
            if (GameCanvas.isKeyPressed(131072)) {
                musicOn = false;
                GameCanvas.setGameState(16);
            }
        }
    }

    /**
     * Result screen: the same gradient, two text lines, the time of day from
     * TurnState.getClock(3), and a line joining elapsedMinutes and day with two text fragments.
     */
    public static void paintResultScreen(Graphics g) {
        refreshClock();
        g.setClip(0, 0, 240, 320);
        // Unlike paintSoundPrompt, the gradient runs to screenHeight rather than a fixed 320, using
        // the same colour formula.
        for (int i = 0; i <= screenHeight; i++) {
            g.setColor(57 + (i / 2 + 11), 220 - i / 29, 222 - i / 3);
            g.fillRect(0, i, 240, 1);
        }
        drawHints();
        drawWrappedTextHeight(GameCanvas.textA[130], g, 120, 50, 180, 0, 17, 0, 0, 240, 320);
        drawWrappedTextHeight(GameCanvas.textA[131], g, 120, 145, screenWidth, 0, 17, 0, 0, 240, 320);
        // hours:minutes:seconds within the current day
        drawWrappedTextHeight(TurnState.getClock(3) % 86400 / 3600 + ":" + TurnState.getClock(3) % 86400 % 3600 / 60 + ":" + TurnState.getClock(3) % 86400 % 60, g, 120, 200, screenWidth, 0, 17, 0, 0, 240, 320);
        // Drawn at y 180, above the clock line at y 200 even though it comes after it in the code.
        drawWrappedTextHeight(elapsedMinutes + GameCanvas.textA[178] + day + GameCanvas.textA[179], g, 120, 180, screenWidth, 0, 17, 0, 0, 240, 320);
        // tipIndex is set to 117 plus GameCanvas.randomRange(0, 9) and loadPercent is cleared before
        // entering state 11, so that state starts from these values.
        if (GameCanvas.isKeyPressed(65536)) {
            tipIndex = 117 + GameCanvas.randomRange(0, 9);
            loadPercent = 0;
            GameCanvas.setGameState(11);
        } else if (GameCanvas.isKeyPressed(131072)) {
            GameCanvas.requestExit();
        }
    }

    /**
     * Each frame draws the panel, advances both progress counters, draws the bars and numbers, and
     * then handles the confirm key in two stages.
     */
    public static void paintStatusPanel(Graphics g) {
        resetClip(g);
        drawRoundedBox(statusPanelX, statusPanelY, statusPanelWidth, statusPanelHeight, barColor, g);
        // The inner box is inset by 3 pixels on every side, leaving a 3-pixel border in barColor.
        drawRoundedBox(statusPanelX + 3, statusPanelY + 3, statusPanelWidth - 6, statusPanelHeight - 6, innerColor, g);
        resetClip(g);
        drawRoundedBox(statusPanelX + 5, statusPanelY + 28, statusPanelWidth - 10, 113, barColor, g);
        drawRoundedBox(statusPanelX + 5, statusPanelY + 28 + 115, statusPanelWidth - 10, 40, barColor, g);
        drawFontString(GameCanvas.textA[158], 120, statusPanelY + 3, 17, g, 65535, 4533803, font);
        GameCanvas.actors[14].drawFrame(0, 0, statusPanelX + 30, statusPanelY + 80, false, false, g);
        // petKind picks a frame of actor 9 and a frame of actor 11 or 12; any other type
        // draws neither.
        switch (Actor.petKind) {
            case 11:
                GameCanvas.actors[9].drawFrame(0, 41, statusPanelX + 5, statusPanelY + 145, false, false, g);
                GameCanvas.actors[11].drawFrame(0, 6, statusPanelX + 22, statusPanelY + 175, false, false, g);
                break;
            case 12:
                GameCanvas.actors[9].drawFrame(0, 42, statusPanelX + 5, statusPanelY + 145, false, false, g);
                GameCanvas.actors[12].drawFrame(0, 0, statusPanelX + 22, statusPanelY + 175, false, false, g);
                break;
        }
        resetClip(g);
        // The four combatStats appear at y 30, 50, 70 and 90 in the order 0, 2, 1, 3, and the
        // gain checks below use the same rows.
        drawFontString(GameCanvas.textA[132] + Actor.combatStats[0], 90, statusPanelY + 30, 20, g, 65535, 4533803, font);
        drawFontString(GameCanvas.textA[136] + Actor.combatStats[2], 90, statusPanelY + 50, 20, g, 65535, 4533803, font);
        drawFontString(GameCanvas.textA[133] + Actor.combatStats[1], 90, statusPanelY + 70, 20, g, 65535, 4533803, font);
        drawFontString(GameCanvas.textA[137] + Actor.combatStats[3], 90, statusPanelY + 90, 20, g, 65535, 4533803, font);
        if (leveledUp) {
            // The threshold for heroLevel sits at index heroLevel*7-1, the last entry of a
            // seven-wide row, so (heroLevel-2)*7 is the row one level lower. For example,
            // heroLevel 5 uses indices 23 to 26 against a threshold at 34. heroLevel must be at
            // least 2 here.
            int base0 = GameCanvas.levelStats[(Actor.heroLevel - 2) * 7 + 2] + statBonuses[2] + Actor.firePet.petStats[0] + Actor.windPet.petStats[0];
            int base2 = GameCanvas.levelStats[(Actor.heroLevel - 2) * 7 + 4] + statBonuses[4] + Actor.firePet.petStats[2] + Actor.windPet.petStats[2];
            int base1 = GameCanvas.levelStats[(Actor.heroLevel - 2) * 7 + 3] + statBonuses[3] + Actor.firePet.petStats[1] + Actor.windPet.petStats[1];
            int base3 = GameCanvas.levelStats[(Actor.heroLevel - 2) * 7 + 5] + statBonuses[5] + Actor.firePet.petStats[3] + Actor.windPet.petStats[3];
            int gain0 = Actor.combatStats[0] - base0;
            int gain2 = Actor.combatStats[2] - base2;
            int gain1 = Actor.combatStats[1] - base1;
            int gain3 = Actor.combatStats[3] - base3;
            // Only a positive gain draws its marker frame at x 165 and its number at x 180, on the
            // line of the matching stat.
            if (gain0 > 0) {
                GameCanvas.actors[0].drawFrame(0, 3, 165, statusPanelY + 33, false, false, g);
                resetClip(g);
                drawFontString(gain0 + "", 180, statusPanelY + 30, 20, g, 65535, 4533803, font);
            }
            if (gain2 > 0) {
                GameCanvas.actors[0].drawFrame(0, 3, 165, statusPanelY + 53, false, false, g);
                resetClip(g);
                drawFontString(gain2 + "", 180, statusPanelY + 50, 20, g, 65535, 4533803, font);
            }
            if (gain1 > 0) {
                GameCanvas.actors[0].drawFrame(0, 3, 165, statusPanelY + 73, false, false, g);
                resetClip(g);
                drawFontString(gain1 + "", 180, statusPanelY + 70, 20, g, 65535, 4533803, font);
            }
            if (gain3 > 0) {
                GameCanvas.actors[0].drawFrame(0, 3, 165, statusPanelY + 93, false, false, g);
                resetClip(g);
                drawFontString(gain3 + "", 180, statusPanelY + 90, 20, g, 65535, 4533803, font);
            }
        }
        // Both updates run before the counters are drawn, so the bars already show this frame's
        // step.
        updateLevelProgress();
        updateSkillProgress();
        if (countersPending) {
            levelGainLeft = levelGainTotal;
            skillGainLeft = skillGainTotal;
        }
        countersPending = false;
        // The step matches the one updateLevelProgress uses. With levelGainTotal 35 the step is 10, so
        // the counter shows 35, 25, 15, 5, then clamps to 0.
        if (levelGainTotal > 100) {
            levelGainLeft = levelGainLeft - 20 < 0 ? 0 : levelGainLeft - 20;
        } else if (levelGainTotal >= 10) {
            levelGainLeft = levelGainLeft - 10 < 0 ? 0 : levelGainLeft - 10;
        } else {
            levelGainLeft = levelGainLeft - 2 < 0 ? 0 : levelGainLeft - 2;
        }
        if (skillGainTotal > 100) {
            skillGainLeft = skillGainLeft - 20 < 0 ? 0 : skillGainLeft - 20;
        } else if (skillGainTotal >= 10) {
            skillGainLeft = skillGainLeft - 10 < 0 ? 0 : skillGainLeft - 10;
        } else {
            skillGainLeft = skillGainLeft - 2 < 0 ? 0 : skillGainLeft - 2;
        }
        resetClip(g);
        // Filled rounded box behind the level text drawn at y 82.
        g.setColor(13521414);
        g.fillRoundRect(statusPanelX + 7, statusPanelY + 85, 50, 20, 10, 10);
        drawFontString(GameCanvas.textA[157] + Actor.heroLevel, 8 + panelX, 82 + statusPanelY, 20, g, 65535, 4533803, font);
        drawFontString(GameCanvas.textA[162], 8 + panelX, 115 + statusPanelY, 20, g, 65535, 4533803, font);
        drawFontString(GameCanvas.textA[161], 43 + panelX, 150 + statusPanelY, 20, g, 65535, 4533803, font);
        resetClip(g);
        g.setColor(0);
        g.drawRect(62 + panelX, 122 + statusPanelY, 74, 9);
        g.drawRect(79 + panelX + 20, 157 + statusPanelY, 61, 9);
        resetClip(g);
        // The level bar is built from Actor.nextLevelExp and Actor.experience, and the skill bar from
        // Actor.nextRankPoints and Actor.rankPoints.
        drawProgressBar(g, 16771092, 0, 63 + panelX, 123 + statusPanelY, 73, 9, Actor.nextLevelExp, Actor.experience, false);
        drawProgressBar(g, 16771092, 0, 80 + panelX + 20, 158 + statusPanelY, 60, 9, Actor.nextRankPoints, Actor.rankPoints, false);
        drawNumber(Actor.experience, 12, 115, statusPanelY + 115, 72, g);
        drawNumber(-1, 12, 115, statusPanelY + 115, 72, g);
        drawNumber(Actor.nextLevelExp, 12, 123, statusPanelY + 115, 68, g);
        drawNumber(Actor.rankPoints, 12, 145, statusPanelY + 150, 72, g);
        drawNumber(-1, 12, 145, statusPanelY + 150, 72, g);
        drawNumber(Actor.nextRankPoints, 12, 152, statusPanelY + 150, 68, g);
        // Once experience has reached nextLevelExp, as at the level cap where the two are set equal, the
        // countdown is forced to 0. That also makes the next confirm press close the panel.
        if (Actor.experience >= Actor.nextLevelExp) {
            levelGainLeft = 0;
            drawNumber(0, 12, panelX + 163, 125 + statusPanelY, 65, g);
        } else {
            if (!countingSkipped) {
                drawNumber(levelGainLeft, 12, panelX + 163, 125 + statusPanelY, 65, g);
            } else {
                drawNumber(levelGainLeft, 12, panelX + 163, 125 + statusPanelY, 65, g);
            }
        }
        if (levelGainLeft > 0) {
            GameCanvas.actors[0].drawFrame(0, 3, 170, statusPanelY + 120, false, false, g);
        }
        // The first press while counting sets applyRemainingGain and countingSkipped so the next
        // frame's updates apply everything at once. A press with the countdown at 0 closes the
        // panel.
        if (GameCanvas.isKeyPressed(1114112)) {
            if (levelGainLeft > 0) {
                // first press skips the counting animation
                applyRemainingGain = true;
                countingSkipped = true;
                levelGainLeft = 0;
                skillGainLeft = 0;
            } else {
                // These flags and counters are reset so the next panel starts clean, and
                // countersPending makes it reload its countdowns.
                applyRemainingGain = false;
                countersPending = true;
                leveledUp = false;
                countingSkipped = false;
                appliedGain = 0;
                appliedSkillGain = 0;
                levelGainLeft = 0;
                skillGainLeft = 0;
                GameCanvas.switchRenderMode(1);
                GameCanvas.setGameState(9);
                Actor.player.facingLeft = false;
                Actor.player.direction = 8;
                Actor.player.setState(1, 2, 0, 0);
                // Rewards are rolled only while stage is below 43.
                if (stage < 43) {
                    if (GameCanvas.activeGroup != null && GameCanvas.getItemCount(19) < GameCanvas.activeGroup.getCount(0)) {
                        GameCanvas.notifyGroups(2, -1);
                    }
                    firstRewardCount = 1;
                    // Random brackets: up to 20 gives id 0 or 1 by heroLevel, up to 40 gives 2 or
                    // 3, up to 50 gives 4 or 5 by coin flip, up to 55 gives 6 or 7, up to 60 gives
                    // 13, up to 62 gives 14, and higher gives nothing.
                    int i = GameCanvas.randomRange(0, 100);
                    if (i <= 20) {
                        int index;
                        if (Actor.heroLevel <= 20) {
                            index = 0;
                        } else {
                            index = 1;
                        }
                        addItemReward(rewardItemIds[index], firstRewardCount, "");
                    } else {
                        if (i <= 40) {
                            int index;
                            if (Actor.heroLevel <= 20) {
                                index = 2;
                            } else {
                                index = 3;
                            }
                            addItemReward(rewardItemIds[index], firstRewardCount, "");
                        } else if (i <= 50) {
                            int index;
                            if (GameCanvas.randomRange(0, 1) == 0) {
                                index = 4;
                            } else {
                                index = 5;
                            }
                            addItemReward(rewardItemIds[index], firstRewardCount, "");
                        } else if (i <= 55) {
                            int index;
                            if (GameCanvas.randomRange(0, 1) == 0) {
                                index = 6;
                            } else {
                                index = 7;
                            }
                            addItemReward(rewardItemIds[index], firstRewardCount, "");
                        } else if (i <= 60) {
                            addItemReward(rewardItemIds[13], firstRewardCount, "");
                        } else if (i <= 62) {
                            addItemReward(rewardItemIds[14], firstRewardCount, "");
                        }
                    }
                    // An independent second roll: up to 40 gives one item whose id steps from
                    // rewardItemIds[8] to rewardItemIds[12] with heroLevel in bands of 10.
                    i = GameCanvas.randomRange(0, 100);
                    secondRewardCount = 1;
                    if (i <= 40) {
                        if (Actor.heroLevel <= 10) {
                            addItemReward(rewardItemIds[8], secondRewardCount, "");
                        } else {
                            if (Actor.heroLevel <= 20) {
                                addItemReward(rewardItemIds[9], secondRewardCount, "");
                            } else if (Actor.heroLevel <= 30) {
                                addItemReward(rewardItemIds[10], secondRewardCount, "");
                            } else if (Actor.heroLevel <= 40) {
                                addItemReward(rewardItemIds[11], secondRewardCount, "");
                            } else {
                                addItemReward(rewardItemIds[12], secondRewardCount, "");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds Actor.battleExp to Actor.experience, either stepwise while gameState is 17 or in one lump
     * after a skip. Each time experience reaches nextLevelExp it raises heroLevel, refills two player
     * stats and loads the next threshold.
     */
    private static void updateLevelProgress() {
        // At the cap of 50, experience and nextLevelExp are set to the same threshold and there is
        // nothing left to count.
        if (Actor.heroLevel >= 50) {
            Actor.heroLevel = 50;
            Actor.experience = Actor.nextLevelExp = GameCanvas.levelStats[Actor.heroLevel * 7 - 1];
            levelGainTotal = 0;
            countingFrames++;
        } else {
            // heroLevel must be at least 1, or the index falls below 0.
            Actor.nextLevelExp = GameCanvas.levelStats[Actor.heroLevel * 7 - 1];
            levelGainTotal = Actor.battleExp;
            // Once appliedGain reaches levelGainTotal nothing more is added, so later frames leave
            // experience and nextLevelExp unchanged.
            if (appliedGain >= levelGainTotal) {
                return;
            }
            // The step grows with the total (20 above 100, 10 from 10, otherwise 2), so large
            // gains finish in a handful of frames. It counts only when it is added to experience
            // below; the lump sum adds whatever appliedGain has not yet counted.
            if (GameCanvas.gameState == 17 && !countingSkipped) {
                if (levelGainTotal > 100) {
                    appliedGain += 20;
                    countingFrames++;
                } else if (levelGainTotal >= 10) {
                    appliedGain += 10;
                    countingFrames++;
                } else {
                    appliedGain += 2;
                    countingFrames++;
                }
                // the last step adds only what is left of the gain
                if (appliedGain > levelGainTotal) Actor.experience -= appliedGain - levelGainTotal;
            }
            if (countingSkipped) {
                if (Actor.experience >= Actor.nextLevelExp) {
                    carryPoints = Actor.experience + levelGainTotal - appliedGain;
                    while (carryPoints >= Actor.nextLevelExp) {
                        leveledUp = true;
                        countingFrames = 0;
                        if (Actor.heroLevel >= 50) {
                            Actor.heroLevel = 50;
                        } else {
                            Actor.heroLevel++;
                        }
                        updatePlayerStats();
                        carryPoints = Actor.experience - Actor.nextLevelExp;
                        Actor.nextLevelExp = GameCanvas.levelStats[Actor.heroLevel * 7 - 1];
                        // Every level up refills the first two player stats to their maximums.
                        Actor.player.stats[0] = Actor.player.maxStats[0];
                        Actor.player.stats[1] = Actor.player.maxStats[1];
                        Actor.experience = carryPoints;
                    }
                }
                // Lump sum example: experience 80, levelGainTotal 50, appliedGain 20 and
                // nextLevelExp 100 give carryPoints 110, which is one level up with 10 left. That 10
                // becomes the new experience, and setting appliedGain to levelGainTotal makes later
                // frames return early.
                if (applyRemainingGain) {
                    // apply the remaining gain at once
                    carryPoints = Actor.experience + levelGainTotal - appliedGain;
                    while (carryPoints >= Actor.nextLevelExp) {
                        leveledUp = true;
                        countingFrames = 0;
                        if (Actor.heroLevel >= 50) {
                            Actor.heroLevel = 50;
                        } else {
                            Actor.heroLevel++;
                        }
                        updatePlayerStats();
                        carryPoints -= Actor.nextLevelExp;
                        Actor.nextLevelExp = GameCanvas.levelStats[Actor.heroLevel * 7 - 1];
                        Actor.player.stats[0] = Actor.player.maxStats[0];
                        Actor.player.stats[1] = Actor.player.maxStats[1];
                        Actor.experience = carryPoints;
                    }
                    Actor.experience = carryPoints;
                    appliedGain = levelGainTotal;
                    return;
                }
            } else {
                if (GameCanvas.gameState == 17) {
                    if (levelGainTotal > 100) {
                        Actor.experience += 20;
                        countingFrames++;
                    } else if (levelGainTotal >= 10) {
                        Actor.experience += 10;
                        countingFrames++;
                    } else {
                        Actor.experience += 2;
                        countingFrames++;
                    }
                }
                // The loop handles several levels at once. For example, experience 95 plus a step of
                // 10 against nextLevelExp 100 raises the level once and leaves experience 5 against
                // the next threshold.
                if (Actor.experience >= Actor.nextLevelExp) {
                    while (Actor.experience >= Actor.nextLevelExp) {
                        leveledUp = true;
                        countingFrames = 0;
                        if (Actor.heroLevel >= 50) {
                            Actor.heroLevel = 50;
                        } else {
                            Actor.heroLevel++;
                        }
                        updatePlayerStats();
                        Actor.experience -= Actor.nextLevelExp;
                        Actor.nextLevelExp = GameCanvas.levelStats[Actor.heroLevel * 7 - 1];
                        Actor.player.stats[0] = Actor.player.maxStats[0];
                        Actor.player.stats[1] = Actor.player.maxStats[1];
                    }
                }
            }
        }
    }

    /**
     * Mirrors updateLevelProgress for the skill counter. It uses rank capped at 20,
     * thresholds from costTable[rank-1], the same Actor.battleExp total, and updatePetStats
     * after each rise, and it never touches countingFrames or the player stats.
     */
    private static void updateSkillProgress() {
        if (Actor.rank >= 20) {
            Actor.rank = 20;
            Actor.rankPoints = Actor.nextRankPoints = costTable[Actor.rank - 1];
            skillGainTotal = 0;
        } else {
            // rank must be at least 1, or the index falls below 0.
            Actor.nextRankPoints = costTable[Actor.rank - 1];
            skillGainTotal = Actor.battleExp;
            // Once appliedSkillGain reaches skillGainTotal, nothing more is added to rankPoints.
            if (appliedSkillGain >= skillGainTotal) {
                return;
            }
            if (GameCanvas.gameState == 17 && !countingSkipped) {
                if (skillGainTotal > 100) {
                    appliedSkillGain += 20;
                } else if (skillGainTotal >= 10) {
                    appliedSkillGain += 10;
                } else {
                    appliedSkillGain += 2;
                }
                if (appliedSkillGain > skillGainTotal) Actor.rankPoints -= appliedSkillGain - skillGainTotal;
            }
            if (countingSkipped) {
                if (Actor.rankPoints >= Actor.nextRankPoints) {
                    carrySkillPoints = Actor.rankPoints + skillGainTotal - appliedSkillGain;
                    while (carrySkillPoints >= Actor.nextRankPoints) {
                        if (Actor.rank >= 20) {
                            Actor.rank = 20;
                        } else {
                            Actor.rank++;
                        }
                        carrySkillPoints = Actor.rankPoints - Actor.nextRankPoints;
                        Actor.nextRankPoints = costTable[Actor.rank - 1];
                        Actor.rankPoints = carrySkillPoints;
                        updatePetStats();
                    }
                }
                if (applyRemainingGain) {
                    // apply the remaining gain at once
                    carrySkillPoints = Actor.rankPoints + skillGainTotal - appliedSkillGain;
                    while (carrySkillPoints >= Actor.nextRankPoints) {
                        if (Actor.rank >= 20) {
                            Actor.rank = 20;
                        } else {
                            Actor.rank++;
                        }
                        carrySkillPoints -= Actor.nextRankPoints;
                        Actor.nextRankPoints = costTable[Actor.rank - 1];
                        Actor.rankPoints = carrySkillPoints;
                        updatePetStats();
                    }
                    Actor.rankPoints = carrySkillPoints;
                    appliedSkillGain = skillGainTotal;
                    return;
                }
            } else {
                if (GameCanvas.gameState == 17) {
                    if (skillGainTotal > 100) {
                        Actor.rankPoints += 20;
                    } else if (skillGainTotal >= 10) {
                        Actor.rankPoints += 10;
                    } else {
                        Actor.rankPoints += 2;
                    }
                }
                if (Actor.rankPoints >= Actor.nextRankPoints) {
                    // Each pass spends one threshold and loads the next from costTable, so a large
                    // rankPoints can raise several levels in one frame.
                    while (Actor.rankPoints >= Actor.nextRankPoints) {
                        if (Actor.rank >= 20) {
                            Actor.rank = 20;
                        } else {
                            Actor.rank++;
                        }
                        Actor.rankPoints -= Actor.nextRankPoints;
                        Actor.nextRankPoints = costTable[Actor.rank - 1];
                        updatePetStats();
                    }
                }
            }
        }
    }

    /**
     * Records a reward for display in one of two slots and always adds it to the inventory, then
     * compacts the items.
     */
    public static void addItemReward(int id, int count, String name) {
        hasPendingItems = true;
        int amount = count * amountScale;
        // A record is taken only with a positive amount. A repeated id adds to its record, and a
        // third distinct id goes only into the inventory.
        if (firstItemId == 0 && firstItemAmount == 0 && amount > 0) {
            firstItemId = id;
            firstItemAmount = amount;
            if (name != null && name.length() > 0) {
                firstItemName = name;
            }
        } else {
            if (firstItemId == id) {
                firstItemAmount += amount;
            } else {
                if (secondItemId == 0 && secondItemAmount == 0 && amount > 0) {
                    secondItemId = id;
                    secondItemAmount = amount;
                    if (name != null && name.length() > 0) {
                        secondItemName = name;
                    }
                } else {
                    if (secondItemId == id) {
                        secondItemAmount += amount;
                    }
                }
            }
        }
        // inventory entries hold the item id in the low 8 bits and the amount above them
        int i;
        // When the id has no slot, the scan leaves freeInventorySlot at the highest empty index
        // among the first 40.
        if ((i = GameCanvas.findItemSlot(id)) == -1) {
            for (int s = 0; s < 40; s++) {
                if (GameCanvas.inventory[s] == 0) {
                    GameCanvas.freeInventorySlot = s;
                }
            }
            // Packing example: a slot holding id 5 with amount 3 is 773, and adding 2 gives
            // (3+2)<<8 plus 5, which is 1285. The id must fit in 8 bits.
            GameCanvas.inventory[GameCanvas.freeInventorySlot] = id + ((GameCanvas.inventory[GameCanvas.freeInventorySlot] >> 8) + amount << 8);
        } else {
            GameCanvas.inventory[i] = id + ((GameCanvas.inventory[i] >> 8) + amount << 8);
        }
        // Runs after every change, including when the id already had a slot.
        collectBagItems();
    }

  
  // Draws the menu screen for the current page and then handles its key input.
  public static void drawInGameMenu(Graphics g)
  {
    // The three boxes shrink by borderWidth per side each time so they nest: with borderWidth 3
    // the middle box is 6 pixels narrower and the inner box 12 pixels narrower than the outer one.
    resetClip(g);
    
    drawRoundedBox(panelX, panelY, menuPanelWidth, menuPanelHeight, panelColor, g);
    drawRoundedBox(panelX + borderWidth, panelY + borderWidth, menuPanelWidth - (borderWidth << 1), menuPanelHeight - (borderWidth << 1), borderColor, g);
    drawRoundedBox(panelX + (borderWidth << 1), panelY + (borderWidth << 1), menuPanelWidth - (borderWidth << 2), menuPanelHeight - (borderWidth << 2), innerColor, g);
    // In tab mode a square is drawn behind the icon for menuPage; tabs are 39 pixels apart, so
    // menuPage 2 puts it at panelX + 105.
    if (menuFocus == 10)
    {
      resetClip(g);
      g.setColor(16772972);
      g.fillRect(panelX + 27 + menuPage * 39, panelY + 6, 30, 30);
    }
    // Tab icons are frames 8 to 11 of actor 0, at the same 39-pixel spacing as the highlight.
    GameCanvas.actors[0].drawFrame(0, 8, panelX + 30, panelY + 6, false, false, g);
    GameCanvas.actors[0].drawFrame(0, 9, panelX + 30 + 39, panelY + 6, false, false, g);
    GameCanvas.actors[0].drawFrame(0, 10, panelX + 30 + 78, panelY + 6, false, false, g);
    GameCanvas.actors[0].drawFrame(0, 11, panelX + 28 + 117, panelY + 6, false, false, g);
    
    resetClip(g);
    g.setColor(3613975);
    g.fillRect(panelX + 20, panelY + 35, menuPanelWidth - 40, 23);
    // Pages 11 and 15 to 18 are dialogs opened from page 1 and share its title; page 12 opens from
    // page 0 and shares its title.
    switch (menuPage)
    {
	    case 0: 
	    case 12: 
	    drawFontString(GameCanvas.textA[140], 120, panelY + 35, 17, g, 65535, 4533803, font);
	    
	    break;
	    case 1: 
	    case 11: 
	    case 15: 
	    case 16: 
	    case 17: 
	    case 18: 
	    drawFontString(GameCanvas.textA[139], 120, panelY + 35, 17, g, 65535, 4533803, font);
	    
	    break;
	    case 2: 
	    drawFontString(GameCanvas.textA[143], 120, panelY + 35, 17, g, 65535, 4533803, font);
	    
	    break;
	    case 3: 
	    drawFontString(GameCanvas.textA[142], 120, panelY + 35, 17, g, 65535, 4533803, font);
    }
    
    // Dialog pages first draw the page they open from and then overlay their own box.
    switch (menuPage)
    {
    case 0: 
      drawEquipPanel(g);
      
      break;
    case 1: 
      drawBagPanel(g);
      
      break;
    case 2: 
    case 14: 
      // Stats page, also drawn for status 14: updatePetStats runs first, then in statuses 2 and
      // 14 actor 0 frame 0 is drawn twice, the first one flipped, either side of centre.
      updatePetStats();
      
      int textWidth = 0;
      resetClip(g);
      drawRoundedBox(panelX + 15, panelY + 100, menuPanelWidth - 30, 30, panelColor, g);
      drawRoundedBox(80, panelY + 60, 80, 45, panelColor, g);
      if ((menuFocus == 2) || (menuFocus == 14))
      {
        GameCanvas.actors[0].drawFrame(0, 0, screenWidth / 2 - 25, panelY + 80, true, false, g);
        GameCanvas.actors[0].drawFrame(0, 0, screenWidth / 2 + 25, panelY + 80, false, false, g);
      }
      resetClip(g);
      // Label is textA[157] followed by Actor.rank.
      drawFontString(new StringBuffer().append(GameCanvas.textA[157]).append(Actor.rank).toString(), 180, panelY + 105, 24, g, 65535, 4533803, font);
      
      // Only petKind 11 and 12 get a picture and name here; any other type leaves these areas
      // empty.
      switch (Actor.petKind)
      {
      case 11: 
        GameCanvas.actors[9].drawFrame(0, 41, screenWidth / 2 - 19, panelY + 68, false, false, g);
        GameCanvas.actors[11].drawFrame(0, 6, screenWidth / 2, panelY + 95, false, false, g);
        resetClip(g);
        drawFontString(GameCanvas.textA[149], 60, panelY + 105, 20, g, 65535, 4533803, font);
        
        break;
      case 12: 
        GameCanvas.actors[9].drawFrame(0, 42, screenWidth / 2 - 18, panelY + 68, false, false, g);
        GameCanvas.actors[12].drawFrame(0, 0, screenWidth / 2, panelY + 98, false, false, g);
        resetClip(g);
        drawFontString(GameCanvas.textA[151], 60, panelY + 105, 20, g, 65535, 4533803, font);
      }
      
      switch (Actor.petKind)
      {
      case 11: 
        GameCanvas.actors[9].drawFrame(0, 45, screenWidth / 2 - 70, panelY + 70, false, false, g);
        GameCanvas.actors[9].drawFrame(0, 44, screenWidth / 2 + 45, panelY + 70, false, false, g);
        
        break;
      case 12: 
        GameCanvas.actors[9].drawFrame(0, 46, screenWidth / 2 - 70, panelY + 70, false, false, g);
        GameCanvas.actors[9].drawFrame(0, 47, screenWidth / 2 + 45, panelY + 70, false, false, g);
      }
      
      // Marker goes right of centre when rightIconSelected is true and left otherwise, matching the
      // description chosen below.
      if ((menuFocus == 2) || (menuFocus == 14)) {
        if (rightIconSelected) {
          GameCanvas.actors[0].drawFrame(0, 1, screenWidth / 2 + 40, panelY + 65, false, false, g);
        } else {
          GameCanvas.actors[0].drawFrame(0, 1, screenWidth / 2 - 75, panelY + 65, false, false, g);
        }
      }
      resetClip(g);
      drawRoundedBox(panelX + 5, panelY + 53 + 75 + 3, menuPanelWidth - 10, 45, panelColor, g);
      drawRoundedBox(panelX + 5, panelY + 41 + 75 + 55 + 6, menuPanelWidth - 10, 20, panelColor, g);
      // Type 11 reads Actor.firePet.petStats and type 12 reads Actor.windPet.petStats; both fill a
      // two-by-two grid with indices 0 and 2 on the left and 1 and 3 on the right.
      switch (Actor.petKind)
      {
      case 11: 
        drawFontString(new StringBuffer().append(GameCanvas.textA[132]).append("  ").append(Actor.firePet.petStats[0]).toString(), 40, panelY + 53 + 75 + 3, 20, g, 65535, 4533803, font);
        
        drawFontString(new StringBuffer().append(GameCanvas.textA[136]).append("  ").append(Actor.firePet.petStats[2]).toString(), 40, panelY + 53 + 75 + 23, 20, g, 65535, 4533803, font);
        
        drawFontString(new StringBuffer().append(GameCanvas.textA[133]).append("  ").append(Actor.firePet.petStats[1]).toString(), 200, panelY + 53 + 75 + 3, 24, g, 65535, 4533803, font);
        
        drawFontString(new StringBuffer().append(GameCanvas.textA[137]).append("  ").append(Actor.firePet.petStats[3]).toString(), 200, panelY + 53 + 75 + 23, 24, g, 65535, 4533803, font);
        
        if (rightIconSelected) {
          // Text is drawn at screenWidth / 2 + tickerX, and the returned value is compared with the
          // box width below to decide on scrolling.
          textWidth = drawWrappedTextWidth(GameCanvas.textA[224], g, screenWidth / 2 + tickerX, panelY + 45 + 75 + 55, screenWidth * 3, 16777215, 20, panelX + 18, 0, menuPanelWidth - 37, 320);
        } else {
          textWidth = drawWrappedTextWidth(GameCanvas.textA[225], g, screenWidth / 2 + tickerX, panelY + 45 + 75 + 55, screenWidth * 3, 16777215, 20, panelX + 18, 0, menuPanelWidth - 37, 320);
        }
        break;
      case 12: 
        drawFontString(new StringBuffer().append(GameCanvas.textA[132]).append("  ").append(Actor.windPet.petStats[0]).toString(), 40, panelY + 53 + 75 + 3, 20, g, 65535, 4533803, font);
        
        drawFontString(new StringBuffer().append(GameCanvas.textA[136]).append("  ").append(Actor.windPet.petStats[2]).toString(), 40, panelY + 53 + 75 + 23, 20, g, 65535, 4533803, font);
        
        drawFontString(new StringBuffer().append(GameCanvas.textA[137]).append("  ").append(Actor.windPet.petStats[3]).toString(), 200, panelY + 53 + 75 + 23, 24, g, 65535, 4533803, font);
        
        drawFontString(new StringBuffer().append(GameCanvas.textA[133]).append("  ").append(Actor.windPet.petStats[1]).toString(), 200, panelY + 53 + 75 + 3, 24, g, 65535, 4533803, font);
        
        if (rightIconSelected) {
          textWidth = drawWrappedTextWidth(GameCanvas.textA[228], g, screenWidth / 2 + tickerX, panelY + 45 + 75 + 55, screenWidth * 3, 16777215, 20, panelX + 18, 0, menuPanelWidth - 37, 320);
        } else {
          textWidth = drawWrappedTextWidth(GameCanvas.textA[229], g, screenWidth / 2 + tickerX, panelY + 45 + 75 + 55, screenWidth * 3, 16777215, 20, panelX + 18, 0, menuPanelWidth - 37, 320);
        }
        break;
      }
      
      // scroll text that is wider than the box, restarting once it has passed
      if (textWidth > menuPanelWidth - 37)
      {
        // Each frame moves the text 3 pixels left until tickerX reaches -textWidth minus half the
        // box, then restarts it at half the box: with a 180-pixel box and textWidth 300 it runs
        // from 90 down to -390. Text that fits leaves tickerX unchanged.
        if (tickerX > -textWidth - (menuPanelWidth - 37) / 2)
        {
          tickerX -= 3;
        }
        else
        {
          tickerX = ((menuPanelWidth - 37) / 2);
        }
      }
      break;
    case 3: 
      drawQuestPanel(g);
      
      break;
    case 11: 
      // Item submenu over the item list; the clip is set to the whole 240 by 320 area before the
      // overlay boxes are drawn.
      drawBagPanel(g);
      
      g.setClip(0, 0, 240, 320);
      drawRoundedBox(panelX + 15, 110, 160, 85, 1157627903, g);
      drawRoundedBox(panelX + 17, 112, 156, 81, -1442840576, g);
      resetClip(g);
      g.setColor(16769792);
      // Highlight bar moves 25 pixels per option: itemMenuCursor 0, 1 or 2 puts it at y 122, 147 or
      // 172.
      g.fillRect(62, 122 + itemMenuCursor * 25, 105, 20);
      // itemMenuKind 1 shows three labels and kinds 2, 4 and 5 show two; kind 3 shows none.
      switch (itemMenuKind)
      {
      case 1: 
        resetClip(g);
        drawFontString(GameCanvas.textA[168], panelX + 95, itemMenuY - 28, 17, g, 65535, 4533803, font);
        
        drawFontString(GameCanvas.textA[169], panelX + 95, itemMenuY - 3, 17, g, 65535, 4533803, font);
        
        drawFontString(GameCanvas.textA[170], panelX + 95, itemMenuY + 22, 17, g, 65535, 4533803, font);
        
        break;
      case 2: 
      case 5: 
        resetClip(g);
        drawFontString(GameCanvas.textA[171], panelX + 95, itemMenuY - 28, 17, g, 65535, 4533803, font);
        
        drawFontString(GameCanvas.textA[172], panelX + 95, itemMenuY - 3, 17, g, 65535, 4533803, font);
        
        break;
      case 4: 
        resetClip(g);
        drawFontString(GameCanvas.textA[168], panelX + 95, itemMenuY - 28, 17, g, 65535, 4533803, font);
        
        drawFontString(GameCanvas.textA[173], panelX + 95, itemMenuY - 3, 17, g, 65535, 4533803, font);
      }
      
      break;
    case 12: 
      // Unequip confirmation over the equip page, with a fixed highlight row and a single label.
      drawEquipPanel(g);
      
      g.setClip(0, 0, 240, 320);
      drawRoundedBox(40, 110, 160, 85, 1157627903, g);
      drawRoundedBox(42, 112, 156, 81, -1442840576, g);
      resetClip(g);
      g.setColor(16769792);
      g.fillRect(65, 147, 105, 20);
      resetClip(g);
      drawFontString(GameCanvas.textA[172], panelX + 98, itemMenuY - 3, 17, g, 65535, 4533803, font);
      
      break;
    case 15: 
      // Message pages 15 to 18 each overlay a box sized to their text; page 16 appends upgradeCost
      // to its text.
      drawBagPanel(g);
      
      resetClip(g);
      drawRoundedBox(panelX + 23, panelY + 68, menuPanelWidth - 46, menuPanelHeight - 126, -855638017, g);
      drawRoundedBox(panelX + 25, panelY + 70, menuPanelWidth - 50, menuPanelHeight - 130, 2000050242, g);
      drawWrappedTextHeight(GameCanvas.textA[184], g, 120, panelY + 90, 115, 65280, 65, 0, 0, 240, 320);
      
      break;
    case 16: 
      drawBagPanel(g);
      
      resetClip(g);
      drawRoundedBox(panelX + 23, panelY + 68, menuPanelWidth - 46, menuPanelHeight - 106, -855638017, g);
      drawRoundedBox(panelX + 25, panelY + 70, menuPanelWidth - 50, menuPanelHeight - 110, 2000050242, g);
      drawWrappedTextHeight(new StringBuffer().append(GameCanvas.textA[185]).append(upgradeCost).toString(), g, 120, panelY + 90, 115, 65280, 65, 0, 0, 240, 320);
      
      break;
    case 17: 
      drawBagPanel(g);
      
      resetClip(g);
      drawRoundedBox(panelX + 33, panelY + 68, menuPanelWidth - 66, menuPanelHeight - 176, -855638017, g);
      drawRoundedBox(panelX + 35, panelY + 70, menuPanelWidth - 70, menuPanelHeight - 180, 2000050242, g);
      drawWrappedTextHeight(GameCanvas.textA[186], g, 120, panelY + 90, 115, 65280, 65, 0, 0, 240, 320);
      
      break;
    case 18: 
      drawBagPanel(g);
      
      resetClip(g);
      drawRoundedBox(panelX + 23, panelY + 68, menuPanelWidth - 46, menuPanelHeight - 146, -855638017, g);
      drawRoundedBox(panelX + 25, panelY + 70, menuPanelWidth - 50, menuPanelHeight - 150, 2000050242, g);
      drawWrappedTextHeight(GameCanvas.textA[211], g, 120, panelY + 90, 115, 65280, 65, 0, 0, 240, 320);
    }
    
    // Most branches return right after acting, so one key is normally handled per call.
    switch (menuFocus)
    {
    case 0: 
      // The post-increment idiom moves by exactly one: from 1, the test raises equipSlot to 2,
      // then equipSlot++ yields 2 and the assignment stores that 2, discarding the second
      // increment; from 3 it wraps to 0.
      if (GameCanvas.isKeyPressed(8))
      {
        // wrap-around step to the next slot
        if (equipSlot++ >= 3) {
          equipSlot = 0;
        } else {
          equipSlot = equipSlot++;
        }
        return;
      }
      // Steps back the same way, wrapping from 0 to 3.
      if (GameCanvas.isKeyPressed(4))
      {
        if (equipSlot-- <= 0) {
          equipSlot = 3;
        } else {
          equipSlot = equipSlot--;
        }
        return;
      }
      // From the top row (0 or 1) focus goes to the tab row; from the bottom row it moves up by 2.
      if (GameCanvas.isKeyPressed(1))
      {
        if (equipSlot < 2) {
          menuFocus = 10;
        } else {
          equipSlot -= 2;
        }
        return;
      }
      // Swaps rows within the same column.
      if (GameCanvas.isKeyPressed(2))
      {
        switch (equipSlot)
        {
        case 0: 
          equipSlot = 2;break;
        case 1: 
          equipSlot = 3;break;
        case 2: 
          equipSlot = 0;break;
        case 3: 
          equipSlot = 1;break;
        }
        return;
      }
      // Key 131072 leaves the menu for GameCanvas.previousState; most pages use it the same way.
      if (GameCanvas.isKeyPressed(131072))
      {
        GameCanvas.setGameState(GameCanvas.previousState);
        return;
      }
      // An occupied cell opens the unequip dialog; an empty cell, entry 0, does nothing.
      if ((GameCanvas.isKeyPressed(1114112)) && 
        (equippedItems[equipSlot] != 0))
      {
        menuFocus = 12;
        menuPage = 12;
        return;
      }
      break;
    case 1: 
      // On the top row with no scroll, focus returns to the tab row; on the top row otherwise the
      // list scrolls up 5; from the bottom row focus moves up by 5.
      if (GameCanvas.isKeyPressed(1))
      {
        if ((cursorCell <= 4) && (scrollIndex == 0)) {
          menuFocus = 10;
        } else if (cursorCell <= 4) {
          scrollIndex = (scrollIndex - 5 < 0 ? scrollIndex : scrollIndex - 5);
        } else {
          cursorCell = (cursorCell - 4 - 1 < 0 ? cursorCell : cursorCell - 4 - 1);
        }
        itemTextScroll = 0;
        return;
      }
      if (GameCanvas.isKeyPressed(131072))
      {
        GameCanvas.setGameState(GameCanvas.previousState);
        return;
      }
      // Leaving cell 9 also scrolls down 5, never past 30, and wraps to 5 so focus stays on the
      // bottom row; from 4 it also lands on 5.
      if (GameCanvas.isKeyPressed(8))
      {
        if (cursorCell == 9) {
          scrollIndex = (scrollIndex + 5 > 30 ? scrollIndex : scrollIndex + 5);
        }
        if (cursorCell++ >= 9) {
          cursorCell = 5;
        } else {
          cursorCell = cursorCell++;
        }
        itemTextScroll = 0;
        return;
      }
      // Mirrors the move right: leaving cell 0 scrolls up 5, never below 0, and wraps to 4.
      if (GameCanvas.isKeyPressed(4))
      {
        if (cursorCell == 0) {
          scrollIndex = (scrollIndex - 5 < 0 ? scrollIndex : scrollIndex - 5);
        }
        if (cursorCell-- <= 0) {
          cursorCell = 4;
        } else {
          cursorCell = cursorCell--;
        }
        itemTextScroll = 0;
        return;
      }
      // From the bottom row the list scrolls down; from the top row focus moves down by 5.
      if (GameCanvas.isKeyPressed(2))
      {
        if (cursorCell > 4) {
          scrollIndex = (scrollIndex + 5 > 30 ? scrollIndex : scrollIndex + 5);
        } else {
          cursorCell = (cursorCell + 4 + 1 > 9 ? cursorCell : cursorCell + 4 + 1);
        }
        itemTextScroll = 0;
        return;
      }
      // itemMenuKind by id: 0 to 3 is kind 1, 4 and 5 kind 5, 20 to 39 kind 2, 10 to 14 kind 3, and
      // any other id kind 4.
      if (GameCanvas.isKeyPressed(1114112))
      {
        if (scrollIndex + cursorCell <= 39)
        {
          if ((itemSlots[(scrollIndex + cursorCell)] & 0xFF) <= 3) {
            itemMenuKind = 1;
          } else if (((itemSlots[(scrollIndex + cursorCell)] & 0xFF) >= 4) && ((itemSlots[(scrollIndex + cursorCell)] & 0xFF) <= 5)) {
            itemMenuKind = 5;
          } else if (((itemSlots[(scrollIndex + cursorCell)] & 0xFF) >= 20) && ((itemSlots[(scrollIndex + cursorCell)] & 0xFF) <= 39)) {
            itemMenuKind = 2;
          } else if (((itemSlots[(scrollIndex + cursorCell)] & 0xFF) >= 10) && ((itemSlots[(scrollIndex + cursorCell)] & 0xFF) <= 14)) {
            itemMenuKind = 3;
          } else {
            itemMenuKind = 4;
          }
        }
        if (scrollIndex + cursorCell > 39) {
          return;
        }
        // Opens only when the count above the low 8 bits is positive, the kind is not 3 and
        // the id is not 19, starting on option 0; entry 773, count 3 with id 5, opens kind 5.
        if ((itemSlots[(scrollIndex + cursorCell)] >> 8 > 0) && (itemMenuKind != 3) && ((itemSlots[(scrollIndex + cursorCell)] & 0xFF) != 19))
        {
          itemMenuCursor = 0;
          menuFocus = 11;
          menuPage = 11;
          return;
        }
      }
      break;
    case 2: 
      // Key 1 gives focus to the tab row; key 12 switches the description and restarts its scroll
      // at the centre; key 2 calls toggleMode.
      if (GameCanvas.isKeyPressed(1))
      {
        menuFocus = 10;
        return;
      }
      if (GameCanvas.isKeyPressed(12))
      {
        tickerX = 0;
        rightIconSelected = !rightIconSelected;
        return;
      }
      if (GameCanvas.isKeyPressed(2))
      {
        toggleMode();
        return;
      }
      if (GameCanvas.isKeyPressed(131072))
      {
        GameCanvas.setGameState(GameCanvas.previousState);
        return;
      }
      break;
    case 3: 
      // Toggling mainQuestTab blocks or unblocks downward movement.
      if (GameCanvas.isKeyPressed(12))
      {
        mainQuestTab = !mainQuestTab;
        questTextScroll = 0;
        return;
      }
      if (GameCanvas.isKeyPressed(131072))
      {
        GameCanvas.setGameState(GameCanvas.previousState);
        questTextScroll = 0;
        return;
      }
      // Moves up, or to the tab row from row 0.
      if (GameCanvas.isKeyPressed(1))
      {
        if (listCursor == 0) {
          menuFocus = 10;
          return;
        }
        listCursor -= 1;
        questTextScroll = 0;
        return;
      }
      // Stops at lastQuestIndex: when listCursor already equals it, the test raises it past the
      // limit and the branch stores lastQuestIndex again.
      if ((GameCanvas.isKeyPressed(2)) && (!mainQuestTab))
      {
        if (listCursor++ >= lastQuestIndex) {
          listCursor = lastQuestIndex;
        } else {
          listCursor = listCursor++;
        }
        questTextScroll = 0;
        return;
      }
      break;
    case 10: 
      // Keys 4 and 8 cycle menuPage over 0 to 3 with wrap, using the same one-step idiom as the
      // equip page.
      if (GameCanvas.isKeyPressed(4))
      {
        if (menuPage-- <= 0) {
          menuPage = 3;
        } else {
          menuPage = menuPage--;
        }
        return;
      }
      if (GameCanvas.isKeyPressed(8))
      {
        if (menuPage++ >= 3) {
          menuPage = 0;
        } else {
          menuPage = menuPage++;
        }
        return;
      }
      if (GameCanvas.isKeyPressed(131072))
      {
        GameCanvas.setGameState(GameCanvas.previousState);
        return;
      }
      // Entering the highlighted tab copies menuPage into menuFocus, so drawing and input then
      // follow the same page.
      if (GameCanvas.isKeyPressed(2))
      {
        menuFocus = menuPage;
        return;
      }
      break;
    case 11: 
      // Whatever the kind, key 131072 at the end of this case returns to the list.
      switch (itemMenuKind)
      {
      case 1: 
        // Three options cycling 0 to 2: key 2 moves forward and key 1 backward.
        if (GameCanvas.isKeyPressed(2))
        {
          if (itemMenuCursor++ >= 2) {
            itemMenuCursor = 0;
          } else {
            itemMenuCursor = itemMenuCursor++;
          }
        }
        else
        {
          if (GameCanvas.isKeyPressed(1))
          {
            if (itemMenuCursor-- <= 0) {
              itemMenuCursor = 2;
            } else {
              itemMenuCursor = itemMenuCursor--;
            }
            break;
          }
          if (GameCanvas.isKeyPressed(1114112))
          {
            // Option 0 uses the item; options 1 and 2 store its id in quickItemA or quickItemB. All
            // three then return to the list.
            switch (itemMenuCursor)
            {
            case 0: 
              useItem(itemSlots[(scrollIndex + cursorCell)] & 0xFF);
              
              break;
            case 1: 
              itemMenuCursor = 0;
              quickItemA = (itemSlots[(scrollIndex + cursorCell)] & 0xFF);
              menuFocus = 1;
              menuPage = 1;
              
              break;
            case 2: 
              itemMenuCursor = 0;
              quickItemB = (itemSlots[(scrollIndex + cursorCell)] & 0xFF);
              menuFocus = 1;
              menuPage = 1;
            }
            
            menuFocus = 1;
            menuPage = 1;
          }
        }
        break;
      case 2: 
        // Kinds 2, 4 and 5 have two options, and both keys toggle itemMenuCursor between 0 and 1.
        if (GameCanvas.isKeyPressed(1))
        {
          if (itemMenuCursor-- <= 0) {
            itemMenuCursor = 1;
          } else {
            itemMenuCursor = itemMenuCursor--;
          }
        }
        else
        {
          if (GameCanvas.isKeyPressed(2))
          {
            if (itemMenuCursor++ > 0) {
              itemMenuCursor = 0;
            } else {
              itemMenuCursor = itemMenuCursor++;
            }
            break;
          }
          if (GameCanvas.isKeyPressed(1114112))
          {
            switch (itemMenuCursor)
            {
            case 0: 
              // Equipping needs Actor.heroLevel at least the item's seventh template entry, so
              // item 22 reads itemStats[160].
              int itemId = itemSlots[(scrollIndex + cursorCell)] & 0xFF;
              int canEquip = 0;
              // the item's required value sits in the last of its 7 template entries
              if (Actor.heroLevel < GameCanvas.itemStats[(itemId * 7 + 7 - 1)])
              {
                menuFocus = 13;
                menuPage = 13;
                canEquip = 0;
              }
              else
              {
                canEquip = 1;
              }
              if (canEquip != 0)
              {
                int i;
                // The current holder of the item's category is unequipped first: ids 20 to 24 use
                // equippedItems[armorSlot], 25 to 29 equippedItems[accessorySlot], 30 to 34
                // equippedItems[topRightSlot] and 35 to 39 equippedItems[0]. Kind 2 only holds ids 20 to
                // 39, so one range always matches.
                unequipItem(equippedItems[((i=itemSlots[(scrollIndex + cursorCell)] & 0xFF)<= 24)&&(i >= 20) ? armorSlot : i <= 29&&(i >= 25) ? accessorySlot : (i<= 34)&&(i >= 30) ? topRightSlot : (i<= 39)&&(i >= 35) ? 0 : -1]);
                equipItem(itemSlots[(scrollIndex + cursorCell)] & 0xFF);
              }
              break;
            case 1: 
              // Option 1 unequips this item; after either option the list returns.
              unequipItem(itemSlots[(scrollIndex + cursorCell)] & 0xFF);
            }
            
            menuFocus = 1;
            menuPage = 1;
          }
        }
        break;
      case 4: 
        if (GameCanvas.isKeyPressed(1))
        {
          if (itemMenuCursor-- <= 0) {
            itemMenuCursor = 1;
          } else {
            itemMenuCursor = itemMenuCursor--;
          }
        }
        else
        {
          if (GameCanvas.isKeyPressed(2))
          {
            if (itemMenuCursor++ > 0) {
              itemMenuCursor = 0;
            } else {
              itemMenuCursor = itemMenuCursor++;
            }
            break;
          }
          if (GameCanvas.isKeyPressed(1114112)) {
            switch (itemMenuCursor)
            {
            case 0: 
              switch (itemSlots[(scrollIndex + cursorCell)] & 0xFF)
              {
	              case 6: 
	              case 7: 
	              case 8: 
	              case 9: 
	              int itemId = itemSlots[(scrollIndex + cursorCell)] & 0xFF;
	              int statIndex = 0;
	              // Ids 6 to 9 select stat 0 to 3; the stat array follows the player type, and any
	              // other type keeps a fresh zero array, which gives the base price.
	              switch (itemId)
	              {
	              case 6: 
	                statIndex = 0;
	                
	                break;
	              case 7: 
	                statIndex = 1;
	                
	                break;
	              case 8: 
	                statIndex = 2;
	                
	                break;
	              case 9: 
	                statIndex = 3;
	              }
	              int[] stats = new int[4];
	              switch (Actor.petKind)
	              {
	              case 11: 
	                stats = firePetBonus;
	                
	                break;
	              case 12: 
	                stats = windPetBonus;
	              }
	              
	              // price grows with the number of upgrades already bought
	              int upgrades;
	              // With upgradeBaseCost 100, upgradeCostStep 50, a stat of 30 and a step of 10,
	              // upgrades is 3 and the price is 100 + 3 * 50 = 250; page 16 then asks for payment.
	              if ((upgrades = stats[statIndex] / upgradeSteps[statIndex]) == 0) {
	                upgradeCost = upgradeBaseCost;
	              } else {
	                upgradeCost = (upgradeBaseCost + upgrades * upgradeCostStep);
	              }
	              menuFocus = 16;
	              menuPage = 16;
	              
	              break;
	              case 15: 
	              case 16: 
	              // Ids 15 and 16 are used at once and the list returns.
	              useItem(itemSlots[(scrollIndex + cursorCell)] & 0xFF);
	              menuFocus = 1;
	              menuPage = 1;
	              
	              break;
	              case 17: 
	              // Id 17 acts only when TurnState.rowIndex is not -1: it restores stage and the
	              // player position from TurnState, sets the spawn values, switches to game state
	              // 22 and consumes one item. Otherwise message page 15 is shown.
	              if (TurnState.rowIndex != -1)
	              {
	                stage = TurnState.returnStage;
	                Actor.player.posX = TurnState.baseX;
	                Actor.player.posY = TurnState.baseY;
	                tipIndex = (117 + GameCanvas.randomRange(0, 9));
	                loadPercent = 0;
	                GameCanvas.setGameState(22);
	                // Consuming one keeps the id and lowers the count by one, since subtraction
	                // binds tighter than the shift: entry 785 (count 3, id 17) becomes 17 + (2 <<
	                // 8) = 529.
	                GameCanvas.inventory[indexOfItem(17)] = (17 + ((GameCanvas.inventory[indexOfItem(17)] >> 8) - 1 << 8));
	                
	                menuFocus = 1;
	                menuPage = 1;
	              }
	              else
	              {
	                menuPage = 15;
	                menuFocus = 15;
	              }
	              break;
	              case 18: 
                  int i;
	                if ((i = itemSlots[(scrollIndex + cursorCell)] & 0xFF) == 18)
	                {
	                  // Id 18 sets bit 0x4 and consumes one item the same way.
	                  stateFlags |= 0x4;
	                  GameCanvas.inventory[indexOfItem(i)] = (i + ((GameCanvas.inventory[indexOfItem(i)] >> 8) - 1 << 8));
	                  
	                  menuFocus = 1;
	                  menuPage = 1;
	              }
	              break;
		 }
	     break;
	     // Option 1 returns to the list without acting.
	     case 1: 
	      menuFocus = 1;
	      menuPage = 1;
	     }
	     
	    }
	    }
	    break;
       case 5: 
         if (GameCanvas.isKeyPressed(1))
         {
           if (itemMenuCursor-- <= 0) {
             itemMenuCursor = 1;
           } else {
             itemMenuCursor = itemMenuCursor--;
           }
         }
         else
         {
           if (GameCanvas.isKeyPressed(2))
           {
            if (itemMenuCursor++ > 0) {
              itemMenuCursor = 0;
            } else {
              itemMenuCursor = itemMenuCursor++;
            }
            break;
          }
          if (GameCanvas.isKeyPressed(1114112)) {
            switch (itemMenuCursor)
            {
            // Item 4 sets activeReserve to 10000 and item 5 to 100000, replacing any earlier value.
            case 0: 
              switch (itemSlots[(scrollIndex + cursorCell)] & 0xFF)
              {
              case 4: 
                activeReserve = 10000;
                
                break;
              case 5: 
                activeReserve = 100000;
              }
              
              break;
            // Clears activeReserve only if this same item set it, so item 4 cannot clear a value set by
            // item 5.
            case 1: 
              int itemId = itemSlots[(scrollIndex + cursorCell)] & 0xFF;
              switch (activeReserve)
              {
              case 10000: 
                if (itemId == 4) {
                  activeReserve = 0;
                }
                break;
              case 100000: 
                if (itemId == 5) {
                  activeReserve = 0;
                }
                break;
              }
              
              break;
              
            }
            
            menuFocus = 1;
            menuPage = 1;
          } 
        } break;
        default:
        break;
      }
      
      if (GameCanvas.isKeyPressed(131072)) {
        menuFocus = 1;
        menuPage = 1;
      }
      break;
    case 12: 
      // Cancel returns to the equip page; confirm passes equippedItems[equipSlot] to unequipItem and
      // then returns.
      if (GameCanvas.isKeyPressed(131072))
      {
        menuPage = 0;
        menuFocus = 0;
        return;
      }
      if (!GameCanvas.isKeyPressed(1114112)) break;
      unequipItem(equippedItems[equipSlot]);
      
      menuPage = 0;
      menuFocus = 0;
      return;
    case 14: 
      // Same keys as the stats page, except key 1 switches to status 2 instead of the tab row.
      if (GameCanvas.isKeyPressed(12))
      {
        tickerX = 0;
        rightIconSelected = !rightIconSelected;
        return;
      }
      if (GameCanvas.isKeyPressed(131072))
      {
        GameCanvas.setGameState(GameCanvas.previousState);
        return;
      }
      if (!GameCanvas.isKeyPressed(1)) break;
      menuFocus = 2;
      return;
    case 15: 
      // Message page 15 closes back to the list on any key.
      if (GameCanvas.isAnyKeyPressed())
      {
        menuFocus = 1;
        menuPage = 1;
        return;
      }
      break;
    case 16: 
      // If gold covers upgradeCost, gold drops, the stat rises by one step, one item is consumed,
      // updatePetStats runs and success page 17 opens; otherwise page 18 opens and nothing else
      // changes.
      if (GameCanvas.isKeyPressed(1114112))
      {
        int id = itemSlots[(scrollIndex + cursorCell)] & 0xFF;
        if (gold >= upgradeCost)
        {
          gold -= upgradeCost;
          int statIndex = 0;
          switch (id)
          {
          case 6: 
            statIndex = 0;
            
            break;
          case 7: 
            statIndex = 1;
            
            break;
          case 8: 
            statIndex = 2;
            
            break;
          case 9: 
            statIndex = 3;
          }
          switch (Actor.petKind)
          {
          case 11: 
            firePetBonus[statIndex] += upgradeSteps[statIndex];
            
            break;
          case 12: 
            windPetBonus[statIndex] += upgradeSteps[statIndex];
          }
          
          menuFocus = 17;
          menuPage = 17;
          GameCanvas.inventory[indexOfItem(id)] = (id + ((GameCanvas.inventory[indexOfItem(id)] >> 8) - 1 << 8));
          
          updatePetStats();
          return;
        }
        menuFocus = 18;
        menuPage = 18;
        
        return;
      }
      if (GameCanvas.isKeyPressed(131072))
      {
        menuFocus = 1;
        menuPage = 1;
        return;
      }
      break;
    case 17: 
    case 18: 
      // Pages 17 and 18 close back to the list on any key.
      if (GameCanvas.isAnyKeyPressed())
      {
        menuFocus = 1;
        menuPage = 1;
      }
    }
  }
  
  // Puts the in-game menu back on its first tab with the tab row focused, the values it has at
  // class load; GameCanvas calls it when a stage load starts.
  static void resetMenu()
  {
    menuPage = 0;
    menuFocus = 10;
  }

	/**
	 * Path node of the target Condition found reachable; the next action to finish reports it to
	 * the groups (notify type 1) and sets it back to -1, which means none.
	 */
	static int pendingTarget = -1;

	/**
	 * Draws the quest log: two tab buttons, two translucent boxes (titles above, description
	 * below), then either the active quest or up to five listed quests. The description gets a
	 * region 70 pixels high at panelY + 160, shifted by questTextScroll, and the value
	 * drawWrappedTextHeight returns for it becomes contentHeight, which drives the auto-scroll at
	 * the end.
	 */
	static void drawQuestPanel(final Graphics g) {
		Effects.resetClip(g);
		int contentHeight = 0;
		// The two tab colors swap with mainQuestTab, so the tabs at panelX + 20 and panelX + 100
		// trade looks.
		if (Effects.mainQuestTab) {
			Effects.resetClip(g);
			g.setColor(3613975);
			g.fillRect(Effects.panelX + 20, Effects.panelY + 60, 80, 20);
			g.setColor(7032392);
			g.fillRect(Effects.panelX + 100, Effects.panelY + 60, 80, 20);
		} else {
			Effects.resetClip(g);
			g.setColor(7032392);
			g.fillRect(Effects.panelX + 20, Effects.panelY + 60, 80, 20);
			g.setColor(3613975);
			g.fillRect(Effects.panelX + 100, Effects.panelY + 60, 80, 20);
		}
		// Both labels start from the tab border at panelX + 100 and differ only in the 24/20
		// argument, which equal the Graphics TOP|RIGHT and TOP|LEFT sums.
		drawFontString(GameCanvas.textA[152], Effects.panelX + 100,
			Effects.panelY + 57, 24, g, 65535, 4533803,
			Effects.font);
		drawFontString(GameCanvas.textA[153], Effects.panelX + 100,
			Effects.panelY + 57, 20, g, 65535, 4533803,
			Effects.font);
		Effects.resetClip(g);
		drawRoundedBox(Effects.panelX + 15, Effects.panelY + 80, Effects.menuPanelWidth - 30, 70,
			Effects.panelColor, g);
		drawRoundedBox(Effects.panelX + 15, Effects.panelY + 80 + 73, Effects.menuPanelWidth - 30, 80,
			Effects.panelColor, g);
		if (Effects.mainQuestTab) {
			if (GameCanvas.activeGroup != null) {
				if (GameCanvas.activeGroup.mode == 1) {
					// Mode 1 shows progress of counter 0 as current/max in states 0 and 2, only
					// the title in state -1, and no title in other states; mode 4 appends
					// texts[98].
					if (GameCanvas.activeGroup.getState() == 2 || GameCanvas.activeGroup.getState() == 0) {
						drawWrappedTextHeight(GameCanvas.activeGroup.name + "(" + GameCanvas.activeGroup.getCurrent(0) + "/" + GameCanvas.activeGroup.getCount(0) + ")", g, 120, Effects.panelY + 100, 150, 16777215, 17, 0, 0, 240, 320);
					} else if (GameCanvas.activeGroup.getState() == -1) {
						drawWrappedTextHeight(GameCanvas.activeGroup.name, g, 120, Effects.panelY + 100, 150, 16777215, 17, 0, 0, 240, 320);
					}
				} else if (GameCanvas.activeGroup.mode == 4) {
					drawWrappedTextHeight(GameCanvas.activeGroup.name + GameCanvas.textA[98], g, 120, Effects.panelY + 100, 130, 16777215, 17, 0, 0, 240, 320);
				}
				// contentHeight is set only by this call, so with no active quest it stays 0 and
				// nothing scrolls.
				contentHeight = drawWrappedTextHeight(GameCanvas.activeGroup.description, g, 120, Effects.panelY + 160 + Effects.questTextScroll, 150, 16777215, 17, 0, Effects.panelY + 160, 240, 70);
			}
		} else {
			// One row per non-null quest, 22 pixels apart from panelY + 90, so entry 3 sits at
			// panelY + 156; a null entry leaves a gap instead of moving later rows up.
			for (int i = 0; i < 5; ++i) {
				if (GameCanvas.activeGroups[i] != null) {
					if (GameCanvas.activeGroups[i].mode == 1) {
						if (GameCanvas.activeGroups[i].getState() != 0 && GameCanvas.activeGroups[i].getState() != 2) {
							drawWrappedTextHeight(GameCanvas.activeGroups[i].name, g, Effects.panelX + 100, Effects.panelY + 90 + i * 22, 170, 16777215, 17, 0, 0, 240, 320);
						} else {
							drawWrappedTextHeight(GameCanvas.activeGroups[i].name + "(" + GameCanvas.activeGroups[i].getCurrent(0) + "/" + GameCanvas.activeGroups[i].getCount(0) + ")", g, Effects.panelX + 100, Effects.panelY + 90 + i * 22, 170, 16777215, 17, 0, 0, 240, 320);
						}
					} else if (GameCanvas.activeGroups[i].mode == 4) {
						drawWrappedTextHeight(GameCanvas.activeGroups[i].name + GameCanvas.textA[98], g, Effects.panelX + 100, Effects.panelY + 90 + i * 22, 170, 16777215, 17, 0, 0, 240, 320);
					}
					// Tied to i == 0, so the description of activeGroups[listCursor] is drawn once per
					// frame and only when activeGroups[0] exists; otherwise contentHeight stays 0.
					if (i == 0) {
						contentHeight = drawWrappedTextHeight(GameCanvas.activeGroups[Effects.listCursor].description, g, 120, Effects.panelY + 160 + Effects.questTextScroll, 150, 16777215, 17, 0, Effects.panelY + 160, 240, 70);
					}
				}
			}
		}
		// scroll long descriptions upwards and restart from below
		if (contentHeight > 70) {
			// Example: with contentHeight 100 the offset steps by -2 from 0 to -100 and then jumps
			// to 70, so the text comes back in from the bottom of the 70-pixel region; texts of 70
			// or less never move.
			if (Effects.questTextScroll > -contentHeight) {
				Effects.questTextScroll -= 2;
			} else {
				Effects.questTextScroll = 70;
			}
		}
	}

	/**
	 * Counts non-null quests into lastQuestIndex: a filled activeGroups[0] sets it to 0 and each later
	 * filled entry adds one. Example: entries 0, 1 and 3 filled give 0, 1, 2, ending at 2, the
	 * last position in a gap-free list. If activeGroups[0] is null, counting starts from the value left
	 * by the previous call.
	 */
	static void updateLastQuestIndex() {
		for (int i = 0; i < 5; ++i) {
			if (GameCanvas.activeGroups[i] != null) {
				if (i == 0) {
					lastQuestIndex = i;
				} else {
					++lastQuestIndex;
				}
			}
		}
	}

	/**
	 * Draws the system menu as two stacked translucent rectangles, a highlight bar at 72 + systemMenuCursor *
	 * 30 and six labels, then handles one key: 10 and 5 move the bar, 1114112 opens the chosen
	 * screen through GameCanvas.setGameState, 131072 goes to state 9, and 16 cancels a pending move when
	 * TurnState.rowIndex is set.
	 */
	static void drawSystemMenu(final Graphics g) {
		g.setClip(0, 0, 240, 320);
		drawRoundedBox(50, 60, 144, 220, -1426063361, g);
		drawRoundedBox(52, 62, 140, 216, -1442840576, g);
		Effects.resetClip(g);
		g.setColor(16769792);
		g.fillRect(70, 72 + Effects.systemMenuCursor * 30, 100, 20);
		drawWrappedTextHeight(GameCanvas.textA[90], g, 120, 70 + 0 * Effects.systemMenuRowHeight, Effects.screenWidth, 65535, 17, 0, 0, 240, Effects.screenHeight);
		drawWrappedTextHeight(GameCanvas.textA[192], g, 120, 70 + 1 * Effects.systemMenuRowHeight, Effects.screenWidth, 65535, 17, 0, 0, 240, Effects.screenHeight);
		drawWrappedTextHeight(GameCanvas.textA[190], g, 120, 70 + 2 * Effects.systemMenuRowHeight, Effects.screenWidth, 65535, 17, 0, 0, 240, Effects.screenHeight);
		drawWrappedTextHeight(GameCanvas.textA[94], g, 120, 70 + 3 * Effects.systemMenuRowHeight, Effects.screenWidth, 65535, 17, 0, 0, 240, Effects.screenHeight);
		drawWrappedTextHeight(GameCanvas.textA[175], g, 120, 70 + 4 * Effects.systemMenuRowHeight, Effects.screenWidth, 65535, 17, 0, 0, 240, Effects.screenHeight);
		drawWrappedTextHeight(GameCanvas.textA[213], g, 120, 220, Effects.screenWidth, 65535, 17, 0,0, 240, Effects.screenHeight);
		if (GameCanvas.isKeyPressed(10)) {
			int row;
			// On the non-wrapping path the post-increment runs twice, but row keeps the
			// once-incremented value and is stored back. Example: systemMenuCursor 2 becomes 3, then 4, row
			// is 3 and systemMenuCursor ends at 3; systemMenuCursor 5 wraps to 0.
			if (Effects.systemMenuCursor++ >= 5) {
				row = 0;
			} else {
				row = Effects.systemMenuCursor++;
			}
			Effects.systemMenuCursor = row;
		} else if (GameCanvas.isKeyPressed(5)) {
			int row;
			// Same pattern downward: 0 wraps to 5, any other value ends one lower.
			if (Effects.systemMenuCursor-- <= 0) {
				row = 5;
			} else {
				row = Effects.systemMenuCursor--;
			}
			Effects.systemMenuCursor = row;
		} else {
			if (GameCanvas.isKeyPressed(1114112)) {
				// Each choice resets systemMenuCursor to 0, so the menu reopens on its first row.
				switch (Effects.systemMenuCursor) {
					case 0: {
						Effects.systemMenuCursor = 0;
						GameCanvas.setGameState(9);
						break;
					}
					case 1: {
						Effects.systemMenuCursor = 0;
						GameCanvas.setGameState(24);
						break;
					}
					case 2: {
						Effects.systemMenuCursor = 0;
						GameCanvas.setGameState(23);
						break;
					}
					case 3: {
						Effects.systemMenuCursor = 0;
						GameCanvas.setGameState(12);
						break;
					}
					case 4: {
						Effects.systemMenuCursor = 0;
						GameCanvas.setGameState(21);
						break;
					}
					case 5: {
						Effects.systemMenuCursor = 0;
						GameCanvas.setGameState(31);
						break;
					}
					case 6: {
						// shuffle rows and columns, then fill the 5x4 grid with pairs of values
						Effects.systemMenuCursor = 0;
						final int[] xPositions = new int[5];
						// Each slot draws until it differs from every earlier one; on a clash the
						// index steps back, so the outer loop redraws the same slot.
						for (int i = 0; i < xPositions.length; ++i) {
							xPositions[i] = GameCanvas.randomRange(0, 4);
							for (int j = 0; j < i; ++j) {
								if (xPositions[i] == xPositions[j]) {
									--i;
								}
							}
						}
						final int[] yPositions = new int[4];
						for (int k = 0; k < yPositions.length; ++k) {
							yPositions[k] = GameCanvas.randomRange(0, 3);
							for (int l = 0; l < k; ++l) {
								if (yPositions[k] == yPositions[l]) {
									--k;
								}
							}
						}
						final int[] elementOrder = new int[20];
						// The first ten values come from GameCanvas.randomRange(1, 4) and are copied into the
						// last ten, so every value occurs an even number of times among the 20.
						for (int m = 0; m < elementOrder.length / 2; ++m) {
							elementOrder[m] = GameCanvas.randomRange(1, 4);
							elementOrder[m + elementOrder.length / 2] = elementOrder[m];
						}
						for (int k = 0; k < xPositions.length; ++k) {
							for (int l = 0; l < yPositions.length; ++l) {
								// Cell (x, y) takes elementOrder[x * 4 + y]; for example, (2, 3)
								// takes entry 11.
								Effects.gridValues[xPositions[k]][yPositions[l]] = elementOrder[xPositions[k] * 4 + yPositions[l]];
							}
						}
						GameCanvas.setGameState(70);
						break;
					}
				}
			} else if (GameCanvas.isKeyPressed(131072)) {
				Effects.systemMenuCursor = 0;
				GameCanvas.setGameState(9);
			} else if (GameCanvas.isKeyPressed(16) && TurnState.rowIndex != -1) {
				// Undoes a pending move: the target goes back to its origin, rowIndex -1 clears
				// the selection, and stage takes the move kind before state 22.
				Effects.stage = TurnState.exitStage;
				TurnState.targetX = TurnState.exitX;
				TurnState.targetY = TurnState.exitY;
				TurnState.rowIndex = -1;
				Effects.tipIndex = 117 + GameCanvas.randomRange(0, 9);
				Effects.loadPercent = 0;
				GameCanvas.setGameState(22);
			}
		}
	}

	/**
	 * Runs the save-slot screen. Phase 1 checks the three slots on entry, loads each existing slot
	 * once, draws the list and handles keys; picking an empty slot saves the game there at
	 * once, while picking a used one moves to phase 2, which asks before overwriting. Leaving with
	 * key 131072 sets recheckSlots, so the next visit checks the slots again.
	 */
	static void drawSaveScreen(final Graphics g) {
		switch (Effects.saveScreenPhase) {
			case 1: {
				if (Effects.recheckSlots) {
					// Each slot check sets two flags: the display flag read by drawSavePanel
					// and the one-shot load flag cleared below.
					Effects.firstRowFresh = (Effects.slotOneUsed = GameCanvas.hasRecord(1));
					Effects.secondRowFresh = (Effects.slotTwoUsed = GameCanvas.hasRecord(2));
					Effects.thirdRowFresh = (Effects.slotThreeUsed = GameCanvas.hasRecord(3));
					Effects.recheckSlots = false;
				}
				if (Effects.firstRowFresh) {
					GameCanvas.loadRecordSlot(1);
					readSlotOneSummary();
					Effects.firstRowFresh = false;
				}
				if (Effects.secondRowFresh) {
					GameCanvas.loadRecordSlot(2);
					readSlotTwoSummary();
					Effects.secondRowFresh = false;
				}
				if (Effects.thirdRowFresh) {
					GameCanvas.loadRecordSlot(3);
					readSlotThreeSummary();
					Effects.thirdRowFresh = false;
				}
				drawSavePanel(g);
				if (GameCanvas.isKeyPressed(5)) {
					int slot;
					// Same double post-decrement as the system menu: slot 1 wraps to 3, any other
					// slot ends one lower; key 10 likewise wraps 3 to 1.
					if (Effects.selectedSlot-- <= 1) {
						slot = 3;
					} else {
						slot = Effects.selectedSlot--;
					}
					Effects.selectedSlot = slot;
				} else if (GameCanvas.isKeyPressed(10)) {
					int slot;
					if (Effects.selectedSlot++ >= 3) {
						slot = 1;
					} else {
						slot = Effects.selectedSlot++;
					}
					Effects.selectedSlot = slot;
				} else if (GameCanvas.isKeyPressed(1114112)) {
					// The stage state is stored, saveVersion set to 100, the save data built and
					// written to the slot, then read back and loaded so its summary matches the save;
					// recheckSlots = true makes the next frame check again, so the slot shows as used.
					if (!GameCanvas.hasRecord(Effects.selectedSlot)) {
						refreshClock();
						GameCanvas.saveUnitStates();
						GameCanvas.saveVersion = 100;
						GameCanvas.writeSaveData();
						GameCanvas.writeRecord(Effects.selectedSlot);
						GameCanvas.loadRecordSlot(Effects.selectedSlot);
						switch (Effects.selectedSlot) {
							case 1: {
								readSlotOneSummary();
								break;
							}
							case 2: {
								readSlotTwoSummary();
								break;
							}
							case 3: {
								readSlotThreeSummary();
								break;
							}
						}
						Effects.recheckSlots = true;
						Effects.saveScreenPhase = 1;
					} else {
						Effects.saveScreenPhase = 2;
					}
				} else if (GameCanvas.isKeyPressed(131072)) {
					Effects.recheckSlots = true;
					Effects.saveScreenPhase = 1;
					GameCanvas.setGameState(GameCanvas.previousState);
				}
				break;
			}
			// Overwrite prompt over the slot list. Confirming repeats the same save
			// without setting recheckSlots; the slot's display flag is already true, because only
			// existing slots reach this phase. Either key returns to phase 1.
			case 2: {
				drawSavePanel(g);
				drawRoundedBox(43, 108, 154, 84, -1442840576, g);
				drawRoundedBox(45, 110, 150, 80, 1157627903, g);
				drawWrappedTextHeight(GameCanvas.textA[201], g, 120, 110, 150, 4533803, 17, 0, 0, 240, 320);
				if (GameCanvas.isKeyPressed(1114112)) {
					refreshClock();
					GameCanvas.saveUnitStates();
					GameCanvas.saveVersion = 100;
					GameCanvas.writeSaveData();
					GameCanvas.writeRecord(Effects.selectedSlot);
					GameCanvas.loadRecordSlot(Effects.selectedSlot);
					switch (Effects.selectedSlot) {
						case 1: {
							readSlotOneSummary();
							break;
						}
						case 2: {
							readSlotTwoSummary();
							break;
						}
						case 3: {
							readSlotThreeSummary();
							break;
						}
					}
					Effects.saveScreenPhase = 1;
				} else if (GameCanvas.isKeyPressed(131072)) {
					Effects.saveScreenPhase = 1;
				}
				break;
			}
		}
	}

	/**
	 * Draws the save panel: border and body boxes, a black rounded area with blue bands of heights
	 * slotListHeight and slotDetailHeight, title texts[192], a highlight bar for selectedSlot, slot names
	 * texts[196..198], and for each slot either four numbers joined with texts[178..181] or
	 * texts[208] in angle brackets. The detail block below shows only when the selected slot
	 * exists.
	 */
	private static void drawSavePanel(final Graphics g) {
		g.setClip(0, 0, 240, 320);
		drawRoundedBox(Effects.panelX - 2, Effects.panelY - 2, Effects.menuPanelWidth + 4, Effects.menuPanelHeight + 4, -1442840576, g);
		drawRoundedBox(Effects.panelX, Effects.panelY, Effects.menuPanelWidth, Effects.menuPanelHeight, 1157627903, g);
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRoundRect(Effects.panelX + 5, Effects.panelY + 25, Effects.menuPanelWidth - 10, Effects.menuPanelHeight - 50, 10, 10);
		g.setColor(39, 75, 120);
		g.fillRoundRect(Effects.panelX + 7, Effects.panelY + 27, Effects.menuPanelWidth - 14, Effects.slotListHeight, 10, 10);
		g.fillRoundRect(Effects.panelX + 7, Effects.panelY + 27 + Effects.slotListHeight + 2, Effects.menuPanelWidth - 14, Effects.slotDetailHeight, 10, 10);
		g.setClip(0, 0, 240, 320);
		drawWrappedTextHeight(GameCanvas.textA[192], g, 120, Effects.panelY + 3, 240, 16777215, 17, 0, 0, 240, 320);
		Effects.resetClip(g);
		g.setColor(16769792);
		// Rows are 35 pixels apart: with selectedSlot 2 the bar sits at panelY + listOffsetY + 36, one
		// pixel below the second slot name.
		g.fillRect(70, Effects.panelY + Effects.listOffsetY + 1 + (Effects.selectedSlot - 1) * 35, 137, 20);
		for (int i = 0; i < 3; ++i) {
			drawWrappedTextHeight(GameCanvas.textA[i + 196], g, 52, Effects.panelY + Effects.listOffsetY + i * 35, Effects.screenWidth, 16777215, 17, 0, 0, 240, 320);
		}
		if (Effects.slotOneUsed) {
			drawWrappedTextHeight(Effects.firstRow[1] + GameCanvas.textA[178] + Effects.firstRow[2] + GameCanvas.textA[179] + Effects.firstRow[3] + GameCanvas.textA[180] + Effects.firstRow[4] + GameCanvas.textA[181], g, 140, Effects.panelY + Effects.listOffsetY, 240, 16777215, 17, 0, 0, 240, 320);
		} else {
			drawWrappedTextHeight("< " + GameCanvas.textA[208] + " >", g, 120, Effects.panelY + Effects.listOffsetY, 240, 16777215, 17, 0, 0, 240, 320);
		}
		if (Effects.slotTwoUsed) {
			drawWrappedTextHeight(Effects.secondRow[1] + GameCanvas.textA[178] + Effects.secondRow[2] + GameCanvas.textA[179] + Effects.secondRow[3] + GameCanvas.textA[180] + Effects.secondRow[4] + GameCanvas.textA[181], g, 140, Effects.panelY + Effects.listOffsetY + 35, 240, 16777215, 17, 0, 0, 240, 320);
		} else {
			drawWrappedTextHeight("< " + GameCanvas.textA[208] + " >", g, 120, Effects.panelY + Effects.listOffsetY + 35, 240, 16777215, 17, 0, 0, 240, 320);
		}
		if (Effects.slotThreeUsed) {
			drawWrappedTextHeight(Effects.thirdRow[1] + GameCanvas.textA[178] + Effects.thirdRow[2] + GameCanvas.textA[179] + Effects.thirdRow[3] + GameCanvas.textA[180] + Effects.thirdRow[4] + GameCanvas.textA[181], g, 140, Effects.panelY + 110, 240, 16777215, 17, 0, 0, 240, 320);
		} else {
			drawWrappedTextHeight("< " + GameCanvas.textA[208] + " >", g, 120, Effects.panelY + 110, 240, 16777215, 17, 0, 0, 240, 320);
		}
		switch (Effects.selectedSlot) {
			case 1: {
				if (Effects.slotOneUsed) {
					// Detail lines pass argument 20 (the TOP|LEFT sum) from panelX + 20; the
					// second field shares its line at panelX + 80, and the third line is two
					// detailLineHeight steps down, the shift by one doubling it.
					drawWrappedTextHeight(GameCanvas.textC[Effects.firstRow[8]], g, Effects.panelX + 20, Effects.panelY + Effects.detailOffsetY, 240, 16777215, 20, 0, 0, 240, 320);
					drawWrappedTextHeight(GameCanvas.textA[157] + ":" + Effects.firstRow[5], g, Effects.panelX + 20, Effects.panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
					drawWrappedTextHeight(GameCanvas.textA[80] + ":" + Effects.firstRow[7], g, Effects.panelX + 80, Effects.panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
					drawWrappedTextHeight(GameCanvas.textA[160] + ":" + Effects.firstRow[6], g, Effects.panelX + 20, Effects.panelY + Effects.detailOffsetY + (Effects.detailLineHeight << 1), 240, 16777215, 20, 0, 0, 240, 320);
					break;
				}
				break;
			}
			case 2: {
				if (Effects.slotTwoUsed) {
					drawWrappedTextHeight(GameCanvas.textC[Effects.secondRow[8]], g, Effects.panelX + 20, Effects.panelY + Effects.detailOffsetY, 240, 16777215, 20, 0, 0, 240, 320);
					drawWrappedTextHeight(GameCanvas.textA[157] + ":" + Effects.secondRow[5], g, Effects.panelX + 20, Effects.panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
					drawWrappedTextHeight(GameCanvas.textA[80] + ":" + Effects.secondRow[7], g, Effects.panelX + 80, Effects.panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
					drawWrappedTextHeight(GameCanvas.textA[160] + ":" + Effects.secondRow[6], g, Effects.panelX + 20, Effects.panelY + Effects.detailOffsetY + (Effects.detailLineHeight << 1), 240, 16777215, 20, 0, 0, 240, 320);
					break;
				}
				break;
			}
			case 3: {
				if (Effects.slotThreeUsed) {
					drawWrappedTextHeight(GameCanvas.textC[Effects.thirdRow[8]], g, Effects.panelX + 20, Effects.panelY + Effects.detailOffsetY, 240, 16777215, 20, 0, 0, 240, 320);
					drawWrappedTextHeight(GameCanvas.textA[157] + ":" + Effects.thirdRow[5], g, Effects.panelX + 20, Effects.panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
					drawWrappedTextHeight(GameCanvas.textA[80] + ":" + Effects.thirdRow[7], g, Effects.panelX + 80, Effects.panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
					drawWrappedTextHeight(GameCanvas.textA[160] + ":" + Effects.thirdRow[6], g, Effects.panelX + 20, Effects.panelY + Effects.detailOffsetY + (Effects.detailLineHeight << 1), 240, 16777215, 20, 0, 0, 240, 320);
					break;
				}
				break;
			}
		}
	}

	/**
	 * Fills the 240 by 320 screen black, centers texts[218] at y 145 and calls drawHints; key
	 * 65536 reseeds tipIndex and loadPercent and enters state 51, and key 131072 returns to
	 * GameCanvas.previousState.
	 */
	static void drawReturnToTitlePrompt(final Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		drawWrappedTextHeight(GameCanvas.textA[218], g, 120, 145, 240, 16777215, 17, 0, 0, 240, 320);
		drawHints();
		if (GameCanvas.isKeyPressed(65536)) {
			Effects.tipIndex = 117 + GameCanvas.randomRange(0, 9);
			Effects.loadPercent = 0;
			GameCanvas.setGameState(51);
		} else if (GameCanvas.isKeyPressed(131072)) {
			GameCanvas.setGameState(GameCanvas.previousState);
		}
	}

	/**
	 * Clears run state before a new game: cursors, event and script flags, quests and active
	 * quest, the player, the move target (-1, -1), cached data and the map. GameCanvas.setGameState(11)
	 * comes before progress, flags (both in resetGameState) and level are reset, but all of these still run within this
	 * call.
	 */
	static void resetGame() {
		Effects.cursorStep = 0;
		Effects.stage = 92;
		Effects.cursor = 0;
		GameCanvas.focusMode = false;
		Rule.suspended = false;
		Unit.roomFlags = null;
		GameCanvas.focusActor = null;
		GameCanvas.activeGroup = null;
		// Entries are set to null in place, so the quests array and its length stay the same.
		for (int i = 0; i < GameCanvas.activeGroups.length; ++i) {
			GameCanvas.activeGroups[i] = null;
		}
		Actor.player = null;
		TurnState.targetX = -1;
		TurnState.targetY =- 1;
		GameCanvas.unitSaves = null;
		GameCanvas.resetToTitle();
		Effects.tipIndex = 117 + GameCanvas.randomRange(0, 9);
		Effects.loadPercent = 0;
		GameCanvas.setGameState(11);
		GameCanvas.resetGameState();
		Actor.heroLevel = 1;
	}

	/**
	 * Runs with the loading bar of state 51, which drawReturnToTitlePrompt enters; that bar never
	 * switches by itself, so once it is full this leaves through resetGame, which starts the title
	 * again.
	 */
	static void continueLoading() {
		if (Effects.loadPercent >= 100) {
			resetGame();
		}
	}

	/**
	 * Called by the battle render just before it fills the whole screen, so anything drawn here
	 * would be painted over at once; it has nothing to do.
	 */
	static void drawBackgroundLayer(final Graphics g) {
	}

    /**
     * Paints six text rows of 20 px on a black screen, with a blue bar on row systemMenuCursor, and
     * handles one key per call. Key 1 moves the bar up and key 2 moves it down, wrapping between 0
     * and 5; key 131072 returns to state 9.
     */
    static void drawDebugMenu(Graphics g)//调试菜单
    {
        g.setColor(0);
        g.fillRect(0,0,240,320);
        g.setColor(0x0236FF);
        g.fillRect(0, 0+20*systemMenuCursor,240, 20);

        drawWrappedTextHeight("增加10000金钱|<地图编号>#移动到该地图|调出所有道具到角色背包|完成当前任务| 地图中不遇敌（用于测试跑迷宫|关闭地图中不遇敌（用于测试跑迷宫",
                g,0,0,300,0xFFffff ,20,0,0,240,320);
        if(GameCanvas.isKeyPressed(1))
        {
            systemMenuCursor = systemMenuCursor <= 0 ? 5 : systemMenuCursor - 1;
        }
        else if(GameCanvas.isKeyPressed(2))
        {
            systemMenuCursor = systemMenuCursor >= 5 ? 0 : systemMenuCursor + 1;
        }
        else if(GameCanvas.isKeyPressed(1048576))
        {
            // Each entry resets systemMenuCursor to 0. Entry 0 adds 100000 to gold and entry 3 toggles
            // MobGroup.completed. Entry 1 only sets debugPage to 1 and stays on this screen, while
            // every other entry switches to state 9.
            switch(systemMenuCursor)
            {
                case 0:
                    gold+=100000;
                    systemMenuCursor =0;
                    GameCanvas.setGameState(9);
                    break;
                case 1:debugPage =1;
                    systemMenuCursor=0;
                    break;
                case 2:
                    systemMenuCursor=0;
                    GameCanvas.setGameState(9);
                    break;
                case 3:
                    MobGroup.completed=!MobGroup.completed;
                    systemMenuCursor=0;
                    GameCanvas.setGameState(9);
                    break;
                case 4:

                    systemMenuCursor=0;
                    GameCanvas.setGameState(9);
                    break;
                case 5:systemMenuCursor=0;
                    GameCanvas.setGameState(9);
                    break;
            }
        }
        else if(GameCanvas.isKeyPressed(131072))
        {
            GameCanvas.setGameState(9);
        }
    }

    /**
     * Shows targetMap as text. Keys 1 and 2 step it by one and keys 4 and 8 step it by ten. The
     * range is 0 to GameCanvas.stageCount inclusive, because each downward wrap lands on stageCount
     * itself.
     */
    static void drawMapSelect(Graphics g) { //选择地图编号并跳转
        g.setColor(0);
        g.fillRect(0,0,240,320);
        drawWrappedTextHeight(targetMap+"",g,0,0,275,0xFFffff ,20,0,0,240,320);


        if(GameCanvas.isKeyPressed(1))
        {
            targetMap = targetMap >= GameCanvas.stageCount ? 0 : targetMap + 1;
        }
        else if(GameCanvas.isKeyPressed(2))
        {
            targetMap = targetMap <= 0 ? GameCanvas.stageCount : targetMap - 1;
        }
        else if(GameCanvas.isKeyPressed(4))
        {
            // Example with stageCount 30: from 25, 25 + 10 = 35 is at least 30, so the value wraps
            // to 0.
            targetMap = targetMap + 10 >= GameCanvas.stageCount ? 0 : targetMap + 10;
        }
        else if(GameCanvas.isKeyPressed(8))
        {
            // From 5, 5 - 10 = -5 is at most 0, so the value wraps to stageCount.
            targetMap = targetMap - 10 <= 0 ? GameCanvas.stageCount : targetMap - 10;
        }
        // This is a separate chain from the stepping keys, so one call can both step and load, and
        // the load then uses the stepped value.
        if(GameCanvas.isKeyPressed(131072))
        {
            GameCanvas.setGameState(9);
        }
        else if(GameCanvas.isKeyPressed(1048576))
        {
            debugPage =0;
            TurnState.handleSelection(targetMap, 100, 100,0);
        }
    }

    /**
     * Restores the full 240 by 320 clip; the panel code calls this before each fill so an earlier
     * clip setting does not cut off boxes.
     */
    public static void resetClip(Graphics g) {
        g.setClip(0, 0, 240, 320);

    }

    /**
     * Draws the 2 by 2 equipment grid, the level and experience lines, and an attribute box below
     * them. Grid boxes sit 110 px apart across and 35 px apart down, and everything is offset by
     * panelX and panelY.
     */
    static void drawEquipPanel(Graphics g)//装备界面
    {
        resetClip(g);
        drawRoundedBox(panelX+ (borderWidth << 2), panelY+60, menuPanelWidth - (borderWidth << 3), 91, barColor,g);
        for(int j=0;j<2;j++)
        {
            for(int i=0;i<2;i++)
            {
                resetClip(g);
                g.setColor(0x302422);
                g.fillRect(panelX+borderWidth*10+j*(110), panelY+65+35*i, 30, 30);

            }

        }
        GameCanvas.actors[15].drawFrame(0,7,screenWidth/2, panelY+100,false,false,g);
        resetClip(g);
        drawFontString(GameCanvas.textA[157]+Actor.heroLevel,120,panelY+100,17,g,0xFFff,0x452E2B ,font);
        drawFontString(GameCanvas.textA[160]+":",80, panelY+128,17,g,0xFFff,0x452E2B ,font);

        drawNumber(Actor.experience,12,130,panelY+138,72,g);
        drawNumber(-1,12,130,panelY+138,72,g);
        drawNumber(Actor.nextLevelExp,12,137,panelY+138,68,g);
        // On screen, equippedItems[0] is top left, topRightSlot top right, armorSlot bottom right and
        // accessorySlot bottom left; zero ids are skipped.
        if(equippedItems[0]!=0)
            GameCanvas.actors[9].drawFrame(0, equippedItems[0],panelX+ borderWidth * 11, panelY+70,false,false,g);
        if(equippedItems[topRightSlot]!=0)
            GameCanvas.actors[9].drawFrame(0, equippedItems[topRightSlot], panelX+ borderWidth * 11+110,panelY+ 70,false,false,g);
        if(equippedItems[armorSlot]!=0)
            GameCanvas.actors[9].drawFrame(0, equippedItems[armorSlot], panelX+ borderWidth * 11+110,panelY+70+35,false,false,g);
        if(equippedItems[accessorySlot]!=0)
            GameCanvas.actors[9].drawFrame(0, equippedItems[accessorySlot], panelX+ borderWidth * 11, panelY+70+35,false,false,g);
        // menuPage decides which panel owns the cursor: 0 draws the equipment cursor here, and 1
        // draws the bag cursor in drawBagPanel.
        if(menuPage==0)
        {
            // equipSlot 0 and 1 are the top row, left then right, and 2 and 3 are the bottom
            // row; any other value draws no cursor.
            switch(equipSlot)
            {
                case 0:GameCanvas.actors[0].drawFrame(0, 1, panelX+borderWidth * 9, panelY+62,false,false,g);
                    break;
                case 1:GameCanvas.actors[0].drawFrame(0, 1, panelX+borderWidth * 9+110, panelY+62,false,false,g);
                    break;
                case 2:GameCanvas.actors[0].drawFrame(0, 1, panelX+borderWidth * 9, panelY+62+35,false,false,g);
                    break;
                case 3:GameCanvas.actors[0].drawFrame(0, 1, panelX+borderWidth * 9+110, panelY+62+35,false,false,g);
                    break;
                default: break;
            }

        }
        resetClip(g);
        drawRoundedBox(panelX+ (borderWidth << 2), panelY+62+91, menuPanelWidth - (borderWidth << 3), 42, barColor,g);
        drawFontString(GameCanvas.textA[132]+"  "+Actor.combatStats[0],40,18+panelY+42+91,20,g,0xFFff,0x452E2B ,font);
        drawFontString(GameCanvas.textA[136]+"  "+Actor.combatStats[2], 40,38+panelY+42+91,20,g,0xFFff,0x452E2B ,font);
        drawFontString(GameCanvas.textA[133]+"  "+Actor.combatStats[1],120,18+panelY+42+91,20,g,0xFFff,0x452E2B ,font);
        drawFontString(GameCanvas.textA[137]+"  "+Actor.combatStats[3],120,38+panelY+42+91,20,g,0xFFff,0x452E2B ,font);

    }

    /**
     * Draws a bag grid of 5 columns by 2 rows at 32 px steps, a scroll bar, the gold line, and a
     * second panel holding the item list and the description.
     */
    static void drawBagPanel(Graphics g)//背包界面
    {
        resetClip(g);
        drawRoundedBox(panelX+ (borderWidth << 2), panelY+60, bagTopBoxWidth, 88, barColor,g);
        //滚动条
        g.setColor(0x372517);
        g.fillRect(panelX+bagTopBoxWidth, panelY+88-20,4, 63);
        g.setColor(0xBD6600);
        // The thumb moves 9 px for every five entries of scrollIndex, so scrollIndex 10 puts it 18
        // px below the top of the track.
        g.fillRect(panelX+bagTopBoxWidth, panelY+88-20+scrollIndex/5*9, 4,10);

        for(int j=0;j<5;j++)
        {
            for(int i=0;i<2;i++)
            {
                resetClip(g);
                g.setColor(0x302422);
                g.fillRect(panelX+borderWidth*5+(j<<5),  panelY+65+(33*i), 30, 30);


            }

        }
        GameCanvas.actors[9].drawFrame(0, 43,panelX+50,panelY+88+42,false,false,g);
        drawNumber(gold,12,panelX+90,panelY+88+45,68,g);
        resetClip(g);
        drawRoundedBox(panelX+ (borderWidth << 2), panelY+60+88+3, bagBottomBoxWidth, 85, barColor,g);
        drawBagItems(g);
        if(menuPage==1)
            drawItemCursor();
    }

    /**
     * 初始道具：0-3号各2个，10号和17号各1个
     */
    static void initItems(){
        // The shared initSlot serves as the loop index. Each entry is packed as id plus count
        // times 256: ids 0 to 3 get count 2, ids 10 and 17 get count 1, and every other id gets
        // count 0. Example: id 2 becomes 2 + 512 = 514, whose low byte is 2 and whose value
        // shifted right by 8 is 2.
        for(initSlot=0;initSlot<40;initSlot+=1)
        {
            GameCanvas.inventory[initSlot] = initSlot;
            if(initSlot!=0&&initSlot!=1&&initSlot!=2&&initSlot!=3)
            {
                if(initSlot!=10 && initSlot!=17)
                    GameCanvas.inventory[initSlot] = GameCanvas.inventory[initSlot];
                else
                    GameCanvas.inventory[initSlot] = GameCanvas.inventory[initSlot] + 256;
            }
            else
                GameCanvas.inventory[initSlot] = GameCanvas.inventory[initSlot] + 512;

        }

    }

    /**
     * 显示道具
     */
    static void drawBagItems(Graphics g) {
        // Draws up to ten itemSlots, starting at scrollIndex, into the 5 by 2 grid, using column
        // i % 5 and row i / 5. Every index is clamped to itemSlots.length - 1, and the loop stops after
        // reaching that index. If scrollIndex is already at or past it, the method returns before
        // drawing anything or any description.
        for (int i = 0; i < 10; i++) {
            if(i==0)
            {
                if((i+scrollIndex>itemSlots.length-1?itemSlots.length-1:i+scrollIndex)==itemSlots.length-1)
                    return;
            }
            // The low byte gives both the icon frame and the id (the same value), and the high
            // part gives the count; cells with count 0 stay empty.
            cellItemId=itemSlots[i+scrollIndex>itemSlots.length-1?itemSlots.length-1:i+scrollIndex]&0xff;
            cellItemCount=itemSlots[i+scrollIndex>itemSlots.length-1?itemSlots.length-1:i+scrollIndex]>>8;
            equipCheckId=itemSlots[i+scrollIndex>itemSlots.length-1?itemSlots.length-1:i+scrollIndex]&0xff;
            if (cellItemCount != 0) {
                GameCanvas.actors[9].drawFrame(0, cellItemId, panelX + 14 + i % 5 * cellWidth, panelY + 69 + i / 5 * cellHeight,false,false);
                drawNumber(cellItemCount,12,panelX+39+i%5*cellWidth,panelY+87+i/5*cellHeight,72,g);
                //已装备或正在使用的道具加标记
                if((equippedItems[topRightSlot]==equipCheckId&&equipCheckId!=0)||(equippedItems[armorSlot]==equipCheckId&&equipCheckId!=0)||(equippedItems[accessorySlot]==equipCheckId&&equipCheckId!=0)||(equippedItems[0]==equipCheckId&&equipCheckId!=0)||(activeReserve==10000&&equipCheckId==4&&equipCheckId!=0)||(activeReserve==100000&&equipCheckId==5&&equipCheckId!=0))
                {
                    // The marker is drawn when the id sits in any of the four equip slots, or is
                    // item 4 or 5 while activeReserve selects it; id 0 never gets it.
                    GameCanvas.actors[9].drawFrame(0, 40, panelX + 11 + i % 5 * cellWidth, panelY + 84 + i / 5 * cellHeight,false,false);
                }
            }
            if((i+scrollIndex>itemSlots.length-1?itemSlots.length-1:i+scrollIndex)==itemSlots.length-1)
                break;
        }
        // For the selected entry, the name is text id*2 and the description is text id*2+1.
        // Description index 9 (id 4) appends reservePool out of 10000, and index 11 (id 5)
        // appends bigReservePool out of 100000.
        if(scrollIndex+cursorCell<=39&&itemSlots[scrollIndex+cursorCell]>>8!=0)
        {
            resetClip(g);

            drawWrappedTextHeight(GameCanvas.textA[((itemSlots[scrollIndex+cursorCell]&0xff)<<1)], g, panelX+55, panelY+174, 240, 0xFF7740, 68, 0, 0, 240, 320);
            int textHeight;
            if(((itemSlots[scrollIndex+cursorCell]&0xff)<<1)+1==9)
                textHeight=drawWrappedTextHeight(GameCanvas.textA[((itemSlots[scrollIndex+cursorCell]&0xff)<<1)+1]+"("+reservePool+"/"+10000+")", g, 120, panelY+190+itemTextScroll, 180, 0xffff, 17, 0, 182+panelY, 240, 50);
            else if(((itemSlots[scrollIndex+cursorCell]&0xff)<<1)+1==11)
                textHeight=drawWrappedTextHeight(GameCanvas.textA[((itemSlots[scrollIndex+cursorCell]&0xff)<<1)+1]+"("+bigReservePool+"/"+100000+")", g, 120, panelY+190+itemTextScroll, 180, 0xffff, 17, 0, 182+panelY, 240, 50);
            else
                textHeight=drawWrappedTextHeight(GameCanvas.textA[((itemSlots[scrollIndex+cursorCell]&0xff)<<1)+1], g, 120, panelY+190+itemTextScroll, 180, 0xffff, 17, 0, 182+panelY, 240, 50);

            //说明文字过长时滚动显示
            if(textHeight>48)
            {
                // When the description is taller than 48 px, itemTextScroll moves up 4 px per call
                // until it passes -textHeight, then jumps to +textHeight so the text comes back in
                // from below.
                if(itemTextScroll>-textHeight)
                {
                    itemTextScroll-=4;
                    return;
                }
                else
                    itemTextScroll=textHeight;

            }

        }
    }
    /**
     * Places the cursor frame over cell cursorCell, using the same column and row math as
     * drawBagItems.
     */
    static void drawItemCursor()
    {
        GameCanvas.actors[0].drawFrame(0, 1, panelX+11+(cursorCell%5)*cellWidth,panelY+62+(cursorCell/5)*cellHeight,false, false);

    }
    /**
     * 收集数量不为0的道具（低8位为编号，高位为数量）
     */
    static void collectBagItems()
    {
        // All 40 entries are cleared first, so entries left over from an earlier, longer
        // collection do not remain.
        for(int i=0;i<40;i++)
            itemSlots[i]=0;
        for(int i=0;i<40;i++)
        {
            if(GameCanvas.inventory[i]>>8>0)
            {
                // Copies the packed value unchanged, so id and count stay together and the list
                // keeps the order of GameCanvas.inventory.
                itemSlots[itemIndex]=GameCanvas.inventory[i];

                itemIndex++;
            }

        }
        // Setting itemIndex back to 0 here makes the next call start writing at index 0 again.
        itemIndex=0;

    }
    /**
     * 物品效果
     * */
    static void useItem(int id){
        // Does nothing when the slot from indexOfItem(id) holds count 0. Otherwise it rebuilds
        // the entry as id plus (count - 1) shifted left by 8. Minus binds tighter than the shift,
        // so count 3 becomes id + 512.
        if(GameCanvas.inventory[indexOfItem(id)] >> 8 > 0)
        {
            GameCanvas.inventory[indexOfItem(id)] = id + ((GameCanvas.inventory[indexOfItem(id)] >> 8) - 1 << 8);//修改道具数量
        }
        else
            return;
        // itemData holds 7 ints per item. Offset 0 picks the target: 1 for stats[0], 2 for
        // stats[1], 7 for baseMp. Offsets 1 and 3 each pick a flat gain (1) or a gain scaled
        // by maxStats divided by 10 or 100, as each branch is written (2). Offsets 2 and 4 hold
        // the amounts.
        switch(GameCanvas.itemStats[id*7])//按效果类型恢复角色数值
        {
            case 1:
                switch(GameCanvas.itemStats[id*7+1])
                {
                    case 1:
                        // Every branch clamps at maxStats. Example: stats[0] 50, max 200 and a
                        // flat amount of 30 give 80; an amount of 200 gives 250, which is at least
                        // 200, so stats[0] becomes 200.
                        Actor.player.stats[0] = Actor.player.stats[0] + GameCanvas.itemStats[id*7+2]>=Actor.player.maxStats[0] ? Actor.player.maxStats[0] : Actor.player.stats[0] + GameCanvas.itemStats[id*7+2];
                        break;
                    case 2:
                        // The gain is max/10 times the amount, using integer division, so max 95
                        // and amount 3 give 9 * 3 = 27.
                        Actor.player.stats[0] = Actor.player.stats[0] + Actor.player.maxStats[0]/10*GameCanvas.itemStats[id*7+2] >= Actor.player.maxStats[0] ? Actor.player.maxStats[0] : Actor.player.stats[0] + Actor.player.maxStats[0]/10*GameCanvas.itemStats[id*7+2];
                        break;
                }
                switch(GameCanvas.itemStats[id*7+3])
                {
                    case 1:
                        Actor.player.stats[0] = Actor.player.stats[0] + GameCanvas.itemStats[id*7+4]>=Actor.player.maxStats[0] ? Actor.player.maxStats[0] : Actor.player.stats[0] + GameCanvas.itemStats[id*7+4];
                        break;
                    case 2:
                        Actor.player.stats[0] = Actor.player.stats[0] + Actor.player.maxStats[0]/100*GameCanvas.itemStats[id*7+4] >= Actor.player.maxStats[0] ? Actor.player.maxStats[0] : Actor.player.stats[0] + Actor.player.maxStats[0]/100*GameCanvas.itemStats[id*7+4];
                        break;
                }
                return;
            case 2:
                switch(GameCanvas.itemStats[id*7+1])
                {
                    case 1:
                        Actor.player.stats[1] = Actor.player.stats[1] + GameCanvas.itemStats[id*7+2]>=Actor.player.maxStats[1] ? Actor.player.maxStats[1] : Actor.player.stats[1] + GameCanvas.itemStats[id*7+2];
                        break;
                    case 2:
                        Actor.player.stats[1] = Actor.player.stats[1] + Actor.player.maxStats[1]/100*GameCanvas.itemStats[id*7+2] >= Actor.player.maxStats[1] ? Actor.player.maxStats[1] : Actor.player.stats[1] + Actor.player.maxStats[1]/100*GameCanvas.itemStats[id*7+2];
                        break;
                }
                switch(GameCanvas.itemStats[id*7+3])
                {
                    case 1:
                        Actor.player.stats[1] = Actor.player.stats[1] + GameCanvas.itemStats[id*7+4]>=Actor.player.maxStats[1] ? Actor.player.maxStats[1] : Actor.player.stats[1] + GameCanvas.itemStats[id*7+4];
                        break;
                    case 2:
                        Actor.player.stats[1] = Actor.player.stats[1] + Actor.player.maxStats[1]/10*GameCanvas.itemStats[id*7+4] >= Actor.player.maxStats[1] ? Actor.player.maxStats[1] :Actor.player.stats[1]  + Actor.player.maxStats[1]/10*GameCanvas.itemStats[id*7+4];
                        break;
                }
                return;
            case 7:
                // For effect type 7, offset 1 is the amount added to baseMp, capped at 100;
                // this case leaves through break rather than return.
                Actor.baseMp= Actor.baseMp + GameCanvas.itemStats[id*7+1]>=100 ? 100 : Actor.baseMp + GameCanvas.itemStats[id*7+1];
                break;
        }
    }

    /**
     * Refills stats[0] and then stats[1] from the active reserve pool whenever a stat is at or
     * below max/10*3. Example with max 200: the threshold is 60, and at 50 with reservePool 500
     * the missing 150 is taken, leaving 350 and the stat at 200.
     */
    static void applyReservePotion() {
        switch (activeReserve) {
            case 10000: {
                if (Actor.player.stats[0] <= Actor.player.maxStats[0] / 10 * 3) {
                    if (reservePool >= Actor.player.maxStats[0] - Actor.player.stats[0]) {
                        reservePool = reservePool - Actor.player.maxStats[0] + Actor.player.stats[0];
                        Actor.player.stats[0] = Actor.player.maxStats[0];
                    } else {
                        // When the pool is short, for example 100 against a gap of 150, the stat
                        // gains 100, the pool and activeReserve drop to 0, and one of item 4 is used
                        // up through the same packed decrement as in useItem.
                        Actor.player.stats[0] = Actor.player.stats[0] + reservePool;
                        reservePool = 0;
                        activeReserve = 0;
                        GameCanvas.inventory[indexOfItem(4)] = 4 + ((GameCanvas.inventory[indexOfItem(4)] >> 8) - 1 << 8);//修改道具数量
                    }
                }
                if (Actor.player.stats[1] <= Actor.player.maxStats[1] / 10 * 3) {
                    if (reservePool >= Actor.player.maxStats[1] - Actor.player.stats[1]) {
                        reservePool = reservePool - Actor.player.maxStats[1] + Actor.player.stats[1];
                        Actor.player.stats[1] = Actor.player.maxStats[1];
                    } else {
                        Actor.player.stats[1] = Actor.player.stats[1] + reservePool;
                        reservePool = 0;
                        activeReserve = 0;
                        GameCanvas.inventory[indexOfItem(4)] = 4 + ((GameCanvas.inventory[indexOfItem(4)] >> 8) - 1 << 8);//修改道具数量
                    }
                }
                break;

            }

                // Follows the same rules as the 10000 case, but uses bigReservePool and item 5.
                case 100000: {
                    if (Actor.player.stats[0] <= Actor.player.maxStats[0] / 10 * 3) {
                        if (bigReservePool >= Actor.player.maxStats[0] - Actor.player.stats[0]) {
                            bigReservePool = bigReservePool - Actor.player.maxStats[0] + Actor.player.stats[0];
                            Actor.player.stats[0] = Actor.player.maxStats[0];
                        } else {
                            Actor.player.stats[0] = Actor.player.stats[0] + bigReservePool;
                            bigReservePool = 0;
                            activeReserve = 0;
                            GameCanvas.inventory[indexOfItem(5)] = 5 + ((GameCanvas.inventory[indexOfItem(5)] >> 8) - 1 << 8);//修改道具数量
                        }
                    }
                    if (Actor.player.stats[1] <= Actor.player.maxStats[1] / 10 * 3) {
                        if (bigReservePool >= Actor.player.maxStats[1] - Actor.player.stats[1]) {
                            bigReservePool = bigReservePool - Actor.player.maxStats[1] + Actor.player.stats[1];
                            Actor.player.stats[1] = Actor.player.maxStats[1];
                        } else {
                            Actor.player.stats[1] = Actor.player.stats[1] + bigReservePool;
                            bigReservePool = 0;
                            activeReserve = 0;
                            GameCanvas.inventory[indexOfItem(5)] = 5 + ((GameCanvas.inventory[indexOfItem(5)] >> 8) - 1 << 8);//修改道具数量
                        }
                    }
                    break;
                }

        }
    }
    static void clearStateFlags()
    {
        // 0x7fd has bit 1 clear and no bits above bit 10, so this clears bit 1 (value 2) and every
        // bit from 11 up, and keeps all the others.
        stateFlags &= 0x7fd;
    }

    /**
     * Opens the shop by setting shopMenuRow to 0, storing the shop type in shopKind, raising
     * shopMenuOpen and switching to state 19.
     */
    static void openShop(int shopType)
    {
        shopMenuRow = 0;
        shopKind = shopType;
        shopMenuOpen = true;
        GameCanvas.setGameState(19);
    }


    /**
     * Paints a two-row menu over the current screen and handles at most one key per frame.
     */
    static void drawShopMenu(Graphics g)
    {
        int alignCenter = 17;
        int baseY = 153;
        g.setClip(0, 0, 240, 320);

        // Two stacked translucent boxes; the larger dark one shows as a 2-pixel border around the
        // lighter one.
        drawRoundedBox(48, 118, 144, 84, 0xAA000000, g);
        drawRoundedBox(50, 120, 140, 80, 0x44FFFFFF, g);


        if (shopKind == 0)
        {
            drawWrappedTextHeight(GameCanvas.textA[147], g, 120, 125, 240, 0, alignCenter, 0, 0, 240, 320);
        }
        else
        {
            drawWrappedTextHeight(GameCanvas.textA[148], g, 120, 125, 240, 0, alignCenter, 0, 0, 240, 320);
        }

        g.setClip(0, 0, 240, 320);
        resetClip(g);

        g.setColor(0xFFE300);
        // The highlight bar follows shopMenuRow in 25-pixel steps, matching the two labels drawn at
        // baseY - 1 and baseY + 24.
        g.fillRect(70, 153 + shopMenuRow * 25, 95, 20);

        drawWrappedTextHeight(GameCanvas.textA[194], g, 120, baseY - 1, 240, 0, alignCenter, 0, 0, 240, 320);
        drawWrappedTextHeight(GameCanvas.textA[195], g, 120, baseY + 24, 240, 0, alignCenter, 0, 0, 240, 320);

        // Each branch returns, so only one key is handled per frame; with only two rows, either
        // direction key simply toggles between 0 and 1.
        if (GameCanvas.isKeyPressed(5))
        {
            shopMenuRow = shopMenuRow <= 0 ? 1 : shopMenuRow - 1;
            return;
        }

        if (GameCanvas.isKeyPressed(10))
        {
            shopMenuRow = shopMenuRow > 0 ? 0 : shopMenuRow + 1;
            return;
        }

        // On confirm, row 0 sets both the grid sub-state and its return state to shopKind, while
        // row 1 calls collectBagItems. In both cases shopItems is then refilled and the grid is
        // scrolled to the top.
        if (GameCanvas.isKeyPressed(1114112))
        {
            shopMenuOpen = false;

            switch ((shopMenuRow))
            {
                case 0:
                    buyState = buyBrowseState = shopKind;
                    break;

                case 1:
                    collectBagItems();
                    break;

            }

            // Both lists fill exactly 20 entries, which matches the 5-by-2 grid at scroll offsets
            // 0, 5 and 10.
            fillIndex = 0;

            switch ((shopKind))
            {
                case 0:
                    // List 0 holds ids 20 to 39, each with 0x63 in the count byte; for example,
                    // fillIndex 3 gives 23 + 0x6300 = 0x6317.
                    for (; fillIndex < 20; fillIndex++)
                    {
                        shopItems[fillIndex] = (fillIndex + 20);
                        shopItems[fillIndex] += 0x6300;
                    }
                    break;

                // List 1 gives cells 0..9 ids 0..9 and cells 10..13 ids 15..18, while cells 14..19
                // are 0, so their count is empty and drawBuyScreen skips them. For example,
                // fillIndex 12 becomes 17 + 0x6300 = 0x6311.
                case 1:
                    for (; fillIndex < 20; fillIndex++)
                    {
                        if (fillIndex >= 14)
                        {
                            shopItems[fillIndex] = 0;
                            shopItems[fillIndex] = shopItems[fillIndex];
                        }
                        else
                        {
                            if (fillIndex <= 9)
                            {
                                shopItems[fillIndex] = fillIndex;
                            }
                            else
                            {
                                shopItems[fillIndex] = (fillIndex + 5);
                            }

                            shopItems[fillIndex] += 0x6300;
                        }
                    }

                    break;
            }

            scrollIndex = 0;
            return;
        }

        // The back key returns to whatever state GameCanvas recorded before this one.
        if (GameCanvas.isKeyPressed(131072))
        {
            GameCanvas.setGameState(GameCanvas.previousState);
        }
    }

    /**
     * Paints the acquiring grid, the highlighted entry's name and scrolling description, and any
     * open quantity or message dialog, then applies one key press for the current buyState
     * sub-state.
     */
    static void drawBuyScreen(Graphics g)
    {
        resetClip(g);
        drawShopFrame(g);

        int alignCenter = 17;

        int r;

        // scrolled to the end of the inventory: neither items nor description are drawn
        boolean listEnded = false;

        for (r = 0; r < 10; r++)
        {

            // This is tested only for r == 0. The clamp makes the comparison true for any offset
            // at or past the last inventory index, and in that case nothing below is drawn,
            // including the description.
            if (r == 0 && (r + scrollIndex > GameCanvas.inventory.length -1 ? GameCanvas.inventory.length -1 : r + scrollIndex) == GameCanvas.inventory.length - 1)
            {
                listEnded = true;
                break;
            }

            // Each index is clamped to the last shopItems entry so that reads stay inside the
            // array; the three lookups decode a single packed entry.
            cellItemId = (shopItems[r + scrollIndex > shopItems.length - 1 ? shopItems.length - 1 : r + scrollIndex] & 0xFF);
            cellItemCount = (shopItems[r + scrollIndex > shopItems.length - 1 ? shopItems.length - 1 : r + scrollIndex] >> 8);
            equipCheckId = (shopItems[r + scrollIndex > shopItems.length - 1 ? shopItems.length - 1 : r + scrollIndex] & 0xFF);

            if (cellItemCount != 0)
            {
                // r % 5 picks the column and r / 5 the row; for example, r = 7 draws in column 2
                // of the second row.
                GameCanvas.actors[9].drawFrame(0, cellItemId, 37 + panelX - 20 + (r % 5 * cellWidth), panelY + 70 + (r / 5 * cellHeight), false, false);
            }

            // Stops after the last entry when fewer than ten remain.
            if ((r + scrollIndex > shopItems.length - 1 ? shopItems.length - 1 : r + scrollIndex) == shopItems.length - 1)
            {
                break;
            }
        }

        if (!listEnded && scrollIndex + buyCursor <= 20)
        {

            // A description is shown only for an entry with a nonzero count.
            if ((shopItems[scrollIndex + buyCursor] >> 8) != 0)
            {
                g.setClip(0, 0, 240, 320);
                drawWrappedTextHeight(GameCanvas.textA[((shopItems[scrollIndex + buyCursor] & 0xFF) << 1)], g, panelX + 55, 52 + panelY + 122, 240, 0xFF7740, 64 + 4, 0, 0, 240, 320);

                // The description is clipped to a 48-pixel window starting at panelY + 182 and
                // shifted down by itemTextScroll.
                int textHeight = drawWrappedTextHeight(GameCanvas.textA[((shopItems[scrollIndex + buyCursor] & 0xFF) << 1) + 1], g, 120, panelY + 190 + itemTextScroll, 180, 0x00FFFF, alignCenter, 0, 0 + 182 + panelY, 240, 48);

                // Text taller than 44 pixels scrolls up 4 pixels per frame. Once the offset
                // reaches -textHeight it jumps to +textHeight and scrolls in again from below; for
                // example, a height of 60 cycles 0, -4, ... -60, then 60.
                if (textHeight > 44)
                {
                    if (itemTextScroll > -textHeight)
                    {
                        itemTextScroll -= 4;
                    }
                    else
                    {
                        itemTextScroll = textHeight;
                    }
                }

            }
        }

        // The cursor sprite uses the same column and row mapping as the cells.
        GameCanvas.actors[0].drawFrame(0, 1, panelX + 11 + ((buyCursor % 5) * cellWidth), panelY + 62 + ((buyCursor / 5) * cellHeight), false, false);

        // Dialogs are painted before input is handled, so tradePrice already matches the shown
        // quantity when the confirm key compares it with gold.
        switch (buyState)
        {
            case 2:
                {
                    // Total price is the itemPrices entry for the item id times the quantity;
                    // for example, 15 per unit and 4 units gives 60.
                    r = shopItems[scrollIndex + buyCursor] & 0xFF;
                    tradePrice = GameCanvas.itemPrices[r] * tradeQuantity;
                    g.setClip(0, 0, 240, 320);
                    drawRoundedBox(panelX + 33, panelY + 68, menuPanelWidth - 66, menuPanelHeight - 166, 0xCCFFFFFF, g);
                    drawRoundedBox(panelX + 35, panelY + 70, menuPanelWidth - 70, menuPanelHeight - 170, 0x77365842, g);

                    drawWrappedTextHeight(GameCanvas.textA[((shopItems[scrollIndex + buyCursor] & 0xFF) << 1)], g, 120, panelY + 90, 240, 0x00FF00, 64 + 1, 0, 0, 240, 320);

                    GameCanvas.actors[0].drawFrame(0, 0, (screenWidth / 2) + 10, panelY + 100, false, false);

                    GameCanvas.actors[0].drawFrame(0, 0, (screenWidth / 2) - 10, panelY + 100, true, false);

                    g.setClip(0, 0, 240, 240);

                    // Single-digit quantities are padded with a 0 drawn 8 pixels to the left, so 7
                    // shows as 07.
                    if (tradeQuantity < 10)
                    {
                        drawNumber(0, 12, screenWidth / 2, panelY + 103, 72, g);
                    }

                    drawNumber(tradeQuantity, 12, (screenWidth / 2) + 8, panelY + 103, 72, g);

                    GameCanvas.actors[9].drawFrame(0, 43,  + (screenWidth / 2) - 40, panelY + 120, false, false);

                    drawNumber(tradePrice, 12, panelX + 90, panelY + 123, 64 + 4, g);
                }
                break;

            // Confirmation dialog showing the quantity just acquired.
            case 3:
                {
                    g.setClip(0, 0, 240, 320);
                    drawRoundedBox(panelX + 33, panelY + 68, menuPanelWidth - 66, menuPanelHeight - 176, 0xCCFFFFFF, g);
                    drawRoundedBox(panelX + 35, panelY + 70, menuPanelWidth - 70, menuPanelHeight - 180, 0x77365842, g);

                    drawWrappedTextHeight(GameCanvas.textA[((shopItems[scrollIndex + buyCursor] & 0xFF) << 1)], g, 120, panelY + 90, 240, 0x00FF00, 64 + 1, 0, 0, 240, 320);

                    GameCanvas.actors[3].drawFrame(0, 27, panelX + 70, panelY + 98, false, false);

                    drawNumber(tradeQuantity, 12, panelX + 103, panelY + 98, 64 + 8, g);

                }
                break;

            // Not-enough-gold dialog with the fixed message textA[182].
            case 4:
                {
                    resetClip(g);
                    drawRoundedBox(panelX + 33, panelY + 68, menuPanelWidth - 66, menuPanelHeight - 176, 0xCCFFFFFF, g);
                    drawRoundedBox(panelX + 35, panelY + 70, menuPanelWidth - 70, menuPanelHeight - 180, 0x77365842, g);
                    drawWrappedTextHeight(GameCanvas.textA[182], g, 120, panelY + 90, 115, 0x00FF00, 64 + 1, 0, 0, 240, 320);

                }
                break;
        }


        switch (buyState)
        {
            case 0:
            case 1:

                // Moving up from the top row scrolls the list back one row, but never below 0;
                // from the bottom row the cursor just moves up five cells.
                if (GameCanvas.isKeyPressed(1))
                {
                    if (buyCursor <= 4)
                    {
                        scrollIndex = (scrollIndex - 5 < 0) ? scrollIndex : (scrollIndex - 5);
                    }
                    else
                    {
                        buyCursor = ((buyCursor - 4 - 1) < (0)) ? (buyCursor) : (buyCursor - 4 - 1);
                    }

                    itemTextScroll = 0;

                }
                else if (GameCanvas.isKeyPressed(131072))
                {
                    itemTextScroll = 0;
                    GameCanvas.setGameState(GameCanvas.previousState);

                }
                else if (GameCanvas.isKeyPressed(8))
                {
                    // Moving right from cell 9 scrolls one row forward while scrollIndex + 5 stays
                    // at most 11, then lands on cell 5. From cell 4 the cursor moves to 5, the
                    // start of the next row. For example, cursor 9 at offset 0 gives offset 5 and
                    // cursor 5.
                    if (buyCursor == 9)
                    {
                        scrollIndex = (scrollIndex + 5 <= 11) ? (scrollIndex + 5) : scrollIndex;
                    }

                    buyCursor = (buyCursor >= 9 ? 5 : buyCursor + 1);

                    itemTextScroll = 0;
                }
                else if (GameCanvas.isKeyPressed(4))
                {
                    // Moving left from cell 0 scrolls back one row and lands on cell 4, the end of
                    // the top row.
                    if (buyCursor == 0)
                    {
                        scrollIndex = (scrollIndex - 5 < 0) ? scrollIndex : (scrollIndex - 5);
                    }

                    buyCursor = (buyCursor <= 0 ? 4 : buyCursor - 1);

                    itemTextScroll = 0;
                }
                else if (GameCanvas.isKeyPressed(2))
                {
                    // Moving down from the bottom row scrolls forward one row; from the top row
                    // the cursor drops five cells.
                    if (buyCursor > 4)
                    {
                        scrollIndex = (scrollIndex + 5 <= 11) ? (scrollIndex + 5) : scrollIndex;
                    }
                    else
                    {
                        buyCursor = ((buyCursor + 4 + 1) > (9)) ? (buyCursor) : (buyCursor + 4 + 1);
                    }

                    itemTextScroll = 0;
                }
                else if (GameCanvas.isKeyPressed(1114112))
                {
                    // Confirm opens the quantity dialog only for an entry with a positive count.
                    if ((shopItems[scrollIndex + buyCursor] >> 8) <= 0)
                    {
                        return;
                    }

                    buyState = 2;

                }
                break;

            case 2:

                // Left and right step the quantity by one and wrap between 1 and 99. Up adds 10,
                // or falls back to the units digit, so 95 becomes 5. Down subtracts 10, or adds 90
                // when that would go negative, so 5 becomes 95.
                if (GameCanvas.isKeyPressed(4))
                {
                    tradeQuantity = (tradeQuantity <= 1) ? 99 : tradeQuantity - 1;

                }
                else if (GameCanvas.isKeyPressed(8))
                {
                    tradeQuantity = (tradeQuantity >= 99) ? 1 : tradeQuantity + 1;

                }
                else if (GameCanvas.isKeyPressed(1))
                {
                    tradeQuantity = (tradeQuantity + 10 < 99) ? (tradeQuantity + 10) : (tradeQuantity % 10);

                }
                else if (GameCanvas.isKeyPressed(2))
                {
                    tradeQuantity = (tradeQuantity - 10 < 0) ? (tradeQuantity + 90) : (tradeQuantity - 10);

                }
                else if (GameCanvas.isKeyPressed(1114112))
                {
                    // Gold is deducted here, but the inventory count is raised only when the
                    // confirmation is dismissed in state 3.
                    if (gold >= tradePrice)
                    {
                        gold -= tradePrice;
                        buyState = 3;
                    }
                    else
                    {
                        buyState = 4;
                    }

                }
                else if (GameCanvas.isKeyPressed(131072))
                {
                    // Cancel returns to the browse state stored in buyBrowseState, and
                    // tradeQuantity keeps its value.
                    buyState = buyBrowseState;

                }
                break;

            case 3:

                if (GameCanvas.isAnyKeyPressed())
                {
                    buyState = buyBrowseState;

                    // Adds the quantity to the count bits of inventory[id], indexing inventory
                    // directly by item id; for example, 5 units add 5 << 8 = 1280.
                    GameCanvas.inventory[(shopItems[scrollIndex + buyCursor] & 0xFF)] = GameCanvas.inventory[(shopItems[scrollIndex + buyCursor] & 0xFF)] + (tradeQuantity << 8);

                    tradeQuantity = 1;
                }
                break;

            case 4:

                if (GameCanvas.isAnyKeyPressed())
                {
                    buyState = buyBrowseState;

                    tradeQuantity = 1;
                }
                break;
        }
    }

    /**
     * Paints the frame shared by both grids: nested boxes, title bar, scroll bar, ten empty slot
     * squares, the gold readout and the lower text area. It reads state but changes none.
     */
    private static void drawShopFrame(Graphics g)
    {
        resetClip(g);

        // Each box is inset by borderWidth on every side, which is why the sizes shrink by <<1 and
        // <<2. For example, borderWidth 3 makes the inner box 12 pixels narrower than the outer
        // one.
        drawRoundedBox(panelX, panelY + 26, menuPanelWidth, menuPanelHeight - 26, panelColor, g);
        drawRoundedBox(panelX + borderWidth, panelY + borderWidth + 26, menuPanelWidth - (borderWidth << 1), menuPanelHeight - (borderWidth << 1) - 26, borderColor, g);
        drawRoundedBox(panelX + (borderWidth << 1), panelY + (borderWidth << 1) + 26, menuPanelWidth - (borderWidth << 2), menuPanelHeight - (borderWidth << 2) - 26, innerColor, g);

        resetClip(g);

        g.setColor(0x39241C);
        g.fillRect(panelX + 10, panelY + 35, menuPanelWidth - 20, 20);

        // The title follows the same shopKind choice as drawShopMenu.
        if (shopKind == 0)
        {
            drawFontString(GameCanvas.textA[147], 120, panelY + 33, 17, g, 0xFFFF, 0x452E2B, font);
        }
        else
        {
            drawFontString(GameCanvas.textA[148], 120, panelY + 33, 17, g, 0xFFFF, 0x452E2B, font);
        }

        resetClip(g);
        drawRoundedBox(panelX + (borderWidth << 2), panelY + 60, bagTopBoxWidth, 88, barColor, g);

        resetClip(g);

        g.setColor(0x39241C);
        // The scroll-bar track is 63 pixels tall, and the 10-pixel thumb moves 9 pixels per row
        // scrolled; for example, scrollIndex 10 places it 18 pixels down.
        g.fillRect(panelX + bagTopBoxWidth, panelY + 88 - 20, 4, 63);

        g.setColor(0xBD6600);
        g.fillRect(panelX + bagTopBoxWidth, panelY + 88 - 20 + (scrollIndex / 5 * 9), 4, 10);

        // 5-by-2 slot backgrounds, each 30 pixels square, on a 32-pixel column pitch (column << 5) and
        // a 33-pixel row pitch.
        for (int column = 0; column < 5; column++)
        {
            for (int row = 0; row < 2; row++)
            {
                resetClip(g);
                g.setColor(0x302422);
                g.fillRect(panelX + (borderWidth * 5) + (column << 5), panelY + 65 + (row * 33), 30, 30);
            }
        }

        GameCanvas.actors[9].drawFrame(0, 43,  + panelX + 50, panelY + 88 + 42, false, false, g);
        // Current gold is drawn beside actors[9] frame 43, the same frame the price dialogs use.
        drawNumber(gold, 12, panelX + 90, panelY + 88 + 45, 64 + 4, g);

        resetClip(g);
        drawRoundedBox(panelX + (borderWidth << 2), panelY + 60 + 88 + 3, bagBottomBoxWidth, 85, barColor, g);
    }

    /**
     * Paints the giving-up grid through drawBagItems and drawItemCursor, plus any open dialog, then
     * applies one key for the sellState sub-state. The entry in use is always
     * itemSlots[scrollIndex + cursorCell].
     */
    static void drawSellScreen(Graphics g)
    {
        resetClip(g);
        drawShopFrame(g);
        drawBagItems(g);
        drawItemCursor();

        switch (sellState)
        {
            case 1:
                {
                    // Payout is a quarter of the itemPrices entry, rounded down before
                    // multiplying by the quantity; for example, 10 per unit gives 2, so 3 units
                    // pay 6.
                    int itemId = itemSlots[(scrollIndex + cursorCell)] & 0xFF;
                    tradePrice = (GameCanvas.itemPrices[itemId] / 4) * tradeQuantity;
                    g.setClip(0, 0, 240, 320);
                    drawRoundedBox(panelX + 33, panelY + 68, menuPanelWidth - 66, menuPanelHeight - 176, 0xCCFFFFFF, g);
                    drawRoundedBox(panelX + 35, panelY + 70, menuPanelWidth - 70, menuPanelHeight - 180, 0x77365842, g);

                    drawWrappedTextHeight(GameCanvas.textA[((itemSlots[(scrollIndex + cursorCell)] & 0xFF) << 1)], g, 120, panelY + 90, 240, 0x00FF00, 64 + 1, 0, 0, 240, 320);

                    GameCanvas.actors[0].drawFrame(0, 0, (screenWidth / 2) + 10, panelY + 100, false, false);

                    GameCanvas.actors[0].drawFrame(0, 0, (screenWidth / 2) - 10, panelY + 100, true, false);

                    g.setClip(0, 0, 240, 240);

                    if (tradeQuantity < 10)
                    {
                        drawNumber(0, 12, screenWidth / 2, panelY + 103, 72, g);
                    }

                    drawNumber(tradeQuantity, 12, (screenWidth / 2) + 8, panelY + 103, 72, g);

                    GameCanvas.actors[9].drawFrame(0, 43,  + (screenWidth / 2) - 40, panelY + 120, false, false);

                    drawNumber(tradePrice, 12, panelX + 120, panelY + 123, 64 + 8, g);
                }
                break;

            // Shows the tradePrice from the last state-1 frame, which is exactly the amount just
            // added to gold.
            case 2:
                {
                    g.setClip(0, 0, 240, 320);
                    drawRoundedBox(panelX + 33, panelY + 68, menuPanelWidth - 66, menuPanelHeight - 176, 0xCCFFFFFF, g);
                    drawRoundedBox(panelX + 35, panelY + 70, menuPanelWidth - 70, menuPanelHeight - 180, 0x77365842, g);

                    GameCanvas.actors[9].drawFrame(0, 43,  + panelX + 50, panelY + 90, false, false);

                    GameCanvas.actors[3].drawFrame(0, 27, panelX + 80, panelY + 93, false, false);

                    drawNumber(tradePrice, 12, panelX + 133, panelY + 93, 64 + 8, g);
                }
                break;

            case 3:
                {
                    g.setClip(0, 0, 240, 320);
                    drawRoundedBox(panelX + 33, panelY + 68, menuPanelWidth - 66, menuPanelHeight - 176, 0xCCFFFFFF, g);
                    drawRoundedBox(panelX + 35, panelY + 70, menuPanelWidth - 70, menuPanelHeight - 180, 0x77365842, g);

                    // Refusal message textA[183].
                    drawWrappedTextHeight(GameCanvas.textA[183], g, 120, panelY + 90, 115, 0x00FF00, 64 + 1, 0, 0, 240, 320);

                }
                break;
        }

        // Grid navigation works as in drawBuyScreen, but scrolling forward is allowed while
        // scrollIndex + 5 is at most 30, so the offset can reach 30 and the entry index 39.
        switch (sellState)
        {
            case 0:

                if (GameCanvas.isKeyPressed(1))
                {
                    if (cursorCell <= 4)
                    {
                        scrollIndex = (scrollIndex - 5 < 0) ? scrollIndex : (scrollIndex - 5);
                    }
                    else
                    {
                        cursorCell = ((cursorCell - 4 - 1) < (0)) ? (cursorCell) : (cursorCell - 4 - 1);
                    }

                    itemTextScroll = 0;

                }
                else if (GameCanvas.isKeyPressed(131072))
                {
                    GameCanvas.setGameState(GameCanvas.previousState);

                }
                else if (GameCanvas.isKeyPressed(8))
                {
                    if (cursorCell == 9)
                    {
                        scrollIndex = (scrollIndex + 5 <= 30) ? (scrollIndex + 5) : scrollIndex;
                    }

                    cursorCell = (cursorCell >= 9 ? 5 : cursorCell + 1);

                    itemTextScroll = 0;
                }
                else if (GameCanvas.isKeyPressed(4))
                {
                    if (cursorCell == 0)
                    {
                        scrollIndex = (scrollIndex - 5 < 0) ? scrollIndex : (scrollIndex - 5);
                    }

                    cursorCell = (cursorCell <= 0 ? 4 : cursorCell - 1);

                    itemTextScroll = 0;
                }
                else if (GameCanvas.isKeyPressed(2))
                {
                    if (cursorCell > 4)
                    {
                        scrollIndex = (scrollIndex + 5 <= 30) ? (scrollIndex + 5) : scrollIndex;
                    }
                    else
                    {
                        cursorCell = ((cursorCell + 4 + 1) > (9)) ? (cursorCell) : (cursorCell + 4 + 1);
                    }

                    itemTextScroll = 0;
                }
                else if (GameCanvas.isKeyPressed(1114112))
                {
                    // Confirm is refused (state 3) when the id matches a nonzero equippedItems entry
                    // at topRightSlot, armorSlot, accessorySlot or index 0, or when it is id 4 with
                    // activeReserve 10000 or id 5 with activeReserve 100000. Otherwise an entry with a
                    // positive count opens the quantity dialog. The break leaves the switch.
                    if (scrollIndex + cursorCell <= 39)
                    {
                        if (((itemSlots[(scrollIndex + cursorCell)] & 0xFF) == equippedItems[topRightSlot] && equippedItems[topRightSlot] != 0) || ((itemSlots[(scrollIndex + cursorCell)] & 0xFF) == equippedItems[armorSlot] && equippedItems[armorSlot] != 0) || ((itemSlots[(scrollIndex + cursorCell)] & 0xFF) == equippedItems[accessorySlot] && equippedItems[accessorySlot] != 0) || (itemSlots[(scrollIndex + cursorCell)] & 0xFF) == equippedItems[0] && equippedItems[0] != 0 || activeReserve == 10000 && (itemSlots[(scrollIndex + cursorCell)] & 0xFF) == 4 || activeReserve == 100000 && (itemSlots[(scrollIndex + cursorCell)] & 0xFF) == 5)
                        {
                            sellState = 3;
                            break;

                        }
                        else if (scrollIndex + cursorCell <= 80)
                        {
                            if ((itemSlots[(scrollIndex + cursorCell)] >> 8) > 0)
                            {
                                sellState = 1;
                            }
                        }
                    }
                }
                break;

            case 1:

                // Back closes the quantity dialog without resetting tradeQuantity.
                if (GameCanvas.isKeyPressed(131072))
                {
                    sellState = 0;

                }
                else if (GameCanvas.isKeyPressed(4))
                {
                    // The quantity is held within the owned count: stepping below 1 wraps to 99
                    // and is then clamped to the count, so with 12 owned, 1 goes to 12.
                    tradeQuantity = (tradeQuantity <= 1) ? 99 : tradeQuantity - 1;

                    if (tradeQuantity > (itemSlots[(scrollIndex + cursorCell)] >> 8))
                    {
                        tradeQuantity = (itemSlots[(scrollIndex + cursorCell)] >> 8);
                    }

                }
                else if (GameCanvas.isKeyPressed(8))
                {
                    // Stepping above the owned count wraps to 1; for example, with 12 owned, 12
                    // goes to 1.
                    tradeQuantity = (tradeQuantity >= 99) ? 1 : tradeQuantity + 1;

                    if (tradeQuantity > (itemSlots[(scrollIndex + cursorCell)] >> 8))
                    {
                        tradeQuantity = 1;
                    }

                }
                else if (GameCanvas.isKeyPressed(1))
                {
                    // Adding 10 past the owned count also resets the quantity to 1.
                    tradeQuantity = (tradeQuantity + 10 < 99) ? (tradeQuantity + 10) : (tradeQuantity % 10);

                    if (tradeQuantity > (itemSlots[(scrollIndex + cursorCell)] >> 8))
                    {
                        tradeQuantity = 1;
                    }

                }
                else if (GameCanvas.isKeyPressed(2))
                {
                    // Subtracting 10 below zero adds 90 instead, and the result is then clamped to
                    // the owned count.
                    tradeQuantity = (tradeQuantity - 10 < 0) ? (tradeQuantity + 90) : (tradeQuantity - 10);

                    if (tradeQuantity > (itemSlots[(scrollIndex + cursorCell)] >> 8))
                    {
                        tradeQuantity = (itemSlots[(scrollIndex + cursorCell)] >> 8);
                    }

                }
                else if (GameCanvas.isKeyPressed(1114112))
                {
                    // Gold is credited at once, but the item count is reduced only when the
                    // message is dismissed.
                    if ((itemSlots[(scrollIndex + cursorCell)] >> 8) >= tradeQuantity)
                    {
                        sellState = 2;

                        gold += tradePrice;
                    }
                }
                break;

            case 2:

                if (GameCanvas.isAnyKeyPressed())
                {
                    sellState = 0;

                    // Subtracts the quantity from the count bits of the inventory entry whose low
                    // byte is this id. That entry is found by indexOfItem rather than by indexing
                    // with the id, and collectBagItems runs afterwards.
                    GameCanvas.inventory[indexOfItem((itemSlots[(scrollIndex + cursorCell)] & 0xFF))] = GameCanvas.inventory[indexOfItem((itemSlots[(scrollIndex + cursorCell)] & 0xFF))] - (tradeQuantity << 8);

                    tradeQuantity = 1;

                    collectBagItems();
                }
                break;

            case 3:

                if (GameCanvas.isAnyKeyPressed())
                {
                    sellState = 0;
                }
                // The quantity is reset on every frame the refusal message is shown, not only when
                // it is dismissed.
                tradeQuantity = 1;
                break;
        }
    }

    /**
     * Scans the first 40 inventory entries for one whose low byte equals id, returning the first
     * match or -1 when none matches.
     */
    static int indexOfItem(int id)
    {
        for (int r = 0; r < 40; r++)
        {
            if ((GameCanvas.inventory[r] & 0xFF) == id)
            {
                return r;
            }
        }

        return -1;
    }


    // Equips the item into the slot matching its id range, adding its stat bonuses
    static void equipItem(final int itemId) {
        // Ids 20–24 go to armorSlot, 25–29 to accessorySlot, 30–34 to topRightSlot and 35–39 to slot
        // 0. Each branch acts only when its slot is empty. Any other id, or an occupied slot,
        // falls through with no change and no alert.
        if (itemId >= 20 && itemId <= 24 && Effects.equippedItems[Effects.armorSlot] == 0) {
            // The owned count sits above the low 8 bits of the inventory entry, so an entry below
            // 256 counts as none owned.
            if (GameCanvas.inventory[itemId] >> 8 <= 0) {
                return;
            }
            // Each item has 7 template entries starting at itemId*7, and the last one, itemId*7+6,
            // is compared with Actor.heroLevel. For item 21 the row is entries 147–153 and entry
            // 153 is checked. The stat loop below reads from the start of that row.
            if (Actor.heroLevel < GameCanvas.itemStats[7 + itemId * 7 - 1]) {
                Effects.menuFocus = 13;
                Effects.menuPage = 13;
                return;
            }
            // Adds the item's template row into the totals, entry by entry, for as many entries as
            // statBonuses has.
            for (int i = 0; i < Effects.statBonuses.length; ++i) {
                Effects.statBonuses[i] += GameCanvas.itemStats[itemId * 7 + i];
            }
            // The slot is recorded only after the bonuses are applied. The player stats are then
            // refreshed from the new equipment.
            Effects.equippedItems[Effects.armorSlot] = itemId;
            updatePlayerStats();
            Effects.menuFocus = 1;
            Effects.menuPage = 1;
        }
        else if (itemId >= 25 && itemId <= 29 && Effects.equippedItems[Effects.accessorySlot] == 0) {
            if (GameCanvas.inventory[itemId] >> 8 <= 0) {
                return;
            }
            if (Actor.heroLevel < GameCanvas.itemStats[7 + itemId * 7 - 1]) {
                Effects.menuFocus = 13;
                Effects.menuPage = 13;
                return;
            }
            for (int i = 0; i < Effects.statBonuses.length; ++i) {
                Effects.statBonuses[i] += GameCanvas.itemStats[itemId * 7 + i];
            }
            Effects.equippedItems[Effects.accessorySlot] = itemId;
            updatePlayerStats();
            Effects.menuFocus = 1;
            Effects.menuPage = 1;
        }
        else if (itemId >= 30 && itemId <= 34 && Effects.equippedItems[Effects.topRightSlot] == 0) {
            if (GameCanvas.inventory[itemId] >> 8 <= 0) {
                return;
            }
            if (Actor.heroLevel < GameCanvas.itemStats[7 + itemId * 7 - 1]) {
                Effects.menuFocus = 13;
                Effects.menuPage = 13;
                return;
            }
            for (int i = 0; i < Effects.statBonuses.length; ++i) {
                Effects.statBonuses[i] += GameCanvas.itemStats[itemId * 7 + i];
            }
            Effects.equippedItems[Effects.topRightSlot] = itemId;
            updatePlayerStats();
            Effects.menuFocus = 1;
            Effects.menuPage = 1;
        }
        else if (itemId >= 35 && itemId <= 39 && Effects.equippedItems[0] == 0) {
            if (GameCanvas.inventory[itemId] >> 8 <= 0) {
                return;
            }
            if (Actor.heroLevel < GameCanvas.itemStats[7 + itemId * 7 - 1]) {
                Effects.menuFocus = 13;
                Effects.menuPage = 13;
                return;
            }
            for (int i = 0; i < Effects.statBonuses.length; ++i) {
                Effects.statBonuses[i] += GameCanvas.itemStats[itemId * 7 + i];
            }
            Effects.equippedItems[0] = itemId;
            updatePlayerStats();
            Effects.menuFocus = 1;
            Effects.menuPage = 1;
        }
    }

    // Removes the item from whichever slot holds it, taking back its stat bonuses
    static void unequipItem(final int itemId) {
        // Slots are checked in the order topRightSlot, armorSlot, accessorySlot, then 0, and only
        // the first match is cleared. Because of the != 0 test, itemId 0 never matches. No
        // inventory or heroLevel check is made, and no alert is set.
        if (Effects.equippedItems[Effects.topRightSlot] == itemId && Effects.equippedItems[Effects.topRightSlot] != 0) {
            for (int i = 0; i < Effects.statBonuses.length; ++i) {
                // Subtracts the same template row that equipItem added, so the totals return to
                // their value before the equip.
                Effects.statBonuses[i] -= GameCanvas.itemStats[itemId * 7 + i];
            }
            Effects.equippedItems[Effects.topRightSlot] = 0;
            updatePlayerStats();
        }
        else if (Effects.equippedItems[Effects.armorSlot] == itemId && Effects.equippedItems[Effects.armorSlot] != 0) {
            for (int i = 0; i < Effects.statBonuses.length; ++i) {
                Effects.statBonuses[i] -= GameCanvas.itemStats[itemId * 7 + i];
            }
            Effects.equippedItems[Effects.armorSlot] = 0;
            updatePlayerStats();
        }
        else if (Effects.equippedItems[Effects.accessorySlot] == itemId && Effects.equippedItems[Effects.accessorySlot] != 0) {
            for (int i = 0; i < Effects.statBonuses.length; ++i) {
                Effects.statBonuses[i] -= GameCanvas.itemStats[itemId * 7 + i];
            }
            Effects.equippedItems[Effects.accessorySlot] = 0;
            updatePlayerStats();
        }
        else if (Effects.equippedItems[0] == itemId && Effects.equippedItems[0] != 0) {
            for (int i = 0; i < Effects.statBonuses.length; ++i) {
                Effects.statBonuses[i] -= GameCanvas.itemStats[itemId * 7 + i];
            }
            Effects.equippedItems[0] = 0;
            updatePlayerStats();
        }
    }

    /**
     * Switches the game to state 26.
     */
    static void showDialog() {
        GameCanvas.setGameState(26);
    }

    /**
     * Draws a dark box with a lighter box 2 pixels inside it, then either the payment prompt or
     * the follow-up message, depending on confirmOpen. Only this method changes confirmOpen.
     */
    static void drawConfirmDialog(final Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawRoundedBox(40, 110, 160, 105, -1442840576, g);
        drawRoundedBox(42, 112, 156, 101, 1157627903, g);
        if (confirmOpen) {
            drawWrappedTextHeight(GameCanvas.textA[210], g, 120, 141, 150, 65535, 65, 0, 0, 240, 320);
            // On key mask 1114112, 50 gold is taken and refillStats is called before returning to
            // the previous state. With under 50 gold, nothing is deducted and the dialog switches
            // to the text 211 message.
            if (GameCanvas.isKeyPressed(1114112)) {
                if (Effects.gold >= 50) {
                    Effects.gold -= 50;
                    refillStats();
                    GameCanvas.setGameState(GameCanvas.previousState);
                }
                else {
                    confirmOpen = false;
                }
            }
            else if (GameCanvas.isKeyPressed(131072)) {
                GameCanvas.setGameState(GameCanvas.previousState);
            }
        }
        else {
            drawWrappedTextHeight(GameCanvas.textA[211], g, 120, 150, Effects.screenWidth - 10, 65535, 65, 0, 0, 240, 320);
            // Any key re-arms the prompt for the next time the dialog opens and returns to the
            // previous state.
            if (GameCanvas.isAnyKeyPressed()) {
                confirmOpen = true;
                GameCanvas.setGameState(GameCanvas.previousState);
            }
        }
    }

    /**
     * Draws and drives the save menu on each call, in this order: panel and highlight, slot
     * presence refresh, summary parsing, slot texts, selected slot details, then key handling for
     * the current menu stage.
     */
    static void drawLoadMenu(final Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setClip(0, 0, 240, 320);
        drawRoundedBox(panelX - 2, panelY - 2, menuPanelWidth + 4, menuPanelHeight + 4, -1442840576, g);
        drawRoundedBox(panelX, panelY, menuPanelWidth, menuPanelHeight, 1157627903, g);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        // The black area is inset 5 pixels from the panel on each side and leaves 25 pixels top
        // and bottom. The two blue bars sit 2 pixels apart inside it, with heights slotListHeight and
        // slotDetailHeight.
        g.fillRoundRect(panelX + 5, panelY + 25, menuPanelWidth - 10, menuPanelHeight - 50, 10, 10);
        g.setColor(39, 75, 120);
        g.fillRoundRect(panelX + 7, panelY + 27, menuPanelWidth - 14, slotListHeight, 10, 10);
        g.fillRoundRect(panelX + 7, panelY + 27 + slotListHeight + 2, menuPanelWidth - 14, slotDetailHeight, 10, 10);
        g.setClip(0, 0, 240, 320);
        drawWrappedTextHeight(GameCanvas.textA[190], g, 120, panelY + 3, 240, 16777215, 17, 0, 0, 240, 320);
        resetClip(g);
        g.setColor(16769792);
        // The highlight follows the selected slot with a 35-pixel step: slot 1 at panelY+41, slot
        // 3 at panelY+111. This matches the spacing of the slot labels below.
        g.fillRect(65, panelY + 41 + (Effects.selectedSlot - 1) * 35, 137, 20);
        for (int i = 0; i < 3; ++i) {
            drawWrappedTextHeight(GameCanvas.textA[196 + i], g, 45, panelY + Effects.listOffsetY + 35 * i, 240, 16777215, 17, 0, 0, 240, 320);
        }
        drawHints();
        // Refresh which of the three save slots hold data
        if (Effects.recheckSlots) {
            // Each chained assignment sets both the presence flag and its parse request from one
            // hasRecord call. A slot found present is therefore parsed just below on this same
            // call.
            Effects.firstRowFresh = Effects.slotOneUsed = GameCanvas.hasRecord(1);
            Effects.secondRowFresh = Effects.slotTwoUsed = GameCanvas.hasRecord(2);
            Effects.thirdRowFresh = Effects.slotThreeUsed = GameCanvas.hasRecord(3);
            Effects.recheckSlots = false;
        }
        if (Effects.firstRowFresh) {
            // readSlotOneSummary parses GameCanvas.saveBytes, so it runs right after loadRecordSlot for
            // the same slot. The other two slots follow the same order.
            GameCanvas.loadRecordSlot(1);
            readSlotOneSummary();
            Effects.firstRowFresh = false;
        }
        if (Effects.secondRowFresh) {
            GameCanvas.loadRecordSlot(2);
            readSlotTwoSummary();
            Effects.secondRowFresh = false;
        }
        if (Effects.thirdRowFresh) {
            GameCanvas.loadRecordSlot(3);
            readSlotThreeSummary();
            Effects.thirdRowFresh = false;
        }
        if (Effects.slotOneUsed) {
            // A filled slot shows summary entries 1 to 4, each followed by one of texts 178 to
            // 181. An empty slot instead shows text 208 between angle brackets, centred at x 120.
            drawWrappedTextHeight(new StringBuffer().append(Effects.firstRow[1]).append(GameCanvas.textA[178]).append(Effects.firstRow[2]).append(GameCanvas.textA[179]).append(Effects.firstRow[3]).append(GameCanvas.textA[180]).append(Effects.firstRow[4]).append(GameCanvas.textA[181]).toString(), g, 133, panelY + Effects.listOffsetY, 240, 16777215, 17, 0, 0, 240, 320);
        }
        else {
            drawWrappedTextHeight(new StringBuffer().append("< ").append(GameCanvas.textA[208]).append(" >").toString(), g, 120, panelY + Effects.listOffsetY, 240, 16777215, 17, 0, 0, 240, 320);
        }
        if (Effects.slotTwoUsed) {
            drawWrappedTextHeight(new StringBuffer().append(Effects.secondRow[1]).append(GameCanvas.textA[178]).append(Effects.secondRow[2]).append(GameCanvas.textA[179]).append(Effects.secondRow[3]).append(GameCanvas.textA[180]).append(Effects.secondRow[4]).append(GameCanvas.textA[181]).toString(), g, 133, panelY + Effects.listOffsetY + 35, 240, 16777215, 17, 0, 0, 240, 320);
        }
        else {
            drawWrappedTextHeight(new StringBuffer().append("< ").append(GameCanvas.textA[208]).append(" >").toString(), g, 120, panelY + Effects.listOffsetY + 35, 240, 16777215, 17, 0, 0, 240, 320);
        }
        if (Effects.slotThreeUsed) {
            drawWrappedTextHeight(new StringBuffer().append(Effects.thirdRow[1]).append(GameCanvas.textA[178]).append(Effects.thirdRow[2]).append(GameCanvas.textA[179]).append(Effects.thirdRow[3]).append(GameCanvas.textA[180]).append(Effects.thirdRow[4]).append(GameCanvas.textA[181]).toString(), g, 133, panelY + Effects.listOffsetY + 70, 240, 16777215, 17, 0, 0, 240, 320);
        }
        else {
            drawWrappedTextHeight(new StringBuffer().append("< ").append(GameCanvas.textA[208]).append(" >").toString(), g, 120, panelY + Effects.listOffsetY + 70, 240, 16777215, 17, 0, 0, 240, 320);
        }
        // Details appear only for the selected slot and only if it holds data. The lines show the
        // textC name from entry 8, then entries 5 and 7 on one line and entry 6 on the next,
        // spaced by detailLineHeight.
        switch (Effects.selectedSlot) {
            case 1: {
                if (Effects.slotOneUsed) {
                    drawWrappedTextHeight(GameCanvas.textC[Effects.firstRow[8]], g, panelX + 20, panelY + Effects.detailOffsetY, 240, 16777215, 20, 0, 0, 240, 320);
                    drawWrappedTextHeight(GameCanvas.textA[157] + ":" + Effects.firstRow[5], g, panelX + 20, panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
                    drawWrappedTextHeight(GameCanvas.textA[80] + ":" + Effects.firstRow[7], g, panelX + 80, panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
                    drawWrappedTextHeight(GameCanvas.textA[160] + ":" + Effects.firstRow[6], g, panelX + 20, panelY + Effects.detailOffsetY + 2 * Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
                    break;
                }
                break;
            }
            case 2: {
                if (Effects.slotTwoUsed) {
                    drawWrappedTextHeight(GameCanvas.textC[Effects.secondRow[8]], g, panelX + 20, panelY + Effects.detailOffsetY, 240, 16777215, 20, 0, 0, 240, 320);
                    drawWrappedTextHeight(GameCanvas.textA[157] + ":" + Effects.secondRow[5], g, panelX + 20, panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
                    drawWrappedTextHeight(GameCanvas.textA[80] + ":" + Effects.secondRow[7], g, panelX + 80, panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
                    drawWrappedTextHeight(GameCanvas.textA[160] + ":" + Effects.secondRow[6], g, panelX + 20, panelY + Effects.detailOffsetY + 2 * Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
                    break;
                }
                break;
            }
            case 3: {
                if (Effects.slotThreeUsed) {
                    drawWrappedTextHeight(GameCanvas.textC[Effects.thirdRow[8]], g, panelX + 20, panelY + Effects.detailOffsetY, 240, 16777215, 20, 0, 0, 240, 320);
                    drawWrappedTextHeight(GameCanvas.textA[157] + ":" + Effects.thirdRow[5], g, panelX + 20, panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
                    drawWrappedTextHeight(GameCanvas.textA[80] + ":" + Effects.thirdRow[7], g, panelX + 80, panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
                    drawWrappedTextHeight(GameCanvas.textA[160] + ":" + Effects.thirdRow[6], g, panelX + 20, panelY + Effects.detailOffsetY + 2 * Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
                    break;
                }
                break;
            }
        }
        // 0: slot list, 1: load/save choice, 2: confirm load, 3: confirm save
        switch (Effects.loadMenuStage) {
            case 0: {
                // Key masks 5 and 10 move the selection back and forward through 1–3, wrapping at
                // both ends: 1 back goes to 3, and 3 forward goes to 1.
                if (GameCanvas.isKeyPressed(5)) {
                    Effects.selectedSlot = ((Effects.selectedSlot <= 1) ? 3 : (Effects.selectedSlot - 1));
                    break;
                }
                if (GameCanvas.isKeyPressed(10)) {
                    Effects.selectedSlot = ((Effects.selectedSlot >= 3) ? 1 : (Effects.selectedSlot + 1));
                    break;
                }
                if (GameCanvas.isKeyPressed(1114112)) {
                    // The popup opens only for a slot that already holds a record. On an empty
                    // slot the confirm key does nothing.
                    if (GameCanvas.hasRecord(Effects.selectedSlot)) {
                        Effects.loadMenuStage = 1;
                        break;
                    }
                    break;
                }
                else {
                    // Leaving resets the selection to slot 1 before returning to the previous game
                    // state.
                    if (GameCanvas.isKeyPressed(131072)) {
                        Effects.selectedSlot = 1;
                        GameCanvas.setGameState(GameCanvas.previousState);
                        break;
                    }
                    break;
                }
            }
            case 1: {
                drawRoundedBox(53, 108, 134, 84, -1442840576, g);
                drawRoundedBox(55, 110, 130, 80, 1157627903, g);
                resetClip(g);
                g.setColor(16769792);
                // Choice 0 is highlighted at y 127 and choice 1 at y 162. Both keys just toggle
                // between the two values.
                g.fillRect(70, 127 + Effects.slotAction * 35, 100, 20);
                drawWrappedTextHeight(GameCanvas.textA[190], g, 120, Effects.screenHeight / 2 - 35, 240, 4533803, 17, 0, 0, 240, 320);
                drawWrappedTextHeight(GameCanvas.textA[191], g, 120, Effects.screenHeight / 2, 240, 4533803, 17, 0, 0, 240, 320);
                if (GameCanvas.isKeyPressed(5)) {
                    Effects.slotAction = ((Effects.slotAction <= 0) ? 1 : (Effects.slotAction - 1));
                }
                else if (GameCanvas.isKeyPressed(10)) {
                    Effects.slotAction = ((Effects.slotAction > 0) ? 0 : (Effects.slotAction + 1));
                }
                else if (GameCanvas.isKeyPressed(1114112)) {
                    // Choice 0 goes to the load confirmation (stage 2) and choice 1 to the save
                    // confirmation (stage 3).
                    switch (Effects.slotAction) {
                        case 0: {
                            Effects.loadMenuStage = 2;
                            break;
                        }
                        case 1: {
                            Effects.loadMenuStage = 3;
                            break;
                        }
                    }
                }
                else if (GameCanvas.isKeyPressed(131072)) {
                    Effects.loadMenuStage = 0;
                    Effects.slotAction = 0;
                }
                break;
            }
            case 2: {
                drawRoundedBox(43, 108, 154, 84, -1442840576, g);
                drawRoundedBox(45, 110, 150, 80, 1157627903, g);
                drawWrappedTextHeight(GameCanvas.textA[200], g, 120, Effects.screenHeight / 2 - 45, 150, 4533803, 17, 0, 0, 240, 320);
                // Confirming a load resets to the title and game state first, then reads the
                // chosen slot into the game. Doing it in that order keeps the loaded data from
                // being overwritten by the reset. recheckSlots is set so slot presence is re-checked on
                // the next menu visit.
                if (GameCanvas.isKeyPressed(1114112)) {
                    Effects.slotAction = 0;
                    GameCanvas.resetToTitle();
                    GameCanvas.resetGameState();
                    GameCanvas.loadingSavedGame = true;
                    Effects.cursorStep = 0;
                    Effects.loadMenuStage = 0;
                    GameCanvas.loadRecordSlot(Effects.selectedSlot);
                    GameCanvas.readSaveData();
                    Effects.recheckSlots = true;
                    // Picks a loading tip from text 117 upward by randomRange(0, 9). Progress is
                    // zeroed so drawLoadingScreen starts from 0 percent.
                    Effects.tipIndex = 117 + GameCanvas.randomRange(0, 9);
                    Effects.loadPercent = 0;
                    GameCanvas.setGameState(37);
                    Effects.selectedSlot = 1;
                    break;
                }
                if (GameCanvas.isKeyPressed(131072)) {
                    Effects.selectedSlot = 1;
                    Effects.loadMenuStage = 0;
                    break;
                }
                break;
            }
            case 3: {
                drawRoundedBox(43, 108, 154, 84, -1442840576, g);
                drawRoundedBox(45, 110, 150, 80, 1157627903, g);
                drawWrappedTextHeight(GameCanvas.textA[202], g, 120, Effects.screenHeight / 2 - 45, 150, 4533803, 17, 0, 0, 240, 320);
                if (GameCanvas.isKeyPressed(1114112)) {
                    Effects.slotAction = 0;
                    // After saving, the slot is read back and its summary re-parsed, so the list
                    // shows the new data. recheckSlots triggers a fresh presence check.
                    GameCanvas.writeSaveData();
                    GameCanvas.writeRecord(Effects.selectedSlot);
                    GameCanvas.loadRecordSlot(Effects.selectedSlot);
                    switch (Effects.selectedSlot) {
                        case 1: {
                            readSlotOneSummary();
                            break;
                        }
                        case 2: {
                            readSlotTwoSummary();
                            break;
                        }
                        case 3: {
                            readSlotThreeSummary();
                            break;
                        }
                    }
                    Effects.recheckSlots = true;
                    Effects.loadMenuStage = 0;
                    break;
                }
                if (GameCanvas.isKeyPressed(131072)) {
                    Effects.loadMenuStage = 0;
                    Effects.selectedSlot = 1;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Stamps saveVersion with 100 before the save data is written, then writes record 1.
     */
    static void saveToSlotOne() {
        GameCanvas.saveVersion = 100;
        GameCanvas.writeSaveData();
        GameCanvas.writeRecord(1);
    }

    /**
     * The slot data starts with one unsigned byte, read and discarded here. Eight ints and then
     * one byte follow. Any read failure is swallowed, so a short record leaves the entries it did
     * not reach unchanged.
     */
    static void readSlotOneSummary() {
        try {
            final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(GameCanvas.saveBytes));
            GameCanvas.readUnsignedByte(dis);
            Effects.firstRow[0] = dis.readInt();
            Effects.firstRow[1] = dis.readInt();
            Effects.firstRow[2] = dis.readInt();
            Effects.firstRow[3] = dis.readInt();
            Effects.firstRow[4] = dis.readInt();
            Effects.firstRow[5] = dis.readInt();
            Effects.firstRow[6] = dis.readInt();
            Effects.firstRow[7] = dis.readInt();
            Effects.firstRow[8] = dis.readByte();
            dis.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Same layout as readSlotOneSummary, stored into the slot 2 summary.
     */
    static void readSlotTwoSummary() {
        try {
            final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(GameCanvas.saveBytes));
            GameCanvas.readUnsignedByte(dis);
            Effects.secondRow[0] = dis.readInt();
            Effects.secondRow[1] = dis.readInt();
            Effects.secondRow[2] = dis.readInt();
            Effects.secondRow[3] = dis.readInt();
            Effects.secondRow[4] = dis.readInt();
            Effects.secondRow[5] = dis.readInt();
            Effects.secondRow[6] = dis.readInt();
            Effects.secondRow[7] = dis.readInt();
            Effects.secondRow[8] = dis.readByte();
            dis.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Same layout as readSlotOneSummary, stored into the slot 3 summary.
     */
    static void readSlotThreeSummary() {
        try {
            final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(GameCanvas.saveBytes));
            GameCanvas.readUnsignedByte(dis);
            Effects.thirdRow[0] = dis.readInt();
            Effects.thirdRow[1] = dis.readInt();
            Effects.thirdRow[2] = dis.readInt();
            Effects.thirdRow[3] = dis.readInt();
            Effects.thirdRow[4] = dis.readInt();
            Effects.thirdRow[5] = dis.readInt();
            Effects.thirdRow[6] = dis.readInt();
            Effects.thirdRow[7] = dis.readInt();
            Effects.thirdRow[8] = dis.readByte();
            dis.close();
        }
        catch (Exception ex) {}
    }

    // Advances the loading bar by 10% per call and switches state once it is full
    static void drawLoadingScreen(final Graphics g, final int nextState) {
        // Progress rises by 10 per call, so it takes ten calls to reach 100.
        Effects.loadPercent += 10;
        resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 240, Effects.screenHeight);
        drawWrappedTextHeight(new StringBuffer().append(GameCanvas.textA[230]).append(Effects.loadPercent).append("%").toString(), g, 120, 20, Effects.screenWidth, 16777215, 17, 0, 0, 240, 320);
        g.setColor(3355443);
        g.fillRect(0, Effects.screenHeight - 31, Effects.screenWidth, 6);
        g.setColor(16777215);
        // The division runs first in integer maths. For a width of 240 this gives 2, so each 10
        // percent step adds 20 pixels to the bar.
        g.fillRect(0, Effects.screenHeight - 29, Effects.screenWidth / 100 * Effects.loadPercent, 2);
        drawWrappedTextHeight(GameCanvas.textA[Effects.tipIndex], g, 120, 220, Effects.screenWidth, 16777215, 17, 0, 0, 240, 320);
        // A nextState of -1 never switches and never resets, so the percentage keeps rising past
        // 100. State 8 also zeroes GameCanvas.cameraY before the switch. Progress is reset after
        // any switch.
        if (Effects.loadPercent >= 100 && nextState != -1) {
            if (nextState == 8) {
                GameCanvas.cameraY = 0;
            }
            GameCanvas.setGameState(nextState);
            Effects.loadPercent = 0;
        }
    }

    static int drawWrappedTextHeight(String s, Graphics g, int x, int y, int width,
                                     int color, int anchor, int clipX, int clipY, int clipW, int clipH) {
        int total = 0, lineY = 0, start = 0, lineChars = 0, index = 0;
        g.setClip(0, clipY, 240, clipH);
        g.setFont(font);
        int charsPerLine = width / font.charWidth('\u5bbd');
        int len = s.length();

        while (index < len) {
            if (s.charAt(index) == '|' || lineChars >= charsPerLine) {
                lineChars = 0;
                if (y + lineY <= 320 && y + lineY >= -20) {
                    g.setColor(color);
                    g.drawString(s.substring(start, index), x, y + lineY, anchor);
                }
                // A '|' is dropped from the next line, but a line broken for length keeps the
                // current character as its first.
                if (s.charAt(index) == '|') start = index + 1;
                else start = index;
                lineY += 20;
                total += 20;
            }
            index++;
            lineChars++;
        }

        // Always true because start never passes index, so the remainder is drawn even when it is
        // empty.
        if (start <= index) {
            g.setColor(color);
            g.drawString(s.substring(start, index), x, y + lineY, anchor);
        }

        total += 20;
        return total;
    }

    /**
     * Wraps and draws exactly as drawWrappedTextHeight does, but always in white with a top-left
     * anchor and clipped horizontally. The returned width is the wide-character width times the
     * whole string length, '|' markers included, not the width of the longest line.
     */
    static int drawWrappedTextWidth(String s, Graphics g, int x, int y, int width,
                                    int color, int anchor, int clipX, int clipY, int clipW, int clipH) {
        int total = 0, lineY = 0, start = 0, lineChars = 0, index = 0;
        g.setClip(clipX, 0, clipW, 320);
        g.setFont(font);
        int charWidth = font.charWidth('\u5bbd');
        int charsPerLine = width / charWidth;
        int len = s.length();

        while (index < len) {
            if (s.charAt(index) == '|' || lineChars >= charsPerLine) {
                lineChars = 0;
                if (y + lineY <= 320 && y + lineY >= -20) {
                    g.setColor(16777215);
                    g.drawString(s.substring(start, index), x, y + lineY, 20);
                }
                if (s.charAt(index) == '|') start = index + 1;
                else start = index;
                lineY += 20;
            }
            index++;
            lineChars++;
        }

        if (start <= index) {
            g.setColor(16777215);
            g.drawString(s.substring(start, index), x, y + lineY, 20);
        }

        total += charWidth * s.length();
        return total;
    }

    /**
     * Animates the letterbox: while it is on and lastTextLine is -1, each call grows the bars by
     * 7 pixels (top up to 56, bottom up to 40) and fills them black. Otherwise the heights shrink by
     * 7 per call without drawing, and both drop to 0 once the top height goes below zero.
     */
    static void drawFadeBars(Graphics g, int x0, int y0) {
        g.setClip(0, 0, 240, 320);
        if (GameCanvas.focusMode && lastTextLine == -1) {
            topBarHeight += 7;
            bottomBarHeight += 7;
            if (topBarHeight >= 56) topBarHeight = 56;
            if (bottomBarHeight >= 40) bottomBarHeight = 40;
            g.setColor(0);
            g.fillRect(0, 0, 240, topBarHeight);
            g.fillRect(0, 320 - bottomBarHeight, 240, bottomBarHeight);
        } else {
            topBarHeight -= 7;
            bottomBarHeight -= 7;
            if (topBarHeight < 0) {
                topBarHeight = 0;
                bottomBarHeight = 0;
            }
        }
    }

    static void drawFontString(String s, int x, int y, int anchor, Graphics g, int color, int desc, Font f) {
        g.setFont(f);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }

    /**
     * Draws one page of marked-up text from index startIndex at a fixed origin of (20, 248) and returns
     * {start, end} for the next frame. A row holds 205 / wide-char-width characters and a page
     * holds 50 / (font height + 1) rows; with a 12-pixel character that is 17 per row. On the last
     * character, confirm in game state 9 returns {-1, 0}. On a full page, confirm returns {i + 1,
     * i + 1} so the next page begins there. While typing it returns {startIndex, i}, and confirm jumps
     * straight to the end of the page. A marker at the very end of s makes charAt throw, and the
     * caught exception returns range as it stands.
     */
    static int[] layoutMarkedText(String s, Graphics g, int startIndex, int typedEnd,
                                  int startX, int startY, int nextCharsX, int nextCharsY,
                                  int blockWidth, boolean alignRight) {
        int range[] = new int[2];
        try {
            Font f = font;
            int charWidth = f.charWidth('\u5bbd');
            int lineHeight = f.getHeight() + 1;
            int charsPerRow = 205 / charWidth;
            int maxRows = 50 / lineHeight;
            int row = 0, column = 0, start = startIndex, end = typedEnd,
                    colorCode = 0, styleCode = 0, nextX = 20, nextY = 248;

            for (int i = startIndex; i < s.length(); i++) {
                char ch = s.charAt(i);
                // "[A".."[L" plus a three-digit actor id spawns an effect over that actor (999 is the player);
                // "[" plus a digit selects a text colour, "]" resets it
                if (ch == '[') {
                    i++;
                    ch = s.charAt(i);
                    if (ch >= 'A' && ch <= 'L') {
                        if (!pageEffectSpawned) {
                            styleCode = ch - 65;
                            // The three characters after the letter are read as the actor id; a
                            // non-numeric id becomes -1, so it spawns nothing.
                            String idText = s.substring(i + 1, i + 4);
                            int actorId = -1;
                            try {
                                actorId = Integer.parseInt(idText);
                            } catch (NumberFormatException numberformatexception) {
                                actorId = -1;
                            }
                            if (actorId > 0 && !pageEffectSpawned) {
                                pageEffectSpawned = true;
                                if (actorId == 999) {
                                    if (Actor.player != null) Effect.obtain(1, styleCode, Actor.player.posX, Actor.player.posY - 7680, 0, false, 4, -1);
                                } else {
                                    Actor actor = GameCanvas.getActorById(actorId);
                                    if (actor != null && actor.shellId >= 0) {
                                        Effect.obtain(1, styleCode, actor.posX, actor.posY - 7680, 0, false, 4, -1);
                                    }
                                }
                            }
                        }
                        // Together with the i++ below this skips the three digits and one more
                        // character, so the character drawn is the fifth after the letter.
                        i += 4;
                    } else {
                        try {
                            // Only a single digit parses; any other character after '[' falls back
                            // to colour row 0.
                            colorCode = Integer.parseInt((new StringBuffer()).append("").append(ch).toString());
                        } catch (NumberFormatException numberformatexception) {
                            colorCode = 0;
                        }
                    }
                    i++;
                    ch = s.charAt(i);
                } else if (ch == ']') {
                    colorCode = 0;
                    i++;
                    ch = s.charAt(i);
                }

                drawFontString(String.valueOf(ch), nextX, nextY, 0, g, colorTable[colorCode][0], colorTable[colorCode][1], font);
                nextX += charWidth;
                column++;
                if (column >= charsPerRow) {
                    nextX = 20;
                    nextY += lineHeight;
                    row++;
                    column = 0;
                }

                // The end-of-text check comes before the page and typing checks, so the last
                // character always ends the loop even mid-page.
                if (i == s.length() - 1) {
                    if (GameCanvas.isKeyPressed(1048592) && GameCanvas.gameState == 9) {
                        pageEffectSpawned = false;
                        start = end = 0;
                        start = -1;
                    }
                    break;
                }
                if (row >= maxRows) {
                    if (GameCanvas.isKeyPressed(1048592) && GameCanvas.gameState == 9) {
                        pageEffectSpawned = false;
                        end = i + 1;
                        start = end;
                    }
                    break;
                }
                // characters up to typedEnd are shown at once, one more is revealed per call
                if (i > typedEnd) {
                    end = i;
                    if (GameCanvas.isKeyPressed(1048592)) {
                        // Confirm while typing reveals the rest of the page at once.
                        end = findPageEnd(s, startIndex, charsPerRow, maxRows);
                        range[0] = startIndex;
                        range[1] = end;
                        return range;
                    }
                    break;
                }
            }

            range[0] = start;
            range[1] = end;
        } catch (Exception exception) {
            return range;
        }
        return range;
    }

    /**
     * Counts characters from startIndex using the same row and page limits as layoutMarkedText and
     * returns the index where the page ends: the last character of s, or the character that fills
     * the last row. A '[' marker skips two characters, four more for an actor marker "[A".."[L"
     * with its id, and a ']' one; the returned index stays 0 when startIndex is already past the end.
     */
    private static int findPageEnd(String s, int startIndex, int charsPerRow, int maxRows) {
        int row = 0, column = 0, end = 0;
        for (int i = startIndex; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '[') {
                i++;
                ch = s.charAt(i);
                if (ch >= 'A' && ch <= 'L') i += 4;
                i++;
                ch = s.charAt(i);
            } else if (ch == ']') {
                i++;
                ch = s.charAt(i);
            }
            column++;
            if (column >= charsPerRow) {
                column = 0;
                row++;
            }
            if (i == s.length() - 1) {
                end = i;
                break;
            }
            if (row >= maxRows) {
                end = i;
                break;
            }
        }
        return end;
    }

    /**
     * A type of -2 or -3 builds the title from an info text prefixed to group.name; any other type
     * leaves the previous title. messageFrames is set to 50 to mark the dialog as showing.
     */
    public static void setDialogMessage(int dialogType, MobGroup group, int step) {
        dialogKind = dialogType;
        messageFrames = 50;
        if (dialogKind == -2) dialogTitle = (new StringBuffer()).append(GameCanvas.textA[99]).append(group.name).toString();
        else if (dialogKind == -3) dialogTitle = (new StringBuffer()).append(GameCanvas.textA[100]).append(group.name).toString();
        dialogBody = group.description;
    }

    /**
     * Draws the title and the text below it, centred on x 120 and offset by the scroll position
     * dialogScrollY.
     */
    static void drawDialog(Graphics g) {
        g.setClip(0, 0, 240, 320);
        drawRoundedBox(0, 0, screenWidth, screenHeight, -872415232, g);
        int titleHeight = drawWrappedTextHeight(dialogTitle, g, 120, dialogScrollY + 10, screenWidth, 0xffffff, 17, 0, 5, 240, 300);
        int bodyHeight = drawWrappedTextHeight(dialogBody, g, 120, dialogScrollY + titleHeight + 10, screenWidth, 0xffffff, 17, 0, 5, 240, 300);
        int textHeight = titleHeight + bodyHeight;
        // text taller than the box scrolls up and starts over from below
        if (textHeight > screenHeight - 5 && (dialogScrollY -= 4) < -textHeight) dialogScrollY = textHeight;
        // Any key closes the dialog, resets the scroll for the next one and returns to the state
        // saved in GameCanvas.previousState.
        if (GameCanvas.isAnyKeyPressed()) {
            dialogScrollY = 0;
            messageFrames = 0;
            GameCanvas.setGameState(GameCanvas.previousState);
        }
    }

    /**
     * Draws s as sprite glyphs from actor 2, one frame per character, advancing 13 pixels for font
     * 0 and 17 for font 1. The frame is the character's index in a fixed glyph string: font 0 uses
     * the first string, and font 1 uses its own string with 42 added. A character missing from the
     * string gives frame -1 for font 0 and 41 for font 1. It returns the number of characters
     * drawn, or 0 when the row lies below 320 or at or above -20.
     */
    static int drawCharRow(String s, int startX, int startY, int anchor, int fontType, int frame, Graphics g) {
        int ch = 0;
        g.setClip(0, 0, 240, 320);
        int len = s.length();
        if (startY > 320) return 0;
        if (startY > -20) {
            int cx = startX;
            for (ch = 0; ch < len; ch++) {
                int f = 0;
                char code = s.charAt(ch);
                switch (fontType) {
                    case 0:
                        f = "开始游戏继续返回主菜单帮助关于退出系统设置组额定网络更新联网任务更多QQ中心神秘商店"
                                .indexOf(code);
                        break;
                    case 1:
                        f = (new StringBuffer()).append("").append("更多游戏").toString().indexOf(code) + 42;
                        break;
                }
                GameCanvas.actors[2].drawFrame(0, f, cx, startY, false, false);
                int xspace = 0;
                switch (fontType) {
                    case 0:
                        xspace = 13;
                        break;
                    case 1:
                        xspace = 17;
                        break;
                    default:
                        xspace = 13;
                        break;
                }
                cx += xspace;
            }
            return ch;
        }
        return 0;
    }

    /**
     * Draws a non-negative number with digit sprites from actor 3, frame type + digit, and returns
     * its total width. A first pass sums the digit widths and the anchor picks the right edge:
     * RIGHT uses baseX, HCENTER baseX plus half the width, otherwise baseX plus the full
     * width. A second pass then draws the digits from least significant, moving left. Example:
     * 105, type 0, left anchor at 10 gives widths 13, 8, 13 and total 34, so x starts at 44 and
     * the digits land at 31, 18 and 10. Zero still draws one digit because each loop breaks only
     * after its first pass.
     */
    public static int drawNumber(int num, int type, int baseX, int baseY, int anchor, Graphics g) {
        int initialNum = num;
        int remaining = num;
        int digit = 0;
        int totalWidth = 0;

        // -1 first draws frame type + 10 at the anchor point; the digit loops then draw nothing
        // because the value is negative.
        if (num == -1) GameCanvas.actors[3].drawFrame(0, type + 10, baseX, baseY, false, false, g);
        while (remaining >= 0) {
            digit = remaining % 10;
            remaining /= 10;
            totalWidth += getSpriteWidth(type, digit);
            if (remaining == 0) break;
        }

        int x = 0;
        int bottomOffset = 0;
        if ((anchor & 8) != 0) x = baseX;
        else if ((anchor & 1) != 0) x = baseX + totalWidth / 2;
        else x = baseX + totalWidth;

        remaining = initialNum;
        // A BOTTOM anchor raises y by a fixed height per type.
        if ((anchor & 32) != 0) {
            bottomOffset = 0;
            switch (type) {
                case 0:
                    bottomOffset = 14;
                    break;
                case 1:
                default:
                    bottomOffset = -1;
                    break;
                case 10:
                    bottomOffset = 16;
                    break;
                case 11:
                    bottomOffset = 21;
                    break;
                case 12:
                    bottomOffset = 6;
                    break;
            }
            baseY -= bottomOffset;
        }

        while (remaining >= 0) {
            digit = remaining % 10;
            x -= getSpriteWidth(type, digit);
            GameCanvas.actors[3].drawFrame(0, type + remaining % 10, x, baseY, false, false, g);
            remaining /= 10;
            if (remaining == 0) break;
        }
        return totalWidth;
    }

    /**
     * Width in pixels of a digit sprite, with the digit 1 narrower; any type besides 0, 11 and 12
     * yields -1.
     */
    private static int getSpriteWidth(int type, int digit) {
        switch (type) {
            default:
                return -1;
            case 0:
                return digit != 1 ? 13 : 8;
            case 11:
                return digit != 1 ? 39 : 8;
            case 12:
                return digit != 1 ? 8 : 4;
        }
    }

    /**
     * Id -1 picks track 1 or 0 from bit 0 of GameCanvas.renderMode, and nothing plays unless
     * musicOn is set. Asking for the track already loaded only calls start on the existing
     * player. Otherwise the old player is stopped and closed, and a new MIDI player is built from
     * musicFiles[trackId], or from a fixed logo file for -2. Ids -2 and 3 play once and the rest
     * loop forever, since a loop count of -1 means endless in the Mobile Media API. Every exception is
     * swallowed, so a failure simply leaves the music off.
     */
    public static void playMusic( int trackId ) {
        if (trackId == -1) trackId = (GameCanvas.renderMode & 1) != 0 ? 1 : 0;
        if (!musicOn) return;
        try {
            if (musicPlayer != null) {
                if (currentMusicTrack == trackId) {
                    try {
                        if (musicOn) musicPlayer.start();
                        else {
                            musicPlayer = null;
                            playMusic(-1);
                        }
                    } catch (Exception exception) {
                    }
                    return;
                }
                musicPlayer.stop();
                musicPlayer.close();
            }
            InputStream in = null;
            musicPlayer = null;
            if (trackId >= 0) {
                in = GameCanvas.class.getResourceAsStream(musicFiles[trackId]);
                musicPlayer = Manager.createPlayer(in, "audio/midi");
                musicPlayer.realize();
            } else if (trackId == -2) {
                in = GameCanvas.class.getResourceAsStream("/logo/sound1.mid");
                musicPlayer = Manager.createPlayer(in, "audio/midi");

            }
            if (trackId == -2) musicPlayer.setLoopCount(1);
            else if (trackId == 3) musicPlayer.setLoopCount(1);
            else musicPlayer.setLoopCount(-1);
            musicPlayer.start();
            currentMusicTrack = trackId;
            in.close();
        } catch (Exception exception) {
        }
    }

    public static void stopMusic() {
        try {
            // 400 is Player.STARTED, so only a playing player is stopped; it stays allocated, so
            // playMusic with the same id resumes it.
            if (musicPlayer != null && musicPlayer.getState() == 400) musicPlayer.stop();
        } catch (Exception exception) {
        }
    }
}
