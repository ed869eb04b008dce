/*
 * Exports SQL query results as an XML document whose shape comes entirely from task properties.
 * The constructor builds a tree of ElementDescriptor nodes: the root domain plus
 * "element.<domain>" entries, each with a tag name, static attributes, optional SQL, child
 * elements, row-driven child elements, column specs, grouping keys and filters. Writing walks that
 * tree. Nodes with their own SQL open a connection and run it, while the others share their
 * parent's ResultSet cursor. Grouping keys and a shared one-slot consumed flag decide which rows
 * belong to which element and when the cursor advances. AttrTypeHandler decides whether a value
 * becomes an attribute, a text tag or a CDATA tag, and run chooses zip, temp-dir or plain
 * directory output.
 */
package com.teldatec.sqltools;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

/**
 * Holds the namespace settings, the two column-spec patterns and the descriptor tree, all fixed in
 * the constructor. logConnection is shared by every descriptor, so only the first connection
 * opened gets true passed to createConnection.
 */
public class SQL2xml extends AbstractSQLTool implements Archivable {

	/**
	 * Column spec: sqlCol > 0 selects a column by 1-based index; otherwise sqlCol is 0 and sqlName
	 * selects it by label. xmlType holds one of the pattern's type letters.
	 */
	public static class SQLAttr { // sqlCol==0 || sqlName==null

		/**
		 * Filled in lazily by writeAttribute the first time the column is written, then reused for
		 * later rows.
		 */
		public String xmlName; // null = derive from SQL Attr
		public String sqlName;
		public int sqlCol;
		public String xmlType;

	}

	/**
	 * A resolved name/value pair whose value has already been escaped to suit its xmlType.
	 */
	public static class XMLAttr { // xmlType - A=Attribute, T=Tag, C=CDATA

		public XMLAttr(String xmlName, String xmlValue, String xmlType) {
			this.xmlName = xmlName;
			this.xmlValue = xmlValue;
			this.xmlType = xmlType;
		}

		public String xmlName;
		public String xmlValue;
		public String xmlType;

	}

	/**
	 * Decides per value whether it is printed inside the start tag or queued as a nested text or
	 * CDATA element. The non-final methods can be overridden by a subclass passed to the protected
	 * SQL2xml constructor.
	 */
	public static class AttrTypeHandler {

		/**
		 * Set by the SQL2xml constructor before the descriptor tree is built.
		 */
		String xmlNS; // namespace prefix for new XML Attr/Tags

		/**
		 * A token ending in /T or /C, in either case, loses the suffix, and its value is read from
		 * <domainPrefix><domain>.attribute.<name>. For example, "note/c" in domain "root" looks up
		 * "root.attribute.note" and yields a C entry with a CDATA-escaped value. Null or any other
		 * token returns null, so prepare falls back to a plain attribute.
		 */
		protected XMLAttr prepareTyped(final String nameAndType,
				final Properties taskProperties, final String domainPrefix,
				final String domain) {

			if ((nameAndType != null)
					&& nameAndType.toUpperCase().endsWith("/T")) { // Tag
				final String name = nameAndType.substring(0, nameAndType.length() - 2);
				return new XMLAttr(//
						name, //
						encodeText(taskProperties.getProperty(domainPrefix
								+ domain + ".attribute." + name, "").trim()), //
						"T");
			} else if ((nameAndType != null)
					&& nameAndType.toUpperCase().endsWith("/C")) { // cdata
				final String name = nameAndType.substring(0, nameAndType.length() - 2);
				return new XMLAttr(//
						name, //
						encodeCData(taskProperties.getProperty(domainPrefix
								+ domain + ".attribute." + name, "").trim()), //
						"C");
			} else {
				return null;
			}
		}

		/**
		 * Uses the whole token as the name and escapes the value for a double-quoted attribute; a
		 * missing property gives "", which the constructor then drops.
		 */
		private XMLAttr prepareDefault(final String name, //
				final Properties taskProperties, final String domainPrefix,
				final String domain) {
			return new XMLAttr(name, //
					encodeValue(taskProperties.getProperty(domainPrefix + domain
							+ ".attribute." + name, "").trim()), "A");
		}

		public final XMLAttr prepare(final String nameAndType,
				final Properties taskProperties, final String domainPrefix,
				final String domain) {
			XMLAttr result = prepareTyped(nameAndType, taskProperties,
					domainPrefix, domain);
			if (result == null) {
				result = prepareDefault(nameAndType, taskProperties,
						domainPrefix, domain);
			}
			return result;
		}

		/**
		 * True for T and C, so writeAttributes queues these instead of printing them inside the
		 * start tag.
		 */
		protected boolean isWriteAttributeAsTextElement(final XMLAttr attr) {
			return "T".equals(attr.xmlType) || "C".equals(attr.xmlType);
		}

		/**
		 * Reads the column by index when sqlCol > 0, else by label, and queues T/C values to be
		 * written after the start tag closes. A SQL NULL is skipped but still counts as handled.
		 * Returns false for every other type so the caller prints a normal attribute.
		 */
		public boolean writeSpecialAttribute(//
				final PrintWriter out, //
				final ResultSet rs, //
				final ResultSetMetaData rsmd, //
				final SQLAttr sqlAttr, //
				final List<XMLAttr> textElements //
				) throws SQLException {

			if ("T".equals(sqlAttr.xmlType)) { // TAG
				XMLAttr attr = new XMLAttr(//
						sqlAttr.xmlName, //
						encodeText(sqlAttr.sqlCol > 0 ? rs
								.getString(sqlAttr.sqlCol) : rs
								.getString(sqlAttr.sqlName)), //
						sqlAttr.xmlType);
				if (attr.xmlType != null && attr.xmlValue != null) {
					textElements.add(attr);
				}
				return true;
			} else if ("C".equals(sqlAttr.xmlType)) { // CDATA
				XMLAttr attr = new XMLAttr(//
						sqlAttr.xmlName, //
						encodeCData(sqlAttr.sqlCol > 0 ? rs
								.getString(sqlAttr.sqlCol) : rs
								.getString(sqlAttr.sqlName)), //
						sqlAttr.xmlType);
				if (attr.xmlType != null && attr.xmlValue != null) {
					textElements.add(attr);
				}
				return true;
			}
			return false;
		}

		/**
		 * Same rule as the outer xmlname: with xmlNS "ns", "item" becomes "ns:item", while a name
		 * already holding a colon is kept.
		 */
		protected final String xmlname(final String simpleName) { // create
																	// namespace
																	// prefixed
																	// name
			return (xmlNS != null) && !xmlNS.isEmpty()
					&& !simpleName.contains(":") ? (xmlNS + ":" + simpleName)
					: simpleName;
		}

		/**
		 * Values are printed without further escaping because prepareTyped and
		 * writeSpecialAttribute already encoded them for their type.
		 */
		protected void writeSubItem(PrintWriter out, String prefix,
				String TAB, XMLAttr textElement) { // write Tag as
													// Element/Value or CDATA
			if ("C".equals(textElement.xmlType)) {
				out.println(prefix + TAB + "<" + xmlname(textElement.xmlName)
						+ "><![CDATA[" + textElement.xmlValue + "]]></"
						+ xmlname(textElement.xmlName) + ">");
			} else {
				out.println(prefix + TAB + "<" + xmlname(textElement.xmlName)
						+ ">" + textElement.xmlValue + "</"
						+ xmlname(textElement.xmlName) + ">");
			}
		}

	}

	/**
	 * One node of the output tree, configured from properties under <domainPrefix><domain>. It
	 * also keeps mutable write state (openHeader, currentKey, parentKey, inDyn), so an instance
	 * writes one occurrence at a time.
	 */
	class ElementDescriptor {

		/**
		 * Column spec whose missing type defaults to "A", a plain attribute.
		 */
		class Attr extends SQLAttr {

			private Attr(String xmlName, int sqlCol, String xmlType) {

				this.xmlName = xmlName;
				sqlName = null;
				this.sqlCol = sqlCol;
				this.xmlType = xmlType == null ? "A" : xmlType;

			}

			private Attr(String xmlName, String sqlName, String xmlType) {

				this.xmlName = xmlName;
				this.sqlName = sqlName;
				sqlCol = 0;
				this.xmlType = xmlType == null ? "A" : xmlType;

			}

		}

		/**
		 * Null only for the root; closeHeader, isKey and isFilter climb through it.
		 */
		final ElementDescriptor parent;

		final String domainPrefix;
		final String domain;

		final String name;
		final String sql;

		/**
		 * Children written once for each occurrence of this element, using the same row.
		 */
		final List<ElementDescriptor> elements = new ArrayList<>();
		/**
		 * Alternative children offered each row of the group; the first one not filtered out
		 * writes it.
		 */
		final List<ElementDescriptor> sqlElements = new ArrayList<>();

		final List<XMLAttr> attributes = new ArrayList<>();
		/**
		 * Explicit column specs in configured order; they drive the output unless "*" mode is on,
		 * and they form the key when no sql.key is given.
		 */
		final List<Attr> sqlAttributes = new ArrayList<>();
		/**
		 * Used only in "*" mode to override individual columns, looked up by rsmd column name or
		 * by index.
		 */
		final Map<String, Attr> sqlAttrByName = new HashMap<>();
		final Map<Integer, Attr> sqlAttrById = new HashMap<>();

		/**
		 * Column labels whose values form the group key.
		 */
		final List<String> sqlKeys = new ArrayList<>();
		/**
		 * Pairs {column label, required value}.
		 */
		final List<String[]> filter = new ArrayList<>();
		/**
		 * Domain of the element written for each row of the dynamic query.
		 */
		final String dynElement;
		/**
		 * Column (type S) whose value holds the dynamic SQL.
		 */
		final Attr dynSql;

		/**
		 * True when sql.attributes starts with "*": every result column is written.
		 */
		final boolean allSqlAttributes;

		private final AttrTypeHandler attrTypeHandler;

		/**
		 * True while "<name attrs" has been printed without its closing ">".
		 */
		private boolean openHeader = false;
		private String currentKey = null; // null => root ELement, so first
											// element always match
		private boolean parentKey = true;
		/**
		 * Set while this element's dynamic query is being written.
		 */
		private boolean inDyn = false;

		/**
		 * Reads every setting eagerly and builds child descriptors recursively, so a domain that
		 * lists itself, directly or through descendants, never finishes. A null handler is
		 * inherited from the parent, which must then be non-null.
		 */
		ElementDescriptor(AttrTypeHandler attrTypeHandler,
				final ElementDescriptor parent, final String domainPrefix,
				final String domain) throws IOException {

			this.parent = parent;
			this.attrTypeHandler = attrTypeHandler != null ? attrTypeHandler
					: parent.attrTypeHandler;
			this.domainPrefix = domainPrefix;
			this.domain = domain;

			name = taskProperties.getProperty(domainPrefix + domain + ".name",
					domain);

			// Static attributes; entries with an empty or missing value are dropped.
			StringTokenizer st = new StringTokenizer(taskProperties.getProperty(domainPrefix + domain
							+ ".attributes", ""), ",;");
			while (st.hasMoreTokens()) {

				final XMLAttr attr = this.attrTypeHandler.prepare(st.nextToken()
						.trim(), taskProperties, domainPrefix, domain);

				if ((attr != null) && (attr.xmlName != null)
						&& !attr.xmlName.isEmpty()
						&& !(attr.xmlValue.isEmpty())) {
					attributes.add(attr);
				}
			}

			// stmt yields this domain's SQL or null; replacements are applied only when SQL
			// exists.
			String sql = stmt(domainPrefix + domain, null);
			this.sql = sql == null ? null : replaceSQL(sql, replacements);

			st = new StringTokenizer(taskProperties.getProperty(domainPrefix + domain
							+ ".elements", ""), ",;");
			while (st.hasMoreTokens()) {
				final String elementDomain = st.nextToken().trim();
				if (!elementDomain.isEmpty()) {
					// Children always use the "element." prefix: root.elements=a,b reads
					// element.a.* and element.b.*.
					elements.add(new ElementDescriptor(this, "element.", elementDomain));
				}
			}

			st = new StringTokenizer(taskProperties.getProperty(domainPrefix + domain
							+ ".sql.elements", ""), ",;");
			while (st.hasMoreTokens()) {
				final String sqlElementDomain = st.nextToken().trim();
				if (!sqlElementDomain.isEmpty()) {
					sqlElements.add(new ElementDescriptor(this, "element.", sqlElementDomain));
				}
			}

			String sqlAttributes = taskProperties.getProperty(domainPrefix + domain
							+ ".sql.attributes");
			Attr dynSql = null;

			// A leading "*" means every column is written, and later tokens only override
			// particular columns. For example, "*,2//X,CUST_ID/customer" drops column 2 and writes
			// CUST_ID as "customer".
			if (sqlAttributes != null) {
				sqlAttributes = sqlAttributes.trim();
				if (!sqlAttributes.isEmpty()) {
					allSqlAttributes = sqlAttributes.startsWith("*");
					st = new StringTokenizer(sqlAttributes, ",;");
					while (st.hasMoreTokens()) {
						final String attrStr = st.nextToken().trim();

						// Tokens starting with "*" set no spec.
						if (attrStr.startsWith("*")) {
							continue;
						}

						// The numeric form is tried first so "3" means column three, not a column
						// named "3"; tokens matching neither pattern are ignored.
						Matcher m = sqlAttr1.matcher(attrStr);
						if (m.matches()) {
							Attr attr = new Attr(m.group(3), Integer
									.parseInt(m.group(1)), m.group(5));
							// An S column is never written as output; it names the dynamic SQL
							// source, and the last one given wins.
							if ("S".equals(attr.xmlType)) {
								dynSql = attr;
							} else {
								this.sqlAttributes.add(attr);
								sqlAttrById.put(attr.sqlCol, attr);
							}
						} else {
							m = sqlAttr2.matcher(attrStr);
							if (m.matches()) {
								Attr attr = new Attr(m.group(3), m.group(1), m
										.group(5));
								if ("S".equals(attr.xmlType)) {
									dynSql = attr;
								} else {
									this.sqlAttributes.add(attr);
									sqlAttrByName.put(attr.sqlName, attr);
								}
							}
						}
					}
				} else {
					allSqlAttributes = false;
				}
			} else {
				allSqlAttributes = false;
			}

			this.dynSql = dynSql;
			// dyn-element is read only when an S column exists, so dynSql is non-null wherever
			// dynElement is used.
			if (dynSql != null) {
				dynElement = taskProperties.getProperty(domainPrefix + domain
								+ ".sql.dyn-element");
			} else {
				dynElement = null;
			}

			// Blank tokens are skipped; an empty key list makes key() use the sqlAttributes
			// columns.
			String sqlKeys = taskProperties.getProperty(domainPrefix + domain
							+ ".sql.key");
			if (sqlKeys != null) {
				sqlKeys = sqlKeys.trim();
				if (!sqlKeys.isEmpty()) {
					st = new StringTokenizer(sqlKeys, ",;");
					while (st.hasMoreTokens()) {
						final String key = st.nextToken().trim();
						if (!key.isEmpty()) {
							this.sqlKeys.add(key);
						}
					}
				}
			}

			// Each listed label needs sql.filter.<label> holding the required value, with a
			// missing value read as "": sql.filter=STATUS and sql.filter.STATUS=open keep only
			// rows whose STATUS is "open".
			String sqlFilter = taskProperties.getProperty(domainPrefix + domain
							+ ".sql.filter");
			if (sqlFilter != null) {
				sqlFilter = sqlFilter.trim();
				if (!sqlFilter.isEmpty()) {
					st = new StringTokenizer(sqlFilter, ",;");
					while (st.hasMoreTokens()) {
						final String[] filter = new String[] {
								st.nextToken().trim(), null };
						if (!filter[0].isEmpty()) {
							filter[1] = taskProperties.getProperty(domainPrefix
											+ domain + ".sql.filter."
											+ filter[0], "").trim();
							if (!filter[0].isEmpty()) {
								this.filter.add(filter);
							}
						}
					}
				}
			}

		}

		/**
		 * Child constructor that inherits the parent's handler.
		 */
		ElementDescriptor(final ElementDescriptor parent,
				final String domainPrefix, final String domain)
				throws IOException {

			this(null, parent, domainPrefix, domain);
		}

		/**
		 * Prints static attributes inside the open start tag and queues T/C entries for later.
		 */
		void writeAttributes(final PrintWriter out,
				final List<XMLAttr> textElements) { // write static attributes
			// (resolved in constructor)
			for (XMLAttr attr : attributes) {
				if (attrTypeHandler.isWriteAttributeAsTextElement(attr)) {
					textElements.add(attr); // write later as Element
				} else {
					out.print(arg(attr.xmlName, attr.xmlValue)); // write as
																	// Attribute
				}
			}
		}

		/**
		 * Derives the XML name once and caches it on the spec: ORDER_DATE becomes order-date. Type
		 * X prints nothing; T/C go to the handler; anything else is printed as an attribute.
		 */
		void writeAttribute(final PrintWriter out, final ResultSet rs,
				final ResultSetMetaData rsmd, final Attr sqlAttr,
				final List<XMLAttr> textElements) throws SQLException {
			if (sqlAttr.xmlName == null) { // derive xmlName from sql
				if (sqlAttr.sqlName != null) {
					sqlAttr.xmlName = toXmlName(sqlAttr.sqlName);
				} else { // sqlCol must be > 0
					sqlAttr.xmlName = toXmlName(rsmd
							.getColumnName(sqlAttr.sqlCol));
				}
			}

			if ("X".equals(sqlAttr.xmlType)) { // excluded column, not written

			} else if (attrTypeHandler.writeSpecialAttribute(out, rs, rsmd,
					sqlAttr, textElements)) { // TAG, CDATA

			} else { // Normal Attribute
				if (sqlAttr.sqlCol > 0) {
					out.print(arg(rs, rsmd, sqlAttr.sqlCol, sqlAttr.xmlName));
				} else {
					out.print(arg(rs, rsmd, sqlAttr.sqlName, sqlAttr.xmlName));
				}
			}
		}

		/**
		 * In "*" mode, columns without a spec are printed with derived names, and columns with one
		 * go through writeAttribute. Otherwise only the configured specs are written, in order.
		 */
		void writeAttributes(final PrintWriter out, final ResultSet rs,
				final ResultSetMetaData rsmd,
				final List<XMLAttr> textElements) throws SQLException { // write
																		// dynamic
																		// attributes

			if (allSqlAttributes) { // write all (no sqlAttr)
				int cols = rsmd.getColumnCount(), i;
				for (i = 1; i <= cols; i++) {
					Attr a = sqlAttrById.get(i);
					if (a == null) {
						a = sqlAttrByName.get(rsmd.getColumnName(i));
					}
					if (a == null) {
						out.print(arg(rs, rsmd, i, null));
					} else {
						writeAttribute(out, rs, rsmd, a, textElements);
					}

				}
			} else { // write marked attributes
				for (Attr sqlAttr : sqlAttributes) {
					writeAttribute(out, rs, rsmd, sqlAttr, textElements);
				}
			}

		}

		/**
		 * Ancestors are closed first because this element's output must follow every ancestor's
		 * ">".
		 */
		void closeHeader(final PrintWriter out) { // close opened header
			if (parent != null) {
				parent.closeHeader(out);
			}
			if (openHeader) {
				out.println(">");
				openHeader = false;
			}
		}

		/**
		 * Appends "|[value]", with NULL and empty both giving "|[]": values 7 and NULL build
		 * "|[7]|[]".
		 */
		private void addKey(ResultSet rs, ResultSetMetaData rsMD,
				StringBuilder buffer, Attr col) throws SQLException {
			buffer.append("|[");
			String value = (col.sqlCol > 0 ? rs.getString(col.sqlCol) : rs
					.getString(col.sqlName));
			if ((value != null) && (!value.isEmpty())) {
				buffer.append(value);
			}
			buffer.append("]");
		}

		private void addKey(ResultSet rs, ResultSetMetaData rsMD,
				StringBuilder buffer, String col) throws SQLException {
			buffer.append("|[");
			String value = rs.getString(col);
			if ((value != null) && (!value.isEmpty())) {
				buffer.append(value);
			}
			buffer.append("]");
		}

		/**
		 * Builds the group key from sql.key labels, or from all column specs when none are set.
		 */
		String key(ResultSet rs, ResultSetMetaData rsmd) throws SQLException {
			StringBuilder sb;
			if (sqlKeys.isEmpty()) {
				sb = new StringBuilder(sqlAttributes.size() * 50);
				for (Attr attr : sqlAttributes) {
					addKey(rs, rsmd, sb, attr);
				}
			} else {
				sb = new StringBuilder(sqlKeys.size() * 50);
				for (String attr : sqlKeys) {
					addKey(rs, rsmd, sb, attr);
				}
			}
			return sb.toString();
		}

		/**
		 * Rows always match inside a dynamic query, and they always match before any group has
		 * started. Otherwise the row's key must equal the one saved when the group began. When
		 * sharing the parent's cursor the parent's key must hold as well, so a change at an outer
		 * level also ends inner groups.
		 */
		boolean isKey(final ResultSet rs, final ResultSetMetaData rsmd)
				throws SQLException { // current row belongs to current key?
			if (inDyn) {
				return true;
			}
			if (currentKey == null) {
				return true; // First level in recursive SQL
			}
			if (!currentKey.equals(key(rs, rsmd))) {
				return false;
			}
			if (parentKey && (parent != null)) { // element on same rs
				if (!parent.isKey(rs, rsmd)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * Applies only to elements without their own SQL that have a row: ancestors are checked
		 * first, then each filter, where a NULL column never equals the required value. Every
		 * other case passes.
		 */
		boolean isFilter(final ResultSet rs, final ResultSetMetaData rsmd)
				throws SQLException { // last key does fulfill
			// subfilters
			if ((sql == null) && (rs != null) && !inDyn) {
				if ((parent != null) && !parent.isFilter(rs, rsmd)) {
					return false;
				}
				for (String[] filter : this.filter) {
					final String val = rs.getString(filter[0]);
					if (!filter[1].equals(val)) {
						return false;
					}
				}
				return true;
			}
			return true;
		}

		/**
		 * Writes one occurrence and returns false only when it is filtered out, which lets the
		 * sqlElements loop try the next alternative. On return, consumed[0] tells the caller
		 * whether the current row has been written.
		 */
		boolean write(final PrintWriter out, final String prefix,
				final ResultSet rs, final ResultSetMetaData rsmd,
				boolean[] consumed, boolean useCurrentRow) throws SQLException,
				IOException {

			// Without a current row, filters are not checked.
			if (!isFilter(useCurrentRow ? rs : null, rsmd)) {
				return false; // filtered out
			}

			List<XMLAttr> textElements; // write later for elements

			if (name != null) { // Start Element
				textElements = new ArrayList<>();

				// Closes ancestors' open start tags before this element's own start tag is
				// printed.
				closeHeader(out);

				out.print(prefix + "<" + xmlname(name));
				// Left open so an element with no content can end as "/>".
				openHeader = true;

				writeAttributes(out, textElements);

				if (useCurrentRow) { // write dynamic attributes
					writeAttributes(out, rs, rsmd, textElements);
				}

				// Queued text elements need a closed start tag, then each is printed one level
				// deeper.
				if (!textElements.isEmpty()) { // TextElements: close Header
												// before first subItem
					closeHeader(out);
					for (XMLAttr textElement : textElements) {
						attrTypeHandler.writeSubItem(out, prefix, TAB,
								textElement);
					}
				}
			}

			String sqlDyn = null;

			// The dyn-element's SQL is read from this element's own row, before the children below
			// move the cursor on. Without a current row there is no dynamic SQL. A column number
			// beyond the result's column count means there is none either.
			if ((dynElement != null) && !dynElement.isEmpty() && useCurrentRow) {
				if (dynSql.sqlCol > 0 && rsmd.getColumnCount() >= dynSql.sqlCol) {
					sqlDyn = rs.getString(dynSql.sqlCol);
				} else if (dynSql.sqlCol <= 0) {
					sqlDyn = rs.getString(dynSql.sqlName);
				}
			}

			// Each child gets this row, or null when there is none, together with the same
			// consumed flag.
			for (ElementDescriptor element : elements) {
				element.write(out, (prefix + TAB), useCurrentRow ? rs : null,
						rsmd, consumed);
			}

			if ((rs != null) && useCurrentRow && !sqlElements.isEmpty()) {

				// The key of the group's first row; isKey compares later rows against it.
				currentKey = key(rs, rsmd); // First key under <name> != null,

				// Each pass marks the row consumed, lets one sqlElement write it, then advances. A
				// child that stopped on a row of a new group clears consumed[0], so the cursor
				// stays put and the loop continues only if a row remains. The loop ends when rows
				// run out, the key changes or the filter fails; consumed[0] is then false, and the
				// caller re-examines the current row.
				while (useCurrentRow) {

					consumed[0] = true;

					for (ElementDescriptor element : sqlElements) {
						if (element.write(out, (prefix + TAB), rs, rsmd,
								consumed)) {
							// Only the first alternative that is not filtered out writes the row.
							break;
						}
					}

					if (consumed[0]) {
						useCurrentRow = rs.next();
					} else {
						useCurrentRow = !rs.isAfterLast();
					}

					if (!useCurrentRow) {
						consumed[0] = false;
					} else if (!isKey(rs, rsmd)) {
						consumed[0] = false;
						useCurrentRow = false;
					} else if (!isFilter(rs, rsmd)) {
						consumed[0] = false;
						useCurrentRow = false;
					}

				}

			}
			// A fresh descriptor under element.<dyn-element> is built for each occurrence. Its
			// rows come from the query text read earlier, run on a separate connection.
			if ((dynElement != null) && !dynElement.isEmpty()) { // Dyn-Element
				final ElementDescriptor dynElement = new ElementDescriptor(
						this, "element.", this.dynElement);

				if (sqlDyn != null) {
					try (Connection connDyn = createConnection(logConnection)) {
						logConnection = false;
						try (Statement stmtDyn = connDyn.createStatement()) {
							LOG.fine("executing [[[" + sqlDyn + "]]]");
							try (ResultSet rsDyn = stmtDyn
									.executeQuery(sqlDyn)) {
								final ResultSetMetaData rsmdDyn = rsDyn
										.getMetaData();
								final boolean[] consDyn = { false };

								// While inDyn is set, this element's isKey and isFilter accept
								// every row, so checks climbing up from the dynamic rows never end
								// them. The rows advance by the same consumed rule as the loop
								// above.
								boolean moreRows = rsDyn.next();
								inDyn = true;
								while (moreRows) {
									consDyn[0] = true;
									dynElement.write(out, (prefix + TAB), rsDyn,
											rsmdDyn, consDyn);

									if (consDyn[0]) {
										moreRows = rsDyn.next();
									} else {
										moreRows = !rsDyn.isAfterLast();
									}
								}
								inDyn = false;
							}
						}

					}
				}
			}

			// A start tag still open means nothing was nested, so the element self-closes on the
			// same line; otherwise an end tag is printed at this element's indent.
			if (name != null) {
				if (openHeader) {
					out.println("/>");
				} else {
					out.println(prefix + "</" + xmlname(name) + ">");
				}
				openHeader = false;
			}

			return true;

		}

		/**
		 * Elements without SQL reuse the parent's cursor, and a current row exists only if that
		 * cursor is not past its end. Elements with SQL run it on a new connection closed after
		 * writing, with parentKey false so key checks stop here. An empty result still writes the
		 * element, without row attributes.
		 */
		boolean write(final PrintWriter out, final String prefix,
				final ResultSet parentRS, final ResultSetMetaData parentRSMD,
				boolean[] consumed) throws SQLException, IOException {

			if (sql == null) {
				parentKey = true;
				return write(out, prefix, parentRS, parentRSMD, consumed,
						parentRS != null && !parentRS.isAfterLast());
			} else {
				parentKey = false;
				try (Connection conn = createConnection(logConnection)) {
					logConnection = false;
					try (Statement stmt = conn.createStatement()) {
						LOG.fine("executing [[[" + sql + "]]]");
						try (ResultSet rs = stmt.executeQuery(sql)) {
							return write(out, prefix, rs, rs.getMetaData(),
									consumed, rs.next());
						}
					}
				}
			}

		}

	}

	/**
	 * The tree's top node: domain "root" with an empty prefix, so its settings are root.name,
	 * root.sql, root.elements and so on, and its tag defaults to "root".
	 */
	class RootDescriptor extends ElementDescriptor {

		RootDescriptor(AttrTypeHandler attrTypeHandler) throws IOException {
			super(attrTypeHandler, null, "", "root");
		}

		/**
		 * The namespace declaration comes first; arg drops it when nsURI is null or empty.
		 */
		@Override
		void writeAttributes(PrintWriter out, List<XMLAttr> textElements) {
			if (xmlNS == null) {
				out.print(arg("xmlns", nsURI));
			} else {
				out.print(arg("xmlns:" + xmlNS, nsURI));
			}
			super.writeAttributes(out, textElements);

		}

		/**
		 * The declared encoding is xml.encoding, else out.encoding, else UTF-8.
		 */
		@Override
		boolean write(final PrintWriter out, final String prefix,
				final ResultSet parentRS, final ResultSetMetaData parentRSMD,
				boolean[] consumed) throws SQLException, IOException {

			out.println("<?xml version=\"1.0\" encoding=\""
					+ taskProperties.getProperty("xml.encoding", //
							taskProperties.getProperty("out.encoding", "UTF-8"))
					+ "\"?>");

			return super.write(out, prefix, parentRS, parentRSMD, consumed);
		}

	}

	/**
	 * Indent added per nesting level.
	 */
	final String TAB = "    ";

	final String xmlNS;
	final String nsURI;
	final RootDescriptor root;
	/**
	 * True until the first connection is opened.
	 */
	private boolean logConnection = true;

	/**
	 * Examples: "12/amount/T" writes column 12 as a text tag "amount"; "NAME" writes column NAME
	 * as an attribute named "name".
	 */
	static final Pattern
	// column number, optional xml name, optional type (A=attribute,
	// C=CDATA tag, T=text tag, X=not written, S=dynamic SQL)
	DEFAULT_sqlAttr1 = Pattern.compile("^([0-9]+)(/([^/]+)?)?(/([ACSTX]))?$"),
	// column name, optional xml name, optional type (as above)
			DEFAULT_sqlAttr2 = Pattern.compile("^([^/]+)(/([^/]+)?)?(/([ACSTX]))?$");

	/**
	 * Supplied by the constructor; the descriptor constructors parse sql.attributes with them.
	 */
	final Pattern sqlAttr1, sqlAttr2;

	// Utiltities
	public static String encodeText(final String text) {
		if (text == null) {
			return null;
		} else {
			return text //
					.replace("&", "&amp;")
					.replace("<", "&lt;").replace(">", "&gt;")
					.replace((char) 0, ' ')
					.replace(String.valueOf((char) 0x85), "...");
		}
	}

	/**
	 * Escapes for double-quoted attribute values, where ">" may stay literal; NUL becomes a space.
	 */
	public static String encodeValue(final String text) {
		if (text == null) {
			return null;
		} else {
			return text //
					.replace("&", "&amp;").replace("<", "&lt;")
					.replace("\"", "&quot;").replace((char) 0, ' ');
		}
	}

	/**
	 * Splits each "]]>" across two CDATA sections: "a]]>b" becomes "a]]]]><![CDATA[>b", which
	 * writeSubItem wraps so a parser reads "a]]>b".
	 */
	public static String encodeCData(final String text) {
		if (text == null) {
			return null;
		} else {
			return text //
					.replace("]]>", "]]]]><![CDATA[>").replace((char) 0, ' ');
		}
	}

	/**
	 * With xmlns "ns", "item" becomes "ns:item"; a name holding a colon is kept.
	 */
	String xmlname(final String simpleName) { // create namespace prefixed name
		return (xmlNS != null) && !xmlNS.isEmpty()
				&& !simpleName.contains(":") ? (xmlNS + ":" + simpleName)
				: simpleName;
	}

	/**
	 * The patterns and the handler's namespace are set before the root is built, since building
	 * parses sql.attributes. nsuri gets a default only when xmlns is set.
	 */
	protected SQL2xml(AttrTypeHandler attrTypeHandler, Pattern sqlAttr1,
			Pattern sqlAttr2, final String taskname,
			final String connection, final String directory) throws IOException {
		super(taskname, connection, directory);

		xmlNS = taskProperties.getProperty("xmlns");
		nsURI = taskProperties.getProperty("nsuri", //
						xmlNS == null ? null : "test");
		this.sqlAttr1 = sqlAttr1;
		this.sqlAttr2 = sqlAttr2;

		attrTypeHandler.xmlNS = xmlNS;
		root = new RootDescriptor(attrTypeHandler);
	}

	/**
	 * Uses the plain handler and the default column-spec patterns.
	 */
	SQL2xml(final String taskname, final String connection,
			final String directory) throws IOException {
		this(new AttrTypeHandler(), DEFAULT_sqlAttr1, DEFAULT_sqlAttr2,
				taskname, connection, directory);
	}

	/**
	 * A null or empty value omits the attribute entirely; the value is inserted as given, so
	 * callers pass escaped text.
	 */
	String arg(final String name, final String value) { // create attribute
														// name="value"
		return (value == null) || value.isEmpty() ? "" : (" " + xmlname(name)
				+ "=\"" + value + "\"");
	}

	/**
	 * Lower-cases the name and turns underscores into hyphens: "ORDER_ID" becomes "order-id".
	 */
	String toXmlName(final String sqlName) {
		return sqlName.toLowerCase().replace("_", "-");
	}

	/**
	 * A column index beyond the column count, or a NULL or empty value, gives "". Without an
	 * explicit name, the name is derived from the metadata column name.
	 */
	String arg(final ResultSet rs, final ResultSetMetaData rsMD,
			final int col, final String attrName) throws SQLException {
		if (rsMD.getColumnCount() < col) {
			return "";
		} else {
			final String value = rs.getString(col);
			if (value == null || value.isEmpty()) {
				return "";
			}
			final String name = attrName == null ? toXmlName(rsMD
					.getColumnName(col)) : attrName; // to-xml-name-format

			return " " + xmlname(name) + "=\"" + encodeValue(value) + "\"";
		}
	}

	/**
	 * The failing column label is added to the exception message. The name is derived from the
	 * label itself when none is given.
	 */
	String arg(final ResultSet rs, final ResultSetMetaData rsMD,
			final String col, final String attrName) throws SQLException {
		final String value;
		try {
			value = rs.getString(col);
		} catch (SQLException se) {
			throw new SQLException("Error in getString(\"" + col + "\")", se);
		}
		if (value == null || value.isEmpty()) {
			return "";
		} else {
			final String name = attrName == null ? toXmlName(col) : attrName; // to-xml-name-format
			return " " + xmlname(name) + "=\"" + encodeValue(value) + "\"";
		}
	}

	/**
	 * The entry name is out.file after replacements. The root starts with no result set and
	 * consumed set to true.
	 */
	@Override
	public void write(final Connection dataConnection,
			final OutputStreamFactory outputStreamFactory, boolean addSQLFile)
			throws SQLException, IOException {

		String filename = replace(taskProperties.getProperty("out.file"),
				replacements);

		try (final PrintWriter printWriter = new ModifiablePrintWriter(
				new OutputStreamWriter(
						outputStreamFactory.newOutputStream(filename),
						taskProperties.getProperty("out.encoding", "UTF-8")),
				null)) {

			root.write(printWriter, "", null, null, new boolean[] { true });

		}

	}

	/**
	 * The system property out.zip.file overrides the task setting. A relative zip path is resolved
	 * against destDir and its parent folders are created. Without a zip file, output goes to
	 * destDir directly, or through out.tempdir when that is set and not blank.
	 */
	@Override
	public void run() throws SQLException, IOException {

		final String zipFile = replace(
				System.getProperty("out.zip.file",
						taskProperties.getProperty("out.zip.file")),
				replacements);

		if (zipFile != null) {

			final File outfile = ((destDir != null) && !(new File(zipFile))
					.isAbsolute()) ? new File(destDir, zipFile) : new File(
					zipFile);

			Files.createDirectories(outfile.getAbsoluteFile().toPath().getParent());

			try (OutputStreamFactory outputStreamFactory = new OutputStreamFactory.ZipEntryOutputStreamFactory(
					new ZipOutputStream(Files.newOutputStream(outfile.toPath())))) {
				write(null, outputStreamFactory, false);
			}

		} else {

			final String tempDir = System.getProperty("out.tempdir",
					taskProperties.getProperty("out.tempdir"));

			OutputStreamFactory outputStreamFactory = null;

			if (tempDir == null || tempDir.trim().isEmpty()) {
				outputStreamFactory = new OutputStreamFactory.DirOutputStreamFactory(
						destDir);
			} else {
				outputStreamFactory = new OutputStreamFactory.TempOutputStreamFactory(
						destDir, tempDir);
			}

			write(null, outputStreamFactory, false);

		}

	}

	/**
	 * Delegates to the shared main helper with this class.
	 */
	public static void main(final String[] args) {
		main(SQL2xml.class, args);
	}

}
