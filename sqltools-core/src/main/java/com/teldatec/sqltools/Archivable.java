package com.teldatec.sqltools;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * A task that SQL2archive can run, writing its files through a shared OutputStreamFactory.
 */
public interface Archivable {

	/**
	 * @param dataConnection the connection to read from, or null when the task opens its own
	 * @param outputStreamFactory where the task's files go
	 * @param addSQLFile whether the task also writes the SQL it ran
	 */
	void write(Connection dataConnection, OutputStreamFactory outputStreamFactory, boolean addSQLFile)
			throws SQLException, IOException;
}
