import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.HashSet;

import org.junit.Test;

/**
 * The left soft key in the world opens the in-game menu (14). Its four tabs (status with
 * the gear, items, pets, quests); a potion used from the bag, a bought sword equipped there and
 * taken off on the status tab; the quest taken from the quest giver in the quest list.
 */
public class InGameMenuTest {

	private static int count(int id) {
		return GameCanvas.inventory[id] >> 8;
	}

	private static boolean white(BufferedImage s, int x, int y, int w, int h) {
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				if ((s.getRGB(i, j) & 0xFFFFFF) == 0xFFFFFF)
					return true;
		return false;
	}

	@Test
	public void tabsUseEquipUnequipAndQuests() {
		Emu.toTitle();
		Emu.newGameFromTitle();
		// a sword from the shop (ShopTest follows the shop itself)
		Emu.hold(Emu.UP, 1500);
		for (int i = 0; i < 8 && GameCanvas.gameState != 19; i++) {
			Emu.press(53);
			Emu.waitState(19, 500);
		}
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue("bought a sword", Emu.waitState(9, 2000) && count(20) == 1);
		// back down to the start row, then right to the quest giver, who gives quest 0
		Emu.holdUntil(Emu.DOWN, () -> Emu.heroY() >= 406, 3000);
		Emu.hold(Emu.RIGHT, 5000);
		for (int i = 0; i < 10 && (GameCanvas.activeGroup == null || GameCanvas.gameState != 9); i++)
			Emu.press(53);
		assertTrue("quest taken", GameCanvas.activeGroup != null);

		Emu.press(Emu.SOFT_LEFT);
		assertTrue("in-game menu", Emu.waitState(14, 2000));
		HashSet<Integer> pages = new HashSet<Integer>();
		for (int tab = 0; tab < 4; tab++) {
			BufferedImage s = Emu.screen("menu-tab" + tab);
			int h = 0;
			for (int y = 80; y < 300; y += 2)
				for (int x = 30; x < 210; x += 2)
					h = h * 31 + s.getRGB(x, y);
			pages.add(h);
			Emu.press(Emu.RIGHT);
		}
		assertEquals("four different tab pages", 4, pages.size());

		// items tab, into the bag: a small potion (first cell) on a hurt hero. A battle would hurt
		// him; no short key path does, so the HP is lowered here.
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.DOWN);
		Actor.player.stats[0] = 10;
		int max = Actor.player.maxStats[0];
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> count(0) == 1, 2000);
		assertEquals("one potion used", 1, count(0));
		assertEquals("potion heals 150 + 20% of max", Math.min(max, 10 + 150 + max / 100 * 20), Actor.player.stats[0]);

		// the sword: seventh cell (ids 0, 1, 2, 3, 10, 17, 20), equip it
		int defence = Actor.combatStats[1];
		Emu.press(Emu.DOWN);
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> Effects.equippedItems[3] == 20, 2000);
		assertEquals("sword in its slot", 20, Effects.equippedItems[3]);
		assertEquals("defence + the sword's 5", defence + 5, Actor.combatStats[1]);
		Emu.screen("menu-equipped");

		// status tab, bottom right gear slot: take it off
		Emu.press(Emu.UP);
		Emu.press(Emu.UP);
		Emu.press(Emu.LEFT);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> Effects.equippedItems[3] == 0, 2000);
		assertEquals("slot empty", 0, Effects.equippedItems[3]);
		assertEquals("defence back", defence, Actor.combatStats[1]);

		// quest tab: the main quest's title and count in the first box
		Emu.press(Emu.UP);
		Emu.press(Emu.UP);
		Emu.press(Emu.LEFT);
		Emu.sleep(200);
		BufferedImage s = Emu.screen("menu-quests");
		assertTrue("quest title shown", white(s, 40, 148, 160, 16));
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue("back to the world", Emu.waitState(9, 2000));
	}
}
