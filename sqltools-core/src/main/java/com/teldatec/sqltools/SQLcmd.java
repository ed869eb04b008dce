/*
 * Executes the task's SQL file on one connection, either split into script statements or as a
 * single statement. DBMS output is captured while the statements run and copied to the logger at
 * INFO afterwards.
 */
package com.teldatec.sqltools;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;

public final class SQLcmd extends AbstractSQLTool {

	public static void main(String[] args) {
		main(SQLcmd.class, args);
	}

	private boolean failOnWarning = false;

	SQLcmd(String taskname, String connection, String directory)
			throws IOException {
		super(taskname, connection, directory);
	}

	@Override
	public void run() throws SQLException, IOException {
		try (Connection connection = createConnection()) {
			// Any sql.script value other than "true" (case-insensitive) sends the whole file as
			// one statement; db.productname is passed on to the script splitter.
			boolean sqlScript = taskProperties
					.getProperty("sql.script", "true").equalsIgnoreCase("true");
			Collection<String> stmts = sqlScript ? stmts(null, taskname
					+ ".sql", taskProperties.getProperty("db.productname"))
					: Collections.singletonList(stmt(null, taskname + ".sql"));

			try (DBMSOutput dbmsOutput = new DBMSOutput(connection, 500000)) {
				try (Statement statement = connection.createStatement()) {
					try {
					// The statement is registered while it runs and cleared in finally, so the
					// registration never outlives a failed execute.
					setCurrentStatement(statement);

					for (String stmtString : stmts) {
						statement.execute(stmtString);

						// With failOnWarning, the first warning after a statement is thrown as an
						// SQLException (SQLWarning extends it), which skips the remaining
						// statements.
						if (failOnWarning) {
							SQLWarning warning = statement.getWarnings();

							if (warning != null) {
								throw warning;
							}
						}
					}
					} finally {
						setCurrentStatement(null);
					}
				}

				// Output is fetched only after all statements have succeeded; an exception before
				// this point skips logging.
				new StreamRedirect(dbmsOutput.fetch(),
						loggerOutputStream(Level.INFO)).run();
			}
		}
	}

}
