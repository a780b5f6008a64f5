import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.BeforeClass;
import org.microemu.app.Headless;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Starts the real GameMIDlet in MicroEmulator, headless, once for each test class (surefire gives
 * each class a JVM of its own), and drives it with keys while its own repaint timer paints.
 */
public abstract class GameHarness {

	/** What the game and the emulator print on the error stream, where a failed paint shows. */
	static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

	/** An exception thrown by a key handler or other action run on the event thread. */
	static Throwable keyError;

	@BeforeClass
	public static void startGame() throws Exception {
		PrintStream console = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			public synchronized void write(int b) {
				console.write(b);
				errors.write(b);
			}
		}, true));
		Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
		waitFor("the first paint", () -> GameCanvas.frameTick > 0, 10000);
	}

	@After
	public void nothingFailedInThePaintOrTheKeys() {
		assertFalse("a paint failed:\n" + errors, errors.toString().contains("at GameCanvas.paint("));
		assertNull("a key handler failed", keyError);
	}

	/** Runs the action on the display's event thread, between two paints, as the phone does, then lets one frame paint. */
	static void run(Runnable action) throws Exception {
		Display.getDisplay(GameMIDlet.instance).callSerially(() -> {
			try {
				action.run();
			} catch (Throwable e) {
				keyError = e;
			}
		});
		frames(1);
	}

	/** Presses and releases each key in turn. */
	static void press(int... keys) throws Exception {
		for (int key : keys) {
			run(() -> {
				GameCanvas.instance.keyPressed(key);
				GameCanvas.instance.keyReleased(key);
			});
		}
	}

	/** Turns the ring of the main menu one item for each key, waiting out each turn. */
	static void turnRing(int... keys) throws Exception {
		for (int key : keys) {
			press(key);
			frames(6);
		}
	}

	/** Holds a key down for the given number of frames. */
	static void hold(int key, int count) throws Exception {
		run(() -> GameCanvas.instance.keyPressed(key));
		frames(count);
		run(() -> GameCanvas.instance.keyReleased(key));
	}

	/** Waits until the game has painted count more frames, or has quit. */
	static void frames(int count) throws Exception {
		int target = GameCanvas.frameTick + count + 1;
		waitFor(count + " frames", () -> GameCanvas.frameTick >= target || GameMIDlet.instance == null, 2000 + count * 200L);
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

	/** From the main menu through the career screens into a race on its first frame. */
	static RaceGame toCareerRace(int character, int stage) throws Exception {
		turnRing(-3);
		press(-5);
		for (int i = 0; i < character; i++) {
			press(-4);
		}
		press(-5, -5);
		for (int i = 0; i < stage; i++) {
			press(-1);
		}
		press(-5);
		waitForState(7, 3000);
		return GameCanvas.instance.race;
	}

	static void waitForCountdown() throws Exception {
		waitFor("the countdown", () -> RaceGame.countdown == 0, 5000);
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

	/** An interruption: the phone hides the game; a key brings it back. */
	static void interrupt() throws Exception {
		run(() -> GameCanvas.instance.hideNotify());
	}
}
