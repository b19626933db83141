/*
 * Models each game entity as a pooled object: the player (kind 15 on the tile map, kind 14 once
 * startLevel begins a fight), the companions (kinds 11 and 12), opponents (10, 13, 16, 17) and
 * their projectiles. Positions and velocities carry 8 fractional bits, so a value shifted right by
 * 8 is a pixel. An actor becomes live through enter, which reads a record from
 * GameCanvas.dataBlock, or spawn, which takes a pool slot and runs initKind; reset and release
 * hand it back. Each frame, tick or tickSpecial runs a per-kind state machine keyed on animState,
 * then moves it with moveWithCollisions (tile map and solid actors) or integrate (flat arena with
 * gravity). paint draws the current frame and advances the animation, and static fields share the
 * player, the pets and scratch rectangles among all actors.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor implements Tables {
	/**
	 * Negative while the actor is inactive; enter refuses to reuse an actor whose value is
	 * non-negative, and release sets it back to -1.
	 */
	int shellId;
	/**
	 * Index into GameCanvas.dataOffsets, sectorFlags and sectorRects; enter reads the data block
	 * only when it is non-negative.
	 */
	int actorId;
	private Animation frames;
	/**
	 * Set by initKind for the first kind 15 actor, then replaced by startLevel with the kind 14
	 * actor placed in slot 0.
	 */
	static Actor player;
	static Actor activePet;
	/**
	 * The pet being swapped out; when swapTicks reaches 5, its position is copied onto the new
	 * activePet.
	 */
	private static Actor swapRef;
	static Actor firePet;
	static Actor windPet;
	/**
	 * startLevel saves the map player here before replacing player, and copies its stats into the
	 * fight player.
	 */
	static Actor worldPlayer;
	private static Actor playerRef;
	private static int[] scoreTable = new int[3];
	public static int frameCounter;
	public static int heroLevel = 1;
	public static int lifeCount;
	/**
	 * Slot 0 is health that takeHit lowers, slot 1 is spent by pet actions and passed as damage
	 * when this actor touches the player, slot 2 is the player's outgoing damage, and slot 3 is
	 * added to battleExp on death.
	 */
	public int[] stats;
	public int[] maxStats;
	public static int baseHp = 100;
	public static int baseMp = 100;
	/**
	 * Index 1 is subtracted from damage the player takes; index 3 is the percent chance that a hit
	 * from the player side is doubled.
	 */
	public static int[] combatStats = new int[4];
	public static int nextLevelExp;
	public static int experience;
	public static int battleExp;
	public static int rank = 1;
	public static int rankPoints;
	public static int nextRankPoints;
	public int[] petStats = new int[4];
	private int lastHit;
	/**
	 * State number that tick, tickSpecial and think switch on; reset sets it to -1.
	 */
	int animState = -1;
	private int previousAnimState;
	private int lastFrame = -1;
	/**
	 * When 1, paint first draws frame 1 + glowPhase of GameCanvas.actors[1], 30 pixels above the
	 * actor.
	 */
	public int glowLevel;
	public int glowPhase;
	/**
	 * Rows of four ints read by playFrame: state, animation id (negative means keep the current
	 * one), default row and flags.
	 */
	private int[] animTable;
	/**
	 * Point values read by enter. initKind treats element 0 of a kind 4 or 5 actor as the id of an
	 * actor to sort against, and moveWithCollisions needs element 0 of a kind 8 actor to be
	 * non-negative before it starts a fight.
	 */
	private short[] pathPoints;
	private boolean flipVertical;
	boolean facingLeft;
	/**
	 * Row that playFrame(-1) uses, and that the tick methods replay when an animation with flag 2
	 * finishes.
	 */
	private int defaultState;
	/**
	 * Scratch rectangles shared by every actor, so their contents last only until the next
	 * frameRect or hitsRect call from any actor.
	 */
	static short[] tempRect = new short[4];
	private static short[] scratchRect = new short[4];
	private static short[] otherRect = new short[4];
	static Actor[] boundActors = new Actor[4];
	/**
	 * Bit 1 points left, 2 up, 4 right and 8 down, as directionToward assigns them; facingOffset
	 * turns bits 2 and 8 into animation offsets.
	 */
	int direction;
	int posX;
	int posY;
	int velX;
	int velY;
	private int accelX;
	private int accelY;
	/**
	 * Spawn point copied from the data record; a kind 8 actor wanders inside a 30 pixel box around
	 * it.
	 */
	private int homeX;
	private int homeY;
	private int targetX;
	private int targetY;
	private int waitTime;
	/**
	 * Bit 1 lets notifyTouch damage other selected actors, and bit 2 lets it damage the player.
	 */
	private int flagBits;
	private int age;
	/**
	 * Counts up every pet tick while idle; above 60 it sets player.ready again, and a pet action
	 * resets it to 0.
	 */
	int rechargeTicks = 60;
	/**
	 * Variant index passed to animFor and frameFor; kind 8 picks 2 or 0 from its animation id.
	 */
	public int route;
	private static Actor lastSpawn;
	/**
	 * Ordering value kept by updateDepth, mostly the pixel y; 888, 9999, 10 and 1 are fixed
	 * overrides.
	 */
	int depth;
	int kind;
	/**
	 * Static, so the first opponent that sees the player in range engages every opponent still
	 * idle in state 0.
	 */
	private static boolean engaged;
	/**
	 * Bit 2 replays defaultState when the animation ends, 4 holds the last frame, 8 and 16 keep
	 * the current x or y velocity, 32 stops all motion, 64 adds facingOffset to the animation, 128
	 * skips gravity in integrate and 512 blocks the idle fall speed.
	 */
	private int animFlags;
	/**
	 * Ticks since the last setState or playFrame; several states time out on it.
	 */
	private int stateTicks;
	int animId;
	/**
	 * frameTick counts paints of the current frame up to frameDuration; frameStep indexes the
	 * (frame, duration) pairs of the sequence; frameEnded latches once the last step has been
	 * passed.
	 */
	private int frameTick;
	private int frameDuration;
	private int frameIndex;
	private int frameStep;
	private boolean frameEnded;
	/**
	 * One playFrame row: state 1, animation 0, default row 0, flags 64.
	 */
	private static int[] defaultAnim = { 1, 0, 0, 64 };
	public static int ridingMode = 1;
	public static int turnCounter = 0;
	public static int moveMode;
	static boolean riding = false;
	static boolean attackLocked = false;
	static boolean firePetOut = false;
	/**
	 * While true, the kind 8 chase moves horizontally until the actor is within 5 pixels of the
	 * player's x, and a horizontal collision (flags 4 or 8) clears it. Once it is false, the chase
	 * moves vertically first, and nothing shown sets it true again.
	 */
	private boolean axisPending = true;
	private static int capturedAnim = -1;
	private static int capturedState = -1;
	public static int opponentsLeft;
	public boolean selected;
	private static int[] walkAnimTable = { 1, 0, 0, 2 };
	private int cooldownLeft = 0;
	private int cooldownRight = 0;
	private static int swapTicks;
	private static Actor shot;
	private static int shotCounter;
	/**
	 * 11 or 12 picks the active companion; 110 and 120 mark a swap in progress until swapTicks
	 * reaches 5.
	 */
	static int petKind = 11;
	private int wanderStep = 0;
	private boolean wanderUp;
	private boolean returning;
	/**
	 * Pixel y 150 in fixed point; a returning pet glides back to this height.
	 */
	private static int groundY;
	private int riseDistance = 0;
	private boolean ready = true;
	private static int[] frameTable = { 1, 0, 0, 0 };
	/**
	 * Pairs of kind and number of variants; animFor adds up the counts before a kind to find its
	 * first row in sequenceData.
	 */
	private static int[] entries = new int[] { 8, 2, 10, 1, 13, 1, 16, 1, 17, 1, 14, 1, 15, 1, 18, 6 };
	/**
	 * Five animation ids per variant row, one per step; -1 means no animation for that step.
	 */
	private static int[] sequenceData = new int[] { 0, 3, -1, -1, -1, 6, 9, -1, -1, -1, 0, 1, 2, 4, -1, 0, 1, 5, 2, -1, 0,
			1, 2, 3, -1, 0, 1, 3, 2, -1, 0, 1, 2, 7, 9, 0, 3, 6, -1, 12, 0, 3, -1, -1, 6, 8, 11, -1, -1, -1, 14, 17, -1,
			-1, -1, 20, 23, -1, -1, -1, 27, 28, -1, -1, -1, 33, 34, -1, -1, -1 };
	private static int[] upFrames = { 0, 1, 2, 3, 4, 5 };
	private static int[] downFrames = { 6, 7, 8, 9, 10, 11 };
	private int lastDir;
	private int prevDir = 5;
	private int walkAnim;
	/**
	 * triggerDist is the pixel range at which an idle opponent engages; chaseDist is the spacing
	 * it keeps, and its value also chooses the attack routine.
	 */
	private int triggerDist;
	private int chaseDist;
	private int hitStreak = 0;
	private int retreatCount;
	private boolean canSpawn = true;
	/**
	 * Player x captured when a kind 17 grab spawns; state 65 pins the player to it.
	 */
	private static int lockedX;
	private int tickCount;
	/**
	 * Alternates between 1 and -1 on every hit, so successive damage numbers are drawn at
	 * different heights.
	 */
	private int flipSide = 1;
	private boolean crossedThreshold = false;
	private static int prevX;
	private static int prevY;
	private static int halfHeight;
	private static int halfWidth;
	/**
	 * Bit 4 means blocked moving right, 8 blocked moving left, 16 blocked moving down and 32
	 * blocked moving up; it is cleared at the start of every move.
	 */
	public int collisionFlags;
	private static short[] bounds = new short[4];
	private static short[] movedBounds = new short[4];
	private static int[] pushOffset = new int[2];
	/**
	 * Row of GameCanvas.animPaths that animate follows; -1 after reset.
	 */
	int routeIndex = -1;
	int routeStep = 0;
	int pathFlags;
	private static byte[] pathData;

	/**
	 * Attaches the image or sprite of this kind to the actor's Animation, defaults depth to the
	 * pixel y, and applies per-kind setup. spawn calls it after setting kind, frames and facing.
	 */
	public final void initKind() {
		if (GameCanvas.images[this.kind] != null) {
			this.frames.image = GameCanvas.images[this.kind];
		} else if (GameCanvas.sprites[this.kind] != null) {
			this.frames.sprite = GameCanvas.sprites[this.kind];
		}
		this.depth = this.posY >> 8;
		switch (this.kind) {
		case 4:
		case 5: {
			if (this.kind == 4) {
				this.setState(2, -1, -1, -1);
				this.applyFlags();
			}

			Actor anchor;
			// Kinds 4 and 5 sort one step deeper than the actor named by pathPoints[0], or by
			// their own y when that actor is not found.
			if ((anchor = GameCanvas.getActorById(this.pathPoints[0])) != null) {
				this.depth = (anchor.posY >> 8) + 1;
				break;
			}
			this.depth = this.posY >> 8;
			return;
		}
		case 8: {
			this.animState = 1;
			// Animation ids below 6 select route 2, which makes frameFor use the up frames; the
			// others use route 0 and the down frames.
			if (this.animId < 6) {
				this.route = 2;
			} else {
				this.route = 0;
			}

			this.setState(1, 2, 0, 64);
			this.waitTime = 10;
			return;
		}
		case 10: {
			// Opponent setup: flag 2 lets notifyTouch hurt the player, and clearing the shared
			// engaged flag puts every idle opponent back on watch.
			this.animTable = frameTable;
			this.animState = 1;
			this.flagBits |= 2;
			engaged = false;
			this.hitStreak = 0;
			this.walkAnim = 1;
			this.triggerDist = 100;
			this.chaseDist = 60;
			return;
		}
		case 11:
		case 12: {
			// Kinds 11 and 12 get a fresh four-slot stat array with only slot 1 set; the petStats
			// are cleared so nothing carries over from a pooled reuse.
			this.stats = new int[4];
			this.stats[1] = 123456;
			this.flagBits |= 1;
			this.animState = 0;
			// Every kind 11 or 12 init resets the shared pet rest height.
			groundY = 38400;

			for (int index = 0; index < 4; ++index) {
				this.petStats[index] = 0;
			}

			return;
		}
		case 13: {
			if (this.animId != 4) {
				this.animTable = frameTable;
				this.animState = 1;
				this.flagBits |= 2;
				engaged = false;
				this.hitStreak = 0;
				this.walkAnim = 1;
				this.triggerDist = 300;
				this.chaseDist = 100;
				return;
			}
			this.flagBits |= 2;
			break;
		}
		case 14:
			// The kind 14 fight player gets empty stat arrays here; startLevel fills them
			// afterwards from worldPlayer.
			this.stats = new int[4];
			this.maxStats = new int[4];
			this.flagBits |= 1;
			this.animTable = walkAnimTable;
			this.animState = 1;
			return;
		case 15: {
			// The map player keeps 11 stat slots, but only the first four are mirrored into
			// maxStats and copied by copyStats.
			this.stats = new int[11];
			this.maxStats = new int[4];
			this.stats[0] = 2000;
			this.stats[1] = 2000;
			this.stats[2] = 30;
			this.stats[2] = 100;
			moveMode = 0;
			nextLevelExp = 1000;

			for (int index = 0; index < 4; ++index) {
				combatStats[index] = 0;
			}

			for (int index = 0; index < 3; ++index) {
				scoreTable[index] = 20 * (index + 1);
			}

			System.arraycopy(this.stats, 0, this.maxStats, 0, 4);
			// Only the first kind 15 actor becomes the player. Animation id 26 skips playing row 0
			// and just enters state 1.
			if (player == null) {
				this.animTable = defaultAnim;
				player = this;
				if (this.animId != 26) {
					player.playFrame(0);
					break;
				}
				player.animState = 1;
			}

			return;
		}
		case 16: {
			if (this.animId != 5) {
				this.animTable = frameTable;
				this.animState = 1;
				this.flagBits |= 2;
				engaged = false;
				this.hitStreak = 0;
				this.walkAnim = 1;
				this.triggerDist = 300;
				this.chaseDist = 50;
				break;
			}
			this.flagBits |= 2;
			return;
		}
		case 17: {
			if (this.animId != 5 && this.animId != 7) {
				this.animTable = frameTable;
				this.animState = 1;
				this.flagBits |= 2;
				engaged = false;
				this.hitStreak = 0;
				this.walkAnim = 1;
				this.triggerDist = 300;
				this.chaseDist = 80;
				break;
			}
			this.flagBits |= 2;
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Drops the frame table and, if the actor was active, marks it inactive; callers can tell a
	 * double release by the false result.
	 */
	final boolean release() {
		if (frames != null) {
			frames = null;
		}

		// A negative shellId means the actor is not active, so nothing is released and false
		// tells the caller so.
		if (this.shellId < 0) {
			return false;
		} else {
			this.shellId = -1;
			return true;
		}
	}

	/**
	 * Mirrors the x offset for a left-facing spawn, so dx 11520 puts the new actor 45 pixels ahead
	 * of this one whichever way it faces.
	 */
	private Actor spawnRelative(int kind, int anim, boolean left, int dx, int dy) {
		return spawn(kind, anim, this.posX + (left ? -dx : dx), this.posY + dy, left);
	}

	/**
	 * An anim of -1 skips setAnim, which leaves frameIndex and velocities from the pooled object's
	 * previous use until initKind or a later state change sets them.
	 */
	static Actor spawn(int kind, int anim, int x, int y, boolean left) {
		Actor actor;
		(actor = GameCanvas.activateActor(-1, true)).posX = x;
		actor.posY = y;
		actor.kind = kind;
		actor.frames = GameCanvas.actors[kind];
		actor.facingLeft = left;
		if (anim != -1) {
			actor.setAnim(anim, true);
		}

		// initKind runs after kind, frames and facing are set, because its per-kind setup reads all
		// three.
		actor.initKind();
		return actor;
	}

	/**
	 * Turning left negates velX and accelX; turning right leaves their signs as they are.
	 */
	private void setFacing(boolean facing) {
		this.facingLeft = facing;
		if (this.facingLeft) {
			this.velX = -this.velX;
			this.accelX = -this.accelX;
		}

	}

	/**
	 * With the same animation and no force, playback keeps its place but applyFlags still reloads
	 * velocities, so calling this again restarts motion from the table values.
	 */
	private void setAnim(int anim, boolean force) {
		if (this.animId != anim || force) {
			if (anim < 0) {
				return;
			}

			this.frameEnded = false;
			this.animId = anim;
			this.frameStep = 0;
			this.frameTick = 0;
			this.loadFrame();
		}

		this.applyFlags();
	}

	private void loadFrame() {
		// Each sequence row holds (frame, duration) byte pairs; a negative frame byte is wrapped
		// into 0 to 255, so -2 becomes frame 254.
		this.frameIndex = this.frames.sequences[this.animId][this.frameStep << 1];
		if (this.frameIndex < 0) {
			this.frameIndex += 256;
		}

		this.frameDuration = this.frames.sequences[this.animId][(this.frameStep << 1) + 1];
	}

	private void applyFlags() {
		// velocityTable holds four entries per move index: x speed, y speed, x acceleration and y
		// acceleration. Facing left negates both x values.
		if ((this.animFlags & 32) == 0) {
			byte moveIndex = this.frames.moveIndex[this.animId];
			if ((this.animFlags & 8) == 0) {
				this.velX = 0;
				this.accelX = 0;
				this.velX = this.frames.velocityTable[moveIndex << 2];
				if (this.facingLeft) {
					this.velX = -this.velX;
				}

				this.accelX = this.frames.velocityTable[(moveIndex << 2) + 2];
				if (this.facingLeft) {
					this.accelX = -this.accelX;
				}
			} else {
				this.accelX = 0;
			}

			if ((this.animFlags & 16) == 0) {
				this.velY = 0;
				this.accelY = 0;
				this.velY = this.frames.velocityTable[(moveIndex << 2) + 1];
				this.accelY = this.frames.velocityTable[(moveIndex << 2) + 3];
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

	public final void setState(int state, int anim, int defState, int flags) {
		this.setStateFull(state, anim, defState, flags, false);
	}

	/**
	 * An argument of -1 leaves that part unchanged. The flag test reads the flags argument itself,
	 * and -1 has bit 64 set, so passing -1 flags with an animation also adds the facing offset.
	 * stateTicks restarts in every case.
	 */
	public final void setStateFull(int state, int anim, int defState, int flags, boolean reset) {
		if (state >= 0) {
			this.previousAnimState = this.animState;
			this.animState = state;
		}

		if (flags != -1) {
			this.animFlags = flags;
		}

		if (anim >= 0) {
			if ((flags & 64) != 0) {
				anim += this.facingOffset();
			}

			this.setAnim(anim, reset);
		}

		if (defState != -1) {
			this.defaultState = defState;
		}

		this.stateTicks = 0;
	}

	/**
	 * Row index is multiplied by 4 into animTable, so row 2 reads entries 8 to 11; index -1 uses
	 * defaultState. Both setAnim calls force a restart.
	 */
	public final void playFrame(int index) {
		if (index == -1) {
			index = this.defaultState;
		}

		this.previousAnimState = this.animState;
		this.animState = animTable[index << 2];
		this.animFlags = animTable[(index << 2) + 3];
		if (animTable[(index << 2) + 1] >= 0) {
			if (index == 0) {
				if ((this.animFlags & 64) != 0) {
					this.setAnim(animTable[(index << 2) + 1] + this.facingOffset(), true);
				} else {
					this.setAnim(animTable[(index << 2) + 1], true);
				}
			} else if ((this.animFlags & 64) != 0) {
				this.setAnim(animTable[(index << 2) + 1] + this.facingOffset(), true);
			} else {
				this.setAnim(animTable[(index << 2) + 1], true);
			}
		}

		this.defaultState = animTable[(index << 2) + 2];
		this.stateTicks = 0;
	}

	/**
	 * Returns 1 for up and 2 for down. Any other direction returns 0 and also sets facingLeft: bit
	 * 4 faces right and everything else faces left.
	 */
	private int facingOffset() {
		if ((this.direction & 2) != 0) {
			return 1;
		} else if ((this.direction & 8) != 0) {
			return 2;
		} else if ((this.direction & 4) != 0) {
			this.facingLeft = false;
			return 0;
		} else {
			this.facingLeft = true;
			return 0;
		}
	}

	/**
	 * Clears the slot table entry and every per-use field, so a pooled actor starts clean; it
	 * always returns false.
	 */
	final boolean reset() {
		if (this.selected) {
			for (int slot = 0; slot < GameCanvas.actorSlots.length; ++slot) {
				if (GameCanvas.actorSlots[slot] == this) {
					GameCanvas.actorSlots[slot] = null;
				}
			}
		}

		this.routeIndex = -1;
		this.pathFlags = 0;
		this.animState = -1;
		this.lastFrame = -1;
		this.animTable = null;
		this.flagBits = 0;
		this.animFlags = 0;
		this.frameEnded = false;
		this.tickCount = 0;
		this.stats = null;
		this.maxStats = null;
		this.selected = false;
		this.stateTicks = 0;
		this.route = 0;
		this.glowLevel = 0;
		this.glowPhase = 0;
		this.lastHit = 0;
		this.depth = 0;
		this.frames = null;
		return false;
	}

	/**
	 * Refuses an actor that is already active, because a non-negative shellId marks it in use.
	 */
	final boolean enter(int shell, int node) {
		// Record layout after two skipped bytes: kind, animation, four flag bytes (bit 1 facing
		// left, bit 2 flipped vertically), depth, a byte whose half is the point count, x and y
		// pixel shorts, eight skipped bytes, then one short per point. A count byte of 6 gives
		// three points.
		if (this.shellId >= 0) {
			return false;
		} else {
			this.actorId = node;
			this.reset();
			if (node >= 0) {
				byte[] block = GameCanvas.dataBlock;
				int pos = GameCanvas.dataOffsets[node];
				pos += 2;
				this.kind = block[pos++];
				this.frames = GameCanvas.actors[this.kind];
				this.animId = block[pos++];
				int flags = GameCanvas.readBigEndian(block, pos, 4);
				pos += 4;
				this.facingLeft = (flags & 1) != 0;
				this.flipVertical = (flags & 2) != 0;
				this.depth = block[pos++];
				int count = block[pos++] >> 1;
				this.pathPoints = new short[count];
				this.posX = GameCanvas.readBigEndian(block, pos, 2) << 8;
				this.homeX = this.posX;
				pos += 2;
				this.posY = GameCanvas.readBigEndian(block, pos, 2) << 8;
				this.homeY = this.posY;
				pos += 2;
				pos += 8;
				if (count > 0) {
					for (int index = 0; index < count; index++) {
						this.pathPoints[index] = (short) GameCanvas.readBigEndian(block, pos, 2);
						pos += 2;
					}
				}

				this.setAnim(this.animId, true);
			}

			// shellId is set last, so an actor only counts as active once it is fully loaded.
			this.shellId = shell;
			return true;
		}
	}

	/**
	 * Part 0 and part 1 are the two four-short boxes kept per frame, eight shorts in all. Part 2
	 * copies a fixed rectangle from GameCanvas.sectorRects chosen by actorId.
	 */
	private short[] frameRect(int part, short[] rect) {
		// Each frame has eight shorts in frames.rects. Facing left mirrors the x extents around
		// the origin, so -4..10 becomes -10..4, and the box is then moved to the actor's pixel
		// position. Part 0 or 1 returns null when frames is null.
		int base = this.frameIndex << 3;
		if (part != 2) {
			if (this.frames == null) {
				return null;
			}

			System.arraycopy(this.frames.rects, base + (part == 0 ? 0 : 4), rect, 0, 4);
			if (this.facingLeft) {
				short left = rect[0];
				rect[0] = (short) (-rect[2]);
				rect[2] = (short) (-left);
			}

			if (this.flipVertical) {
				short top = rect[1];
				rect[1] = (short) (-rect[3]);
				rect[3] = (short) (-top);
			}

			GameCanvas.offsetRect(rect, this.posX >> 8, this.posY >> 8);
		} else {
			System.arraycopy(GameCanvas.sectorRects, this.actorId << 2, rect, 0, 4);
		}

		return rect;
	}

	private boolean hitsRect(short[] rect) {
		// An empty rectangle never hits anything, and the strict comparisons mean boxes that only
		// share an edge do not overlap. This actor's part 0 box is left in scratchRect, which
		// moveWithCollisions reads straight after a hit.
		if (rect[0] == rect[2] && rect[1] == rect[3]) {
			return false;
		} else {
			this.frameRect(0, scratchRect);
			return scratchRect[0] == scratchRect[2] && scratchRect[1] == scratchRect[3] ? false
					: scratchRect[0] < rect[2] && scratchRect[1] < rect[3] && scratchRect[2] > rect[0]
							&& scratchRect[3] > rect[1];
		}
	}

	public final boolean overlaps(short[] rect) {
		// Same overlap test as hitsRect, but against a fixed 10 by 10 pixel box centred on the
		// actor instead of its frame box.
		if (rect[0] == rect[2] && rect[1] == rect[3]) {
			return false;
		} else {
			scratchRect[0] = (short) ((this.posX >> 8) - 5);
			scratchRect[1] = (short) ((this.posY >> 8) - 5);
			scratchRect[2] = (short) ((this.posX >> 8) + 5);
			scratchRect[3] = (short) ((this.posY >> 8) + 5);
			return scratchRect[0] == scratchRect[2] && scratchRect[1] == scratchRect[3] ? false
					: scratchRect[0] < rect[2] && scratchRect[1] < rect[3] && scratchRect[2] > rect[0]
							&& scratchRect[3] > rect[1];
		}
	}

	public final void paint(Graphics graphics) {
		if (this.kind == 20) {
			return;
		}

		if (this.glowLevel == 1) {
			GameCanvas.actors[1].drawFrame(0, 1 + this.glowPhase, (this.posX >> 8) - GameCanvas.cameraX,
					(this.posY >> 8) - GameCanvas.cameraY - 30, false, false);
		}

		// The clip is reset to the full 240 by 320 area each time, so an earlier clip from another
		// draw call does not cut this actor.
		graphics.setClip(0, 0, 240, 320);
		if (this.kind == 15) {
			// While riding, the windPet's current frame is drawn 20 pixels below the kind 15 actor.
			if (windPet != null && riding) {
				windPet.frames.drawFrame(-1, windPet.frameIndex, (this.posX >> 8) - GameCanvas.cameraX,
						(this.posY >> 8) - GameCanvas.cameraY + 20, windPet.facingLeft, windPet.flipVertical, graphics);
			}

			this.frames.drawFrame(-1, this.frameIndex, (this.posX >> 8) - GameCanvas.cameraX,
					(this.posY >> 8) - GameCanvas.cameraY, this.facingLeft, this.flipVertical, graphics);
		} else if (this.kind == 14) {
			this.frames.drawFrame(-1, this.frameIndex, (this.posX >> 8) - GameCanvas.cameraX,
					(this.posY >> 8) - GameCanvas.cameraY, this.facingLeft, this.flipVertical, graphics);
		} else if (this.kind == 14) {
			this.frames.drawFrame(0, this.frameIndex, (this.posX >> 8) - GameCanvas.cameraX,
					(this.posY >> 8) - GameCanvas.cameraY, this.facingLeft, this.flipVertical, graphics);
		}

		// Kinds 11 and 12 are drawn in render mode 2 only when they match petKind, and
		// otherwise only when not riding; every other kind is always drawn here.
		if (this.kind != 11 && this.kind != 12 || (GameCanvas.renderMode == 2 ? petKind == this.kind : !riding)) {
			this.frames.drawFrame(-1, this.frameIndex, (this.posX >> 8) - GameCanvas.cameraX,
					(this.posY >> 8) - GameCanvas.cameraY, this.facingLeft, this.flipVertical, graphics);
		}

		// frameTick is only advanced while it is non-negative. A frame with duration 3 is shown
		// for three paints before the next step loads.
		if (this.frameTick >= 0) {
			++this.frameTick;
		}

		// advance to the next frame once the current one has been shown long enough
		if (this.frameTick >= this.frameDuration) {
			++this.frameStep;
			if (this.frameStep >= this.frames.frameCounts[this.animId]) {
				// Past the last step the sequence wraps to step 0, or with flag 4 stays on the
				// last step. frameEnded is set in both cases and stays set until setAnim starts a
				// new animation.
				if ((this.animFlags & 4) == 0) {
					this.frameStep = 0;
				} else {
					--this.frameStep;
				}

				this.frameEnded = true;
			}

			this.frameTick = 0;
			this.loadFrame();
		}

	}

	/**
	 * Returns 2 when the player is right of and above this actor (smaller y), 3 when neither, 4
	 * when right but not above, and 1 when above but not right. Equal coordinates count as not
	 * right and not above.
	 */
	private int quadrant() {
		int right;
		if (player.posX - this.posX > 0) {
			right = 1;
		} else {
			right = 0;
		}

		int above;
		if (player.posY - this.posY < 0) {
			above = 1;
		} else {
			above = 0;
		}

		if (right != 0 && above != 0) {
			return 2;
		} else if (right == 0 && above == 0) {
			return 3;
		} else {
			return right != 0 ? 4 : 1;
		}
	}

	/**
	 * Each head method picks a directional frame from the route's frame set and sets state 0.
	 */
	private void headUp() {
		this.facingLeft = false;
		this.setState(0, frameFor(this.route, 4), 0, 0);
	}

	private void headDown() {
		this.facingLeft = false;
		this.setState(0, frameFor(this.route, 5), 0, 0);
	}

	private void headLeft() {
		this.facingLeft = true;
		this.setState(0, frameFor(this.route, 3), 0, 0);
	}

	/**
	 * Left and right use the same side frame; only facingLeft tells them apart when drawing.
	 */
	private void headRight() {
		this.facingLeft = false;
		this.setState(0, frameFor(this.route, 3), 0, 0);
	}

	/**
	 * snap 0 stores the target in fixed point and enters state 10, so tick walks there. A zero x
	 * or y stores the raw values even when snap is non-zero.
	 */
	public final void setTarget(int x, int y, int anim, int snap) {
		this.setAnim(anim, true);
		if (x == 0 || y == 0) {
			this.targetX = x;
			this.targetY = y;
		}

		if (snap == 0) {
			this.targetX = x << 8;
			this.targetY = y << 8;
			this.setState(10, -1, -1, -1);
		}

	}

	/**
	 * The longer axis wins and ties go vertical. With the target 10 pixels left and 3 pixels down,
	 * the result is 1 and the actor turns left.
	 */
	private int directionToward() {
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
	 * capturedAnim holds the animation id and capturedState the state; kind 18 reads them back.
	 */
	public static void captureTarget(Actor target) {
		capturedAnim = target.animId;
		capturedState = target.animState;
	}

	private void walkToTarget(int arriveState) {
		// Speed is 512, two pixels per tick. Arrival means both axes are within 1280 (five
		// pixels).
		this.velX = 512;
		this.velY = 512;
		if (Math.abs(this.posX - this.targetX) < 1280 && Math.abs(this.posY - this.targetY) < 1280) {
			if (this == player) {
				this.playFrame(0);
			} else if (arriveState == 2) {
				this.setState(arriveState, animFor(this.kind, this.route, 0), -1, 64);
			} else {
				this.setState(arriveState, -1, -1, -1);
			}
		} else {
			// When one axis is closer than one step, it is snapped to the target so the walk never
			// overshoots, and the animation is refreshed for the remaining axis.
			if (Math.abs(this.posX - this.targetX) < this.velX) {
				this.posX = this.targetX;
				this.direction = this.directionToward();
				this.setState(-1, animFor(this.kind, this.route, 1), -1, 64);
				if (this.velY == 0) {
					this.velY = 256;
				}
			} else if (Math.abs(this.posY - this.targetY) < this.velY) {
				this.posY = this.targetY;
				this.direction = this.directionToward();
				this.setState(-1, animFor(this.kind, this.route, 1), -1, 64);
				if (this.velX == 0) {
					this.velX = 512;
				}
			}

			// Movement is along one axis at a time: the velocity on the other axis is zeroed, so
			// the path is L-shaped.
			this.direction = this.directionToward();
			if ((this.direction & 1) != 0) {
				this.velX = -Math.abs(this.velX);
				this.velY = 0;
			} else if ((this.direction & 4) != 0) {
				this.velX = Math.abs(this.velX);
				this.velY = 0;
			} else if ((this.direction & 2) != 0) {
				this.velY = -Math.abs(this.velY);
				this.velX = 0;
			} else if ((this.direction & 8) != 0) {
				this.velY = Math.abs(this.velY);
				this.velX = 0;
			}

		}
	}

	/**
	 * Dispatches per kind to a state machine for the kinds on the tile map (6, 8, 11, 12, 15, 18);
	 * the others do nothing but update depth and counters here. Kind 11 leaves through the
	 * labelled break and still reaches the common tail.
	 */
	public final void tick() {
		kindSwitch: switch (this.kind) {
		case 6: {
			switch (this.animState) {
			case 3:
				if (firePetOut) {
					// Kind 6 reacts only while firePetOut is set and the player's second frame
					// box touches it; it then plays its next animation once and holds the last
					// frame.
					player.frameRect(1, tempRect);
					if (this.hitsRect(tempRect)) {
						this.animFlags = 4;
						this.setAnim(this.animId + 1, true);
					}
				}
				break;
			default:
				break;
			}
			break;
		}
		case 8: {
			switch (this.animState) {
			case 0: {
				// The player must be within 100 pixels of this actor's home point on both axes
				// before it chases; otherwise it wanders around home.
				if (Math.abs(player.posX - this.homeX) >> 8 <= 100 && Math.abs(player.posY - this.homeY) >> 8 <= 100) {
					// measures the actor against its own position, so this always holds
					if (Math.abs(this.posX - this.posX) >> 8 <= 80 && Math.abs(this.posY - this.posY) >> 8 <= 80) {
						if (this.axisPending) {
							if ((this.collisionFlags & 12) != 0) {
								this.axisPending = false;
							}
							switch (this.quadrant()) {
							case 1:
								if (Math.abs(player.posX - this.posX) >> 8 <= 5) {
									this.headUp();
									break;
								}
								this.headLeft();
								break;
							case 2:
								if (Math.abs(player.posX - this.posX) >> 8 <= 5) {
									this.headUp();
									break;
								}
								this.headRight();
								break;
							case 3:
								if (Math.abs(player.posX - this.posX) >> 8 <= 5) {
									this.headDown();
									break;
								}
								this.headLeft();
								break;
							case 4:
								if (Math.abs(player.posX - this.posX) >> 8 <= 5) {
									this.headDown();
									break;
								}
								this.headRight();
								break;
							default:
								break;
							}
							break;
						}
						if ((this.collisionFlags & 48) != 0) {
							this.axisPending = false;
						}
						switch (this.quadrant()) {
						case 1:
							if (Math.abs(player.posY - this.posY) >> 8 <= 5) {
								this.headLeft();
								break;
							}
							this.headUp();
							break;
						case 2:
							if (Math.abs(player.posY - this.posY) >> 8 <= 5) {
								this.headRight();
								break;
							}
							this.headUp();
							break;
						case 3:
							if (Math.abs(player.posY - this.posY) >> 8 <= 5) {
								this.headLeft();
								break;
							}
							this.headDown();
							break;
						case 4:
							if (Math.abs(player.posY - this.posY) >> 8 <= 5) {
								this.headRight();
								break;
							}
							this.headDown();
							break;
						default:
							break;
						}
					}
					break;
				}

				// A wanderer inside 30 pixels of home with no collision keeps its current heading.
				if (Math.abs(this.posX - this.homeX >> 8) <= 30 && Math.abs(this.posY - this.homeY >> 8) <= 30
						&& (this.collisionFlags & 60) == 0) {
					break;
				}

				// Between 30 and 35 pixels out, the actor is pushed 5 pixels back and picks a new
				// random heading. At 32 pixels right of home it turns left and steps back to 27.
				if (Math.abs(this.posX - this.homeX >> 8) < 35 && Math.abs(this.posY - this.homeY >> 8) < 35) {
					if (this.posX - this.homeX >> 8 > 30) {
						this.headLeft();
						this.posX -= 1280;
					} else if (this.posX - this.homeX >> 8 < -30) {
						this.headRight();
						this.posX += 1280;
					} else if (this.posY - this.homeY >> 8 > 30) {
						this.headUp();
						this.posY -= 1280;
					} else if (this.posY - this.homeY >> 8 < -30) {
						this.headDown();
						this.posY += 1280;
					}

					int choice;
					// Rerolls until the pick differs from both lastDir and prevDir, so the actor
					// never repeats either of its last two headings; a pick with no case leaves
					// the heading unchanged.
					for (choice = GameCanvas.randomRange(0, 4); choice == this.lastDir
							|| choice == this.prevDir; choice = GameCanvas.randomRange(0, 4)) {
					}

					switch (choice) {
					case 0:
						this.prevDir = this.lastDir;
						this.lastDir = 0;
						this.headUp();
						break;
					case 1:
						this.prevDir = this.lastDir;
						this.lastDir = 1;
						this.headDown();
						break;
					case 2:
						this.prevDir = this.lastDir;
						this.lastDir = 2;
						this.headLeft();
						break;
					case 3:
						this.prevDir = this.lastDir;
						this.lastDir = 3;
						this.headRight();
						break;
					default:
						break;
					}
					break;
				}

				// 35 pixels or more from home, the actor only turns back toward it without a
				// sidestep.
				if (this.posX - this.homeX >> 8 > 30) {
					this.headLeft();
					break;
				}

				if (this.posX - this.homeX >> 8 < -30) {
					this.headRight();
					break;
				}

				if (this.posY - this.homeY >> 8 > 30) {
					this.headUp();
					break;
				}

				if (this.posY - this.homeY >> 8 < -30) {
					this.headDown();
				}
				break;
			}
			case 1:
				if (!GameCanvas.focusMode) {
					this.setState(0, frameFor(this.route, 3), 0, 64);
				}
				break;
			default:
				break;
			}

			// When a flag 2 animation finishes, the row in defaultState is replayed before
			// movement.
			if (this.frameEnded && (this.animFlags & 2) != 0) {
				this.playFrame(this.defaultState);
			}

			this.moveWithCollisions();
			break;
		}
		case 11: {
			// The stepping below runs only while the canvas is not locked. Kind 11 removes itself
			// as soon as firePetOut is cleared.
			if (!GameCanvas.focusMode) {
				switch (this.kind) {
				case 11:
					if (!firePetOut) {
						GameCanvas.deactivateActor(this.shellId);
						break kindSwitch;
					}
					break;
				default:
					break;
				}

				switch (this.animState) {
				case 0:
					// The pet trails on the opposite side of the player's heading: it closes in 5
					// pixels per tick until it is 25 pixels off on each axis (6400), then is
					// clamped there.
					switch (player.direction) {
					case 1:
						this.setFacing(true);
						this.setState(0, 0, 0, 0);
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
							this.setState(0, 2, 0, 0);
							this.posY += 1280;
						} else {
							this.setState(0, 1, 0, 0);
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
						this.setState(0, 0, 0, 0);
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
							this.setState(0, 1, 0, 0);
							this.posY -= 1280;
						} else {
							this.setState(0, 2, 0, 0);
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
		}
		case 12: {
			if (!GameCanvas.focusMode) {
				// Kind 12 lives only while riding is set; it then sits 20 pixels below the
				// player (5120 is 20 pixels).
				if (!riding) {
					GameCanvas.deactivateActor(this.shellId);
					break;
				}

				switch (this.animState) {
				case 0:
					switch (player.direction) {
					case 1:
						this.setFacing(true);
						this.setState(0, 0, 0, 0);
						this.posX = player.posX;
						this.posY = player.posY + 5120;
						break;
					case 2:
						this.setFacing(false);
						this.setState(0, 2, 0, 0);
						this.posX = player.posX;
						this.posY = player.posY + 5120;
						break;
					case 4:
						this.setFacing(false);
						this.setState(0, 0, 0, 0);
						this.posX = player.posX;
						this.posY = player.posY + 5120;
						break;
					case 8:
						this.setFacing(false);
						this.setState(0, 1, 0, 0);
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
		}
		case 15: {
			if (!GameCanvas.focusMode && Effects.lastTextLine == -1) {
				switch (this.animState) {
				case 0:
					// While a direction key is held, only a change of direction restarts the walk
					// animation. With no key of mask 15 held, the player returns to row 0.
					if (GameCanvas.isKeyHeld(4) && this.direction != 1) {
						this.direction = 1;
						this.setFacing(true);
						this.setState(0, 3, 0, 0);
						this.velX = -Math.abs(this.velX);
						break;
					}
					if (GameCanvas.isKeyHeld(8) && this.direction != 4) {
						this.direction = 4;
						this.setState(0, 3, 0, 0);
						this.setFacing(false);
						this.velX = Math.abs(this.velX);
						break;
					}
					if (GameCanvas.isKeyHeld(1) && this.direction != 2) {
						this.direction = 2;
						this.setState(0, 4, 0, 0);
						break;
					}
					if (GameCanvas.isKeyHeld(2) && this.direction != 8) {
						this.direction = 8;
						this.setState(0, 5, 0, 0);
						break;
					}
					if (!GameCanvas.isKeyHeld(15)) {
						this.playFrame(0);
					}
					break;
				case 1:
					if (Effects.dialogOpen) {
						Effects.dialogOpen = false;
					}
					if (GameCanvas.isKeyPressed(4) && !GameCanvas.focusMode) {
						this.direction = 1;
						this.setFacing(true);
						this.setState(0, 3, 0, 0);
						this.velX = -Math.abs(this.velX);
						break;
					}
					if (GameCanvas.isKeyPressed(8) && !GameCanvas.focusMode) {
						this.direction = 4;
						this.setState(0, 3, 0, 0);
						this.setFacing(false);
						this.velX = Math.abs(this.velX);
						break;
					}
					if (GameCanvas.isKeyPressed(1) && !GameCanvas.focusMode) {
						this.direction = 2;
						this.setState(0, 4, 0, 0);
						break;
					}
					if (GameCanvas.isKeyPressed(2) && !GameCanvas.focusMode) {
						this.direction = 8;
						this.setState(0, 5, 0, 0);
						break;
					}
					// Key 1048576 enters state 51, which returns to state 1 when its animation
					// ends.
					if (GameCanvas.isKeyPressed(1048576) && !GameCanvas.focusMode) {
						this.setState(51, -1, -1, -1);
						break;
					}
					// The action key toggles the companion. It needs stats[1] above zero, unlock
					// flag 8 and riding clear. Kind 11 sets firePetOut; kind 12 sets riding and
					// enters state 20.
					if (GameCanvas.isKeyPressed(16) && !GameCanvas.focusMode && this.stats[1] > 0) {
						if ((Effects.stateFlags & 8) != 0 && !riding) {
							if (firePetOut) {
								firePetOut = false;
								break;
							}
							switch (petKind) {
							case 11:
								firePetOut = true;
								this.spawnRelative(11, 0, this.facingLeft, 0, 5120);
								break;
							case 12:
								riding = true;
								windPet = this.spawnRelative(12, 0, this.facingLeft, 0, 5120);
								this.facingLeft = false;
								this.setState(20, 16, 0, 64);
								moveMode = ridingMode;
								break;
							default:
								break;
							}
						}
						break;
					}
					// The Effects mode toggle is refused while either companion is out.
					if (GameCanvas.isKeyPressed(32768) && !riding && !firePetOut) {
						Effects.toggleMode();
					}
					break;
				case 10:
					this.walkToTarget(1);
					break;
				case 11:
					if (this.frameEnded) {
						this.setState(1, -1, -1, -1);
					}
					break;
				case 20:
					// While riding, direction keys play animations 19 to 21 in state 21, which
					// falls back to state 20 as soon as no key of mask 15 is held.
					if (GameCanvas.isKeyPressed(4) && !GameCanvas.focusMode) {
						this.direction = 1;
						this.setState(21, 19, 0, 0);
						this.facingLeft = true;
						this.velX = -Math.abs(this.velX);
						break;
					}
					if (GameCanvas.isKeyPressed(8) && !GameCanvas.focusMode) {
						this.direction = 4;
						this.setState(21, 19, 0, 0);
						this.facingLeft = false;
						this.velX = Math.abs(this.velX);
						break;
					}
					if (GameCanvas.isKeyPressed(1) && !GameCanvas.focusMode) {
						this.direction = 2;
						this.facingLeft = false;
						this.setState(21, 20, 0, 0);
						break;
					}
					if (GameCanvas.isKeyPressed(2) && !GameCanvas.focusMode) {
						this.direction = 8;
						this.facingLeft = false;
						this.setState(21, 21, 0, 0);
						break;
					}
					if (GameCanvas.isKeyPressed(16) && !GameCanvas.focusMode) {
						// Leaving the riding state is allowed only where there is no collision
						// under the player.
						if (GameCanvas.getTileAtPixel(this.posX, this.posY) == -1) {
							riding = false;
							this.setState(1, 0, 0, 64);
							moveMode = 0;
						}
					}
					break;
				case 21:
					if (!GameCanvas.isKeyHeld(15) && !GameCanvas.focusMode) {
						this.facingLeft = false;
						this.setState(20, 16, 0, 64);
					}
					break;
				case 51:
					if (this.frameEnded) {
						this.setState(1, -1, -1, -1);
					}
					break;
				default:
					break;
				}

				if (this.frameEnded && (this.animFlags & 2) != 0) {
					this.playFrame(this.defaultState);
				}

				this.moveWithCollisions();
			}
			break;
		}
		case 18: {
			switch (this.animState) {
			case 10:
				this.walkToTarget(99);
				break;
			case 11:
				// Waits over 50 ticks and for the text to close, then restores the state captured
				// by captureTarget, or the previous state if nothing was captured. The capture is
				// cleared after one use.
				if (this.stateTicks > 50 && Effects.lastTextLine == -1) {
					if (capturedAnim != -1) {
						this.setState(capturedState, capturedAnim, -1, 64);
						capturedAnim = -1;
						capturedState = -1;
						break;
					}
					this.animState = this.previousAnimState;
				}
				break;
			case 53:
				// waitTime is the number of ticks to hold state 53 before moving to state 99.
				if (this.stateTicks > this.waitTime) {
					this.setState(99, -1, -1, -1);
				}
				break;
			default:
				break;
			}

			if (this.frameEnded && (this.animFlags & 2) != 0) {
				this.playFrame(this.defaultState);
			}

			this.moveWithCollisions();
			break;
		}
		default:
			break;
		}

		this.updateDepth();
		++this.stateTicks;
		++this.tickCount;
	}

	/**
	 * Builds a fight. start is the map actor that triggered it; null gives an open-ended fight
	 * with opponentsLeft 99. Each filled slot gets fresh stats, and the render mode switches to 2.
	 */
	public static void startLevel(Actor start) {
		opponentsLeft = 0;
		moveMode = 0;
		GameCanvas.cameraFollow = false;
		worldPlayer = player;
		if (start != null && start.actorId > 0) {
			GameCanvas.pendingActor = start;
			GameCanvas.sectorFlags[start.actorId] |= 32;
		}

		GameCanvas.cameraLocked = true;
		// Slots 0, 1 and 3 are fixed: player, firePet and windPet. Slots above 4 are opponents
		// counted in opponentsLeft.
		GameCanvas.actorSlots[0] = spawn(14, 0, 46080, 52480, false);
		firePet = GameCanvas.actorSlots[1] = spawn(11, 0, 46080, 38400, false);
		windPet = GameCanvas.actorSlots[3] = spawn(12, 0, 46080, 38400, false);
		(player = GameCanvas.actorSlots[0]).depth = 888;
		switch (petKind) {
		case 11:
			activePet = firePet;
			break;
		case 12:
			activePet = windPet;
			break;
		default:
			break;
		}

		// petKind must be 11 or 12 here, or activePet is still the value from before.
		activePet.depth = 888;
		if (start != null) {
			battleExp = 0;
			int side = 1;
			GameCanvas.randomRange(0, 1);
			if (start.kind == 8) {
				// The shift applies to the whole sum, so x is (180 + roll) pixels in fixed point:
				// a roll of 100 places the opponent at 280 pixels, and a bossSide of -1 with the
				// same roll at 80 pixels.
				GameCanvas.actorSlots[6] = spawn(10, 0, 180 + 1 * GameCanvas.randomRange(50, 180) << 8, 52480, true);
				int bossSide = -1;
				if (GameCanvas.randomRange(1, 2) == 1) {
					GameCanvas.actorSlots[7] = spawn(10, 0, 180 + -1 * GameCanvas.randomRange(50, 180) << 8, 52480,
							false);
					bossSide = 1;
				}

				GameCanvas.actorSlots[8] = spawn(13, 0, 180 + bossSide * GameCanvas.randomRange(50, 155) << 8, 72960,
						bossSide == 1);
				int otherSide = -bossSide;
				if (GameCanvas.randomRange(1, 2) == 1) {
					GameCanvas.actorSlots[9] = spawn(13, 0, 180 + otherSide * GameCanvas.randomRange(50, 180) << 8,
							52480, otherSide == 1);
				}
			}

			if (start.kind == 16) {
				GameCanvas.actorSlots[20] = spawn(16, 0, 180 + 1 * GameCanvas.randomRange(50, 180) << 8, 52480, true);
				side = -1;
			}

			if (start.kind == 17) {
				GameCanvas.actorSlots[21] = spawn(17, 0, 180 + side * GameCanvas.randomRange(50, 180) << 8, 52480,
						side == 1);
			}

			GameCanvas.pendingCounters[0] = start.route;
		} else {
			opponentsLeft = 99;
		}

		// Every filled slot in 0 to 29 is marked selected so notifyTouch considers it, and each
		// one adds to pendingCounters[2].
		for (int slot = 0; slot < 30; ++slot) {
			if (GameCanvas.actorSlots[slot] != null) {
				GameCanvas.actorSlots[slot].selected = true;
				Actor actor = GameCanvas.actorSlots[slot];
				int level = heroLevel;
				if (level < 0) {
					level = 0;
				}

				actor.stats = null;
				actor.stats = new int[4];
				actor.maxStats = new int[4];
				if (player == actor) {
					copyStats(worldPlayer, actor);
				} else {
					// Non-player stats come from opponentStats row heroLevel-1; a heroLevel of 0
					// makes the row index negative.
					System.arraycopy(Tables.opponentStats, level - 1 << 2, actor.stats, 0, 4);
					System.arraycopy(Tables.opponentStats, level - 1 << 2, actor.maxStats, 0, 4);
				}

				// Kinds 16 and 17 get five times the table health, both current and maximum.
				if (GameCanvas.actorSlots[slot].kind == 17) {
					GameCanvas.actorSlots[slot].maxStats[0] = GameCanvas.actorSlots[slot].maxStats[0] * 5;
					GameCanvas.actorSlots[slot].stats[0] = GameCanvas.actorSlots[slot].stats[0] * 5;
				} else if (GameCanvas.actorSlots[slot].kind == 16) {
					GameCanvas.actorSlots[slot].maxStats[0] = GameCanvas.actorSlots[slot].maxStats[0] * 5;
					GameCanvas.actorSlots[slot].stats[0] = GameCanvas.actorSlots[slot].stats[0] * 5;
				}

				GameCanvas.pendingCounters[2]++;
				if (slot > 4) {
					++opponentsLeft;
				}
			}
		}

		GameCanvas.focusMode = false;
		GameCanvas.switchRenderMode(2);
	}

	/**
	 * Copies four entries of stats and maxStats, creating the target arrays when stats is missing;
	 * from must already have both arrays.
	 */
	public static void copyStats(Actor from, Actor to) {
		if (to.stats == null) {
			to.stats = new int[4];
			to.maxStats = new int[4];
		}

		System.arraycopy(from.stats, 0, to.stats, 0, 4);
		System.arraycopy(from.maxStats, 0, to.maxStats, 0, 4);
	}

	/**
	 * Per-tick update for fight actors: opponents think and then integrate in the flat arena, pets
	 * follow the player and run attacks, and kind 14 reads keys. Counters advance at the end
	 * unless a pet removed itself earlier.
	 */
	public final void tickSpecial() {
		switch (this.kind) {
		case 10:
		case 13:
		case 16:
		case 17: {
			switch (this.kind) {
			case 10:
				// Far from the player (over 110 pixels) or hit more than 10 times, a kind 10
				// switches chaseDist to 110, which makes attack call pursue instead of regroup.
				if (Math.abs(player.posX - this.posX) >> 8 > 110 || this.hitStreak > 10) {
					this.chaseDist = 110;
				}

				this.think();
				break;
			case 13:
				this.think();
				break;
			case 16:
				this.think();
				break;
			case 17:
				this.think();
				break;
			default:
				break;
			}

			if (this.frameEnded && (this.animFlags & 2) != 0) {
				this.playFrame(this.defaultState);
			}

			this.integrate();
			break;
		}
		case 11:
		case 12: {
			playerRef = player;
			switch (this.animState) {
			case 0:
				// A returning pet moves 3 pixels per tick toward groundY and snaps to it within 5
				// pixels. Otherwise it bobs between 0 and 28 pixels of offset by 1 or 2 pixels per
				// tick.
				if (this.returning) {
					if (this.posY > groundY) {
						this.posY -= 768;
						if (Math.abs(this.posY - groundY) < 1280) {
							this.posY = groundY;
							this.returning = false;
						}
					} else if (this.posY < groundY) {
						this.posY += 768;
						if (Math.abs(this.posY - groundY) < 1280) {
							this.posY = groundY;
							this.returning = false;
						}
					}
				} else {
					if (this.wanderStep <= 0) {
						this.wanderUp = true;
					} else if (this.wanderStep >= 28) {
						this.wanderUp = false;
					}

					int addStep = GameCanvas.randomRange(1, 2);
					if (this.wanderUp) {
						this.wanderStep += addStep;
						this.posY += addStep << 8;
					} else {
						this.wanderStep -= addStep;
						this.posY -= addStep << 8;
					}
				}

				// The pet keeps 30 pixels (7680) behind the player's facing: on the player's right
				// when the player faces left. It moves 10 pixels per tick and snaps once within 10
				// pixels (2560).
				if (playerRef.facingLeft) {
					this.facingLeft = this.isAhead(playerRef.facingLeft);
					if (this.posX != playerRef.posX + 7680) {
						this.setState(0, 0, 0, 0);
						if (Math.abs(this.posX - (playerRef.posX + 7680)) <= 2560) {
							this.posX = playerRef.posX + 7680;
						} else {
							this.posX += (this.facingLeft ? -10 : 10) << 8;
						}
					}
				} else {
					this.facingLeft = this.isAhead(playerRef.facingLeft);
					if (this.posX != playerRef.posX - 7680) {
						this.setState(0, 0, 0, 0);
						if (Math.abs(this.posX - (playerRef.posX - 7680)) <= 2560) {
							this.posX = playerRef.posX - 7680;
						} else {
							this.posX += (this.facingLeft ? -10 : 10) << 8;
						}
					}
				}

				switch (petKind) {
				case 11:
					if (firePet.rechargeTicks > 60) {
						player.ready = true;
					}
					break;
				case 12:
					if (windPet.rechargeTicks > 60) {
						player.ready = true;
					}
					break;
				default:
					break;
				}

				// Both pets recharge every tick, whichever one is active.
				++firePet.rechargeTicks;
				++windPet.rechargeTicks;
				break;
			case 13:
				switch (petKind) {
				case 12:
					if (this.stateTicks > 10) {
						this.setState(0, 0, 0, 0);
					}
					break;
				default:
					break;
				}
				break;
			case 30:
				// Attack run: a pet more than 30 pixels above the player first shifts 5 pixels
				// left and 3 up on its first tick, then drops 5 pixels per tick. Level with the
				// player, it dashes 25 pixels per tick in the player's facing; ten dashes reach
				// 250, which passes 240 and sends it home.
				if (this.posY < playerRef.posY - 7680) {
					if (this.stateTicks == 1) {
						this.posX -= 1280;
						this.posY -= 768;
					} else {
						this.posY += 1280;
					}
				} else if (this.riseDistance <= 240) {
					this.facingLeft = playerRef.facingLeft;
					this.setState(30, 4, 0, 0);
					this.posX += (playerRef.facingLeft ? -25 : 25) << 8;
					this.riseDistance += 25;
				}

				if (this.riseDistance > 240) {
					this.facingLeft = this.isAhead(playerRef.facingLeft);
					this.setState(0, 0, 0, 0);
					this.riseDistance = 0;
					this.returning = true;
				}
				break;
			case 31:
				// Removal returns early, so the counters that the common tail would advance are
				// advanced here.
				if (this.frameEnded) {
					GameCanvas.deactivateActor(this.shellId);
					++this.tickCount;
					++this.stateTicks;
					++this.age;
					return;
				}
				break;
			case 32:
				// A wind shot flies 5 pixels per tick and is removed once x leaves the 0 to 335
				// pixel arena (85760).
				if (this.posX >= 0 && this.posX <= 85760) {
					this.posX += (this.facingLeft ? -5 : 5) << 8;
					break;
				}

				GameCanvas.deactivateActor(this.shellId);
				++this.tickCount;
				++this.stateTicks;
				++this.age;
				return;
			default:
				break;
			}

			this.notifyTouch();
			break;
		}
		case 14: {
			switch (this.animState) {
			case 0:
				if (GameCanvas.isKeyHeld(4) && !this.facingLeft) {
					this.facingLeft = true;
					this.setState(0, 1, 0, 0);
					break;
				}
				if (GameCanvas.isKeyHeld(8) && this.facingLeft) {
					this.facingLeft = false;
					this.setState(0, 1, 0, 0);
					break;
				}
				if (!GameCanvas.isKeyHeld(12)) {
					this.playFrame(0);
				}
				break;
			case 1:
				// Key 1048576 starts the combo in state 5 with animation 2; the facing is kept
				// either way.
				if (GameCanvas.isKeyHeld(1048576) && !GameCanvas.focusMode) {
					if (this.facingLeft) {
						this.setState(5, 2, 0, 0);
						this.facingLeft = true;
					} else {
						this.setState(5, 2, 0, 0);
					}
				} else if (GameCanvas.isKeyHeld(4) && !GameCanvas.focusMode) {
					if (this.cooldownRight > 0) {
						this.facingLeft = true;
						this.setState(0, 1, 0, 0);
					} else {
						this.cooldownRight = 5;
						this.facingLeft = true;
						this.setState(0, 1, 0, 0);
					}
				} else if (GameCanvas.isKeyHeld(8) && !GameCanvas.focusMode) {
					if (this.cooldownLeft > 0) {
						this.facingLeft = false;
						this.setState(0, 1, 0, 0);
					} else {
						this.cooldownLeft = 5;
						this.facingLeft = false;
						this.setState(0, 1, 0, 0);
					}
				} else if (GameCanvas.isKeyPressed(16) && !GameCanvas.focusMode) {
					// The cost is taken from stats[1] as a share of maxStats[1]: 5 percent for the
					// fire pet, 8 percent for the wind pet. With maxStats[1] 2000 these are 100
					// and 160; the division rounds down first, so 150 gives 5 and 8.
					if (this.ready) {
						boolean ok;
						switch (petKind) {
						case 11: {
							int cost = this.maxStats[1] / 100 * 5;
							if (this.stats[1] >= cost) {
								this.stats[1] = this.stats[1] - cost;
								Effects.applyReservePotion();
								ok = true;
								break;
							}
							ok = false;
							break;
						}
						case 12: {
							int cost = this.maxStats[1] / 100 << 3;
							if (this.stats[1] >= cost) {
								this.stats[1] = this.stats[1] - cost;
								Effects.applyReservePotion();
								ok = true;
								break;
							}
							ok = false;
							break;
						}
						default:
							ok = false;
							break;
						}

						if (ok) {
							this.setState(13, 5, 0, 0);
							this.ready = false;
							shotCounter = 0;
							activePet.rechargeTicks = 0;
							this.canSpawn = true;
						}
					}
				} else if (GameCanvas.isKeyPressed(32768) && !GameCanvas.focusMode && swapTicks > 12) {
					switch (petKind) {
					case 11:
						petKind = 110;
						activePet = windPet;
						swapRef = firePet;
						break;
					case 12:
						petKind = 120;
						activePet = firePet;
						swapRef = windPet;
						break;
					default:
						break;
					}

					swapTicks = 0;
				}

				if (this.frameEnded && GameCanvas.isKeyHeld(1048576) && this.stateTicks == 10) {
					if (this.facingLeft) {
						this.setState(5, 2, 0, 0);
						this.facingLeft = true;
						break;
					}
					this.setState(5, 2, 0, 0);
				}
				break;
			case 5:
				if (!GameCanvas.isKeyHeld(1048576)) {
					if (this.frameEnded) {
						this.playFrame(0);
					}
					break;
				}
				// While the key stays held, each finished combo animation advances the id up to 4;
				// after animation 4 the player returns to state 1 with animation 10. An id of 0
				// jumps to 2.
				if (this.frameEnded) {
					if (this.animId + 1 <= 4) {
						if (this.animId + 1 == 1) {
							this.setState(5, 2, 0, 0);
							break;
						}
						this.setState(5, this.animId + 1, 0, 0);
						break;
					}
					this.setState(1, 10, 0, 0);
				}
				break;
			case 7:
				GameCanvas.setGameState(27);
				this.playFrame(0);
				break;
			case 12:
				if (this.frameEnded) {
					this.setState(16, 9, 0, 0);
				}
				break;
			case 13:
				if (this.frameEnded) {
					this.playFrame(0);
				}

				// shotCounter starts at 0, so the first eligible tick fires. canSpawn then drops
				// to false, giving one pet action per press: the fire pet itself dashes (state
				// 30), while the wind pet spawns a separate kind 12 shot with 50 damage and no
				// idle fall.
				if (this.canSpawn && swapTicks > 12 && shotCounter % 3 == 0) {
					switch (petKind) {
					case 11:
						activePet.facingLeft = this.facingLeft;
						activePet.setState(30, 3, 0, 0);
						this.canSpawn = false;
						break;
					case 12:
						activePet.facingLeft = this.facingLeft;
						activePet.setState(13, 3, 0, 0);
						(shot = this.spawnRelative(12, 4, this.facingLeft, 0, 2048)).depth = 888;
						shot.stats = new int[4];
						shot.stats[1] = 50;
						shot.selected = true;
						shot.animFlags |= 512;
						shot.setState(32, 4, 0, 0);
						this.canSpawn = false;
						break;
					default:
						break;
					}
				}

				++shotCounter;
				break;
			case 14:
				if (this.frameEnded) {
					riding = false;
					moveMode = 0;
					player.setState(1, 0, 0, 64);
					GameCanvas.setGameState(17);
				}
				break;
			case 15:
				if (this.frameEnded) {
					this.playFrame(0);
				}
				break;
			case 16:
				if (this.frameEnded) {
					this.playFrame(0);
				}
				break;
			case 17:
				if (this.frameEnded) {
					this.playFrame(0);
				}
				break;
			case 22:
				if (this.frameEnded) {
					this.playFrame(0);
				}
				break;
			case 23:
				// Holds the player 120 pixels (30720) right of the camera and puts every active
				// opponent in slots 5 to 29 into state 17 with its step-3 animation.
				this.posX = 30720 + (GameCanvas.cameraX << 8);
				if (this.frameEnded) {
					this.playFrame(0);
				}

				for (int slot = 5; slot < 30; ++slot) {
					if (GameCanvas.actorSlots[slot] != null && GameCanvas.actorSlots[slot].shellId >= 0) {
						GameCanvas.actorSlots[slot].setState(17, animFor(GameCanvas.actorSlots[slot].kind,
								GameCanvas.actorSlots[slot].route, 3), 0, 6);
					}
				}
				break;
			default:
				break;
			}

			// swapTicks keeps growing after 5, so the swap finishes only on the tick it equals
			// 5.
			if (++swapTicks == 5) {
				switch (petKind) {
				case 110:
					petKind = 12;
					activePet.posX = swapRef.posX;
					activePet.posY = swapRef.posY;
					activePet.returning = true;
					break;
				case 120:
					petKind = 11;
					activePet.posX = swapRef.posX;
					activePet.posY = swapRef.posY;
					activePet.returning = true;
					break;
				default:
					break;
				}
			}

			if (this.frameEnded && (this.animFlags & 2) != 0) {
				this.playFrame(this.defaultState);
			}

			// Movement and touch checks run before the key-repeat cooldowns count down.
			this.integrate();
			if (this.cooldownLeft > 0) {
				--this.cooldownLeft;
			}

			if (this.cooldownRight > 0) {
				--this.cooldownRight;
			}
			break;
		}
		default:
			break;
		}

		++this.tickCount;
		++this.stateTicks;
		++this.age;
	}

	/**
	 * With left set, true once the pet is at or beyond 30 pixels right of the player; otherwise
	 * true while the pet is right of the point 30 pixels left of the player. The pet uses the
	 * result as its facing.
	 */
	private boolean isAhead(boolean left) {
		if (left) {
			if (this.posX >= playerRef.posX + 7680) {
				return true;
			}
			return false;
		}

		if (this.posX > playerRef.posX - 7680) {
			return true;
		}

		return false;
	}

	/**
	 * For kind 10 the running offset is 2 (kind 8 has two variants), so animFor(10, 0, 1) reads
	 * sequenceData[(2 + 0) * 5 + 1], which is 1. A step of 5 or more, or a kind missing from
	 * entries, gives -1, which setStateFull treats as no animation change.
	 */
	public static int animFor(int kind, int variant, int step) {
		if (step < 5) {
			int offset = 0;
			for (int i = 0; i < entries.length / 2; i++) {
				if (entries[i << 1] == kind) {
					return sequenceData[(offset + variant) * 5 + step];
				}

				offset += entries[(i << 1) + 1];
			}
		}

		return -1;
	}

	/**
	 * Index 3 yields frame 3 from the up set or 9 from the down set; any other set yields frame 0.
	 */
	private static int frameFor(int set, int index) {
		switch (set) {
		case 0:
			return downFrames[index];
		case 1:
		case 2:
			return upFrames[index];
		default:
			return 0;
		}
	}

	/**
	 * Opponent and projectile state machine called from tickSpecial. Idle opponents watch and
	 * engage, engaged ones hold a spacing of chaseDist from the player and call attack, and the
	 * projectile states move and remove themselves.
	 */
	private void think() {
		switch (this.animState) {
		case 0:
			if (!engaged) {
				// Within triggerDist pixels of the player, engagement starts for all opponents at
				// once because engaged is static. Otherwise each tick has two random chances to
				// turn and walk.
				if (Math.abs(player.posX - this.posX >> 8) <= this.triggerDist) {
					engaged = true;
					return;
				}

				if (GameCanvas.randomRange(0, 4) == 0) {
					this.facingLeft = true;
					this.setState(0, this.walkAnim, 0, 0);
					return;
				}

				if (GameCanvas.randomRange(0, 4) == 0) {
					this.facingLeft = false;
					this.setState(0, this.walkAnim, 0, 0);
					return;
				}
				break;
			}

			if (engaged) {
				// With the player to the right: near the left wall (under 40 pixels) attack in
				// place. Otherwise, with chaseDist 60, a player 50 pixels away sits in the 40 to
				// 60 band and is attacked, one 30 pixels away makes the opponent walk away, and
				// one 80 pixels away makes it walk closer.
				if (player.posX - this.posX >> 8 > 0) {
					if (this.posX >> 8 < 40) {
						if (this.frameEnded) {
							this.facingLeft = false;
							this.attack();
							return;
						}
						break;
					}
					if (player.posX - this.posX >> 8 < this.chaseDist) {
						if (player.posX - this.posX >> 8 > this.chaseDist - 20) {
							if (this.frameEnded) {
								this.facingLeft = false;
								this.attack();
								return;
							}
							break;
						}
						this.facingLeft = true;
						this.setState(0, this.walkAnim, 0, 0);
						return;
					}
					this.facingLeft = false;
					this.setState(0, this.walkAnim, 0, 0);
					return;
				}

				// Mirror case for a player on the left, with the right wall at 265 pixels.
				if (this.posX >> 8 > 265) {
					if (this.frameEnded) {
						this.facingLeft = true;
						this.attack();
						return;
					}
					break;
				}
				if (player.posX - this.posX >> 8 > -this.chaseDist) {
					if (player.posX - this.posX >> 8 < -this.chaseDist + 20) {
						if (this.frameEnded) {
							this.facingLeft = true;
							this.attack();
							return;
						}
						break;
					}
					this.facingLeft = false;
					this.setState(0, this.walkAnim, 0, 0);
					return;
				}
				this.facingLeft = true;
				this.setState(0, this.walkAnim, 0, 0);
				return;
			}
			break;
		case 1:
			// State 1 becomes walking with flag 2, so the walk falls back to row 0 of frameTable
			// when it finishes.
			this.setState(0, this.walkAnim, 0, 2);
			return;
		case 5:
			if (this.frameEnded) {
				if (GameCanvas.randomRange(0, 11) == 0) {
					if (player.posX - this.posX >> 8 < 110) {
						this.facingLeft = true;
						this.setState(0, this.walkAnim, 0, 0);
						return;
					}

					if (player.posX - this.posX >> 8 > -110) {
						this.facingLeft = false;
						this.setState(0, this.walkAnim, 0, 0);
						return;
					}
					break;
				}

				if (GameCanvas.randomRange(0, 4) == 0) {
					if (player.posX - this.posX >> 8 < 110) {
						this.facingLeft = true;
						this.setState(5, this.walkAnim, 0, 0);
						return;
					}

					if (player.posX - this.posX >> 8 > -110) {
						this.facingLeft = false;
						this.setState(5, this.walkAnim, 0, 0);
						return;
					}
				}
			}
			break;
		case 7:
			// A dying actor slides for 6 ticks and is removed once its animation ends or 30 ticks
			// pass, lowering opponentsLeft and notifying GameCanvas groups of its kind.
			if (this.stateTicks > 6) {
				this.velX = 0;
				this.accelX = 0;
			}

			if (this.stateTicks <= 30 && !this.frameEnded) {
				break;
			}

			--opponentsLeft;
			GameCanvas.notifyGroups(0, this.kind);
			GameCanvas.deactivateActor(this.shellId);
			return;
		case 12:
			if (this.frameEnded) {
				this.playFrame(0);
				return;
			}
			break;
		case 13:
			switch (this.kind) {
			case 10:
				if (this.frameEnded) {
					this.playFrame(0);
				}
				return;
			case 13:
				if (this.frameEnded) {
					this.playFrame(0);
				}

				// Kind 13 fires once, 6 ticks into the state: a shot 45 pixels ahead and 36 pixels
				// up that travels 15 pixels per tick in state 45 and vanishes after 6 ticks.
				if (this.stateTicks >= 6 && this.canSpawn) {
					(lastSpawn = this.spawnRelative(13, 4, this.facingLeft, 11520, -9216)).setState(45, 4, 0, 128);
					lastSpawn.facingLeft = this.facingLeft;
					lastSpawn.velX = this.facingLeft ? -15 : 15;
					lastSpawn.depth = 888;
					lastSpawn.stats = new int[2];
					lastSpawn.stats[1] = this.stats[1];
					lastSpawn.selected = true;
					lastSpawn.animFlags |= 512;
					this.canSpawn = false;
					this.hitStreak = 0;
				}
				return;
			case 16:
				if (this.frameEnded) {
					this.setState(61, 4, 0, 0);
				}

				if (this.frameEnded && this.canSpawn) {
					// Six hazards in state 60: indexes 1 to 3 land 45, 90 and 135 pixels ahead,
					// and indexes 4 to 6 give (index - 7) of -3, -2 and -1, so 135, 90 and 45
					// pixels behind. canSpawn clears inside the loop but all six are created.
					for (int index = 1; index <= 6; ++index) {
						if (index <= 3) {
							lastSpawn = this.spawnRelative(16, 5, this.facingLeft, index * 11520, 2560);
						} else {
							lastSpawn = this.spawnRelative(16, 5, this.facingLeft, (index - 7) * 11520, 2560);
						}

						lastSpawn.setState(60, 5, 0, 0);
						lastSpawn.depth = 888;
						lastSpawn.stats = new int[2];
						lastSpawn.stats[1] = this.stats[1];
						lastSpawn.selected = true;
						lastSpawn.animFlags |= 512;
						this.canSpawn = false;
						this.hitStreak = 0;
					}
				}
				return;
			case 17:
				if (this.frameEnded) {
					this.playFrame(0);
				}

				if (this.stateTicks >= 6 && this.canSpawn) {
					// Two shots, 36 and 16 pixels above the shooter, travelling 15 pixels per tick
					// in state 64.
					for (int index = 0; index < 2; ++index) {
						(lastSpawn = this.spawnRelative(17, 5, this.facingLeft, 11520,
								-9216 + (index * 20 << 8))).setState(64, 5, 0, 128);
						lastSpawn.facingLeft = this.facingLeft;
						lastSpawn.velX = this.facingLeft ? -15 : 15;
						lastSpawn.depth = 888;
						lastSpawn.stats = new int[2];
						lastSpawn.stats[1] = this.stats[1];
						lastSpawn.selected = true;
						lastSpawn.animFlags |= 512;
						this.canSpawn = false;
						this.hitStreak = 0;
					}
				}
				break;
			default:
				break;
			}
			return;
		case 40:
			// Projectile states move by velX pixels per tick (40 and 41 also drift 2 pixels up or
			// down) and remove the actor once x leaves 0 to 335 pixels.
			this.posY -= 512;
			this.posX += this.velX << 8;
			if (this.posX >> 8 >= 0 && this.posX >> 8 <= 335) {
				break;
			}
			GameCanvas.deactivateActor(this.shellId);
			return;
		case 41:
			this.posY += 512;
			this.posX += this.velX << 8;
			if (this.posX >> 8 >= 0 && this.posX >> 8 <= 335) {
				break;
			}
			GameCanvas.deactivateActor(this.shellId);
			return;
		case 42:
			this.posX += this.velX << 8;
			if (this.posX >> 8 >= 0 && this.posX >> 8 <= 335) {
				break;
			}
			GameCanvas.deactivateActor(this.shellId);
			return;
		case 43:
			if (this.frameEnded) {
				GameCanvas.deactivateActor(this.shellId);
				return;
			}
			break;
		case 45:
			this.posX += this.velX << 8;
			if (this.stateTicks >= 6) {
				GameCanvas.deactivateActor(this.shellId);
				return;
			}
			break;
		case 46:
			this.posX += this.velX << 8;
			if (this.posX >> 8 >= 0 && this.posX >> 8 <= 335) {
				break;
			}
			GameCanvas.deactivateActor(this.shellId);
			return;
		case 47:
			if (this.frameEnded) {
				this.playFrame(0);
				return;
			}
			break;
		case 48:
			if (this.frameEnded) {
				this.playFrame(0);
				return;
			}
			break;
		case 49:
			this.posX += this.velX << 8;
			if (this.posX >> 8 >= 0 && this.posX >> 8 <= 335) {
				break;
			}
			GameCanvas.deactivateActor(this.shellId);
			return;
		case 60:
			if (this.frameEnded) {
				GameCanvas.deactivateActor(this.shellId);
				return;
			}
			break;
		case 61:
			if (this.frameEnded) {
				this.playFrame(0);
				return;
			}
			break;
		case 63:
			if (this.stateTicks > 20) {
				this.playFrame(0);
				return;
			}
			break;
		case 64:
			this.posX += this.velX << 8;
			if (this.posX >> 8 >= 0 && this.posX >> 8 <= 335) {
				break;
			}
			GameCanvas.deactivateActor(this.shellId);
			return;
		case 65:
			// Grab: the hazard follows the player's x while the player is pinned to lockedX, for
			// 20 ticks.
			this.posX = player.posX;
			player.posX = lockedX;
			if (this.stateTicks > 20) {
				GameCanvas.deactivateActor(this.shellId);
				return;
			}
			break;
		default:
			break;
		}

	}

	/**
	 * chaseDist chooses the routine: each kind's starting spacing regroups and its larger spacings
	 * pursue. A value not listed for the kind does nothing.
	 */
	private void attack() {
		switch (this.kind) {
		case 10:
			switch (this.chaseDist) {
			case 60:
				this.regroup();
				break;
			case 110:
				this.pursue();
				break;
			default:
				break;
			}
			break;
		case 13:
			switch (this.chaseDist) {
			case 100:
				this.regroup();
				break;
			case 150:
				this.pursue();
				break;
			default:
				break;
			}
			break;
		case 16:
			switch (this.chaseDist) {
			case 50:
				this.regroup();
				break;
			case 90:
			case 100:
			case 130:
				this.pursue();
				break;
			default:
				break;
			}
			break;
		case 17:
			switch (this.chaseDist) {
			case 80:
				this.regroup();
				break;
			case 110:
			case 130:
				this.pursue();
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
	 * Plays the plain attack for the first hits and a stronger one on the last, then rerolls
	 * chaseDist. For kind 16 a roll of 55 sets 100, which makes the next attack a pursue.
	 */
	private void regroup() {
		switch (this.kind) {
		case 10:
			++this.retreatCount;
			if (this.retreatCount < 3) {
				this.setState(5, 0, 0, 0);
			} else {
				this.setState(5, 2, 0, 0);
				this.retreatCount = 0;
			}

			if (GameCanvas.randomRange(0, 100) >= 85) {
				this.chaseDist = 110;
				return;
			}
			this.chaseDist = 60;
			return;
		case 13:
			++this.retreatCount;
			if (this.retreatCount < 3) {
				this.setState(5, 0, 0, 0);
			} else {
				this.setState(5, 5, 0, 0);
				this.retreatCount = 0;
			}

			if (GameCanvas.randomRange(0, 100) >= 85) {
				this.chaseDist = 150;
			} else {
				this.chaseDist = 100;
			}

			this.canSpawn = true;
			break;
		case 16: {
			++this.retreatCount;
			if (this.retreatCount < 2) {
				this.setState(5, 0, 0, 0);
			} else {
				this.setState(5, 2, 0, 0);
				this.retreatCount = 0;
			}

			int roll;
			if ((roll = GameCanvas.randomRange(0, 100)) <= 50) {
				this.chaseDist = 50;
			} else if (roll <= 60) {
				this.chaseDist = 100;
			} else if (roll <= 80) {
				this.chaseDist = 130;
			} else {
				this.chaseDist = 90;
			}

			this.canSpawn = true;
			return;
		}
		case 17: {
			++this.retreatCount;
			if (this.retreatCount <= 0) {
				this.setState(5, 0, 0, 0);
			} else {
				this.setState(5, 3, 0, 0);
				this.retreatCount = 0;
			}

			int roll;
			if ((roll = GameCanvas.randomRange(0, 100)) <= 60) {
				this.chaseDist = 80;
			} else if (roll <= 80) {
				this.chaseDist = 130;
			} else {
				this.chaseDist = 110;
			}

			this.canSpawn = true;
			return;
		}
		default:
			break;
		}

	}

	/**
	 * Like regroup, but the final step uses the special attack. For kind 16 only spacings 100 and
	 * 130 have one; for kind 17 spacing 110 spawns a grab on the player carrying a third of this
	 * actor's stats[1].
	 */
	private void pursue() {
		switch (this.kind) {
		case 10:
			++this.retreatCount;
			if (this.retreatCount < 3) {
				this.setState(5, 0, 0, 0);
			} else {
				this.setState(13, 3, 0, 0);
				this.retreatCount = 0;
			}

			if (GameCanvas.randomRange(0, 100) >= 85) {
				this.chaseDist = 110;
			} else {
				this.chaseDist = 60;
			}

			this.canSpawn = true;
			return;
		case 13:
			++this.retreatCount;
			if (this.retreatCount < 3) {
				this.setState(5, 0, 0, 0);
			} else {
				this.setState(13, 3, 0, 0);
				this.retreatCount = 0;
			}

			if (GameCanvas.randomRange(0, 100) >= 85) {
				this.chaseDist = 150;
			} else {
				this.chaseDist = 100;
			}

			this.canSpawn = true;
			break;
		case 16: {
			++this.retreatCount;
			if (this.retreatCount < 2) {
				this.setState(5, 0, 0, 0);
			} else {
				switch (this.chaseDist) {
				case 100:
					this.setState(13, 4, 0, 0);
					this.retreatCount = 0;
					break;
				case 130:
					this.setState(61, 4, 0, 0);
					this.retreatCount = 0;
					break;
				default:
					break;
				}
			}

			int roll;
			if ((roll = GameCanvas.randomRange(0, 100)) <= 60) {
				this.chaseDist = 50;
			} else if (roll <= 80) {
				this.chaseDist = 100;
			} else {
				this.chaseDist = 130;
			}

			this.canSpawn = true;
			return;
		}
		case 17: {
			++this.retreatCount;
			if (this.retreatCount <= 0) {
				this.setState(5, 0, 0, 0);
			} else {
				switch (this.chaseDist) {
				case 110:
					this.setState(63, 6, 0, 0);
					if (this.canSpawn) {
						(lastSpawn = this.spawnRelative(17, 7, this.facingLeft, 11520, -7168)).setState(65, 7, 0, 128);
						lockedX = player.posX;
						lastSpawn.posX = player.posX;
						lastSpawn.posY = player.posY;
						lastSpawn.depth = 888;
						lastSpawn.stateTicks = 0;
						lastSpawn.stats = new int[2];
						lastSpawn.stats[1] = this.stats[1] / 3;
						lastSpawn.selected = true;
						lastSpawn.animFlags |= 512;
						this.canSpawn = false;
						this.hitStreak = 0;
					}

					this.retreatCount = 0;
					break;
				case 130:
					this.setState(13, 4, 0, 0);
					this.retreatCount = 0;
					break;
				default:
					break;
				}
			}

			int roll;
			if ((roll = GameCanvas.randomRange(0, 100)) <= 60) {
				this.chaseDist = 80;
			} else if (roll <= 80) {
				this.chaseDist = 130;
			} else {
				this.chaseDist = 110;
			}

			this.canSpawn = true;
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Applies a hit from attacker to this actor. Repeat hits are ignored for 3 ticks, and an actor
	 * already dying (state 7) takes none.
	 */
	private void takeHit(int amount, Actor attacker) {
		// tickCount doubles as a hit timer: each hit resets it, and the tick methods increase it,
		// so further hits within the next 3 ticks are ignored.
		if (this.tickCount >= 3 && this.animState != 7) {
			this.tickCount = 0;
			if (this.posX > attacker.posX) {
				this.setFacing(true);
			} else {
				this.setFacing(false);
			}

			// Damage is amount plus up to 10 percent. The player's combatStats[1] lowers it but
			// never below 1.
			int dmg = amount + GameCanvas.randomRange(0, amount / 10);
			// An amount of 50 gives 50 to 55; if combatStats[1] is 60, the player still loses 1.
			if (this == player && (dmg -= combatStats[1]) <= 0) {
				dmg = 1;
			}

			switch (attacker.kind) {
			case 11:
				// Kind 11 triples the damage and adds 5 percent of it times rank; kind 12
				// adds 8 percent times rank.
				dmg = dmg * 3 + dmg / 100 * 5 * rank;
				break;
			case 12:
				dmg += (dmg / 100 << 3) * rank;
				break;
			default:
				break;
			}

			// Hits from opponents show a hit effect and a number. Hits from the player side are
			// four times stronger in state 23, can double, and also raise the combo counter and
			// shake the screen.
			if (attacker.kind != 14 && attacker.kind != 11 && attacker.kind != 12) {
				Effect.obtain(21, 1 + GameCanvas.randomRange(0, 1), this.posX, this.posY - 7680, 0, false, 4, -1);
				Effect.obtain(dmg, 0, this.posX, this.posY - (30 + this.flipSide * 10 << 8), 0, false, 512, 6);
			} else {
				if (attacker.animState == 23) {
					dmg <<= 2;
				}

				// combatStats[3] is the percent chance of a double hit.
				if (GameCanvas.randomRange(0, 100) < combatStats[3]) {
					Effect.obtain(21, 1 + GameCanvas.randomRange(0, 1), this.posX, this.posY - 7680, 0, false, 4, -1);
					dmg <<= 1;
					int range = GameCanvas.randomRange(5, 15);
					Effect.obtain(dmg, 0, this.posX, this.posY - (80 + this.flipSide * range << 8), 0, false, 576, 6);
					Effects.startFade(1, 2, -1426063361, false);
				} else {
					Effect.obtain(21, 1 + GameCanvas.randomRange(0, 1), this.posX, this.posY - 7680, 0, false, 4, -1);
					Effect.obtain(dmg, 0, this.posX, this.posY - (50 + this.flipSide * 10 << 8), 0, false, 512, 6);
				}
				Effect.obtain(++Effect.comboCount, 0, 160, 40, 0, false, 1024, 6);
				Effects.resetShake(2, 1, 1, 2, 0, 3, 2);
			}

			if (this.flipSide == 1) {
				this.flipSide = -1;
			} else {
				this.flipSide = 1;
			}

			// note when this hit crosses the 25, 50 or 75 percent damage mark
			if (this == player) {
				// With maxStats[0] 1000 the 25 percent mark is 250. At stats[0] 800 (200 lost), a
				// hit of 100 brings the loss to 300, crossing the mark.
				if (this.maxStats[0] - this.stats[0] < this.maxStats[0] / 100 * 25
						&& this.maxStats[0] - (this.stats[0] - dmg) > this.maxStats[0] / 100 * 25) {
					this.crossedThreshold = true;
				} else if (this.maxStats[0] - this.stats[0] < this.maxStats[0] / 100 * 50
						&& this.maxStats[0] - (this.stats[0] - dmg) > this.maxStats[0] / 100 * 50) {
					this.crossedThreshold = true;
				} else if (this.maxStats[0] - this.stats[0] < this.maxStats[0] / 100 * 75
						&& this.maxStats[0] - (this.stats[0] - dmg) > this.maxStats[0] / 100 * 75) {
					this.crossedThreshold = true;
				}
			}

			this.stats[0] -= dmg;
			if (this == player) {
				Effects.applyReservePotion();
			}

			// Health stops at zero. Only non-player deaths add stats[3] times the damage scale to
			// battleExp; a shot, whose stats have two slots, adds nothing.
			if (this.stats[0] <= 0) {
				this.stats[0] = 0;
				if (this == player) {
					this.setState(7, 9, 0, 4);
				} else {
					this.setState(7, animFor(this.kind, this.route, 4), 0, 4);
					battleExp += this.stats.length > 3 ? this.stats[3] * Effects.clipMode : 0;
				}
			} else if (attacker.kind != 14 && attacker.kind != 11 && attacker.kind != 12) {
				if (this.posX > attacker.posX) {
					this.setFacing(true);
				} else {
					this.setFacing(false);
				}

				if (this.crossedThreshold) {
					if (attacker.kind == 17 && attacker.animId == 7) {
						this.crossedThreshold = false;
						return;
					}

					this.setState(12, 8, 0, 0);
					this.crossedThreshold = false;
				} else {
					this.setState(17, 7, 0, 0);
				}
			} else {
				if (this.posX > attacker.posX) {
					this.setFacing(true);
				} else {
					this.setFacing(false);
				}

				// Opponents hit from the player side play their own stagger animation in state 12.
				switch (this.kind) {
				case 10:
					this.setState(12, 4, 0, 0);
					break;
				case 13:
					this.setState(12, 2, 0, 0);
					break;
				case 16:
					this.setState(12, 3, 0, 0);
					break;
				case 17:
					this.setState(12, 2, 0, 0);
					break;
				default:
					break;
				}
			}
		}

	}

	/**
	 * Most actors sort by pixel y. Kind 7 is raised by 20, kind 6 is fixed at 10, a few kind 4 and
	 * 5 animations are pinned to 9999 or 1, and two use the pixel y divided by 1024.
	 */
	private void updateDepth() {
		if (this.kind == 7) {
			this.depth = (this.posY >> 8) - 20;
			return;
		}

		if (this.kind != 15) {
			if (this.kind == 6) {
				this.depth = 10;
				return;
			}
			if (this.kind == 4 && this.animId == 15 || this.kind == 5 && this.animId == 5) {
				this.depth = this.posY >> 18;
				return;
			}
			if (this.kind == 5 && (this.animId == 1 || this.animId == 6 || this.animId == 13 || this.animId == 14
					|| this.animId == 15 || this.animId == 17 || this.animId == 18)) {
				this.depth = 9999;
				return;
			}
			if (this.kind == 5 && this.animId == 29) {
				this.depth = 1;
				return;
			}
		}

		this.depth = this.posY >> 8;
	}

	private void moveWithCollisions() {
		this.collisionFlags = 0;
		int moveX = this.velX;
		int moveY = this.velY;
		// The step is limited before tile checks. The shift covers the whole expression, so with
		// tileWidth 16 the limits are 15 pixels forward and 17 pixels backward.
		if (moveX > GameCanvas.tileWidth - 1 << 8) {
			moveX = GameCanvas.tileWidth - 1 << 8;
		} else if (moveX < -GameCanvas.tileWidth - 1 << 8) {
			moveX = -GameCanvas.tileWidth - 1 << 8;
		}

		// The player is kept inside the page area while riding; 3072 and 4096 are pixels
		// 12 and 16.
		if (this == player && moveMode == ridingMode) {
			if (player.posX + moveX >> 8 >= GameCanvas.pageDrawW[0]) {
				moveX = (GameCanvas.pageDrawW[0] << 8) - player.posX;
			} else if (player.posX + moveX >> 8 <= 12) {
				moveX = 3072 - player.posX;
			}

			if (player.posY + moveY >> 8 >= GameCanvas.pageDrawH[0]) {
				moveY = (GameCanvas.pageDrawH[0] << 8) - player.posY;
			} else if (player.posY + moveY >> 8 <= 16) {
				moveY = 4096 - player.posY;
			}
		} else if (this.frames != null && (this.velX != 0 || this.velY != 0) && (this.frames.flags & 1) != 0
				&& !GameCanvas.focusMode) {
			int signX = this.velX >= 0 ? 1 : -1;
			int signY = this.velY >= 0 ? 1 : -1;
			int leadX = this.velX >= 0 ? 2 : 0;
			int leadY = this.velY >= 0 ? 3 : 1;
			// Uses a 10 by 18 pixel box. The leading edge is the side facing the move, and cells
			// 0, 3 and 4 hold the tile at the leading corner and the two tiles along the leading
			// edges.
			bounds[0] = (short) ((this.posX >> 8) - 5);
			bounds[1] = (short) ((this.posY >> 8) - 9);
			bounds[2] = (short) ((this.posX >> 8) + 5);
			bounds[3] = (short) ((this.posY >> 8) + 9);
			movedBounds[0] = (short) (bounds[0] + (moveX >> 8));
			movedBounds[1] = (short) (bounds[1] + (moveY >> 8));
			movedBounds[2] = (short) (bounds[2] + (moveX >> 8));
			movedBounds[3] = (short) (bounds[3] + (moveY >> 8));
			int tileSize = GameCanvas.tileWidth;
			int tileX = movedBounds[leadX] / tileSize;
			int tileY = movedBounds[leadY] / tileSize;
			int trailX = movedBounds[leadX == 2 ? 0 : 2] / tileSize;
			int trailY = movedBounds[leadY == 3 ? 1 : 3] / tileSize;
			int startTrailX = bounds[leadX == 2 ? 0 : 2] / tileSize;
			int startTrailY = bounds[leadY == 3 ? 1 : 3] / tileSize;
			int backX = this.velX < 0 ? 1 : 0;
			int backY = this.velY < 0 ? 1 : 0;
			prevX = this.posX;
			prevY = this.posY;
			halfHeight = (bounds[3] - bounds[1]) / 2;
			halfWidth = (bounds[3] - bounds[1]) / 2;
			byte[] cells;
			(cells = new byte[5])[0] = (byte) GameCanvas.getTileValue(tileX, tileY);
			if (this.velY != 0) {
				cells[3] = (byte) GameCanvas.getTileValue(trailX, tileY);
			}

			if (this.velX != 0) {
				cells[4] = (byte) GameCanvas.getTileValue(tileX, trailY);
			}

			// tile types 1 and 10 block movement
			if ((cells[0] & 127) == 10 || (cells[3] & 127) == 10 || (cells[4] & 127) == 10 || (cells[0] & 127) == 1
					|| (cells[3] & 127) == 1 || (cells[4] & 127) == 1) {
				int fixY = 0;
				int fixX = 0;
				// For a move on one axis, the move is cut so the box stops one pixel short of the
				// blocking tile's boundary, and the matching collision bit is set.
				if (this.velY != 0 && this.velX == 0) {
					fixY = (tileY * tileSize << 8) + backY * (GameCanvas.tileHeight << 8) - (signY * halfWidth << 8)
							- (signY << 8) - prevY;
					if (this.velY > 0) {
						this.collisionFlags |= 16;
					} else {
						this.collisionFlags |= 32;
					}
				} else if (this.velX != 0 && this.velY == 0) {
					fixX = (tileX * tileSize << 8) + backX * (GameCanvas.tileWidth << 8) - (signX * halfHeight << 8)
							- (signX << 8) - prevX;
					if (this.velX < 0) {
						this.collisionFlags |= 8;
					} else {
						this.collisionFlags |= 4;
					}
				} else if (this.velX != 0 && this.velY != 0) {
					fixY = (tileY * tileSize << 8) + backY * (GameCanvas.tileHeight << 8) - (signY * halfWidth << 8)
							- (signY << 8) - prevY;
					fixX = (tileX * tileSize << 8) + backX * (GameCanvas.tileWidth << 8) - (signX * halfHeight << 8)
							- (signX << 8) - prevX;
					cells[1] = (byte) GameCanvas.getTileValue(startTrailX, tileY);
					cells[2] = (byte) GameCanvas.getTileValue(tileX, startTrailY);
					// Both side cells blocked: each axis's contact fraction is compared in 8-bit
					// fixed point. With moveX 1024 and fixX 512 (128) against moveY 1024 and fixY
					// 768 (192), fixY becomes 128 * 1024 >> 8 = 512, so both axes stop at the same
					// point.
					if ((cells[1] & 127) == 1 && (cells[2] & 127) == 1
							|| (cells[1] & 127) == 10 && (cells[2] & 127) == 10) {
						if (Math.abs((fixY << 8) / moveY) > Math.abs((fixX << 8) / moveX)) {
							fixY = Math.abs((fixX << 8) / moveX) * moveY >> 8;
							if (this.velY > 0) {
								this.collisionFlags |= 16;
							} else {
								this.collisionFlags |= 32;
							}
						} else {
							fixX = Math.abs((fixY << 8) / moveY) * moveX >> 8;
							if (this.velX < 0) {
								this.collisionFlags |= 8;
							} else {
								this.collisionFlags |= 4;
							}
						}
					} else if ((cells[1] & 127) == 1 && (cells[2] & 127) != 1
							|| (cells[1] & 127) == 10 && (cells[2] & 127) != 10) {
						fixY = (tileY * tileSize << 8) + backY * (GameCanvas.tileHeight << 8) - (signY * halfWidth << 8)
								- (signY << 8) - prevY;
						fixX = moveX;
						if (this.velY > 0) {
							this.collisionFlags |= 16;
						} else {
							this.collisionFlags |= 32;
						}
					} else if ((cells[2] & 127) == 1 && (cells[1] & 127) != 1
							|| (cells[2] & 127) == 10 && (cells[1] & 127) != 10) {
						fixX = (tileX * tileSize << 8) + backX * (GameCanvas.tileWidth << 8) - (signX * halfHeight << 8)
								- (signX << 8) - prevX;
						fixY = moveY;
						if (this.velX < 0) {
							this.collisionFlags |= 8;
						} else {
							this.collisionFlags |= 4;
						}
					} else if (Math.abs((fixY << 8) / moveY) > Math.abs((fixX << 8) / moveX)) {
						fixY = Math.abs((fixX << 8) / moveX) * moveY >> 8;
						fixX = moveX;
						if (this.velY > 0) {
							this.collisionFlags |= 16;
						} else {
							this.collisionFlags |= 32;
						}
					} else {
						fixX = Math.abs((fixY << 8) / moveY) * moveX >> 8;
						fixY = moveY;
						if (this.velX < 0) {
							this.collisionFlags |= 8;
						} else {
							this.collisionFlags |= 4;
						}
					}
				}

				moveX = fixX;
				moveY = fixY;
			}
		}

		// Second pass: after moving, the actor is tested against every live actor. Kinds 4 to 7
		// are marked solid (sector flag 128) each time they are visited.
		pushOffset[0] = 0;
		pushOffset[1] = 0;
		this.posX += moveX;
		this.posY += moveY;
		bounds[0] = (short) ((this.posX >> 8) - 5);
		bounds[1] = (short) ((this.posY >> 8) - 5);
		bounds[2] = (short) ((this.posX >> 8) + 5);
		bounds[3] = (short) ((this.posY >> 8) + 5);
		prevX = this.posX;
		prevY = this.posY;
		halfHeight = (bounds[3] - bounds[1]) / 2;
		halfWidth = (bounds[3] - bounds[1]) / 2;
		// tempRect and otherRect are filled before the loop, but hitsRect and the push code
		// overwrite the shared scratch arrays as they go.
		this.frameRect(1, tempRect);
		this.frameRect(0, otherRect);
		short next;
		for (int idx = GameCanvas.activeHead; idx >= 0; idx = next) {
			next = GameCanvas.actorNext[idx];
			Actor other = GameCanvas.actorPool[idx];
			switch (other.kind) {
			case 4:
			case 5:
			case 6:
			case 7:
				GameCanvas.sectorFlags[other.actorId] |= 128;
				break;
			default:
				break;
			}

			// A solid actor overlapping the moved box pushes this one back out along each axis
			// that moved, using the other's box that hitsRect left in scratchRect.
			if (other.actorId >= 0 && (this.velY != 0 || this.velX != 0)
					&& (GameCanvas.sectorFlags[other.actorId] & 128) != 0 && other.hitsRect(bounds)) {
				// push back out of the solid actor along the axes being moved on
				if (moveX != 0) {
					if (prevX > other.posX) {
						pushOffset[0] = scratchRect[2] - bounds[0] << 8;
						this.collisionFlags |= 4;
						other.frameRect(0, tempRect);
					} else {
						pushOffset[0] = scratchRect[0] - bounds[2] << 8;
						this.collisionFlags |= 8;
						other.frameRect(0, tempRect);
					}
				}

				if (moveY != 0) {
					// The sum of top and bottom shifted by 7 is the other's centre in fixed point:
					// top 100 and bottom 120 give 28160, which is 110 pixels.
					if (this.posY > scratchRect[1] + scratchRect[3] << 7) {
						pushOffset[1] = scratchRect[3] - bounds[1] << 8;
						this.collisionFlags |= 32;
						other.frameRect(0, tempRect);
					} else {
						pushOffset[1] = scratchRect[1] - bounds[3] << 8;
						this.collisionFlags |= 16;
						other.frameRect(0, tempRect);
					}
				}

				// When both axes moved, only the smaller push is kept; the larger one is replaced
				// by that axis's move.
				if (moveX != 0 && moveY != 0) {
					if (pushOffset[0] == 0) {
						pushOffset[1] = moveY;
					} else if (pushOffset[1] == 0) {
						pushOffset[0] = moveX;
					} else if (Math.abs(pushOffset[0]) > Math.abs(pushOffset[1])) {
						pushOffset[0] = moveX;
					} else {
						pushOffset[1] = moveY;
					}
				}
			} else if (this == player && other.kind == 8 && other.pathPoints[0] >= 0 && other.hitsRect(bounds)
					&& (GameCanvas.sectorFlags[other.actorId] & 512) == 0) {
				startLevel(other);
			}
		}

		this.posX += pushOffset[0];
		this.posY += pushOffset[1];
		// Acceleration is applied after the move, so it affects the next tick's velocity.
		this.velX += this.accelX;
		this.velY += this.accelY;
	}

	/**
	 * Flat arena motion: an idle actor without flag 512 falls at 18 pixels per tick (4608). The
	 * floor is at 205 pixels (52480) and the walls at 25 and 335 pixels, with the matching
	 * collision bits set. Flag 128 moves freely by velocity with no limits.
	 */
	private void integrate() {
		this.collisionFlags = 0;
		if ((this.collisionFlags & 32) == 0 && (this.animFlags & 128) == 0) {
			if (this.velY == 0 && this.accelY == 0 && (this.collisionFlags & 16) == 0 && (this.animFlags & 512) == 0) {
				this.velY = 4608;
			}

			int moveX = this.velX;
			int moveY = this.velY;
			if (this.posY + this.velY >= 52480 && this.velY > 0) {
				this.collisionFlags |= 16;
				moveY = 52480 - this.posY;
			}

			if (this.posX + this.velX > 85760) {
				moveX = 85760 - this.posX;
				this.collisionFlags |= 4;
			} else if (this.posX + this.velX < 6400) {
				moveX = 6400 - this.posX;
				this.collisionFlags |= 8;
			}

			this.posX += moveX;
			this.posY += moveY;
			this.velY += this.accelY;
			this.velX += this.accelX;
		} else if ((this.collisionFlags & 32) == 0) {
			this.posX += this.velX;
			this.posY += this.velY;
			this.velY += this.accelY;
			this.velX += this.accelX;
		}

		this.notifyTouch();
	}

	/**
	 * Damage by contact. An actor with flag 2 touching the player deals its stats[1]; kind 13
	 * animation 4 and kind 17 animation 5 shots vanish after that hit. An actor with flag 1 deals
	 * the player's stats[2] to each selected actor it touches, but pets never hurt the player.
	 */
	private void notifyTouch() {
		int idx = GameCanvas.activeHead;
		this.frameRect(1, tempRect);
		player.frameRect(1, otherRect);
		short next;
		for (; idx >= 0; idx = next) {
			next = GameCanvas.actorNext[idx];
			Actor other;
			if ((other = GameCanvas.actorPool[idx]).selected) {
				if (this != player && player.hitsRect(tempRect) && (this.flagBits & 2) != 0) {
					if (this.kind == 13 && this.animId == 4 || this.kind == 17 && this.animId == 5) {
						player.takeHit(this.stats[1], this);
						try {
							GameCanvas.deactivateActor(this.shellId);
							return;
						} catch (Exception ignored) {
							return;
						}
					}
					// The player's test repeats for every selected actor in the loop, and
					// takeHit's 3-tick timer absorbs the repeats.
					player.takeHit(this.stats[1], this);
				} else if (this != other && (this.kind != other.kind || this.kind != 14) && other.hitsRect(tempRect)
						&& (this.flagBits & 1) != 0) {
					if (other == player && (this.kind == 11 || this.kind == 12)) {
						return;
					}

					other.takeHit(player.stats[2], this);
					other.hitStreak++;
				}
			}
		}

	}

	/**
	 * Follows a keyed path of 9-byte records (time, animation, x at 4, y at 6, flags at 8). It
	 * steps routeStep forward or back until the record covers GameCanvas.animPhase, then
	 * interpolates between records, or with path flag 4 moves by physics instead.
	 */
	final void animate() {
		int pointCount = (pathData = GameCanvas.animPaths[GameCanvas.animIndex][this.routeIndex]).length / 9;
		this.updateDepth();
		int base;
		// each path point is 9 bytes: time, anim, flags at 8, x at 4, y at 6
		while (true) {
			base = this.routeStep * 9;
			// An empty path leaves the actor unchanged.
			if (pathData.length == 0) {
				return;
			}

			this.pathFlags = pathData[base + 8];
			// On an exact key time the actor snaps to the record's position, facing and animation,
			// but only on every third animStep.
			if (GameCanvas.animPhase == GameCanvas.toShort(pathData[base], pathData[base + 1])) {
				if (GameCanvas.animStep % 3 == 0) {
					short x = GameCanvas.toShort(pathData[base + 4], pathData[base + 4 + 1]);
					short y = GameCanvas.toShort(pathData[base + 6], pathData[base + 6 + 1]);
					this.posX = x << 8;
					this.posY = y << 8;
					int anim = pathData[base + 2] & 255;
					this.facingLeft = (this.pathFlags & 1) != 0;
					this.setAnim(anim, false);
					if (this == GameCanvas.focusActor) {
					}
				}
				break;
			}

			// Past the last record the search stops, and path flag 2 removes the actor.
			if (GameCanvas.animPhase > GameCanvas.toShort(pathData[pathData.length - 9],
					pathData[pathData.length - 9 + 1])) {
				if ((this.pathFlags & 2) != 0) {
					GameCanvas.deactivateActor(this.shellId);
				}
				break;
			}

			if (GameCanvas.animPhase > GameCanvas.toShort(pathData[base], pathData[base + 1])
					&& GameCanvas.animPhase < GameCanvas.toShort(pathData[base + 9], pathData[base + 9 + 1])) {
				break;
			}

			// A phase before the current record steps back, stopping at record 0.
			if (GameCanvas.animPhase < GameCanvas.toShort(pathData[base], pathData[base + 1])) {
				--this.routeStep;
				if (this.routeStep < 0) {
					this.routeStep = 0;
					return;
				}
				continue;
			}

			if (GameCanvas.animPhase >= GameCanvas.toShort(pathData[base + 9], pathData[base + 9 + 1])) {
				++this.routeStep;
			}
		}

		// Linear interpolation with time in thirds: records at times 10 and 20 give a span of 30,
		// and animStep 45 gives elapsed 15. From x 100 to x 160 that places the actor at 100 + 60
		// * 15 / 30 = 130 pixels.
		if ((this.pathFlags & 4) == 0) {
			if (this.routeStep < pointCount - 1) {
				short startX = GameCanvas.toShort(pathData[base + 4], pathData[base + 4 + 1]);
				short startY = GameCanvas.toShort(pathData[base + 6], pathData[base + 6 + 1]);
				short endX = GameCanvas.toShort(pathData[base + 4 + 9], pathData[base + 4 + 9 + 1]);
				short endY = GameCanvas.toShort(pathData[base + 6 + 9], pathData[base + 6 + 9 + 1]);
				int span = (GameCanvas.toShort(pathData[base + 9], pathData[base + 9 + 1])
						- GameCanvas.toShort(pathData[base], pathData[base + 1])) * 3;
				int elapsed = GameCanvas.animStep - GameCanvas.toShort(pathData[base], pathData[base + 1]) * 3;
				this.posX = startX + (endX - startX) * elapsed / span << 8;
				this.posY = startY + (endY - startY) * elapsed / span << 8;
			}
		} else {
			this.moveWithCollisions();
		}

		this.updateDepth();
	}
}
