import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rules on the quests of stage 43 (loaded by a new game): starting, step counting, accepting
 * and handing in with its rewards fired once, the five side slots. The stage scripts make these calls
 * (action 2/6 = startOrHandInGroup, battles = notify); here they are made directly, with cases no key route
 * reaches (a second bat, a wrong id, an item step).
 */
public class QuestRuleTest {

	@Test
	public void questRules() {
		Emu.toTitle();
		Emu.newGameFromTitle();
		MobGroup q = GameCanvas.mobGroups[0];
		int gold = Effects.gold, potions = GameCanvas.inventory[0] >> 8;

		// start: the main quest (mode 1) is held alone, marked taken (1) with the id it was started with
		assertTrue(GameCanvas.startOrHandInGroup(1, 43, 0));
		assertSame(q, GameCanvas.activeGroup);
		assertEquals(1, GameCanvas.groupStates[43][0]);
		assertFalse("open objective: not accepted", q.accepts(1));

		// counting: a defeated actor of another kind does not count, a bat does, up to the step's count
		q.notify(0, 13);
		assertEquals(0, q.getCurrent(0));
		q.notify(0, 10);
		assertEquals(1, q.getCurrent(0));
		q.notify(0, 10);
		assertEquals("capped at the count", 1, q.getCurrent(0));
		assertEquals(2, q.getState());
		assertTrue("marked met (4) in the world", Emu.waitFor(() -> GameCanvas.groupStates[43][0] == 4, 2000));
		assertFalse("other id", q.accepts(2));
		assertTrue(q.accepts(1));

		// hand-in: a wrong id changes nothing; the right one marks it done and fires each reward once
		GameCanvas.startOrHandInGroup(2, 43, 0);
		assertEquals(4, GameCanvas.groupStates[43][0]);
		assertEquals(gold, Effects.gold);
		GameCanvas.startOrHandInGroup(1, 43, 0);
		assertEquals(2, GameCanvas.groupStates[43][0]);
		assertNull(GameCanvas.activeGroup);
		assertEquals("100 gold once", gold + 100, Effects.gold);
		assertEquals("two small potions once", potions + 2, GameCanvas.inventory[0] >> 8);

		// side quests (mode 4) fill five slots; the sixth start fails (the script then shows 29)
		for (int g = 1; g <= 5; g++)
			assertTrue(GameCanvas.startOrHandInGroup(1, 43, g));
		for (int g = 1; g <= 5; g++)
			assertSame(GameCanvas.mobGroups[g], GameCanvas.activeGroups[g - 1]);
		assertFalse("log full", GameCanvas.startOrHandInGroup(1, 43, 6));
		assertEquals("not taken", 0, GameCanvas.groupStates[43][6]);
		// a reach-stage step counts only on its stage (stage 1; the hero is on 43)
		GameCanvas.notifyGroups(4, -1);
		assertEquals(0, GameCanvas.activeGroups[0].getCurrent(0));
		// handing in the first side quest (its steps emptied here) moves the other four up and frees the last slot
		GameCanvas.mobGroups[1].steps = new Step[0];
		GameCanvas.startOrHandInGroup(1, 43, 1);
		assertEquals(2, GameCanvas.groupStates[43][1]);
		for (int g = 2; g <= 5; g++)
			assertSame(GameCanvas.mobGroups[g], GameCanvas.activeGroups[g - 2]);
		assertNull("last slot free", GameCanvas.activeGroups[4]);

		// an item step counts the quest items (item 19) held, up to its count
		MobGroup items = new MobGroup();
		Step s = new Step(items);
		s.type = 2;
		s.param = 2;
		items.steps = new Step[] { s };
		items.startId = 7;
		int held = GameCanvas.getItemCount(19);
		assertEquals("the count of the item asked for", GameCanvas.inventory[0] >> 8, GameCanvas.getItemCount(0));
		assertEquals(Math.min(held, 2), items.getCurrent(0));
		GameCanvas.addItemOrStat(19, 3);
		assertEquals(2, items.getCurrent(0));
		assertTrue(items.accepts(7));
		// a group without steps can be handed in at once
		items.steps = new Step[0];
		assertEquals(-1, items.getState());
		assertTrue(items.accepts(7));
	}
}
