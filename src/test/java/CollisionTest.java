import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Tiles of the collision page (page 2, value 1) stop the hero, from the side and from
 * above, inside the stage (a counter) and at its border; other tiles do not.
 */
public class CollisionTest {

	@Test
	public void collisionTilesStopTheHero() {
		Emu.toTitle();
		Emu.newGameFromTitle();
		// from (110, 410) left: the counter tile (2, 20) ends at x 60; the hero's box reaches 9 px
		// ahead of his feet, so he stops at 70, on a free tile
		assertEquals(1, GameCanvas.getTileValue(2, 20));
		assertEquals(0, GameCanvas.getTileValue(3, 20));
		Emu.hold(Emu.LEFT, 1500);
		assertEquals("stopped by the counter", 70, Emu.heroX());
		Emu.hold(Emu.LEFT, 500);
		assertEquals("stays stopped", 70, Emu.heroX());

		// down: the border row 23 starts at y 460 -> stop at 450
		assertEquals(1, GameCanvas.getTileValue(3, 23));
		Emu.hold(Emu.DOWN, 1000);
		assertEquals("stopped by the bottom wall", 450, Emu.heroY());
		assertEquals(70, Emu.heroX());

		// right along row 22: free tiles all the way to the border column 23 (x 460) -> 450
		for (int c = 3; c < 23; c++)
			assertEquals("free tile " + c, 0, GameCanvas.getTileValue(c, 22));
		Emu.hold(Emu.RIGHT, 5000);
		assertEquals("crossed the free row to the right wall", 450, Emu.heroX());
		assertEquals(450, Emu.heroY());
	}
}
