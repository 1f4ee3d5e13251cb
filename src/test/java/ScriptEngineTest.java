import static org.junit.Assert.*;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** Runs compiled test scripts with the game loop stopped, frame by frame through GameLoop.update. */
public class ScriptEngineTest extends GameTestBase
{
	@BeforeClass
	public static void start() throws Exception {
		startGame();
		// The game's own script 0 runs on the first frame.
		waitFor(new Condition() {
			public boolean holds() {
				return GameCanvas.getVariable(79) == -1;
			}
		}, 5000);
		stopGame();
	}

	private static byte[] compile(String source) throws Exception {
		Method compile = Class.forName("ScriptCompiler").getDeclaredMethod("compile", String.class);
		compile.setAccessible(true);
		try {
			return (byte[]) compile.invoke(null, source);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
	}

	private static void load(String source) throws Exception {
		GameCanvas.resetGame(true, false);
		GameCanvas.loadScripts(compile(source), false);
	}

	private static void frames(int count) {
		for (int frame = 0; frame < count; frame++) {
			GameLoop.update(60);
		}
	}

	private static int v(int index) {
		return GameCanvas.getVariable(index);
	}

	@Test
	public void codeListsTablesAndResultsAcrossAThreadSwitch() throws Exception {
		load("const N = 5; func random = 17; list 2 = { 7, 8, 9, 10 }; table 1 = { 3, -4 };"
				+ "script 0 main { v[40] = (N * 3 - 1) / 2 % 4 + -1; v[41] = 0;"
				+ " while (true) { v[41] = v[41] + 1; if (v[41] >= 4) break; }"
				+ " f[50] = v[41] == 4 && !(1 > 2); if (f[50] || f17(0) / 0) v[42] = 1; else v[42] = 2;"
				+ " f92(2, 11, 12); f93(2, 7, 8); v[43] = list[2][0] * 100 + list[2].length;"
				+ " f103(1, 1, table[1][0] + table[1][1]);"
				+ " v[44] = f94(other) * 100 + random(1) + f96(); }"
				+ "script 1 other { v[45] = f96() + 10; }");
		assertTrue(GameCanvas.pendingEvents > 0);
		frames(1);
		assertEquals(0, GameCanvas.pendingEvents);
		assertEquals(2, v(40));
		assertEquals(4, v(41));
		assertTrue(GameCanvas.getFlag(50));
		assertEquals(1, v(42));
		assertArrayEquals(new short[] { 11, 12, 9, 10 }, GameCanvas.lists[2]);
		assertEquals(1104, v(43));
		assertEquals(-1, GameCanvas.tables[1][1]);
		// Script 1 ran at once on thread 1, and f94's result still reached thread 0.
		assertEquals(100, v(44));
		assertEquals(11, v(45));
		assertEquals(0, GameCanvas.threadCount);
	}

	@Test
	public void waitsSignalsAndThreadControl() throws Exception {
		load("script 0 { f94(1); f94(2); f100(100); v[40] = 1; f101(2, 2); v[40] = 2;"
				+ " f101(4, 9); v[40] = 3; f101(3, 0); v[40] = 4; }"
				+ "script 1 { while (1) { v[41] = v[41] + 1; f99(); } }"
				+ "script 2 { f101(2, 1); v[42] = 1; }"
				+ "event 1 { f98(1, 1); } event 2 { f98(1, 0); } event 3 { f98(2, 2); f102(0, 1); }"
				+ "event 4 { f98(1, 3); }");
		frames(2);
		assertEquals(0, v(40));
		assertEquals(3, GameCanvas.threadCount);
		frames(1);
		assertEquals(1, v(40));
		GameCanvas.runEvent(1);
		int count = v(41);
		frames(2);
		assertEquals(count, v(41));
		GameCanvas.runEvent(2);
		frames(1);
		assertEquals(count + 1, v(41));
		GameCanvas.runEvent(3);
		frames(1);
		assertEquals(1, v(42));
		assertEquals(1, v(40));
		GameCanvas.runEvent(3);
		frames(1);
		assertEquals(2, v(40));
		GameCanvas.keyCode = 3;
		frames(1);
		assertEquals(2, v(40));
		GameCanvas.keyCode = 9;
		frames(1);
		GameCanvas.clearKey();
		assertEquals(4, v(40));
		GameCanvas.runEvent(4);
		assertFalse(GameCanvas.isThreadActive(1));
		assertEquals(0, GameCanvas.threadCount);
	}

	@Test
	public void heldThreadsWaitAndEventsRun() throws Exception {
		load("script 0 { while (1) { v[41] = v[41] + 1; f99(); } }"
				+ "event 7 { while (1) { v[42] = v[42] + 1; f99(); } }"
				+ "event 18 { v[43] = f96() + 1; } event 19 { v[44] = v[44] + 1; f100(5); v[44] = v[44] + 1; }"
				+ "event 21 { v[45] = v[45] + 1; } event 6 { f91(); }");
		frames(1);
		// Thread 0 blocked inside a call, as in a message: thread 1 runs, thread 0 does not.
		GameCanvas.thread = 0;
		int saved = GameCanvas.saveThread();
		GameCanvas.runEvent(7);
		int count = v(41);
		frames(2);
		assertEquals(count, v(41));
		assertEquals(3, v(42));
		GameCanvas.restoreThread(saved);
		frames(1);
		assertEquals(count + 1, v(41));
		// Pause in the world: event 19 runs to its end, then event 21 for the state change.
		GameCanvas.state = 6;
		GameLoop.setPaused(false);
		GameCanvas.setVariable(45, 0, false);
		frames(1);
		GameCanvas.state = 0;
		assertEquals(2, v(44));
		assertEquals(1, v(45));
		assertEquals(2, GameCanvas.threadCount);
		// Hidden, the event waits until the canvas shows again (a pause measured from a frame
		// a second ago, since setPaused drops a negative gap).
		GameCanvas.frameTime = System.currentTimeMillis() - 1000;
		GameCanvas.canvas.hideNotify();
		GameCanvas.runEvent(21);
		assertEquals(21, GameCanvas.queuedEvent);
		assertEquals(1, v(45));
		GameCanvas.canvas.showNotify();
		assertEquals(2, v(45));
		// Restart: every thread ends, the game is cleared and event 18 runs on thread 0.
		GameCanvas.runEvent(6);
		frames(1);
		assertEquals(1, v(43));
		assertEquals(0, v(41));
		assertEquals(0, GameCanvas.threadCount);
	}

	@Test
	public void compilerChecksCallsAgainstTheSignatures() throws Exception {
		String[] faults = { "script 0 { f17(); }", "script 0 { v[1] = f3(); }", "script 0 { f999(); }", "script 0 { break; }" };
		for (String fault : faults) {
			try {
				compile(fault);
				fail(fault);
			} catch (IllegalArgumentException expected) {}
		}
	}
}
