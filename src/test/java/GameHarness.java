import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the real GameMIDlet in MicroEmulator, headless, once for each test class (surefire gives
 * each class a JVM of its own), and drives it with keys while its own repaint timer paints.
 */
public abstract class GameHarness {

	@BeforeClass
	public static void startGame() throws Exception {
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
		waitFor("the first paint", () -> GameCanvas.frameTick > 0, 10000);
	}

	/** Presses and releases each key on the display's event thread, as the phone does, then lets one frame paint. */
	static void press(int... keys) throws Exception {
		for (int key : keys) {
			Display.getDisplay(GameMIDlet.instance).callSerially(() -> {
				GameCanvas.instance.keyPressed(key);
				GameCanvas.instance.keyReleased(key);
			});
			frames(1);
		}
	}

	/** Holds a key down for the given number of frames. */
	static void hold(int key, int count) throws Exception {
		Display.getDisplay(GameMIDlet.instance).callSerially(() -> GameCanvas.instance.keyPressed(key));
		frames(count);
		Display.getDisplay(GameMIDlet.instance).callSerially(() -> GameCanvas.instance.keyReleased(key));
		frames(1);
	}

	/** Waits until the game has painted count more frames. */
	static void frames(int count) throws Exception {
		int target = GameCanvas.frameTick + count + 1;
		waitFor(count + " frames", () -> GameCanvas.frameTick >= target, 2000 + count * 200L);
	}

	static void waitFor(String what, BooleanSupplier condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what + " (state " + GameCanvas.state + ")", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	static void waitForState(int state, long millis) throws Exception {
		waitFor("state " + state, () -> GameCanvas.state == state, millis);
	}

	/** From the sound prompt (answered no) through the splashes and the title to the main menu (2). */
	static void toMainMenu() throws Exception {
		waitForState(27, 5000);
		press(-7, -5, -5, -5, -5);
		waitForState(2, 2000);
	}

	/** A private field of the game, read as the tests need it. */
	static Object field(Class<?> owner, Object target, String name) throws Exception {
		java.lang.reflect.Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	/** The state of the background music player, or -1 while none has been built. */
	static int musicState() throws Exception {
		javax.microedition.media.Player player = (javax.microedition.media.Player) field(MusicPlayer.class, null, "player");
		return player == null ? -1 : player.getState();
	}

	/** An interruption: the phone hides the game, then shows it again. */
	static void interrupt() throws Exception {
		Display.getDisplay(GameMIDlet.instance).callSerially(() -> GameCanvas.instance.hideNotify());
		frames(1);
	}
}
