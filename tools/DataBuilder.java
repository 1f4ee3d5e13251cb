import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build step: turns each readable source data/NAME.txt into the resource /NAME.bin.
 *
 * A source is a list of tokens, '#' starting a comment:
 *   archive          the file is an archive of numbered entries (a short count, count + 1 int
 *                    offsets, then the entries); otherwise it is one plain stream (entry -1)
 *   entry            starts the next entry of an archive
 *   b 1 2 / s 1 2 / i 1 2      bytes, shorts, ints
 *   b1[ 1 2 ] s2[ 1 2 ]        an array: element type (b, s, i) and count size (1 unsigned byte,
 *                              2 a short), as GameCanvas.readArray reads it
 *   2[ b2[ 1 ] b2[ 2 3 ] ]     an array of arrays (readArray2D, readArray3D), count size 2
 *   png W H RRGGBB   a blank placeholder image, a flat fill
 *   wav MILLIS       a silent placeholder sound
 *   font SIZE STYLE  a font drawn from a JDK font: its glyph sheet and data, two entries
 *   texts FILE N     entry N of the texts (see TextCompiler): 0 the language index, 1 the
 *                    texts of every language, n + 2 those of language n
 *   script FILE      the game script (see ScriptCompiler)
 *   signatures FILE  the script function signatures read off GameLoop.callFunction
 */
public final class DataBuilder
{
	private static File root;

	public static void main(String[] args) throws IOException {
		root = new File(args[0]);
		File output = new File(args[1]);
		output.mkdirs();
		for (File source : new File(root, "data").listFiles()) {
			String name = source.getName();
			if (name.endsWith(".txt")) {
				byte[] data = build(new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8));
				try (FileOutputStream out = new FileOutputStream(new File(output, name.replace(".txt", ".bin")))) {
					out.write(data);
				}
			}
		}
	}

	static File file(String path) {
		return new File(root, path);
	}

	static byte[] build(String source) throws IOException {
		List<String> tokens = new ArrayList<>();
		for (String line : source.split("\n")) {
			int comment = line.indexOf('#');
			line = (comment >= 0 ? line.substring(0, comment) : line).replace("[", "[ ").replace("]", " ]");
			for (String token : line.trim().split("\\s+")) {
				if (!token.isEmpty()) {
					tokens.add(token);
				}
			}
		}
		List<byte[]> entries = new ArrayList<>();
		ByteArrayOutputStream current = new ByteArrayOutputStream();
		boolean archive = false;
		int[] position = { 0 };
		while (position[0] < tokens.size()) {
			String token = tokens.get(position[0]);
			if (token.equals("archive")) {
				archive = true;
				position[0]++;
			} else if (token.equals("entry")) {
				entries.add(current.toByteArray());
				current = new ByteArrayOutputStream();
				position[0]++;
			} else if (token.equals("font")) {
				byte[][] font = FontSheet.build(Integer.parseInt(tokens.get(position[0] + 1)), tokens.get(position[0] + 2));
				current.write(font[0]);
				entries.add(current.toByteArray());
				current = new ByteArrayOutputStream();
				current.write(font[1]);
				position[0] += 3;
			} else if (token.equals("texts") || token.equals("script") || token.equals("signatures") || token.equals("png") || token.equals("wav")) {
				current.write(directive(token, tokens, position[0] + 1));
				position[0] += token.equals("png") ? 4 : token.equals("texts") ? 3 : 2;
			} else {
				write(new DataOutputStream(current), tokens, position, 'b');
			}
		}
		if (!archive) {
			return current.toByteArray();
		}
		entries.add(current.toByteArray());
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(file);
		out.writeShort(entries.size());
		int offset = 0;
		for (byte[] entry : entries) {
			out.writeInt(offset);
			offset += entry.length;
		}
		out.writeInt(offset);
		for (byte[] entry : entries) {
			out.write(entry);
		}
		return file.toByteArray();
	}

	private static byte[] directive(String name, List<String> tokens, int at) throws IOException {
		switch (name) {
		case "png":
			return png(Integer.parseInt(tokens.get(at)), Integer.parseInt(tokens.get(at + 1)), Integer.parseInt(tokens.get(at + 2), 16));
		case "wav":
			return wav(Integer.parseInt(tokens.get(at)));
		case "texts":
			return TextCompiler.compile(file(tokens.get(at)), Integer.parseInt(tokens.get(at + 1)));
		case "script":
			return ScriptCompiler.compile(file(tokens.get(at)));
		default:
			return ScriptCompiler.signatures(file(tokens.get(at)));
		}
	}

	/** Writes one value or array at position, numbers in the given element type. */
	private static void write(DataOutputStream out, List<String> tokens, int[] position, char type) throws IOException {
		String token = tokens.get(position[0]++);
		if (token.endsWith("[")) {
			char elements = Character.isLetter(token.charAt(0)) ? token.charAt(0) : type;
			int countSize = token.charAt(token.length() - 2) - '0';
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			DataOutputStream bodyOut = new DataOutputStream(body);
			int count = 0;
			while (!tokens.get(position[0]).equals("]")) {
				write(bodyOut, tokens, position, elements);
				count++;
			}
			position[0]++;
			if (countSize == 1) {
				out.writeByte(count);
			} else {
				out.writeShort(count);
			}
			out.write(body.toByteArray());
			return;
		}
		if ((token.length() == 1) && Character.isLetter(token.charAt(0))) {
			// b, s or i: the numbers that follow, up to the next word, in that type.
			while ((position[0] < tokens.size()) && isNumber(tokens.get(position[0]))) {
				writeNumber(out, tokens.get(position[0]++), token.charAt(0));
			}
			return;
		}
		writeNumber(out, token, type);
	}

	private static boolean isNumber(String token) {
		return token.matches("-?(0x)?[0-9A-Fa-f]+");
	}

	private static void writeNumber(DataOutputStream out, String token, char type) throws IOException {
		int value = token.startsWith("0x") ? Integer.parseInt(token.substring(2), 16) : token.startsWith("-0x") ? -Integer.parseInt(token.substring(3), 16) : Integer.parseInt(token);
		switch (type) {
		case 'b':
			out.writeByte(value);
			break;
		case 's':
			out.writeShort(value);
			break;
		default:
			out.writeInt(value);
			break;
		}
	}

	static byte[] png(int w, int h, int rgb) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return png(image);
	}

	static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/** Silence: 8 kHz, 8-bit mono PCM. */
	static byte[] wav(int millis) throws IOException {
		int samples = 8 * millis;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + samples));
		out.writeBytes("WAVEfmt ");
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 8));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(samples));
		for (int index = 0; index < samples; index++) {
			out.writeByte(128);
		}
		return bytes.toByteArray();
	}
}
