import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Walking into the event exit on stage 1 inside the 7-day window, TurnState counts the visit, keeps it in
 * seven.sav and opens the event screen (56); confirming sends through SendThread, which fails on this host, and the
 * screen reports it and returns to the title.
 */
public class EventScreenTest {

	@Test
	public void eventScreenSendsAndReportsFailure() throws Exception {
		Emu.toTitle();
		Emu.newGameFromTitle();
		Emu.toStageOne();
		// right from the arrival: the event exit (script action type 3, target -9)
		assertTrue("event screen", Emu.holdUntil(Emu.RIGHT, () -> GameCanvas.gameState == 56, 5000));
		assertEquals("visit counted", 1, Effects.progress);
		// seven.sav record 2: long clock start, int progress, ... (the layout Effects.loadState reads)
		RecordStore store = RecordStore.openRecordStore("seven.sav", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
		store.closeRecordStore();
		assertEquals("clock start kept", Effects.lastFrameTime, in.readLong());
		assertEquals("visit kept", 1, in.readInt());
		assertTrue("event picture drawn", Emu.waitFor(() -> Emu.colours(Emu.screen("event"), 0, 50, 240, 100) > 1, 2000));

		Emu.press(Emu.SOFT_LEFT);
		assertTrue("send failed", Emu.waitFor(() -> Effects.dialogState == 3, 5000));
		assertTrue("failure reported", Emu.waitFor(() -> Emu.colours(Emu.screen("event-failed"), 0, 150, 240, 30) > 1, 2000));
		Emu.press(Emu.FIRE);
		assertTrue("back to the title", Emu.waitState(8, 5000));
		assertEquals("next visit starts on the first screen", 0, Effects.dialogState);
	}
}
