/*
 * Draws the game's overlay screens each frame and reads keys in the same call: a two-tab quest
 * log, a six-row pause menu, a three-slot save screen with an overwrite prompt, and an intro
 * screen, plus a full game reset. All state lives in static fields, so cursors, scroll offsets and
 * slot flags persist between frames and change only where a method assigns them. The menu methods
 * draw first and then handle at most one key, so a press shows on the next frame. Menu choices
 * leave a screen through Game.setState, often after reseeding shakeX and shakeY.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Effects implements Tables {
	/**
	 * Set from TurnState.moveKind when the pause menu is left with key 16, and to 92 by resetGame.
	 */
	public static int stage = 0;
	public static int frameCounter = 0;
	public static boolean paused;
	static int animCountA;
	static int bonusCount;
	private static int cursorStep;
	static Image backgroundImage;
	static int cursor;
	static long lastFrameTime;
	/**
	 * Picks the quest-log tab: true shows Game.activeQuest, false lists Game.quests.
	 */
	private static boolean confirmPending;
	/**
	 * Index into Game.quests of the entry whose description the list tab shows.
	 */
	private static int listCursor;
	/**
	 * Scroll offset of the quest description, shared by both tabs and moved each frame by
	 * drawSelectionPanel.
	 */
	static int listOffsetY;
	private static int lastItemIndex;
	private static int panelX;
	private static int panelY;
	private static int panelWidth2;
	private static int panelHeight2;
	private static int panelColor;
	/**
	 * Highlighted pause-menu row, kept in 0..5 by the key handling in drawMainMenu.
	 */
	private static int barY2;
	private static int barLength;
	static int anchorY;
	/**
	 * Save-screen phase: 1 shows the slot list, 2 adds the overwrite prompt; at 0 drawMainMenu2
	 * draws and reads nothing.
	 */
	private static int phase;
	/**
	 * busy, option2Open and locked record whether save slots 1, 2 and 3 exist; drawOptionsPanel
	 * uses them to choose between a summary and the empty-slot label.
	 */
	private static boolean busy;
	private static boolean option2Open;
	private static boolean locked;
	/**
	 * When true, the next phase-1 frame of drawMainMenu2 re-checks all three slots.
	 */
	private static boolean active;
	private static int barHeight1;
	private static int barHeight2;
	private static int detailOffsetY;
	private static int slotListY;
	private static int detailLineHeight;
	static int focusIndex;
	static int day;
	static int[] menuItems;
	/**
	 * Selected save slot, kept in 1..3 by the wrap logic in drawMainMenu2.
	 */
	private static int cameraY;
	/**
	 * Summary values drawn for slot 1: indexes 1 to 4 form the list line, 5 to 7 the detail
	 * fields, and 8 indexes Game.labels; cameraVelX and cameraVelY play the same role for slots 2
	 * and 3.
	 */
	private static int[] cameraTargetY;
	/**
	 * cameraFollow, cameraSmooth and cameraLock mark slots 1, 2 and 3 as still to be loaded; each
	 * is cleared after one load, so a slot is read once per scan.
	 */
	private static boolean cameraFollow;
	private static int[] cameraVelX;
	private static boolean cameraSmooth;
	private static int[] cameraVelY;
	private static boolean cameraLock;
	static int shakeX;
	static int shakeY;
	private static int[][] gridValues;
	private static int screenWidth;
	private static int screenHeight;
	private static Font font;

	/**
	 * Draws the quest log: two tab buttons, two translucent boxes (titles above, description
	 * below), then either the active quest or up to five listed quests. The description gets a
	 * region 70 pixels high at panelY + 160, shifted by listOffsetY, and the value drawText
	 * returns for it becomes contentHeight, which drives the auto-scroll at the end.
	 */
	private static void drawSelectionPanel(final Graphics g) {
		Effects.resetClip(g);
		int contentHeight = 0;
		// The two tab colors swap with confirmPending, so the tabs at panelX + 20 and panelX + 100
		// trade looks.
		if (Effects.confirmPending) {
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
		drawOutlinedText(Game.texts[152], Effects.panelX + 100,
			Effects.panelY + 57, 24, g, 65535, 4533803,
			Effects.font);
		drawOutlinedText(Game.texts[153], Effects.panelX + 100,
			Effects.panelY + 57, 20, g, 65535, 4533803,
			Effects.font);
		Effects.resetClip(g);
		fillAlphaRect(Effects.panelX + 15, Effects.panelY + 80, Effects.panelWidth2 - 30, 70,
			Effects.panelColor, g);
		fillAlphaRect(Effects.panelX + 15, Effects.panelY + 80 + 73, Effects.panelWidth2 - 30, 80,
			Effects.panelColor, g);
		if (Effects.confirmPending) {
			if (Game.activeQuest != null) {
				if (Game.activeQuest.kind == 1) {
					// Kind 1 shows progress of counter 0 as current/max in states 0 and 2, only
					// the title in state -1, and no title in other states; kind 4 appends
					// texts[98].
					if (Game.activeQuest.getState() == 2 || Game.activeQuest.getState() == 0) {
						drawText(Game.activeQuest.title + "(" + Game.activeQuest.getCurrent(0) + "/" + Game.activeQuest.getMax(0) + ")", g, 120, Effects.panelY + 100, 150, 16777215, 17, 0, 0, 240, 320);
					} else if (Game.activeQuest.getState() == -1) {
						drawText(Game.activeQuest.title, g, 120, Effects.panelY + 100, 150, 16777215, 17, 0, 0, 240, 320);
					}
				} else if (Game.activeQuest.kind == 4) {
					drawText(Game.activeQuest.title + Game.texts[98], g, 120, Effects.panelY + 100, 130, 16777215, 17, 0, 0, 240, 320);
				}
				// contentHeight is set only by this call, so with no active quest it stays 0 and
				// nothing scrolls.
				contentHeight = drawText(Game.activeQuest.body, g, 120, Effects.panelY + 160 + Effects.listOffsetY, 150, 16777215, 17, 0, Effects.panelY + 160, 240, 70);
			}
		} else {
			// One row per non-null quest, 22 pixels apart from panelY + 90, so entry 3 sits at
			// panelY + 156; a null entry leaves a gap instead of moving later rows up.
			for (int i = 0; i < 5; ++i) {
				if (Game.quests[i] != null) {
					if (Game.quests[i].kind == 1) {
						if (Game.quests[i].getState() != 0 && Game.quests[i].getState() != 2) {
							drawText(Game.quests[i].title, g, Effects.panelX + 100, Effects.panelY + 90 + i * 22, 170, 16777215, 17, 0, 0, 240, 320);
						} else {
							drawText(Game.quests[i].title + "(" + Game.quests[i].getCurrent(0) + "/" + Game.quests[i].getMax(0) + ")", g, Effects.panelX + 100, Effects.panelY + 90 + i * 22, 170, 16777215, 17, 0, 0, 240, 320);
						}
					} else if (Game.quests[i].kind == 4) {
						drawText(Game.quests[i].title + Game.texts[98], g, Effects.panelX + 100, Effects.panelY + 90 + i * 22, 170, 16777215, 17, 0, 0, 240, 320);
					}
					// Tied to i == 0, so the description of quests[listCursor] is drawn once per
					// frame and only when quests[0] exists; otherwise contentHeight stays 0.
					if (i == 0) {
						contentHeight = drawText(Game.quests[Effects.listCursor].body, g, 120, Effects.panelY + 160 + Effects.listOffsetY, 150, 16777215, 17, 0, Effects.panelY + 160, 240, 70);
					}
				}
			}
		}
		// scroll long descriptions upwards and restart from below
		if (contentHeight > 70) {
			// Example: with contentHeight 100 the offset steps by -2 from 0 to -100 and then jumps
			// to 70, so the text comes back in from the bottom of the 70-pixel region; texts of 70
			// or less never move.
			if (Effects.listOffsetY > -contentHeight) {
				Effects.listOffsetY -= 2;
			} else {
				Effects.listOffsetY = 70;
			}
		}
	}

	/**
	 * Counts non-null quests into lastItemIndex: a filled quests[0] sets it to 0 and each later
	 * filled entry adds one. Example: entries 0, 1 and 3 filled give 0, 1, 2, ending at 2, the
	 * last position in a gap-free list. If quests[0] is null, counting starts from the value left
	 * by the previous call.
	 */
	static void updateItemIndex() {
		for (int i = 0; i < 5; ++i) {
			if (Game.quests[i] != null) {
				if (i == 0) {
					lastItemIndex = i;
				} else {
					++lastItemIndex;
				}
			}
		}
	}

	/**
	 * Draws the pause menu as two stacked translucent rectangles, a highlight bar at 72 + barY2 *
	 * 30 and six labels, then handles one key: 10 and 5 move the bar, 1114112 opens the chosen
	 * screen through Game.setState, 131072 goes to state 9, and 16 cancels a pending move when
	 * TurnState.rowIndex is set.
	 */
	static void drawMainMenu(final Graphics g) {
		g.setClip(0, 0, 240, 320);
		fillAlphaRect(50, 60, 144, 220, -1426063361, g);
		fillAlphaRect(52, 62, 140, 216, -1442840576, g);
		Effects.resetClip(g);
		g.setColor(16769792);
		g.fillRect(70, 72 + Effects.barY2 * 30, 100, 20);
		drawText(Game.texts[90], g, 120, 70 + 0 * Effects.barLength, Effects.screenWidth, 65535, 17, 0, 0, 240, Effects.screenHeight);
		drawText(Game.texts[192], g, 120, 70 + 1 * Effects.barLength, Effects.screenWidth, 65535, 17, 0, 0, 240, Effects.screenHeight);
		drawText(Game.texts[190], g, 120, 70 + 2 * Effects.barLength, Effects.screenWidth, 65535, 17, 0, 0, 240, Effects.screenHeight);
		drawText(Game.texts[94], g, 120, 70 + 3 * Effects.barLength, Effects.screenWidth, 65535, 17, 0, 0, 240, Effects.screenHeight);
		drawText(Game.texts[175], g, 120, 70 + 4 * Effects.barLength, Effects.screenWidth, 65535, 17, 0, 0, 240, Effects.screenHeight);
		drawText(Game.texts[213], g, 120, 220, Effects.screenWidth, 65535, 17, 0,0, 240, Effects.screenHeight);
		if (Game.isKeyPressed(10)) {
			int barY;
			// On the non-wrapping path the post-increment runs twice, but barY keeps the
			// once-incremented value and is stored back. Example: barY2 2 becomes 3, then 4, barY
			// is 3 and barY2 ends at 3; barY2 5 wraps to 0.
			if (Effects.barY2++ >= 5) {
				barY = 0;
			} else {
				barY = Effects.barY2++;
			}
			Effects.barY2 = barY;
		} else if (Game.isKeyPressed(5)) {
			int barY;
			// Same pattern downward: 0 wraps to 5, any other value ends one lower.
			if (Effects.barY2-- <= 0) {
				barY = 5;
			} else {
				barY = Effects.barY2--;
			}
			Effects.barY2 = barY;
		} else {
			if (Game.isKeyPressed(1114112)) {
				// Each choice resets barY2 to 0, so the menu reopens on its first row.
				switch (Effects.barY2) {
					case 0: {
						Effects.barY2 = 0;
						Game.setState(9);
						break;
					}
					case 1: {
						Effects.barY2 = 0;
						Game.setState(24);
						break;
					}
					case 2: {
						Effects.barY2 = 0;
						Game.setState(23);
						break;
					}
					case 3: {
						Effects.barY2 = 0;
						Game.setState(12);
						break;
					}
					case 4: {
						Effects.barY2 = 0;
						Game.setState(21);
						break;
					}
					case 5: {
						Effects.barY2 = 0;
						Game.setState(31);
						break;
					}
					case 6: {
						// shuffle rows and columns, then fill the 5x4 grid with pairs of values
						Effects.barY2 = 0;
						final int[] xPositions = new int[5];
						// Each slot draws until it differs from every earlier one; on a clash the
						// index steps back, so the outer loop redraws the same slot.
						for (int i = 0; i < xPositions.length; ++i) {
							xPositions[i] = Game.random(0, 4);
							for (int j = 0; j < i; ++j) {
								if (xPositions[i] == xPositions[j]) {
									--i;
								}
							}
						}
						final int[] yPositions = new int[4];
						for (int k = 0; k < yPositions.length; ++k) {
							yPositions[k] = Game.random(0, 3);
							for (int l = 0; l < k; ++l) {
								if (yPositions[k] == yPositions[l]) {
									--k;
								}
							}
						}
						final int[] elementOrder = new int[20];
						// The first ten values come from Game.random(1, 4) and are copied into the
						// last ten, so every value occurs an even number of times among the 20.
						for (int m = 0; m < elementOrder.length / 2; ++m) {
							elementOrder[m] = Game.random(1, 4);
							elementOrder[m + elementOrder.length / 2] = elementOrder[m];
						}
						for (int k = 0; k < xPositions.length; ++k) {
							for (int l = 0; l < yPositions.length; ++l) {
								// Cell (x, y) takes elementOrder[x * 4 + y]; for example, (2, 3)
								// takes entry 11.
								Effects.gridValues[xPositions[k]][yPositions[l]] = elementOrder[xPositions[k] * 4 + yPositions[l]];
							}
						}
						Game.setState(70);
						break;
					}
				}
			} else if (Game.isKeyPressed(131072)) {
				Effects.barY2 = 0;
				Game.setState(9);
			} else if (Game.isKeyPressed(16) && TurnState.rowIndex != -1) {
				// Undoes a pending move: the target goes back to its origin, rowIndex -1 clears
				// the selection, and stage takes the move kind before state 22.
				Effects.stage = TurnState.moveKind;
				TurnState.targetX = TurnState.originX;
				TurnState.targetY = TurnState.originY;
				TurnState.rowIndex = -1;
				Effects.shakeX = 117 + Game.random(0, 9);
				Effects.shakeY = 0;
				Game.setState(22);
			}
		}
	}

	/**
	 * Runs the save-slot screen. Phase 1 checks the three slots on entry, loads each existing slot
	 * once, draws the list and handles keys; picking an empty slot starts a new game there at
	 * once, while picking a used one moves to phase 2, which asks before overwriting. Leaving with
	 * key 131072 sets active, so the next visit checks the slots again.
	 */
	static void drawMainMenu2(final Graphics g) {
		switch (Effects.phase) {
			case 1: {
				if (Effects.active) {
					// Each slot check sets two flags: the display flag read by drawOptionsPanel
					// and the one-shot load flag cleared below.
					Effects.cameraFollow = (Effects.busy = Game.slotExists(1));
					Effects.cameraSmooth = (Effects.option2Open = Game.slotExists(2));
					Effects.cameraLock = (Effects.locked = Game.slotExists(3));
					Effects.active = false;
				}
				if (Effects.cameraFollow) {
					Game.readSlot(1);
					loadSlotOne();
					Effects.cameraFollow = false;
				}
				if (Effects.cameraSmooth) {
					Game.readSlot(2);
					loadSlotTwo();
					Effects.cameraSmooth = false;
				}
				if (Effects.cameraLock) {
					Game.readSlot(3);
					loadSlotThree();
					Effects.cameraLock = false;
				}
				drawOptionsPanel(g);
				if (Game.isKeyPressed(5)) {
					int cameraY;
					// Same double post-decrement as the pause menu: slot 1 wraps to 3, any other
					// slot ends one lower; key 10 likewise wraps 3 to 1.
					if (Effects.cameraY-- <= 1) {
						cameraY = 3;
					} else {
						cameraY = Effects.cameraY--;
					}
					Effects.cameraY = cameraY;
				} else if (Game.isKeyPressed(10)) {
					int cameraY2;
					if (Effects.cameraY++ >= 3) {
						cameraY2 = 1;
					} else {
						cameraY2 = Effects.cameraY++;
					}
					Effects.cameraY = cameraY2;
				} else if (Game.isKeyPressed(1114112)) {
					// The new game is cleared, set to progress 100, given a player and written to
					// the slot, then read back and loaded so its summary matches the save; active
					// = true makes the next frame check again, so the slot shows as used.
					if (!Game.slotExists(Effects.cameraY)) {
						refreshClock();
						Game.clearData();
						Game.progress = 100;
						Game.initPlayer();
						Game.writeSlot(Effects.cameraY);
						Game.readSlot(Effects.cameraY);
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
						Effects.phase = 1;
					} else {
						Effects.phase = 2;
					}
				} else if (Game.isKeyPressed(131072)) {
					Effects.active = true;
					Effects.phase = 1;
					Game.setState(Game.previousState);
				}
				break;
			}
			// Overwrite prompt over the slot list. Confirming repeats the new-game sequence
			// without setting active; the slot's display flag is already true, because only
			// existing slots reach this phase. Either key returns to phase 1.
			case 2: {
				drawOptionsPanel(g);
				fillAlphaRect(43, 108, 154, 84, -1442840576, g);
				fillAlphaRect(45, 110, 150, 80, 1157627903, g);
				drawText(Game.texts[201], g, 120, 110, 150, 4533803, 17, 0, 0, 240, 320);
				if (Game.isKeyPressed(1114112)) {
					refreshClock();
					Game.clearData();
					Game.progress = 100;
					Game.initPlayer();
					Game.writeSlot(Effects.cameraY);
					Game.readSlot(Effects.cameraY);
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
					Effects.phase = 1;
				} else if (Game.isKeyPressed(131072)) {
					Effects.phase = 1;
				}
				break;
			}
		}
	}

	/**
	 * Draws the save panel: border and body boxes, a black rounded area with blue bands of heights
	 * barHeight1 and barHeight2, title texts[192], a highlight bar for cameraY, slot names
	 * texts[196..198], and for each slot either four numbers joined with texts[178..181] or
	 * texts[208] in angle brackets. The detail block below shows only when the selected slot
	 * exists.
	 */
	private static void drawOptionsPanel(final Graphics g) {
		g.setClip(0, 0, 240, 320);
		fillAlphaRect(Effects.panelX - 2, Effects.panelY - 2, Effects.panelWidth2 + 4, Effects.panelHeight2 + 4, -1442840576, g);
		fillAlphaRect(Effects.panelX, Effects.panelY, Effects.panelWidth2, Effects.panelHeight2, 1157627903, g);
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRoundRect(Effects.panelX + 5, Effects.panelY + 25, Effects.panelWidth2 - 10, Effects.panelHeight2 - 50, 10, 10);
		g.setColor(39, 75, 120);
		g.fillRoundRect(Effects.panelX + 7, Effects.panelY + 27, Effects.panelWidth2 - 14, Effects.barHeight1, 10, 10);
		g.fillRoundRect(Effects.panelX + 7, Effects.panelY + 27 + Effects.barHeight1 + 2, Effects.panelWidth2 - 14, Effects.barHeight2, 10, 10);
		g.setClip(0, 0, 240, 320);
		drawText(Game.texts[192], g, 120, Effects.panelY + 3, 240, 16777215, 17, 0, 0, 240, 320);
		Effects.resetClip(g);
		g.setColor(16769792);
		// Rows are 35 pixels apart: with cameraY 2 the bar sits at panelY + slotListY + 36, one
		// pixel below the second slot name.
		g.fillRect(70, Effects.panelY + Effects.slotListY + 1 + (Effects.cameraY - 1) * 35, 137, 20);
		for (int i = 0; i < 3; ++i) {
			drawText(Game.texts[i + 196], g, 52, Effects.panelY + Effects.slotListY + i * 35, Effects.screenWidth, 16777215, 17, 0, 0, 240, 320);
		}
		if (Effects.busy) {
			drawText(Effects.cameraTargetY[1] + Game.texts[178] + Effects.cameraTargetY[2] + Game.texts[179] + Effects.cameraTargetY[3] + Game.texts[180] + Effects.cameraTargetY[4] + Game.texts[181], g, 140, Effects.panelY + Effects.slotListY, 240, 16777215, 17, 0, 0, 240, 320);
		} else {
			drawText("< " + Game.texts[208] + " >", g, 120, Effects.panelY + Effects.slotListY, 240, 16777215, 17, 0, 0, 240, 320);
		}
		if (Effects.option2Open) {
			drawText(Effects.cameraVelX[1] + Game.texts[178] + Effects.cameraVelX[2] + Game.texts[179] + Effects.cameraVelX[3] + Game.texts[180] + Effects.cameraVelX[4] + Game.texts[181], g, 140, Effects.panelY + Effects.slotListY + 35, 240, 16777215, 17, 0, 0, 240, 320);
		} else {
			drawText("< " + Game.texts[208] + " >", g, 120, Effects.panelY + Effects.slotListY + 35, 240, 16777215, 17, 0, 0, 240, 320);
		}
		if (Effects.locked) {
			drawText(Effects.cameraVelY[1] + Game.texts[178] + Effects.cameraVelY[2] + Game.texts[179] + Effects.cameraVelY[3] + Game.texts[180] + Effects.cameraVelY[4] + Game.texts[181], g, 140, Effects.panelY + 110, 240, 16777215, 17, 0, 0, 240, 320);
		} else {
			drawText("< " + Game.texts[208] + " >", g, 120, Effects.panelY + 110, 240, 16777215, 17, 0, 0, 240, 320);
		}
		switch (Effects.cameraY) {
			case 1: {
				if (Effects.busy) {
					// Detail lines pass argument 20 (the TOP|LEFT sum) from panelX + 20; the
					// second field shares its line at panelX + 80, and the third line is two
					// detailLineHeight steps down, the shift by one doubling it.
					drawText(Game.labels[Effects.cameraTargetY[8]], g, Effects.panelX + 20, Effects.panelY + Effects.detailOffsetY, 240, 16777215, 20, 0, 0, 240, 320);
					drawText(Game.texts[157] + ":" + Effects.cameraTargetY[5], g, Effects.panelX + 20, Effects.panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
					drawText(Game.texts[80] + ":" + Effects.cameraTargetY[7], g, Effects.panelX + 80, Effects.panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
					drawText(Game.texts[160] + ":" + Effects.cameraTargetY[6], g, Effects.panelX + 20, Effects.panelY + Effects.detailOffsetY + (Effects.detailLineHeight << 1), 240, 16777215, 20, 0, 0, 240, 320);
					break;
				}
				break;
			}
			case 2: {
				if (Effects.option2Open) {
					drawText(Game.labels[Effects.cameraVelX[8]], g, Effects.panelX + 20, Effects.panelY + Effects.detailOffsetY, 240, 16777215, 20, 0, 0, 240, 320);
					drawText(Game.texts[157] + ":" + Effects.cameraVelX[5], g, Effects.panelX + 20, Effects.panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
					drawText(Game.texts[80] + ":" + Effects.cameraVelX[7], g, Effects.panelX + 80, Effects.panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
					drawText(Game.texts[160] + ":" + Effects.cameraVelX[6], g, Effects.panelX + 20, Effects.panelY + Effects.detailOffsetY + (Effects.detailLineHeight << 1), 240, 16777215, 20, 0, 0, 240, 320);
					break;
				}
				break;
			}
			case 3: {
				if (Effects.locked) {
					drawText(Game.labels[Effects.cameraVelY[8]], g, Effects.panelX + 20, Effects.panelY + Effects.detailOffsetY, 240, 16777215, 20, 0, 0, 240, 320);
					drawText(Game.texts[157] + ":" + Effects.cameraVelY[5], g, Effects.panelX + 20, Effects.panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
					drawText(Game.texts[80] + ":" + Effects.cameraVelY[7], g, Effects.panelX + 80, Effects.panelY + Effects.detailOffsetY + Effects.detailLineHeight, 240, 16777215, 20, 0, 0, 240, 320);
					drawText(Game.texts[160] + ":" + Effects.cameraVelY[6], g, Effects.panelX + 20, Effects.panelY + Effects.detailOffsetY + (Effects.detailLineHeight << 1), 240, 16777215, 20, 0, 0, 240, 320);
					break;
				}
				break;
			}
		}
	}

	/**
	 * Fills the 240 by 320 screen black, centers texts[218] at y 145 and calls drawHints; key
	 * 65536 reseeds shakeX and shakeY and enters state 51, and key 131072 returns to
	 * Game.previousState.
	 */
	static void drawIntro(final Graphics g) {
		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.fillRect(0, 0, 240, 320);
		drawText(Game.texts[218], g, 120, 145, 240, 16777215, 17, 0, 0, 240, 320);
		drawHints();
		if (Game.isKeyPressed(65536)) {
			Effects.shakeX = 117 + Game.random(0, 9);
			Effects.shakeY = 0;
			Game.setState(51);
		} else if (Game.isKeyPressed(131072)) {
			Game.setState(Game.previousState);
		}
	}

	/**
	 * Clears run state before a new game: cursors, event and script flags, quests and active
	 * quest, the player, the move target (-1, -1), cached data and the map. Game.setState(11)
	 * comes before progress, flags and level are reset, but all of these still run within this
	 * call.
	 */
	static void resetGame() {
		Effects.cursorStep = 0;
		Effects.stage = 92;
		Effects.cursor = 0;
		Game.eventRunning = false;
		Game.scriptRunning = false;
		Unit.lookup = null;
		Game.activeEvent = null;
		Game.activeQuest = null;
		// Entries are set to null in place, so the quests array and its length stay the same.
		for (int i = 0; i < Game.quests.length; ++i) {
			Game.quests[i] = null;
		}
		Actor.player = null;
		TurnState.targetX = -1;
		TurnState.targetY =- 1;
		Game.cachedData = null;
		Game.resetMap();
		Effects.shakeX = 117 + Game.random(0, 9);
		Effects.shakeY = 0;
		Game.setState(11);
		Game.resetProgress();
		Game.resetFlags();
		Game.level = 1;
	}
}
