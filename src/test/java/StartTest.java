import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 1: the start, through the splashes and the title to the main menu. */
public class StartTest extends GameHarness {

	@Test
	public void splashesGoOnByThemselvesAndTheTitleWaitsForAKey() throws Exception {
		waitForState(-2, 5000);
		waitForState(-1, 5000);
		waitForState(25, 5000);
		frames(30);
		assertEquals(25, GameCanvas.state);
		press(-1);
		assertEquals(2, GameCanvas.state);
	}
}
