/*
 * Draws several full-screen prompts and the post-battle status panel, and turns the kill count
 * into level and skill progress with item rewards. Each paint method runs once per frame: it
 * draws, then polls GameCanvas keys and may switch state. paintStatusPanel calls
 * updateLevelProgress and updateSkillProgress every frame. While gameState is 17 they feed
 * Actor.kills into Actor.bonus/score and Actor.timer/phase in fixed steps, and the panel's
 * displayed counters shrink by the same steps. Static fields carry this between frames: a first
 * confirm press flushes the remaining gain, and a second resets the fields, rolls item rewards
 * through addItemReward and moves to state 9.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static and shared across frames; costTable, used below without qualification and
 * not declared here, comes in through the Tables interface.
 */
public final class Effects implements Tables {
    public static int stage = 0;
    public static int bonusCount = 0;
    public static int comboCount = 0;
    public static boolean paused;
    static int elapsedMinutes;
    static int day;
    static int pickedTypeA;
    static int stateR;
    static int fadeStep;
    static Image backgroundImage;
    static int cursor;
    static long lastFrameTime;
    private static int itemSpacingX;
    private static int itemSpacingY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * When true, the next status panel paint reloads the displayed counters from bonusLimit and
     * comboLimit; it is set on close, so the next showing starts from the full amounts.
     */
    private static boolean barsPending;
    /**
     * Countdown shown beside the level bar. It falls toward 0 by the same step updateLevelProgress
     * applies, and a value above 0 means counting is still under way.
     */
    private static int displayedCurrent;
    private static int displayedTarget;
    /**
     * Part of bonusLimit already counted; once it reaches bonusLimit, updateLevelProgress stops
     * adding.
     */
    private static int appliedGain;
    /**
     * Total level gain for this panel, copied from Actor.kills each frame, or 0 at the level cap.
     */
    private static int bonusLimit;
    /**
     * Set whenever at least one level is gained; it turns on the per-stat gain display and is
     * cleared on close.
     */
    private static boolean bonusReady;
    /**
     * Set by the first confirm press so the remaining gain is applied in one frame.
     */
    private static boolean boss;
    /**
     * Incremented on each counting frame and reset to 0 on every level up.
     */
    private static int rechargeTime;
    /**
     * Set together with boss on the skip press; it selects the lump-sum branches of both progress
     * methods.
     */
    private static boolean hasShield;
    /**
     * Scratch total of bonus plus uncounted gain during lump-sum level ups.
     */
    private static int carryPoints;
    private static int appliedSkillGain;
    private static int carrySkillPoints;
    private static int comboLimit;
    private static int lifeCount;
    private static int lifeLimit;
    /**
     * Reward item ids, indexed by the random brackets in paintStatusPanel.
     */
    private static int[] keyCodes;
    /**
     * The first two distinct rewards, with their summed amounts and optional names, as recorded by
     * addItemReward; an id and amount of 0 mark a record as free.
     */
    private static int firstItemId;
    private static int firstItemAmount;
    private static int itemIdB;
    private static int itemCountB;
    private static boolean hasPendingItems;
    private static String firstItemName;
    private static String itemNameB;
    private static int panelX;
    private static int innerColor;
    private static int barColor;
    static int clipMode;
    /**
     * Multiplier from a reward count to the stored amount; when it is 0 the amount is 0 and
     * neither record is filled.
     */
    private static int amountScale;
    /**
     * Added to the table values at columns 2 to 5 when working out the stat gains shown on the
     * panel.
     */
    static int[] statBonuses;
    static int enemyX;
    static int enemyDelay;
    private static int screenWidth;
    private static int screenHeight;
    private static Font font;
    public static boolean confirmYes;

    /**
     * Black screen with a fixed prompt. One key returns to GameCanvas.previousState and another
     * goes to state 33; with no key the prompt simply repeats next frame.
     */
    static void paintQuitConfirm(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Anchor 17 is HCENTER | TOP, so x 120 is the horizontal centre of the 240-pixel screen.
        drawWrappedTextWidth("联网并退出游戏是否继续?", g, 120, 145, 240, 16777215, 17, 0, 0, 240, 320);
        if (GameCanvas.isKeyPressed(1114112)) {
            GameCanvas.changeState(GameCanvas.previousState);
        } else if (GameCanvas.isKeyPressed(131072)) {
            GameCanvas.changeState(33);
        }
        // These two frames of actor 0 near the bottom corners are drawn after the key check, so
        // they still appear on the frame that changes state.
        GameCanvas.actors[0].drawFrame(0, 5, 6, 297, false, false);
        GameCanvas.actors[0].drawFrame(0, 4, 216, 297, false, false);
    }

    public static void paintExitPrompt(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // One-pixel rows form a vertical gradient: row 0 gets (68, 220, 222) and row 320 gets
        // (228, 209, 116), so every component stays within 0 to 255.
        for (int i = 0; i <= 320; i++) {
            g.setColor(57 + (i / 2 + 11), 220 - i / 29, 222 - i / 3);
            g.fillRect(0, i, 240, 1);
        }
        drawHints();
        drawWrappedTextWidth(GameCanvas.textA[127], g, 120, 100, 240, 0, 17, 0, 0, 240, 320);
        drawWrappedTextWidth(GameCanvas.textA[128], g, 120, 128, 240, 0, 17, 0, 0, 240, 320);
        drawWrappedTextWidth(GameCanvas.textA[129], g, 120, 150, 240, 0, 17, 0, 0, 240, 320);
        // Both keys lead to state 16 and only confirmYes records which one was pressed; it is
        // assigned before changeState, so it already holds the choice when the state switches.
        if (GameCanvas.isKeyPressed(65536)) {
            confirmYes = true;
            GameCanvas.changeState(16);
        } else {
            if (GameCanvas.isKeyPressed(131072)) {
                confirmYes = false;
                GameCanvas.changeState(16);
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
        // Unlike the exit prompt, the gradient runs to screenHeight rather than a fixed 320, using
        // the same colour formula.
        for (int i = 0; i <= screenHeight; i++) {
            g.setColor(57 + (i / 2 + 11), 220 - i / 29, 222 - i / 3);
            g.fillRect(0, i, 240, 1);
        }
        drawHints();
        drawWrappedTextWidth(GameCanvas.textA[130], g, 120, 50, 180, 0, 17, 0, 0, 240, 320);
        drawWrappedTextWidth(GameCanvas.textA[131], g, 120, 145, screenWidth, 0, 17, 0, 0, 240, 320);
        // hours:minutes:seconds within the current day
        drawWrappedTextWidth(TurnState.getClock(3) % 86400 / 3600 + ":" + TurnState.getClock(3) % 86400 % 3600 / 60 + ":" + TurnState.getClock(3) % 86400 % 60, g, 120, 200, screenWidth, 0, 17, 0, 0, 240, 320);
        // Drawn at y 180, above the clock line at y 200 even though it comes after it in the code.
        drawWrappedTextWidth(elapsedMinutes + GameCanvas.textA[178] + day + GameCanvas.textA[179], g, 120, 180, screenWidth, 0, 17, 0, 0, 240, 320);
        // enemyX is set to 117 plus GameCanvas.random(0, 9) and enemyDelay is cleared before
        // entering state 11, so that state starts from these values.
        if (GameCanvas.isKeyPressed(65536)) {
            enemyX = 117 + GameCanvas.random(0, 9);
            enemyDelay = 0;
            GameCanvas.changeState(11);
        } else if (GameCanvas.isKeyPressed(131072)) {
            GameCanvas.exitGame();
        }
    }

    /**
     * Each frame draws the panel, advances both progress counters, draws the bars and numbers, and
     * then handles the confirm key in two stages.
     */
    public static void paintStatusPanel(Graphics g) {
        resetClip(g);
        drawRoundedBox(itemSpacingX, itemSpacingY, panelWidth, panelHeight, barColor, g);
        // The inner box is inset by 3 pixels on every side, leaving a 3-pixel border in barColor.
        drawRoundedBox(itemSpacingX + 3, itemSpacingY + 3, panelWidth - 6, panelHeight - 6, innerColor, g);
        resetClip(g);
        drawRoundedBox(itemSpacingX + 5, itemSpacingY + 28, panelWidth - 10, 113, barColor, g);
        drawRoundedBox(itemSpacingX + 5, itemSpacingY + 28 + 115, panelWidth - 10, 40, barColor, g);
        drawFontString(GameCanvas.textA[158], 120, itemSpacingY + 3, 17, g, 65535, 4533803, font);
        GameCanvas.actors[14].drawFrame(0, 0, itemSpacingX + 30, itemSpacingY + 80, false, false, g);
        // The player type picks a frame of actor 9 and a frame of actor 11 or 12; any other type
        // draws neither.
        switch (Actor.playerType) {
            case 11:
                GameCanvas.actors[9].drawFrame(0, 41, itemSpacingX + 5, itemSpacingY + 145, false, false, g);
                GameCanvas.actors[11].drawFrame(0, 6, itemSpacingX + 22, itemSpacingY + 175, false, false, g);
                break;
            case 12:
                GameCanvas.actors[9].drawFrame(0, 42, itemSpacingX + 5, itemSpacingY + 145, false, false, g);
                GameCanvas.actors[12].drawFrame(0, 0, itemSpacingX + 22, itemSpacingY + 175, false, false, g);
                break;
        }
        Graphics s = g;
        resetClip(g);
        // The four upgrade levels appear at y 30, 50, 70 and 90 in the order 0, 2, 1, 3, and the
        // gain checks below use the same rows.
        drawFontString(GameCanvas.textA[132] + Actor.upgradeLevels[0], 90, itemSpacingY + 30, 20, s, 65535, 4533803, font);
        drawFontString(GameCanvas.textA[136] + Actor.upgradeLevels[2], 90, itemSpacingY + 50, 20, s, 65535, 4533803, font);
        drawFontString(GameCanvas.textA[133] + Actor.upgradeLevels[1], 90, itemSpacingY + 70, 20, s, 65535, 4533803, font);
        drawFontString(GameCanvas.textA[137] + Actor.upgradeLevels[3], 90, itemSpacingY + 90, 20, s, 65535, 4533803, font);
        if (bonusReady) {
            // The threshold for a difficulty sits at index difficulty*7-1, the last entry of a
            // seven-wide row, so (difficulty-2)*7 is the row one level lower. For example,
            // difficulty 5 uses indices 23 to 26 against a threshold at 34. Difficulty must be at
            // least 2 here.
            int base0 = GameCanvas.actorFrames[(Actor.difficulty - 2) * 7 + 2] + statBonuses[2] + Actor.enemy.cooldowns[0] + Actor.rival.cooldowns[0];
            int base2 = GameCanvas.actorFrames[(Actor.difficulty - 2) * 7 + 4] + statBonuses[4] + Actor.enemy.cooldowns[2] + Actor.rival.cooldowns[2];
            int base1 = GameCanvas.actorFrames[(Actor.difficulty - 2) * 7 + 3] + statBonuses[3] + Actor.enemy.cooldowns[1] + Actor.rival.cooldowns[1];
            int base3 = GameCanvas.actorFrames[(Actor.difficulty - 2) * 7 + 5] + statBonuses[5] + Actor.enemy.cooldowns[3] + Actor.rival.cooldowns[3];
            int gain0 = Actor.upgradeLevels[0] - base0;
            int gain2 = Actor.upgradeLevels[2] - base2;
            int gain1 = Actor.upgradeLevels[1] - base1;
            int gain3 = Actor.upgradeLevels[3] - base3;
            // Only a positive gain draws its marker frame at x 165 and its number at x 180, on the
            // line of the matching stat.
            if (gain0 > 0) {
                GameCanvas.actors[0].drawFrame(0, 3, 165, itemSpacingY + 33, false, false, s);
                resetClip(s);
                drawFontString(gain0 + "", 180, itemSpacingY + 30, 20, s, 65535, 4533803, font);
            }
            if (gain2 > 0) {
                GameCanvas.actors[0].drawFrame(0, 3, 165, itemSpacingY + 53, false, false, s);
                resetClip(s);
                drawFontString(gain2 + "", 180, itemSpacingY + 50, 20, s, 65535, 4533803, font);
            }
            if (gain1 > 0) {
                GameCanvas.actors[0].drawFrame(0, 3, 165, itemSpacingY + 73, false, false, s);
                resetClip(s);
                drawFontString(gain1 + "", 180, itemSpacingY + 70, 20, s, 65535, 4533803, font);
            }
            if (gain3 > 0) {
                GameCanvas.actors[0].drawFrame(0, 3, 165, itemSpacingY + 93, false, false, s);
                resetClip(s);
                drawFontString(gain3 + "", 180, itemSpacingY + 90, 20, s, 65535, 4533803, font);
            }
        }
        // Both updates run before the counters are drawn, so the bars already show this frame's
        // step.
        updateLevelProgress();
        updateSkillProgress();
        if (barsPending) {
            displayedCurrent = bonusLimit;
            displayedTarget = comboLimit;
        }
        barsPending = false;
        // The step matches the one updateLevelProgress uses. With bonusLimit 35 the step is 10, so
        // the counter shows 35, 25, 15, 5, then clamps to 0.
        if (bonusLimit > 100) {
            displayedCurrent = displayedCurrent - 20 < 0 ? 0 : displayedCurrent - 20;
        } else if (bonusLimit >= 10) {
            displayedCurrent = displayedCurrent - 10 < 0 ? 0 : displayedCurrent - 10;
        } else {
            displayedCurrent = displayedCurrent - 2 < 0 ? 0 : displayedCurrent - 2;
        }
        if (comboLimit > 100) {
            displayedTarget = displayedTarget - 20 < 0 ? 0 : displayedTarget - 20;
        } else if (comboLimit >= 10) {
            displayedTarget = displayedTarget - 10 < 0 ? 0 : displayedTarget - 10;
        } else {
            displayedTarget = displayedTarget - 2 < 0 ? 0 : displayedTarget - 2;
        }
        resetClip(g);
        // Filled rounded box behind the level text drawn at y 82.
        g.setColor(13521414);
        g.fillRoundRect(itemSpacingX + 7, itemSpacingY + 85, 50, 20, 10, 10);
        drawFontString(GameCanvas.textA[157] + Actor.difficulty, 8 + panelX, 82 + itemSpacingY, 20, g, 65535, 4533803, font);
        drawFontString(GameCanvas.textA[162], 8 + panelX, 115 + itemSpacingY, 20, g, 65535, 4533803, font);
        drawFontString(GameCanvas.textA[161], 43 + panelX, 150 + itemSpacingY, 20, g, 65535, 4533803, font);
        resetClip(g);
        g.setColor(0);
        g.drawRect(62 + panelX, 122 + itemSpacingY, 74, 9);
        g.drawRect(79 + panelX + 20, 157 + itemSpacingY, 61, 9);
        resetClip(g);
        // The level bar is built from Actor.score and Actor.bonus, and the skill bar from
        // Actor.phase and Actor.timer.
        drawProgressBar(g, 16771092, 0, 63 + panelX, 123 + itemSpacingY, 73, 9, Actor.score, Actor.bonus, false);
        drawProgressBar(g, 16771092, 0, 80 + panelX + 20, 158 + itemSpacingY, 60, 9, Actor.phase, Actor.timer, false);
        drawNumber(Actor.bonus, 12, 115, itemSpacingY + 115, 72, g);
        drawNumber(-1, 12, 115, itemSpacingY + 115, 72, g);
        drawNumber(Actor.score, 12, 123, itemSpacingY + 115, 68, g);
        drawNumber(Actor.timer, 12, 145, itemSpacingY + 150, 72, g);
        drawNumber(-1, 12, 145, itemSpacingY + 150, 72, g);
        drawNumber(Actor.phase, 12, 152, itemSpacingY + 150, 68, g);
        // Once bonus has reached score, as at the level cap where the two are set equal, the
        // countdown is forced to 0. That also makes the next confirm press close the panel.
        if (Actor.bonus >= Actor.score) {
            displayedCurrent = 0;
            drawNumber(0, 12, panelX + 163, 125 + itemSpacingY, 65, g);
        } else {
            if (!hasShield) {
                drawNumber(displayedCurrent, 12, panelX + 163, 125 + itemSpacingY, 65, g);
            } else {
                drawNumber(displayedCurrent, 12, panelX + 163, 125 + itemSpacingY, 65, g);
            }
        }
        if (displayedCurrent > 0) {
            GameCanvas.actors[0].drawFrame(0, 3, 170, itemSpacingY + 120, false, false, g);
        }
        // The first press while counting sets boss and hasShield so the next frame's updates apply
        // everything at once. A press with the countdown at 0 closes the panel.
        if (GameCanvas.isConfirmPressed()) {
            if (displayedCurrent > 0) {
                // first press skips the counting animation
                boss = true;
                hasShield = true;
                displayedCurrent = 0;
                displayedTarget = 0;
            } else {
                // These flags and counters are reset so the next panel starts clean, and
                // barsPending makes it reload its countdowns.
                boss = false;
                barsPending = true;
                bonusReady = false;
                hasShield = false;
                appliedGain = 0;
                appliedSkillGain = 0;
                displayedCurrent = 0;
                displayedTarget = 0;
                GameCanvas.setMode(1);
                GameCanvas.changeState(9);
                Actor.player.moving = false;
                Actor.player.action = 8;
                Actor.player.setState(1, 2, 0, 0);
                // Rewards are rolled only while stage is below 43.
                if (stage < 43) {
                    if (GameCanvas.activeGroup != null && GameCanvas.getItemCount(19) < GameCanvas.activeGroup.getCount(0)) {
                        GameCanvas.notifyGroups(2, -1);
                    }
                    lifeCount = 1;
                    // Random brackets: up to 20 gives id 0 or 1 by difficulty, up to 40 gives 2 or
                    // 3, up to 50 gives 4 or 5 by coin flip, up to 55 gives 6 or 7, up to 60 gives
                    // 13, up to 62 gives 14, and higher gives nothing.
                    int i = GameCanvas.random(0, 100);
                    if (i <= 20) {
                        int index;
                        if (Actor.difficulty <= 20) {
                            index = 0;
                        } else {
                            index = 1;
                        }
                        addItemReward(keyCodes[index], lifeCount, "");
                    } else {
                        if (i <= 40) {
                            int index;
                            if (Actor.difficulty <= 20) {
                                index = 2;
                            } else {
                                index = 3;
                            }
                            addItemReward(keyCodes[index], lifeCount, "");
                        } else if (i <= 50) {
                            int index;
                            if (GameCanvas.random(0, 1) == 0) {
                                index = 4;
                            } else {
                                index = 5;
                            }
                            addItemReward(keyCodes[index], lifeCount, "");
                        } else if (i <= 55) {
                            int index;
                            if (GameCanvas.random(0, 1) == 0) {
                                index = 6;
                            } else {
                                index = 7;
                            }
                            addItemReward(keyCodes[index], lifeCount, "");
                        } else if (i <= 60) {
                            addItemReward(keyCodes[13], lifeCount, "");
                        } else if (i <= 62) {
                            addItemReward(keyCodes[14], lifeCount, "");
                        }
                    }
                    // An independent second roll: up to 40 gives one item whose id steps from
                    // keyCodes[8] to keyCodes[12] with difficulty in bands of 10.
                    i = GameCanvas.random(0, 100);
                    lifeLimit = 1;
                    if (i <= 40) {
                        if (Actor.difficulty <= 10) {
                            addItemReward(keyCodes[8], lifeLimit, "");
                        } else {
                            if (Actor.difficulty <= 20) {
                                addItemReward(keyCodes[9], lifeLimit, "");
                            } else if (Actor.difficulty <= 30) {
                                addItemReward(keyCodes[10], lifeLimit, "");
                            } else if (Actor.difficulty <= 40) {
                                addItemReward(keyCodes[11], lifeLimit, "");
                            } else {
                                addItemReward(keyCodes[12], lifeLimit, "");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Adds the kill count to Actor.bonus, either stepwise while gameState is 17 or in one lump
     * after a skip. Each time bonus reaches score it raises the difficulty, refills two player
     * stats and loads the next threshold.
     */
    private static void updateLevelProgress() {
        // At the cap of 50, bonus and score are set to the same threshold and there is nothing
        // left to count.
        if (Actor.difficulty >= 50) {
            Actor.difficulty = 50;
            Actor.bonus = Actor.score = GameCanvas.actorFrames[Actor.difficulty * 7 - 1];
            bonusLimit = 0;
            rechargeTime++;
        } else {
            // Difficulty must be at least 1, or the index falls below 0.
            Actor.score = GameCanvas.actorFrames[Actor.difficulty * 7 - 1];
            bonusLimit = Actor.kills;
            // The step grows with the total (20 above 100, 10 from 10, otherwise 2), so large
            // gains finish in a handful of frames.
            if (GameCanvas.gameState == 17) {
                if (bonusLimit > 100) {
                    appliedGain += 20;
                    rechargeTime++;
                } else if (bonusLimit >= 10) {
                    appliedGain += 10;
                    rechargeTime++;
                } else {
                    appliedGain += 2;
                    rechargeTime++;
                }
            }
            // Once appliedGain reaches bonusLimit nothing more is added, so later frames leave
            // bonus and score unchanged.
            if (appliedGain >= bonusLimit) {
                return;
            }
            if (hasShield) {
                if (Actor.bonus >= Actor.score) {
                    carryPoints = Actor.bonus + bonusLimit - appliedGain;
                    while (carryPoints >= Actor.score) {
                        bonusReady = true;
                        rechargeTime = 0;
                        if (Actor.difficulty >= 50) {
                            Actor.difficulty = 50;
                        } else {
                            Actor.difficulty++;
                        }
                        updateSpriteFrame();
                        carryPoints = Actor.bonus - Actor.score;
                        Actor.score = GameCanvas.actorFrames[Actor.difficulty * 7 - 1];
                        // Every level up refills the first two player stats to their maximums.
                        Actor.player.stats[0] = Actor.player.maxStats[0];
                        Actor.player.stats[1] = Actor.player.maxStats[1];
                        Actor.bonus = carryPoints;
                    }
                }
                // Lump sum example: bonus 80, bonusLimit 50, appliedGain 20 and score 100 give
                // carryPoints 110, which is one level up with 10 left. That 10 becomes the new
                // bonus, and setting appliedGain to bonusLimit makes later frames return early.
                if (boss) {
                    // apply the remaining gain at once
                    carryPoints = Actor.bonus + bonusLimit - appliedGain;
                    while (carryPoints >= Actor.score) {
                        bonusReady = true;
                        rechargeTime = 0;
                        if (Actor.difficulty >= 50) {
                            Actor.difficulty = 50;
                        } else {
                            Actor.difficulty++;
                        }
                        updateSpriteFrame();
                        carryPoints -= Actor.score;
                        Actor.score = GameCanvas.actorFrames[Actor.difficulty * 7 - 1];
                        Actor.player.stats[0] = Actor.player.maxStats[0];
                        Actor.player.stats[1] = Actor.player.maxStats[1];
                        Actor.bonus = carryPoints;
                    }
                    Actor.bonus = carryPoints;
                    appliedGain = bonusLimit;
                    return;
                }
            } else {
                if (GameCanvas.gameState == 17) {
                    if (bonusLimit > 100) {
                        Actor.bonus += 20;
                        rechargeTime++;
                    } else if (bonusLimit >= 10) {
                        Actor.bonus += 10;
                        rechargeTime++;
                    } else {
                        Actor.bonus += 2;
                        rechargeTime++;
                    }
                }
                // The loop handles several levels at once. For example, bonus 95 plus a step of 10
                // against score 100 raises the level once and leaves bonus 5 against the next
                // threshold.
                if (Actor.bonus >= Actor.score) {
                    while (Actor.bonus >= Actor.score) {
                        bonusReady = true;
                        rechargeTime = 0;
                        if (Actor.difficulty >= 50) {
                            Actor.difficulty = 50;
                        } else {
                            Actor.difficulty++;
                        }
                        updateSpriteFrame();
                        Actor.bonus -= Actor.score;
                        Actor.score = GameCanvas.actorFrames[Actor.difficulty * 7 - 1];
                        Actor.player.stats[0] = Actor.player.maxStats[0];
                        Actor.player.stats[1] = Actor.player.maxStats[1];
                    }
                }
            }
        }
    }

    /**
     * Mirrors updateLevelProgress for the skill counter. It uses multiplier capped at 20,
     * thresholds from costTable[multiplier-1], the same Actor.kills total, and updatePoseFrame
     * after each rise, and it never touches rechargeTime or the player stats.
     */
    private static void updateSkillProgress() {
        if (Actor.multiplier >= 20) {
            Actor.multiplier = 20;
            Actor.timer = Actor.phase = costTable[Actor.multiplier - 1];
            comboLimit = 0;
        } else {
            // Multiplier must be at least 1, or the index falls below 0.
            Actor.phase = costTable[Actor.multiplier - 1];
            comboLimit = Actor.kills;
            if (GameCanvas.gameState == 17) {
                if (comboLimit > 100) {
                    appliedSkillGain += 20;
                } else if (comboLimit >= 10) {
                    appliedSkillGain += 10;
                } else {
                    appliedSkillGain += 2;
                }
            }
            // Once appliedSkillGain reaches comboLimit, nothing more is added to the timer.
            if (appliedSkillGain >= comboLimit) {
                return;
            }
            if (hasShield) {
                if (Actor.timer >= Actor.phase) {
                    carrySkillPoints = Actor.timer + comboLimit - appliedSkillGain;
                    while (carrySkillPoints >= Actor.phase) {
                        if (Actor.multiplier >= 20) {
                            Actor.multiplier = 20;
                        } else {
                            Actor.multiplier++;
                        }
                        carrySkillPoints = Actor.timer - Actor.phase;
                        Actor.phase = costTable[Actor.multiplier - 1];
                        Actor.timer = carrySkillPoints;
                        updatePoseFrame();
                    }
                }
                if (boss) {
                    // apply the remaining gain at once
                    carrySkillPoints = Actor.timer + comboLimit - appliedSkillGain;
                    while (carrySkillPoints >= Actor.phase) {
                        if (Actor.multiplier >= 20) {
                            Actor.multiplier = 20;
                        } else {
                            Actor.multiplier++;
                        }
                        carrySkillPoints -= Actor.phase;
                        Actor.phase = costTable[Actor.multiplier - 1];
                        Actor.timer = carrySkillPoints;
                        updatePoseFrame();
                    }
                    Actor.timer = carrySkillPoints;
                    appliedSkillGain = comboLimit;
                    return;
                }
            } else {
                if (GameCanvas.gameState == 17) {
                    if (comboLimit > 100) {
                        Actor.timer += 20;
                    } else if (comboLimit >= 10) {
                        Actor.timer += 10;
                    } else {
                        Actor.timer += 2;
                    }
                }
                if (Actor.timer >= Actor.phase) {
                    // Each pass spends one threshold and loads the next from costTable, so a large
                    // timer can raise several levels in one frame.
                    while (Actor.timer >= Actor.phase) {
                        if (Actor.multiplier >= 20) {
                            Actor.multiplier = 20;
                        } else {
                            Actor.multiplier++;
                        }
                        Actor.timer -= Actor.phase;
                        Actor.phase = costTable[Actor.multiplier - 1];
                        updatePoseFrame();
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
                if (itemIdB == 0 && itemCountB == 0 && amount > 0) {
                    itemIdB = id;
                    itemCountB = amount;
                    if (name != null && name.length() > 0) {
                        itemNameB = name;
                    }
                } else {
                    if (itemIdB == id) {
                        itemCountB += amount;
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
        compactItems();
    }
}
