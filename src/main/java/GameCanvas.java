import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	// ---- A. Canvas, loop, keys, state, resources, records, variables ----
	public static MIDlet midlet;
	public static GameCanvas canvas;
	private static Display display;
	private static Thread gameThread;
	private static volatile boolean running;
	public static Graphics graphics;
	public static int width;
	public static int height;
	public static int iconX;
	public static int iconY;
	public static boolean loading;
	public static boolean exitRequested;
	public static long frameTime;
	public static int frameDelta;
	public static long playTime;
	public static long sessionTime;
	public static int keyCode;
	public static int keyRepeat = -9999;
	public static int backKey = -999;
	public static boolean pointerInput = false;
	public static int state;
	public static int previousState;
	public static int baseState;
	public static int gameMode;
	public static short[] variables;
	public static byte[] flagBytes;
	private static Random randomSource = new Random();
	private static byte[] archiveData;
	private static int[] archiveOffsets;
	private static String recordName;
	private static ByteArrayOutputStream recordBuffer;

	public GameCanvas(MIDlet owner, Display target) {
		midlet = owner;
		display = target;
		canvas = this;
		setFullScreenMode(true);
		resetView();
	}

	/**
	 * Shows the canvas and starts the game thread, once; a later call after a pause only shows
	 * the canvas again.
	 */
	public void start() {
		display.setCurrent(this);
		if (gameThread == null) {
			running = true;
			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public static void stop() {
		running = false;
	}

	public void run() {
		initVariables();
		initTexts();
		GameLoop.init();
		resetFrameTimer();
		while (running) {
			long start = System.currentTimeMillis();
			frameDelta = (int) (start - frameTime);
			frameTime = start;
			playTime += frameDelta;
			sessionTime += frameDelta;
			GameLoop.update(frameDelta);
			repaintNow();
			if (exitRequested) {
				running = false;
				((MainMIDlet) midlet).exitRequested();
				return;
			}
			// About 60 ms a frame, GameLoop's frame unit.
			sleep((int) (60 - (System.currentTimeMillis() - start)));
		}
	}

	protected void paint(Graphics target) {
		graphics = target;
		GameLoop.paint();
		paintDialog();
	}

	protected void sizeChanged(int newWidth, int newHeight) {
		resetView();
	}

	protected void hideNotify() {
		hidden = true;
		GameLoop.setPaused(true);
		GameLoop.onFocusChange(true);
	}

	protected void showNotify() {
		hidden = false;
		GameLoop.setPaused(false);
		GameLoop.onFocusChange(false);
	}

	protected void keyPressed(int key) {
		int code = toKeyCode(key);
		if (code != 0) {
			keyCode = code;
			keyRepeat = 0;
			GameLoop.handleSoftKeys();
		}
	}

	protected void keyRepeated(int key) {
		int code = toKeyCode(key);
		// Codes with bit 0x40000000 in GameLoop.inputCodes repeat while held.
		if ((code != 0) && ((GameLoop.inputCodes[code] & 0x40000000) != 0)) {
			keyCode = code;
			keyRepeat++;
		}
	}

	/**
	 * Key numbering: 1 up, 2 right, 3 down, 4 left, 9 fire, 10 left soft key, 11 right soft key;
	 * digits 2, 6, 8, 4 and 5 act as the directions and fire. 0 is no key.
	 */
	private int toKeyCode(int key) {
		switch (key) {
		case -6:
			return 10;
		case -7:
			return 11;
		case KEY_NUM2:
			return 1;
		case KEY_NUM6:
			return 2;
		case KEY_NUM8:
			return 3;
		case KEY_NUM4:
			return 4;
		case KEY_NUM5:
			return 9;
		default:
			break;
		}
		int action;
		try {
			action = getGameAction(key);
		} catch (Exception ignored) {
			return 0;
		}
		switch (action) {
		case UP:
			return 1;
		case RIGHT:
			return 2;
		case DOWN:
			return 3;
		case LEFT:
			return 4;
		case FIRE:
			return 9;
		default:
			return 0;
		}
	}

	public static void clearKey() {
		keyCode = 0;
	}

	public static void resetView() {
		if (canvas != null) {
			width = canvas.getWidth();
			height = canvas.getHeight();
		}
	}

	/**
	 * 999 asks for the start state, 0. With notify set, GameLoop.onStateChanged follows.
	 */
	public static void changeState(int newState, boolean notify) {
		previousState = state;
		state = newState == 999 ? 0 : newState;
		if (notify) {
			GameLoop.onStateChanged();
		}
	}

	public static void restoreState() {
		clearKey();
		repaintNow();
	}

	/**
	 * Ends every script thread; with clearGame the game's variables (18 upward) and flags (bytes 2
	 * upward) are cleared too, as saveGame keeps them.
	 */
	public static void resetGame(boolean clearGame, boolean unused) {
		stopThreads();
		if (clearGame) {
			for (int index = 18; index < variables.length; index++) {
				variables[index] = 0;
			}
			for (int index = 2; index < flagBytes.length; index++) {
				flagBytes[index] = 0;
			}
		}
		clearKey();
	}

	public static void repaintNow() {
		if (canvas != null) {
			canvas.repaint();
			canvas.serviceRepaints();
		}
	}

	public static void resetFrameTimer() {
		frameTime = System.currentTimeMillis();
	}

	public static int sleep(int millis) {
		long start = System.currentTimeMillis();
		if (millis > 0) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException ignored) {}
		}
		return (int) (System.currentTimeMillis() - start);
	}

	public static String getAppProperty(String name) {
		return midlet == null ? null : midlet.getAppProperty(name);
	}

	public static int min(int a, int b) {
		return a < b ? a : b;
	}

	public static int max(int a, int b) {
		return a > b ? a : b;
	}

	/** 0 to limit - 1; 0 for a limit below 1. */
	public static int random(int limit) {
		return limit > 0 ? randomSource.nextInt(limit) : 0;
	}

	public static long bitMask(int bits) {
		return (1L << bits) - 1L;
	}

	/** Mixes two colours channel by channel, percent 0 giving from and 100 giving to. */
	public static int blendColor(int from, int to, int percent) {
		int color = 0;
		for (int shift = 0; shift < 24; shift += 8) {
			int a = from >> shift & 0xFF;
			int b = to >> shift & 0xFF;
			color |= (a + (b - a) * percent / 100 & 0xFF) << shift;
		}
		return color;
	}

	/** Fills in bands going from one colour to the other, down the height or across the width. */
	public static void fillGradient(Graphics target, int x, int y, int w, int h, int from, int to, int steps, boolean vertical) {
		int length = vertical ? h : w;
		for (int band = 0; band < steps; band++) {
			int start = length * band / steps;
			int end = length * (band + 1) / steps;
			target.setColor(blendColor(from, to, steps > 1 ? 100 * band / (steps - 1) : 100));
			if (vertical) {
				target.fillRect(x, y + start, w, end - start);
			} else {
				target.fillRect(x + start, y, end - start, h);
			}
		}
	}

	public static int[] saveClip(Graphics target) {
		return new int[] { target.getClipX(), target.getClipY(), target.getClipWidth(), target.getClipHeight() };
	}

	public static void restoreClip(Graphics target, int[] clip) {
		target.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	public static void setClip(Graphics target, int x, int y, int w, int h) {
		target.setClip(x, y, w, h);
	}

	public static short[] resize(short[] list, int length) {
		short[] resized = new short[length];
		System.arraycopy(list, 0, resized, 0, min(length, list.length));
		return resized;
	}

	/**
	 * An archive is a short entry count, count + 1 int offsets from the start of the data, then
	 * the entries. Entry -1 is the whole file, read as it is.
	 */
	public static void openArchive(String name) {
		archiveData = readResource(name);
		archiveOffsets = readIndex(archiveData);
	}

	public static void closeArchive() {
		archiveData = null;
		archiveOffsets = null;
	}

	private static byte[] readResource(String name) {
		try {
			InputStream input = GameLoop.openResource(name);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int count;
			while ((count = input.read(chunk)) > 0) {
				buffer.write(chunk, 0, count);
			}
			input.close();
			return buffer.toByteArray();
		} catch (Exception e) {
			throw new RuntimeException("missing resource " + name);
		}
	}

	private static int[] readIndex(byte[] data) {
		try {
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			int[] offsets = new int[stream.readShort() + 1];
			for (int index = 0; index < offsets.length; index++) {
				offsets[index] = stream.readInt();
			}
			return offsets;
		} catch (Exception e) {
			throw new RuntimeException("bad archive");
		}
	}

	/** With a null name the entry comes from the open archive. */
	public static byte[] loadBytes(String name, int entry) {
		byte[] data = name == null ? archiveData : readResource(name);
		if (entry == -1) {
			return data;
		}
		int[] offsets = name == null ? archiveOffsets : readIndex(data);
		int start = 2 + 4 * offsets.length;
		byte[] bytes = new byte[offsets[entry + 1] - offsets[entry]];
		System.arraycopy(data, start + offsets[entry], bytes, 0, bytes.length);
		return bytes;
	}

	public static DataInputStream openStream(String name, int entry) {
		return new DataInputStream(new ByteArrayInputStream(loadBytes(name, entry)));
	}

	public static Image loadImage(String name, int entry, int unusedX, int unusedY) {
		byte[] bytes = loadBytes(name, entry);
		return GameLoop.prepareImage(Image.createImage(bytes, 0, bytes.length));
	}

	/**
	 * Arrays are a count of countSize bytes (1 unsigned, 2 a short) followed by the elements of
	 * elementSize bytes (1, 2 or 4), answered as byte[], short[] or int[].
	 */
	public static Object readArray(DataInputStream stream, int elementSize, int countSize) {
		try {
			int count = countSize == 1 ? stream.readUnsignedByte() : stream.readShort();
			switch (elementSize) {
			case 1: {
				byte[] array = new byte[count];
				stream.readFully(array);
				return array;
			}
			case 2: {
				short[] array = new short[count];
				for (int index = 0; index < count; index++) {
					array[index] = stream.readShort();
				}
				return array;
			}
			default: {
				int[] array = new int[count];
				for (int index = 0; index < count; index++) {
					array[index] = stream.readInt();
				}
				return array;
			}
			}
		} catch (Exception e) {
			throw new RuntimeException("bad array");
		}
	}

	public static Object readArray2D(DataInputStream stream, int elementSize, int countSize) {
		Object[] rows = readRows(stream, countSize);
		Object array = elementSize == 1 ? (Object) new byte[rows.length][] : elementSize == 2 ? (Object) new short[rows.length][] : (Object) new int[rows.length][];
		for (int index = 0; index < rows.length; index++) {
			((Object[]) array)[index] = readArray(stream, elementSize, countSize);
		}
		return array;
	}

	public static Object readArray3D(DataInputStream stream, int elementSize, int countSize) {
		Object[] rows = readRows(stream, countSize);
		Object array = elementSize == 1 ? (Object) new byte[rows.length][][] : elementSize == 2 ? (Object) new short[rows.length][][] : (Object) new int[rows.length][][];
		for (int index = 0; index < rows.length; index++) {
			((Object[]) array)[index] = readArray2D(stream, elementSize, countSize);
		}
		return array;
	}

	private static Object[] readRows(DataInputStream stream, int countSize) {
		try {
			return new Object[countSize == 1 ? stream.readUnsignedByte() : stream.readShort()];
		} catch (Exception e) {
			throw new RuntimeException("bad array");
		}
	}

	/** A record store holds one record; an empty record counts as none. */
	public static boolean recordExists(String name) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			boolean exists = (store.getNumRecords() > 0) && (store.getRecordSize(1) > 0);
			store.closeRecordStore();
			return exists;
		} catch (Exception e) {
			return false;
		}
	}

	public static DataOutputStream openRecordOutput(String name, boolean unused) {
		recordName = name;
		recordBuffer = new ByteArrayOutputStream();
		return new DataOutputStream(recordBuffer);
	}

	public static DataInputStream openRecordInput(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
	}

	/** Writes what was written to the stream of openRecordOutput as the store's record. */
	public static void closeRecord() throws Exception {
		byte[] data = recordBuffer.toByteArray();
		RecordStore store = RecordStore.openRecordStore(recordName, true);
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
		store.closeRecordStore();
		recordBuffer = null;
	}

	/** 128 variables and 128 flags, all cleared. */
	public static void initVariables() {
		variables = new short[128];
		flagBytes = new byte[16];
	}

	public static short getVariable(int index) {
		return variables[index];
	}

	public static void setVariable(int index, int value, boolean notify) {
		variables[index] = (short) value;
		if (notify) {
			GameLoop.onVariableChanged(index, value);
		}
	}

	public static boolean getFlag(int index) {
		return (flagBytes[index >> 3] & 1 << (index & 7)) != 0;
	}

	public static void setFlag(int index, boolean value, boolean notify) {
		if (value) {
			flagBytes[index >> 3] |= 1 << (index & 7);
		} else {
			flagBytes[index >> 3] &= ~(1 << (index & 7));
		}
		if (notify) {
			GameLoop.onFlagChanged(index, value);
		}
	}

	// ---- B. Fonts, text layout, texts and languages ----
	public static int[] fontColors;
	public static int[] fontShadows;
	public static StringBuffer textBuffer = new StringBuffer();

	/** Reads the language index and texts at start: GameLoop.openTextIndex, loadDefaultTexts, loadLanguage. */
	private static void initTexts() {
	}

	public static void initFonts(int count) {
		fontColors = new int[count];
		fontShadows = new int[count];
	}

	public static void setFont(int font, Image image, byte[] data) {
	}

	public static void setFontColor(int font, int color) {
	}

	public static int fontAscent(int font) {
		return 10;
	}

	public static int fontDescent(int font) {
		return 2;
	}

	public static int charWidth(int font, char c, boolean unused) {
		return 6;
	}

	public static int glyphWidth(int glyph) {
		return 6;
	}

	public static int textWidth(int font, char[] text, int offset, int length) {
		return 6 * length;
	}

	public static void drawChars(int font, char[] text, int offset, int length, int x, int y) {
	}

	public static void drawNumber(int font, int value, int digits, int x, int y, boolean unused1, boolean unused2) {
	}

	public static void drawText(int x, int y, int color, int anchor, char[] text, int[] layout, int[] colors) {
	}

	public static int[] layoutText(char[] text, char separator, int maxWidth, int maxHeight, int font, int spacing, boolean unused) {
		return new int[16];
	}

	public static boolean isLastPage(int[] layout) {
		return true;
	}

	public static void nextPage(char[] text, int[] layout) {
	}

	public static void previousPage(char[] text, int[] layout) {
	}

	public static void loadTexts(DataInputStream stream) {
	}

	public static char[] getText(int id) {
		return new char[0];
	}

	public static void clearTextParams() {
	}

	public static void selectTextTemplate(int id, boolean unused) {
	}

	public static void setTextParam(int index, String value) {
	}

	public static void setTextParam(int index, char[] value) {
	}

	public static int languageCount() {
		return 1;
	}

	public static int selectedLanguage() {
		return 0;
	}

	public static char[] languageName(int field) {
		return "/s.bin".toCharArray();
	}

	public static int languageImage(int field) {
		return 1;
	}

	// ---- C. Script engine ----
	// scripts.bin and the language are described at the top of tools/ScriptCompiler.java. Script n
	// starts at code position n * 5. Sixteen threads, each with a stack of ints:
	// threadFlags: 0x1 in use, 0x2 suspended, 0x1C the wait mode << 2, 0x20 held by saveThread (it
	// does not run until restoreThread); threadPositions: the code position (-1 ends the thread);
	// threadCounters: the stack depth; threadTargets: the entry the thread started at;
	// threadTimers: what a wait has counted (milliseconds for mode 1, signals for mode 2);
	// threadArgs: the wait's argument. pendingEvents is above 0 from loadScripts until script 0's
	// first turn (the next runThreads over all threads). Wait modes: 1 sleeps threadArgs
	// milliseconds, 2 waits for signals adding up to threadArgs, 3 waits for a pointer press (fire),
	// 4 waits for key threadArgs (0 any key); a mode that GameLoop.isActionBlocked blocks ends at
	// once.
	public static int thread;
	public static int threadCount;
	public static int[] threadTimers = new int[16];
	public static int[] threadTargets = new int[16];
	public static int[] threadPositions = new int[16];
	public static int[] threadCounters = new int[16];
	public static int[] threadFlags = new int[16];
	public static int[] threadArgs = new int[16];
	public static boolean threadsChanged;
	public static int pendingEvents;
	public static int queuedEvent = -1;
	public static short[][] lists;
	public static short[][] tables;
	/** Set while the canvas is hidden (hideNotify to showNotify): runEvent queues the event. */
	public static boolean hidden;
	private static byte[] code;
	private static short[] eventScripts;
	private static int[][] stacks = new int[16][64];
	/** A thread whose code is executing, maybe inside a call, is not run again nor reused. */
	private static boolean[] executing = new boolean[16];

	/** Reads scripts.bin; script 0 starts on thread 0 at the next runThreads, pending until then. */
	public static void loadScripts(byte[] data, boolean unused) {
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
		eventScripts = (short[]) readArray(stream, 2, 2);
		lists = (short[][]) readArray2D(stream, 2, 2);
		tables = (short[][]) readArray2D(stream, 2, 2);
		try {
			code = new byte[stream.readInt()];
			stream.readFully(code);
		} catch (Exception e) {
			throw new RuntimeException("bad scripts");
		}
		stopThreads();
		claimThread(0);
		threadTargets[0] = 0;
		threadPositions[0] = 0;
		pendingEvents = 1;
	}

	/** Ends every thread (resetGame). */
	private static void stopThreads() {
		for (int index = 0; index < 16; index++) {
			releaseThread(index);
		}
		threadCount = 0;
		pendingEvents = 0;
	}

	/**
	 * Starts the script at entry on a new thread (newThread) or on thread target, and runs it at
	 * once until it waits or ends. On a thread in use the script runs as a call instead: the
	 * thread goes back to where it was when the script returns. With unique, a thread already
	 * running the script is answered and nothing starts.
	 */
	public static int startScript(int entry, boolean newThread, int target, boolean unique, boolean unused) {
		if (unique) {
			for (int index = 0; index < 16; index++) {
				if (((threadFlags[index] & 0x1) != 0) && (threadTargets[index] == entry)) {
					return index;
				}
			}
		}
		if (!newThread && ((threadFlags[target] & 0x1) != 0)) {
			push(target, threadPositions[target]);
			threadPositions[target] = entry;
			threadFlags[target] &= ~0x1C;
			return target;
		}
		if (newThread) {
			target = allocateThread();
		} else {
			claimThread(target);
		}
		if (target != -1) {
			threadTargets[target] = entry;
			threadPositions[target] = entry;
			runThreads(target, 0);
		}
		return target;
	}

	/**
	 * Runs the handler of an event, if it has one: on thread target, or with target -1 on a new
	 * thread through GameLoop.triggerScript, unless a thread already runs it.
	 */
	public static void callEvent(int event, boolean unused1, int target, boolean unused2) {
		if ((event >= eventScripts.length) || (eventScripts[event] == -1)) {
			return;
		}
		if (target == -1) {
			GameLoop.triggerScript(eventScripts[event], false, false);
		} else {
			startScript(eventScripts[event] * 5, false, target, false, false);
		}
	}

	/** While the canvas is hidden the event waits in queuedEvent (GameLoop.setPaused runs it). */
	public static void runEvent(int event) {
		if (hidden) {
			queuedEvent = event;
		} else {
			callEvent(event, false, -1, false);
		}
	}

	/**
	 * Runs thread target, or every thread with -1, if it is in use, neither suspended, held nor
	 * running, and its wait is over; delta counts for sleeps. Each runs until it ends, waits or
	 * sets threadsChanged.
	 */
	public static void runThreads(int target, int delta) {
		int caller = thread;
		boolean changed = threadsChanged;
		if (target == -1) {
			pendingEvents = 0;
		}
		int last = target == -1 ? 15 : target;
		for (int index = target == -1 ? 0 : target; index <= last; index++) {
			int flags = threadFlags[index];
			int mode = flags >> 2 & 0x7;
			if (((flags & 0x23) != 0x1) || executing[index] || ((mode != 0) && !isWaitOver(index, mode, delta))) {
				continue;
			}
			threadFlags[index] &= ~0x1C;
			execute(index);
		}
		thread = caller;
		threadsChanged = changed;
	}

	private static boolean isWaitOver(int index, int mode, int delta) {
		if (mode == 1) {
			threadTimers[index] += delta;
		}
		if (GameLoop.isActionBlocked(mode)) {
			return true;
		}
		if (mode < 3) {
			return threadTimers[index] >= threadArgs[index];
		}
		int key = mode == 3 ? 9 : threadArgs[index];
		return (keyCode != 0) && ((key == 0) || (keyCode == key));
	}

	/** One turn of a thread. A fault in its code ends the thread. */
	private static void execute(int index) {
		thread = index;
		threadsChanged = false;
		executing[index] = true;
		int position = threadPositions[index];
		try {
			while ((position != -1) && !threadsChanged && ((threadFlags[index] & 0x1) != 0)) {
				position = step(index, position);
			}
		} catch (RuntimeException e) {
			position = -1;
		}
		executing[index] = false;
		if ((threadFlags[index] & 0x1) == 0) {
			// Ended by a call (function 98).
			return;
		}
		if (position == -1) {
			threadCount--;
			releaseThread(index);
		} else {
			threadPositions[index] = position;
			threadTimers[index] = 0;
		}
	}

	/** Executes the operation at position; answers the next position. */
	private static int step(int index, int position) {
		int operation = code[position++];
		switch (operation) {
		case 0:
			return threadCounters[index] > 0 ? pop(index) : -1;
		case 1:
			return readInt(position);
		case 2:
			return pop(index) == 0 ? readInt(position) : position + 4;
		case 3:
			push(index, (short) (code[position] << 8 | code[position + 1] & 0xFF));
			return position + 2;
		case 4:
			pop(index);
			break;
		case 5:
			// The call may start a script on this thread, so it goes on from threadPositions.
			threadPositions[index] = position + 1;
			GameLoop.callFunction(code[position] & 0xFF);
			return threadPositions[index];
		case 6:
			push(index, getVariable(pop(index)));
			break;
		case 7: {
			int value = pop(index);
			setVariable(pop(index), value, true);
			break;
		}
		case 8:
			push(index, getFlag(pop(index)) ? -1 : 0);
			break;
		case 9: {
			int value = pop(index);
			setFlag(pop(index), value != 0, true);
			break;
		}
		case 10: {
			int item = pop(index);
			push(index, lists[pop(index)][item]);
			break;
		}
		case 11:
			push(index, lists[pop(index)].length);
			break;
		case 12: {
			int item = pop(index);
			push(index, tables[pop(index)][item]);
			break;
		}
		case 24:
			push(index, (short) -pop(index));
			break;
		case 25:
			push(index, pop(index) == 0 ? -1 : 0);
			break;
		default: {
			// 13 to 23: + - * / % == != < <= > >=; true is -1.
			int b = pop(index);
			int a = pop(index);
			switch (operation) {
			case 13:
				a += b;
				break;
			case 14:
				a -= b;
				break;
			case 15:
				a *= b;
				break;
			case 16:
				a /= b;
				break;
			case 17:
				a %= b;
				break;
			default:
				a = (operation == 18 ? a == b : operation == 19 ? a != b : operation == 20 ? a < b : operation == 21 ? a <= b : operation == 22 ? a > b : a >= b) ? -1 : 0;
				break;
			}
			push(index, (short) a);
			break;
		}
		}
		return position;
	}

	private static int readInt(int position) {
		return code[position] << 24 | (code[position + 1] & 0xFF) << 16 | (code[position + 2] & 0xFF) << 8 | code[position + 3] & 0xFF;
	}

	private static void push(int index, int value) {
		stacks[index][threadCounters[index]++] = value;
	}

	private static int pop(int index) {
		return stacks[index][--threadCounters[index]];
	}

	/** Takes a free thread that is not running; -1 when all are taken. */
	public static int allocateThread() {
		for (int index = 0; index < 16; index++) {
			if (((threadFlags[index] & 0x1) == 0) && !executing[index]) {
				claimThread(index);
				return index;
			}
		}
		return -1;
	}

	private static void claimThread(int index) {
		releaseThread(index);
		threadFlags[index] = 0x1;
		threadCount++;
	}

	public static boolean isThreadActive(int target) {
		return (target >= 0) && ((threadFlags[target] & 0x1) != 0);
	}

	/** Holds the current thread; the answer (the thread and whether it was held) restores it. */
	public static int saveThread() {
		int saved = thread | (threadFlags[thread] & 0x20) << 3;
		threadFlags[thread] |= 0x20;
		return saved;
	}

	public static void restoreThread(int saved) {
		thread = saved & 0xF;
		threadFlags[thread] = threadFlags[thread] & ~0x20 | saved >> 3 & 0x20;
	}

	/** Clears a thread's slot; callers count threadCount. */
	public static void releaseThread(int target) {
		threadTimers[target] = -1;
		threadTargets[target] = -1;
		threadPositions[target] = -1;
		threadCounters[target] = 0;
		threadFlags[target] = 0;
		threadArgs[target] = 0;
	}

	/** A signal counts value towards the wait of a thread waiting in mode 2; others ignore it. */
	public static void signalThread(int target, int value) {
		if ((threadFlags[target] & 0x1C) == 8) {
			threadTimers[target] += value;
		}
	}

	public static short readArg() {
		return (short) pop(thread);
	}

	public static void setResult(int result) {
		push(thread, (short) result);
	}

	// ---- D. Menus, dialogs, settings and sound ----
	public static char[][] itemLabels;
	public static int[] itemTypes;
	public static short[] itemValues;
	public static int[] itemRanges;
	public static int[] itemColors;
	public static boolean[] itemMarked;
	public static int itemCount;
	public static int selectedIndex;
	public static int firstVisible;
	public static int visibleRows;
	public static int cursorRow;
	public static int gridColumns;
	public static int gridRowCount;
	public static boolean dialogDone;
	public static boolean dialogAccepted;
	public static int dialogStyle;
	public static char[] dialogText;
	public static int messageColor;
	public static int textMark = -1;
	public static boolean soundSupported;
	public static boolean musicSuspended;

	/** Paints an open menu or text box over the state that GameLoop.paint drew. */
	private static void paintDialog() {
	}

	public static void setLabel(int item, char[] text, boolean marked) {
	}

	public static void setLabelValue(int item, char[] text, boolean marked, int binding, boolean isFlag) {
	}

	public static void setLabelBox(int item, char[] text, int type, int binding, int min, int max, boolean marked, boolean isFlag) {
	}

	public static void setLabelIcon(int item, char[] text, int binding, boolean marked) {
	}

	public static void clearLabels() {
	}

	public static void setOption(int item, boolean marked) {
	}

	public static int runDialog(int style) {
		return -1;
	}

	public static void showMessage(char[] text, int title, int style) {
	}

	public static void showTextDialog(int text, int title, int style) {
	}

	public static int showQuestion(char[] text, char[][] answers) {
		return 0;
	}

	public static int showChoice(char[] text, int firstAnswer, int secondAnswer) {
		return 0;
	}

	public static void showHint(char[] text) {
	}

	public static void showImage(int id) {
	}

	public static void hideImage() {
	}

	public static void setStyleColor(int style, int color) {
	}

	public static void showBusy(int icon) {
	}

	public static void setInputEnabled(boolean enabled) {
	}

	public static void playMusic(int id) {
	}

	public static void setVolume(boolean music, int volume) {
	}

	public static void setAudioEnabled(boolean music, boolean enabled) {
	}

	public static void resumeMusic() {
	}

	// ---- E. Objects and animations ----
	public static short[][] objects = new short[64][];
	public static short[][] animations;
	public static byte[][] partFlags;
	public static short[][][] partFrames;
	public static short[][] banks;
	public static int bankCount;

	public static void initImageSlots(int count) {
	}

	public static void allocateBanks(int animationCount, int bankSlots, int unused) {
		animations = new short[animationCount][];
		partFlags = new byte[animationCount][];
		partFrames = new short[animationCount][][];
		banks = new short[bankSlots][];
		bankCount = bankSlots;
	}

	public static void setBank(int bank, Image image, DataInputStream data) {
	}

	public static void unloadBank(int bank) {
	}

	public static void loadAnimation(DataInputStream stream, int bank, int index) {
	}

	public static void unloadAnimation(int index) {
	}

	public static int createObject(int type, short[] template, int x, int y) {
		return -1;
	}

	public static void removeObject(int object) {
	}

	public static void finishObject(int object) {
	}

	public static void advanceObject(int object, int steps) {
	}

	public static int getProperty(int object, int property) {
		return 0;
	}

	public static boolean setProperty(int object, int property, int value) {
		return false;
	}

	public static void setPropertyBit(int object, int bit, boolean value) {
	}

	public static int getAttribute(int object, int attribute) {
		return 0;
	}

	public static void setAttribute(int object, int attribute, int value) {
	}

	public static void setObjectFlag(int object, int flag, boolean value) {
	}

	public static void setPosition(int object, int x, int y) {
	}

	public static void moveObjectTo(int object, int target, int unused) {
	}

	public static void linkObjects(int object, int target) {
	}

	public static void setTimer(int object, int time) {
	}

	public static void setAnimation(int object, int animation) {
	}

	public static int channelCount(int object) {
		return 0;
	}

	public static boolean updateChannel(int object, int channel, int unused, int delta) {
		return false;
	}

	public static void updateObject(int object, int delta) {
	}
}
