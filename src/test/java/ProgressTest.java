/*
 * Checks the save record's round trip in the in-memory record store. A first start shows the
 * defaults. Values written by saveGame are then read back when a new RaceGame is built.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 10: a first start keeps the defaults, and what saveGame writes to "DLM" the game reads at its next start. */
public class ProgressTest extends GameHarness {

	@Test
	public void aFirstStartKeepsTheDefaultsAndTheNextStartReadsTheSavedRecord() throws Exception {
		toMainMenu();
		assertArrayEquals(new boolean[] { true, false, false, false }, RaceGame.unlockedFlags);
		assertEquals(0, RaceGame.coins);
		assertEquals(1, RaceGame.unlockedLevel);
		assertFalse(RaceGame.ownedUpgrades[3][15]);
		// Saving twice lets the record count show that a save replaces the record rather than
		// adding one. Zeroing the fields before new RaceGame means the later asserts can only pass
		// if building it loaded them back.
		run(() -> {
			RaceGame.unlockedFlags[2] = true;
			RaceGame.ownedUpgrades[3][15] = true;
			RaceGame.coins = 123456;
			RaceGame.unlockedLevel = 5;
			try {
				RaceGame.saveGame();
				RaceGame.saveGame();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			RaceGame.unlockedFlags[2] = false;
			RaceGame.ownedUpgrades[3][15] = false;
			RaceGame.coins = 0;
			RaceGame.unlockedLevel = 1;
			new RaceGame();
		});
		assertArrayEquals(new boolean[] { true, false, true, false }, RaceGame.unlockedFlags);
		assertTrue(RaceGame.ownedUpgrades[3][15]);
		assertEquals(123456, RaceGame.coins);
		assertEquals(5, RaceGame.unlockedLevel);
		RecordStore store = RecordStore.openRecordStore("DLM", false);
		assertEquals("each save replaces the record", 1, store.getNumRecords());
		store.closeRecordStore();
	}
}
