import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Rules of the status panel (17): a battle's experience (Actor.battleExp) is added to Actor.experience;
 * reaching the threshold Actor.nextLevelExp = levelStats[level * 7 - 1] raises the level (Actor.heroLevel),
 * sets the maxima from the level's row and refills HP and MP; level 50 is the cap, where experience and
 * nextLevelExp stay equal. */
public class LevelUpTest {

	@Test
	public void experienceRaisesTheLevelUpToTheCap() {
		BattleTest.toBattle();
		assertTrue("an opponent down", BattleTest.fightUntil(() -> Actor.battleExp > 0, 30000));
		// Preconditions set directly (by keys it would take dozens of battles): level 49, experience one short.
		Actor.heroLevel = 49;
		Actor.experience = GameCanvas.levelStats[49 * 7 - 1] - 1;
		assertTrue("status panel", BattleTest.endBattle());
		assertTrue("level up", Emu.waitFor(() -> Actor.heroLevel == 50, 3000));
		assertEquals("HP maximum of level 50", GameCanvas.levelStats[49 * 7] + Effects.statBonuses[0], Actor.player.maxStats[0]);
		assertEquals("MP maximum of level 50", GameCanvas.levelStats[49 * 7 + 1] + Effects.statBonuses[1], Actor.player.maxStats[1]);
		assertEquals("HP refilled", Actor.player.maxStats[0], Actor.player.stats[0]);
		assertEquals("MP refilled", Actor.player.maxStats[1], Actor.player.stats[1]);
		assertTrue("cap: experience held at the threshold",
				Emu.waitFor(() -> Actor.nextLevelExp == GameCanvas.levelStats[50 * 7 - 1] && Actor.experience == Actor.nextLevelExp, 3000));
		for (int i = 0; i < 3 && GameCanvas.gameState == 17; i++)
			Emu.press(Emu.FIRE);
		assertTrue("back to the world", Emu.waitFor(() -> GameCanvas.gameState == 9 && GameCanvas.renderMode == 1, 3000));
		assertEquals("no level past the cap", 50, Actor.heroLevel);
		assertEquals(Actor.nextLevelExp, Actor.experience);
	}
}
