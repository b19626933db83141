import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A quest ("group") of a stage: its objectives (steps) and its rewards (events). It is started
 * and handed in through GameCanvas.startOrHandInGroup; its state in GameCanvas.groupStates is 0
 * (not taken), 1 (taken), 4 (taken, objectives met) or 2 (done).
 **/
public class MobGroup {

	/**Debug switch ("complete the current quest"): every objective counts as met**/
	static boolean completed;

	/**The quest title**/
	String name;

	/**The quest description**/
	String description;

	/**1: the main quest, held alone in GameCanvas.activeGroup; otherwise a side quest**/
	int mode;

	Step[] steps;
	Event[] events;

	/**The index of the group in its stage**/
	int slot;

	/**The stage of the group**/
	int stage;

	/**The id the group was started with; it is handed in with the same id**/
	int startId;

	/**True when no objective is left open and id is the id the group was started with**/
	public boolean accepts(int id) {
		return id == startId && getState() != 0;
	}

	/**
	 * Reports progress. type 0: an actor of kind arg was defeated; 1: target arg was reached; 2:
	 * item arg was gained, or, with arg -1, a battle was won while quest items are short (it gives
	 * one); 4: sent every frame in the world, checks the stage reached.
	 **/
	public void notify(int type, int arg) {
		for (int i = 0; i < steps.length; i++) {
			Step s = steps[i];

			if (s.type != type || s.getCurrent() >= s.getCount())
				continue;

			if (type == 2) {
				if (arg == -1)
					Effects.addItemReward(19, 1, s.text);
			} else if (type == 4) {
				if (Effects.stage == s.param)
					s.value = 0;
			} else if (s.param == arg)
				s.value--;
		}
	}

	/**Marks the group 4 in GameCanvas.groupStates while no objective is open, 1 otherwise**/
	public void update() {
		int[] states = GameCanvas.groupStates[stage];

		if (states != null && slot < states.length && (states[slot] == 1 || states[slot] == 4))
			states[slot] = getState() != 0 ? 4 : 1;
	}

	/**
	 * -1 for a group without objectives, 2 when every objective is met, 0 while one is not
	 **/
	public int getState() {
		if (steps.length == 0)
			return -1;

		if (!completed)
			for (int i = 0; i < steps.length; i++)
				if (steps[i].getCurrent() < steps[i].getCount())
					return 0;

		return 2;
	}

	/**How many objective step asks for**/
	public int getCount(int step) {
		return steps[step].getCount();
	}

	/**How many of objective step are done**/
	public int getCurrent(int step) {
		return steps[step].getCurrent();
	}

	public void save(DataOutputStream out) throws IOException {
		int i;

		out.writeUTF(name);
		out.writeUTF(description);
		out.writeByte(mode);
		out.writeShort(stage);
		out.writeShort(slot);
		out.writeShort(startId);

		out.writeShort(steps.length);

		for (i = 0; i < steps.length; i++) {
			out.writeShort(steps[i].type);
			out.writeShort(steps[i].param);
			out.writeShort(steps[i].value);
			out.writeShort(steps[i].original);
			out.writeShort(steps[i].extra);
			out.writeUTF(steps[i].text == null ? "" : steps[i].text);
		}

		out.writeShort(events.length);

		for (i = 0; i < events.length; i++) {
			out.writeShort(events[i].itemId);
			out.writeShort(events[i].count);
		}
	}

	/**Rebuilds a group written by save**/
	public void load(DataInputStream in) throws IOException {
		int i;

		name = in.readUTF();
		description = in.readUTF();
		mode = in.readByte();
		stage = in.readShort();
		slot = in.readShort();
		startId = in.readShort();

		steps = new Step[in.readShort()];

		for (i = 0; i < steps.length; i++) {
			steps[i] = new Step(this);
			steps[i].type = in.readShort();
			steps[i].param = in.readShort();
			steps[i].value = in.readShort();
			steps[i].original = in.readShort();
			steps[i].extra = in.readShort();
			steps[i].text = in.readUTF();
		}

		events = new Event[in.readShort()];

		for (i = 0; i < events.length; i++) {
			events[i] = new Event(this);
			events[i].load(in);
		}
	}
}
