import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * A game saved into slot 2 of the three-slot tms.sav store by one emulator run
 * (SaveLoadChild, a child JVM) is loaded from the title's load entry by a second run on the same
 * records on disk (37, then the world): the same stage, position, HP, gold and items.
 */
public class SaveLoadTest {

	private static void delete(File f) {
		File[] in = f.listFiles();
		if (in != null)
			for (File g : in)
				delete(g);
		f.delete();
	}

	@Test
	public void savedGameLoadsBackAfterRestart() throws Exception {
		File home = new File("target/saveload-home").getAbsoluteFile();
		delete(home); // records of an earlier run would turn the save into an overwrite prompt
		home.mkdirs();
		Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), "SaveLoadChild")
						.redirectErrorStream(true).start();
		String saved = null;
		BufferedReader r = new BufferedReader(new InputStreamReader(child.getInputStream()));
		for (String line; (line = r.readLine()) != null;)
			if (line.startsWith("SAVED "))
				saved = line;
		child.waitFor();
		assertTrue("the first run saved", saved != null);
		String[] v = saved.split(" ");

		System.setProperty("user.home", home.getPath());
		Emu.toTitle("--rms", "file");
		RecordStore rs = RecordStore.openRecordStore("tms.sav", false);
		assertEquals("three slots", 3, rs.getNumRecords());
		rs.closeRecordStore();
		assertFalse("slot 1 empty", GameCanvas.hasRecord(1));
		assertTrue("slot 2 saved", GameCanvas.hasRecord(2));
		assertFalse("slot 3 empty", GameCanvas.hasRecord(3));

		// title: wake the menu, second entry (load), slot 2, load, confirm
		Emu.press(Emu.FIRE);
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		assertTrue("load screen", Emu.waitState(23, 2000));
		Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		Emu.press(Emu.FIRE);
		Emu.screen("load-confirm");
		Emu.press(Emu.FIRE);
		assertTrue("loading", Emu.waitFor(() -> GameCanvas.gameState == 37 || GameCanvas.gameState == 9, 2000));
		assertTrue("world", Emu.waitState(9, 20000));
		Emu.sleep(300);
		Emu.screen("loaded");
		assertEquals("stage", v[1], "" + Effects.stage);
		assertEquals("gold", v[2], "" + Effects.gold);
		assertEquals("HP", v[3], "" + Actor.player.stats[0]);
		assertEquals("x", v[4], "" + Emu.heroX());
		assertEquals("y", v[5], "" + Emu.heroY());
		assertEquals("potions", v[6], "" + GameCanvas.inventory[0]);
		assertEquals("one potion drunk before the save", 1, Integer.parseInt(v[6]) >> 8);
	}
}
