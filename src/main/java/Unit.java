import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// An entry holding a list of Rule cells. Instances live in the static pool
// `units`; it is serialized as a 1-byte header (`mode`) followed by one
// byte per cell.
public final class Unit {

	static int[] roomFlags;
	static Unit[] units;
	Rule[] rules;
	short[] bounds;
	int[] actorIds;
	int mode, activeRule;
	boolean alwaysActive;

	{
		// -1 marks an entry with no active rule assigned yet.
		activeRule = -1;
	}

	// Read: byte 0 = mode, then one byte per cell. For repeating cells a
	// value of 2 becomes 1, and a mode of 2 also becomes 1.
	public final void readFrom(DataInputStream in) throws IOException {
		// The cell count comes from the existing rules array, so rules must be built before
		// reading.
		mode = in.readByte();
		for (int i = 0; i < rules.length; i++) {
			if (rules[i].repeat) {
				rules[i].status = GameCanvas.readSignedByte(in);
				// A repeating cell never keeps status 2 after loading, and any repeating cell also
				// folds mode 2 to 1.
				if (rules[i].status == 2)
					rules[i].status = 1;
				if (mode == 2)
					mode = 1;
			} else {
				rules[i].status = GameCanvas.readSignedByte(in);
			}
		}
	}

	// Write: mode byte, then one byte per cell (1->1, 2->2, else 0).
	public final void writeTo(DataOutputStream out) throws IOException {
		out.writeByte(mode);
		for (int i = 0; i < rules.length; i++) {
			// Statuses other than 1 and 2, including negatives, are saved as 0.
			if (rules[i].status == 1)
				out.writeByte(1);
			else if (rules[i].status == 2)
				out.writeByte(2);
			else
				out.writeByte(0);
		}
	}

	// Return actorIds[i], or -1 when i is negative.
	public final int getActorId(int i) {
		// Indices beyond actorIds' length are not checked and will throw.
		return i >= 0 ? actorIds[i] : -1;
	}
}
