/*
 * Checks the shipped per-RDBMS definitions. SQLScriptReader splits scripts by the rules in
 * RDBMS_<name>.properties, and SQLcmd picks those rules from the product name its connection
 * reports. CSVFormat's main lists likely formats with the right one first.
 */
package com.teldatec.sqltools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

public class DefinitionsTest extends ToolTestSupport {

	private static List<String> statements(String rdbms, String script) throws IOException {
		// Read from the class's package on the classpath; a missing file gives a null stream,
		// which load rejects with an exception.
		Properties definitions = new Properties();
		try (InputStream in = DefinitionsTest.class.getResourceAsStream("RDBMS_" + rdbms + ".properties")) {
			definitions.load(in);
		}
		List<String> result = new ArrayList<>();
		try (SQLScriptReader reader = new SQLScriptReader(new BufferedReader(new StringReader(script)), definitions)) {
			// readStatement returns null at the end of the script; blank pieces are dropped, and
			// the rest are kept trimmed.
			for (String stmt = reader.readStatement(); stmt != null; stmt = reader.readStatement())
				if (!stmt.trim().isEmpty())
					result.add(stmt.trim());
		}
		return result;
	}

	@Test
	public void csvFormatListsTheRightFormatFirst() throws Throwable {
		// main with no arguments; its printed lines are searched for the heading.
		String output = captureOut(() -> CSVFormat.main(new String[0]));
		String[] lines = output.split("\\R");
		int heading = java.util.Arrays.asList(lines).indexOf("File might be one of the following csv Formats:");
		assertTrue(output, heading > 0);
		// The first format after the heading must be semicolon-separated with double quotes.
		assertTrue(lines[heading + 1], lines[heading + 1].startsWith("  separator=; escape=\" left=\" right=\""));
	}

	@Test
	public void postgreSQLProductNameSelectsItsDefinitions() throws Exception {
		// The pg connection reaches the same H2 database as url but reports PostgreSQL as the
		// product.
		write("pg.properties", "driver=" + ProductNameDriver.class.getName(), "url=jdbc:product:PostgreSQL:" + url,
				"user=sa", "password=");
		// Split at the delimiter of the PostgreSQL definitions, the script runs; as one statement it
		// would not.
		write("fill.sql", "create table t(x varchar(9));", "insert into t values ('a');", "--@DELIMITER #",
				"insert into t values ('b;c')#");
		SQLcmd tool = new SQLcmd("fill", "pg", null);
		tool.run();
		// dml.case comes from the PostgreSQL definitions, which shows they were loaded.
		assertEquals("lower", tool.sqlProperties.getProperty("dml.case"));
		assertEquals("[a, b;c]", query(url, "select x from t order by x").toString());
	}

	@Test
	public void scriptsSplitByTheShippedRules() throws IOException {
		assertEquals("[select 1, select 'a;b' from t]",
				statements("PostgreSQL", "select 1;\n\nselect 'a;b' from t;\n").toString());

		// The Oracle block with semicolons inside ends at the slash line and stays one statement.
		List<String> oracle = statements("Oracle",
				"create table t(x number);\nbegin\n  insert into t values (1);\nend;\n/\nselect x from t;\n");
		assertEquals(3, oracle.size());
		assertEquals("begin\n  insert into t values (1);\nend;", oracle.get(1));
		assertEquals("select x from t", oracle.get(2));

		// The directive switches the delimiter to GO, so the directive line, select 2; and select
		// 3 form one statement.
		List<String> changed = statements("PostgreSQL", "select 1;\n--@DELIMITER GO\nselect 2;\nselect 3\nGO\n");
		assertEquals(2, changed.size());
		assertEquals("--@DELIMITER GO\nselect 2;\nselect 3", changed.get(1));
	}
}
