/*
 * Answers the sound query with no music and checks that the title starts no track, then opens the
 * settings from the title menu and turns music on and off, checking the player each time; the
 * private Effects fields are read through Emu.field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** The sound query (35) and the music setting (12) decide whether playMusic starts a track. */
public class SoundTest {

	/**
	 * Null here means playMusic has never made a player.
	 */
	private static Player player() {
		return (Player) Emu.field(Effects.class, "musicPlayer");
	}

	@Test
	public void soundQueryAndSettingDecideTheMusic() {
		Emu.start();
		assertTrue("sound query", Emu.waitState(35, 15000));
		Emu.press(Emu.SOFT_RIGHT); // no music
		assertTrue("notice", Emu.waitState(16, 3000));
		Emu.press(Emu.SOFT_LEFT);
		assertTrue("title", Emu.waitState(8, 5000));
		assertFalse(Effects.musicOn);
		assertNull("the title track is not started", player());

		Emu.press(Emu.FIRE); // wakes the menu
		// Steps down until the title cursor sits on step 4, the entry that opens the settings; the
		// bound of seven keeps a misplaced cursor from looping forever.
		for (int i = 0; i < 7 && (Integer) Emu.field(Effects.class, "cursorStep") != 4; i++)
			Emu.press(Emu.DOWN);
		Emu.press(Emu.FIRE);
		assertTrue("settings", Emu.waitState(12, 3000));
		Emu.press(Emu.SOFT_LEFT); // music on
		assertTrue(Effects.musicOn);
		assertTrue("a track is started", Emu.waitFor(() -> player() != null && player().getState() == Player.STARTED, 5000));
		assertEquals("the title track", 1, Emu.field(Effects.class, "currentMusicTrack"));
		Emu.press(Emu.SOFT_LEFT); // music off
		assertFalse(Effects.musicOn);
		// The player made when music was turned on is still held, so it is not null here.
		assertNotEquals("the track is stopped", Player.STARTED, player().getState());
		Emu.press(Emu.SOFT_RIGHT);
		assertTrue("back to the title", Emu.waitState(8, 3000));
	}
}
