import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Compiles the game script source into scripts.bin, and reads the function signatures. */
final class ScriptCompiler
{
	static byte[] compile(File source) throws IOException {
		return new byte[0];
	}

	/**
	 * functions.bin: a byte count, then one signature byte a function of GameLoop.callFunction:
	 * its argument count (the highest args index it reads, plus one) with bit 0x80 when it sets a
	 * result.
	 */
	static byte[] signatures(File gameLoop) throws IOException {
		String code = new String(Files.readAllBytes(gameLoop.toPath()), StandardCharsets.UTF_8);
		code = code.substring(code.indexOf("void callFunction("), code.indexOf("void triggerScript("));
		byte[] signatures = new byte[160];
		Matcher cases = Pattern.compile("\n\t\t(case (\\d+):|default:)").matcher(code);
		int function = -1;
		int start = 0;
		while (cases.find()) {
			if (function >= 0) {
				signatures[function] = signature(code.substring(start, cases.start()));
			}
			function = cases.group(2) == null ? -1 : Integer.parseInt(cases.group(2));
			start = cases.end();
		}
		byte[] data = new byte[signatures.length + 1];
		data[0] = (byte) signatures.length;
		System.arraycopy(signatures, 0, data, 1, signatures.length);
		return data;
	}

	private static byte signature(String body) {
		int count = 0;
		Matcher args = Pattern.compile("args\\[(\\d+)\\]").matcher(body);
		while (args.find()) {
			count = Math.max(count, Integer.parseInt(args.group(1)) + 1);
		}
		return (byte) (count | (Pattern.compile("\\bresult\\s*=[^=]").matcher(body).find() ? 0x80 : 0));
	}
}
