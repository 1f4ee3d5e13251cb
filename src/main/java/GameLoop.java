/*
 * Static game-side logic that the canvas engine calls for startup, per-frame work, painting and
 * scripting. init loads fonts, tables and scripts behind a loading bar. update and tick then run
 * the script threads and the per-state logic for states 5, 6, 7 and 8, and paint draws the
 * matching screen, soft-key labels and transition overlays. Dialogs and menus are laid out by
 * showText and layoutMenu into shared static geometry (box position and size, textLayout,
 * titleHeight, itemHeight), which paintTextBox and paintMenu then read. callFunction runs every
 * script built-in by number. Object animations come from the walk tables, and each image bank
 * keeps a reference count so it stays loaded only while an animation needs it.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameLoop
{
	/**
	 * Tween state is kept in parallel arrays indexed by slot. init allocates four slots, so
	 * startTween, updateTween and stopTween need init to have run first and a slot from 0 to 3.
	 */
	private static long[] tweenStartTime;
	private static int[] tweenDuration;
	private static int[] tweenElapsed;
	private static int[] tweenSteps;
	private static int[] tweenStepCount;
	private static int[] tweenDelta;
	private static int[] tweenRepeats;
	/**
	 * blinkSelection polls this flag as the exit condition of its loop.
	 */
	public static boolean[] tweenDone;
	private static boolean[] tweenPingPong;
	private static boolean[] tweenStopped;
	private static int[] tweenFrom;
	public static int[] tweenTo;
	private static int[] tweenValue;
	/**
	 * Result of the last parseColorCodes call: pairs of (start << 16) + length and a colour, or
	 * null when the text held no colour codes. Callers copy the reference straight away, because
	 * the next parse replaces it.
	 */
	public static int[] textColorRuns;
	private static int iconMargin = 2;
	private static int frameCounter = 0;
	/**
	 * A value of -1 means not paused. Otherwise it holds the time from which tweens count as
	 * frozen, and setPaused uses it to shift tween start times on resume.
	 */
	private static long pauseStartTime = -1L;
	/**
	 * Set by runPauseScript(false) and consumed on the next update, so the pause script runs
	 * between frames and not inside key handling.
	 */
	private static boolean pauseScriptPending = false;
	private static boolean restartPending = false;
	private static boolean rightKeyPressed = false;
	private static boolean leftKeyPressed = false;
	/**
	 * Y of the credits text. It starts at the screen height minus the 18-pixel bottom band and
	 * decreases as the text scrolls up.
	 */
	private static int creditsScrollY;
	private static long creditsLastTime = 0L;
	private static boolean creditsActive = false;
	/**
	 * Set each time runPauseScript runs, so that paint lays out the credits text again without
	 * resetting its scroll position.
	 */
	private static boolean creditsRefreshPending = false;
	private static Image statusIcon;
	public static final int[] inputCodes = { 1073746176, 1073746177, 1073746178, 1073746179, 1073746180, 1073746181, 1073746182,
			1073746183, 1073746184, 1073746185, 4362, 1073746187, 1073746188, 1073746189, 1073746190, 1073746191,
			1073746192, -2147479279, -2147479278, -2147479277, -2147479276, -2147479275, -2147479274 };
	public static int defaultWidth = 97;
	public static int defaultHeight = 89;
	public static int textColor = -9852928;
	private static int boxWidth;
	private static int boxHeight;
	private static int boxX;
	private static int boxY;
	private static int itemOffsetX;
	private static int minBoxHeight;
	public static int lineHeight;
	private static int pageCount;
	private static int pageIndex;
	/**
	 * When true, the right label shows text 94 and the right key blinks the selection instead of
	 * opening the menu.
	 */
	private static boolean rightLabelActive = true;
	private static int rightLabelOffset;
	private static int rightLabelWidth;
	private static char[] rightLabel;
	private static long rightLabelTime = 0L;
	private static boolean leftLabelVisible = false;
	private static int leftLabelOffset;
	private static int leftLabelWidth;
	private static char[] leftLabel;
	private static long leftLabelTime = 0L;
	private static Image optionIcons;
	/**
	 * Single characters from font 0 used as icons. Code compares them by identity, for example
	 * rightLabel == alertGlyph, so these arrays are shared and never copied.
	 */
	private static char[] arrowUpGlyph = { '\u00a6' };
	private static char[] arrowDownGlyph = { '\u00a7' };
	private static char[] checkGlyph = { '\u00a8' };
	private static char[] moreGlyph = { '\u00a9' };
	public static final char[] yesGlyph = { '\u00aa' };
	public static final char[] noGlyph = { '\u00ab' };
	public static final char[] alertGlyph = { '\u00ac' };
	private static char[] bracketLeft = { '[' };
	private static char[] bracketRight = { ']' };
	/**
	 * Layout array returned by GameCanvas.layoutText for the current dialog. This class reads
	 * entries 0, 2, 3, 5, 7, 8, 13 and 14, and setTitle writes entry 5 of titleLayout.
	 */
	private static int[] textLayout;
	public static int textPosition;
	private static boolean blinkVisible = true;
	private static long sliderStepTime;
	private static int dialogType = 0;
	public static char[] titleText;
	public static int[] titleColors;
	private static int[] textColors;
	public static int[] titleLayout;
	public static boolean titleCentered;
	/**
	 * Horizontal marquee for an over-long selected menu label: offset in pixels, direction of -1
	 * or 1, and a pause counter in paints.
	 */
	private static int marqueeOffset;
	private static int marqueeDirection;
	private static int marqueeDelay;
	/**
	 * Oscillates between 0 and 100 in tick and is passed to blendColor to pulse the selected
	 * item's colour.
	 */
	private static int pulse = 0;
	private static int pulseStep = 7;
	private static boolean rightLabelVisible = false;
	/**
	 * Menu grid indexed [column][row], with -1 in empty cells. gridRowCounts holds how many cells
	 * of each row are filled.
	 */
	private static int[][] gridCells;
	private static int[] gridRowCounts;
	private static int titleScroll;
	private static int titleScrollDirection;
	private static int titleScrollDelay;
	private static int titleClipHeight;
	private static int titleHeight;
	private static int itemHeight;
	private static boolean scrollbarVisible;
	private static int itemWidth;
	private static int maxItemTotalWidth;
	private static int maxWidgetWidth;
	private static int maxLabelWidth;
	private static int[] labelWidths;
	private static int[] widgetWidths;
	private static int gridRows;
	/**
	 * Holds -1 until computeGridMaxHeight sets it to a third of the screen height.
	 */
	private static int gridMaxHeight = -1;
	private static boolean drawBackdrop = false;
	/**
	 * Holds -1 until loadConfig reads it from the config record or selectLanguage sets it.
	 */
	private static int languageId = -1;
	/**
	 * Bit widths of the nine stats packed into one long by callFunction case 64 and unpacked by
	 * readStats. They sum to 64, so the packed value fills the long exactly.
	 */
	private static int[] statBitWidths = { 5, 9, 5, 7, 5, 8, 5, 10, 10 };
	/**
	 * One byte per script function: the low 7 bits give the argument count, and bit 0x80 means the
	 * function returns a value.
	 */
	private static byte[] functionSignatures;
	/**
	 * Makes runScripts fire event 21 once after a state change, a resume or a menu layout.
	 */
	private static boolean stateChanged = false;
	private static int logoId;
	/**
	 * Transition mode: -1 for none, 0 to 6 for the splash animations driven by updateState state
	 * 8, and 100 for the loading progress bar.
	 */
	private static int transitionType;
	private static int transitionTime;
	private static int transitionDuration;
	/**
	 * Scripts poll this flag through callFunction case 41 to wait for a transition to finish.
	 */
	private static volatile boolean transitionDone;
	private static Image logoImage;
	private static Image titleImage;
	private static Image splashImage;
	private static int titleImageX;
	private static int titleImageY;
	private static int titleImageHeight;
	private static int splashX;
	private static int splashY;
	private static int splashHeight;
	/**
	 * Holds -1 until headerHeight computes it once from the title image height.
	 */
	private static int headerPadding = -1;
	private static int splashRestY;
	private static int splashTravel;
	private static int titleTravel;
	private static int loadProgress;
	/**
	 * A value of -1 means the bar is not set up. startTransition(100) resets the fill only from
	 * -1, so repeated calls during one load keep the bar's progress.
	 */
	private static int progressBarFill = -1;
	private static int progressBarWidth;
	private static boolean blackLoadingBackground = false;
	private static int transitionImages = -1;
	private static long transitionLastTime;
	public static final String[] appProperties = { "MIDlet-Version" };
	public static byte[][][] walkAnimations;
	public static short[][] objectTemplates;
	/**
	 * Per-animation byte passed to GameCanvas.loadAnimation along with the animation stream.
	 */
	private static byte[] animBankIndex;
	/**
	 * One counter per image bank, counting the loaded animations that use it. updateBankReferences
	 * unloads a bank when its count falls to zero or below.
	 */
	private static byte[] bankRefCounts;
	/**
	 * Null means animations load at once. Otherwise it marks animations queued by a deferred
	 * request for loadDeferredAnimations.
	 */
	private static boolean[] deferredAnims;

	/**
	 * Starts tween slot index from `from` toward `to`. With steps above 0 it advances by a fixed
	 * delta on each updateTween call, and otherwise it interpolates by elapsed time over duration.
	 * A repeats value of -1 loops forever, and pingPong swaps the ends on each repeat.
	 */
	public static final void startTween(int index, int from, int to, int duration, int steps, int repeats, boolean pingPong) {
		// A repeat count of 0 would make updateTween treat the tween as finished for good, so 0 is
		// taken as one run.
		if (repeats == 0) {
			repeats = 1;
		}
		tweenStartTime[index] = System.currentTimeMillis();
		tweenFrom[index] = (tweenValue[index] = from);
		tweenTo[index] = to;
		tweenStopped[index] = false;
		tweenDone[index] = false;
		tweenDuration[index] = duration;
		tweenSteps[index] = steps;
		tweenStepCount[index] = 0;
		tweenRepeats[index] = repeats;
		tweenPingPong[index] = pingPong;
		// The per-step delta uses integer division: 0 to 10 in 4 steps gives 2, so after four
		// steps the value would be 8. The done check then snaps it to 10. For time-based tweens
		// the full span is stored instead.
		tweenDelta[index] = (steps > 0 ? (to - from) / steps : to - from);
	}

	public static final int updateTween(int index) {
		tweenStepCount[index]++;
		if (tweenStopped[index]) {
			tweenDone[index] = true;
		} else if (tweenSteps[index] > 0) {
			// Step-based tweens ignore the clock, so their speed follows how often this is called.
			tweenValue[index] += tweenDelta[index];
			tweenDone[index] = (tweenStepCount[index] >= tweenSteps[index]);
		} else {
			tweenElapsed[index] = ((int) (System.currentTimeMillis() - tweenStartTime[index]));
			// setPaused can move the start time past now, and the clock can step back, so negative
			// elapsed time is clamped to 0.
			if (tweenElapsed[index] < 0) {
				tweenElapsed[index] = 0;
			}
			tweenDone[index] = (tweenElapsed[index] >= tweenDuration[index]);
			// Linear interpolation: from 0 to 3 over 160 ms gives 0 + 80 * 3 / 160 = 1 at 80 ms.
			tweenValue[index] = (tweenFrom[index] + tweenElapsed[index] * tweenDelta[index] / tweenDuration[index]);
		}
		if (tweenDone[index]) {
			// The final value is always exactly the target, whatever rounding occurred on the way.
			tweenValue[index] = tweenTo[index];
			int repeats;
			// Counts above 1 are decremented for the next run, while -1 stays -1, so the tween
			// loops until stopTween sets the count to 0.
			if (((repeats = tweenRepeats[index]) > 1) || (repeats == -1)) {
				int from = tweenFrom[index];
				int to = tweenTo[index];
				if (repeats > 1) {
					repeats--;
				}
				// Ping-pong swaps the ends, so the next run goes back to the old start value.
				if (tweenPingPong[index]) {
					to = tweenFrom[index];
					from = tweenTo[index];
				}
				// The restart stamps a new start time of now and a step count of 0.
				startTween(index, from, to, tweenDuration[index], tweenSteps[index], repeats, tweenPingPong[index]);
			}
		}
		return tweenValue[index];
	}

	/**
	 * Stops slot index. The next updateTween sees the stopped flag, reports done, snaps to the
	 * target and does not restart, because repeats is now 0.
	 */
	public static void stopTween(int index) {
		tweenStepCount[index]++;
		tweenRepeats[index] = 0;
		tweenStopped[index] = true;
		if (tweenSteps[index] > 0) {
			tweenElapsed[index] = ((int) (System.currentTimeMillis() - tweenStartTime[index]));
			// Keeps the recorded elapsed time under a minute by moving the start time forward 60
			// seconds.
			if (tweenElapsed[index] > 60000) {
				tweenElapsed[index] -= 60000;
				tweenStartTime[index] += 60000L;
			}
			tweenStepCount[index] = (tweenSteps[index] - 1);
		} else {
			tweenElapsed[index] = tweenDuration[index];
		}
	}

	// Strips "::RRGGBB" colour codes and records the colour runs in textColorRuns
	public static final char[] parseColorCodes(char[] text, int defaultColor) {
		// With null text the method works in place on the shared GameCanvas.textBuffer and returns
		// null, leaving the stripped text in that buffer.
		StringBuffer buffer = text == null ? GameCanvas.textBuffer : new StringBuffer();
		// Room for 30 runs of two ints each.
		int[] runs = new int[60];
		int color = defaultColor;
		int runCount = 0;
		int runStart = 0;
		if (text != null) {
			buffer.setLength(0);
			buffer.append(text);
		}
		char[] digits = new char[6];
		// The bound leaves room for a whole code: two colons and six digits. It is recomputed on
		// each pass because deleting a code shortens the buffer.
		for (int pos = 0; pos < buffer.length() - 7; pos++) {
			if ((buffer.charAt(pos) == ':') && (buffer.charAt(pos + 1) == ':')) {
				int k;
				for (k = 2; k < 8; k++) {
					char c;
					// Characters 0 to 9 and A to F give nibble values 0 to 15. A character whose
					// low byte is under 16 is taken as a raw nibble. Any other character ends the
					// scan early, and the text is then left in place as ordinary text.
					if (((c = buffer.charAt(pos + k)) >= '0') && (c <= '9')) {
						digits[(k - 2)] = ((char) (c - '0'));
					} else if ((c >= 'A') && (c <= 'F')) {
						digits[(k - 2)] = ((char) (10 + (c - 'A')));
					} else {
						if ((byte) c >= 16) {
							break;
						}
						digits[(k - 2)] = c;
					}
				}
				// k reaches 8 only when all six digit positions were accepted.
				if (k >= 8) {
					// Removing the code keeps later positions in the stripped text, which is what
					// the runs index.
					buffer.delete(pos, pos + 8);
					if (pos - runStart > 0) {
						// Closes the run that used the previous colour. Text from 5 of length 12
						// is stored as (5 << 16) + 12.
						runs[(runCount << 1)] = ((runStart << 16) + pos - runStart);
						runs[((runCount << 1) + 1)] = color;
						runStart = pos;
						runCount++;
					}
					// Each digit pair forms one byte of the colour, so the digits 1,0,2,0,3,0 give
					// (0x10 << 16) + (0x20 << 8) + 0x30. A code equal to 16711935 switches back to
					// defaultColor.
					if ((color = ((digits[0] << 4) + digits[1] << 16) + ((digits[2] << 4) + digits[3] << 8) + ((digits[4] << 4) + digits[5])) == 16711935) {
						color = defaultColor;
					}
				}
			}
		}
		// The last run reaches the end of the stripped text. With no codes the runs stay null, and
		// drawing code falls back to its own colour.
		if (runCount > 0) {
			runs[(runCount << 1)] = ((runStart << 16) + buffer.length() - runStart);
			runs[((runCount << 1) + 1)] = color;
			runCount++;
			textColorRuns = new int[runCount << 1];
			System.arraycopy(runs, 0, textColorRuns, 0, textColorRuns.length);
		} else {
			textColorRuns = null;
		}
		// Copies the stripped text into a new array and clears the shared buffer for its next
		// user.
		if (text != null) {
			text = new char[buffer.length()];
			buffer.getChars(0, text.length, text, 0);
			buffer.setLength(0);
		}
		return text;
	}

	/**
	 * Startup sequence, run once before any frame. Later steps depend on earlier ones: the status
	 * icon must be loaded before the icon position is computed, the loading bar needs
	 * transitionType 100 for setProgress to draw, and function signatures must be read before
	 * scripts can call functions.
	 */
	public static final void init() {
		tweenStartTime = new long[4];
		tweenDuration = new int[4];
		tweenElapsed = new int[4];
		tweenSteps = new int[4];
		tweenStepCount = new int[4];
		tweenDelta = new int[4];
		tweenRepeats = new int[4];
		tweenDone = new boolean[4];
		tweenPingPong = new boolean[4];
		tweenStopped = new boolean[4];
		tweenFrom = new int[4];
		tweenTo = new int[4];
		tweenValue = new int[4];
		// Flag 1024 (0x400) loads only the status icon, which the next line measures.
		loadImages(1024);
		GameCanvas.iconX = GameCanvas.width - statusIcon.getWidth() - iconMargin;
		GameCanvas.iconY = iconMargin;
		GameCanvas.resetView();
		GameCanvas.setFlag(18, false, false);
		// State 999 is set while loading, so no regular state logic runs during init.
		GameCanvas.changeState(999, false);
		GameCanvas.loading = true;
		GameCanvas.initFonts(2);
		// Type 100 shows the progress bar. Each setProgress call below only takes effect while
		// this type is active.
		startTransition(100);
		setProgress(4);
		setProgress(15);
		GameCanvas.initImageSlots(2);
		GameCanvas.openArchive("/fonts.bin");
		for (int font = 0; font < 2; font++) {
			// Each font takes two archive entries: the glyph image at 2n and the metrics bytes at
			// 2n + 1.
			int entry = font << 1;
			GameCanvas.setFont(font, GameCanvas.loadImage(null, entry, 0, 0), GameCanvas.loadBytes(null, entry + 1));
			GameCanvas.fontColors[font] = 11296276;
			GameCanvas.fontShadows[font] = 0;
		}
		GameCanvas.closeArchive();
		setProgress(20);
		walkAnimations = (byte[][][]) GameCanvas.readArray3D(GameCanvas.openStream("/walkAnimations.bin", -1), 1, 2);
		objectTemplates = (short[][]) GameCanvas.readArray2D(GameCanvas.openStream("/objectTemplates.bin", -1), 2, 2);
		// Writes each template's own index into its first element.
		for (int index = 0; index < objectTemplates.length; index++) {
			short[] template = objectTemplates[index];
			if (0 < template.length) {
				template[0] = ((short) index);
			}
		}
		animBankIndex = GameCanvas.loadBytes("/animBanks.bin", 0);
		GameCanvas.allocateBanks(158, 22, 22);
		// One reference counter per bank, matching the 22 banks allocated above, all starting at
		// zero.
		bankRefCounts = new byte[22];
		for (int index = 0; index < 22; index++) {
			bankRefCounts[index] = 0;
		}
		setProgress(40);
		// Tile buffers cover the screen plus 11 pixels in each direction, converted to tiles.
		Camera.tilesX = Camera.createBuffer(Camera.viewTilesX = Camera.pixelsToTiles(GameCanvas.width + 12 - 1));
		Camera.tilesY = Camera.createBuffer(Camera.viewTilesY = Camera.pixelsToTiles(GameCanvas.height + 12 - 1));
		functionSignatures = (byte[]) GameCanvas.readArray(GameCanvas.openStream("/functions.bin", -1), 1, 1);
		setProgress(45);
		byte[] scripts = GameCanvas.loadBytes("/scripts.bin", -1);
		setProgress(100);
		// Type -1 ends the loading bar and resets its fill to -1, so the next loading screen
		// starts empty.
		startTransition(-1);
		GameCanvas.loadScripts(scripts, false);
		GameCanvas.loading = false;
		// If the scripts left the state at 0 and queued no events, the game returns to state 999.
		if ((GameCanvas.state == 0) && (GameCanvas.pendingEvents <= 0)) {
			GameCanvas.changeState(999, false);
		}
	}

	/**
	 * Swaps back to the saved state and lets the canvas restore whatever it stored for it.
	 */
	public static final void resumePreviousState() {
		GameCanvas.state = GameCanvas.previousState;
		GameCanvas.restoreState();
	}

	/**
	 * Per-frame entry. It handles pending requests set by key handlers and scripts, then runs
	 * script threads, then the current state's logic. Deferred work such as the pause script and
	 * restart therefore runs at a frame boundary.
	 */
	public static final void update(int delta) {
		// The right label falls back to its inactive form when the item menu is not open.
		if ((!ItemStore.menuActive) && (rightLabelActive)) {
			setRightLabel(false);
		}
		frameCounter++;
		if (pauseScriptPending) {
			runPauseScript(true);
		}
		// Set by callFunction case 91. The reset and event 18 run here so the script that asked
		// for them has finished its step first.
		if (restartPending) {
			GameCanvas.resetGame(true, false);
			GameCanvas.callEvent(18, false, 0, false);
			restartPending = false;
		}
		// Key presses recorded in handleSoftKeys blink the selection here. blinkSelection blocks
		// for about 160 ms.
		if (rightKeyPressed) {
			blinkSelection();
			rightKeyPressed = false;
		}
		if (leftKeyPressed) {
			blinkSelection();
			leftKeyPressed = false;
		}
		if (ItemStore.menuRequested) {
			ItemStore.openMenu();
		}
		// Scripts run before the state update, so values they change this frame are seen by the
		// world or battle logic.
		runScripts(delta);
		updateState(delta);
	}

	public static int getState() {
		// State 2 is an overlay on top of baseState, so callers get the underlying state while the
		// overlay is open.
		if (GameCanvas.state == 2) {
			return GameCanvas.baseState;
		}
		return GameCanvas.state;
	}

	/**
	 * Runs the logic of the underlying state. It returns false when the state did not update the
	 * objects itself, and tick then updates each object directly when gameMode is 0.
	 */
	private static boolean updateState(int delta) {
		boolean handled;
		switch (getState()) {
		case 5:
			ItemStore.update();
			handled = true;
			break;
		case 6:
			ItemStore.updateWorld(delta);
			Camera.scrollTo(Camera.followTarget);
			Camera.update(delta);
			ItemStore.update();
			handled = true;
			break;
		case 7: {
			// In battle with the overlay open and gameMode 0, battle logic pauses. The method then
			// returns false, so tick advances the objects instead.
			boolean frozen = (GameCanvas.state == 2) && (GameCanvas.gameMode == 0);
			if (!frozen) {
				ItemStore.updateBattle(delta);
			}
			ItemStore.update();
			handled = !frozen;
			break;
		}
		case 8:
			// State 8 plays the splash transitions in a blocking loop that repaints until
			// transitionTime reaches transitionDuration. The caller does not return until the
			// animation ends.
			switch (transitionType) {
			case 0:
			case 1:
			case 2:
			case 6:
				while (transitionTime < transitionDuration) {
					// The first pass only moves time from 0 to 1, so the opening frame is painted
					// at the start position. Later passes add the wall-clock time since the last
					// pass.
					if (transitionTime > 0) {
						transitionTime = ((int) (transitionTime + (System.currentTimeMillis() - transitionLastTime)));
						transitionLastTime = System.currentTimeMillis();
					} else {
						transitionTime = 1;
					}
					GameCanvas.repaintNow();
				}
				GameCanvas.resetFrameTimer();
				transitionDone = true;
				break;
			case 3:
				while (transitionTime < transitionDuration) {
					if (transitionTime > 0) {
						transitionTime = ((int) (transitionTime + (System.currentTimeMillis() - transitionLastTime)));
						transitionLastTime = System.currentTimeMillis();
						// The splash slides down from above while the title rises from below. With
						// splashHeight 40, splashTravel 100 and duration 800, at 400 ms splashY =
						// -40 + 100 * 400 / 800 = 10. It is clamped at 100 - 40 = 60 so overshoot
						// in the last frame cannot pass the rest position.
						splashY = (-splashHeight + splashTravel * transitionTime / transitionDuration);
						titleImageY = (GameCanvas.height - titleTravel * transitionTime / transitionDuration);
						if (splashY > splashTravel - splashHeight) {
							splashY = (splashTravel - splashHeight);
						}
						if (titleImageY < GameCanvas.height - titleTravel) {
							titleImageY = (GameCanvas.height - titleTravel);
						}
					} else {
						transitionTime = 1;
					}
					GameCanvas.repaintNow();
				}
				GameCanvas.resetFrameTimer();
				transitionDone = true;
				break;
			case 4:
				while (transitionTime < transitionDuration) {
					if (transitionTime > 0) {
						transitionTime = ((int) (transitionTime + (System.currentTimeMillis() - transitionLastTime)));
						transitionLastTime = System.currentTimeMillis();
						// Both images move up together by the same travel, the splash clamped just
						// above the top edge and the title at y 0.
						int travelled = splashTravel * transitionTime / transitionDuration;
						splashY = (splashRestY - splashHeight - travelled);
						titleImageY = (splashRestY - travelled);
						if (splashY < -splashHeight) {
							splashY = (-splashHeight);
						}
						if (titleImageY < 0) {
							titleImageY = 0;
						}
					} else {
						transitionTime = 1;
					}
					GameCanvas.repaintNow();
				}
				transitionDone = true;
				break;
			case 5:
				while (transitionTime < transitionDuration) {
					if (transitionTime > 0) {
						transitionTime = ((int) (transitionTime + (System.currentTimeMillis() - transitionLastTime)));
						transitionLastTime = System.currentTimeMillis();
						// Mirror of type 4: the splash slides down to y 0 and the title to
						// splashRestY.
						int travelled = splashTravel * transitionTime / transitionDuration;
						splashY = (-splashHeight + travelled);
						titleImageY = travelled;
						if (splashY > 0) {
							splashY = 0;
						}
						if (titleImageY > splashRestY) {
							titleImageY = splashRestY;
						}
					} else {
						transitionTime = 1;
					}
					GameCanvas.repaintNow();
				}
				transitionDone = true;
				break;
			default:
				transitionDone = true;
				break;
			}
			// Transitions leave objects to tick, so with gameMode 0 they keep animating during the
			// splash.
			handled = false;
			break;
		default:
			handled = false;
			break;
		}
		return handled;
	}

	/**
	 * Called after a state switch. It publishes the state to variable 31 without notification, so
	 * onVariableChanged does not call changeState again, and marks stateChanged so runScripts
	 * fires event 21.
	 */
	public static void onStateChanged() {
		GameCanvas.setVariable(31, GameCanvas.state, false);
		stateChanged = true;
		switch (GameCanvas.state) {
		case 6:
			// Going from battle (7) back to the world (6) reloads the world and the world
			// animations of every object on the current map, behind a loading bar.
			if (GameCanvas.previousState == 7) {
				startTransition(100);
				setProgress(5);
				ItemStore.loadWorld();
				setProgress(25);
				setProgress(60);
				int current = getState();
				int map = Camera.currentMap;
				boolean archiveOpen = false;
				for (int index = 0; index < GameCanvas.objects.length; index++) {
					if (GameCanvas.objects[index] != null) {
						int objectMap = GameCanvas.getProperty(index, 1);
						// Only objects whose property 1 equals the current map load animations,
						// and a map of -1 loads none. The animation archive is opened once, on the
						// first match.
						if ((map != -1) && (map == objectMap)) {
							if (!archiveOpen) {
								archiveOpen = true;
								GameCanvas.openArchive("/anims.bin");
								addProgress(20);
							}
							loadObjectAnimations(index, current, false);
						}
					}
				}
				if (archiveOpen) {
					GameCanvas.closeArchive();
				}
				addProgress(10);
				setProgress(98);
				setProgress(100);
				GameCanvas.sleep(150);
				startTransition(-1);
				return;
			}
			break;
		case 7: {
			startTransition(100);
			addProgress(5);
			int current = getState();
			// Entering battle marks every animation that some object still needs and frees the
			// rest.
			boolean[] used = new boolean[GameCanvas.animations.length];
			for (int index = 0; index < used.length; index++) {
				used[index] = false;
			}
			for (int index = 0; index < GameCanvas.objects.length; index++) {
				int walk;
				if ((GameCanvas.objects[index] != null) && ((walk = GameCanvas.getProperty(index, 3)) != -1)) {
					// A walk index beyond the table means the object uses its single current
					// animation, read from attribute 0.
					if (walk >= walkAnimations.length) {
						int anim;
						if ((anim = GameCanvas.getAttribute(index, 0)) != -1) {
							used[anim] = true;
						}
					} else {
						for (int direction = 0; direction < walkAnimations[walk].length; direction++) {
							// In state 6 every direction except 4 is kept, in state 7 only
							// direction 4 (the battle set), and in other states all directions.
							if (((current != 6) || (direction != 4)) && ((current != 7) || (direction == 4))) {
								for (int frame = 0; frame < walkAnimations[walk][direction].length; frame++) {
									int anim;
									// A stored byte of -1 means no animation. Other bytes are
									// masked to 0 to 255, so the ids used here run from 0 to 254.
									if ((anim = walkAnimations[walk][direction][frame]) != -1) {
										anim &= 0xFF;
									}
									if (anim != -1) {
										used[anim] = true;
									}
								}
							}
						}
					}
				}
			}
			for (int index = 0; index < used.length; index++) {
				if ((!used[index]) && (GameCanvas.animations[index] != null)) {
					// Bank references are dropped before the slot is cleared, because
					// updateBankReferences reads the animation data to find its banks.
					updateBankReferences(index, false);
					GameCanvas.animations[index] = null;
				}
			}
			// Because the bar is already set up, this call keeps its current fill and the progress
			// continues from where it was.
			startTransition(100);
			addProgress(5);
			ItemStore.loadBattle();
			break;
		}
		default:
			break;
		}
	}

	public static final void handleCommand(int command) {
		switch (command) {
		case 0:
			return;
		case 1:
			// Command 1 closes the state 1 overlay by going back to the previous state. Command 0
			// and others do nothing.
			if (GameCanvas.state == 1) {
				GameCanvas.state = GameCanvas.previousState;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Pause stamps the time a pause began. Resume shifts every tween start by the paused span,
	 * runs any queued event and flags a state change. In world and battle states without pointer
	 * input, both pause and resume also request the pause script.
	 */
	public static void setPaused(boolean paused) {
		if (paused) {
			if (pauseStartTime == -1L) {
				// The stamp is frameTime + 50. A second pause call keeps the first stamp, so
				// nested pauses do not lose time.
				pauseStartTime = GameCanvas.frameTime + 50L;
			}
		} else {
			if (pauseStartTime != -1L) {
				long pausedFor = System.currentTimeMillis() - pauseStartTime;
				pauseStartTime = -1L;
				// If resume comes before the stamp, for example within 50 ms of the last frame,
				// the method returns here without shifting tweens, running the queued event or
				// requesting the pause script.
				if (pausedFor < 0L) {
					return;
				}
				// Time-based tweens then carry on from where they stopped. Paused at 1000 and
				// resumed at 4000, every start moves 3000 ms later.
				if (tweenStartTime != null) {
					for (int index = 0; index < tweenStartTime.length; index++) {
						tweenStartTime[index] += pausedFor;
					}
				}
			}
			// The queued event is cleared before it runs, so an event that queues another one is
			// not lost.
			if (GameCanvas.queuedEvent != -1) {
				int event = GameCanvas.queuedEvent;
				GameCanvas.queuedEvent = -1;
				GameCanvas.runEvent(event);
			}
			stateChanged = true;
		}
		int current;
		// The script only gets requested here. It runs on the next update, not during the pause
		// callback.
		if (((current = getState()) == 6 || current == 7) && !GameCanvas.pointerInput) {
			runPauseScript(false);
		}
	}

	/**
	 * Paints the underlying state. State 2 overlays draw over the same content, so baseState
	 * chooses what is drawn.
	 */
	public static void paint() {
		Graphics graphics = GameCanvas.graphics;
		int current;
		if ((current = GameCanvas.state) == 2) {
			current = GameCanvas.baseState;
		}
		switch (current) {
		case 0:
			// In state 0 only the loading bar is drawn.
			if (transitionType == 100) {
				paintTransition(graphics);
				return;
			}
			break;
		case 5:
			graphics.setColor(2105376);
			graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			ItemStore.paint();
			if (transitionType == 100) {
				paintTransition(graphics);
			}
			// Labels are drawn while visible and also while their key is held, so the key press
			// shows even after the label has slid away.
			if ((rightLabelVisible) || (rightKeyPressed)) {
				paintRightLabel();
			}
			if ((!leftLabelVisible) && (!leftKeyPressed)) {
				break;
			}
			paintLeftLabel();
			return;
		case 6:
			// The map is not drawn while credits run or while the loading bar is up.
			if ((!creditsActive) && (transitionType != 100)) {
				Camera.paint(true);
			}
			ItemStore.paint();
			if (transitionType != 100) {
				if ((rightLabelVisible) || (rightKeyPressed)) {
					paintRightLabel();
				}
				if ((leftLabelVisible) || (leftKeyPressed)) {
					paintLeftLabel();
				}
			}
			if ((ItemStore.overlayVisible) && (!creditsActive)) {
				ItemStore.paintOverlay();
			}
			if (creditsActive) {
				// After a pause script the credits are laid out again with startCredits(false),
				// which keeps the scroll position.
				if (creditsRefreshPending) {
					creditsRefreshPending = false;
					startCredits(false);
				}
				GameCanvas.resetFrameTimer();
				int scrollY = creditsScrollY;
				int[] clip = GameCanvas.saveClip(GameCanvas.graphics);
				// The clip leaves 18-pixel bands at the top and bottom, where the soft-key labels
				// sit.
				GameCanvas.setClip(GameCanvas.graphics, 0, 18, GameCanvas.width, GameCanvas.height - 36);
				GameCanvas.drawText(10, scrollY, 16711935, 1, GameCanvas.dialogText, textLayout, textColors);
				GameCanvas.restoreClip(GameCanvas.graphics, clip);
				// The scroll clock starts on the first painted frame, so the credits do not jump
				// by the time spent before they appeared.
				if (creditsLastTime == 0L) {
					creditsLastTime = System.currentTimeMillis();
				}
				if (-creditsScrollY > textLayout[8]) {
					stopCredits();
				} else {
					// Scrolls 1 pixel per 30 ms, so 300 ms moves 10 pixels; time short of a pixel
					// counts toward the next. The credits stop once the text has scrolled past
					// layout entry 8.
					long steps = (System.currentTimeMillis() - creditsLastTime) / 30L;
					creditsScrollY = ((int) (creditsScrollY - steps));
					creditsLastTime += steps * 30L;
				}
			}
			if (transitionType == 100) {
				paintTransition(graphics);
				return;
			}
			break;
		case 7:
			// The battle scene is hidden while the loading bar is still filling, so a half-loaded
			// battle is never shown.
			if ((transitionDone) || (transitionType != 100)) {
				ItemStore.paintBattle();
			}
			ItemStore.paint();
			if ((!transitionDone) && (transitionType == 100)) {
				paintTransition(graphics);
				return;
			}
			if ((rightLabelVisible) || (rightKeyPressed)) {
				paintRightLabel();
			}
			if ((!leftLabelVisible) && (!leftKeyPressed)) {
				break;
			}
			paintLeftLabel();
			return;
		case 8:
			// State 8 draws the splash frames that updateState's blocking loop repaints.
			paintTransition(graphics);
			if (transitionType == 100) {
				paintTransition(graphics);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only id 2 returns an image, the status icon. Any other id gives null.
	 */
	public static Image getImage(int id) {
		if (id != 2) {
			return null;
		}
		return statusIcon;
	}

	/**
	 * Rounds milliseconds up to frames of frameLength ms, clamped to 1 through maxFrames. With 60
	 * ms frames 130 gives 3, 0 gives 1, and 400 with maxFrames 5 gives 5.
	 */
	public static final int toFrames(int millis, int frameLength, int maxFrames) {
		int frames;
		if ((frames = (millis + frameLength - 1) / frameLength) < 1) {
			return 1;
		}
		if (frames > maxFrames) {
			return maxFrames;
		}
		return frames;
	}

	/**
	 * Fills text template 95 with the application version and a site name. If the site name is
	 * wider than the narrow type 2 text width, the same width showText uses next to a scrollbar,
	 * the variant with backslash markers is used instead. The shared text buffer is then parsed in
	 * place for colour codes, and its runs become the dialog colours.
	 */
	private static void setupCredits() {
		char[] site = "www.gamestudio.example".toCharArray();
		int available = GameCanvas.width - 4 - 16 - GameCanvas.glyphWidth(4);
		int siteWidth = GameCanvas.textWidth(0, site, 0, site.length);
		GameCanvas.clearTextParams();
		GameCanvas.selectTextTemplate(95, false);
		GameCanvas.setTextParam(0, GameCanvas.getAppProperty("MIDlet-Version"));
		GameCanvas.setTextParam(1, siteWidth <= available ? site : "www.\\gamestudio\\.example".toCharArray());
		parseColorCodes(null, -13312);
		textColors = textColorRuns;
	}

	private static void startCredits(boolean fromStart) {
		creditsActive = true;
		// A fresh start puts the text just above the bottom band, and a zero clock lets paint
		// stamp the start time. A refresh keeps the position and resets the clock, so the time
		// spent in the pause script does not scroll the text.
		if (fromStart) {
			creditsLastTime = 0L;
			creditsScrollY = GameCanvas.height - 18;
		} else {
			creditsLastTime = System.currentTimeMillis();
		}
		setupCredits();
		// Style 524288 (0x80000) lays out with a height of 100000, so all the credits form one
		// page that paint scrolls by hand.
		showText(GameCanvas.getText(-2), 2, 524288);
		GameCanvas.resetFrameTimer();
	}

	/**
	 * Clearing the colour runs stops them from being applied to the next dialog.
	 */
	private static void stopCredits() {
		creditsActive = false;
		creditsLastTime = 0L;
		textColors = null;
	}

	/**
	 * With runNow it runs event 19 to completion on a new thread, saving the other threads around
	 * it. Without it, it only flags the run for the next update. Either way it asks paint to
	 * refresh the credits layout.
	 */
	private static void runPauseScript(boolean runNow) {
		creditsRefreshPending = true;
		if (runNow) {
			pauseScriptPending = false;
			int pauseThread = GameCanvas.allocateThread();
			int savedThread = GameCanvas.thread;
			// The engine has 16 thread slots, and each one except the pause thread is saved so the
			// pause script cannot disturb their progress.
			int[] savedStates = new int[16];
			for (int index = 0; index < 16; index++) {
				if (index != pauseThread) {
					GameCanvas.thread = index;
					savedStates[index] = GameCanvas.saveThread();
				}
			}
			GameCanvas.callEvent(19, false, pauseThread, false);
			// The thread is stepped until it ends. Exceptions from a step are ignored, and the
			// loop keeps going while the thread is still active.
			do {
				try {
					GameCanvas.runThreads(pauseThread, 1);
				} catch (Exception ignored) {}
			} while (GameCanvas.isThreadActive(pauseThread));
			for (int index = 0; index < 16; index++) {
				if (index != pauseThread) {
					GameCanvas.restoreThread(savedStates[index]);
				}
			}
			GameCanvas.thread = savedThread;
			pauseScriptPending = false;
			return;
		}
		pauseScriptPending = true;
	}

	public static final void handleSoftKeys() {
		// Key 10 asks for the pause script in state 6, and in state 7 when ItemStore.battleEnded
		// is false. Key 11 in state 6 blinks the right label when it is active and otherwise
		// requests the menu.
		if ((GameCanvas.keyCode == 10) && ((GameCanvas.state == 6) || ((GameCanvas.state == 7) && (!ItemStore.battleEnded)))) {
			leftKeyPressed = true;
			runPauseScript(false);
		}
		if ((GameCanvas.keyCode == 11) && (GameCanvas.state == 6)) {
			if (rightLabelActive) {
				rightKeyPressed = true;
				return;
			}
			if ((!ItemStore.isSelecting()) && (ItemStore.menuState == 3) && (!ItemStore.menuActive)) {
				ItemStore.menuRequested = true;
			}
		}
	}

	/**
	 * Frees cached images by the same bit flags that loadImages uses: 0x4, 0x100 and 0x200 for the
	 * logo, 0x10 for the splash, 0x8 for the title and 0x80 for the option icons. For example, 40
	 * (0x28) frees only the title, because 0x20 has no image here.
	 */
	private static void releaseImages(int flags) {
		if ((flags & 0x4) != 0) {
			logoImage = null;
		}
		if ((flags & 0x100) != 0) {
			logoImage = null;
		}
		if ((flags & 0x200) != 0) {
			logoImage = null;
		}
		if ((flags & 0x10) != 0) {
			splashImage = null;
		}
		if ((flags & 0x8) != 0) {
			titleImage = null;
		}
		if ((flags & 0x80) != 0) {
			optionIcons = null;
		}
		System.gc();
	}

	public static byte[] loadSound(int id) {
		int index;
		// Only the low byte counts. Ids 0 to 16 are sound effects, and higher ids are music
		// entries offset by 17, so id 20 reads music entry 3.
		if ((index = id & 0xFF) < 17) {
			return GameCanvas.loadBytes("/sfx.bin", index);
		}
		return GameCanvas.loadBytes("/m.bin", index - 17);
	}

	/**
	 * Returning to the foreground resumes music if it was suspended. The argument is passed back
	 * unchanged.
	 */
	public static final boolean onFocusChange(boolean hidden) {
		if (!hidden && GameCanvas.musicSuspended) {
			GameCanvas.resumeMusic();
		}
		return hidden;
	}

	public static final Image prepareImage(Image image) {
		return image;
	}

	public static final InputStream openResource(String name) {
		return GameCanvas.midlet.getClass().getResourceAsStream(name);
	}

	/**
	 * Entry 0 of the text archive is the index, entry 1 the default texts, and language n sits at
	 * entry n + 2.
	 */
	public static DataInputStream openTextIndex() {
		return GameCanvas.openStream("/t.bin", 0);
	}

	public static void loadDefaultTexts() {
		GameCanvas.loadTexts(GameCanvas.openStream("/t.bin", 1));
	}

	public static int loadLanguage() {
		loadConfig();
		return languageId;
	}

	public static void selectLanguage(int language) {
		GameCanvas.loadTexts(GameCanvas.openStream("/t.bin", language + 2));
		languageId = GameCanvas.selectedLanguage();
		// A title image already in memory is reloaded, so it matches the new language.
		if (titleImage != null) {
			titleImage = GameCanvas.loadImage(String.valueOf(GameCanvas.languageImageFile(0)), GameCanvas.languageImageEntry(0), 0, 0);
		}
	}

	/**
	 * Shows text in dialog type 0 to 3. It sets up the soft-key labels, lays out the text for the
	 * type's area, counts pages for paged types, then computes the box with layoutDialog. Null
	 * text clears the layout and returns before any box is computed.
	 */
	public static final void showText(char[] text, int type, int style) {
		dialogType = type;
		setLeftLabel(true);
		setRightLabel(rightLabelActive);
		GameCanvas.dialogText = text;
		if (text == null) {
			textLayout = null;
			return;
		}
		switch (type) {
		// Type 0 uses the full width less margins and half the screen height, and is not paged.
		case 0:
			textLayout = GameCanvas.layoutText(text, '\0', GameCanvas.width - 4, GameCanvas.height >> 1, 0, 0, true);
			textPosition = -1;
			break;
		// Type 1 uses a third of the height above the bottom band, with a scrollbar gutter.
		case 1:
			textLayout = GameCanvas.layoutText(text, '\0', GameCanvas.width - 4 - 12, (GameCanvas.height - 18) / 3, 0, GameCanvas.fontDescent(0) + 1, true);
			countPages(text);
			break;
		case 2: {
			boolean retry = true;
			boolean narrow = false;
			while (retry) {
				// Style 0x80000 allows an unlimited height so the text is one page. Without
				// 0x20000 the text fills the screen below the header, and with it the title height
				// is also reserved.
				if ((style & 0x80000) != 0) {
					textLayout = GameCanvas.layoutText(text, '\0', GameCanvas.width - 4 - 16, 100000, 0, GameCanvas.fontDescent(0) + 1, true);
				} else if ((style & 0x20000) == 0) {
					textLayout = GameCanvas.layoutText(text, '\0', GameCanvas.width - 4 - 16 - (narrow ? GameCanvas.glyphWidth(4) : 0), GameCanvas.height - 2 - headerHeight(), 0,
							GameCanvas.fontDescent(0) + 1, true);
				} else {
					textLayout = GameCanvas.layoutText(text, '\0', GameCanvas.width - 4 - 16 - (narrow ? GameCanvas.glyphWidth(4) : 0), GameCanvas.height - titleHeight - 2 - 2 - headerHeight(), 0,
							GameCanvas.fontDescent(0) + 1, true);
				}
				// A second pass leaves room for the scrollbar when the text does not fit on one page
				if (!narrow && retry) {
					// The first pass stops here if the text fits on one page. Otherwise narrow is
					// set and the layout runs once more, 4-glyph-widths narrower, and the second
					// pass ends the loop because narrow is then true.
					retry = narrow = !GameCanvas.isLastPage(textLayout);
					continue;
				}
				retry = false;
			}
			countPages(text);
			break;
		}
		// Type 3 uses a fixed 20-pixel margin and half the height, and is not paged.
		case 3:
			textLayout = GameCanvas.layoutText(text, '\0', GameCanvas.width - 20, GameCanvas.height >> 1, 0, 2, true);
			break;
		default:
			break;
		}
		// Starts the text position from entry 14 of the new layout.
		textPosition = textLayout[14];
		GameCanvas.dialogStyle = style;
		layoutDialog(type);
	}

	/**
	 * Finds the page total by paging to the end, then pages back to the first page. With three
	 * pages the forward loop runs twice and the pre-increment makes 3.
	 */
	private static void countPages(char[] text) {
		pageCount = 0;
		pageIndex = 0;
		while (!GameCanvas.isLastPage(textLayout)) {
			GameCanvas.nextPage(text, textLayout);
			pageCount++;
		}
		for (int remaining = ++pageCount; remaining > 0; remaining--) {
			GameCanvas.previousPage(text, textLayout);
		}
	}

	/**
	 * Builds the title from up to two text ids joined by ", ", where -1 skips a part. It parses
	 * colour codes into titleColors, lays out the title on one line, and resets its scroll.
	 */
	public static final void setTitle(int firstText, int secondText, boolean centered) {
		titleCentered = centered;
		StringBuffer buffer = new StringBuffer();
		if (firstText != -1) {
			buffer.append(GameCanvas.getText(firstText));
		}
		if ((firstText != -1) && (secondText != -1)) {
			buffer.append(", ");
		}
		if (secondText != -1) {
			buffer.append(GameCanvas.getText(secondText));
		}
		titleText = null;
		if (buffer.length() > 0) {
			titleText = new char[buffer.length()];
			buffer.getChars(0, buffer.length(), titleText, 0);
			// Codes are parsed with the title colour as default. With no codes, a single run of
			// that colour covers the whole title, so titleColors is never null after this.
			titleText = parseColorCodes(titleText, -16731968);
			if (textColorRuns == null) {
				(textColorRuns = new int[2])[0] = buffer.length();
				textColorRuns[1] = -16731968;
			}
			titleColors = textColorRuns;
		}
		// The large bounds of 10000 by 1000 keep the title on one line. Entry 5 is then replaced
		// with the measured width, which paintTextBox compares with the box to decide whether to
		// scroll.
		if (titleText != null) {
			(titleLayout = GameCanvas.layoutText(titleText, '\0', 10000, 1000, 0, 2, true))[5] = GameCanvas.textWidth(0, titleText, 0, titleText.length);
		}
		// The title scroll starts moving left after a 20-paint pause.
		titleScroll = 0;
		titleScrollDirection = -1;
		titleScrollDelay = 20;
		// Also adds titleHeight to boxHeight again.
		computeTitleMetrics();
	}

	/**
	 * Sets the box position and size from the current textLayout, by dialog type and for type 2 by
	 * style bits 0xF0000.
	 */
	private static void layoutDialog(int type) {
		switch (type) {
		case 1:
			boxWidth = GameCanvas.width - 4;
			boxHeight = textLayout[7] + 5;
			// A box of entry 7 + 5 pixels is raised to minBoxHeight when entry 2 is below entry 0,
			// so a short first page does not shrink the box.
			if ((textLayout[2] < textLayout[0]) && (boxHeight < minBoxHeight)) {
				boxHeight = minBoxHeight;
			}
			boxX = (GameCanvas.width - boxWidth >> 1);
			// Boxes sit above the bottom 18-pixel band that holds the soft-key labels.
			boxY = (GameCanvas.height - boxHeight - 18);
			return;
		case 2:
			switch (GameCanvas.dialogStyle & 0xF0000) {
			case 0:
				boxWidth = GameCanvas.width - 4;
				boxHeight = textLayout[7] + 5;
				if ((textLayout[2] < textLayout[0]) && (boxHeight < minBoxHeight)) {
					boxHeight = minBoxHeight;
				}
				boxX = (GameCanvas.width - boxWidth >> 1);
				boxY = (GameCanvas.height - boxHeight - 18);
				return;
			// Style 0x20000 uses the full height under the header and title, with the box centred
			// in the space below the header.
			case 131072:
				boxWidth = GameCanvas.width - 4;
				boxHeight = GameCanvas.height - titleHeight - 2 - headerHeight();
				boxY = headerHeight() + 1 + (GameCanvas.height + titleHeight - 2 - headerHeight() - boxHeight >> 1);
				boxX = 2;
				return;
			// Style 0x40000 uses a box inset 15 pixels from the top left, as tall as the layout.
			case 262144:
				boxWidth = GameCanvas.width - 30;
				boxHeight = textLayout[7];
				boxY = 15;
				boxX = 15;
				return;
			// Other style values use a box sized to the layout, centred horizontally above the
			// bottom band.
			default:
				boxWidth = textLayout[5];
				boxHeight = textLayout[7];
				boxX = (GameCanvas.width - boxWidth >> 1);
				boxY = (GameCanvas.height - boxHeight - 18);
				return;
			}
		case 3:
			boxWidth = GameCanvas.width - 20;
			// The type 3 box is the layout's entry 8 plus room for three font ascents.
			boxHeight = textLayout[8] + 3 * GameCanvas.fontAscent(0);
			boxX = (GameCanvas.width - boxWidth >> 1);
			boxY = (GameCanvas.height - boxHeight - 10);
			break;
		default:
			break;
		}
	}

	/**
	 * Mode 0 scrolls the text position by amount. Mode 2 pages a type 2 dialog with the keys and
	 * closes it past the last page. Only the paths that used the key clear it.
	 */
	public static final void scrollText(int amount, int mode) {
		switch (mode) {
		case 0: {
			textPosition -= amount;
			// In style 3 the up and down keys reset the position to 0 and consume the key, because
			// handleMenuScroll pages that style instead.
			if ((GameCanvas.dialogStyle == 3) && ((GameCanvas.keyCode == 1) || (GameCanvas.keyCode == 3))) {
				textPosition = 0;
				break;
			}
			return;
		}
		case 2: {
			// The back key closes and accepts at once.
			if (GameCanvas.keyCode == GameCanvas.backKey) {
				GameCanvas.dialogDone = true;
				GameCanvas.dialogAccepted = true;
				return;
			}
			// Only keys 9, 10 and 3 page forward and key 1 pages back. Other keys return without
			// being consumed.
			if ((GameCanvas.keyCode != 9) && (GameCanvas.keyCode != 10) && (GameCanvas.keyCode != 3) && (GameCanvas.keyCode != 1)) {
				return;
			}
			boolean forward = GameCanvas.keyCode != 1;
			// Forward on the last page closes the dialog. It is accepted only for keys 9 and 10,
			// so key 3 closes without accepting.
			if (forward && GameCanvas.isLastPage(textLayout)) {
				GameCanvas.dialogDone = true;
				GameCanvas.dialogAccepted = (GameCanvas.keyCode == 9) || (GameCanvas.keyCode == 10);
				break;
			}
			// The page index stays within 0 to pageCount, so the scrollbar position cannot pass
			// its ends.
			if (forward) {
				GameCanvas.nextPage(GameCanvas.dialogText, textLayout);
				if (pageIndex < pageCount) {
					pageIndex++;
				}
			} else {
				GameCanvas.previousPage(GameCanvas.dialogText, textLayout);
				if (pageIndex > 0) {
					pageIndex--;
				}
			}
			// Passing mode 2 recomputes the type 2 box, since its height follows the current page.
			layoutDialog(mode);
			// textMark is set only once, to the first page-turn position, and stays until
			// something resets it to -1.
			if (GameCanvas.textMark == -1) {
				GameCanvas.textMark = textLayout[14];
			}
			break;
		}
		default:
			return;
		}
		GameCanvas.clearKey();
	}

	/**
	 * Resets menu metrics. The back key becomes 11 and lineHeight is the font's full height.
	 */
	public static final void initMenu() {
		GameCanvas.backKey = 11;
		lineHeight = GameCanvas.fontAscent(0) + GameCanvas.fontDescent(0);
		// Setting -1 marks the box as not yet laid out, and computeTitleMetrics adds the title
		// height on top of this.
		boxHeight = -1;
		boxWidth = -1;
	}

	/**
	 * Draws the menu built by layoutMenu. Styles 0, 1 and 6 draw a titled panel of items with
	 * widgets and an optional scrollbar, while style 3 draws a text box with two buttons at the
	 * bottom corners. Labels and clip are restored at the end.
	 */
	public static final void paintMenu() {
		if (GameCanvas.itemLabels == null) {
			return;
		}
		Graphics graphics = GameCanvas.graphics;
		if ((GameCanvas.dialogStyle != 3) && (drawBackdrop)) {
			paintBackdrop(graphics);
		}
		if (GameCanvas.dialogStyle != 3) {
			if (GameCanvas.dialogText != null) {
				// The title panel leaves its bottom edge open (12) and the body its top edge (3),
				// so the two join without a line between them.
				paintBorderedPanel(graphics, 1, 12, boxX, boxY, boxWidth, titleHeight);
				GameCanvas.setFontColor(0, GameCanvas.messageColor);
				GameCanvas.drawText(boxX, boxY + 2, 16711935, 1, GameCanvas.dialogText, textLayout, null);
			}
			paintBorderedPanel(graphics, 0, 3, boxX, boxY + titleHeight - 1, boxWidth, boxHeight - titleHeight + 1);
			// For list styles the window follows the selection down, so the selected item is the
			// last visible row.
			if ((GameCanvas.dialogStyle != 1) && (GameCanvas.selectedIndex > GameCanvas.visibleRows + GameCanvas.firstVisible - 1)) {
				GameCanvas.firstVisible = GameCanvas.selectedIndex - (GameCanvas.visibleRows - 1);
			}
			// Keep the cursor row inside the visible window
			while ((GameCanvas.cursorRow >= GameCanvas.firstVisible + GameCanvas.visibleRows) || (GameCanvas.cursorRow < GameCanvas.firstVisible)) {
				if (GameCanvas.cursorRow >= GameCanvas.firstVisible + GameCanvas.visibleRows) {
					GameCanvas.firstVisible++;
				} else {
					GameCanvas.firstVisible--;
				}
			}
			int row = 0;
			int column = 0;
			// The highlight bar is inset 12 pixels on each side when a scrollbar is shown and 3
			// otherwise.
			int highlightX = boxX + (scrollbarVisible ? 12 : 3);
			int highlightWidth = boxWidth - (scrollbarVisible ? 24 : 6);
			// The grid (style 1) loops over all items, because grid placement is computed while
			// looping and invisible rows are skipped below. List styles loop only over the visible
			// window.
			for (int index = GameCanvas.dialogStyle == 1 ? 0 : GameCanvas.firstVisible; index < (GameCanvas.dialogStyle == 1 ? GameCanvas.itemCount : GameCanvas.firstVisible + GameCanvas.visibleRows); index++) {
				int item = index;
				// Stops at the last item when the window extends past the end of the list.
				if (index > GameCanvas.itemCount - 1) {
					break;
				}
				int x;
				int y;
				if (GameCanvas.dialogStyle != 1) {
					x = boxX + 6 + (scrollbarVisible ? 6 : 0);
					y = boxY + (index - GameCanvas.firstVisible) * itemHeight + 3 + titleHeight;
					// Plain items are centred in itemWidth, and a label wider than that starts at
					// the left edge instead.
					if ((GameCanvas.itemTypes[item] != 1) && (GameCanvas.itemTypes[item] != 2) && (GameCanvas.itemTypes[item] != 4)) {
						if (labelWidths[item] <= itemWidth) {
							itemOffsetX = (itemWidth - labelWidths[item] >> 1);
						} else {
							itemOffsetX = 0;
						}
					} else {
						// The label column shrinks so label plus widget fit. This changes
						// maxLabelWidth for later paints as well.
						if (maxItemTotalWidth > itemWidth) {
							maxLabelWidth -= maxItemTotalWidth - itemWidth;
							maxItemTotalWidth = itemWidth;
						}
						// Widget rows (types 1, 2 and 4) centre the widest label-plus-widget and
						// right-align shorter labels, so widgets line up. With itemWidth 100, a
						// total of 60, maxLabelWidth 38 and a label of 30, the offset is 20 + 8 =
						// 28.
						itemOffsetX = ((itemWidth - maxItemTotalWidth >> 1) + (labelWidths[item] < maxLabelWidth ? maxLabelWidth - labelWidths[item] : 0));
					}
				} else {
					// Each grid cell is the inner width divided by the columns. A box of 176
					// without a scrollbar and 3 columns gives (176 - 4) / 3 = 57.
					int cellWidth = (boxWidth - 2 - 2 - (scrollbarVisible ? 12 : 0)) / GameCanvas.gridColumns;
					itemOffsetX = (cellWidth - labelWidths[item] >> 1);
					if ((GameCanvas.gridColumns == 1) && (labelWidths[item] > itemWidth)) {
						itemOffsetX = 0;
					}
					x = boxX + 1 + cellWidth * column + 1;
					y = boxY + (row - GameCanvas.firstVisible) * itemHeight + 3 + titleHeight;
					highlightX = boxX + 1 + cellWidth * column + (cellWidth - itemWidth >> 1);
					highlightWidth = itemWidth + 2;
				}
				// Items without widgets clip to the full item width, and widget items leave room
				// on the right for the widest widget.
				if (GameCanvas.itemTypes[item] == 0) {
					GameCanvas.setClip(graphics, x + itemOffsetX - 1, y, itemWidth + 2, itemHeight);
				} else {
					GameCanvas.setClip(graphics, x + itemOffsetX - 1, y, itemWidth - maxWidgetWidth + 2, itemHeight);
				}
				int visibleWidth = itemWidth;
				if (GameCanvas.itemTypes[item] != 0) {
					visibleWidth = labelWidths[item] > maxLabelWidth ? maxLabelWidth : labelWidths[item];
				}
				// The marquee runs only for the selected item when its label is over 2 pixels
				// wider than the space shown. It moves one pixel per paint, waits 20 paints at
				// each end, then reverses.
				if ((item == GameCanvas.selectedIndex) && (labelWidths[item] - visibleWidth > 2)) {
					if (((marqueeDirection == -1) && (visibleWidth - marqueeOffset < labelWidths[item])) || ((marqueeDirection == 1) && (marqueeOffset < 0))) {
						if (marqueeDelay == 0) {
							marqueeOffset += marqueeDirection;
						} else {
							marqueeDelay--;
						}
					} else {
						marqueeDirection = -marqueeDirection;
						marqueeDelay = 20;
					}
				}
				// The grid position is advanced exactly as layoutMenu filled gridCells: down each
				// column first. Items in rows outside the window are then skipped.
				if (GameCanvas.dialogStyle == 1) {
					int itemRow = row;
					if ((row < gridRows - 1) && (GameCanvas.itemCount - item > GameCanvas.gridColumns - column)) {
						row++;
					} else {
						row = 0;
						column++;
					}
					if ((itemRow < GameCanvas.firstVisible) || (itemRow >= GameCanvas.firstVisible + GameCanvas.visibleRows)) {
						continue;
					}
				}
				int baseColor;
				if (GameCanvas.itemColors[item] != -1) {
					baseColor = GameCanvas.itemColors[item];
				} else {
					baseColor = textColor;
				}
				int color;
				// Selected items pulse between two colours by pulse. Marked items use their own
				// colour pair, and other items use their custom colour or textColor.
				if (!GameCanvas.itemMarked[item]) {
					color = item == GameCanvas.selectedIndex ? GameCanvas.blendColor(-10240, -37632, pulse) : baseColor;
				} else {
					color = item == GameCanvas.selectedIndex ? GameCanvas.blendColor(-15846620, -11506597, pulse) : -11506597;
				}
				GameCanvas.setFontColor(0, color);
				// The highlight is drawn before the label, so the label sits on top of it.
				if (index == GameCanvas.selectedIndex) {
					graphics.setColor(-14934265);
					GameCanvas.setClip(graphics, highlightX - 1, y, highlightWidth + 2, itemHeight);
					graphics.fillRect(highlightX - 1, y, highlightWidth + 2, itemHeight);
				}
				if (GameCanvas.itemTypes[item] == 0) {
					GameCanvas.setClip(graphics, x + itemOffsetX, y, itemWidth, itemHeight);
				} else {
					GameCanvas.setClip(graphics, x + itemOffsetX, y, itemWidth - maxWidgetWidth, itemHeight);
				}
				// blinkSelection toggles blinkVisible to flash only the selected label.
				if ((blinkVisible) || (index != GameCanvas.selectedIndex)) {
					GameCanvas.drawChars(0, GameCanvas.itemLabels[item], 0, GameCanvas.itemLabels[item].length, x + itemOffsetX + (item == GameCanvas.selectedIndex ? marqueeOffset : 0), y + (itemHeight - lineHeight >> 1));
				}
				if (GameCanvas.itemTypes[item] != 0) {
					int widgetLabelWidth = labelWidths[item] > maxLabelWidth ? maxLabelWidth : labelWidths[item];
					switch (GameCanvas.itemTypes[item]) {
					// A checkbox is an 8 by 8 frame with a dark shadow offset by one pixel. A
					// value of 1 draws the check glyph centred in it.
					case 1: {
						int boxLeft = x + itemOffsetX + widgetLabelWidth + 3;
						boolean checked = GameCanvas.itemValues[item] == 1;
						int markWidth = GameCanvas.charWidth(0, checkGlyph[0], false);
						// The box is centred vertically on the font height.
						int boxTop = y + 1 + (GameCanvas.fontAscent(0) + GameCanvas.fontDescent(0) - 9 >> 1);
						GameCanvas.setClip(graphics, boxLeft, boxTop, 10, 10);
						graphics.setColor(-16777216);
						graphics.drawRect(boxLeft + 1, boxTop + 1, 8, 8);
						graphics.setColor(color);
						graphics.drawRect(boxLeft, boxTop, 8, 8);
						if (checked) {
							GameCanvas.setFontColor(0, color);
							GameCanvas.drawChars(0, checkGlyph, 0, 1, boxLeft + (9 - markWidth >> 1), boxTop - 1);
						}
						break;
					}
					case 2: {
						int barLeft = x + itemOffsetX + widgetLabelWidth + 3;
						short value = GameCanvas.itemValues[item];
						int range = GameCanvas.itemRanges[item];
						// The range packs the maximum in the high 16 bits and the minimum in the
						// low 16, and the fill scales value to 18 pixels against the maximum. A
						// value of 35 with maximum 70 fills 9 pixels.
						int fill = value * 18 / (range >> 16);
						int barTop = y + 1 + (GameCanvas.fontAscent(0) + GameCanvas.fontDescent(0) - 8 >> 1);
						GameCanvas.setClip(graphics, barLeft, barTop, 23, 9);
						graphics.setColor(-16777216);
						graphics.drawRect(barLeft + 1, barTop + 1, 21, 7);
						graphics.fillRect(barLeft + 3, barTop + 3, fill, 5);
						graphics.setColor(color);
						graphics.drawRect(barLeft, barTop, 21, 7);
						graphics.fillRect(barLeft + 2, barTop + 2, fill, 4);
						break;
					}
					case 4:
						if (GameCanvas.itemValues[item] >= -1) {
							// optionIcons is a strip of square icons as wide as its height. A
							// value v shows icon v + 1 by shifting the strip left under a square
							// clip, so with 13-pixel icons value 0 shifts 13 pixels. Values below
							// -1 draw nothing.
							graphics.setClip(x + itemOffsetX + widgetLabelWidth + 3, y + 1, optionIcons.getHeight(), optionIcons.getHeight());
							graphics.drawImage(optionIcons, x + itemOffsetX + widgetLabelWidth + 3 - (GameCanvas.itemValues[item] + 1) * optionIcons.getHeight(), y + 1, 20);
							if (index == GameCanvas.selectedIndex) {
								graphics.drawImage(optionIcons, x + itemOffsetX + widgetLabelWidth + 3 - (GameCanvas.itemValues[item] + 1) * optionIcons.getHeight(), y + 1, 20);
							}
						}
						break;
					default:
						break;
					}
				}
			}
			// The thumb size is the visible share and its position the selection's share. Four of
			// ten rows visible with item 3 selected give 40 and 33.
			if ((scrollbarVisible) && (GameCanvas.dialogStyle != 3)) {
				paintScrollbar(graphics, GameCanvas.selectedIndex != 0, GameCanvas.selectedIndex < GameCanvas.itemCount - 1, 100 * GameCanvas.visibleRows / GameCanvas.itemCount,
						100 * GameCanvas.selectedIndex / (GameCanvas.itemCount - 1), false, false);
			}
		} else {
			// Style 3 draws the text box and two buttons: item 0 at the bottom left and item 1 at
			// the bottom right.
			paintTextBox();
			// Both buttons share one width: the wider label plus 10 pixels.
			int buttonWidth = GameCanvas.max(labelWidths[0], labelWidths[1]) + 10;
			int buttonY = GameCanvas.height - itemHeight;
			GameCanvas.setFontColor(0, textColor);
			// The left button starts 5 pixels off screen with its left side open, so only its
			// inner edges show.
			paintBorderedPanel(graphics, 0, 13, -5, buttonY - 1, buttonWidth + 5, itemHeight + 2);
			if ((blinkVisible) || (0 != GameCanvas.selectedIndex)) {
				GameCanvas.drawChars(0, GameCanvas.itemLabels[0], 0, GameCanvas.itemLabels[0].length, buttonWidth - labelWidths[0] >> 1, buttonY + (itemHeight - lineHeight >> 1) + 1);
			}
			paintBorderedPanel(graphics, 0, 14, GameCanvas.width - buttonWidth, buttonY - 1, buttonWidth + 5, itemHeight + 2);
			if ((blinkVisible) || (1 != GameCanvas.selectedIndex)) {
				GameCanvas.drawChars(0, GameCanvas.itemLabels[1], 0, GameCanvas.itemLabels[1].length, GameCanvas.width - buttonWidth + (buttonWidth - labelWidths[1] >> 1), buttonY + (itemHeight - lineHeight >> 1) + 1);
			}
		}
		if ((leftLabelVisible) || (leftKeyPressed)) {
			paintLeftLabel();
		}
		if ((rightLabelVisible) || (rightKeyPressed)) {
			paintRightLabel();
		}
		// The clip is reset to the whole screen for whatever paints next.
		GameCanvas.setClip(graphics, 0, 0, GameCanvas.width, GameCanvas.height);
	}

	/**
	 * Chooses the right soft-key text and restarts its slide-in. Later checks override earlier
	 * ones: dialog type, then battle state, then gameMode 0, then flag 23, which always empties
	 * the label.
	 */
	public static final void setRightLabel(boolean active) {
		rightLabelActive = active;
		rightLabelVisible = true;
		// An offset of 3 * itemHeight is the start value that paintRightLabel counts down from.
		rightLabelOffset = 3 * itemHeight;
		rightLabelTime = System.currentTimeMillis();
		// Active labels use text 94 unless flag 23 is set. Inactive labels use a right bracket.
		if (active) {
			if (!GameCanvas.getFlag(23)) {
				rightLabel = GameCanvas.getText(94);
			}
		} else {
			rightLabel = bracketRight;
		}
		// Dialog types 0 and 2 show the alert glyph, or nothing in state 6. Type 1 shows nothing.
		switch (dialogType) {
		case 0:
		case 2:
			rightLabel = alertGlyph;
			if (getState() == 6) {
				rightLabel = new char[0];
			}
			break;
		case 1:
			rightLabel = new char[0];
			break;
		default:
			break;
		}
		if (getState() == 7) {
			rightLabel = alertGlyph;
		}
		if (GameCanvas.gameMode == 0) {
			rightLabel = alertGlyph;
		}
		if (GameCanvas.getFlag(23)) {
			rightLabel = new char[0];
		}
		// The width is measured after the final choice, because paintRightLabel sizes its panel
		// from it.
		rightLabelWidth = GameCanvas.textWidth(0, rightLabel, 0, rightLabel.length);
	}

	/**
	 * Draws the right soft-key label in the bottom-right corner, unless a loading bar, battle
	 * overlay, paged dialog or menu state hides it. Each paint advances the hide animation.
	 */
	private static void paintRightLabel() {
		if (transitionType == 100) {
			return;
		}
		if ((ItemStore.inBattle) && ((ItemStore.overlayVisible) || (!ItemStore.battleEnded))) {
			return;
		}
		if (ItemStore.overlayVisible) {
			return;
		}
		if (dialogType == 1) {
			return;
		}
		if (rightLabel.length <= 0) {
			return;
		}
		if ((ItemStore.isSelecting()) && (!rightLabelActive)) {
			return;
		}
		// Without pointer input the label is hidden in menu states 0 and 1.
		if ((!GameCanvas.pointerInput) && ((ItemStore.menuState == 1) || (ItemStore.menuState == 0))) {
			return;
		}
		int y = GameCanvas.height - itemHeight;
		int[] clip = GameCanvas.saveClip(GameCanvas.graphics);
		GameCanvas.setClip(GameCanvas.graphics, 0, 0, GameCanvas.width, GameCanvas.height);
		int panelWidth = rightLabelWidth + 10;
		// The offset stays at rest while positive. Once negative it pushes the panel down, so the
		// label slides out 2 pixels per paint.
		if (rightLabelOffset < 0) {
			y -= rightLabelOffset;
		}
		// The two-second timer starts on the first paint after setRightLabel, not when the label
		// was set.
		if (rightLabelOffset == 3 * itemHeight) {
			rightLabelTime = System.currentTimeMillis();
		}
		// With itemHeight 12 the offset counts from 36: the label stays put for 18 paints, then
		// slides down until y reaches the screen height.
		if (y < GameCanvas.height) {
			rightLabelOffset -= 2;
		}
		// After two seconds the offset jumps to -40, which hides the label at once if itemHeight
		// is under 40.
		if (System.currentTimeMillis() - rightLabelTime > 2000L) {
			rightLabelOffset = -40;
		}
		if (y >= GameCanvas.height) {
			return;
		}
		// The panel is 10 pixels wider than the text, and its right side runs 5 pixels off screen.
		paintBorderedPanel(GameCanvas.graphics, 0, 14, GameCanvas.width - panelWidth, y, panelWidth + 5, itemHeight + 1);
		GameCanvas.setFontColor(0, rightLabel == alertGlyph ? -65536 : textColor);
		GameCanvas.drawChars(0, rightLabel, 0, rightLabel.length, GameCanvas.width - panelWidth + (panelWidth - rightLabelWidth >> 1), y + (itemHeight - lineHeight >> 1) + 1);
		GameCanvas.restoreClip(GameCanvas.graphics, clip);
	}

	/**
	 * Shows or hides the left soft-key label. When visible, its glyph comes from the dialog type
	 * and its slide-in restarts.
	 */
	private static void setLeftLabel(boolean visible) {
		leftLabelVisible = visible;
		leftLabelTime = System.currentTimeMillis();
		if (visible) {
			leftLabelOffset = 3 * itemHeight;
			if (creditsActive) {
				leftLabel = bracketLeft;
			}
			// Type 0 shows the check glyph, type 1 nothing, type 2 the down arrow (nothing in
			// state 6), and other types a left bracket.
			switch (dialogType) {
			case 0:
				leftLabel = checkGlyph;
				break;
			case 1:
				leftLabel = new char[0];
				break;
			case 2:
				leftLabel = arrowDownGlyph;
				if (getState() == 6) {
					leftLabel = new char[0];
				}
				break;
			default:
				leftLabel = bracketLeft;
				break;
			}
			leftLabelWidth = GameCanvas.textWidth(0, leftLabel, 0, leftLabel.length);
		}
	}

	/**
	 * Draws the left soft-key label in the bottom-left corner with the same timing as
	 * paintRightLabel. It is hidden during loading, in battle, and when the label is empty.
	 */
	private static void paintLeftLabel() {
		if (transitionType == 100) {
			return;
		}
		if (ItemStore.inBattle) {
			return;
		}
		if (leftLabel.length <= 0) {
			return;
		}
		int y = GameCanvas.height - itemHeight;
		int[] clip = GameCanvas.saveClip(GameCanvas.graphics);
		GameCanvas.setClip(GameCanvas.graphics, 0, 0, GameCanvas.width, GameCanvas.height);
		int panelWidth = leftLabelWidth + 2;
		if (leftLabelOffset < 0) {
			y -= leftLabelOffset;
		}
		if (leftLabelOffset == 3 * itemHeight) {
			leftLabelTime = System.currentTimeMillis();
		}
		if (y < GameCanvas.height) {
			leftLabelOffset -= 2;
		}
		if (System.currentTimeMillis() - leftLabelTime > 2000L) {
			leftLabelOffset = -40;
		}
		if (y >= GameCanvas.height) {
			return;
		}
		// The panel starts 5 pixels off screen, so its left edge is never visible.
		paintBorderedPanel(GameCanvas.graphics, 0, 13, -5, y, panelWidth + 5 + 2 + 2, itemHeight + 2);
		GameCanvas.setFontColor(0, rightLabel == alertGlyph ? -65536 : textColor);
		GameCanvas.drawChars(0, leftLabel, 0, leftLabel.length, 3, y + (itemHeight - lineHeight >> 1) + 1);
		GameCanvas.restoreClip(GameCanvas.graphics, clip);
	}

	/**
	 * Returns the grid item before the given one in reading order: the left neighbour, else the
	 * last item of the previous row, else the last item of the bottom row. An item not in the grid
	 * is returned unchanged.
	 */
	public static final int previousGridItem(int item) {
		for (int row = 0; row < gridCells[0].length; row++) {
			for (int column = 0; column < gridCells.length; column++) {
				if (gridCells[column][row] == item) {
					if (column > 0) {
						return gridCells[column - 1][row];
					}
					if (row > 0) {
						// gridRowCounts gives how many cells the row uses, so this picks the row's
						// last filled cell and skips the -1 cells.
						return gridCells[gridRowCounts[row - 1] - 1][row - 1];
					}
					return gridCells[gridRowCounts[gridCells[0].length - 1] - 1][gridCells[0].length - 1];
				}
			}
		}
		return item;
	}

	/**
	 * Returns the grid item after the given one in reading order, moving to the first cell of the
	 * next row and wrapping to item 0 after the last row.
	 */
	public static final int nextGridItem(int item) {
		for (int row = 0; row < gridCells[0].length; row++) {
			for (int column = 0; column < gridCells.length; column++) {
				if (gridCells[column][row] == item) {
					if (column < gridRowCounts[row] - 1) {
						return gridCells[column + 1][row];
					}
					if (row < gridCells[0].length - 1) {
						return gridCells[0][row + 1];
					}
					return 0;
				}
			}
		}
		return item;
	}

	/**
	 * Draws up and down arrows at the box's right edge and a thumb in the track between them.
	 * textMode selects the text box offsets and colour. hasMore lets the bottom show a "more"
	 * glyph when scrolling down is not possible.
	 */
	private static void paintScrollbar(Graphics graphics, boolean canScrollUp, boolean canScrollDown, int sizePercent, int positionPercent, boolean textMode, boolean hasMore) {
		int top = textMode ? 0 : titleHeight - 1;
		int padding = textMode ? 2 : 3;
		// The track is what is left after padding, an arrow row and 3 pixels at both ends. With
		// boxHeight 100, top 0, padding 2 and lineHeight 12 it is 100 - 34 = 66.
		int trackHeight = boxHeight - top - (padding + 3 + lineHeight << 1);
		int thumbHeight;
		// The thumb is capped at 120 pixels. With size 50 on a 66-pixel track it is 33.
		if ((thumbHeight = sizePercent * trackHeight / 100) > 120) {
			thumbHeight = 120;
		}
		// Position 100 moves the thumb to the end of the track: 100 * 33 / 100 plus the 17-pixel
		// start gives 50.
		int thumbY = positionPercent * (trackHeight - thumbHeight) / 100 + top + padding + lineHeight + 3;
		GameCanvas.setClip(graphics, 0, 0, GameCanvas.width, GameCanvas.height);
		GameCanvas.setFontColor(0, textMode ? -13312 : textColor);
		if (canScrollUp) {
			GameCanvas.drawChars(0, arrowUpGlyph, 0, 1, boxX + boxWidth - 12 + (12 - GameCanvas.charWidth(0, arrowUpGlyph[0], false) >> 1), boxY + top + padding);
		}
		// In text mode the bottom glyph is the down arrow while scrolling is possible, and
		// otherwise the "more" glyph when hasMore is set.
		if ((!textMode && canScrollDown) || (textMode && (canScrollDown || (!canScrollDown && hasMore)))) {
			GameCanvas.drawChars(0, canScrollDown ? arrowDownGlyph : moreGlyph, 0, 1, boxX + boxWidth - 12 + (12 - GameCanvas.charWidth(0, canScrollDown ? arrowDownGlyph[0] : moreGlyph[0], false) >> 1),
					boxY + top + padding + trackHeight + 6 + lineHeight);
		}
		// The thumb is skipped when it would be tiny or fill the whole track, and when style bit
		// 0x8000000 is set, as callFunction case 34 does.
		if ((thumbHeight > 2) && (sizePercent < 100) && (thumbHeight < trackHeight) && ((GameCanvas.dialogStyle & 0x8000000) == 0)) {
			int trackX = boxX + boxWidth - 12 + 3;
			int trackY = boxY + top + padding + lineHeight + 3;
			graphics.setColor(-14934265);
			graphics.fillRect(trackX - 1, trackY - 1, 7, trackHeight + 2);
			graphics.setColor(textMode ? -13312 : textColor);
			graphics.fillRect(trackX, boxY + thumbY, 5, thumbHeight);
		}
	}

	/**
	 * Draws a text dialog: backdrop, title tab, text box, page scrollbar and both soft-key labels.
	 * It reads the geometry that showText and setTitle computed.
	 */
	public static final void paintTextBox() {
		Graphics graphics;
		GameCanvas.setClip(graphics = GameCanvas.graphics, 0, 0, GameCanvas.width, GameCanvas.height);
		if (drawBackdrop) {
			paintBackdrop(graphics);
		}
		GameCanvas.setFontColor(textLayout[13], textColor);
		boolean noTitle = titleText == null;
		boolean titleFits = true;
		if ((titleText != null) && (titleText.length > 0)) {
			int titleWidth;
			// A title that is wider than the box or centred gets the full box width and scrolls
			// like the menu marquee, with a 20-paint pause at each end.
			if (((titleWidth = titleLayout[5] + 16) > boxWidth) || (titleCentered)) {
				titleWidth = boxWidth;
				titleFits = false;
				if (((titleScrollDirection == -1) && (titleWidth - titleScroll - 10 < titleLayout[5])) || ((titleScrollDirection == 1) && (titleScroll < 0))) {
					if (titleScrollDelay == 0) {
						titleScroll += titleScrollDirection;
					} else {
						titleScrollDelay--;
					}
				} else {
					titleScrollDirection = -titleScrollDirection;
					titleScrollDelay = 20;
				}
			}
			// The title tab sits directly above the box, with its bottom edge open.
			paintBorderedPanel(graphics, 1, 12, boxX, boxY - titleHeight, titleWidth, titleHeight);
			int[] clip = GameCanvas.saveClip(graphics);
			// The clip keeps scrolled title text inside the tab, 8 pixels from the left and 2 from
			// the right.
			GameCanvas.setClip(graphics, boxX + 8, boxY - titleHeight + 2, titleWidth - 10, titleClipHeight);
			GameCanvas.drawText(boxX + titleScroll + (titleCentered ? boxWidth >> 1 : 8), boxY - titleHeight + 2, 16711935, titleCentered ? 9 : 0, titleText, titleLayout, titleColors);
			GameCanvas.restoreClip(graphics, clip);
		}
		// With a title, bit 1 opens part of the box's top edge. When the title also fills the
		// width, bit 2 is added and the top line goes away, so tab and box join.
		paintBorderedPanel(graphics, 0, (noTitle ? 0 : 1) | (titleFits ? 0 : 2), boxX, boxY, boxWidth, boxHeight);
		GameCanvas.setFontColor(0, -13312);
		GameCanvas.drawText(boxX + 8, boxY + 3, 16711935, 0, GameCanvas.dialogText, textLayout, textColors);
		// With no title, titleHeight is set to 0, which changes the title space reserved by later
		// layouts.
		if (titleText == null) {
			titleHeight = 0;
		}
		// The thumb reflects pages, not lines. Four pages on page 2 give size 25 and position 66.
		paintScrollbar(graphics, textLayout[3] != 0, textLayout[3] + textLayout[2] != textLayout[0], pageCount > 1 ? 100 / pageCount : 100, pageCount > 1 ? 100 * pageIndex / (pageCount - 1) : 0, true,
				GameCanvas.dialogStyle != 3);
		paintLeftLabel();
		paintRightLabel();
	}

	/**
	 * Bordered form of paintPanel.
	 */
	public static final void paintBorderedPanel(Graphics graphics, int kind, int openSides, int x, int y, int width, int height) {
		paintPanel(graphics, kind, openSides, x, y, width, height, false);
	}

	/**
	 * Fills a rectangle and for kind 0 draws a black border. Any other kind is a plain black fill.
	 * The caller's clip is restored afterwards.
	 */
	public static final void paintPanel(Graphics graphics, int kind, int openSides, int x, int y, int width, int height, boolean borderless) {
		int[] clip = GameCanvas.saveClip(graphics);
		if (kind == 0) {
			graphics.setColor(3159583);
		} else {
			graphics.setColor(0);
		}
		GameCanvas.setClip(graphics, x, y, width, height);
		graphics.fillRect(x, y, width, height);
		if ((kind == 0) && (!borderless)) {
			graphics.setColor(0);
			// An edge is left out only when both of its bits are set: top 1 and 2, bottom 4 and 8,
			// left 1 and 4, right 2 and 8. So 12 removes only the bottom edge.
			if (((openSides & 0x1) == 0) || ((openSides & 0x2) == 0)) {
				graphics.drawLine(x, y, x + width - 1, y);
			}
			if (((openSides & 0x4) == 0) || ((openSides & 0x8) == 0)) {
				graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
			}
			if (((openSides & 0x1) == 0) || ((openSides & 0x4) == 0)) {
				graphics.drawLine(x, y, x, y + height - 1);
			}
			if (((openSides & 0x2) == 0) || ((openSides & 0x8) == 0)) {
				graphics.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
			}
		}
		GameCanvas.restoreClip(graphics, clip);
	}

	/**
	 * Timed work for one frame. It toggles the blink, moves the selection pulse, runs script
	 * threads and the state logic, and updates the objects directly when no state did so in
	 * gameMode 0.
	 */
	public static final void tick(int delta) {
		// In gameMode 2 with no grid rows the label blinks on every tick.
		if ((GameCanvas.gameMode == 2) && (GameCanvas.gridRowCount == 0)) {
			blinkVisible = !blinkVisible;
		}
		if (((pulseStep == -7) && (pulse > 0)) || ((pulseStep == 7) && (pulse < 100))) {
			// The pulse moves 7 per 60 ms frame of delta, at most 5 frames. A delta of 130 ms
			// gives 3 frames, so 21 points.
			if ((pulse += pulseStep * toFrames(delta, 60, 5)) > 100) {
				pulse = 100;
			}
			if (pulse < 0) {
				pulse = 0;
			}
		} else {
			// At either end the step reverses, and the next tick moves the pulse back.
			pulseStep = -pulseStep;
		}
		runScripts(delta);
		if (!updateState(delta) && (GameCanvas.gameMode == 0) && (GameCanvas.objects != null)) {
			for (int index = 0; index < GameCanvas.objects.length; index++) {
				GameCanvas.updateObject(index, delta);
			}
		}
	}

	public static final char[] getText(int id) {
		return GameCanvas.getText(id);
	}

	/**
	 * Scrolls menus in response to the up and down keys. Style 3 pages its text, while list styles
	 * move the visible window before the selection moves, so the selection stays in view and wraps
	 * correctly.
	 */
	public static void handleMenuScroll() {
		if (GameCanvas.dialogStyle == 3) {
			if ((GameCanvas.keyCode == 1) || (GameCanvas.keyCode == 3)) {
				textPosition = 0;
				boolean forward = true;
				if (GameCanvas.keyCode == 1) {
					forward = false;
				}
				GameCanvas.clearKey();
				if (forward) {
					// Paging past the last page is ignored, so the page index stays within the
					// page count.
					if (!GameCanvas.isLastPage(textLayout)) {
						GameCanvas.nextPage(GameCanvas.dialogText, textLayout);
						pageIndex++;
						return;
					}
				} else {
					GameCanvas.previousPage(GameCanvas.dialogText, textLayout);
					if (pageIndex > 0) {
						pageIndex--;
					}
				}
				return;
			}
		} else if (GameCanvas.dialogStyle != 1) {
			switch (GameCanvas.keyCode) {
			case 1:
				// Moving up from the top visible row scrolls the window up one row. From item 0
				// the window jumps to the end of the list, ready for the selection to wrap.
				if (GameCanvas.selectedIndex == GameCanvas.firstVisible) {
					if (GameCanvas.selectedIndex == 0) {
						GameCanvas.firstVisible = GameCanvas.itemCount - GameCanvas.visibleRows;
						return;
					}
					GameCanvas.firstVisible--;
				}
				break;
			case 3:
				// Moving down from the last visible row scrolls one row. From the last item the
				// window goes back to the top.
				if (GameCanvas.selectedIndex + 2 > GameCanvas.firstVisible + GameCanvas.visibleRows) {
					if (GameCanvas.selectedIndex + 2 > GameCanvas.itemCount) {
						GameCanvas.firstVisible = 0;
						return;
					}
					GameCanvas.firstVisible++;
					return;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The notify argument is not used, and the change is always passed on with notification.
	 */
	public static final void changeVariable(int index, int value, boolean notify) {
		GameCanvas.setVariable(index, value, true);
	}

	public static final void changeFlag(int index, boolean value, boolean notify) {
		GameCanvas.setFlag(index, value, true);
	}

	/**
	 * A new selection restarts the marquee from the left after a 20-paint pause. With flag 23 set,
	 * the hint for the item comes from text selectedIndex + languageCount().
	 */
	public static final void onSelectionChanged() {
		marqueeDirection = -1;
		marqueeDelay = 20;
		marqueeOffset = 0;
		if (GameCanvas.getFlag(23)) {
			GameCanvas.showHint(GameCanvas.getText(GameCanvas.selectedIndex + GameCanvas.languageCount()));
		}
	}

	public static final short readVariable(int index) {
		return GameCanvas.getVariable(index);
	}

	public static final boolean readFlag(int index) {
		return GameCanvas.getFlag(index);
	}

	/**
	 * Returns the slider step for the selected item: one twentieth of its range, rounded up, at
	 * most once every 30 ms, and 0 otherwise. A range of 0 to 70 gives (70 + 19) / 20 = 4.
	 */
	public static int sliderStep() {
		int step = 0;
		int range = GameCanvas.itemRanges[GameCanvas.selectedIndex];
		int min = range & 0xFFFF;
		int max = range >> 16;
		int increment = (max - min + 19) / 20;
		if ((System.currentTimeMillis() - sliderStepTime > 30) && ((GameCanvas.itemTypes[GameCanvas.selectedIndex] == 2) || (GameCanvas.itemTypes[GameCanvas.selectedIndex] == 3))) {
			sliderStepTime = System.currentTimeMillis();
			step = increment;
		}
		return step;
	}

	/**
	 * Types 2 and 3 are the slider types here.
	 */
	public static boolean isNotSlider(int type) {
		if ((type != 2) && (type != 3)) {
			return true;
		}
		return false;
	}

	/**
	 * Sets the state and mode directly, without the onStateChanged handling, and returns the old
	 * state.
	 */
	public static int switchState(int newState, int mode) {
		int previous = GameCanvas.state;
		GameCanvas.gameMode = mode;
		GameCanvas.state = newState;
		return previous;
	}

	/**
	 * Computes menu geometry for the current dialog style. Style 6 is a bottom strip a quarter of
	 * the screen high, style 0 a centred list with backdrop, style 1 a grid, and style 3 a text
	 * box with two buttons. Label and widget widths are measured for paintMenu.
	 */
	public static final void layoutMenu() {
		stateChanged = true;
		// Style 6 needs the option icon strip for type 4 items, and it must be loaded before
		// widths are measured below.
		if (GameCanvas.dialogStyle == 6) {
			optionIcons = GameCanvas.loadImage("/g.bin", 0, 0, 0);
		}
		// Each row is the line height plus 2, and style 6 adds 1 more for its icons.
		itemHeight = lineHeight + (GameCanvas.dialogStyle == 6 ? 1 : 0) + 2;
		if (GameCanvas.dialogStyle != 3) {
			blinkVisible = true;
			drawBackdrop = false;
			computeTitleMetrics();
			// A dialog text of several lines multiplies the title height, so the whole text fits
			// above the items.
			if ((textLayout != null) && (textLayout[0] > 1)) {
				titleHeight *= textLayout[0];
				boxHeight += titleHeight - 1;
			}
			// Grid style uses the full width, and the other styles keep 2-pixel margins.
			boxWidth = GameCanvas.width - ((GameCanvas.dialogStyle != 1 ? 2 : 0) << 1);
			boxX = (GameCanvas.width - boxWidth >> 1);
			if ((GameCanvas.dialogStyle == 0) || (GameCanvas.dialogStyle == 6)) {
				drawBackdrop = GameCanvas.dialogStyle == 0;
				int available;
				if (GameCanvas.dialogStyle == 6) {
					available = GameCanvas.height / 4;
				} else {
					available = GameCanvas.height - 6 - titleHeight - headerHeight();
				}
				// Rows shown are as many as fit, at most the item count, and the scrollbar appears
				// only when items remain hidden. Available 150 with itemHeight 14 shows 10 rows,
				// so 12 items need a scrollbar.
				scrollbarVisible = (GameCanvas.visibleRows = GameCanvas.min(available / itemHeight, GameCanvas.itemCount)) < GameCanvas.itemCount;
				// Items lose 12 pixels of padding and another 12 for the scrollbar.
				itemWidth = boxWidth - 2 - 12 - (scrollbarVisible ? 12 : 0);
				boxHeight = GameCanvas.visibleRows * itemHeight + 6 + titleHeight;
				// Style 6 sits 2 pixels above the bottom at full width. Style 0 is centred in the
				// space below the header.
				if (GameCanvas.dialogStyle == 6) {
					boxY = GameCanvas.height - boxHeight - 2;
					boxWidth = GameCanvas.width;
					boxX = (GameCanvas.width - boxWidth >> 1);
				} else {
					boxY = (GameCanvas.height - boxHeight - headerHeight() >> 1) + headerHeight();
				}
			}
		}
		// Label widths are measured for every style, because each paint path indexes labelWidths
		// by item.
		labelWidths = new int[GameCanvas.itemCount];
		widgetWidths = new int[GameCanvas.itemCount];
		maxWidgetWidth = 0;
		maxLabelWidth = 0;
		for (int item = 0; item < GameCanvas.itemCount; item++) {
			labelWidths[item] = GameCanvas.textWidth(0, GameCanvas.itemLabels[item], 0, GameCanvas.itemLabels[item].length);
			widgetWidths[item] = 0;
			// Widget rows (types 1, 2 and 4) share one label column. The widest widget sets the
			// space on the right: 9 for a checkbox, 22 for a slider and 13 for an option icon.
			if ((GameCanvas.itemTypes[item] == 1) || (GameCanvas.itemTypes[item] == 2) || (GameCanvas.itemTypes[item] == 4)) {
				if (labelWidths[item] > maxLabelWidth) {
					maxLabelWidth = labelWidths[item];
				}
				if ((GameCanvas.itemTypes[item] == 1) && (maxWidgetWidth < 9)) {
					maxWidgetWidth = 9;
					widgetWidths[item] = 9;
				}
				if ((GameCanvas.itemTypes[item] == 2) && (maxWidgetWidth < 22)) {
					maxWidgetWidth = 22;
					widgetWidths[item] = 22;
				}
				if ((GameCanvas.itemTypes[item] == 4) && (maxWidgetWidth < optionIcons.getHeight())) {
					maxWidgetWidth = 13;
					widgetWidths[item] = 13;
				}
			}
		}
		// Label column plus widget column, which paintMenu centres as one block.
		maxItemTotalWidth = maxWidgetWidth + maxLabelWidth;
		marqueeDirection = -1;
		marqueeOffset = 0;
		marqueeDelay = 20;
		// Grid style fits as many columns as the widest label allows, then fills cells down each
		// column.
		if ((GameCanvas.dialogStyle != 0) && (GameCanvas.dialogStyle != 6)) {
			if (GameCanvas.dialogStyle == 1) {
				if (gridMaxHeight == -1) {
					computeGridMaxHeight(-1);
				}
				itemWidth = 0;
				for (int item = 0; item < GameCanvas.itemCount; item++) {
					if (labelWidths[item] > itemWidth) {
						itemWidth = labelWidths[item];
					}
				}
				boolean retry = true;
				scrollbarVisible = false;
				int passes = 0;
				while (retry) {
					passes++;
					// Each column takes the widest label plus 4 pixels, with at least one column.
					// A box of 176 with labels of 40 gives 174 / 44 = 3.
					if ((GameCanvas.gridColumns = (boxWidth - 2 - (scrollbarVisible ? 12 : 0)) / (1 + itemWidth + 1 + 2)) == 0) {
						GameCanvas.gridColumns = 1;
					}
					// Rows are the item count divided by columns, rounded up: 10 items in 3
					// columns give 3 + 1 = 4.
					GameCanvas.gridRowCount = gridRows = GameCanvas.itemCount / GameCanvas.gridColumns + GameCanvas.min(GameCanvas.itemCount % GameCanvas.gridColumns, 1);
					// Too little height for even one row recomputes the maximum height, and the
					// row count is then kept between 1 and the item count.
					if ((GameCanvas.visibleRows = GameCanvas.min((gridMaxHeight - titleHeight) / itemHeight, gridRows)) < 1) {
						computeGridMaxHeight(-1);
					}
					if (GameCanvas.visibleRows > GameCanvas.itemCount) {
						GameCanvas.visibleRows = GameCanvas.itemCount;
					}
					if (GameCanvas.visibleRows < 1) {
						GameCanvas.visibleRows = 1;
					}
					if (GameCanvas.visibleRows < gridRows) {
						scrollbarVisible = true;
						retry = true;
					} else {
						scrollbarVisible = false;
						retry = false;
					}
					// At most two passes are made. The second runs with the scrollbar width taken
					// out, and its result stands even if it differs.
					if (passes > 1) {
						retry = false;
					}
				}
				// A single column stretches the item to the full inner width.
				if (GameCanvas.gridColumns == 1) {
					itemWidth = boxWidth - 12 - 2 - (scrollbarVisible ? 12 : 0);
				}
				int columns = GameCanvas.gridColumns;
				int rows = gridRows;
				int count = GameCanvas.itemCount;
				int row = 0;
				int column = 0;
				gridCells = new int[columns][rows];
				gridRowCounts = new int[rows];
				for (int r = 0; r < rows; r++) {
					gridRowCounts[r] = 0;
					for (int c = 0; c < columns; c++) {
						gridCells[c][r] = -1;
					}
				}
				// Cells fill down each column, and a column is left early when the items that
				// remain fit one per remaining column. Seven items in 3 columns and 3 rows give
				// columns 0,1,2 / 3,4,5 / 6, with row counts 3, 2, 2.
				for (int item = 0; item < count; item++) {
					gridCells[column][row] = item;
					gridRowCounts[row]++;
					if ((row < rows - 1) && (count - item > columns - column)) {
						row++;
					} else {
						row = 0;
						column++;
					}
				}
				// The grid sits 2 pixels above the bottom of the screen.
				boxHeight = GameCanvas.visibleRows * itemHeight + 6 + titleHeight;
				boxY = GameCanvas.height - boxHeight - 2;
			}
			return;
		}
		// Styles 0 and 6 are one column and get a fresh two-entry colour array for the title.
		GameCanvas.gridColumns = 1;
		titleColors = new int[2];
	}

	/**
	 * The grid may use up to a third of the screen height.
	 */
	private static void computeGridMaxHeight(int unused) {
		gridMaxHeight = GameCanvas.height / 3;
	}

	/**
	 * Derives title and minimum box sizes from lineHeight. It also adds the title height to
	 * boxHeight, so callers should reset boxHeight before calling it again.
	 */
	private static void computeTitleMetrics() {
		titleClipHeight = lineHeight;
		minBoxHeight = (lineHeight + 3 << 1);
		titleHeight = titleClipHeight + 4;
		boxHeight += titleHeight;
	}

	/**
	 * Only the grid style depends on gridMaxHeight, so only that style recomputes it.
	 */
	public static void refreshGrid() {
		if (GameCanvas.dialogStyle == 1) {
			computeGridMaxHeight(-1);
		}
	}

	/**
	 * Blocks for about 160 ms, flashing the selected label. Each 20 ms frame repaints and ticks,
	 * and the label is visible when the tween value is odd.
	 */
	public static final void blinkSelection() {
		// A time tween from 0 to 3 over 160 ms gives 0 before 54 ms, 1 until 107 ms and 2 after
		// that, so the label shows hidden, visible, hidden, then done.
		startTween(0, 0, 3, 160, -1, 0, false);
		while (!tweenDone[0]) {
			int value = updateTween(0);
			GameCanvas.repaintNow();
			GameCanvas.sleep(20);
			// The tween is read before tick, which may itself toggle blinkVisible in gameMode 2.
			blinkVisible = (value & 0x1) == 1;
			tick(20);
		}
		blinkVisible = true;
	}

	private static void saveConfig() {
		// The field order must match loadConfig: flags 2 and 3, variables 16 and 17, language id,
		// then flags 9 and 8. Write errors are ignored.
		try {
			DataOutputStream stream;
			(stream = GameCanvas.openRecordOutput("config", false)).writeBoolean(GameCanvas.getFlag(2));
			stream.writeBoolean(GameCanvas.getFlag(3));
			stream.writeShort(GameCanvas.getVariable(16));
			stream.writeShort(GameCanvas.getVariable(17));
			stream.writeShort(languageId);
			stream.writeBoolean(GameCanvas.getFlag(9));
			stream.writeBoolean(GameCanvas.getFlag(8));
			GameCanvas.closeRecord();
		} catch (Exception ignored) {}
	}

	/**
	 * Applies default settings, then overwrites them from the config record if it exists. The
	 * volumes are then applied either way. It returns whether the whole record was read.
	 */
	private static boolean loadConfig() {
		boolean loaded = false;
		// The defaults stand when no record exists. A read that fails part-way keeps whatever
		// values were already set before the failure.
		GameCanvas.setVariable(17, 35, false);
		GameCanvas.setVariable(16, 35, false);
		GameCanvas.setFlag(9, true, false);
		GameCanvas.setFlag(8, false, false);
		if (GameCanvas.recordExists("config")) {
			try {
				DataInputStream stream;
				boolean soundOn = (stream = GameCanvas.openRecordInput("config")).readBoolean();
				boolean musicOn = stream.readBoolean();
				short soundVolume = stream.readShort();
				short musicVolume = stream.readShort();
				GameCanvas.setFlag(2, soundOn, false);
				GameCanvas.setFlag(3, musicOn, false);
				GameCanvas.setVariable(17, musicVolume, false);
				GameCanvas.setVariable(16, soundVolume, false);
				languageId = stream.readShort();
				GameCanvas.setFlag(9, stream.readBoolean(), false);
				GameCanvas.setFlag(8, stream.readBoolean(), false);
				stream.close();
				loaded = true;
			} catch (Exception ignored) {}
		}
		// Volumes go to the audio engine even when nothing was loaded, so the defaults take
		// effect.
		GameCanvas.setVolume(true, GameCanvas.getVariable(17));
		GameCanvas.setVolume(false, GameCanvas.getVariable(16));
		return loaded;
	}

	/**
	 * Record layout, read back in the same order by callFunction case 79. First the variables from
	 * the last down to 18, then the flag bytes from the last down to 2. Then, from the highest
	 * index, each persistent object (property 2 bit 0x2) with its position (attributes 4 and 5)
	 * and properties 0 to objects[index][0] - 2. Last come the map, 18 item counts, eventId,
	 * timer, value1, value2 and play time as a long. Loading needs the same set of persistent
	 * objects with the same property counts. Answers whether the record was written.
	 */
	public static final boolean saveGame(int value1, int value2, int timer) {
		boolean saved = false;
		try {
			DataOutputStream stream = GameCanvas.openRecordOutput("game", false);
			// Variables 0 to 17 and flag bytes 0 and 1 are not saved, so they keep their values
			// across a load.
			if (GameCanvas.variables != null) {
				for (int index = GameCanvas.variables.length - 1; index > 17; index--) {
					stream.writeShort(GameCanvas.variables[index]);
				}
			}
			if (GameCanvas.flagBytes != null) {
				for (int index = GameCanvas.flagBytes.length - 1; index > 1; index--) {
					stream.writeByte(GameCanvas.flagBytes[index]);
				}
			}
			if (GameCanvas.objects != null) {
				for (int index = GameCanvas.objects.length - 1; index >= 0; index--) {
					if ((GameCanvas.objects[index] != null) && ((GameCanvas.getProperty(index, 2) & 0x2) != 0)) {
						stream.writeShort(GameCanvas.getAttribute(index, 4));
						stream.writeShort(GameCanvas.getAttribute(index, 5));
						for (int property = 1; property < GameCanvas.objects[index][0]; property++) {
							int value = GameCanvas.getProperty(index, property - 1);
							// The field at property 3 is property 2, of which only bits 0x1 and
							// 0x20 are saved.
							if (property == 3) {
								value = (value & 0x1) + (value & 0x20);
							}
							stream.writeShort(value);
						}
					}
				}
			}
			stream.writeShort(Camera.currentMap);
			for (int index = 0; index < 18; index++) {
				stream.writeShort(ItemStore.itemCounts[index]);
			}
			stream.writeShort(ItemStore.eventId);
			// A negative timer saves the current autosave timer instead.
			stream.writeShort(timer >= 0 ? timer : ItemStore.autosaveTimer);
			stream.writeShort(value1);
			stream.writeShort(value2);
			stream.writeLong(GameCanvas.playTime);
			GameCanvas.closeRecord();
			saved = true;
		} catch (Exception ignored) {}
		// Writing can take a while, so the frame timer is reset so that the next frame does not
		// jump.
		GameCanvas.resetFrameTimer();
		GameCanvas.frameDelta = 0;
		return saved;
	}

	/**
	 * With read set, unpacks the stats record into a code and, if detailed, a readable summary,
	 * all appended to GameCanvas.textBuffer. It returns -1 when no record exists and -2 otherwise.
	 */
	private static int readStats(boolean read, boolean detailed) {
		if (!GameCanvas.recordExists("stats")) {
			return -1;
		}
		if (read) {
			try {
				DataInputStream stream;
				// Stats are taken from the low bits upward in the order of statBitWidths, the
				// reverse of how case 64 packs them.
				long packed = (stream = GameCanvas.openRecordInput("stats")).readLong();
				int[] widths = statBitWidths;
				char[] alphabet = GameCanvas.getText(62);
				int totalBits = 0;
				for (int index = 0; index < widths.length; index++) {
					totalBits += widths[index];
				}
				StringBuffer buffer = GameCanvas.textBuffer;
				// The checksum is the XOR of all values with 234. Its low 4 bits become the key
				// that shifts every letter of the code.
				int checksum = 234;
				int[] values = new int[widths.length];
				for (int index = 0; index < values.length; index++) {
					values[index] = (int) (packed & GameCanvas.bitMask(widths[index]));
					packed >>>= widths[index];
					checksum ^= values[index];
				}
				int key = checksum & 0xF;
				int valueIndex = 0;
				int bitIndex = 0;
				int groupCount = 0;
				// Encodes the stats as a code of 5-bit characters
				for (int bit = 0; bit < totalBits; bit += 5) {
					int symbol = 0;
					for (int k = 0; k < 5; k++) {
						symbol |= (values[valueIndex] >> bitIndex & 0x1) << k;
						bitIndex++;
						if (bitIndex >= widths[valueIndex]) {
							bitIndex = 0;
							valueIndex++;
							if (valueIndex >= widths.length) {
								break;
							}
						}
					}
					int letter;
					// Letters wrap within the 32-letter alphabet: symbol 30 with key 5 becomes
					// letter 3.
					if ((letter = symbol + key) > 31) {
						letter -= 32;
					}
					buffer.append(alphabet[letter]);
					// A space follows every third letter to group the code.
					if (++groupCount == 3) {
						buffer.append(' ');
						groupCount = 0;
					}
				}
				// The key itself is appended last, so the code can be shifted back.
				buffer.append(alphabet[key & 0x1F]);
				if (detailed) {
					buffer.append("\\\\");
					buffer.append(GameCanvas.getText(227));
					buffer.append("\\");
					buffer.append(GameCanvas.getText(112));
					buffer.append(": ");
					buffer.append(GameCanvas.getText(60));
					buffer.append(' ');
					buffer.append(values[0]);
					buffer.append('\\');
					buffer.append(GameCanvas.getText(113));
					buffer.append(": ");
					buffer.append(GameCanvas.getText(60));
					buffer.append(' ');
					buffer.append(values[2]);
					buffer.append('\\');
					buffer.append(GameCanvas.getText(114));
					buffer.append(": ");
					buffer.append(GameCanvas.getText(60));
					buffer.append(' ');
					buffer.append(values[4]);
					buffer.append('\\');
					buffer.append(GameCanvas.getText(115));
					buffer.append(": ");
					buffer.append(GameCanvas.getText(60));
					buffer.append(' ');
					buffer.append(values[6]);
					buffer.append("\\\\");
					buffer.append(GameCanvas.getText(228));
					buffer.append(": ");
					buffer.append(values[7]);
					buffer.append('\\');
					buffer.append(GameCanvas.getText(230));
					buffer.append(": ");
					buffer.append(values[5]);
					buffer.append('\\');
					buffer.append(GameCanvas.getText(226));
					buffer.append(": ");
					buffer.append(values[1]);
					buffer.append('/');
					buffer.append(values[3]);
					buffer.append('\\');
					buffer.append(GameCanvas.getText(229));
					buffer.append(": ");
					// The stored value is in minutes and is shown as hh:mm: 125 minutes show as
					// 02:05.
					long millis = values[8] * 60000;
					int hourMillis = 3600000;
					int hours;
					if ((hours = (int) (millis / hourMillis)) < 10) {
						buffer.append('0');
					}
					buffer.append(hours);
					buffer.append(':');
					int minutes;
					if ((minutes = (int) (millis % hourMillis / 60000)) < 10) {
						buffer.append('0');
					}
					buffer.append(minutes);
				}
				stream.close();
			} catch (Exception ignored) {}
		}
		return -2;
	}

	public static void saveSettings() {
		saveConfig();
	}

	public static boolean loadSettings() {
		return loadConfig();
	}

	/**
	 * Flag 2 switches sound effects and flag 3 switches music.
	 */
	public static final void onFlagChanged(int index, boolean value) {
		switch (index) {
		case 2:
			GameCanvas.setAudioEnabled(false, value);
			break;
		case 3:
			GameCanvas.setAudioEnabled(true, value);
			if (!GameCanvas.soundSupported) {
				return;
			}
			break;
		default:
			break;
		}
	}

	public static final void onVariableChanged(int index, int value) {
		switch (index) {
		case 16:
			// A volume of -1 is replaced by 50 and written straight to the variable, so the change
			// is not signalled again.
			if (value == -1) {
				value = 50;
				GameCanvas.variables[16] = 50;
			}
			GameCanvas.setVolume(false, value);
			return;
		case 17:
			if (value == -1) {
				value = 50;
				GameCanvas.variables[17] = 50;
			}
			GameCanvas.setVolume(true, value);
			return;
		// Variable 31 mirrors the state, so scripts change state by setting it.
		case 31:
			GameCanvas.changeState(value, true);
			break;
		case 32:
			ItemStore.setMode(value, true);
			return;
		default:
			break;
		}
	}

	private static boolean isTrue(short value) {
		if (value != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Script booleans are 0 and 65535, since script values are 16-bit.
	 */
	private static int toScriptBool(boolean value) {
		if (value) {
			return 65535;
		}
		return 0;
	}

	// Executes a script function; its signature byte holds the argument count and a "returns value" bit
	public static final void callFunction(int function) {
		byte signature;
		int argCount;
		// The argument array is sized by the low 7 bits of the signature, and unknown functions
		// still read their arguments.
		short[] args = new short[argCount = (signature = functionSignatures[function]) & 0x7F];
		int result = 0;
		// Arguments are filled from last to first, so args[0] is the first argument.
		for (int index = argCount - 1; index >= 0; index--) {
			args[index] = GameCanvas.readArg();
		}
		// The caller's thread is remembered because several cases run or switch threads before the
		// result is stored.
		int callerThread = GameCanvas.thread;
		switch (function) {
		case 1:
			result = GameCanvas.keyCode;
			break;
		case 3:
			GameCanvas.keyCode = 0;
			GameCanvas.keyRepeat = -9999;
			break;
		case 4:
			// A new object from a template joins the current map and the spawn queue in the world
			// state. In other states it has no map.
			result = GameCanvas.createObject(-1, objectTemplates[args[0]], 0, 0);
			if (getState() == 6) {
				initObject(result, Camera.currentMap, false, -1, -1, true);
				break;
			}
			initObject(result, -1, false, -1, -1, false);
			break;
		case 5:
			GameCanvas.setProperty(args[0], args[1], args[2]);
			break;
		case 6:
			result = GameCanvas.getProperty(args[0], args[1]);
			break;
		case 7:
			result = args[2] + GameCanvas.getProperty(args[0], args[1]);
			GameCanvas.setProperty(args[0], args[1], result);
			break;
		case 8:
			// The direction (property 4) and the action (property 5) refresh the animation only
			// when setProperty reports a change.
			if (GameCanvas.setProperty(args[0], 4, args[1])) {
				updateObjectAnimation(args[0]);
			}
			break;
		case 9:
			if (GameCanvas.setProperty(args[0], 5, args[1])) {
				updateObjectAnimation(args[0]);
			}
			break;
		case 10: {
			int flags = GameCanvas.getProperty(args[0], 2);
			// Bit 0x10 changes the animation only while the object does action 7, the action for
			// which updateObjectAnimation sets a timer when this bit is set.
			int updated = isTrue(args[1]) ? flags | 0x10 : flags & ~0x10;
			if (flags != updated) {
				GameCanvas.setProperty(args[0], 2, updated);
				if (GameCanvas.getProperty(args[0], 5) == 7) {
					updateObjectAnimation(args[0]);
				}
			}
			break;
		}
		case 11: {
			int flags;
			int updated = (flags = GameCanvas.getProperty(args[0], 2)) & ~0x20;
			if (flags != updated) {
				GameCanvas.setProperty(args[0], 2, updated);
				updateObjectAnimation(args[0]);
			}
			break;
		}
		case 12: {
			int flags = GameCanvas.getProperty(args[0], 2);
			int updated;
			if (isTrue(args[1])) {
				updated = flags | 0x4000;
			} else {
				updated = flags & ~0x4000;
			}
			if (flags != updated) {
				GameCanvas.setProperty(args[0], 2, updated);
				updateObjectAnimation(args[0]);
			}
			break;
		}
		case 13:
			GameCanvas.setPosition(args[0], args[1], args[2]);
			break;
		case 15:
			result = GameCanvas.getAttribute(args[0], args[1]);
			break;
		case 16:
			GameCanvas.setPropertyBit(args[0], args[1], isTrue(args[2]));
			break;
		case 17:
			result = GameCanvas.random(args[0]);
			break;
		case 20: {
			long start = System.currentTimeMillis();
			boolean blocking = isTrue(args[1]);
			short duration = args[0];
			// A non-blocking wait returns the sleep result plus 1.
			if (!blocking) {
				result = GameCanvas.sleep(duration) + 1;
				break;
			}
			// The blocking wait saves the script thread, then repaints and updates the objects in
			// 50 ms steps until the duration passes. The first step uses the elapsed time, which
			// is near zero.
			int savedThread = GameCanvas.saveThread();
			int elapsed = (int) (System.currentTimeMillis() - start);
			// With flag 8 set, waits longer than 100 ms end after one step.
			do {
				GameCanvas.repaintNow();
				int step = 50;
				if (50 > elapsed) {
					step = elapsed;
				}
				GameCanvas.sleep(step);
				updateObjects(step);
			} while (((duration <= 100) || (!GameCanvas.getFlag(8)))
					&& ((elapsed = (int) (System.currentTimeMillis() - start)) < duration));
			GameCanvas.restoreThread(savedThread);
			// The result is the real time taken, but play time advances by the requested duration.
			result = (int) (System.currentTimeMillis() - start);
			if (duration > 0) {
				GameCanvas.playTime += duration;
				GameCanvas.sessionTime += duration;
				GameCanvas.resetFrameTimer();
			}
			break;
		}
		case 24: {
			// The deadline in seconds is split into two 16-bit variables: 70000 gives 1 in
			// variable 67 and 4464 in variable 68. Case 25 joins the two halves again.
			int deadline = (int) (System.currentTimeMillis() / 1000L) + args[0];
			GameCanvas.setVariable(67, deadline >>> 16, false);
			GameCanvas.setVariable(68, deadline & 0xFFFF, false);
			break;
		}
		case 25: {
			int now = (int) (System.currentTimeMillis() / 1000L);
			int deadline = args[0] << 16 | args[1] & 0xFFFF;
			result = toScriptBool(deadline <= now);
			break;
		}
		case 27:
			GameCanvas.clearTextParams();
			if (args[0] != -1) {
				GameCanvas.selectTextTemplate(args[0], false);
			}
			break;
		case 28:
			GameCanvas.selectTextTemplate(args[0], isTrue(args[1]));
			break;
		case 30:
			GameCanvas.moveObjectTo(args[0], args[1], 0);
			break;
		case 31:
			GameCanvas.linkObjects(args[0], args[1]);
			break;
		case 33: {
			int savedThread = GameCanvas.saveThread();
			setTitle(args[0], -1, true);
			drawBackdrop = true;
			// Text 95 is the credits template. It is built by setupCredits and shown as a centred
			// titled dialog.
			if (args[2] == 95) {
				setupCredits();
				textColors = textColorRuns;
				GameCanvas.showTextDialog(-2, -1, 131072);
			} else {
				char[] text = parseColorCodes(GameCanvas.getText(args[2]), -13312);
				textColors = textColorRuns;
				GameCanvas.showMessage(text, -1, 131072);
			}
			GameCanvas.restoreThread(savedThread);
			break;
		}
		case 34: {
			int savedThread = GameCanvas.saveThread();
			setTitle(args[0], args[1], false);
			drawBackdrop = false;
			char[] text = parseColorCodes(GameCanvas.getText(args[2]), -13312);
			textColors = textColorRuns;
			// Style 134217728 is bit 0x8000000, which hides the scrollbar thumb in paintScrollbar.
			GameCanvas.showMessage(text, -1, 134217728);
			GameCanvas.restoreThread(savedThread);
			break;
		}
		case 35: {
			int savedThread = GameCanvas.saveThread();
			setTitle(args[0], -1, false);
			if ((GameCanvas.state != 6) && (GameCanvas.state != 7)) {
				drawBackdrop = true;
			} else {
				drawBackdrop = false;
			}
			char[] text = parseColorCodes(GameCanvas.getText(args[1]), -13312);
			textColors = textColorRuns;
			// Returns true when the first answer, index 0, was chosen.
			result = toScriptBool(GameCanvas.showQuestion(text, null) == 0);
			GameCanvas.restoreThread(savedThread);
			break;
		}
		case 36: {
			int savedThread = GameCanvas.saveThread();
			setTitle(-1, -1, false);
			if ((GameCanvas.state != 6) && (GameCanvas.state != 7)) {
				drawBackdrop = true;
			} else {
				drawBackdrop = false;
			}
			char[] text = parseColorCodes(GameCanvas.getText(args[0]), -13312);
			textColors = textColorRuns;
			result = GameCanvas.showChoice(text, 86, 93);
			GameCanvas.restoreThread(savedThread);
			break;
		}
		case 37:
			startCredits(true);
			break;
		case 38:
			stopCredits();
			break;
		case 39:
			result = toScriptBool(!creditsActive);
			break;
		case 40:
			// Maps the splash number to image flags: 0 to the logo region 4, 1 to 512, 2 to 256,
			// and 3 to 5 to 24, which is the splash (0x10) plus the title (0x8).
			switch (transitionImages = args[0]) {
			case 0:
				transitionImages = 4;
				logoId = 4;
				break;
			case 1:
				transitionImages = 512;
				logoId = 512;
				break;
			case 2:
				transitionImages = 256;
				logoId = 256;
				break;
			case 3:
			case 4:
			case 5:
				transitionImages = 24;
				break;
			default:
				break;
			}
			loadImages(transitionImages);
			if (titleImage != null) {
				titleImageX = (GameCanvas.width - titleImage.getWidth() >> 1);
				titleImageY = (GameCanvas.height - titleImage.getHeight() >> 1);
				titleImageHeight = titleImage.getHeight();
			}
			if (splashImage != null) {
				splashX = (GameCanvas.width - splashImage.getWidth() >> 1);
				splashHeight = splashImage.getHeight();
				// The rest position centres splash and title stacked together: height 200, splash
				// 60 and title 40 give (200 + 100) / 2 - 40 = 110. startTransition reads it, so it
				// must be set first.
				splashRestY = (GameCanvas.height + (splashHeight + titleImageHeight) >> 1) - titleImageHeight;
			}
			// startTransition clears this flag again. Setting it first only matters for types that
			// startTransition leaves as they are.
			transitionDone = true;
			transitionType = -1;
			startTransition(args[0]);
			break;
		case 41:
			result = toScriptBool(transitionDone);
			break;
		case 42:
			result = GameCanvas.selectedLanguage();
			break;
		case 43:
			GameCanvas.resetView();
			break;
		case 44:
			GameCanvas.showImage(args[0]);
			break;
		case 45:
			result = GameCanvas.languageCount();
			break;
		case 46:
			GameCanvas.hideImage();
			break;
		case 47:
			GameCanvas.playMusic(args[0]);
			break;
		case 48:
			switch (args[0]) {
			case 4:
				GameCanvas.setItemColor(args[0], -11506597);
				break;
			default:
				break;
			}
			break;
		case 49:
			GameCanvas.dialogText = parseColorCodes(GameCanvas.getText(args[0]), -16731968);
			// The hint colour is the first run's colour, or the title colour when the text has no
			// codes.
			GameCanvas.messageColor = (textColorRuns == null ? -16731968 : textColorRuns[1]);
			GameCanvas.showHint(GameCanvas.dialogText);
			break;
		case 51:
			GameCanvas.setLabel(args[0], GameCanvas.getText(args[1]), isTrue(args[3]));
			break;
		case 52:
			GameCanvas.setCheckBox(args[0], GameCanvas.getText(args[1]), isTrue(args[3]), args[4], isTrue(args[5]));
			break;
		case 53:
			GameCanvas.setSlider(args[0], GameCanvas.getText(args[1]), args[3], args[4], args[5], args[6], isTrue(args[7]), isTrue(args[8]));
			break;
		case 54:
			GameCanvas.setLabelIcon(args[0], GameCanvas.getText(args[1]), args[3], isTrue(args[4]));
			break;
		case 55: {
			int savedThread = GameCanvas.saveThread();
			result = GameCanvas.runDialog(args[0]);
			GameCanvas.restoreThread(savedThread);
			break;
		}
		case 59:
			GameCanvas.setOption(args[0], isTrue(args[1]));
			break;
		case 61:
			result = GameCanvas.backKey;
			GameCanvas.backKey = args[0];
			break;
		case 62:
			setRightLabel(isTrue(args[0]));
			break;
		case 63:
			setLeftLabel(isTrue(args[0]));
			setRightLabel(rightLabelActive);
			break;
		case 64:
			try {
				int index = statBitWidths.length - 1;
				// Play time is rounded up to minutes and placed in the top bits. 90001 ms gives 2
				// minutes.
				long packed = ((int) ((GameCanvas.playTime + 60000L - 1L) / 60000L) & GameCanvas.bitMask(statBitWidths[index]));
				// Each field is masked to its width and shifted in, so object 0's property 13 ends
				// in the lowest bits, read back as values[0] by readStats.
				packed = (packed << statBitWidths[--index]) + (GameCanvas.getVariable(62) & GameCanvas.bitMask(statBitWidths[index]));
				packed = (packed << statBitWidths[--index]) + (GameCanvas.getProperty(3, 13) & GameCanvas.bitMask(statBitWidths[index]));
				packed = (packed << statBitWidths[--index]) + (GameCanvas.getVariable(63) & GameCanvas.bitMask(statBitWidths[index]));
				packed = (packed << statBitWidths[--index]) + (GameCanvas.getProperty(2, 13) & GameCanvas.bitMask(statBitWidths[index]));
				packed = (packed << statBitWidths[--index]) + (GameCanvas.getVariable(65) & GameCanvas.bitMask(statBitWidths[index]));
				packed = (packed << statBitWidths[--index]) + (GameCanvas.getProperty(1, 13) & GameCanvas.bitMask(statBitWidths[index]));
				packed = (packed << statBitWidths[--index]) + (GameCanvas.getVariable(64) & GameCanvas.bitMask(statBitWidths[index]));
				packed = (packed << statBitWidths[--index]) + (GameCanvas.getProperty(0, 13) & GameCanvas.bitMask(statBitWidths[index]));
				DataOutputStream stream;
				(stream = GameCanvas.openRecordOutput("stats", false)).writeLong(packed);
				GameCanvas.closeRecord();
			} catch (Exception ignored) {}
			break;
		case 65:
			result = readStats(isTrue(args[0]), isTrue(args[1]));
			break;
		case 66:
			ItemStore.selectParty(args[0]);
			break;
		case 67:
			ItemStore.addItem(args[0], args[1], args[2]);
			break;
		case 68:
			ItemStore.removeItem(args[0], args[1]);
			break;
		case 69:
			ItemStore.useItem(args[0]);
			break;
		case 70:
			ItemStore.endWait();
			break;
		case 71: {
			int savedThread = GameCanvas.saveThread();
			long start = System.currentTimeMillis();
			while ((ItemStore.waitUntil > 0L) && ((System.currentTimeMillis() < ItemStore.waitUntil) || (ItemStore.waitHeld))) {
				if (pauseScriptPending) {
					ItemStore.waitUntil = -1L;
					ItemStore.waitHeld = false;
				}
				GameCanvas.repaintNow();
				GameCanvas.sleep(50);
				updateObjects(50);
				if (GameCanvas.keyCode == 9) {
					ItemStore.endWait();
					GameCanvas.clearKey();
				}
				if (GameCanvas.getFlag(8)) {
					ItemStore.endWait();
					break;
				}
			}
			GameCanvas.restoreThread(savedThread);
			int elapsed = (int) (System.currentTimeMillis() - start);
			GameCanvas.playTime += elapsed;
			GameCanvas.sessionTime += elapsed;
			GameCanvas.resetFrameTimer();
			break;
		}
		case 72:
			GameCanvas.runEvent(args[0]);
			break;
		case 73:
			GameCanvas.clearLabels();
			break;
		case 74:
			GameCanvas.setInputEnabled(args[0] == 0);
			break;
		case 76:
			saveGame(args[0], args[1], args[2]);
			break;
		case 77:
			if ((ItemStore.autosaveTimer == 0) && (ItemStore.eventId >= 0)) {
				saveGame(-1, -1, -1);
			}
			break;
		case 78:
			// An empty record keeps the slot but holds nothing that case 79 can read.
			try {
				DataOutputStream stream;
				(stream = GameCanvas.openRecordOutput("game", false)).write(new byte[0]);
				GameCanvas.closeRecord();
			} catch (Exception ignored) {}
			break;
		case 79:
			try {
				// Reads the record in saveGame's order. The persistent objects, and the property
				// count of each, must match the saved ones, or every later read shifts.
				DataInputStream stream = GameCanvas.openRecordInput("game");
				if ((GameCanvas.variables == null) || (GameCanvas.flagBytes == null)) {
					GameCanvas.initVariables();
				}
				// Variables 0 to 17 and flag bytes 0 and 1 keep their current values.
				for (int index = GameCanvas.variables.length - 1; index > 17; index--) {
					GameCanvas.variables[index] = stream.readShort();
				}
				for (int index = GameCanvas.flagBytes.length - 1; index > 1; index--) {
					GameCanvas.flagBytes[index] = stream.readByte();
				}
				if (GameCanvas.objects != null) {
					for (int index = GameCanvas.objects.length - 1; index >= 0; index--) {
						if ((GameCanvas.objects[index] != null) && ((GameCanvas.getProperty(index, 2) & 0x2) != 0)) {
							GameCanvas.setPosition(index, stream.readShort(), stream.readShort());
							for (int property = 1; property < GameCanvas.objects[index][0]; property++) {
								int value = stream.readShort();
								if (property == 3) {
									// Only bits 0x1 and 0x20 of property 2 are restored
									short current = (short) GameCanvas.getProperty(index, property - 1);
									int merged = current - (current & 0x1) + (value & 0x1);
									value = merged - (merged & 0x20) + (value & 0x20);
								}
								GameCanvas.setProperty(index, property - 1, value);
								updateObjectAnimation(index);
							}
						}
					}
				}
				// The saved map goes to variable 71, while the event id, value1 and value2 go to
				// variables 72, 73 and 74 for scripts to act on.
				GameCanvas.setVariable(71, stream.readShort(), false);
				for (int index = 0; index < 18; index++) {
					ItemStore.itemCounts[index] = stream.readShort();
				}
				// The 16 grid item slots and the selection are cleared, not restored.
				for (int index = 0; index < 16; index++) {
					ItemStore.gridItems[index] = -1;
				}
				ItemStore.selectedSlot = -1;
				GameCanvas.setVariable(72, stream.readShort(), false);
				ItemStore.autosaveTimer = stream.readShort();
				GameCanvas.setVariable(73, stream.readShort(), false);
				GameCanvas.setVariable(74, stream.readShort(), false);
				GameCanvas.playTime = stream.readLong();
				stream.close();
			} catch (Exception ignored) {}
			break;
		case 80:
			result = toScriptBool(GameCanvas.recordExists("game"));
			break;
		case 83:
			GameCanvas.playTime = 0L;
			transitionImages = 100;
			blackLoadingBackground = true;
			startTransition(100);
			ItemStore.newGame();
			// Flags 40 (0x28) free the title image, which the game itself does not draw.
			releaseImages(40);
			Camera.currentMap = -1;
			break;
		case 84:
			GameCanvas.exitRequested = true;
			break;
		case 90:
			saveConfig();
			break;
		case 91:
			ItemStore.resetWorld();
			ItemStore.loadWorld();
			Camera.reset();
			ItemStore.setLeader(0, false, false);
			ItemStore.setMenuEnabled(false);
			setRightLabel(false);
			setLeftLabel(false);
			GameCanvas.backKey = -999;
			// The reset itself runs on the next update, after this script step ends.
			restartPending = true;
			break;
		case 92: {
			// Appends a pair to the list by growing it 2 entries.
			int length = GameCanvas.lists[args[0]].length;
			short[] list = GameCanvas.resize(GameCanvas.lists[args[0]], length + 2);
			GameCanvas.lists[args[0]] = list;
			list[length] = args[1];
			list[length + 1] = args[2];
			break;
		}
		case 93: {
			short[] list;
			int length = (list = GameCanvas.lists[args[0]]).length;
			for (int index = 0; index < length; index += 2) {
				// Removes the first matching pair by moving the last pair into its place and
				// shrinking the list. Removing (1,2) from [1,2,3,4,5,6] gives [5,6,3,4].
				if ((list[index] == args[1]) && (list[index + 1] == args[2])) {
					list[index] = list[length - 2];
					list[index + 1] = list[length - 1];
					GameCanvas.lists[args[0]] = GameCanvas.resize(list, length - 2);
					break;
				}
			}
			break;
		}
		case 94:
			result = GameCanvas.startScript(args[0] * 5, true, -1, false, false);
			break;
		case 95:
			GameCanvas.callEvent(args[0], false, GameCanvas.thread, false);
			break;
		case 96:
			result = GameCanvas.thread;
			break;
		case 98: {
			short target = args[0];
			// Only threads whose flag bit 0x1 is set are changed. Command 0 clears bit 0x2, 1 sets
			// it, 2 signals the thread, and 3 frees the slot and decreases the thread count.
			if ((GameCanvas.threadFlags[target] & 0x1) != 0) {
				switch (args[1]) {
				case 0:
					GameCanvas.threadFlags[target] &= ~2;
					break;
				case 1:
					GameCanvas.threadFlags[target] |= 2;
					break;
				case 2:
					GameCanvas.signalThread(target, 1);
					break;
				case 3:
					GameCanvas.threadCount--;
					GameCanvas.threadTimers[target] = -1;
					GameCanvas.threadEntries[target] = -1;
					GameCanvas.threadPositions[target] = -1;
					GameCanvas.threadStackDepths[target] = 0;
					GameCanvas.threadFlags[target] = 0;
					GameCanvas.releaseThread(target);
					break;
				default:
					break;
				}
			}
			break;
		}
		case 99:
			GameCanvas.threadsChanged = true;
			break;
		case 100:
			// Bits 0x1E of the thread flags hold a wait kind with its argument. Case 100 sets kind
			// 1 (value 4), and case 101 sets kind args[0], where kind 3 needs pointer input.
			GameCanvas.threadArgs[GameCanvas.thread] = args[0];
			GameCanvas.threadFlags[GameCanvas.thread] &= ~0x1E;
			GameCanvas.threadFlags[GameCanvas.thread] |= 4;
			GameCanvas.threadsChanged = true;
			break;
		case 101: {
			boolean allowed = true;
			switch (args[0]) {
			case 3:
				if (!GameCanvas.pointerInput) {
					allowed = false;
				}
				break;
			default:
				break;
			}
			if (allowed) {
				GameCanvas.threadArgs[GameCanvas.thread] = args[1];
				GameCanvas.threadFlags[GameCanvas.thread] &= ~0x1E;
				GameCanvas.threadFlags[GameCanvas.thread] |= args[0] << 2;
				GameCanvas.threadsChanged = true;
			}
			break;
		}
		case 102:
			GameCanvas.signalThread(args[0], args[1]);
			break;
		case 103:
			GameCanvas.tables[args[0]][args[1]] = args[2];
			break;
		case 104:
			ItemStore.setLeader(args[0], isTrue(args[1]), isTrue(args[2]));
			break;
		case 105:
			result = toScriptBool(ItemStore.setMenuEnabled(isTrue(args[0])));
			break;
		case 106:
			ItemStore.setFormation(args[0]);
			break;
		case 107:
			result = toScriptBool(ItemStore.isSelecting());
			break;
		case 108:
			releaseImages(args[0]);
			break;
		case 109: {
			short area = args[0];
			if (GameCanvas.state == 6) {
				startTransition(100);
				setProgress(5);
				ItemStore.loadArea(area);
				Camera.loadMap(area);
				setProgress(95);
				GameCanvas.sleep(50);
				setProgress(100);
				GameCanvas.sleep(150);
				startTransition(-1);
			}
			break;
		}
		case 110:
			// The map id is reported only in the world state, and -1 otherwise.
			result = getState() == 6 ? Camera.currentMap : -1;
			break;
		case 111:
			ItemStore.addMember(args[0], args[1]);
			if (args[1] != -1) {
				updateObjectAnimation(args[0]);
			}
			break;
		case 112:
			ItemStore.addMember(args[0]);
			break;
		case 113:
			ItemStore.removeMember(args[0]);
			break;
		case 114:
			result = getState() == 6 ? toScriptBool(Camera.isVisited(args[0])) : 0;
			break;
		case 115:
			result = ItemStore.countItems(args[0], args[1], args[2]);
			break;
		case 116:
			switch (args[0]) {
			case 0:
				result = ItemStore.lastGold;
				break;
			case 1:
				result = ItemStore.lastExperience;
				break;
			case 2:
				result = ItemStore.lastDefeated;
				break;
			case 3:
				result = ItemStore.lastTurns;
				break;
			default:
				result = 0;
				break;
			}
			break;
		case 117:
			result = ItemStore.moveMember(args[0], GameCanvas.getAttribute(args[0], 4), GameCanvas.getAttribute(args[0], 5), args[1], isTrue(args[2]), true);
			break;
		case 118:
			ItemStore.setMemberState(args[0], args[1]);
			break;
		case 119:
			switch (args[0]) {
			case 0:
				result = Camera.offsetY + Camera.scrollY;
				break;
			case 1:
				result = Camera.offsetX + Camera.scrollX + GameCanvas.width - 1;
				break;
			case 2:
				result = Camera.offsetY + Camera.scrollY + GameCanvas.height - 1;
				break;
			case 3:
				result = Camera.offsetX + Camera.scrollX;
				break;
			default:
				break;
			}
			break;
		case 120:
			ItemStore.selectMember(args[0]);
			break;
		case 121:
			if ((GameCanvas.state == 6) && (ItemStore.eventId < 0)) {
				Camera.focusOn(args[0], true, false, args[1]);
			}
			break;
		case 122:
			if (GameCanvas.state == 6) {
				// Returns true when the move result has bit 0x80 clear.
				result = toScriptBool((Camera.moveTo(args[0], args[1], args[2], isTrue(args[3]), isTrue(args[4])) & 0x80) == 0);
				break;
			}
			result = 0;
			break;
		case 123:
			ItemStore.startBattle();
			break;
		case 124:
			ItemStore.endBattle();
			break;
		case 125:
			result = ItemStore.attack(args[0], GameCanvas.thread, args[1], args[2], args[3]);
			break;
		case 126:
			ItemStore.setTarget(args[0]);
			break;
		case 127:
			result = ItemStore.getStat(args[0], args[1]);
			break;
		case 128:
			ItemStore.setStat(args[0], args[1], args[2]);
			break;
		case 129:
			ItemStore.setStats(args[0], args[1], args[2], args[3]);
			break;
		case 130:
			ItemStore.nextTurn();
			break;
		case 131:
			ItemStore.setAuto(args[0], isTrue(args[1]));
			break;
		case 132:
			ItemStore.resolveTurn();
			break;
		case 133:
			result = ItemStore.getMemberSlot(args[0]);
			break;
		case 134:
			result = ItemStore.aliveCount();
			break;
		case 135:
			result = ItemStore.currentTurn(args[0], args[1]);
			break;
		case 136:
			result = toScriptBool(ItemStore.isAlive(args[0]));
			break;
		case 137:
			ItemStore.swapMembers(args[0], args[1]);
			break;
		case 138:
			if (getState() == 6) {
				Camera.setTile(args[0], args[1], args[2]);
			}
			break;
		case 140:
			Camera.shakeAmount = args[0];
			break;
		case 141:
			result = ItemStore.memberIds[args[0]];
			break;
		case 142:
			result = ItemStore.addMemberObject(args[0], isTrue(args[1]));
			break;
		case 143:
			startTransition(100);
			setProgress(4);
			ItemStore.startEncounter(args[0], args[1]);
			break;
		case 144:
			result = toScriptBool(ItemStore.canReach(args[0], args[1], args[2]));
			break;
		case 145:
			// Two 16-bit values are packed in one int per member, indexed from variable 41, and
			// cases 146 and 147 read each half.
			ItemStore.memberData[args[0] - GameCanvas.variables[41]] = (args[1] & 0xFFFF) << 16 | args[2] & 0xFFFF;
			break;
		case 146:
			result = ItemStore.memberData[args[0] - GameCanvas.variables[41]] >> 16 & 0xFFFF;
			break;
		case 147:
			result = ItemStore.memberData[args[0] - GameCanvas.variables[41]] & 0xFFFF;
			break;
		case 148: {
			// Ranks members 0 to variable 43 minus 1 by a property in ascending order, with the
			// higher index first on ties, and returns the member at rank args[1]. Passes repeat
			// until none swaps.
			int[] order = new int[GameCanvas.variables[43]];
			for (int index = 0; index < order.length; index++) {
				order[index] = index;
			}
			short property = args[0];
			boolean swapped;
			do {
				swapped = false;
				for (int index = 1; index < order.length; index++) {
					int previous = GameCanvas.getProperty(ItemStore.memberIds[order[index - 1]], property);
					int current = GameCanvas.getProperty(ItemStore.memberIds[order[index]], property);
					if ((previous > current) || ((previous == current) && (order[index - 1] < order[index]))) {
						int temp = order[index];
						order[index] = order[index - 1];
						order[index - 1] = temp;
						if (index > 1) {
							index--;
						}
						swapped = true;
					}
				}
			} while (swapped);
			result = order[args[1]];
			break;
		}
		case 149: {
			boolean swapped;
			do {
				swapped = false;
				// Sorts the member ids from index variable 41 onward by property 10, highest
				// first, with the lower id first on ties.
				for (int index = 1; index < GameCanvas.variables[42]; index++) {
					int member = index + GameCanvas.variables[41];
					int previous = GameCanvas.getProperty(ItemStore.memberIds[member - 1], 10);
					int current = GameCanvas.getProperty(ItemStore.memberIds[member], 10);
					if ((previous < current) || ((previous == current) && (ItemStore.memberIds[member - 1] > ItemStore.memberIds[member]))) {
						int temp = ItemStore.memberIds[member];
						ItemStore.memberIds[member] = ItemStore.memberIds[member - 1];
						ItemStore.memberIds[member - 1] = temp;
						if (index > 1) {
							index--;
						}
						swapped = true;
					}
				}
			} while (swapped);
			break;
		}
		case 150:
			// Defaults to true. With variable 51 equal to 1 and a member not on team 1, the result
			// is whether a member of the same group on another team has action 5, and the last
			// such member decides.
			result = 65535;
			if (GameCanvas.variables[51] == 1) {
				short member = args[0];
				int team = ItemStore.memberTeams[member] >> 8;
				int group = ItemStore.memberTeams[member] & 0xFF;
				if (team != 1) {
					for (int index = 0; index < GameCanvas.variables[41]; index++) {
						if (ItemStore.memberTeams[index] != -1) {
							int otherTeam = ItemStore.memberTeams[index] >> 8;
							if ((group == (ItemStore.memberTeams[index] & 0xFF)) && (team != otherTeam)) {
								result = toScriptBool(GameCanvas.getProperty(ItemStore.memberIds[index], 5) == 5);
							}
						}
					}
				}
			}
			break;
		case 151: {
			// Each member has a damage triple: amount, base (property 11) and base plus amount.
			// 32767 means no entry.
			int slot = args[0] * 3;
			int base = GameCanvas.getProperty(ItemStore.memberIds[args[0]], 11);
			// An amount adds to an existing entry: 5 queued plus 3 with base 20 gives 8 and 28. A
			// 32767 on either side replaces the entry instead.
			if ((args[1] != 32767) && (ItemStore.damageQueue[slot] != 32767)) {
				ItemStore.damageQueue[slot] += args[1];
				ItemStore.damageQueue[slot + 1] = base;
				ItemStore.damageQueue[slot + 2] = base + ItemStore.damageQueue[slot];
				break;
			}
			ItemStore.damageQueue[slot] = args[1];
			ItemStore.damageQueue[slot + 1] = base;
			ItemStore.damageQueue[slot + 2] = base;
			break;
		}
		case 152:
			for (int slot = 0; slot < ItemStore.damageQueue.length; slot += 3) {
				if ((ItemStore.damageQueue[slot] != 0) && (ItemStore.damageQueue[slot] != 32767)) {
					// Scales each queued amount by args[0] / args[1], so 10 with 3 / 2 becomes 15
					// and the total is recomputed from the base.
					int scaled = ItemStore.damageQueue[slot] * args[0] / args[1];
					ItemStore.damageQueue[slot + 2] = ItemStore.damageQueue[slot + 1] + scaled;
					ItemStore.damageQueue[slot] = scaled;
				}
			}
			break;
		case 153: {
			ItemStore.loadRules();
			short[] member;
			short level = (member = GameCanvas.objects[args[0]])[14];
			// Five level percentages start at (member[1] - 10) * 5: health, magic, attack, defense
			// and speed. A base of 50 at 120 percent gives 60.
			int scale = (member[1] - 10) * 5;
			// Health is written to both 12 and 13, so the member starts at full health.
			member[12] = member[13] = (short) (ItemStore.baseHealth[level] * (ItemStore.levelScaling[scale] & 0xFF) / 100);
			scale++;
			member[20] = (short) (ItemStore.baseMagic[level] * (ItemStore.levelScaling[scale] & 0xFF) / 100 * 100);
			scale++;
			member[16] = (short) (ItemStore.baseAttack[level] * (ItemStore.levelScaling[scale] & 0xFF) / 100);
			scale++;
			member[17] = (short) (ItemStore.baseDefense[level] * (ItemStore.levelScaling[scale] & 0xFF) / 100);
			scale++;
			member[11] = (short) (ItemStore.baseSpeed[level] * (ItemStore.levelScaling[scale] & 0xFF) / 100);
			// Slot 18 holds the next level's threshold, or 32767 at the top level.
			member[18] = level < ItemStore.levelThresholds.length - 1 ? ItemStore.levelThresholds[level + 1] : 32767;
			break;
		}
		case 154: {
			int savedThread = GameCanvas.saveThread();
			result = ItemStore.castSpell(args[0], args[1]);
			GameCanvas.restoreThread(savedThread);
			break;
		}
		case 155: {
			int savedThread = GameCanvas.saveThread();
			result = ItemStore.useSkill(args[0], isTrue(args[1]));
			GameCanvas.restoreThread(savedThread);
			break;
		}
		case 156:
			// Clears the spells cast, the screen shake and the turn marks, and resets property 8
			// of each member, ready for a new battle round.
			ItemStore.spellsCast = new short[20][];
			ItemStore.spellCount = 0;
			Camera.shakeTimer = 0;
			Camera.shakePhase = 0;
			ItemStore.hadTurn = new byte[24];
			for (int index = 0; index < GameCanvas.variables[43]; index++) {
				GameCanvas.setProperty(ItemStore.memberIds[index], 8, 0);
			}
			break;
		case 157:
			ItemStore.clearDamageQueue(args);
			break;
		case 158:
			if (args[1] == 0) {
				result = 1224 - ItemStore.teamOffsets[ItemStore.memberTeams[args[0]] & 0xFF];
				break;
			}
			result = 3302;
			break;
		default:
			break;
		}
		// Only functions flagged 0x80 return a value. It is stored on the caller's thread, even if
		// a case changed the current thread.
		if ((signature & 0x80) != 0) {
			int currentThread = GameCanvas.thread;
			GameCanvas.thread = callerThread;
			GameCanvas.setResult(result);
			GameCanvas.thread = currentThread;
		}
	}

	/**
	 * Starts script `script`, counted in units of 5, and ignores any failure. The two flags are
	 * not used.
	 */
	public static void triggerScript(int script, boolean unused1, boolean unused2) {
		try {
			GameCanvas.startScript(script * 5, true, -1, true, false);
		} catch (Exception ignored) {}
	}

	/**
	 * Action 3 is blocked without pointer input, the same rule as wait kind 3 in callFunction case
	 * 101.
	 */
	public static final boolean isActionBlocked(int action) {
		switch (action) {
		case 3:
			if (!GameCanvas.pointerInput) {
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	/**
	 * Publishes delta to variable 28 and a frame count to variable 29, steps every script thread,
	 * autosaves, then fires the state-change and queued events.
	 */
	private static void runScripts(int delta) {
		GameCanvas.setVariable(28, delta, false);
		GameCanvas.setVariable(29, GameCanvas.getVariable(29) + 1, false);
		// The autosave runs only when the timer was running before this step and reached 0 during
		// it, not on every frame while it stays at 0.
		boolean autosavePending = ItemStore.autosaveTimer > 0;
		try {
			GameCanvas.runThreads(-1, delta);
		} catch (Exception ignored) {}
		if (autosavePending && (ItemStore.autosaveTimer == 0) && (ItemStore.eventId >= 0)) {
			saveGame(-1, -1, -1);
		}
		// Event 21 tells scripts about a state change, except in state 5.
		if (stateChanged) {
			if (GameCanvas.state != 5) {
				GameCanvas.callEvent(21, false, -1, false);
			}
			stateChanged = false;
		}
		short event;
		// In state 5, variable 79 holds an event to run once, and it is reset to -1 first so the
		// event runs once only.
		if ((GameCanvas.state == 5) && ((event = GameCanvas.getVariable(79)) >= 0)) {
			GameCanvas.setVariable(79, -1, false);
			GameCanvas.callEvent(event, false, -1, false);
		}
	}

	/**
	 * Loads images by bit flags: 0x400 the status icon, 0x4, 0x100 or 0x200 the shared logo sheet
	 * (loaded only once), 0x10 the splash and 0x8 the title.
	 */
	private static void loadImages(int flags) {
		if ((flags & 0x400) != 0) {
			statusIcon = GameCanvas.loadImage("/w.bin", 0, 0, 0);
		}
		if ((logoImage == null) && (((flags & 0x4) != 0) || ((flags & 0x100) != 0) || ((flags & 0x200) != 0))) {
			logoImage = GameCanvas.loadImage("/w.bin", 1, 0, 0);
		}
		if ((flags & 0x10) != 0) {
			splashImage = GameCanvas.loadImage("/s.bin", 0, 0, 0);
		}
		if ((flags & 0x8) != 0) {
			// Before a language is chosen, with more than one available, a language-neutral title
			// is used.
			if ((GameCanvas.selectedLanguage() == -1) && (GameCanvas.languageCount() > 1)) {
				titleImage = GameCanvas.loadImage("/s.bin", 1, 0, 0);
				return;
			}
			titleImage = GameCanvas.loadImage(String.valueOf(GameCanvas.languageImageFile(0)), GameCanvas.languageImageEntry(0), 0, 0);
		}
	}

	/**
	 * Starts transition type, resetting its clock and setting its duration and start positions.
	 * Type 3 computes its travel from splashRestY, so callFunction case 40 must set that first.
	 */
	public static void startTransition(int type) {
		transitionType = type;
		// Type -1 ends the loading bar, and the next type 100 starts with an empty bar.
		if (type == -1) {
			progressBarFill = -1;
		}
		transitionDone = false;
		transitionLastTime = System.currentTimeMillis();
		transitionTime = 0;
		switch (transitionType) {
		case 0:
		case 1:
		case 2:
			transitionDuration = 2000;
			return;
		// The splash travels to its rest point and the title covers the rest of the screen height.
		case 3:
			splashTravel = splashRestY;
			titleTravel = (GameCanvas.height - splashRestY);
			splashY = -splashHeight;
			titleImageY = GameCanvas.height;
			transitionDuration = 800;
			return;
		case 4:
			splashY = (splashRestY - splashHeight);
			titleImageY = splashRestY;
			transitionDuration = 1000;
			return;
		case 5:
			splashY = -splashHeight;
			titleImageY = 0;
			transitionDuration = 1000;
			break;
		case 6:
			transitionDuration = 1000;
			return;
		// The bar is 6/8 of the screen width less 4: a 176-pixel screen gives 128.
		case 100:
			if (progressBarFill == -1) {
				progressBarFill = 0;
				progressBarWidth = (GameCanvas.width * 6 / 8 - 4);
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Adds to the last percent that actually moved the bar.
	 */
	private static void addProgress(int amount) {
		setProgress(loadProgress + amount);
	}

	/**
	 * Moves the loading bar to percent. It is ignored unless the transition is the loading bar,
	 * never moves the bar backwards, and treats values above 100 as done.
	 */
	public static final void setProgress(int percent) {
		if (transitionType != 100) {
			return;
		}
		if (percent > 100) {
			transitionDone = true;
			percent = 100;
		}
		int fill;
		// A 128-pixel bar at 45 percent fills 57 pixels. Only growth repaints, so repeated calls
		// with the same value cost nothing.
		if ((fill = progressBarWidth * percent / 100) > progressBarFill) {
			progressBarFill = fill;
			loadProgress = percent;
			GameCanvas.repaintNow();
		}
	}

	/**
	 * Draws the transition for transitionType: a white screen with a logo region, the sliding
	 * splash and title, closing black bars, or the loading bar.
	 */
	private static void paintTransition(Graphics graphics) {
		if (transitionType == -1) {
			return;
		}
		GameCanvas.setClip(graphics, 0, 0, GameCanvas.width, GameCanvas.height);
		switch (transitionType) {
		case 0:
		case 1:
		case 2:
		case 3:
		case 5:
			graphics.setColor(-1);
			graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			if (logoImage != null) {
				int sourceX = 0;
				int sourceY = 0;
				int logoWidth = 0;
				int logoHeight = 0;
				// The logo sheet holds three regions, chosen by logoId. The sheet is shifted so
				// the chosen region sits centred under a clip of its size.
				if (logoId == 512) {
					sourceX = 0;
					sourceY = 0;
					logoWidth = 109;
					logoHeight = 27;
				} else if (logoId == 256) {
					sourceX = 109;
					sourceY = 0;
					logoWidth = 49;
					logoHeight = 55;
				} else if (logoId == 4) {
					sourceX = 0;
					sourceY = 27;
					logoWidth = 109;
					logoHeight = 34;
				}
				graphics.setClip(GameCanvas.width - logoWidth >> 1, GameCanvas.height - logoHeight >> 1, logoWidth, logoHeight);
				graphics.drawImage(logoImage, (GameCanvas.width - logoWidth >> 1) - sourceX, (GameCanvas.height - logoHeight >> 1) - sourceY, 0);
				graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
			}
			break;
		default:
			break;
		}
		// Type 3 draws both images on the white screen. Types 4 and 5 draw on black with the floor
		// gradient below the title.
		switch (transitionType) {
		case 3:
			graphics.drawImage(splashImage, splashX, splashY, 0);
			graphics.drawImage(titleImage, titleImageX, titleImageY, 0);
			return;
		case 4:
		case 5:
			graphics.setColor(-16777216);
			graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			paintGradientFloor(graphics, titleImageY + titleImageHeight);
			if (splashImage != null) {
				graphics.drawImage(splashImage, splashX, splashY, 0);
			}
			if (titleImage != null) {
				graphics.drawImage(titleImage, titleImageX, titleImageY, 0);
			}
			break;
		case 6: {
			graphics.setColor(-16777216);
			int barHeight;
			// Black bars grow from the top and bottom over time: on a 200-pixel screen, at 250 ms
			// each bar is 50 pixels.
			if ((barHeight = GameCanvas.height * transitionTime / 1000) > 0) {
				graphics.fillRect(0, 0, GameCanvas.width, barHeight);
				graphics.fillRect(0, GameCanvas.height - barHeight, GameCanvas.width, barHeight);
				return;
			}
			break;
		}
		case 100: {
			if (blackLoadingBackground) {
				graphics.setColor(-16777216);
				graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
			}
			// The bar is centred horizontally, with its centre at 7/8 of the screen height.
			int barX = GameCanvas.width - progressBarWidth - 4 >> 1;
			int barY = GameCanvas.height * 7 / 8 - 5;
			graphics.setColor(8885147);
			graphics.drawRect(barX, barY, progressBarWidth, 10);
			// The fill is inset 2 pixels inside the frame.
			graphics.fillRect(barX + 2, barY + 2, progressBarFill - 2 - 1, 7);
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Fades from black over a quarter of the screen height starting at top, then fills the rest
	 * solid.
	 */
	private static void paintGradientFloor(Graphics graphics, int top) {
		GameCanvas.setClip(graphics, 0, 0, GameCanvas.width, GameCanvas.height);
		GameCanvas.fillGradient(graphics, 0, top, GameCanvas.width, GameCanvas.height / 4, 0, 3102249, 4, true);
		graphics.setColor(3102249);
		graphics.fillRect(0, top + GameCanvas.height / 4, GameCanvas.width, GameCanvas.height - (top + GameCanvas.height / 4));
	}

	private static void paintBackdrop(Graphics graphics) {
		graphics.setColor(-16777216);
		graphics.fillRect(0, titleImageY, GameCanvas.width, titleImageY + titleImageHeight);
		paintGradientFloor(graphics, titleImageY + titleImageHeight);
		// The title is loaded on demand, because case 83 may have freed it.
		if (titleImage == null) {
			loadImages(8);
		}
		graphics.drawImage(titleImage, titleImageX, titleImageY, 0);
	}

	/**
	 * Header space is the title height plus a quarter of it: 40 gives 50. The quarter is computed
	 * on the first call and kept.
	 */
	private static int headerHeight() {
		if (headerPadding == -1) {
			headerPadding = titleImageHeight >> 2;
		}
		return titleImageHeight + headerPadding;
	}

	public static final MIDlet getMidlet() {
		return GameCanvas.midlet;
	}

	/**
	 * Type 11 shows a count from variable 58, capped at 3, above the object. A count of 0 or less
	 * removes the object instead.
	 */
	public static void paintObjectMarker(int object, int type, int x, int y) {
		if (type == 11) {
			short count;
			if ((count = GameCanvas.variables[58]) <= 0) {
				ItemStore.removeMemberObject(object);
				GameCanvas.removeObject(object);
				return;
			}
			if (count > 3) {
				count = 3;
			}
			GameCanvas.setFontColor(0, -65536);
			GameCanvas.drawNumber(0, count, 1, x - (GameCanvas.charWidth(0, (char) (count + 48), false) >> 1), y - GameCanvas.fontAscent(0), false, false);
		}
	}

	public static void updateBounds(int object) {
		short[] data = GameCanvas.objects[object];
		// data[0] is the offset of the object's extra block. Bounds are read from 4 entries at 6
		// to 9 in that block, unless the block's first entry is -1.
		if ((data != null) && (data.length > 0) && (data[data[0]] != -1)) {
			short base = data[0];
			Camera.setObjectBounds(object, data[base + 6], data[base + 7], data[base + 8], data[base + 9]);
		}
	}

	/**
	 * Handles an animation event for an object. An animation end (-1) with attribute 2 at most 0
	 * and bit 0x20 of attribute 3 removes the object, except type 11, which changes two property
	 * bits. Scripted objects (bit 0x200) then react by action: after a hit, attacks and effects.
	 */
	public static final void onAnimationEvent(int object, int type, int event) {
		if ((event == -1) && (GameCanvas.getAttribute(object, 2) <= 0) && ((GameCanvas.getAttribute(object, 3) & 0x20) != 0)) {
			if (type != 11) {
				ItemStore.removeMemberObject(object);
				GameCanvas.removeObject(object);
				return;
			}
			GameCanvas.setPropertyBit(object, -2, false);
			GameCanvas.setPropertyBit(object, 1, true);
		}
		int animation = GameCanvas.getProperty(object, 5);
		boolean scripted = (GameCanvas.getProperty(object, 2) & 0x200) != 0;
		switch (animation) {
		case 1:
			if (scripted && (event == -1)) {
				int member;
				// After action 1 ends, a member whose turn it is and whose packed high half equals
				// 1024 goes to action 2, and any other member goes to action 0.
				if ((ItemStore.isTurnSlot(member = ItemStore.memberIndexOf(object))) && ((ItemStore.memberData[member - GameCanvas.variables[41]] >> 16 & 0xFFFF) == 1024)) {
					GameCanvas.setProperty(object, 5, 2);
				} else {
					GameCanvas.setProperty(object, 5, 0);
				}
				updateObjectAnimation(object);
				return;
			}
			break;
		// For action 3, the end counts one more finished attack. Event 1 finishes the object once
		// two attacks ended. Event 2 starts a hit on members with negative queued damage and
		// spawns particles for every queued member.
		case 3:
			if (scripted) {
				if (event == -1) {
					GameCanvas.setProperty(object, 5, 0);
					updateObjectAnimation(object);
					ItemStore.attacksEnded++;
					return;
				}
				if (event == 1) {
					if (ItemStore.attacksEnded == 2) {
						GameCanvas.finishObject(object);
						return;
					}
					break;
				}
				if (event == 2) {
					for (int index = 0; index < GameCanvas.variables[43]; index++) {
						int member = ItemStore.memberIds[index];
						int damage;
						if ((damage = ItemStore.damageQueue[index * 3]) != 32767) {
							if (damage < 0) {
								GameCanvas.setProperty(member, 5, 1);
								updateObjectAnimation(member);
								spawnParticles(16, member, index);
							} else if (damage > 0) {
								spawnParticles(15, member, index);
							}
						}
					}
					return;
				}
			}
			break;
		// Action 4 advances the object on event 2 while spells are queued.
		case 4:
			if (scripted && (event == 2) && (ItemStore.spellCount > 0)) {
				GameCanvas.advanceObject(object, 1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Spawns one more particle than GameCanvas.random(5), each at a random point inside the
	 * source's bounds, registered as a member object and owned by owner.
	 */
	private static void spawnParticles(int type, int source, int owner) {
		for (int count = GameCanvas.random(5); count >= 0; count--) {
			int x = GameCanvas.getAttribute(source, 6);
			int y = GameCanvas.getAttribute(source, 7);
			int particle;
			GameCanvas.setObjectFlag(particle = GameCanvas.createObject(type, null, x + GameCanvas.random(GameCanvas.getAttribute(source, 8)), y + GameCanvas.random(GameCanvas.getAttribute(source, 9))), 32, true);
			int slot = ItemStore.addMemberObject(particle, true);
			ItemStore.particleOwners[slot] = owner;
		}
	}

	public static void updateObjects(int delta) {
		for (int index = 0; index < GameCanvas.objects.length; index++) {
			if (GameCanvas.objects[index] != null) {
				GameCanvas.updateObject(index, delta);
			}
		}
	}

	/**
	 * Loads every walk animation the object needs in the given state.
	 */
	public static final void loadObjectAnimations(int object, int state, boolean showBusy) {
		loadWalkAnimations(object, -1, false, state, showBusy);
	}

	/**
	 * Passing true turns deferred loading off. Passing false starts a fresh set of marks, one per
	 * animation.
	 */
	public static final void setDeferredLoading(boolean disabled) {
		if (disabled) {
			deferredAnims = null;
			return;
		}
		deferredAnims = new boolean[GameCanvas.animations.length];
		for (int index = 0; index < deferredAnims.length; index++) {
			deferredAnims[index] = false;
		}
	}

	public static final void loadDeferredAnimations() {
		if (deferredAnims == null) {
			return;
		}
		boolean archiveOpen = false;
		for (int index = 0; index < deferredAnims.length; index++) {
			if (deferredAnims[index]) {
				// Any archive left open is closed before the animation archive is opened once for
				// all marked loads.
				if (!archiveOpen) {
					archiveOpen = true;
					GameCanvas.closeArchive();
					GameCanvas.openArchive("/anims.bin");
				}
				requestAnimation(index, -1, false, false);
			}
		}
		if (archiveOpen) {
			GameCanvas.closeArchive();
		}
		// Bank references are added after all loads, so each bank archive is opened only when its
		// count first rises.
		for (int index = 0; index < deferredAnims.length; index++) {
			if (deferredAnims[index]) {
				updateBankReferences(index, true);
			}
		}
	}

	/**
	 * Loads the animations in walk set `walk`, or in the object's property 3 when walk is -1, for
	 * the directions used in state. With deferred set, the animations are only marked for
	 * loadDeferredAnimations.
	 */
	public static final void loadWalkAnimations(int object, int walk, boolean deferred, int state, boolean showBusy) {
		boolean busyShown = false;
		int walkIndex = walk;
		if (walk == -1) {
			if (GameCanvas.objects[object] == null) {
				return;
			}
			walkIndex = GameCanvas.getProperty(object, 3);
		}
		// A negative walk index means the object has a single animation, loaded through
		// requestAnimation.
		if (walkIndex < 0) {
			requestAnimation(-1, object, false, true);
			return;
		}
		if (walkIndex >= walkAnimations.length) {
			return;
		}
		for (int direction = 0; direction < walkAnimations[walkIndex].length; direction++) {
			// State 7 loads only direction 4, the battle set. Other states load every direction
			// but 4.
			if ((state == 7 ? direction == 4 : direction != 4) && (direction < walkAnimations[walkIndex].length)) {
				for (int frame = 0; frame < walkAnimations[walkIndex][direction].length; frame++) {
					if (frame < walkAnimations[walkIndex][direction].length) {
						int anim;
						if ((anim = walkAnimations[walkIndex][direction][frame]) != -1) {
							anim &= 0xFF;
						}
						if ((anim > -1) && (GameCanvas.animations[anim] == null)) {
							// The busy indicator shows once, on the first load, and not while the
							// loading bar is up.
							if (!busyShown && showBusy && (transitionType != 100)) {
								busyShown = true;
								GameCanvas.showBusy(2);
							}
							if (!deferred) {
								GameCanvas.loadAnimation(GameCanvas.openStream("/anims.bin", anim), animBankIndex[anim], anim);
								updateBankReferences(anim, true);
							} else {
								deferredAnims[anim] = true;
							}
						}
					}
				}
			}
		}
		if (busyShown && showBusy) {
			GameCanvas.showBusy(-1);
		}
		// Loading can take a while, so the frame timer is reset so the next frame does not jump.
		GameCanvas.resetFrameTimer();
		GameCanvas.frameDelta = 0;
	}

	public static final void loadObjectAnimation(int animation, int object) {
		requestAnimation(animation, object, false, true);
	}

	/**
	 * Loads an animation, or the object's current animation (attribute 0) when object is a valid
	 * live object. Animations already loaded are left alone, and their banks are not counted
	 * again.
	 */
	public static final void requestAnimation(int animation, int object, boolean deferred, boolean addReferences) {
		if ((object > -1) && (object < GameCanvas.objects.length) && (GameCanvas.objects[object] != null)) {
			animation = GameCanvas.getAttribute(object, 0);
		}
		if ((animation > -1) && (GameCanvas.animations[animation] == null)) {
			if (!deferred) {
				GameCanvas.loadAnimation(GameCanvas.openStream("/anims.bin", animation), animBankIndex[animation], animation);
			} else {
				deferredAnims[animation] = true;
			}
			// Without addReferences the banks are left uncounted. loadDeferredAnimations adds them
			// later.
			if (addReferences) {
				updateBankReferences(animation, true);
			}
		}
		GameCanvas.resetFrameTimer();
		GameCanvas.frameDelta = 0;
	}

	/**
	 * Releases an object's walk animations for the current mode (direction 4 in battle, the rest
	 * otherwise), dropping bank references before each unload.
	 */
	public static final void unloadObjectAnimations(int object) {
		int walk;
		if ((walk = GameCanvas.getProperty(object, 3)) == -1) {
			return;
		}
		if (walk >= walkAnimations.length) {
			return;
		}
		for (int direction = 0; direction < walkAnimations[walk].length; direction++) {
			if ((ItemStore.inBattle ? direction == 4 : direction != 4) && (direction < walkAnimations[walk].length)) {
				for (int frame = 0; frame < walkAnimations[walk][direction].length; frame++) {
					if (frame < walkAnimations[walk][direction].length) {
						int anim;
						if ((anim = walkAnimations[walk][direction][frame]) != -1) {
							anim &= 0xFF;
						}
						if ((anim > -1) && (GameCanvas.animations[anim] != null)) {
							if (GameCanvas.animations[anim] != null) {
								updateBankReferences(anim, false);
							}
							GameCanvas.unloadAnimation(anim);
						}
					}
				}
			}
		}
	}

	// Counts references to the image banks used by an animation, loading or releasing them
	private static void updateBankReferences(int animation, boolean add) {
		// Each bank is marked once per animation, so a bank's count is the number of loaded
		// animations that use it.
		boolean[] usedBanks = new boolean[GameCanvas.bankCount];
		for (int index = 0; index < usedBanks.length; index++) {
			usedBanks[index] = false;
		}
		short[][] frames = GameCanvas.partFrames[animation];
		short partCount = GameCanvas.animations[animation][2];
		for (int part = 0; part < partCount; part++) {
			byte partFlags;
			if (((partFlags = GameCanvas.partFlags[animation][partCount + part]) >> 1 & 0x3) != 1) {
				int stride = (partFlags >> 1 & 0x3) == 1 ? 4 : 5;
				// Bit 0x80 adds two more words to each frame entry.
				if ((partFlags & 0x80) != 0) {
					stride += 2;
				}
				// Only entries whose second word is positive count. The bank comes from bits 4 to
				// 6 of the entry's last word.
				for (int entry = frames[part].length / stride - 1; entry >= 0; entry--) {
					int offset = entry * stride;
					if (frames[part][offset + 1] > 0) {
						usedBanks[(frames[part][offset + stride - 1] & 0x70) >> 4] = true;
					}
				}
			}
		}
		// Bank numbers are relative to the animation's base bank in animations[animation][3].
		// Adding loads the bank if needed, and removing unloads it when no user is left.
		for (int index = 0; index < usedBanks.length; index++) {
			if (usedBanks[index]) {
				int bank = GameCanvas.animations[animation][3] + index;
				bankRefCounts[bank] += add ? 1 : -1;
				if (add) {
					loadBank(bank);
				} else if (bankRefCounts[bank] <= 0) {
					GameCanvas.unloadBank(bank);
				}
			}
		}
	}

	public static short[] loadBank(int bank) {
		if (GameCanvas.banks[bank] == null) {
			// Bank b is two entries in the bank archive: the image at 2b + 1 and its data at 2b +
			// 2, so bank 3 uses entries 7 and 8.
			int entry = (bank << 1) + 1;
			GameCanvas.openArchive("/animBanks.bin");
			GameCanvas.setBank(bank, GameCanvas.loadImage(null, entry, 0, 0), GameCanvas.openStream(null, entry + 1));
			GameCanvas.closeArchive();
		}
		GameCanvas.resetFrameTimer();
		GameCanvas.frameDelta = 0;
		return GameCanvas.banks[bank];
	}

	/**
	 * Places the object on map, sets or clears the persistent bit 0x2 that saveGame checks, and
	 * clears bits 0x8, 0x40 and 0x400. Walking objects get their animation, while others get
	 * bounds from their position and the given size. With queue set, the object is appended to the
	 * spawn queue.
	 */
	public static void initObject(int object, int map, boolean persistent, int width, int height, boolean queue) {
		GameCanvas.setProperty(object, 1, map);
		int flags = GameCanvas.getProperty(object, 2);
		int updated;
		if (persistent) {
			updated = flags | 0x2;
		} else {
			updated = flags & ~0x2;
		}
		GameCanvas.setProperty(object, 2, updated & ~0x8 & ~0x40 & ~0x400);
		if (GameCanvas.getProperty(object, 3) >= 0) {
			updateObjectAnimation(object);
		} else {
			GameCanvas.setAttribute(object, 6, GameCanvas.getAttribute(object, 4));
			GameCanvas.setAttribute(object, 7, GameCanvas.getAttribute(object, 5));
			GameCanvas.setAttribute(object, 8, width);
			GameCanvas.setAttribute(object, 9, height);
		}
		if (queue) {
			ItemStore.spawnQueue[ItemStore.spawnCount++] = (short) object;
		}
	}

	/**
	 * Chooses the object's animation from its walk set, direction and action, loads the walk
	 * animations it may need, and applies side effects of its flags: idle timers, clearing
	 * property bits and attaching followers.
	 */
	public static void updateObjectAnimation(int object) {
		int walk;
		if ((walk = GameCanvas.getProperty(object, 3)) >= 0) {
			updateBounds(object);
			int action = GameCanvas.getProperty(object, 5);
			int direction = GameCanvas.getProperty(object, 4);
			int anim = -1;
			// Every index is checked against the table. An out-of-range one leaves anim at -1,
			// which then goes to setAnimation.
			if ((walk < walkAnimations.length) && (direction < walkAnimations[walk].length) && (action < walkAnimations[walk][direction].length) && ((anim = walkAnimations[walk][direction][action]) != -1)) {
				anim &= 0xFF;
			}
			// The whole walk set for the state is loaded, not only this animation, so later
			// direction changes do not stall.
			loadObjectAnimations(object, getState(), true);
			GameCanvas.setAnimation(object, anim);
			// Idle (action 0) sets a negative timer of 90 plus GameCanvas.random(21).
			if (action == 0) {
				GameCanvas.setTimer(object, -(90 + GameCanvas.random(21)));
			}
			int flags = GameCanvas.getProperty(object, 2);
			if ((action == 7) && ((flags & 0x10) != 0)) {
				GameCanvas.setTimer(object, -200);
			}
			if ((flags & 0x20) != 0) {
				GameCanvas.setPropertyBit(object, 2, false);
			}
			if ((flags & 0x4000) != 0) {
				GameCanvas.setPropertyBit(object, 1, false);
			}
			// Objects with bit 0x400 attach to the leader only while one is set.
			if ((ItemStore.leaderId != -1) && ((flags & 0x400) != 0)) {
				ItemStore.attachFollower(object);
			}
		}
	}

	/**
	 * Advances every animation channel except channel 0. When any of them changed, it sets bit 0x4
	 * of attribute 3 once and refreshes the bounds.
	 */
	public static void animateObject(int object, int delta) {
		int channels = GameCanvas.channelCount(object);
		boolean changed = false;
		for (int channel = 1; channel < channels; channel++) {
			changed |= GameCanvas.updateChannel(object, channel, 0, delta);
		}
		int flags;
		if (changed && (((flags = GameCanvas.getAttribute(object, 3)) & 0x4) == 0)) {
			GameCanvas.setAttribute(object, 3, flags | 0x4);
			updateBounds(object);
		}
	}
}
