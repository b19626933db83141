import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A defeat shows the revive prompt (27), where 50 gold revive the hero and the battle goes on; the victory
 * shows the status panel (17) with the experience gained, then the world (9). */
public class BattleEndTest {

	@Test
	public void defeatRevivesThenVictoryGivesExperience() {
		BattleTest.toBattle();
		int gold = Effects.gold, bonus = Actor.experience, level = Actor.heroLevel, timer = Actor.rankPoints, rank = Actor.rank;
		// Precondition set directly: the opponents take 10 to 20 HP a hit off the hero's 2000, so a defeat by keys
		// alone would take minutes.
		Actor.player.stats[0] = 1;
		assertTrue("defeat shows the revive prompt", BattleTest.fightUntil(() -> GameCanvas.gameState == 27, 20000));
		assertTrue("prompt box drawn", Emu.waitFor(() -> BattleTest.px(120, 200) == 0xffffff, 2000));

		Emu.press(Emu.FIRE);
		assertTrue("paid: back to the battle", Emu.waitState(9, 2000));
		assertEquals("50 gold paid", gold - 50, Effects.gold);
		assertTrue("HP refilled (less a hit or two since)", Actor.player.stats[0] > Actor.player.maxStats[0] / 2);
		assertFalse("the revived hero fights on, no new prompt", Emu.waitState(27, 1500));
		assertEquals("still the battle", 2, GameCanvas.renderMode);

		assertTrue("victory shows the status panel", BattleTest.fightUntil(() -> GameCanvas.gameState == 17, 60000));
		assertTrue("every opponent down", Actor.opponentsLeft <= 0);
		assertTrue("experience counted up", Emu.waitFor(() -> Actor.experience > bonus, 3000));
		// counted in steps, the whole gain and no more: experience and skill points alike
		int[] exp = gain(bonus, level, 0), skill = gain(timer, rank, 1);
		assertTrue("the whole experience gain " + Actor.battleExp, Emu.waitFor(() -> Actor.heroLevel == exp[1] && Actor.experience == exp[0], 3000));
		assertTrue("the whole skill gain", Emu.waitFor(() -> Actor.rank == skill[1] && Actor.rankPoints == skill[0], 3000));
		Emu.sleep(500);
		assertEquals("nothing past the gain", exp[0], Actor.experience);
		assertEquals(skill[0], Actor.rankPoints);
		Emu.screen("status-panel");
		int hp = Actor.player.stats[0];
		for (int i = 0; i < 3 && GameCanvas.gameState == 17; i++)
			Emu.press(Emu.FIRE);
		assertTrue("back to the world", Emu.waitFor(() -> GameCanvas.gameState == 9 && GameCanvas.renderMode == 1, 3000));
		assertEquals("world hero", 15, Actor.player.kind);
		assertEquals("world hero keeps the battle's HP", hp, Actor.player.stats[0]);
		assertTrue("experience kept", Actor.experience > bonus);
	}

	/** Points and level after the battle's gain (Actor.battleExp): experience thresholds by level (kind 0), skill ones (1). */
	static int[] gain(int points, int level, int kind) {
		points += Actor.battleExp;
		for (int need; points >= (need = kind == 0 ? GameCanvas.levelStats[level * 7 - 1] : Tables.costTable[level - 1]); level++)
			points -= need;
		return new int[] { points, level };
	}
}
