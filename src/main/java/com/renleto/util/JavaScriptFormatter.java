/*
 * Makes one left-to-right pass over the source in run, with a fresh instance for each call because
 * the buffer, indent depth, bracket depth and spacing flags are per-call state. All output goes
 * through write, which adds the indent at a line start or a single collapsed space otherwise, and
 * records the last character. newline ends a line at most once, so repeated breaks never produce
 * blank lines.
 */
package com.renleto.util;

/**
 * Re-indents JavaScript for display: a line break after each block opening, statement end and
 * block close, two spaces of indent per block level. Strings, comments and regular expression
 * literals are copied unchanged, and the line breaks already in the text are kept.
 */
public final class JavaScriptFormatter {
	private final String source;
	private final StringBuilder out = new StringBuilder();
	private int indent;
	/**
	 * Depth of open round and square brackets; while it is above zero, a semicolon, as in a for
	 * header, stays on the line.
	 */
	private int parens;
	private boolean lineStart = true;
	/**
	 * Set by source whitespace and written as one space before the next token, unless a line
	 * starts or a newline comes first.
	 */
	private boolean pendingSpace;
	/**
	 * The last character written outside strings and comments, used to tell a regular expression
	 * from a division.
	 */
	private char last = '\n';

	private JavaScriptFormatter(String source) {
		this.source = source;
	}

	/**
	 * Returns the formatted text, or null for null.
	 */
	public static String format(String source) {
		if (source == null) {
			return null;
		}
		return new JavaScriptFormatter(source).run();
	}

	private String run() {
		final int n = source.length();
		int i = 0;
		while (i < n) {
			char c = source.charAt(i);
			char next = i + 1 < n ? source.charAt(i + 1) : 0;
			if (c == '\n') {
				newline();
				i++;
			} else if (Character.isWhitespace(c)) {
				pendingSpace = true;
				i++;
			} else if (c == '"' || c == '\'' || c == '`') {
				i = copyQuoted(i, c);
			} else if (c == '/' && next == '/') {
				int end = source.indexOf('\n', i);
				end = end < 0 ? n : end;
				write(source.substring(i, end));
				newline();
				i = end;
			} else if (c == '/' && next == '*') {
				int end = source.indexOf("*/", i + 2);
				end = end < 0 ? n : end + 2;
				write(source.substring(i, end));
				i = end;
			} else if (c == '/' && startsRegex()) {
				i = copyRegex(i);
			} else if (c == '{') {
				write("{");
				indent++;
				newline();
				i++;
			} else if (c == '}') {
				// Clamped so that an unmatched closing brace cannot make the indent negative.
				indent = Math.max(0, indent - 1);
				newline();
				write("}");
				i++;
				int j = skipBlanks(i);
				// A brace followed by ; , or ) stays on its line, e.g. the }); that closes a
				// callback argument.
				if (j >= n || ";,)".indexOf(source.charAt(j)) < 0) {
					newline();
				}
			} else if (c == ';') {
				pendingSpace = false;
				write(";");
				i++;
				if (parens == 0) {
					newline();
				} else {
					pendingSpace = true;
				}
			} else {
				if (c == '(' || c == '[') {
					parens++;
				} else if ((c == ')' || c == ']') && parens > 0) {
					parens--;
				}
				write(String.valueOf(c));
				i++;
			}
		}
		return out.toString().trim();
	}

	private boolean startsRegex() {
		// A slash after an operator, an opening bracket or a line start begins a regex; after an
		// identifier or ) it is division, e.g. in a / b.
		return "(,=:[!&|?{};+-*%<>~^\n".indexOf(last) >= 0;
	}

	private int skipBlanks(int i) {
		while (i < source.length() && source.charAt(i) != '\n' && Character.isWhitespace(source.charAt(i))) {
			i++;
		}
		return i;
	}

	private int copyQuoted(int start, char quote) {
		int i = start + 1;
		while (i < source.length()) {
			char c = source.charAt(i++);
			if (c == '\\') {
				// Skips the escaped character, so an escaped quote does not end the string.
				i++;
			} else if (c == quote || (c == '\n' && quote != '`')) {
				break;
			}
		}
		i = Math.min(i, source.length());
		write(source.substring(start, i));
		return i;
	}

	private int copyRegex(int start) {
		int i = start + 1;
		boolean inClass = false;
		while (i < source.length()) {
			char c = source.charAt(i++);
			if (c == '\\') {
				i++;
			} else if (c == '[') {
				inClass = true;
			} else if (c == ']') {
				inClass = false;
			} else if ((c == '/' && !inClass) || c == '\n') {
				break;
			}
		}
		i = Math.min(i, source.length());
		write(source.substring(start, i));
		return i;
	}

	private void write(String text) {
		if (lineStart) {
			for (int i = 0; i < indent; i++) {
				out.append("  ");
			}
			lineStart = false;
		} else if (pendingSpace) {
			out.append(' ');
		}
		pendingSpace = false;
		out.append(text);
		last = text.charAt(text.length() - 1);
	}

	private void newline() {
		if (!lineStart) {
			out.append('\n');
			lineStart = true;
		}
		pendingSpace = false;
		last = '\n';
	}
}
