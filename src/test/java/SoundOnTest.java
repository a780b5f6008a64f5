import javax.microedition.media.Player;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/** Jobs 1, 2 and 13 with the sound on: the prompt, the splashes, the title, the music and an interruption. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundOnTest extends GameHarness {

	@Test
	public void step1_thePromptComesFirstAndYesStartsTheMusic() throws Exception {
		frames(5);
		assertEquals(27, GameCanvas.state);
		assertEquals(-1, musicState());
		press(-6);
		assertEquals((byte) 6, field(GameCanvas.class, GameCanvas.instance, "lastSaved"));
		assertEquals(Player.STARTED, musicState());
		assertEquals(-3, GameCanvas.state);
	}

	@Test
	public void step2_splashesGoOnByThemselvesOrAtAKeyAndTheTitleWaits() throws Exception {
		waitForState(-2, 5000);
		press(-5);
		assertEquals(-1, GameCanvas.state);
		waitForState(25, 5000);
		frames(30);
		assertEquals(25, GameCanvas.state);
		press(56);
		assertEquals(2, GameCanvas.state);
	}

	@Test
	public void step3_anInterruptionWaitsForAKeyAndTheMusicPlaysAgain() throws Exception {
		// The phone silences the game while it is hidden.
		MusicPlayer.stop();
		interrupt();
		assertEquals(26, GameCanvas.state);
		frames(5);
		assertEquals(26, GameCanvas.state);
		press(50);
		assertEquals(2, GameCanvas.state);
		assertEquals(Player.STARTED, musicState());
	}
}
