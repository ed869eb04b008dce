/*
 * Runs the task's query and, in one pass, counts the values and nulls of each column. It also
 * builds chained MD5 hashes per column and over whole rows, then writes a plain-text report of
 * them. Each column's format object supplies both the value read from the row and the string that
 * is hashed. The report is written to out.tempdir when that is set and then moved into destDir;
 * otherwise it goes straight to destDir. Because the chains depend on row order, identical hashes
 * require the same ordering of rows.
 */
package com.teldatec.sqltools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Datenbankkonsistenz: computes value/null counts and MD5 hashes per column
 * and over all rows of the task's SQL statement and writes a report to the
 * file given by <code>out.file</code>.
 */
public final class SQLAnalyser extends AbstractSQLTool {

	private final static String formatWithToString = "toString";
	private final static String formatSignificant = "significant";

	private static final char[] hexChar = "0123456789ABCDEF".toCharArray();

	/**
	 * Each byte becomes two uppercase hex digits, high nibble first; masking after the shift keeps
	 * negative bytes in range, e.g. (byte) -1 gives "FF" and 0x3A gives "3A".
	 */
	private static final String toHex(byte[] bytes) {
		StringBuilder result = new StringBuilder(bytes.length * 2);

		for (byte b : bytes) {
			result.append(hexChar[(b >> 4) & 0x0F]).append(hexChar[b & 0x0F]);
		}

		return result.toString();
	}

	private final String stmtString;

	private final DecimalFormat significant;

	/**
	 * Formats with the DecimalFormat set up in the constructor, e.g. 1.50 gives "1.5" and 2 gives
	 * "2.0".
	 */
	public String significant(Object value) {
		return significant.format(value);
	}

	SQLAnalyser(String taskname, String connection, String directory)
			throws IOException {
		super(taskname, connection, directory);

		stmtString = stmt(null, taskname + ".sql");
		// ---- Configure significant-Formatter
		DecimalFormat df = new DecimalFormat("0.0",
				DecimalFormatSymbols.getInstance(Locale.US));
		// Up to 400 integer and fraction digits with US symbols keep every significant digit
		// without grouping, and at least one fraction digit is always printed.
		df.setMaximumFractionDigits(400);
		df.setMinimumFractionDigits(1);
		df.setMinimumIntegerDigits(1);
		df.setMaximumIntegerDigits(400);
		this.significant = df;
	}

	/**
	 * Methode bei der Ausfuehrung
	 */
	@Override
	public void run() throws SQLException, IOException {
		try (Connection conn = createConnection()) {
			try (Statement stmt = conn.createStatement()) {
				// today
				System.setProperty("timestamp.execute", new SimpleDateFormat(
						"yyyyMMddHHmmss").format(new Date()));
				// Select Daten durchfuehren
				String fetchsize = taskProperties.getProperty("sql.fetchsize");

				if (fetchsize != null) {
					stmt.setFetchSize(Integer.parseInt(fetchsize));
				}

				try (ResultSet rs = stmt.executeQuery(stmtString)) {
					ResultSetMetaData md = rs.getMetaData();
					int colcount = md.getColumnCount();
					BaseFormat[] formats = getFormats(md);

					// Index 0 holds the whole-row hash; columns use indexes 1 to colcount,
					// matching JDBC column numbers.
					byte[][] currentHashes = new byte[colcount + 1][];
					byte[][] consolidatedHashes = new byte[colcount + 1][];

					// ---- Create report writer
					final String tmpDirStr = System.getProperty("out.tempdir",
							taskProperties.getProperty("out.tempdir"));
					File tmpDir = null;

					if (tmpDirStr != null) {
						tmpDir = new File(tmpDirStr).getAbsoluteFile();

						if (!tmpDir.exists()) {
							tmpDir.mkdirs();
						}
					}

					// out.file is expanded with the system properties, which at this point include
					// timestamp.execute, set just above to the start time as yyyyMMddHHmmss.
					String filename = replace(taskProperties.getProperty(
							"out.file", taskname + ".txt"), System
							.getProperties());

					File outfile = new File((tmpDir == null) ? destDir : tmpDir,
							filename);

					PrintWriter out = new PrintWriter(new OutputStreamWriter(
							new FileOutputStream(outfile),
							taskProperties.getProperty("out.encoding", "UTF-8")));

					// The two digests are kept separate so that column hashing and row hashing can
					// accumulate input independently within one row.
					MessageDigest colMessageDigest, lineMessageDigest;
					try {
						colMessageDigest = MessageDigest.getInstance("MD5");
						lineMessageDigest = MessageDigest.getInstance("MD5");
					} catch (NoSuchAlgorithmException ex) {
						throw new RuntimeException(ex);
					}

					// Calling digest on a fresh instance yields the MD5 of zero bytes. It stands
					// for null values and for columns of an empty result, and it resets nothing
					// else.
					final byte[] empty = colMessageDigest.digest();
					long rows = 0L;
					long[] nulls = new long[colcount];
					while (rs.next()) {
						rows++;

						for (int col = 0; col < formats.length; col++) {
							// The string from getSQLString is hashed as UTF-8 bytes, so two values
							// hash alike exactly when their format strings match.
							Object value = formats[col].getValue(rs, col + 1);

							if (value != null) {
								currentHashes[col + 1] = colMessageDigest
										.digest(formats[col].getSQLString(value)
												.getBytes(
														StandardCharsets.UTF_8));
							} else {
								nulls[col]++;
								currentHashes[col + 1] = empty;
							}

							// chain the column hash with the previous rows
							if (consolidatedHashes[col + 1] != null) {
								colMessageDigest.update(consolidatedHashes[col + 1]);
							}

							consolidatedHashes[col + 1] = colMessageDigest
									.digest(currentHashes[col + 1]);
							// The row digest accumulates the column hashes in column order until
							// digest() below produces the row hash and resets it.
							lineMessageDigest.update(currentHashes[col + 1]);
						}

						currentHashes[0] = lineMessageDigest.digest();

						// Rows chain in the same way as columns, so the total hash depends on
						// every value and on the order of rows.
						if (consolidatedHashes[0] != null) {
							lineMessageDigest.update(consolidatedHashes[0]);
						}

						consolidatedHashes[0] = lineMessageDigest
								.digest(currentHashes[0]);
					}

					// ---- Generate report
					out.println("Columns");
					// ---- Columnwise
					for (int col = 0; col < formats.length; col++) {
						out.println(String.format("%1$4d", col + 1) + ". "
								+ md.getColumnName(col + 1));
						out.println("      - BaseType    : "
								+ formats[col].name());
						out.println("      - SQL-Type    : "
								+ md.getColumnTypeName(col + 1));
						// Values are counted as rows minus nulls, e.g. 10 rows with 3 nulls gives
						// "7/3".
						out.println("      - Values/Nulls: " + (rows - nulls[col])
								+ "/" + nulls[col]);
						// A column that was never hashed, because the result had no rows, reports
						// the hash of empty input.
						out.println("      - Hash        : "
								+ toHex((consolidatedHashes[col + 1] == null) ? empty
										: consolidatedHashes[col + 1]));
					}

					out.println("Total");
					out.println("  - Records: " + rows);
					out.println("  - Hash   : "
							+ toHex((consolidatedHashes[0] == null) ? empty
									: consolidatedHashes[0]));

					out.flush();
					// The writer must be closed before the move, or the file would be moved with
					// unflushed content.
					out.close();

					if (tmpDir != null) {
						// Move file to target directory
						File newFile = new File(destDir, filename);

						// An existing target file is deleted before the move; the move fails while
						// the target is still there.
						if (newFile.isFile()) {
							if (!newFile.delete()) {
								LOG.severe("Failed to delete target file "
										+ newFile);
							}
						} else if (newFile.exists()) {
							LOG.severe(
									"Target filename is not an accessible file: "
											+ newFile);
						}

						// Files.move is called without a replace option, so it throws if the
						// target could not be deleted above.
						Files.move(outfile.toPath(), newFile.toPath());
					}
				}
			}
		}
	}

	public static void main(String[] args) {
		main(SQLAnalyser.class, args);
	}
}
