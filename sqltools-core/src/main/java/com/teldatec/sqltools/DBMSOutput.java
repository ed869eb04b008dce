/*
 * Wraps Oracle's DBMS_OUTPUT buffer for one connection. The constructor enables it with a buffer
 * size, fetch drains all buffered lines into a Reader, and close disables it and drops the
 * connection reference. On any other database, enabling and disabling are skipped and fetch
 * returns an empty reader. After close, fetch throws, while a further close does nothing.
 */
package com.teldatec.sqltools;

import java.io.Reader;
import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

final class DBMSOutput implements AutoCloseable
{
	private Connection connection;
	private final boolean isOracle;
	
	DBMSOutput(final Connection connection, final int size) throws SQLException
	{
		this.connection = connection;
		this.isOracle = "Oracle".equals(connection.getMetaData().getDatabaseProductName());
		if (isOracle)
		{
			try (Statement stmt = connection.createStatement())
			{
				stmt.execute("begin dbms_output.enable(" + size + "); end;");
			}
		}
	}
	
	Reader fetch() throws SQLException
	{
		if(connection == null) throw new RuntimeException("DBMSOutput already closed");
		if (!isOracle)
		{
			return new StringReader("");
		}
		// The block calls get_line until done is 1 or the next 255-character line could exceed
		// maxbytes, and it appends a newline after each line. Parameter 1 is maxbytes, 2 is done
		// and 3 is the collected text.
		final String MESSAGE_CHUNK_SQL =
				"declare "+ 
				" l_line varchar2(255); "+ 
				" l_done number; "+ 
				" l_buffer long; "+ 
				"begin "+ 
				" loop "+
				" exit when length(l_buffer)+255 > :maxbytes OR l_done = 1; "+ 
				" dbms_output.get_line( l_line, l_done ); "+
				" l_buffer := l_buffer || l_line || chr(10); "+ 
				" end loop; "+ 
				" :done := l_done; "+ 
				" :buffer := l_buffer; "+ 
				"end;";
		try (CallableStatement stmt = connection.prepareCall(MESSAGE_CHUNK_SQL))
		{
			stmt.registerOutParameter(2,Types.INTEGER);
			stmt.registerOutParameter(3,Types.VARCHAR);
			final StringBuilder stringBuilder = new StringBuilder(32000);
			// The call repeats until the block reports done, so output larger than one 32000-byte
			// chunk is gathered over several calls.
			for (int done = 0; done == 0;)
			{
				stmt.setInt(1, 32000);
				stmt.executeUpdate();
				done = stmt.getInt(2);
				final String string = stmt.getString(3);
				if (string != null && !string.isEmpty())
				{
					stringBuilder.append(string);
				}
			}
			return new StringReader(stringBuilder.toString());
		}
	}
	
	Reader fetchAndClose() throws SQLException
	{
		final Reader result = fetch();
		close();
		return result;
	}

	@Override
	public void close() throws SQLException
	{
		if(connection != null)
		{
			try
			{
				if (isOracle)
				{
					try (Statement stmt = connection.createStatement())
					{
						stmt.execute("begin dbms_output.disable; end;");
					}
				}
			}
			finally
			{
				// The reference is cleared in finally, so the wrapper counts as closed even if
				// disabling fails.
				connection = null;
			}
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		// Closing here is best effort; any exception from close is swallowed.
		super.finalize();
		try
		{
			close();
		}
		catch (final Exception ea)
		{
			// ignore
		}
	}
}
