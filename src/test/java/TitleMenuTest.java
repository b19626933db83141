import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Each title menu entry reaches its screen and the right soft key brings the title back; new game loads the stage. */
public class TitleMenuTest {

	/** Moves the title cursor down to the entry and picks it; waits for its state. */
	private static void pick(int entry, int state, String name) {
		for (int i = 0; i < 7 && (Integer) Emu.field(Effects.class, "cursorStep") != entry; i++)
			Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		assertTrue(name + " reached, state " + GameCanvas.gameState, Emu.waitState(state, 3000));
		// the game draws outside paint(), so a screen read can catch a frame half drawn
		assertTrue(name + " drawn", Emu.waitFor(() -> Emu.colours(Emu.screen(name), 0, 0, 240, 320) > 1, 2000));
	}

	@Test
	public void eachEntryReachesItsScreenAndBack() {
		Emu.toTitle();
		Emu.press(Emu.FIRE); // wakes the menu
		int[][] entries = { { 1, 23 }, { 3, 21 }, { 4, 12 }, { 5, 13 }, { 6, 30 } };
		String[] names = { "load", "help", "settings", "about", "exit-prompt" };
		for (int i = 0; i < entries.length; i++) {
			pick(entries[i][0], entries[i][1], names[i]);
			Emu.press(Emu.SOFT_RIGHT);
			assertTrue("back from " + names[i], Emu.waitState(8, 3000));
		}
		pick(0, 10, "loading-bar");
		assertTrue("new game enters the stage", Emu.waitState(9, 20000));
	}
}
