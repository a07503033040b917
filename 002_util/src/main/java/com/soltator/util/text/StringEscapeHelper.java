package com.soltator.util.text;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Converts text to and from double-quoted Java string literals.
 */
public class StringEscapeHelper {

	/**
	 * Escapes backslash, double quote and control characters as in Java source; other characters
	 * are kept as they are.
	 */
	public static String escapeJavaString(String s) {
		StringBuilder result = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': result.append("\\\\"); break;
			case '"': result.append("\\\""); break;
			case '\n': result.append("\\n"); break;
			case '\t': result.append("\\t"); break;
			case '\r': result.append("\\r"); break;
			case '\b': result.append("\\b"); break;
			case '\f': result.append("\\f"); break;
			default:
				if (c < ' ' || c == '\u007f') {
					result.append(String.format("\\u%04x", (int) c));
				} else {
					result.append(c);
				}
			}
		}
		return result.toString();
	}

	/**
	 * Escapes s and surrounds it with double quotes, e.g. a"b gives "a\"b".
	 */
	public static String wrapJavaString(String s) {
		return "\"" + escapeJavaString(s) + "\"";
	}

	public static void wrapJavaString(String s, Writer out) throws IOException {
		out.write(wrapJavaString(s));
	}

	public static boolean isWrappedInQuotes(String s) {
		return s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"");
	}

	/**
	 * Inverse of {@link #wrapJavaString(String)}.
	 * @throws IllegalArgumentException if s is not a single quoted Java string
	 */
	public static String unwrapJavaString(String s) {
		StringBuilder result = new StringBuilder();
		if (unwrap(s, 0, result) != s.length()) {
			throw new IllegalArgumentException("Unexpected text after closing quote in: " + s);
		}
		return result.toString();
	}

	/**
	 * Unwraps a list of quoted Java strings such as <code>"a", "b,c"</code>, separated by separator
	 * with optional whitespace around it; separators inside quotes do not split. Blank s gives an
	 * empty list.
	 * @throws IllegalArgumentException if s is not of that form
	 */
	public static List<String> unwrapQuotedJavaStringList(String s, String separator) {
		List<String> result = new ArrayList<String>();
		if (s.trim().length() == 0) return result;
		int i = 0;
		while (true) {
			StringBuilder item = new StringBuilder();
			i = skipWhitespace(s, unwrap(s, skipWhitespace(s, i), item));
			result.add(item.toString());
			if (i == s.length()) return result;
			if (!s.startsWith(separator, i)) {
				throw new IllegalArgumentException("Expected '" + separator + "' at position " + i + " of: " + s);
			}
			i += separator.length();
		}
	}

	private static int skipWhitespace(String s, int i) {
		while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
		return i;
	}

	/**
	 * Decodes the quoted string starting at index start into result, and returns the index after
	 * its closing quote.
	 */
	private static int unwrap(String s, int start, StringBuilder result) {
		if (start >= s.length() || s.charAt(start) != '"') {
			throw new IllegalArgumentException("Expected a quoted string at position " + start + " of: " + s);
		}
		for (int i = start + 1; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"') return i + 1;
			if (c == '\\' && ++i < s.length()) {
				c = s.charAt(i);
				switch (c) {
				case 'n': c = '\n'; break;
				case 't': c = '\t'; break;
				case 'r': c = '\r'; break;
				case 'b': c = '\b'; break;
				case 'f': c = '\f'; break;
				case '\\': case '"': case '\'': break;
				case 'u':
					if (i + 4 >= s.length()) throw new IllegalArgumentException("Invalid unicode escape in: " + s);
					// parseInt throws NumberFormatException, an IllegalArgumentException, for bad hex
					c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
					i += 4;
					break;
				default:
					throw new IllegalArgumentException("Invalid escape \\" + c + " in: " + s);
				}
			}
			result.append(c);
		}
		throw new IllegalArgumentException("Missing closing quote in: " + s);
	}
}
