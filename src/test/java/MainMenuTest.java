/*
 * Checks the main menu ring, help, about and the exit dialog in one game, with the steps run in
 * name order. The last step quits the game, so it has to run last.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 3 and 12: the ring of the main menu, help, about and the exit dialog. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest extends GameHarness {

	@Test
	public void step1_theRingTurnsBothWaysAndWrapsButNotWhileItSpins() throws Exception {
		toMainMenu();
		press(-3);
		assertEquals(1, GameCanvas.cursor);
		press(-3);
		assertEquals("ignored while the ring turns", 1, GameCanvas.cursor);
		frames(6);
		// -4 and 54 turn back and 52 turns forward over five items: 1 to 0 to 4, then 4 wraps to
		// 0.
		turnRing(-4, 54);
		assertEquals(4, GameCanvas.cursor);
		turnRing(52);
		assertEquals(0, GameCanvas.cursor);
	}

	@Test
	public void step2_helpHasSixPagesThatStopAtBothEndsAndGoesBackToTheMenu() throws Exception {
		// The turns go 0 to 4 to 3, where -6 opens help with its page cursor at 0, so -3 cannot go
		// lower.
		turnRing(-4, -4);
		press(-6);
		assertEquals(5, GameCanvas.state);
		press(-3);
		assertEquals(0, GameCanvas.cursor);
		// Seven forward steps from page 0 stop at 5, the last of six.
		for (int i = 0; i < 7; i++) {
			press(i % 2 == 0 ? -4 : 54);
		}
		assertEquals(5, GameCanvas.cursor);
		press(52);
		assertEquals(4, GameCanvas.cursor);
		press(-7);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void step3_aboutOpensWithFiveAndGoesBack() throws Exception {
		// The menu comes back with its cursor at 0, so three turns go 0 to 4 to 3 to 2.
		turnRing(-4, -4, -4);
		assertEquals(2, GameCanvas.cursor);
		press(53);
		assertEquals(6, GameCanvas.state);
		press(-5);
		assertEquals(6, GameCanvas.state);
		press(-7);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void step4_theExitDialogClosesOnOtherKeysAndQuitsOnlyOnAConfirmKey() throws Exception {
		turnRing(-4);
		press(-5);
		assertTrue(GameCanvas.instance.exitDialogOpen);
		frames(150);
		assertTrue("the dialog stays open at full size", GameCanvas.textTimer > 30);
		press(-3);
		waitFor("the dialog to close", () -> !GameCanvas.instance.exitDialogOpen, 3000);
		assertEquals(2, GameCanvas.state);
		assertEquals(4, GameCanvas.cursor);
		assertNotNull(GameMIDlet.instance);
		press(-6);
		assertTrue(GameCanvas.instance.exitDialogOpen);
		// The first key after the interruption only resumes the game, leaving the dialog open for
		// -5 to confirm.
		interrupt();
		press(-3);
		assertEquals("a key returns from the interruption", 2, GameCanvas.state);
		assertTrue(GameCanvas.instance.exitDialogOpen);
		press(-5);
		assertNull("quit through notifyDestroyed", GameMIDlet.instance);
	}
}
