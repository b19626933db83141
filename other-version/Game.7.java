/*
 * Drives several full-screen menus and panels from static state: the main menu, a three-slot save
 * screen, an intro screen, a six-option action list, a stage-number picker, two status panels, and
 * a routine that resets a run back to the title. Each screen method is called once per frame with
 * a Graphics. It draws first, then polls GameCanvas.isKeyPressed and either moves a cursor or
 * hands control to another screen through GameCanvas.setScreen. Cursors live in static fields, so
 * they persist between frames, and a screen resets its cursor before leaving. rowCursor is shared
 * by the main menu and the action list, and that is why both set it to 0 on exit.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Game
implements Tickable {
    static int titleState;
    static int baseX;
    static int bonusFlag;
    static int scrollOffset;
    static int item5Pool;
    public static int flashMode = 0;
    public static int mode = 0;
    static boolean paused = false;
    static int lastKey;
    static int month;
    static int tickCount = 0;
    static int y2 = 0;
    static Image cloudImage;
    static Image buttonImage;
    static Image frameImage;
    static Image cursorImage;
    private static int pauseCounter;
    private static int scrollOffsetY;
    private static boolean firstRun;
    static boolean confirmed;
    private static int deathCount;
    /**
     * Ends up as the index of the last filled entry among the first five activeEntities when entry
     * 0 is filled; see countLoadedSlots.
     */
    private static int listMax;
    /**
     * Stage number shown by drawLevelSelect, kept in the range 0 to GameCanvas.stageCount
     * inclusive.
     */
    private static int levelCursor;
    /**
     * Shop-panel cursor; 0 and 1 are the top row left and right, 2 and 3 are the bottom row left
     * and right.
     */
    private static int slotCursor;
    private static int equipSlot1;
    private static int equipSlot2;
    private static int equipSlot3;
    /**
     * Item ids drawn as icons in the shop panel; an id of 0 means the slot is empty and nothing is
     * drawn.
     */
    static int[] equippedIds;
    static int gold;
    static int envelopeState;
    static int resultState;
    static int item4Pool;
    /**
     * Row cursor shared by drawMainMenu (rows 0 to 6) and drawHelpScreen (rows 0 to 5); each
     * resets it to 0 before switching screens so the next menu starts on its first row.
     */
    private static int rowCursor;
    /**
     * Chooses which panel gets a cursor drawn: 0 draws the shop-panel cursor, 1 draws the
     * inventory selection cursor.
     */
    private static int displayState;
    static int menuRow;
    /**
     * State of updateSaveScreen: 1 is the slot list, 2 is the overwrite confirmation; any other
     * value makes that method do nothing.
     */
    private static int screenState;
    private static int rowHeight;
    /**
     * Selected save slot, kept in 1 to 3 so it can be passed straight to hasTmsSave,
     * writeTmsRecord and loadFromSlot.
     */
    private static int saveSlotCursor;
    /**
     * True while slot 1 holds a save; drawSlotPanel then shows its summary instead of the
     * empty-slot label.
     */
    private static boolean slotOneOpen;
    private static boolean slotTwoOpen;
    private static boolean slotThreeOpen;
    /**
     * When true, the next frame in state 1 rescans all three slots before drawing.
     */
    private static boolean initPending;
    private static int gridWidth;
    private static int footerWidth;
    private static int topBoxHeight;
    private static int bottomBoxHeight;
    private static int detailY;
    private static int listY;
    private static int detailLineHeight;
    private static int menuPanelWidth;
    private static int menuPanelHeight;
    private static int originX;
    /**
     * Slot summary values read by drawSlotPanel at indices 1 to 8; index 8 selects a textsC
     * entry, so it must stay a valid index into that array.
     */
    private static int[] slotValuesOne;
    private static int[] slotValuesTwo;
    private static int[] slotValuesThree;
    /**
     * Set together with slotOneOpen on a rescan; when true, slot 1 is loaded once and the flag
     * is cleared.
     */
    private static boolean slotOneChanged;
    private static boolean slotTwoChanged;
    private static boolean slotThreeChanged;
    /**
     * Loop counter for fillInventory, kept in a static field; it is left at 40 when that method
     * finishes.
     */
    private static int fillIndex;
    static int loadingCaption;
    static int animY;
    private static int borderWidth;
    private static int borderColor;
    private static int screenWidth;
    private static int screenHeight;

    /**
     * Walks the first five activeEntities and updates listMax for each filled entry. A filled
     * entry 0 sets listMax to 0, and each later filled entry adds one. With entries 0, 1 and 3
     * filled, listMax goes 0, 1, 2. If entry 0 is empty, the count continues from whatever listMax
     * held before, because it is never cleared here.
     */
    static void countLoadedSlots() {
        for (int i = 0; i < 5; ++i) {
            if (GameCanvas.activeEntities[i] == null) continue;
            // The pre-increment writes listMax and then assigns the same value back, so each
            // non-zero filled index adds exactly one.
            listMax = i == 0 ? i : ++listMax;
        }
    }

    /**
     * Draws the main menu as two stacked rounded panels with seven centred labels spaced rowHeight
     * apart, and a cursor sprite drawn at row rowCursor. It then handles one key per frame: key
     * 10 moves the cursor down and key 5 moves it up, both wrapping. The confirm key opens the
     * screen for the selected row, and the back key behaves like row 0.
     */
    static void drawMainMenu(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        Game.drawRoundedRect(90, 20, 144, 220, -1426063361, graphics);
        Game.drawRoundedRect(92, 22, 140, 216, -1442840576, graphics);
        GameCanvas.spriteDefs[0].drawFrame(0, 46, 160, 27 + rowCursor * rowHeight, false, false, graphics);
        drawWrappedText(GameCanvas.textsA[90], graphics, 160, 30 + rowHeight * 0, screenWidth, 65535, 4533803, 17, 0, 0, 320, screenHeight);
        drawWrappedText(GameCanvas.textsA[193], graphics, 160, 30 + rowHeight * 1, screenWidth, 65535, 4533803, 17, 0, 0, 320, screenHeight);
        drawWrappedText(GameCanvas.textsA[191], graphics, 160, 30 + rowHeight * 2, screenWidth, 65535, 4533803, 17, 0, 0, 320, screenHeight);
        drawWrappedText(GameCanvas.textsA[94], graphics, 160, 30 + rowHeight * 3, screenWidth, 65535, 4533803, 17, 0, 0, 320, screenHeight);
        drawWrappedText(GameCanvas.textsA[176], graphics, 160, 30 + rowHeight * 4, screenWidth, 65535, 4533803, 17, 0, 0, 320, screenHeight);
        drawWrappedText(GameCanvas.textsA[194], graphics, 160, 30 + rowHeight * 5, screenWidth, 65535, 4533803, 17, 0, 0, 320, screenHeight);
        drawWrappedText(GameCanvas.textsA[214], graphics, 160, 30 + rowHeight * 6, screenWidth, 65535, 4533803, 17, 0, 0, 320, screenHeight);
        // cursor wraps around between 0 and 6
        if (GameCanvas.isKeyPressed(10)) {
            // The post-increment is overwritten by the ternary: from 6 the test 6 < 6 fails and
            // the cursor becomes 0, while from 3 it becomes 4.
            rowCursor = rowCursor++ < 6 ? rowCursor : 0;
            return;
        }
        if (GameCanvas.isKeyPressed(5)) {
            // From 0 the test 0 > 0 fails and the cursor wraps to 6; otherwise the decremented
            // value is kept.
            rowCursor = rowCursor-- > 0 ? rowCursor : 6;
            return;
        }
        // Every branch resets rowCursor to 0 before switching, so the cursor is at the top when
        // this menu is shown again.
        if (GameCanvas.isKeyPressed(1114112)) {
            switch (rowCursor) {
                case 0: {
                    rowCursor = 0;
                    GameCanvas.setScreen(9);
                    break;
                }
                case 1: {
                    rowCursor = 0;
                    GameCanvas.setScreen(24);
                    break;
                }
                case 2: {
                    rowCursor = 0;
                    GameCanvas.setScreen(23);
                    break;
                }
                case 3: {
                    rowCursor = 0;
                    GameCanvas.setScreen(12);
                    break;
                }
                case 4: {
                    rowCursor = 0;
                    GameCanvas.setScreen(21);
                    break;
                }
                case 5: {
                    rowCursor = 0;
                    // shuffleTiles runs before screen 70 is entered, so that screen starts from
                    // freshly arranged tiles.
                    shuffleTiles();
                    GameCanvas.setScreen(70);
                    break;
                }
                case 6: {
                    rowCursor = 0;
                    GameCanvas.setScreen(31);
                }
            }
            return;
        }
        // The back key leads to the same screen 9 as row 0.
        if (!GameCanvas.isKeyPressed(131072)) return;
        rowCursor = 0;
        GameCanvas.setScreen(9);
    }

    /**
     * Runs the save-slot screen. State 1 lists the three slots and writes a save when the chosen
     * slot is empty. State 2 asks for confirmation before overwriting a filled slot. Both states
     * redraw the slot panel every frame.
     */
    static void updateSaveScreen(Graphics graphics) {
        switch (screenState) {
            case 1: {
                // on entry, check which slots hold a save and mark them for loading
                if (initPending) {
                    // The chained assignment sets both flags from hasTmsSave: the open flag
                    // controls what is displayed, and the changed flag queues a one-time load of
                    // that slot's summary below.
                    slotOneChanged = slotOneOpen = GameCanvas.hasTmsSave(1);
                    slotTwoChanged = slotTwoOpen = GameCanvas.hasTmsSave(2);
                    slotThreeChanged = slotThreeOpen = GameCanvas.hasTmsSave(3);
                    initPending = false;
                }
                // loadFromSlot runs before loadSaveOne, and the flag is then cleared so the slot
                // is read only once per rescan rather than every frame.
                if (slotOneChanged) {
                    GameCanvas.loadFromSlot(1);
                    loadSaveOne();
                    slotOneChanged = false;
                }
                if (slotTwoChanged) {
                    GameCanvas.loadFromSlot(2);
                    loadSaveTwo();
                    slotTwoChanged = false;
                }
                if (slotThreeChanged) {
                    GameCanvas.loadFromSlot(3);
                    loadSaveThree();
                    slotThreeChanged = false;
                }
                drawSlotPanel(graphics);
                // cursor wraps around between 1 and 3
                if (GameCanvas.isKeyPressed(5)) {
                    // Key 5 moves up with wrap: from 1 the test 1 > 1 fails and the cursor becomes
                    // 3.
                    saveSlotCursor = saveSlotCursor-- > 1 ? saveSlotCursor : 3;
                    return;
                }
                if (GameCanvas.isKeyPressed(10)) {
                    // Key 10 moves down with wrap: from 3 the test 3 < 3 fails and the cursor
                    // becomes 1.
                    saveSlotCursor = saveSlotCursor++ < 3 ? saveSlotCursor : 1;
                    return;
                }
                if (GameCanvas.isKeyPressed(1114112)) {
                    // A filled slot is never written directly; control moves to the confirmation
                    // state instead.
                    if (GameCanvas.hasTmsSave(saveSlotCursor)) {
                        screenState = 2;
                        return;
                    }
                    // Save sequence for an empty slot: record the time, capture scene state, stamp
                    // saveVersion, build the save, and write it to the chosen record. The slot is
                    // then read back so its summary reflects what was just written.
                    readCurrentTime();
                    GameCanvas.saveSceneState();
                    GameCanvas.saveVersion = 100;
                    GameCanvas.saveGame();
                    GameCanvas.writeTmsRecord(saveSlotCursor);
                    GameCanvas.loadFromSlot(saveSlotCursor);
                    switch (saveSlotCursor) {
                        case 1: {
                            loadSaveOne();
                            break;
                        }
                        case 2: {
                            loadSaveTwo();
                            break;
                        }
                        case 3: {
                            loadSaveThree();
                        }
                    }
                    // Requesting a rescan makes the next frame call hasTmsSave again, which turns
                    // the newly written slot's open flag on; without it the slot would still show
                    // as empty.
                    initPending = true;
                    screenState = 1;
                    return;
                }
                if (!GameCanvas.isKeyPressed(131072)) return;
                // initPending is set before leaving so the slot list is rescanned the next time
                // this screen is entered.
                initPending = true;
                screenState = 1;
                GameCanvas.setScreen(GameCanvas.prevScreenState);
                return;
            }
            case 2: {
                // confirm overwriting an existing save
                drawSlotPanel(graphics);
                Game.drawRoundedRect(83, 68, 154, 84, -1442840576, graphics);
                Game.drawRoundedRect(85, 70, 150, 80, 1157627903, graphics);
                drawWrappedText(GameCanvas.textsA[202], graphics, 160, 70, 150, 4533803, 16777215, 17, 0, 0, 320, 240);
                // Confirming repeats the save sequence for the selected slot and reloads its
                // summary. No rescan is needed because this state is reached only for a slot
                // already marked open.
                if (GameCanvas.isKeyPressed(1114112)) {
                    readCurrentTime();
                    GameCanvas.saveSceneState();
                    GameCanvas.saveVersion = 100;
                    GameCanvas.saveGame();
                    GameCanvas.writeTmsRecord(saveSlotCursor);
                    GameCanvas.loadFromSlot(saveSlotCursor);
                    switch (saveSlotCursor) {
                        case 1: {
                            loadSaveOne();
                            break;
                        }
                        case 2: {
                            loadSaveTwo();
                            break;
                        }
                        case 3: {
                            loadSaveThree();
                        }
                    }
                    screenState = 1;
                    return;
                }
                // Cancelling returns to the slot list without writing anything.
                if (!GameCanvas.isKeyPressed(131072)) return;
                screenState = 1;
                return;
            }
        }
    }

    /**
     * Draws the save-slot panel: an outer frame, a dark inner box holding two blue boxes of
     * heights topBoxHeight and bottomBoxHeight, and a title. Below that come three slot rows 35
     * pixels apart. A filled slot shows values 1 to 4 of its summary array interleaved with textsA
     * 179 to 182. An empty slot shows textsA 209 between angle brackets. Detail lines appear only
     * for the selected slot, and only when that slot is filled.
     */
    private static void drawSlotPanel(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        Game.drawRoundedRect(originX - 2, -2, menuPanelWidth + 4, menuPanelHeight + 4, -1442840576, graphics);
        Game.drawRoundedRect(originX, 3, menuPanelWidth, menuPanelHeight - 6, 1157627903, graphics);
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRoundRect(originX + 5, 25, menuPanelWidth - 10, menuPanelHeight - 50, 10, 10);
        graphics.setColor(39, 75, 120);
        graphics.fillRoundRect(originX + 7, 27, menuPanelWidth - 14, topBoxHeight, 10, 10);
        graphics.fillRoundRect(originX + 7, 27 + topBoxHeight + 2, menuPanelWidth - 14, bottomBoxHeight, 10, 10);
        graphics.setClip(0, 0, 320, 240);
        drawWrappedText(GameCanvas.textsA[193], graphics, 160, 3, 240, 16777215, 4533803, 17, 0, 0, 320, 240);
        // The cursor sprite goes through drawFrameToBuffer rather than this Graphics, at y 38 +
        // (saveSlotCursor - 1) * 35, so slot 1 is at 38 and slot 3 at 108.
        GameCanvas.spriteDefs[0].drawFrameToBuffer(0, 45, 175, 38 + (saveSlotCursor - 1) * 35, false, false);
        for (int i = 0; i < 3; ++i) {
            drawWrappedText(GameCanvas.textsA[197 + i], graphics, 85, listY + i * 35, screenWidth, 16777215, 4533803, 17, 0, 0, 320, 240);
        }
        if (slotOneOpen) {
            drawWrappedText(new StringBuffer().append(slotValuesOne[1]).append(GameCanvas.textsA[179]).append(slotValuesOne[2]).append(GameCanvas.textsA[180]).append(slotValuesOne[3]).append(GameCanvas.textsA[181]).append(slotValuesOne[4]).append(GameCanvas.textsA[182]).toString(), graphics, 90 + 90, listY, 240, 16777215, 4533803, 17, 0, 0, 320, 240);
        } else {
            drawWrappedText(new StringBuffer().append("< ").append(GameCanvas.textsA[209]).append(" >").toString(), graphics, 80 + 80, listY, 240, 16777215, 4533803, 17, 0, 0, 320, 240);
        }
        if (slotTwoOpen) {
            drawWrappedText(new StringBuffer().append(slotValuesTwo[1]).append(GameCanvas.textsA[179]).append(slotValuesTwo[2]).append(GameCanvas.textsA[180]).append(slotValuesTwo[3]).append(GameCanvas.textsA[181]).append(slotValuesTwo[4]).append(GameCanvas.textsA[182]).toString(), graphics, 90 + 90, listY + 35, 240, 16777215, 4533803, 17, 0, 0, 320, 240);
        } else {
            drawWrappedText(new StringBuffer().append("< ").append(GameCanvas.textsA[209]).append(" >").toString(), graphics, 80 + 80, listY + 35, 240, 16777215, 4533803, 17, 0, 0, 320, 240);
        }
        if (slotThreeOpen) {
            drawWrappedText(new StringBuffer().append(slotValuesThree[1]).append(GameCanvas.textsA[179]).append(slotValuesThree[2]).append(GameCanvas.textsA[180]).append(slotValuesThree[3]).append(GameCanvas.textsA[181]).append(slotValuesThree[4]).append(GameCanvas.textsA[182]).toString(), graphics, 90 + 90, 110, 240, 16777215, 4533803, 17, 0, 0, 320, 240);
        } else {
            drawWrappedText(new StringBuffer().append("< ").append(GameCanvas.textsA[209]).append(" >").toString(), graphics, 80 + 80, 110, 240, 16777215, 4533803, 17, 0, 0, 320, 240);
        }
        // The detail block shows the textsC entry picked by index 8, then labelled values from
        // indices 5 and 7 on one line and index 6 on the next, each detailLineHeight apart.
        switch (saveSlotCursor) {
            case 1: {
                if (!slotOneOpen) return;
                drawWrappedText(GameCanvas.textsC[slotValuesOne[8]], graphics, originX + 20, detailY, 240, 16777215, 4533803, 20, 0, 0, 320, 240);
                drawWrappedText(new StringBuffer().append(GameCanvas.textsA[156]).append(":").append(slotValuesOne[5]).toString(), graphics, originX + 20, detailY + detailLineHeight, 240, 16777215, 4533803, 20, 0, 0, 320, 240);
                drawWrappedText(new StringBuffer().append(GameCanvas.textsA[80]).append(":").append(slotValuesOne[7]).toString(), graphics, originX + 80, detailY + detailLineHeight, 240, 16777215, 4533803, 20, 0, 0, 320, 240);
                drawWrappedText(new StringBuffer().append(GameCanvas.textsA[159]).append(":").append(slotValuesOne[6]).toString(), graphics, originX + 20, detailY + detailLineHeight * 2, 240, 16777215, 4533803, 20, 0, 0, 320, 240);
                return;
            }
            case 2: {
                if (!slotTwoOpen) return;
                drawWrappedText(GameCanvas.textsC[slotValuesTwo[8]], graphics, originX + 20, detailY, 240, 16777215, 4533803, 20, 0, 0, 320, 240);
                drawWrappedText(new StringBuffer().append(GameCanvas.textsA[156]).append(":").append(slotValuesTwo[5]).toString(), graphics, originX + 20, detailY + detailLineHeight, 240, 16777215, 4533803, 20, 0, 0, 320, 240);
                drawWrappedText(new StringBuffer().append(GameCanvas.textsA[80]).append(":").append(slotValuesTwo[7]).toString(), graphics, originX + 80, detailY + detailLineHeight, 240, 16777215, 4533803, 20, 0, 0, 320, 240);
                drawWrappedText(new StringBuffer().append(GameCanvas.textsA[159]).append(":").append(slotValuesTwo[6]).toString(), graphics, originX + 20, detailY + detailLineHeight * 2, 240, 16777215, 4533803, 20, 0, 0, 320, 240);
                return;
            }
            case 3: {
                if (!slotThreeOpen) return;
                drawWrappedText(GameCanvas.textsC[slotValuesThree[8]], graphics, originX + 20, detailY, 240, 16777215, 4533803, 20, 0, 0, 320, 240);
                drawWrappedText(new StringBuffer().append(GameCanvas.textsA[156]).append(":").append(slotValuesThree[5]).toString(), graphics, originX + 20, detailY + detailLineHeight, 240, 16777215, 4533803, 20, 0, 0, 320, 240);
                drawWrappedText(new StringBuffer().append(GameCanvas.textsA[80]).append(":").append(slotValuesThree[7]).toString(), graphics, originX + 80, detailY + detailLineHeight, 240, 16777215, 4533803, 20, 0, 0, 320, 240);
                drawWrappedText(new StringBuffer().append(GameCanvas.textsA[159]).append(":").append(slotValuesThree[6]).toString(), graphics, originX + 20, detailY + detailLineHeight * 2, 240, 16777215, 4533803, 20, 0, 0, 320, 240);
                return;
            }
        }
    }

    /**
     * Fills the screen black, shows one centred message and the footer buttons. Key 65536 seeds
     * the animation position and moves to screen 51; the back key returns to
     * GameCanvas.prevScreenState.
     */
    static void drawIntroScreen(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        drawWrappedText(GameCanvas.textsA[219], graphics, 160, 105, 320, 16777215, 0, 17, 0, 0, 320, 240);
        Game.drawFooterButtons();
        if (GameCanvas.isKeyPressed(65536)) {
            // loadingCaption starts at 116 plus GameCanvas.randomRange(0, 9), and animY starts at 0, the
            // same seeding resetGame uses.
            loadingCaption = 116 + GameCanvas.randomRange(0, 9);
            animY = 0;
            GameCanvas.setScreen(51);
        } else {
            if (!GameCanvas.isKeyPressed(131072)) return;
            GameCanvas.setScreen(GameCanvas.prevScreenState);
        }
    }

    /**
     * Clears all per-run state and returns to the title. It zeroes counters, drops the current
     * layer, saved data, player and entity references, and sets both SaveState ids to -1. It then
     * resets and unloads through GameCanvas, sets screen 10 with the view at baseX, 0 and control
     * mode 1, and loads the title images. A cloud sprite sheet is loaded into spriteSheets[1] in
     * mode 3 and attached to spriteDefs[1], which must already exist because only its sheet field
     * is replaced.
     */
    static void resetGame() {
        pauseCounter = 0;
        flashMode = 92;
        titleState = 0;
        deathCount = 0;
        GameCanvas.cueRunning = false;
        firstRun = true;
        scrollOffsetY = 0;
        GameCanvas.followLocked = false;
        Layer.current = null;
        GameCanvas.savedBlobs = null;
        GameCanvas.movingEntity = null;
        // The whole activeEntities array is cleared, not just the first five entries that
        // countLoadedSlots examines.
        for (int i = 0; i < GameCanvas.activeEntities.length; ++i) {
            GameCanvas.activeEntities[i] = null;
        }
        Sprite.player = null;
        SaveState.activeId = -1;
        SaveState.pendingId = -1;
        GameCanvas.cueFocus = null;
        GameCanvas.resetGameState();
        GameCanvas.unloadAllSprites();
        loadingCaption = 116 + GameCanvas.randomRange(0, 9);
        animY = 0;
        GameCanvas.setScreen(10);
        GameCanvas.viewX = baseX;
        GameCanvas.viewY = 0;
        GameCanvas.controlMode = 1;
        GameCanvas.loadTitleImages();
        GameCanvas.spriteSheets[1] = new SpriteSheet(GameCanvas.openResource("/cloud.i"));
        GameCanvas.spriteSheets[1].setMode(3);
        GameCanvas.spriteDefs[1].sheet = GameCanvas.spriteSheets[1];
        SpriteSheet.configure(3, 100);
        GameCanvas.unloadLevelSprites();
    }

    /**
     * Six-row action list with a highlight bar 20 pixels tall at row rowCursor. Unlike the main
     * menu, it uses key 1 for up, key 2 for down and key 1048576 to act. Rows 0, 3 and 5 perform
     * their action and then share the exit after the switch, which resets the cursor and opens
     * screen 9. Row 1 stays on this screen, and rows 2 and 4 go to screen 9 directly.
     */
    static void drawHelpScreen(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        graphics.setColor(145151);
        graphics.fillRect(0, 0 + rowCursor * 20, 320, 20);
        drawWrappedText("增加10000金钱|<地图编号>#移动到该地图|调出所有道具到角色背包|完成当前任务| 地图中不遇敌（用于测试跑迷宫|关闭地图中不遇敌（用于测试跑迷宫", graphics, 0, 0, 300, 16777215, 4533803, 20, 0, 0, 320, 240);
        if (GameCanvas.isKeyPressed(1)) {
            // From 0 the test 0 > 0 fails and the cursor wraps to 5.
            rowCursor = rowCursor-- > 0 ? rowCursor : 5;
            return;
        }
        if (GameCanvas.isKeyPressed(2)) {
            // From 5 the test 5 < 5 fails and the cursor wraps to 0.
            rowCursor = rowCursor++ < 5 ? rowCursor : 0;
            return;
        }
        if (GameCanvas.isKeyPressed(1048576)) {
            switch (rowCursor) {
                case 0: {
                    // Adds 100000 to gold; the break leads to the shared exit below.
                    gold += 100000;
                    break;
                }
                case 1: {
                    // Sets bonusFlag to 1 and resets the cursor but keeps this screen open;
                    // drawLevelSelect clears the flag again when a stage is entered.
                    bonusFlag = 1;
                    rowCursor = 0;
                    return;
                }
                case 2: {
                    rowCursor = 0;
                    GameCanvas.setScreen(9);
                    return;
                }
                case 3: {
                    // Flips StageEntity.debugFlag, so choosing this row twice restores the
                    // previous value.
                    StageEntity.debugFlag = !StageEntity.debugFlag;
                    break;
                }
                case 4: {
                    rowCursor = 0;
                    GameCanvas.setScreen(9);
                    return;
                }
                case 5: {
                    break;
                }
                default: {
                    return;
                }
            }
            rowCursor = 0;
            GameCanvas.setScreen(9);
            return;
        }
        if (!GameCanvas.isKeyPressed(131072)) return;
        rowCursor = 0;
        GameCanvas.setScreen(9);
    }

    /**
     * Shows levelCursor as a number in the top-left corner and lets the keys change it. Keys 1 and
     * 2 step by one and keys 4 and 8 jump by ten. The cursor stays in 0 to stageCount with
     * wrapping, and the confirm key enters that stage. Only one movement key is handled per frame
     * because of the else-if chain, but back and confirm are still checked in the same frame.
     */
    static void drawLevelSelect(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        drawWrappedText(new StringBuffer().append(levelCursor).append("").toString(), graphics, 0, 0, 355, 16777215, 4533803, 20, 0, 0, 320, 240);
        if (GameCanvas.isKeyPressed(1)) {
            // Stepping up from stageCount fails the test and wraps to 0.
            levelCursor = levelCursor++ < GameCanvas.stageCount ? levelCursor : 0;
        } else if (GameCanvas.isKeyPressed(2)) {
            levelCursor = levelCursor-- > 0 ? levelCursor : GameCanvas.stageCount;
        } else if (GameCanvas.isKeyPressed(4)) {
            int n = levelCursor + 10;
            // A jump that reaches stageCount or beyond wraps to 0: with stageCount 25, 18 becomes
            // 28 and then 0.
            levelCursor = n >= GameCanvas.stageCount ? 0 : n;
        } else if (GameCanvas.isKeyPressed(8)) {
            int n = levelCursor - 10;
            // A jump that reaches 0 or below wraps to stageCount, so from 10 the result is
            // stageCount, not 0.
            levelCursor = n <= 0 ? GameCanvas.stageCount : n;
        }
        if (GameCanvas.isKeyPressed(131072)) {
            GameCanvas.setScreen(9);
            return;
        }
        if (!GameCanvas.isKeyPressed(1048576)) return;
        // bonusFlag is cleared before the stage is entered through SaveState.enterStage with the
        // fixed arguments 100, 100 and 0.
        bonusFlag = 0;
        SaveState.enterStage(levelCursor, 100, 100, 0);
    }

    /**
     * Resets the clip to the full 320 by 240 screen before a panel is drawn over whatever clip was
     * left by earlier drawing.
     */
    private static void beginPanelClip(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
    }

    /**
     * Draws the shop panel in two boxes. The upper box holds a 2 by 2 grid of slot frames, 110
     * pixels apart across and 35 down, with character sprites at the centre. It also shows a level
     * value, kill count and time limit, the equipped item icons, and the slot cursor when
     * displayState is 0. The lower box lists six stats in two columns, at x 130 and 215 on rows 16
     * pixels apart.
     */
    private static void drawShopPanel(Graphics graphics) {
        Game.beginPanelClip(graphics);
        Game.drawRoundedRect(originX + (borderWidth << 2), 60, menuPanelWidth - (borderWidth << 3), 91, borderColor, graphics);
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 2; ++j) {
                GameCanvas.spriteDefs[0].drawFrame(0, 15, originX + borderWidth * 10 + i * 110, 65 + j * 35, false, false, graphics);
            }
        }
        GameCanvas.spriteDefs[14].drawFrame(0, 0, screenWidth / 2, 100, false, false, graphics);
        GameCanvas.spriteDefs[22].drawFrame(0, 7, screenWidth / 2, 100, false, false, graphics);
        GameCanvas.spriteDefs[0].drawFrame(0, 40, screenWidth / 2 - 33, 110, false, false, graphics);
        GameCanvas.spriteDefs[0].drawFrame(0, 41, screenWidth / 2, 130, false, false, graphics);
        drawTextRow(GameCanvas.textsA[156], 135, 113, 0, 0, 0, graphics);
        drawTextRow(GameCanvas.textsA[159], 110, 133, 0, 0, 0, graphics);
        drawNumber(Sprite.currentLevel, 67, 185, 116, 72, graphics);
        drawNumber(Sprite.kills, 67, 170, 136, 72, graphics);
        drawNumber(-1, 67, 170, 136, 72, graphics);
        drawNumber(Sprite.timeLimit, 67, 177, 136, 68, graphics);
        // equippedIds[0] is drawn at top-left, equipSlot1 at top-right, equipSlot2 at bottom-right
        // and equipSlot3 at bottom-left.
        if (equippedIds[0] != 0) {
            GameCanvas.spriteDefs[11].drawFrame(0, equippedIds[0], originX + borderWidth * 11, 70, false, false, graphics);
        }
        if (equippedIds[equipSlot1] != 0) {
            GameCanvas.spriteDefs[11].drawFrame(0, equippedIds[equipSlot1], originX + borderWidth * 11 + 110, 70, false, false, graphics);
        }
        if (equippedIds[equipSlot2] != 0) {
            GameCanvas.spriteDefs[11].drawFrame(0, equippedIds[equipSlot2], originX + borderWidth * 11 + 110, 105, false, false, graphics);
        }
        if (equippedIds[equipSlot3] != 0) {
            GameCanvas.spriteDefs[11].drawFrame(0, equippedIds[equipSlot3], originX + borderWidth * 11, 105, false, false, graphics);
        }
        if (displayState == 0) {
            // Frame 16 marks the selected slot 2 pixels above and to the left of the icon
            // position: slot 0 is top-left, 1 top-right, 2 bottom-left and 3 bottom-right.
            switch (slotCursor) {
                case 0: {
                    GameCanvas.spriteDefs[0].drawFrame(0, 16, originX + borderWidth * 9, 62, false, false, graphics);
                    break;
                }
                case 1: {
                    GameCanvas.spriteDefs[0].drawFrame(0, 16, originX + borderWidth * 9 + 110, 62, false, false, graphics);
                    break;
                }
                case 2: {
                    GameCanvas.spriteDefs[0].drawFrame(0, 16, originX + borderWidth * 9, 97, false, false, graphics);
                    break;
                }
                case 3: {
                    GameCanvas.spriteDefs[0].drawFrame(0, 16, originX + borderWidth * 9 + 110, 97, false, false, graphics);
                }
            }
        }
        Game.beginPanelClip(graphics);
        // The lower box starts at y 153, just below the upper box, which runs from y 60 to 151.
        Game.drawRoundedRect(originX + (borderWidth << 2), 153, menuPanelWidth - (borderWidth << 3), 54, borderColor, graphics);
        drawTextRow(GameCanvas.textsA[131], 80, 156, 0, 0, 0, graphics);
        drawTextRow(GameCanvas.textsA[135], 80, 172, 0, 0, 0, graphics);
        drawTextRow(GameCanvas.textsA[144], 80, 188, 0, 0, 0, graphics);
        drawNumber(Sprite.upgradeLevels[0], 67, 130, 159, 68, graphics);
        drawNumber(Sprite.upgradeLevels[2], 67, 130, 175, 68, graphics);
        drawNumber(Sprite.maxEnergy, 67, 130, 191, 68, graphics);
        drawTextRow(GameCanvas.textsA[132], 165, 156, 0, 0, 0, graphics);
        drawTextRow(GameCanvas.textsA[136], 165, 172, 0, 0, 0, graphics);
        drawTextRow(GameCanvas.textsA[145], 165, 188, 0, 0, 0, graphics);
        drawNumber(Sprite.upgradeLevels[1], 67, 215, 159, 68, graphics);
        drawNumber(Sprite.upgradeLevels[3], 67, 215, 175, 68, graphics);
        drawNumber(Sprite.maxShield, 67, 215, 191, 68, graphics);
    }

    /**
     * Draws the inventory panel: a box gridWidth wide holding a 5 by 2 grid of slot frames, 32
     * pixels apart across and 33 down. A 4-pixel scroll track sits along its right edge. Gold is
     * drawn with its icon, followed by a footer box and footer bar. The selection cursor is drawn
     * only when displayState is 1.
     */
    private static void drawInventoryPanel(Graphics graphics) {
        Game.beginPanelClip(graphics);
        Game.drawRoundedRect(originX + (borderWidth << 2), 60, gridWidth, 88, borderColor, graphics);
        Game.drawRoundedRect(originX + gridWidth, 68, 4, 63, -11979717, graphics);
        // The scroll thumb moves 9 pixels for every full 5 of scrollOffset because of integer
        // division: an offset of 12 gives 2 * 9, so the thumb sits at y 86.
        GameCanvas.spriteDefs[0].drawFrame(0, 39, originX + gridWidth + 1, 68 + scrollOffset / 5 * 9, false, false, graphics);
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < 2; ++j) {
                GameCanvas.spriteDefs[0].drawFrame(0, 15, originX + borderWidth * 5 + (i << 5), 65 + j * 33, false, false, graphics);
            }
        }
        GameCanvas.spriteDefs[11].drawFrame(0, 44, originX + 50, 130, false, false, graphics);
        Game.drawNumber(gold, 40, originX + 90, 133, 68, graphics);
        Game.beginPanelClip(graphics);
        Game.drawRoundedRect(originX + (borderWidth << 2), 151, footerWidth, 80, borderColor, graphics);
        Game.drawFooterBar(graphics);
        if (displayState == 1) {
            Game.drawSelectionCursor();
        }
    }

    /**
     * Fills the first 40 inventory entries with their own index plus a flag. For example, entry 2
     * becomes 514, entry 10 becomes 266 and entry 5 stays 5.
     */
    static void fillInventory() {
        fillIndex = 0;
        // entries 0-3 get flag 512, entries 10 and 17 get flag 256
        while (fillIndex < 40) {
            GameCanvas.inventory[fillIndex] = fillIndex;
            if (fillIndex != 0 && fillIndex != 1 && fillIndex != 2 && fillIndex != 3) {
                if (fillIndex != 10 && fillIndex != 17) {
                    GameCanvas.inventory[fillIndex] = GameCanvas.inventory[fillIndex];
                } else {
                    GameCanvas.inventory[fillIndex] = GameCanvas.inventory[fillIndex] + 256;
                }
            } else {
                GameCanvas.inventory[fillIndex] = GameCanvas.inventory[fillIndex] + 512;
            }
            ++fillIndex;
        }
    }
}
