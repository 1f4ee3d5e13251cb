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
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
	// ---- Canvas, loop, keys, state, resources, records, variables ----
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
		initDialogs();
		resetFrameTimer();
		while (running) {
			long start = System.currentTimeMillis();
			frameDelta = countFrame(start);
			GameLoop.update(frameDelta);
			repaintNow();
			if (exitRequested) {
				running = false;
				((MainMIDlet) GameLoop.getMidlet()).exitRequested();
				return;
			}
			// About 60 ms a frame, GameLoop's frame unit.
			sleep((int) (60 - (System.currentTimeMillis() - start)));
		}
	}

	/** A frame that starts now: answers the time since the last one, which counts as play time. */
	private static int countFrame(long now) {
		int delta = (int) (now - frameTime);
		frameTime = now;
		playTime += delta;
		sessionTime += delta;
		return delta;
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
		if ((code != 0) && inputEnabled) {
			keyCode = code;
			keyRepeat = 0;
			GameLoop.handleSoftKeys();
		}
	}

	protected void keyRepeated(int key) {
		int code = toKeyCode(key);
		// Codes with bit 0x40000000 in GameLoop.inputCodes repeat while held.
		if ((code != 0) && inputEnabled && ((GameLoop.inputCodes[code] & 0x40000000) != 0)) {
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
		return GameLoop.getMidlet().getAppProperty(name);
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
	 * An archive is a short entry count, count + 1 int offsets from the first entry, then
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
		Object array = elementSize == 1 ? new byte[rows.length][] : elementSize == 2 ? new short[rows.length][] : new int[rows.length][];
		for (int index = 0; index < rows.length; index++) {
			((Object[]) array)[index] = readArray(stream, elementSize, countSize);
		}
		return array;
	}

	public static Object readArray3D(DataInputStream stream, int elementSize, int countSize) {
		Object[] rows = readRows(stream, countSize);
		Object array = elementSize == 1 ? new byte[rows.length][][] : elementSize == 2 ? new short[rows.length][][] : new int[rows.length][][];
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
		try {
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} finally {
			store.closeRecordStore();
			recordBuffer = null;
		}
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

	// ---- Fonts, text layout, texts and languages ----
	public static int[] fontColors;
	public static int[] fontShadows;
	public static StringBuffer textBuffer = new StringBuffer();
	// A font is a sheet of white glyphs (fonts.bin, see tools/FontSheet) kept as ARGB pixels and
	// recoloured on demand; glyphX and glyphWidths give each char's place on it (width 0: none).
	private static int[][] fontPixels;
	private static int[] sheetWidths;
	private static int[] fontAscents;
	private static int[] fontDescents;
	private static int[][] glyphX;
	private static int[][] glyphWidths;
	// The last 16 colours of each font's sheet, replaced in turn.
	private static int[][] sheetColors;
	private static Image[][] coloredSheets;
	private static int[] nextSheet;
	private static char[][] texts = new char[0][];
	private static char[] template = new char[0];
	private static String[] textParams = new String[10];
	private static int language = -1;
	private static String[] languageFiles;
	private static int[] languageEntries;

	/**
	 * Reads the language index (t.bin entry 0: a count, then each language's title image resource
	 * and entry) and the default texts, then selects the language kept in the "config" record.
	 */
	private static void initTexts() {
		try {
			DataInputStream index = GameLoop.openTextIndex();
			languageFiles = new String[index.readUnsignedByte()];
			languageEntries = new int[languageFiles.length];
			for (int entry = 0; entry < languageFiles.length; entry++) {
				languageFiles[entry] = index.readUTF();
				languageEntries[entry] = index.readShort();
			}
		} catch (Exception e) {
			throw new RuntimeException("bad text index");
		}
		GameLoop.loadDefaultTexts();
		int saved = GameLoop.loadLanguage();
		if (saved >= 0) {
			GameLoop.selectLanguage(saved);
		}
	}

	public static void initFonts(int count) {
		fontColors = new int[count];
		fontShadows = new int[count];
		fontPixels = new int[count][];
		sheetWidths = new int[count];
		fontAscents = new int[count];
		fontDescents = new int[count];
		glyphX = new int[count][256];
		glyphWidths = new int[count][256];
		sheetColors = new int[count][16];
		coloredSheets = new Image[count][16];
		nextSheet = new int[count];
	}

	/** The data: ascent, descent (bytes), a glyph count (short), then char, x (shorts), width (byte). */
	public static void setFont(int font, Image image, byte[] data) {
		int w = image.getWidth();
		fontPixels[font] = new int[w * image.getHeight()];
		image.getRGB(fontPixels[font], 0, w, 0, 0, w, image.getHeight());
		sheetWidths[font] = w;
		coloredSheets[font] = new Image[16];
		try {
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
			fontAscents[font] = stream.readByte();
			fontDescents[font] = stream.readByte();
			for (int count = stream.readShort(); count > 0; count--) {
				char c = stream.readChar();
				glyphX[font][c] = stream.readShort();
				glyphWidths[font][c] = stream.readByte();
			}
		} catch (Exception e) {
			throw new RuntimeException("bad font");
		}
	}

	public static void setFontColor(int font, int color) {
		fontColors[font] = color;
	}

	public static int fontAscent(int font) {
		return fontAscents[font];
	}

	public static int fontDescent(int font) {
		return fontDescents[font];
	}

	public static int charWidth(int font, char c, boolean unused) {
		return c < 256 ? glyphWidths[font][c] : 0;
	}

	/** The width of mark glyph n of font 0: 0 up arrow \u00a6, 1 down arrow, ... 6 alert \u00ac. */
	public static int glyphWidth(int glyph) {
		return charWidth(0, (char) (0xA6 + glyph), false);
	}

	public static int textWidth(int font, char[] text, int offset, int length) {
		int width = 0;
		for (int index = offset; index < offset + length; index++) {
			width += charWidth(font, text[index], false);
		}
		return width;
	}

	/** Draws in the font's colour; x and y are the top-left corner. */
	public static void drawChars(int font, char[] text, int offset, int length, int x, int y) {
		drawRun(font, text, offset, length, x, y, fontColors[font]);
	}

	/** At least digits digits, padded with zeros. */
	public static void drawNumber(int font, int value, int digits, int x, int y, boolean unused1, boolean unused2) {
		StringBuffer number = new StringBuffer(String.valueOf(value));
		while (number.length() < digits) {
			number.insert(0, '0');
		}
		char[] chars = number.toString().toCharArray();
		drawChars(font, chars, 0, chars.length, x, y);
	}

	/**
	 * Draws the lines of the layout's page from y down. Anchor 0 starts each line at x, 1 centres
	 * it within the layout width (entry 5) from x, 9 centres it on x. Colour 16711935 means no
	 * override: each char takes the colour of its run ((start << 16) + length, colour, as
	 * GameLoop.parseColorCodes makes them), else the font colour.
	 */
	public static void drawText(int x, int y, int color, int anchor, char[] text, int[] layout, int[] colors) {
		int font = layout[13];
		int last = min(layout[3] + layout[2], layout[0]);
		for (int line = layout[3]; line < last; line++) {
			int start = layout[15 + 2 * line];
			int end = layout[16 + 2 * line];
			int lineX = x;
			if (anchor != 0) {
				int lineWidth = textWidth(font, text, start, end - start);
				lineX = (anchor & 8) != 0 ? x - (lineWidth >> 1) : x + (layout[5] - lineWidth >> 1);
			}
			for (int index = start; index < end;) {
				int runColor = color != 16711935 ? color : fontColors[font];
				int runEnd = end;
				for (int run = 0; (color == 16711935) && (colors != null) && (run < colors.length); run += 2) {
					int runStart = colors[run] >> 16;
					if (index < runStart) {
						runEnd = min(end, runStart);
						break;
					}
					if (index < runStart + (colors[run] & 0xFFFF)) {
						runColor = colors[run + 1];
						runEnd = min(end, runStart + (colors[run] & 0xFFFF));
						break;
					}
				}
				lineX = drawRun(font, text, index, runEnd - index, lineX, y, runColor);
				index = runEnd;
			}
			y += layout[1];
		}
	}

	/** Draws the glyphs' shadows (fontShadows, one pixel down and right), then the glyphs. */
	private static int drawRun(int font, char[] text, int offset, int length, int x, int y, int color) {
		int end = x;
		for (int pass = 0; pass < 2; pass++) {
			Image sheet = coloredSheet(font, pass == 0 ? fontShadows[font] : color);
			end = x;
			for (int index = offset; index < offset + length; index++) {
				char c = text[index];
				int w = charWidth(font, c, false);
				if (w > 0) {
					graphics.drawRegion(sheet, glyphX[font][c], 0, w, sheet.getHeight(), 0, end + 1 - pass, y + 1 - pass, Graphics.TOP | Graphics.LEFT);
				}
				end += w;
			}
		}
		return end;
	}

	private static Image coloredSheet(int font, int color) {
		color &= 0xFFFFFF;
		for (int slot = 0; slot < 16; slot++) {
			if ((coloredSheets[font][slot] != null) && (sheetColors[font][slot] == color)) {
				return coloredSheets[font][slot];
			}
		}
		int[] pixels = new int[fontPixels[font].length];
		for (int index = 0; index < pixels.length; index++) {
			pixels[index] = fontPixels[font][index] & 0xFF000000 | color;
		}
		int slot = nextSheet[font];
		nextSheet[font] = (slot + 1) % 16;
		sheetColors[font][slot] = color;
		return coloredSheets[font][slot] = Image.createRGBImage(pixels, sheetWidths[font], pixels.length / sheetWidths[font], true);
	}

	/**
	 * Breaks text into lines no wider than maxWidth, at a backslash or the separator, else at the
	 * last space (dropped) or before the char that does not fit. Entries: 0 line count, 1 line
	 * height (ascent + descent + spacing), 2 lines a page, 3 first line shown, 5 the layout width,
	 * 7 page height, 8 whole height, 13 font, 14 the first char shown; from 15 each line's start
	 * and end.
	 */
	public static int[] layoutText(char[] text, char separator, int maxWidth, int maxHeight, int font, int spacing, boolean unused) {
		int[] layout = new int[17 + 2 * text.length];
		int lines = 0;
		int start = 0;
		int space = -1;
		int width = 0;
		for (int index = 0; index <= text.length;) {
			char c = index < text.length ? text[index] : '\\';
			if ((c == '\\') || (c == separator)) {
				layout[15 + 2 * lines] = start;
				layout[16 + 2 * lines++] = index;
				start = ++index;
				space = -1;
				width = 0;
				continue;
			}
			if (c == ' ') {
				space = index;
			}
			width += charWidth(font, c, false);
			if ((width > maxWidth) && (index > start)) {
				int end = space > start ? space : index;
				layout[15 + 2 * lines] = start;
				layout[16 + 2 * lines++] = end;
				index = start = end == space ? space + 1 : end;
				space = -1;
				width = 0;
				continue;
			}
			index++;
		}
		int lineHeight = fontAscent(font) + fontDescent(font) + spacing;
		layout[0] = lines;
		layout[1] = lineHeight;
		layout[2] = min(max(1, (maxHeight + spacing) / lineHeight), lines);
		layout[5] = maxWidth;
		layout[7] = layout[2] * lineHeight - spacing;
		layout[8] = lines * lineHeight - spacing;
		layout[13] = font;
		return layout;
	}

	public static boolean isLastPage(int[] layout) {
		return layout[3] + layout[2] >= layout[0];
	}

	/** The last page is a full one, ending at the last line. */
	public static void nextPage(char[] text, int[] layout) {
		layout[3] = min(layout[3] + layout[2], layout[0] - layout[2]);
		layout[14] = layout[15 + 2 * layout[3]];
	}

	public static void previousPage(char[] text, int[] layout) {
		layout[3] = max(0, layout[3] - layout[2]);
		layout[14] = layout[15 + 2 * layout[3]];
	}

	/**
	 * A t.bin texts entry: its language (short, -1 for the texts of every language), a count
	 * (short), then each text's id (short) and text (UTF). The texts replace those of the same ids.
	 */
	public static void loadTexts(DataInputStream stream) {
		try {
			int loaded = stream.readShort();
			for (int count = stream.readShort(); count > 0; count--) {
				int id = stream.readShort();
				if (id >= texts.length) {
					char[][] grown = new char[id + 64][];
					System.arraycopy(texts, 0, grown, 0, texts.length);
					texts = grown;
				}
				texts[id] = stream.readUTF().toCharArray();
			}
			if (loaded >= 0) {
				language = loaded;
			}
		} catch (Exception e) {
			throw new RuntimeException("bad texts");
		}
	}

	/** Id -2 is the text built in textBuffer; an id without a text answers an empty one. */
	public static char[] getText(int id) {
		if (id == -2) {
			char[] built = new char[textBuffer.length()];
			textBuffer.getChars(0, built.length, built, 0);
			return built;
		}
		return (id >= 0) && (id < texts.length) && (texts[id] != null) ? texts[id] : new char[0];
	}

	public static void clearTextParams() {
		for (int index = 0; index < textParams.length; index++) {
			textParams[index] = null;
		}
		template = new char[0];
		textBuffer.setLength(0);
	}

	/** Text id becomes the template, or with asParam the first parameter not yet set. */
	public static void selectTextTemplate(int id, boolean asParam) {
		if (asParam) {
			int index = 0;
			while (textParams[index] != null) {
				index++;
			}
			textParams[index] = new String(getText(id));
		} else {
			template = getText(id);
		}
		buildText();
	}

	public static void setTextParam(int index, String value) {
		textParams[index] = value;
		buildText();
	}

	public static void setTextParam(int index, char[] value) {
		setTextParam(index, new String(value));
	}

	/** Writes the template into textBuffer, "%n" giving parameter n (nothing while it is unset). */
	private static void buildText() {
		textBuffer.setLength(0);
		for (int index = 0; index < template.length; index++) {
			char c = template[index];
			if ((c == '%') && (index + 1 < template.length) && (template[index + 1] >= '0') && (template[index + 1] <= '9')) {
				String param = textParams[template[++index] - '0'];
				if (param != null) {
					textBuffer.append(param);
				}
			} else {
				textBuffer.append(c);
			}
		}
	}

	public static int languageCount() {
		return languageFiles.length;
	}

	/** -1 until a language's texts are loaded. */
	public static int selectedLanguage() {
		return language;
	}

	/** The resource holding the title image of the chosen language (language 0 while none is). */
	public static char[] languageImageFile(int unused) {
		return languageFiles[max(language, 0)].toCharArray();
	}

	public static int languageImageEntry(int unused) {
		return languageEntries[max(language, 0)];
	}

	// ---- Script engine ----
	// scripts.bin and the language are described at the top of tools/ScriptCompiler.java. Script n
	// starts at code position n * 5. Sixteen threads, each with a stack of ints:
	// threadFlags: 0x1 in use, 0x2 suspended, 0x1C the wait mode << 2, 0x20 held by saveThread (it
	// does not run until restoreThread); threadPositions: the code position (-1 ends the thread);
	// threadStackDepths: the stack depth; threadEntries: the entry the thread started at;
	// threadTimers: what a wait has counted (milliseconds for mode 1, signals for mode 2);
	// threadArgs: the wait's argument. pendingEvents is above 0 from loadScripts until script 0's
	// first turn (the next runThreads over all threads). Wait modes: 1 sleeps threadArgs
	// milliseconds, 2 waits for signals adding up to threadArgs, 3 waits for a pointer press (fire),
	// 4 waits for key threadArgs (0 any key); a mode that GameLoop.isActionBlocked blocks ends at
	// once.
	public static int thread;
	public static int threadCount;
	public static int[] threadTimers = new int[16];
	public static int[] threadEntries = new int[16];
	public static int[] threadPositions = new int[16];
	public static int[] threadStackDepths = new int[16];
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
		threadEntries[0] = 0;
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
				if (((threadFlags[index] & 0x1) != 0) && (threadEntries[index] == entry)) {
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
			threadEntries[target] = entry;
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
			return threadStackDepths[index] > 0 ? pop(index) : -1;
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
		stacks[index][threadStackDepths[index]++] = value;
	}

	private static int pop(int index) {
		return stacks[index][--threadStackDepths[index]];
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
		threadEntries[target] = -1;
		threadPositions[target] = -1;
		threadStackDepths[target] = 0;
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

	// ---- Menus, dialogs, settings and sound ----
	// Room for 64 menu items; a bound item's flag or variable index is in itemBindings.
	public static char[][] itemLabels = new char[64][];
	public static int[] itemTypes = new int[64];
	public static short[] itemValues = new short[64];
	public static int[] itemRanges = new int[64];
	public static int[] itemColors = new int[64];
	public static boolean[] itemMarked = new boolean[64];
	private static int[] itemBindings = new int[64];
	private static boolean[] itemFlags = new boolean[64];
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
	public static int messageColor = -16731968;
	public static int textMark = -1;
	public static boolean soundSupported;
	public static boolean musicSuspended;
	private static boolean inputEnabled = true;
	/** 0 no dialog, 1 a menu (paintMenu), 2 a text box (paintTextBox). */
	private static int dialogKind;
	private static int dialogAnswer;
	private static boolean settingsChanged;
	private static int iconCount;
	private static char[] hintText;
	private static int[] hintLayout;
	private static Image shownImage;
	private static Image busyImage;
	private static Player musicPlayer;
	private static Player soundPlayer;
	private static int musicId = -1;
	private static int musicVolume = 100;
	private static int soundVolume = 100;

	/**
	 * Start of the menus and sound, after GameLoop.init has set the fonts and before the first
	 * script runs: the menu metrics and back key 11, the settings from the "config" record, and
	 * whether the host plays the game's sounds (a player for sound 0 can be made).
	 */
	private static void initDialogs() {
		GameLoop.initMenu();
		GameLoop.loadSettings();
		Player probe = createPlayer(0, false, 0);
		if (soundSupported = probe != null) {
			probe.close();
		}
	}

	/**
	 * Over the state that GameLoop.paint drew: the shown image centred, then an open menu or text
	 * box, or else the hint at the top, and the busy mark last.
	 */
	private static void paintDialog() {
		graphics.setClip(0, 0, width, height);
		if (shownImage != null) {
			graphics.drawImage(shownImage, width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
		}
		if (dialogKind == 1) {
			GameLoop.paintMenu();
		} else if (dialogKind == 2) {
			GameLoop.paintTextBox();
		} else if (hintText != null) {
			GameLoop.paintBorderedPanel(graphics, 0, 0, 0, 0, width, hintLayout[7] + 5);
			setFontColor(0, messageColor);
			drawText(2, 2, 16711935, 1, hintText, hintLayout, null);
		}
		if (busyImage != null) {
			graphics.setClip(0, 0, width, height);
			graphics.drawImage(busyImage, iconX, iconY, Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void setLabel(int item, char[] text, boolean marked) {
		putItem(item, text, 0, marked);
	}

	/** A check box (type 1): checked when its flag is set or its variable is 1. */
	public static void setCheckBox(int item, char[] text, boolean marked, int binding, boolean isFlag) {
		putItem(item, text, 1, marked);
		bindItem(item, binding, isFlag);
	}

	/** A slider (type 2 with a bar, 3 without) from min to max. */
	public static void setSlider(int item, char[] text, int type, int binding, int min, int max, boolean marked, boolean isFlag) {
		putItem(item, text, type, marked);
		itemRanges[item] = (min & 0xFFFF) | (max << 16);
		bindItem(item, binding, isFlag);
	}

	/** An icon choice (type 4, icon lists only): its variable runs from -1 to the icon count - 2. */
	public static void setLabelIcon(int item, char[] text, int binding, boolean marked) {
		putItem(item, text, 4, marked);
		bindItem(item, binding, false);
	}

	/** Items are numbered by the script; the count is the highest item set plus one. */
	private static void putItem(int item, char[] text, int type, boolean marked) {
		itemLabels[item] = text;
		itemTypes[item] = type;
		itemMarked[item] = marked;
		itemColors[item] = -1;
		if (item >= itemCount) {
			itemCount = item + 1;
		}
	}

	private static void bindItem(int item, int binding, boolean isFlag) {
		itemBindings[item] = binding;
		itemFlags[item] = isFlag;
	}

	/** A new menu starts at its first item; running the same items again keeps the selection. */
	public static void clearLabels() {
		itemCount = 0;
		selectedIndex = 0;
		firstVisible = 0;
	}

	/** A marked item is greyed out and cannot be chosen. */
	public static void setOption(int item, boolean marked) {
		itemMarked[item] = marked;
	}

	/**
	 * Shows the items (style 0 a list, 1 a grid, 6 an icon list) and answers the chosen item, or
	 * -1 for the back key. Bound items show their flag or variable and write it as it changes;
	 * a dialog that changed any keeps the settings in the "config" record.
	 */
	public static int runDialog(int style) {
		settingsChanged = false;
		for (int item = 0; item < itemCount; item++) {
			if (itemTypes[item] != 0) {
				itemValues[item] = itemFlags[item] ? (short) (GameLoop.readFlag(itemBindings[item]) ? 1 : 0) : GameLoop.readVariable(itemBindings[item]);
			}
		}
		int answer = openMenu(style);
		// The language menu (flag 23) selects the chosen language.
		if (getFlag(23) && (answer >= 0)) {
			GameLoop.selectLanguage(answer);
		}
		if (settingsChanged) {
			GameLoop.saveSettings();
		}
		return answer;
	}

	/**
	 * Style 3, two buttons over a text box, blinks its selected button (gameMode 2); the other
	 * menus hold a battle under them (gameMode 0).
	 */
	private static int openMenu(int style) {
		dialogStyle = style;
		gridRowCount = 0;
		baseState = previousState = GameLoop.switchState(2, style == 3 ? 2 : 0);
		if (style == 6) {
			Image strip = loadImage("/g.bin", 0, 0, 0);
			iconCount = strip.getWidth() / strip.getHeight();
		}
		if (selectedIndex >= itemCount) {
			selectedIndex = 0;
		}
		if (style != 3) {
			GameLoop.onSelectionChanged();
		}
		GameLoop.refreshGrid();
		GameLoop.layoutMenu();
		cursorRow = rowOf(selectedIndex);
		return waitDialog(1);
	}

	/** The grid row of an item, filled as GameLoop.layoutMenu fills the grid; a list's row is the item. */
	private static int rowOf(int item) {
		if (dialogStyle != 1) {
			return item;
		}
		int row = 0;
		int column = 0;
		for (int index = 0; index < item; index++) {
			if ((row < gridRowCount - 1) && (itemCount - index > gridColumns - column)) {
				row++;
			} else {
				row = 0;
				column++;
			}
		}
		return row;
	}

	/**
	 * Blocks until the dialog is done: keys are handled as they come, and each frame runs
	 * GameLoop.tick and a repaint. Dialog time counts as play time. On closing, the text and hint
	 * are cleared and the state under the dialog comes back.
	 */
	private static int waitDialog(int kind) {
		dialogKind = kind;
		dialogDone = false;
		dialogAccepted = false;
		dialogAnswer = -1;
		while (!dialogDone) {
			if (keyCode != 0) {
				if (kind == 2) {
					GameLoop.scrollText(0, 2);
				} else {
					menuKey(keyCode);
				}
				clearKey();
			}
			long now = System.currentTimeMillis();
			GameLoop.tick(countFrame(now));
			repaintNow();
			sleep((int) (60 - (System.currentTimeMillis() - now)));
		}
		dialogKind = 0;
		hintText = null;
		GameLoop.showText(null, 2, 0);
		GameLoop.resumePreviousState();
		return dialogAnswer;
	}

	/**
	 * The back key answers -1, fire (or the left soft key) the selected item. In a list up and
	 * down move with wrap, left and right change the item's check box, slider or icon; in a grid
	 * up and down step through the items and left and right go along the row. With two buttons
	 * each soft key answers its own button, left and right select one and up and down page the
	 * text.
	 */
	private static void menuKey(int key) {
		int item = selectedIndex;
		if (dialogStyle == 3) {
			if ((key == 10) || (key == 11)) {
				selectedIndex = key - 10;
				chooseItem();
			} else if ((key == 4) || (key == 2)) {
				selectedIndex = key == 4 ? 0 : 1;
			} else if (key == 9) {
				chooseItem();
			} else {
				GameLoop.handleMenuScroll();
			}
			return;
		}
		if (key == backKey) {
			dialogDone = true;
		} else if ((key == 9) || (key == 10)) {
			if (!itemMarked[item]) {
				chooseItem();
			}
		} else if ((key == 1) || (key == 3)) {
			GameLoop.handleMenuScroll();
			selectedIndex = (item + (key == 3 ? 1 : itemCount - 1)) % itemCount;
		} else if ((key == 4) || (key == 2)) {
			if (dialogStyle == 1) {
				selectedIndex = key == 2 ? GameLoop.nextGridItem(item) : GameLoop.previousGridItem(item);
			} else {
				changeItem(item, key == 2 ? 1 : -1);
			}
		}
		if (selectedIndex != item) {
			cursorRow = rowOf(selectedIndex);
			GameLoop.onSelectionChanged();
		}
	}

	private static void chooseItem() {
		clearKey();
		GameLoop.blinkSelection();
		dialogAnswer = selectedIndex;
		dialogDone = true;
	}

	/**
	 * A check box toggles, a slider steps by GameLoop.sliderStep within its range and an icon
	 * choice wraps round its icons. A held key steps only sliders.
	 */
	private static void changeItem(int item, int direction) {
		int type = itemTypes[item];
		if ((type == 0) || ((keyRepeat > 0) && GameLoop.isNotSlider(type))) {
			return;
		}
		int value = itemValues[item];
		if (type == 1) {
			value = value == 1 ? 0 : 1;
		} else if (type == 4) {
			if ((value += direction) < -1) {
				value = iconCount - 2;
			} else if (value > iconCount - 2) {
				value = -1;
			}
		} else {
			value += direction * GameLoop.sliderStep();
			int min = itemRanges[item] & 0xFFFF;
			int max = itemRanges[item] >> 16;
			value = value < min ? min : value > max ? max : value;
		}
		if (value != itemValues[item]) {
			itemValues[item] = (short) value;
			if (itemFlags[item]) {
				GameLoop.changeFlag(itemBindings[item], value == 1, true);
			} else {
				GameLoop.changeVariable(itemBindings[item], value, true);
			}
			settingsChanged = true;
		}
	}

	/** A message box (GameLoop.showText type 2) paged by the keys until done; title -1 keeps setTitle's. */
	public static void showMessage(char[] text, int title, int style) {
		if (title != -1) {
			GameLoop.setTitle(title, -1, false);
		}
		textMark = -1;
		GameLoop.showText(text, 2, style);
		baseState = previousState = GameLoop.switchState(2, 0);
		waitDialog(2);
	}

	/** Text -2 is the template built in textBuffer (the credits). */
	public static void showTextDialog(int text, int title, int style) {
		showMessage(getText(text), title, style);
	}

	/**
	 * The text above two buttons (style 3); null answers are the yes and no glyphs. Answers 0
	 * for the first answer, 1 for the second. The script's items are kept.
	 */
	public static int showQuestion(char[] text, char[][] answers) {
		char[][] labels = itemLabels;
		int[] types = itemTypes;
		int count = itemCount;
		int selected = selectedIndex;
		itemLabels = answers != null ? answers : new char[][] { GameLoop.yesGlyph, GameLoop.noGlyph };
		itemTypes = new int[2];
		itemCount = 2;
		selectedIndex = 0;
		GameLoop.showText(text, 2, 3);
		int answer = openMenu(3);
		itemLabels = labels;
		itemTypes = types;
		itemCount = count;
		selectedIndex = selected;
		return answer;
	}

	public static int showChoice(char[] text, int firstAnswer, int secondAnswer) {
		return showQuestion(text, new char[][] { getText(firstAnswer), getText(secondAnswer) });
	}

	/**
	 * The hint is the header of the next menu (GameLoop.showText type 0); with no dialog open it
	 * is shown at the top of the screen until the next dialog closes.
	 */
	public static void showHint(char[] text) {
		GameLoop.showText(text, 0, dialogStyle);
		hintLayout = layoutText(text, '\0', width - 4, height >> 1, 0, 0, true);
		hintText = text;
		if ((dialogKind == 1) && (dialogStyle != 3)) {
			GameLoop.layoutMenu();
		}
	}

	public static void showImage(int id) {
		shownImage = GameLoop.getImage(id);
	}

	public static void hideImage() {
		shownImage = null;
	}

	/** Draws an item in its own colour. */
	public static void setItemColor(int item, int color) {
		itemColors[item] = color;
	}

	/** Shows image icon at the status icon's place while the game thread is busy, -1 hides it. */
	public static void showBusy(int icon) {
		busyImage = icon == -1 ? null : GameLoop.getImage(icon);
		repaintNow();
	}

	/** While disabled the canvas drops every key. */
	public static void setInputEnabled(boolean enabled) {
		inputEnabled = enabled;
		clearKey();
	}

	/**
	 * Sounds 0 to 16 play once, replacing the sound before, while flag 2 is set; music (17 up)
	 * loops and is remembered, playing while flag 3 is set.
	 */
	public static void playMusic(int id) {
		if ((id & 0xFF) < 17) {
			closePlayer(soundPlayer);
			soundPlayer = getFlag(2) ? startPlayer(id, false, soundVolume) : null;
			return;
		}
		if ((id != musicId) || (musicPlayer == null)) {
			musicId = id;
			Player old = musicPlayer;
			musicPlayer = null;
			closePlayer(old);
			if (getFlag(3)) {
				musicPlayer = startPlayer(id, true, musicVolume);
			}
		}
	}

	/** Volume 0 to 100, for the music or the sounds. */
	public static void setVolume(boolean music, int volume) {
		if (music) {
			musicVolume = volume;
		} else {
			soundVolume = volume;
		}
		applyVolume(music ? musicPlayer : soundPlayer, volume);
	}

	private static void applyVolume(Player player, int volume) {
		VolumeControl control = player == null ? null : (VolumeControl) player.getControl("VolumeControl");
		if (control != null) {
			control.setLevel(volume);
		}
	}

	/** Switching the music on starts the remembered music; switching off stops it or the sound. */
	public static void setAudioEnabled(boolean music, boolean enabled) {
		Player old = music ? musicPlayer : soundPlayer;
		if (enabled) {
			if (music && (old == null) && (musicId != -1)) {
				musicPlayer = startPlayer(musicId, true, musicVolume);
			}
			return;
		}
		if (music) {
			musicPlayer = null;
		} else {
			soundPlayer = null;
		}
		closePlayer(old);
	}

	/** Starts the music again after the host stopped it (GameLoop.onFocusChange). */
	public static void resumeMusic() {
		musicSuspended = false;
		if (musicPlayer != null) {
			Player old = musicPlayer;
			musicPlayer = null;
			closePlayer(old);
			musicPlayer = startPlayer(musicId, true, musicVolume);
		}
	}

	private static Player startPlayer(int id, boolean loop, int volume) {
		Player player = soundSupported ? createPlayer(id, loop, volume) : null;
		if (player != null) {
			try {
				player.start();
			} catch (Exception e) {
				player.close();
				return null;
			}
		}
		return player;
	}

	/** A WAV player from GameLoop.loadSound, or null when the host cannot make one. */
	private static Player createPlayer(int id, boolean loop, int volume) {
		try {
			Player player = Manager.createPlayer(new ByteArrayInputStream(GameLoop.loadSound(id)), "audio/x-wav");
			player.realize();
			if (loop) {
				player.setLoopCount(-1);
				player.addPlayerListener(musicListener);
			}
			applyVolume(player, volume);
			return player;
		} catch (Exception e) {
			return null;
		}
	}

	private static void closePlayer(Player player) {
		if (player != null) {
			player.close();
		}
	}

	/** The host stopping the music (a call, the game hidden) marks it suspended until resumeMusic. */
	private static final PlayerListener musicListener = new PlayerListener() {
		public void playerUpdate(Player player, String event, Object data) {
			if ((player == musicPlayer) && (PlayerListener.STOPPED.equals(event) || PlayerListener.DEVICE_UNAVAILABLE.equals(event))) {
				musicSuspended = true;
			}
		}
	};

	// ---- Objects and animations ----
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
	// duration (ms), rectangle (1 + its number among the bank's rectangles, 0 none), dx, dy, flags
	// (bits 0-3 the event raised as the entry ends, bits 4-6 the bank after the first bank).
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
		int flags = getAttribute(object, 3);
		setAttribute(object, 3, value ? flags | flag : flags & ~flag);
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
