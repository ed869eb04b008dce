/*
 * Base for tools that read a connection properties file, open a JDBC connection with it, and load
 * SQL statements from properties or script files. The constructor finds the connection file
 * through the system properties connection.dir and connection.home, or through
 * connection.properties. It decrypts an optional encrypted-password, chooses sqlDir and loads the
 * product-name rules. On its first call, createConnection maps the database product name to an
 * RDBMS key, stores it as db.productname and loads sqlProperties. The [[db.productname]] and
 * [[db.productversion]] placeholders that stmt and stmts substitute are therefore filled only
 * after a connection has been made. kill cancels the statement registered through
 * setCurrentStatement and may run on another thread.
 */
package com.teldatec.sqltools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

abstract class AbstractSQLTool extends AbstractTool {

	/**
	 * A rule line holds a match mode, a case flag, an RDBMS key without blanks or tabs, then the
	 * product name, which may contain spaces; e.g. "equals case abc Some DB" gives the groups
	 * equals, case, abc and "Some DB".
	 */
	private static final Pattern productNameDefinition = Pattern
			.compile("^(equals|contains)[ \\t]+(case|nocase)[ \\t]+([^ \\t]+)[ \\t]+([^ \\t][^\\t]*)$");

	/**
	 * Loaded once in the constructor; createConnection may add v$session.program to it and pass it
	 * to the driver.
	 */
	protected final Properties connectionProperties = new Properties();

	protected final File connectionDir;

	protected final File sqlDir;

	/**
	 * Each entry is {mode, case flag, key, name}, kept in file order, because toRDBMS returns the
	 * first rule that matches.
	 */
	protected final List<String[]> productNames = new ArrayList<String[]>(10);

	/**
	 * Stays null until the first connection; after that every later connection reuses it.
	 */
	protected Properties sqlProperties = null;

	/**
	 * Matches [[name]] where name holds no brackets, so "[[a[b]]" is not replaced.
	 */
	private static final Pattern replaceSQL = Pattern.compile("\\[\\[([^\\[\\]]+)\\]\\]");

	/**
	 * Read and written only under this object's monitor, so kill can see it from another thread.
	 */
	private Statement currentStatement = null;

	/**
	 * The MD5 digest of the secret's UTF-8 bytes serves as both the 16-byte AES key and the IV, so
	 * the same secret always yields the same cipher setup. Every checked setup exception is
	 * wrapped in a RuntimeException.
	 */
	static Cipher cipher(int mode, String secret) {
		try {
			byte[] secretBytes = MessageDigest.getInstance("MD5").digest(secret.getBytes("UTF-8"));
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(secretBytes, "AES"), new IvParameterSpec(secretBytes));
			return cipher;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		} catch (NoSuchPaddingException e) {
			throw new RuntimeException(e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} catch (InvalidKeyException e) {
			throw new RuntimeException(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw new RuntimeException(e);
		}
	}

	// Replaces [[name]] placeholders with the matching values, or with "" when undefined
	protected static String replaceSQL(String stmt, Properties replacements) {
		StringBuffer result = new StringBuffer(stmt.length());
		Matcher matcher = replaceSQL.matcher(stmt);
		// quoteReplacement keeps $ and \ in values literal; e.g. "select [[t]]" with t="a$1" gives
		// "select a$1".
		while (matcher.find())
			matcher.appendReplacement(result,
					Matcher.quoteReplacement(replacements.getProperty(matcher.group(1), "")));
		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * The prefix is "sql." or "<domain>.sql."; e.g. the domain export reads export.sql.stmt. A
	 * stmt property wins and is used as one statement without script parsing. Otherwise the file
	 * property, or defaultFilename, under sqlDir is split by SQLScriptReader. Null is returned
	 * when neither is set, and FileNotFoundException is thrown when the file is absent.
	 */
	private Collection<String> stmts(Properties props, String domain, String defaultFilename, String rdbms)
			throws IOException {

		List<String> result = new ArrayList<String>();

		String prefix = (domain == null) ? "sql." : domain + ".sql.";
		String stmt = props.getProperty(prefix + "stmt");
		if (stmt != null) {
			result.add(replaceSQL(stmt, replacements));
			return result;
		}

		String sqlFileName = props.getProperty(prefix + "file", defaultFilename);
		if (sqlFileName == null)
			return null;

		File sqlFile = new File(sqlDir, sqlFileName);
		LOG.fine("searching sqlFile " + sqlFile.getPath());
		if (!sqlFile.exists())
			throw new FileNotFoundException(sqlFile.getPath());

		// A fresh set per call is filled for the given rdbms and handed to the script reader.
		Properties scriptProperties = new Properties();
		loadScriptProperties(scriptProperties, rdbms);

		try (SQLScriptReader reader = new SQLScriptReader(new BufferedReader(
				new InputStreamReader(new FileInputStream(sqlFile), props.getProperty(prefix + "encoding", "UTF-8"))),
				scriptProperties)) {

			for (stmt = reader.readStatement(); stmt != null; stmt = reader.readStatement())
				if (!stmt.trim().isEmpty())
					result.add(replaceSQL(stmt, replacements));
		}
		return result;
	}

	protected Collection<String> stmts(String domain, String defaultFilename, String rdbms) throws IOException {
		return stmts(taskProperties, domain, defaultFilename, rdbms);
	}

	/**
	 * Same lookup as stmts, but the whole file is one statement. Its lines are joined with "\n",
	 * which drops the final line break; e.g. the lines "a" and "b" give "a\nb".
	 */
	private String stmt(Properties props, String domain, String defaultFilename) throws IOException {
		String prefix = (domain == null) ? "sql." : domain + ".sql.";
		String stmt = props.getProperty(prefix + "stmt");
		if (stmt == null) {
			String sqlFileName = props.getProperty(prefix + "file", defaultFilename);
			if (sqlFileName == null)
				return null;

			File sqlFile = new File(sqlDir, sqlFileName);
			LOG.fine("searching sqlFile " + sqlFile.getPath());
			if (!sqlFile.exists())
				throw new FileNotFoundException(sqlFile.getPath());

			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(sqlFile), props.getProperty(prefix + "encoding", "UTF-8")))) {
				for (String line = reader.readLine(); line != null; line = reader.readLine())
					if (stmt == null)
						stmt = line;
					else
						stmt += "\n" + line;
			}
		}
		// An empty file gives an empty statement.
		return replaceSQL(stmt == null ? "" : stmt, replacements);
	}

	protected String stmt(String domain, String defaultFilename) throws IOException {
		return stmt(taskProperties, domain, defaultFilename);
	}

	/**
	 * One format per column; JDBC column indexes start at 1, hence col + 1. It depends on
	 * sqlProperties, which is null before the first connection.
	 */
	protected BaseFormat[] getFormats(ResultSetMetaData md) throws SQLException {
		BaseFormat[] result = new BaseFormat[md.getColumnCount()];
		for (int col = 0; col < result.length; col++)
			result[col] = BaseFormat.valueOf(md.getColumnType(col + 1), md.getPrecision(col + 1),
					md.getScale(col + 1), md.getColumnTypeName(col + 1), md.getColumnName(col + 1), sqlProperties,
					taskProperties);
		return result;
	}

	/**
	 * A relative connection.dir is resolved against connection.home when that is set, otherwise
	 * against the current directory; e.g. conn with home /opt gives /opt/conn. Anything that is
	 * not an existing directory gives null.
	 */
	static File getConnectionDir() {
		String name = System.getProperty("connection.dir");
		File connectionDir = name == null ? null : new File(name);
		if (connectionDir != null && !connectionDir.isAbsolute()) {
			String home = System.getProperty("connection.home");
			if (home == null)
				connectionDir = connectionDir.getAbsoluteFile();
			else
				connectionDir = new File(new File(home).getAbsoluteFile(), name).getAbsoluteFile();
		}
		if (connectionDir != null && !connectionDir.isDirectory()) {
			LOG.warning("Ignoring SystemProperty connection.dir: <" + connectionDir.getPath()
					+ "> is not an existing directory.");
			connectionDir = null;
		}
		return connectionDir;
	}

	/**
	 * A relative secret.file (default secret.properties) is looked up in connectionDir. A file
	 * without a secret property raises a NullPointerException naming the file.
	 */
	static String getSecret(File connectionDir) throws IOException {
		String filename = System.getProperty("secret.file", "secret.properties");
		File f = new File(filename);
		if (!f.isAbsolute())
			f = new File(connectionDir, filename);
		if (!f.isFile())
			throw new FileNotFoundException(f.getPath());
		Properties props = new Properties();
		props.load(new FileInputStream(f));
		String secret = props.getProperty("secret");
		if (secret == null)
			throw new NullPointerException("Property secret not found in File " + f.getAbsolutePath());
		return secret;
	}

	protected AbstractSQLTool(String taskname, String connection, final String directory, boolean supportSourceDir)
			throws IOException {
		super(taskname, directory, supportSourceDir);
		this.connectionDir = getConnectionDir();
		File connectionDir = this.connectionDir;
		File f = null;
		if (connection != null) {
			// connection.home is used only when connection.dir gave nothing and the connection
			// name is relative.
			if (connectionDir == null && !(new File(connection)).isAbsolute()) {
				String home = System.getProperty("connection.home");
				if (home != null)
					connectionDir = new File(home).getAbsoluteFile();
				if (connectionDir != null && !connectionDir.isDirectory()) {
					LOG.warning("Ignoring SystemProperty connection.home: <" + connectionDir.getPath()
							+ "> is not an existing directory.");
					connectionDir = null;
				}
			}

			if (connectionDir != null) {
				LOG.fine("connectionDir=" + connectionDir.getPath());
				if (!connectionDir.isDirectory())
					LOG.warning("connectionDir is not a directory");
			}

			// An absolute connection file name is taken as it is.
			final File dir = new File(connection).isAbsolute() ? null : connectionDir;
			f = new File(dir, connection);
			// The name is tried as given, then with .properties, then with .props; e.g. prod tries
			// prod, prod.properties and prod.props. The last candidate tried is the one named in
			// the FileNotFoundException.
			if (!f.isFile() && !connection.toLowerCase().endsWith(".properties")) {
				LOG.fine(f.getPath() + " is not a file. try with suffix .properties");
				f = new File(dir, connection + ".properties");
			}
			if (!f.isFile() && !connection.toLowerCase().endsWith(".props")) {
				LOG.fine(f.getPath() + " is not a file. try with suffix .props");
				f = new File(dir, connection + ".props");
			}
			if (!f.isFile())
				throw new FileNotFoundException(f.getPath());
			LOG.fine(f.getPath() + " found");
			try (FileInputStream in = new FileInputStream(f)) {
				connectionProperties.load(in);
			}
		} else {
			// With no connection argument, the connection.properties system property names the
			// file; a relative name is resolved in connection.dir only.
			String name = System.getProperty("connection.properties");
			f = new File(new File(name).isAbsolute() ? null : connectionDir, name);
			if (!f.isFile())
				throw new FileNotFoundException(f.getPath());
			try (FileInputStream in = new FileInputStream(f)) {
				connectionProperties.load(in);
			}
		}
		// encrypted-password is always removed so it never reaches the driver, and a plain
		// password, if present, takes precedence. The secret is read with the local connectionDir,
		// which may come from connection.home.
		String encryptedPassword = connectionProperties.getProperty("encrypted-password");
		if (encryptedPassword != null) {
			connectionProperties.remove("encrypted-password");
			String password = connectionProperties.getProperty("password");
			if (password == null) {
				try {
					// The Base64 text is decoded, decrypted, and the bytes turned into a String
					// with the platform default charset.
					password = new String(
							cipher(Cipher.DECRYPT_MODE, getSecret(connectionDir))
									.doFinal(Base64.getDecoder().decode(encryptedPassword)));
					connectionProperties.setProperty("password", password);
				} catch (IllegalBlockSizeException e) {
					throw new RuntimeException(e);
				} catch (BadPaddingException e) {
					throw new RuntimeException(e);
				}
			}
		}

		// An absolute sql.dir is used when it is an existing directory; otherwise configDir is
		// used.
		String name = System.getProperty("sql.dir");
		File sqlDir = name == null ? null : (new File(name)).getAbsoluteFile();
		if (sqlDir != null && !sqlDir.isDirectory()) {
			LOG.warning("Ignoring SystemProperty sql.dir: <" + name + "> is not an existing directory.");
			sqlDir = configDir;
		} else if (sqlDir == null)
			sqlDir = configDir;
		this.sqlDir = sqlDir;
		loadProductNames(configDir);
	}

	protected AbstractSQLTool(String taskname, String connection, final String directory) throws IOException {
		this(taskname, connection, directory, false);
	}

	/**
	 * Lines that do not match the rule pattern, such as blank or comment lines, are skipped
	 * without warning.
	 */
	private void loadProductNames(File configDir) throws IOException {
		try (Reader reader = AbstractTool.fileOrResourceUTF8(configDir, null, "Productnames.txt",
				"com/teldatec/sqltools/Productnames.txt", "Productnames.txt",
				"com/teldatec/sqltools/Productnames.txt")) {
			try (BufferedReader definitions = new BufferedReader(reader)) {
				for (String definition = definitions.readLine(); definition != null; definition = definitions
						.readLine()) {
					Matcher matcher = productNameDefinition.matcher(definition);
					if (matcher.matches())
						productNames.add(new String[] { matcher.group(1), matcher.group(2), matcher.group(3),
								matcher.group(4).trim() });
				}
			}
		}
	}

	/**
	 * The case flag "case" compares exactly; "nocase" ignores case. contains-nocase uppercases
	 * both sides with Locale.ROOT, so "contains nocase xy Foo" maps "MyFOO Server" to xy. When no
	 * rule matches, the product name is returned unchanged.
	 */
	private String toRDBMS(String databaseProductname) {
		if (databaseProductname == null)
			return null;
		for (String[] definitions : productNames) {
			if (definitions[0].equals("equals") && definitions[1].equals("case")) {
				if (definitions[3].equals(databaseProductname))
					return definitions[2];
			} else if (definitions[0].equals("equals")) {
				if (definitions[3].equalsIgnoreCase(databaseProductname))
					return definitions[2];
			} else if (definitions[0].equals("contains") && definitions[1].equals("case")) {
				if (databaseProductname.contains(definitions[3]))
					return definitions[2];
			} else if (definitions[0].equals("contains")
					&& databaseProductname.toUpperCase(Locale.ROOT).contains(definitions[3].toUpperCase(Locale.ROOT)))
				return definitions[2];
		}
		return databaseProductname;
	}

	/**
	 * The log flag only switches the driver warning and the connect message. A driver class that
	 * cannot be loaded is not fatal, since DriverManager may still find a driver.
	 */
	protected final Connection createConnection(boolean log) throws SQLException, IOException {
		String driver = connectionProperties.getProperty("driver");
		if (driver != null) {
			try {
				Class.forName(driver);
			} catch (ClassNotFoundException e) {
				if (log)
					LOG.warning("defined JDBC driver class not found: " + driver);
			}
		}
		if (log)
			LOG.info("connecting to <" + connectionProperties.getProperty("url") + ">...");
		// For Oracle URLs the simple class name is given as v$session.program unless set already;
		// the property stays for later connections.
		if (connectionProperties.getProperty("url").contains(":oracle:")
				&& !connectionProperties.containsKey("v$session.program"))
			connectionProperties.setProperty("v$session.program", this.getClass().getSimpleName());
		Connection connection = DriverManager.getConnection(connectionProperties.getProperty("url"),
				connectionProperties);
		if (connection != null) {
			String val = connectionProperties.getProperty("schema");
			if (val != null)
				connection.setSchema(val);
			val = connectionProperties.getProperty("catalog");
			if (val != null)
				connection.setCatalog(val);

			// Only the first connection reads the metadata; later ones keep the earlier
			// db.productname and sqlProperties.
			if (sqlProperties == null) {
				DatabaseMetaData meta = connection.getMetaData();
				String rdbms = toRDBMS(meta.getDatabaseProductName());
				LOG.fine("db.productname=" + rdbms);
				taskProperties.setProperty("db.productname", rdbms);
				replacements.setProperty("db.productname", rdbms);
				String dbversion = meta.getDatabaseProductVersion();
				LOG.fine("db.productversion=" + dbversion);
				replacements.setProperty("db.productversion", dbversion);
				sqlProperties = new Properties();
				loadSQLProperties(sqlProperties, rdbms);
			}
		}
		return connection;
	}

	protected final Connection createConnection() throws SQLException, IOException {
		return createConnection(true);
	}

	@Override
	public abstract void run() throws SQLException, IOException;

	/**
	 * Synchronized to pair with the block in kill.
	 */
	protected final synchronized void setCurrentStatement(Statement currentStatement) {
		this.currentStatement = currentStatement;
	}

	public void kill() {
		Statement currentStatement;
		// The reference is copied under the lock and cancelled outside it, so cancel runs without
		// holding the monitor.
		synchronized (this) {
			currentStatement = this.currentStatement;
		}
		if (currentStatement == null)
			return;
		try {
			currentStatement.cancel();
		} catch (SQLException e) {
			LOG.log(Level.WARNING, "Failed to cancel current SQL Statement.", e);
		} finally {
			// The statement is cleared even when cancel fails, so a second kill does nothing.
			setCurrentStatement(null);
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		kill();
	}
}
