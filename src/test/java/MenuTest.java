/*
 * Opens list, grid, question, choice and message dialogs on a helper thread, steers them with
 * press() from the test thread, then checks the answer and that the game state returns to what it
 * was. open waits for state 2, which the dialog enters while showing; closed waits up to 3 s for
 * the helper thread to end. The game thread is stopped once up front so only these key presses
 * move the dialogs.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Menus and dialogs block the thread that opens them, so each runs on its own thread here. */
public class MenuTest extends GameTestBase
{
	@BeforeClass
	public static void start() throws Exception {
		startGame();
		stopGame();
	}

	private interface Dialog
	{
		int run();
	}

	private final int[] answer = new int[1];
	private Thread dialog;
	private int stateBefore;

	private void open(final Dialog body) throws Exception {
		// -99 marks an answer the dialog never returned.
		answer[0] = -99;
		stateBefore = GameCanvas.state;
		dialog = new Thread(new Runnable() {
			public void run() {
				answer[0] = body.run();
			}
		});
		dialog.start();
		waitFor(new Condition() {
			public boolean holds() {
				return GameCanvas.state == 2;
			}
		}, 2000);
	}

	private int closed() throws Exception {
		dialog.join(3000);
		assertFalse(dialog.isAlive());
		// The dialog must put back the state that open recorded before it started.
		assertEquals(stateBefore, GameCanvas.state);
		return answer[0];
	}

	private void openMenu(final int style) throws Exception {
		open(new Dialog() {
			public int run() {
				return GameCanvas.runDialog(style);
			}
		});
	}

	private static void labels(int count) {
		GameCanvas.clearLabels();
		for (int item = 0; item < count; item++) {
			GameCanvas.setLabel(item, ("item " + item).toCharArray(), false);
		}
	}

	@Test
	public void listWrapsSkipsMarkedItemsAndAnswers() throws Exception {
		labels(3);
		// Item 1 is marked: the cursor still lands on it, but fire there doesn't close the list.
		GameCanvas.setOption(1, true);
		openMenu(0);
		// Up from the first item wraps to the last, 2.
		press(1);
		assertEquals(2, GameCanvas.selectedIndex);
		press(3);
		press(3);
		assertEquals(1, GameCanvas.selectedIndex);
		press(9);
		assertTrue(dialog.isAlive());
		press(3);
		press(9);
		assertEquals(2, closed());
		// The same items again keep the selection; the back key answers -1.
		openMenu(0);
		assertEquals(2, GameCanvas.selectedIndex);
		press(GameCanvas.backKey);
		assertEquals(-1, closed());
	}

	@Test
	public void gridStepsThroughItemsAndAlongRows() throws Exception {
		labels(7);
		openMenu(1);
		// Up wraps from 0 to 6 and down back to 0; keys 2 and 4 step through items in grid order.
		press(1);
		assertEquals(6, GameCanvas.selectedIndex);
		press(3);
		assertEquals(0, GameCanvas.selectedIndex);
		// Back then forward returns to each item, also from a row's first cell under a longer row.
		for (int item = 0; item < 7; item++) {
			assertEquals(item, GameLoop.nextGridItem(GameLoop.previousGridItem(item)));
		}
		int next = GameLoop.nextGridItem(0);
		press(2);
		assertEquals(next, GameCanvas.selectedIndex);
		press(4);
		assertEquals(0, GameCanvas.selectedIndex);
		press(9);
		assertEquals(0, closed());
	}

	@Test
	public void boundItemsWriteTheirFlagOrVariable() throws Exception {
		GameCanvas.setFlag(40, false, false);
		GameCanvas.setVariable(60, 10, false);
		GameCanvas.clearLabels();
		GameCanvas.setCheckBox(0, "box".toCharArray(), false, 40, true);
		GameCanvas.setSlider(1, "slider".toCharArray(), 2, 60, 0, 10, false, false);
		openMenu(0);
		// A repeat count above 0 marks a held key.
		GameCanvas.keyRepeat = 1;
		press(2);
		assertFalse("a held key steps only sliders", GameCanvas.getFlag(40));
		GameCanvas.keyRepeat = 0;
		press(2);
		assertTrue(GameCanvas.getFlag(40));
		press(3);
		press(2);
		assertEquals(10, GameCanvas.getVariable(60));
		press(4);
		assertEquals(9, GameCanvas.getVariable(60));
		press(GameCanvas.backKey);
		closed();
		// An icon choice runs from -1 to the icon count - 2 (four icons in g.bin) and wraps.
		GameCanvas.setVariable(61, -1, false);
		GameCanvas.clearLabels();
		GameCanvas.setLabelIcon(0, "icon".toCharArray(), 61, false);
		openMenu(6);
		// With four icons the range is -1 to 2: key 4 wraps from -1 to 2, and key 2 from 2 to -1.
		press(4);
		assertEquals(2, GameCanvas.getVariable(61));
		press(2);
		assertEquals(-1, GameCanvas.getVariable(61));
		press(2);
		assertEquals(0, GameCanvas.getVariable(61));
		press(GameCanvas.backKey);
		closed();
	}

	@Test
	public void settingsChangedInADialogAreKeptInTheConfigRecord() throws Exception {
		GameCanvas.setFlag(3, false, false);
		GameCanvas.setVariable(17, 50, false);
		GameCanvas.clearLabels();
		GameCanvas.setCheckBox(0, "music".toCharArray(), false, 3, true);
		GameCanvas.setSlider(1, "volume".toCharArray(), 2, 17, 0, 100, false, false);
		GameCanvas.playMusic(17);
		openMenu(0);
		press(2);
		press(3);
		// Key 2 on the slider raises variable 17 from 50 to 55, the value loadSettings must bring
		// back.
		press(2);
		press(GameCanvas.backKey);
		closed();
		// Both settings are overwritten after the dialog, so loadSettings can only restore 55 and
		// the flag from the stored config record.
		GameCanvas.playMusic(16);
		GameCanvas.setFlag(3, false, false);
		GameCanvas.setVariable(17, 0, false);
		assertTrue(GameLoop.loadSettings());
		assertTrue(GameCanvas.getFlag(3));
		assertEquals(55, GameCanvas.getVariable(17));
	}

	@Test
	public void questionsAnswerTheirButtonAndMessagesClose() throws Exception {
		labels(3);
		open(new Dialog() {
			public int run() {
				return GameCanvas.showQuestion("sure?".toCharArray(), null);
			}
		});
		press(2);
		assertEquals(1, GameCanvas.selectedIndex);
		press(9);
		assertEquals(1, closed());
		assertEquals("the script's items are kept", 3, GameCanvas.itemCount);
		open(new Dialog() {
			public int run() {
				return GameCanvas.showChoice("which?".toCharArray(), 86, 93);
			}
		});
		press(10);
		assertEquals(0, closed());
		// Fire accepts on the last page; down closes it without accepting.
		message(9);
		assertTrue(GameCanvas.dialogAccepted);
		message(3);
		assertFalse(GameCanvas.dialogAccepted);
	}

	private void message(int key) throws Exception {
		open(new Dialog() {
			public int run() {
				// showMessage blocks until the message closes, so the helper thread returns 0 only
				// afterwards.
				GameCanvas.showMessage("a message".toCharArray(), -1, 131072);
				return 0;
			}
		});
		press(key);
		closed();
		// dialogDone is set whether or not the message was accepted.
		assertTrue(GameCanvas.dialogDone);
	}
}
