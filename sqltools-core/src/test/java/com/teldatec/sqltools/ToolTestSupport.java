/*
 * Shared fixture for the tool tests. setUpToolFolders snapshots the system properties, points the
 * tool folders at the temporary folder and creates the default db connection file. Helpers write
 * and read UTF-8 files in that folder, run statements or queries over plain JDBC, and capture
 * standard output or the tools' log messages while an action runs.
 */
package com.teldatec.sqltools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

/**
 * Each test gets its own folder as config.dir and connection.dir, holding connection file
 * db.properties for its own in-memory H2 database. System properties are restored afterwards.
 */
public abstract class ToolTestSupport {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * This static counter is shared by every test in the JVM, so each new database gets a name not
	 * used before, even while earlier in-memory databases stay open.
	 */
	private static int databases = 0;

	private Properties systemProperties;

	protected File dir;

	protected String url;

	@Before
	public void setUpToolFolders() throws IOException {
		// The snapshot is cloned before any test changes properties such as sql.dir or
		// out.tempdir.
		systemProperties = (Properties) System.getProperties().clone();
		dir = folder.getRoot();
		System.setProperty("config.dir", dir.getPath());
		System.setProperty("connection.dir", dir.getPath());
		url = newDatabase("db");
	}

	@After
	public void restoreSystemProperties() {
		// Replaces the whole property set, which also drops properties a test added.
		System.setProperties(systemProperties);
	}

	/**
	 * Writes connection file &lt;connection&gt;.properties for a new in-memory database.
	 */
	protected String newDatabase(String connection) throws IOException {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// so rows added by execute are still there when a tool connects later. The first call
		// gives test1.
		String newUrl = "jdbc:h2:mem:test" + (++databases) + ";DB_CLOSE_DELAY=-1";
		write(connection + ".properties", "driver=org.h2.Driver", "url=" + newUrl, "user=sa", "password=");
		return newUrl;
	}

	protected File write(String name, String... lines) throws IOException {
		File file = new File(dir, name);
		// The absolute form always has a parent, even for a bare name, and nested names like
		// sql/load.sql get their folders created.
		file.getAbsoluteFile().getParentFile().mkdirs();
		// Each argument becomes one line, and each line, the last included, ends with the line
		// separator.
		Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		return file;
	}

	protected List<String> lines(File file) throws IOException {
		return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
	}

	protected String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	protected void execute(String jdbcUrl, String... statements) throws SQLException {
		// The fixed credentials match the ones newDatabase writes into the connection files.
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "sa", "");
				Statement statement = connection.createStatement()) {
			for (String sql : statements)
				statement.execute(sql);
		}
	}

	/**
	 * @return the rows of the query, each row's values joined by "|"
	 */
	protected List<String> query(String jdbcUrl, String sql) throws SQLException {
		List<String> rows = new ArrayList<>();
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "sa", "");
				Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery(sql)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int col = 1; col <= rs.getMetaData().getColumnCount(); col++)
					row.append(col > 1 ? "|" : "").append(rs.getString(col));
				rows.add(row.toString());
			}
		}
		return rows;
	}

	protected static String captureOut(ThrowingRunnable action) throws Throwable {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			action.run();
		} finally {
			// System.out is restored even when the action throws.
			System.setOut(out);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * @return the messages the tools log while the action runs
	 */
	protected static List<String> captureLog(ThrowingRunnable action) throws Throwable {
		final List<String> messages = new ArrayList<>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		};
		// The logger checks its level before calling handlers, so messages below the level of
		// AbstractTool.LOG are not captured. getMessage gives the raw message without any
		// parameters filled in.
		AbstractTool.LOG.addHandler(handler);
		try {
			action.run();
		} finally {
			AbstractTool.LOG.removeHandler(handler);
		}
		return messages;
	}
}
