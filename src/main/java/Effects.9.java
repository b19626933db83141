/*
 * Runs the equipment slots, a paid confirmation prompt, a three-slot save and load menu and a
 * loading screen, all as static methods over shared static fields. equipItem and unequipItem move
 * item ids in and out of costTable2, adding or subtracting each item's row of
 * GameCanvas.actorTemplates into statBonuses. drawSaveMenu both draws and handles keys on each
 * call. It refreshes which slots hold data when active is set, parses each slot's summary through
 * the loadSlot methods, then steps a small state machine kept in cameraMinY. drawLoadingScreen
 * adds 10 percent per call and switches game state when it reaches 100.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

public final class Effects implements Tables {
    /**
     * Public counter that no method shown here reads or writes.
     */
    public static int bonusCount = 0;
    public static boolean paused;
    public static int cursorPos2;
    static int stateR;
    static int fadeStep;
    private static int cursorStep;
    static int flashTimer;
    /**
     * alertCode and alertStatus are always set together: 1 after a successful equip, 13 when the
     * item's requirement is above Actor.difficulty.
     */
    private static byte alertCode;
    private static int alertStatus;
    static int frameCounter;
    private static int panelX;
    private static int panelY;
    private static int panelWidth2;
    private static int panelHeight2;
    static int clipMode;
    /**
     * busy, option2Open and locked record whether save slots 1, 2 and 3 hold a record. They choose
     * between the slot summary and the empty-slot label.
     */
    private static boolean busy;
    private static boolean option2Open;
    private static boolean locked;
    /**
     * Set to request that drawSaveMenu re-check which slots hold records on its next call. It is
     * cleared once the check is done and set again after a load or save.
     */
    private static boolean active;
    private static int barHeight1;
    private static int barHeight2;
    private static int detailOffsetY;
    private static int listOffsetY;
    private static int detailLineHeight;
    static int focusIndex;
    private static int dataIndexB;
    private static int armorSlot;
    private static int accessorySlot;
    /**
     * Holds the equipped item id for each slot, indexed by armorSlot, accessorySlot, dataIndexB or
     * 0. A value of 0 marks the slot as empty, which both equip and unequip rely on.
     */
    static int[] costTable2;
    static int gold;
    static int scrollIndex;
    static int cursorColumn;
    /**
     * Running totals of the equipped items' template values. They stay correct only while every
     * add in equipItem is matched by the same subtract in unequipItem.
     */
    static int[] statBonuses;
    private static boolean confirmOpen;
    /**
     * Selected save slot, kept in the range 1 to 3 by the wrap-around in drawSaveMenu. It also
     * indexes the slot passed to hasRecord, loadRecordSlot and saveToRecord.
     */
    private static int cameraY;
    /**
     * Choice in the load/save popup, which only ever holds 0 or 1.
     */
    private static int cameraMinX;
    private static int cameraMinY;
    /**
     * cameraTargetY, cameraVelX and cameraVelY hold the parsed summaries of slots 1, 2 and 3. Each
     * has entries 0 to 7 read as ints, and entry 8 read as a byte that indexes GameCanvas.textC.
     */
    private static int[] cameraTargetY;
    /**
     * cameraFollow, cameraSmooth and cameraLock are one-shot flags asking drawSaveMenu to parse
     * that slot's summary. Each is cleared right after its parse.
     */
    private static boolean cameraFollow;
    private static int[] cameraVelX;
    private static boolean cameraSmooth;
    private static int[] cameraVelY;
    private static boolean cameraLock;
    static int tipIndex;
    /**
     * Loading progress in percent, increased by drawLoadingScreen. drawSaveMenu zeroes it before
     * starting a load.
     */
    static int enemyDelay;
    private static int screenWidth;
    private static int screenHeight;

    // Equips the item into the slot matching its id range, adding its stat bonuses
    private static void equipItem(final int itemId) {
        // Ids 20–24 go to armorSlot, 25–29 to accessorySlot, 30–34 to dataIndexB and 35–39 to slot
        // 0. Each branch acts only when its slot is empty. Any other id, or an occupied slot,
        // falls through with no change and no alert.
        if (itemId >= 20 && itemId <= 24 && Effects.costTable2[Effects.armorSlot] == 0) {
            // The owned count sits above the low 8 bits of the inventory entry, so an entry below
            // 256 counts as none owned.
            if (GameCanvas.inventory[itemId] >> 8 <= 0) {
                return;
            }
            // Each item has 7 template entries starting at itemId*7, and the last one, itemId*7+6,
            // is compared with Actor.difficulty. For item 21 the row is entries 147–153 and entry
            // 153 is checked. The stat loop below reads from the start of that row.
            if (Actor.difficulty < GameCanvas.actorTemplates[7 + itemId * 7 - 1]) {
                Effects.alertStatus = 13;
                Effects.alertCode = 13;
                return;
            }
            // Adds the item's template row into the totals, entry by entry, for as many entries as
            // statBonuses has.
            for (int i = 0; i < Effects.statBonuses.length; ++i) {
                final int[] statBonuses = Effects.statBonuses;
                final int n = i;
                statBonuses[n] += GameCanvas.actorTemplates[itemId * 7 + i];
            }
            // The slot is recorded only after the bonuses are applied. The sprite frame is then
            // refreshed from the new equipment.
            Effects.costTable2[Effects.armorSlot] = itemId;
            updateSpriteFrame();
            Effects.alertStatus = 1;
            Effects.alertCode = 1;
        }
        else if (itemId >= 25 && itemId <= 29 && Effects.costTable2[Effects.accessorySlot] == 0) {
            if (GameCanvas.inventory[itemId] >> 8 <= 0) {
                return;
            }
            if (Actor.difficulty < GameCanvas.actorTemplates[7 + itemId * 7 - 1]) {
                Effects.alertStatus = 13;
                Effects.alertCode = 13;
                return;
            }
            for (int i = 0; i < Effects.statBonuses.length; ++i) {
                final int[] statBonuses2 = Effects.statBonuses;
                final int n2 = i;
                statBonuses2[n2] += GameCanvas.actorTemplates[itemId * 7 + i];
            }
            Effects.costTable2[Effects.accessorySlot] = itemId;
            updateSpriteFrame();
            Effects.alertStatus = 1;
            Effects.alertCode = 1;
        }
        else if (itemId >= 30 && itemId <= 34 && Effects.costTable2[Effects.dataIndexB] == 0) {
            if (GameCanvas.inventory[itemId] >> 8 <= 0) {
                return;
            }
            if (Actor.difficulty < GameCanvas.actorTemplates[7 + itemId * 7 - 1]) {
                Effects.alertStatus = 13;
                Effects.alertCode = 13;
                return;
            }
            for (int i = 0; i < Effects.statBonuses.length; ++i) {
                final int[] statBonuses3 = Effects.statBonuses;
                final int n3 = i;
                statBonuses3[n3] += GameCanvas.actorTemplates[itemId * 7 + i];
            }
            Effects.costTable2[Effects.dataIndexB] = itemId;
            updateSpriteFrame();
            Effects.alertStatus = 1;
            Effects.alertCode = 1;
        }
        else if (itemId >= 35 && itemId <= 39 && Effects.costTable2[0] == 0) {
            if (GameCanvas.inventory[itemId] >> 8 <= 0) {
                return;
            }
            if (Actor.difficulty < GameCanvas.actorTemplates[7 + itemId * 7 - 1]) {
                Effects.alertStatus = 13;
                Effects.alertCode = 13;
                return;
            }
            for (int i = 0; i < Effects.statBonuses.length; ++i) {
                final int[] statBonuses4 = Effects.statBonuses;
                final int n4 = i;
                statBonuses4[n4] += GameCanvas.actorTemplates[itemId * 7 + i];
            }
            Effects.costTable2[0] = itemId;
            updateSpriteFrame();
            Effects.alertStatus = 1;
            Effects.alertCode = 1;
        }
    }

    // Removes the item from whichever slot holds it, taking back its stat bonuses
    private static void unequipItem(final int itemId) {
        // Slots are checked in the order dataIndexB, armorSlot, accessorySlot, then 0, and only
        // the first match is cleared. Because of the != 0 test, itemId 0 never matches. No
        // inventory or difficulty check is made, and no alert is set.
        if (Effects.costTable2[Effects.dataIndexB] == itemId && Effects.costTable2[Effects.dataIndexB] != 0) {
            for (int i = 0; i < Effects.statBonuses.length; ++i) {
                final int[] statBonuses = Effects.statBonuses;
                final int n = i;
                // Subtracts the same template row that equipItem added, so the totals return to
                // their value before the equip.
                statBonuses[n] -= GameCanvas.actorTemplates[itemId * 7 + i];
            }
            Effects.costTable2[Effects.dataIndexB] = 0;
            updateSpriteFrame();
        }
        else if (Effects.costTable2[Effects.armorSlot] == itemId && Effects.costTable2[Effects.armorSlot] != 0) {
            for (int i = 0; i < Effects.statBonuses.length; ++i) {
                final int[] statBonuses2 = Effects.statBonuses;
                final int n2 = i;
                statBonuses2[n2] -= GameCanvas.actorTemplates[itemId * 7 + i];
            }
            Effects.costTable2[Effects.armorSlot] = 0;
            updateSpriteFrame();
        }
        else if (Effects.costTable2[Effects.accessorySlot] == itemId && Effects.costTable2[Effects.accessorySlot] != 0) {
            for (int i = 0; i < Effects.statBonuses.length; ++i) {
                final int[] statBonuses3 = Effects.statBonuses;
                final int n3 = i;
                statBonuses3[n3] -= GameCanvas.actorTemplates[itemId * 7 + i];
            }
            Effects.costTable2[Effects.accessorySlot] = 0;
            updateSpriteFrame();
        }
        else if (Effects.costTable2[0] == itemId && Effects.costTable2[0] != 0) {
            for (int i = 0; i < Effects.statBonuses.length; ++i) {
                final int[] statBonuses4 = Effects.statBonuses;
                final int n4 = i;
                statBonuses4[n4] -= GameCanvas.actorTemplates[itemId * 7 + i];
            }
            Effects.costTable2[0] = 0;
            updateSpriteFrame();
        }
    }

    /**
     * Switches the game to state 26.
     */
    static void openOptions() {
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
            // On key mask 1114112, 50 gold is taken and syncProgress is called before returning to
            // the previous state. With under 50 gold, nothing is deducted and the dialog switches
            // to the text 211 message.
            if (GameCanvas.isKeyPressed(1114112)) {
                if (Effects.gold >= 50) {
                    Effects.gold -= 50;
                    syncProgress();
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
    static void drawSaveMenu(final Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setClip(0, 0, 240, 320);
        drawRoundedBox(panelX - 2, panelY - 2, panelWidth2 + 4, panelHeight2 + 4, -1442840576, g);
        drawRoundedBox(panelX, panelY, panelWidth2, panelHeight2, 1157627903, g);
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        // The black area is inset 5 pixels from the panel on each side and leaves 25 pixels top
        // and bottom. The two blue bars sit 2 pixels apart inside it, with heights barHeight1 and
        // barHeight2.
        g.fillRoundRect(panelX + 5, panelY + 25, panelWidth2 - 10, panelHeight2 - 50, 10, 10);
        g.setColor(39, 75, 120);
        g.fillRoundRect(panelX + 7, panelY + 27, panelWidth2 - 14, barHeight1, 10, 10);
        g.fillRoundRect(panelX + 7, panelY + 27 + barHeight1 + 2, panelWidth2 - 14, barHeight2, 10, 10);
        g.setClip(0, 0, 240, 320);
        drawWrappedTextHeight(GameCanvas.textA[190], g, 120, panelY + 3, 240, 16777215, 17, 0, 0, 240, 320);
        resetClip(g);
        g.setColor(16769792);
        // The highlight follows the selected slot with a 35-pixel step: slot 1 at panelY+41, slot
        // 3 at panelY+111. This matches the spacing of the slot labels below.
        g.fillRect(65, panelY + 41 + (Effects.cameraY - 1) * 35, 137, 20);
        for (int i = 0; i < 3; ++i) {
            drawWrappedTextHeight(GameCanvas.textA[196 + i], g, 45, panelY + Effects.listOffsetY + 35 * i, 240, 16777215, 17, 0, 0, 240, 320);
        }
        drawHints();
        // Refresh which of the three save slots hold data
        if (Effects.active) {
            // Each chained assignment sets both the presence flag and its parse request from one
            // hasRecord call. A slot found present is therefore parsed just below on this same
            // call.
            Effects.cameraFollow = Effects.busy = GameCanvas.hasRecord(1);
            Effects.cameraSmooth = Effects.option2Open = GameCanvas.hasRecord(2);
            Effects.cameraLock = Effects.locked = GameCanvas.hasRecord(3);
            Effects.active = false;
        }
        if (Effects.cameraFollow) {
            // loadSlotOne parses GameCanvas.saveBytes, so it runs right after loadRecordSlot for
            // the same slot. The other two slots follow the same order.
            GameCanvas.loadRecordSlot(1);
            loadSlotOne();
            Effects.cameraFollow = false;
        }
        if (Effects.cameraSmooth) {
            GameCanvas.loadRecordSlot(2);
            loadSlotTwo();
            Effects.cameraSmooth = false;
        }
        if (Effects.cameraLock) {
            GameCanvas.loadRecordSlot(3);
            loadSlotThree();
            Effects.cameraLock = false;
        }
        if (Effects.busy) {
            // A filled slot shows summary entries 1 to 4, each followed by one of texts 178 to
            // 181. An empty slot instead shows text 208 between angle brackets, centred at x 120.
            drawWrappedTextHeight(new StringBuffer().append(Effects.cameraTargetY[1]).append(GameCanvas.textA[178]).append(Effects.cameraTargetY[2]).append(GameCanvas.textA[179]).append(Effects.cameraTargetY[3]).append(GameCanvas.textA[180]).append(Effects.cameraTargetY[4]).append(GameCanvas.textA[181]).toString(), g, 133, panelY + Effects.listOffsetY, 240, 16777215, 17, 0, 0, 240, 320);
        }
        else {
            drawWrappedTextHeight(new StringBuffer().append("< ").append(GameCanvas.textA[208]).append(" >").toString(), g, 120, panelY + Effects.listOffsetY, 240, 16777215, 17, 0, 0, 240, 320);
        }
        if (Effects.option2Open) {
            drawWrappedTextHeight(new StringBuffer().append(Effects.cameraVelX[1]).append(GameCanvas.textA[178]).append(Effects.cameraVelX[2]).append(GameCanvas.textA[179]).append(Effects.cameraVelX[3]).append(GameCanvas.textA[180]).append(Effects.cameraVelX[4]).append(GameCanvas.textA[181]).toString(), g, 133, panelY + Effects.listOffsetY + 35, 240, 16777215, 17, 0, 0, 240, 320);
        }
        else {
            drawWrappedTextHeight(new StringBuffer().append("< ").append(GameCanvas.textA[208]).append(" >").toString(), g, 120, panelY + Effects.listOffsetY + 35, 240, 16777215, 17, 0, 0, 240, 320);
        }
        if (Effects.locked) {
            drawWrappedTextHeight(new StringBuffer().append(Effects.cameraVelY[1]).append(GameCanvas.textA[178]).append(Effects.cameraVelY[2]).append(GameCanvas.textA[179]).append(Effects.cameraVelY[3]).append(GameCanvas.textA[180]).append(Effects.cameraVelY[4]).append(GameCanvas.textA[181]).toString(), g, 133, panelY + Effects.listOffsetY + 70, 240, 16777215, 17, 0, 0, 240, 320);
        }
        else {
            drawWrappedTextHeight(new StringBuffer().append("< ").append(GameCanvas.textA[208]).append(" >").toString(), g, 120, panelY + Effects.listOffsetY + 70, 240, 16777215, 17, 0, 0, 240, 320);
        }
        // Details appear only for the selected slot and only if it holds data. The lines show the
        // textC name from entry 8, then entries 5 and 7 on one line and entry 6 on the next,
        // spaced by detailLineHeight.
        switch (Effects.cameraY) {
            case 1: {
                if (Effects.busy) {
                    drawWrappedTextHeight(GameCanvas.textC[Effects.cameraTargetY[8]], g, panelX + 20, panelY + Effects.detailOffsetY, 240, 16777215, 20, 0, 0, 240, 320);
                    drawWrappedTextHeight(GameCanvas.textA[157] + ":" + Effects.cameraTargetY[5], g, panelX + 20, panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
                    drawWrappedTextHeight(GameCanvas.textA[80] + ":" + Effects.cameraTargetY[7], g, panelX + 80, panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
                    drawWrappedTextHeight(GameCanvas.textA[160] + ":" + Effects.cameraTargetY[6], g, panelX + 20, panelY + Effects.detailOffsetY + 2 * Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
                    break;
                }
                break;
            }
            case 2: {
                if (Effects.option2Open) {
                    drawWrappedTextHeight(GameCanvas.textC[Effects.cameraVelX[8]], g, panelX + 20, panelY + Effects.detailOffsetY, 240, 16777215, 20, 0, 0, 240, 320);
                    drawWrappedTextHeight(GameCanvas.textA[157] + ":" + Effects.cameraVelX[5], g, panelX + 20, panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
                    drawWrappedTextHeight(GameCanvas.textA[80] + ":" + Effects.cameraVelX[7], g, panelX + 80, panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
                    drawWrappedTextHeight(GameCanvas.textA[160] + ":" + Effects.cameraVelX[6], g, panelX + 20, panelY + Effects.detailOffsetY + 2 * Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
                    break;
                }
                break;
            }
            case 3: {
                if (Effects.locked) {
                    drawWrappedTextHeight(GameCanvas.textC[Effects.cameraVelY[8]], g, panelX + 20, panelY + Effects.detailOffsetY, 240, 16777215, 20, 0, 0, 240, 320);
                    drawWrappedTextHeight(GameCanvas.textA[157] + ":" + Effects.cameraVelY[5], g, panelX + 20, panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
                    drawWrappedTextHeight(GameCanvas.textA[80] + ":" + Effects.cameraVelY[7], g, panelX + 80, panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
                    drawWrappedTextHeight(GameCanvas.textA[160] + ":" + Effects.cameraVelY[6], g, panelX + 20, panelY + Effects.detailOffsetY + 2 * Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
                    break;
                }
                break;
            }
        }
        // 0: slot list, 1: load/save choice, 2: confirm load, 3: confirm save
        switch (Effects.cameraMinY) {
            case 0: {
                // Key masks 5 and 10 move the selection back and forward through 1–3, wrapping at
                // both ends: 1 back goes to 3, and 3 forward goes to 1.
                if (GameCanvas.isKeyPressed(5)) {
                    Effects.cameraY = ((Effects.cameraY <= 1) ? 3 : (Effects.cameraY - 1));
                    break;
                }
                if (GameCanvas.isKeyPressed(10)) {
                    Effects.cameraY = ((Effects.cameraY >= 3) ? 1 : (Effects.cameraY + 1));
                    break;
                }
                if (GameCanvas.isKeyPressed(1114112)) {
                    // The popup opens only for a slot that already holds a record. On an empty
                    // slot the confirm key does nothing.
                    if (GameCanvas.hasRecord(Effects.cameraY)) {
                        Effects.cameraMinY = 1;
                        break;
                    }
                    break;
                }
                else {
                    // Leaving resets the selection to slot 1 before returning to the previous game
                    // state.
                    if (GameCanvas.isKeyPressed(131072)) {
                        Effects.cameraY = 1;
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
                g.fillRect(70, 127 + Effects.cameraMinX * 35, 100, 20);
                drawWrappedTextHeight(GameCanvas.textA[190], g, 120, Effects.screenHeight / 2 - 35, 240, 4533803, 17, 0, 0, 240, 320);
                drawWrappedTextHeight(GameCanvas.textA[191], g, 120, Effects.screenHeight / 2, 240, 4533803, 17, 0, 0, 240, 320);
                if (GameCanvas.isKeyPressed(5)) {
                    Effects.cameraMinX = ((Effects.cameraMinX <= 0) ? 1 : (Effects.cameraMinX - 1));
                }
                else if (GameCanvas.isKeyPressed(10)) {
                    Effects.cameraMinX = ((Effects.cameraMinX > 0) ? 0 : (Effects.cameraMinX + 1));
                }
                else if (GameCanvas.isKeyPressed(1114112)) {
                    // Choice 0 goes to the load confirmation (stage 2) and choice 1 to the save
                    // confirmation (stage 3).
                    switch (Effects.cameraMinX) {
                        case 0: {
                            Effects.cameraMinY = 2;
                            break;
                        }
                        case 1: {
                            Effects.cameraMinY = 3;
                            break;
                        }
                    }
                }
                else if (GameCanvas.isKeyPressed(131072)) {
                    Effects.cameraMinY = 0;
                    Effects.cameraMinX = 0;
                }
                break;
            }
            case 2: {
                drawRoundedBox(43, 108, 154, 84, -1442840576, g);
                drawRoundedBox(45, 110, 150, 80, 1157627903, g);
                drawWrappedTextHeight(GameCanvas.textA[200], g, 120, Effects.screenHeight / 2 - 45, 150, 4533803, 17, 0, 0, 240, 320);
                // Confirming a load resets to the title and game state first, then reads the
                // chosen slot into the game. Doing it in that order keeps the loaded data from
                // being overwritten by the reset. active is set so slot presence is re-checked on
                // the next menu visit.
                if (GameCanvas.isKeyPressed(1114112)) {
                    Effects.cameraMinX = 0;
                    GameCanvas.resetToTitle();
                    GameCanvas.resetGameState();
                    GameCanvas.introDone = true;
                    Effects.cursorStep = 0;
                    Effects.cameraMinY = 0;
                    GameCanvas.loadRecordSlot(Effects.cameraY);
                    GameCanvas.readSaveData();
                    Effects.active = true;
                    // Picks a loading tip from text 117 upward by randomRange(0, 9). Progress is
                    // zeroed so drawLoadingScreen starts from 0 percent.
                    Effects.tipIndex = 117 + GameCanvas.randomRange(0, 9);
                    Effects.enemyDelay = 0;
                    GameCanvas.setGameState(37);
                    Effects.cameraY = 1;
                    break;
                }
                if (GameCanvas.isKeyPressed(131072)) {
                    Effects.cameraY = 1;
                    Effects.cameraMinY = 0;
                    break;
                }
                break;
            }
            case 3: {
                drawRoundedBox(43, 108, 154, 84, -1442840576, g);
                drawRoundedBox(45, 110, 150, 80, 1157627903, g);
                drawWrappedTextHeight(GameCanvas.textA[202], g, 120, Effects.screenHeight / 2 - 45, 150, 4533803, 17, 0, 0, 240, 320);
                if (GameCanvas.isKeyPressed(1114112)) {
                    Effects.cameraMinX = 0;
                    // After saving, the slot is read back and its summary re-parsed, so the list
                    // shows the new data. active triggers a fresh presence check.
                    GameCanvas.saveToRecord(Effects.cameraY);
                    GameCanvas.loadRecordSlot(Effects.cameraY);
                    switch (Effects.cameraY) {
                        case 1: {
                            loadSlotOne();
                            break;
                        }
                        case 2: {
                            loadSlotTwo();
                            break;
                        }
                        case 3: {
                            loadSlotThree();
                            break;
                        }
                    }
                    Effects.active = true;
                    Effects.cameraMinY = 0;
                    break;
                }
                if (GameCanvas.isKeyPressed(131072)) {
                    Effects.cameraMinY = 0;
                    Effects.cameraY = 1;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Stamps saveVersion with 100 before the save data is written, then writes record 1.
     */
    static void resetSession() {
        GameCanvas.saveVersion = 100;
        GameCanvas.writeSaveData();
        GameCanvas.writeRecord(1);
    }

    /**
     * The slot data starts with one unsigned byte, read and discarded here. Eight ints and then
     * one byte follow. Any read failure is swallowed, so a short record leaves the entries it did
     * not reach unchanged.
     */
    private static void loadSlotOne() {
        try {
            final ByteArrayInputStream bais = new ByteArrayInputStream(GameCanvas.saveBytes);
            final DataInputStream dis = new DataInputStream(bais);
            GameCanvas.readUnsignedByte(dis);
            Effects.cameraTargetY[0] = dis.readInt();
            Effects.cameraTargetY[1] = dis.readInt();
            Effects.cameraTargetY[2] = dis.readInt();
            Effects.cameraTargetY[3] = dis.readInt();
            Effects.cameraTargetY[4] = dis.readInt();
            Effects.cameraTargetY[5] = dis.readInt();
            Effects.cameraTargetY[6] = dis.readInt();
            Effects.cameraTargetY[7] = dis.readInt();
            Effects.cameraTargetY[8] = dis.readByte();
            dis.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Same layout as loadSlotOne, stored into the slot 2 summary.
     */
    private static void loadSlotTwo() {
        try {
            final ByteArrayInputStream bais = new ByteArrayInputStream(GameCanvas.saveBytes);
            final DataInputStream dis = new DataInputStream(bais);
            GameCanvas.readUnsignedByte(dis);
            Effects.cameraVelX[0] = dis.readInt();
            Effects.cameraVelX[1] = dis.readInt();
            Effects.cameraVelX[2] = dis.readInt();
            Effects.cameraVelX[3] = dis.readInt();
            Effects.cameraVelX[4] = dis.readInt();
            Effects.cameraVelX[5] = dis.readInt();
            Effects.cameraVelX[6] = dis.readInt();
            Effects.cameraVelX[7] = dis.readInt();
            Effects.cameraVelX[8] = dis.readByte();
            dis.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Same layout as loadSlotOne, stored into the slot 3 summary.
     */
    private static void loadSlotThree() {
        try {
            final ByteArrayInputStream bais = new ByteArrayInputStream(GameCanvas.saveBytes);
            final DataInputStream dis = new DataInputStream(bais);
            GameCanvas.readUnsignedByte(dis);
            Effects.cameraVelY[0] = dis.readInt();
            Effects.cameraVelY[1] = dis.readInt();
            Effects.cameraVelY[2] = dis.readInt();
            Effects.cameraVelY[3] = dis.readInt();
            Effects.cameraVelY[4] = dis.readInt();
            Effects.cameraVelY[5] = dis.readInt();
            Effects.cameraVelY[6] = dis.readInt();
            Effects.cameraVelY[7] = dis.readInt();
            Effects.cameraVelY[8] = dis.readByte();
            dis.close();
        }
        catch (Exception ex) {}
    }

    // Advances the loading bar by 10% per call and switches state once it is full
    static void drawLoadingScreen(final Graphics g, final int nextState) {
        // Progress rises by 10 per call, so it takes ten calls to reach 100.
        Effects.enemyDelay += 10;
        resetClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 240, Effects.screenHeight);
        drawWrappedTextHeight(new StringBuffer().append(GameCanvas.textA[230]).append(Effects.enemyDelay).append("%").toString(), g, 120, 20, Effects.screenWidth, 16777215, 17, 0, 0, 240, 320);
        g.setColor(3355443);
        g.fillRect(0, Effects.screenHeight - 31, Effects.screenWidth, 6);
        g.setColor(16777215);
        // The division runs first in integer maths. For a width of 240 this gives 2, so each 10
        // percent step adds 20 pixels to the bar.
        g.fillRect(0, Effects.screenHeight - 29, Effects.screenWidth / 100 * Effects.enemyDelay, 2);
        drawWrappedTextHeight(GameCanvas.textA[Effects.tipIndex], g, 120, 220, Effects.screenWidth, 16777215, 17, 0, 0, 240, 320);
        // A nextState of -1 never switches and never resets, so the percentage keeps rising past
        // 100. State 8 also zeroes GameCanvas.cameraY before the switch. Progress is reset after
        // any switch.
        if (Effects.enemyDelay >= 100 && nextState != -1) {
            if (nextState == 8) {
                GameCanvas.cameraY = 0;
            }
            GameCanvas.setGameState(nextState);
            Effects.enemyDelay = 0;
        }
    }
}
