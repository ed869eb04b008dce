/*
 * Integration test that builds a small H2 database, writes property files into a temporary folder,
 * runs SQL2xml on them and compares the XML it writes with an expected document. System properties
 * point SQL2xml at that folder and are restored after each test. A second run checks where a zip
 * goes when no output directory is given.
 */
package com.teldatec.sqltools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the SQL2xml of this part, which comes first on the test class path, and checks that the
 * class came from this part and not from part 001.
 */
public class SQL2xmlPart002Test {

	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit creates a fresh instance for each test, so this copy is taken before the test changes
	 * any property.
	 */
	private final Properties systemProperties = (Properties) System.getProperties().clone();

	@After
	public void restoreSystemProperties() {
		// Without this, config.dir and connection.dir would stay set for later tests in the same
		// JVM.
		System.setProperties(systemProperties);
	}

	private void write(String name, String... lines) throws Exception {
		// Each line is written in UTF-8 and followed by a line separator.
		Files.write(new File(folder.getRoot(), name).toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
	}

	@Test
	public void writesGroupedElementsWithTextFilterAndDynElement() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after the setup connection closes,
		// so the connection SQL2xml opens still sees the tables.
		String url = "jdbc:h2:mem:part002;DB_CLOSE_DELAY=-1";
		try (Connection connection = DriverManager.getConnection(url, "sa", "");
				Statement statement = connection.createStatement()) {
			statement.execute("create table orders(id int, customer varchar(20), note varchar(20))");
			// The expected output has no note element for Smith, whose note is null.
			statement.execute("insert into orders values (1, 'Miller', 'urgent & new'), (2, 'Smith', null)");
			statement.execute("create table items(order_id int, product varchar(20), kind varchar(10))");
			// Order 1 gets two items and order 2 gets one, which matches the expected counts 2 and
			// 1; the service row is left out of the goods elements by the KIND filter.
			statement.execute("insert into items values (1, 'apple', 'goods'), (1, 'delivery', 'service'), "
					+ "(2, 'pear', 'goods')");
		}
		System.setProperty("config.dir", folder.getRoot().getPath());
		System.setProperty("connection.dir", folder.getRoot().getPath());
		write("db.properties", "driver=org.h2.Driver", "url=" + url, "user=sa", "password=");
		write("orders.properties", "out.file=orders.xml", "root.name=orders", "root.attributes=legal/C",
				"root.attribute.legal=x < y & \"z\"", "root.elements=info",
				"element.info.sql.stmt=select 'select 1 as x' from orders where id < 0",
				"element.info.sql.attributes=1//S", "element.info.sql.dyn-element=p", "element.p.sql.attributes=X",
				"root.sql.stmt=select o.id, o.customer, o.note, i.product, i.kind, "
						+ "'select count(*) as n from items where order_id = ' || o.id from orders o "
						+ "join items i on i.order_id = o.id order by o.id, i.product",
				"root.sql.elements=order", "element.order.sql.attributes=1/id,2/name,3/note/T,6//S",
				"element.order.sql.key=ID", "element.order.sql.elements=goods", "element.order.sql.dyn-element=count",
				"element.goods.sql.attributes=PRODUCT", "element.goods.sql.filter=KIND",
				"element.goods.sql.filter.KIND=goods", "element.count.sql.attributes=N");
		// Asserts that the loaded class came from a location whose path contains this part's
		// module name.
		assertTrue(SQL2xml.class.getProtectionDomain().getCodeSource().getLocation().getPath().contains("sqltools-sql2xml"));
		new SQL2xml("orders", "db", folder.getRoot().getPath()).run();

		// The trailing empty string makes the expected text end with a newline; the ampersand is
		// escaped in the note text but stays raw inside the CDATA of the legal element.
		assertEquals(String.join("\n", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<orders>",
				"    <legal><![CDATA[x < y & \"z\"]]></legal>", "    <info/>", "    <order id=\"1\" name=\"Miller\">",
				"        <note>urgent &amp; new</note>", "        <goods product=\"apple\"/>",
				"        <count n=\"2\"/>", "    </order>", "    <order id=\"2\" name=\"Smith\">",
				"        <goods product=\"pear\"/>", "        <count n=\"1\"/>", "    </order>", "</orders>", ""),
				new String(Files.readAllBytes(new File(folder.getRoot(), "orders.xml").toPath()),
						StandardCharsets.UTF_8));

		// A zip name without a folder and no output directory: the zip goes into the current one.
		write("bare.properties", "out.file=bare.xml", "out.zip.file=sqltools-test-part002.zip", "root.name=x");
		File bare = new File("sqltools-test-part002.zip");
		try {
			new SQL2xml("bare", "db", null).run();
			assertTrue(bare.isFile());
		} finally {
			// Deleting the zip in finally keeps a failed assertion from leaving it in the working
			// directory.
			bare.delete();
		}
	}
}
