/*
 * Splits a script, read line by line, into statements. In normal mode a statement ends at a line
 * containing the delimiter; block mode starts at a line beginning with a configured block entry
 * and ends at a line beginning with the block delimiter. Comment lines stay part of the statement
 * and can carry @DELIMITER, @BLOCKDELIMITER, @BLOCKENTRY or @CLEARBLOCK directives that change
 * these settings for the rest of the script. One statement is always read ahead, which lets
 * readStatement return null once the input is exhausted.
 */
package com.teldatec.sqltools;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLScriptReader implements AutoCloseable {

	private static final char LINE_SEPARATOR = '\n';

	private static final String DEFAULT_LINE_COMMENT = "--";

	/**
	 * Directives may follow an optional "--" or "//" prefix. Group 5 captures the argument, and
	 * these patterns are tested only on lines that already start with lineComment.
	 */
	private static final Pattern DELIMITER_PATTERN = Pattern
			.compile(
					"^\\s*((--)|(//))?\\s*(//)?\\s*@DELIMITER\\s+([^\\s]+)",
					Pattern.CASE_INSENSITIVE);
	private static final Pattern BLOCKDELIMITER_PATTERN = Pattern
			.compile(
					"^\\s*((--)|(//))?\\s*(//)?\\s*@BLOCKDELIMITER\\s+([^\\s]+)",
					Pattern.CASE_INSENSITIVE);
	private static final Pattern BLOCKENTRY_PATTERN = Pattern
			.compile(
					"^\\s*((--)|(//))?\\s*(//)?\\s*@BLOCKENTRY\\s+([^\\s]+)",
					Pattern.CASE_INSENSITIVE);
	private static final Pattern BLOCKCLEAR_PATTERN = Pattern
			.compile("^\\s*((--)|(//))?\\s*(//)?\\s*@CLEARBLOCK",
					Pattern.CASE_INSENSITIVE);
	private final BufferedReader reader;
	private String nextStatement;
	/**
	 * A one-element array serves as an out-parameter: readNextStatement sets it to true when it
	 * stopped at end of input rather than at a delimiter.
	 */
	private boolean[] wasLast = { false };
	private final String lineComment;
	private String delimiter;
	private String blockDelimiter;
	private List<String> blockEntries = new ArrayList<>(5);
	private boolean fullLineDelimiter = false;
	private boolean blockMode = false;

	/**
	 * A blank value becomes null, meaning "not configured". Block settings are uppercased because
	 * they are compared against uppercased lines.
	 */
	private static final String trimNullIfEmpty(String x, boolean upper) {
		if (x == null) {
			return null;
		}

		x = x.trim();
		return x.isEmpty() ? null : upper ? x.toUpperCase(Locale.ROOT) : x;
	}

	SQLScriptReader(BufferedReader reader, Properties scriptProperties)
			throws IOException {
		this.reader = reader;
		lineComment = scriptProperties.getProperty("script.line-comment",
				DEFAULT_LINE_COMMENT).trim();
		// The delimiter keeps its case because it is matched case-sensitively with contains.
		delimiter = trimNullIfEmpty(
				scriptProperties.getProperty("script.delimiter"), false);
		blockDelimiter = trimNullIfEmpty(
				scriptProperties.getProperty("script.block-delimiter"), true);

		final String blockEntries = scriptProperties
				.getProperty("script.block-entries");

		if (blockEntries != null) {
			// Block entries are a comma list with blank items dropped, e.g. "begin, declare , "
			// gives BEGIN and DECLARE.
			for (StringTokenizer stringTokenizer = new StringTokenizer(
					blockEntries, ","); stringTokenizer.hasMoreTokens();) {
				String entry = trimNullIfEmpty(stringTokenizer.nextToken(),
						true);

				if (entry != null) {
					this.blockEntries.add(entry);
				}
			}
		}

		// The constructor already reads from the reader to prefetch the first statement.
		nextStatement = readNextStatement(wasLast);
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}

	public String readStatement() throws IOException {
		if (nextStatement == null) {
			return null;
		}

		String result = nextStatement;
		// Once end of input has been reached, the text gathered after the last delimiter is
		// returned as the final statement, possibly as an empty string, and later calls return
		// null.
		nextStatement = wasLast[0] ? null : readNextStatement(wasLast);
		return result;
	}

	private String readNextStatement(boolean[] wasLast) throws IOException {
		final StringBuilder command = new StringBuilder();
		String line;

		while ((line = reader.readLine()) != null) {
			if (handleLine(command, line)) {
				wasLast[0] = false;
				return command.toString();
			}
		}

		wasLast[0] = true;
		return command.toString();
	}

	private boolean handleLine(StringBuilder command, String line) {
		String trimmedLine = line.trim();

		if (lineIsComment(trimmedLine)) {
			Matcher matcher = DELIMITER_PATTERN.matcher(trimmedLine);

			// Only one directive is honoured per line, tested in the order DELIMITER, CLEARBLOCK,
			// BLOCKENTRY, BLOCKDELIMITER.
			if (matcher.find()) { // DELIMITER
				delimiter = matcher.group(5);
			} else {
				matcher = BLOCKCLEAR_PATTERN.matcher(trimmedLine);

				if (matcher.find()) {
					doClearBlock();
				} else {
					matcher = BLOCKENTRY_PATTERN.matcher(trimmedLine);

					if (matcher.find()) {
						doBlockEntry(matcher);
					} else {
						matcher = BLOCKDELIMITER_PATTERN.matcher(trimmedLine);

						if (matcher.find()) {
							doBlockDelimiter(matcher);
						}
					}
				}
			}

			if (command.length() > 0) {
				command.append(LINE_SEPARATOR);
			}

			command.append(line); // add original line
		} else {
			if (lineStartsBlock(trimmedLine)) {
				blockMode = true;
				// Entering a block discards everything gathered so far, including preceding
				// comment lines.
				command.delete(0, command.length()); // drop any contents of command so far
			}

			if (commandReadyToExecute(trimmedLine)) {
				if (command.length() > 0) {
					command.append(LINE_SEPARATOR);
				}

				if (blockMode) {
					blockMode = false;
				} else {
					// Only the text before the last occurrence of the delimiter is kept, e.g.
					// "select 1; -- x" gives "select 1". In block mode the terminating line is
					// left out, so the block ends with a newline.
					command.append(line, 0, line.lastIndexOf(delimiter));
				}

				return true;
			} else {
				// Blank lines are skipped before a statement starts but kept inside it.
				if ((trimmedLine.length() > 0) || (command.length() > 0)) {
					if (command.length() > 0) {
						command.append(LINE_SEPARATOR);
					}

					command.append(line); // add original line
				}
			}
		}

		return false;
	}

	private void doBlockDelimiter(Matcher matcher) {
		blockDelimiter = matcher.group(5).toUpperCase(Locale.ROOT);
	}

	private void doBlockEntry(Matcher matcher) {
		blockEntries.add(matcher.group(5).toUpperCase(Locale.ROOT));
	}

	private void doClearBlock() {
		blockEntries.clear();
	}

	private boolean lineIsComment(String trimmedLine) {
		return trimmedLine.startsWith(lineComment);
	}

	private boolean lineStartsBlock(String trimmedLine) {
		if (blockMode) {
			return false;
		}

		if (trimmedLine.isEmpty()) {
			return false;
		}

		// With a delimiter but no block entries, no line starts a block.
		if ((delimiter != null) || (!blockEntries.isEmpty())) {
			final String upperLine = trimmedLine.toUpperCase(Locale.ROOT);

			for (String blockEntry : blockEntries) {
				if (upperLine.startsWith(blockEntry)) {
					return true;
				}
			}

			return false;
		}

		// without any delimiter or block entries the whole script is one block
		return true;
	}

	private boolean commandReadyToExecute(String trimmedLine) {
		if (trimmedLine.isEmpty()) { // don't execute empty lines
			return false;
		}

		// A block without a block delimiter never ends here, so it runs to the end of input.
		if (blockMode) {
			if (blockDelimiter == null) {
				return false;
			}

			return trimmedLine.toUpperCase(Locale.ROOT).startsWith(
					blockDelimiter);
		} else {
			if (delimiter == null) {
				return false;
			}

			// With fullLineDelimiter false, any line containing the delimiter ends the statement;
			// when it is true, only a line equal to it does.
			return ((!fullLineDelimiter) && trimmedLine.contains(delimiter))
					|| (fullLineDelimiter && trimmedLine.equals(delimiter));
		}
	}
}
