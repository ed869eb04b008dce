/*
 * Runs each export tool end to end against the in-memory database that the support class prepares.
 * Before every test, createOrders fills an orders table and an items table. Each test then writes
 * task property files into the config folder, runs a tool into the out folder, and compares the
 * files or zip entries written with exact expected text. The rows are chosen so that order 3 has
 * nulls in every optional column and order 1's note holds a ';', which lets tests check null
 * handling, quoting and grouping. Some tests set system properties such as out.tempdir, which the
 * support class puts back after each test.
 */
package com.teldatec.sqltools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;

public class SQLToolsTest extends ToolTestSupport {

	/**
	 * Destination folder for most tools. Only the analyser test creates it before running; the
	 * other tests leave that to the tool.
	 */
	private File out;

	@Before
	public void createOrders() throws Exception {
		out = new File(dir, "out");
		// Order 1 has a note containing the CSV separator and two items, one goods and one
		// service. Order 3 leaves amount, ordered and note null and has no items, so it drops out
		// of any join with items.
		execute(url, "create table orders(id int primary key, customer varchar(20), amount decimal(10,2), "
				+ "ordered date, note varchar(40))",
				"insert into orders values (1, 'Miller', 12.50, date '2024-01-31', 'first; order'), "
						+ "(2, 'Smith', 7.25, date '2024-02-01', null), (3, 'Doe', null, null, null)",
				"create table items(order_id int, pos int, product varchar(20), kind varchar(10))",
				"insert into items values (1, 1, 'apple', 'goods'), (1, 2, 'delivery', 'service'), "
						+ "(2, 1, 'pear', 'goods')");
	}

	/**
	 * @return each entry's name with its text
	 */
	private static Map<String, String> unzip(File zip) throws IOException {
		// TreeMap keeps entries sorted by name, so keySet and toString give a fixed order for the
		// assertions whatever order the archive stored them in.
		Map<String, String> entries = new TreeMap<>();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// read returns -1 at the end of the current entry. Each entry is read fully before
				// getNextEntry moves to the next one.
				for (int n = in.read(buffer); n > 0; n = in.read(buffer))
					bytes.write(buffer, 0, n);
				entries.put(entry.getName(), new String(bytes.toByteArray(), StandardCharsets.UTF_8));
			}
		}
		return entries;
	}

	@Test
	public void sqlcmdRunsScriptsWithPlaceholders() throws Exception {
		// newFolder creates dir/sql, which is the same folder that write fills for names starting
		// with "sql/".
		System.setProperty("sql.dir", folder.newFolder("sql").getPath());
		// The placeholder [[who]] is filled from who=Quinn in load.properties, so row 9 is
		// expected to hold Quinn and the note from the second statement.
		write("sql/load.sql", "insert into orders(id, customer) values (9, '[[who]]');",
				"update orders set note = 'touched' where id = 9;");
		write("load.properties", "who=Quinn");
		new SQLcmd("load", "db", null).run();
		assertEquals("[Quinn|touched]", query(url, "select customer, note from orders where id = 9").toString());

		// With the PostgreSQL definitions a script splits at the ';' in the literal's first line; as
		// one statement the file runs whole.
		write("pg.properties", "driver=" + ProductNameDriver.class.getName(), "url=jdbc:product:PostgreSQL:" + url,
				"user=sa", "password=");
		// The file's two lines put a line break inside the literal, which the expected customer
		// value "a;\nb" keeps.
		write("sql/whole.sql", "insert into orders(id, customer) values (10, 'a;", "b')");
		write("whole.properties", "sql.script=false");
		new SQLcmd("whole", "pg", null).run();
		assertEquals("[a;\nb]", query(url, "select customer from orders where id = 10").toString());
	}

	@Test
	public void sql2csvWritesTheResult() throws Exception {
		write("export.properties", "sql.stmt=select * from orders order by id", "out.file=orders.csv");
		new SQL2csv("export", "db", out.getPath()).run();
		// Expected: header from the column names, 12.50 printed as 12.5, the ';' removed from the
		// note, and nulls as empty fields, so Doe's row ends with three separators.
		assertEquals(Arrays.asList("ID;CUSTOMER;AMOUNT;ORDERED;NOTE", "1;Miller;12.5;2024-01-31;first order",
				"2;Smith;7.25;2024-02-01;", "3;Doe;;;"), lines(new File(out, "orders.csv")));
	}

	@Test
	public void sql2csvQuotesAndDropsTrailingNulls() throws Exception {
		// Quotes are set but only the note containing ';' gets them. Amount and date use the given
		// formats, there is no header, and with csv.rectangle=false Doe's row, whose other columns
		// are all null, shrinks to just "Doe".
		write("smart.properties", "sql.stmt=select customer, note, amount, ordered from orders order by id",
				"out.file=smart.csv", "csv.quotes.left=\"", "csv.quotes.right=\"", "csv.header=false",
				"csv.rectangle=false", "out.format.AMOUNT=%1$.3f", "out.format.DATE=%1$td.%1$tm.%1$tY");
		new SQL2csv("smart", "db", out.getPath()).run();
		assertEquals(Arrays.asList("Miller;\"first; order\";12.500;31.01.2024", "Smith;;7.250;01.02.2024", "Doe"),
				lines(new File(out, "smart.csv")));

		// With quoting ALLWAYS, the header and every non-null value are quoted, while null fields
		// stay empty without quotes.
		write("always.properties", "sql.stmt=select customer, amount, note from orders where id > 1 order by id",
				"out.file=always.csv", "csv.separator=,", "csv.quotes.name=DOUBLEQUOTES", "csv.quoting=ALLWAYS");
		new SQL2csv("always", "db", out.getPath()).run();
		assertEquals(Arrays.asList("\"CUSTOMER\",\"AMOUNT\",\"NOTE\"", "\"Smith\",\"7.25\",", "\"Doe\",,"),
				lines(new File(out, "always.csv")));
	}

	@Test
	public void outputGoesIntoZipOrThroughTempDir() throws Exception {
		// [[archive]] is filled from archive=names in the same task file, so the expected archive
		// is out/names.zip with the single entry names.csv.
		write("zipped.properties", "sql.stmt=select customer from orders order by id", "out.file=names.csv",
				"out.zip.file=[[archive]].zip", "archive=names");
		new SQL2csv("zipped", "db", out.getPath()).run();
		assertEquals("{names.csv=CUSTOMER\nMiller\nSmith\nDoe\n}", unzip(new File(out, "names.zip")).toString());

		File temp = new File(dir, "temp");
		// With a temp directory the file is expected at its final path under out, sub folder
		// included, and no copy is left in the temp folder.
		System.setProperty("out.tempdir", temp.getPath());
		write("moved.properties", "sql.stmt=select customer from orders where id = 1", "out.file=sub/moved.csv");
		new SQL2csv("moved", "db", out.getPath()).run();
		assertEquals(Arrays.asList("CUSTOMER", "Miller"), lines(new File(out, "sub/moved.csv")));
		assertFalse(new File(temp, "sub/moved.csv").exists());

		// A zip name without a folder and no output directory: the zip goes into the current one.
		System.clearProperty("out.tempdir");
		// root.name and tasks let the SQL2xml and SQL2archive runs use the same task file. The
		// first column names the file for SQL2file.
		write("bare.properties", "sql.stmt=select 'f.txt', customer from orders where id = 1", "out.file=bare.out",
				"out.zip.file=sqltools-test-bare.zip", "root.name=x", "tasks=SQL2csv:bare");
		File bare = new File("sqltools-test-bare.zip");
		try {
			for (AbstractSQLTool tool : Arrays.asList(new SQL2csv("bare", "db", null), new SQL2file("bare", "db", null),
					new SQL2xml("bare", "db", null), new SQL2archive("bare", "db", null))) {
				tool.run();
				// delete returns true only if the zip existed, so this checks that each tool
				// created it in the working directory, and it also clears it for the next tool.
				// The tool's simple name is the failure message.
				assertTrue(tool.getClass().getSimpleName(), bare.delete());
			}
		} finally {
			// Removes the zip left in the working directory if an assertion failed partway
			// through.
			bare.delete();
		}
	}

	@Test
	public void sql2fileWritesOneFilePerRow() throws Exception {
		// char(10) puts a line break into the clob. The second row names a file in a sub folder
		// and has a null body.
		execute(url, "create table docs(name varchar(20), body clob)",
				"insert into docs values ('a.txt', 'line 1' || char(10) || 'line 2'), ('sub/b.txt', null)");
		write("docs.properties", "sql.stmt=select name, body from docs");
		new SQL2file("docs", "db", out.getPath()).run();
		// The file is expected to end with a line break after the clob content, and a null body is
		// expected to give an empty file.
		assertEquals("line 1\nline 2\n", read(new File(out, "a.txt")));
		assertEquals("", read(new File(out, "sub/b.txt")));
	}

	@Test
	public void sql2xmlWritesConfiguredElements() throws Exception {
		// The o prefix goes on every name. The root has literal attributes of types A, T and C, a
		// literal info element whose own query returns no rows, and order elements grouped by ID.
		// Each order runs the query in column Q as a dyn-element extra, which writes column T and
		// hides N with type X.
		write("xml.properties", "out.file=orders.xml", "xmlns=o", "nsuri=urn:orders", "root.name=orders",
				"root.attributes=source,comment/T,legal/C", "root.attribute.source=a & b",
				"root.attribute.comment=<static>", "root.attribute.legal=x < y & \"z\"", "root.elements=info",
				"element.info.attributes=version", "element.info.attribute.version=1",
				"element.info.sql.stmt=select 'select 1 as x' as q from orders where id < 0",
				"element.info.sql.attributes=Q//S", "element.info.sql.dyn-element=p", "element.p.sql.attributes=X",
				"root.sql.stmt=select id, customer, note, 'select 1 as n, ''x'' as t' as q from orders order by id",
				"root.sql.elements=order", "element.order.sql.attributes=ID,CUSTOMER/name,NOTE//C,Q//S",
				"element.order.sql.key=ID", "element.order.sql.dyn-element=extra",
				"element.extra.sql.attributes=*,N//X");
		new SQL2xml("xml", "db", out.getPath()).run();
		// Because info's query has no row, it is expected to keep only its literal version
		// attribute and no p child. Smith and Doe have no note element because their note is null.
		assertEquals(String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
				"<o:orders xmlns:o=\"urn:orders\" o:source=\"a &amp; b\">", "    <o:comment>&lt;static&gt;</o:comment>",
				"    <o:legal><![CDATA[x < y & \"z\"]]></o:legal>", "    <o:info o:version=\"1\"/>",
				"    <o:order o:id=\"1\" o:name=\"Miller\">",
				"        <o:note><![CDATA[first; order]]></o:note>", "        <o:extra o:t=\"x\"/>", "    </o:order>",
				"    <o:order o:id=\"2\" o:name=\"Smith\">", "        <o:extra o:t=\"x\"/>", "    </o:order>",
				"    <o:order o:id=\"3\" o:name=\"Doe\">", "        <o:extra o:t=\"x\"/>", "    </o:order>",
				"</o:orders>", ""), read(new File(out, "orders.xml")));
	}

	@Test
	public void sql2xmlGroupsRowsByKeyAndFilters() throws Exception {
		// The join gives three rows, two of them for order 1, and key ID groups these under one
		// order element. Column 6, of type S, holds a per-order count query. item takes only goods
		// rows, and service, tried next, takes the rest.
		write("grouped.properties", "out.file=grouped.xml", "root.name=orders",
				"root.sql.stmt=select o.id, o.customer, i.pos, i.product, i.kind, "
						+ "'select count(*) as n from items where order_id = ' || o.id as q from orders o "
						+ "join items i on i.order_id = o.id order by o.id, i.pos",
				"root.sql.elements=order", "element.order.sql.attributes=ID,CUSTOMER/name,6//S",
				"element.order.sql.key=ID", "element.order.sql.dyn-element=count", "element.count.sql.attributes=N",
				"element.order.sql.elements=item,service", "element.item.sql.attributes=POS,PRODUCT",
				"element.item.sql.filter=KIND", "element.item.sql.filter.KIND=goods",
				"element.service.sql.attributes=PRODUCT/name");
		new SQL2xml("grouped", "db", out.getPath()).run();
		// Within each order the expected output lists the children from all its rows first and the
		// dynamic count element last.
		assertEquals(String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<orders>",
				"    <order id=\"1\" name=\"Miller\">", "        <item pos=\"1\" product=\"apple\"/>",
				"        <service name=\"delivery\"/>", "        <count n=\"2\"/>", "    </order>",
				"    <order id=\"2\" name=\"Smith\">", "        <item pos=\"1\" product=\"pear\"/>",
				"        <count n=\"1\"/>", "    </order>", "</orders>", ""),
				read(new File(out, "grouped.xml")));
	}

	@Test
	public void sqlAnalyserHashesTheSameRowsAlike() throws Exception {
		// copy holds the same rows as orders, so the two reports are expected to match line for
		// line.
		execute(url, "create table copy as select * from orders");
		write("original.properties", "sql.stmt=select * from orders order by id", "out.file=original.txt");
		write("copy.properties", "sql.stmt=select * from copy order by id", "out.file=copy.txt");
		out.mkdirs();
		new SQLAnalyser("original", "db", out.getPath()).run();
		new SQLAnalyser("copy", "db", out.getPath()).run();
		List<String> original = lines(new File(out, "original.txt"));
		assertEquals(original, lines(new File(out, "copy.txt")));
		// The 2/1 count fits a column with one null among the three rows, such as amount or
		// ordered.
		assertTrue(original.contains("      - Values/Nulls: 2/1"));
		assertTrue(original.contains("  - Records: 3"));

		execute(url, "update copy set amount = 12.51 where id = 1");
		new SQLAnalyser("copy", "db", out.getPath()).run();
		List<String> changed = lines(new File(out, "copy.txt"));
		// After one amount changes, the test expects the last report line to differ while the line
		// at index 4 stays the same.
		assertNotEquals(original.get(original.size() - 1), changed.get(changed.size() - 1));
		assertEquals(original.get(4), changed.get(4));

		// Through a temp directory the report replaces the old one; a directory in its place fails.
		System.setProperty("out.tempdir", new File(dir, "temp").getPath());
		new SQLAnalyser("original", "db", out.getPath()).run();
		assertEquals(original, lines(new File(out, "original.txt")));
		new File(out, "copy.txt").delete();
		// A directory now sits where the report must go, so finishing the report is expected to
		// throw IOException.
		new File(out, "copy.txt").mkdir();
		try {
			new SQLAnalyser("copy", "db", out.getPath()).run();
			fail("the report was left in the temp directory");
		} catch (IOException expected) {
		}
	}

	@Test
	public void sql2archiveWritesEveryTaskIntoOneZip() throws Exception {
		// newDatabase writes other.properties, so the task entry SQL2csv:remote:other reads from
		// this second database.
		String otherUrl = newDatabase("other");
		execute(otherUrl, "create table remote(x varchar(9))", "insert into remote values ('far')");
		// Task entries are separated by ';'. The nested SQL2archive inner is expected to put
		// deep/n.csv into the same all.zip.
		write("all.properties", "tasks=SQL2csv:names;SQL2file:files;SQL2xml:xml;SQL2csv:remote:other;SQL2archive:inner",
				"out.zip.file=all.zip");
		write("names.properties", "sql.stmt=select customer from orders where id = 1", "out.file=names.csv");
		// The first column gives each file's name and the second its content, so two rows give
		// f1.txt and f2.txt.
		write("files.properties", "sql.stmt=select 'f' || id || '.txt', customer from orders where id < 3");
		write("xml.properties", "out.file=x.xml", "root.name=x");
		write("remote.properties", "sql.stmt=select x from remote", "out.file=remote.csv");
		write("inner.properties", "tasks=SQL2csv:deep");
		write("deep.properties", "sql.stmt=select count(*) as n from orders", "out.file=deep/n.csv");
		new SQL2archive("all", "db", out.getPath()).run();

		Map<String, String> entries = unzip(new File(out, "all.zip"));
		// Sorted entry names: the two files from SQL2file, and deep keeping its folder.
		assertEquals("[deep/n.csv, f1.txt, f2.txt, names.csv, remote.csv, x.xml]", entries.keySet().toString());
		assertEquals("X\nfar\n", entries.get("remote.csv"));
		assertEquals("N\n3\n", entries.get("deep/n.csv"));
	}

	@Test
	public void sql2archiveWritesIntoADirectory() throws Exception {
		// Without out.zip.file, the tasks are expected to write straight into the out folder.
		write("all.properties", "tasks=SQL2csv:names;SQL2file:files");
		write("names.properties", "sql.stmt=select customer from orders where id = 1", "out.file=names.csv");
		write("files.properties", "sql.stmt=select 'f' || id || '.txt', customer from orders where id = 2");
		new SQL2archive("all", "db", out.getPath()).run();
		assertEquals(Arrays.asList("CUSTOMER", "Miller"), lines(new File(out, "names.csv")));
		assertEquals(Arrays.asList("Smith"), lines(new File(out, "f2.txt")));
	}
}
