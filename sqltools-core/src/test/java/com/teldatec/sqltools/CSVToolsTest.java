/*
 * Runs the CSV tools end to end against H2: CSV2sql loads files into a table, and CSV2xlsx writes
 * workbooks. CSVAnalyser guesses a file's format and writes properties and a create table script,
 * which SQLcmd and CSV2sql then use. Each tool is driven by <task>.properties files that the test
 * writes into dir before the run. Results are read back through the database, Apache POI or the
 * written files.
 */
package com.teldatec.sqltools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Before;
import org.junit.Test;

public class CSVToolsTest extends ToolTestSupport {

	/**
	 * Runs before each test; the CSV2sql tests load into this table, whose column names differ
	 * from the CSV header names.
	 */
	@Before
	public void createPeople() throws Exception {
		execute(url, "create table people(id int primary key, full_name varchar(20), born date, salary decimal(10,2))");
	}

	@Test
	public void csv2sqlMapsColumnsByNameAndByPosition() throws Exception {
		// Points in.dir at the test directory; the system property stays set for later tests in
		// the same JVM.
		System.setProperty("in.dir", dir.getPath());
		// The quoted name holds the separator, born is written day.month.year, and salary uses a
		// decimal comma. The ignored column has no table column, and the empty born in row 2 loads
		// as null.
		write("people.csv", "id;name;born;salary;ignored", "1;\"Miller; John\";31.01.1970;1234,5;x", "2;Smith;;0,25;y");
		// map.FULL_NAME links the table column to the header name, while columns.map-auto with
		// out.case=upper matches id, born and salary by upper-cased name.
		write("people.properties", "csv.quotes.name=DOUBLEQUOTES", "columns=name", "out.case=upper",
				"columns.map-auto=true", "map.FULL_NAME=name", "column.born.format=GERMAN_DATE",
				"column.salary.format=DECIMAL_COMMA");
		new CSV2sql("people", "db", "people.csv").run();

		// A headerless file: the map entries give each column's CSV position counting from 1, and
		// formats are keyed by position. Salary has no mapping and stays null.
		write("byposition.csv", "Doe;7;2001-02-03");
		write("byposition.properties", "out.table=people", "map.ID=2", "map.FULL_NAME=1", "map.BORN=3",
				"column.2.format=INTEGER", "column.3.format=ISO_DATE");
		new CSV2sql("byposition", "db", "byposition.csv").run();

		// csv.header in upper case, header names in another case than the table's, and a number
		// format that drops the dots before it turns the comma into a point.
		write("lower.csv", "Id;Full_Name;Salary", "8;Lee;1.234,5");
		// A tab-separated format definition: a name, the kind NUMBER, and a pattern of digits and
		// dots with an optional comma before the last digits.
		write("german.txt", "GERMAN_NUMBER\tNUMBER\t[-+]?[\\d.]*,?\\d+\tdC");
		// csv.formats names the definition file that column.Salary.format then refers to; Id,
		// Full_Name and Salary still match the table's columns under out.case=lower.
		write("lower.properties", "out.table=people", "csv.header=TRUE", "out.case=lower", "columns.map-auto=true",
				"csv.formats=german.txt", "column.Salary.format=GERMAN_NUMBER");
		new CSV2sql("lower", "db", "lower.csv").run();

		// Ids 1 and 2 come from the by-name file, 7 from the positional one and 8 from the
		// lower-case one; decimal(10,2) shows 1234,5 as 1234.50.
		assertEquals("[1|Miller; John|1970-01-31|1234.50, 2|Smith|null|0.25, 7|Doe|2001-02-03|null, 8|Lee|null|1234.50]",
				query(url, "select * from people order by id").toString());
	}

	@Test
	public void csv2sqlCountsRejectedRowsAndCommitsTheRest() throws Throwable {
		List<String> csv = new ArrayList<>();
		// 300 data lines, one per id, with no header line.
		for (int id = 1; id <= 300; id++)
			csv.add(id + ";name " + id);
		csv.set(149, "1;duplicate id");
		csv.set(199, "\"unclosed;quote");
		final File file = write("many.csv", csv.toArray(new String[0]));
		// With out.batchsize=250, the duplicate falls inside the first batch, yet the asserts
		// expect that batch's other rows to be stored.
		write("many.properties", "out.table=people", "csv.quotes.name=DOUBLEQUOTES", "out.batchsize=250",
				"map.ID=1", "map.FULL_NAME=2");
		List<String> log = captureLog(() -> new CSV2sql("many", "db", file.getPath()).run());

		// 300 lines less one failed insert and one failed parse gives 298. The log names the
		// failed line by its 1-based number.
		assertTrue(log.toString(), log.contains("completed: 298 records uploaded. "));
		assertTrue(log.toString(), log.stream().anyMatch(m -> m.startsWith("Failed to insert line 150: ")));
		assertTrue(log.toString(), log.contains("           1 records import failed"));
		assertTrue(log.toString(), log.contains("           1 records parsing failed"));
		// 'duplicate id' would sort before 'name 1', so this min shows the duplicate row was not
		// stored.
		assertEquals("[298|name 1]", query(url, "select count(*), min(full_name) from people").toString());
	}

	@Test
	public void csvDefinitionSplitsQuotedAndEscapedValues() throws Exception {
		// The format definitions come from dir with empty properties; valueOf then builds a
		// definition from the csv.* entries given to it.
		CSVFormat csvFormat = new CSVFormat();
		csvFormat.loadFormatDefinitions(dir, new Properties());
		Properties doubled = new Properties();
		doubled.setProperty("csv.quotes.name", "DOUBLEQUOTES");
		CSVFormat.CSVDefinition definition = CSVFormat.CSVDefinition.valueOf(csvFormat, doubled);
		// A quoted value keeps its separator, two quotes inside it stand for one, and a trailing
		// separator yields a last empty value.
		assertEquals(Arrays.asList("a", "b;c", "say \"hi\"", ""), definition.getValues("a;\"b;c\";\"say \"\"hi\"\"\";"));

		Properties backslash = new Properties();
		backslash.setProperty("csv.quotes.name", "DOUBLEQUOTES");
		backslash.setProperty("csv.escape.name", "BACKSLASH");
		definition = CSVFormat.CSVDefinition.valueOf(csvFormat, backslash);
		// With the BACKSLASH escape, a backslash before a quote gives the quote, and two
		// backslashes give one.
		assertEquals(Arrays.asList("x\"y", "back\\slash", "plain"),
				definition.getValues("\"x\\\"y\";\"back\\\\slash\";plain"));
		// A quote without its end must throw rather than return a split.
		try {
			definition.getValues("\"unclosed;x");
			fail("a quote without its end was split");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void csv2xlsxWritesTypedCells() throws Exception {
		// After the header, the first row has a decimal comma, a day.month.year date and a
		// timestamp; in the second, every field but the name is empty.
		File csv = write("sheet.csv", "name;amount;born;updated", "Miller;1234,5;31.01.1970;2024-01-31 13:45:00",
				"Smith;;;");
		// xls.format.date sets the cell style of date-only values; the timestamp column is
		// expected with the m/d/yy h:mm style.
		write("sheet.properties", "xls.format.date=yyyy-mm-dd", "out.file=people.xlsx");
		// The second argument is the output directory, inside which out.file names the workbook.
		new CSV2xlsx("sheet", new File(dir, "out").getPath(), csv.getPath()).run();

		try (Workbook workbook = WorkbookFactory.create(new File(dir, "out/people.xlsx"))) {
			Sheet sheet = workbook.getSheet("Sheet1");
			Row miller = sheet.getRow(1);
			assertEquals("Miller", miller.getCell(0).getStringCellValue());
			// 1234,5 is written as the number 1234.5, not as text.
			assertEquals(1234.5, miller.getCell(1).getNumericCellValue(), 0);
			assertEquals(LocalDateTime.of(1970, 1, 31, 0, 0), miller.getCell(2).getLocalDateTimeCellValue());
			assertEquals("yyyy-mm-dd", miller.getCell(2).getCellStyle().getDataFormatString());
			assertEquals(LocalDateTime.of(2024, 1, 31, 13, 45), miller.getCell(3).getLocalDateTimeCellValue());
			assertEquals("m/d/yy h:mm", miller.getCell(3).getCellStyle().getDataFormatString());
			// In the empty row, the name is still a string cell, and an empty amount writes no
			// cell at all, so getCell returns null.
			assertEquals(CellType.STRING, sheet.getRow(2).getCell(0).getCellType());
			assertNull(sheet.getRow(2).getCell(1));
		}
	}

	@Test
	public void csv2xlsxBuildsSheetsOnATemplate() throws Exception {
		System.setProperty("in.dir", dir.getPath());
		try (XSSFWorkbook template = new XSSFWorkbook();
				OutputStream out = new FileOutputStream(new File(dir, "template.xlsx"))) {
			template.createSheet("Cover").createRow(0).createCell(0).setCellValue("kept");
			// A sheet named in double brackets is expected to be gone from the result, while Cover
			// stays ahead of the new sheets.
			template.createSheet("((removeme))");
			template.write(out);
		}
		write("first.csv", "1");
		write("second-data.csv", "two");
		// xls.sheets lists first, an empty entry that adds no sheet, and second. first has no
		// xls.sheet entry and its data comes from first.csv; xls.sheet.second names another file.
		write("book.properties", "xls.sheets=first,,second", "xls.sheet.second=second-data.csv",
				"xls.template=template.xlsx");
		// No CSV argument is given; every sheet's data comes from the files the properties name.
		new CSV2xlsx("book", new File(dir, "out").getPath(), null).run();

		try (Workbook workbook = WorkbookFactory.create(new File(dir, "out/book.xlsx"))) {
			List<String> sheets = new ArrayList<>();
			for (Sheet sheet : workbook)
				sheets.add(sheet.getSheetName());
			assertEquals(Arrays.asList("Cover", "first", "second"), sheets);
			// "1" lands as a number and "two" as a string.
			assertEquals(1, workbook.getSheet("first").getRow(0).getCell(0).getNumericCellValue(), 0);
			assertEquals("two", workbook.getSheet("second").getRow(0).getCell(0).getStringCellValue());
		}
	}

	@Test
	public void csvAnalyserTellsAHeaderLineFromData() throws Exception {
		File withHeader = write("with.csv", "id;name;born", "1;Miller;1970-01-31", "2;Smith;1980-12-31");
		File withoutHeader = write("without.csv", "1.5;Alexander the Great;1970-01-31", "2;Smith;1980-12-31");
		new CSVAnalyser("with", dir.getPath(), withHeader.getPath()).run();
		new CSVAnalyser("without", dir.getPath(), withoutHeader.getPath()).run();

		List<String> with = lines(new File(dir, "with.properties"));
		assertTrue(with.contains("csv.header=true"));
		assertTrue(with.contains("column.born.format=ISO_DATE"));
		List<String> without = lines(new File(dir, "without.properties"));
		assertTrue(without.contains("csv.header=false"));
		assertTrue(without.contains("columns=position"));
		assertTrue(without.contains("column.3.format=ISO_DATE"));
		// Line 1 is data, so its values count in the formats and sizes.
		assertTrue(without.contains("column.1.format=DECIMAL_POINT"));
		// Without a header, the columns are named SPALTE1 to SPALTE3; column 1 mixes 1.5 and 2, so
		// it gets NUMBER with no precision.
		assertEquals(Arrays.asList("create table without (SPALTE1 NUMBER, SPALTE2 VARCHAR2(19), SPALTE3 DATE)"),
				lines(new File(dir, "without.sql")));

		// Header names with characters that are special in a replacement or a properties file
		Properties written = analysed("odd", write("odd.csv", "id;cost$1;born on=a:b", "1;2;1970-01-31", "2;3;1980-12-31"));
		// The script keeps the header names upper-cased with $, space, = and : as they stand;
		// one-digit integer columns get NUMBER(1).
		assertEquals(Arrays.asList("create table odd (ID NUMBER(1), COST$1 NUMBER(1), BORN ON=A:B DATE)"),
				lines(new File(dir, "odd.sql")));
		// Properties.load would end a key at an unescaped space or =, so these keys coming back
		// whole shows they were escaped when written.
		assertEquals("born on=a:b", written.getProperty("map.BORN ON=A:B"));
		assertEquals("ISO_DATE", written.getProperty("column.born on=a:b.format"));
	}

	@Test
	public void csvAnalyserOutputLoadsAHeaderlessFileOnPostgreSQL() throws Exception {
		// H2 folds unquoted names to lower case here, as PostgreSQL does, and reports PostgreSQL.
		String pgUrl = newDatabase("h2pg") + ";MODE=PostgreSQL;DATABASE_TO_LOWER=TRUE";
		// The pg connection goes through ProductNameDriver, so the tools see PostgreSQL as the
		// product while talking to H2.
		write("pg.properties", "driver=" + ProductNameDriver.class.getName(), "url=jdbc:product:PostgreSQL:" + pgUrl,
				"user=sa", "password=");
		// Comma-separated with no header line; the first value is quoted because it holds a comma.
		File csv = write("nohead.csv", "\"Alexander, the Great\",100,2020-05-06", "Bob,7,2021-01-02");
		System.setProperty("rdbms", "PostgreSQL");
		new CSVAnalyser("nohead", dir.getPath(), csv.getPath()).run();
		// With rdbms set to PostgreSQL, the mapping key is expected in lower case, unlike the
		// SPALTE1 of the default run above.
		assertTrue(lines(new File(dir, "nohead.properties")).contains("map.spalte1=1"));

		// SQLcmd runs the written nohead.sql to create the table; CSV2sql then loads the file over
		// the same connection properties.
		new SQLcmd("nohead", "pg", null).run();
		new CSV2sql("nohead", "pg", csv.getPath()).run();
		// Descending order puts 100 before 7 only if spalte2 was created numeric.
		assertEquals("[Alexander, the Great|100|2020-05-06, Bob|7|2021-01-02]",
				query(pgUrl, "select * from nohead order by spalte2 desc").toString());
	}

	/**
	 * @return the properties that CSVAnalyser wrote for the task, read back
	 */
	private Properties analysed(String task, File csv) throws Exception {
		// The analyser writes <task>.properties and <task>.sql into dir, and the properties are
		// loaded from there.
		new CSVAnalyser(task, dir.getPath(), csv.getPath()).run();
		Properties written = new Properties();
		try (InputStream in = new FileInputStream(new File(dir, task + ".properties"))) {
			written.load(in);
		}
		return written;
	}

	/**
	 * @return the CSV definition that the properties CSVAnalyser wrote for the task read back
	 */
	private CSVFormat.CSVDefinition analysedDefinition(String task, File csv) throws Exception {
		Properties written = analysed(task, csv);
		CSVFormat csvFormat = new CSVFormat();
		// Both calls get the written properties, so the definition is built from what the analyser
		// wrote.
		csvFormat.loadFormatDefinitions(dir, written);
		return CSVFormat.CSVDefinition.valueOf(csvFormat, written);
	}

	@Test
	public void csvAnalyserWritesATabSeparatorAndABackslashEscapeThatReadBack() throws Exception {
		File tabs = write("tabs.csv", "id\tname", "1\tMiller", "2\tSmith");
		// The separator must come back as a real tab character.
		assertEquals("\t", analysedDefinition("tabs", tabs).separator());
		File csv = write("escaped.csv", "id;text", "1;\"a \\\"quoted\\\" word\"", "2;\"back\\\\slash\"", "3;plain");
		assertEquals(Arrays.asList("1", "a \"quoted\" word"),
				analysedDefinition("escaped", csv).getValues(lines(csv).get(1)));
	}

	@Test
	public void csvAnalyserOutputLoadsTheFileIntoItsTable() throws Exception {
		// Blank lines, a trailing one too, are skipped.
		File csv = write("guess.csv", "id;name;born;amount;updated", "1;\"Miller; John\";1970-01-31;1234.5;2024-01-31 13:45:00",
				"", "2;Smith;;-0.25;", "3;\"say \"\"hi\"\"\";2001-02-03;17;2022-06-30 23:59:59", "");
		new CSVAnalyser("guess", dir.getPath(), csv.getPath()).run();
		// NAME is sized by 'Miller; John', 12 characters without its quotes; AMOUNT mixes decimals
		// and an integer, so it gets plain NUMBER.
		assertEquals(Arrays.asList(
				"create table guess (ID NUMBER(1), NAME VARCHAR2(12), BORN DATE, AMOUNT NUMBER, UPDATED TIMESTAMP)"),
				lines(new File(dir, "guess.sql")));

		// SQLcmd runs guess.sql on the default database to create the table before CSV2sql loads
		// into it.
		new SQLcmd("guess", "db", null).run();
		new CSV2sql("guess", "db", csv.getPath()).run();
		// Row 2's empty fields load as null, and AMOUNT keeps each value's written scale since its
		// type fixes none.
		assertEquals("[1|Miller; John|1970-01-31|1234.5|2024-01-31 13:45:00, 2|Smith|null|-0.25|null, "
				+ "3|say \"hi\"|2001-02-03|17|2022-06-30 23:59:59]", query(url, "select * from guess order by id").toString());
	}
}
