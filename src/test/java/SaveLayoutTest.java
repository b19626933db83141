import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The save layout: GameCanvas.writeSaveData and readSaveData agree field by field
 * through a slot of the tms.sav record store; an erased slot counts as empty and loads nothing.
 */
public class SaveLayoutTest {

	@Test
	public void roundTripThroughTheRecordStore() {
		Emu.toTitle(); // the record store needs the running MIDlet; the title leaves these fields alone
		GameCanvas.saveVersion = 100;
		Effects.gold = 1234;
		Effects.stage = 1;
		Actor.heroLevel = 3;
		Actor.experience = 45;
		Effects.stateFlags = 0x44;
		Effects.reservePool = 777;
		Effects.activeReserve = 10000;
		Effects.quickItemA = 2;
		Effects.quickItemB = 3;
		Effects.equippedItems[3] = 20;
		GameCanvas.inventory[5] = 5 + (7 << 8);
		GameCanvas.inventory[20] = 20 + (1 << 8);
		Actor.rank = 2;
		Effects.firePetBonus[1] = 4;
		Effects.counterB[0] = 8;
		Effects.windPetBonus[2] = 6;
		int[] inventory = GameCanvas.inventory.clone();
		// as the save screen does: the slot check first makes the store with three empty slots
		assertFalse("slot 3 empty", GameCanvas.hasRecord(3));
		GameCanvas.writeSaveData();
		assertTrue(GameCanvas.writeRecord(3));

		GameCanvas.resetGameState();
		Effects.stateFlags = 0;
		Effects.reservePool = 0;
		Effects.activeReserve = 0;
		Effects.quickItemA = Effects.quickItemB = -1;
		Actor.rank = 1;
		Effects.firePetBonus[1] = Effects.counterB[0] = Effects.windPetBonus[2] = 0;

		assertTrue("slot 3 used", GameCanvas.hasRecord(3));
		assertFalse("slot 2 empty", GameCanvas.hasRecord(2));
		GameCanvas.loadRecordSlot(3);
		GameCanvas.readSaveData();
		assertEquals(1234, Effects.gold);
		assertEquals(1, Effects.stage);
		assertEquals(3, Actor.heroLevel);
		assertEquals(45, Actor.experience);
		assertEquals(0x44, Effects.stateFlags);
		assertEquals(777, Effects.reservePool);
		assertEquals(10000, Effects.activeReserve);
		assertEquals(2, Effects.quickItemA);
		assertEquals(3, Effects.quickItemB);
		assertEquals(20, Effects.equippedItems[3]);
		assertArrayEquals(inventory, GameCanvas.inventory);
		assertEquals(2, Actor.rank);
		assertEquals(4, Effects.firePetBonus[1]);
		assertEquals(8, Effects.counterB[0]);
		assertEquals(6, Effects.windPetBonus[2]);

		// an erased slot is all zeros: empty, and reading it changes nothing
		GameCanvas.eraseRecord(3);
		assertFalse("erased slot empty", GameCanvas.hasRecord(3));
		Effects.gold = 5;
		GameCanvas.loadRecordSlot(3);
		GameCanvas.readSaveData();
		assertEquals("nothing loaded from an erased slot", 5, Effects.gold);
	}
}
