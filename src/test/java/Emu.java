import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts the game as the README does (Midlet in a headless MicroEmulator at 240x320),
 * in this JVM, then presses keys as a player would and reads the screen.
 **/
final class Emu {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static boolean started;

	/** Starts the game once per JVM; extra emulator arguments (e.g. "--rms", "file") go before the MIDlet. */
	static void start(String... extra) {
		if (started)
			return;
		started = true;
		// The host's first MIDI player builds a sound bank under user.home (some 3 s); built here, so no frame
		// takes over 3 s, which the game loop takes for a hidden canvas (pause, state 50).
		try {
			javax.sound.midi.MidiSystem.getSynthesizer().getDefaultSoundbank();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		String[] args = new String[extra.length + 5];
		args[0] = "--resizableDevice";
		args[1] = "240";
		args[2] = "320";
		args[3] = "--appclassloader";
		args[4] = "system";
		System.arraycopy(extra, 0, args, 5, extra.length);
		String[] all = new String[args.length + 1];
		System.arraycopy(args, 0, all, 0, args.length);
		all[args.length] = "Midlet";
		Headless.main(all);
	}

	private static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases one key, holding it for a few frames. */
	static void press(int code) {
		display().keyPressed(code);
		sleep(150);
		display().keyReleased(code);
		sleep(150);
	}

	/** Holds a key down for the given time. */
	static void hold(int code, long ms) {
		display().keyPressed(code);
		sleep(ms);
		display().keyReleased(code);
		sleep(100);
	}

	/** Holds a key down until the condition holds (or the time runs out), then lets it go. */
	static boolean holdUntil(int code, BooleanSupplier cond, long ms) {
		display().keyPressed(code);
		boolean met = waitFor(cond, ms);
		display().keyReleased(code);
		sleep(100);
		return met;
	}

	/** Waits until the condition holds; false when the time runs out. */
	static boolean waitFor(BooleanSupplier cond, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			if (cond.getAsBoolean())
				return true;
			sleep(20);
		}
		return cond.getAsBoolean();
	}

	/** Starts the game and answers the sound query and the notice with the left soft key, up to the title. */
	static void toTitle(String... extra) {
		start(extra);
		if (!waitState(35, 15000))
			throw new AssertionError("no sound query, state " + GameCanvas.gameState);
		press(SOFT_LEFT);
		if (!waitState(16, 3000))
			throw new AssertionError("no notice, state " + GameCanvas.gameState);
		press(SOFT_LEFT);
		if (!waitState(8, 5000))
			throw new AssertionError("no title, state " + GameCanvas.gameState);
	}

	/** From the title: the first key wakes the menu, the second picks its first entry, new game; waits for the world (9). */
	static void newGameFromTitle() {
		press(FIRE);
		press(FIRE);
		if (!waitState(9, 20000))
			throw new AssertionError("no world after new game, state " + GameCanvas.gameState);
		sleep(500);
	}

	/** From the start of a new game: LEFT to the guide's counter, UP into the exit to stage 1; waits out its caption fade. */
	static void toStageOne() {
		hold(LEFT, 1500);
		if (!holdUntil(UP, () -> GameCanvas.gameState == 22, 6000) || !waitFor(() -> GameCanvas.gameState == 9 && Effects.stage == 1, 10000))
			throw new AssertionError("no stage 1, state " + GameCanvas.gameState);
		if (!waitFor(() -> !Effects.fadeActive && Effects.textLine == -1 && Actor.player.animState == 1, 8000))
			throw new AssertionError("caption fade still holds the hero");
	}

	/** Reads a static field, a private one too (to observe what the game keeps private). */
	static Object field(Class<?> c, String name) {
		try {
			java.lang.reflect.Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Waits for a game state. */
	static boolean waitState(int state, long ms) {
		return waitFor(() -> GameCanvas.gameState == state, ms);
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** The hero's position in pixels. */
	static int heroX() {
		return Actor.player.posX >> 8;
	}

	static int heroY() {
		return Actor.player.posY >> 8;
	}

	/** The screen as the emulator shows it; also written to target/shots/NAME.png. */
	static BufferedImage screen(String name) {
		J2SEDeviceDisplay d = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		// the game draws outside paint(), into the display image the emulator handed to paint()
		BufferedImage img = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.drawImage(((J2SEMutableImage) d.getDisplayImage()).getImage(), 0, 0, null);
		g.dispose();
		try {
			File dir = new File("target/shots");
			dir.mkdirs();
			ImageIO.write(img, "png", new File(dir, name + ".png"));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return img;
	}

	/** Number of distinct colours in a screen area: a blank area has one. */
	static int colours(BufferedImage img, int x, int y, int w, int h) {
		java.util.HashSet<Integer> set = new java.util.HashSet<Integer>();
		for (int i = x; i < x + w; i++)
			for (int j = y; j < y + h; j++)
				set.add(img.getRGB(i, j));
		return set.size();
	}
}
