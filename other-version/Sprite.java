import javax.microedition.lcdui.Graphics;

public final class Sprite implements Tickable {
	/**
	 * Slot of this sprite in the actor pool. release sets it to -1 to mark the sprite free, and
	 * begin refuses to start a sprite whose index is still 0 or more.
	 */
	int poolIndex;
	/**
	 * Index of the scene entry this sprite came from, used with Game.sceneOffsets, Game.sceneRects
	 * and Game.actorFlags; begin reads scene bytes only when it is 0 or more.
	 */
	int sceneIndex;
	private SpriteDef spriteDef;
	/**
	 * The sprite the keys drive. enterState makes the first type-22 sprite the player, and
	 * spawnFromStart swaps in the battle sprite of type 21, keeping the previous one in
	 * prevPlayer.
	 */
	static Sprite player;
	/**
	 * The companion ship that belongs to the current weapon; chosen in spawnFromStart and rotated
	 * by the ship-switch key in tick.
	 */
	static Sprite ship;
	/**
	 * Ship being switched away from; when specialCharge reaches 5, the new ship takes its
	 * position.
	 */
	private static Sprite swapShip;
	static Sprite ship15;
	static Sprite ship17;
	static Sprite ship18;
	static Sprite prevPlayer;
	private static Sprite boss;
	private static Sprite turret;
	private static Sprite chaseTarget;
	/**
	 * Filled with 20, 40 and 60 when a type-22 sprite enters its state.
	 */
	private static int[] levelBonus = new int[3];
	public static int frame2;
	/**
	 * Selects the row of Tickable.levelStats that battle actors copy, row currentLevel - 1.
	 */
	public static int currentLevel = 1;
	public static int levelTheme;
	/**
	 * Per-sprite stats. takeHit lowers index 0 and treats 0 as defeat; index 1 is what the player
	 * pays to fire and what an enemy deals to the player; the player's index 2 is the damage that
	 * checkCollisions applies to anything a bit-1 sprite touches; index 3 is added to score on
	 * defeat. Shots get two-slot arrays.
	 */
	public int[] stats;
	public int[] maxStats;
	public static int maxEnergy = 100;
	public static int maxShield = 100;
	/**
	 * Index 1 is subtracted from damage the player takes, and index 3 is the percent chance of a
	 * critical hit; a type-22 sprite entering its state sets all four to 0.
	 */
	public static int[] upgradeLevels = new int[4];
	public static int timeLimit;
	public static int kills;
	/**
	 * Increased in takeHit by stats[3] times Screen.scoreMultiplier of each defeated enemy; reset
	 * to 0 when a battle starts from a map sprite.
	 */
	public static int score;
	/**
	 * Multiplies the extra damage that ship attackers add in takeHit.
	 */
	public static int damageScale = 1;
	public static int bonusCount;
	public static int bonusMark;
	public int[] weaponAmmo = new int[4];
	private int animTicks;
	/**
	 * State number that the per-type switches in update, tick, updateShip and updateAi act on;
	 * reset sets -1.
	 */
	int mode = -1;
	private int prevMode;
	/**
	 * Frame of spriteDefs[14] that render draws at effectX and effectY; -1 means nothing is drawn
	 * and updateEffectPos is not run.
	 */
	private int effectFrame = -1;
	private int effectX;
	private int effectY;
	/**
	 * When 1, render draws frame 1 + auraFrame of spriteDefs[4] 40 pixels above the sprite.
	 */
	public int showAura;
	public int auraFrame;
	/**
	 * Rows of four ints {mode, anim, next row, flags} read by playAnim; a negative anim keeps the
	 * current animation.
	 */
	private int[] animTable;
	/**
	 * Ids read from the scene entry by begin; entry 0 links to another actor (types 5 to 7) or
	 * holds a stage id (types 10 and 23).
	 */
	private short[] pickupIds;
	private boolean flipY;
	boolean facingLeft;
	/**
	 * Row of animTable that playAnim(-1) uses and that the update loops play when an animation
	 * with flag 2 finishes.
	 */
	private int nextAnim;
	/**
	 * Scratch boxes {left, top, right, bottom} in pixels, shared by all sprites; each getBox or
	 * bodyOverlaps call overwrites one, so a value only holds until the next such call.
	 */
	static short[] tmpRectA = new short[4];
	private static short[] tmpRectB = new short[4];
	private static short[] tmpRectC = new short[4];
	static Sprite[] spriteList = new Sprite[4];
	/**
	 * Direction bits: 1 left, 2 up, 4 right, 8 down, as set by the type-22 keys and read by chase
	 * and computeFacing.
	 */
	int moveDir;
	// positions and speeds are fixed point with 8 fraction bits
	int posX;
	int posY;
	int velX;
	int velY;
	private int accelX;
	private int accelY;
	private int homeX;
	private int homeY;
	private int targetX;
	private int targetY;
	private int waitTicks;
	/**
	 * Bit 1 lets this sprite damage any sprite it touches, using the player's stats[2]; bit 2 lets
	 * it damage the player, using its own stats[1]. Both are tested in checkCollisions.
	 */
	private int controlFlags;
	private int spawnCount;
	/**
	 * On ships, ticks since the last shot; updateShip lets the player fire again once the current
	 * ship's timer passes 60.
	 */
	int spawnTimer = 60;
	/**
	 * Form number: lookupForm turns it into a walk table and lookupSpriteAnim into a row of
	 * frameTable.
	 */
	public int formId;
	private static Sprite lastEffect;
	/**
	 * Draw depth, usually the y position in pixels so lower sprites draw in front; 888 and 9999
	 * put battle sprites and labels on top.
	 */
	int zOrder;
	/**
	 * Index into Game.spriteDefs and the key of every per-type switch.
	 */
	int type;
	/**
	 * Shared by all enemies: once any enemy sees the player, every enemy in mode 0 chases. Each
	 * enemy's enterState clears it again.
	 */
	private static boolean chasing;
	/**
	 * Animation flag bits: 2 plays nextAnim when finished, 4 holds the last frame, 8 and 16 keep
	 * the current x or y speed, 32 stops all motion, 64 adds the facing offset to the animation,
	 * 128 lets moveFree skip gravity and bounds, 512 suppresses the default fall speed.
	 */
	private int flags;
	private int ticks;
	int animId;
	/**
	 * Ticks the current frame has been shown; render stops counting while it is negative.
	 */
	private int frameTick;
	private int frameDuration;
	/**
	 * Frame number in the sprite sheet, also used by getBox to find the frame's boxes.
	 */
	private int frame;
	/**
	 * Step within the current animation; each step is a frame and duration pair in
	 * spriteDef.frames.
	 */
	private int frameStep;
	/**
	 * Set by render when the last step is reached and kept until setAnimId starts a new animation.
	 */
	private boolean animDone;
	/**
	 * Row 0: mode 1, animation 0, next row 0, flags 64 (facing offset).
	 */
	private static int[] defaultAnimTable = new int[] { 1, 0, 0, 64 };
	/**
	 * Riding ship18 copies this into shipCount, and moveWithCollision clamps the player to the map
	 * only while the two are equal.
	 */
	public static int ship15Count = 1;
	public static int ship17Count = 0;
	/**
	 * 0 normally; set to ship15Count while the player rides ship18.
	 */
	public static int shipCount;
	/**
	 * Companion-ship flags on the map: update removes a ship sprite whose flag is off, and render
	 * hides the other ships while ship18 is ridden.
	 */
	static boolean ship18Active = false;
	private static boolean ship17Active = false;
	private static boolean ship15Active = false;
	/**
	 * While true, the map enemy of type 10 steers along x first when chasing; a wall contact
	 * clears it.
	 */
	private boolean turnReady = true;
	/**
	 * Animation and mode stored by saveAnimState; mode 11 of types 27 and 31 restores them once
	 * and sets both back to -1.
	 */
	private static int savedAnim = -1;
	private static int savedMode = -1;
	/**
	 * Enemies in pending slots above 4; death in updateAi lowers it, and a battle started without
	 * a map sprite uses 99.
	 */
	public static int enemyCount;
	public boolean active;
	/**
	 * Row 0: mode 1, animation 0, next row 0, flag 2 (chain).
	 */
	private static int[] shipAnimTable = new int[] { 1, 0, 0, 2 };
	/**
	 * Set to 5 by a right press and counted down once per tick; a right press while it is still
	 * above 0 starts a dash.
	 */
	private int rightDashTimer = 0;
	private int leftDashTimer = 0;
	/**
	 * Counts ticks of the battle player since the last ship switch; a new switch and the ship
	 * special attack both need more than 12, and the switch completes when it reaches 5.
	 */
	private static int specialCharge;
	private static Sprite shipShot;
	private static int shotCount;
	/**
	 * Type of the selected ship, 15, 17 or 18; while a switch is under way it holds that type
	 * times ten.
	 */
	static int weapon = 15;
	/**
	 * Bobbing offset of an idle ship in pixels, kept between 0 and 28 by reversing bobUp at the
	 * ends.
	 */
	private int bobPhase = 0;
	private boolean bobUp;
	/**
	 * Makes an idle ship glide back to returnY before bobbing again.
	 */
	private boolean returning;
	/**
	 * Y the ships glide back to: 28160 is 110 pixels for ship types 15, 17 and 18, and 24320 is 95
	 * pixels for type 16. It is static, so the last ship to enter its state sets it for all.
	 */
	private static int returnY;
	/**
	 * Pixels covered by the ship-15 dash, 25 per tick.
	 */
	private int dashDist = 0;
	/**
	 * Cleared when the player fires and set again by updateShip once the ship's spawnTimer passes
	 * 60.
	 */
	private boolean canFire = true;
	/**
	 * Row 0: mode 1, animation 0, next row 0, no flags; used by the battle enemies.
	 */
	private static int[] defaultAnim = new int[] { 1, 0, 0, 0 };
	/**
	 * Pairs of {type, number of forms}. lookupSpriteAnim adds up the form counts of the types
	 * listed before the wanted one to find its first row in frameTable.
	 */
	private static int[] typeTable = new int[] { 10, 2, 13, 1, 12, 1, 19, 1, 20, 1, 23, 1, 24, 1, 25, 1, 26, 1, 21,
			1, 22, 1, 27, 6 };
	/**
	 * Five animation ids per row, one row per form of each type in typeTable order; -1 means the
	 * step has none.
	 */
	private static int[] frameTable = new int[] { 0, 3, -1, -1, -1, 6, 9, -1, -1, -1, 0, 1, 3, 2, 2, 0, 1, 2, 4, -1,
			0, 1, 3, 2, -1, 0, 1, 5, 2, -1, 0, 1, 3, 2, -1, 0, 1, 3, 5, 6, 0, 1, 2, 3, -1, 0, 1, 3, 2, -1, 0, 1, 2,
			11, 13, 0, 3, 6, -1, 12, 0, 3, -1, -1, 6, 8, 11, -1, -1, -1, 14, 17, -1, -1, -1, 20, 23, -1, -1, -1, 27,
			28, -1, -1, -1, 33, 34, -1, -1, -1 };
	/**
	 * Six walk animations per form, read by lookupForm: index 3 sideways, 4 up, 5 down.
	 */
	private static int[] formA = new int[] { 0, 1, 2, 3, 4, 5 };

	private static int[] formB = new int[] { 6, 7, 8, 9, 10, 11 };
	/**
	 * Last wander direction of a type-10 sprite; the next random pick must differ from it and from
	 * prevDir.
	 */
	private int lastDir;
	/**
	 * Starts at 5, which is none of the directions the wander switch handles, so at first only
	 * lastDir blocks a pick.
	 */
	private int prevDir = 5;
	private int walkAnim;
	/**
	 * Horizontal distance in pixels at which an enemy notices the player and sets chasing.
	 */
	private int sightRange;
	/**
	 * Distance in pixels an enemy keeps from the player; chooseAction also keys on its exact value
	 * to choose between a normal move and an attack.
	 */
	private int patrolLimit;
	/**
	 * Hits taken, counted in checkCollisions; tick widens the spacing of types 12 and 13 after
	 * more than 10, and firing a shot clears it.
	 */
	private int hitCount = 0;
	/**
	 * Counts the moves in pickNextAction and pickAttack; after every second or third one the
	 * special animation is used and it restarts at 0.
	 */
	private int phaseCount;
	/**
	 * Lets each attack spawn its projectiles once; the AI sets it again when it picks a new
	 * action.
	 */
	private boolean spawnPending = true;
	/**
	 * Player x saved by the type-26 grab; the grab sprite puts the player back there every tick.
	 */
	private static int savedX;
	/**
	 * Ticks since the last hit landed; takeHit ignores hits while it is below 3.
	 */
	private int age;
	/**
	 * Alternates between 1 and -1 on each hit, so the damage numbers are placed above and below in
	 * turn.
	 */
	private int side = 1;
	/**
	 * Set when a hit takes the player across a quarter step of health, so takeHit plays the
	 * stagger instead of the normal flinch.
	 */
	private boolean hitEdge = false;
	private static int lastPosX;
	private static int lastPosY;
	private static int halfW;
	private static int halfH;
	/**
	 * Where the last move was stopped. For tiles, 4 means blocked while moving right, 8 left, 16
	 * down, 32 up; moveFree sets 16 on the floor and 4 or 8 at the side bounds.
	 */
	public int collisionFlags;
	private static short[] boxA = new short[4];
	private static short[] boxB = new short[4];
	/**
	 * Push-out in fixed point, x then y, that moveWithCollision adds after the solid-sprite scan.
	 */
	private static int[] pushOut = new int[2];
	/**
	 * Route in Game.routeTable[Game.routeSet] this sprite follows during a cue; -1 means none.
	 */
	int routeIndex = -1;
	/**
	 * Current 9-byte step of the route; followRoute moves it back and forth to match Game.cueStep.
	 */
	int routeStep = 0;
	/**
	 * Flags byte of the current route step: bit 1 faces left, bit 2 removes the sprite after the
	 * last step, bit 4 moves with collision instead of interpolating.
	 */
	int routeFlags;

	/**
	 * The route of the sprite being moved, shared because only one followRoute call runs at a
	 * time.
	 */
	private static byte[] routeData;

	/**
	 * Runs once per start, after begin or spawn has set type, spriteDef, animId and position. The
	 * first switch sets mode, stats and AI values per type, the second picks the frame of
	 * spriteDefs[14] that render draws under the sprite; projectile animations of enemy types keep
	 * effectFrame at -1.
	 */
	public final void enterState() {
		// A loaded main image wins; the alternate image is only used when the main one is missing.
		if (Game.spriteImages[this.type] != null) {
			this.spriteDef.image = Game.spriteImages[this.type];
		} else if (Game.altSpriteImages[this.type] != null) {
			this.spriteDef.altImage = Game.altSpriteImages[this.type];
		}

		// Default depth is the y position in pixels; several cases below change it.
		this.zOrder = this.posY >> 8;

		switch (this.type) {
		case 5:
		case 6:
		case 7:
			// Only type 5 switches to mode 2 and reloads its motion; types 6 and 7 only take a
			// depth.
			if (this.type == 5) {
				this.setAnimSimple(2, -1, -1, -1);
				this.applyFrameData();
			}

			Sprite linked;
			// pickupIds comes from the scene entry read by begin; when it names a live actor, this
			// one draws one pixel in front of it.
			if ((linked = Game.findActor(this.pickupIds[0])) != null) {
				this.zOrder = (linked.posY >> 8) + 1;
				break;
			}

			this.zOrder = this.posY >> 8;
			break;
		case 8:
			// Animations 14 to 21 react to the player in mode 3 of update.
			if (this.animId >= 14 && this.animId <= 21) {
				this.mode = 3;
			}
			break;
		case 10:
			// Mode 1 waits for the cue to end before wandering. Animations below 6 select formId
			// 2, which lookupForm maps to formA; the rest use formId 0 and formB.
			this.mode = 1;
			if (this.animId < 6) {
				this.formId = 2;
			} else {
				this.formId = 0;
			}

			this.setAnimSimple(1, 2, 0, 64);
			this.waitTicks = 10;
			break;
		case 12:
			// Common enemy setup: the defaultAnim table, mode 1 so updateAi starts walking at
			// once, bit 2 so contact hurts the player, and chasing cleared for every enemy.
			this.animTable = defaultAnim;
			this.mode = 1;
			this.controlFlags |= 2;
			chasing = false;
			this.hitCount = 0;
			this.walkAnim = 1;
			// For type 12, patrolLimit must be 60 or 110, the two values chooseAction acts on.
			this.sightRange = 100;
			this.patrolLimit = 60;
			break;
		case 13:
			// A type-13 sprite with animation 4 is the shot that updateAi spawns; it only gets bit
			// 2, so it hurts the player but runs no AI.
			if (this.animId != 4) {
				this.animTable = defaultAnim;
				this.mode = 1;
				this.controlFlags |= 2;
				chasing = false;
				this.hitCount = 0;
				this.walkAnim = 1;
				this.sightRange = 300;
				this.patrolLimit = 50;
				break;
			}

			this.controlFlags |= 2;
			break;
		case 15:
		case 17:
		case 18:
			// Ships get a stats array and bit 1, so their contact deals the player's attack; mode
			// 0 is the idle follow in updateShip.
			this.stats = new int[4];
			this.stats[1] = 123456;
			this.controlFlags |= 1;
			this.mode = 0;
			returnY = 28160;

			for (int slot = 0; slot < 4; ++slot) {
				this.weaponAmmo[slot] = 0;
			}
			break;
		case 16:
			// The turret of boss type 25 follows the boss instead of the player (tick sets
			// chaseTarget) and floats back to 95 pixels.
			this.controlFlags |= 1;
			this.mode = 0;
			returnY = 24320;
			break;
		case 19:
			if (this.animId != 5) {
				this.animTable = defaultAnim;
				this.mode = 1;
				this.controlFlags |= 2;
				chasing = false;
				this.hitCount = 0;
				this.walkAnim = 1;
				this.sightRange = 300;
				this.patrolLimit = 70;
				break;
			}

			this.controlFlags |= 2;
			break;
		case 20:
			if (this.animId != 4) {
				this.animTable = defaultAnim;
				this.mode = 1;
				this.controlFlags |= 2;
				chasing = false;
				this.hitCount = 0;
				this.walkAnim = 1;
				this.sightRange = 300;
				this.patrolLimit = 100;
				break;
			}

			this.controlFlags |= 2;
			break;
		case 21:
			// Battle player: stats are filled by spawnFromStart from the map player, and
			// shipAnimTable's row 0 chains back to mode 1.
			this.stats = new int[4];
			this.maxStats = new int[4];
			this.controlFlags |= 1;
			this.animTable = shipAnimTable;
			this.mode = 1;
			break;
		case 22:
			// Map player. stats has eleven slots but only the first four are copied into maxStats.
			this.stats = new int[11];
			this.maxStats = new int[4];
			this.stats[0] = 2000;
			this.stats[1] = 2000;
			this.stats[2] = 30;
			this.stats[2] = 100;
			shipCount = 0;
			timeLimit = 1000;

			for (int slot = 0; slot < 4; ++slot) {
				upgradeLevels[slot] = 0;
			}

			for (int slot = 0; slot < 3; ++slot) {
				levelBonus[slot] = 20 * (slot + 1);
			}

			System.arraycopy(this.stats, 0, this.maxStats, 0, 4);
			this.mode = -1;
			// Only the first type-22 sprite becomes the player. playAnim(0) would set mode 1 with
			// animation 0 plus the facing offset; animation 26 keeps its own animation and only
			// takes mode 1.
			if (player == null) {
				this.animTable = defaultAnimTable;
				player = this;
				if (this.animId != 26) {
					player.playAnim(0);
					break;
				}

				player.mode = 1;
			}
			break;
		case 23:
			if (this.animId != 5) {
				this.animTable = defaultAnim;
				this.mode = 1;
				this.controlFlags |= 2;
				chasing = false;
				this.hitCount = 0;
				this.walkAnim = 1;
				this.sightRange = 300;
				this.patrolLimit = 50;
				break;
			}

			this.controlFlags |= 2;
			break;
		case 24:
			if (this.animId != 8) {
				this.animTable = defaultAnim;
				this.mode = 1;
				this.controlFlags |= 2;
				chasing = false;
				this.hitCount = 0;
				this.walkAnim = 1;
				this.sightRange = 300;
				this.patrolLimit = 50;
				break;
			}

			this.controlFlags |= 2;
			break;
		case 25:
			if (this.animId != 8) {
				this.animTable = defaultAnim;
				this.mode = 1;
				this.controlFlags |= 2;
				chasing = false;
				this.hitCount = 0;
				this.walkAnim = 1;
				this.sightRange = 300;
				this.patrolLimit = 50;
				break;
			}

			this.controlFlags |= 2;
			break;
		case 26:
			if (this.animId != 5 && this.animId != 7) {
				this.animTable = defaultAnim;
				this.mode = 1;
				this.controlFlags |= 2;
				chasing = false;
				this.hitCount = 0;
				this.walkAnim = 1;
				this.sightRange = 300;
				this.patrolLimit = 80;
				break;
			}

			this.controlFlags |= 2;
			break;
		default:
			break;
		}

		// Second pass: most sprites get effect frame 0 or 4, while the listed projectile
		// animations of each enemy type keep -1.
		switch (this.type) {
		case 10:
		case 22:
		case 27:
			this.effectFrame = 0;
			return;
		case 12:
		case 21:
			this.effectFrame = 4;
			return;
		case 13:
			if (this.animId != 4 && this.animId != 5) {
				this.effectFrame = 4;
				return;
			}
			break;
		case 23:
			if (this.animId != 5 && this.animId != 7) {
				this.effectFrame = 4;
				return;
			}
			break;
		case 24:
			if (this.animId != 8 && this.animId != 10) {
				this.effectFrame = 4;
				return;
			}
			break;
		case 25:
			if (this.animId != 8) {
				this.effectFrame = 4;
				return;
			}
			break;
		case 26:
			if (this.animId != 5 && this.animId != 7) {
				this.effectFrame = 4;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Returns true only if the sprite was in use; poolIndex becomes -1, meaning free.
	 */
	final boolean release() {
		// spriteDef is cleared even for a sprite that was already free.
		if (this.spriteDef != null) {
			this.spriteDef = null;
		}

		if (this.poolIndex < 0) {
			return false;
		} else {
			this.poolIndex = -1;
			return true;
		}
	}

	/**
	 * Spawns a sprite offset from this one: dx is mirrored by facing, dy is not. For example dx
	 * 4352 (17 px) with left true places it 17 px to the left.
	 */
	private Sprite spawnBeside(int kind, int anim, boolean left, int dx, int dy) {
		return spawn(kind, anim, this.posX + (left ? -dx : dx), this.posY + dy, left);
	}

	/**
	 * Takes a free pool sprite from Game.activateActor and sets type, spriteDef and facing before
	 * setAnimId, because loadFrame and applyFrameData read spriteDef; anim -1 leaves animId as it
	 * was. enterState runs last, so it sees the final position.
	 */
	static Sprite spawn(int kind, int anim, int x, int y, boolean left) {
		Sprite created;
		(created = Game.activateActor(-1, true)).posX = x;
		created.posY = y;
		created.type = kind;
		created.spriteDef = Game.spriteDefs[kind];
		created.facingLeft = left;
		if (anim != -1) {
			created.setAnimId(anim, true);
		}

		created.enterState();
		return created;
	}

	/**
	 * Negates the speeds only when turning left, so it flips their sign rather than setting it;
	 * callers that need a direction set velX with Math.abs afterwards.
	 */
	private void setFacing(boolean left) {
		this.facingLeft = left;
		if (this.facingLeft) {
			this.velX = -this.velX;
			this.accelX = -this.accelX;
		}

	}

	/**
	 * Restarts the animation only when it changes or force is set; a negative id is ignored. The
	 * motion row is applied every time, even when nothing restarts.
	 */
	private void setAnimId(int newAnim, boolean force) {
		if (this.animId != newAnim || force) {
			if (newAnim < 0) {
				return;
			}

			this.animDone = false;
			this.animId = newAnim;
			this.frameStep = 0;
			this.frameTick = 0;
			this.loadFrame();
		}

		this.applyFrameData();
	}

	/**
	 * frames[animId] holds {frame, duration} pairs, so step s uses entries 2s and 2s+1.
	 */
	private void loadFrame() {
		this.frame = this.spriteDef.frames[this.animId][this.frameStep << 1];
		// frame numbers are stored as unsigned bytes
		if (this.frame < 0) {
			this.frame += 256;
		}

		this.frameDuration = this.spriteDef.frames[this.animId][(this.frameStep << 1) + 1];
	}

	/**
	 * motionIndex picks a 4-entry row {velX, velY, accelX, accelY} in spriteDef.motion; x values
	 * are mirrored when facing left. Flags 8 and 16 keep the current speed on their axis but drop
	 * its acceleration, and flag 32 stops all motion.
	 */
	private void applyFrameData() {
		if ((this.flags & 32) == 0) {
			byte dir = this.spriteDef.motionIndex[this.animId];
			if ((this.flags & 8) == 0) {
				this.velX = 0;
				this.accelX = 0;
				this.velX = this.spriteDef.motion[dir << 2];
				if (this.facingLeft) {
					this.velX = -this.velX;
				}

				this.accelX = this.spriteDef.motion[(dir << 2) + 2];
				if (this.facingLeft) {
					this.accelX = -this.accelX;
				}
			} else {
				this.accelX = 0;
			}

			if ((this.flags & 16) == 0) {
				this.velY = 0;
				this.accelY = 0;
				this.velY = this.spriteDef.motion[(dir << 2) + 1];
				this.accelY = this.spriteDef.motion[(dir << 2) + 3];
			} else {
				this.accelY = 0;
			}
		} else {
			this.velX = 0;
			this.velY = 0;
			this.accelX = 0;
			this.accelY = 0;
		}

	}

	/**
	 * Same as setAnim without forcing, so an animation that is already playing keeps its frame.
	 */
	public final void setAnimSimple(int newMode, int anim, int next, int newFlags) {
		this.setAnim(newMode, anim, next, newFlags, false);
	}

	/**
	 * Negative mode, anim and next, and flags -1, each keep the current value. Since -1 has every
	 * bit set, an anim passed with flags -1 also gets the facing offset. ticks restarts at 0 on
	 * every call, which the many "ticks > n" tests rely on.
	 */
	public final void setAnim(int newMode, int animIdArg, int nextArg, int newFlags, boolean force) {
		if (newMode >= 0) {
			this.prevMode = this.mode;
			this.mode = newMode;
		}

		if (newFlags != -1) {
			this.flags = newFlags;
		}

		if (animIdArg >= 0) {
			if ((newFlags & 64) != 0) {
				animIdArg += this.computeFacing();
			}

			this.setAnimId(animIdArg, force);
		}

		if (nextArg != -1) {
			this.nextAnim = nextArg;
		}

		this.ticks = 0;
	}

	/**
	 * Plays row index of animTable, or row nextAnim for -1: sets mode and flags, force-restarts
	 * the row's animation (plus the facing offset under flag 64) and takes the row's next row.
	 */
	public final void playAnim(int index) {
		if (index == -1) {
			index = this.nextAnim;
		}

		this.prevMode = this.mode;
		this.mode = this.animTable[index << 2];
		this.flags = this.animTable[(index << 2) + 3];
		if (this.animTable[(index << 2) + 1] >= 0) {
			if (index == 0) {
				if ((this.flags & 64) != 0) {
					this.setAnimId(this.animTable[(index << 2) + 1] + this.computeFacing(), true);
				} else {
					this.setAnimId(this.animTable[(index << 2) + 1], true);
				}
			} else if ((this.flags & 64) != 0) {
				this.setAnimId(this.animTable[(index << 2) + 1] + this.computeFacing(), true);
			} else {
				this.setAnimId(this.animTable[(index << 2) + 1], true);
			}
		}

		this.nextAnim = this.animTable[(index << 2) + 2];
		this.ticks = 0;
	}

	/**
	 * Offset added to a base animation: 1 for up, 2 for down, 0 for sideways. Up wins over down,
	 * and any value without bits 2, 8 or 4, including 0, faces left. For example moveDir 4 returns
	 * 0 and faces right.
	 */
	private int computeFacing() {
		if ((this.moveDir & 2) != 0) {
			return 1;
		} else if ((this.moveDir & 8) != 0) {
			return 2;
		} else if ((this.moveDir & 4) != 0) {
			this.facingLeft = false;
			return 0;
		} else {
			this.facingLeft = true;
			return 0;
		}
	}

	/**
	 * Clears per-use state before a sprite is reused; an active sprite is also taken out of
	 * Game.pendingActors. spriteDef is left null, so callers must set it before any animation
	 * call. Always returns false.
	 */
	final boolean reset() {
		if (this.active) {
			for (int slot = 0; slot < Game.pendingActors.length; ++slot) {
				if (Game.pendingActors[slot] == this) {
					Game.pendingActors[slot] = null;
				}
			}
		}

		this.routeIndex = -1;
		this.routeFlags = 0;
		this.mode = -1;
		this.effectFrame = -1;
		this.animTable = null;
		this.controlFlags = 0;
		this.flags = 0;
		this.animDone = false;
		this.age = 0;
		this.stats = null;
		this.maxStats = null;
		this.active = false;
		this.ticks = 0;
		this.formId = 0;
		this.showAura = 0;
		this.auraFrame = 0;
		this.animTicks = 0;
		this.zOrder = 0;
		this.spriteDef = null;
		return false;
	}

	/**
	 * Starts a free pooled sprite; a negative sceneIndex keeps the reset state for the caller to
	 * fill.
	 */
	final boolean begin(int poolIndex, int sceneIndex) {
		if (this.poolIndex >= 0) {
			return false;
		} else {
			this.sceneIndex = sceneIndex;
			this.reset();
			if (sceneIndex >= 0) {
				byte[] sceneBytes = Game.sceneData;
				int idx = Game.sceneOffsets[sceneIndex];
				// Scene record after two skipped bytes: type, anim, 4 flag bytes, depth, id byte
				// count, x and y in pixels (2 bytes each), 8 skipped bytes, then 2-byte ids. The
				// single-byte fields are read as signed Java bytes.
				idx += 2;
				this.type = sceneBytes[idx++];
				this.spriteDef = Game.spriteDefs[this.type];
				this.animId = sceneBytes[idx++];
				int bits = Game.readInt(sceneBytes, idx, 4);
				idx += 4;
				this.facingLeft = (bits & 1) != 0;
				this.flipY = (bits & 2) != 0;
				this.zOrder = sceneBytes[idx++];
				// The stored count is in bytes, two per id.
				int count = sceneBytes[idx++] >> 1;
				this.pickupIds = new short[count];
				// Pixels become fixed point: x 180 becomes 46080.
				this.posX = Game.readInt(sceneBytes, idx, 2) << 8;
				this.homeX = this.posX;
				idx += 2;
				this.posY = Game.readInt(sceneBytes, idx, 2) << 8;
				this.homeY = this.posY;
				idx += 2;
				idx += 8;
				if (count > 0) {
					for (int k = 0; k < count; ++k) {
						this.pickupIds[k] = (short) Game.readInt(sceneBytes, idx, 2);
						idx += 2;
					}
				}

				this.setAnimId(this.animId, true);
			}

			// Set last, so a sprite counts as in use only once its scene data is loaded.
			this.poolIndex = poolIndex;
			return true;
		}
	}

	/**
	 * Returns a box {left, top, right, bottom} in world pixels in out. Kind 0 is the first box of
	 * the frame, 1 the second (8 shorts per frame), and 2 the scene rectangle; kinds 0 and 1 give
	 * null without a spriteDef. Facing left mirrors x: {-3, -10, 7, 0} becomes {-7, -10, 3, 0}.
	 */
	private short[] getBox(int kind, short[] out) {
		int frameOff = this.frame << 3;
		if (kind != 2) {
			if (this.spriteDef == null) {
				return null;
			}

			System.arraycopy(this.spriteDef.boxes, frameOff + (kind == 0 ? 0 : 4), out, 0, 4);
			if (this.facingLeft) {
				short tmp = out[0];
				out[0] = (short) (-out[2]);
				out[2] = (short) (-tmp);
			}

			if (this.flipY) {
				short tmp = out[1];
				out[1] = (short) (-out[3]);
				out[3] = (short) (-tmp);
			}

			Game.offsetRect(out, this.posX >> 8, this.posY >> 8);
		} else {
			System.arraycopy(Game.sceneRects, this.sceneIndex << 2, out, 0, 4);
		}

		return out;
	}

	/**
	 * Tests this sprite's kind-0 box against box. A box with equal corners counts as empty and
	 * never overlaps, and the strict comparisons make touching edges miss. tmpRectB keeps this
	 * sprite's box afterwards, which moveWithCollision reads.
	 */
	private boolean bodyOverlaps(short[] box) {
		if (box[0] == box[2] && box[1] == box[3]) {
			return false;
		} else {
			this.getBox(0, tmpRectB);
			if (tmpRectB[0] == tmpRectB[2] && tmpRectB[1] == tmpRectB[3]) {
				return false;
			} else {
				return tmpRectB[0] < box[2] && tmpRectB[1] < box[3] && tmpRectB[2] > box[0]
						&& tmpRectB[3] > box[1];
			}
		}
	}

	/**
	 * Like bodyOverlaps, but uses a 10 by 10 pixel box around the position instead of the frame
	 * box.
	 */
	public final boolean overlaps(short[] box) {
		if (box[0] == box[2] && box[1] == box[3]) {
			return false;
		} else {
			tmpRectB[0] = (short) ((this.posX >> 8) - 5);
			tmpRectB[1] = (short) ((this.posY >> 8) - 5);
			tmpRectB[2] = (short) ((this.posX >> 8) + 5);
			tmpRectB[3] = (short) ((this.posY >> 8) + 5);
			if (tmpRectB[0] == tmpRectB[2] && tmpRectB[1] == tmpRectB[3]) {
				return false;
			} else {
				return tmpRectB[0] < box[2] && tmpRectB[1] < box[3] && tmpRectB[2] > box[0]
						&& tmpRectB[3] > box[1];
			}
		}
	}

	/**
	 * Draws the effect, the aura and the frame, then advances the animation clock. Type 30 returns
	 * first, so it is neither drawn nor animated.
	 */
	public final void render(Graphics graphics) {
		if (this.type == 30) {
			return;
		}

		// No effect for the map player's animation 26 or type 27's animation 7.
		if (this.effectFrame != -1
				&& (this.type != 22 || this.animId != 26)
				&& (this.type != 27 || this.animId != 7)) {
			Game.spriteDefs[14].draw(0, this.effectFrame, (this.effectX >> 8) - Game.cameraX,
					(this.effectY >> 8) - Game.cameraY, false, false);
		}

		if (this.showAura == 1) {
			Game.spriteDefs[4].draw(0, 1 + this.auraFrame, (this.posX >> 8) - Game.cameraX,
					(this.posY >> 8) - Game.cameraY - 40, false, false);
		}

		graphics.setClip(0, 0, 320, 240);

		draw: {
			// The map player draws a ridden ship18 20 pixels lower first, so the player appears on
			// top of it.
			if (this.type == 22) {
				if (ship18 != null && ship18Active) {
					ship18.spriteDef.drawFrame(-1, ship18.frame, (this.posX >> 8) - Game.cameraX,
							(this.posY >> 8) - Game.cameraY + 20, ship18.facingLeft, ship18.flipY, graphics);
				}

				this.spriteDef.drawFrame(-1, this.frame, (this.posX >> 8) - Game.cameraX,
						(this.posY >> 8) - Game.cameraY, this.facingLeft, this.flipY, graphics);
			} else {
				if (this.type != 21) {
					// Type 3 is a screen label: animation 4 draws the timer image and the time as
					// seconds, for example 1 h 2 min 3 s gives 3723; other animations draw text 84
					// + animId.
					if (this.type == 3) {
						graphics.setClip(0, 0, 320, 240);
						if (4 == this.animId) {
							graphics.drawImage(Screen.timerImage, (this.posX >> 8) - Game.cameraX,
									(this.posY >> 8) - Game.cameraY, 3);
							Screen.drawTime(graphics, Screen.hours * 60 * 60 + Screen.minutes * 60 + Screen.seconds,
									(this.posX >> 8) - Game.cameraX - 57, (this.posY >> 8) - Game.cameraY + 24, 1);
							break draw;
						}

						Screen.drawText(Game.textsA[84 + this.animId], graphics,
								(this.posX >> 8) - Game.cameraX, (this.posY >> 8) - Game.cameraY, 450, 16777215,
								4533803, 17, 0, 0, 320, 240);
						break draw;
					}

					if (this.type == 21) {
						this.spriteDef.drawFrame(0, this.frame, (this.posX >> 8) - Game.cameraX,
								(this.posY >> 8) - Game.cameraY, this.facingLeft, this.flipY, graphics);
						break draw;
					}

					// Type 31 skips the ship visibility test.
					if (this.type != 31) {
						shipVisibility: {
							if (this.type != 15 && this.type != 17 && this.type != 18) {
								break shipVisibility;
							}

							// ships are hidden unless they are the one in use
							if (Game.controlMode == 2) {
								// In control mode 2 only the ship of the current weapon is drawn;
								// elsewhere all three hide while ship18 is ridden, because the
								// player draws it.
								if (weapon != this.type) {
									break draw;
								}
							} else if (ship18Active) {
								break draw;
							}
						}
					}
				}

				this.spriteDef.drawFrame(-1, this.frame, (this.posX >> 8) - Game.cameraX,
						(this.posY >> 8) - Game.cameraY, this.facingLeft, this.flipY, graphics);
			}
		}

		// A negative frameTick freezes the animation on its current frame.
		if (this.frameTick >= 0) {
			++this.frameTick;
		}

		if (this.frameTick >= this.frameDuration) {
			++this.frameStep;
			// Past the last step the animation loops to step 0, or under flag 4 stays on the last
			// step; animDone is set either way. For example three steps of duration 2 finish after
			// six render calls.
			if (this.frameStep >= this.spriteDef.frameCounts[this.animId]) {
				if ((this.flags & 4) == 0) {
					this.frameStep = 0;
				} else {
					--this.frameStep;
				}

				this.animDone = true;
			}

			this.frameTick = 0;
			this.loadFrame();
		}

	}

	/**
	 * Quadrant of the player: 2 right and above, 4 right and not above, 1 left and above, 3
	 * neither. A player at the same x counts as left, and at the same y as not above.
	 */
	private int directionToPlayer() {
		int dirX;
		if (player.posX - this.posX > 0) {
			dirX = 1;
		} else {
			dirX = 0;
		}

		int dirY;
		if (player.posY - this.posY < 0) {
			dirY = 1;
		} else {
			dirY = 0;
		}

		if (dirX != 0 && dirY != 0) {
			return 2;
		} else if (dirX == 0 && dirY == 0) {
			return 3;
		} else if (dirX != 0) {
			return 4;
		} else {
			return 1;
		}
	}

	/**
	 * The move helpers set facing and play walk animation 3 (sideways), 4 (up) or 5 (down) of the
	 * form in mode 0 with no flags, so the animation's motion row moves the sprite.
	 */
	private void moveUp() {
		this.facingLeft = false;
		this.setAnimSimple(0, lookupForm(this.formId, 4), 0, 0);
	}

	private void moveDown() {
		this.facingLeft = false;
		this.setAnimSimple(0, lookupForm(this.formId, 5), 0, 0);
	}

	private void moveLeft() {
		this.facingLeft = true;
		this.setAnimSimple(0, lookupForm(this.formId, 3), 0, 0);
	}

	private void moveRight() {
		this.facingLeft = false;
		this.setAnimSimple(0, lookupForm(this.formId, 3), 0, 0);
	}

	/**
	 * With instant 0 the target is given in pixels and stored in fixed point, and mode 10 then
	 * runs chase toward it.
	 */
	public final void setTarget(int tx, int ty, int anim, int instant) {
		this.setAnimId(anim, true);
		if (tx == 0 || ty == 0) {
			this.targetX = tx;
			this.targetY = ty;
		}

		if (instant == 0) {
			this.targetX = tx << 8;
			this.targetY = ty << 8;
			this.setAnimSimple(10, -1, -1, -1);
		}

	}

	/**
	 * Picks the axis with the larger distance, with ties going to y, and returns a moveDir bit;
	 * only sideways moves set facing. For example 20 px right of the target and 5 px below it
	 * gives 1 (left) facing left.
	 */
	private int chooseDirection() {
		int dir = 0;
		if (Math.abs(this.posX - this.targetX) > Math.abs(this.posY - this.targetY)) {
			if (this.posX >= this.targetX) {
				dir = 1;
				this.facingLeft = true;
			} else if (this.posX < this.targetX) {
				dir = 4;
				this.facingLeft = false;
			}
		} else if (this.posY >= this.targetY) {
			dir = 2;
		} else if (this.posY < this.targetY) {
			dir = 8;
		}

		return dir;
	}

	/**
	 * Stores animation and mode for mode 11 of types 27 and 31 to restore.
	 */
	public static void saveAnimState(Sprite sp) {
		savedAnim = sp.animId;
		savedMode = sp.mode;
	}

	/**
	 * Walks toward the target at 2 pixels per tick along one axis at a time. Within 5 pixels
	 * (1280) on both axes it stops: the player returns to row 0, endMode 2 plays step 0 of the
	 * form with facing, and other modes only change mode.
	 */
	private void chase(int endMode) {
		this.velX = 512;
		this.velY = 512;
		if (Math.abs(this.posX - this.targetX) < 1280 && Math.abs(this.posY - this.targetY) < 1280) {
			if (this == player) {
				this.playAnim(0);
				return;
			}

			if (endMode == 2) {
				this.setAnimSimple(endMode, lookupSpriteAnim(this.type, this.formId, 0), -1, 64);
				return;
			}

			this.setAnimSimple(endMode, -1, -1, -1);

		} else {
			// When the x gap is under one step, x snaps to the target and the walk animation is
			// picked for the new direction; y is handled likewise.
			if (Math.abs(this.posX - this.targetX) < this.velX) {
				this.posX = this.targetX;
				this.moveDir = this.chooseDirection();
				this.setAnimSimple(-1, lookupSpriteAnim(this.type, this.formId, 1), -1, 64);
				if (this.velY == 0) {
					this.velY = 256;
				}
			} else if (Math.abs(this.posY - this.targetY) < this.velY) {
				this.posY = this.targetY;
				this.moveDir = this.chooseDirection();
				this.setAnimSimple(-1, lookupSpriteAnim(this.type, this.formId, 1), -1, 64);
				if (this.velX == 0) {
					this.velX = 512;
				}
			}

			// Direction is chosen again every tick, and only the chosen axis keeps a speed.
			this.moveDir = this.chooseDirection();
			if ((this.moveDir & 1) != 0) {
				this.velX = -Math.abs(this.velX);
				this.velY = 0;
			} else if ((this.moveDir & 4) != 0) {
				this.velX = Math.abs(this.velX);
				this.velY = 0;
			} else if ((this.moveDir & 2) != 0) {
				this.velY = -Math.abs(this.velY);
				this.velX = 0;
			} else if ((this.moveDir & 8) != 0) {
				this.velY = Math.abs(this.velY);
				this.velX = 0;
			}

		}
	}

	/**
	 * Map-side update for each type, followed by depth, effect position and the tick and age
	 * counters.
	 */
	public final void update() {
		updateByType: switch (this.type) {
		case 8:
			switch (this.mode) {
			case 3:
				// While ship 15 is out, touching the player's second box holds the last frame and
				// steps to the next animation; 17 and 21 are the end animations that no longer
				// react.
				if (this.animId != 21 && this.animId != 17 && ship15Active) {
					player.getBox(1, tmpRectA);
					if (this.bodyOverlaps(tmpRectA)) {
						this.flags = 4;
						this.setAnimId(this.animId + 1, true);
					}
				}
				break;
			default:
				break;
			}
			break;
		case 10:
			switch (this.mode) {
			case 0:
				// the player is close to this sprite's home position
				if (Math.abs(player.posX - this.homeX) >> 8 <= 100 && Math.abs(player.posY - this.homeY) >> 8 <= 100) {
					if (Math.abs(this.posX - this.posX) >> 8 <= 80 && Math.abs(this.posY - this.posY) >> 8 <= 80) {
						// While turnReady is set, the sprite closes in along x unless it is within
						// 5 px horizontally, when it moves vertically instead; a sideways wall
						// contact (4 or 8) clears turnReady.
						if (this.turnReady) {
							if ((this.collisionFlags & 12) != 0) {
								this.turnReady = false;
							}

							switch (this.directionToPlayer()) {
							case 1:
								if (Math.abs(player.posX - this.posX) >> 8 <= 5) {
									this.moveUp();
									break;
								}

								this.moveLeft();
								break;
							case 2:
								if (Math.abs(player.posX - this.posX) >> 8 <= 5) {
									this.moveUp();
									break;
								}

								this.moveRight();
								break;
							case 3:
								if (Math.abs(player.posX - this.posX) >> 8 <= 5) {
									this.moveDown();
									break;
								}

								this.moveLeft();
								break;
							case 4:
								if (Math.abs(player.posX - this.posX) >> 8 <= 5) {
									this.moveDown();
									break;
								}

								this.moveRight();
								break;
							default:
								break;
							}
							break;
						}

						// Without turnReady the sprite closes in along y, moving sideways once
						// within 5 px vertically.
						if ((this.collisionFlags & 48) != 0) {
							this.turnReady = false;
						}

						switch (this.directionToPlayer()) {
						case 1:
							if (Math.abs(player.posY - this.posY) >> 8 <= 5) {
								this.moveLeft();
								break;
							}

							this.moveUp();
							break;
						case 2:
							if (Math.abs(player.posY - this.posY) >> 8 <= 5) {
								this.moveRight();
								break;
							}

							this.moveUp();
							break;
						case 3:
							if (Math.abs(player.posY - this.posY) >> 8 <= 5) {
								this.moveLeft();
								break;
							}

							this.moveDown();
							break;
						case 4:
							if (Math.abs(player.posY - this.posY) >> 8 <= 5) {
								this.moveRight();
								break;
							}

							this.moveDown();
							break;
						default:
							break;
						}
					}
					break;
				}

				// Away from the player, it rests while within 30 px of home on both axes and
				// touching nothing (60 is all four contact bits).
				if (Math.abs(this.posX - this.homeX >> 8) <= 30 && Math.abs(this.posY - this.homeY >> 8) <= 30
						&& (this.collisionFlags & 60) == 0) {
					break;
				}

				// Within 35 px of home it first jumps 5 px (1280) back toward home, then picks a
				// random direction; for example 32 px right of home it steps left to 27 px.
				if (Math.abs(this.posX - this.homeX >> 8) < 35 && Math.abs(this.posY - this.homeY >> 8) < 35) {
					if (this.posX - this.homeX >> 8 > 30) {
						this.moveLeft();
						this.posX -= 1280;
					} else if (this.posX - this.homeX >> 8 < -30) {
						this.moveRight();
						this.posX += 1280;
					} else if (this.posY - this.homeY >> 8 > 30) {
						this.moveUp();
						this.posY -= 1280;
					} else if (this.posY - this.homeY >> 8 < -30) {
						this.moveDown();
						this.posY += 1280;
					}

					int nextDir;
					// Rolls again until the direction differs from both of the last two.
					for (nextDir = Game.randomRange(0, 4); nextDir == this.lastDir
							|| nextDir == this.prevDir; nextDir = Game.randomRange(0, 4)) {
					}

					switch (nextDir) {
					case 0:
						this.prevDir = this.lastDir;
						this.lastDir = 0;
						this.moveUp();
						break;
					case 1:
						this.prevDir = this.lastDir;
						this.lastDir = 1;
						this.moveDown();
						break;
					case 2:
						this.prevDir = this.lastDir;
						this.lastDir = 2;
						this.moveLeft();
						break;
					case 3:
						this.prevDir = this.lastDir;
						this.lastDir = 3;
						this.moveRight();
						break;
					default:
						break;
					}
					break;
				}

				// Farther than 35 px it walks straight back, along x first.
				if (this.posX - this.homeX >> 8 > 30) {
					this.moveLeft();
					break;
				}

				if (this.posX - this.homeX >> 8 < -30) {
					this.moveRight();
					break;
				}

				if (this.posY - this.homeY >> 8 > 30) {
					this.moveUp();
					break;
				}

				if (this.posY - this.homeY >> 8 < -30) {
					this.moveDown();
				}
				break;
			case 1:
				// Mode 1 waits for the cue to finish, then starts the sideways walk with the
				// facing offset.
				if (!Game.cueRunning) {
					this.setAnimSimple(0, lookupForm(this.formId, 3), 0, 64);
				}
				break;
			default:
				break;
			}

			// Flag 2 chains to the next row when the animation ends.
			if (this.animDone && (this.flags & 2) != 0) {
				this.playAnim(this.nextAnim);
			}

			this.moveWithCollision();
			break;
		case 15:
		case 17:
			// Ships 15 and 17 on the map remove themselves once their flag is cleared, and
			// otherwise trail the player. Each tick they move 5 px (1280) on each axis toward a
			// point 25 px (6400) away on the side opposite the player's move; once that far they
			// snap to the 25 px limit.
			if (!Game.cueRunning) {
				switch (this.type) {
				case 15:
					if (!ship15Active) {
						Game.deactivateActor(this.poolIndex);
						break updateByType;
					}
					break;
				case 17:
					if (!ship17Active) {
						Game.deactivateActor(this.poolIndex);
						break updateByType;
					}
					break;
				default:
					break;
				}

				switch (this.mode) {
				case 0:
					switch (player.moveDir) {
					case 1:
						this.setFacing(true);
						this.setAnimSimple(0, 0, 0, 0);
						// Player moving left: the ship drifts right and down; for example 20 px
						// right of the player it moves to 25 px.
						if (this.posX - player.posX < 6400) {
							this.posX += 1280;
						} else {
							this.posX = player.posX + 6400;
						}

						if (this.posY - player.posY < 6400) {
							this.posY += 1280;
						} else {
							this.posY = player.posY + 6400;
						}
						break;
					case 2:
						this.setFacing(false);
						if (this.posY - player.posY < 6400) {
							this.setAnimSimple(0, 2, 0, 0);
							this.posY += 1280;
						} else {
							this.setAnimSimple(0, 1, 0, 0);
							this.posY = player.posY + 6400;
						}

						if (this.posX - player.posX > -6400) {
							this.posX -= 1280;
						} else {
							this.posX = player.posX - 6400;
						}
						break;
					case 4:
						this.setFacing(false);
						this.setAnimSimple(0, 0, 0, 0);
						if (this.posX - player.posX > -6400) {
							this.posX -= 1280;
						} else {
							this.posX = player.posX - 6400;
						}

						if (this.posY - player.posY > -6400) {
							this.posY -= 1280;
						} else {
							this.posY = player.posY - 6400;
						}
						break;
					case 8:
						this.setFacing(false);
						if (this.posY - player.posY > -6400) {
							this.setAnimSimple(0, 1, 0, 0);
							this.posY -= 1280;
						} else {
							this.setAnimSimple(0, 2, 0, 0);
							this.posY = player.posY - 6400;
						}

						if (this.posX - player.posX < 6400) {
							this.posX += 1280;
						} else {
							this.posX = player.posX + 6400;
						}
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}
			break;
		case 18:
			if (!Game.cueRunning) {
				// Ship 18 is carried 20 px (5120) below the player, only its animation following
				// the direction.
				if (!ship18Active) {
					Game.deactivateActor(this.poolIndex);
					break;
				}

				switch (this.mode) {
				case 0:
					switch (player.moveDir) {
					case 1:
						this.setFacing(true);
						this.setAnimSimple(0, 0, 0, 0);
						this.posX = player.posX;
						this.posY = player.posY + 5120;
						break;
					case 2:
						this.setFacing(false);
						this.setAnimSimple(0, 2, 0, 0);
						this.posX = player.posX;
						this.posY = player.posY + 5120;
						break;
					case 4:
						this.setFacing(false);
						this.setAnimSimple(0, 0, 0, 0);
						this.posX = player.posX;
						this.posY = player.posY + 5120;
						break;
					case 8:
						this.setFacing(false);
						this.setAnimSimple(0, 1, 0, 0);
						this.posX = player.posX;
						this.posY = player.posY + 5120;
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
			}
			break;
		case 22:
			// The map player only handles keys outside screen state 92, cues and dialogs.
			if (Screen.state != 92 && !Game.cueRunning && Screen.activeDialog == -1) {
				switch (this.mode) {
				case 0:
					// Key bits 1 up, 2 down, 4 left, 8 right. A held key changes direction only
					// when moveDir differs, so the walk does not restart every tick, and releasing
					// all four (15) plays row 0.
					if (Game.isKeyHeld(4) && this.moveDir != 1) {
						this.moveDir = 1;
						this.setFacing(true);
						this.setAnimSimple(0, 3, 0, 0);
						this.velX = -Math.abs(this.velX);
						break;
					}

					if (Game.isKeyHeld(8) && this.moveDir != 4) {
						this.moveDir = 4;
						this.setAnimSimple(0, 3, 0, 0);
						this.setFacing(false);
						this.velX = Math.abs(this.velX);
						break;
					}

					if (Game.isKeyHeld(1) && this.moveDir != 2) {
						this.moveDir = 2;
						this.setAnimSimple(0, 4, 0, 0);
						break;
					}

					if (Game.isKeyHeld(2) && this.moveDir != 8) {
						this.moveDir = 8;
						this.setAnimSimple(0, 5, 0, 0);
						break;
					}

					if (!Game.isKeyHeld(15)) {
						this.playAnim(0);
					}
					break;
				case 1:
					if (Keypad.pressed) {
						Keypad.pressed = false;
					}

					if (Game.isKeyPressed(4) && !Game.cueRunning) {
						this.moveDir = 1;
						this.setFacing(true);
						this.setAnimSimple(0, 3, 0, 0);
						this.velX = -Math.abs(this.velX);
						break;
					}

					if (Game.isKeyPressed(8) && !Game.cueRunning) {
						this.moveDir = 4;
						this.setAnimSimple(0, 3, 0, 0);
						this.setFacing(false);
						this.velX = Math.abs(this.velX);
						break;
					}

					if (Game.isKeyPressed(1) && !Game.cueRunning) {
						this.moveDir = 2;
						this.setAnimSimple(0, 4, 0, 0);
						break;
					}

					if (Game.isKeyPressed(2) && !Game.cueRunning) {
						this.moveDir = 8;
						this.setAnimSimple(0, 5, 0, 0);
						break;
					}

					// Key 1048576 plays mode 51 until its animation ends, then returns to mode 1.
					if (Game.isKeyPressed(1048576) && !Game.cueRunning) {
						this.setAnimSimple(51, -1, -1, -1);
						break;
					}

					// Key 16 with stats[1] above 0 and menu flag 8 toggles a ship. A press with
					// ship 17 or 15 out dismisses it; otherwise the ship of the current weapon
					// appears 20 px (5120) below.
					if (Game.isKeyPressed(16) && !Game.cueRunning && this.stats[1] > 0) {
						if ((Screen.menuFlags & 8) != 0 && !ship18Active) {
							if (ship17Active) {
								ship17Active = false;
								// 0xffb clears bit 4 along with any bits above 2048.
								Screen.menuFlags &= 0xffb;
								break;
							}

							if (ship15Active) {
								ship15Active = false;
								break;
							}

							switch (weapon) {
							case 15:
								ship15Active = true;
								this.spawnBeside(15, 0, this.facingLeft, 0, 5120);
								break;
							case 17:
								ship17Active = true;
								this.spawnBeside(17, 0, this.facingLeft, 0, 5120);
								Screen.menuFlags |= 4;
								break;
							case 18:
								ship18Active = true;
								ship18 = this.spawnBeside(18, 0, this.facingLeft, 0, 5120);
								// Riding ship 18 puts the player in mode 20, and shipCount =
								// ship15Count turns on the map clamp in moveWithCollision.
								this.facingLeft = false;
								this.setAnimSimple(20, 16, 0, 64);
								shipCount = ship15Count;
								break;
							default:
								break;
							}
						}
						break;
					}

					// The menu only opens with no ship out.
					if (Game.isKeyPressed(32768) && !ship18Active && !ship17Active && !ship15Active) {
						Screen.toggleMenu();
					}
					break;
				case 10:
					this.chase(1);
					break;
				case 11:
					if (this.animDone) {
						this.setAnimSimple(1, -1, -1, -1);
					}
					break;
				// Mode 20 is riding: a direction press moves in mode 21, and key 16 dismounts only
				// where Game.tileEventAt finds no event.
				case 20:
					if (Game.isKeyPressed(4) && !Game.cueRunning) {
						this.moveDir = 1;
						this.setAnimSimple(21, 19, 0, 0);
						this.facingLeft = true;
						this.velX = -Math.abs(this.velX);
						break;
					}

					if (Game.isKeyPressed(8) && !Game.cueRunning) {
						this.moveDir = 4;
						this.setAnimSimple(21, 19, 0, 0);
						this.facingLeft = false;
						this.velX = Math.abs(this.velX);
						break;
					}

					if (Game.isKeyPressed(1) && !Game.cueRunning) {
						this.moveDir = 2;
						this.facingLeft = false;
						this.setAnimSimple(21, 20, 0, 0);
						break;
					}

					if (Game.isKeyPressed(2) && !Game.cueRunning) {
						this.moveDir = 8;
						this.facingLeft = false;
						this.setAnimSimple(21, 21, 0, 0);
						break;
					}

					if (Game.isKeyPressed(16) && !Game.cueRunning) {
						if (Game.tileEventAt(this.posX, this.posY) == -1) {
							ship18Active = false;
							this.setAnimSimple(1, 0, 0, 64);
							shipCount = 0;
						}
					}
					break;
				case 21:
					// Mode 21 goes back to mode 20 once all direction keys are released.
					if (!Game.isKeyHeld(15) && !Game.cueRunning) {
						this.facingLeft = false;
						this.setAnimSimple(20, 16, 0, 64);
					}
					break;
				case 51:
					if (this.animDone) {
						this.setAnimSimple(1, -1, -1, -1);
					}
					break;
				default:
					break;
				}

				if (this.animDone && (this.flags & 2) != 0) {
					this.playAnim(this.nextAnim);
				}

				this.moveWithCollision();
			}
			break;
		case 31:
			// After 15 ticks type 31 spawns its end effect, facing right only for animation 10,
			// and frees itself; the type-27 handling below still runs this tick.
			if (this.ticks > 15) {
				if (this.animId == 10) {
					Battle.spawnEffect(31, 7, this.posX, this.posY, 0, false, 6, -1);
				} else if (this.animId == 8) {
					Battle.spawnEffect(31, 7, this.posX, this.posY, 0, true, 6, -1);
				} else if (this.animId == 3) {
					Battle.spawnEffect(31, 7, this.posX, this.posY, 0, true, 6, -1);
				} else {
					Battle.spawnEffect(31, 7, this.posX, this.posY, 0, true, 6, -1);
				}

				Game.deactivateActor(this.poolIndex);
			}
			// falls through
		case 27:
			// Mode 10 chases to the target and ends in mode 99.
			switch (this.mode) {
			case 10:
				this.chase(99);
				break;
			case 11:
				// After 50 ticks with no dialog, a saved animation is restored once; without one,
				// the mode goes back to prevMode.
				if (this.ticks > 50 && Screen.activeDialog == -1) {
					if (savedAnim != -1) {
						this.setAnimSimple(savedMode, savedAnim, -1, 64);
						savedAnim = -1;
						savedMode = -1;
						break;
					}

					this.mode = this.prevMode;
				}
				break;
			case 53:
				// Mode 53 waits waitTicks ticks, then ends in mode 99.
				if (this.ticks > this.waitTicks) {
					this.setAnimSimple(99, -1, -1, -1);
				}
				break;
			default:
				break;
			}

			if (this.animDone && (this.flags & 2) != 0) {
				this.playAnim(this.nextAnim);
			}

			this.moveWithCollision();
			break;
		default:
			break;
		}

		this.updateDepth();
		if (this.effectFrame != -1) {
			this.updateEffectPos();
		}

		++this.ticks;
		++this.age;
	}

	/**
	 * Starts a battle. sp is the map sprite that was touched, or null for a battle without map
	 * enemies. The battle player (type 21) is spawned at 180, 165 px and the three ships at 180,
	 * 110 px, the enemies for sp's type are added, and every pending actor then gets stats before
	 * Game.setupActorsForScene(2).
	 */
	public static void spawnFromStart(Sprite sp) {
		shipCount = 0;
		Game.battleEnded = false;
		prevPlayer = player;
		// Only a map sprite with scene index above 0 is recorded and marked with actor flag 32.
		if (sp != null && sp.sceneIndex > 0) {
			Game.battleSource = sp;
			Game.actorFlags[sp.sceneIndex] |= 32;
		}

		Game.inBattle = true;
		Game.pendingActors[0] = spawn(21, 0, 46080, 42240, false);
		ship15 = Game.pendingActors[1] = spawn(15, 0, 46080, 28160, false);
		ship17 = Game.pendingActors[2] = spawn(17, 0, 46080, 28160, false);
		ship18 = Game.pendingActors[3] = spawn(18, 0, 46080, 28160, false);
		// From here player is the battle sprite; prevPlayer keeps the map player whose stats are
		// copied below.
		player = Game.pendingActors[0];
		player.zOrder = 888;
		switch (weapon) {
		case 15:
			ship = ship15;
			break;
		case 17:
			ship = ship17;
			break;
		case 18:
			ship = ship18;
			break;
		default:
			break;
		}

		// The chosen ship draws above the other battle sprites.
		ship.zOrder = 888;
		if (sp != null) {
			score = 0;
			int bossSide = 1;
			// The result of this roll is discarded.
			Game.randomRange(0, 1);
			enemyCount = 0;
			if (sp.type == 10) {
				int nextSide = 1;
				// Equal to 2, enemy type A gets a second enemy in slot 7; equal to 1, type B fills
				// slot 7 instead.
				int firstRoll = Game.randomRange(1, 2);
				if (Game.enemyTypeA != -1) {
					switch (Game.enemyTypeA) {
					case 12:
						// Enemies spawn 50 to 180 px left or right of centre; nextSide alternates so
						// the next enemy goes on the other side.
						Game.pendingActors[6] = spawn(12, 0, 180 + 1 * Game.randomRange(50, 180) << 8, 42240, true);
						nextSide = -1;
						if (firstRoll == 2) {
							Game.pendingActors[7] = spawn(12, 0, 180 + -1 * Game.randomRange(50, 180) << 8, 42240,
									false);
							nextSide = 1;
						}
						break;
					case 13:
						Game.pendingActors[6] = spawn(13, 0, 180 + 1 * Game.randomRange(50, 155) << 8, 42240, true);
						nextSide = -1;
						if (firstRoll == 2) {
							Game.pendingActors[7] = spawn(13, 0, 180 + -1 * Game.randomRange(50, 180) << 8, 42240,
									false);
							nextSide = 1;
						}
						break;
					case 19:
						Game.pendingActors[6] = spawn(19, 0, 180 + 1 * Game.randomRange(50, 155) << 8, 42240, true);
						nextSide = -1;
						if (firstRoll == 2) {
							Game.pendingActors[7] = spawn(19, 0, 180 + -1 * Game.randomRange(50, 180) << 8, 42240,
									false);
							nextSide = 1;
						}
						break;
					case 20:
						Game.pendingActors[6] = spawn(20, 0, 180 + 1 * Game.randomRange(50, 155) << 8, 62720, true);
						nextSide = -1;
						if (firstRoll == 2) {
							Game.pendingActors[7] = spawn(20, 0, 180 + -1 * Game.randomRange(50, 180) << 8, 42240,
									false);
							nextSide = 1;
						}
						break;
					default:
						break;
					}
				}

				// When A used slot 7, a roll of 2 gives type B a second enemy in slot 9 on the
				// other side.
				int secondRoll = Game.randomRange(1, 2);
				if (Game.enemyTypeB != -1) {
					switch (Game.enemyTypeB) {
					case 12: {
						Game.pendingActors[8] = spawn(12, 0, 180 + nextSide * Game.randomRange(50, 180) << 8, 42240,
								nextSide == 1);
						int otherSide = -nextSide;
						if (firstRoll == 1) {
							Game.pendingActors[7] = spawn(12, 0, 180 + otherSide * Game.randomRange(50, 180) << 8, 42240,
									otherSide == 1);
							break;
						}

						if (secondRoll == 2) {
							Game.pendingActors[9] = spawn(12, 0, 180 + otherSide * Game.randomRange(50, 180) << 8, 42240,
									otherSide == 1);
						}
						break;
					}
					case 13: {
						Game.pendingActors[8] = spawn(13, 0, 180 + nextSide * Game.randomRange(50, 155) << 8, 42240,
								nextSide == 1);
						int otherSide = -nextSide;
						if (firstRoll == 1) {
							Game.pendingActors[7] = spawn(13, 0, 180 + otherSide * Game.randomRange(50, 180) << 8, 42240,
									otherSide == 1);
							break;
						}

						if (secondRoll == 2) {
							Game.pendingActors[9] = spawn(13, 0, 180 + otherSide * Game.randomRange(50, 180) << 8, 42240,
									otherSide == 1);
						}
						break;
					}
					case 19: {
						Game.pendingActors[8] = spawn(19, 0, 180 + nextSide * Game.randomRange(50, 155) << 8, 42240,
								nextSide == 1);
						int otherSide = -nextSide;
						if (firstRoll == 1) {
							Game.pendingActors[7] = spawn(19, 0, 180 + otherSide * Game.randomRange(50, 180) << 8, 42240,
									otherSide == 1);
							break;
						}

						if (secondRoll == 2) {
							Game.pendingActors[9] = spawn(19, 0, 180 + otherSide * Game.randomRange(50, 180) << 8, 42240,
									otherSide == 1);
						}
						break;
					}
					case 20: {
						Game.pendingActors[8] = spawn(20, 0, 180 + nextSide * Game.randomRange(50, 155) << 8, 62720,
								nextSide == 1);
						int otherSide = -nextSide;
						if (firstRoll == 1) {
							Game.pendingActors[7] = spawn(20, 0, 180 + otherSide * Game.randomRange(50, 180) << 8, 42240,
									otherSide == 1);
							break;
						}

						if (secondRoll == 2) {
							Game.pendingActors[9] = spawn(20, 0, 180 + otherSide * Game.randomRange(50, 180) << 8, 42240,
									otherSide == 1);
						}
						break;
					}
					default:
						break;
					}
				}
			}

			// Boss types use slots 18 to 21, and bossSide alternates the side of each one spawned
			// after the first.
			if (sp.type == 23) {
				Game.pendingActors[18] = spawn(23, 0, 180 + 1 * Game.randomRange(50, 180) << 8, 42240, true);
				bossSide = -1;
			}

			if (sp.type == 24) {
				Game.pendingActors[19] = spawn(24, 0, 180 + bossSide * Game.randomRange(50, 180) << 8, 42240,
						bossSide == 1);
				bossSide = -bossSide;
			}

			if (sp.type == 25) {
				Game.pendingActors[20] = spawn(25, 0, 180 + bossSide * Game.randomRange(50, 180) << 8, 42240,
						bossSide == 1);
				// Boss 25 also spawns its turret (type 16) in slot 4 at 95 px; turret and boss are
				// kept for the AI and updateShip.
				Game.pendingActors[4] = spawn(16, 0, 180 + bossSide * Game.randomRange(50, 155) << 8, 24320,
						bossSide == 1);
				bossSide = -bossSide;
				turret = Game.pendingActors[4];
				boss = Game.pendingActors[20];
			}

			if (sp.type == 26) {
				Game.pendingActors[21] = spawn(26, 0, 180 + bossSide * Game.randomRange(50, 180) << 8, 42240,
						bossSide == 1);
			}

			Game.battleStats[0] = sp.formId;
		} else {
			// Marks a battle with no map enemies.
			enemyCount = 99;
		}

		// Gives every pending actor fresh stats, replacing any that enterState set, such as the
		// ships'. The player copies the map player; others copy row level - 1 of
		// Tickable.levelStats, four ints each, so level 3 starts at offset 8.
		for (int slot = 0; slot < 30; ++slot) {
			if (Game.pendingActors[slot] != null) {
				Game.pendingActors[slot].active = true;
				Sprite actor = Game.pendingActors[slot];
				int level = currentLevel;
				if (level < 0) {
					level = 0;
				}

				actor.stats = null;
				actor.stats = new int[4];
				actor.maxStats = new int[4];
				if (player == actor) {
					copyStats(prevPlayer, actor);
				} else {
					System.arraycopy(Tickable.levelStats, 0 + (level - 1 << 2), actor.stats, 0, 4);
					System.arraycopy(Tickable.levelStats, 0 + (level - 1 << 2), actor.maxStats, 0, 4);
				}

				// Bosses 23, 24 and 26 get five times the health; boss 25 also gets five times the
				// health but half its stats[1]. For example health 400 becomes 2000.
				if (Game.pendingActors[slot].type != 24 && Game.pendingActors[slot].type != 23
						&& Game.pendingActors[slot].type != 26) {
					if (Game.pendingActors[slot].type == 25) {
						Game.pendingActors[slot].maxStats[0] = Game.pendingActors[slot].maxStats[0] * 5;
						Game.pendingActors[slot].stats[0] = Game.pendingActors[slot].stats[0] * 5;
						Game.pendingActors[slot].stats[1] = Game.pendingActors[slot].stats[1] / 2;
					}
				} else {
					Game.pendingActors[slot].maxStats[0] = Game.pendingActors[slot].maxStats[0] * 5;
					Game.pendingActors[slot].stats[0] = Game.pendingActors[slot].stats[0] * 5;
				}

				// battleStats[2] counts every actor, but enemyCount skips slots 0 to 4: player,
				// ships and turret.
				++Game.battleStats[2];
				if (slot > 4) {
					++enemyCount;
				}
			}
		}

		Game.battleTick = 0;
		Game.setupActorsForScene(2);
	}

	/**
	 * Copies only the first four stats and max stats, and creates both arrays when to has none;
	 * from must have both.
	 */
	public static void copyStats(Sprite from, Sprite to) {
		if (to.stats == null) {
			to.stats = new int[4];
			to.maxStats = new int[4];
		}

		System.arraycopy(from.stats, 0, to.stats, 0, 4);
		System.arraycopy(from.maxStats, 0, to.maxStats, 0, 4);
	}

	/**
	 * Battle-side update per type, followed by the tick counters and the effect position.
	 */
	public final void tick() {
		switch (this.type) {
		case 12:
		case 13:
		case 19:
		case 20:
		case 23:
		case 24:
		case 25:
		case 26:
			switch (this.type) {
			case 12:
				// Type 12 switches to the long spacing of 110 px while the player is more than 110
				// px away or after more than 10 hits.
				if (Math.abs(player.posX - this.posX) >> 8 > 110 || this.hitCount > 10) {
					this.patrolLimit = 110;
				}

				this.updateAi();
				break;
			case 13:
				this.updateAi();
				if (this.hitCount > 10) {
					this.patrolLimit = 150;
				}
				break;
			case 19:
				this.updateAi();
				break;
			case 20:
				this.updateAi();
				break;
			case 23:
				this.updateAi();
				break;
			case 24:
				this.updateAi();
				break;
			case 25:
				this.updateAi();
				break;
			case 26:
				this.updateAi();
				break;
			default:
				break;
			}

			// Flag 2 chains to the next row when the animation ends, before the move.
			if (this.animDone && (this.flags & 2) != 0) {
				this.playAnim(this.nextAnim);
			}

			this.moveFree();
			break;
		case 15:
		case 17:
		case 18:
			// chaseTarget is static, so it must be set right before each updateShip call.
			chaseTarget = player;
			this.updateShip();
			break;
		case 16:
			chaseTarget = boss;
			this.updateShip();
			break;
		case 21:
			switch (this.mode) {
			case 0:
				// Mode 0 only turns to face a held direction and returns to row 0 when neither
				// left nor right is held (12).
				if (Game.isKeyHeld(4) && !this.facingLeft) {
					this.facingLeft = true;
					this.setAnimSimple(0, 1, 0, 0);
					break;
				}

				if (Game.isKeyHeld(8) && this.facingLeft) {
					this.facingLeft = false;
					this.setAnimSimple(0, 1, 0, 0);
					break;
				}

				if (!Game.isKeyHeld(12)) {
					this.playAnim(0);
				}
				break;
			case 1:
				// Mode 1 takes one action per tick in this order: action key, left, right, up,
				// keys 32 and 128, fire (16), 16384, ship switch (32768).
				if (Game.isKeyHeld(1048576) && !Game.cueRunning) {
					if (this.facingLeft) {
						this.setAnimSimple(5, 2, 0, 0);
						this.facingLeft = true;
					} else {
						this.setAnimSimple(5, 2, 0, 0);
					}
				} else if (Game.isKeyHeld(4) && !Game.cueRunning) {
					// a second press within the timer starts a dash
					if (this.leftDashTimer > 0) {
						// Left held on a tick while leftDashTimer is still above zero starts mode
						// 22, animation 8; otherwise the timer is armed for 5 ticks.
						this.facingLeft = true;
						this.setAnimSimple(22, 8, 0, 0);
					} else {
						this.leftDashTimer = 5;
						this.facingLeft = true;
						this.setAnimSimple(0, 1, 0, 0);
					}
				} else if (Game.isKeyHeld(8) && !Game.cueRunning) {
					if (this.rightDashTimer > 0) {
						this.facingLeft = false;
						this.setAnimSimple(22, 8, 0, 0);
					} else {
						this.rightDashTimer = 5;
						this.facingLeft = false;
						this.setAnimSimple(0, 1, 0, 0);
					}
				} else if (Game.isKeyHeld(1) && !Game.cueRunning) {
					if (this.facingLeft) {
						this.setAnimSimple(6, 6, 0, 0);
						this.facingLeft = true;
					} else {
						this.setAnimSimple(6, 6, 0, 0);
					}
				} else if (Game.isKeyPressed(32) && !Game.cueRunning) {
					// setFacing flips the speed signs rather than setting them.
					this.setFacing(true);
					this.setAnimSimple(6, 14, 0, 0);
				} else if (Game.isKeyPressed(128) && !Game.cueRunning) {
					this.setFacing(false);
					this.setAnimSimple(6, 14, 0, 0);
				} else if (Game.isKeyPressed(16) && !Game.cueRunning) {
					if (this.canFire) {
						boolean paid;
						switch (weapon) {
						case 15: {
							// Each shot costs part of the maximum of stats[1], with integer
							// division first: with a maximum of 300, ships 15 and 17 cost 15 and
							// ship 18 costs 24, while a maximum below 100 costs nothing.
							int cost = this.maxStats[1] / 100 * 5;
							if (this.stats[1] >= cost) {
								this.stats[1] = this.stats[1] - cost;
								Screen.refreshStatus();
								paid = true;
								break;
							}

							paid = false;
							break;
						}
						case 17: {
							int cost = this.maxStats[1] / 100 * 5;
							if (this.stats[1] >= cost) {
								this.stats[1] = this.stats[1] - cost;
								Screen.refreshStatus();
								paid = true;
								break;
							}

							paid = false;
							break;
						}
						case 18: {
							int cost = this.maxStats[1] / 100 << 3;
							if (this.stats[1] >= cost) {
								this.stats[1] = this.stats[1] - cost;
								Screen.refreshStatus();
								paid = true;
								break;
							}

							paid = false;
							break;
						}
						default:
							paid = false;
							break;
						}

						// A paid shot enters mode 13, blocks firing until the ship's spawnTimer
						// passes 60, and restarts shotCount.
						if (paid) {
							this.setAnimSimple(13, 9, 0, 0);
							this.canFire = false;
							shotCount = 0;
							ship.spawnTimer = 0;
							this.spawnPending = true;
						}
					}
				} else if (Game.isKeyPressed(16384) && !Game.cueRunning) {
					boolean paid;
					// Costs six tenths of the maximum: 180 of 300. Mode 23 is handled below.
					if (this.stats[1] >= this.maxStats[1] / 10 * 6) {
						this.stats[1] = this.stats[1] - this.maxStats[1] / 10 * 6;
						Screen.refreshStatus();
						paid = true;
					} else {
						paid = false;
					}

					if (paid) {
						this.setAnimSimple(23, 18, 0, 0);
					}
				} else if (Game.isKeyPressed(32768) && !Game.cueRunning && specialCharge > 12) {
					// start switching to the next ship; finished a few ticks later
					switch (weapon) {
					// Weapon times ten marks the switch as pending; an effect appears 10 px (2560)
					// above the old ship, and when specialCharge counts up to 5 the new ship takes
					// the old one's place.
					case 15:
						weapon = 150;
						Battle.spawnEffect(32, 6, ship.posX, ship.posY - 2560, 0, false, 4, -1);
						ship = ship17;
						swapShip = ship15;
						break;
					case 17:
						weapon = 170;
						Battle.spawnEffect(32, 6, ship.posX, ship.posY - 2560, 0, false, 4, -1);
						ship = ship18;
						swapShip = ship17;
						break;
					case 18:
						weapon = 180;
						Battle.spawnEffect(32, 6, ship.posX, ship.posY - 2560, 0, false, 4, -1);
						ship = ship15;
						swapShip = ship18;
						break;
					default:
						break;
					}

					specialCharge = 0;
				}

				// With the action key held, a finished animation exactly 10 ticks after the last
				// change repeats the action.
				if (this.animDone && Game.isKeyHeld(1048576) && this.ticks == 10) {
					if (this.facingLeft) {
						this.setAnimSimple(5, 2, 0, 0);
						this.facingLeft = true;
						break;
					}

					this.setAnimSimple(5, 2, 0, 0);
				}
				break;
			case 5:
				// While the action key is held each finished animation moves on one step: 3 to 4,
				// 4 to 5, and after 5 the player goes to mode 1 with animation 16. Releasing the
				// key returns to row 0 when the animation ends.
				if (!Game.isKeyHeld(1048576)) {
					if (this.animDone) {
						this.playAnim(0);
					}
					break;
				}

				if (this.animDone) {
					if (this.animId + 1 <= 5) {
						if (this.animId + 1 == 1) {
							this.setAnimSimple(5, 2, 0, 0);
							break;
						}

						this.setAnimSimple(5, this.animId + 1, 0, 0);
						break;
					}

					this.setAnimSimple(1, 16, 0, 0);
				}
				break;
			case 6:
				if (this.animDone) {
					// After the rising animation, animation 17 with flag 8 keeps the x speed until
					// the player is back at 165 px, the floor moveFree uses.
					this.setAnimSimple(6, 17, 0, 8);
					if (this.posY >> 8 == 165) {
						this.playAnim(0);
					}
				}

				if (Game.isKeyPressed(1048576)) {
					if (this.facingLeft) {
						this.setAnimSimple(6, 7, 0, 0);
						this.facingLeft = true;
						break;
					}

					this.setAnimSimple(6, 7, 0, 0);
				}
				break;
			case 7:
				// Mode 7 is set by takeHit when the player's health reaches 0.
				Game.setScreen(27);
				break;
			case 12:
				if (this.animDone) {
					this.setAnimSimple(16, 13, 0, 0);
				}
				break;
			case 13:
				if (this.animDone) {
					this.playAnim(0);
				}

				// During mode 13 the ship acts on every third tick while spawnPending is set and
				// specialCharge is above 12.
				if (this.spawnPending && specialCharge > 12 && shotCount % 3 == 0) {
					switch (weapon) {
					case 15:
						ship.facingLeft = this.facingLeft;
						ship.setAnimSimple(30, 3, 0, 0);
						break;
					case 17:
						ship.facingLeft = this.facingLeft;
						ship.setAnimSimple(13, 4, 0, 0);
						// Shots of ship 17 land farther each time: 45 px times (shotCount / 3 +
						// 1), so shotCount 6 gives 135 px. Mode 31 removes them when their
						// animation ends.
						shipShot = this.spawnBeside(17, 3, this.facingLeft, 45 * (shotCount / 3 + 1) << 8, 2048);
						shipShot.zOrder = 888;
						shipShot.stats = new int[4];
						shipShot.stats[1] = 50;
						shipShot.active = true;
						shipShot.flags |= 512;
						shipShot.setAnimSimple(31, 3, 0, 0);
						break;
					case 18:
						ship.facingLeft = this.facingLeft;
						ship.setAnimSimple(13, 3, 0, 0);
						// Ship 18 fires one shot, which flies in mode 32, and clears spawnPending.
						shipShot = this.spawnBeside(18, 4, this.facingLeft, 0, 2048);
						shipShot.zOrder = 888;
						shipShot.stats = new int[4];
						shipShot.stats[1] = 50;
						shipShot.active = true;
						shipShot.flags |= 512;
						shipShot.setAnimSimple(32, 4, 0, 0);
						this.spawnPending = false;
						break;
					default:
						break;
					}
				}

				++shotCount;
				break;
			case 14:
				if (this.animDone) {
					ship18Active = false;
					shipCount = 0;
					player.setAnimSimple(1, 0, 0, 64);
					Game.setScreen(17);
				}
				break;
			case 15:
				if (this.animDone) {
					this.playAnim(0);
				}
				break;
			case 16:
				if (this.animDone && this.ticks == 5) {
					this.setAnimSimple(15, 15, 0, 0);
				}
				break;
			case 17:
				if (this.animDone) {
					this.playAnim(0);
				}
				break;
			case 22:
				if (this.animDone) {
					this.playAnim(0);
				}
				break;
			case 23:
				// Mode 23 pins the player 160 px (40960) right of the camera and puts every live
				// enemy in slots 5 to 29 into mode 17, with step 3 of its form and flags 6 (hold
				// and chain).
				this.posX = 40960 + (Game.cameraX << 8);
				if (this.animDone) {
					this.playAnim(0);
				}

				for (int slot = 5; slot < 30; ++slot) {
					if (Game.pendingActors[slot] != null && Game.pendingActors[slot].poolIndex >= 0) {
						Game.pendingActors[slot].setAnimSimple(17,
								lookupSpriteAnim(Game.pendingActors[slot].type, Game.pendingActors[slot].formId, 3),
								0, 6);
					}
				}
				break;
			default:
				break;
			}

			// Completes a pending ship switch five ticks after it started: the new weapon is set
			// and the new ship glides back to returnY from where the old one was.
			if (++specialCharge == 5) {
				switch (weapon) {
				case 150:
					weapon = 17;
					ship.posX = swapShip.posX;
					ship.posY = swapShip.posY;
					ship.returning = true;
					break;
				case 170:
					weapon = 18;
					ship.posX = swapShip.posX;
					ship.posY = swapShip.posY;
					ship.returning = true;
					break;
				case 180:
					weapon = 15;
					ship.posX = swapShip.posX;
					ship.posY = swapShip.posY;
					ship.returning = true;
					break;
				default:
					break;
				}
			}

			if (this.animDone && (this.flags & 2) != 0) {
				this.playAnim(this.nextAnim);
			}

			this.moveFree();
			// The dash timers count down after the move, so a second press must come within the
			// next ticks.
			if (this.rightDashTimer > 0) {
				--this.rightDashTimer;
			}

			if (this.leftDashTimer > 0) {
				--this.leftDashTimer;
			}
			break;
		default:
			break;
		}

		++this.age;
		++this.ticks;
		++this.spawnCount;
		if (this.effectFrame != -1) {
			this.updateEffectPos();
		}

	}

	/**
	 * Ship behaviour per mode; every case except the ones that return ends in checkCollisions.
	 */
	private void updateShip() {
		switch (this.mode) {
		case 0:
			// While returning, the ship moves 3 px (768) per tick toward returnY and snaps to it
			// within 5 px.
			if (this.returning) {
				if (this.posY > returnY) {
					this.posY -= 768;
					if (Math.abs(this.posY - returnY) < 1280) {
						this.posY = returnY;
						this.returning = false;
					}
				} else if (this.posY < returnY) {
					this.posY += 768;
					if (Math.abs(this.posY - returnY) < 1280) {
						this.posY = returnY;
						this.returning = false;
					}
				}
			} else {
				// Otherwise it bobs by a random 1 or 2 px per tick, turning at phases 0 and 28.
				if (this.bobPhase <= 0) {
					this.bobUp = true;
				} else if (this.bobPhase >= 28) {
					this.bobUp = false;
				}

				int bobStep = Game.randomRange(1, 2);
				if (this.bobUp) {
					this.bobPhase += bobStep;
					this.posY += bobStep << 8;
				} else {
					this.bobPhase -= bobStep;
					this.posY -= bobStep << 8;
				}
			}

			// The ship keeps 30 px (7680) behind its target, to the right when the target faces
			// left; it moves 10 px per tick and snaps when within 10 px (2560).
			if (chaseTarget.facingLeft) {
				this.facingLeft = this.shouldFaceLeft(chaseTarget.facingLeft);
				if (this.posX != chaseTarget.posX + 7680) {
					this.setAnimSimple(0, 0, 0, 0);
					if (Math.abs(this.posX - (chaseTarget.posX + 7680)) <= 2560) {
						this.posX = chaseTarget.posX + 7680;
					} else {
						this.posX += (this.facingLeft ? -10 : 10) << 8;
					}
				}
			} else {
				this.facingLeft = this.shouldFaceLeft(chaseTarget.facingLeft);
				if (this.posX != chaseTarget.posX - 7680) {
					this.setAnimSimple(0, 0, 0, 0);
					if (Math.abs(this.posX - (chaseTarget.posX - 7680)) <= 2560) {
						this.posX = chaseTarget.posX - 7680;
					} else {
						this.posX += (this.facingLeft ? -10 : 10) << 8;
					}
				}
			}

			// Firing is enabled again once the current ship has waited more than 60 ticks.
			switch (weapon) {
			case 15:
				if (ship15.spawnTimer > 60) {
					player.canFire = true;
				}
				break;
			case 17:
				if (ship17.spawnTimer > 60) {
					player.canFire = true;
				}
				break;
			case 18:
				if (ship18.spawnTimer > 60) {
					player.canFire = true;
				}
				break;
			default:
				break;
			}

			// All three timers advance on every call from any ship in mode 0.
			++ship15.spawnTimer;
			++ship17.spawnTimer;
			++ship18.spawnTimer;
			break;
		// Mode 13 is the ship's shot; ships 17 and 18 go back to mode 0 after 10 ticks.
		case 13:
			switch (weapon) {
			case 17:
				if (this.ticks > 10) {
					this.setAnimSimple(0, 0, 0, 0);
				}

				this.checkCollisions();
				return;
			case 18:
				if (this.ticks > 10) {
					this.setAnimSimple(0, 0, 0, 0);
				}

				this.checkCollisions();
				return;
			default:
				this.checkCollisions();
				return;
			}
		// Ship 15's dash: above the target's height minus 30 px it drops 5 px per tick (after a
		// first nudge left and up), otherwise it dashes 25 px per tick. After 13 dash ticks, 325
		// px, it turns back and returns.
		case 30:
			if (this.posY < chaseTarget.posY - 7680) {
				if (this.ticks == 1) {
					this.posX -= 1280;
					this.posY -= 768;
				} else {
					this.posY += 1280;
				}
			} else if (this.dashDist <= 320) {
				this.facingLeft = chaseTarget.facingLeft;
				this.setAnimSimple(30, 4, 0, 0);
				this.posX += (chaseTarget.facingLeft ? -25 : 25) << 8;
				this.dashDist += 25;
			}

			if (this.dashDist > 320) {
				this.facingLeft = this.shouldFaceLeft(chaseTarget.facingLeft);
				this.setAnimSimple(0, 0, 0, 0);
				this.dashDist = 0;
				this.returning = true;
			}
			break;
		// Mode 31 shots vanish when their animation ends; mode 32 shots move 5 px per tick and
		// vanish outside 0 to 335 px (85760).
		case 31:
			if (this.animDone) {
				Game.deactivateActor(this.poolIndex);
				return;
			}
			break;
		case 32:
			if (this.posX >= 0 && this.posX <= 85760) {
				this.posX += (this.facingLeft ? -5 : 5) << 8;
				break;
			}

			Game.deactivateActor(this.poolIndex);
			return;
		// Turret sequence started by the boss: mode 55 waits 10 ticks, mode 56 hovers 20 px above
		// the player for 25 ticks, and mode 57 returns once its animation ends.
		case 55:
			if (this.ticks > 10) {
				this.setAnimSimple(56, 4, 0, 0);
			}
			break;
		case 56:
			if (this.ticks > 25) {
				this.setAnimSimple(57, 5, 0, 0);
			}

			this.posX = player.posX;
			this.posY = player.posY - 5120;
			break;
		case 57:
			if (this.animDone) {
				this.returning = true;
				this.setAnimSimple(0, 0, 0, 0);
			}
			break;
		default:
			break;
		}

		this.checkCollisions();
	}

	/**
	 * True when the ship is right of its follow spot and so must move left. For example with the
	 * target facing right the spot is 30 px left of it, and a ship 20 px left of the target gets
	 * true.
	 */
	private boolean shouldFaceLeft(boolean left) {
		if (left) {
			if (this.posX >= chaseTarget.posX + 7680) {
				return true;
			}

			return false;
		}

		if (this.posX > chaseTarget.posX - 7680) {
			return true;
		}

		return false;
	}

	/**
	 * Animation id for step (0 to 4) of a type's form. Type 12, form 0, step 1: types 10 and 13
	 * come first with 2 and 1 forms, so the row is 3 and the entry is frameTable[16], which is 1.
	 * Steps of 5 or more only give 6 for type 13 step 6; anything else, including unknown types,
	 * gives -1.
	 */
	public static int lookupSpriteAnim(int kind, int form, int step) {
		if (step >= 5) {
			switch (kind) {
			case 13:
				if (step == 6) {
					return 6;
				}
				break;
			default:
				break;
			}
		} else {
			int acc = 0;

			for (int idx = 0; idx < typeTable.length / 2; ++idx) {
				if (typeTable[idx << 1] == kind) {
					return frameTable[(acc + form) * 5 + step];
				}

				acc += typeTable[(idx << 1) + 1];
			}
		}

		return -1;
	}

	/**
	 * formId 0 uses formB and 1 or 2 use formA; other forms get animation 0.
	 */
	private static int lookupForm(int kind, int index) {
		switch (kind) {
		case 0:
			return formB[index];
		case 1:
		case 2:
			return formA[index];
		default:
			return 0;
		}
	}

	/**
	 * Enemy state machine, run from tick before the move.
	 */
	private void updateAi() {
		switch (this.mode) {
		case 0:
			if (!chasing) {
				// A player within sightRange pixels horizontally turns on chasing for every enemy;
				// until then each of two independent random rolls may start a walk left or right.
				if (Math.abs(player.posX - this.posX >> 8) <= this.sightRange) {
					chasing = true;
					return;
				}

				if (Game.randomRange(0, 4) == 0) {
					this.facingLeft = true;
					this.setAnimSimple(0, this.walkAnim, 0, 0);
					return;
				}

				if (Game.randomRange(0, 4) == 0) {
					this.facingLeft = false;
					this.setAnimSimple(0, this.walkAnim, 0, 0);
					return;
				}
				break;
			}

			if (chasing) {
				// keep roughly patrolLimit px from the player and attack from there
				if (player.posX - this.posX >> 8 > 0) {
					// Player to the right: at the left edge (under 40 px) the enemy attacks once
					// its animation ends. Between patrolLimit - 20 and patrolLimit px it also
					// attacks; closer it backs away, farther it walks in. For example with
					// patrolLimit 60, 50 px attacks and 30 px backs off.
					if (this.posX >> 8 < 40) {
						if (this.animDone) {
							this.facingLeft = false;
							this.chooseAction();
							return;
						}
						break;
					}

					if (player.posX - this.posX >> 8 < this.patrolLimit) {
						if (player.posX - this.posX >> 8 > this.patrolLimit - 20) {
							if (this.animDone) {
								this.facingLeft = false;
								this.chooseAction();
								return;
							}
							break;
						}

						this.facingLeft = true;
						this.setAnimSimple(0, this.walkAnim, 0, 0);
						return;
					}

					this.facingLeft = false;
					this.setAnimSimple(0, this.walkAnim, 0, 0);
					return;
				}

				// Mirror case with the player to the left and the edge at 265 px.
				if (this.posX >> 8 > 265) {
					if (this.animDone) {
						this.facingLeft = true;
						this.chooseAction();
						return;
					}
					break;
				}

				if (player.posX - this.posX >> 8 > -this.patrolLimit) {
					if (player.posX - this.posX >> 8 < -this.patrolLimit + 20) {
						if (this.animDone) {
							this.facingLeft = true;
							this.chooseAction();
							return;
						}
						break;
					}

					this.facingLeft = false;
					this.setAnimSimple(0, this.walkAnim, 0, 0);
					return;
				}

				this.facingLeft = true;
				this.setAnimSimple(0, this.walkAnim, 0, 0);
				return;
			}
			break;
		case 1:
			// Mode 1 starts the walk in mode 0 with flag 2; when the walk ends, row 0 of
			// defaultAnim puts the sprite back in mode 1, so the two alternate.
			this.setAnimSimple(0, this.walkAnim, 0, 2);
			return;
		case 5:
			if (this.animDone) {
				if (Game.randomRange(0, 11) == 0) {
					if (player.posX - this.posX >> 8 < 110) {
						this.facingLeft = true;
						this.setAnimSimple(0, this.walkAnim, 0, 0);
						return;
					}

					if (player.posX - this.posX >> 8 > -110) {
						this.facingLeft = false;
						this.setAnimSimple(0, this.walkAnim, 0, 0);
						return;
					}
					break;
				}

				if (Game.randomRange(0, 4) == 0) {
					if (player.posX - this.posX >> 8 < 110) {
						this.facingLeft = true;
						this.setAnimSimple(5, this.walkAnim, 0, 0);
						return;
					}

					if (player.posX - this.posX >> 8 > -110) {
						this.facingLeft = false;
						this.setAnimSimple(5, this.walkAnim, 0, 0);
						return;
					}
				}
			}
			break;
		case 7:
			// Death mode: the slide stops after 6 ticks, and the sprite is removed and counted
			// once its animation ends or after 30 ticks.
			if (this.ticks > 6) {
				this.velX = 0;
				this.accelX = 0;
			}

			if (this.ticks <= 30 && !this.animDone) {
				break;
			}

			--enemyCount;
			Game.updateEntities(0, this.type);
			Game.deactivateActor(this.poolIndex);
			return;
		case 12:
			if (this.animDone) {
				this.playAnim(0);
				return;
			}
			break;
		// Mode 13 is the attack: each type spawns its projectiles once per attack, guarded by
		// spawnPending, and they deal this enemy's stats[1] through checkCollisions.
		case 13:
			switch (this.type) {
			case 12:
				if (this.animDone) {
					this.playAnim(0);
				}
				break;
			case 13:
				if (this.animDone) {
					this.playAnim(0);
					if (this.spawnPending) {
						for (int idx = 0; idx < 3; ++idx) {
							// Type 13 fires three shots in modes 40, 41 and 42 (rising, falling,
							// straight); the loop runs all three even though spawnPending is
							// cleared inside it.
							lastEffect = this.spawnBeside(13, 4, this.facingLeft, 4352, -6144);
							lastEffect.setAnimSimple(idx + 40, 4, 0, 128);
							lastEffect.facingLeft = this.facingLeft;
							// velX is read as whole pixels per tick by the shot modes below, so 15
							// moves 15 px per tick.
							lastEffect.velX = this.facingLeft ? -15 : 15;
							lastEffect.zOrder = 888;
							lastEffect.stats = new int[2];
							lastEffect.stats[1] = this.stats[1];
							lastEffect.active = true;
							lastEffect.flags |= 512;
							this.spawnPending = false;
						}

						this.hitCount = 0;
					}
				}
				break;
			case 19:
				if (this.animDone) {
					this.playAnim(0);
				}

				if (this.ticks >= 6 && this.spawnPending) {
					lastEffect = this.spawnBeside(19, 5, this.facingLeft, 4352, -12800);
					lastEffect.setAnimSimple(42, 5, 0, 128);
					lastEffect.facingLeft = this.facingLeft;
					lastEffect.velX = this.facingLeft ? -15 : 15;
					lastEffect.zOrder = 888;
					lastEffect.stats = new int[2];
					lastEffect.stats[1] = this.stats[1];
					lastEffect.active = true;
					lastEffect.flags |= 512;
					this.spawnPending = false;
					this.hitCount = 0;
				}
				break;
			case 20:
				if (this.animDone) {
					this.playAnim(0);
				}

				if (this.ticks >= 6 && this.spawnPending) {
					lastEffect = this.spawnBeside(20, 4, this.facingLeft, 11520, -9216);
					lastEffect.setAnimSimple(45, 4, 0, 128);
					lastEffect.facingLeft = this.facingLeft;
					lastEffect.velX = this.facingLeft ? -15 : 15;
					lastEffect.zOrder = 888;
					lastEffect.stats = new int[2];
					lastEffect.stats[1] = this.stats[1];
					lastEffect.active = true;
					lastEffect.flags |= 512;
					this.spawnPending = false;
					this.hitCount = 0;
				}
				break;
			case 23:
				if (this.animDone) {
					this.playAnim(0);
				}

				if (this.ticks >= 6 && this.spawnPending) {
					lastEffect = this.spawnBeside(23, 5, this.facingLeft, 11520, -9216);
					lastEffect.setAnimSimple(46, 5, 0, 128);
					lastEffect.facingLeft = this.facingLeft;
					lastEffect.velX = this.facingLeft ? -15 : 15;
					lastEffect.zOrder = 888;
					lastEffect.stats = new int[2];
					lastEffect.stats[1] = this.stats[1];
					lastEffect.active = true;
					lastEffect.flags |= 512;
					this.spawnPending = false;
					this.hitCount = 0;
				}
				break;
			case 24:
				if (this.animDone) {
					this.playAnim(0);
				}

				if (this.ticks >= 5 && this.spawnPending) {
					lastEffect = this.spawnBeside(24, 8, this.facingLeft, 11520, 2560);
					lastEffect.setAnimSimple(49, 8, 0, 128);
					lastEffect.facingLeft = this.facingLeft;
					lastEffect.velX = this.facingLeft ? -15 : 15;
					lastEffect.zOrder = 888;
					lastEffect.stats = new int[2];
					lastEffect.stats[1] = this.stats[1];
					lastEffect.active = true;
					lastEffect.flags |= 512;
					this.spawnPending = false;
					this.hitCount = 0;
				}
				break;
			case 25:
				if (this.animDone) {
					this.setAnimSimple(61, 7, 0, 0);
				}

				if (this.animDone && this.spawnPending) {
					// Boss 25 places six blasts in mode 60: indexes 1 to 3 at 45, 90 and 135 px
					// ahead, indexes 4 to 6 at -135, -90 and -45 px.
					for (int idx = 1; idx <= 6; ++idx) {
						if (idx <= 3) {
							lastEffect = this.spawnBeside(25, 8, this.facingLeft, idx * 11520, 2560);
						} else {
							lastEffect = this.spawnBeside(25, 8, this.facingLeft, (idx - 7) * 11520, 2560);
						}

						lastEffect.setAnimSimple(60, 8, 0, 0);
						lastEffect.zOrder = 888;
						lastEffect.stats = new int[2];
						lastEffect.stats[1] = this.stats[1];
						lastEffect.active = true;
						lastEffect.flags |= 512;
						this.spawnPending = false;
						this.hitCount = 0;
					}
				}
				break;
			case 26:
				if (this.animDone) {
					this.playAnim(0);
				}

				if (this.ticks >= 6 && this.spawnPending) {
					for (int idx = 0; idx < 2; ++idx) {
						// Two shots 20 px apart: 36 px and 16 px above the enemy.
						lastEffect = this.spawnBeside(26, 5, this.facingLeft, 11520, -9216 + (idx * 20 << 8));
						lastEffect.setAnimSimple(64, 5, 0, 128);
						lastEffect.facingLeft = this.facingLeft;
						lastEffect.velX = this.facingLeft ? -15 : 15;
						lastEffect.zOrder = 888;
						lastEffect.stats = new int[2];
						lastEffect.stats[1] = this.stats[1];
						lastEffect.active = true;
						lastEffect.flags |= 512;
						this.spawnPending = false;
						this.hitCount = 0;
					}
				}
				break;
			default:
				break;
			}
			return;
		// Shots move by velX pixels per tick and are removed once x leaves 0 to 335 px; modes 40
		// and 41 also rise or fall 2 px per tick.
		case 40:
			this.posY -= 512;
			this.posX += this.velX << 8;
			if (this.posX >> 8 >= 0 && this.posX >> 8 <= 335) {
				break;
			}

			Game.deactivateActor(this.poolIndex);
			return;
		case 41:
			this.posY += 512;
			this.posX += this.velX << 8;
			if (this.posX >> 8 >= 0 && this.posX >> 8 <= 335) {
				break;
			}

			Game.deactivateActor(this.poolIndex);
			return;
		case 42:
			this.posX += this.velX << 8;
			if (this.posX >> 8 >= 0 && this.posX >> 8 <= 335) {
				break;
			}

			Game.deactivateActor(this.poolIndex);
			return;
		case 43:
			if (this.animDone) {
				Game.deactivateActor(this.poolIndex);
				return;
			}
			break;
		// Mode 45 shots last 6 ticks.
		case 45:
			this.posX += this.velX << 8;
			if (this.ticks >= 6) {
				Game.deactivateActor(this.poolIndex);
				return;
			}
			break;
		case 46:
			this.posX += this.velX << 8;
			if (this.posX >> 8 >= 0 && this.posX >> 8 <= 335) {
				break;
			}

			Game.deactivateActor(this.poolIndex);
			return;
		case 47:
			if (this.animDone) {
				this.playAnim(0);
				return;
			}
			break;
		case 48:
			if (this.animDone) {
				this.playAnim(0);
				return;
			}
			break;
		case 49:
			this.posX += this.velX << 8;
			if (this.posX >> 8 >= 0 && this.posX >> 8 <= 335) {
				break;
			}

			Game.deactivateActor(this.poolIndex);
			return;
		case 60:
			if (this.animDone) {
				Game.deactivateActor(this.poolIndex);
				return;
			}
			break;
		case 61:
			if (this.animDone) {
				this.playAnim(0);
				return;
			}
			break;
		// Boss 25 ends mode 62 by starting its turret's sequence in mode 55.
		case 62:
			if (this.animDone) {
				this.setAnimSimple(1, 0, 0, 0);
				turret.setAnimSimple(55, 3, 0, 0);
				return;
			}
			break;
		case 63:
			if (this.ticks > 20) {
				this.playAnim(0);
				return;
			}
			break;
		case 64:
			this.posX += this.velX << 8;
			if (this.posX >> 8 >= 0 && this.posX >> 8 <= 335) {
				break;
			}

			Game.deactivateActor(this.poolIndex);
			return;
		// The type-26 grab: for 20 ticks it follows the player's x while putting the player back
		// at savedX every tick.
		case 65:
			this.posX = player.posX;
			player.posX = savedX;
			if (this.ticks > 20) {
				Game.deactivateActor(this.poolIndex);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The current patrolLimit decides between a move and an attack; for each type only the listed
	 * values do anything.
	 */
	private void chooseAction() {
		switch (this.type) {
		case 12:
			switch (this.patrolLimit) {
			case 60:
				this.pickNextAction();
				break;
			case 110:
				this.pickAttack();
				break;
			default:
				break;
			}
			break;
		case 13:
			switch (this.patrolLimit) {
			case 50:
				this.pickNextAction();
				break;
			case 150:
				this.pickAttack();
				break;
			default:
				break;
			}
			break;
		case 19:
			switch (this.patrolLimit) {
			case 70:
				this.pickNextAction();
				break;
			case 150:
				this.pickAttack();
				break;
			default:
				break;
			}
			break;
		case 20:
			switch (this.patrolLimit) {
			case 100:
				this.pickNextAction();
				break;
			case 150:
				this.pickAttack();
				break;
			default:
				break;
			}
			break;
		case 23:
			switch (this.patrolLimit) {
			case 50:
				this.pickNextAction();
				break;
			case 130:
			case 150:
				this.pickAttack();
				break;
			default:
				break;
			}
			break;
		case 24:
			switch (this.patrolLimit) {
			case 50:
				this.pickNextAction();
				break;
			case 130:
			case 150:
				this.pickAttack();
				break;
			default:
				break;
			}
			break;
		case 25:
			switch (this.patrolLimit) {
			case 50:
				this.pickNextAction();
				break;
			case 90:
			case 100:
			case 130:
				this.pickAttack();
				break;
			default:
				break;
			}
			break;
		case 26:
			switch (this.patrolLimit) {
			case 80:
				this.pickNextAction();
				break;
			case 110:
			case 130:
				this.pickAttack();
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Every call counts a phase: the first calls walk, and the second or third plays the special
	 * animation and starts over. Then a new patrolLimit is rolled; for type 23, 0 to 60 gives 50,
	 * up to 80 gives 150 and higher gives 130.
	 */
	private void pickNextAction() {
		int roll;
		switch (this.type) {
		case 12:
			++this.phaseCount;
			if (this.phaseCount < 3) {
				this.setAnimSimple(5, 0, 0, 0);
			} else {
				this.setAnimSimple(5, 2, 0, 0);
				this.phaseCount = 0;
			}

			// A roll of 85 or more switches to the long spacing.
			if (Game.randomRange(0, 100) >= 85) {
				this.patrolLimit = 110;
				return;
			}

			this.patrolLimit = 60;
			return;
		case 13:
			++this.phaseCount;
			if (this.phaseCount < 3) {
				this.setAnimSimple(5, 0, 0, 0);
			} else {
				this.setAnimSimple(5, 3, 0, 0);
				this.phaseCount = 0;
			}

			if (Game.randomRange(0, 100) >= 85) {
				this.patrolLimit = 150;
			} else {
				this.patrolLimit = 50;
			}

			this.spawnPending = true;
			return;
		case 19:
			++this.phaseCount;
			if (this.phaseCount < 3) {
				this.setAnimSimple(5, 0, 0, 0);
			} else {
				this.setAnimSimple(5, 3, 0, 0);
				this.phaseCount = 0;
			}

			if (Game.randomRange(0, 100) >= 85) {
				this.patrolLimit = 150;
			} else {
				this.patrolLimit = 70;
			}

			this.spawnPending = true;
			return;
		case 20:
			++this.phaseCount;
			if (this.phaseCount < 3) {
				this.setAnimSimple(5, 0, 0, 0);
			} else {
				this.setAnimSimple(5, 5, 0, 0);
				this.phaseCount = 0;
			}

			if (Game.randomRange(0, 100) >= 85) {
				this.patrolLimit = 150;
			} else {
				this.patrolLimit = 100;
			}

			this.spawnPending = true;
			break;
		case 23:
			++this.phaseCount;
			if (this.phaseCount < 2) {
				this.setAnimSimple(5, 0, 0, 0);
			} else {
				this.setAnimSimple(5, 3, 0, 0);
				this.phaseCount = 0;
			}

			if ((roll = Game.randomRange(0, 100)) <= 60) {
				this.patrolLimit = 50;
			} else if (roll <= 80) {
				this.patrolLimit = 150;
			} else {
				this.patrolLimit = 130;
			}

			this.spawnPending = true;
			return;
		case 24:
			++this.phaseCount;
			if (this.phaseCount < 2) {
				this.setAnimSimple(5, 0, 0, 0);
			} else {
				this.setAnimSimple(5, 3, 0, 0);
				this.phaseCount = 0;
			}

			if ((roll = Game.randomRange(0, 100)) <= 60) {
				this.patrolLimit = 50;
			} else if (roll <= 80) {
				this.patrolLimit = 150;
			} else {
				this.patrolLimit = 130;
			}

			this.spawnPending = true;
			return;
		case 25:
			++this.phaseCount;
			if (this.phaseCount < 2) {
				this.setAnimSimple(5, 0, 0, 0);
			} else {
				this.setAnimSimple(5, 2, 0, 0);
				this.phaseCount = 0;
			}

			if ((roll = Game.randomRange(0, 100)) <= 50) {
				this.patrolLimit = 50;
			} else if (roll <= 60) {
				this.patrolLimit = 100;
			} else if (roll <= 80) {
				this.patrolLimit = 130;
			} else {
				this.patrolLimit = 90;
			}

			this.spawnPending = true;
			return;
		case 26:
			++this.phaseCount;
			// phaseCount is at least 1 after the increment, so type 26 always takes animation 3
			// here.
			if (this.phaseCount <= 0) {
				this.setAnimSimple(5, 0, 0, 0);
			} else {
				this.setAnimSimple(5, 3, 0, 0);
				this.phaseCount = 0;
			}

			if ((roll = Game.randomRange(0, 100)) <= 60) {
				this.patrolLimit = 80;
			} else if (roll <= 80) {
				this.patrolLimit = 130;
			} else {
				this.patrolLimit = 110;
			}

			this.spawnPending = true;
			return;
		default:
			break;
		}
	}

	/**
	 * Like pickNextAction, but the special step is an attack, chosen from patrolLimit before it is
	 * rolled again.
	 */
	private void pickAttack() {
		int roll;
		switch (this.type) {
		case 12:
			++this.phaseCount;
			if (this.phaseCount < 3) {
				this.setAnimSimple(5, 0, 0, 0);
			} else {
				this.setAnimSimple(13, 3, 0, 0);
				this.phaseCount = 0;
			}

			if (Game.randomRange(0, 100) >= 85) {
				this.patrolLimit = 110;
			} else {
				this.patrolLimit = 60;
			}

			this.spawnPending = true;
			return;
		case 13:
			++this.phaseCount;
			if (this.phaseCount < 3) {
				this.setAnimSimple(5, 0, 0, 0);
			} else {
				this.setAnimSimple(13, 6, 0, 0);
				this.phaseCount = 0;
			}

			this.patrolLimit = 150;
			break;
		case 19:
			++this.phaseCount;
			if (this.phaseCount < 3) {
				this.setAnimSimple(5, 0, 0, 0);
			} else {
				this.setAnimSimple(13, 4, 0, 0);
				this.phaseCount = 0;
			}

			if (Game.randomRange(0, 100) >= 85) {
				this.patrolLimit = 150;
			} else {
				this.patrolLimit = 70;
			}

			this.spawnPending = true;
			return;
		case 20:
			++this.phaseCount;
			if (this.phaseCount < 3) {
				this.setAnimSimple(5, 0, 0, 0);
			} else {
				this.setAnimSimple(13, 3, 0, 0);
				this.phaseCount = 0;
			}

			if (Game.randomRange(0, 100) >= 85) {
				this.patrolLimit = 150;
				break;
			}

			this.patrolLimit = 100;
			break;
		case 23:
			++this.phaseCount;
			if (this.phaseCount < 2) {
				this.setAnimSimple(5, 0, 0, 0);
			} else {
				// The value just used picks the attack: 130 the type's special mode, 150 the shot
				// of mode 13.
				switch (this.patrolLimit) {
				case 130:
					this.setAnimSimple(47, 6, 0, 0);
					this.phaseCount = 0;
					break;
				case 150:
					this.setAnimSimple(13, 4, 0, 0);
					this.phaseCount = 0;
					break;
				default:
					break;
				}
			}

			if ((roll = Game.randomRange(0, 100)) <= 60) {
				this.patrolLimit = 50;
			} else if (roll <= 80) {
				this.patrolLimit = 150;
			} else {
				this.patrolLimit = 130;
			}

			this.spawnPending = true;
			return;
		case 24:
			++this.phaseCount;
			if (this.phaseCount < 2) {
				this.setAnimSimple(5, 0, 0, 0);
			} else {
				switch (this.patrolLimit) {
				case 130:
					this.setAnimSimple(48, 9, 0, 0);
					this.phaseCount = 0;
					break;
				case 150:
					this.setAnimSimple(13, 4, 0, 0);
					this.phaseCount = 0;
					break;
				default:
					break;
				}
			}

			if ((roll = Game.randomRange(0, 100)) <= 60) {
				this.patrolLimit = 50;
			} else if (roll <= 80) {
				this.patrolLimit = 150;
			} else {
				this.patrolLimit = 130;
			}

			this.spawnPending = true;
			return;
		case 25:
			++this.phaseCount;
			if (this.phaseCount < 2) {
				this.setAnimSimple(5, 0, 0, 0);
			} else {
				switch (this.patrolLimit) {
				case 90:
					this.setAnimSimple(62, 9, 0, 0);
					this.phaseCount = 0;
					break;
				case 100:
					this.setAnimSimple(13, 5, 0, 0);
					this.phaseCount = 0;
					break;
				case 130:
					this.setAnimSimple(61, 4, 0, 0);
					this.phaseCount = 0;
					break;
				default:
					break;
				}
			}

			if ((roll = Game.randomRange(0, 100)) <= 60) {
				this.patrolLimit = 50;
			} else if (roll <= 80) {
				this.patrolLimit = 100;
			} else {
				this.patrolLimit = 130;
			}

			this.spawnPending = true;
			return;
		case 26:
			++this.phaseCount;
			if (this.phaseCount <= 0) {
				this.setAnimSimple(5, 0, 0, 0);
			} else {
				switch (this.patrolLimit) {
				case 110:
					this.setAnimSimple(63, 6, 0, 0);
					// The grab sprite starts on the player with a third of this enemy's damage,
					// and savedX keeps where the player stood.
					if (this.spawnPending) {
						lastEffect = this.spawnBeside(26, 7, this.facingLeft, 11520, -7168);
						lastEffect.setAnimSimple(65, 7, 0, 128);
						savedX = player.posX;
						lastEffect.posX = player.posX;
						lastEffect.posY = player.posY;
						lastEffect.zOrder = 888;
						lastEffect.ticks = 0;
						lastEffect.stats = new int[2];
						lastEffect.stats[1] = this.stats[1] / 3;
						lastEffect.active = true;
						lastEffect.flags |= 512;
						this.spawnPending = false;
						this.hitCount = 0;
					}

					this.phaseCount = 0;
					break;
				case 130:
					this.setAnimSimple(13, 4, 0, 0);
					this.phaseCount = 0;
					break;
				default:
					break;
				}
			}

			if ((roll = Game.randomRange(0, 100)) <= 60) {
				this.patrolLimit = 80;
			} else if (roll <= 80) {
				this.patrolLimit = 130;
			} else {
				this.patrolLimit = 110;
			}

			this.spawnPending = true;
			return;
		default:
			return;
		}

		// Reached by types 13 and 20, which break out of the switch.
		this.spawnPending = true;
	}

	/**
	 * Applies one hit from attacker. A type-13 shot cannot be hit, and a hit is ignored within 3
	 * ticks of the last one or in death mode 7.
	 */
	private void takeHit(int damage, Sprite attacker) {
		if (this.type == 13 && (this.animId == 4 || this.animId == 5)) {
			return;
		}

		if (this.age >= 3 && this.mode != 7) {
			this.age = 0;
			if (this.posX > attacker.posX) {
				this.setFacing(true);
			} else {
				this.setFacing(false);
			}

			// Base damage plus a random part up to a tenth of it; the player then subtracts
			// upgradeLevels[1], down to at least 1.
			int dealt = damage + Game.randomRange(0, damage / 10);
			if (this == player && (dealt -= upgradeLevels[1]) <= 0) {
				dealt = 1;
			}

			// Ship attackers multiply: with dealt 200 and damageScale 1, ship 15 gives 600 + 10 =
			// 610, ship 17 400 + 10 = 410, ship 18 200 + 16 = 216.
			switch (attacker.type) {
			case 15:
				dealt = dealt * 3 + dealt / 100 * 5 * damageScale;
				break;
			case 17:
				dealt = (dealt << 1) + dealt / 100 * 5 * damageScale;
				break;
			case 18:
				dealt += (dealt / 100 << 3) * damageScale;
				break;
			default:
				break;
			}

			// Enemy attackers only show a hit effect and the number. The player's side adds four
			// times the damage in mode 23, a doubled critical with a flash, the combo counter and
			// a screen shake.
			if (attacker.type != 21 && attacker.type != 15 && attacker.type != 17 && attacker.type != 18) {
				Battle.spawnEffect(32, 1 + Game.randomRange(0, 1), this.posX, this.posY - 7680, 0, false, 4, -1);
				Battle.spawnEffect(dealt, 10, this.posX, this.posY - (30 + this.side * 10 << 8), 0, false, 512, 6);
			} else {
				if (attacker.mode == 23) {
					dealt <<= 2;
				}

				// critical hit chance comes from upgradeLevels[3]
				if (Game.randomRange(0, 100) < upgradeLevels[3]) {
					Battle.spawnEffect(32, 1 + Game.randomRange(0, 1), this.posX, this.posY - 7680, 0, false, 4,
							-1);
					dealt <<= 1;
					int jitter = Game.randomRange(5, 15);
					Battle.spawnEffect(dealt, 0, this.posX, this.posY - (80 + this.side * jitter << 8), 0, false,
							576, 6);
					Screen.flash(1, 2, -1426063361, false);
				} else {
					Battle.spawnEffect(32, 1 + Game.randomRange(0, 1), this.posX, this.posY - 7680, 0, false, 4,
							-1);
					Battle.spawnEffect(dealt, 10, this.posX, this.posY - (50 + this.side * 10 << 8), 0, false, 512,
							6);
				}

				Battle.spawnEffect(++Battle.comboCount, 20, 240, 30, 0, false, 1024, 6);
				Screen.shake(2, 1, 1, 2, 0, 3, 2);
			}

			// Alternating side moves the next number 10 px the other way.
			if (this.side == 1) {
				this.side = -1;
			} else {
				this.side = 1;
			}

			if (this == player) {
				// crossing a quarter of max health triggers the stagger animation
				if (this.maxStats[0] - this.stats[0] < this.maxStats[0] / 100 * 25
						&& this.maxStats[0] - (this.stats[0] - dealt) > this.maxStats[0] / 100 * 25) {
					this.hitEdge = true;
				} else if (this.maxStats[0] - this.stats[0] < this.maxStats[0] / 100 * 50
						&& this.maxStats[0] - (this.stats[0] - dealt) > this.maxStats[0] / 100 * 50) {
					this.hitEdge = true;
				} else if (this.maxStats[0] - this.stats[0] < this.maxStats[0] / 100 * 75
						&& this.maxStats[0] - (this.stats[0] - dealt) > this.maxStats[0] / 100 * 75) {
					this.hitEdge = true;
				}
			}

			this.stats[0] -= dealt;
			if (this == player) {
				Screen.refreshStatus();
			}

			// Health stops at 0. The player enters mode 7 holding its last frame; enemies play
			// step 4 of their form in mode 7, which updateAi ends.
			if (this.stats[0] <= 0) {
				this.stats[0] = 0;
				if (this == player) {
					this.setAnimSimple(7, 13, 0, 4);
					return;
				}

				this.setAnimSimple(7, lookupSpriteAnim(this.type, this.formId, 4), 0, 4);
				// Score gains the defeated sprite's stat 3 times the multiplier; a shot, whose stats
				// have two slots, gains nothing.
				score += this.stats.length > 3 ? this.stats[3] * Screen.scoreMultiplier : 0;
				return;
			}

			// Player-side hits make enemies flinch in mode 12 with a per-type animation.
			if (attacker.type == 21 || attacker.type == 15 || attacker.type == 17 || attacker.type == 18) {
				if (this.posX > attacker.posX) {
					this.setFacing(true);
				} else {
					this.setFacing(false);
				}

				switch (this.type) {
				case 12:
					this.setAnimSimple(12, 4, 0, 0);
					return;
				case 13:
					this.setAnimSimple(12, 2, 0, 0);
					return;
				case 19:
					this.setAnimSimple(12, 2, 0, 0);
					return;
				case 20:
					this.setAnimSimple(12, 2, 0, 0);
					return;
				case 23:
					this.setAnimSimple(12, 2, 0, 0);
					return;
				case 24:
					this.setAnimSimple(12, 5, 0, 0);
					return;
				case 25:
					this.setAnimSimple(12, 3, 0, 0);
					return;
				case 26:
					this.setAnimSimple(12, 2, 0, 0);
					break;
				default:
					break;
				}

				return;
			}

			if (this.posX > attacker.posX) {
				this.setFacing(true);
			} else {
				this.setFacing(false);
			}

			// Hits on the player stagger after crossing a quarter step, except the type-26 grab;
			// other hits play animation 11 in mode 17.
			if (this.hitEdge) {
				if (attacker.type == 26 && attacker.animId == 7) {
					this.hitEdge = false;
					return;
				}

				this.setAnimSimple(12, 12, 0, 0);
				this.hitEdge = false;
				return;
			}

			this.setAnimSimple(17, 11, 0, 0);
		}
	}

	/**
	 * In control modes with bit 1 the effect follows the sprite; otherwise it sits 5 px left of it
	 * at a fixed 170 px (43520).
	 */
	private void updateEffectPos() {
		if ((Game.controlMode & 1) != 0) {
			this.effectX = this.posX;
			this.effectY = this.posY;
		} else {
			this.effectX = this.posX - 1280;
			this.effectY = 43520;
		}
	}

	/**
	 * Depth rules by type and animation; anything not listed uses its y in pixels.
	 */
	private void updateDepth() {
		if (this.type == 9) {
			this.zOrder = (this.posY >> 8) - 20;
			return;
		}

		if (this.type != 22) {
			if (this.type == 8 && this.animId != 0) {
				this.zOrder = 10;
				return;
			}

			if (this.type == 5 && this.animId == 18 || this.type == 6 && this.animId == 5) {
				// posY >> 18 is the pixel y divided by 1024, so 0 for any y below 1024 px.
				this.zOrder = this.posY >> 18;
				return;
			}

			if (this.type == 7 && (this.animId == 9 || this.animId == 35 || this.animId <= 6)) {
				this.zOrder = this.posY >> 18;
				return;
			}

			if (this.type == 31 && this.animId >= 3 && this.animId <= 10) {
				this.zOrder = 0;
				return;
			}

			if (this.type == 6 && (this.animId == 1 || this.animId == 6 || this.animId == 13
					|| this.animId == 14 || this.animId == 15 || this.animId == 17
					|| this.animId == 18)) {
				this.zOrder = 9999;
				return;
			}

			if (this.type == 6 && this.animId == 29) {
				this.zOrder = 1;
				return;
			}

			if (this.type == 31 || this.type == 5 && (this.animId == 19 || this.animId == 20)) {
				// Java uses only the low five bits of an int shift count, so >> -92 shifts by 4
				// and gives 16 times the pixel y.
				this.zOrder = this.posY >> -92;
				return;
			}

			if (this.type == 3) {
				this.zOrder = 9999;
				return;
			}
		}

		this.zOrder = this.posY >> 8;
	}

	/**
	 * Map movement: the step is limited, blocked by solid tiles, checked against solid scene
	 * sprites (which also starts battles), and the acceleration is applied last so it takes effect
	 * next tick.
	 */
	private void moveWithCollision() {
		this.collisionFlags = 0;
		int stepX = this.velX;
		int stepY = this.velY;
		// The shift binds last: with a 16 px tile the step is limited to +15 px and -17 px.
		if (stepX > Game.tileWidth - 1 << 8) {
			stepX = Game.tileWidth - 1 << 8;
		} else if (stepX < -Game.tileWidth - 1 << 8) {
			stepX = -Game.tileWidth - 1 << 8;
		}

		if (this == player && shipCount == ship15Count) {
			// keep the player inside the map
			if (player.posX + stepX >> 8 >= Game.layerPixelWidths[0]) {
				stepX = (Game.layerPixelWidths[0] << 8) - player.posX;
			} else if (player.posX + stepX >> 8 <= 16) {
				stepX = 4096 - player.posX;
			}

			if (player.posY + stepY >> 8 >= Game.layerPixelHeights[0]) {
				stepY = (Game.layerPixelHeights[0] << 8) - player.posY;
			} else if (player.posY + stepY >> 8 <= 12) {
				stepY = 3072 - player.posY;
			}
		} else if (this.spriteDef != null && (this.velX != 0 || this.velY != 0)
				&& (this.spriteDef.flags & 1) != 0 && !Game.cueRunning) {
			int signX = this.velX >= 0 ? 1 : -1;
			int signY = this.velY >= 0 ? 1 : -1;
			int leadX = this.velX >= 0 ? 2 : 0;
			int leadY = this.velY >= 0 ? 3 : 1;
			boxA[0] = (short) ((this.posX >> 8) - 5);
			boxA[1] = (short) ((this.posY >> 8) - 9);
			boxA[2] = (short) ((this.posX >> 8) + 5);
			boxA[3] = (short) ((this.posY >> 8) + 9);
			boxB[0] = (short) (boxA[0] + (stepX >> 8));
			boxB[1] = (short) (boxA[1] + (stepY >> 8));
			boxB[2] = (short) (boxA[2] + (stepX >> 8));
			boxB[3] = (short) (boxA[3] + (stepY >> 8));
			int tileSize = Game.tileWidth;
			int tileX = boxB[leadX] / tileSize;
			int tileY = boxB[leadY] / tileSize;
			int trailTileX = boxB[leadX == 2 ? 0 : 2] / tileSize;
			int trailTileY = boxB[leadY == 3 ? 1 : 3] / tileSize;
			int oldTrailTileX = boxA[leadX == 2 ? 0 : 2] / tileSize;
			int oldTrailTileY = boxA[leadY == 3 ? 1 : 3] / tileSize;
			int backX = this.velX < 0 ? 1 : 0;
			int backY = this.velY < 0 ? 1 : 0;
			lastPosX = this.posX;
			lastPosY = this.posY;
			halfW = (boxA[3] - boxA[1]) / 2;
			halfH = (boxA[3] - boxA[1]) / 2;
			byte[] tiles;
			(tiles = new byte[5])[0] = (byte) Game.getLayerTile(tileX, tileY);
			if (this.velY != 0) {
				tiles[3] = (byte) Game.getLayerTile(trailTileX, tileY);
			}

			if (this.velX != 0) {
				tiles[4] = (byte) Game.getLayerTile(tileX, trailTileY);
			}

			// tiles 1 and 10 block movement
			if ((tiles[0] & 127) == 10 || (tiles[3] & 127) == 10 || (tiles[4] & 127) == 10
					|| (tiles[0] & 127) == 1 || (tiles[3] & 127) == 1 || (tiles[4] & 127) == 1) {
				int fixY = 0;
				int fixX = 0;
				if (this.velY != 0 && this.velX == 0) {
					// Moving down into row 10 of 16 px tiles with a half height of 9, the sprite
					// stops at 160 - 9 - 1 = 150 px, one pixel short of the tile; moving up, the
					// tile height is added and the signs turn.
					fixY = (tileY * tileSize << 8) + backY * (Game.tileHeight << 8) - (signY * halfH << 8)
							- (signY << 8) - lastPosY;
					if (this.velY > 0) {
						this.collisionFlags |= 16;
					} else {
						this.collisionFlags |= 32;
					}
				} else if (this.velX != 0 && this.velY == 0) {
					fixX = (tileX * tileSize << 8) + backX * (Game.tileWidth << 8) - (signX * halfW << 8)
							- (signX << 8) - lastPosX;
					if (this.velX < 0) {
						this.collisionFlags |= 8;
					} else {
						this.collisionFlags |= 4;
					}
				} else if (this.velX != 0 && this.velY != 0) {
					fixY = (tileY * tileSize << 8) + backY * (Game.tileHeight << 8) - (signY * halfH << 8)
							- (signY << 8) - lastPosY;
					fixX = (tileX * tileSize << 8) + backX * (Game.tileWidth << 8) - (signX * halfW << 8)
							- (signX << 8) - lastPosX;
					// Moving diagonally, the tiles beside the path decide. If both are solid the
					// step is cut where the first wall is met and the other axis is scaled by the
					// same fraction, in 8-bit fixed point; one solid neighbour stops only its
					// axis; only the corner solid scales one axis.
					tiles[1] = (byte) Game.getLayerTile(oldTrailTileX, tileY);
					tiles[2] = (byte) Game.getLayerTile(tileX, oldTrailTileY);
					if ((tiles[1] & 127) == 1 && (tiles[2] & 127) == 1
							|| (tiles[1] & 127) == 10 && (tiles[2] & 127) == 10) {
						if (Math.abs((fixY << 8) / stepY) > Math.abs((fixX << 8) / stepX)) {
							fixY = Math.abs((fixX << 8) / stepX) * stepY >> 8;
							if (this.velY > 0) {
								this.collisionFlags |= 16;
							} else {
								this.collisionFlags |= 32;
							}
						} else {
							fixX = Math.abs((fixY << 8) / stepY) * stepX >> 8;
							if (this.velX < 0) {
								this.collisionFlags |= 8;
							} else {
								this.collisionFlags |= 4;
							}
						}
					} else if ((tiles[1] & 127) == 1 && (tiles[2] & 127) != 1
							|| (tiles[1] & 127) == 10 && (tiles[2] & 127) != 10) {
						fixY = (tileY * tileSize << 8) + backY * (Game.tileHeight << 8) - (signY * halfH << 8)
								- (signY << 8) - lastPosY;
						fixX = stepX;
						if (this.velY > 0) {
							this.collisionFlags |= 16;
						} else {
							this.collisionFlags |= 32;
						}
					} else if ((tiles[2] & 127) == 1 && (tiles[1] & 127) != 1
							|| (tiles[2] & 127) == 10 && (tiles[1] & 127) != 10) {
						fixX = (tileX * tileSize << 8) + backX * (Game.tileWidth << 8) - (signX * halfW << 8)
								- (signX << 8) - lastPosX;
						fixY = stepY;
						if (this.velX < 0) {
							this.collisionFlags |= 8;
						} else {
							this.collisionFlags |= 4;
						}
					} else if (Math.abs((fixY << 8) / stepY) > Math.abs((fixX << 8) / stepX)) {
						fixY = Math.abs((fixX << 8) / stepX) * stepY >> 8;
						fixX = stepX;
						if (this.velY > 0) {
							this.collisionFlags |= 16;
						} else {
							this.collisionFlags |= 32;
						}
					} else {
						fixX = Math.abs((fixY << 8) / stepY) * stepX >> 8;
						fixY = stepY;
						if (this.velX < 0) {
							this.collisionFlags |= 8;
						} else {
							this.collisionFlags |= 4;
						}
					}
				}

				stepX = fixX;
				stepY = fixY;
			}
		}

		// After the tile step the sprite moves and a 10 by 10 px box is tested against every actor
		// in the list, starting at Game.spriteCountTotal and following Game.nextActor until a
		// negative index.
		pushOut[0] = 0;
		pushOut[1] = 0;
		this.posX += stepX;
		this.posY += stepY;
		boxA[0] = (short) ((this.posX >> 8) - 5);
		boxA[1] = (short) ((this.posY >> 8) - 5);
		boxA[2] = (short) ((this.posX >> 8) + 5);
		boxA[3] = (short) ((this.posY >> 8) + 5);
		lastPosX = this.posX;
		lastPosY = this.posY;
		halfW = (boxA[3] - boxA[1]) / 2;
		halfH = (boxA[3] - boxA[1]) / 2;
		int movedY = stepY;
		int movedX = stepX;
		int index = Game.spriteCountTotal;
		this.getBox(1, tmpRectA);
		this.getBox(0, tmpRectC);

		short next;
		for (; index >= 0; index = next) {
			next = Game.nextActor[index];
			Sprite other;
			switch ((other = Game.actorPool[index]).type) {
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				// Scene sprites of types 5 to 9 are marked solid (flag 128) each time they are
				// passed.
				Game.actorFlags[other.sceneIndex] |= 128;
				break;
			default:
				break;
			}

			if (other.sceneIndex >= 0 && (this.velY != 0 || this.velX != 0)
					&& (Game.actorFlags[other.sceneIndex] & 128) != 0
					&& other.bodyOverlaps(boxA)) {
				// push back out of the solid sprite
				if (movedX != 0) {
					if (lastPosX > other.posX) {
						// bodyOverlaps has just filled tmpRectB with the other sprite's box, so
						// its edges give the push distance.
						pushOut[0] = tmpRectB[2] - boxA[0] << 8;
						this.collisionFlags |= 4;
						other.getBox(0, tmpRectA);
					} else {
						pushOut[0] = tmpRectB[0] - boxA[2] << 8;
						this.collisionFlags |= 8;
						other.getBox(0, tmpRectA);
					}
				}

				if (movedY != 0) {
					// (top + bottom) << 7 is the box's middle in fixed point: top 100 and bottom
					// 120 give 28160, 110 px.
					if (this.posY > tmpRectB[1] + tmpRectB[3] << 7) {
						pushOut[1] = tmpRectB[3] - boxA[1] << 8;
						this.collisionFlags |= 32;
						other.getBox(0, tmpRectA);
					} else {
						pushOut[1] = tmpRectB[1] - boxA[3] << 8;
						this.collisionFlags |= 16;
						other.getBox(0, tmpRectA);
					}
				}

				// With motion on both axes, one push part is replaced by that axis's step.
				if (movedX != 0 && movedY != 0) {
					if (pushOut[0] == 0) {
						pushOut[1] = movedY;
					} else if (pushOut[1] == 0) {
						pushOut[0] = movedX;
					} else if (Math.abs(pushOut[0]) > Math.abs(pushOut[1])) {
						pushOut[0] = movedX;
					} else {
						pushOut[1] = movedY;
					}
				}
			} else if (this == player && other.type == 10 && other.pickupIds[0] >= 0
					&& other.bodyOverlaps(boxA)
					&& (Game.actorFlags[other.sceneIndex] & 512) == 0) {
				if (!Screen.fullBattle) {
					Screen.stageId = other.pickupIds[0];
					Screen.lastActor = other;
					spawnFromStart(null);
				} else {
					spawnFromStart(other);
				}
			} else if (this == player && other.type == 23 && other.pickupIds[0] >= 0
					&& other.bodyOverlaps(boxA)) {
				if (!Screen.fullBattle) {
					Screen.stageId = other.pickupIds[0];
					Screen.lastActor = other;
					spawnFromStart(null);
				} else {
					spawnFromStart(other);
				}
			}
		}

		this.posX += pushOut[0];
		this.posY += pushOut[1];
		this.velX += this.accelX;
		this.velY += this.accelY;
	}

	/**
	 * Battle movement inside fixed bounds: floor at 165 px (42240), sides at 25 px (6400) and 335
	 * px (85760). Unless flag 128 is set, a sprite with no vertical motion starts falling at 18 px
	 * per tick (4608), except under flag 512.
	 */
	private void moveFree() {
		this.collisionFlags = 0;
		if ((this.collisionFlags & 32) == 0 && (this.flags & 128) == 0) {
			if (this.velY == 0 && this.accelY == 0 && (this.collisionFlags & 16) == 0
					&& (this.flags & 512) == 0) {
				this.velY = 4608;
			}

			int stepX = this.velX;
			int stepY = this.velY;
			// The floor only stops downward motion.
			if (this.posY + this.velY >= 42240 && this.velY > 0) {
				this.collisionFlags |= 16;
				stepY = 42240 - this.posY;
			}

			if (this.posX + this.velX > 85760) {
				stepX = 85760 - this.posX;
				this.collisionFlags |= 4;
			} else if (this.posX + this.velX < 6400) {
				stepX = 6400 - this.posX;
				this.collisionFlags |= 8;
			}

			this.posX += stepX;
			this.posY += stepY;
			this.velY += this.accelY;
			this.velX += this.accelX;
		} else if ((this.collisionFlags & 32) == 0) {
			this.posX += this.velX;
			this.posY += this.velY;
			this.velY += this.accelY;
			this.velX += this.accelX;
		}
		this.checkCollisions();
	}

	/**
	 * Battle damage exchange for this sprite. The player test involves only this and the player,
	 * so it repeats for each active actor in the list; after the first hit lands, takeHit's age
	 * check ignores the rest until 3 ticks pass.
	 */
	private void checkCollisions() {
		int index = Game.spriteCountTotal;
		this.getBox(1, tmpRectA);
		player.getBox(1, tmpRectC);

		short next;
		for (; index >= 0; index = next) {
			next = Game.nextActor[index];
			Sprite other;
			if ((other = Game.actorPool[index]).active) {
				// Bit-2 sprites whose second box meets the player's body deal their stats[1].
				if (this != player && player.bodyOverlaps(tmpRectA) && (this.controlFlags & 2) != 0) {
					// A type-13 shot turns into mode 43 and is removed when that animation ends.
					if (this.type == 13 && this.animId == 4) {
						player.takeHit(this.stats[1], this);
						this.setAnimSimple(43, 5, 0, 4);
					} else {
						// these attack forms are used up when they hit
						boolean spent = this.type == 24 && this.animId == 8 || this.type == 23 && this.animId == 5
								|| this.type == 19 && this.animId == 5 || this.type == 13 && this.animId == 4
								|| this.type == 20 && this.animId == 4 || this.type == 26 && this.animId == 5;
						if (spent) {
							player.takeHit(this.stats[1], this);
							Game.deactivateActor(this.poolIndex);
							return;
						}

						player.takeHit(this.stats[1], this);
					}
				} else if (this != other && (this.type != other.type || this.type != 21)
						&& other.bodyOverlaps(tmpRectA) && (this.controlFlags & 1) != 0) {
					if (other == player && (this.type == 15 || this.type == 17 || this.type == 18)
							|| other.type == 13 && other.animId == 4
									&& (this == player || this.type == 15 || this.type == 17 || this.type == 18)
							|| other != player && this.type == 16) {
						return;
					}

					other.takeHit(player.stats[2], this);
					// Counts toward the spacing changes made in tick.
					++other.hitCount;
				}
			}
		}

	}

	/**
	 * Places a sprite along its cue route. Each step gives a cue time, an animation, a position
	 * and flags; the loop moves routeStep until its time range holds Game.cueStep.
	 */
	final void followRoute() {
		int stepCount = (routeData = Game.routeTable[Game.routeSet][this.routeIndex]).length / 9;
		this.updateDepth();

		// each route step is 9 bytes: time, anim, unused, x, y, flags
		int off;
		while (true) {
			off = this.routeStep * 9;
			if (routeData.length == 0) {
				return;
			}

			this.routeFlags = routeData[off + 8];
			// On a step's exact time, and only when Game.cueTotal is a multiple of 3, the sprite
			// jumps to the step's position, animation and facing.
			if (Game.cueStep == Game.toShort(routeData[off], routeData[off + 1])) {
				if (Game.cueTotal % 3 == 0) {
					short startX = Game.toShort(routeData[off + 4], routeData[off + 4 + 1]);
					short startY = Game.toShort(routeData[off + 6], routeData[off + 6 + 1]);
					this.posX = startX << 8;
					this.posY = startY << 8;
					int anim = routeData[off + 2] & 255;
					this.facingLeft = (this.routeFlags & 1) != 0;
					this.setAnimId(anim, false);
					if (this == Game.cueFocus) {
					}
				}
				break;
			}

			// Past the last step's time, flag 2 removes the sprite.
			if (Game.cueStep > Game.toShort(routeData[routeData.length - 9], routeData[routeData.length - 9 + 1])) {
				if ((this.routeFlags & 2) != 0) {
					Game.deactivateActor(this.poolIndex);
				}
				break;
			}

			// Strictly between this step and the next is where interpolation happens.
			if (Game.cueStep > Game.toShort(routeData[off], routeData[off + 1])
					&& Game.cueStep < Game.toShort(routeData[off + 9], routeData[off + 9 + 1])) {
				break;
			}

			// Before this step: move back, stopping at step 0.
			if (Game.cueStep < Game.toShort(routeData[off], routeData[off + 1])) {
				--this.routeStep;
				if (this.routeStep < 0) {
					this.routeStep = 0;
					return;
				}
				continue;
			}

			if (Game.cueStep >= Game.toShort(routeData[off + 9], routeData[off + 9 + 1])) {
				++this.routeStep;
			}
		}

		// Without flag 4 the position is interpolated between this step and the next, at three
		// cueTotal units per cue step. For steps at times 10 and 20 going from x 100 to 200,
		// cueTotal 45 gives span 30 and elapsed 15, so x is 150 px; the last step holds its
		// position.
		if ((this.routeFlags & 4) == 0) {
			if (this.routeStep < stepCount - 1) {
				// interpolate between this step and the next
				short startX = Game.toShort(routeData[off + 4], routeData[off + 4 + 1]);
				short startY = Game.toShort(routeData[off + 6], routeData[off + 6 + 1]);
				short endX = Game.toShort(routeData[off + 4 + 9], routeData[off + 4 + 9 + 1]);
				short endY = Game.toShort(routeData[off + 6 + 9], routeData[off + 6 + 9 + 1]);
				int span = (Game.toShort(routeData[off + 9], routeData[off + 9 + 1])
						- Game.toShort(routeData[off], routeData[off + 1])) * 3;
				int elapsed = Game.cueTotal - Game.toShort(routeData[off], routeData[off + 1]) * 3;
				this.posX = startX + (endX - startX) * elapsed / span << 8;
				this.posY = startY + (endY - startY) * elapsed / span << 8;
			}
		} else {
			this.moveWithCollision();
		}

		this.updateDepth();
		this.updateEffectPos();
	}
}
