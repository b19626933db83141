/*
 * Draws and drives a 240x320 trading interface made of three screens: a two-row menu, a grid for
 * acquiring items with gold, and a grid for giving items up for gold. Each draw method is called
 * once per frame. It paints first and then handles at most one key press, so the cursor, scroll
 * offset, quantity and sub-state it leaves in static fields carry over to the next frame. Item
 * entries pack an id in the low byte and a count in the bits above bit 8. Names come from
 * GameCanvas.textA at id*2 and descriptions from id*2+1. drawMainPanel fills cellData and picks
 * the state the acquiring grid returns to, and drawHeader paints the frame that both grids share.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Effects implements Tables
{

    public static boolean active;

    static int viewState;

    /**
     * Outer panel origin and size; drawHeader nests three boxes inside it, each inset by
     * borderWidth.
     */
    private static int panelX;
    private static int panelY;
    private static int panelWidth2;
    private static int panelHeight2;
    private static int borderWidth;
    /**
     * Colours for the outer, middle and inner boxes and the two text areas, passed straight to
     * drawRoundedBox.
     */
    private static int panelColor;
    private static int borderColor;
    private static int innerColor;
    private static int barColor;

    static int clipMode;

    static int viewOption;

    /**
     * dataIndexB, armorSlot and accessorySlot index costTable2; the nonzero ids stored there, and
     * at costTable2[0], are refused by drawDetail.
     */
    private static int dataIndexB;

    private static int armorSlot;

    private static int accessorySlot;

    static int[] costTable2;

    /**
     * Gold balance: reduced when an acquisition is confirmed in drawItemList and raised when a
     * hand-over is confirmed in drawDetail.
     */
    static int gold;

    private static int barWidth2;

    private static int barWidthBottom;

    private static int cellWidth;

    private static int cellHeight;

    /**
     * First entry shown in the grid, moved in steps of five, which is one grid row.
     */
    static int scrollIndex;

    /**
     * Scratch values for the entry being drawn: bulletSpeed takes the low byte, used as the icon
     * frame, and bulletTimer the count above bit 8.
     */
    private static int bulletSpeed;

    private static int bulletDelay;

    private static int bulletTimer;

    /**
     * Vertical offset of the scrolling description; reset to 0 whenever the cursor moves so that a
     * new description starts from the top.
     */
    private static int blinkTimer;

    /**
     * Cursor cell 0..9 in drawDetail's grid, where 0..4 is the top row and 5..9 the bottom row.
     */
    static int cursorColumn;

    /**
     * Packed entries read by the drawDetail grid: the low byte is the id and the bits above 8 are
     * the owned count.
     */
    private static int[] itemSlots;

    /**
     * Compared with 10000 and 100000 in drawDetail; at those values ids 4 and 5 respectively are
     * refused.
     */
    static int anchorY;

    static int dirtyFlags;

    /**
     * Highlighted row, 0 or 1, of drawMainPanel's menu.
     */
    static int cursorRow;

    /**
     * Selects which of two lists drawMainPanel loads into cellData and which title, textA[147] or
     * textA[148], is shown.
     */
    private static int mapWidth;

    /**
     * State that drawItemList returns to after a dialog closes; drawMainPanel sets it equal to
     * mapWidth.
     */
    private static int mapHeight;

    /**
     * drawItemList sub-state: 0 or 1 browsing, 2 picking a quantity, 3 confirmation message, 4
     * not-enough-gold message.
     */
    private static int scrollSpeed;

    static boolean autoScroll;

    /**
     * Quantity being chosen; reset to 1 when a result message is dismissed.
     */
    private static int mapLayer;

    /**
     * Total price for the current quantity, recomputed on every frame a quantity dialog is drawn.
     */
    private static int tileCount;

    /**
     * Cursor cell 0..9 in drawItemList's grid, with the top row at 0..4 and the bottom row at
     * 5..9.
     */
    private static int cursorPos;

    /**
     * Packed entries for drawItemList: low byte is the item id, and the bits above 8 hold a count
     * that must be nonzero for the cell to be drawn or chosen.
     */
    private static int[] cellData;

    private static int cellIndex;

    /**
     * drawDetail sub-state: 0 browsing, 1 picking a quantity, 2 credited message, 3 refused
     * message.
     */
    private static int routeCount;

    private static int screenWidth;

    private static Font font;

    public static int bonusCount = 0;

    /**
     * Paints a two-row menu over the current screen and handles at most one key per frame.
     */
    static void drawMainPanel(Graphics g)
    {
        int alignCenter = 17;
        int baseY = 153;
        g.setClip(0, 0, 240, 320);

        // Two stacked translucent boxes; the larger dark one shows as a 2-pixel border around the
        // lighter one.
        drawRoundedBox(48, 118, 144, 84, 0xAA000000, g);
        drawRoundedBox(50, 120, 140, 80, 0x44FFFFFF, g);


        if (mapWidth == 0)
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
        // The highlight bar follows cursorRow in 25-pixel steps, matching the two labels drawn at
        // baseY - 1 and baseY + 24.
        g.fillRect(70, 153 + cursorRow * 25, 95, 20);

        drawWrappedTextHeight(GameCanvas.textA[194], g, 120, baseY - 1, 240, 0, alignCenter, 0, 0, 240, 320);
        drawWrappedTextHeight(GameCanvas.textA[195], g, 120, baseY + 24, 240, 0, alignCenter, 0, 0, 240, 320);

        // Each branch returns, so only one key is handled per frame; with only two rows, either
        // direction key simply toggles between 0 and 1.
        if (GameCanvas.isKeyPressed(5))
        {
            cursorRow = cursorRow <= 0 ? 1 : cursorRow - 1;
            return;
        }

        if (GameCanvas.isKeyPressed(10))
        {
            cursorRow = cursorRow > 0 ? 0 : cursorRow + 1;
            return;
        }

        // On confirm, row 0 sets both the grid sub-state and its return state to mapWidth, while
        // row 1 calls compactItems. In both cases cellData is then refilled and the grid is
        // scrolled to the top.
        if (GameCanvas.isKeyPressed(1114112))
        {
            autoScroll = false;

            switch ((cursorRow))
            {
                case 0:
                    scrollSpeed = mapHeight = mapWidth;
                    break;

                case 1:
                    compactItems();
                    break;

            }

            // Both lists fill exactly 20 entries, which matches the 5-by-2 grid at scroll offsets
            // 0, 5 and 10.
            cellIndex = 0;

            switch ((mapWidth))
            {
                case 0:
                    // List 0 holds ids 20 to 39, each with 0x63 in the count byte; for example,
                    // cellIndex 3 gives 23 + 0x6300 = 0x6317.
                    for (; cellIndex < 20; cellIndex++)
                    {
                        cellData[cellIndex] = (cellIndex + 20);
                        cellData[cellIndex] += 0x6300;
                    }
                    break;

                // List 1 gives cells 0..9 ids 0..9 and cells 10..13 ids 15..18, while cells 14..19
                // are 0, so their count is empty and drawItemList skips them. For example,
                // cellIndex 12 becomes 17 + 0x6300 = 0x6311.
                case 1:
                    for (; cellIndex < 20; cellIndex++)
                    {
                        if (cellIndex >= 14)
                        {
                            cellData[cellIndex] = 0;
                            cellData[cellIndex] = cellData[cellIndex];
                        }
                        else
                        {
                            if (cellIndex <= 9)
                            {
                                cellData[cellIndex] = cellIndex;
                            }
                            else
                            {
                                cellData[cellIndex] = (cellIndex + 5);
                            }

                            cellData[cellIndex] += 0x6300;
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
     * open quantity or message dialog, then applies one key press for the current scrollSpeed
     * sub-state.
     */
    static void drawItemList(Graphics g)
    {
        resetClip(g);
        drawHeader(g);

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

            // Each index is clamped to the last cellData entry so that reads stay inside the
            // array; the three lookups decode a single packed entry.
            bulletSpeed = (cellData[r + scrollIndex > cellData.length - 1 ? cellData.length - 1 : r + scrollIndex] & 0xFF);
            bulletTimer = (cellData[r + scrollIndex > cellData.length - 1 ? cellData.length - 1 : r + scrollIndex] >> 8);
            bulletDelay = (cellData[r + scrollIndex > cellData.length - 1 ? cellData.length - 1 : r + scrollIndex] & 0xFF);

            if (bulletTimer != 0)
            {
                // r % 5 picks the column and r / 5 the row; for example, r = 7 draws in column 2
                // of the second row.
                GameCanvas.actors[9].drawFrame(0, bulletSpeed, 37 + panelX - 20 + (r % 5 * cellWidth), panelY + 70 + (r / 5 * cellHeight), false, false);
            }

            // Stops after the last entry when fewer than ten remain.
            if ((r + scrollIndex > cellData.length - 1 ? cellData.length - 1 : r + scrollIndex) == cellData.length - 1)
            {
                break;
            }
        }

        if (!listEnded && scrollIndex + cursorPos <= 20)
        {

            // A description is shown only for an entry with a nonzero count.
            if ((cellData[scrollIndex + cursorPos] >> 8) != 0)
            {
                g.setClip(0, 0, 240, 320);
                drawWrappedTextHeight(GameCanvas.textA[((cellData[scrollIndex + cursorPos] & 0xFF) << 1)], g, panelX + 55, 52 + panelY + 122, 240, 0xFF7740, 64 + 4, 0, 0, 240, 320);

                // The description is clipped to a 48-pixel window starting at panelY + 182 and
                // shifted down by blinkTimer.
                int textHeight = drawWrappedTextHeight(GameCanvas.textA[((cellData[scrollIndex + cursorPos] & 0xFF) << 1) + 1], g, 120, panelY + 190 + blinkTimer, 180, 0x00FFFF, alignCenter, 0, 0 + 182 + panelY, 240, 48);

                // Text taller than 44 pixels scrolls up 4 pixels per frame. Once the offset
                // reaches -textHeight it jumps to +textHeight and scrolls in again from below; for
                // example, a height of 60 cycles 0, -4, ... -60, then 60.
                if (textHeight > 44)
                {
                    if (blinkTimer > -textHeight)
                    {
                        blinkTimer -= 4;
                    }
                    else
                    {
                        blinkTimer = textHeight;
                    }
                }

            }
        }

        // The cursor sprite uses the same column and row mapping as the cells.
        GameCanvas.actors[0].drawFrame(0, 1, panelX + 11 + ((cursorPos % 5) * cellWidth), panelY + 62 + ((cursorPos / 5) * cellHeight), false, false);

        // Dialogs are painted before input is handled, so tileCount already matches the shown
        // quantity when the confirm key compares it with gold.
        switch (scrollSpeed)
        {
            case 2:
                {
                    // Total price is the experienceTable entry for the item id times the quantity;
                    // for example, 15 per unit and 4 units gives 60.
                    r = cellData[scrollIndex + cursorPos] & 0xFF;
                    tileCount = GameCanvas.experienceTable[r] * mapLayer;
                    g.setClip(0, 0, 240, 320);
                    drawRoundedBox(panelX + 33, panelY + 68, panelWidth2 - 66, panelHeight2 - 166, 0xCCFFFFFF, g);
                    drawRoundedBox(panelX + 35, panelY + 70, panelWidth2 - 70, panelHeight2 - 170, 0x77365842, g);

                    drawWrappedTextHeight(GameCanvas.textA[((cellData[scrollIndex + cursorPos] & 0xFF) << 1)], g, 120, panelY + 90, 240, 0x00FF00, 64 + 1, 0, 0, 240, 320);

                    GameCanvas.actors[0].drawFrame(0, 0, (screenWidth / 2) + 10, panelY + 100, false, false);

                    GameCanvas.actors[0].drawFrame(0, 0, (screenWidth / 2) - 10, panelY + 100, true, false);

                    g.setClip(0, 0, 240, 240);

                    // Single-digit quantities are padded with a 0 drawn 8 pixels to the left, so 7
                    // shows as 07.
                    if (mapLayer < 10)
                    {
                        drawNumber(0, 12, screenWidth / 2, panelY + 103, 72, g);
                    }

                    drawNumber(mapLayer, 12, (screenWidth / 2) + 8, panelY + 103, 72, g);

                    GameCanvas.actors[9].drawFrame(0, 43,  + (screenWidth / 2) - 40, panelY + 120, false, false);

                    drawNumber(tileCount, 12, panelX + 90, panelY + 123, 64 + 4, g);
                }
                break;

            // Confirmation dialog showing the quantity just acquired.
            case 3:
                {
                    g.setClip(0, 0, 240, 320);
                    drawRoundedBox(panelX + 33, panelY + 68, panelWidth2 - 66, panelHeight2 - 176, 0xCCFFFFFF, g);
                    drawRoundedBox(panelX + 35, panelY + 70, panelWidth2 - 70, panelHeight2 - 180, 0x77365842, g);

                    drawWrappedTextHeight(GameCanvas.textA[((cellData[scrollIndex + cursorPos] & 0xFF) << 1)], g, 120, panelY + 90, 240, 0x00FF00, 64 + 1, 0, 0, 240, 320);

                    GameCanvas.actors[3].drawFrame(0, 27, panelX + 70, panelY + 98, false, false);

                    drawNumber(mapLayer, 12, panelX + 103, panelY + 98, 64 + 8, g);

                }
                break;

            // Not-enough-gold dialog with the fixed message textA[182].
            case 4:
                {
                    resetClip(g);
                    drawRoundedBox(panelX + 33, panelY + 68, panelWidth2 - 66, panelHeight2 - 176, 0xCCFFFFFF, g);
                    drawRoundedBox(panelX + 35, panelY + 70, panelWidth2 - 70, panelHeight2 - 180, 0x77365842, g);
                    drawWrappedTextHeight(GameCanvas.textA[182], g, 120, panelY + 90, 115, 0x00FF00, 64 + 1, 0, 0, 240, 320);

                }
                break;
        }


        switch (scrollSpeed)
        {
            case 0:
            case 1:

                // Moving up from the top row scrolls the list back one row, but never below 0;
                // from the bottom row the cursor just moves up five cells.
                if (GameCanvas.isKeyPressed(1))
                {
                    if (cursorPos <= 4)
                    {
                        scrollIndex = (scrollIndex - 5 < 0) ? scrollIndex : (scrollIndex - 5);
                    }
                    else
                    {
                        cursorPos = ((cursorPos - 4 - 1) < (0)) ? (cursorPos) : (cursorPos - 4 - 1);
                    }

                    blinkTimer = 0;

                }
                else if (GameCanvas.isKeyPressed(131072))
                {
                    blinkTimer = 0;
                    GameCanvas.setGameState(GameCanvas.previousState);

                }
                else if (GameCanvas.isKeyPressed(8))
                {
                    // Moving right from cell 9 scrolls one row forward while scrollIndex + 5 stays
                    // at most 11, then lands on cell 5. From cell 4 the cursor moves to 5, the
                    // start of the next row. For example, cursor 9 at offset 0 gives offset 5 and
                    // cursor 5.
                    if (cursorPos == 9)
                    {
                        scrollIndex = (scrollIndex + 5 <= 11) ? (scrollIndex + 5) : scrollIndex;
                    }

                    cursorPos = (cursorPos >= 9 ? 5 : cursorPos + 1);

                    blinkTimer = 0;
                }
                else if (GameCanvas.isKeyPressed(4))
                {
                    // Moving left from cell 0 scrolls back one row and lands on cell 4, the end of
                    // the top row.
                    if (cursorPos == 0)
                    {
                        scrollIndex = (scrollIndex - 5 < 0) ? scrollIndex : (scrollIndex - 5);
                    }

                    cursorPos = (cursorPos <= 0 ? 4 : cursorPos - 1);

                    blinkTimer = 0;
                }
                else if (GameCanvas.isKeyPressed(2))
                {
                    // Moving down from the bottom row scrolls forward one row; from the top row
                    // the cursor drops five cells.
                    if (cursorPos > 4)
                    {
                        scrollIndex = (scrollIndex + 5 <= 11) ? (scrollIndex + 5) : scrollIndex;
                    }
                    else
                    {
                        cursorPos = ((cursorPos + 4 + 1) > (9)) ? (cursorPos) : (cursorPos + 4 + 1);
                    }

                    blinkTimer = 0;
                }
                else if (GameCanvas.isKeyPressed(1114112))
                {
                    // Confirm opens the quantity dialog only for an entry with a positive count.
                    if ((cellData[scrollIndex + cursorPos] >> 8) <= 0)
                    {
                        return;
                    }

                    scrollSpeed = 2;

                }
                break;

            case 2:

                // Left and right step the quantity by one and wrap between 1 and 99. Up adds 10,
                // or falls back to the units digit, so 95 becomes 5. Down subtracts 10, or adds 90
                // when that would go negative, so 5 becomes 95.
                if (GameCanvas.isKeyPressed(4))
                {
                    mapLayer = (mapLayer <= 1) ? 99 : mapLayer - 1;

                }
                else if (GameCanvas.isKeyPressed(8))
                {
                    mapLayer = (mapLayer >= 99) ? 1 : mapLayer + 1;

                }
                else if (GameCanvas.isKeyPressed(1))
                {
                    mapLayer = (mapLayer + 10 < 99) ? (mapLayer + 10) : (mapLayer % 10);

                }
                else if (GameCanvas.isKeyPressed(2))
                {
                    mapLayer = (mapLayer - 10 < 0) ? (mapLayer + 90) : (mapLayer - 10);

                }
                else if (GameCanvas.isKeyPressed(1114112))
                {
                    // Gold is deducted here, but the inventory count is raised only when the
                    // confirmation is dismissed in state 3.
                    if (gold >= tileCount)
                    {
                        gold -= tileCount;
                        scrollSpeed = 3;
                    }
                    else
                    {
                        scrollSpeed = 4;
                    }

                }
                else if (GameCanvas.isKeyPressed(131072))
                {
                    // Cancel returns to the browse state stored in mapHeight, and mapLayer keeps
                    // its value.
                    scrollSpeed = mapHeight;

                }
                break;

            case 3:

                if (GameCanvas.isAnyKeyPressed())
                {
                    scrollSpeed = mapHeight;

                    // Adds the quantity to the count bits of inventory[id], indexing inventory
                    // directly by item id; for example, 5 units add 5 << 8 = 1280.
                    GameCanvas.inventory[(cellData[scrollIndex + cursorPos] & 0xFF)] = GameCanvas.inventory[(cellData[scrollIndex + cursorPos] & 0xFF)] + (mapLayer << 8);

                    mapLayer = 1;
                }
                break;

            case 4:

                if (GameCanvas.isAnyKeyPressed())
                {
                    scrollSpeed = mapHeight;

                    mapLayer = 1;
                }
                break;
        }
    }

    /**
     * Paints the frame shared by both grids: nested boxes, title bar, scroll bar, ten empty slot
     * squares, the gold readout and the lower text area. It reads state but changes none.
     */
    private static void drawHeader(Graphics g)
    {
        resetClip(g);

        // Each box is inset by borderWidth on every side, which is why the sizes shrink by <<1 and
        // <<2. For example, borderWidth 3 makes the inner box 12 pixels narrower than the outer
        // one.
        drawRoundedBox(panelX, panelY + 26, panelWidth2, panelHeight2 - 26, panelColor, g);
        drawRoundedBox(panelX + borderWidth, panelY + borderWidth + 26, panelWidth2 - (borderWidth << 1), panelHeight2 - (borderWidth << 1) - 26, borderColor, g);
        drawRoundedBox(panelX + (borderWidth << 1), panelY + (borderWidth << 1) + 26, panelWidth2 - (borderWidth << 2), panelHeight2 - (borderWidth << 2) - 26, innerColor, g);

        resetClip(g);

        g.setColor(0x39241C);
        g.fillRect(panelX + 10, panelY + 35, panelWidth2 - 20, 20);

        // The title follows the same mapWidth choice as drawMainPanel.
        if (mapWidth == 0)
        {
            drawFontString(GameCanvas.textA[147], 120, panelY + 33, 17, g, 0xFFFF, 0x452E2B, font);
        }
        else
        {
            drawFontString(GameCanvas.textA[148], 120, panelY + 33, 17, g, 0xFFFF, 0x452E2B, font);
        }

        resetClip(g);
        drawRoundedBox(panelX + (borderWidth << 2), panelY + 60, barWidth2, 88, barColor, g);

        resetClip(g);

        g.setColor(0x39241C);
        // The scroll-bar track is 63 pixels tall, and the 10-pixel thumb moves 9 pixels per row
        // scrolled; for example, scrollIndex 10 places it 18 pixels down.
        g.fillRect(panelX + barWidth2, panelY + 88 - 20, 4, 63);

        g.setColor(0xBD6600);
        g.fillRect(panelX + barWidth2, panelY + 88 - 20 + (scrollIndex / 5 * 9), 4, 10);

        // 5-by-2 slot backgrounds, each 30 pixels square, on a 32-pixel column pitch (r << 5) and
        // a 33-pixel row pitch.
        for (int r = 0; r < 5; r++)
        {
            for (int r2 = 0; r2 < 2; r2++)
            {
                resetClip(g);
                g.setColor(0x302422);
                g.fillRect(panelX + (borderWidth * 5) + (r << 5), panelY + 65 + (r2 * 33), 30, 30);
            }
        }

        GameCanvas.actors[9].drawFrameTo(0, 43,  + panelX + 50, panelY + 88 + 42, false, false, g);
        // Current gold is drawn beside actors[9] frame 43, the same frame the price dialogs use.
        drawNumber(gold, 12, panelX + 90, panelY + 88 + 45, 64 + 4, g);

        resetClip(g);
        drawRoundedBox(panelX + (borderWidth << 2), panelY + 60 + 88 + 3, barWidthBottom, 85, barColor, g);
    }

    /**
     * Paints the giving-up grid through drawItemList2 and drawCursor, plus any open dialog, then
     * applies one key for the routeCount sub-state. The entry in use is always
     * itemSlots[scrollIndex + cursorColumn].
     */
    static void drawDetail(Graphics g)
    {
        resetClip(g);
        drawHeader(g);
        drawItemList2(g);
        drawCursor();

        switch (routeCount)
        {
            case 1:
                {
                    // Payout is a quarter of the experienceTable entry, rounded down before
                    // multiplying by the quantity; for example, 10 per unit gives 2, so 3 units
                    // pay 6.
                    int r = itemSlots[(scrollIndex + cursorColumn)] & 0xFF;
                    tileCount = (GameCanvas.experienceTable[r] / 4) * mapLayer;
                    g.setClip(0, 0, 240, 320);
                    drawRoundedBox(panelX + 33, panelY + 68, panelWidth2 - 66, panelHeight2 - 176, 0xCCFFFFFF, g);
                    drawRoundedBox(panelX + 35, panelY + 70, panelWidth2 - 70, panelHeight2 - 180, 0x77365842, g);

                    drawWrappedTextHeight(GameCanvas.textA[((itemSlots[(scrollIndex + cursorColumn)] & 0xFF) << 1)], g, 120, panelY + 90, 240, 0x00FF00, 64 + 1, 0, 0, 240, 320);

                    GameCanvas.actors[0].drawFrame(0, 0, (screenWidth / 2) + 10, panelY + 100, false, false);

                    GameCanvas.actors[0].drawFrame(0, 0, (screenWidth / 2) - 10, panelY + 100, true, false);

                    g.setClip(0, 0, 240, 240);

                    if (mapLayer < 10)
                    {
                        drawNumber(0, 12, screenWidth / 2, panelY + 103, 72, g);
                    }

                    drawNumber(mapLayer, 12, (screenWidth / 2) + 8, panelY + 103, 72, g);

                    GameCanvas.actors[9].drawFrame(0, 43,  + (screenWidth / 2) - 40, panelY + 120, false, false);

                    drawNumber(tileCount, 12, panelX + 120, panelY + 123, 64 + 8, g);
                }
                break;

            // Shows the tileCount from the last state-1 frame, which is exactly the amount just
            // added to gold.
            case 2:
                {
                    g.setClip(0, 0, 240, 320);
                    drawRoundedBox(panelX + 33, panelY + 68, panelWidth2 - 66, panelHeight2 - 176, 0xCCFFFFFF, g);
                    drawRoundedBox(panelX + 35, panelY + 70, panelWidth2 - 70, panelHeight2 - 180, 0x77365842, g);

                    GameCanvas.actors[9].drawFrame(0, 43,  + panelX + 50, panelY + 90, false, false);

                    GameCanvas.actors[3].drawFrame(0, 27, panelX + 80, panelY + 93, false, false);

                    drawNumber(tileCount, 12, panelX + 133, panelY + 93, 64 + 8, g);
                }
                break;

            case 3:
                {
                    g.setClip(0, 0, 240, 320);
                    drawRoundedBox(panelX + 33, panelY + 68, panelWidth2 - 66, panelHeight2 - 176, 0xCCFFFFFF, g);
                    drawRoundedBox(panelX + 35, panelY + 70, panelWidth2 - 70, panelHeight2 - 180, 0x77365842, g);

                    // Refusal message textA[183].
                    drawWrappedTextHeight(GameCanvas.textA[183], g, 120, panelY + 90, 115, 0x00FF00, 64 + 1, 0, 0, 240, 320);

                }
                break;
        }

        // Grid navigation works as in drawItemList, but scrolling forward is allowed while
        // scrollIndex + 5 is at most 30, so the offset can reach 30 and the entry index 39.
        switch (routeCount)
        {
            case 0:

                if (GameCanvas.isKeyPressed(1))
                {
                    if (cursorColumn <= 4)
                    {
                        scrollIndex = (scrollIndex - 5 < 0) ? scrollIndex : (scrollIndex - 5);
                    }
                    else
                    {
                        cursorColumn = ((cursorColumn - 4 - 1) < (0)) ? (cursorColumn) : (cursorColumn - 4 - 1);
                    }

                    blinkTimer = 0;

                }
                else if (GameCanvas.isKeyPressed(131072))
                {
                    GameCanvas.setGameState(GameCanvas.previousState);

                }
                else if (GameCanvas.isKeyPressed(8))
                {
                    if (cursorColumn == 9)
                    {
                        scrollIndex = (scrollIndex + 5 <= 30) ? (scrollIndex + 5) : scrollIndex;
                    }

                    cursorColumn = (cursorColumn >= 9 ? 5 : cursorColumn + 1);

                    blinkTimer = 0;
                }
                else if (GameCanvas.isKeyPressed(4))
                {
                    if (cursorColumn == 0)
                    {
                        scrollIndex = (scrollIndex - 5 < 0) ? scrollIndex : (scrollIndex - 5);
                    }

                    cursorColumn = (cursorColumn <= 0 ? 4 : cursorColumn - 1);

                    blinkTimer = 0;
                }
                else if (GameCanvas.isKeyPressed(2))
                {
                    if (cursorColumn > 4)
                    {
                        scrollIndex = (scrollIndex + 5 <= 30) ? (scrollIndex + 5) : scrollIndex;
                    }
                    else
                    {
                        cursorColumn = ((cursorColumn + 4 + 1) > (9)) ? (cursorColumn) : (cursorColumn + 4 + 1);
                    }

                    blinkTimer = 0;
                }
                else if (GameCanvas.isKeyPressed(1114112))
                {
                    // Confirm is refused (state 3) when the id matches a nonzero costTable2 entry
                    // at dataIndexB, armorSlot, accessorySlot or index 0, or when it is id 4 with
                    // anchorY 10000 or id 5 with anchorY 100000. Otherwise an entry with a
                    // positive count opens the quantity dialog. The break leaves the switch.
                    if (scrollIndex + cursorColumn <= 39)
                    {
                        if (((itemSlots[(scrollIndex + cursorColumn)] & 0xFF) == costTable2[dataIndexB] && costTable2[dataIndexB] != 0) || ((itemSlots[(scrollIndex + cursorColumn)] & 0xFF) == costTable2[armorSlot] && costTable2[armorSlot] != 0) || ((itemSlots[(scrollIndex + cursorColumn)] & 0xFF) == costTable2[accessorySlot] && costTable2[accessorySlot] != 0) || (itemSlots[(scrollIndex + cursorColumn)] & 0xFF) == costTable2[0] && costTable2[0] != 0 || anchorY == 10000 && (itemSlots[(scrollIndex + cursorColumn)] & 0xFF) == 4 || anchorY == 100000 && (itemSlots[(scrollIndex + cursorColumn)] & 0xFF) == 5)
                        {
                            routeCount = 3;
                            break;

                        }
                        else if (scrollIndex + cursorColumn <= 80)
                        {
                            if ((itemSlots[(scrollIndex + cursorColumn)] >> 8) > 0)
                            {
                                routeCount = 1;
                            }
                        }
                    }
                }
                break;

            case 1:

                // Back closes the quantity dialog without resetting mapLayer.
                if (GameCanvas.isKeyPressed(131072))
                {
                    routeCount = 0;

                }
                else if (GameCanvas.isKeyPressed(4))
                {
                    // The quantity is held within the owned count: stepping below 1 wraps to 99
                    // and is then clamped to the count, so with 12 owned, 1 goes to 12.
                    mapLayer = (mapLayer <= 1) ? 99 : mapLayer - 1;

                    if (mapLayer > (itemSlots[(scrollIndex + cursorColumn)] >> 8))
                    {
                        mapLayer = (itemSlots[(scrollIndex + cursorColumn)] >> 8);
                    }

                }
                else if (GameCanvas.isKeyPressed(8))
                {
                    // Stepping above the owned count wraps to 1; for example, with 12 owned, 12
                    // goes to 1.
                    mapLayer = (mapLayer >= 99) ? 1 : mapLayer + 1;

                    if (mapLayer > (itemSlots[(scrollIndex + cursorColumn)] >> 8))
                    {
                        mapLayer = 1;
                    }

                }
                else if (GameCanvas.isKeyPressed(1))
                {
                    // Adding 10 past the owned count also resets the quantity to 1.
                    mapLayer = (mapLayer + 10 < 99) ? (mapLayer + 10) : (mapLayer % 10);

                    if (mapLayer > (itemSlots[(scrollIndex + cursorColumn)] >> 8))
                    {
                        mapLayer = 1;
                    }

                }
                else if (GameCanvas.isKeyPressed(2))
                {
                    // Subtracting 10 below zero adds 90 instead, and the result is then clamped to
                    // the owned count.
                    mapLayer = (mapLayer - 10 < 0) ? (mapLayer + 90) : (mapLayer - 10);

                    if (mapLayer > (itemSlots[(scrollIndex + cursorColumn)] >> 8))
                    {
                        mapLayer = (itemSlots[(scrollIndex + cursorColumn)] >> 8);
                    }

                }
                else if (GameCanvas.isKeyPressed(1114112))
                {
                    // Gold is credited at once, but the item count is reduced only when the
                    // message is dismissed.
                    if ((itemSlots[(scrollIndex + cursorColumn)] >> 8) >= mapLayer)
                    {
                        routeCount = 2;

                        gold += tileCount;
                    }
                }
                break;

            case 2:

                if (GameCanvas.isAnyKeyPressed())
                {
                    routeCount = 0;

                    // Subtracts the quantity from the count bits of the inventory entry whose low
                    // byte is this id. That entry is found by indexOfItem rather than by indexing
                    // with the id, and compactItems runs afterwards.
                    GameCanvas.inventory[indexOfItem((itemSlots[(scrollIndex + cursorColumn)] & 0xFF))] = GameCanvas.inventory[indexOfItem((itemSlots[(scrollIndex + cursorColumn)] & 0xFF))] - (mapLayer << 8);

                    mapLayer = 1;

                    compactItems();
                }
                break;

            case 3:

                if (GameCanvas.isAnyKeyPressed())
                {
                    routeCount = 0;
                }
                // The quantity is reset on every frame the refusal message is shown, not only when
                // it is dismissed.
                mapLayer = 1;
                break;
        }
    }

    /**
     * Scans the first 40 inventory entries for one whose low byte equals id, returning the first
     * match or -1 when none matches.
     */
    private static int indexOfItem(int id)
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

}
