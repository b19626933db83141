import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The item rules: Effects.useItem heals by the item's table row, capped at the
 * maximum, and uses one up; equipItem adds the item's row to the hero's bonuses when he owns it
 * and has its level, unequipItem takes them back.
 */
public class ItemRulesTest {

	private static int count(int id) {
		return GameCanvas.inventory[id] >> 8;
	}

	@Test
	public void useEquipAndUnequip() {
		Emu.toTitle();
		Emu.newGameFromTitle();
		Emu.press(Emu.SOFT_LEFT); // the menu holds the world still while the rules are called
		Emu.waitState(14, 2000);
		Actor hero = Actor.player;
		int max = hero.maxStats[0];

		// small potion (id 0): 150 flat + max/100*20, one used; capped at the maximum
		hero.stats[0] = 10;
		Effects.useItem(0);
		assertEquals(10 + 150 + max / 100 * 20, hero.stats[0]);
		assertEquals(1, count(0));
		hero.stats[0] = max - 1;
		Effects.useItem(0);
		assertEquals(max, hero.stats[0]);
		assertEquals(0, count(0));
		// none left: no effect
		hero.stats[0] = 10;
		Effects.useItem(0);
		assertEquals(10, hero.stats[0]);

		// gear: not owned -> nothing; owned -> its row added; a level above the hero's -> refused
		int defence = Actor.combatStats[1];
		Effects.equipItem(20);
		assertEquals(0, Effects.equippedItems[3]);
		GameCanvas.inventory[20] = 20 + (1 << 8);
		GameCanvas.inventory[21] = 21 + (1 << 8);
		Effects.equipItem(20);
		assertEquals(20, Effects.equippedItems[3]);
		assertEquals(defence + 5, Actor.combatStats[1]);
		Effects.unequipItem(20);
		assertEquals(0, Effects.equippedItems[3]);
		assertEquals(defence, Actor.combatStats[1]);
		Effects.equipItem(21); // needs level 10
		assertEquals(0, Effects.equippedItems[3]);
		Actor.heroLevel = 10;
		Effects.equipItem(21);
		assertEquals(21, Effects.equippedItems[3]);
		assertEquals("level-10 HP + the row's 100", GameCanvas.levelStats[9 * 7] + 100, hero.maxStats[0]);
		assertEquals("the row's defence 15 and speed 5", 15, Effects.statBonuses[3]);
		assertEquals(5, Effects.statBonuses[4]);
	}
}
