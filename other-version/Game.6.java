/*
 * Draws and drives a four-tab in-game menu from one static method, while the class's static fields
 * keep the menu's cursors, scroll offsets and panel geometry between calls. updateMenu first
 * paints the framed panel and the tab strip. It then draws the content chosen by menuState, and
 * last reads keys through GameCanvas.isKeyPressed in a switch on displayState. The two states are
 * kept apart: menuState picks what is painted, displayState picks which keys are handled, and the
 * handlers update both. A change made by a key press therefore first appears on the next call.
 * Leaving the menu always goes through GameCanvas.setScreen with GameCanvas.prevScreenState.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every caller shares one menu, and values set here persist until
 * updateMenu or other code changes them.
 */
public final class Game implements Tickable {

    public static int mode = 0;
    public static int combo = 0;
    public static boolean flashActive;
    static boolean paused = false;
    public static boolean gameOver = false;
    public static int lastKeyIndex = 0;
    public static int frameCount;
    static int lastKey;
    static int keyRepeat = 0;
    /**
     * Set from the item action panel: option 1 stores the chosen item's id (the low byte of its
     * item code) here.
     */
    static int quickSlotA = 0;
    /**
     * Set from the item action panel by option 2, in the same way as quickSlotA.
     */
    static int quickSlotB = 2;
    public static Image backgroundImage;
    static int weatherVariant = 0;
    static int weatherTimer = 0;
    static Image cloudImage;
    static Image overlayImage;
    static boolean dialogOpen;
    static int clockMinutes;
    static int baseX;
    /**
     * Selects what updateMenu draws. 0 to 3 are the four tabs; 11, 12 and 15 to 18 are overlays
     * drawn over a tab's content (12 over the equipment panel, the others over the item grid).
     */
    private static byte menuState;
    /**
     * Selects which key handler runs: 10 is the tab bar, 0 to 3 are the tab bodies, and 11, 12 and
     * 14 to 18 are sub-panels entered from them.
     */
    private static int displayState;
    /**
     * On tab 3, true shows only GameCanvas.movingEntity and false shows the five-slot
     * GameCanvas.activeEntities list.
     */
    private static boolean isListMode;
    /**
     * Row on tab 3; each row is 22 px tall, and every move resets detailScrollY.
     */
    private static int listCursor;
    /**
     * Vertical offset of the tab 3 detail text. It starts at 0, moves up 2 px per frame while the
     * text is too tall, and wraps to 70.
     */
    static int detailScrollY;
    private static int listMax;
    private static int originX;
    private static int menuPanelWidth;
    private static int menuPanelHeight;
    /**
     * Inset between the three nested frame boxes: each inner box is shifted by one more
     * borderWidth and narrowed by two.
     */
    private static int borderWidth;
    private static int frameColorOuter;
    private static int borderColor;
    private static int frameColorInner;
    /**
     * Chooses which of two ticker texts tab 2 shows, and on which side the cursor sprite 16 is
     * drawn.
     */
    private static boolean isSecondaryPanel;
    /**
     * Horizontal offset of the tab 2 ticker text; it decreases by 3 px per frame while the text is
     * wider than its box.
     */
    private static int scrollX;
    /**
     * Cursor over the four equipment slots, 0 to 3, laid out as two rows of two (subtracting 2
     * moves back one row).
     */
    private static int slotCursor;
    /**
     * Item ids per equipment slot, indexed by slotCursor; 0 marks an empty slot, and an empty slot
     * cannot open the unequip panel.
     */
    static int[] equippedIds;
    /**
     * First item index shown in the grid. It moves in steps of 5 between 0 and 30, so with
     * cursorIndex up to 9 the highest reachable index is 39.
     */
    static int scrollOffset;
    /**
     * Reset to 0 on every grid cursor or scroll move.
     */
    private static int descScrollY;
    /**
     * Cursor within the visible item grid, 0 to 9: 0 to 4 form the first row and 5 to 9 the
     * second.
     */
    static int cursorIndex;
    /**
     * One packed code per item. The bits above the low byte are non-zero for an occupied slot, and
     * the low byte (code & 0xff) is the item id that every action uses.
     */
    private static int[] itemCodes;
    static int item4Pool;
    static int item5Pool;
    /**
     * Set to 10000 or 100000 by items 4 and 5, and cleared to 0 only by the same item that set it.
     */
    static int purchaseLimit;
    static int[] valueTable;
    /**
     * Appended to the text of the state 16 confirmation panel.
     */
    private static int currentPrice;
    /**
     * Read right after categorizeItem() to choose which options the item panel offers; category 3
     * never opens the panel.
     */
    private static int itemCategory;
    /**
     * Option index in the item action panel; it is reset to 0 when that panel is entered.
     */
    private static int subCursor;
    /**
     * Base y of the option texts, which sit at subY - 28, subY - 3 and subY + 22: 25 px apart,
     * matching the highlight step.
     */
    private static int subY;
    private static int clipWidth;
    private static Font font;

    /**
     * Draws the tabbed menu screen for the current tab and handles the key
     * input for the current menu state.
     */
    public static void updateMenu(Graphics graphics)
    {
        // beginPanelClip is called before any drawing and again before several later sections.
        // Cases 11 and 12 switch to a full 320 x 240 clip only for their overlay boxes.
        beginPanelClip(graphics);

        // background frame box
        drawRoundedRect(originX, 0,menuPanelWidth, menuPanelHeight, frameColorOuter,graphics);
        // Each nested box is inset by one more borderWidth on every side. With borderWidth 3 and
        // menuPanelWidth 200, the middle box starts at originX + 3 and is 194 wide; the inner box
        // starts at originX + 6 and is 188 wide.
        drawRoundedRect(originX + borderWidth, 0 + borderWidth, menuPanelWidth - (borderWidth << 1), menuPanelHeight - (borderWidth << 1), borderColor, graphics);
        drawRoundedRect(originX + (borderWidth << 1), 0 + (borderWidth << 1), menuPanelWidth - (borderWidth << 2), menuPanelHeight - (borderWidth << 2), frameColorInner, graphics);

        // draw tab background
        GameCanvas.sprites[0].draw(0, 4, 160, 0 + borderWidth*3,false,false,graphics);
        GameCanvas.sprites[0].draw(0, 5, 160, 36,false,false,graphics);
        GameCanvas.sprites[0].draw(0, 18, 160, 26,false,false,graphics);
        GameCanvas.sprites[0].draw(0, 9, originX + 25, 12, true,false,graphics);
        GameCanvas.sprites[0].draw(0, 9, originX + menuPanelWidth-25, 12, false,false,graphics);
        // The tab highlight is drawn only while the tab bar has focus. Tabs are 39 px apart, so
        // menuState 2 puts it at originX + 25 + 78 = originX + 103.
        if(displayState == 10)
            GameCanvas.sprites[0].draw(0, 13, originX + 25+menuState*39, 4,false,false,graphics);
        // Several menuStates share a tab because overlay states map back to the tab they cover: 12
        // lights tab 0, and 11 and 15 to 18 light tab 1. The active tab's icon is drawn at y 6
        // with its title text.
        switch (menuState) {
            case 0:
            case 12:
                GameCanvas.sprites[0].draw(0, 31, originX+30, 6,false,false,graphics);
                drawTextRow(GameCanvas.textsA[139], 147, 40, 0, 0, 0,graphics);
                break;
            case 1:
            case 11:
            case 15:
            case 16:
            case 17:
            case 18:
                GameCanvas.sprites[0].draw(0, 33, originX + 30+39, 6,false,false,graphics);
                drawTextRow(GameCanvas.textsA[138], 147, 40, 0, 0, 0,graphics);
                break;
            case 2:
                GameCanvas.sprites[0].draw(0, 35, originX+30 + 78, 6,false,false,graphics);
                drawTextRow(GameCanvas.textsA[142], 147, 40, 0, 0, 0,graphics);
                break;
            case 3:
                GameCanvas.sprites[0].draw(0, 37, originX+28 + 117, 6,false,false,graphics);
                drawTextRow(GameCanvas.textsA[141], 147, 40, 0, 0, 0,graphics);
                break;
            default:
                break;
        }

        // tabs that are not selected
        if(!(menuState == 0 || menuState==12))
            GameCanvas.sprites[0].draw(0, 30,originX+ 30, 11,false,false,graphics);
        // Inactive tab icons are drawn at y 11, 5 px lower than the active one, using the same
        // state groups as the switch above.
        if(!(menuState==1 || menuState==11 || menuState==15 || menuState==16|| menuState==17|| menuState==18))
            GameCanvas.sprites[0].draw(0, 32, originX+30 + 39, 11,false,false,graphics);
        if(!(menuState==2))
            GameCanvas.sprites[0].draw(0, 34, originX+30 + 78, 11,false,false,graphics);
        if(!(menuState==3))
            GameCanvas.sprites[0].draw(0, 36, originX+30 + 117, 11,false,false,graphics);

        // In the overlay cases the content switch first redraws the tab they belong to
        // (drawItemGrid or drawShopPanel) and then paints a box on top, so the tab stays
        // visible behind the panel.
        switch (menuState) {
            case 0:
                drawShopPanel(graphics);
                break;
            case 1:
                drawItemGrid(graphics);
                break;
            case 2:
            // Draws three rotating sprite frames and a stat table chosen by Sprite.weapon (15, 17
            // or 18). This drawing also runs while displayState is 14, because entering that state
            // leaves menuState at 2.
            case 14: {
                applyPartOffsets();
                int textWidth = 0;
                beginPanelClip(graphics);
                drawRoundedRect(originX + 15, 110, menuPanelWidth - 30, 45, frameColorOuter, graphics);
                drawRoundedRect(120, 60, 80, 50, frameColorOuter, graphics);
                GameCanvas.sprites[0].draw(0, 19, clipWidth / 2 - 22, 65, false, false, graphics);
                GameCanvas.sprites[0].draw(0, 6, clipWidth / 2 - 33, 132, false, false, graphics);
                // The side arrows appear only while displayState is 2, before the panel has been
                // entered with key 2.
                if (displayState == 2) {
                    GameCanvas.sprites[0].draw(0, 11, clipWidth / 2 - 25, 70, true, false, graphics);
                    GameCanvas.sprites[0].draw(0, 11, clipWidth / 2 + 25, 70, false, false, graphics);
                }
                drawTextRow(GameCanvas.textsA[156], 135, 135, 0, 0, 0, graphics);
                drawNumber(Sprite.damageScale, 67, 171, 138, 68, graphics);
                // For each weapon value, one set of frames and one text from textsA is centred at
                // clipWidth / 2, and the other two sets are drawn 60 px to either side. Frames
                // 41 to 43 therefore rotate position with the value.
                switch (Sprite.weapon) {
                    case 15:
                        GameCanvas.sprites[11].draw(0, 41, clipWidth / 2 - 19, 68, false, false, graphics);
                        GameCanvas.sprites[11].draw(0, 42, clipWidth / 2 + 41, 68, false, false, graphics);
                        GameCanvas.sprites[11].draw(0, 43, clipWidth / 2 - 79, 68, false, false, graphics);
                        GameCanvas.sprites[15].draw(0, 6, clipWidth / 2, 95, false, false, graphics);
                        GameCanvas.sprites[17].draw(0, 6, clipWidth / 2 + 60, 95, false, false, graphics);
                        GameCanvas.sprites[18].draw(0, 0, clipWidth / 2 - 60, 97, false, false, graphics);
                        drawTextRow(GameCanvas.textsA[148], 135, 115, 0, 0, 0, graphics);
                        break;
                    case 17:
                        GameCanvas.sprites[11].draw(0, 42, clipWidth / 2 - 18, 69, false, false, graphics);
                        GameCanvas.sprites[11].draw(0, 43, clipWidth / 2 + 41, 68, false, false, graphics);
                        GameCanvas.sprites[11].draw(0, 41, clipWidth / 2 - 79, 68, false, false, graphics);
                        GameCanvas.sprites[17].draw(0, 6, clipWidth / 2, 95, false, false, graphics);
                        GameCanvas.sprites[18].draw(0, 0, clipWidth / 2 + 60, 97, false, false, graphics);
                        GameCanvas.sprites[15].draw(0, 6, clipWidth / 2 - 60, 95, false, false, graphics);
                        drawTextRow(GameCanvas.textsA[149], 135, 115, 0, 0, 0, graphics);
                        break;
                    case 18:
                        GameCanvas.sprites[11].draw(0, 43, clipWidth / 2 - 18, 68, false, false, graphics);
                        GameCanvas.sprites[11].draw(0, 41, clipWidth / 2 + 41, 68, false, false, graphics);
                        GameCanvas.sprites[11].draw(0, 42, clipWidth / 2 - 79, 68, false, false, graphics);
                        GameCanvas.sprites[18].draw(0, 0, clipWidth / 2, 98, false, false, graphics);
                        GameCanvas.sprites[15].draw(0, 6, clipWidth / 2 + 60, 95, false, false, graphics);
                        GameCanvas.sprites[17].draw(0, 6, clipWidth / 2 - 60, 95, false, false, graphics);
                        drawTextRow(GameCanvas.textsA[150], 135, 115, 0, 0, 0, graphics);
                        break;
                }
                // Each weapon value has its own pair of frames, drawn at the left and right
                // choices at y 120.
                switch (Sprite.weapon) {
                    case 15:
                        GameCanvas.sprites[11].draw(0, 46, clipWidth / 2 - 70, 120, false, false, graphics);
                        GameCanvas.sprites[11].draw(0, 45, clipWidth / 2 + 45, 120, false, false, graphics);
                        break;
                    case 17:
                        GameCanvas.sprites[11].draw(0, 47, clipWidth / 2 - 70, 120, false, false, graphics);
                        GameCanvas.sprites[11].draw(0, 48, clipWidth / 2 + 45, 120, false, false, graphics);
                        break;
                    case 18:
                        GameCanvas.sprites[11].draw(0, 49, clipWidth / 2 - 70, 120, false, false, graphics);
                        GameCanvas.sprites[11].draw(0, 50, clipWidth / 2 + 45, 120, false, false, graphics);
                        break;
                }
                // In state 14 the cursor sprite marks one choice: isSecondaryPanel puts it at +40
                // from the centre, otherwise it sits at -75.
                if (displayState == 14) {
                    if (isSecondaryPanel) {
                        GameCanvas.sprites[0].draw(0, 16, clipWidth / 2 + 40, 115, false, false, graphics);
                    } else {
                        GameCanvas.sprites[0].draw(0, 16, clipWidth / 2 - 75, 115, false, false, graphics);
                    }
                }
                // In the lower half, two boxes hold the stat table and the ticker line. Labels sit
                // in two columns at x 80 and 165, with values beside them at x 130 and 215, 16 px
                // apart in y.
                beginPanelClip(graphics);
                drawRoundedRect(originX+15, 158, menuPanelWidth - 30, 48, frameColorOuter, graphics);
                drawRoundedRect(originX+15, 209, menuPanelWidth - 30, 25, frameColorOuter, graphics);
                drawTextRow(GameCanvas.textsA[131], 80, 161, 0, 0, 0, graphics);
                drawTextRow(GameCanvas.textsA[135], 80, 177, 0, 0, 0, graphics);
                drawTextRow(GameCanvas.textsA[144], 80, 193, 0, 0, 0, graphics);
                drawTextRow(GameCanvas.textsA[132], 165, 161, 0, 0, 0, graphics);
                drawTextRow(GameCanvas.textsA[136], 165, 177, 0, 0, 0, graphics);
                drawTextRow(GameCanvas.textsA[145], 165, 193, 0, 0, 0, graphics);
                // Sprite.weapon decides whose weaponAmmo values fill the table, while energy and
                // shield come from Sprite in every case. Indices 0 and 2 go to the left column, 1
                // and 3 to the right.
                switch (Sprite.weapon) {
                    case 15:
                        drawNumber(Sprite.ship15.weaponAmmo[0], 67, 130, 165, 68, graphics);
                        drawNumber(Sprite.ship15.weaponAmmo[2], 67, 130, 181, 68, graphics);
                        drawNumber(Sprite.maxEnergy, 67, 130, 197, 68, graphics);
                        drawNumber(Sprite.ship15.weaponAmmo[1], 67, 215, 165, 68, graphics);
                        drawNumber(Sprite.ship15.weaponAmmo[3], 67, 215, 181, 68, graphics);
                        drawNumber(Sprite.maxShield, 67, 215, 197, 68, graphics);

                        // drawShadowedText's return value is kept in textWidth and compared below with the
                        // box width menuPanelWidth - 37. Each weapon has two texts, chosen by
                        // isSecondaryPanel.
                        if (isSecondaryPanel) {
                            textWidth = drawShadowedText(GameCanvas.textsA[225], graphics, clipWidth / 2 + scrollX, 235, clipWidth * 3, 16777215, 0, 36, originX + 18, 0, menuPanelWidth - 37, 240);
                        } else {
                            textWidth = drawShadowedText(GameCanvas.textsA[226], graphics, clipWidth / 2 + scrollX, 235, clipWidth * 3, 16777215, 0, 36, originX + 18, 0, menuPanelWidth - 37, 240);
                        }
                        break;
                    case 17:
                        drawNumber(Sprite.ship17.weaponAmmo[0], 67, 130, 165, 68, graphics);
                        drawNumber(Sprite.ship17.weaponAmmo[2], 67, 130, 181, 68, graphics);
                        drawNumber(Sprite.maxEnergy, 67, 130, 197, 68, graphics);
                        drawNumber(Sprite.ship17.weaponAmmo[1], 67, 215, 165, 68, graphics);
                        drawNumber(Sprite.ship17.weaponAmmo[3], 67, 215, 181, 68, graphics);
                        drawNumber(Sprite.maxShield, 67, 215, 197, 68, graphics);

                        if (isSecondaryPanel) {
                            textWidth = drawShadowedText(GameCanvas.textsA[227], graphics, clipWidth / 2 + scrollX, 235, clipWidth * 3, 16777215, 0, 36, originX + 18, 0, menuPanelWidth - 37, 240);
                        } else {
                            textWidth = drawShadowedText(GameCanvas.textsA[228], graphics, clipWidth / 2 + scrollX, 235, clipWidth * 3, 16777215, 0, 36, originX + 18, 0, menuPanelWidth - 37, 240);

                        }
                        break;
                    case 18:
                        drawNumber(Sprite.ship18.weaponAmmo[0], 67, 130, 165, 68, graphics);
                        drawNumber(Sprite.ship18.weaponAmmo[2], 67, 130, 181, 68, graphics);
                        drawNumber(Sprite.maxEnergy, 67, 130, 197, 68, graphics);
                        drawNumber(Sprite.ship18.weaponAmmo[1], 67, 215, 165, 68, graphics);
                        drawNumber(Sprite.ship18.weaponAmmo[3], 67, 215, 181, 68, graphics);
                        drawNumber(Sprite.maxShield, 67, 215, 197, 68, graphics);
                        if (isSecondaryPanel) {
                            textWidth = drawShadowedText(GameCanvas.textsA[229], graphics, clipWidth / 2 + scrollX, 235, clipWidth * 3, 16777215, 0, 36, originX + 18, 0, menuPanelWidth - 37, 240);
                        } else {
                            textWidth = drawShadowedText(GameCanvas.textsA[230], graphics, clipWidth / 2 + scrollX, 235, clipWidth * 3, 16777215, 0, 36, originX + 18, 0, menuPanelWidth - 37, 240);
                        }
                        break;
                }
                // scroll the text to the left while it is wider than the box, then restart
                if (textWidth > menuPanelWidth - 37) {
                    // Worked example with menuPanelWidth - 37 = 200 and textWidth = 400: scrollX drops by 3
                    // per frame until it is no longer above -500, then jumps to 100 and starts
                    // over. Text no wider than the box never moves.
                    if (scrollX > -textWidth - (menuPanelWidth - 37) / 2) {
                        scrollX = scrollX - 3;
                    } else {
                        scrollX = (menuPanelWidth - 37) / 2;
                    }
                }
                break;
            }
            // Tab 3 draws two sub-tab labels at x 103 and 168, swapping sprites 6 and 40 between
            // them to mark which value isListMode has.
            case 3: {
                beginPanelClip(graphics);
                int textHeight = 0;
                if (isListMode) {
                    GameCanvas.sprites[0].draw(0, 6, 160, 60,false,false,graphics);
                    GameCanvas.sprites[0].draw(0, 40, 95, 60,false,false,graphics);

                } else {
                    GameCanvas.sprites[0].draw(0, 40, 160, 60,false,false,graphics);
                    GameCanvas.sprites[0].draw(0, 6, 95, 60,false,false,graphics);

                }
                drawTextRow(GameCanvas.textsA[151], 103, 63, 0, 0, 0, graphics);
                drawTextRow(GameCanvas.textsA[152], 168, 63, 0, 0, 0, graphics);

                beginPanelClip(graphics);

                drawRoundedRect(originX+15, 80, menuPanelWidth - 30, 70, frameColorOuter, graphics);
                drawRoundedRect(originX+15, 153, menuPanelWidth - 30, 80, frameColorOuter, graphics);

                // When isListMode is true, only GameCanvas.movingEntity is shown, and only if it
                // is non-null; otherwise the boxes stay empty and textHeight stays 0.
                if (isListMode) {
                    if (GameCanvas.movingEntity != null) {
                        GameCanvas.sprites[0].draw(0, 45, 160,  98 + (listCursor * 22),false,false, graphics);
                        // Kind 4 gets marker sprite 8 and every other kind gets sprite 7; both
                        // markers follow the 22 px row step of listCursor.
                        if (GameCanvas.movingEntity.kind == 4) {
                            GameCanvas.sprites[0].draw(0, 8, 85,  100 + (listCursor * 22),false,false, graphics);
                        } else {
                            GameCanvas.sprites[0].draw(0, 7, 85,  100 + (listCursor * 22),false,false, graphics);
                        }

                        // A kind 1 entity in state 0 or 2 shows "label(count/capacity)", state -1
                        // shows the bare label, and any other state shows no label.
                        if(GameCanvas.movingEntity.kind == 1) {
                            if (GameCanvas.movingEntity.getState() == 2  || GameCanvas.movingEntity.getState() == 0) {
                                drawWrappedText(GameCanvas.movingEntity.label+"("+GameCanvas.movingEntity.getCount(0)+"/"+GameCanvas.movingEntity.getCapacity(0)+")", graphics, 160,  100, 150, 0xffffff, 0x452e2b, 17, 0,0, 320, 240);
                            } else if (GameCanvas.movingEntity.getState() == -1) {
                                drawWrappedText(GameCanvas.movingEntity.label, graphics, 160,  100, 150, 0xffffff, 0x452e2b, 17, 0, 0, 320, 240);
                            }
                        } else if(GameCanvas.movingEntity.kind == 4){
                            drawWrappedText(GameCanvas.movingEntity.label, graphics, 160,  100, 130, 0xffffff, 0x452e2b, 17, 0, 0, 320, 240);

                        }
                        // The detail text is drawn at y 160 + detailScrollY with the region arguments 0,
                        // 160, 320 and 70. Its return value, compared with 70 below, drives the
                        // scroll.
                        textHeight=drawWrappedText(GameCanvas.movingEntity.detail, graphics, 160, 160+detailScrollY, 150, 0xffffff, 0x452e2b, 17, 0, 160,320, 70);
                    }
                } else {
                    // Up to five rows are drawn 22 px apart from y 90. Null slots are skipped, so
                    // each row keeps its slot's position.
                    for (int i = 0; i < 5; i++) {
                        if (GameCanvas.activeEntities[i] != null) {
                            if (GameCanvas.activeEntities[i].kind == 1) {
                                // The cursor marker and the detail text are drawn only during the
                                // pass for slot 0. They appear only when activeEntities[0] is
                                // non-null, and the marker also needs it to be kind 1. The detail
                                // shown is that of listCursor's slot.
                                if (i == 0 && displayState == 3) {
                                    GameCanvas.sprites[0].draw(0, 45, 160,  83 + 4 + (listCursor * 22),false,false, graphics);
                                    if (GameCanvas.activeEntities[listCursor].kind == 4) {
                                        GameCanvas.sprites[0].draw(0, 8, 85,  89 + (listCursor * 22),false,false, graphics);
                                    } else {
                                        GameCanvas.sprites[0].draw(0, 7, 85,  89 + (listCursor * 22),false,false, graphics);
                                    }
                                }
                                // Same label rule as the single view, except that every state
                                // other than 0 and 2 shows the bare label.
                                if (GameCanvas.activeEntities[i].getState() == 0 || GameCanvas.activeEntities[i].getState() == 2) {
                                    drawWrappedText(GameCanvas.activeEntities[i].label+"("+GameCanvas.activeEntities[i].getCount(0)+"/"+GameCanvas.activeEntities[i].getCapacity(0)+")", graphics, originX + 100,  90 + (i*22), 170, 0xffffff, 0x452e2b, 17, 0,0, 320, 240);
                                } else {
                                    drawWrappedText(GameCanvas.activeEntities[i].label, graphics, originX + 100,  90 + (i*22), 170, 0xffffff, 0x452e2b, 17, 0, 0,320, 240);
                                }
                            } else if(GameCanvas.activeEntities[i].kind == 4){
                                drawWrappedText(GameCanvas.activeEntities[i].label, graphics, originX + 100,  90 + (i*22), 170, 0xffffff, 0x452e2b, 17, 0, 0, 320, 240);
                            }
                            if(i == 0) {
                                textHeight = drawWrappedText(GameCanvas.activeEntities[listCursor].detail, graphics, 160, 160+detailScrollY, 150, 0xffffff, 0x452e2b, 17, 0, 160, 320, 70);
                            }
                        }
                    }
                }
                // scroll the detail text upwards while it is taller than the box, then restart
                if(textHeight > 70) {
                    // Worked example with textHeight = 100: the text rises 2 px per frame until detailScrollY
                    // reaches -100, then restarts at 70. That puts it at y 230, so it enters again
                    // from below.
                    if(detailScrollY > -textHeight) {
                        detailScrollY-=2;
                    } else {
                        detailScrollY = 70;
                    }
                }
                break;
            }
            // Action panel over the item grid. The full-screen clip lets both boxes draw, and the
            // highlight moves 25 px per subCursor step, so subCursor 2 puts it at y 127.
            case 11: {
                drawItemGrid(graphics);
                graphics.setClip(0, 0, 320, 240);

                drawRoundedRect(originX+15, 70, 160, 85, 0x44ffffff, graphics);
                drawRoundedRect(originX+17, 72, 160 - 4, 85 - 4, 0xaa000000, graphics);


                GameCanvas.sprites[0].drawBuffered(0, 46, originX+95,77 + (subCursor * 25),false,false);
                switch (itemCategory) {
                    case 1:
                        beginPanelClip(graphics);
                        // Category 1 offers three options, matching the three subCursor values
                        // handled below; categories 2, 4 and 5 offer two.
                        drawOutlinedString(GameCanvas.textsA[167], originX+95, subY - 28, 17, true, graphics, 0xffff, 0x452e2b, font);
                        drawOutlinedString(GameCanvas.textsA[168], originX+95, subY - 3, 17, true, graphics, 0xffff, 0x452e2b, font);
                        drawOutlinedString(GameCanvas.textsA[169], originX+95, subY + 22, 17, true, graphics, 0xffff, 0x452e2b, font);
                        break;
                    case 2:
                    case 5:
                        beginPanelClip(graphics);
                        drawOutlinedString(GameCanvas.textsA[172], originX+95, subY - 28, 17, true, graphics, 0xffff, 0x452e2b, font);
                        drawOutlinedString(GameCanvas.textsA[173], originX+95, subY - 3, 17, true, graphics, 0xffff, 0x452e2b, font);
                        break;
                    case 4:
                        beginPanelClip(graphics);
                        drawOutlinedString(GameCanvas.textsA[167], originX+95, subY - 28, 17, true, graphics, 0xffff, 0x452e2b, font);
                        drawOutlinedString(GameCanvas.textsA[174], originX+95, subY - 3, 17, true, graphics, 0xffff, 0x452e2b, font);
                        break;
                }
                break;
            }
            // Unequip confirmation over the equipment panel. It has one option text and a fixed
            // highlight, since state 12 has no cursor movement.
            case 12: {
                drawShopPanel(graphics);
                graphics.setClip(0, 0, 320, 240);
                drawRoundedRect(80, 70, 160, 85, 0x44ffffff, graphics);
                drawRoundedRect(82, 72, 160 - 4, 85 - 4, 0xaa000000, graphics);


                GameCanvas.sprites[0].drawBuffered(0, 46, 160,102, false,false);
                beginPanelClip(graphics);
                drawOutlinedString(GameCanvas.textsA[173], originX+98, subY - 3, 17, true, graphics, 0xffff, 0x452e2b, font);
                break;
            }
            // Notices 15, 17 and 18 share one layout over the item grid and differ only in text;
            // 16 is 30 px taller and adds the price.
            case 15: {
                drawItemGrid(graphics);
                beginPanelClip(graphics);
                {
                    drawRoundedRect(originX+33, 68, menuPanelWidth - 66, menuPanelHeight - 176, 0xccffffff, graphics);
                    drawRoundedRect(originX+35, 70, menuPanelWidth - 70, menuPanelHeight - 180, 0x77365842, graphics);
                    drawWrappedText(GameCanvas.textsA[185], graphics, 160, 90, 115,0x00ff00,0x452e2b,65, 0, 0, 320, 240);
                }
                break;
            }
            case 16: {
                drawItemGrid(graphics);
                beginPanelClip(graphics);
                {
                    drawRoundedRect(originX+33, 68, menuPanelWidth - 66, menuPanelHeight - 146, 0xccffffff, graphics);
                    drawRoundedRect(originX+35, 70, menuPanelWidth - 70, menuPanelHeight - 150, 0x77365842, graphics);
                    // currentPrice is concatenated as a decimal number after the text.
                    drawWrappedText(GameCanvas.textsA[186] + currentPrice, graphics, 160, 90,115, 0x00ff00, 0x452e2b, 65, 0, 0,320, 240);
                }
                break;
            }
            case 17: {
                drawItemGrid(graphics);
                beginPanelClip(graphics);
                {
                    drawRoundedRect(originX+33, 68, menuPanelWidth - 66, menuPanelHeight - 176, 0xccffffff, graphics);
                    drawRoundedRect(originX+35, 70, menuPanelWidth - 70, menuPanelHeight - 180, 0x77365842, graphics);
                    drawWrappedText(GameCanvas.textsA[187], graphics, 160, 90, 115,0x00ff00,0x452e2b,65, 0, 0,320, 240);
                }
                break;
            }
            case 18: {
                drawItemGrid(graphics);
                beginPanelClip(graphics);
                {
                    drawRoundedRect(originX+33, 68, menuPanelWidth - 66, menuPanelHeight - 176, 0xccffffff, graphics);
                    drawRoundedRect(originX+35, 70, menuPanelWidth - 70, menuPanelHeight - 180, 0x77365842, graphics);
                    drawWrappedText(GameCanvas.textsA[212], graphics, 160, 90,115, 0x00ff00, 0x452e2b, 65, 0, 0,320, 240);
                }
                break;
            }
            default:
                break;
        }

        // Input runs after drawing, so state changes show from the next call. Most handlers test
        // keys in an else-if chain, so only one action runs per call.
        switch (displayState) {
            case 0:
                if(GameCanvas.isKeyPressed(8)) {
                    // The post-increment compares the old value: 3 wraps to 0, and any other value
                    // ends one higher (1 becomes 2). The decrement below mirrors this, with 0
                    // wrapping to 3.
                    slotCursor = (slotCursor++ >= 3 ? 0 : slotCursor);
                } else if(GameCanvas.isKeyPressed(4)) {
                    slotCursor = (slotCursor-- <= 0 ? 3 : slotCursor);
                } else if(GameCanvas.isKeyPressed(1)) {
                    // Slots 0 and 1 form the first row, so moving back from them hands focus to
                    // the tab bar; from 2 or 3 the cursor moves back one row.
                    if(slotCursor < 2) {
                        displayState=10;
                    } else {
                        slotCursor-=2;
                    }
                } else if(GameCanvas.isKeyPressed(2)) {
                    // Each slot jumps to the one two away, so moving on from the second row wraps
                    // to the first.
                    switch (slotCursor) {
                        case 0: slotCursor = 2; break;
                        case 1: slotCursor = 3; break;
                        case 2: slotCursor = 0; break;
                        case 3: slotCursor = 1; break;
                    }
                } else if(GameCanvas.isKeyPressed(131072)) {
                    // Leaves the menu for the screen that was active before it.
                    GameCanvas.setScreen(GameCanvas.prevScreenState);
                } else if(GameCanvas.isKeyPressed(1114112)) {
                    // The unequip panel opens only for an occupied slot. Both states change
                    // together, so the overlay is drawn and handled as one.
                    if(equippedIds[slotCursor] != 0) {
                        displayState = 12;
                        menuState = 12;
                    }
                }
                break;
            case 1:
                // At the first row with no scroll, focus goes to the tab bar. Otherwise the first
                // row scrolls the grid back 5, and the second row moves the cursor up 5.
                if(GameCanvas.isKeyPressed(1)) {
                    if(cursorIndex <= 4 && scrollOffset == 0)
                        displayState=10;
                    else if(cursorIndex <= 4) {
                        scrollOffset = (scrollOffset-5 < 0 ? scrollOffset : scrollOffset-5);
                    } else {
                        cursorIndex = (cursorIndex-4-1 < 0 ? cursorIndex : cursorIndex-4-1);
                    }

                    descScrollY = 0;
                } else if(GameCanvas.isKeyPressed(131072)) {
                    GameCanvas.setScreen(GameCanvas.prevScreenState);
                } else if(GameCanvas.isKeyPressed(8)) {
                    // Moving past index 9 scrolls one row on unless that would pass 30, and the
                    // cursor wraps to 5. For example, cursorIndex 9 at scrollOffset 0 becomes 5 at
                    // scrollOffset 5; at scrollOffset 30 the cursor still wraps without scrolling.
                    if(cursorIndex==9) {
                        scrollOffset = (scrollOffset+5> 30 ? scrollOffset : scrollOffset+5);
                    }
                    cursorIndex = (cursorIndex++ >= 9 ? 5 : cursorIndex);
                    descScrollY = 0;

                } else if(GameCanvas.isKeyPressed(4)) {
                    // Moving back from index 0 scrolls one row back when possible, and the cursor
                    // wraps to 4, the end of the first row.
                    if(cursorIndex==0) {
                        scrollOffset= (scrollOffset-5 < 0 ? scrollOffset : scrollOffset-5);
                    }
                    cursorIndex = (cursorIndex-- <= 0 ? 4 : cursorIndex);
                    descScrollY = 0;
                }  else if(GameCanvas.isKeyPressed(2)) {
                    // From the second row the grid scrolls one row on; from the first row the
                    // cursor drops to the same column of the second row (cursorIndex + 5).
                    if(cursorIndex>4) {
                        scrollOffset= (scrollOffset+5> 30 ? scrollOffset : scrollOffset+5);
                    } else {
                        cursorIndex= (cursorIndex+4+1> 9 ? cursorIndex : cursorIndex+4+1);
                    }
                    descScrollY = 0;
                } else if(GameCanvas.isKeyPressed(1114112)) {
                    // categorizeItem() runs before itemCategory is read. An index past 39 ends the
                    // handler without acting.
                    categorizeItem();
                    if(scrollOffset+cursorIndex > 39) {
                        break;
                    }
                    // The slot index is scrollOffset + cursorIndex; for example, scrollOffset 10
                    // and cursorIndex 7 select itemCodes[17].
                    if(itemCodes[scrollOffset+cursorIndex] >> 8 > 0) {// is not an empty item slot

                        // Category 3 items and item id 19 never open the action panel.
                        if(itemCategory==3 || (itemCodes[scrollOffset+cursorIndex] & 0xff) == 19) {
                            break;
                        }

                        // subCursor restarts at 0 so the highlight begins on the first option, and
                        // the return skips the rest of the handler.
                        subCursor=0;
                        displayState=11;
                        menuState=11;
                        return;
                    }
                }
                break;
            case 2:
                if(GameCanvas.isKeyPressed(1)) {
                    displayState=10;
                } else if(GameCanvas.isKeyPressed(8)) {
                    cycleTabForward();
                } else if(GameCanvas.isKeyPressed(4)) {
                    cycleTabBackward();
                } else if(GameCanvas.isKeyPressed(131072)) {
                    GameCanvas.setScreen(GameCanvas.prevScreenState);
                } else if(GameCanvas.isKeyPressed(2)) {
                    displayState=14;
                }
                break;
            case 3:
                // Switching view or moving the cursor resets detailScrollY, so the new detail text
                // starts from its top.
                if (GameCanvas.isKeyPressed(12)) {
                    isListMode = !isListMode;
                    detailScrollY = 0;
                } else if (GameCanvas.isKeyPressed(131072)) {
                    GameCanvas.setScreen(GameCanvas.prevScreenState);
                    detailScrollY = 0;
                } else if (GameCanvas.isKeyPressed(1)) {
                    if (listCursor == 0) {
                        displayState = 10;
                    } else {
                        listCursor--;
                        detailScrollY = 0;
                    }
                } else if (GameCanvas.isKeyPressed(2)) {
                    if (!isListMode) {
                        // The old value is compared, so with listMax 4 a cursor at 4 stays at 4
                        // and a cursor at 2 becomes 3. The cursor moves this way only while
                        // isListMode is false.
                        listCursor = (listCursor++ >= listMax ? listMax : listCursor);
                        detailScrollY = 0;
                    }
                }
                break;
            case 10: // tab selection
                if(GameCanvas.isKeyPressed(4)) {
                    // Tabs cycle 0 to 3 with the same post-decrement and post-increment wrap as
                    // the slot cursor.
                    menuState = (menuState-- <= 0 ? 3 : menuState);
                } else if(GameCanvas.isKeyPressed(8)) {
                    menuState = (menuState++ >= 3 ? 0 : menuState);
                } else if(GameCanvas.isKeyPressed(131072)) {
                    GameCanvas.setScreen(GameCanvas.prevScreenState);
                } else if(GameCanvas.isKeyPressed(2)) {
                    // Tab numbers equal their displayState, so copying menuState hands input to
                    // that tab's body from the next call.
                    displayState=menuState;
                }
                break;
            case 11: // item action selection
                // Options are handled per category; category 3 never gets here, because the grid
                // handler refuses to open the panel for it.
                switch (itemCategory) {
                    case 1:
                        if(GameCanvas.isKeyPressed(2)) {
                            // Key 2 cycles the three options 0, 1, 2, 0, and key 1 cycles them the
                            // other way.
                            subCursor = (subCursor++ >= 2 ? 0 : subCursor);
                        } else if(GameCanvas.isKeyPressed(1)) {
                            subCursor = (subCursor-- <= 0 ? 2 : subCursor);
                        } else if(GameCanvas.isKeyPressed(1114112)) {
                            // Option 0 applies the item, option 1 stores its id in quickSlotA and
                            // option 2 stores it in quickSlotB; the id is the low byte of the item
                            // code.
                            switch (subCursor) {
                                case 0:
                                    applyItemEffect(itemCodes[scrollOffset+cursorIndex] & 0xff);
                                    break;
                                case 1:
                                    subCursor = 0;
                                    quickSlotA = itemCodes[scrollOffset+cursorIndex] & 0xff;
                                    displayState=1;
                                    menuState=1;
                                    break;
                                case 2:
                                    subCursor = 0;
                                    quickSlotB = itemCodes[scrollOffset+cursorIndex] & 0xff;
                                    displayState=1;
                                    menuState=1;
                                    break;
                            }
                            // Whichever option was chosen, the panel closes back to the item grid.
                            displayState=1;
                            menuState=1;
                        }
                        break;
                    case 2:
                        if(GameCanvas.isKeyPressed(1)) {
                            subCursor = (subCursor-- <= 0 ? 1 : subCursor);
                        } else if(GameCanvas.isKeyPressed(2)) {
                            // With two options, both keys flip subCursor: the increment turns 0
                            // into 1 and 1 into 0, and so does the decrement.
                            subCursor = (subCursor++ > 0 ? 0 : subCursor);
                        } else if(GameCanvas.isKeyPressed(1114112)) {
                            switch (subCursor) {
                                case 0: // equip
                                    int itemId = itemCodes[scrollOffset+cursorIndex] & 0xff;
                                    boolean isAvailable = false;
                                    // The required level is the last int of the item's 7-int
                                    // record in GameCanvas.itemTable; for item id 3 that is index
                                    // 3 * 7 + 6 = 27.
                                    if(Sprite.currentLevel >= GameCanvas.itemTable[(itemId * 7) + 7 - 1]) {
                                        isAvailable = true;
                                    } else {
                                        displayState=13;
                                        menuState=13;
                                    }
                                    if(isAvailable) {
                                        // The item now in the slot returned by getSlotType for the
                                        // new item's id is unequipped first, then the selected
                                        // item is equipped.
                                        unequipItem(equippedIds[getSlotType(itemCodes[scrollOffset+cursorIndex] & 0xff)]);
                                        equipItem(itemCodes[scrollOffset+cursorIndex] & 0xff);
                                    }
                                    break;
                                case 1:
                                    // Option 1 unequips the highlighted item itself.
                                    unequipItem(itemCodes[scrollOffset+cursorIndex] & 0xff);
                                    break;
                            }

                            // Both options return to the item grid afterwards.
                            displayState=1;
                            menuState=1;
                        }
                        break;
                    case 4:
                        if(GameCanvas.isKeyPressed(1)) {
                            subCursor = (subCursor-- <= 0 ? 1 : subCursor);
                        } else if(GameCanvas.isKeyPressed(2)) {
                            subCursor = (subCursor++ > 0 ? 0 : subCursor);
                        } else if(GameCanvas.isKeyPressed(1114112)) {
                            switch (subCursor) {
                                case 0:
                                    // Option 0 acts by item id. 6 to 9 price an upgrade and open
                                    // the yes/no panel, and 15 and 16 apply the item and return to
                                    // the grid. For 17 and 18, this handler leaves both states
                                    // unchanged.
                                    switch (itemCodes[scrollOffset+cursorIndex] & 0xff) {
                                        case 6:
                                        case 7:
                                        case 8:
                                        case 9:
                                            computeUpgradeCost(itemCodes[scrollOffset+cursorIndex] & 0xff);
                                            displayState=16; // yes/no panel
                                            menuState=16;
                                            break;
                                        case 15:
                                        case 16:
                                            applyItemEffect(itemCodes[scrollOffset+cursorIndex] & 0xff);
                                            displayState=1; menuState=1;
                                            break;
                                        case 17:
                                            initSession();
                                            break;
                                        case 18:
                                            startCooldown(itemCodes[scrollOffset+cursorIndex] & 0xff);
                                            break;
                                    }
                                    break;
                                case 1:
                                    displayState=1; menuState=1;
                                    break;
                            }
                        }
                        break;
                    case 5:
                        if(GameCanvas.isKeyPressed(1)) {
                            subCursor = (subCursor-- <= 0 ? 1 : subCursor);
                        } else if(GameCanvas.isKeyPressed(2)) {
                            subCursor = (subCursor++ > 0 ? 0 : subCursor);
                        } else if(GameCanvas.isKeyPressed(1114112)) {
                            int itemId;
                            switch (subCursor) {
                                case 0:
                                    // Option 0 sets purchaseLimit to 10000 for item 4 or 100000
                                    // for item 5; other ids leave it unchanged.
                                    switch (itemId = itemCodes[scrollOffset+cursorIndex] & 0xff) {
                                        case 4:
                                            purchaseLimit = 10000;
                                            break;
                                        case 5:
                                            purchaseLimit = 100000;
                                            break;
                                    }
                                    break;
                                case 1:
                                    itemId=itemCodes[scrollOffset+cursorIndex] & 0xff;
                                    // Option 1 clears purchaseLimit only when the current limit
                                    // matches this item. For example, with a limit of 100000, item
                                    // 4's option 1 leaves it at 100000.
                                    switch (purchaseLimit) {

                                        case 10000:
                                            if (itemId == 4) purchaseLimit = 0;
                                            break;
                                        case 100000:
                                            if (itemId == 5) purchaseLimit = 0;
                                            break;
                                    }
                                    break;
                            }
                            displayState=1; menuState=1;
                        }
                        break;
                }
                // This key is tested apart from the category handlers, so it closes the action
                // panel in every category.
                if (GameCanvas.isKeyPressed(131072)) {
                    displayState=1; menuState=1;
                }
                break;
            case 12: // unequip
                if(GameCanvas.isKeyPressed(131072)) {
                    menuState=0; displayState=0;
                } else if(GameCanvas.isKeyPressed(1114112)) {
                    // The item in the slot under slotCursor is unequipped; either key returns to
                    // the equipment tab.
                    unequipItem(equippedIds[slotCursor]);
                    menuState=0; displayState=0;
                }
                break;

            case 14:
                // Key 12 switches the ticker text and the cursor side, and restarts the ticker at
                // scrollX 0.
                if(GameCanvas.isKeyPressed(12)) {
                    scrollX = 0;
                    isSecondaryPanel = !isSecondaryPanel;
                } else if(GameCanvas.isKeyPressed(131072)) {
                    GameCanvas.setScreen(GameCanvas.prevScreenState);
                } else if(GameCanvas.isKeyPressed(1)) {
                    displayState = 2;
                }
                break;
            case 15:
                // Any key dismisses this notice back to the item grid.
                if(GameCanvas.anyKeyPressed()) {
                    displayState = 1;
                    menuState=1;
                }
                break;
            case 16: // yes/no panel
                if(GameCanvas.isKeyPressed(1114112)) {
                    // Confirming buys the upgrade for the highlighted item, and this handler does
                    // not change the states afterwards; the other key returns to the grid.
                    purchaseUpgrade(itemCodes[scrollOffset+cursorIndex] & 0xff);
                } else if(GameCanvas.isKeyPressed(131072)) {
                    displayState=1; menuState=1;
                }
                break;
            case 17:
            case 18:
                if(GameCanvas.anyKeyPressed()) {
                    displayState = 1;
                    menuState=1;
                }
            break;
        }
    }
}
