import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** New game from the title, the loading bar (10) into stage 43; the hero walks and the camera follows. */
public class NewGameTest {

	@Test
	public void newGameWalksWithCamera() {
		Emu.toTitle();
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		assertTrue("loading bar", Emu.waitState(10, 5000));
		assertTrue("world after loading", Emu.waitState(9, 20000));
		assertEquals(43, Effects.stage);
		Emu.sleep(500);
		assertEquals("hero placed by sector 0", 110, Emu.heroX());
		assertEquals(410, Emu.heroY());
		int camX = GameCanvas.cameraX, camY = GameCanvas.cameraY;

		Emu.hold(Emu.RIGHT, 1500);
		assertTrue("walked right: " + Emu.heroX(), Emu.heroX() > 200);
		assertEquals("walking right keeps the row", 410, Emu.heroY());
		assertTrue("camera followed right", Emu.waitFor(() -> GameCanvas.cameraX > camX + 50, 2000));

		Emu.hold(Emu.UP, 2000);
		assertTrue("walked up: " + Emu.heroY(), Emu.heroY() < 300);
		assertTrue("camera followed up", Emu.waitFor(() -> GameCanvas.cameraY < camY - 50, 2000));

		// the hero (flat colour 40,80,255) is drawn where the camera puts him: feet at (x, y) - camera
		Emu.sleep(300);
		BufferedImage s = Emu.screen("newgame-walked");
		int sx = Emu.heroX() - GameCanvas.cameraX, sy = Emu.heroY() - GameCanvas.cameraY - 10;
		assertEquals("hero on screen at " + sx + "," + sy, 0x2850ff, s.getRGB(sx, sy) & 0xffffff);
	}
}
