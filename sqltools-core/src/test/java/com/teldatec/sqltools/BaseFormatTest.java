/*
 * Checks how BaseFormat picks a kind from a JDBC type, precision and scale, and how sql and task
 * properties override that pick. It also checks that each kind reads a column from a result set,
 * and that the SQL text it makes of a value can be inserted into the database again.
 */
package com.teldatec.sqltools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Properties;

import org.junit.Test;

public class BaseFormatTest extends ToolTestSupport {

	/**
	 * Empty sql and task properties hold no override, so only the type, precision and scale decide
	 * the kind.
	 */
	private static BaseFormat kind(int sqlType, int precision, int scale) {
		return BaseFormat.valueOf(sqlType, precision, scale, "T", "C", new Properties(), new Properties());
	}

	@Test
	public void mapsTypesAndLetsOverridesWin() {
		assertEquals(BaseFormat.INTEGER, kind(Types.BIGINT, 19, 0));
		// NUMERIC with scale 0 counts as an integer, while scale 2 on the next line makes it a
		// number; DECIMAL with precision 0 and DOUBLE are numbers too.
		assertEquals(BaseFormat.INTEGER, kind(Types.NUMERIC, 10, 0));
		assertEquals(BaseFormat.NUMBER, kind(Types.NUMERIC, 10, 2));
		assertEquals(BaseFormat.NUMBER, kind(Types.DECIMAL, 0, 0));
		assertEquals(BaseFormat.NUMBER, kind(Types.DOUBLE, 17, 0));
		assertEquals(BaseFormat.DATE, kind(Types.DATE, 10, 0));
		assertEquals(BaseFormat.TIME, kind(Types.TIME, 8, 0));
		assertEquals(BaseFormat.TIMESTAMP, kind(Types.TIMESTAMP, 26, 6));
		assertEquals(BaseFormat.STRING, kind(Types.VARCHAR, 40, 0));

		// An sql.type.<type name> entry maps a type to another kind, here DATE to DATETIME. A
		// column.<column>.type task entry then wins over it, turning BORN into a string.
		Properties sqlProperties = new Properties();
		sqlProperties.setProperty("sql.type.DATE", "DATETIME");
		Properties taskProperties = new Properties();
		assertEquals(BaseFormat.DATETIME,
				BaseFormat.valueOf(Types.DATE, 7, 0, "DATE", "BORN", sqlProperties, taskProperties));
		taskProperties.setProperty("column.BORN.type", "string");
		assertEquals(BaseFormat.STRING,
				BaseFormat.valueOf(Types.DATE, 7, 0, "DATE", "BORN", sqlProperties, taskProperties));
	}

	@Test
	public void valuesAndTheirSQLTextGoBackIntoTheDatabase() throws Exception {
		// The second row is all nulls, so each kind can be checked to return null for SQL NULL.
		// The copy table has only the three columns whose SQL text is inserted back.
		execute(url, "create table t(i bigint, n decimal(12,8), d date, ts timestamp, s varchar(9))",
				"insert into t values (42, 0.0000001, date '2024-01-31', timestamp '2024-01-31 13:45:00', 'x'),"
						+ " (null, null, null, null, null)",
				"create table copy(n decimal(12,8), d date, ts timestamp)");
		// Kinds are in the order of t's columns, so kinds[col - 1] reads column col.
		BaseFormat[] kinds = { BaseFormat.INTEGER, BaseFormat.NUMBER, BaseFormat.DATE, BaseFormat.TIMESTAMP,
				BaseFormat.STRING };
		try (Connection connection = DriverManager.getConnection(url, "sa", "");
				Statement statement = connection.createStatement();
				ResultSet rs = statement.executeQuery("select * from t order by i nulls last");
				PreparedStatement insert = connection.prepareStatement("insert into copy values (?, ?, ?)")) {
			rs.next();
			assertEquals(BigInteger.valueOf(42), kinds[0].getValue(rs, 1));
			// The decimal(12,8) column comes back at scale 8, so 0.0000001 reads as 0.00000010;
			// getSQLString keeps those trailing zeros.
			assertEquals(new BigDecimal("0.00000010"), kinds[1].getValue(rs, 2));
			assertEquals(LocalDate.of(2024, 1, 31), kinds[2].getValue(rs, 3));
			assertEquals(LocalDateTime.of(2024, 1, 31, 13, 45), kinds[3].getValue(rs, 4));
			assertEquals("x", kinds[4].getValue(rs, 5));
			assertEquals("0.00000010", kinds[1].getSQLString(kinds[1].getValue(rs, 2)));
			// Columns 2 to 4 of t feed parameters 1 to 3 of copy as plain strings, so the database
			// must parse getSQLString's text back into a decimal, a date and a timestamp.
			for (int col = 2; col <= 4; col++)
				insert.setString(col - 1, kinds[col - 1].getSQLString(kinds[col - 1].getValue(rs, col)));
			insert.execute();
			rs.next();
			for (int col = 1; col <= kinds.length; col++)
				assertNull(kinds[col - 1].getValue(rs, col));
		}
		// The copy shows the same values, so the text round-trips.
		assertEquals("[0.00000010|2024-01-31|2024-01-31 13:45:00]", query(url, "select * from copy").toString());
	}
}
