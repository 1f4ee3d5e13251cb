import java.lang.reflect.Field;

import org.microemu.app.Headless;

/** Starts the game once a test JVM, in MicroEmulator without a window, as the README's start does. */
public abstract class GameTestBase
{
	private static boolean started;

	/** Starts the MIDlet and waits until GameLoop.init has run to its end. */
	protected static synchronized void startGame() throws Exception {
		if (!started) {
			started = true;
			new Thread(new Runnable() {
				public void run() {
					Headless.main(new String[] { "--appclassloader", "system", "MainMIDlet" });
				}
			}).start();
		}
		waitFor(new Condition() {
			public boolean holds() {
				return (GameCanvas.canvas != null) && (GameCanvas.frameTime != 0) && !GameCanvas.loading;
			}
		}, 20000);
	}

	/**
	 * Stops the game thread (after the frame it is in, before the game script reaches a menu) and
	 * ends the script threads, so a test drives the engine itself.
	 */
	protected static void stopGame() throws Exception {
		GameCanvas.stop();
		Field thread = GameCanvas.class.getDeclaredField("gameThread");
		thread.setAccessible(true);
		((Thread) thread.get(null)).join(10000);
		GameCanvas.resetGame(true, false);
	}

	protected interface Condition
	{
		boolean holds();
	}

	protected static void waitFor(Condition condition, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Presses a key in GameLoop's numbering, as the canvas does for a device key. */
	protected static void press(int code) throws InterruptedException {
		GameCanvas.keyCode = code;
		GameLoop.handleSoftKeys();
		Thread.sleep(150);
	}
}
