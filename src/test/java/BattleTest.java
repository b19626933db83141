import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Stage 43's encounter (unit 3) loads the battle (54) and it plays: hero, pets and opponents act, hits show
 * damage numbers, keys 7 / 9 use the two item slots with their cooldown, the HUD shows HP and MP. */
public class BattleTest {

	/** New game; from the start RIGHT to the quest giver's column, UP to the top wall, RIGHT into unit 3's area. */
	static void toBattle() {
		Emu.toTitle();
		Emu.newGameFromTitle();
		Emu.hold(Emu.RIGHT, 2500);
		Emu.holdUntil(Emu.UP, () -> Emu.heroY() <= 40, 8000);
		assertTrue("encounter loads the battle", Emu.holdUntil(Emu.RIGHT, () -> GameCanvas.gameState == 54, 5000));
		assertTrue("battle running", Emu.waitFor(() -> GameCanvas.gameState == 9 && GameCanvas.renderMode == 2, 10000));
	}

	/** The living opponent (battle slots 5 to 29) nearest to the hero, or null. */
	static Actor nearestOpponent() {
		Actor near = null;
		for (int i = 5; i < 30; i++) {
			Actor a = GameCanvas.actorSlots[i];
			if (a != null && a.shellId >= 0 && a.animState != 7 && (near == null
					|| Math.abs(a.posX - Actor.player.posX) < Math.abs(near.posX - Actor.player.posX)))
				near = a;
		}
		return near;
	}

	/** Walks the hero into the nearest opponent, in short steps, until the condition holds. */
	static boolean fightUntil(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
			Actor a = nearestOpponent();
			if (a == null)
				Emu.sleep(50);
			else
				Emu.hold(a.posX < Actor.player.posX ? Emu.LEFT : Emu.RIGHT, 150);
		}
		return cond.getAsBoolean();
	}

	/** The left soft key ends the battle; a hit during the hero's closing pose cancels it, so press again. */
	static boolean endBattle() {
		for (int i = 0; i < 5 && !Emu.waitState(17, 1500); i++)
			Emu.press(Emu.SOFT_LEFT);
		return GameCanvas.gameState == 17;
	}

	static int count(int item) {
		return GameCanvas.inventory[GameCanvas.findItemSlot(item)] >> 8;
	}

	static int px(int x, int y) {
		return Emu.screen("battle").getRGB(x, y) & 0xffffff;
	}

	static boolean fieldHas(int rgb) {
		BufferedImage s = Emu.screen("battle-hit");
		for (int x = 0; x < 240; x++)
			for (int y = 60; y < 250; y++)
				if ((s.getRGB(x, y) & 0xffffff) == rgb)
					return true;
		return false;
	}

	@Test
	public void encounterBattlePlays() {
		toBattle();
		assertEquals("battle hero", 14, Actor.player.kind);
		Actor opponent = nearestOpponent();
		int ox = opponent.posX;
		assertTrue("opponents act", Emu.waitFor(() -> opponent.posX != ox, 5000));

		// the screen is read while the game draws into it, so each check waits for a finished frame
		assertTrue("HUD: HP bar", Emu.waitFor(() -> px(55, 279) == 0xff0088, 3000));
		assertTrue("HUD: MP bar", Emu.waitFor(() -> px(55, 296) == 0x44cccc, 3000));

		// key 0: the pet flies at the opponents for 5 % of max MP, then waits out its cooldown (rechargeTicks)
		assertTrue(Emu.waitFor(() -> Actor.activePet.rechargeTicks > 80, 5000));
		int mp = Actor.player.stats[1], cost = Actor.player.maxStats[1] / 100 * 5;
		assertTrue("pet flies", Emu.holdUntil(48, () -> Actor.activePet.animState == 30, 2000));
		assertEquals("pet attack paid", mp - cost, Actor.player.stats[1]);
		assertTrue("cooldown shown over the pet portrait", Emu.waitFor(() -> px(30, 10) == 0, 3000));
		Emu.press(48);
		assertEquals("no second pet attack during the cooldown", mp - cost, Actor.player.stats[1]);

		// keys 7 and 9 use the items of slots A and B, each once until its cooldown has run out
		int a = count(Effects.quickItemA), b = count(Effects.quickItemB);
		Emu.press(55);
		Emu.press(55);
		assertEquals("slot A used once", a - 1, count(Effects.quickItemA));
		assertTrue("slot A cooldown", Effects.quickCooldownA > 0);
		Emu.press(57);
		Emu.press(57);
		assertEquals("slot B used once", b - 1, count(Effects.quickItemB));
		assertTrue("slot B cooldown", Effects.quickCooldownB > 0);

		// the hero walks into the nearest opponent; hits take HP off and show damage numbers (number sheet 255,220,0)
		Actor target = nearestOpponent();
		int hp = target.stats[0];
		assertTrue("hero hits", fightUntil(() -> target.stats[0] < hp, 15000));
		assertTrue("damage number shown", Emu.waitFor(() -> fieldHas(0xffdc00), 3000));

		// a new damage number rises (preset row 0: -2000 a tick) also from a slot that an effect of another kind left
		// in another state: here every free slot is given state 2, as the combo banner leaves it
		Effect[] pool = (Effect[]) Emu.field(Effect.class, "pool");
		short[] inUse = (short[]) Emu.field(Effect.class, "inUse");
		boolean[] free = new boolean[100];
		for (int i = 0; i < 100; i++)
			if (free[i] = inUse[i] == -1)
				effect(pool[i], "state", 2);
		int[] rise = { 1 };
		assertTrue("new damage number", fightUntil(() -> {
			for (int i = 0; i < 100; i++)
				if (free[i] && inUse[i] == 1 && (effect(pool[i], "flags", -1) & 512) != 0)
					rise[0] = effect(pool[i], "velY", -1);
			return rise[0] != 1;
		}, 15000));
		assertEquals(-2000, rise[0]);
	}

	/** Reads an Effect's private int field, or sets it when value is not -1. */
	static int effect(Effect e, String name, int value) {
		try {
			java.lang.reflect.Field f = Effect.class.getDeclaredField(name);
			f.setAccessible(true);
			if (value != -1)
				f.setInt(e, value);
			return f.getInt(e);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
