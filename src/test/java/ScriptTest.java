import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/**
 * Walking into a unit's area runs its rules: the guide's dialog lines in the text box, the exit
 * to stage 1 (22, then 9) with its caption fade, and the way back. (The failed-move box, 29, is on
 * the quest route: QuestTest.)
 */
public class ScriptTest {

	@Test
	public void dialogExitCaptionAndBack() {
		Emu.toTitle();
		Emu.newGameFromTitle();
		// the guide stands behind the counter left of the start: walk at it, face him, press 5
		Emu.hold(Emu.LEFT, 1500);
		Emu.press(53);
		assertTrue("talk starts the dialog of lines 0-1", Emu.waitFor(() -> GameCanvas.focusMode, 2000));
		assertEquals(1, Effects.lastTextLine);
		Emu.sleep(300);
		BufferedImage s = Emu.screen("script-dialog");
		assertEquals("text box frame", 0x593620, s.getRGB(5, 270) & 0xffffff);
		assertTrue("text in the box", Emu.colours(s, 20, 250, 200, 20) > 2);
		for (int i = 0; i < 8 && Effects.lastTextLine != -1; i++)
			Emu.press(53);
		assertTrue("dialog ends", Emu.waitFor(() -> !GameCanvas.focusMode && Effects.lastTextLine == -1, 2000));

		// up into the exit area (top left); the camera follows again after the dialog
		int camY = GameCanvas.cameraY;
		Emu.waitFor(() -> Actor.player.animState == 1, 2000); // a walk starts from the idle hero
		Emu.hold(Emu.UP, 1500);
		assertTrue("camera follows after the dialog", Emu.waitFor(() -> GameCanvas.cameraY < camY - 50, 2000));
		assertTrue("stage move (22)", Emu.holdUntil(Emu.UP, () -> GameCanvas.gameState == 22, 6000));
		assertTrue("back in the world", Emu.waitState(9, 10000));
		assertEquals(1, Effects.stage);
		assertEquals(160, Emu.heroX());
		assertEquals(280, Emu.heroY());

		// the arrival area fades in with caption line 0
		assertTrue("caption fade runs", Emu.waitFor(() -> Effects.fadeActive && Effects.textLine == 0, 3000));
		s = Emu.screen("script-caption");
		assertEquals("faded screen", 0x202020, s.getRGB(10, 300) & 0xffffff);
		assertTrue("caption text", Emu.colours(s, 60, 50, 120, 20) > 1);
		assertTrue("fade ends", Emu.waitFor(() -> !Effects.fadeActive && Effects.textLine == -1, 5000));

		// left from the arrival: the exit back to stage 43 at (70, 110)
		Emu.waitFor(() -> Actor.player.animState == 1, 2000);
		Emu.holdUntil(Emu.LEFT, () -> GameCanvas.gameState == 22, 4000);
		assertTrue("back to stage 43", Emu.waitFor(() -> GameCanvas.gameState == 9 && Effects.stage == 43, 10000));
		assertEquals(70, Emu.heroX());
		assertEquals(110, Emu.heroY());

		// a rule whose later actions are flagged to run with the one before: all three run once, together
		Unit u = new Unit();
		u.bounds = new short[4];
		u.alwaysActive = true;
		Rule r = new Rule();
		r.unit = u;
		r.conditions = new Condition[0];
		r.actions = new Action[3];
		for (int i = 0; i < 3; i++) {
			Action a = r.actions[i] = new Action(r);
			a.type = 1; // variable 7 += 1, 10, 100
			a.param1 = 7;
			a.param4 = i == 0 ? 1 : i == 1 ? 10 : 100;
			a.withPrevious = i > 0;
		}
		u.rules = new Rule[] { r };
		Unit.roomFlags[7] = 0;
		Unit[] units = java.util.Arrays.copyOf(Unit.units, Unit.units.length + 1);
		units[units.length - 1] = u;
		Unit.units = units;
		assertTrue("rule done", Emu.waitFor(() -> r.status == 2, 2000));
		assertEquals(111, Unit.roomFlags[7]);
		int ticks = GameCanvas.stateTicks;
		assertTrue("the game goes on", Emu.waitFor(() -> GameCanvas.stateTicks > ticks + 5, 2000));
	}
}
