import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Job 1: from Midlet through the splash, the loading of the animation table, the sound query and the notice to the title. */
public class StartTest {

	@Test
	public void startReachesTitleWithMusicChosen() {
		Emu.toTitle();
		assertNotNull("animation table loaded in state 53", GameCanvas.actors[21]);
		assertTrue("left soft key on the sound query turns music on", Effects.confirmState);
		BufferedImage s = Emu.screen("title");
		assertTrue("title image drawn", Emu.colours(s, 20, 90, 200, 100) > 1);
	}
}
