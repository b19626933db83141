/**
 * One objective of a MobGroup. type 0: defeat value actors of kind param; type 1: interact value
 * times with the target whose path node is param; type 2: bring param quest items (item 19, named
 * text); type 4: reach stage param. value counts down to 0 as the objective progresses (type 2
 * counts the items held instead), and original keeps its starting value.
 **/
public class Step {

	int type;
	int param;
	int value;
	int original;

	/**Read with the step and saved with it; nothing uses it**/
	int extra;

	/**The name of the quest item of a type 2 step**/
	String text;

	/**The group is not needed by a step; the constructor takes it as the loader passes it**/
	public Step(MobGroup group) {
	}

	/**How many the objective asks for**/
	int getCount() {
		return type == 2 ? param : original;
	}

	/**How many are done so far, at most getCount()**/
	int getCurrent() {
		if (type == 2)
			return Math.min(GameCanvas.getItemCount(19), param);

		return original - value;
	}
}
