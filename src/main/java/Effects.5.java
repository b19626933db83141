/*
 * Runs an in-game menu screen with four tabs. Each render call draws a framed panel, the tab icons
 * and a title, then the body of the current page, and finally reads keys and updates shared static
 * state that the next call draws. Two fields drive it: alertCode picks what is drawn and
 * alertStatus picks how keys are handled. They are usually set together, except in status 10,
 * where alertCode is the highlighted tab and alertStatus stays 10 until a tab is entered. Item
 * entries are packed ints, with the id in the low 8 bits and the count above it, and changes go to
 * GameCanvas.inventory, the stat arrays and gold.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Effects
  implements Tables
{
  public static int stage = 0;
  public static int selection = 0;
  public static int subSelection = 0;
  public static int pageIndex = 0;
  public static int itemCount = 0;
  public static boolean active;
  public static boolean visible;
  public static int timer;
  static int animCountA;
  static int pickedTypeA;
  static int stateR;
  static int fadeStep;
  static int frameCounter;
  static int cursor;
  static int flashTimer;
  /**
   * Page whose title and body are drawn; while alertStatus is 10 it is also the highlighted tab, 0
   * to 3.
   */
  private static byte alertCode;
  /**
   * Input mode read by the key switch at the end of render; 10 means the tab row has focus, and
   * any other value is the page or dialog that handles keys.
   */
  private static int alertStatus;
  /**
   * While true, the page 3 cursor can move up but not down.
   */
  private static boolean confirmPending;
  /**
   * Row selected on page 3, kept between 0 and lastItemIndex by the key handling.
   */
  private static int listCursor;
  /**
   * Reset to 0 whenever page 3 input moves the cursor, toggles confirmPending or leaves the
   * screen.
   */
  static int elapsed;
  private static int lastItemIndex;
  /**
   * Panel geometry and colours: the frame is three nested boxes each inset by borderWidth, and
   * most body elements are placed relative to panelX and panelY.
   */
  private static int panelX;
  private static int panelY;
  private static int panelWidth2;
  private static int panelHeight2;
  private static int borderWidth;
  private static int panelColor;
  private static int borderColor;
  private static int innerColor;
  /**
   * Chooses which of two descriptions the stats page shows and which side its marker is drawn on;
   * key 12 flips it in statuses 2 and 14.
   */
  private static boolean colorValid;
  /**
   * Horizontal offset of the scrolling description on the stats page, added to the screen centre.
   */
  private static int barX2;
  static int clipMode;
  static int cursorColumn;
  /**
   * Selected cell on the equip page, 0 to 3, laid out as two rows of two, so subtracting 2 moves
   * up a row.
   */
  private static int equipSlot;
  /**
   * Index into costTable2 for items with ids 30 to 34; armorSlot and accessorySlot below play the
   * same role for ids 20 to 24 and 25 to 29.
   */
  private static int dataIndexB;
  private static int armorSlot;
  private static int accessorySlot;
  /**
   * Entries indexed by equipSlot; a nonzero entry lets the confirm key offer to unequip, and the
   * entry itself is passed to unequipItem.
   */
  static int[] costTable2;
  /**
   * Spent on stat upgrades; a purchase needs gold at least equal to costCurrent.
   */
  static int gold;
  /**
   * First item index of the visible part of the item list, moved in steps of 5 between 0 and 30.
   */
  static int scrollIndex;
  /**
   * Cleared on every cursor move in the item list.
   */
  private static int blinkTimer;
  /**
   * Cell within the visible item list, 0 to 9: cells 0 to 4 form the top row and 5 to 9 the bottom
   * row.
   */
  static int focusIndex;
  /**
   * Packed entries read at scrollIndex + focusIndex, which the key handling keeps within 0 to 39.
   */
  private static int[] itemSlots;
  /**
   * Set to 10000 or 100000 by items 4 and 5, and cleared only by the same item that set it.
   */
  static int anchorY;
  /**
   * Amount one upgrade adds to a stat, and also the divisor that turns a stat value into the
   * number of upgrades already bought.
   */
  private static int[] damageValues;
  /**
   * Stat values raised by upgrades when Actor.playerType is 11.
   */
  static int[] menuItems;
  static int[] itemFlags;
  /**
   * Stat values raised by upgrades when Actor.playerType is 12.
   */
  static int[] itemLevels;
  /**
   * Base upgrade price; bossMaxHp is the extra charged per upgrade already bought.
   */
  private static int bossHp;
  private static int bossMaxHp;
  /**
   * Price shown on page 16 and charged when it is confirmed.
   */
  private static int costCurrent;
  /**
   * Bit 0x4 is set when item 18 is used.
   */
  static int dirtyFlags;
  /**
   * Submenu kind for the selected item, chosen from its id range when the list is confirmed.
   */
  private static int routeStep;
  /**
   * Selected option inside the item submenu; its range depends on routeStep.
   */
  private static int routeLength;
  /**
   * Vertical reference for the submenu labels, drawn at offsets -28, -3 and +22, which are 25
   * pixels apart to match the highlight bar.
   */
  private static int cursorYPos;
  /**
   * Set when item 17 is used, to 117 plus GameCanvas.randomRange(0, 9); enemyDelay is cleared at
   * the same time.
   */
  static int enemySpawnX;
  static int enemyDelay;
  /**
   * Used to centre the stats page layout horizontally.
   */
  private static int screenWidth;
  private static Font font;
  public static int currentLevel;
  
  // Draws the menu screen for the current page and then handles its key input.
  public static void render(Graphics graphics)
  {
    // The three boxes shrink by borderWidth per side each time so they nest: with borderWidth 3
    // the middle box is 6 pixels narrower and the inner box 12 pixels narrower than the outer one.
    resetClip(graphics);
    
    Graphics graphics1 = graphics;
    drawRoundedBox(panelX, panelY, panelWidth2, panelHeight2, panelColor, graphics1);
    drawRoundedBox(panelX + borderWidth, panelY + borderWidth, panelWidth2 - (borderWidth << 1), panelHeight2 - (borderWidth << 1), borderColor, graphics1);
    drawRoundedBox(panelX + (borderWidth << 1), panelY + (borderWidth << 1), panelWidth2 - (borderWidth << 2), panelHeight2 - (borderWidth << 2), innerColor, graphics1);
    // In tab mode a square is drawn behind the icon for alertCode; tabs are 39 pixels apart, so
    // alertCode 2 puts it at panelX + 105.
    if (alertStatus == 10)
    {
      resetClip(graphics1);
      graphics1.setColor(16772972);
      graphics1.fillRect(panelX + 27 + alertCode * 39, panelY + 6, 30, 30);
    }
    // Tab icons are frames 8 to 11 of actor 0, at the same 39-pixel spacing as the highlight.
    GameCanvas.actors[0].drawFrame(0, 8, panelX + 30, panelY + 6, false, false, graphics1);
    GameCanvas.actors[0].drawFrame(0, 9, panelX + 30 + 39, panelY + 6, false, false, graphics1);
    GameCanvas.actors[0].drawFrame(0, 10, panelX + 30 + 78, panelY + 6, false, false, graphics1);
    GameCanvas.actors[0].drawFrame(0, 11, panelX + 28 + 117, panelY + 6, false, false, graphics1);
    
    resetClip(graphics1);
    graphics1.setColor(3613975);
    graphics1.fillRect(panelX + 20, panelY + 35, panelWidth2 - 40, 23);
    // Pages 11 and 15 to 18 are dialogs opened from page 1 and share its title; page 12 opens from
    // page 0 and shares its title.
    switch (alertCode)
    {
	    case 0: 
	    case 12: 
	    drawFontString(GameCanvas.textA[140], 120, panelY + 35, 17, graphics1, 65535, 4533803, font);
	    
	    break;
	    case 1: 
	    case 11: 
	    case 15: 
	    case 16: 
	    case 17: 
	    case 18: 
	    drawFontString(GameCanvas.textA[139], 120, panelY + 35, 17, graphics1, 65535, 4533803, font);
	    
	    break;
	    case 2: 
	    drawFontString(GameCanvas.textA[143], 120, panelY + 35, 17, graphics1, 65535, 4533803, font);
	    
	    break;
	    case 3: 
	    drawFontString(GameCanvas.textA[142], 120, panelY + 35, 17, graphics1, 65535, 4533803, font);
    }
    
    // Dialog pages first draw the page they open from and then overlay their own box.
    switch (alertCode)
    {
    case 0: 
      drawEquipPanel(graphics);
      
      break;
    case 1: 
      drawProgressPanel(graphics);
      
      break;
    case 2: 
    case 14: 
      // Stats page, also drawn for status 14: updatePoseFrame runs first, then in statuses 2 and
      // 14 actor 0 frame 0 is drawn twice, the first one flipped, either side of centre.
      updatePoseFrame();
      
      Graphics graphics2 = graphics;
      int textWidth = 0;
      resetClip(graphics2);
      drawRoundedBox(panelX + 15, panelY + 100, panelWidth2 - 30, 30, panelColor, graphics2);
      drawRoundedBox(80, panelY + 60, 80, 45, panelColor, graphics2);
      if ((alertStatus == 2) || (alertStatus == 14))
      {
        GameCanvas.actors[0].drawFrame(0, 0, screenWidth / 2 - 25, panelY + 80, true, false, graphics2);
        GameCanvas.actors[0].drawFrame(0, 0, screenWidth / 2 + 25, panelY + 80, false, false, graphics2);
      }
      resetClip(graphics2);
      // Label is textA[157] followed by Actor.multiplier.
      drawFontString(new StringBuffer().append(GameCanvas.textA[157]).append(Actor.multiplier).toString(), 180, panelY + 105, 24, graphics2, 65535, 4533803, font);
      
      // Only player types 11 and 12 get a picture and name here; any other type leaves these areas
      // empty.
      switch (Actor.playerType)
      {
      case 11: 
        GameCanvas.actors[9].drawFrame(0, 41, screenWidth / 2 - 19, panelY + 68, false, false, graphics2);
        GameCanvas.actors[11].drawFrame(0, 6, screenWidth / 2, panelY + 95, false, false, graphics2);
        resetClip(graphics2);
        drawFontString(GameCanvas.textA[149], 60, panelY + 105, 20, graphics2, 65535, 4533803, font);
        
        break;
      case 12: 
        GameCanvas.actors[9].drawFrame(0, 42, screenWidth / 2 - 18, panelY + 68, false, false, graphics2);
        GameCanvas.actors[12].drawFrame(0, 0, screenWidth / 2, panelY + 98, false, false, graphics2);
        resetClip(graphics2);
        drawFontString(GameCanvas.textA[151], 60, panelY + 105, 20, graphics2, 65535, 4533803, font);
      }
      
      switch (Actor.playerType)
      {
      case 11: 
        GameCanvas.actors[9].drawFrame(0, 45, screenWidth / 2 - 70, panelY + 70, false, false, graphics2);
        GameCanvas.actors[9].drawFrame(0, 44, screenWidth / 2 + 45, panelY + 70, false, false, graphics2);
        
        break;
      case 12: 
        GameCanvas.actors[9].drawFrame(0, 46, screenWidth / 2 - 70, panelY + 70, false, false, graphics2);
        GameCanvas.actors[9].drawFrame(0, 47, screenWidth / 2 + 45, panelY + 70, false, false, graphics2);
      }
      
      // Marker goes right of centre when colorValid is true and left otherwise, matching the
      // description chosen below.
      if ((alertStatus == 2) || (alertStatus == 14)) {
        if (colorValid) {
          GameCanvas.actors[0].drawFrame(0, 1, screenWidth / 2 + 40, panelY + 65, false, false, graphics2);
        } else {
          GameCanvas.actors[0].drawFrame(0, 1, screenWidth / 2 - 75, panelY + 65, false, false, graphics2);
        }
      }
      resetClip(graphics2);
      drawRoundedBox(panelX + 5, panelY + 53 + 75 + 3, panelWidth2 - 10, 45, panelColor, graphics2);
      drawRoundedBox(panelX + 5, panelY + 41 + 75 + 55 + 6, panelWidth2 - 10, 20, panelColor, graphics2);
      // Type 11 reads Actor.enemy.cooldowns and type 12 reads Actor.rival.cooldowns; both fill a
      // two-by-two grid with indices 0 and 2 on the left and 1 and 3 on the right.
      switch (Actor.playerType)
      {
      case 11: 
        drawFontString(new StringBuffer().append(GameCanvas.textA[132]).append("  ").append(Actor.enemy.cooldowns[0]).toString(), 40, panelY + 53 + 75 + 3, 20, graphics2, 65535, 4533803, font);
        
        drawFontString(new StringBuffer().append(GameCanvas.textA[136]).append("  ").append(Actor.enemy.cooldowns[2]).toString(), 40, panelY + 53 + 75 + 23, 20, graphics2, 65535, 4533803, font);
        
        drawFontString(new StringBuffer().append(GameCanvas.textA[133]).append("  ").append(Actor.enemy.cooldowns[1]).toString(), 200, panelY + 53 + 75 + 3, 24, graphics2, 65535, 4533803, font);
        
        drawFontString(new StringBuffer().append(GameCanvas.textA[137]).append("  ").append(Actor.enemy.cooldowns[3]).toString(), 200, panelY + 53 + 75 + 23, 24, graphics2, 65535, 4533803, font);
        
        if (colorValid) {
          // Text is drawn at screenWidth / 2 + barX2, and the returned value is compared with the
          // box width below to decide on scrolling.
          textWidth = drawWrappedTextWidth(GameCanvas.textA[224], graphics2, screenWidth / 2 + barX2, panelY + 45 + 75 + 55, screenWidth * 3, 16777215, 20, panelX + 18, 0, panelWidth2 - 37, 320);
        } else {
          textWidth = drawWrappedTextWidth(GameCanvas.textA[225], graphics2, screenWidth / 2 + barX2, panelY + 45 + 75 + 55, screenWidth * 3, 16777215, 20, panelX + 18, 0, panelWidth2 - 37, 320);
        }
        break;
      case 12: 
        drawFontString(new StringBuffer().append(GameCanvas.textA[132]).append("  ").append(Actor.rival.cooldowns[0]).toString(), 40, panelY + 53 + 75 + 3, 20, graphics2, 65535, 4533803, font);
        
        drawFontString(new StringBuffer().append(GameCanvas.textA[136]).append("  ").append(Actor.rival.cooldowns[2]).toString(), 40, panelY + 53 + 75 + 23, 20, graphics2, 65535, 4533803, font);
        
        drawFontString(new StringBuffer().append(GameCanvas.textA[137]).append("  ").append(Actor.rival.cooldowns[3]).toString(), 200, panelY + 53 + 75 + 23, 24, graphics2, 65535, 4533803, font);
        
        drawFontString(new StringBuffer().append(GameCanvas.textA[133]).append("  ").append(Actor.rival.cooldowns[1]).toString(), 200, panelY + 53 + 75 + 3, 24, graphics2, 65535, 4533803, font);
        
        if (colorValid) {
          textWidth = drawWrappedTextWidth(GameCanvas.textA[228], graphics2, screenWidth / 2 + barX2, panelY + 45 + 75 + 55, screenWidth * 3, 16777215, 20, panelX + 18, 0, panelWidth2 - 37, 320);
        } else {
          textWidth = drawWrappedTextWidth(GameCanvas.textA[229], graphics2, screenWidth / 2 + barX2, panelY + 45 + 75 + 55, screenWidth * 3, 16777215, 20, panelX + 18, 0, panelWidth2 - 37, 320);
        }
        break;
      }
      
      // scroll text that is wider than the box, restarting once it has passed
      if (textWidth > panelWidth2 - 37)
      {
        // Each frame moves the text 3 pixels left until barX2 reaches -textWidth minus half the
        // box, then restarts it at half the box: with a 180-pixel box and textWidth 300 it runs
        // from 90 down to -390. Text that fits leaves barX2 unchanged.
        if (barX2 > -textWidth - (panelWidth2 - 37) / 2)
        {
          barX2 -= 3;
        }
        else
        {
          barX2 = ((panelWidth2 - 37) / 2);
        }
      }
      break;
    case 3: 
      drawSelectionPanel(graphics);
      
      break;
    case 11: 
      // Item submenu over the item list; the clip is set to the whole 240 by 320 area before the
      // overlay boxes are drawn.
      drawProgressPanel(graphics);
      
      graphics2 = graphics;
      graphics.setClip(0, 0, 240, 320);
      drawRoundedBox(panelX + 15, 110, 160, 85, 1157627903, graphics2);
      drawRoundedBox(panelX + 17, 112, 156, 81, -1442840576, graphics2);
      resetClip(graphics2);
      graphics2.setColor(16769792);
      // Highlight bar moves 25 pixels per option: routeLength 0, 1 or 2 puts it at y 122, 147 or
      // 172.
      graphics2.fillRect(62, 122 + routeLength * 25, 105, 20);
      // Route 1 shows three labels and routes 2, 4 and 5 show two; route 3 shows none.
      switch (routeStep)
      {
      case 1: 
        resetClip(graphics2);
        drawFontString(GameCanvas.textA[168], panelX + 95, cursorYPos - 28, 17, graphics2, 65535, 4533803, font);
        
        drawFontString(GameCanvas.textA[169], panelX + 95, cursorYPos - 3, 17, graphics2, 65535, 4533803, font);
        
        drawFontString(GameCanvas.textA[170], panelX + 95, cursorYPos + 22, 17, graphics2, 65535, 4533803, font);
        
        break;
      case 2: 
      case 5: 
        resetClip(graphics2);
        drawFontString(GameCanvas.textA[171], panelX + 95, cursorYPos - 28, 17, graphics2, 65535, 4533803, font);
        
        drawFontString(GameCanvas.textA[172], panelX + 95, cursorYPos - 3, 17, graphics2, 65535, 4533803, font);
        
        break;
      case 4: 
        resetClip(graphics2);
        drawFontString(GameCanvas.textA[168], panelX + 95, cursorYPos - 28, 17, graphics2, 65535, 4533803, font);
        
        drawFontString(GameCanvas.textA[173], panelX + 95, cursorYPos - 3, 17, graphics2, 65535, 4533803, font);
      }
      
      break;
    case 12: 
      // Unequip confirmation over the equip page, with a fixed highlight row and a single label.
      drawEquipPanel(graphics);
      
      graphics2 = graphics;
      graphics.setClip(0, 0, 240, 320);
      drawRoundedBox(40, 110, 160, 85, 1157627903, graphics2);
      drawRoundedBox(42, 112, 156, 81, -1442840576, graphics2);
      resetClip(graphics2);
      graphics2.setColor(16769792);
      graphics2.fillRect(65, 147, 105, 20);
      resetClip(graphics2);
      drawFontString(GameCanvas.textA[172], panelX + 98, cursorYPos - 3, 17, graphics2, 65535, 4533803, font);
      
      break;
    case 15: 
      // Message pages 15 to 18 each overlay a box sized to their text; page 16 appends costCurrent
      // to its text.
      drawProgressPanel(graphics);
      
      graphics2 = graphics;
      resetClip(graphics);
      drawRoundedBox(panelX + 23, panelY + 68, panelWidth2 - 46, panelHeight2 - 126, -855638017, graphics2);
      drawRoundedBox(panelX + 25, panelY + 70, panelWidth2 - 50, panelHeight2 - 130, 2000050242, graphics2);
      drawWrappedTextHeight(GameCanvas.textA[184], graphics2, 120, panelY + 90, 115, 65280, 65, 0, 0, 240, 320);
      
      break;
    case 16: 
      drawProgressPanel(graphics);
      
      graphics2 = graphics;
      resetClip(graphics);
      drawRoundedBox(panelX + 23, panelY + 68, panelWidth2 - 46, panelHeight2 - 106, -855638017, graphics2);
      drawRoundedBox(panelX + 25, panelY + 70, panelWidth2 - 50, panelHeight2 - 110, 2000050242, graphics2);
      drawWrappedTextHeight(new StringBuffer().append(GameCanvas.textA[185]).append(costCurrent).toString(), graphics2, 120, panelY + 90, 115, 65280, 65, 0, 0, 240, 320);
      
      break;
    case 17: 
      drawProgressPanel(graphics);
      
      graphics2 = graphics;
      resetClip(graphics);
      drawRoundedBox(panelX + 33, panelY + 68, panelWidth2 - 66, panelHeight2 - 176, -855638017, graphics2);
      drawRoundedBox(panelX + 35, panelY + 70, panelWidth2 - 70, panelHeight2 - 180, 2000050242, graphics2);
      drawWrappedTextHeight(GameCanvas.textA[186], graphics2, 120, panelY + 90, 115, 65280, 65, 0, 0, 240, 320);
      
      break;
    case 18: 
      drawProgressPanel(graphics);
      
      graphics2 = graphics;
      resetClip(graphics);
      drawRoundedBox(panelX + 23, panelY + 68, panelWidth2 - 46, panelHeight2 - 146, -855638017, graphics2);
      drawRoundedBox(panelX + 25, panelY + 70, panelWidth2 - 50, panelHeight2 - 150, 2000050242, graphics2);
      drawWrappedTextHeight(GameCanvas.textA[211], graphics2, 120, panelY + 90, 115, 65280, 65, 0, 0, 240, 320);
    }
    
    // Most branches return right after acting, so one key is normally handled per call.
    switch (alertStatus)
    {
    case 0: 
      // The post-increment idiom moves by exactly one: from 1, the test raises equipSlot to 2,
      // then equipSlot++ yields 2 and the assignment stores that 2, discarding the second
      // increment; from 3 it wraps to 0.
      if (GameCanvas.isKeyPressed(8))
      {
        // wrap-around step to the next slot
        int i;
        if (equipSlot++ >= 3) {
          equipSlot = (i=0);
        } else {
          equipSlot = (i=equipSlot++);
        }
        return;
      }
      // Steps back the same way, wrapping from 0 to 3.
      if (GameCanvas.isKeyPressed(4))
      {
        int i;
        if (equipSlot-- <= 0) {
          equipSlot = (i=3);
        } else {
          equipSlot = (i=equipSlot--);
        }
        return;
      }
      // From the top row (0 or 1) focus goes to the tab row; from the bottom row it moves up by 2.
      if (GameCanvas.isKeyPressed(1))
      {
        if (equipSlot < 2) {
          alertStatus = 10;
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
        (costTable2[equipSlot] != 0))
      {
        alertStatus = 12;
        alertCode = 12;
        return;
      }
      break;
    case 1: 
      // On the top row with no scroll, focus returns to the tab row; on the top row otherwise the
      // list scrolls up 5; from the bottom row focus moves up by 5.
      if (GameCanvas.isKeyPressed(1))
      {
        if ((focusIndex <= 4) && (scrollIndex == 0)) {
          alertStatus = 10;
        } else if (focusIndex <= 4) {
          scrollIndex = (scrollIndex - 5 < 0 ? scrollIndex : scrollIndex - 5);
        } else {
          focusIndex = (focusIndex - 4 - 1 < 0 ? focusIndex : focusIndex - 4 - 1);
        }
        blinkTimer = 0;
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
        if (focusIndex == 9) {
          scrollIndex = (scrollIndex + 5 > 30 ? scrollIndex : scrollIndex + 5);
        }
        int i;
        if (focusIndex++ >= 9) {
          focusIndex = (i=5);
        } else {
          focusIndex = (i=focusIndex++);
        }
        blinkTimer = 0;
        return;
      }
      // Mirrors the move right: leaving cell 0 scrolls up 5, never below 0, and wraps to 4.
      if (GameCanvas.isKeyPressed(4))
      {
        if (focusIndex == 0) {
          scrollIndex = (scrollIndex - 5 < 0 ? scrollIndex : scrollIndex - 5);
        }
        int i;
        if (focusIndex-- <= 0) {
          focusIndex = (i=4);
        } else {
          focusIndex = (i=focusIndex--);
        }
        blinkTimer = 0;
        return;
      }
      // From the bottom row the list scrolls down; from the top row focus moves down by 5.
      if (GameCanvas.isKeyPressed(2))
      {
        if (focusIndex > 4) {
          scrollIndex = (scrollIndex + 5 > 30 ? scrollIndex : scrollIndex + 5);
        } else {
          focusIndex = (focusIndex + 4 + 1 > 9 ? focusIndex : focusIndex + 4 + 1);
        }
        blinkTimer = 0;
        return;
      }
      // Kind by id: 0 to 3 is route 1, 4 and 5 route 5, 20 to 39 route 2, 10 to 14 route 3, and
      // any other id route 4.
      if (GameCanvas.isKeyPressed(1114112))
      {
        if (scrollIndex + focusIndex <= 39)
        {
          if ((itemSlots[(scrollIndex + focusIndex)] & 0xFF) <= 3) {
            routeStep = 1;
          } else if (((itemSlots[(scrollIndex + focusIndex)] & 0xFF) >= 4) && ((itemSlots[(scrollIndex + focusIndex)] & 0xFF) <= 5)) {
            routeStep = 5;
          } else if (((itemSlots[(scrollIndex + focusIndex)] & 0xFF) >= 20) && ((itemSlots[(scrollIndex + focusIndex)] & 0xFF) <= 39)) {
            routeStep = 2;
          } else if (((itemSlots[(scrollIndex + focusIndex)] & 0xFF) >= 10) && ((itemSlots[(scrollIndex + focusIndex)] & 0xFF) <= 14)) {
            routeStep = 3;
          } else {
            routeStep = 4;
          }
        }
        if (scrollIndex + focusIndex > 39) {
          return;
        }
        // Opens only when the count above the low 8 bits is positive, the kind is not route 3 and
        // the id is not 19, starting on option 0; entry 773, count 3 with id 5, opens route 5.
        if ((itemSlots[(scrollIndex + focusIndex)] >> 8 > 0) && (routeStep != 3) && ((itemSlots[(scrollIndex + focusIndex)] & 0xFF) != 19))
        {
          routeLength = 0;
          alertStatus = 11;
          alertCode = 11;
          return;
        }
      }
      break;
    case 2: 
      // Key 1 gives focus to the tab row; key 12 switches the description and restarts its scroll
      // at the centre; key 2 calls toggleMode.
      if (GameCanvas.isKeyPressed(1))
      {
        alertStatus = 10;
        return;
      }
      if (GameCanvas.isKeyPressed(12))
      {
        barX2 = 0;
        colorValid = !colorValid;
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
      // Toggling confirmPending blocks or unblocks downward movement.
      if (GameCanvas.isKeyPressed(12))
      {
        confirmPending = !confirmPending;
        elapsed = 0;
        return;
      }
      if (GameCanvas.isKeyPressed(131072))
      {
        GameCanvas.setGameState(GameCanvas.previousState);
        elapsed = 0;
        return;
      }
      // Moves up, or to the tab row from row 0.
      if (GameCanvas.isKeyPressed(1))
      {
        if (listCursor == 0) {
          alertStatus = 10;
          return;
        }
        listCursor -= 1;
        elapsed = 0;
        return;
      }
      // Stops at lastItemIndex: when listCursor already equals it, the test raises it past the
      // limit and the branch stores lastItemIndex again.
      if ((GameCanvas.isKeyPressed(2)) && (!confirmPending))
      {
        int i;
        if (listCursor++ >= lastItemIndex) {
          listCursor = (i = lastItemIndex);
        } else {
          listCursor = (i = listCursor++);
        }
        elapsed = 0;
        return;
      }
      break;
    case 10: 
      // Keys 4 and 8 cycle alertCode over 0 to 3 with wrap, using the same one-step idiom as the
      // equip page.
      if (GameCanvas.isKeyPressed(4))
      {
        byte b;
        if (alertCode-- <= 0) {
          alertCode = (b=3);
        } else {
          alertCode = (b=alertCode-- );
        }
        return;
      }
      if (GameCanvas.isKeyPressed(8))
      {
        byte b;
        if (alertCode++ >= 3) {
          alertCode = (b=0);
        } else {
          alertCode = (b=alertCode++);
        }
        return;
      }
      if (GameCanvas.isKeyPressed(131072))
      {
        GameCanvas.setGameState(GameCanvas.previousState);
        return;
      }
      // Entering the highlighted tab copies alertCode into alertStatus, so drawing and input then
      // follow the same page.
      if (GameCanvas.isKeyPressed(2))
      {
        alertStatus = alertCode;
        return;
      }
      break;
    case 11: 
      // Whatever the kind, key 131072 at the end of this case returns to the list.
      switch (routeStep)
      {
      case 1: 
        // Three options cycling 0 to 2: key 2 moves forward and key 1 backward.
        if (GameCanvas.isKeyPressed(2))
        {
          int i;
          if (routeLength++ >= 2) {
            routeLength = (i=0);
          } else {
            routeLength = (i=routeLength++);
          }
        }
        else
        {
          if (GameCanvas.isKeyPressed(1))
          {
            int i;
            if (routeLength-- <= 0) {
              routeLength = (i=2);
            } else {
              routeLength = (i=routeLength--);
            }
            break;
          }
          if (GameCanvas.isKeyPressed(1114112))
          {
            // Option 0 uses the item; options 1 and 2 store its id in pickedTypeA or stateR. All
            // three then return to the list.
            switch (routeLength)
            {
            case 0: 
              useItem(itemSlots[(scrollIndex + focusIndex)] & 0xFF);
              
              break;
            case 1: 
              routeLength = 0;
              pickedTypeA = (itemSlots[(scrollIndex + focusIndex)] & 0xFF);
              alertStatus = 1;
              alertCode = 1;
              
              break;
            case 2: 
              routeLength = 0;
              stateR = (itemSlots[(scrollIndex + focusIndex)] & 0xFF);
              alertStatus = 1;
              alertCode = 1;
            }
            
            alertStatus = 1;
            alertCode = 1;
          }
        }
        break;
      case 2: 
        // Routes 2, 4 and 5 have two options, and both keys toggle routeLength between 0 and 1.
        if (GameCanvas.isKeyPressed(1))
        {
          int i;
          if (routeLength-- <= 0) {
            routeLength = (i=1);
          } else {
            routeLength = (i=routeLength--);
          }
        }
        else
        {
          if (GameCanvas.isKeyPressed(2))
          {
            int i;
            if (routeLength++ > 0) {
              routeLength = (i=0);
            } else {
              routeLength = (i=routeLength++);
            }
            break;
          }
          if (GameCanvas.isKeyPressed(1114112))
          {
            switch (routeLength)
            {
            case 0: 
              // Equipping needs Actor.difficulty at least the item's seventh template entry, so
              // item 22 reads actorTemplates[160].
              int itemId = itemSlots[(scrollIndex + focusIndex)] & 0xFF;
              int canEquip = 0;
              // the item's required value sits in the last of its 7 template entries
              if (Actor.difficulty < GameCanvas.actorTemplates[(itemId * 7 + 7 - 1)])
              {
                alertStatus = 13;
                alertCode = 13;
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
                // costTable2[armorSlot], 25 to 29 costTable2[accessorySlot], 30 to 34
                // costTable2[dataIndexB] and 35 to 39 costTable2[0]. Route 2 only holds ids 20 to
                // 39, so one range always matches.
                unequipItem(costTable2[((i=itemSlots[(scrollIndex + focusIndex)] & 0xFF)<= 24)&&(i >= 20) ? armorSlot : i <= 29&&(i >= 25) ? accessorySlot : (i<= 34)&&(i >= 30) ? dataIndexB : (i<= 39)&&(i >= 35) ? 0 : -1]);
                equipItem(itemSlots[(scrollIndex + focusIndex)] & 0xFF);
              }
              break;
            case 1: 
              // Option 1 unequips this item; after either option the list returns.
              unequipItem(itemSlots[(scrollIndex + focusIndex)] & 0xFF);
            }
            
            alertStatus = 1;
            alertCode = 1;
          }
        }
        break;
      case 4: 
        if (GameCanvas.isKeyPressed(1))
        {
          int i;
          if (routeLength-- <= 0) {
            routeLength = (i=1);
          } else {
            routeLength = (i=routeLength--);
          }
        }
        else
        {
          if (GameCanvas.isKeyPressed(2))
          {
            int i;
            if (routeLength++ > 0) {
              routeLength = (i=0);
            } else {
              routeLength = (i=routeLength++);
            }
            break;
          }
          if (GameCanvas.isKeyPressed(1114112)) {
            switch (routeLength)
            {
            case 0: 
              switch (itemSlots[(scrollIndex + focusIndex)] & 0xFF)
              {
	              case 6: 
	              case 7: 
	              case 8: 
	              case 9: 
	              int itemId = itemSlots[(scrollIndex + focusIndex)] & 0xFF;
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
	              switch (Actor.playerType)
	              {
	              case 11: 
	                stats = menuItems;
	                
	                break;
	              case 12: 
	                stats = itemLevels;
	              }
	              
	              // price grows with the number of upgrades already bought
	              int upgrades;
	              // With bossHp 100, bossMaxHp 50, a stat of 30 and a step of 10, upgrades is 3
	              // and the price is 100 + 3 * 50 = 250; page 16 then asks for payment.
	              if ((upgrades = stats[statIndex] / damageValues[statIndex]) == 0) {
	                costCurrent = bossHp;
	              } else {
	                costCurrent = (bossHp + upgrades * bossMaxHp);
	              }
	              alertStatus = 16;
	              alertCode = 16;
	              
	              break;
	              case 15: 
	              case 16: 
	              // Ids 15 and 16 are used at once and the list returns.
	              useItem(itemSlots[(scrollIndex + focusIndex)] & 0xFF);
	              alertStatus = 1;
	              alertCode = 1;
	              
	              break;
	              case 17: 
	              // Id 17 acts only when TurnState.rowIndex is not -1: it restores stage and the
	              // player position from TurnState, sets the spawn values, switches to game state
	              // 22 and consumes one item. Otherwise message page 15 is shown.
	              if (TurnState.rowIndex != -1)
	              {
	                stage = TurnState.savedFrame;
	                Actor.player.posX = TurnState.baseX;
	                Actor.player.posY = TurnState.baseY;
	                enemySpawnX = (117 + GameCanvas.randomRange(0, 9));
	                enemyDelay = 0;
	                GameCanvas.setGameState(22);
	                // Consuming one keeps the id and lowers the count by one, since subtraction
	                // binds tighter than the shift: entry 785 (count 3, id 17) becomes 17 + (2 <<
	                // 8) = 529.
	                GameCanvas.inventory[indexOfItem(17)] = (17 + ((GameCanvas.inventory[indexOfItem(17)] >> 8) - 1 << 8));
	                
	                alertStatus = 1;
	                alertCode = 1;
	              }
	              else
	              {
	                alertCode = 15;
	                alertStatus = 15;
	              }
	              break;
	              case 18: 
                  int i;
	                if ((i = itemSlots[(scrollIndex + focusIndex)] & 0xFF) == 18)
	                {
	                  // Id 18 sets bit 0x4 and consumes one item the same way.
	                  dirtyFlags |= 0x4;
	                  GameCanvas.inventory[indexOfItem(i)] = (i + ((GameCanvas.inventory[indexOfItem(i)] >> 8) - 1 << 8));
	                  
	                  alertStatus = 1;
	                  alertCode = 1;
	              }
	              break;
		 }
	     break;
	     // Option 1 returns to the list without acting.
	     case 1: 
	      alertStatus = 1;
	      alertCode = 1;
	     }
	     
	    }
	    }
	    break;
       case 5: 
         if (GameCanvas.isKeyPressed(1))
         {
           int i;
           if (routeLength-- <= 0) {
             routeLength = (i=1);
           } else {
             routeLength = (i=routeLength--);
           }
         }
         else
         {
           if (GameCanvas.isKeyPressed(2))
           {
            int i;
            if (routeLength++ > 0) {
              routeLength = (i=0);
            } else {
              routeLength = (i=routeLength++);
            }
            break;
          }
          if (GameCanvas.isKeyPressed(1114112)) {
            switch (routeLength)
            {
            // Item 4 sets anchorY to 10000 and item 5 to 100000, replacing any earlier value.
            case 0: 
              int i;
              switch (i=itemSlots[(scrollIndex + focusIndex)] & 0xFF)
              {
              case 4: 
                anchorY = 10000;
                
                break;
              case 5: 
                anchorY = 100000;
              }
              
              break;
            // Clears anchorY only if this same item set it, so item 4 cannot clear a value set by
            // item 5.
            case 1: 
              int itemId = itemSlots[(scrollIndex + focusIndex)] & 0xFF;
              switch (anchorY)
              {
              case 10000: 
                if (itemId == 4) {
                  anchorY = 0;
                }
                break;
              case 100000: 
                if (itemId == 5) {
                  anchorY = 0;
                }
                break;
              }
              
              break;
              
            }
            
            alertStatus = 1;
            alertCode = 1;
          } 
        } break;
        default:
        break;
      }
      
      if (GameCanvas.isKeyPressed(131072)) {
        alertStatus = 1;
        alertCode = 1;
      }
      break;
    case 12: 
      // Cancel returns to the equip page; confirm passes costTable2[equipSlot] to unequipItem and
      // then returns.
      if (GameCanvas.isKeyPressed(131072))
      {
        alertCode = 0;
        alertStatus = 0;
        return;
      }
      if (!GameCanvas.isKeyPressed(1114112)) break;
      unequipItem(costTable2[equipSlot]);
      
      alertCode = 0;
      alertStatus = 0;
      return;
    case 14: 
      // Same keys as the stats page, except key 1 switches to status 2 instead of the tab row.
      if (GameCanvas.isKeyPressed(12))
      {
        barX2 = 0;
        colorValid = !colorValid;
        return;
      }
      if (GameCanvas.isKeyPressed(131072))
      {
        GameCanvas.setGameState(GameCanvas.previousState);
        return;
      }
      if (!GameCanvas.isKeyPressed(1)) break;
      alertStatus = 2;
      return;
    case 15: 
      // Message page 15 closes back to the list on any key.
      if (GameCanvas.isAnyKeyPressed())
      {
        alertStatus = 1;
        alertCode = 1;
        return;
      }
      break;
    case 16: 
      // If gold covers costCurrent, gold drops, the stat rises by one step, one item is consumed,
      // updatePoseFrame runs and success page 17 opens; otherwise page 18 opens and nothing else
      // changes.
      if (GameCanvas.isKeyPressed(1114112))
      {
        int i = itemSlots[(scrollIndex + focusIndex)] & 0xFF;
        if (gold >= costCurrent)
        {
          gold -= costCurrent;
          int statIndex = 0;
          switch (i)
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
          switch (Actor.playerType)
          {
          case 11: 
            menuItems[statIndex] += damageValues[statIndex];
            
            break;
          case 12: 
            itemLevels[statIndex] += damageValues[statIndex];
          }
          
          alertStatus = 17;
          alertCode = 17;
          GameCanvas.inventory[indexOfItem(i)] = (i + ((GameCanvas.inventory[indexOfItem(i)] >> 8) - 1 << 8));
          
          updatePoseFrame();
          return;
        }
        alertStatus = 18;
        alertCode = 18;
        
        return;
      }
      if (GameCanvas.isKeyPressed(131072))
      {
        alertStatus = 1;
        alertCode = 1;
        return;
      }
      break;
    case 17: 
    case 18: 
      // Pages 17 and 18 close back to the list on any key.
      if (GameCanvas.isAnyKeyPressed())
      {
        alertStatus = 1;
        alertCode = 1;
      }
    }
  }
}
