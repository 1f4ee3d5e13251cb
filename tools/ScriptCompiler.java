import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiles the game script source (data/game.script) into scripts.bin, and reads the function
 * signatures.
 *
 * The language (line comments // and block comments; numbers decimal or 0x hex, 16 bits):
 *   const NAME = value;          a named number (value: a number, a name, or - of one)
 *   func NAME = n;               a name for script function n (GameLoop.callFunction)
 *   list n = { a, b, ... };      initial list n: pairs, grown by function 92 and shrunk by 93
 *   table n = { a, b, ... };     initial table n, written by function 103
 *   script n name { ... }        script n (the name is a const for n); script 0 starts at load
 *   event n { ... }              the handler of event n (a script numbered after the others)
 * Statements: v[e] = e;  f[e] = e;  (variables and flags, written with notify, so GameLoop hears
 * them: v[31] = 6 changes the state)  if (e) s else s  while (e) s  break;  return;  { ... }
 * and calls: fN(args) or NAME(args), N a function of GameLoop.callFunction; the argument count
 * must match functions.bin, and only functions that return a value may stand in expressions.
 * Expressions: numbers, names, true (-1), false (0), v[e], f[e] (-1 or 0), list[a][b],
 * list[a].length, table[a][b], calls, ( ), unary - and !, * / %, + -, < <= > >=, == !=, &&, ||
 * (the last two stop early). Comparisons give -1 for true, as GameLoop does; any non-zero is true.
 *
 * Running: script n is started on a new thread by function 94 (n), which answers the thread;
 * a new thread runs at once until it waits or ends, then once a frame (GameLoop.runScripts).
 * Function 95 (e) runs event e's handler on the calling thread as a call: it comes back after
 * it. GameLoop fires event 18 (restart, on thread 0), 19 (pause, run to its end) and 21 (the
 * state changed); function 72 (e) and variable 79 in state 5 fire others. An event not aimed at
 * a thread starts its handler on a new thread unless one already runs that script. A thread
 * inside a call that blocks (a message, a dialog) does not run until the call returns; the
 * others go on running meanwhile. A fault (such as a division by zero) ends the thread.
 * Thread functions: 96 () the running thread; 98 (thread, action) action 0 resume, 1 suspend,
 * 2 signal, 3 end; 99 () ends the thread's turn for this frame; 100 (ms) sleeps; 101 (mode, arg)
 * waits: mode 1 sleeps arg ms, 2 until signals adding up to arg arrive (98 action 2 gives 1, 102
 * (thread, n) gives n), 3 until a pointer press (a tap is fire, key 9; refused without pointer
 * input), 4 until key arg is pressed (0 any key; the key stays for function 1 to read).
 *
 * scripts.bin: the event handlers (a short count, then for each event its script or -1), the
 * lists and the tables (each a short count of rows, each row a short count and the shorts), an
 * int code length and the code. The code begins with a 5-byte entry for each script: script n
 * starts at n * 5 with JMP to its body (an entry of zeros, RET, ends at once). Stack code, one
 * byte an operation: 0 RET (back to the position under it on the stack, or end the thread),
 * 1 JMP int, 2 JZ int (pops), 3 PUSH short, 4 POP, 5 CALL byte (GameLoop.callFunction pops the
 * arguments and pushes the result), 6 GETV, 7 SETV, 8 GETF, 9 SETF (index, then value),
 * 10 LIST, 11 LISTLEN, 12 TABLE, 13 to 23 + - * / % == != < <= > >= (pop b, pop a, push a op b),
 * 24 NEG, 25 NOT.
 */
final class ScriptCompiler
{
	private static final List<String> BINARY = List.of("+", "-", "*", "/", "%", "==", "!=", "<", "<=", ">", ">=");
	private static final Pattern TOKEN = Pattern.compile("\\s+|//[^\\n]*|/\\*(?s:.*?)\\*/|(0x[0-9a-fA-F]+|\\d+|[A-Za-z_]\\w*|==|!=|<=|>=|&&|\\|\\||[-+*/%<>!=(){}\\[\\];,.])");

	private final List<String> tokens = new ArrayList<>();
	private final List<Integer> lines = new ArrayList<>();
	private final Map<String, Integer> names = new HashMap<>();
	private final Map<String, Integer> functions = new HashMap<>();
	private final byte[] signatures;
	private int position;
	private byte[] code = new byte[1024];
	private int size;
	private List<Integer> breaks;

	private ScriptCompiler(String source, byte[] signatures) {
		this.signatures = signatures;
		Matcher matcher = TOKEN.matcher(source);
		int line = 1;
		for (int at = 0; at < source.length(); at = matcher.end()) {
			if (!matcher.find(at) || (matcher.start() != at)) {
				throw new IllegalArgumentException("line " + line + ": unexpected '" + source.charAt(at) + "'");
			}
			if (matcher.group(1) != null) {
				tokens.add(matcher.group(1));
				lines.add(line);
			}
			line += matcher.group().split("\n", -1).length - 1;
		}
		names.put("true", -1);
		names.put("false", 0);
	}

	static byte[] compile(File source) throws IOException {
		return compile(new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8));
	}

	static byte[] compile(String source) throws IOException {
		return new ScriptCompiler(source, signatures(DataBuilder.file("src/main/java/GameLoop.java"))).build();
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

	private byte[] build() throws IOException {
		// First pass: the names, so a script may use a name declared after it, and the scripts.
		int scripts = 0;
		int events = 0;
		while (position < tokens.size()) {
			String token = next();
			if (token.equals("const") || token.equals("func")) {
				String name = next();
				expect("=");
				(token.equals("const") ? names : functions).put(name, constant());
			} else if (token.equals("script")) {
				int number = constant();
				scripts = Math.max(scripts, number + 1);
				if (peek().matches("[A-Za-z_]\\w*")) {
					names.put(next(), number);
				}
			} else if (token.equals("event")) {
				events++;
			}
		}
		// Event handlers are scripts numbered after the others.
		size = (scripts + events) * 5;
		code = new byte[Math.max(1024, 2 * size)];
		TreeMap<Integer, Integer> handlers = new TreeMap<>();
		TreeMap<Integer, List<Integer>> lists = new TreeMap<>();
		TreeMap<Integer, List<Integer>> tables = new TreeMap<>();
		int handler = scripts;
		position = 0;
		while (position < tokens.size()) {
			String token = next();
			switch (token) {
			case "const", "func" -> {
				next();
				expect("=");
				constant();
				expect(";");
			}
			case "list", "table" -> {
				int index = constant();
				expect("=");
				expect("{");
				List<Integer> values = new ArrayList<>();
				while (!accept("}")) {
					if (!values.isEmpty()) {
						expect(",");
					}
					values.add(constant());
				}
				expect(";");
				(token.equals("list") ? lists : tables).put(index, values);
			}
			case "script" -> {
				int number = constant();
				if (!peek().equals("{")) {
					next();
				}
				body(number);
			}
			case "event" -> {
				handlers.put(constant(), handler);
				body(handler++);
			}
			default -> throw error("a declaration expected, not '" + token + "'");
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int count = handlers.isEmpty() ? 0 : handlers.lastKey() + 1;
		out.writeShort(count);
		for (int event = 0; event < count; event++) {
			out.writeShort(handlers.getOrDefault(event, -1));
		}
		writeRows(out, lists);
		writeRows(out, tables);
		out.writeInt(size);
		out.write(code, 0, size);
		return bytes.toByteArray();
	}

	private static void writeRows(DataOutputStream out, TreeMap<Integer, List<Integer>> rows) throws IOException {
		int count = rows.isEmpty() ? 0 : rows.lastKey() + 1;
		out.writeShort(count);
		for (int row = 0; row < count; row++) {
			List<Integer> values = rows.getOrDefault(row, List.of());
			out.writeShort(values.size());
			for (int value : values) {
				out.writeShort(value);
			}
		}
	}

	private void body(int script) {
		if (code[script * 5] != 0) {
			throw error("script " + script + " defined twice");
		}
		code[script * 5] = 1;
		putInt(script * 5 + 1, size);
		if (!peek().equals("{")) {
			throw error("'{' expected");
		}
		statement();
		emit(0);
	}

	private void statement() {
		String token = next();
		switch (token) {
		case "{" -> {
			while (!accept("}")) {
				statement();
			}
		}
		case "if" -> {
			condition();
			int otherwise = jump(2);
			statement();
			if (accept("else")) {
				int end = jump(1);
				patch(otherwise);
				statement();
				patch(end);
			} else {
				patch(otherwise);
			}
		}
		case "while" -> {
			int top = size;
			condition();
			int end = jump(2);
			List<Integer> outer = breaks;
			breaks = new ArrayList<>();
			statement();
			emit(1);
			emitInt(top);
			patch(end);
			for (int at : breaks) {
				patch(at);
			}
			breaks = outer;
		}
		case "break" -> {
			if (breaks == null) {
				throw error("break outside a loop");
			}
			breaks.add(jump(1));
			expect(";");
		}
		case "return" -> {
			emit(0);
			expect(";");
		}
		case "v", "f" -> {
			index();
			expect("=");
			expression();
			expect(";");
			emit(token.equals("v") ? 7 : 9);
		}
		default -> {
			position--;
			if (call()) {
				emit(4);
			}
			expect(";");
		}
		}
	}

	private void condition() {
		expect("(");
		expression();
		expect(")");
	}

	private void index() {
		expect("[");
		expression();
		expect("]");
	}

	/** Compiles a call; answers whether it leaves a value. */
	private boolean call() {
		String name = next();
		Integer function = functions.get(name);
		if ((function == null) && name.matches("f\\d+")) {
			function = Integer.parseInt(name.substring(1));
		}
		if ((function == null) || (function >= signatures.length - 1)) {
			throw error("unknown function '" + name + "'");
		}
		int signature = signatures[function + 1];
		expect("(");
		int count = 0;
		while (!accept(")")) {
			if (count++ > 0) {
				expect(",");
			}
			expression();
		}
		if (count != (signature & 0x7F)) {
			throw error(name + " takes " + (signature & 0x7F) + " arguments, not " + count);
		}
		emit(5);
		emit(function);
		return (signature & 0x80) != 0;
	}

	private void expression() {
		logic(true);
	}

	/**
	 * a || b || c: NOT JZ true after each operand, else 0; a && b: JZ false after each operand,
	 * else -1.
	 */
	private void logic(boolean or) {
		String operator = or ? "||" : "&&";
		if (or) {
			logic(false);
		} else {
			binary(0);
		}
		if (!peek().equals(operator)) {
			return;
		}
		List<Integer> exits = new ArrayList<>();
		while (true) {
			if (or) {
				emit(25);
			}
			exits.add(jump(2));
			if (!accept(operator)) {
				break;
			}
			if (or) {
				logic(false);
			} else {
				binary(0);
			}
		}
		push(or ? 0 : -1);
		int end = jump(1);
		for (int exit : exits) {
			patch(exit);
		}
		push(or ? -1 : 0);
		patch(end);
	}

	private static final String[][] LEVELS = { { "==", "!=" }, { "<", "<=", ">", ">=" }, { "+", "-" }, { "*", "/", "%" } };

	private void binary(int level) {
		if (level == LEVELS.length) {
			unary();
			return;
		}
		binary(level + 1);
		while (List.of(LEVELS[level]).contains(peek())) {
			String operator = next();
			binary(level + 1);
			emit(13 + BINARY.indexOf(operator));
		}
	}

	private void unary() {
		if (accept("-")) {
			unary();
			emit(24);
		} else if (accept("!")) {
			unary();
			emit(25);
		} else {
			primary();
		}
	}

	private void primary() {
		String token = next();
		if (token.equals("(")) {
			expression();
			expect(")");
		} else if (token.equals("v") || token.equals("f")) {
			index();
			emit(token.equals("v") ? 6 : 8);
		} else if (token.equals("list")) {
			index();
			if (accept(".")) {
				expect("length");
				emit(11);
			} else {
				index();
				emit(10);
			}
		} else if (token.equals("table")) {
			index();
			index();
			emit(12);
		} else if (peek().equals("(")) {
			position--;
			if (!call()) {
				throw error(token + " returns no value");
			}
		} else {
			position--;
			push(constant());
		}
	}

	/** A number, a name, or - of one. */
	private int constant() {
		boolean negative = accept("-");
		String token = next();
		Integer value;
		if (Character.isDigit(token.charAt(0))) {
			value = token.startsWith("0x") ? Integer.valueOf(token.substring(2), 16) : Integer.valueOf(token);
		} else {
			value = names.get(token);
		}
		if (value == null) {
			throw error("unknown name '" + token + "'");
		}
		return negative ? -value : value;
	}

	private void push(int value) {
		if ((value < -32768) || (value > 65535)) {
			throw error(value + " is out of 16 bits");
		}
		emit(3);
		emit(value >> 8);
		emit(value);
	}

	private String next() {
		if (position >= tokens.size()) {
			throw error("unexpected end");
		}
		return tokens.get(position++);
	}

	private String peek() {
		return position < tokens.size() ? tokens.get(position) : "";
	}

	private boolean accept(String token) {
		if (peek().equals(token)) {
			position++;
			return true;
		}
		return false;
	}

	private void expect(String token) {
		if (!next().equals(token)) {
			position--;
			throw error("'" + token + "' expected");
		}
	}

	private IllegalArgumentException error(String message) {
		return new IllegalArgumentException("line " + (lines.isEmpty() ? 1 : lines.get(Math.min(position, lines.size() - 1))) + ": " + message);
	}

	private void emit(int value) {
		if (size == code.length) {
			code = Arrays.copyOf(code, 2 * size);
		}
		code[size++] = (byte) value;
	}

	private void emitInt(int value) {
		for (int shift = 24; shift >= 0; shift -= 8) {
			emit(value >> shift);
		}
	}

	private int jump(int operation) {
		emit(operation);
		emitInt(0);
		return size - 4;
	}

	private void patch(int at) {
		putInt(at, size);
	}

	private void putInt(int at, int value) {
		for (int index = 0; index < 4; index++) {
			code[at + index] = (byte) (value >> 24 - 8 * index);
		}
	}
}
