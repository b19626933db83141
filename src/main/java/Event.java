import java.io.DataInputStream;
import java.io.IOException;

/**
 * One reward of a MobGroup, given when the group is handed in: count of item itemId, where item
 * 41 is gold and 42 experience. Its record in /c.bin (and in a saved group) is s16 itemId; s16
 * count.
 **/
public class Event {

	int itemId;
	int count;

	/**The group is not needed by a reward; the constructor takes it as the loader passes it**/
	public Event(MobGroup group) {
	}

	public void load(DataInputStream in) throws IOException {
		itemId = in.readShort();
		count = in.readShort();
	}

	/**Gives the reward**/
	public void fire() {
		GameCanvas.addItemOrStat(itemId, count);
	}
}
