/*
 * Checks GameCanvas text handling: layoutText wrapping and its int layout array, paging, templates
 * with parameters and colour codes, language switching, and drawText colouring. drawText draws
 * into an offscreen Image whose pixels are read back. The game is started and then stopped once
 * for the class. As the asserts read it, the layout array holds the line count at 0, lines per
 * page at 2, the page's first line at 3, its char offset at 14, and each line's start and end
 * offsets from 15 on.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextTest extends GameTestBase
{
	@BeforeClass
	public static void start() throws Exception {
		startGame();
		stopGame();
	}

	private static int width(String text) {
		return GameCanvas.textWidth(0, text.toCharArray(), 0, text.length());
	}

	private static String line(char[] text, int[] layout, int line) {
		// Line n's offsets sit at 15 + 2n and 16 + 2n; for n = 1 that is slots 17 and 18.
		return new String(text, layout[15 + 2 * line], layout[16 + 2 * line] - layout[15 + 2 * line]);
	}

	@Test
	public void layoutWrapsAtSpacesAndBackslashesAndPagesThroughFullPages() {
		char[] text = "one two three four five six seven\\\\eight nine".toCharArray();
		// maxWidth is the widest of three two-word lines, and the next assert proves each
		// three-word line overflows it, so each wrap lands at a known space.
		int maxWidth = Math.max(width("three four"), Math.max(width("one two"), width("five six")));
		assertTrue(width("one two three") > maxWidth && width("three four five") > maxWidth && width("five six seven") > maxWidth);
		// A height of 3 * lineHeight - 3 holds exactly three lines, which layout[2] reports.
		int lineHeight = GameCanvas.fontAscent(0) + GameCanvas.fontDescent(0) + 3;
		int[] layout = GameCanvas.layoutText(text, '\0', maxWidth, 3 * lineHeight - 3, 0, 3, true);
		// Each of the two backslashes ends a line, so "seven" is followed by an empty line before
		// "eight nine": six lines in all.
		String[] expected = { "one two", "three four", "five six", "seven", "", "eight nine" };
		assertEquals(expected.length, layout[0]);
		for (int line = 0; line < expected.length; line++) {
			assertEquals(expected[line], line(text, layout, line));
			assertTrue(GameCanvas.textWidth(0, text, layout[15 + 2 * line], layout[16 + 2 * line] - layout[15 + 2 * line]) <= maxWidth);
		}
		assertEquals(3, layout[2]);
		// layout[7] equals the page height passed in, and layout[8] is the height of all six
		// lines, 6 * lineHeight - 3.
		assertEquals(3 * lineHeight - 3, layout[7]);
		assertEquals(6 * lineHeight - 3, layout[8]);
		// A word wider than the line is cut where it stops fitting.
		char[] word = "abcdefghijklmnopqrstuvwxyz".toCharArray();
		// The limit is the width of the first 10 letters, so the first line holds exactly those
		// 10.
		int[] cut = GameCanvas.layoutText(word, '\0', GameCanvas.textWidth(0, word, 0, 10), 1000, 0, 0, true);
		assertEquals("abcdefghij", line(word, cut, 0));

		// Pages step by 3 lines, the last one ending at the last line; stepping back stops at 0.
		assertFalse(GameCanvas.isLastPage(layout));
		GameCanvas.nextPage(text, layout);
		assertEquals(3, layout[3]);
		assertEquals(new String(text).indexOf("seven"), layout[14]);
		assertTrue(GameCanvas.isLastPage(layout));
		GameCanvas.previousPage(text, layout);
		GameCanvas.previousPage(text, layout);
		assertEquals(0, layout[3]);
		assertEquals(0, layout[14]);
		// A height of 4 * lineHeight fits four lines, so with six lines the last page starts at 6
		// - 4 = 2, not at 4.
		layout = GameCanvas.layoutText(text, '\0', maxWidth, 4 * lineHeight, 0, 3, true);
		GameCanvas.nextPage(text, layout);
		assertEquals(2, layout[3]);
		assertTrue(GameCanvas.isLastPage(layout));
	}

	@Test
	public void templatesTakeParametersAndTheCreditsTheirColours() {
		GameLoop.selectLanguage(0);
		GameCanvas.clearTextParams();
		// Template 95 holds %0 and %1, which getText(-2) fills from the parameters set next, one
		// given as a String and one as a char[].
		GameCanvas.selectTextTemplate(95, false);
		String template = new String(GameCanvas.getText(95));
		assertTrue(template.contains("%0") && template.contains("%1"));
		GameCanvas.setTextParam(0, "1.2.3");
		GameCanvas.setTextParam(1, "www.\\site".toCharArray());
		String built = new String(GameCanvas.getText(-2));
		assertEquals(template.replace("%0", "1.2.3").replace("%1", "www.\\site"), built);
		// As setupCredits does: the codes are stripped in the buffer, leaving colour runs.
		GameLoop.parseColorCodes(null, -13312);
		assertNotNull(GameLoop.textColorRuns);
		assertFalse(new String(GameCanvas.getText(-2)).contains("::"));
		// A text chosen as a parameter fills the first one unset.
		GameCanvas.clearTextParams();
		// With the parameters cleared, the built text is empty.
		assertEquals(0, GameCanvas.getText(-2).length);
		GameCanvas.selectTextTemplate(95, false);
		// With true, text 86 becomes %0, and text 93, chosen next, fills %1.
		GameCanvas.selectTextTemplate(86, true);
		GameCanvas.selectTextTemplate(93, true);
		built = new String(GameCanvas.getText(-2));
		assertEquals(template.replace("%0", new String(GameCanvas.getText(86))).replace("%1", new String(GameCanvas.getText(93))), built);
		GameCanvas.clearTextParams();
	}

	@Test
	public void switchingLanguageReplacesItsTextsAndKeepsTheNames() {
		// After switching to language 1, texts 86 and 94 change, while ids 0 and 1 + languageCount
		// still give the language names.
		assertEquals(2, GameCanvas.languageCount());
		GameLoop.selectLanguage(1);
		assertEquals(1, GameCanvas.selectedLanguage());
		assertEquals("Ja", new String(GameLoop.getText(86)));
		assertEquals("Men\u00fc", new String(GameCanvas.getText(94)));
		assertEquals("English", new String(GameCanvas.getText(0)));
		assertEquals("Auf Deutsch spielen", new String(GameCanvas.getText(1 + GameCanvas.languageCount())));
		assertEquals(32, GameCanvas.getText(62).length);
		// The image entry follows the language, 3 for language 1 and 2 for language 0, and entry 3
		// loads an image 60 pixels tall.
		assertEquals(3, GameCanvas.languageImageEntry(0));
		assertEquals(60, GameCanvas.loadImage(new String(GameCanvas.languageImageFile(0)), GameCanvas.languageImageEntry(0), 0, 0).getHeight());
		GameLoop.selectLanguage(0);
		assertEquals("Yes", new String(GameCanvas.getText(86)));
		assertEquals(2, GameCanvas.languageImageEntry(0));
		// Ids without a text answer an empty one.
		assertEquals(0, GameCanvas.getText(61).length);
		assertEquals(0, GameCanvas.getText(5000).length);
	}

	@Test
	public void drawTextColoursRunsAndCentresLines() throws Exception {
		Image image = Image.createImage(120, 20);
		GameCanvas.graphics = image.getGraphics();
		char[] text = "HH".toCharArray();
		int[] layout = GameCanvas.layoutText(text, '\0', 100, 100, 0, 0, true);
		int[] runs = { 1, 0xFF0000, (1 << 16) + 1, 0x00FF00 };
		// The runs make the first H red and the second green, each beside black, checked in column
		// bands one glyph width h wide; the passed 16711935 appears in neither band.
		GameCanvas.drawText(0, 0, 16711935, 0, text, layout, runs);
		int h = GameCanvas.charWidth(0, 'H', false);
		int[] colours = inkColours(image, 0, h);
		assertArrayEquals(new int[] { 0xFF0000, 0x000000 }, colours);
		assertArrayEquals(new int[] { 0x00FF00, 0x000000 }, inkColours(image, h, 2 * h));
		// An override colour wins over the runs; anchor 9 centres on x, 1 within entry 5.
		image = Image.createImage(120, 20);
		GameCanvas.graphics = image.getGraphics();
		GameCanvas.setFontColor(0, 0x0000FF);
		GameCanvas.drawText(60, 0, 0x0000FF, 9, text, layout, runs);
		assertArrayEquals(new int[] { 0x0000FF, 0x000000 }, inkColours(image, 60 - h, 60 + h));
		// No ink falls outside 60 - h to 60 + h, so both glyphs sit centred on x = 60.
		assertEquals(0, inkColours(image, 0, 60 - h).length + inkColours(image, 60 + h + 1, 120).length);
		image = Image.createImage(120, 20);
		GameCanvas.graphics = image.getGraphics();
		// At x = 10 with no runs, the text still centres on 60 and is blue, although 16711935 is
		// passed.
		GameCanvas.drawText(10, 0, 16711935, 1, text, layout, null);
		assertArrayEquals(new int[] { 0x0000FF, 0x000000 }, inkColours(image, 60 - h, 60 + h));
	}

	/** The distinct colours other than white (the ground) between two columns, highest first. */
	private static int[] inkColours(Image image, int from, int to) {
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		// getRGB fills the whole image row by row, so index % width gives the column.
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		int first = -1;
		int second = -1;
		for (int index = 0; index < pixels.length; index++) {
			int x = index % image.getWidth();
			int colour = pixels[index] & 0xFFFFFF;
			// Colours are masked to 24 bits, so none can equal the -1 that marks an empty slot; a
			// third distinct colour would replace second.
			if ((x >= from) && (x < to) && (colour != 0xFFFFFF) && (colour != first) && (colour != second)) {
				if (first == -1) {
					first = colour;
				} else {
					second = colour;
				}
			}
		}
		// Gives zero, one or two colours, with a pair swapped below so the higher comes first, for
		// example red 0xFF0000 before black 0.
		int[] found = first == -1 ? new int[0] : second == -1 ? new int[] { first } : new int[] { first, second };
		if ((found.length == 2) && (found[0] < found[1])) {
			found = new int[] { found[1], found[0] };
		}
		return found;
	}
}
