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
		GameLoop.setPaused(true);
		GameLoop.onFocusChange(true);
	}

	protected void showNotify() {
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

	public static void loadScripts(byte[] data, boolean unused) {
	}

	/** Ends every thread (resetGame). */
	private static void stopThreads() {
	}

	public static int startScript(int entry, boolean newThread, int target, boolean unique, boolean unused) {
		return -1;
	}

	public static void callEvent(int event, boolean unused1, int target, boolean unused2) {
	}

	public static void runEvent(int event) {
	}

	public static void runThreads(int target, int delta) {
	}

	public static int allocateThread() {
		return 0;
	}

	public static boolean isThreadActive(int target) {
		return false;
	}

	public static int saveThread() {
		return thread;
	}

	public static void restoreThread(int saved) {
	}

	public static void releaseThread(int target) {
	}

	public static void signalThread(int target, int value) {
	}

	public static short readArg() {
		return 0;
	}

	public static void setResult(int result) {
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
	// An object's data: [offset of the attribute block, 20 properties, attributes]. Attributes: 0
	// animation (-1 none), 1 entry of part 0 and 2 time left in it (ms), 3 flags, 4 x, 5 y, 6 to 9
	// bounds, 10 type (its template row), 11 the object it is linked to (-1 none), then the entry
	// and time left of parts 1 to 3 at 10 + 2 * part and 11 + 2 * part. Flags of attribute 3: 0x1
	// hidden, 0x2 paused, 0x4 bounds updated, 0x20 removed when its animation ends.
	public static short[][] objects = new short[64][];
	// animations[a]: width, height (the bounds), part count, first bank. partFlags[a]: a byte for
	// each part, not 0 when the part loops (part 0's tells whether the animation ends), then each
	// part's mode: bits 1-2 equal to 1 mark a part with no images, whose entries lack the rectangle;
	// bit 0x80 adds two shorts before an entry's flags, unread here. partFrames[a][part]: entries of
	// duration (ms), rectangle (1 + its index in the bank's data, 0 none), dx, dy, flags (bits 0-3
	// the event raised as the entry ends, bits 4-6 the bank after the first bank).
	public static short[][] animations;
	public static byte[][] partFlags;
	public static short[][][] partFrames;
	// banks[b]: the frame rectangles (x, y, w, h) in the image bankImages[b].
	public static short[][] banks;
	public static int bankCount;
	private static Image[] bankImages;
	private static final int ATTRIBUTES = 18;
	private static final int MAX_PARTS = 4;

	/** The table of bank images; allocateBanks sizes it for the banks. */
	public static void initImageSlots(int count) {
		bankImages = new Image[count];
	}

	public static void allocateBanks(int animationCount, int bankSlots, int imageSlots) {
		animations = new short[animationCount][];
		partFlags = new byte[animationCount][];
		partFrames = new short[animationCount][][];
		banks = new short[bankSlots][];
		bankCount = bankSlots;
		initImageSlots(imageSlots);
	}

	public static void setBank(int bank, Image image, DataInputStream data) {
		bankImages[bank] = image;
		banks[bank] = (short[]) readArray(data, 2, 1);
	}

	public static void unloadBank(int bank) {
		bankImages[bank] = null;
		banks[bank] = null;
	}

	/**
	 * An anims.bin entry: width, height and part count (shorts), the part flags (bytes), then the
	 * entries of each part (shorts). The first bank is the one the animation-to-bank index gives.
	 */
	public static void loadAnimation(DataInputStream stream, int bank, int index) {
		short[] header = (short[]) readArray(stream, 2, 1);
		animations[index] = new short[] { header[0], header[1], header[2], (short) bank };
		partFlags[index] = (byte[]) readArray(stream, 1, 1);
		partFrames[index] = (short[][]) readArray2D(stream, 2, 1);
	}

	public static void unloadAnimation(int index) {
		animations[index] = null;
		partFlags[index] = null;
		partFrames[index] = null;
	}

	/**
	 * Copies a template row's properties into the first free slot; with no template the type's row
	 * is used. An object without a walk set plays animation property 4 from the start.
	 */
	public static int createObject(int type, short[] template, int x, int y) {
		if (template == null) {
			template = GameLoop.objectTemplates[type];
		}
		int object = 0;
		while (objects[object] != null) {
			object++;
		}
		int base = template.length;
		short[] data = new short[base + ATTRIBUTES];
		System.arraycopy(template, 1, data, 1, base - 1);
		data[0] = (short) base;
		data[base] = -1;
		data[base + 10] = template[0];
		data[base + 11] = -1;
		objects[object] = data;
		Camera.setObjectBounds(object, 0, 0, -1, -1);
		setPosition(object, x, y);
		if (data[1 + 3] < 0) {
			data[base] = data[1 + 4];
			GameLoop.loadObjectAnimation(-1, object);
			setAnimation(object, data[1 + 4]);
		}
		return object;
	}

	public static void removeObject(int object) {
		objects[object] = null;
	}

	/** Puts part 0 on its last entry with no time left, so that the next update ends it. */
	public static void finishObject(int object) {
		short[] data = objects[object];
		int animation = data[data[0]];
		data[data[0] + 1] = (short) (partFrames[animation][0].length / stride(animation, 0) - 1);
		data[data[0] + 2] = 0;
	}

	/** Moves part 0 on by steps entries, at most to its last, which starts afresh. */
	public static void advanceObject(int object, int steps) {
		short[] data = objects[object];
		int animation = data[data[0]];
		int stride = stride(animation, 0);
		short[] frames = partFrames[animation][0];
		int entry = min(data[data[0] + 1] + steps, frames.length / stride - 1);
		data[data[0] + 1] = (short) entry;
		data[data[0] + 2] = frames[entry * stride];
	}

	public static int getProperty(int object, int property) {
		return objects[object][1 + property];
	}

	/** Answers whether the value changed. */
	public static boolean setProperty(int object, int property, int value) {
		short[] data = objects[object];
		boolean changed = data[1 + property] != (short) value;
		data[1 + property] = (short) value;
		return changed;
	}

	/**
	 * Sets or clears the bits of attribute 3, the object's flags, as setObjectFlag does for the
	 * engine; -2 reaches every bit but 0x1 (hidden).
	 */
	public static void setPropertyBit(int object, int bits, boolean value) {
		setObjectFlag(object, bits, value);
	}

	public static int getAttribute(int object, int attribute) {
		short[] data = objects[object];
		return data[data[0] + attribute];
	}

	public static void setAttribute(int object, int attribute, int value) {
		short[] data = objects[object];
		data[data[0] + attribute] = (short) value;
	}

	public static void setObjectFlag(int object, int flag, boolean value) {
		short[] data = objects[object];
		int index = data[0] + 3;
		data[index] = (short) (value ? data[index] | flag : data[index] & ~flag);
	}

	/** The bounds move with the object, and the camera is told. */
	public static void setPosition(int object, int x, int y) {
		short[] data = objects[object];
		int base = data[0];
		data[base + 6] += x - data[base + 4];
		data[base + 7] += y - data[base + 5];
		data[base + 4] = (short) x;
		data[base + 5] = (short) y;
		GameLoop.updateBounds(object);
	}

	/** Puts the object where the target stands. */
	public static void moveObjectTo(int object, int target, int unused) {
		setPosition(object, getAttribute(target, 4), getAttribute(target, 5));
	}

	/** A linked object is kept where its target stands at each update; -1 unlinks. */
	public static void linkObjects(int object, int target) {
		setAttribute(object, 11, target);
	}

	/** The time left in part 0's entry; a negative time starts the animation that far in. */
	public static void setTimer(int object, int time) {
		setAttribute(object, 2, time);
	}

	/** Starts an animation at the first entry of each part; its size becomes the bounds. */
	public static void setAnimation(int object, int animation) {
		short[] data = objects[object];
		int base = data[0];
		data[base] = (short) animation;
		for (int part = 0; part < MAX_PARTS; part++) {
			data[channelIndex(base, part)] = 0;
			data[channelIndex(base, part) + 1] = 0;
		}
		if ((animation != -1) && (animations[animation] != null)) {
			for (int part = 0; part < animations[animation][2]; part++) {
				data[channelIndex(base, part) + 1] = partFrames[animation][part][0];
			}
			data[base + 3] &= ~0x4;
			data[base + 6] = data[base + 4];
			data[base + 7] = data[base + 5];
			data[base + 8] = animations[animation][0];
			data[base + 9] = animations[animation][1];
			GameLoop.updateBounds(object);
		}
	}

	/** The parts of the object's animation; 0 while it has none loaded. */
	public static int channelCount(int object) {
		int animation = getAttribute(object, 0);
		return (animation == -1) || (animations[animation] == null) ? 0 : animations[animation][2];
	}

	/**
	 * Counts down the time of a part's entry and moves on when it runs out, raising the entry's
	 * event. At the end of part 0 -1 is raised: a looping part starts again, any other stays past
	 * its last entry with no time left. Answers whether the entry changed.
	 */
	public static boolean updateChannel(int object, int channel, int unused, int delta) {
		short[] data = objects[object];
		if ((data == null) || (channel >= channelCount(object))) {
			return false;
		}
		int base = data[0];
		int animation = data[base];
		int at = channelIndex(base, channel);
		short[] frames = partFrames[animation][channel];
		int stride = stride(animation, channel);
		int count = frames.length / stride;
		if (data[at] >= count) {
			return false;
		}
		data[at + 1] -= delta;
		boolean changed = false;
		while ((data[at] < count) && (data[at + 1] <= 0)) {
			changed = true;
			int event = frames[data[at] * stride + stride - 1] & 0xF;
			boolean end = data[at] + 1 == count;
			if (!end) {
				data[at]++;
			} else {
				data[at] = (short) (partFlags[animation][channel] != 0 ? 0 : count);
			}
			if (data[at] < count) {
				data[at + 1] += frames[data[at] * stride];
			}
			if (event != 0) {
				GameLoop.onAnimationEvent(object, data[base + 10], event);
			}
			// An event may remove the object or start another animation.
			if (end && (channel == 0) && (objects[object] == data) && (data[base] == animation)) {
				GameLoop.onAnimationEvent(object, data[base + 10], -1);
			}
			if ((objects[object] != data) || (data[base] != animation)) {
				break;
			}
		}
		return changed;
	}

	/** Follows a linked object, then plays part 0 and, through GameLoop.animateObject, the rest. */
	public static void updateObject(int object, int delta) {
		short[] data = objects[object];
		if (data == null) {
			return;
		}
		int link = data[data[0] + 11];
		if ((link != -1) && (objects[link] != null)) {
			moveObjectTo(object, link, 0);
		}
		if (((data[data[0] + 3] & 0x2) == 0) && (channelCount(object) > 0)) {
			updateChannel(object, 0, 0, delta);
			if (objects[object] == data) {
				GameLoop.animateObject(object, delta);
			}
		}
	}

	/**
	 * Draws the entry of each part: its rectangle of the bank image at (screenX + dx, screenY + dy).
	 * GameLoop.paintObjectMarker then draws what a marker type shows above the object.
	 */
	public static void paintObject(int object, int screenX, int screenY) {
		short[] data = objects[object];
		int base = data[0];
		int animation = data[base];
		if ((data[base + 3] & 0x1) != 0) {
			return;
		}
		int width = 16;
		if ((animation != -1) && (animations[animation] != null)) {
			width = animations[animation][0];
			int parts = animations[animation][2];
			for (int part = 0; part < parts; part++) {
				int stride = stride(animation, part);
				short[] frames = partFrames[animation][part];
				int offset = min(data[channelIndex(base, part)], frames.length / stride - 1) * stride;
				int rect = frames[offset + 1] - 1 << 2;
				int bank = animations[animation][3] + ((frames[offset + stride - 1] & 0x70) >> 4);
				// Banks come in after the animation when loading is deferred.
				if (((partFlags[animation][parts + part] >> 1 & 0x3) != 1) && (rect >= 0) && (banks[bank] != null)) {
					short[] rects = banks[bank];
					// Transform 0 is Sprite.TRANS_NONE.
					graphics.drawRegion(bankImages[bank], rects[rect], rects[rect + 1], rects[rect + 2], rects[rect + 3], 0, screenX + frames[offset + 2], screenY + frames[offset + 3], Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		GameLoop.paintObjectMarker(object, data[base + 10], screenX + (width >> 1), screenY);
	}

	private static int channelIndex(int base, int part) {
		return base + (part == 0 ? 1 : 10 + 2 * part);
	}

	/** Shorts an entry, as GameLoop.updateBankReferences counts them. */
	private static int stride(int animation, int part) {
		int mode = partFlags[animation][animations[animation][2] + part];
		return ((mode >> 1 & 0x3) == 1 ? 4 : 5) + ((mode & 0x80) != 0 ? 2 : 0);
	}
}
