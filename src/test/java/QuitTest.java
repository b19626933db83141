import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The exit confirm (52), reached by walking into its exit on stage 1 and, after seven days, into the event exit,
 * goes back to the world with 5 or leads to the more-games screen (33), which ends the game loop and the MIDlet.
 */
public class QuitTest {

	/** The thread running the game loop, GameCanvas.run. */
	private static Thread gameLoop() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run"))
					return t;
		return null;
	}

	@Test
	public void exitConfirmAndMoreGamesEndTheMidlet() throws Exception {
		Emu.toTitle();
		Emu.newGameFromTitle();
		Thread loop = gameLoop();
		assertNotNull(loop);
		Emu.toStageOne();
		// up about two tiles from the arrival, then left: the exit-confirm exit (script action type 3, target -8)
		Emu.holdUntil(Emu.UP, () -> Emu.heroY() <= 230, 3000);
		assertTrue("exit confirm", Emu.holdUntil(Emu.LEFT, () -> GameCanvas.gameState == 52, 5000));
		Emu.press(Emu.FIRE);
		assertTrue("5 / select goes back", Emu.waitState(9, 3000));
		Emu.sleep(500);
		assertEquals("asked once: the hero stays in the world", 9, GameCanvas.gameState);

		// the clock started eight days ago: the event exit (right of the arrival) now leads to the exit confirm
		Effects.lastFrameTime -= 8 * 86400000L;
		Emu.holdUntil(Emu.DOWN, () -> Emu.heroY() >= 240, 3000);
		assertTrue("exit confirm again", Emu.holdUntil(Emu.RIGHT, () -> GameCanvas.gameState == 52, 5000));
		assertEquals("no visit counted", 0, Effects.progress);
		assertTrue("exit confirm drawn", Emu.waitFor(() -> Emu.colours(Emu.screen("exit-confirm"), 0, 140, 240, 30) > 1, 2000));
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue("more-games screen", Emu.waitState(33, 3000));

		Emu.press(Emu.SOFT_LEFT); // asks the host to open the portal, then quits
		loop.join(5000);
		assertFalse("the game loop has ended", loop.isAlive());
		// notifyDestroyed: without --quit the headless emulator drops the MIDlet and starts its launcher
		assertTrue("MIDlet destroyed", Emu.waitFor(() -> MIDletBridge.getMIDletContext(GameCanvas.midlet) == null, 3000));
		assertTrue("launcher shown", MIDletBridge.getMIDletContext().isLauncher());
	}
}
