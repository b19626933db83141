/*
 * Draws a debug menu, a map jump screen, and the equipment and bag panels of an inventory screen,
 * and applies item effects to the player's stats. Inventory lives in Game.items as 40 packed ints,
 * with the item id in the low 8 bits and the count above them. initItems seeds these entries,
 * collectBagItems copies the nonzero ones into bagItems, and drawItemList reads bagItems through
 * listOffset and listCursor. useItem and applyReservePotion decrement the same packed counts and
 * clamp stats[0] and stats[1] to maxStats. Shared static fields carry cursors, panel geometry and
 * reserve pools between calls, so collectBagItems must run before the bag panel is drawn for the
 * list to show current counts.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Effects implements Tables{
    public static int comboCount=0;
    public static int bonusCount=0;
    public static boolean paused;
    static int pickedTypeA,holdY;
    private static int clipY;
    static int viewDX;
    private static int vx;
    private static int scrollY;
    private static int panelWidth;
    private static int viewW;
    private static int barColor;
    private static int barY2;
    static int drawModeB;
    static int focusIndex;
    private static int targetMap;
    private static int equipCursor;
    private static int slotIndex1;
    private static int slotIndex2;
    private static int slotIndex3;
    /**
     * Index 0 and the three slotIndex fields pick the four equipped item ids; an entry of 0 means
     * empty and is not drawn.
     */
    static int[] equipSlots;
    static int money;
    private static int viewW3;
    private static int viewW2;
    private static int cellStepX;
    private static int cellStepY;
    static int listOffset;
    private static int itemIcon;
    private static int itemId;
    private static int itemCount;
    private static int slotCounter;
    private static int descScroll;
    static int listCursor;
    /**
     * Compacted copy of the nonzero Game.items entries, with the same packing; drawItemList treats
     * its last index as the end of the list.
     */
    private static int []bagItems;
    /**
     * Write position used only inside collectBagItems, and set back to 0 when it finishes.
     */
    private static int bagCount;
    static int reserveSmall;
    static int reserveLarge;
    /**
     * Either 10000 or 100000 here selects which pool applyReservePotion draws from (reserveSmall
     * or reserveLarge) and which item, 4 or 5, is marked as in use.
     */
    static int reserveType;
    static int []valueTable;
    static int []extraTable;
    static int stateFlags;
    static int row;
    private static int mapl;
    static boolean transitionPending;
    private static int layoutWidth;
    private static Font font;

    /**
     * Paints six text rows of 20 px on a black screen, with a blue bar on row barY2, and handles
     * one key per call. Key 1 moves the bar up and key 2 moves it down, wrapping between 0 and 5;
     * key 131072 returns to state 9.
     */
    static void drawDebugMenu(Graphics g)//调试菜单
    {
        g.setColor(0);
        g.fillRect(0,0,240,320);
        g.setColor(0x0236FF);
        g.fillRect(0, 0+20*barY2,240, 20);

        drawWrappedText("增加10000金钱|<地图编号>#移动到该地图|调出所有道具到角色背包|完成当前任务| 地图中不遇敌（用于测试跑迷宫|关闭地图中不遇敌（用于测试跑迷宫",
                g,0,0,300,0xFFffff ,20,0,0,240,320);
        if(Game.isPressed(1))
        {
            barY2 = barY2 <= 0 ? 5 : barY2 - 1;
        }
        else if(Game.isPressed(2))
        {
            barY2 = barY2 >= 5 ? 0 : barY2 + 1;
        }
        else if(Game.isPressed(1048576))
        {
            // Each entry resets barY2 to 0. Entry 0 adds 100000 to money and entry 3 toggles
            // Quest.completed. Entry 1 only sets focusIndex to 1 and stays on this screen, while
            // every other entry switches to state 9.
            switch(barY2)
            {
                case 0:
                    money+=100000;
                    barY2 =0;
                    Game.setState(9);
                    break;
                case 1:focusIndex =1;
                    barY2=0;
                    break;
                case 2:
                    barY2=0;
                    Game.setState(9);
                    break;
                case 3:
                    Quest.completed=!Quest.completed;
                    barY2=0;
                    Game.setState(9);
                    break;
                case 4:

                    barY2=0;
                    Game.setState(9);
                    break;
                case 5:barY2=0;
                    Game.setState(9);
                    break;
            }
        }
        else if(Game.isPressed(131072))
        {
            Game.setState(9);
        }
    }

    /**
     * Shows targetMap as text. Keys 1 and 2 step it by one and keys 4 and 8 step it by ten. The
     * range is 0 to Game.mapCount inclusive, because each downward wrap lands on mapCount itself.
     */
    static void drawMapSelect(Graphics g) { //选择地图编号并跳转
        g.setColor(0);
        g.fillRect(0,0,240,320);
        drawWrappedText(targetMap+"",g,0,0,275,0xFFffff ,20,0,0,240,320);


        if(Game.isPressed(1))
        {
            targetMap = targetMap >= Game.mapCount ? 0 : targetMap + 1;
        }
        else if(Game.isPressed(2))
        {
            targetMap = targetMap <= 0 ? Game.mapCount : targetMap - 1;
        }
        else if(Game.isPressed(4))
        {
            // Example with mapCount 30: from 25, 25 + 10 = 35 is at least 30, so the value wraps
            // to 0.
            targetMap = targetMap + 10 >= Game.mapCount ? 0 : targetMap + 10;
        }
        else if(Game.isPressed(8))
        {
            // From 5, 5 - 10 = -5 is at most 0, so the value wraps to mapCount.
            targetMap = targetMap - 10 <= 0 ? Game.mapCount : targetMap - 10;
        }
        // This is a separate chain from the stepping keys, so one call can both step and load, and
        // the load then uses the stepped value.
        if(Game.isPressed(131072))
        {
            Game.setState(9);
        }
        else if(Game.isPressed(1048576))
        {
            focusIndex =0;
            MapLoader.load(targetMap, 100, 100,0);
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
     * vx and scrollY.
     */
    private static void drawEquipPanel(Graphics g)//装备界面
    {
        resetClip(g);
        drawPanel(vx+ (viewW << 2), scrollY+60, panelWidth - (viewW << 3), 91, barColor,g);
        for(int j=0;j<2;j++)
        {
            for(int i=0;i<2;i++)
            {
                resetClip(g);
                g.setColor(0x302422);
                g.fillRect(vx+viewW*10+j*(110), scrollY+65+35*i, 30, 30);

            }

        }
        Game.actors[15].drawFrame(0,7,layoutWidth/2, scrollY+100,false,false,g);
        resetClip(g);
        drawOutlinedText(Game.texts[157]+PlayerData.level,120,scrollY+100,17,g,0xFFff,0x452E2B ,font);
        drawOutlinedText(Game.texts[160]+":",80, scrollY+128,17,g,0xFFff,0x452E2B ,font);

        drawNumber(PlayerData.exp,12,130,scrollY+138,72,g);
        drawNumber(-1,12,130,scrollY+138,72,g);
        drawNumber(PlayerData.expNext,12,137,scrollY+138,68,g);
        // On screen, equipSlots[0] is top left, slotIndex1 top right, slotIndex2 bottom right and
        // slotIndex3 bottom left; zero ids are skipped.
        if(equipSlots[0]!=0)
            Game.actors[9].drawFrame(0, equipSlots[0],vx+ viewW * 11, scrollY+70,false,false,g);
        if(equipSlots[slotIndex1]!=0)
            Game.actors[9].drawFrame(0, equipSlots[slotIndex1], vx+ viewW * 11+110,scrollY+ 70,false,false,g);
        if(equipSlots[slotIndex2]!=0)
            Game.actors[9].drawFrame(0, equipSlots[slotIndex2], vx+ viewW * 11+110,scrollY+70+35,false,false,g);
        if(equipSlots[slotIndex3]!=0)
            Game.actors[9].drawFrame(0, equipSlots[slotIndex3], vx+ viewW * 11, scrollY+70+35,false,false,g);
        // clipY decides which panel owns the cursor: 0 draws the equipment cursor here, and 1
        // draws the bag cursor in drawBagPanel.
        if(clipY==0)
        {
            // equipCursor 0 and 1 are the top row, left then right, and 2 and 3 are the bottom
            // row; any other value draws no cursor.
            switch(equipCursor)
            {
                case 0:Game.actors[0].drawFrame(0, 1, vx+viewW * 9, scrollY+62,false,false,g);
                    break;
                case 1:Game.actors[0].drawFrame(0, 1, vx+viewW * 9+110, scrollY+62,false,false,g);
                    break;
                case 2:Game.actors[0].drawFrame(0, 1, vx+viewW * 9, scrollY+62+35,false,false,g);
                    break;
                case 3:Game.actors[0].drawFrame(0, 1, vx+viewW * 9+110, scrollY+62+35,false,false,g);
                    break;
                default: break;
            }

        }
        resetClip(g);
        drawPanel(vx+ (viewW << 2), scrollY+62+91, panelWidth - (viewW << 3), 42, barColor,g);
        drawOutlinedText(Game.texts[132]+"  "+PlayerData.attributes[0],40,18+scrollY+42+91,20,g,0xFFff,0x452E2B ,font);
        drawOutlinedText(Game.texts[136]+"  "+PlayerData.attributes[2], 40,38+scrollY+42+91,20,g,0xFFff,0x452E2B ,font);
        drawOutlinedText(Game.texts[133]+"  "+PlayerData.attributes[1],120,18+scrollY+42+91,20,g,0xFFff,0x452E2B ,font);
        drawOutlinedText(Game.texts[137]+"  "+PlayerData.attributes[3],120,38+scrollY+42+91,20,g,0xFFff,0x452E2B ,font);

    }

    /**
     * Draws a bag grid of 5 columns by 2 rows at 32 px steps, a scroll bar, the money line, and a
     * second panel holding the item list and the description.
     */
    private static void drawBagPanel(Graphics g)//背包界面
    {
        resetClip(g);
        drawPanel(vx+ (viewW << 2), scrollY+60, viewW3, 88, barColor,g);
        //滚动条
        g.setColor(0x372517);
        g.fillRect(vx+viewW3, scrollY+88-20,4, 63);
        g.setColor(0xBD6600);
        // The thumb moves 9 px for every five entries of listOffset, so listOffset 10 puts it 18
        // px below the top of the track.
        g.fillRect(vx+viewW3, scrollY+88-20+listOffset/5*9, 4,10);

        for(int j=0;j<5;j++)
        {
            for(int i=0;i<2;i++)
            {
                resetClip(g);
                g.setColor(0x302422);
                g.fillRect(vx+viewW*5+(j<<5),  scrollY+65+(33*i), 30, 30);


            }

        }
        Game.actors[9].drawFrame(0, 43,vx+50,scrollY+88+42,false,false,g);
        drawNumber(money,12,vx+90,scrollY+88+45,68,g);
        resetClip(g);
        drawPanel(vx+ (viewW << 2), scrollY+60+88+3, viewW2, 85, barColor,g);
        drawItemList(g);
        if(clipY==1)
            drawItemCursor();
    }

    /**
     * 初始道具：0-3号各2个，10号和17号各1个
     */
    static void initItems(){
        // The shared slotCounter serves as the loop index. Each entry is packed as id plus count
        // times 256: ids 0 to 3 get count 2, ids 10 and 17 get count 1, and every other id gets
        // count 0. Example: id 2 becomes 2 + 512 = 514, whose low byte is 2 and whose value
        // shifted right by 8 is 2.
        for(slotCounter=0;slotCounter<40;slotCounter+=1)
        {
            Game.items[slotCounter] = slotCounter;
            if(slotCounter!=0&&slotCounter!=1&&slotCounter!=2&&slotCounter!=3)
            {
                if(slotCounter!=10 && slotCounter!=17)
                    Game.items[slotCounter] = Game.items[slotCounter];
                else
                    Game.items[slotCounter] = Game.items[slotCounter] + 256;
            }
            else
                Game.items[slotCounter] = Game.items[slotCounter] + 512;

        }

    }

    /**
     * 显示道具
     */
    private static void drawItemList(Graphics g) {
        // Draws up to ten bagItems, starting at listOffset, into the 5 by 2 grid, using column i %
        // 5 and row i / 5. Every index is clamped to bagItems.length - 1, and the loop stops after
        // reaching that index. If listOffset is already at or past it, the method returns before
        // drawing anything or any description.
        for (int i = 0; i < 10; i++) {
            if(i==0)
            {
                if((i+listOffset>bagItems.length-1?bagItems.length-1:i+listOffset)==bagItems.length-1)
                    return;
            }
            // The low byte gives both the icon frame and the id (the same value), and the high
            // part gives the count; cells with count 0 stay empty.
            itemIcon=bagItems[i+listOffset>bagItems.length-1?bagItems.length-1:i+listOffset]&0xff;
            itemCount=bagItems[i+listOffset>bagItems.length-1?bagItems.length-1:i+listOffset]>>8;
            itemId=bagItems[i+listOffset>bagItems.length-1?bagItems.length-1:i+listOffset]&0xff;
            if (itemCount != 0) {
                Game.actors[9].drawFrame(0, itemIcon, vx + 14 + i % 5 * cellStepX, scrollY + 69 + i / 5 * cellStepY,false,false);
                drawNumber(itemCount,12,vx+39+i%5*cellStepX,scrollY+87+i/5*cellStepY,72,g);
                //已装备或正在使用的道具加标记
                if((equipSlots[slotIndex1]==itemId&&itemId!=0)||(equipSlots[slotIndex2]==itemId&&itemId!=0)||(equipSlots[slotIndex3]==itemId&&itemId!=0)||(equipSlots[0]==itemId&&itemId!=0)||(reserveType==10000&&itemId==4&&itemId!=0)||(reserveType==100000&&itemId==5&&itemId!=0))
                {
                    // The marker is drawn when the id sits in any of the four equip slots, or is
                    // item 4 or 5 while its reserveType is active; id 0 never gets it.
                    Game.actors[9].drawFrame(0, 40, vx + 11 + i % 5 * cellStepX, scrollY + 84 + i / 5 * cellStepY,false,false);
                }
            }
            if((i+listOffset>bagItems.length-1?bagItems.length-1:i+listOffset)==bagItems.length-1)
                break;
        }
        // For the selected entry, the name is text id*2 and the description is text id*2+1.
        // Description index 9 (id 4) appends reserveSmall out of 10000, and index 11 (id 5)
        // appends reserveLarge out of 100000.
        if(listOffset+listCursor<=39&&bagItems[listOffset+listCursor]>>8!=0)
        {
            resetClip(g);

            drawWrappedText(Game.texts[((bagItems[listOffset+listCursor]&0xff)<<1)], g, vx+55, scrollY+174, 240, 0xFF7740, 68, 0, 0, 240, 320);
            int textHeight;
            if(((bagItems[listOffset+listCursor]&0xff)<<1)+1==9)
                textHeight=drawWrappedText(Game.texts[((bagItems[listOffset+listCursor]&0xff)<<1)+1]+"("+reserveSmall+"/"+10000+")", g, 120, scrollY+190+descScroll, 180, 0xffff, 17, 0, 182+scrollY, 240, 50);
            else if(((bagItems[listOffset+listCursor]&0xff)<<1)+1==11)
                textHeight=drawWrappedText(Game.texts[((bagItems[listOffset+listCursor]&0xff)<<1)+1]+"("+reserveLarge+"/"+100000+")", g, 120, scrollY+190+descScroll, 180, 0xffff, 17, 0, 182+scrollY, 240, 50);
            else
                textHeight=drawWrappedText(Game.texts[((bagItems[listOffset+listCursor]&0xff)<<1)+1], g, 120, scrollY+190+descScroll, 180, 0xffff, 17, 0, 182+scrollY, 240, 50);

            //说明文字过长时滚动显示
            if(textHeight>48)
            {
                // When the description is taller than 48 px, descScroll moves up 4 px per call
                // until it passes -textHeight, then jumps to +textHeight so the text comes back in
                // from below.
                if(descScroll>-textHeight)
                {
                    descScroll-=4;
                    return;
                }
                else
                    descScroll=textHeight;

            }

        }
    }
    /**
     * Places the cursor frame over cell listCursor, using the same column and row math as
     * drawItemList.
     */
    private static void drawItemCursor()
    {
        Game.actors[0].drawFrame(0, 1, vx+11+(listCursor%5)*cellStepX,scrollY+62+(listCursor/5)*cellStepY,false, false);

    }
    /**
     * 收集数量不为0的道具（低8位为编号，高位为数量）
     */
    static void collectBagItems()
    {
        // All 40 entries are cleared first, so entries left over from an earlier, longer
        // collection do not remain.
        for(int i=0;i<40;i++)
            bagItems[i]=0;
        for(int i=0;i<40;i++)
        {
            if(Game.items[i]>>8>0)
            {
                // Copies the packed value unchanged, so id and count stay together and the list
                // keeps the order of Game.items.
                bagItems[bagCount]=Game.items[i];

                bagCount++;
            }

        }
        // Setting bagCount back to 0 here makes the next call start writing at index 0 again.
        bagCount=0;

    }
    /**
     * 物品效果
     * */
    static void useItem(int id){
        // Does nothing when the slot from findItemSlot(id) holds count 0. Otherwise it rebuilds
        // the entry as id plus (count - 1) shifted left by 8. Minus binds tighter than the shift,
        // so count 3 becomes id + 512.
        if(Game.items[findItemSlot(id)] >> 8 > 0)
        {
            Game.items[findItemSlot(id)] = id + ((Game.items[findItemSlot(id)] >> 8) - 1 << 8);//修改道具数量
        }
        else
            return;
        // itemData holds 7 ints per item. Offset 0 picks the target: 1 for stats[0], 2 for
        // stats[1], 7 for worldHeight. Offsets 1 and 3 each pick a flat gain (1) or a gain scaled
        // by maxStats divided by 10 or 100, as each branch is written (2). Offsets 2 and 4 hold
        // the amounts.
        switch(Game.itemData[id*7])//按效果类型恢复角色数值
        {
            case 1:
                switch(Game.itemData[id*7+1])
                {
                    case 1:
                        // Every branch clamps at maxStats. Example: stats[0] 50, max 200 and a
                        // flat amount of 30 give 80; an amount of 200 gives 250, which is at least
                        // 200, so stats[0] becomes 200.
                        PlayerData.player.stats[0] = PlayerData.player.stats[0] + Game.itemData[id*7+2]>=PlayerData.player.maxStats[0] ? PlayerData.player.maxStats[0] : PlayerData.player.stats[0] + Game.itemData[id*7+2];
                        break;
                    case 2:
                        // The gain is max/10 times the amount, using integer division, so max 95
                        // and amount 3 give 9 * 3 = 27.
                        PlayerData.player.stats[0] = PlayerData.player.stats[0] + PlayerData.player.maxStats[0]/10*Game.itemData[id*7+2] >= PlayerData.player.maxStats[0] ? PlayerData.player.maxStats[0] : PlayerData.player.stats[0] + PlayerData.player.maxStats[0]/10*Game.itemData[id*7+2];
                        break;
                }
                switch(Game.itemData[id*7+3])
                {
                    case 1:
                        PlayerData.player.stats[0] = PlayerData.player.stats[0] + Game.itemData[id*7+4]>=PlayerData.player.maxStats[0] ? PlayerData.player.maxStats[0] : PlayerData.player.stats[0] + Game.itemData[id*7+4];
                        break;
                    case 2:
                        PlayerData.player.stats[0] = PlayerData.player.stats[0] + PlayerData.player.maxStats[0]/100*Game.itemData[id*7+4] >= PlayerData.player.maxStats[0] ? PlayerData.player.maxStats[0] : PlayerData.player.stats[0] + PlayerData.player.maxStats[0]/100*Game.itemData[id*7+4];
                        break;
                }
                return;
            case 2:
                switch(Game.itemData[id*7+1])
                {
                    case 1:
                        PlayerData.player.stats[1] = PlayerData.player.stats[1] + Game.itemData[id*7+2]>=PlayerData.player.maxStats[1] ? PlayerData.player.maxStats[1] : PlayerData.player.stats[1] + Game.itemData[id*7+2];
                        break;
                    case 2:
                        PlayerData.player.stats[1] = PlayerData.player.stats[1] + PlayerData.player.maxStats[1]/100*Game.itemData[id*7+2] >= PlayerData.player.maxStats[1] ? PlayerData.player.maxStats[1] : PlayerData.player.stats[1] + PlayerData.player.maxStats[1]/100*Game.itemData[id*7+2];
                        break;
                }
                switch(Game.itemData[id*7+3])
                {
                    case 1:
                        PlayerData.player.stats[1] = PlayerData.player.stats[1] + Game.itemData[id*7+4]>=PlayerData.player.maxStats[1] ? PlayerData.player.maxStats[1] : PlayerData.player.stats[1] + Game.itemData[id*7+4];
                        break;
                    case 2:
                        PlayerData.player.stats[1] = PlayerData.player.stats[1] + PlayerData.player.maxStats[1]/10*Game.itemData[id*7+4] >= PlayerData.player.maxStats[1] ? PlayerData.player.maxStats[1] :PlayerData.player.stats[1]  + PlayerData.player.maxStats[1]/10*Game.itemData[id*7+4];
                        break;
                }
                return;
            case 7:
                // For effect type 7, offset 1 is the amount added to worldHeight, capped at 100;
                // this case leaves through break rather than return.
                PlayerData.worldHeight= PlayerData.worldHeight + Game.itemData[id*7+1]>=100 ? 100 : PlayerData.worldHeight + Game.itemData[id*7+1];
                break;
        }
    }

    /**
     * Refills stats[0] and then stats[1] from the active reserve pool whenever a stat is at or
     * below max/10*3. Example with max 200: the threshold is 60, and at 50 with reserveSmall 500
     * the missing 150 is taken, leaving 350 and the stat at 200.
     */
    static void applyReservePotion() {
        switch (reserveType) {
            case 10000: {
                if (PlayerData.player.stats[0] <= PlayerData.player.maxStats[0] / 10 * 3) {
                    if (reserveSmall >= PlayerData.player.maxStats[0] - PlayerData.player.stats[0]) {
                        reserveSmall = reserveSmall - PlayerData.player.maxStats[0] + PlayerData.player.stats[0];
                        PlayerData.player.stats[0] = PlayerData.player.maxStats[0];
                    } else {
                        // When the pool is short, for example 100 against a gap of 150, the stat
                        // gains 100, the pool and reserveType drop to 0, and one of item 4 is used
                        // up through the same packed decrement as in useItem.
                        PlayerData.player.stats[0] = PlayerData.player.stats[0] + reserveSmall;
                        reserveSmall = 0;
                        reserveType = 0;
                        Game.items[findItemSlot(4)] = 4 + ((Game.items[findItemSlot(4)] >> 8) - 1 << 8);//修改道具数量
                    }
                }
                if (PlayerData.player.stats[1] <= PlayerData.player.maxStats[1] / 10 * 3) {
                    if (reserveSmall >= PlayerData.player.maxStats[1] - PlayerData.player.stats[1]) {
                        reserveSmall = reserveSmall - PlayerData.player.maxStats[1] + PlayerData.player.stats[1];
                        PlayerData.player.stats[1] = PlayerData.player.maxStats[1];
                    } else {
                        PlayerData.player.stats[1] = PlayerData.player.stats[1] + reserveSmall;
                        reserveSmall = 0;
                        reserveType = 0;
                        Game.items[findItemSlot(4)] = 4 + ((Game.items[findItemSlot(4)] >> 8) - 1 << 8);//修改道具数量
                    }
                }
                break;

            }

                // Follows the same rules as the 10000 case, but uses reserveLarge and item 5.
                case 100000: {
                    if (PlayerData.player.stats[0] <= PlayerData.player.maxStats[0] / 10 * 3) {
                        if (reserveLarge >= PlayerData.player.maxStats[0] - PlayerData.player.stats[0]) {
                            reserveLarge = reserveLarge - PlayerData.player.maxStats[0] + PlayerData.player.stats[0];
                            PlayerData.player.stats[0] = PlayerData.player.maxStats[0];
                        } else {
                            PlayerData.player.stats[0] = PlayerData.player.stats[0] + reserveLarge;
                            reserveLarge = 0;
                            reserveType = 0;
                            Game.items[findItemSlot(5)] = 5 + ((Game.items[findItemSlot(5)] >> 8) - 1 << 8);//修改道具数量
                        }
                    }
                    if (PlayerData.player.stats[1] <= PlayerData.player.maxStats[1] / 10 * 3) {
                        if (reserveLarge >= PlayerData.player.maxStats[1] - PlayerData.player.stats[1]) {
                            reserveLarge = reserveLarge - PlayerData.player.maxStats[1] + PlayerData.player.stats[1];
                            PlayerData.player.stats[1] = PlayerData.player.maxStats[1];
                        } else {
                            PlayerData.player.stats[1] = PlayerData.player.stats[1] + reserveLarge;
                            reserveLarge = 0;
                            reserveType = 0;
                            Game.items[findItemSlot(5)] = 5 + ((Game.items[findItemSlot(5)] >> 8) - 1 << 8);//修改道具数量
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
     * Starts a transition by setting row to 0, storing the level in mapl, raising
     * transitionPending and switching to state 19.
     */
    static void startTransition(int mapLevel)
    {
        row = 0;
        mapl = mapLevel;
        transitionPending = true;
        Game.setState(19);
    }
}
