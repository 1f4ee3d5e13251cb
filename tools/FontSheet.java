import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Draws a font's glyph sheet from a JDK font, with the data that GameCanvas.setFont reads.
 *
 * The sheet is one row of white glyphs on a transparent ground, as tall as the font's ascent
 * plus descent, with no antialiasing so that GameCanvas can recolour it. The data is the ascent
 * (byte), the descent (byte), the glyph count (short), then for each glyph its char (short), its
 * x on the sheet (short) and its width (byte). The glyphs are ASCII 32 to 126 without the
 * backslash (it breaks lines), the German letters, and the marks \u00a6 up arrow, \u00a7 down
 * arrow, \u00a8 check, \u00a9 more, \u00aa yes (a left arrow), \u00ab no (a right arrow) and
 * \u00ac alert, drawn as shapes.
 */
final class FontSheet
{
	private static final String MARKS = "\u00a6\u00a7\u00a8\u00a9\u00aa\u00ab\u00ac";

	static byte[][] build(int size, String style) throws IOException {
		Font font = new Font(Font.SANS_SERIF, style.equals("bold") ? Font.BOLD : Font.PLAIN, size);
		StringBuilder chars = new StringBuilder();
		for (char c = 32; c < 127; c++) {
			if (c != '\\') {
				chars.append(c);
			}
		}
		chars.append("\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df");
		// The ink of every letter, drawn at a known baseline, gives a tight ascent and descent.
		BufferedImage probe = new BufferedImage(size * 4, size * 3, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = graphics(probe, font);
		FontMetrics metrics = g.getFontMetrics();
		int baseline = size * 2;
		for (int index = 0; index < chars.length(); index++) {
			g.drawString(chars.substring(index, index + 1), size, baseline);
		}
		int top = probe.getHeight();
		int bottom = 0;
		for (int y = 0; y < probe.getHeight(); y++) {
			for (int x = 0; x < probe.getWidth(); x++) {
				if (probe.getRGB(x, y) != 0) {
					top = Math.min(top, y);
					bottom = Math.max(bottom, y);
				}
			}
		}
		int cap = font.createGlyphVector(g.getFontRenderContext(), "H").getPixelBounds(null, 0, 0).height;
		g.dispose();
		int ascent = baseline - top + 1;
		int descent = bottom - baseline;
		int markWidth = ascent * 3 / 4 | 1;
		int[] widths = new int[chars.length() + MARKS.length()];
		int sheetWidth = 0;
		for (int index = 0; index < widths.length; index++) {
			widths[index] = index < chars.length() ? metrics.charWidth(chars.charAt(index)) : markWidth + 1;
			sheetWidth += widths[index];
		}
		BufferedImage sheet = new BufferedImage(sheetWidth, ascent + descent, BufferedImage.TYPE_INT_ARGB);
		g = graphics(sheet, font);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.writeByte(ascent);
		data.writeByte(descent);
		data.writeShort(widths.length);
		int x = 0;
		for (int index = 0; index < widths.length; index++) {
			char c = index < chars.length() ? chars.charAt(index) : MARKS.charAt(index - chars.length());
			g.setClip(x, 0, widths[index], sheet.getHeight());
			if (index < chars.length()) {
				g.drawString(String.valueOf(c), x, ascent);
			} else {
				drawMark(g, c, x, ascent, cap, markWidth);
			}
			data.writeShort(c);
			data.writeShort(x);
			data.writeByte(widths[index]);
			x += widths[index];
		}
		g.dispose();
		return new byte[][] { DataBuilder.png(sheet), bytes.toByteArray() };
	}

	private static Graphics2D graphics(BufferedImage image, Font font) {
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setFont(font);
		g.setColor(Color.WHITE);
		return g;
	}

	/** A mark of width w + 1 on a row whose capitals are cap pixels tall over the given baseline. */
	private static void drawMark(Graphics2D g, char mark, int x, int baseline, int cap, int w) {
		int r = w / 2;
		int cx = x + r;
		int middle = baseline - (cap + 1) / 2;
		switch (mark) {
		case '\u00a6':
			g.fillPolygon(new int[] { cx - r, cx, cx + r + 1 }, new int[] { middle + r / 2 + 2, middle - r / 2 - 1, middle + r / 2 + 2 }, 3);
			break;
		case '\u00a7':
			g.fillPolygon(new int[] { cx - r, cx, cx + r + 1 }, new int[] { middle - r / 2, middle + r / 2 + 3, middle - r / 2 }, 3);
			break;
		case '\u00a8':
			for (int step = 0; step < 2; step++) {
				g.drawLine(x, middle + step, cx - 1, middle + r - 1 + step);
				g.drawLine(cx - 1, middle + r - 1 + step, x + w - 1, middle - r + step);
			}
			break;
		case '\u00a9':
			for (int dot = x; dot < x + w - 1; dot += 3) {
				g.fillRect(dot, baseline - 2, 2, 2);
			}
			break;
		case '\u00aa':
			g.fillPolygon(new int[] { cx - r / 2, cx + r / 2 + 1, cx + r / 2 + 1 }, new int[] { middle, middle - r, middle + r }, 3);
			break;
		case '\u00ab':
			g.fillPolygon(new int[] { cx + r / 2 + 1, cx - r / 2, cx - r / 2 }, new int[] { middle, middle - r, middle + r }, 3);
			break;
		default:
			g.fillRect(cx - 1, baseline - cap, 2, cap - 3);
			g.fillRect(cx - 1, baseline - 2, 2, 2);
			break;
		}
	}
}
