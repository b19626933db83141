/*
 * Draws the item screens and takes their key input. A buy screen is driven by buyState. A sell
 * screen is driven by sellState. Equip and unequip helpers add or take away an item's stat row from
 * bonusTable, and a dialog asks for 50 gold. Each draw method draws the frame and then acts on at
 * most one key press, so a deal takes several frames: browse, pick a quantity, see the result,
 * browse again. The screens share scrollOffset, a cursor, selectedQuantity, totalCost and gold.
 * Item entries hold the id in the low 8 bits and the count above it, so count n of id k is (n <<
 * 8) | k.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so one set of cursors, quantities and gold is shared by all screens and
 * kept between calls.
 */
public final class Game implements Tickable {
    public static int mode = 0;
    static boolean paused = false;
    public static Sprite currentScreen;

    public static int frameCount;
    static int lastKey;

    static int quickSlotA = 0;
    static Image frameImage;
    static boolean dialogOpen;

    static int titleState;
    static int baseX;
    static boolean confirmed;

    private static byte menuState;
    private static int displayState;
    private static int originX;
    private static int menuPanelWidth;

    private static int menuPanelHeight;
    /**
     * Inset step for the nested frame rectangles; the slot frames also start borderWidth * 5
     * pixels from originX.
     */
    private static int borderWidth;
    private static int frameColorOuter;
    private static int borderColor;
    private static int frameColorInner;
    private static int borderColor2;
    /**
     * equipSlot1 to equipSlot3 hold indexes into equippedIds; index 0 is used directly as a fourth
     * slot.
     */
    private static int equipSlot1;
    private static int equipSlot2;
    private static int equipSlot3;
    /**
     * An entry of 0 means the slot is empty, which is why every match test also requires a nonzero
     * id.
     */
    static int[] equippedIds;
    /**
     * Lowered by a purchase, raised by a sale, and lowered by 50 in the confirm dialog.
     */
    static int gold;
    private static int gridWidth;

    private static int footerWidth;
    /**
     * Horizontal spacing of grid cells; column i % 5 is drawn at i % 5 * cellWidth.
     */
    private static int cellWidth;
    private static int cellHeight;
    /**
     * Index of the first entry on the visible page, moved in steps of 5 (one grid row), so
     * scrollOffset plus the cursor picks the selected entry.
     */
    static int scrollOffset;
    private static int itemIcon;
    private static int itemFlag;

    private static int itemCount;
    /**
     * Vertical offset of the scrolling description text; every cursor move sets it to 0 so a new
     * selection starts at the top.
     */
    private static int descScrollY;
    /**
     * Sell-screen cursor, 0 to 9, in a grid 5 wide and 2 high: column cursorIndex % 5, row
     * cursorIndex / 5.
     */
    static int cursorIndex;
    /**
     * Packed entries listed by the sell screen; buildItemList is called after each sale.
     */
    private static int[] itemCodes;
    /**
     * When it equals 10000, item id 4 cannot be sold; when it equals 100000, item id 5 cannot be
     * sold.
     */
    static int bonusKind;

    static int[] ship15Upgrades;
    /**
     * Picks which title text, entry 146 or 147, drawFrame shows.
     */
    private static int choice;
    /**
     * Phase the buy screen returns to after a purchase ends or is cancelled.
     */
    private static int returnState;
    /**
     * Buy-screen phase: 0 or 1 browse, 2 pick quantity, 3 purchase done, 4 not enough gold.
     */
    private static int buyState;
    /**
     * Set to 1 after each finished deal; the +10 key can take it to 0, so it is not always at
     * least 1.
     */
    private static int selectedQuantity;
    /**
     * Set while the quantity dialog is drawn, so the confirm key later in the same frame charges
     * or pays the total that was shown.
     */
    private static int totalCost;

    /**
     * Buy-screen cursor, 0 to 9, laid out like cursorIndex.
     */
    private static int detailCursor;

    /**
     * Packed entries shown by the buy screen.
     */
    private static int[] slotGrid;
    /**
     * Sell-screen phase: 0 browse, 1 pick quantity, 2 sale done, 3 sale refused.
     */
    private static int sellState;
    private static int itemCategory;
    /**
     * Running sum of the itemTable rows of all equipped items, kept in step by equipItem and
     * unequipItem.
     */
    static int[] bonusTable;
    /**
     * True shows the paid offer; false shows the message that follows a refused payment.
     */
    private static boolean confirmPending;
    private static int clipWidth;

    /**
     * Draws the buy screen and then handles one key according to buyState. The loop draws up
     * to ten slotGrid entries from scrollOffset, five per row, clamping each index to the last
     * entry, and stops once that last entry is drawn. The selected entry's large icon, name and
     * scrolling description follow, then the dialog of the current phase is drawn on top before
     * input is read.
     */
    static void drawInventory(Graphics graphics) {
        beginPanelClip(graphics);
        drawFrame(graphics);
        int i = 0;
        while (true) {
            if (i < 10) {
                // a page that starts at the last inventory entry shows nothing
                if (i == 0 && (i + scrollOffset > GameCanvas.inventory.length - 1 ? GameCanvas.inventory.length - 1 : i + scrollOffset) == GameCanvas.inventory.length - 1) {
                    break;
                }
                // The low byte is both icon and item id, and itemCount is the upper part; an entry
                // of 0x0305 gives icon 5 and count 3.
                itemIcon = slotGrid[
                        i + scrollOffset > slotGrid.length - 1 ? slotGrid.length - 1 : i + scrollOffset] & 0xff;
                itemCount = slotGrid[
                        i + scrollOffset > slotGrid.length - 1 ? slotGrid.length - 1 : i + scrollOffset] >> 8;
                itemFlag = slotGrid[
                        i + scrollOffset > slotGrid.length - 1 ? slotGrid.length - 1 : i + scrollOffset] & 0xff;
                // An entry with count 0 draws no icon but still takes its grid cell.
                if (itemCount != 0) {
                    // Cell i is placed by column i % 5 and row i / 5; for i = 7 that is column 2,
                    // row 1, at y 70 + cellHeight.
                    GameCanvas.spriteDefs[11].draw(0, itemIcon, 44 + originX - 25 + i % 5 * cellWidth, 70 + i / 5 * cellHeight, false, false);
                }

                // Go on only while the clamped index is short of the last entry; after that,
                // drawing stops even if fewer than ten cells are filled.
                if ((i + scrollOffset > slotGrid.length - 1 ? slotGrid.length - 1 : i + scrollOffset) != slotGrid.length - 1) {
                    i++;
                    continue;
                }
            }

            // Details appear only when the selection index is at most 20 and its entry has a
            // nonzero count.
            if (scrollOffset + detailCursor <= 20 && slotGrid[scrollOffset + detailCursor] >> 8 != 0) {
                graphics.setClip(0, 0, 320, 240);
                GameCanvas.spriteDefs[0].draw(0, 15, originX + borderWidth * 5, 153, false, false, graphics);
                GameCanvas.spriteDefs[11].draw(0, slotGrid[scrollOffset + detailCursor] & 0xff, originX + 20, 156, false, false);
                drawWrappedText(GameCanvas.textsA[(slotGrid[scrollOffset + detailCursor] & 0xff) << 1], graphics, originX + 55, 174, 240, 16742208, 4533803, 68, 0, 0, 320, 240);
                // The return value is treated as the text height and compared with the 48-pixel
                // box; descScrollY shifts the text vertically.
                int textHeight = drawWrappedText(GameCanvas.textsA[((slotGrid[scrollOffset + detailCursor] & 0xff) << 1) + 1],
                        graphics, 160, 190 + descScrollY, 180, 65535, 4533803, 17, 0, 182, 320, 48);
                // scroll a description that is taller than its box
                if (textHeight > 48) {
                    // Moves the text 4 pixels up each frame until it has moved its full height,
                    // then jumps down by that height and starts again; with height 60 it goes 0,
                    // -4, … -60, then 60.
                    if (descScrollY > -textHeight) {
                        descScrollY -= 4;
                    } else {
                        descScrollY = textHeight;
                    }
                }
            }
            break;
        }
        // The cursor frame is drawn on the detailCursor cell, 10 pixels above the icon row used by
        // the loop.
        GameCanvas.spriteDefs[0].draw(0, 16, originX + 12 + detailCursor % 5 * cellWidth, 60 + detailCursor / 5 * cellHeight, false, false);
        switch (buyState) {
            case 2:
                int itemId = (slotGrid[scrollOffset + detailCursor] & 0xff);
                // The buy price is the full table price times the quantity; a price of 30 and a
                // quantity of 4 give 120.
                totalCost = GameCanvas.priceTable[itemId] * selectedQuantity;
                graphics.setClip(0, 0, 320, 240);
                drawRoundedRect(originX + 33, 68, menuPanelWidth - 66, menuPanelHeight - 166, -855638017, graphics);
                drawRoundedRect(originX + 35, 70, menuPanelWidth - 70, menuPanelHeight - 170, 2000050242, graphics);
                drawRoundedRect(originX + 50, 95, menuPanelWidth - 100, menuPanelHeight - 205, -872415232, graphics);
                drawWrappedText(GameCanvas.textsA[(slotGrid[scrollOffset + detailCursor] & 0xff) << 1], graphics, 160, 90, 240, 65280, 4533803, 65, 0, 0, 320, 240);
                GameCanvas.spriteDefs[0].draw(0, 10, clipWidth / 2 + 10, 100, false, false);
                GameCanvas.spriteDefs[0].draw(0, 10, clipWidth / 2 - 10, 100, true, false);
                graphics.setClip(0, 0, 320, 320);
                // Draws a leading 0 for one-digit quantities, so 7 reads as 07; the quantity
                // itself is drawn 8 pixels to the right.
                if (selectedQuantity < 10) {
                    drawNumber(0, 67, clipWidth / 2, 103, 72, graphics);
                }
                drawNumber(selectedQuantity, 67, clipWidth / 2 + 8, 103, 72, graphics);
                GameCanvas.spriteDefs[11].draw(0, 44, clipWidth / 2 - 40, 120, false, false);
                drawNumber(totalCost, 83, originX + 120, 123, 72, graphics);
                break;

            case 3:
                graphics.setClip(0, 0, 320, 240);
                drawRoundedRect(originX + 33, 68, menuPanelWidth - 66, menuPanelHeight - 176, -855638017, graphics);
                drawRoundedRect(originX + 35, 70, menuPanelWidth - 70, menuPanelHeight - 180, 2000050242, graphics);
                drawWrappedText(GameCanvas.textsA[(slotGrid[scrollOffset + detailCursor] & 0xff) << 1], graphics, 160, 90, 240, 65280, 4533803, 65, 0, 0, 320, 240);
                GameCanvas.spriteDefs[2].draw(0, 66, originX + 70, 98, false, false);
                drawNumber(selectedQuantity, 54, originX + 103, 98, 72, graphics);
                break;

            case 4:
                beginPanelClip(graphics);
                drawRoundedRect(originX + 33, 68, menuPanelWidth - 66, menuPanelHeight - 176, -855638017, graphics);
                drawRoundedRect(originX + 35, 70, menuPanelWidth - 70, menuPanelHeight - 180, 2000050242, graphics);
                // Phase 4 is reached only when gold was below totalCost, and it shows text entry
                // 183.
                drawWrappedText(GameCanvas.textsA[183], graphics, 160, 90, 115, 65280, 4533803, 65, 0, 0, 320, 240);
                break;
        }
        // Input is read after drawing, so a phase change here shows up on the next frame.
        switch (buyState) {
            case 0:
            case 1:
                if (GameCanvas.isKeyPressed(1)) {
                    // Key code 1: in the top row (cells 0 to 4) it scrolls back one row, never
                    // below 0; otherwise it moves the cursor up one row.
                    if (detailCursor <= 4) {
                        scrollOffset = scrollOffset - 5 >= 0 ? scrollOffset - 5 : scrollOffset;
                    } else {
                        detailCursor = detailCursor - 4 - 1 >= 0 ? detailCursor - 4 - 1 : detailCursor;
                    }
                    descScrollY = 0;

                } else if (GameCanvas.isKeyPressed(131072)) {
                    descScrollY = 0;
                    // Leaves the buy screen for GameCanvas.prevScreenState and clears the text
                    // scroll.
                    GameCanvas.setScreen(GameCanvas.prevScreenState);

                } else if (GameCanvas.isKeyPressed(8)) {
                    // Key code 8 moves right. From cell 9 it also scrolls forward one row; the cap
                    // of 11 lets pages start at 0, 5 and 10 only. Both cell 4 and cell 9 wrap to
                    // cell 5.
                    if (detailCursor == 9) {
                        scrollOffset = scrollOffset + 5 <= 11 ? scrollOffset + 5 : scrollOffset;
                    }
                    detailCursor = detailCursor >= 9 ? 5 : detailCursor + 1;
                    descScrollY = 0;

                } else if (GameCanvas.isKeyPressed(4)) {
                    // Key code 4 moves left. From cell 0 it scrolls back one row and wraps to cell
                    // 4.
                    if (detailCursor == 0) {
                        scrollOffset = scrollOffset - 5 >= 0 ? scrollOffset - 5 : scrollOffset;
                    }
                    detailCursor = detailCursor <= 0 ? 4 : detailCursor - 1;
                    descScrollY = 0;

                } else if (GameCanvas.isKeyPressed(2)) {
                    // Key code 2: in the bottom row it scrolls forward one row within the same
                    // cap; otherwise it moves the cursor down a row.
                    if (detailCursor > 4) {
                        scrollOffset = scrollOffset + 5 <= 11 ? scrollOffset + 5 : scrollOffset;
                    } else {
                        detailCursor = detailCursor + 4 + 1 <= 9 ? detailCursor + 4 + 1 : detailCursor;
                    }
                    descScrollY = 0;
                } else if (GameCanvas.isKeyPressed(1114112)) {
                    // Confirming opens the quantity dialog only for an entry whose count is above
                    // 0.
                    if (((slotGrid[scrollOffset + detailCursor] >> 8) <= 0)) {
                        return;
                    } else {
                        buyState = 2;// have item
                    }
                }
                return;

            case 2:
                if (GameCanvas.isKeyPressed(4)) {
                    // Codes 4 and 8 step by 1 and wrap between 1 and 99.
                    selectedQuantity = selectedQuantity <= 1 ? 99 : selectedQuantity - 1;

                } else if (GameCanvas.isKeyPressed(8)) {
                    selectedQuantity = selectedQuantity >= 99 ? 1 : selectedQuantity + 1;

                } else if (GameCanvas.isKeyPressed(1)) {
                    // Code 1 adds 10, but once the sum reaches 99 it keeps only the units digit;
                    // 89 becomes 9 and 90 becomes 0.
                    selectedQuantity = selectedQuantity + 10 >= 99 ? selectedQuantity % 10 : selectedQuantity + 10;

                } else if (GameCanvas.isKeyPressed(2)) {
                    // Code 2 subtracts 10, or adds 90 when that would go negative; 4 becomes 94.
                    selectedQuantity = selectedQuantity - 10 >= 0 ? selectedQuantity - 10 : selectedQuantity + 90;

                } else if (GameCanvas.isKeyPressed(1114112)) {
                    // Gold is taken here, but the items are added only when the result message is
                    // dismissed in phase 3.
                    if (gold >= totalCost) {
                        gold = gold - totalCost;
                        buyState = 3;
                    } else {
                        buyState = 4;
                    }

                } else if (GameCanvas.isKeyPressed(131072)) {
                    buyState = returnState;
                }
                return;

            case 3:
                if (GameCanvas.anyKeyPressed()) {
                    buyState = returnState;
                    // Adds the quantity to the count bits of the inventory entry whose index
                    // equals the item id; buying 4 adds 4 << 8 = 1024.
                    GameCanvas.inventory[slotGrid[scrollOffset + detailCursor] & 0xff] = GameCanvas.inventory[slotGrid[scrollOffset + detailCursor] & 0xff] + (selectedQuantity << 8);
                    selectedQuantity = 1;
                }
                return;

            case 4:
                if (GameCanvas.anyKeyPressed()) {
                    buyState = returnState;
                    selectedQuantity = 1;
                }

            default:
                return;
        }
    }

    /**
     * Draws the background shared by the buy and sell screens: three nested rounded frames, a
     * title chosen by choice, the grid backing, a scroll marker, ten empty slot frames, the gold
     * amount and the footer box. It sets the clip itself before each group, so callers need not
     * set one.
     */
    private static void drawFrame(Graphics graphics) {
        beginPanelClip(graphics);
        drawRoundedRect(originX, 26, menuPanelWidth, menuPanelHeight - 26, frameColorOuter, graphics);
        // Each layer is inset by borderWidth on every side; x moves by borderWidth and width
        // shrinks by twice that, so a borderWidth of 2 insets by 2 and narrows by 4.
        drawRoundedRect(originX + borderWidth, 0 + borderWidth + 26, menuPanelWidth - (borderWidth << 1), menuPanelHeight - (borderWidth << 1) - 26, borderColor, graphics);
        drawRoundedRect(originX + (borderWidth << 1), 0 + (borderWidth << 1) + 26, menuPanelWidth - (borderWidth << 2), menuPanelHeight - (borderWidth << 2) - 26, frameColorInner, graphics);
        GameCanvas.spriteDefs[0].draw(0, 5, 160, 36, false, false, graphics);
        GameCanvas.spriteDefs[0].draw(0, 18, 160, 26, false, false, graphics);
        if (choice == 0) {
            drawTextRow(GameCanvas.textsA[146], 140, 40, 0, 0, 0, graphics);
        } else {
            drawTextRow(GameCanvas.textsA[147], 140, 40, 0, 0, 0, graphics);
        }
        beginPanelClip(graphics);
        drawRoundedRect(originX + (borderWidth << 2), 60, gridWidth, 88, borderColor2, graphics);
        drawRoundedRect(originX + gridWidth, 68, 4, 63, -11979717, graphics);
        // The scroll marker moves 9 pixels per page row; scrollOffset 10 puts it at y 68 + 18.
        GameCanvas.spriteDefs[0].draw(0, 39, originX + gridWidth + 1, 68 + scrollOffset / 5 * 9, false, false, graphics);
        // Ten slot frames in 5 columns 32 pixels apart (i << 5) and 2 rows 33 pixels apart.
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 2; j++) {
                GameCanvas.spriteDefs[0].draw(0, 15, originX + borderWidth * 5 + (i << 5), 65 + j * 33, false, false, graphics);
            }
        }

        GameCanvas.spriteDefs[11].draw(0, 44, originX + 50, 130, false, false, graphics);
        // Shows the gold that purchases and sales change in the same frame's input handling.
        drawNumber(gold, 40, originX + 90, 133, 68, graphics);
        beginPanelClip(graphics);
        drawRoundedRect(originX + (borderWidth << 2), 151, footerWidth, 80, borderColor2, graphics);
    }

    /**
     * Draws the sell screen and handles one key according to sellState. A sale pays a quarter of
     * the table price. Gold is credited on confirm, but the sold count leaves the inventory only
     * when the result message is dismissed; buildItemList is then called.
     */
    static void drawShop(Graphics graphics) {
        beginPanelClip(graphics);
        drawFrame(graphics);
        drawItemPanel(graphics);
        updatePlayerPositions();
        switch (sellState) {
            case 1:
                int itemId = (itemCodes[scrollOffset + cursorIndex] & 0xff);
                // The division comes before the multiply, so a price of 30 pays 7 each and 3 items
                // pay 21.
                totalCost = GameCanvas.priceTable[itemId] / 4 * selectedQuantity;
                graphics.setClip(0, 0, 320, 240);
                drawRoundedRect(originX + 33, 68, menuPanelWidth - 66, menuPanelHeight - 166, -855638017, graphics);
                drawRoundedRect(originX + 35, 70, menuPanelWidth - 70, menuPanelHeight - 170, 2000050242, graphics);
                drawRoundedRect(originX + 50, 95, menuPanelWidth - 100, menuPanelHeight - 205, -872415232, graphics);
                drawWrappedText(GameCanvas.textsA[(itemCodes[scrollOffset + cursorIndex] & 0xff) << 1], graphics, 160, 90, 240, 65280, 4533803, 65, 0, 0, 320, 240);
                GameCanvas.spriteDefs[0].draw(0, 10, clipWidth / 2 + 10, 100, false, false);
                GameCanvas.spriteDefs[0].draw(0, 10, clipWidth / 2 - 10, 100, true, false);
                graphics.setClip(0, 0, 320, 320);
                if (selectedQuantity < 10) {
                    drawNumber(0, 67, clipWidth / 2, 103, 72, graphics);
                }
                drawNumber(selectedQuantity, 67, clipWidth / 2 + 8, 103, 72, graphics);
                GameCanvas.spriteDefs[11].draw(0, 44, clipWidth / 2 - 40, 120, false, false);
                drawNumber(totalCost, 83, originX + 120, 123, 72, graphics);
                break;

            case 2:
                graphics.setClip(0, 0, 320, 240);
                drawRoundedRect(originX + 33, 68, menuPanelWidth - 66, menuPanelHeight - 176, -855638017, graphics);
                drawRoundedRect(originX + 35, 70, menuPanelWidth - 70, menuPanelHeight - 180, 2000050242, graphics);
                // Phase 2 shows the gold icon and the amount just earned.
                GameCanvas.spriteDefs[11].draw(0, 44, originX + 50, 90, false, false);
                GameCanvas.spriteDefs[2].draw(0, 66, originX + 80, 93, false, false);
                drawNumber(totalCost, 54, originX + 133, 93, 72, graphics);
                break;

            case 3:
                graphics.setClip(0, 0, 320, 240);
                drawRoundedRect(originX + 33, 68, menuPanelWidth - 66, menuPanelHeight - 176, -855638017, graphics);
                drawRoundedRect(originX + 35, 70, menuPanelWidth - 70, menuPanelHeight - 180, 2000050242, graphics);
                // Phase 3 is reached when the item is equipped or is the blocked bonus item, and
                // shows text entry 184.
                drawWrappedText(GameCanvas.textsA[184], graphics, 160, 90, 115, 65280, 4533803, 65, 0, 0, 320, 240);
                break;
        }
        switch (sellState) {
            case 0:
                if (GameCanvas.isKeyPressed(1)) {
                    if (cursorIndex <= 4) {
                        scrollOffset = scrollOffset - 5 >= 0 ? scrollOffset - 5 : scrollOffset;
                    } else {
                        cursorIndex = cursorIndex - 4 - 1 >= 0 ? cursorIndex - 4 - 1 : cursorIndex;
                    }
                    descScrollY = 0;

                } else if (GameCanvas.isKeyPressed(131072)) {
                    GameCanvas.setScreen(GameCanvas.prevScreenState);

                } else if (GameCanvas.isKeyPressed(8)) {
                    if (cursorIndex == 9) {
                        // The sell list scrolls further than the buy list: page starts go up to
                        // 30.
                        scrollOffset = scrollOffset + 5 <= 30 ? scrollOffset + 5 : scrollOffset;
                    }
                    cursorIndex = cursorIndex >= 9 ? 5 : cursorIndex + 1;
                    descScrollY = 0;

                } else if (GameCanvas.isKeyPressed(4)) {
                    if (cursorIndex == 0) {
                        scrollOffset = scrollOffset - 5 >= 0 ? scrollOffset - 5 : scrollOffset;
                    }
                    cursorIndex = cursorIndex <= 0 ? 4 : cursorIndex - 1;
                    descScrollY = 0;

                } else if (GameCanvas.isKeyPressed(2)) {
                    if (cursorIndex > 4) {
                        scrollOffset = scrollOffset + 5 <= 30 ? scrollOffset + 5 : scrollOffset;
                    } else {
                        cursorIndex = cursorIndex + 4 + 1 <= 9 ? cursorIndex + 4 + 1 : cursorIndex;
                    }
                    descScrollY = 0;
                } else if (GameCanvas.isKeyPressed(1114112) && scrollOffset + cursorIndex <= 39) {
                    // equipped items and the current bonus item cannot be sold
                    if (((itemCodes[scrollOffset + cursorIndex] & 0xff) == equippedIds[equipSlot1] && equippedIds[equipSlot1] != 0) ||
                            ((itemCodes[scrollOffset + cursorIndex] & 0xff) == equippedIds[equipSlot2] && equippedIds[equipSlot2] != 0) ||
                            ((itemCodes[scrollOffset + cursorIndex] & 0xff) == equippedIds[equipSlot3] && equippedIds[equipSlot3] != 0) ||
                            ((itemCodes[scrollOffset + cursorIndex] & 0xff) == equippedIds[0] && equippedIds[0] != 0) ||
                            (bonusKind == 10000 && (itemCodes[scrollOffset + cursorIndex] & 0xff) == 4) ||
                            (bonusKind == 100000 && (itemCodes[scrollOffset + cursorIndex] & 0xff) == 5)) {
                        // Shows the refusal message instead of the quantity dialog.
                        sellState = 3;
                        return;
                    }
                    // Only an entry with a positive count opens the quantity dialog.
                    if ((scrollOffset + cursorIndex <= 80 ? (itemCodes[scrollOffset + cursorIndex] >> 8) : 0) > 0) {
                        sellState = 1;// have item
                    }
                }
                return;

            case 1:
                if (GameCanvas.isKeyPressed(131072)) {
                    sellState = 0;

                } else if (GameCanvas.isKeyPressed(4)) {
                    // Stepping below 1 wraps to 99 and is then clamped to the owned count; owning
                    // 5, stepping down from 1 gives 5.
                    selectedQuantity = selectedQuantity <= 1 ? 99 : selectedQuantity - 1;
                    if (selectedQuantity > itemCodes[scrollOffset + cursorIndex] >> 8) {
                        selectedQuantity = itemCodes[scrollOffset + cursorIndex] >> 8;
                    }

                } else if (GameCanvas.isKeyPressed(8)) {
                    // Stepping up past the owned count wraps to 1; owning 5, the steps go 5 then
                    // 1.
                    selectedQuantity = selectedQuantity >= 99 ? 1 : selectedQuantity + 1;
                    if (selectedQuantity > itemCodes[scrollOffset + cursorIndex] >> 8) {
                        selectedQuantity = 1;
                    }

                } else if (GameCanvas.isKeyPressed(1)) {
                    // A +10 step that passes the owned count falls back to 1.
                    selectedQuantity = selectedQuantity + 10 >= 99 ? selectedQuantity % 10 : selectedQuantity + 10;
                    if (selectedQuantity > itemCodes[scrollOffset + cursorIndex] >> 8) {
                        selectedQuantity = 1;
                    }

                } else if (GameCanvas.isKeyPressed(2)) {
                    // A -10 step that wraps up by 90 is clamped to the owned count; owning 7, 3
                    // becomes 93 and then 7.
                    selectedQuantity = selectedQuantity - 10 >= 0 ? selectedQuantity - 10 : selectedQuantity + 90;
                    if (selectedQuantity > itemCodes[scrollOffset + cursorIndex] >> 8) {
                        selectedQuantity = itemCodes[scrollOffset + cursorIndex] >> 8;
                    }

                } else if (GameCanvas.isKeyPressed(1114112) && (itemCodes[scrollOffset + cursorIndex] >> 8) >= selectedQuantity) {
                    // Confirming is allowed only when the owned count still covers the quantity;
                    // gold is paid using the totalCost drawn this frame.
                    sellState = 2;
                    gold = gold + totalCost;
                }
                return;

            case 2:
                if (GameCanvas.anyKeyPressed()) {
                    sellState = 0;
                    // The count is taken from the inventory index found by searching for the item
                    // id, not from the list position; the quantity is shifted into the count bits.
                    GameCanvas.inventory[findItemSlot(itemCodes[scrollOffset + cursorIndex] & 0xff)] =
                            GameCanvas.inventory[findItemSlot(itemCodes[scrollOffset + cursorIndex] & 0xff)] -
                                    (selectedQuantity << 8);
                    selectedQuantity = 1;
                    buildItemList();
                }
                return;

            case 3:
                if (GameCanvas.anyKeyPressed()) {
                    sellState = 0;
                }
                // Runs every frame in phase 3, not only on the key press.
                selectedQuantity = 1;
                return;
        }
    }

    /**
     * Sets itemCategory from the id of the selected sell entry: up to 3 gives 1, 4 to 5 gives 5,
     * 20 to 39 gives 2, 10 to 14 gives 3, and any other id gives 4. Nothing changes when the
     * selection index is above 39.
     */
    private static void categorizeItem() {
        if (scrollOffset + cursorIndex <= 39) {
            if ((itemCodes[scrollOffset + cursorIndex] & 0xff) <= 3) {
                itemCategory = 1;
            } else if ((itemCodes[scrollOffset + cursorIndex] & 0xff) >= 4 && (itemCodes[scrollOffset + cursorIndex] & 0xff) <= 5) {
                itemCategory = 5;
            } else {
                if ((itemCodes[scrollOffset + cursorIndex] & 0xff) >= 20 && (itemCodes[scrollOffset + cursorIndex] & 0xff) <= 39) {
                    itemCategory = 2;
                } else if ((itemCodes[scrollOffset + cursorIndex] & 0xff) >= 10 && (itemCodes[scrollOffset + cursorIndex] & 0xff) <= 14) {
                    itemCategory = 3;
                } else {
                    itemCategory = 4;
                }
            }
        }
    }

    /**
     * Searches the first 40 inventory entries by their low-byte id and returns the first match, or
     * -1 when none matches. Only the id byte is compared, so an entry with count 0 can still
     * match.
     */
    private static int findItemSlot(int itemId) {
        for (int idx = 0; idx < 40; idx++) {
            if ((GameCanvas.inventory[idx] & 0xff) == itemId) {
                return idx;
            }
        }
        return -1;
    }

    /**
     * Equips the item into the slot for its id range: 20 to 24 go to equipSlot2, 25 to 29 to
     * equipSlot3, 30 to 34 to equipSlot1, and 35 to 39 to index 0. This happens only when that
     * slot is empty and inventory entry itemId has a count. Each item has 7 itemTable values
     * starting at itemId * 7; the last one is the level needed. If the slot is taken, no later
     * range matches, so nothing changes.
     */
    private static void equipItem(int itemId) {
        if (itemId >= 20 && itemId <= 24 && equippedIds[equipSlot2] == 0) {
            if (GameCanvas.inventory[itemId] >> 8 <= 0) {
                return;
            } else if (Sprite.currentLevel < GameCanvas.itemTable[itemId * 7 + 7 - 1]) {
                displayState = 13;
                menuState = 13;
                return;
            } else {
                // Adds the item's row to bonusTable one value at a time; only when every entry is
                // added is the slot filled, refreshStats called and both states set to 1.
                int idx = 0;
                do {
                    if (idx >= bonusTable.length) {
                        equippedIds[equipSlot2] = itemId;
                        refreshStats();
                        displayState = 1;
                        menuState = 1;
                        return;
                    }
                    bonusTable[idx] = bonusTable[idx] + GameCanvas.itemTable[itemId * 7 + idx];
                    idx++;
                } while (true);
            }
        }
        if (itemId >= 25 && itemId <= 29 && equippedIds[equipSlot3] == 0) {
            if (GameCanvas.inventory[itemId] >> 8 <= 0) {
                return;
            } else if (Sprite.currentLevel < GameCanvas.itemTable[itemId * 7 + 7 - 1]) {
                displayState = 13;
                menuState = 13;
                return;
            } else {
                int idx = 0;
                do {
                    if (idx >= bonusTable.length) {
                        equippedIds[equipSlot3] = itemId;
                        refreshStats();
                        displayState = 1;
                        menuState = 1;
                        return;
                    }
                    bonusTable[idx] = bonusTable[idx] + GameCanvas.itemTable[itemId * 7 + idx];
                    idx++;
                } while (true);
            }
        }
        if (itemId >= 30 && itemId <= 34 && equippedIds[equipSlot1] == 0) {
            if (GameCanvas.inventory[itemId] >> 8 <= 0) {
                return;
            } else if (Sprite.currentLevel < GameCanvas.itemTable[itemId * 7 + 7 - 1]) {
                displayState = 13;
                menuState = 13;
                return;
            } else {
                int idx = 0;
                do {
                    if (idx >= bonusTable.length) {
                        equippedIds[equipSlot1] = itemId;
                        refreshStats();
                        displayState = 1;
                        menuState = 1;
                        return;
                    }
                    bonusTable[idx] = bonusTable[idx] + GameCanvas.itemTable[itemId * 7 + idx];
                    idx++;
                } while (true);
            }
        }
        if (itemId >= 35 && itemId <= 39 && equippedIds[0] == 0) {
            if (GameCanvas.inventory[itemId] >> 8 <= 0) {
                return;
            } else if (Sprite.currentLevel < GameCanvas.itemTable[itemId * 7 + 7 - 1]) {
                displayState = 13;
                menuState = 13;
                return;
            } else {
                int idx = 0;
                do {
                    if (idx >= bonusTable.length) {
                        equippedIds[0] = itemId;
                        refreshStats();
                        displayState = 1;
                        menuState = 1;
                        return;
                    }
                    bonusTable[idx] = bonusTable[idx] + GameCanvas.itemTable[itemId * 7 + idx];
                    idx++;
                } while (true);
            }
        }
    }

    /**
     * Undoes equipItem. It clears the first slot holding itemId, takes the same itemTable row away
     * from bonusTable, and calls refreshStats, so equipping and then unequipping leaves bonusTable
     * as it was. Id 0 never matches, because 0 marks an empty slot.
     */
    private static void unequipItem(int itemId) {
        if (equippedIds[equipSlot1] == itemId && equippedIds[equipSlot1] != 0) {
            for (int idx = 0; idx < bonusTable.length; idx++) {
                bonusTable[idx] = bonusTable[idx] - GameCanvas.itemTable[itemId * 7 + idx];
            }
            equippedIds[equipSlot1] = 0;
            refreshStats();
            return;
        }
        if (equippedIds[equipSlot2] == itemId && equippedIds[equipSlot2] != 0) {
            for (int idx = 0; idx < bonusTable.length; idx++) {
                bonusTable[idx] = bonusTable[idx] - GameCanvas.itemTable[itemId * 7 + idx];
            }
            equippedIds[equipSlot2] = 0;
            refreshStats();
            return;
        }
        if (equippedIds[equipSlot3] == itemId && equippedIds[equipSlot3] != 0) {
            for (int idx = 0; idx < bonusTable.length; idx++) {
                bonusTable[idx] = bonusTable[idx] - GameCanvas.itemTable[itemId * 7 + idx];
            }
            equippedIds[equipSlot3] = 0;
            refreshStats();
            return;
        }
        if (equippedIds[0] == itemId && equippedIds[0] != 0) {
            for (int idx = 0; idx < bonusTable.length; idx++) {
                bonusTable[idx] = bonusTable[idx] - GameCanvas.itemTable[itemId * 7 + idx];
            }
            equippedIds[0] = 0;
            refreshStats();
            return;
        }
    }

    /**
     * Returns the equippedIds index for an id, using the same ranges as equipItem, or -1 for ids
     * outside 20 to 39.
     */
    private static int getSlotType(int itemId) {
        if (itemId <= 24 && itemId >= 20) {
            return equipSlot2;
        }
        if (itemId <= 29 && itemId >= 25) {
            return equipSlot3;
        }
        if (itemId <= 34 && itemId >= 30) {
            return equipSlot1;
        }
        if (itemId <= 39 && itemId >= 35) {
            return 0;
        } else {
            return -1;
        }
    }

    static void closeScreen() {
        GameCanvas.setScreen(26);
    }

    /**
     * Draws a two-state dialog and handles its keys in the same call. While confirmPending is true
     * it shows text 211: confirm spends 50 gold, calls restoreStats and returns to
     * prevScreenState, and cancel returns at no cost. Too little gold clears confirmPending, so
     * the next frame shows text 212. In that state any key sets confirmPending again and leaves,
     * so the offer is back on the next visit.
     */
    static void drawConfirmDialog(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        drawRoundedRect(80, 70, 160, 105, -1442840576, graphics);
        drawRoundedRect(82, 72, 156, 101, 1157627903, graphics);
        if (confirmPending) {
            drawWrappedText(GameCanvas.textsA[211], graphics, 160, 101, 150, 65535, 4533803, 65, 0, 0, 320, 240);
            if (GameCanvas.isKeyPressed(1114112)) {
                // Gold 49 is refused; gold 50 is accepted and leaves 0.
                if (gold >= 50) {
                    gold = gold - 50;
                    restoreStats();
                    GameCanvas.setScreen(GameCanvas.prevScreenState);
                } else {
                    confirmPending = false;
                }
            } else if (GameCanvas.isKeyPressed(131072)) {
                GameCanvas.setScreen(GameCanvas.prevScreenState);
            }
        } else {
            drawWrappedText(GameCanvas.textsA[212], graphics, 160, 110, clipWidth - 10, 65535, 4533803, 65, 0, 0, 320, 240);
            if (GameCanvas.anyKeyPressed()) {
                confirmPending = true;
                GameCanvas.setScreen(GameCanvas.prevScreenState);
            }
        }
    }

}
