/*
 * Draws and drives three screens, each through a static method called once per frame that both
 * paints and reads keys: a save menu over three slots, a loading bar and a tile-pairing minigame.
 * The save menu gets each slot's summary by calling Engine.loadSlot and then one of the loadSave
 * methods, which parse Engine.slotData into a per-slot array. It moves through browse, submenu and
 * confirm steps kept in saveMenuState. Starting a slot over sets loadingCaption and animY, which
 * drawProgressScreen uses as its caption index and percentage. The minigame keeps its board in
 * gridTiles, deals it with shuffleTiles and leaves pair judging to resolvePair, which it calls on
 * every playing frame.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

/**
 * All state and every method are static, so values set by one screen, such as loadingCaption and animY
 * written by the save menu, are read by another without any object being passed.
 */
public final class Game implements Tickable {

    public static int STATE_TOP = 0;
    static boolean mode = false;

    static int quickSlotB = 2;
    /**
     * Cleared to 0 when a slot is started over in the save menu's confirm step.
     */
    private static int combatOverlay;
    static int titleState;
    static int baseX;
    static boolean clockVisible;
    static int clockHours;
    static int clockMinutes;
    private static int originX;
    private static int menuPanelWidth;
    private static int menuPanelHeight;
    private static int borderWidth;
    private static int borderColor2;
    /**
     * Whether slots 1, 2 and 3 held a save when initPending was last handled. Each flag picks
     * between the slot's summary line and the empty-slot label.
     */
    private static boolean slotOneActive;
    private static boolean slotTwoActive;
    private static boolean slotThreeActive;
    /**
     * When set, the next drawSaveMenu call asks Engine.hasSave about every slot and marks each
     * saved one for reparsing. It is set again after a slot is started over or deleted, so the
     * list catches up on the following draw.
     */
    private static boolean initPending;
    private static int topBoxHeight;
    private static int bottomBoxHeight;
    /**
     * Top of the three-line detail block for the highlighted slot; the later lines step down by
     * detailLineHeight.
     */
    private static int detailY;
    /**
     * Y of the first slot row; rows two and three sit 35 and 70 pixels lower.
     */
    private static int listY;
    private static int detailLineHeight;
    private static int gridWidth;
    static int cursorIndex;
    /**
     * Highlighted save slot, kept in 1..3 and passed straight to Engine.hasSave, loadSlot and
     * deleteSave as the slot number.
     */
    private static int saveSlotCursor;
    /**
     * Choice in the two-item slot submenu, 0 or 1. Choice 0 leads to the start-over prompt and
     * choice 1 to the delete prompt.
     */
    private static int subMenuSelection;
    /**
     * Save-menu step: 0 browsing slots, 1 submenu, 2 start-over confirm, 3 delete confirm.
     */
    private static int saveMenuState;
    /**
     * Parsed summary of slot 1. Indices 0 to 7 hold the eight ints after the header and index 8
     * holds the trailing byte, which is used as an index into Engine.labels. Index 0 is read but
     * not drawn here.
     */
    private static int[] slotValuesOne;
    /**
     * Set together with slotOneActive and cleared once loadSaveOne has parsed the slot, so each
     * slot is read at most once per initPending pass; the same holds for the two and three flags.
     */
    private static boolean slotOneNeedsRefresh;
    private static int[] slotValuesTwo;
    private static boolean slotTwoNeedsRefresh;
    private static int[] slotValuesThree;
    private static boolean slotThreeNeedsRefresh;
    /**
     * Index into Engine.texts for the caption under the progress bar. It is set to 116 plus
     * Engine.random(0, 9) when a slot is started over.
     */
    static int loadingCaption;
    /**
     * Percentage shown by drawProgressScreen. It rises by 10 each call and returns to 0 when that
     * screen moves on.
     */
    static int animY;
    /**
     * Minigame cursor cell; rows wrap within 0..3 and columns within 0..4.
     */
    private static int cursorRow;
    private static int cursorCol;
    /**
     * Minigame board indexed [row][col] over 4 rows and 5 columns. A 0 is an emptied cell, and 1
     * to 4 select which sprite drawTile shows.
     */
    private static int[][] gridTiles;
    /**
     * Minigame step: 0 waiting to start, 1 dealing, 2 playing, 3 round over, 4 too little money to
     * play.
     */
    private static int puzzleState;
    /**
     * Pairs matched this round, shown on screen. It is cleared whenever a round is dealt or the
     * screen is left.
     */
    private static int matchCount;
    /**
     * Round countdown: 30000 at the deal, lowered by 80 per playing frame, so it reaches 0 after
     * 375 frames.
     */
    private static int timer;
    private static int firstPickRow;
    private static int firstPickCol;
    private static int secondPickRow;
    private static int secondPickCol;
    /**
     * True when no first tile is turned up. While it is false, firstPickRow and firstPickCol name
     * the revealed tile.
     */
    private static boolean firstPickPending;
    /**
     * Frames since the pair was judged or the second pick was made, counted up in resolvePair; the
     * pair is compared once it passes 7.
     */
    private static int mismatchTimer;
    /**
     * Matched pairs counted toward the 10 that end a round.
     */
    private static int pairsFound;
    /**
     * True while a second tile is turned up and waiting to be compared with the first.
     */
    private static boolean secondPickActive;
    /**
     * Wrap width and bar width for the minigame and progress screens.
     */
    private static int clipWidth;
    /**
     * Height used for those screens' fills and text clip; it is also halved to place the save
     * menu's prompt text.
     */
    private static int clipHeight;

    /**
     * Paints the save-slot screen, then handles one key press for the current saveMenuState and
     * returns right after any key it acts on. The initPending and refresh checks run before the
     * slot summaries are drawn, so a slot flagged on this frame shows its newly parsed values at
     * once.
     */
    static void drawSaveMenu(Graphics graphics) {
        int clipW = 320;
        graphics.setClip(0, 0, clipW, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        graphics.setClip(0, 0, clipW, 240);
        // Shadow panel two pixels larger on every side, drawn before the panel so only its border
        // shows.
        drawRoundedRect(originX - 2, -2, menuPanelWidth + 4, menuPanelHeight + 4, -1442840576, graphics);
        drawRoundedRect(originX, 0, menuPanelWidth, menuPanelHeight, 1157627903, graphics);
        graphics.setClip(0, 0, clipW, 240);
        graphics.setColor(0);
        int innerTop = 25;
        // Dark inner area. The two boxes drawn next stack inside it, the second starting two
        // pixels under the first.
        graphics.fillRoundRect(originX + 5, innerTop, menuPanelWidth - 10, menuPanelHeight - 50, 10, 10);
        graphics.setColor(39, 75, 120);
        graphics.fillRoundRect(originX + 7, innerTop + 2, menuPanelWidth - 14, topBoxHeight, 10, 10);
        graphics.fillRoundRect(originX + 7, innerTop + 2 + topBoxHeight + 2, menuPanelWidth - 14, bottomBoxHeight, 10, 10);
        graphics.setClip(0, 0, clipW, 240);
        drawWrappedText(Engine.texts[191], graphics, 160, 3, 240, 16777215, 4533803, 17, 0, 0, 320, 240);
        // The slot marker sits at y 38 plus 35 per slot, so slots 1, 2 and 3 put it at 38, 73 and
        // 108, matching the 35-pixel row spacing.
        Engine.sprites[0].draw(0, 45, 175, 38 + (saveSlotCursor - 1) * 35, false, false);
        for (int settingIndex = 0; settingIndex < 3; settingIndex++) {
            int settingX = 85;
            int settingY = listY + settingIndex * 35;
            // Slot captions are the consecutive texts 197, 198 and 199.
            final int slotIndex = settingIndex + 197;
            drawWrappedText(Engine.texts[slotIndex], graphics, settingX, settingY, 240, 16777215, 4533803, 17, 0, 0, 320, 240);
        }
        drawFooterButtons();
        if (initPending) {
            slotOneNeedsRefresh = slotOneActive = Engine.hasSave(1);
            slotTwoNeedsRefresh = slotTwoActive = Engine.hasSave(2);
            slotThreeNeedsRefresh = slotThreeActive = Engine.hasSave(3);
            initPending = false;
        }
        // Engine.loadSlot must run first, because loadSaveOne parses whatever Engine.slotData
        // holds; without it, slot 1 would be read from the last slot loaded.
        if (slotOneNeedsRefresh) {
            Engine.loadSlot(1);
            loadSaveOne();
            slotOneNeedsRefresh = false;
        }
        if (slotTwoNeedsRefresh) {
            Engine.loadSlot(2);
            loadSaveTwo();
            slotTwoNeedsRefresh = false;
        }
        if (slotThreeNeedsRefresh) {
            Engine.loadSlot(3);
            loadSaveThree();
            slotThreeNeedsRefresh = false;
        }
        // A saved slot shows record values 1 to 4, each followed by its suffix from texts 179 to
        // 182. For example, values 2, 15, 7 and 30 give 2 then texts[179], 15 then texts[180], and
        // so on. An empty slot shows texts[209] in angle brackets, centred at x 160 instead of
        // 173.
        if (slotOneActive) {
            drawWrappedText(
                slotValuesOne[1] + Engine.texts[179]
                    + slotValuesOne[2] + Engine.texts[180]
                    + slotValuesOne[3] + Engine.texts[181]
                    + slotValuesOne[4] + Engine.texts[182],
                graphics, 173, listY,
                240, 16777215, 4533803,
                17, 0, 0, 320, 240
            );
        } else {
            drawWrappedText(
                "< " + Engine.texts[209] + " >",
                graphics, 160, listY,
                240, 16777215, 4533803,
                17, 0, 0, 320, 240
            );
        }
        if (slotTwoActive) {
            drawWrappedText(
                slotValuesTwo[1] + Engine.texts[179]
                    + slotValuesTwo[2] + Engine.texts[180]
                    + slotValuesTwo[3] + Engine.texts[181]
                    + slotValuesTwo[4] + Engine.texts[182],
                graphics,
                173, listY + 35,
                240,
                16777215,
                4533803,
                17,
                0, 0, 320, 240
            );
        } else {
            drawWrappedText(
                "< " + Engine.texts[209] + " >",
                graphics,
                160,
                listY + 35,
                240,
                16777215,
                4533803,
                17,
                0, 0, 320, 240
            );
        }
        if (slotThreeActive) {
            drawWrappedText(
                slotValuesThree[1] + Engine.texts[179]
                    + slotValuesThree[2] + Engine.texts[180]
                    + slotValuesThree[3] + Engine.texts[181]
                    + slotValuesThree[4] + Engine.texts[182],
                graphics, 173, listY + 70, 240,
                16777215, 4533803,
                17, 0, 0, 320, 240
            );
        } else {
            drawWrappedText(
                "< " + Engine.texts[209] + " >", graphics, 160, listY + 70,
                240, 16777215, 4533803,
                17, 0, 0, 320, 240
            );
        }
        // Detail block for the highlighted slot, drawn only when that slot holds a save. The first
        // line is the label picked by record index 8, the second shows values 5 and 7 side by
        // side, and the third shows value 6.
        switch (saveSlotCursor) {
            case 1:
                if (slotOneActive) {
                    drawWrappedText(Engine.labels[slotValuesOne[8]],
                    graphics, originX + 20, detailY, 240,
                    16777215, 4533803,
                    20, 0, 0, 320,
                    240);
                    drawWrappedText(Engine.texts[156] + ":" + slotValuesOne[5], graphics,
                    originX + 20, detailY + detailLineHeight, 240,
                    16777215, 4533803,
                    20, 0, 0, 320,
                    240);
                    drawWrappedText(Engine.texts[80] + ":" + slotValuesOne[7], graphics,
                    originX + 80, detailY + detailLineHeight, 240,
                    16777215, 4533803,
                    20, 0, 0, 320,
                    240);
                    drawWrappedText(Engine.texts[159] + ":" + slotValuesOne[6], graphics,
                    originX + 20, detailY + detailLineHeight * 2, 240,
                    16777215, 4533803,
                    20, 0, 0, 320,
                    240);
                }
                break;
            case 2:
                if (slotTwoActive) {
                    drawWrappedText(
                        Engine.labels[slotValuesTwo[8]],
                        graphics, originX + 20, detailY, 240,
                        16777215, 4533803,
                        20, 0, 0,
                        320, 240
                    );
                    drawWrappedText(
                        Engine.texts[156] + ":"
                            + slotValuesTwo[5],
                        graphics, originX + 20,
                        detailY + detailLineHeight, 240,
                        16777215,
                        4533803, 20,
                        0, 0, 320, 240
                    );
                    drawWrappedText(
                        Engine.texts[80] + ":"
                            + slotValuesTwo[7],
                        graphics, originX + 80,
                        detailY + detailLineHeight, 240,
                        16777215,
                        4533803, 20,
                        0, 0, 320, 240
                    );
                    drawWrappedText(
                        Engine.texts[159] + ":"
                            + slotValuesTwo[6],
                        graphics, originX + 20,
                        detailY + detailLineHeight * 2, 240,
                        16777215,
                        4533803,
                        20,
                        0, 0, 320,
                        240
                    );
                }
                break;
            case 3:
                if (slotThreeActive) {
                    int x = originX + 20;
                    int y = detailY;
                    drawWrappedText(Engine.labels[slotValuesThree[8]], graphics, x, y, 240, 16777215,
                        4533803, 20, 0, 0, 320,
                        240);

                    int secondRowY = y + detailLineHeight;
                    drawWrappedText(Engine.texts[156] + ":" + slotValuesThree[5], graphics, x, secondRowY, 240, 16777215,
                                4533803, 20, 0, 0, 320,
                                240);
                    drawWrappedText(Engine.texts[80] + ":" + slotValuesThree[7], graphics, (originX + 80), secondRowY, 240, 16777215,
                                4533803, 20, 0, 0, 320,
                    240);

                    drawWrappedText(Engine.texts[159] + ":" + slotValuesThree[6], graphics, x, detailY + (detailLineHeight * 2), 240,
                        16777215, 4533803, 20, 0, 0, 320,
                        240);
                }
                break;
            default:
                break;
        }
        switch (saveMenuState) {
            case 0:
                if (Engine.isKeyPressed(5)) {
                    // step up, wrapping from the first slot to the last
                    if (saveSlotCursor-- <= 1)
                        saveSlotCursor = 3;
                    return;
                }
                if (Engine.isKeyPressed(10)) {
                    // step down, wrapping from the last slot to the first
                    if (saveSlotCursor++ >= 3)
                        saveSlotCursor = 1;
                    return;
                }
                // Confirm opens the submenu only for a slot that Engine.hasSave reports as saved;
                // on an empty slot the key does nothing.
                if (Engine.isKeyPressed(1114112)) {
                    if (Engine.hasSave(saveSlotCursor)) {
                        saveMenuState = 1;
                        return;
                    }
                    return;
                }
                // Back resets the cursor to slot 1 and returns to the engine state that was active
                // before this menu.
                if (Engine.isKeyPressed(131072)) {
                    saveSlotCursor = 1;
                    Engine.setState(Engine.previousState);
                    return;
                }
                return;
            case 1: {
                int yOffset = 68;
                // A shadow box at x 93, y 68 sits behind a 130 by 80 panel. The marker is drawn at
                // y 83 for choice 0 and at 118 for choice 1.
                drawRoundedRect(yOffset + 25, yOffset, 134, 84, -1442840576, graphics);
                drawRoundedRect(95, 70, 130, 80, 1157627903, graphics);
                int i = subMenuSelection * 35;
                int offset = 15;
                Engine.sprites[0].draw(0, 46, 160, 68 + offset + i, false, false);
                drawWrappedText(Engine.texts[191], graphics, 160, (clipHeight / 2) - 35, 240,
                        4533803, 16777215, 17, 0, 0, 320, 240);
                drawWrappedText(Engine.texts[192], graphics, 160, clipHeight / 2 + 0, 240,
                        4533803, 16777215, 17, 0, 0, 320, 240);
                // These two branches toggle between 0 and 1: stepping up from 0 passes through -1
                // to 1, and stepping down from 1 passes through 2 to 0.
                if (Engine.isKeyPressed(5)) {
                    if (subMenuSelection-- <= 0)
                        subMenuSelection = 1;
                    return;
                }
                if (Engine.isKeyPressed(10)) {
                    if (subMenuSelection++ > 0)
                        subMenuSelection = 0;
                    return;
                }
                if (Engine.isKeyPressed(1114112)) {
                    switch (subMenuSelection) {
                        case 0:
                            saveMenuState = 2;
                            return;
                        case 1:
                            saveMenuState = 3;
                            return;
                        default:
                            return;
                    }
                }
                // Back from the submenu returns to slot browsing with choice 0 preselected next
                // time.
                if (Engine.isKeyPressed(131072)) {
                    saveMenuState = 0;
                    subMenuSelection = 0;
                    return;
                }
                return;
            }
            // Start-over confirm: confirming wipes player and progress, loads and saves the
            // highlighted slot, and switches to engine state 37 with the progress count at 0.
            case 2: {
                int panelX = 83;
                int panelY = 68;
                drawRoundedRect(panelX, panelY, 154, 84, -1442840576, graphics);
                int borderSize = 2;
                int innerPanelX = panelX + 2;
                int innerPanelY = panelY + 2;
                int innerPanelWidth = 154 - borderSize * 2;
                int innerPanelHeight = 84 - borderSize * 2;
                drawRoundedRect(innerPanelX, innerPanelY, innerPanelWidth, innerPanelHeight, 1157627903, graphics);
                int textX = 160;
                int textY = (clipHeight / 2) - 45;
                drawWrappedText(Engine.texts[201], graphics, textX, textY, 150, 4533803, 16777215, 17, 0, 0, 320, 240);
                if (Engine.isKeyPressed(1114112)) {
                    subMenuSelection = 0;
                    Engine.resetPlayer();
                    Engine.resetProgress();
                    combatOverlay = 0;
                    saveMenuState = 0;
                    Engine.loadSlot(saveSlotCursor);
                    Engine.saveSlot();
                    // Makes the slot list reread every slot on its next draw, picking up what
                    // Engine.saveSlot just wrote.
                    initPending = true;
                    // Picks the progress screen's caption from the texts starting at 116 and
                    // resets its percentage before the state change.
                    loadingCaption = 116 + Engine.random(0, 9);
                    animY = 0;
                    Engine.setState(37);
                    saveSlotCursor = 1;
                    return;
                } else {
                    if (Engine.isKeyPressed(131072)) {
                        saveSlotCursor = 1;
                        saveMenuState = 0;
                        return;
                    } else {
                        return;
                    }
                }
            }
            // Delete confirm: after Engine.deleteSave the slot is loaded and reparsed into its own
            // array. initPending then makes the next draw recheck which slots are saved.
            case 3: {
                int confirmX = 83;
                int confirmY = 68;
                int fillColor = -1442840576;
                int panelWidth = 154;
                int panelHeight = 84;
                int borderSize = 2;
                drawRoundedRect(confirmX, confirmY, panelWidth, panelHeight, fillColor, graphics);
                drawRoundedRect(confirmX + 2, confirmY + 2, panelWidth - (borderSize * 2), panelHeight - (borderSize * 2), 1157627903, graphics);
                drawWrappedText(Engine.texts[203], graphics, 160, (clipHeight / 2) - 45, 150,
                        4533803, 16777215, 17, 0, 0, 320, 240);
                if (Engine.isKeyPressed(1114112)) {
                    subMenuSelection = 0;
                    Engine.deleteSave(saveSlotCursor);
                    Engine.loadSlot(saveSlotCursor);
                    // Each slot has its own parse method and array, so this switch picks the one
                    // that matches the deleted slot.
                    switch (saveSlotCursor) {
                        case 1:
                            loadSaveOne();
                            break;
                        case 2:
                            loadSaveTwo();
                            break;
                        case 3:
                            loadSaveThree();
                            break;
                    }
                    initPending = true;
                    saveMenuState = 0;
                    return;
                }
                if (Engine.isKeyPressed(131072)) {
                    saveMenuState = 0;
                    saveSlotCursor = 1;
                    return;
                }
                return;
            }
            default:
                return;
        }
    }

    static void startGame() {
        // Engine.startValue is assigned before Engine.resetGame and Engine.enterStage(1) run, so
        // either of them sees 100 if it reads it.
        Engine.startValue = 100;
        Engine.resetGame();
        Engine.enterStage(1);
    }

    /**
     * Parses the record currently in Engine.slotData. Engine.readHeader consumes the header, then
     * eight big-endian ints and one byte fill the slot 1 array in order. Any exception, such as a
     * record shorter than this layout, is swallowed, and the entries not yet read keep their
     * earlier values.
     */
    private static void loadSaveOne() {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(Engine.slotData);
            DataInputStream dataStream = new DataInputStream(byteStream);
            Engine.readHeader(dataStream);
            slotValuesOne[0] = dataStream.readInt();
            slotValuesOne[1] = dataStream.readInt();
            slotValuesOne[2] = dataStream.readInt();
            slotValuesOne[3] = dataStream.readInt();
            slotValuesOne[4] = dataStream.readInt();
            slotValuesOne[5] = dataStream.readInt();
            slotValuesOne[6] = dataStream.readInt();
            slotValuesOne[7] = dataStream.readInt();
            // The ninth field is a single byte, read as a signed value by DataInputStream.
            slotValuesOne[8] = dataStream.readByte();
            dataStream.close();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Same layout and failure handling as loadSaveOne, written into the slot 2 array.
     */
    private static void loadSaveTwo() {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(Engine.slotData);
            DataInputStream dataStream = new DataInputStream(byteStream);
            Engine.readHeader(dataStream);
            slotValuesTwo[0] = dataStream.readInt();
            slotValuesTwo[1] = dataStream.readInt();
            slotValuesTwo[2] = dataStream.readInt();
            slotValuesTwo[3] = dataStream.readInt();
            slotValuesTwo[4] = dataStream.readInt();
            slotValuesTwo[5] = dataStream.readInt();
            slotValuesTwo[6] = dataStream.readInt();
            slotValuesTwo[7] = dataStream.readInt();
            slotValuesTwo[8] = dataStream.readByte();
            dataStream.close();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Same layout and failure handling as loadSaveOne, written into the slot 3 array.
     */
    private static void loadSaveThree() {
        try {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(Engine.slotData);
            DataInputStream dataStream = new DataInputStream(byteStream);
            Engine.readHeader(dataStream);
            slotValuesThree[0] = dataStream.readInt();
            slotValuesThree[1] = dataStream.readInt();
            slotValuesThree[2] = dataStream.readInt();
            slotValuesThree[3] = dataStream.readInt();
            slotValuesThree[4] = dataStream.readInt();
            slotValuesThree[5] = dataStream.readInt();
            slotValuesThree[6] = dataStream.readInt();
            slotValuesThree[7] = dataStream.readInt();
            slotValuesThree[8] = dataStream.readByte();
            dataStream.close();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Each call adds 10 to animY before drawing, so the first frame already shows 10% and the
     * tenth reaches 100%. Once it reaches 100 and nextScreen is not -1, the engine switches to
     * nextScreen and animY returns to 0. With -1 the count keeps rising past 100 on later calls.
     */
    static void drawProgressScreen(Graphics graphics, int nextScreen) {
        animY += 10;
        beginPanelClip(graphics);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, clipHeight);
        drawWrappedText(Engine.texts[231] + animY + "%", graphics, 160, 20, clipWidth, 16777215, 4533803, 17, 0, 0, 320, 240);
        graphics.setColor(3355443);
        graphics.fillRect(0, clipHeight - 31, clipWidth, 6);
        graphics.setColor(16777215);
        // The width is clipWidth / 100, in integer arithmetic, times animY. With clipWidth at
        // 320 that is 3 pixels per percent: 30 after one call and 300 at 100.
        graphics.fillRect(0, clipHeight - 29, clipWidth / 100 * animY, 2);
        drawWrappedText(Engine.texts[loadingCaption], graphics, 160, 140, clipWidth, 16777215, 4533803, 17, 0, 0, 320, 240);
        if (animY >= 100 && nextScreen != -1) {
            // Engine.subState is cleared only when the target is state 8.
            if (nextScreen == 8) {
                Engine.subState = 0;
            }
            Engine.setState(nextScreen);
            animY = 0;
        }
    }

    /**
     * Runs one frame of the tile-pairing game. It first advances puzzleState and handles keys,
     * then paints the board, turned-up tiles, cursor and status text, and finally lets the back
     * key leave. A round takes 20 from Player.money when it ends, either because the timer hits 0
     * or because 10 pairs are found.
     */
    public static void drawMemoryGame(Graphics g) {
        switch (puzzleState) {
            case 0:
                if (Engine.isReady() && Engine.frameCount > 20) {
                    // A player with less than 20 money goes to state 4, which shows texts[224] and
                    // never deals a round.
                    if (Player.money < 20) {
                        puzzleState = 4;
                    } else {
                        puzzleState = 1;
                        matchCount = 0;
                    }
                }
                break;
            case 1:
                shuffleTiles();
                timer = 30000;
                pairsFound = 0;
                puzzleState = 2;
                break;
            case 2: {
                // The check is for exactly 0, which 30000 reaches after 375 frames because it is a
                // multiple of 80.
                int cursor = timer;
                timer = cursor - 80;
                int remaining = timer;
                if (remaining == 0) {
                    puzzleState = 3;
                    Player.money -= 20;
                    Engine.frameCount = 0;
                }
                // Column moves wrap across row ends. Going past column 4 moves to column 0 of the
                // next row, going before column 0 moves to column 4 of the previous row, and rows
                // wrap between 3 and 0.
                if (Engine.isKeyPressed(8)) {
                    cursorCol++;
                    if (cursorCol >= 5) {
                        cursorCol = 0;
                        if (cursorRow++ >= 3) {
                            cursorRow = 0;
                        }
                    }
                } else if (Engine.isKeyPressed(4)) {
                    if (--cursorCol < 0) {
                        cursorCol = 4;
                        if (cursorRow-- <= 0) {
                            cursorRow = 3;
                        }
                    }
                } else if (Engine.isKeyPressed(1)) {
                    if (cursorRow-- <= 0) {
                        cursorRow = 3;
                    }
                } else if (Engine.isKeyPressed(2)) {
                    if (cursorRow++ >= 3) {
                        cursorRow = 0;
                    }
                } else if (Engine.isKeyPressed(1048576)) {
                    // First pick: when nothing is showing, only a non-empty cell can be turned up.
                    if (firstPickPending && gridTiles[cursorRow][cursorCol] != 0) {
                        firstPickRow = cursorRow;
                        firstPickCol = cursorCol;
                        firstPickPending = false;
                    } else {
                        // A pick while two tiles are up settles them at once. mismatchTimer is set
                        // to 8 so that resolvePair's increment passes 7 and compares them now, and
                        // then the cursor cell becomes the new first pick.
                        if (firstPickRow == cursorRow && firstPickCol == cursorCol || secondPickActive) {
                            if (secondPickActive) {
                                mismatchTimer = 8;
                                firstPickPending = true;
                                resolvePair();
                                firstPickRow = cursorRow;
                                firstPickCol = cursorCol;
                                firstPickPending = false;
                            }
                        } else {
                            // Any other cell becomes the second pick, and resolvePair compares the
                            // two once mismatchTimer passes 7.
                            secondPickRow = cursorRow;
                            secondPickCol = cursorCol;
                            secondPickActive = true;
                        }
                    }
                }
                // Called on every frame of the playing step, so a pending pair is judged after its
                // delay even when no key is pressed.
                resolvePair();
                break;
            }
            // After a round, confirm deals again, or goes to state 4 like the waiting step when
            // money is below 20, and the other key switches to engine state 9.
            case 3:
                if (Engine.isKeyPressed(1114112)) {
                    if (Player.money < 20) {
                        puzzleState = 4;
                    } else {
                        puzzleState = 1;
                        matchCount = 0;
                    }
                } else if (Engine.isKeyPressed(131072)) {
                    Engine.setState(9);
                }
                break;
        }
        beginPanelClip(g);
        fillGradient(g, 0, 0, clipWidth, clipHeight, 16774656, 16755201);
        Engine.sprites[0].draw(0, 50, 317, 0, false, false, g);
        // Cells lie 55 pixels apart across and 45 down, starting at (28, 56). A face-down sprite
        // covers each non-empty cell except the turned-up first pick and the second pick.
        for (int col = 0; col < 5; col++) {
            for (int row = 0; row < 4; row++) {
                g.setColor(9773910);
                g.setClip(0, 0, 320, 240);
                Engine.sprites[0].draw(0, 19, 28 + col * 55, 56 + row * 45, false, false);
                if (gridTiles[row][col] != 0 && (row != firstPickRow || col != firstPickCol || firstPickPending) && (!secondPickActive || row != secondPickRow || col != secondPickCol)) {
                    Engine.sprites[11].draw(0, 42, 32 + col * 55, 60 + row * 45, false, false);
                }
            }
        }
        // Turned-up tiles are drawn by drawTile; the second one is drawn only while a first is
        // showing.
        if (!firstPickPending && gridTiles[firstPickRow][firstPickCol] != 0) {
            drawTile(firstPickRow, firstPickCol, 49, 55, 90, 45);
            if (secondPickActive && gridTiles[secondPickRow][secondPickCol] != 0) {
                g.setClip(0, 0, 320, 240);
                drawTile(secondPickRow, secondPickCol, 49, 55, 90, 45);
            }
        }
        int curX = 28 + cursorCol * 55;
        int curY = 55 + cursorRow * 45;
        Engine.sprites[0].draw(0, 48, curX, curY, false, false);
        beginPanelClip(g);
        switch (puzzleState) {
            case 0:
                drawWrappedText(Engine.texts[220], g, 160, 5, clipWidth, 65344, 4533803, 17, 0, 0, 320, clipHeight);
                break;
            case 1:
                drawWrappedText(Engine.texts[223], g, 160, 5, clipWidth, 65344, 4533803, 17, 0, 0, 320, clipHeight);
                break;
            case 2:
                drawWrappedText(Engine.texts[223], g, 160, 5, clipWidth, 65344, 4533803, 17, 0, 0, 320, clipHeight);
                break;
            case 3:
                // Round over: the result text sits on a panel over the middle of the board.
                drawRoundedRect(originX + (borderWidth << 2), 60, gridWidth, 88, borderColor2, g);
                drawWrappedText(Engine.texts[222], g, 160, 90, gridWidth, 65344, 4533803, 17, 0, 0, 320, clipHeight);
                break;
            case 4:
                drawWrappedText(Engine.texts[224], g, 160, 5, clipWidth, 65344, 4533803, 17, 0, 0, 320, clipHeight);
                break;
        }
        drawWrappedText(Engine.texts[144], g, 5, 25, clipWidth, 65344, 4533803, 20, 0, 0, 320, clipHeight);
        Engine.sprites[0].draw(0, 24, 70, 30, false, false, g);
        drawNumber(matchCount, 54, 95, 35, 72, g);
        drawClock(g, timer, 250, 25, 2);
        Effects.update();
        Effects.paint(g);
        // Back leaves from any puzzleState, resetting the timer, state and count so the next visit
        // starts from the waiting step.
        if (Engine.isKeyPressed(131072)) {
            timer = 30000;
            puzzleState = 0;
            matchCount = 0;
            Engine.setState(Engine.previousState);
        }
    }

    /**
     * Draws the face-up sprite for a tile at x 49 plus 55 per column and y 90 plus 45 per row.
     * Values 1 to 4 pick sprite sets 15 to 18; any other value, including 0, draws nothing.
     */
    private static void drawTile(int row, int col, int gridX, int colSpacing, int gridY, int rowSpacing) {
        switch (gridTiles[row][col]) {
            case 1:
                Engine.sprites[15].draw(0, 6, 49 + col * 55, 90 + row * 45, false, false);
                break;
            case 2:
                Engine.sprites[16].draw(0, 0, 49 + col * 55, 90 + row * 45, false, false);
                break;
            case 3:
                Engine.sprites[17].draw(0, 6, 49 + col * 55, 90 + row * 45, false, false);
                break;
            case 4:
                Engine.sprites[18].draw(0, 0, 49 + col * 55, 90 + row * 45, false, false);
                break;
        }
    }

    /**
     * Judges the two picks once secondPickActive is set and mismatchTimer has been raised past 7,
     * which at one call per frame is the eighth frame after the second pick. Equal non-zero tiles
     * are emptied and scored, and anything else turns both back over. On a match secondPickActive
     * stays set, so eight frames later the same two cells, now both 0, take the else branch, which
     * clears it.
     */
    private static void resolvePair() {
        if (secondPickActive && ++mismatchTimer > 7) {
            if (gridTiles[firstPickRow][firstPickCol] == gridTiles[secondPickRow][secondPickCol] && gridTiles[firstPickRow][firstPickCol] != 0) {
                gridTiles[firstPickRow][firstPickCol] = 0;
                gridTiles[secondPickRow][secondPickCol] = 0;
                firstPickPending = true;
                pairsFound++;
                mismatchTimer = 0;
                matchCount++;
                // raise by one, capped at 100
                if (Player.mood++ >= 100) {
                    Player.mood = 100;
                }
                // Ten pairs end the round and charge the same 20 as the timer running out.
                if (pairsFound >= 10) {
                    puzzleState = 3;
                    Player.money -= 20;
                }
            } else {
                firstPickPending = true;
                secondPickActive = false;
                mismatchTimer = 0;
            }
        }
    }

    /**
     * Draws random orders of the 4 row numbers and 5 column numbers, then fills every grid cell
     * from a list of 20 tile kinds.
     */
    private static void shuffleTiles() {
        int[] rows = new int[4];
        int i = 0;
        // Rejection draw: a value equal to an earlier one steps i back so that the same position
        // is drawn again. The loop ends only once Engine.random(0, 3) has produced all four
        // values, and the column loop below works the same way.
        while (i < rows.length) {
            rows[i] = Engine.random(0, 3);
            int j = 0;
            while (j < i) {
                if (rows[i] == rows[j]) {
                    i--;
                }
                j++;
            }
            i++;
        }
        int[] cols = new int[5];
        i = 0;
        while (i < cols.length) {
            cols[i] = Engine.random(0, 4);
            int j = 0;
            while (j < i) {
                if (cols[i] == cols[j]) {
                    i--;
                }
                j++;
            }
            i++;
        }
        // The first ten kinds come from Engine.random(1, 4) and the second ten copy them, so
        // types[i + 10] always equals types[i].
        int[] types = new int[20];
        i = 0;
        while (i < types.length / 2) {
            types[i] = Engine.random(1, 4);
            int pairIndex = i + types.length / 2;
            types[pairIndex] = types[i];
            i++;
        }
        i = 0;
        // Because rows and cols each hold every index once, this visits every cell. Each cell gets
        // the types entry at its row times five plus its column; for example, row 2, column 3
        // reads types[13].
        while (i < rows.length) {
            int j = 0;
            while (j < cols.length) {
                int[] row = gridTiles[rows[i]];
                int colIndex = cols[j];
                row[colIndex] = types[rows[i] * 5 + colIndex];
                j++;
            }
            i++;
        }
    }
}
