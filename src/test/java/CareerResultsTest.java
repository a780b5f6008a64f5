import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 9: the prize by place, the unlock on the highest unlocked stage, and the saved progress. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerResultsTest extends GameHarness {

	/** Runs a career race on the stage and ends it with the given number of rivals ahead of the player. */
	static void finish(int stage, int rivalsAhead) throws Exception {
		RaceGame race = toCareerRace(0, stage);
		waitForCountdown();
		run(() -> {
			for (int i = 0; i < rivalsAhead; i++) {
				race.rivals[i].laps = 9;
			}
			race.player.laps = GameCanvas.speedTable[GameCanvas.savedLevel] + 1;
		});
		waitForState(24, 2000);
		assertEquals(rivalsAhead + 1, race.player.rank);
		waitForState(2, 10000);
		// The same frame saves the progress after it turns to the menu: let it end first.
		frames(1);
	}

	@Test
	public void step1_winningTheHighestUnlockedStageEarnsAndUnlocksTheNext() throws Exception {
		toMainMenu();
		finish(1, 0);
		assertEquals(3 * 3000 * 2, RaceGame.coins);
		assertEquals(2, RaceGame.unlockedLevel);
		assertEquals(2, GameCanvas.savedLevel);
		RaceGame.coins = 0;
		RaceGame.unlockedLevel = 1;
		assertTrue(RaceGame.loadGame());
		assertEquals("saved", 3 * 3000 * 2, RaceGame.coins);
		assertEquals(2, RaceGame.unlockedLevel);
	}

	@Test
	public void step2_thirdPlaceOnALowerStageEarnsButUnlocksNothing() throws Exception {
		finish(0, 2);
		assertEquals(18000 + 3000, RaceGame.coins);
		assertEquals(2, RaceGame.unlockedLevel);
	}

	@Test
	public void step3_fourthPlaceEarnsNothingAndUnlocksNothing() throws Exception {
		finish(2, 3);
		assertEquals(21000, RaceGame.coins);
		assertEquals(2, RaceGame.unlockedLevel);
	}
}
