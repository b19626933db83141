import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * From Midlet through the splash, the loading of the animation table, the sound query and the notice to the title,
 * whose countdown clock is kept in the seven.sav store across restarts.
 */
public class StartTest {

	/** The first run, in a child JVM on the same user.home: from no seven.sav, entering the stage stamps the clock into it. */
	public static void main(String[] args) {
		try {
			Emu.toTitle("--rms", "file");
			try {
				RecordStore.deleteRecordStore("seven.sav");
			} catch (Exception none) {
			}
			Emu.newGameFromTitle();
			System.out.println("stamp " + Effects.lastFrameTime);
		} finally {
			System.exit(0);
		}
	}

	@Test
	public void startReachesTitleAndKeepsClockAcrossRestart() throws Exception {
		// the same user.home as this run: the emulator keeps its file records there
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"), "StartTest").redirectErrorStream(true).start();
		long stamp = 0;
		BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
		for (String line; (line = out.readLine()) != null;)
			if (line.startsWith("stamp "))
				stamp = Long.parseLong(line.substring(6));
		assertTrue("first run ends", child.waitFor(60, TimeUnit.SECONDS));
		assertTrue("first run stamped the clock", stamp > 0);
		// hasSevenRecord takes a zero byte 4 of the record (bits 24-31 of the stamp) as no record at all
		assumeTrue(((stamp >>> 24) & 0xFF) != 0);

		// the restart
		Emu.toTitle("--rms", "file");
		assertNotNull("animation table loaded in state 53", GameCanvas.actors[21]);
		assertTrue("left soft key on the sound query turns music on", Effects.musicOn);
		// the game draws outside paint(), so a screen read can catch a frame half drawn
		assertTrue("title image with the clock digits drawn", Emu.waitFor(() -> Emu.colours(Emu.screen("title"), 80, 160, 90, 20) > 1, 3000));
		int shown = clock();
		assertTrue("the title clock counts down", Emu.waitFor(() -> clock() < shown, 5000));

		long before = System.currentTimeMillis() / 1000L;
		Emu.newGameFromTitle();
		long after = System.currentTimeMillis() / 1000L;
		assertEquals("the clock's start is read back from seven.sav", stamp, Effects.lastFrameTime);
		int remaining = (Integer) Emu.field(Effects.class, "remainingSeconds");
		assertTrue("the seconds since the first run are taken off the clock: " + remaining,
				remaining >= 604799 - (after - stamp / 1000L) && remaining <= 604799 - (before - stamp / 1000L));
		assertTrue("the shown clock starts from the kept time", clock() <= remaining);
	}

	/** The clock the title shows, in seconds. */
	private static int clock() {
		return (Integer) Emu.field(Effects.class, "hours") * 3600 + (Integer) Emu.field(Effects.class, "minutes") * 60
				+ (Integer) Emu.field(Effects.class, "seconds");
	}
}
