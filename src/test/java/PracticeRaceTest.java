import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 4: a practice race from the main menu to its results and back, with no prize. */
public class PracticeRaceTest extends GameHarness {

	@Test
	public void practiceRaceRunsToItsResultsAndBackToTheMenu() throws Exception {
		toMainMenu();
		press(-5);
		assertEquals(1, GameCanvas.state);
		waitForState(7, 3000);
		frames(2);
		int car = GameCanvas.instance.race.player.animSet;
		assertTrue("a random car", car >= 0 && car <= 3);
		waitForState(24, 120000);
		assertTrue("a lap was driven", GameCanvas.instance.race.player.laps > GameCanvas.speedTable[GameCanvas.savedLevel]);
		waitForState(2, 10000);
		assertEquals(0, RaceGame.coins);
	}
}
