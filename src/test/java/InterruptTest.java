import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/** When the canvas is hidden (the host calls hideNotify) the game pauses in state 50; 5 / select resumes it. */
public class InterruptTest {

	@Test
	public void hidingPausesAndAKeyResumes() {
		Emu.toTitle();
		Emu.newGameFromTitle();
		Display display = Display.getDisplay(GameCanvas.midlet);
		Displayable canvas = display.getCurrent();
		// another screen in front, as an incoming call would put it: the emulator calls the canvas's hideNotify
		display.setCurrent(new Form("call"));
		assertTrue("paused", Emu.waitState(50, 3000));
		Player music = (Player) Emu.field(Effects.class, "musicPlayer");
		assertNotEquals("music stopped", Player.STARTED, music.getState());
		display.setCurrent(canvas);
		assertTrue("pause screen drawn", Emu.waitFor(() -> Emu.colours(Emu.screen("pause"), 0, 100, 240, 100) > 1, 2000));
		Emu.sleep(500);
		assertTrue("still paused until a key", GameCanvas.gameState == 50);
		Emu.press(Emu.FIRE);
		assertTrue("back in the world", Emu.waitState(9, 3000));
	}
}
