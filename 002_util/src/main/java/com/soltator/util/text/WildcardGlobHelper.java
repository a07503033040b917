package com.soltator.util.text;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Glob support: brace expansion, e.g. "a{b,c}d" gives "abd" and "acd", and matching of the
 * brace-free results with '*' (any run of characters) and '?' (any one character).
 */
public class WildcardGlobHelper {

	/**
	 * How double-quoted or parenthesised phrases in a glob are treated by brace expansion. The
	 * quote and parenthesis characters are always kept in the expanded globs.
	 */
	public enum PhraseTreatment {
		/** The delimiters are ordinary characters. */
		NOT_A_SPECIAL_CHAR,
		/** The phrase is literal: braces and commas inside it are ordinary characters. */
		INTERIOR_NOT_EXPANDABLE,
		/** Braces inside the phrase are expanded, but its commas do not separate alternatives of an enclosing brace. */
		INTERIOR_EXPANDABLE
	}

	/** Thrown for unbalanced braces, quotes or parentheses. */
	public static class InvalidPatternException extends Exception {
		private static final long serialVersionUID = -4513418405378142710L;

		public InvalidPatternException(String message) {
			super(message);
		}
	}

	private static final Pattern NUMERIC_RANGE = Pattern.compile("(\\d+)-(\\d+)");

	/**
	 * Expands every brace group, nested ones included, in order: "{a,b}{1,2}" gives a1, a2, b1, b2.
	 * A group without a comma gives its content, e.g. "a{b}" gives "ab". With expandNumericRanges
	 * an alternative such as "1-3" gives 1, 2, 3 (and "3-1" gives 3, 2, 1), so "n{1-3,7}" gives n1,
	 * n2, n3, n7.
	 */
	public static List<String> getGlobsAfterBraceExpansion(String glob, boolean expandNumericRanges, PhraseTreatment quotes, PhraseTreatment parentheses) throws InvalidPatternException {
		List<String> result = new ArrayList<String>();
		expand(glob, expandNumericRanges, quotes, parentheses, result);
		return result;
	}

	/**
	 * Expands the first top-level brace group of s, then recurses on each resulting string; a
	 * string with no group left is checked for balance and added to result.
	 */
	private static void expand(String s, boolean ranges, PhraseTreatment quotes, PhraseTreatment parentheses, List<String> result) throws InvalidPatternException {
		int open = -1, braceDepth = 0, parenDepth = 0, phraseDepth = 0, openPhraseDepth = 0;
		boolean inQuote = false;
		List<Integer> ends = new ArrayList<Integer>();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '"' && quotes == PhraseTreatment.INTERIOR_NOT_EXPANDABLE) {
				i = s.indexOf('"', i + 1);
				if (i < 0) throw new InvalidPatternException("Unbalanced quotes in " + s);
			} else if (c == '"' && quotes == PhraseTreatment.INTERIOR_EXPANDABLE) {
				inQuote = !inQuote;
				phraseDepth += inQuote ? 1 : -1;
			} else if (c == '(' && parentheses == PhraseTreatment.INTERIOR_NOT_EXPANDABLE) {
				for (int depth = 1; depth > 0; ) {
					if (++i == s.length()) throw new InvalidPatternException("Unbalanced parentheses in " + s);
					if (s.charAt(i) == '(') depth++;
					else if (s.charAt(i) == ')') depth--;
				}
			} else if (c == '(' && parentheses == PhraseTreatment.INTERIOR_EXPANDABLE) {
				parenDepth++;
				phraseDepth++;
			} else if (c == ')' && parentheses != PhraseTreatment.NOT_A_SPECIAL_CHAR) {
				if (parenDepth-- == 0) throw new InvalidPatternException("Unbalanced parentheses in " + s);
				phraseDepth--;
			} else if (c == '{') {
				if (braceDepth++ == 0) {
					open = i;
					openPhraseDepth = phraseDepth;
				}
			} else if (c == '}') {
				if (braceDepth == 0) throw new InvalidPatternException("Unbalanced braces in " + s);
				if (--braceDepth == 0) {
					ends.add(i);
					String prefix = s.substring(0, open);
					String suffix = s.substring(i + 1);
					int start = open + 1;
					for (int end : ends) {
						String alternative = s.substring(start, end);
						start = end + 1;
						Matcher m = NUMERIC_RANGE.matcher(alternative);
						if (ranges && m.matches()) {
							int from = Integer.parseInt(m.group(1)), to = Integer.parseInt(m.group(2));
							int step = from <= to ? 1 : -1;
							for (int n = from; n != to + step; n += step) {
								expand(prefix + n + suffix, ranges, quotes, parentheses, result);
							}
						} else {
							expand(prefix + alternative + suffix, ranges, quotes, parentheses, result);
						}
					}
					return;
				}
			} else if (c == ',' && braceDepth == 1 && phraseDepth == openPhraseDepth) {
				ends.add(i);
			}
		}
		if (braceDepth > 0) throw new InvalidPatternException("Unbalanced braces in " + s);
		if (inQuote) throw new InvalidPatternException("Unbalanced quotes in " + s);
		if (parenDepth > 0) throw new InvalidPatternException("Unbalanced parentheses in " + s);
		result.add(s);
	}

	/**
	 * Matches the whole of text against pattern, where '*' matches any run of characters (including
	 * none) and '?' any single character. Braces in pattern are ordinary characters.
	 */
	public static boolean isNoBraceGlobMatched(String pattern, String text) {
		int p = 0, t = 0, starP = -1, starT = 0;
		while (t < text.length()) {
			if (p < pattern.length() && pattern.charAt(p) == '*') {
				starP = p++;
				starT = t;
			} else if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t))) {
				p++;
				t++;
			} else if (starP >= 0) {
				// let the last '*' absorb one more character and retry from there
				p = starP + 1;
				t = ++starT;
			} else {
				return false;
			}
		}
		while (p < pattern.length() && pattern.charAt(p) == '*') p++;
		return p == pattern.length();
	}
}
