import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The shopkeeper of stage 43 opens the shop (19); buying takes gold and adds the item,
 * a price above the gold is refused, selling pays a quarter of the price per item and takes the items.
 */
public class ShopTest {

	private static int count(int id) {
		return GameCanvas.inventory[id] >> 8;
	}

	/** Talks to the shopkeeper (the hero stands at his counter) and waits for the shop. */
	private static void openShop() {
		for (int i = 0; i < 8 && GameCanvas.gameState != 19; i++) {
			Emu.press(53);
			Emu.waitState(19, 500);
		}
		assertEquals("the shopkeeper's talk opens the shop", 19, GameCanvas.gameState);
	}

	@Test
	public void buySellAndPrices() {
		Emu.toTitle();
		Emu.newGameFromTitle();
		Emu.hold(Emu.UP, 1500);
		openShop();
		assertTrue("buy/sell panel first", Effects.shopMenuOpen);

		// Buy: the first cell of the gear list is item 20, price itemPrices[20] each.
		int gold = Effects.gold;
		int price = GameCanvas.itemPrices[20];
		assertTrue("the new game's gold buys one", gold >= price && gold < 2 * price);
		Emu.press(Emu.FIRE);
		assertFalse("buy list open", Effects.shopMenuOpen);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> Effects.gold != gold, 2000);
		assertEquals("one item costs its price", gold - price, Effects.gold);
		Emu.screen("shop-bought");
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> count(20) == 1, 2000);
		assertEquals("the bought item is in the bag", 1, count(20));

		// Not enough gold: the same item again is refused, nothing changes.
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.sleep(300);
		Emu.screen("shop-no-gold");
		Emu.press(Emu.FIRE);
		Emu.sleep(300);
		assertEquals("refused: gold kept", gold - price, Effects.gold);
		assertEquals("refused: no item", 1, count(20));

		// Sell two small potions (item 0, the bag's first cell): a quarter of the price each.
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue("back to the world", Emu.waitState(9, 2000));
		openShop();
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		int potions = count(0);
		assertEquals("new-game bag has two small potions", 2, potions);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.RIGHT);
		Emu.press(Emu.FIRE);
		int sold = GameCanvas.itemPrices[0] / 4 * 2;
		Emu.waitFor(() -> Effects.gold == gold - price + sold, 2000);
		assertEquals("two sold at a quarter price each", gold - price + sold, Effects.gold);
		Emu.press(Emu.FIRE);
		Emu.waitFor(() -> count(0) == 0, 2000);
		assertEquals("sold items leave the bag", 0, count(0));
		Emu.screen("shop-sold");
	}
}
