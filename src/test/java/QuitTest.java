import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 15: the exit confirm (52) leads to the more-games screen (33), which ends the game loop and the MIDlet. */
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
		// No stage in the data holds the script action that leads here (action type 3 with target -8),
		// so the test makes the call that action makes.
		TurnState.handleSelection(0, -8, 0, 0);
		assertTrue("exit confirm", Emu.waitState(52, 3000));
		Emu.press(Emu.FIRE);
		assertTrue("5 / select goes back", Emu.waitState(9, 3000));
		TurnState.handleSelection(0, -8, 0, 0);
		assertTrue("exit confirm again", Emu.waitState(52, 3000));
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
