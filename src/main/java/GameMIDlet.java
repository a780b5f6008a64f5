import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {

	static GameMIDlet instance;
	// Repaint interval in milliseconds
	static short period = 70;
	GameCanvas canvas = new GameCanvas();
	public static Timer timer, auxTimer;

	public GameMIDlet() {
		instance = this;
		initTimer();
	}

	private void initTimer() {
		// The timer is static, so later constructions keep the one running and only one repaint task
		// ever runs.
		if (timer == null) {
			timer = new Timer();
			// Repaint the canvas every period ms, starting without delay
			timer.schedule(new RepaintTask(this), 0, period);
		}
	}

	public void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
	}

	public void pauseApp() {

	}

	public void destroyApp(boolean unconditional) {
		// Ends the repaint timer; a later construction starts a new one.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Sets instance to null afterwards, so quit can be called at most once.
	 */
	public static void quit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}

	public static class RepaintTask extends TimerTask {
		private final GameMIDlet midlet;

		public RepaintTask(GameMIDlet midlet) {
			this.midlet = midlet;
		}

		public void run() {
			midlet.canvas.repaint();
		}
	}

}
