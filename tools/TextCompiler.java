import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Compiles the texts source (data/texts.lang) into the entries of t.bin; `texts FILE N` in
 * data/t.txt asks for entry N: 0 the language index, 1 the texts of every language, n + 2 the
 * texts of language n.
 *
 * Source lines ('#' at the start of a line is a comment):
 *   language CODE FILE ENTRY   declares the next language (0, 1, ...) and its title image (the
 *                              resource and entry that GameCanvas.languageImageFile/languageImageEntry give)
 *   ID: text                   a text shown in every language
 *   ID CODE: text              the text in language CODE; a language without it shows the first
 *                              language's text
 * In a text, a backslash breaks the line, "::RRGGBB" switches the colour (FF00FF back to the
 * default) and %0 to %9 are a template's parameters.
 *
 * The index is a language count (byte), then each language's image resource (UTF) and entry
 * (short). A texts entry is its language (short, -1 for every language), a count (short), then
 * each text's id (short) and text (UTF).
 */
final class TextCompiler
{
	static byte[] compile(File source, int entry) throws IOException {
		List<String[]> languages = new ArrayList<>();
		Map<Integer, String> common = new TreeMap<>();
		Map<Integer, Map<String, String>> texts = new TreeMap<>();
		int number = 0;
		for (String line : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)) {
			number++;
			String trimmed = line.trim();
			if (trimmed.isEmpty() || trimmed.startsWith("#")) {
				continue;
			}
			if (trimmed.startsWith("language ")) {
				languages.add(trimmed.split("\\s+"));
				continue;
			}
			int colon = trimmed.indexOf(':');
			String[] key = colon > 0 ? trimmed.substring(0, colon).trim().split("\\s+") : new String[0];
			if ((key.length == 0) || (key.length > 2) || !key[0].matches("\\d+")) {
				throw new IOException(source + " line " + number + ": expected \"ID: text\" or \"ID CODE: text\"");
			}
			int id = Integer.parseInt(key[0]);
			String text = trimmed.substring(colon + 1).trim();
			if (key.length == 1) {
				common.put(id, text);
			} else {
				texts.computeIfAbsent(id, k -> new TreeMap<>()).put(key[1], text);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if (entry == 0) {
			out.writeByte(languages.size());
			for (String[] language : languages) {
				out.writeUTF(language[2]);
				out.writeShort(Integer.parseInt(language[3]));
			}
			return bytes.toByteArray();
		}
		Map<Integer, String> chosen = common;
		if (entry > 1) {
			String code = languages.get(entry - 2)[1];
			String first = languages.get(0)[1];
			chosen = new TreeMap<>();
			for (Map.Entry<Integer, Map<String, String>> text : texts.entrySet()) {
				Map<String, String> byCode = text.getValue();
				chosen.put(text.getKey(), byCode.containsKey(code) ? byCode.get(code) : byCode.getOrDefault(first, ""));
			}
		}
		out.writeShort(entry - 2);
		out.writeShort(chosen.size());
		for (Map.Entry<Integer, String> text : chosen.entrySet()) {
			out.writeShort(text.getKey());
			out.writeUTF(text.getValue());
		}
		return bytes.toByteArray();
	}
}
