import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rules on the loaded stage-43 scripts: units wake when in view (or always, with a repeating
 * rule); conditions: area (type 0), talk (3: in reach, facing, with 5), variable compare (2), quest
 * state (4), and negation.
 */
public class ConditionTest {

	static Condition area(Unit u, boolean negate) {
		Condition c = new Condition(u.rules[0]);
		c.negate = negate;
		return c;
	}

	@Test
	public void conditionBranches() {
		Emu.toTitle();
		Emu.newGameFromTitle();
		Unit guide = Unit.units[0], encounter = Unit.units[3], board = Unit.units[4], exit = Unit.units[5];

		// units: the encounter (top right, rule not repeating) sleeps out of view; the guide's
		// repeating rule keeps his unit awake
		assertEquals(0, encounter.mode);
		assertTrue(guide.alwaysActive);
		assertEquals(1, guide.mode);

		// area: true while the hero's box overlaps the unit's area; negation flips it
		Condition inGuide = area(guide, false), notInGuide = area(guide, true), inExit = area(exit, false);
		assertFalse(inGuide.test());
		assertTrue(notInGuide.test());
		// talk out of reach: 5 at the start (76 px from the guide) starts nothing
		Emu.press(53);
		Emu.sleep(300);
		assertFalse("out of reach", GameCanvas.focusMode);
		Emu.waitFor(() -> Actor.player.animState == 1, 2000); // a walk starts from the idle hero
		Emu.hold(Emu.LEFT, 1500);
		assertTrue("hero in the guide's area", inGuide.test());
		assertFalse(notInGuide.test());
		assertFalse(inExit.test());

		// talk in reach but facing up: nothing; facing the guide: his dialog
		Emu.press(Emu.UP);
		int dy = 410 - Emu.heroY();
		assertTrue("still in reach: " + dy, dy > 0 && dy <= 20);
		Emu.press(53);
		Emu.sleep(300);
		assertFalse("not facing him", GameCanvas.focusMode);
		Emu.press(Emu.LEFT);
		Emu.press(53);
		assertTrue("facing him: dialog", Emu.waitFor(() -> GameCanvas.focusMode && Effects.lastTextLine == 1, 2000));

		// variable compare: the board's rule asks variable 4 == 0 (set directly here: the key route
		// to the board is QuestTest's); negation only clears a true result (Condition type 2)
		Condition var4 = board.rules[0].conditions[0];
		assertEquals(2, var4.type);
		assertTrue(var4.test());
		Unit.roomFlags[4] = 1;
		assertFalse(var4.test());
		var4.negate = true;
		assertFalse(var4.test());
		Unit.roomFlags[4] = 0;
		assertFalse(var4.test());
		var4.negate = false;
		// operators 0 >, 1 <, 2 ==, 3 >=, 4 <=: {op, a true pair, a false pair}
		int[][] ops = { { 0, 2, 1, 1, 1 }, { 1, 1, 2, 2, 2 }, { 2, 3, 3, 3, 4 }, { 3, 3, 3, 2, 3 }, { 4, 3, 3, 4, 3 } };
		for (int[] o : ops) {
			assertTrue("op " + o[0], Rule.compare(o[0], o[1], o[2]));
			assertFalse("op " + o[0], Rule.compare(o[0], o[3], o[4]));
		}
		assertFalse("unknown op", Rule.compare(5, 1, 1));

		// quest state: the board's rule 0 asks quest 0 of stage 43 taken (1); it is new (0)
		Condition taken = board.rules[0].conditions[1];
		assertEquals(4, taken.type);
		assertFalse(taken.test());
		GameCanvas.groupStates[43][0] = 1;
		assertTrue(taken.test());
		GameCanvas.groupStates[43][0] = 0;
	}
}
