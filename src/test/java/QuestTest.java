import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The quest giver's script starts quest 0 ("Bat trouble",
 * state 26 shows its title and text), the quest tab lists it, the notice board's sixth side quest
 * finds the log full (29), a defeated bat counts towards the step, and handing it in fires its
 * rewards once.
 */
public class QuestTest {

	/** Key '1' answers the boxes: it moves nobody in the world. */
	static void dismiss(int state) {
		for (int i = 0; i < 4 && GameCanvas.gameState == state; i++)
			Emu.press(49);
		assertTrue("left " + state, Emu.waitState(9, 1000));
	}

	/** Presses 5 until the giver's dialog is over or the state changes. */
	static void talk() {
		Emu.press(53);
		for (int i = 0; i < 8 && GameCanvas.gameState == 9 && Effects.lastTextLine != -1; i++)
			Emu.press(53);
	}

	@Test
	public void startCountHandIn() {
		Emu.toTitle();
		Emu.newGameFromTitle();
		int potions = GameCanvas.inventory[0] >> 8;
		// the giver stands behind the counter right of the start
		assertTrue(Emu.holdUntil(Emu.RIGHT, () -> Emu.heroX() == 410, 7000));
		talk();
		assertTrue("quest start shown (26)", Emu.waitState(26, 2000));
		assertEquals("New quest: Bat trouble", Emu.field(Effects.class, "dialogTitle"));
		assertEquals("Defeat one bat.", Emu.field(Effects.class, "dialogBody"));
		BufferedImage s = Emu.screen("quest-started");
		assertTrue("title and text drawn", Emu.colours(s, 0, 0, 240, 50) > 1);
		MobGroup q = GameCanvas.activeGroup;
		assertNotNull("main quest taken", q);
		assertEquals(1, GameCanvas.groupStates[43][0]);
		dismiss(26);

		// the quest tab of the in-game menu: tab row left from the first tab, down into it
		Emu.press(Emu.SOFT_LEFT);
		assertTrue(Emu.waitState(14, 2000));
		Emu.press(Emu.LEFT);
		Emu.press(Emu.DOWN);
		assertEquals("quest tab", (byte) 3, Emu.field(Effects.class, "menuPage"));
		Emu.sleep(300);
		s = Emu.screen("quest-tab");
		assertTrue("\"Bat trouble(0/1)\" listed", Emu.colours(s, 40, 150, 160, 20) > 1);
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue(Emu.waitState(9, 2000));

		// up: the notice board starts side quests 1-5, the sixth finds the log full
		Emu.waitFor(() -> Actor.player.animState == 1, 2000); // a walk starts from the idle hero
		assertTrue("failed-move box", Emu.holdUntil(Emu.UP, () -> GameCanvas.gameState == 29, 5000));
		for (int i = 0; i < 5; i++)
			assertEquals("side slot " + i, "Notice " + (i + 1), GameCanvas.activeGroups[i].name);
		Emu.sleep(200);
		s = Emu.screen("quest-log-full");
		assertTrue("box of state 29", (s.getRGB(120, 150) & 0xffffff) != 0x469646);
		dismiss(29);

		// further up: the encounter; the bat (kind 10) counts, the pumpkins (13) do not
		Emu.waitFor(() -> Actor.player.animState == 1, 2000);
		assertTrue("battle", Emu.holdUntil(Emu.UP, () -> GameCanvas.renderMode == 2, 5000));
		assertEquals(0, q.getCurrent(0));
		assertTrue("bat defeated counts", Emu.waitFor(() -> q.getCurrent(0) == 1, 30000));
		// the soft key ends the battle (GameCanvas: it sends the hero to his battle-end state)
		assertTrue("status panel", BattleTest.endBattle());
		for (int i = 0; i < 4 && GameCanvas.gameState == 17; i++)
			Emu.press(Emu.FIRE);
		assertTrue("world", Emu.waitFor(() -> GameCanvas.gameState == 9 && GameCanvas.renderMode == 1, 5000));
		assertTrue("objectives met", Emu.waitFor(() -> GameCanvas.groupStates[43][0] == 4, 2000));

		// down until the wall stops the hero level with the giver, face him, hand it in
		Emu.waitFor(() -> Actor.player.animState == 1, 2000);
		Emu.hold(Emu.DOWN, 5000);
		Emu.press(Emu.RIGHT);
		assertEquals(410, Emu.heroX());
		int goldBefore = Effects.gold;
		talk();
		assertTrue("handed in", Emu.waitFor(() -> GameCanvas.groupStates[43][0] == 2, 3000));
		assertNull(GameCanvas.activeGroup);
		assertEquals("Quest done: Bat trouble", Emu.field(Effects.class, "dialogTitle"));
		assertEquals("reward: 100 gold", goldBefore + 100, Effects.gold);
		assertTrue("reward: two small potions", (GameCanvas.inventory[0] >> 8) >= potions + 2);
		int potionsAfter = GameCanvas.inventory[0] >> 8;

		// talking again: the thanks line, no second reward
		Emu.waitFor(() -> Effects.lastTextLine == -1, 3000);
		talk();
		Emu.sleep(300);
		assertEquals(goldBefore + 100, Effects.gold);
		assertEquals(potionsAfter, GameCanvas.inventory[0] >> 8);

		// back to the title (system menu, its last row, that prompt's left soft key, 51) and a new
		// game: no quest state is kept
		assertTrue(Emu.waitFor(() -> !GameCanvas.focusMode, 3000));
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue(Emu.waitState(18, 2000));
		Emu.press(Emu.UP);
		Emu.press(Emu.FIRE);
		assertTrue(Emu.waitState(31, 2000));
		Emu.press(Emu.SOFT_LEFT);
		assertTrue("title", Emu.waitState(8, 10000));
		Emu.newGameFromTitle();
		assertEquals("quest 0 new again", 0, GameCanvas.groupStates[43][0]);
		assertEquals("side slots free", 0, Emu.field(GameCanvas.class, "freeGroupSlot"));
	}
}
