import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Jobs 1, 2 and 13 with the sound off: no music, from the prompt to the menu and after an interruption. */
public class SoundOffTest extends GameHarness {

	@Test
	public void noPlaysNoMusicAndLeadsOnToTheMenu() throws Exception {
		waitForState(27, 5000);
		press(-7);
		assertEquals((byte) 0, field(GameCanvas.class, GameCanvas.instance, "lastSaved"));
		assertEquals(-3, GameCanvas.state);
		waitForState(25, 10000);
		press(-7);
		assertEquals(2, GameCanvas.state);
		interrupt();
		press(-3);
		assertEquals(2, GameCanvas.state);
		assertEquals(-1, musicState());
	}
}
