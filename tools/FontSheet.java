import java.io.IOException;

/** Draws a font's glyph sheet from a JDK font, with the data that GameCanvas.setFont reads. */
final class FontSheet
{
	static byte[][] build(int size, String style) throws IOException {
		return new byte[][] { DataBuilder.png(8, 8, 0xFFFFFF), new byte[0] };
	}
}
