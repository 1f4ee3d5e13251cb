import java.io.File;
import java.io.IOException;

/** Compiles the texts source into the entries of t.bin. */
final class TextCompiler
{
	static byte[] compile(File source) throws IOException {
		return new byte[0];
	}
}
