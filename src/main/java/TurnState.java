import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Static state for the current move: stages, base and exit positions,
// selection indices and a random 0/1 pattern. Saved and restored as a block
// of shorts followed by one byte per pattern slot.
public final class TurnState {
	public static int targetX, targetY, directionBit;

	public static int pendingStage = -1;
	public static int baseX = 0, baseY = 0, returnStage = 0;
	public static int exitX = 0, exitY = 0, slotFlags = -1;
	public static int exitStage = 0, returnCode = 0, rowIndex = -1, colIndex = -1, entryIndex = -1;
	private static int[] patternBytes = new int[15];

	// Restore the state written by writeState.
	public static void readState(DataInputStream in) throws IOException {
		// Fields are read in exactly the order writeState emits them; reordering either method
		// breaks existing saves. Each short is sign-extended, so -1 sentinels survive the round
		// trip.
		pendingStage = in.readShort();
		baseX = in.readShort();
		baseY = in.readShort();
		exitX = in.readShort();
		exitY = in.readShort();
		slotFlags = in.readShort();
		exitStage = in.readShort();
		returnStage = in.readShort();
		returnCode = in.readShort();
		rowIndex = in.readShort();
		colIndex = in.readShort();
		entryIndex = in.readShort();
		for (int i = 0; i < patternBytes.length; i++)
			patternBytes[i] = in.readByte();
	}

	/**
	 * Writes twelve shorts then 15 bytes; values outside the short range are truncated to their
	 * low 16 bits.
	 */
	public static void writeState(DataOutputStream out) throws IOException {
		out.writeShort(pendingStage);
		out.writeShort(baseX);
		out.writeShort(baseY);
		out.writeShort(exitX);
		out.writeShort(exitY);
		out.writeShort(slotFlags);
		out.writeShort(exitStage);
		out.writeShort(returnStage);
		out.writeShort(returnCode);
		out.writeShort(rowIndex);
		out.writeShort(colIndex);
		out.writeShort(entryIndex);
		for (int i = 0; i < patternBytes.length; i++)
			out.writeByte(patternBytes[i]);
	}

	/**
	 * With stage == -1 the move continues from entryIndex and rowIndex, so those must already be
	 * valid (not -1) from an earlier new move.
	 */
	public static void startMove(int stage, int px, int py, int dir, int rot) {
		slotFlags = rot;
		int nextVal;
		// stage == -1: continue from the stored entry and row.
		if (stage == -1) {
			int links = Tables.linkTable[entryIndex][rowIndex];
			// one byte per direction, highest byte for direction 0
			int cell = (links >> ((3 - dir) << 3)) & 255;
			// Values above 170 are final stage codes and are used directly; smaller values pack
			// row in the high nibble and column in the low nibble.
			if (cell > 170) {
				nextVal = cell;
			} else {
				colIndex = cell & 15;
				rowIndex = (cell >> 4) & 15;
				nextVal = computeStage(colIndex, patternBytes[rowIndex], rot);
			}
			pendingStage = nextVal;
			// Reaching 221 or 238 that differs from returnCode goes on to exitStage at exitX, exitY,
			// and clears rowIndex.
			if ((pendingStage == 221 || pendingStage == 238) && pendingStage != returnCode) {
				pendingStage = exitStage;
				targetX = exitX;
				targetY = exitY;
				rowIndex = -1;
			} else if ((pendingStage != 221 && pendingStage != 238) || pendingStage != returnCode) {
				setDirectionTarget(colIndex, dir);
			} else {
				// Reaching the code equal to returnCode returns to the stage and base position saved
				// when the move began.
				pendingStage = returnStage;
				targetX = baseX;
				targetY = baseY;
				rowIndex = -1;
			}
		} else {
			// New move: derive the base position next to the player.
			if (Actor.player != null) {
				// Positions are fixed-point with 8 fractional bits; shifting drops the fraction.
				baseX = Actor.player.posX >> 8;
				baseY = Actor.player.posY >> 8;
				if (dir == 0) {
					baseX += 20;
				} else if (dir == 1) {
					baseY += 20;
					// Only directions 1 and 3 set returnCode; for 0 and 2 it keeps its previous
					// value.
					returnCode = 221;
				} else if (dir == 2) {
					baseX -= 20;
				} else if (dir == 3) {
					baseY -= 20;
					returnCode = 238;
				}
			}
			returnStage = Effects.stage;
			exitStage = stage;
			exitX = px;
			exitY = py;
			for (int i = 0; i < patternBytes.length; i++) {
				// Each pattern slot becomes 0 or 1 and later selects a variant in computeStage and
				// setDirectionTarget.
				patternBytes[i] = GameCanvas.randomRange(0, 1);
			}
			entryIndex = GameCanvas.randomRange(0, 3);
			// cellTable holds two cells per entry: the even one when returnCode is 221, otherwise
			// the odd one.
			nextVal = (returnCode == 221) ? Tables.cellTable[entryIndex << 1] : Tables.cellTable[(entryIndex << 1) + 1];
			rowIndex = (nextVal >> 4) & 15;
			colIndex = nextVal & 15;
			pendingStage = computeStage(colIndex, patternBytes[rowIndex], slotFlags);
			setDirectionTarget(colIndex, dir);
		}
		// Direction is stored as a one-hot bit, e.g. dir 2 gives 4.
		directionBit = 1 << dir;
		Effects.loadPercent = 0;
		Effects.tipIndex = 117 + GameCanvas.randomRange(0, 9);
		GameCanvas.setGameState(22);
	}

	public static void handleSelection(int mode, int trg, int px, int py) {
		GameCanvas.saveUnitStates();
		if (trg == -2 && px == -2) {
			directionBit = 8;
		} else if (trg == -9) {
			int duration = 604800;
			// 604800 seconds is seven days; within that window since lastFrameTime, progress is
			// increased and state 56 entered.
			if ((int) ((System.currentTimeMillis() / 1000L) - Effects.lastFrameTime / 1000L) <= duration) {
				Effects.progress++;
				Effects.saveState();
				GameCanvas.writeSevenRecord(2);
				GameCanvas.setGameState(56);
			} else {
				GameCanvas.setGameState(52);
			}
		} else if (trg == -8) {
			GameCanvas.setGameState(52);
		} else if (mode == -1) {
			GameCanvas.loadRecordSlot(1);
			GameCanvas.readSaveData();
			Unit.roomFlags[3] = 1;
			// Steps loadPercent from 0 to 100 by 10, calling reloadStageStep at each step.
			for (Effects.loadPercent = 0; Effects.loadPercent <= 100; Effects.loadPercent += 10) {
				GameCanvas.reloadStageStep();
			}
			GameCanvas.setGameState(9);
			Effects.flashTimer = 100;
			Effects.saveCounter();
			GameCanvas.writeRecord(3);
		} else {
			directionBit = 1 << py;
			pendingStage = mode;
			targetX = trg;
			targetY = px;
			Effects.tipIndex = 117 + GameCanvas.randomRange(0, 9);
			Effects.loadPercent = 0;
			GameCanvas.setGameState(22);
		}
	}

	private static void setDirectionTarget(int idx, int dir) {
		// Indices below 6 have two variants chosen by the pattern bit; higher indices map to a
		// single slot offset by 6.
		int sub = idx < 6 ? (idx << 1) + patternBytes[rowIndex] : idx + 6;
		int d = slotFlags;
		// remap: dir 0->2, 2->0, 3->1, 1->3
		if (dir == 0)
			dir = 2;
		else if (dir == 2)
			dir = 0;
		else if (dir == 3)
			dir = 1;
		else if (dir == 1)
			dir = 3;
		// Each sub occupies 8 shorts, four [x, y] pairs; slotFlags adds a further 4-entry shift
		// per unit.
		targetX = Tables.posTable[(sub << 3) + (dir << 1) + (d << 3) / 2];
		targetY = Tables.posTable[(sub << 3) + (dir << 1) + 1 + (d << 3) / 2];
	}

	private static int computeStage(int idx, int variant, int rot) {
		// A negative index yields -1. The variant is added only when it is below the pair's limit,
		// e.g. limit 2 with variant 1 adds 1, limit 1 with variant 1 does not.
		return idx >= 0
				? (Tables.pairTable[(idx << 1) + (rot << 1) + 1] > variant
						? Tables.pairTable[(idx << 1) + (rot << 1)] + variant
						: Tables.pairTable[(idx << 1) + (rot << 1)])
				: -1;
	}

	public static boolean canReach(Actor me, Actor other) {
		if (other == null)
			return false;
		// Near means within two tiles along one axis and one tile along the other; positions carry
		// 8 fractional bits, hence the shifts of 9 and 8.
		boolean near = (Math.abs(me.posX - other.posX) <= (GameCanvas.tileWidth << 9)
				&& Math.abs(me.posY - other.posY) <= (GameCanvas.tileWidth << 8))
				|| (Math.abs(me.posX - other.posX) <= (GameCanvas.tileWidth << 8)
						&& Math.abs(me.posY - other.posY) <= (GameCanvas.tileWidth << 9));
		if (near) {
			// Direction bits 1, 4, 2 and 8 face the other actor from the right, left, below and
			// above respectively.
			if (me.posX >= other.posX && (me.direction & 1) != 0)
				return true;
			if (me.posX <= other.posX && (me.direction & 4) != 0)
				return true;
			if (me.posY >= other.posY && (me.direction & 2) != 0)
				return true;
			if (me.posY <= other.posY && (me.direction & 8) != 0)
				return true;
		}
		return false;
	}

	public static Unit getUnit(int i) {
		return (i < 0 || i >= Unit.units.length) ? null : Unit.units[i];
	}

	public static void startAnimation(int i) {
		GameCanvas.animIndex = i;
		GameCanvas.animPhase = -1;
		GameCanvas.focusMode = true;
	}

	// Mode 3: seconds into the current day, shifted back by 16 hours.
	// Otherwise: seconds since the epoch.
	public static int getClock(int i) {
		if (i == 3) {
			long t = (System.currentTimeMillis() / 1000L) % 86400L;
			// 57600 seconds is 16 hours; wrapping keeps the result in 0..86399.
			t -= 57600L;
			if (t < 0)
				t += 86400L;
			return (int) t;
		}
		// The cast to int overflows once the epoch seconds exceed the int range.
		return (int) (System.currentTimeMillis() / 1000L);
	}
}
