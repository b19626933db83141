import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Almost every field and method is static, so the other game classes call into it without an
 * instance; the canvas object itself supplies only the platform callbacks (paint, key events, show
 * and hide) and the run loop.
 */
public final class GameCanvas extends FullCanvas
        implements Runnable, Tables {

	/**The splash screen shown at start-up**/
	private SplashScreen uiScreen;

	/**A reference to the midlet**/
	public static Midlet midlet;

	/**The animation set**/
	static Animation[] actors;

	/**The read only data of the current stage**/
	static byte[] dataBlock;

	/**The offsets of the sector records in the read only data**/
	static int[] dataOffsets;

	/**The sector rectangles, four values per sector**/
	static short[] sectorRects;

	/**The table of stage offsets at the head of c.bin**/
	private static byte[] stageOffsets;

	/**The number of sectors in the current stage**/
	private static int sectorCount;

	/**The sector flags**/
	static int[] sectorFlags;

	/**The current game state**/
	public static int gameState = 0;

	/**The previous game state**/
	public static int previousState;

	/**Ticks spent in the current game state**/
	public static int stateTicks;

	/**The input stream for game resources**/
	private static DataInputStream in;

	/**Number of game resources**/
	private static int resourceCount;

	/**The game images**/
	static Image[] images;

	/**The loaded sprites**/
	static Sprite[] sprites;

	/**Graphics object used to paint the game on screen**/
	public static Graphics graphics;

	/**The screen height**/
	private static short screenHeight = 320;

	/**The length in frames of the fade shown when a stage is loaded**/
	private static int stageFadeLength = 5;

	/**The pet actor ids**/
	private static int[] petActorIds = { 10, 16, 13, 17 };

	/**The sprite files of the pet actors**/
	private static String[] petSpritePaths = { "/bat.i", "/ramirez.i",
			"/pumpkin.i", "/samael.i" };

	/**
	 * When true, the last step of loadStageStep puts savedHp and savedMp back into the player
	 * instead of giving the starting items and refilling HP and MP; resetGameState sets it false.
	 */
	static boolean loadingSavedGame = false;

	/**Player values kept while a stage is reloaded**/
	private static int savedHp;
	private static int savedMp;
	private static int savedExperience;
	private static int savedNextLevelExp;

	/**The render and update mode bits**/
	public static int renderMode = 1;

	/**
	 * Default tile size, replaced by each page header in loadStageData; a back buffer created
	 * before any stage loads is sized with these defaults, and createBackBuffer never recreates an
	 * existing buffer.
	 */
	public static int tileWidth = 20;
	public static int tileHeight = 20;

	/**The sprite file names of the stage tile sets**/
	private static String tileSetNameA;
	private static String tileSetNameB;

	/**The mob groups of the current stage**/
	public static MobGroup[] mobGroups;

	/**The state of every mob group, per stage**/
	public static int[][] groupStates;

	/**The array of active groups**/
	public static MobGroup[] activeGroups = new MobGroup[5];

	/**The free group slot**/
	private static int freeGroupSlot;

	/**The exclusive active group**/
	public static MobGroup activeGroup;

	/**The temporal input bytes**/
	private static byte[] tempInput;

	/**The saved unit states, per stage**/
	public static byte[][] unitSaves;

	/**
	 * readSaveData stores the first byte of a save here and reads on only when it equals 100;
	 * writeSaveData writes the value held here as the first byte.
	 */
	static int saveVersion = 0;

	/**
	 * Open only inside the record methods below; each closes it and sets it back to null before
	 * returning normally.
	 */
	private static RecordStore recordStore;

	/**The saved data**/
	static byte[] saveBytes;

	/**The player's inventory**/
	public static int[] inventory = new int[40];

	/**The free item slot**/
	public static int freeInventorySlot;

	/**Time interval**/
	private static int elapsedMillis;

	/**Time of the last frame**/
	private static long lastFrameMillis;

	/**Flag indicating that the game loop should end**/
	private static boolean exitRequested;

	/**
	 * Shared generator behind randomRange.
	 */
	private static Random random = new Random();

	/**The number of stages in the game**/
	static int stageCount;

	/**The game texts**/
	static String[] textA;

	/**The game texts**/
	static String[] stageTexts;

	/**The game texts**/
	static String[] textC;

	static short[] itemStats = { 1, 1, 150, 2, 20, 0, 0, 1, 1, 500, 2, 50, 0, 0, 2, 1, 150, 2, 20, 0, 0, 2, 1, 500, 2, 50, 0, 0,
			1, 3, 0, 0, 0, 0, 0, 2, 3, 0, 0, 0, 0, 0, 3, 2, 0, 0, 0, 0, 0, 4, 2, 0, 0, 0, 0, 0, 5, 2, 0, 0, 0, 0, 0, 6,
			2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 7, 20, 0, 0, 0, 0, 0, 7, 50, 0, 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 0, 9, 0, 0, 0, 0, 0, 0, 10, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 5, 0, 0, 0, 100, 0, 0, 15, 5, 0, 10, 200, 0, 0, 30, 5, 0, 20, 200, 200, 0, 50, 5, 5,
			30, 500, 500, 0, 100, 9, 0, 40, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 12, 0, 0, 10, 120, 0, 0, 28, 4, 0, 20, 180,
			180, 0, 46, 5, 5, 30, 400, 400, 0, 88, 6, 6, 40, 0, 0, 0, 3, 0, 0, 0, 60, 0, 0, 10, 0, 0, 10, 80, 0, 0, 24,
			3, 0, 20, 150, 150, 0, 38, 1, 1, 30, 300, 300, 0, 80, 3, 3, 40, 0, 0, 30, 0, 0, 0, 0, 160, 0, 100, 0, 0, 0,
			10, 240, 240, 200, 0, 0, 5, 20, 0, 0, 320, 0, 10, 0, 30, 300, 300, 450, 0, 0, 8, 40 };

	/**Seven values per level; the last one of a row is the experience needed**/
	static short[] levelStats = { 300, 260, 30, 12, 4, 5, 60, 306, 265, 31, 12, 4, 5, 73, 315, 271, 32, 13, 4, 5, 92, 328, 281,
			33, 13, 4, 5, 117, 343, 292, 34, 14, 4, 5, 149, 361, 306, 36, 15, 4, 5, 187, 383, 322, 38, 16, 4, 5, 231,
			407, 340, 41, 17, 4, 5, 282, 435, 360, 43, 18, 4, 5, 339, 465, 383, 47, 19, 4, 5, 402, 502, 411, 50, 21, 5,
			6, 478, 545, 443, 55, 23, 5, 6, 567, 594, 479, 59, 25, 5, 6, 669, 649, 520, 65, 28, 5, 6, 783, 710, 566, 71,
			31, 5, 6, 910, 778, 616, 78, 34, 5, 6, 1049, 851, 671, 85, 37, 5, 6, 1201, 931, 730, 93, 41, 5, 6, 1366,
			1017, 794, 102, 44, 5, 6, 1544, 1109, 863, 111, 49, 5, 6, 1734, 1207, 936, 121, 53, 6, 7, 1937, 1311, 1013,
			131, 58, 6, 7, 2152, 1421, 1096, 142, 63, 6, 7, 2381, 1537, 1182, 154, 68, 6, 7, 2622, 1660, 1274, 166, 73,
			6, 7, 2875, 1789, 1370, 179, 79, 6, 7, 3141, 1923, 1470, 192, 85, 6, 7, 3420, 2064, 1575, 206, 92, 6, 7,
			3712, 2211, 1685, 221, 98, 6, 7, 4016, 2364, 1799, 236, 105, 6, 7, 4333, 2530, 1922, 253, 113, 7, 8, 4676,
			2707, 2055, 271, 121, 7, 8, 5044, 2897, 2196, 290, 129, 7, 8, 5437, 3099, 2347, 310, 139, 7, 8, 5855, 3314,
			2507, 331, 148, 7, 8, 6299, 3540, 2676, 354, 158, 7, 8, 6768, 3779, 2854, 378, 169, 7, 8, 7263, 4031, 3041,
			403, 181, 7, 8, 7783, 4294, 3237, 429, 193, 7, 8, 8328, 4570, 3443, 457, 205, 7, 8, 8899, 4858, 3657, 486,
			218, 8, 9, 9495, 5158, 3881, 516, 232, 8, 9, 10116, 5470, 4114, 547, 246, 8, 9, 10763, 5795, 4356, 579, 260,
			8, 9, 11435, 6132, 4607, 613, 276, 8, 9, 12132, 6481, 4868, 648, 291, 8, 9, 12855, 6842, 5137, 684, 308, 8,
			9, 13603, 7216, 5415, 722, 325, 8, 9, 14377, 7602, 5703, 760, 342, 8, 9, 15176, 8000, 6000, 800, 360, 8, 9,
			16000 };

	static int[] itemPrices = { 100, 600, 100, 600, 4000, 50000, 500, 500, 1000, 1000, 200, 800, 2000, 4000, 8000, 200, 600, 500,
			500, 100000, 200, 800, 2000, 5000, 10000, 200, 800, 2000, 5000, 10000, 200, 800, 2000, 5000, 10000, 500,
			1800, 3600, 8000, 20000 };

	/**The number of entries in the stage offset table**/
	private static int stageOffsetCount;

	/**Maps actor ids to shell indexes**/
	private static short[] idToShell;

	/**The actors of a battle, by slot**/
	static Actor[] actorSlots = new Actor[30];

	/**
	 * Reset to zero by switchRenderMode when the battle mode ends.
	 */
	static int[] pendingCounters = new int[3];

	/**
	 * When the battle mode ends, a pending actor with a sector id gets flags 0x800 and 0x1000 set;
	 * updateScene activates a sector only while both are clear, so that sector is not brought
	 * back.
	 */
	static Actor pendingActor;

	/**Used to lock the camera**/
	public static boolean cameraLocked;

	/**The list of allocated actors**/
	static Actor[] actorPool;

	/**The next shell in the active or free list**/
	static short[] actorNext;

	/**The previous shell in the active or free list**/
	private static short[] actorPrev;

	/**First active shell**/
	static int activeHead;

	/**First free shell**/
	private static int freeHead;

	/**The depth sorted shell order**/
	private static short[] sortNext;

	/**The next shell while iterating**/
	private static int iterNext;

	/**Ids given to actors that are not stage sectors**/
	private static int[] actorIdLookup;

	/**Number of active actors**/
	private static int activeCount;

	/**The number of pages in the stage**/
	private static int pageCount;

	/**The page sizes in tiles**/
	private static int[] pageWidths;
	private static int[] pageHeights;

	/**The page data**/
	private static byte[][] pageData;

	/**The page sizes in pixels**/
	static int[] pageDrawW;
	/**
	 * Pixel sizes of each page, tiles times tile size; updateCamera clamps against page 0 only.
	 */
	static int[] pageDrawH;

	/**Flag indicating if the tile background is drawn**/
	private static boolean drawBackdrop = true;

	/**Flag indicating that the tiles need to be redrawn**/
	private static boolean tileDirty;

	/**The tile area last drawn into the buffer**/
	private static int drawnLeft, drawnRight;
	private static int drawnTop, drawnBottom;

	/**The size of the buffer**/
	private static int bufferWidth;
	private static int bufferHeight;

	/**The buffer used by the tiles**/
	private static Image backBuffer;

	/**The graphic object of back buffer**/
	private static Graphics backGraphics;

	/**The tile sprites**/
	private static Sprite[] tileSprites = new Sprite[4];

	/**The stage background**/
	private static Image[] backdropImages = new Image[1];

	/**The background being drawn**/
	private static Image[] backdropDraw = new Image[1];

	/**Frames waited before the camera follows again**/
	private static int cameraResumeTicks = 0;

	private static int tileDirtyX, tileDirtyY;

	private static int tileClipX, tileClipY;

	/**The camera limits**/
	private static int cameraLimitMinY, cameraLimitMaxY, cameraLimitMinX,
			cameraLimitMaxX;

	/**The current position of the camera**/
	static int cameraX, cameraY;

	/**The speed of the camera**/
	private static int cameraVelX, cameraVelY;

	/**The pixel location of the camera center**/
	private static int cameraCenterX, cameraCenterY;

	/**Horizontal borders the camera is held within**/
	private static int sceneMinX, sceneMaxX;

	/**The last camera x**/
	private static int cameraLastX;

	/**The visible area of the stage**/
	static short[] viewRect = new short[4];

	private static boolean useRenderFlag = false;

	/**Flag indicating that the camera follows its target**/
	static boolean cameraFollow = true;

	private static boolean useSoundFlag = false;

	/**Minimum camera x**/
	private static int cameraMinX;

	/**The waiting time of the camera offset**/
	private static int cameraDelayTicks;

	/**The horizontal offset of the camera from the hero**/
	private static int cameraOffsetX;

	/**Flag indicating that the camera reached a border**/
	private static boolean cameraClamped;

	/**The number of stage animations**/
	private static int animCount;

	/**The animation data**/
	private static short[] animLengths;
	/**
	 * Per animation, the number of actors it moves; each such actor has one id in animActorIds and
	 * one frame path in animPaths.
	 */
	private static byte[] animActorCounts;
	private static short[][] animActorIds;
	/**
	 * Frame paths, nine bytes per frame; when an animation ends, updateScene reads the last
	 * frame's bytes 4 and 5 as x and bytes 6 and 7 as y, each a big-endian short, to place the
	 * hero.
	 */
	static byte[][][] animPaths;

	/**The playing animation, -1 if none**/
	static int animIndex = -1;

	/**The current phase of the playing animation**/
	static int animPhase;

	/**
	 * Starts at 3 on the first update of an animation and grows by 3 with each later phase, so it
	 * stays equal to three times animPhase.
	 */
	static int animStep;

	//-------------- actor selection ---------------

	private static int focusSector;

	/**The actor the camera focuses on**/
	static Actor focusActor;

	/**
	 * While set, updateCamera follows focusActor instead of the hero with a wider horizontal speed
	 * limit, updateScene drops key input unless one of two masks is pressed, and sectors flagged
	 * 0x40 are not activated by view; the end of a stage animation clears it.
	 */
	static boolean focusMode;

	//-------------- key status ---------------

	private static int keyPrevMask;
	/**
	 * Bits newly down this frame, set in run from the consumed snapshot and the previous one, and
	 * read by isKeyPressed.
	 */
	public static int keyPressedMask;
	private static int keyRepeatMask;
	/**
	 * Mask of the last fresh press, waiting to see whether the same mask is pressed again soon
	 * enough to count as a repeat.
	 */
	private static int keyRepeatCandidate;
	private static int keyRepeatTicks;
	/**
	 * Live key state kept by keyPressed and keyReleased; run reads it only when the queue is
	 * empty.
	 */
	private static int keyHeldMask;

	//-------------- keyboard buffers ---------------

	private static int[] keyQueue = new int[6];
	/**
	 * Ring indexes into keyQueue: queueInput writes at head and run reads at tail; equal indexes
	 * mean empty, and one slot always stays unused, so at most five snapshots wait.
	 */
	private static int keyQueueHead, keyQueueTail;

	/**
	 * Allocates the 100 actor shells with their parallel link and id arrays, creates the back
	 * buffer and reads the text tables from s.bin; any exception ends the reading silently,
	 * leaving later tables as they were. s.bin holds three blocks: a count, a byte size and
	 * strings for textA; a count, a size and strings for stageTexts; and a count and strings for
	 * textC.
	 */
	public static void loadGameData() {

		Effects.stage = 43;
		gameState = 0;

		try {
			actorPool = new Actor[100];
			actorNext = new short[100];
			actorPrev = new short[100];
			sortNext = new short[100];
			actorIdLookup = new int[100];

			for (int i = 0; i < 100; i++)
				actorPool[i] = new Actor();

			Effect.init();
			createBackBuffer();

			DataInputStream din = openStream("/s.bin");

			short textCount = din.readShort();

			int size = din.readInt();

			// textA is read only on the first call; on later calls the byte size read just before
			// is skipped so the stream lands on the stageTexts block.
			if (textA == null) {
				textA = new String[textCount];

				for (int i = 0; i < textCount; i++)
					textA[i] = din.readUTF();
			} else
				din.skip(size);

			stageTexts = new String[din.readShort()];

			size = din.readInt();

			for (int i = 0; i < stageTexts.length; i++)
				stageTexts[i] = din.readUTF();

			textC = new String[din.readShort()];

			for (int i = 0; i < textC.length; i++)
				textC[i] = din.readUTF();

			din.close();
		} catch (Exception ex) {
		}

		tempInput = new byte[2];
		tempInput[0] = (byte) 0xff;
	}

	public final void showNotify() {

		if (gameState != 10 && gameState != 37 && gameState != 22)
			return;
	}

	/**
	 * States 10, 37 and 22 are the stepped stage loads; in every other state the music stops and
	 * the current state is handed to Effects.setPendingMode. run also calls this after a frame
	 * that took more than three seconds.
	 */
	public final void hideNotify() {

		if (gameState != 10 && gameState != 37 && gameState != 22) {
			Effects.stopMusic();
			Effects.setPendingMode(gameState);
			Effects.musicOn = false;
		}
	}

	/**
	 * Called by the implementation to repaint the screen.
	 * @param g the canvas graphic object
	 **/
	protected final void paint(Graphics g) {
		// run draws each frame straight into this stored Graphics, so nothing is drawn until the
		// platform has called paint once; run skips all frame work while graphics is null.
		graphics = g;
		DirectUtils.getDirectGraphics(g);
	}

	/**
	 * Resets the player values for a new game.
	 **/
	static void resetGameState() {

		Effects.stage = 43;

		loadingSavedGame = false;

		Actor.heroLevel = 1;
		Actor.rank = 1;
		Effects.gold = 0;

		// A null unitSaves makes loadStageFile allocate a fresh table with one row per stage;
		// groupStates below is handled the same way.
		unitSaves = null;

		// A null roomFlags makes loadStageFile allocate a new array sized from c.bin.
		Unit.roomFlags = null;
		cameraLocked = false;

		Actor.player = null;
		TurnState.targetX = 0;
		TurnState.targetY = 0;

		cameraFollow = true;

		for (int i = 0; i < Effects.equippedItems.length; i++)
			Effects.equippedItems[i] = 0;

		for (int i = 0; i < Effects.statBonuses.length; i++)
			Effects.statBonuses[i] = 0;

		for (int i = 0; i < inventory.length; i++)
			inventory[i] = 0;

		activeGroup = null;

		for (int i = 0; i < activeGroups.length; i++)
			activeGroups[i] = null;
		groupStates = null;
		freeGroupSlot = 0;

		Actor.experience = 0;

		for (int i = 0; i < Effects.firePetBonus.length; i++) {
			Effects.firePetBonus[i] = 0;
			Effects.counterB[i] = 0;
			Effects.windPetBonus[i] = 0;
		}

		Actor.baseHp = 100;
		Actor.baseMp = 100;

		Effects.stateFlags = 0;
		Effects.quickItemA = 0;
		Effects.quickItemB = 2;
	}

	/**
	 * Runs one step of loading a stage; the step is chosen by Effects.loadPercent.
	 **/
	private static void loadStageStep() {

		// Called once per frame in states 10 and 37; only the case matching Effects.loadPercent
		// runs, so each step runs only when loadPercent takes its value, and values without a case
		// do nothing. Any exception ends that step silently.
		try {
			switch (Effects.loadPercent) {
			case 10:
				Effects.resetMenu();
				Effects.clearStateFlags();

				if (backBuffer == null)
					createBackBuffer();

				// The pool and player must be cleared before loadStageFile and loadStageData fill
				// in the new stage. The stage read here is the current Effects.stage; a pending
				// stage replaces it only afterwards, for the steps that follow.
				resetStageForLoad();
				loadStageFile(Effects.stage);
				loadStageData(Effects.stage);

				if (TurnState.pendingStage >= 0) {
					Effects.stage = TurnState.pendingStage;
					TurnState.pendingStage = -1;
				}

				break;
			case 20:
				tileSprites[0] = new Sprite(openStream("/" + tileSetNameA + ".i"));
				tileSprites[1] = new Sprite(openStream("/" + tileSetNameB + ".i"));

				// buildSectorTables parses the dataBlock read by loadStageFile in step 10, and
				// resetSceneState sizes idToShell from the sector count it sets, so both must
				// follow that step and run in this order.
				buildSectorTables();
				resetSceneState();
				break;

			case 30:
				break;

			case 40:
				sprites[11] = new Sprite(openStream("/pet_fire.i"));
				sprites[12] = new Sprite(openStream("/pet_wind.i"));
				break;

			case 50:
				sprites[6] = new Sprite(openStream("/interactive_actor.i"));
				sprites[9] = new Sprite(openStream("/skillitem.i"));
				break;

			case 60:
				sprites[8] = new Sprite(openStream("/enemy_rpg.i"));
				sprites[15] = new Sprite(openStream("/hero_rpg.i"));
				sprites[18] = new Sprite(openStream("/npc_rpg.i"));
				sprites[19] = new Sprite(openStream("/npc2_rpg.i"));
				updateEnvironmentSprite();
				break;

			case 70:
				// Binds loaded sprites and images to their animation entries. Environment sprites
				// 4 and 5 are skipped, being bound by updateEnvironmentSprite; sprites above index
				// 5 move to slot 0, while sprites 0 to 3 keep the slots given in state 53.
				for (int i = 0; i < sprites.length; i++) {
					if (sprites[i] != null && i != 4 && i != 5) {

						if (i > 4)
							try {
								sprites[i].setSlot(0);
							} catch (Exception ex) {
								ex.printStackTrace();
							}

						actors[i].sprite = sprites[i];
					}

					if (images[i] != null)
						actors[i].image = images[i];
				}

				break;

			case 80:
				// The tile sets share slot 1, which resetStageForLoad clears at the start of every
				// load.
				tileSprites[0].setSlot(1);
				tileSprites[1].setSlot(1);

				Sprite.setSlotLimit(0, 5000);
				Sprite.setSlotLimit(1, 600);

				Effects.startFade(10, stageFadeLength, -14671840, true);

				if (Effects.stage != 0)
					Effects.barState = 0;
				break;

			case 90:
				// Starts every loaded sprite except 0 to 5: the interface sprites 0 to 3 were
				// started in state 53, and sprites 4 and 5 by updateEnvironmentSprite.
				for (int i = 0; i < sprites.length; i++) {
					if (sprites[i] != null && i != 1 && i != 0 && i != 3
							&& i != 2 && i != 4 && i != 5)
						sprites[i].start(true, 0);
				}

				tileSprites[0].start(true, 0);
				tileSprites[1].start(true, 0);

				// Places the sector actors and the hero first, so the pets below spawn at the same
				// target position, shifted to the 8 fractional bits used by actor positions.
				placeActorsFromStage();

				if (Actor.firePet == null)
					Actor.firePet = Actor.spawn(11, 0,
							TurnState.targetX << 8,
							TurnState.targetY << 8, false);

				if (Actor.windPet == null)
					Actor.windPet = Actor.spawn(12, 0,
							TurnState.targetX << 8,
							TurnState.targetY << 8, false);

				Effects.playMusic(1);
				Effects.updatePetStats();
				Effects.updatePlayerStats();
				Effects.loadState();

				// Row heroLevel of levelStats ends at index heroLevel * 7 - 1: level 1 reads index
				// 6, giving 60, and level 2 reads index 13, giving 73.
				Actor.nextLevelExp = levelStats[Actor.heroLevel * 7 - 1];

				if (!loadingSavedGame) {
					// a new game: the starting items, and the hero's HP and MP at their maxima
					Effects.initItems();
					Effects.refillStats();
				} else {
					// a loaded game (state 37): the hero's HP and MP as readSaveData read them
					Actor.player.stats[0] = savedHp;
					Actor.player.stats[1] = savedMp;
				}

				updateHoursSprite();

				Actor.riding = false;
				Actor.attackLocked = false;
				Actor.firePetOut = false;
				break;

			default:
				break;
			}

		} catch (Exception ex) {
		}
	}

	/**
	 * Stages 20 to 42 and 44 use environment sprite 5, all others sprite 4; both live in slot 2,
	 * so the sprite not needed is cleared out of that slot before the other is loaded. Example:
	 * stage 30 loads stage2_environment.i and stage 43 loads stage1_environment.i. A sprite
	 * already present is kept as is.
	 */
	private static void updateEnvironmentSprite() {
		if (Effects.stage >= 20 && Effects.stage <= 42 || Effects.stage == 44) {
			if (sprites[4] != null) {
				Sprite.clearSlot(2, true);
				sprites[4] = null;
			}

			if (sprites[5] == null) {
				sprites[5] = new Sprite(
						openStream("/stage2_environment.i"));
				actors[5].sprite = sprites[5];
				sprites[5].setSlot(2);
				Sprite.setSlotLimit(2, 600);
				sprites[5].start(true, 0);
			}

		} else {
			if (sprites[5] != null) {
				Sprite.clearSlot(2, true);
				sprites[5] = null;
			}

			if (sprites[4] == null) {
				sprites[4] = new Sprite(
						openStream("/stage1_environment.i"));
				actors[4].sprite = sprites[4];

				sprites[4].setSlot(2);

				Sprite.setSlotLimit(2, 600);

				sprites[4].start(true, 0);
			}

		}

	}

	/**
	 * Runs one step of reloading the current stage; the step is chosen by Effects.loadPercent.
	 **/
	public static void reloadStageStep() {
		// Called once per frame in state 22; each step runs only when Effects.loadPercent matches
		// its case, and an exception ends the step silently.
		try {
			switch (Effects.loadPercent) {
			case 10:
				// Hero values are captured for step 90 unless the previous state was 10; in that
				// case the values already held in the saved fields are the ones restored.
				if (previousState != 10) {
					savedHp = Actor.player.stats[0];
					savedMp = Actor.player.stats[1];
					savedExperience = Actor.experience;
					savedNextLevelExp = Actor.nextLevelExp;
				}

				Effects.cursor = 0;
				resetStageForLoad();
				break;

			case 20:
				// Unlike loadStageStep, a pending stage takes effect before the files are read, so
				// the new stage is the one loaded.
				if (TurnState.pendingStage >= 0) {
					Effects.stage = TurnState.pendingStage;
					TurnState.pendingStage = -1;
				}
				loadStageFile(Effects.stage);
				loadStageData(Effects.stage);
				break;

			case 30:
				tileSprites[0] = new Sprite(openStream("/" + tileSetNameA + ".i"));
				tileSprites[1] = new Sprite(openStream("/" + tileSetNameB + ".i"));

				buildSectorTables();
				resetSceneState();
				break;

			case 40:
				tileSprites[0].setSlot(1);
				tileSprites[1].setSlot(1);
				Sprite.setSlotLimit(1, 600);
				updateEnvironmentSprite();
				break;

			case 50:
				// Rebinds every loaded sprite and image, interface and environment ones included.
				for (int i = 0; i < sprites.length; i++) {
					if (sprites[i] != null)
						actors[i].sprite = sprites[i];
					if (images[i] != null)
						actors[i].image = images[i];
				}
				break;

			case 60:
				placeActorsFromStage();
				Effects.startFade(10, stageFadeLength, -14671840, true);
				Effects.playMusic(1);
				break;

			case 70:
				Effects.barState = 0;
				break;

			case 80:
				// Stage 43 starts TurnState animation 6 once its actors are placed.
				if (Effects.stage == 43)
					TurnState.startAnimation(6);
				break;

			case 90:
				// The samael.i sprite is kept in slot 3 only on stages 16 to 18, or on stage 45
				// once the hero is above level 1; on any other stage a loaded one is released and
				// memory collected.
				if ((Effects.stage == 16 || Effects.stage == 17
						|| Effects.stage == 18 || Effects.stage == 17 || (Effects.stage == 45 && Actor.heroLevel > 1))
						&& sprites[17] == null) {
					sprites[17] = new Sprite(
							openStream("/samael.i"));
					sprites[17].setSlot(3);
					Sprite.setSlotLimit(3, 600);
					sprites[17].start(true, 0);
				} else if (sprites[17] != null) {
					Sprite.clearSlot(3, true);
					if (sprites[17] != null)
						sprites[17] = null;

					runGarbageCollection();
				}

				updateHoursSprite();

				Effects.updatePetStats();
				Effects.updatePlayerStats();

				// HP and MP come from step 10 or from readSaveData; experience and the next level
				// value come from step 10.
				Actor.player.stats[0] = savedHp;
				Actor.player.stats[1] = savedMp;
				Actor.experience = savedExperience;
				Actor.nextLevelExp = savedNextLevelExp;
				break;

			case 100:
				Actor.riding = false;
				Actor.moveMode = 0;
				Actor.player.setState(1, 0, 0, 64);
				Effects.clearStateFlags();

				// The background image is kept only for stage 43.
				if (Effects.stage != 43)
					Effects.backgroundImage = null;
				// State 9 is the play state that run updates and draws each frame.
				setGameState(9);

				Actor.riding = false;
				Actor.attackLocked = false;
				Actor.firePetOut = false;
				break;

			default:
				break;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Stages 0 to 3 and 43 use the hours.i sprite in slot 6; on other stages a loaded one is
	 * cleared and memory collected. A sprite already loaded is kept.
	 */
	private static void updateHoursSprite() {
		if (Effects.stage == 0 || Effects.stage == 1 || Effects.stage == 2
				|| Effects.stage == 3 || Effects.stage == 43) {
			if (sprites[7] == null) {
				sprites[7] = new Sprite(
						openStream("/hours.i"));
				sprites[7].setSlot(6);
				Sprite.setSlotLimit(6, 600);
				sprites[7].start(true, 0);
			}
		} else if (sprites[7] != null) {
			Sprite.clearSlot(6, true);
			if (sprites[7] != null)
				sprites[7] = null;

			runGarbageCollection();
		}
	}

	/**
	 * Returns from the battle mode to the stage when bit 1 of the mode is set,
	 * otherwise starts loading the battle mode.
	 * @param mode the new render mode
	 **/
	public static void switchRenderMode(int mode) {
		int i;
		Actor actor;

		// Bit 1 set means return to the world; any other mode starts the battle load in state 54,
		// whose last step sets renderMode to 2. In both cases the camera is snapped at the end.
		if ((mode & 1) != 0) {
			renderMode = mode;

			// The next shell is saved in iterNext before each step because deactivateActor relinks
			// actorNext of the shell it frees.
			for (i = activeHead; i >= 0; i = iterNext) {
				iterNext = actorNext[i];
				if ((actor = actorPool[i]).selected)
					deactivateActor(actor.shellId);
			}

			cameraLocked = false;

			// Stats are copied between the battle player and Actor.worldPlayer before player is
			// pointed back at the world hero.
			Actor.copyStats(Actor.player, Actor.worldPlayer);

			// Every battle slot is emptied and its shell released; a slot whose actor already has
			// no shell is just cleared.
			for (i = 0; i < 30; i++) {
				if (actorSlots[i] != null) {
					if (actorSlots[i].shellId >= 0)
						deactivateActor(actorSlots[i].shellId);

					actorSlots[i] = null;
				}
			}

			if (pendingActor != null && pendingActor.actorId >= 0) {
				sectorFlags[pendingActor.actorId] |= 0x1800;
				if (pendingActor.shellId != -1)
					deactivateActor(pendingActor.shellId);
			}
			pendingActor = null;

			pendingCounters[0] = 0;
			pendingCounters[1] = 0;
			pendingCounters[2] = 0;

			renderMode = 1;

			cameraLocked = false;

			Actor.player = Actor.worldPlayer;

			// A hero in state 20 or 21 resumes riding with its riding move mode; any other hero
			// returns to a plain state.
			if (Actor.player.animState != 21 && Actor.player.animState != 20) {
				Actor.player.setStateFull(1, 2, 0, 0, true);
			} else {
				Actor.moveMode = Actor.ridingMode;
				Actor.player.setStateFull(20, 19, 0, 0, true);
			}

			Actor.turnCounter = 0;

			for (i = 0; i < petActorIds.length; i++) {
				// Actor 17 keeps its sprite, since that sprite is owned by the stage loading in
				// reloadStageStep.
				if (petActorIds[i] != 17)
					sprites[petActorIds[i]] = null;
			}

			// Slot 4 holds the battle sprites loaded by state 54.
			Sprite.clearSlot(4, true);

			runGarbageCollection();

			// tileDirty is set before updateVisibleTiles so the whole visible area is redrawn
			// around the new camera position.
			updateCamera(true);
			tileDirty = true;

			// redraws the tile buffer
			updateVisibleTiles(cameraX, cameraY);
			Effects.startFade(2, 6, -14671840, true);
			Effects.playMusic(1);
			backdropImages[0] = null;
		} else {
			Effects.loadPercent = 0;
			setGameState(54);
		}

		// Snaps the camera to its target with no easing, on both branches.
		updateCamera(false);
	}

	/**
	 * Clears the current stage's runtime state before a new one is read: player, actor pool,
	 * effects and the tile sprite slot. Sprites in other slots stay loaded.
	 */
	private static void resetStageForLoad() {
		cameraFollow = true;
		Effects.barState = 10;
		Rule.suspended = false;
		Actor.player = null;
		renderMode = 1;
		Sprite.clearSlot(1, true);
		Effects.ringFrame = 5;
		resetActorPool();
		Effect.clear();
		Effects.textLine = -1;
		// clears the "used" memory.
		runGarbageCollection();
	}

	/**
	 * Like resetStageForLoad, but also drops the tile sprites, every sprite from index 4 up and
	 * slots 0 and 2, keeping only the interface sprites 0 to 3.
	 */
	public static void resetToTitle() {
		int i;
		cameraFollow = true;
		Effects.barState = 10;

		Rule.suspended = false;
		Actor.player = null;
		renderMode = 1;
		Sprite.clearSlot(1, true);
		tileSprites[0] = null;
		tileSprites[1] = null;
		Sprite.clearSlot(0, true);

		for (i = 0; i < sprites.length; i++) {
			// The three tests leave only indexes 6 and up here; 4 and 5 are cleared after slot 2
			// below.
			if (sprites[i] != null && i != 4 && i != 5 && i >= 4)
				sprites[i] = null;
		}
		Sprite.clearSlot(2, true);

		if (sprites[5] != null)
			sprites[5] = null;

		if (sprites[4] != null)
			sprites[4] = null;

		Effects.ringFrame = 5;
		resetActorPool();
		Effect.clear();
		Effects.textLine = -1;
		// clears the "used" memory.
		runGarbageCollection();
	}

	/**
	 * Same sprite, slot and limit that state 53 uses for the font.
	 */
	static void loadFontSprite() {
		sprites[2] = new Sprite(openStream("/font.i"));
		sprites[2].setSlot(6);
		actors[2].sprite = sprites[2];
		Sprite.setSlotLimit(6, 200);
	}

	public static void unloadFontSprite() {
		Sprite.clearSlot(6, true);
		sprites[2] = null;
		runGarbageCollection();
	}

	/**
	 * Returns the actor only when the sector already holds a shell; unlike getActorById it never
	 * activates one. Negative sectors give null.
	 */
	public static Actor getActiveActor(int sector) {
		short shell;
		if (sector < 0 || (shell = idToShell[sector]) < 0)
			return null;
		return actorPool[shell];
	}

	/**
	 * Sectors flagged 0x10 are activated wherever they are, and updateScene never releases them.
	 * The hero is spawned only when none exists; an existing hero is moved to the target only when
	 * a target coordinate is positive.
	 */
	private static void placeActorsFromStage() {
		for (int i = 0; i < sectorCount; i++) {
			if ((sectorFlags[i] & 0x10) != 0)
				activateActor(i, false);
		}

		if (Actor.player == null) {
			Actor.player = Actor.spawn(15, 2, TurnState.targetX << 8,
					TurnState.targetY << 8, false);

		} else if (TurnState.targetX > 0 || TurnState.targetY > 0) {
			Actor.player.posX = TurnState.targetX << 8;
			Actor.player.posY = TurnState.targetY << 8;
		}

		Actor.player.direction = TurnState.directionBit;

		if (Actor.player.animId == 26)
			Actor.player.animState = 1;
		else
			Actor.player.playFrame(0);
		updateCamera(false);
	}

	/**
	 * Changes the game state.
	 * @param state the new game state
	 **/
	public static void setGameState(int state) {
		// stateTicks restarts at 0 and run adds one after each frame.
		previousState = gameState;
		gameState = state;
		stateTicks = 0;
	}

	/**
	 * Reads the stage's p file: an unsigned byte page count; per page a short width, a short
	 * height, a byte tile width, a byte tile height and width times height tile bytes; then a
	 * short text count with its strings, and the names of the two tile sets. Example: a page of 40
	 * by 16 tiles of 20 pixels is 800 by 320 pixels. Every page header overwrites tileWidth and
	 * tileHeight, so the last page's size is the one kept.
	 */
	private static void loadStageData(int s) throws IOException {
		DataInputStream in = openStream("/p" + s + ".bin");

		int i;

		// the stage pages count.
		pageData = new byte[pageCount = readUnsignedByte(in)][];
		pageWidths = new int[pageCount];
		pageHeights = new int[pageCount];

		pageDrawW = new int[pageCount];
		pageDrawH = new int[pageCount];

		for (i = 0; i < pageCount; i++) {
			pageWidths[i] = readShort(in);
			pageHeights[i] = readShort(in);

			tileWidth = readUnsignedByte(in);
			tileHeight = readUnsignedByte(in);

			pageDrawW[i] = pageWidths[i] * tileWidth;
			pageDrawH[i] = pageHeights[i] * tileHeight;

			pageData[i] = new byte[pageWidths[i] * pageHeights[i]];

			in.readFully(pageData[i]);
		}

		// the texts count
		int textCount = readShort(in);

		// Replaces the stageTexts read by loadGameData.
		stageTexts = new String[textCount];
		for (i = 0; i < textCount; i++)
			stageTexts[i] = in.readUTF();

		tileSetNameA = in.readUTF();
		tileSetNameB = in.readUTF();
		in.close();

		System.gc();
	}

	/**
	 * Starts a mob group or hands it in. A group whose state is neither 1 nor 4 is started: its
	 * state becomes 1 and it goes to activeGroup when its mode is 1, else into the free slot of
	 * activeGroups. Otherwise, if the exclusive group or an active group with this stage and slot
	 * accepts id, its state becomes 2, its events fire and it is removed. Returns false only when
	 * a start finds no free slot.
	 */
	public static boolean startOrHandInGroup(int id, int stage, int group) {
		int i, j, k;

		if (groupStates[stage][group] != 1 && groupStates[stage][group] != 4) {
			mobGroups[group].startId = id;
			mobGroups[group].stage = stage;

			MobGroup g = mobGroups[group];

			// Starting a group with any step of type 2 zeroes inventory[19].
			if (g.steps != null)
				for (i = 0; i < g.steps.length; i++)
					if (g.steps[i].type == 2)
						inventory[19] = 0;

			// With all five slots taken the group is not started and its state stays unchanged;
			// startId and stage were already written.
			if (freeGroupSlot == -1 || g == null)
				return false;

			groupStates[stage][group] = 1;
			if (g.mode == 1)
				activeGroup = g;
			else {
				activeGroups[freeGroupSlot] = g;
				freeGroupSlot = findFreeGroupSlot();
			}

			Effects.setDialogMessage(-2, g, 50);
		} else if (activeGroup != null && activeGroup.stage == stage && activeGroup.slot == group) {
			if (activeGroup.accepts(id)) {
				groupStates[stage][group] = 2;
				Effects.setDialogMessage(-3, activeGroup, 50);
				// fires the events of the group:
				if (activeGroup != null)
					for (i = 0; i < activeGroup.events.length; i++)
						activeGroup.events[i].fire();

				activeGroup = null;
			}
		} else {
			for (i = 0; i < activeGroups.length; i++)
				if (activeGroups[i] != null && activeGroups[i].stage == stage && activeGroups[i].slot == group && activeGroups[i].accepts(id)) {
					groupStates[stage][group] = 2;

					Effects.setDialogMessage(-3, activeGroups[i], 50);

					// fires the events of the group:
					if (activeGroups[i] != null)
						for (j = 0; j < activeGroups[i].events.length; j++)
							activeGroups[i].events[j].fire();

					activeGroups[i] = null;
					// squeezes the active groups table; the last slot is freed:
					for (j = 0; j < activeGroups.length; j++)
						if (activeGroups[j] == null)
							for (k = j + 1; k <= activeGroups.length; k++)
								activeGroups[k - 1] = k < activeGroups.length ? activeGroups[k] : null;

					// After a hand-in the table is compacted so active groups stay at the front
					// and freeGroupSlot becomes the first null, which equals the number of active
					// groups. Example: A, null, C, D, E becomes A, C, D, E, null with
					// freeGroupSlot 4.
					freeGroupSlot = findFreeGroupSlot();
				}
		}

		return true;
	}

	/**
	 * Passes a notification to the active groups.
	 * @param t the notification type
	 * @param n the notification parameter
	 **/
	public static void notifyGroups(int t, int n) {
		// The exclusive group is notified first, then each of the five slots in order. run sends
		// type 4 with -1 once per play frame, and addItemOrStat sends type 2 with the item id.
		int i;

		if (activeGroup != null)
			activeGroup.notify(t, n);

		for (i = 0; i < activeGroups.length; i++)
			if (activeGroups[i] != null)
				activeGroups[i].notify(t, n);
	}

	/**
	 * Returns the first empty index of activeGroups, or -1 when all five are taken.
	 */
	private static int findFreeGroupSlot() {
		int i;
		for (i = 0; i < 5; i++)
			if (activeGroups[i] == null)
				return i;

		return -1;
	}

	/**
	 * Throws when the stage row is null, as it is for a stage until loadStageFile or a loaded save
	 * creates its row.
	 */
	public static int getGroupState(int stage, int group) {
		return groupStates[stage][group];
	}

	/**
	 * Serializes every unit of the current stage into unitSaves[Effects.stage]; loadStageFile
	 * replays the bytes through readFrom in the same unit order when the stage is read again. On
	 * failure the stage keeps its previous entry.
	 */
	public static void saveUnitStates() {
		ByteArrayOutputStream bytes;
		DataOutputStream dout;
		int i;

		try {

			bytes = new ByteArrayOutputStream();
			dout = new DataOutputStream(bytes);

			for (i = 0; i < Unit.units.length; i++)
				Unit.units[i].writeTo(dout);

			unitSaves[Effects.stage] = bytes.toByteArray();
		} catch (Exception ex) {
		}
	}

	/**
	 * Builds the save image in saveBytes. The field order must match readSaveData exactly: version
	 * byte, five Effects ints, hero and economy values, hero HP and MP, quick items,
	 * length-prefixed arrays, hero pixel position, unit saves, room flags, mob groups, a separator
	 * int, then TurnState. Array lengths are written as one byte, so each array must hold at most
	 * 255 entries. On any exception saveBytes keeps its old content.
	 */
	public static void writeSaveData() {
		ByteArrayOutputStream bytes;
		DataOutputStream out;
		int i, j;

		try {

			bytes = new ByteArrayOutputStream();
			out = new DataOutputStream(bytes);

			out.writeByte(saveVersion);

			out.writeInt(Effects.spriteA);
			out.writeInt(Effects.elapsedMinutes);
			out.writeInt(Effects.day);
			out.writeInt(Effects.animCountA);
			out.writeInt(Effects.animCountB);

			out.writeInt(Actor.heroLevel);
			out.writeInt(Actor.experience);
			out.writeInt(Effects.gold);
			out.writeByte(Effects.stage);
			out.writeInt(Effects.stateFlags);
			out.writeInt(Actor.baseHp);
			out.writeInt(Actor.baseMp);
			out.writeInt(Effects.reservePool);
			out.writeInt(Effects.bigReservePool);
			out.writeInt(Effects.activeReserve);

			// Without a player, 100 is written for both HP and MP.
			if (Actor.player != null) {
				out.writeInt(Actor.player.stats[0]);
				out.writeInt(Actor.player.stats[1]);
			} else {
				out.writeInt(100);
				out.writeInt(100);
			}

			out.writeInt(Effects.quickItemA);
			out.writeInt(Effects.quickItemB);

			out.writeByte(Effects.equippedItems.length);
			for (i = 0; i < Effects.equippedItems.length; i++)
				out.writeInt(Effects.equippedItems[i]);

			out.writeByte(inventory.length);
			for (i = 0; i < inventory.length; i++)
				out.writeInt(inventory[i]);

			out.writeByte(Actor.rank);
			out.writeInt(Actor.rankPoints);

			out.writeByte(Effects.firePetBonus.length);
			for (int n = 0; n < Effects.firePetBonus.length; n++)
				out.writeInt(Effects.firePetBonus[n]);

			out.writeByte(Effects.counterB.length);
			for (int n = 0; n < Effects.counterB.length; n++)
				out.writeInt(Effects.counterB[n]);

			out.writeByte(Effects.windPetBonus.length);
			for (int n = 0; n < Effects.windPetBonus.length; n++)
				out.writeInt(Effects.windPetBonus[n]);

			// The position is stored in pixels; readSaveData puts it in TurnState.targetX and
			// targetY, which placeActorsFromStage shifts back to 8 fractional bits.
			if (Actor.player == null) {
				out.writeInt(0);
				out.writeInt(0);
			} else {
				out.writeInt(Actor.player.posX >> 8);
				out.writeInt(Actor.player.posY >> 8);
			}

			// unit saved states
			if (unitSaves == null)
				out.writeShort(-1);
			else {
				// A count of -1 stands for a missing table, and a length of -1 for a stage with no
				// saved units.
				out.writeShort(unitSaves.length);

				for (i = 0; i < unitSaves.length; i++) {
					if (unitSaves[i] != null) {
						out.writeShort(unitSaves[i].length);
						out.write(unitSaves[i]);
					} else
						out.writeShort(-1);
				}
			}

			// room event flags
			if (Unit.roomFlags != null) {
				out.writeShort(Unit.roomFlags.length);

				for (i = 0; i < Unit.roomFlags.length; i++)
					out.writeInt(Unit.roomFlags[i]);

			} else
				out.writeShort(-1);

			// mob group states
			if (groupStates == null)
				out.write(-1);
			else {
				// The write(-1) above stores the single byte 0xFF that readSaveData reads back as
				// -1. Each stage row is its byte length then one byte per group state; a null row
				// is written as length 0, which readSaveData leaves null, so an empty row also
				// reads back as null.
				out.writeByte(groupStates.length);

				for (i = 0; i < groupStates.length; i++) {
					if (groupStates[i] != null) {
						out.writeByte(groupStates[i].length);

						for (j = 0; j < groupStates[i].length; j++)
							out.writeByte(groupStates[i][j]);

					} else
						out.writeByte(0);

				}

				out.writeShort(freeGroupSlot);

				// active group
				if (activeGroup == null)
					out.writeByte(-1);
				else {
					// Each group is preceded by a marker byte, 0 for present and -1 for absent,
					// which readSaveData tests before loading one.
					out.writeByte(0);
					activeGroup.save(out);
				}

				for (i = 0; i < activeGroups.length; i++)
					if (activeGroups[i] == null)
						out.writeByte(-1);
					else {
						out.writeByte(0);
						activeGroups[i].save(out);
					}
			}

			// readSaveData reads one int at this point and ignores its value.
			out.writeInt(778899);

			TurnState.writeState(out);
			saveBytes = bytes.toByteArray();

		} catch (Exception ex) {
		}
	}

	/**
	 * Overwrites a save slot with zeros.
	 **/
	public static void eraseRecord(int slot) {
		// writeSaveData runs only to give saveBytes the current save length; once zeroed, the
		// slot's first byte is 0, which hasRecord treats as empty.
		writeSaveData();

		for (int i = 0; i < saveBytes.length; i++)
			saveBytes[i] = 0;

		writeRecord(slot);
	}

	/**
	 * Reads record slot of tms.sav into saveBytes; RecordStore ids start at 1. When the store is
	 * empty, three zeroed records of the current save length are created and saveBytes is left
	 * zeroed. Returns false if opening or reading throws, for example on an id with no record.
	 */
	protected static boolean loadRecordSlot(int slot) {
		try {

			recordStore = RecordStore.openRecordStore("tms.sav", true);

			if (recordStore.getNumRecords() != 0) {
				saveBytes = recordStore.getRecord(slot);
				recordStore.closeRecordStore();
				recordStore = null;
				return true;
			}

			writeSaveData();

			for (int i = 0; i < saveBytes.length; i++)
				saveBytes[i] = 0;

			recordStore.addRecord(saveBytes, 0, saveBytes.length);
			recordStore.addRecord(saveBytes, 0, saveBytes.length);
			recordStore.addRecord(saveBytes, 0, saveBytes.length);

			recordStore.closeRecordStore();
			recordStore = null;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Same as loadRecordSlot for seven.sav, except that on an empty store slot 2 calls
	 * Effects.saveState and slot 3 Effects.saveCounter before saveBytes is zeroed and stored three
	 * times.
	 */
	protected static boolean loadSevenRecord(int slot) {
		try {

			recordStore = RecordStore.openRecordStore("seven.sav", true);

			if (recordStore.getNumRecords() != 0) {
				saveBytes = recordStore.getRecord(slot);
				recordStore.closeRecordStore();
				recordStore = null;
				return true;
			}

			switch (slot) {
			case 2:
				Effects.saveState();
				break;
			case 3:
				Effects.saveCounter();
				break;
			}

			for (int i = 0; i < saveBytes.length; i++)
				saveBytes[i] = 0;

			recordStore.addRecord(saveBytes, 0, saveBytes.length);
			recordStore.addRecord(saveBytes, 0, saveBytes.length);
			recordStore.addRecord(saveBytes, 0, saveBytes.length);

			recordStore.closeRecordStore();
			recordStore = null;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Restores the game from saveBytes in the order writeSaveData uses. A first byte other than
	 * 100 stops at once with only saveVersion changed. An exception stops reading where it occurs,
	 * leaving the fields read so far changed.
	 */
	static void readSaveData() {
		ByteArrayInputStream bytes;
		DataInputStream in;
		int i, j;
		byte k;
		short s, sn;

		try {

			bytes = new ByteArrayInputStream(saveBytes);
			in = new DataInputStream(bytes);

			if ((saveVersion = readUnsignedByte(in)) != 100) {
				in.close();
				bytes.close();
				return;
			}

			Effects.cameraTargetX[0] = in.readInt();
			Effects.cameraTargetX[1] = in.readInt();
			Effects.cameraTargetX[2] = in.readInt();
			Effects.cameraTargetX[3] = in.readInt();
			Effects.cameraTargetX[4] = in.readInt();

			Actor.heroLevel = in.readInt();
			Actor.experience = in.readInt();
			Effects.gold = in.readInt();
			Effects.stage = readUnsignedByte(in);
			Effects.stateFlags = in.readInt();
			Actor.baseHp = in.readInt();
			Actor.baseMp = in.readInt();
			Effects.reservePool = in.readInt();
			Effects.bigReservePool = in.readInt();
			Effects.activeReserve = in.readInt();

			// The hero stats are only kept here. reloadStageStep, or loadStageStep for a load
			// (state 37), writes them back into the player once the stage is rebuilt.
			savedHp = readInt(in);
			savedMp = readInt(in);

			Effects.quickItemA = readInt(in);
			Effects.quickItemB = readInt(in);

			// Each array count comes from the save and values are written from index 0, so a count
			// above the array length throws and ends the load there.
			k = readUnsignedByte(in);

			for (i = 0; i < k; i++)
				Effects.equippedItems[i] = in.readInt();
			k = readUnsignedByte(in);

			for (i = 0; i < k; i++)
				inventory[i] = in.readInt();

			Actor.rank = readUnsignedByte(in);
			Actor.rankPoints = in.readInt();

			k = readUnsignedByte(in);

			for (i = 0; i < k; i++)
				Effects.firePetBonus[i] = in.readInt();

			k = readUnsignedByte(in);

			for (i = 0; i < k; i++)
				Effects.counterB[i] = in.readInt();

			k = readUnsignedByte(in);

			for (i = 0; i < k; i++)
				Effects.windPetBonus[i] = in.readInt();

			TurnState.targetX = readInt(in);
			TurnState.targetY = readInt(in);

			// unit saved states
			if ((sn = readShort(in)) != -1) {
				// The table is recreated with the saved row count; rows stored as -1 stay null.
				unitSaves = new byte[sn][];

				for (int a = 0; a < sn; a++) {
					if ((s = in.readShort()) == -1)
						continue;

					unitSaves[a] = new byte[s];
					in.readFully(unitSaves[a]);
				}
			}

			// read room events flags
			if ((sn = readShort(in)) != -1) {
				Unit.roomFlags = new int[sn];

				for (i = 0; i < sn; i++)
					Unit.roomFlags[i] = readInt(in);
			}

			// read mob group states
			if ((k = in.readByte()) != -1) {
				groupStates = new int[k][];

				for (i = 0; i < groupStates.length; i++) {

					// A row of length 0 stays null; loadStageFile creates it when that stage is
					// read.
					if ((k = in.readByte()) > 0) {
						groupStates[i] = new int[k];

						for (j = 0; j < k; j++)
							groupStates[i][j] = in.readByte();
					}
				}

				freeGroupSlot = readShort(in);

				// read active group
				if (in.readByte() != -1) {
					activeGroup = new MobGroup();
					activeGroup.load(in);
				}

				for (i = 0; i < activeGroups.length; i++)
					if (in.readByte() != -1) {
						activeGroups[i] = new MobGroup();
						activeGroups[i].load(in);
					}
			}

			// Skips the separator int written by writeSaveData.
			readInt(in);

			TurnState.readState(in);

			// When the restored TurnState has a row index other than -1, the game resumes on
			// TurnState.returnStage at baseX and baseY, and the other TurnState fields below are
			// reset to -1 or 0.
			if (TurnState.rowIndex != -1) {
				Effects.stage = TurnState.returnStage;
				TurnState.targetX = TurnState.baseX;
				TurnState.targetY = TurnState.baseY;
				TurnState.pendingStage = -1;
				TurnState.exitX = 0;
				TurnState.exitY = 0;
				TurnState.slotFlags = -1;
				TurnState.exitStage = 0;
				TurnState.returnCode = 0;
				TurnState.rowIndex = -1;
				TurnState.colIndex = -1;
				TurnState.entryIndex = -1;
			}

			in.close();
			bytes.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Loads the slot and reports it used when its first byte is nonzero; a zeroed slot, as
	 * eraseRecord or a new store leaves it, counts as empty. If loading fails, saveBytes keeps its
	 * previous content and that is tested instead.
	 */
	public static boolean hasRecord(int slot) {
		loadRecordSlot(slot);
		if (saveBytes[0] == 0) {
			return false;
		}

		return true;
	}

	/**
	 * Reads record 2 of seven.sav and reports whether its byte at index 4 is nonzero.
	 */
	public static boolean hasSevenRecord(int slot) {
		loadSevenRecord(2);
		if (saveBytes[4] == 0) {
			return false;
		}

		return true;
	}

	/**
	 * Writes saveBytes into record slot of tms.sav. On an empty store the data becomes record 1
	 * and two zeroed records follow, after which saveBytes itself is zeroed. Returns false if the
	 * store throws.
	 */
	protected static boolean writeRecord(int slot) {
		try {

			recordStore = RecordStore.openRecordStore("tms.sav", true);

			if (recordStore.getNumRecords() != 0)
				recordStore.setRecord(slot, saveBytes, 0,
						saveBytes.length);
			else {
				recordStore.addRecord(saveBytes, 0, saveBytes.length);

				for (int i = 0; i < saveBytes.length; i++)
					saveBytes[i] = 0;

				recordStore.addRecord(saveBytes, 0, saveBytes.length);
				recordStore.addRecord(saveBytes, 0, saveBytes.length);
			}

			recordStore.closeRecordStore();
			recordStore = null;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Same as writeRecord for seven.sav, writing record 2 whenever the store has records.
	 */
	protected static boolean writeSevenRecord(int slot) {
		try {

			recordStore = RecordStore.openRecordStore("seven.sav", true);

			if (recordStore.getNumRecords() != 0)
				recordStore.setRecord(2, saveBytes, 0,
						saveBytes.length);
			else {
				recordStore.addRecord(saveBytes, 0, saveBytes.length);

				for (int i = 0; i < saveBytes.length; i++)
					saveBytes[i] = 0;

				recordStore.addRecord(saveBytes, 0, saveBytes.length);
				recordStore.addRecord(saveBytes, 0, saveBytes.length);
			}

			recordStore.closeRecordStore();
			recordStore = null;
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Ids 41 and 42 add to gold and experience and touch no inventory slot or group. Other items
	 * are packed as id in the low 8 bits and count above: adding 2 of id 5 to an entry of 773,
	 * count 3, gives 5 + (3 + 2) * 256 = 1285, count 5. Groups are then notified with type 2 and
	 * the id.
	 */
	public static void addItemOrStat(int id, int n) {
		int i;

		if (id == 41) {
			Effects.gold += n;
			return;
		}
		if (id == 42) {
			Actor.experience += n;
			return;
		}

		if ((i = findItemSlot(id)) == -1) {
			// For a new item the loop leaves freeInventorySlot at the last slot that reads 0.
			for (int j = 0; j < 40; j++)
				if (inventory[j] == 0)
					freeInventorySlot = j;

			inventory[freeInventorySlot] = (id + (((inventory[freeInventorySlot] >> 8) + n) << 8));
		} else
			inventory[i] = (id + (((inventory[i] >> 8) + n) << 8));

		notifyGroups(2, id);
	}

	/**
	 * Matches on the low 8 bits only and returns the first matching slot.
	 */
	public static int findItemSlot(int id) {
		int i;
		for (i = 0; i < 40; i++)
			if ((inventory[i] & 0xFF) == id)
				return i;

		return -1;
	}

	/**
	 * Example: an entry of 1285 gives (1285 >> 8) & 0xFF = 5; the mask limits the count read to 0
	 * to 255.
	 */
	public static int getItemCount(int id) {
		int i;
		if ((i = findItemSlot(id)) != -1)
			return (inventory[i] >> 8) & 0xFF;

		return 0;
	}

	public static void quitGame() {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	}

	/**
	 * The run loop sees the flag after its current frame and then calls quitGame.
	 */
	public static void requestExit() {
		Effects.stopMusic();
		exitRequested = true;
	}

	/**
	 * Runs the game loop.
	 **/
	public final void run() {
		// One frame per pass: consume a key snapshot, derive the pressed and repeat masks, run the
		// state's update and drawing into the stored Graphics, advance counters, repaint, then
		// wait out the rest of 70 ms.
		Graphics g;
		int n;

		repaint();

		while (!exitRequested) {

			// increase time interval.
			if (lastFrameMillis != 0L)
				elapsedMillis = (int) (elapsedMillis + (System.currentTimeMillis()
						- lastFrameMillis));
			// elapsedMillis sums the real time between frame starts, adding nothing on the first
			// frame when no start time exists yet.
			lastFrameMillis = System.currentTimeMillis();

			if (graphics != null) {

				g = graphics;

				// takes the next queued key state
				if (keyQueueHead == keyQueueTail)
					n = keyHeldMask;
				else {
					// One queued snapshot is consumed per frame; with the queue empty the live
					// held mask is used, so a press and release landing inside one frame still
					// show as a press in one frame and a release in the next.
					n = keyQueue[keyQueueTail];
					keyQueueTail = (keyQueueTail + 1) % 6;
				}

				// Pressed bits are those set now but not in the previous snapshot: previous 0b0001
				// and now 0b0101 give 0b0100.
				keyPressedMask = ~keyPrevMask & n;
				keyPrevMask = n;

				// handles keys for "auto - repeat" mode.
				keyRepeatTicks++;
				// A repeat needs the same mask pressed again while keyRepeatTicks is below 4. The
				// counter is reset to 0 on the first press and grows by one each frame, so a
				// second press up to three frames later sets keyRepeatMask for that one frame; any
				// other press starts a new candidate.
				if (keyPressedMask != 0) {
					if (keyRepeatCandidate != 0
							&& keyRepeatTicks < 4
							&& keyRepeatCandidate == keyPressedMask) {
						keyRepeatMask = keyPressedMask;
						keyRepeatCandidate = 0;
					} else {
						keyRepeatTicks = 0;
						keyRepeatMask = 0;
						keyRepeatCandidate = keyPressedMask;
					}
				} else if (keyRepeatMask != 0)
					keyRepeatMask = 0;

				switch (gameState) {
				case 0:
					if (uiScreen == null)
						uiScreen = new SplashScreen(240, screenHeight);

					uiScreen.paint(g);
					if (!SplashScreen.done) {
						uiScreen.update();
						setGameState(53);
					}
					break;

				case 8:
					Effects.drawCountdownMenu(g);
					break;

				case 9:
					// Play state: world or battle update, drawing, then keys. In world mode
					// without focus, mask 65536 opens the in-game menu, state 14, and 131072 the
					// system menu, state 18; in battle, masks 2048 and 8192 use the two quick
					// items, each blocked until its cooldown, set to 125 here, is back at 0.
					updateScene(false);
					renderScene(g);
					if (renderMode == 1)
						Effects.drawWorld(g);

					Effects.drawFadeBars(g, 56, 40);
					if (Effects.fadeActive && Effects.stage != 43)
						Effects.drawFade(g, 2);
					Effects.drawRings(g);
					notifyGroups(4, -1);

					if (renderMode == 1 && !focusMode) {
						if (isKeyPressed(65536)) {
							Effects.collectBagItems();
							Effects.scrollIndex = 0;
							Effects.cursorCell = 0;
							Effects.questTextScroll = 0;
							setGameState(14);
							Effects.updateLastQuestIndex();
							break;
						}
						if (isKeyPressed(131072))
							setGameState(18);
						break;
					}

					if (renderMode == 2) {
						if (isKeyPressed(2048)) {
							if (Effects.quickItemA != -1
									&& Effects.quickCooldownA == 0) {
								Effects.quickCooldownA = 125;
								Effects.useItem(Effects.quickItemA);
							}
							break;
						}
						if (isKeyPressed(8192) && Effects.quickItemB != -1
								&& Effects.quickCooldownB == 0) {
							Effects.quickCooldownB = 125;
							Effects.useItem(Effects.quickItemB);
						}
					}
					break;

				case 10:
					// States 10 and 37 share the same stepped stage load; loadingSavedGame decides
					// how its last step sets up the hero.
					Effects.drawLoadingScreen(g, 9);
					loadStageStep();
					break;

				case 11:
					try {
						// The title image is loaded once and kept in Effects.backgroundImage;
						// failures are ignored and the state still moves to 8.
						if (Effects.backgroundImage == null)
							Effects.backgroundImage = Image.createImage("/title.n");
						Effects.playMusic(1);
					} catch (Exception ex) {
					}
					setGameState(8);
					break;

				case 12:
					Effects.drawSoundSetting(g);
					break;

				case 13:
					Effects.drawScrollingInfo(g);
					break;

				case 14:
					renderScene(g);
					Effects.drawWorld(g);
					Effects.drawInGameMenu(g);
					Effects.collectBagItems();
					break;

				case 15:
					Effects.drawLeaveConfirm(g);
					break;

				case 16:
					Effects.paintResultScreen(g);
					break;

				case 17:
					Effect.update();
					updateScene(false);
					renderScene(g);
					Effects.paintStatusPanel(g);
					break;

				case 18:
					renderScene(g);
					Effects.drawWorld(g);
					Effects.drawSystemMenu(g);
					break;

				case 19:
					renderScene(g);
					Effects.drawWorld(g);
					if (Effects.shopMenuOpen) {
						Effects.drawShopMenu(g);
						break;
					}
					switch (Effects.shopMenuRow) {
					case 0:
						Effects.drawBuyScreen(g);
						Effects.drawHints();
						break;
					case 1:
						Effects.drawSellScreen(g);
						Effects.drawHints();
						break;
					default:
						break;
					}
					break;

				case 21:
					Effects.drawScrollingText(g);
					break;

				case 22:
					Effects.drawLoadingScreen(g, -1);
					reloadStageStep();
					break;

				case 23:
					Effects.drawLoadMenu(g);
					break;

				case 24:
					Effects.drawSaveScreen(g);
					Effects.drawHints();
					break;

				case 26:
					renderScene(g);
					Effects.drawWorld(g);
					Effects.drawDialog(g);
					break;

				case 27:
					Effects.drawConfirmDialog(g);
					break;

				case 29:
					renderScene(g);
					Effects.drawWorld(g);
					Effects.drawNoticeBox(g);
					break;

				case 30:
					Effects.drawExitPrompt(g);
					break;

				case 31:
					Effects.drawReturnToTitlePrompt(g);
					break;

				case 33:
					Effects.drawMoreGamesScreen(g);
					break;

				case 34:
					Effects.drawQuitNotice(g);
					break;

				case 35:
					Effects.paintSoundPrompt(g);
					break;

				case 37:
					Effects.drawLoadingScreen(g, 9);
					loadStageStep();
					break;

				case 50:
					Effects.drawPauseMenu(g);
					break;

				case 51:
					Effects.drawLoadingScreen(g, -1);
					Effects.continueLoading();
					break;

				case 52:
					Effects.paintQuitConfirm(g);
					break;

				case 53:
					// loads the animation table and the interface sprites
					try {
						// a.bin starts with an unsigned short resource count, then a byte and a
						// long checksum per resource, then per resource a short length followed by
						// its animation data. Animations already built are skipped by that length,
						// so this state can run again without rebuilding them, while the id and
						// checksum tables are replaced each time.
						resourceCount = (in = openStream("/a.bin")).readUnsignedShort();

						if (images == null) {
							images = new Image[resourceCount];
							sprites = new Sprite[resourceCount];
						}

						if (actors == null)
							actors = new Animation[resourceCount];
						Animation.ids = new int[resourceCount];
						Animation.checksums = new long[resourceCount];
						Animation animation;

						for (int i = 0; i < resourceCount; i++) {
							readUnsignedByte(in);
							Animation.checksums[i] = in.readLong();
						}

						for (int i = 0; i < resourceCount; i++) {
							n = in.readUnsignedShort();

							if (actors[i] != null)
								in.skip(n);
							else {
								animation = new Animation();

								actors[i] = animation;

								animation.load(in, i);
								Animation.ids[i] = animation.id;
							}
						}

						in.close();
						in = null;

						// Interface sprites: ui, menu and number share slot 5 and font uses slot
						// 6; all four are started here, which is why the stage loads leave sprites
						// 0 to 3 alone.
						sprites[1] = new Sprite(openStream("/ui.i"));
						sprites[1].setSlot(5);

						sprites[0] = new Sprite(openStream("/menu.i"));
						sprites[0].setSlot(5);
						actors[0].sprite = sprites[0];

						sprites[2] = new Sprite(openStream("/font.i"));
						sprites[2].setSlot(6);
						actors[2].sprite = sprites[2];

						Sprite.setSlotLimit(6, 200);

						sprites[3] = new Sprite(openStream("/number.i"));
						actors[3].sprite = sprites[3];
						sprites[3].setSlot(5);

						Sprite.setSlotLimit(5, 1200);

						sprites[1].start(true, 0);
						sprites[0].start(true, 0);
						sprites[3].start(true, 0);
						sprites[2].start(true, 0);
					} catch (Exception ex) {
					}
					// Moves on to state 35 even when loading failed.
					setGameState(35);
					break;

				case 54:
					// Battle load, one step per frame chosen by Effects.loadPercent like the stage
					// loads: step 20 loads the backdrop, 40 the sprites, 60 assigns slot 4, and 80
					// starts them and switches renderMode to 2.
					Effects.drawLoadingScreen(g, 9);
					try {
						switch (Effects.loadPercent) {
						case 20:
							backdropImages[0] = Image.createImage("/bgb_sl_01.n");
							break;

						case 40:
							// A pet sprite is loaded only when some battle slot holds an actor of
							// that kind; petActorIds and petSpritePaths are paired by index, so
							// kind 13 loads pumpkin.i into sprites[13].
							for (int i = 0; i < actorSlots.length; i++)
								for (int j = 0; j < petActorIds.length; j++)
									if (actorSlots[i] != null
											&& actorSlots[i].kind == petActorIds[j]
											&& sprites[petActorIds[j]] == null) {
										sprites[petActorIds[j]] = new Sprite(
												openStream(petSpritePaths[j]));
										actors[petActorIds[j]].sprite = sprites[petActorIds[j]];
									}

							sprites[21] = new Sprite(openStream("/ef02.i"));
							sprites[14] = new Sprite(openStream("/hero_act.i"));
							break;

						case 60:
							// Actor 17's sprite stays in slot 3, where reloadStageStep owns it;
							// the others go to slot 4, which switchRenderMode clears after the
							// battle.
							for (int i = 0; i < petActorIds.length; i++)
								if (sprites[petActorIds[i]] != null
										&& petActorIds[i] != 17)
									sprites[petActorIds[i]].setSlot(4);

							sprites[21].setSlot(4);
							actors[21].sprite = sprites[21];

							sprites[14].setSlot(4);
							actors[14].sprite = sprites[14];
							Sprite.setSlotLimit(4, 500);
							break;

						case 80:
							for (int i = 0; i < petActorIds.length; i++)
								if (sprites[petActorIds[i]] != null
										&& petActorIds[i] != 17)
									sprites[petActorIds[i]].start(true, 0);

							sprites[21].start(true, 0);
							sprites[14].start(true, 0);
							renderMode = 2;
							Effects.playMusic(0);
							break;

						default:
							break;
						}
					} catch (Exception ex) {
					}
					break;

				case 55:
					Effects.drawResetNotice(g);
					break;

				case 56:
					Effects.drawDialog2(g);
					break;

				case 70:
					Effects.drawHints();
					break;

				case 100:
					switch (Effects.debugPage) {
					case 0:
						Effects.drawDebugMenu(g);
						break;
					case 1:
						Effects.drawMapSelect(g);
						break;
					default:
						break;
					}
					break;

				default:
					break;
				}
				// Counted only on frames where graphics was set.
				stateTicks++;
				Effects.tickCounters();
				Effects.updateCountdown();
				Debug.log.length();
			}

			// repaint and serviceRepaints make the platform call paint now, refreshing the stored
			// Graphics; a frame whose work took more than three seconds is then treated as a pause
			// through hideNotify.
			repaint();
			serviceRepaints();

			// pause application ?
			if (System.currentTimeMillis() - lastFrameMillis > 3000L)
				hideNotify();

			// waits for the rest of the frame time
			if (Math.abs(lastFrameMillis - System.currentTimeMillis()) <= 10000L)
				do
					Thread.yield();
				// Yields until 70 ms have passed since the frame start, which caps the loop near
				// 14 frames per second. The wait is skipped after a clock jump of more than ten
				// seconds, and it also ends if the clock moves backwards.
				while (System.currentTimeMillis() < (lastFrameMillis + 70L)
						&& System.currentTimeMillis() >= lastFrameMillis);
		}
		quitGame();
	}

	/**
	 * Inclusive on both ends: randomRange(3, 5) takes the absolute random value modulo 3 and adds
	 * 3, giving 3, 4 or 5.
	 */
	static int randomRange(int min, int max) {
		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	static byte readSignedByte(DataInputStream in) throws IOException {
		return in.readByte();
	}

	static byte readUnsignedByte(DataInputStream in) throws IOException {
		return (byte) (in.readByte() & 0xff);
	}

	/**
	 * Big-endian: bytes 0x01 and 0x2C give 300.
	 */
	static int readUnsignedShort(DataInputStream in) throws IOException {
		return ((in.readByte() & 0xff) << 8) | (in.readByte() & 0xff);
	}

	/**
	 * The high byte keeps its sign: bytes 0xFF and 0xFE give -2.
	 */
	static short readShort(DataInputStream in) throws IOException {
		return (short) ((in.readByte() << 8) | (in.readByte() & 0xff));
	}

	/**
	 * Big-endian four-byte int built from single byte reads.
	 */
	static int readInt(DataInputStream in) throws IOException {
		return ((in.readByte() & 0xff) << 24)
				| ((in.readByte() & 0xff) << 16)
				| ((in.readByte() & 0xff) << 8) | (in.readByte() & 0xff);
	}

	/**
	 * Reads length bytes into data starting at index 0 and returns length, or -1 when data is
	 * null, shorter than length, or a read fails partway.
	 */
	static int readBytesInto(DataInputStream in, byte[] data, int offset,
			int length) {
		if (data == null)
			return -1;

		if (length + 0 > data.length)
			return -1;

		int i = 0;
		while (i < length) {
			try {
				data[i + 0] = in.readByte();
				i++;
			} catch (Exception ex) {
				return -1;
			}
		}

		return i;
	}

	/**
	 * Only the byte value 1 reads as true.
	 */
	static boolean readBoolean(DataInputStream in) throws IOException {
		return (in.readByte() == 1);
	}

	/**
	 * Same big-endian short as readShort, taken from an array.
	 */
	private final static short readShortAt(byte[] array, int offset) {
		return (short) ((array[offset] << 8) + (array[offset + 1] & 0xff));
	}

	static final short toShort(byte h, byte l) {
		return (short) ((h << 8) | (l & 0xff));
	}

	/**
	 * Folds i bytes big-endian into an int: bytes 0x00, 0x02 with i = 2 give 2. Up to four bytes
	 * fit.
	 */
	static final int readBigEndian(byte[] b, int offset, int i) {
		int v = 0;
		for (int j = 0; j < i; j++)
			v = v << 8 | (b[offset + j] & 0xFF);
		return v;
	}

	/**
	 * Loads the stage scripts and mob groups.
	 * @param s the index of the stage record in c.bin
	 **/
	private static void loadStageFile(final int s) throws IOException {
		// c.bin holds an unsigned short entry count, a table of four-byte stage offsets, then
		// stage records. Stage 0 starts right after the table and stage s > 0 at the offset stored
		// in entry s - 1. Each record holds an ignored short, the dataBlock, the room flag count,
		// the units with their rules, and the mob groups.
		DataInputStream in;
		int n, i, j, k, t, unitCount, ruleCount;

		in = openStream("/c.bin");

		stageOffsets = new byte[(stageOffsetCount = in.readUnsignedShort()) << 2];

		in.readFully(stageOffsets, 0, stageOffsetCount << 2);

		n = 0;

		if (s > 0) {
			// Entry s - 1 begins at byte (s - 1) * 4 of the table: stage 3 reads the four bytes at
			// index 8.
			n = readBigEndian(stageOffsets, ((s) - 1) << 2, 4);
		}

		in.skip(n);
		// The stage count equals the number of table entries, so unitSaves and groupStates have one
		// row per stage.
		stageCount = stageOffsetCount;

		// These tables live for the whole game; a new game clears them through resetGameState.
		if (unitSaves == null)
			unitSaves = new byte[stageCount][];

		if (groupStates == null)
			groupStates = new int[stageCount][];

		in.readUnsignedShort();

		// The read-only block is kept whole and split later by buildSectorTables.
		dataBlock = new byte[n = readInt(in)];

		in.readFully(dataBlock, 0, n);

		n = readShort(in);

		// Room flags are sized once per game; later stages reuse the same array.
		if (Unit.roomFlags == null)
			Unit.roomFlags = new int[n];

		Unit.units = new Unit[unitCount = readShort(in)];
		Unit unit = null;
		Rule rule = null;

		// Unit record: two ignored shorts, the alwaysActive flag and x, y, width and height,
		// stored as left, top, right, bottom. Example: 100, 40, 60, 20 becomes 100, 40, 160, 60.
		for (i = 0; i < unitCount; i++) {
			unit = new Unit();
			readShort(in);
			readShort(in);
			unit.alwaysActive = readBoolean(in);
			unit.bounds = new short[4];
			unit.bounds[0] = readShort(in);
			unit.bounds[1] = readShort(in);
			unit.bounds[2] = readShort(in);
			unit.bounds[2] += unit.bounds[0];
			unit.bounds[3] = readShort(in);
			unit.bounds[3] += unit.bounds[1];

			k = in.readByte();

			unit.actorIds = new int[k];
			// Each actor entry is four shorts, only the last being kept as the actor id.
			for (j = 0; j < k; j++) {
				readShort(in);
				readShort(in);
				readShort(in);
				unit.actorIds[j] = readShort(in);
			}

			ruleCount = readShort(in);

			unit.rules = new Rule[ruleCount];

			// Rule record: four flags, then conditions and actions. A condition is four bytes, one
			// ignored byte and a tag: 1 adds one int, 2 adds two ints, any other tag none; its
			// negate flag follows. An action is the same with shorts and without the ignored byte,
			// and ends with its withPrevious flag.
			for (j = 0; j < ruleCount; j++) {
				rule = new Rule();
				rule.chainNext = readBoolean(in);
				rule.repeat = readBoolean(in);
				rule.persistent = readBoolean(in);
				rule.parallel = readBoolean(in);
				rule.conditions = new Condition[k = in.readByte()];

				for (int a = 0; a < k; a++) {
					rule.conditions[a] = new Condition(rule);
					rule.conditions[a].type = in.readByte();
					rule.conditions[a].param1 = in.readByte();
					rule.conditions[a].param2 = in.readByte();
					rule.conditions[a].param3 = in.readByte();

					in.readByte();
					t = in.readByte();
					if (t == 1)
						rule.conditions[a].param4 = readInt(in);
					else if (t == 2) {
						rule.conditions[a].param4 = readInt(in);
						rule.conditions[a].param5 = readInt(in);
					}
					rule.conditions[a].negate = readBoolean(in);
				}
				rule.actions = new Action[k = in.readByte()];

				for (int a = 0; a < k; a++) {
					rule.actions[a] = new Action(rule);
					rule.actions[a].type = in.readByte();
					rule.actions[a].param1 = in.readByte();
					rule.actions[a].param2 = in.readByte();
					rule.actions[a].param3 = in.readByte();
					t = in.readByte();
					if (t == 1)
						rule.actions[a].param4 = readShort(in);
					else if (t == 2) {
						rule.actions[a].param4 = readShort(in);
						rule.actions[a].param5 = readShort(in);
					}
					rule.actions[a].withPrevious = readBoolean(in);
				}
				rule.unit = unit;
				rule.index = j;

				unit.rules[j] = rule;
			}

			Unit.units[i] = unit;
		}

		mobGroups = new MobGroup[n = in.readShort()];

		// A row saved or made earlier for this stage is kept, so group progress survives a reload;
		// a missing or empty row gets one zeroed state per group.
		if (groupStates[Effects.stage] == null
				|| groupStates[Effects.stage].length == 0)
			groupStates[Effects.stage] = new int[n];

		for (i = 0; i < n; i++) {
			mobGroups[i] = new MobGroup();
			mobGroups[i].name = in.readUTF();

			mobGroups[i].description = in.readUTF();
			mobGroups[i].mode = in.readByte();

			mobGroups[i].steps = new Step[k = in.readShort()];

			for (j = 0; j < k; j++) {
				mobGroups[i].steps[j] = new Step(mobGroups[i]);
				mobGroups[i].steps[j].type = in.readShort();
				mobGroups[i].steps[j].param = in.readShort();

				// Type 2 steps carry a text instead of a value; original keeps the value as first
				// read.
				if (mobGroups[i].steps[j].type == 2)
					mobGroups[i].steps[j].text = in.readUTF();
				else
					mobGroups[i].steps[j].value = in.readShort();

				mobGroups[i].steps[j].original = mobGroups[i].steps[j].value;
				mobGroups[i].steps[j].extra = in.readShort();
			}

			mobGroups[i].events = new Event[k = in.readShort()];

			for (j = 0; j < k; j++) {
				mobGroups[i].events[j] = new Event(mobGroups[i]);
				mobGroups[i].events[j].load(in);
			}

			// slot is the index that startOrHandInGroup and groupStates use for this group.
			mobGroups[i].slot = i;
		}

		in.close();

		System.gc();

		try {

			// Unit states saved by saveUnitStates for this stage are replayed. They are read in the
			// same unit order as written.
			if (unitSaves[Effects.stage] != null) {
				ByteArrayInputStream bytes = new ByteArrayInputStream(
						unitSaves[Effects.stage]);
				DataInputStream dbin = new DataInputStream(bytes);

				for (i = 0; i < Unit.units.length; i++)
					Unit.units[i].readFrom(dbin);

				dbin.close();
			}

		} catch (Exception ex) {
		}

	}

	/**
	 * Splits dataBlock: a two-byte sector count, then one record per sector that starts with a
	 * two-byte length; the next record starts at offset + 6 + that length, so at offset 2 a length
	 * of 30 puts it at 38. Flags come from bytes 4 to 7 and the rectangle from four shorts at
	 * bytes 14 to 21. An animation block follows: a count byte, then per animation a short length,
	 * an actor count byte, and per actor a short id, a frame count byte and nine bytes per frame.
	 */
	private static void buildSectorTables() {
		int i;
		int offset;
		int size;

		dataOffsets = new int[sectorCount = readBigEndian(dataBlock, 0, 2)];
		offset = 2;
		sectorRects = new short[sectorCount << 2];
		sectorFlags = new int[sectorCount];

		for (i = 0; i < sectorCount; i++) {
			dataOffsets[i] = offset;
			// Only the low 16 bits of the four-byte field survive the cast to short, sign extended
			// into the int.
			sectorFlags[i] = (short) (readBigEndian(dataBlock, offset + 4, 4));
			sectorRects[i << 2] = (short) (readBigEndian(dataBlock, offset + 14, 2));
			sectorRects[(i << 2) + 1] = (short) (readBigEndian(dataBlock, offset + 16, 2));
			sectorRects[(i << 2) + 2] = (short) (readBigEndian(dataBlock, offset + 18, 2));
			sectorRects[(i << 2) + 3] = (short) (readBigEndian(dataBlock, offset + 20, 2));
			offset += 6 + readBigEndian(dataBlock, offset, 2);
		}

		if ((animCount = dataBlock[offset]) != 0) {
			offset += 1;

			animLengths = new short[animCount];
			animActorCounts = new byte[animCount];
			animActorIds = new short[animCount][];
			animPaths = new byte[animCount][][];

			for (i = 0; i < animCount; i++) {
				animLengths[i] = readShortAt(dataBlock, offset);
				offset += 2;
				animActorCounts[i] = dataBlock[offset++];
				animActorIds[i] = new short[animActorCounts[i]];
				animPaths[i] = new byte[animActorCounts[i]][];

				for (size = 0; size < animActorCounts[i]; size++) {
					animActorIds[i][size] = readShortAt(dataBlock, offset);
					offset += 2;

					// nine bytes per animation frame
					animPaths[i][size] = new byte[9 * dataBlock[offset++]];

					System.arraycopy(dataBlock, offset, animPaths[i][size], 0,
							animPaths[i][size].length);

					offset += animPaths[i][size].length;
				}
			}
		}
	}

	/**
	 * Overwrites and returns the caller's array, so callers pass a scratch rectangle such as
	 * Actor.tempRect.
	 */
	private static short[] getSectorRect(int id, short[] rect) {
		rect[0] = sectorRects[id << 2];
		rect[1] = sectorRects[(id << 2) + 1];
		rect[2] = sectorRects[(id << 2) + 2];
		rect[3] = sectorRects[(id << 2) + 3];
		return rect;
	}

	/**
	 * Rectangles are left, top, right, bottom. A rectangle of zero width never overlaps, and the
	 * tests are strict, so touching edges do not count: 0, 0, 240, 320 against 240, 0, 260, 20
	 * fails because 240 > 240 is false.
	 */
	static boolean rectsOverlap(short[] rect1, short[] rect2) {
		if (rect1[0] != rect1[2] && rect2[0] != rect2[2] && rect1[0] < rect2[2]
				&& rect1[2] > rect2[0] && rect1[1] < rect2[3]
				&& rect1[3] > rect2[1])
			return true;

		return false;
	}

	/**
	 * Puts all 100 shells on the free list in index order, each without a shell id, and seeds the
	 * generated ids.
	 */
	private static void resetActorPool() {
		int i;
		activeCount = 0;

		for (i = 0; i < 100; i++) {
			actorNext[i] = (short) (i + 1);
			actorPrev[i] = (short) (i - 1);
			actorPool[i].shellId = -1;
			actorPool[i].reset();
			// Generated ids start at -i - 64 and drop by 64 each time the shell is released;
			// getActorById recovers the shell from the low six bits of -id. Example: shell 5 first
			// gets -69, and 69 & 0x3f is 5.
			actorIdLookup[i] = -i - 64;
		}
		actorPrev[0] = -1;
		actorNext[100 - 1] = -1;
		activeHead = -1;
		freeHead = 0;
	}

	/**
	 * Takes the head of the free list for a sector id, or for a generated id when id is negative.
	 * Without clone a sector that already has a shell is refused; with clone idToShell is pointed
	 * at the new shell. Returns null when no shell is free, when refused, or when the actor's
	 * enter declines.
	 */
	static Actor activateActor(int id, boolean clone) {
		short i;

		new StringBuffer().append("actor #").append(id)
				.append(" has been already activated.").toString();

		if ((i = (short) freeHead) < 0)
			return null;

		boolean free = id < 0 || clone || idToShell[id] < 0;

		if (free && actorPool[i].enter(i, id)) {
			// record the actor in the appropriate table
			if (id >= 0)
				idToShell[id] = i;
			else
				id = actorPool[i].actorId = actorIdLookup[i];

			// Pops the shell off the free list, then links it in front of the active list, so the
			// newest actor is visited first.
			if ((freeHead = actorNext[i]) >= 0)
				actorPrev[freeHead] = -1;

			// moves the shell to the head of the active list
			actorNext[i] = (short) activeHead;
			if (activeHead >= 0)
				actorPrev[activeHead] = i;

			activeHead = i;

			activeCount++;

			new StringBuffer().append(" ++ _active_actors_count ").append(activeCount)
					.append(" : actorID = ").append(id).append(
							" : shellID = ").append(i).append(
							", pos = (").append(actorPool[i].posX >> 8)
					.append(", ").append(actorPool[i].posY >> 8).append(
							")").append(", animationID(actionID) =  ")
					.append(
							id < 0 ? "unknown now" : new StringBuffer().append(actorPool[i].kind)
									.append("(").append(actorPool[i].animId)
									.append(")").toString()).toString();

			// Only sector actors get their kind set up here.
			if (id >= 0)
				actorPool[i].initKind();

			return actorPool[i];
		}

		return null;
	}

	/**
	 * Returns the shell to the free list when the actor's release agrees, and null otherwise. A
	 * sector loses its mapping; a generated id drops by 64 so an old copy of it no longer matches
	 * in getActorById.
	 */
	static Actor deactivateActor(int shell) {

		if (actorPool[shell].release()) {
			int id;

			if ((id = actorPool[shell].actorId) >= 0) {
				idToShell[id] = -1;
			} else
				actorIdLookup[shell] -= 64;

			// unlinks the shell from the active list.
			if (actorPrev[shell] >= 0)
				actorNext[actorPrev[shell]] = actorNext[shell];
			else
				activeHead = actorNext[shell];

			if ((actorNext[shell]) >= 0)
				actorPrev[actorNext[shell]] = actorPrev[shell];

			actorPrev[shell] = -1;

			// puts the shell back at the head of the free list.
			actorNext[shell] = (short) freeHead;

			if (freeHead >= 0)
				actorPrev[freeHead] = (short) shell;

			freeHead = shell;
			activeCount--;

			new StringBuffer()
					.append(" -- _active_actors_count ").append(activeCount)
					.append(" : actorID = ").append(id).append(
							" : shellID = ")
					.append(shell).append(", pos = (").append(
							actorPool[shell].posX >> 8).append(", ").append(
							actorPool[shell].posY >> 8).append(")")
					.append(", animationID(actionID) = ").append(
							actorPool[shell].kind).append("(").append(
							actorPool[shell].animId).append(")").toString();

			return actorPool[shell];
		}

		return null;
	}

	/**
	 * A sector id with no shell is activated on the spot as a clone, so scripts can reach sectors
	 * out of view. A negative id is valid only while actorIdLookup still holds it for its shell;
	 * after release it gives null.
	 */
	static Actor getActorById(int id) {
		int slot = id;

		if (id >= 0)
			slot = idToShell[slot];
		else {
			slot = -slot & 0x3f;
			slot = id == actorIdLookup[slot] ? slot : -1;
		}

		if (slot < 0)
			return (id >= 0 ? activateActor(id, true) : null);

		return actorPool[slot];
	}

	/**
	 * With 240 divisible by the tile width one extra tile is added, otherwise the width rounds up
	 * to whole tiles: 20 pixel tiles give 260, 25 pixel tiles give (9 + 1) * 25 = 250. The height
	 * always gains at least one tile: 20 pixel tiles give 340, 24 pixel tiles (13 + 2) * 24 = 360.
	 * The image is made once; later calls only fetch its Graphics.
	 */
	private static void createBackBuffer() {
		if (240 % tileWidth == 0)
			bufferWidth = 240 + tileWidth;
		else
			bufferWidth = (240 / tileWidth + 1) * tileWidth;

		if (screenHeight % tileHeight == 0)
			bufferHeight = screenHeight + tileHeight;
		else
			bufferHeight = (screenHeight / tileHeight + 2) * tileHeight;

		if (backBuffer == null)
			backBuffer = Image.createImage(bufferWidth, bufferHeight);

		backGraphics = backBuffer.getGraphics();
	}

	/**
	 * Keeps the back buffer in step with the camera by drawing only newly exposed tile strips. The
	 * visible columns run from x / tileWidth across the screen width rounded up: x = 50 with 20
	 * pixel tiles gives 2 to 14. A dirty flag redraws the whole range first.
	 */
	private static void updateVisibleTiles(int x, int y) {
		int xStart, xEnd, yStart, yEnd, from, to;
		boolean redraw = tileDirty;

		tileDirty = false;

		xStart = x / tileWidth;
		xEnd = xStart + (240 + tileWidth - 1) / tileWidth;
		yStart = y / tileHeight;
		yEnd = yStart + (screenHeight + tileHeight - 1) / tileHeight;

		// dirty region ? update it now.
		if (redraw) {
			drawTiles(xStart, yStart, xEnd, yEnd);

			drawnLeft = xStart;
			drawnTop = yStart;
			drawnRight = xEnd;
			drawnBottom = yEnd;
		}

		// x - axis values moved ?
		if (drawnLeft != xStart || drawnRight != xEnd) {
			// Moving right draws the columns past the old right edge, moving left those before the
			// old left edge: 2 to 14 becoming 3 to 15 draws only column 15.
			if (drawnLeft < xStart) {
				from = drawnRight + 1;
				to = xEnd;
			} else {
				from = xStart;
				to = drawnLeft - 1;
			}

			drawTiles(from, yStart, to, yEnd);

			drawnLeft = xStart;
			drawnRight = xEnd;
		}

		// y - axis values moved ?
		if (drawnTop != yStart || drawnBottom != yEnd) {
			// Rows are handled the same way over the new column range.
			if (drawnTop < yStart) {
				from = drawnBottom + 1;
				to = yEnd;
			} else {
				from = yStart;
				to = drawnTop - 1;
			}

			drawTiles(xStart, from, xEnd, to);

			drawnTop = yStart;
			drawnBottom = yEnd;
		}
	}

	/**
	 * Clips to the destination rectangle and draws the whole buffer shifted so buffer point sx, sy
	 * lands on dx, dy.
	 */
	private static void drawBackBuffer(Graphics g, int sx, int sy, int sw, int sh,
			int dx, int dy) {

		g.setClip(dx, dy, sw, sh);

		// draws backBuffer
		try {
			g.drawImage(backBuffer, dx - sx, dy - sy,
					Graphics.TOP | Graphics.LEFT);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Redraws tiles xStart to xEnd and yStart to yEnd, both inclusive, into the wrapping back
	 * buffer. The range is clamped to page 0, and each tile lands at its pixel position modulo the
	 * buffer size.
	 */
	private static void drawTiles(int xStart, int yStart, int xEnd, int yEnd) {
		int n, i, j;
		int rx, ry;

		// clamps the area to the stage borders
		if (xStart < 0)
			xStart = 0;

		if (yStart < 0)
			yStart = 0;

		if (xEnd >= pageWidths[0])
			xEnd = pageWidths[0] - 1;

		if (yEnd >= pageHeights[0])
			yEnd = pageHeights[0] - 1;

		// convert to the buffer coordinates.
		ry = yStart * tileHeight % bufferHeight;

		// Each cell is filled with this color before its layers are drawn.
		backGraphics.setColor(2105376);

		for (j = yStart; j <= yEnd; j++) {
			rx = xStart * tileWidth % bufferWidth;
			for (i = xStart; i <= xEnd; i++) {

				// paint blank rectangle under the tile:
				backGraphics.setClip(rx, ry, tileWidth, tileHeight);
				backGraphics.fillRect(rx, ry, tileWidth, tileHeight);

				// page 2 holds the collision data and is not drawn
				for (n = 0; n < pageCount; n++) {

					if (n == 2)
						continue;

					// A tile byte holds an index in its low seven bits; the high bit passes
					// transform 2 to drawSprite, and index 0x7F draws nothing. Example: 0x85 draws
					// tile 5 with transform 2, and 0xFF draws nothing.
					int pageValue = pageData[n][pageWidths[n] * j + i] & 0xff;

					int a = 0;

					if ((pageValue & 0x80) != 0)
						a = 2;

					pageValue &= 0x7f;

					if (pageValue != 0x7F) {
						tileSprites[n].drawSprite(backGraphics, pageValue, rx,
								ry, a, Graphics.TOP | Graphics.LEFT);
					}

				}

				// Buffer x wraps at bufferWidth rather than growing.
				if ((rx += tileWidth) >= bufferWidth)
					rx -= bufferWidth;
			}

			if ((ry += tileHeight) >= bufferHeight)
				ry -= bufferHeight;
		}
	}

	/**
	 * Called after buildSectorTables: every sector starts with no shell, the camera limits are
	 * removed, the scene borders are disabled by -1 and a full tile redraw is forced.
	 */
	private static void resetSceneState() {
		tileDirty = true;
		idToShell = null;
		idToShell = new short[sectorCount];
		for (int i = 0; i < sectorCount; i++)
			idToShell[i] = -1;

		cameraLimitMinY = 0;
		cameraLimitMaxY = Integer.MAX_VALUE;
		cameraLimitMinX = 0;
		cameraLimitMaxX = Integer.MAX_VALUE;

		tileClipX = 0;
		tileClipY = 0;
		tileDirtyX = -1;
		tileDirtyY = -1;

		// remove the limits
		sceneMinX = -1;
		sceneMaxX = -1;

		stateTicks = 0;
	}

	/**
	 * Advances one scene frame. In world mode it ticks actors, plays the stage animation,
	 * activates and releases sectors by view, runs the unit scripts and updates mob groups; in
	 * battle mode it ticks only selected actors. The camera moves next, and in world mode the tile
	 * buffer follows.
	 */
	private static void updateScene(boolean z) {

		int flags;
		int sector, n, t, c;
		Actor actor = null;
		Rule rule;
		Unit unit;

		if ((renderMode & 1) != 0) {
			// In focus mode, outside stage 43, all key state is dropped unless mask 16384 or
			// 1048576 is pressed this frame.
			if (focusMode && !isKeyPressed(16384)
					&& (!focusMode || !isKeyPressed(1048576))
					&& Effects.stage != 43)
				clearInputBuffer();

			// updates actors
			for (n = activeHead; n >= 0; n = iterNext) {
				// iterNext is taken before tick so the walk stays valid even if the shell leaves
				// the active list during the tick.
				iterNext = actorNext[n];
				actor = actorPool[n];

				if (focusMode && actor.routeIndex >= 0)
					actor.animate();

				actor.tick();
			}

			// updates the stage animation.
			if (animIndex >= 0) {
				// A negative phase marks an animation not yet started: all routes are cleared,
				// each listed sector is fetched or activated and given its route index, and flag
				// 0x200 keeps it from release by view while focus mode is on or scripts are
				// suspended. An actor of kind 20 becomes the camera focus.
				if (animPhase < 0) {
					for (n = activeHead; n >= 0; n = actorNext[n])
						actorPool[n].routeIndex = -1;
					animPhase = 0;
					animStep = 0;

					for (n = 0; n < animActorCounts[animIndex]; n++) {
						sector = animActorIds[animIndex][n];

						actor = getActorById(sector);
						actor.routeIndex = n;
						actor.routeStep = 0;

						sectorFlags[sector] |= 0x200;

						if (actor.kind == 20) {
							focusSector = sector;
							focusActor = actor;
						}
						actor.animate();
					}
					animPhase = 1;
					animStep = 3;
				} else {
					// The animation ends once animPhase reaches its length; routes are cleared,
					// the hero is put on its last path point with collision flag 0x10 set, the
					// focus actor's shell is released, and camera following pauses.
					animStep += 3;
					// has animation cycle ended ?
					if (++animPhase >= animLengths[animIndex] && animIndex >= 0) {
						// returns animated actors to their normal state.
						for (n = 0; n < animActorCounts[animIndex]; n++) {
							sector = animActorIds[animIndex][n];

							actor = getActorById(sector);

							if (actor == Actor.player) {
								// moves the hero to the last animation frame
								int last = ((animPaths[animIndex][n].length) / 9 - 1) * 9;

								// With four frames the path has 36 bytes, so the last frame starts
								// at 27 and x is read from bytes 31 and 32, y from 33 and 34.
								Actor.player.posX = toShort(
										animPaths[animIndex][n][last + 4],
										animPaths[animIndex][n][last + 4 + 1]) << 8;

								Actor.player.posY = toShort(
										animPaths[animIndex][n][last + 6],
										animPaths[animIndex][n][last + 6 + 1]) << 8;

								Actor.player.collisionFlags |= 0x10;
							}

							actor.routeIndex = -1;
						}

						n = focusSector >= 0 ? idToShell[focusSector] : -1;

						animIndex = -1;
						animPhase = -1;

						if (n >= 0) {
							deactivateActor(actorPool[n].shellId);
							focusActor = actorPool[0];
						}

						focusSector = -1;
						focusMode = false;

						// Following resumes by itself once textLine is -1 for more than three
						// frames.
						cameraFollow = false;
					}
				}
			}

			// activates the sectors in view and releases the ones out of view.
			for (n = 0; n < sectorCount; n++) {
				// An inactive sector is activated when flag 8 is set, flags 0x800 and 0x1000 are
				// clear, and it has flag 0x10 or overlaps the view, with the view test failing for
				// flag 0x40 in focus mode. An active sector without 0x10 or 0x20 is released when
				// out of view, provided it lacks 0x200 or the world is running with no suspension
				// and no focus.
				flags = sectorFlags[n];
				if ((t = idToShell[n]) < 0) {
					if (((flags & 0x10) != 0
							|| (!focusMode || (flags & 0x40) == 0)
							&& rectsOverlap(viewRect, getSectorRect(n, Actor.tempRect)))
							&& (flags & 0x800) == 0
							&& (flags & 0x1000) == 0
							&& (flags & 8) != 0)
						activateActor(n, false);

				} else if (((renderMode & 1) != 0 && !Rule.suspended && !focusMode
						|| (flags & 0x200) == 0)
						&& (flags & 0x10) == 0
						&& !rectsOverlap(viewRect, getSectorRect(n, Actor.tempRect))
						&& (flags & 0x20) == 0)
					deactivateActor(t);

			}

			Effect.update();

			// runs the stage scripts
			for (n = 0; n < Unit.units.length; n++) {

				// Unit modes: 0 waits for the view, 1 runs rules, 2 is finished and skipped. A
				// unit with zero width or height starts at once.
				unit = Unit.units[n];

				if (unit.mode == 0) {

					if (unit.bounds[0] != unit.bounds[2]
							&& unit.bounds[1] != unit.bounds[3]) {
						if (!rectsOverlap(viewRect, unit.bounds)
								&& !unit.alwaysActive)
							unit.mode = 0;
						else
							unit.mode = 1;
					} else
						unit.mode = 1;

					// On start, parallel rules not yet done are enabled, any repeating rule keeps
					// the unit always active, and the first rule is enabled if untouched.
					if (unit.mode == 1) {
						for (t = 0; t < unit.rules.length; t++) {
							rule = unit.rules[t];

							if (rule.parallel && rule.status != 2)
								rule.status = 1;

							if (rule.repeat)
								unit.alwaysActive = true;
						}

						if (unit.rules[0].status == 0)
							unit.rules[0].status = 1;
					}
				}

				if (unit.mode == 1) {

					// A running unit returns to waiting only when out of view, not always active
					// and with no rule in progress.
					if (!rectsOverlap(viewRect, unit.bounds)
							&& !unit.alwaysActive
							&& unit.activeRule == -1) {
						unit.mode = 0;
					} else {
						for (t = 0; t < unit.rules.length; t++) {

							// Only the unit's active rule runs, or every enabled rule when none is
							// active.
							if ((unit.activeRule == t || unit.activeRule < 0)
									&& unit.rules[t].status == 1) {

								rule = unit.rules[t];

								// All conditions must pass; the first failure stops the test for
								// this frame.
								if (!rule.triggered) {
									boolean passed = true;

									for (c = 0; c < rule.conditions.length; c++) {
										if (!rule.conditions[c].test()) {
											passed = false;
											break;
										}
									}

									if (passed) {
										if (Rule.playerHeld) {
											Actor.player.setState(11, 0, -1, 64);
											Rule.playerHeld = false;
										}

										rule.triggered = true;
										// A triggered non-parallel rule becomes the unit's only
										// running rule until its actions end.
										rule.unit.activeRule = rule.index;

										if (rule.parallel)
											rule.unit.activeRule = -1;

										if (rule.marked == 1) {
											rule.marked = 0;
											actor = getActorById(rule.target);
											actor.glowLevel = 0;
										}
									}

								} else if (rule.actionIndex < rule.actions.length) {

									// The current action runs, then each following action flagged
									// withPrevious in the same frame. If any returns false the
									// whole group is retried from actionIndex next frame;
									// otherwise actionIndex moves past the group and the next
									// action gets one call at once. Example: A, B with
									// withPrevious, then C runs A and B together, then C.
									Rule.suspended = false;

									if (!rule.actions[rule.actionIndex].execute())
										Rule.suspended = true;

									Rule.counter++;

									// actions flagged withPrevious run together with the previous one
									while (rule.actionIndex + Rule.counter < rule.actions.length
											&& rule.actions[rule.actionIndex + Rule.counter].withPrevious) {
										Rule.counter++;
										if (!rule.actions[rule.actionIndex + Rule.counter - 1].execute())
											Rule.suspended = true;
									}

									if (!Rule.suspended) {
										rule.actionIndex += Rule.counter;

										if (rule.actionIndex >= rule.actions.length) {

											rule.unit.activeRule = -1;

											// A repeating rule rearms with all actions unmarked;
											// any other rule is done, status 2, and enables the
											// rule after it.
											if (rule.repeat) {
												rule.triggered = false;
												rule.actionIndex = 0;
												Rule.suspended = false;

												for (c = 0; c < rule.actions.length; c++)
													rule.actions[c].executed = false;

											} else {
												int next = rule.index + 1;
												Rule targetRule = rule.unit.rules.length > next && next >= 0 ? rule.unit.rules[next] : null;

												if (targetRule != null)
													targetRule.status = 1;
												rule.status = 2;
											}
										} else if (!rule.actions[rule.actionIndex].execute())
											Rule.suspended = true;
									}

									Rule.counter = 0;
								}

								// A chained rule enables its successor on every frame it is
								// processed.
								if (unit.rules[t].chainNext && t < unit.rules.length
										&& t + 1 < unit.rules.length)
									unit.rules[t + 1].status = 1;
							}
						}

						// the unit is done when all its rules are done
						for (t = 0; t < unit.rules.length && unit.rules[t].status == 2; t++) {
							// The loop walks while rules are done; reaching the last one marks the
							// unit finished. Statuses 2, 2, 1 stop at index 2 and the unit keeps
							// running.
							if (t == unit.rules.length - 1 && unit.rules[t].status == 2)
								unit.mode = 2;
						}
					}
				}
			}

			if (Rule.playerHeld)
				Rule.playerHeld = false;

			if (activeGroup != null)
				activeGroup.update();

			for (n = 0; n < 5; n++)
				if (activeGroups[n] != null)
					activeGroups[n].update();

		} else if (renderMode == 2) {
			// battle mode: only the battle actors are updated.
			for (n = activeHead; n >= 0; n = iterNext) {
				// Battle mode ticks only selected actors.
				iterNext = actorNext[n];
				actor = actorPool[n];

				if ((renderMode & 2) != 0 && actor.selected)
					actor.tickSpecial();
			}

			Effect.update();

			// Mask 65536 or no opponents left puts the hero in state 14 once; the animState test
			// stops it being set again each frame.
			if ((isKeyPressed(65536) || Actor.opponentsLeft <= 0)
					&& Actor.player.animState != 14)
				Actor.player.setState(14, 6, 0, 4);
		}

		if (cameraFollow)
			updateCamera(true);

		if (Effects.textLine == -1 && !cameraFollow && ++cameraResumeTicks > 3) {
			cameraFollow = true;
			cameraResumeTicks = 0;
		}

		if ((renderMode & 1) != 0) {
			updateVisibleTiles(cameraX, cameraY);
		}

		Actor.frameCounter++;
	}

	/**
	 * In world mode draws the wrapping tile buffer, fade, actors in depth order and effects; in
	 * battle mode a backdrop, the selected actors, effects and the HUD.
	 */
	private static void renderScene(Graphics g) {
		int first, h, n, w, temp, cx, cy, srcRight, srcBottom, srcLeft, srcTop;

		// sorts the active actors by increasing depth
		first = -1;

		// Builds a depth-sorted list through sortNext by insertion, skipping actors with negative
		// depth. An actor goes before others of equal depth: visiting depths 5, 2, 5 gives 2, then
		// the later 5, then the earlier 5.
		for (n = activeHead; n >= 0; n = actorNext[n])
			if ((w = actorPool[n].depth) >= 0) {
				temp = first;
				h = -1;

				while (temp >= 0 && actorPool[temp].depth < w) {
					h = temp;
					temp = sortNext[temp];
				}

				if (h < 0)
					first = n;
				else
					sortNext[h] = (short) n;

				sortNext[n] = (short) temp;
			}

		if ((renderMode & 1) != 0) {
			cx = cameraX;
			cy = cameraY;

			if (!drawBackdrop) {
				g.setColor(0);
				g.setClip(0, 0, 240, screenHeight);
				g.fillRect(0, 0, 240, screenHeight);
			} else {

				// the buffer wraps around, so it is copied in up to four parts.
				srcLeft = cx % bufferWidth;
				// The view may cross the buffer's wrap edge on either axis, needing one, two or
				// four copies. Example: bufferWidth 260 and cameraX 200 give srcLeft 200 and
				// srcRight 180; the first copy takes 60 columns from 200 to screen x 0, the second
				// 180 columns from 0 to screen x 60.
				srcTop = cy % bufferHeight;

				srcRight = (cx + 240) % bufferWidth;
				srcBottom = (cy + screenHeight) % bufferHeight;

				if (srcRight > srcLeft) {
					if (srcBottom > srcTop) {
						drawBackBuffer(g, srcLeft, srcTop, 240, screenHeight, 0,
								0);

					} else {
						drawBackBuffer(g, srcLeft, srcTop, 240, screenHeight - srcBottom,
								0, 0);

						drawBackBuffer(g, srcLeft, 0, 240, srcBottom, 0, 0
								+ screenHeight - srcBottom);

					}
				} else if (srcBottom > srcTop) {
					drawBackBuffer(g, srcLeft, srcTop, 240 - srcRight, screenHeight,
							0, 0);

					drawBackBuffer(g, 0, srcTop, srcRight, screenHeight,
							240 - srcRight, 0);

				} else {
					drawBackBuffer(g, srcLeft, srcTop, 240 - srcRight, screenHeight
							- srcBottom, 0, 0);

					drawBackBuffer(g, srcLeft, 0, 240 - srcRight, srcBottom, 0,
							0 + screenHeight - srcBottom);

					drawBackBuffer(g, 0, srcTop, srcRight, screenHeight - srcBottom,
							240 - srcRight, 0);

					drawBackBuffer(g, 0, 0, srcRight, srcBottom, 240 - srcRight, 0
							+ screenHeight - srcBottom);

				}

			}

			if (Effects.fadeActive)
				Effects.drawFade(g, 1);

			iterNext = first;
			while (iterNext >= 0) {
				// Path flag bit 2 hides an actor. Battle actors are painted only in the battle
				// branch.
				if ((actorPool[iterNext].pathFlags & 2) == 0 && !actorPool[iterNext].selected)
					actorPool[iterNext].paint(g);
				iterNext = sortNext[iterNext];
			}

			// Effects are not drawn over the scene in state 8.
			if (gameState != 8)
				Effect.render(g);

			Effects.updateShake();
			return;
		}

		if ((renderMode & 4) == 0) {
			// Battle drawing: the backdrop is placed with layout 12, a top of 55, and tiled left
			// to right from one image width before offsetX until past x 360.
			cameraY = 0;
			Effects.updateShake();
			g.setClip(0, 0, 240, screenHeight);
			g.setColor(10592673);
			g.fillRect(0, 0, 240, screenHeight);

			int offsetX = 0 - cameraX;
			backdropDraw = backdropImages;
			int layout = 12;
			int top;
			switch (layout) {
			case 0:
				top = 125;
				break;
			case 1:
				top = 15;
				break;
			case 2:
				top = 0;
				break;
			case 12:
				top = 55;
				break;
			case 32:
				top = 40;
				break;
			case 42:
				top = 10;
				break;
			default:
				top = 15;
				break;
			}
			top += cameraY;
			Effects.drawBackgroundLayer(g);
			g.setColor(12056831);
			g.fillRect(0, 0, 240, screenHeight);
			g.drawImage(backdropDraw[0], offsetX - backdropDraw[0].getWidth(), top + cameraY, 20);
			for (; offsetX < 360; offsetX += backdropDraw[0].getWidth())
				g.drawImage(backdropDraw[0], offsetX, top + cameraY, 20);

			// Hero state 23 blacks out the backdrop before actors are drawn.
			if (Actor.player.animState == 23) {
				g.setColor(0);
				g.fillRect(0, 0, 240, screenHeight);
			}

			if (Effects.fadeActive)
				Effects.drawFade(g, 1);

			iterNext = first;
			while (iterNext >= 0) {
				if ((actorPool[iterNext].pathFlags & 2) == 0 && (renderMode & 2) != 0
						&& actorPool[iterNext].selected)
					actorPool[iterNext].paint(g);
				iterNext = sortNext[iterNext];
			}

			Effect.render(g);

			Effects.drawHud(g);
		}

	}

	/**
	 * Aims the view at the hero or the focus actor, clamps it to the page, battle limits and
	 * boundary actors, then moves there by easing or at once, and refreshes viewRect.
	 */
	private static void updateCamera(boolean smooth) {
		int x, y, scrollX, scrollY;

		if (gameState == 8) {
			// State 8 only refreshes viewRect from the current camera.
			viewRect[0] = (short) cameraX;
			viewRect[1] = (short) cameraY;
			viewRect[2] = (short) (cameraX + 240);
			viewRect[3] = (short) (cameraY + screenHeight);
			return;
		}

		if (focusMode && focusActor != null) {
			x = focusActor.posX >> 8;
			y = focusActor.posY >> 8;
		} else {
			if (cameraDelayTicks >= 0) {
				cameraOffsetX = cameraOffsetX;

				cameraDelayTicks--;
			}
			x = (Actor.player.posX >> 8) + cameraOffsetX;
			y = Actor.player.posY >> 8;
		}

		// Centers horizontally by subtracting half the 240 pixel width; vertically the target sits
		// 200 pixels below the top, 256 in focus. Example: a hero at 500, 400 gives 380, 200.
		x -= 120;

		if (x <= 0)
			x = 0;

		scrollX = x;

		// A locked camera stops at x 120; otherwise it stops at the page width minus 240, 560 for
		// an 800 pixel page.
		if (cameraLocked) {
			if (scrollX >= 120) {
				scrollX = 120;
				cameraClamped = true;
			} else
				cameraClamped = false;

		} else if (scrollX >= pageDrawW[0] - 240) {
			scrollX = (pageWidths[0] * tileWidth) - 240;
			cameraClamped = true;
		} else
			cameraClamped = false;

		if (focusMode && focusActor != null)
			scrollY = y - 256;
		else
			scrollY = y - 200;

		if (scrollY <= 0)
			scrollY = 0;

		if (scrollY >= pageDrawH[0] - screenHeight)
			scrollY = pageHeights[0] * tileHeight - screenHeight;

		if (!focusMode || focusActor != null) {
			// Battle mode also stops at 120. Boundary actors 0 to 3 give the left, top, right and
			// bottom limits from their positions.
			if ((renderMode & 2) != 0) {
				if (scrollX >= 120) {
					scrollX = 120;
					cameraClamped = true;
				}

			} else if (Actor.boundActors[2] != null
					&& scrollX >= (Actor.boundActors[2].posX >> 8) - 240) {
				scrollX = (Actor.boundActors[2].posX >> 8) - 240;
				cameraClamped = true;
			}

			if (Actor.boundActors[0] != null && scrollX <= Actor.boundActors[0].posX >> 8)
				scrollX = Actor.boundActors[0].posX >> 8;

			if (Actor.boundActors[3] != null
					&& scrollY >= (Actor.boundActors[3].posY >> 8) - screenHeight)
				scrollY = (Actor.boundActors[3].posY >> 8) - screenHeight;

			if (Actor.boundActors[1] != null && scrollY <= Actor.boundActors[1].posY >> 8)
				scrollY = Actor.boundActors[1].posY >> 8;

		}

		if (smooth) {
			// Easing: the new velocity is (distance + old velocity) / 4, capped at 8, or 10
			// horizontally in focus. Example: distance 100 from rest gives 25, capped to 8;
			// distance 20 with velocity 8 gives 7. Integer division means a distance of 3 or less
			// from rest gives 0.
			cameraVelX = (scrollX - cameraX) + cameraVelX;
			cameraVelY = (scrollY - cameraY) + cameraVelY;

			cameraVelX /= 4;
			cameraVelY /= 4;

			if (!focusMode) {
				if (cameraVelX < -8)
					cameraVelX = -8;

				if (cameraVelX > 8)
					cameraVelX = 8;

				if (cameraVelY < -8)
					cameraVelY = -8;

				if (cameraVelY > 8)
					cameraVelY = 8;
			} else {
				if (cameraVelX < -10)
					cameraVelX = -10;

				if (cameraVelX > 10)
					cameraVelX = 10;

				if (cameraVelY < -8)
					cameraVelY = -8;

				if (cameraVelY > 8)
					cameraVelY = 8;
			}

			cameraX += cameraVelX;
			cameraY += cameraVelY;

		} else {
			cameraX = scrollX;
			cameraY = scrollY;
			cameraVelX = 0;
			cameraVelY = 0;
		}

		// The limits below are one-shot: each clamps once and then resets itself, the max limits
		// back to Integer.MAX_VALUE.
		if (cameraY + 160 < 0) {
			cameraY = 0 - screenHeight / 2;
			cameraLimitMinY = 0;
		}

		if (cameraY + 160 > cameraLimitMaxY) {
			cameraY = cameraLimitMaxY - screenHeight / 2;
			cameraLimitMaxY = Integer.MAX_VALUE;
		}

		if (cameraX + 120 < 0) {
			cameraX = -120;
			cameraLimitMinX = 0;
		}

		if (cameraX + 120 > cameraLimitMaxX) {
			cameraX = cameraLimitMaxX - 120;
			cameraLimitMaxX = Integer.MAX_VALUE;
		}

		// holds the camera and the hero between the scene borders.
		if (sceneMinX != -1 && sceneMaxX != -1) {
			// While both scene borders are set, the camera and the hero are held between them; a
			// camera crossing the right border goes back to the last x, and the view is raised by
			// 10 pixels each call.
			if (cameraX <= sceneMinX)
				cameraX = sceneMinX;

			if (cameraX + 240 >= sceneMaxX)
				cameraX = cameraLastX;

			if (Actor.player.posX >> 8 <= sceneMinX)
				Actor.player.posX = sceneMinX << 8;

			if (Actor.player.posX >> 8 >= sceneMaxX)
				Actor.player.posX = sceneMaxX << 8;

			cameraY -= 10;
		}

		// cameraLastX feeds the right border hold on the next call.
		cameraLastX = cameraX;
		// updates the visible part of the stage.
		viewRect[0] = (short) cameraX;
		viewRect[1] = (short) cameraY;
		viewRect[2] = (short) (cameraX + 240);
		viewRect[3] = (short) (cameraY + screenHeight);

		cameraCenterX = cameraX + 120;
		cameraCenterY = cameraY + 160;

		tileClipX = 0;
		tileClipY = 0;
		tileDirtyX = -1;
		tileDirtyY = -1;

		// Applied after viewRect is filled, so viewRect keeps the unclamped x until the next call.
		if (cameraMinX != 0 && cameraX <= cameraMinX)
			cameraX = cameraMinX;
	}

	/*
	 * Resets the key state and the key queue.
	 */
	static void clearInputBuffer() {
		// Held keys count as released afterwards until the next key event reports them again.
		keyPrevMask = 0;
		keyPressedMask = 0;
		keyRepeatMask = 0;
		keyRepeatCandidate = 0;
		keyRepeatTicks = 0;
		keyHeldMask = 0;

		for (int i = 0; i < 6; i++)
			keyQueue[i] = 0;

		keyQueueTail = 0;
		keyQueueHead = 0;
	}

	/**
	 * Returns false and drops the snapshot when the ring is full, with head one step behind tail.
	 */
	private static boolean queueInput(int mask) {
		if (((keyQueueHead + 1) % 6) == keyQueueTail)
			return false;

		keyQueue[keyQueueHead] = mask;
		keyQueueHead = ((keyQueueHead + 1) % 6);
		return true;
	}

	/**
	 * Tests the snapshot consumed this frame, not the live keyHeldMask.
	 */
	static boolean isKeyHeld(int mask) {
		return ((keyPrevMask & mask) != 0);
	}

	static boolean isAnyKeyPressed() {
		return (keyPressedMask != 0);
	}

	static boolean isKeyPressed(int mask) {
		return ((keyPressedMask & mask) != 0);
	}

	/**
	 * Maps key codes to single bits; several masks are shared by two codes, and unknown codes give
	 * 0.
	 */
	private static int keyCodeToMask(int keyCode) {
		switch (keyCode) {
		case -7:
			return 131072;
		case -6:
			return 65536;
		case -5:
		case 53:
			return 1048576;
		case -4:
		case 54:
			return 8;
		case -3:
		case 52:
			return 4;
		case -2:
		case 56:
			return 2;
		case -1:
		case 50:
			return 1;
		case 35:
			return 32768;
		case 42:
			return 16384;
		case 48:
			return 16;
		case 49:
			return 32;
		case 51:
			return 128;
		case 55:
			return 2048;
		case 57:
			return 8192;
		default:
			return 0;
		}
	}

	/**
	 * Each event queues a copy of the full held mask, so run replays key states in order even when
	 * several events arrive within one frame.
	 */
	protected final void keyPressed(int keyCode) {
		queueInput(keyHeldMask |= keyCodeToMask(keyCode));
	}

	protected final void keyReleased(int code) {
		queueInput(keyHeldMask &= ~keyCodeToMask(code));
	}

	/**
	 * Reads the collision page, page 2, at tile x, y; any cell outside it reads as 10. Values come
	 * back as signed bytes, so stored values of 128 and up are negative.
	 */
	public static int getTileValue(int x, int y) {
		// page 2 holds the collision data
		if (x >= 0 && x < pageWidths[2] && y >= 0
				&& y < pageHeights[2])
			x = (pageWidths[2] * y + x);
		else
			x = -1;

		if (x < 0)
			return 10;

		return pageData[2][x];
	}

	/*
	 * Returns the tile value at a fixed point position.
	 */
	public static int getTileAtPixel(int x, int y) {
		// Example: x = 6400 is pixel 25, tile column 1 with 20 pixel tiles.
		return getTileValue((x >> 8) / tileWidth,
				(y >> 8) / tileHeight);
	}

	/**
	 * Moves both corners of a left, top, right, bottom rectangle.
	 */
	static void offsetRect(short[] rect, int dx, int dy) {
		rect[0] += dx;
		rect[2] += dx;
		rect[1] += dy;
		rect[3] += dy;
	}

	/**
	 * Requests a collection, then yields up to ten times, stopping early once free memory reads
	 * below the amount measured before the request.
	 */
	private static void runGarbageCollection() {
		long startFree = Runtime.getRuntime().freeMemory();

		System.gc();
		for (int i = 0; i < 10; i++) {
			Thread.yield();

			if (Runtime.getRuntime().freeMemory() < startFree)
				break;
		}
	}

	/**
	 * getResourceAsStream gives null for a missing resource; the wrapper then throws
	 * NullPointerException on its first read, which callers inside a try block drop silently.
	 */
	private static DataInputStream openStream(String name) {
		return new DataInputStream(GameCanvas.class.getResourceAsStream(name));
	}
}
