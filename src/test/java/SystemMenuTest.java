import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * The right soft key in the world opens the system menu (18); its six rows lead to resume
 * (9), save (24), load (23), settings (12), help (21) and the event prompt (31); the right soft key
 * comes back from each screen to the menu and from the menu to the world.
 */
public class SystemMenuTest {

	@Test
	public void eachRowReachesItsScreenAndBack() {
		Emu.toTitle();
		Emu.newGameFromTitle();
		int[] screens = { 9, 24, 23, 12, 21, 31 };
		for (int row = 0; row < screens.length; row++) {
			Emu.press(Emu.SOFT_RIGHT);
			assertTrue("system menu", Emu.waitState(18, 2000));
			for (int i = 0; i < row; i++)
				Emu.press(Emu.DOWN);
			Emu.sleep(400);
			BufferedImage s = Emu.screen("system-menu-row" + row);
			// the highlight bar (0xFFE300) stands on the chosen row, 30 pixels a row from y 72
			assertEquals("bar on row " + row, 0xFFE300, s.getRGB(75, 82 + row * 30) & 0xFFFFFF);
			Emu.press(Emu.FIRE);
			final int want = screens[row];
			assertTrue("row " + row, Emu.waitState(want, 2000));
			if (want != 9) {
				Emu.press(Emu.SOFT_RIGHT);
				assertTrue("back from " + want + " to the menu", Emu.waitState(18, 2000));
				Emu.press(Emu.SOFT_RIGHT);
				assertTrue("menu back to the world", Emu.waitState(9, 2000));
			}
		}
	}
}
