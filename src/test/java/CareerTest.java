/*
 * Drives the career screens in one game, with the steps run in name order so that each starts
 * where the last left off. Step 1 leaves character 1 chosen, step 2 buys car 1, and step 3 picks
 * stage 1 and checks that the race starts with both choices. page reads the bio's private page
 * counter by reflection.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 5, 6 and 7: character select, the car shop and stage select, into a career race. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest extends GameHarness {

	static byte page() throws Exception {
		return (Byte) field(GameCanvas.class, GameCanvas.instance, "pageIndex");
	}

	@Test
	public void step1_charactersCycleAndTheBioTurnsPagesOnlyOnceTyped() throws Exception {
		toMainMenu();
		turnRing(-3);
		press(-5);
		assertEquals(20, GameCanvas.state);
		// From index 0, -3 wraps back to 5, and two forward steps then wrap 5 to 0 and 0 to 1.
		press(-3);
		assertEquals(5, GameCanvas.selectedIndex);
		press(-4, 54);
		assertEquals(1, GameCanvas.selectedIndex);
		press(-2);
		assertEquals("not typed out yet", 0, page());
		// A page must finish typing before a key turns it, so each turn waits 20 frames first.
		frames(20);
		press(56);
		assertEquals(1, page());
		frames(20);
		press(-2);
		assertEquals(2, page());
		frames(20);
		press(-2);
		assertEquals("the bio has three pages", 2, page());
		press(50);
		assertEquals(1, page());
		press(-7);
		assertEquals(2, GameCanvas.state);
		turnRing(-3);
		press(-5);
		assertEquals(20, GameCanvas.state);
		assertEquals(1, GameCanvas.selectedIndex);
	}

	@Test
	public void step2_theShopRefusesWhatTheCoinsDoNotCoverAndSavesAPurchase() throws Exception {
		press(-4, -4);
		frames(20);
		press(-2);
		press(-5);
		assertEquals(19, GameCanvas.state);
		assertEquals(3, GameCanvas.instance.race.character);
		// The shop opens at 0, so -3 wraps to 3, and two forward steps go 3 to 0 to 1.
		press(-3);
		assertEquals(3, GameCanvas.selectedIndex);
		press(-4, -4);
		assertEquals(1, GameCanvas.selectedIndex);
		press(-5);
		assertTrue("余额不足", GameCanvas.instance.exitDialogOpen);
		assertFalse(RaceGame.unlockedFlags[1]);
		assertEquals(0, RaceGame.coins);
		press(-3);
		waitFor("the notice to close", () -> !GameCanvas.instance.exitDialogOpen, 3000);
		assertEquals(1, GameCanvas.selectedIndex);
		// With 60000 coins the purchase leaves 10000, so car 1 costs 50000.
		run(() -> RaceGame.coins = 60000);
		press(-5);
		assertEquals(19, GameCanvas.state);
		assertEquals(10000, RaceGame.coins);
		// Clearing both values before loadGame shows that they come back from the record store.
		RaceGame.unlockedFlags[1] = false;
		RaceGame.coins = 0;
		assertTrue(RaceGame.loadGame());
		assertTrue("the purchase was saved", RaceGame.unlockedFlags[1]);
		assertEquals(10000, RaceGame.coins);
		press(-7);
		assertEquals("back to character select on its first page", 20, GameCanvas.state);
		assertEquals(0, page());
		// Two steps take the character from 1 to 3, and the shop reopens at 0, so one step lands
		// on car 1.
		press(-4, -4, -5, -4);
		assertEquals(3, GameCanvas.instance.race.character);
		assertEquals(1, GameCanvas.selectedIndex);
	}

	@Test
	public void step3_stagesStopAtTheHighestUnlockedAndTheRaceTakesTheChoices() throws Exception {
		press(-5);
		assertEquals(16, GameCanvas.state);
		press(-1);
		assertEquals(1, GameCanvas.cursor);
		assertFalse(GameCanvas.instance.exitDialogOpen);
		// Stage 1 is the highest unlocked, so a further step keeps the cursor there and opens the
		// notice.
		press(50);
		assertEquals(1, GameCanvas.cursor);
		assertTrue("下个场景未开通", GameCanvas.instance.exitDialogOpen);
		waitFor("the notice to close by itself", () -> !GameCanvas.instance.exitDialogOpen, 5000);
		press(-2, 56);
		assertEquals(0, GameCanvas.cursor);
		press(-7);
		assertEquals(19, GameCanvas.state);
		press(-5, -1, -5);
		assertEquals(1, GameCanvas.savedLevel);
		waitForState(7, 3000);
		frames(2);
		RaceGame race = GameCanvas.instance.race;
		assertEquals(1, TrackRenderer.mapIndex);
		assertEquals("the car bought", 1, race.player.animSet);
		assertEquals("the character chosen", 3, race.player.variant);
	}
}
