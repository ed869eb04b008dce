/*
 * Runs the SQL statement loaded in the constructor and turns each result row into one output,
 * named by column 1 and filled from column 2. run chooses where outputs go: a zip archive when
 * out.zip.file is set, otherwise a factory built from destDir and, if set, out.tempdir. write
 * opens one writer per row through that factory and passes it to encode. encode writes the value
 * as text, as CLOB lines, or via toString. When write gets a null connection, it opens its own
 * connection and closes it afterwards.
 */
package com.teldatec.sqltools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.zip.ZipOutputStream;

/**
 * Writes one file per result row of the task's SQL statement.
 *
 * The statement must return at least two columns: column 1 holds the file
 * name, column 2 the content (varchar, CLOB or other, written via toString).
 */
public final class SQL2file extends AbstractSQLTool implements Archivable {

	/**
	 * Content modes for encode. write picks the CLOB mode only when the SQL type of column 2 is
	 * Types.CLOB, and the varchar mode otherwise.
	 */
	private final static int contenttype_varchar = 1;
	private final static int contenttype_clob = 2;

	private final String stmtString;

	SQL2file(String taskname, String connection, String directory)
			throws IOException {
		super(taskname, connection, directory);
		// get statement
		stmtString = stmt(null, taskname + ".sql");
	}

	/**
	 * Writes one column value as text; a null value leaves the output empty. The flush at the end
	 * pushes the text to the underlying stream before the caller's try-with-resources closes the
	 * writer.
	 */
	protected void encode(ResultSet rs, int colContent, int contentType,
			PrintWriter out) throws SQLException, IOException {

		if (contentType == contenttype_varchar) {
			String text = rs.getString(colContent);
			if (text != null) {
				out.println(text);
			}
		} else if (contentType == contenttype_clob) {
			Clob clob = rs.getClob(colContent);
			if (clob != null) {
				try (BufferedReader reader = new BufferedReader(
						clob.getCharacterStream())) {
					// The CLOB is copied line by line, so println rewrites every line ending to
					// the platform separator and the output always ends with one.
					for (String line = reader.readLine(); line != null; line = reader
							.readLine()) {
						out.println(line);
					}
				}
			}
		} else {
			// Other binary, convert to string output
			Object value = rs.getObject(colContent);

			if (value != null) {
				out.println(value.toString());
			}
		}
		out.flush();
	}

	@Override
	public void write(Connection dataConnection,
			OutputStreamFactory outputStreamFactory, boolean addSQLFile)
			throws SQLException, IOException {
		// ---- Single connection?
		if (dataConnection == null) {
			// A null connection means the caller has no shared connection: one is opened here,
			// used for a single recursive write, and closed when that write returns.
			try (Connection conn = createConnection()) {
				write(conn, outputStreamFactory, addSQLFile);
			}
			return;
		}
		// ---- Same connection for multiple writes
		if (addSQLFile) {
			// With addSQLFile, the statement text itself becomes an extra output named
			// taskname.sql, using the same encoding as the row outputs (out.encoding, UTF-8 by
			// default).
			try (PrintWriter printWriter = new ModifiablePrintWriter(
					new OutputStreamWriter(outputStreamFactory
							.newOutputStream(this.taskname + ".sql"),
							taskProperties.getProperty("out.encoding",
									"UTF-8")), null)) {
				printWriter.println(stmtString);
				printWriter.flush();
			}
		}

		try (Statement stmt = dataConnection.createStatement()) {
			String fetchsize = taskProperties.getProperty("sql.fetchsize");
			if (fetchsize != null) {
				// A sql.fetchsize that is not an integer throws NumberFormatException before the
				// query runs.
				stmt.setFetchSize(Integer.parseInt(fetchsize));
			}
			try (ResultSet rs = stmt.executeQuery(stmtString)) {
				// Daten in Dateien zusammenstellen
				ResultSetMetaData md = rs.getMetaData();
				int colcount = md.getColumnCount();

				// This check runs on the metadata before any row output is opened, so a one-column
				// result creates no files.
				if (colcount < 2) {
					throw new RuntimeException(
							"SQL statement returns less then 2 columns.");
				}

				int contenttype = contenttype_varchar;

				// The content mode is fixed once from the metadata and used for every row.
				if (md.getColumnType(2) == Types.CLOB) {
					contenttype = contenttype_clob;
					LOG.fine("Running in CLOB mode.");
				}

				while (rs.next()) {
					String filename = rs.getString(1);
					System.out.print("Writing file "
							+ outputStreamFactory.getFilename(filename)
							+ " ...");
					try (PrintWriter printWriter = new ModifiablePrintWriter(
							new OutputStreamWriter(
									outputStreamFactory
											.newOutputStream(filename),
									taskProperties.getProperty("out.encoding",
											"UTF-8")), null)) {
						// Only column 2 is written; any columns after it are ignored.
						encode(rs, 2, contenttype, printWriter);
					}
					System.out.println(" done.");
				}
			}
		}
	}

	/**
	 * Methode bei der Ausfuehrung
	 */
	@Override
	public void run() throws SQLException, IOException {
		try (Connection conn = createConnection()) {
			// A system property out.zip.file takes precedence over the task property, and the
			// result is expanded with replacements before use.
			String zipFile = replace(System.getProperty("out.zip.file",
					taskProperties.getProperty("out.zip.file")), replacements);
			if (zipFile != null) {
				// A relative zip path is resolved against destDir, e.g. "out.zip" with destDir
				// "/data" gives "/data/out.zip". An absolute path, or a missing destDir, uses the
				// path as given.
				File outfile = (destDir != null && !new File(zipFile)
						.isAbsolute()) ? new File(destDir, zipFile) : new File(
						zipFile);
				// The absolute form guarantees a parent directory for a bare file name; missing
				// directories are created before the zip stream opens.
				Files.createDirectories(outfile.getAbsoluteFile().toPath().getParent());
				// Closing the factory through try-with-resources finishes the archive after all
				// rows are written.
				try (OutputStreamFactory outputStreamFactory = new OutputStreamFactory.ZipEntryOutputStreamFactory(
						new ZipOutputStream(new FileOutputStream(outfile)))) {
					write(conn, outputStreamFactory, false);
				}
			} else {
				final String tempDir = System.getProperty("out.tempdir",
						taskProperties.getProperty("out.tempdir"));
				OutputStreamFactory outputStreamFactory = null;
				if (tempDir != null) {
					outputStreamFactory = new OutputStreamFactory.TempOutputStreamFactory(
							destDir, tempDir);
				} else {
					outputStreamFactory = new OutputStreamFactory.DirOutputStreamFactory(
							destDir);
				}
				write(conn, outputStreamFactory, false);
			}
		}
	}

	public static void main(String[] args) {
		main(SQL2file.class, args);
	}
}
