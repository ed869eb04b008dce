package com.teldatec.sqltools;

import java.io.File;
import java.io.FileOutputStream;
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
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

/**
 * Utility class to export hierarchical data from a database in xml format;
 *
 */
public final class SQL2xml extends AbstractSQLTool implements Archivable {

    /**
     * One configured XML element, read from properties under "<domainPrefix><domain>"; children
     * are always read under the "element." prefix.
     */
    class ElementDescriptor {

        /**
         * The parent descriptor of this element (or <code>null</code>)
         */
        final ElementDescriptor parent;

        /**
         * The domain prefix for this element's properties
         */
        final String domainPrefix;

        /**
         * The domain for this element's properties
         */
        final String domain;

        /**
         * The name of this element (or <code>null</code>)
         */
        final String name;

        /**
         * The sql query, associated with this element
         */
        final String sql;

        /**
         * A column reference of a ".sql.attributes" entry: either an index (sqlCol > 0) or a
         * column name; the type defaults to "A".
         */
        class Attr {
            String xmlName;
            String sqlName;
            int sqlCol;
            String xmlType;

            private Attr(String _xmlName, int _sqlCol, String _xmlType) {
                this.xmlName = _xmlName;
                this.sqlName = null;
                this.sqlCol = _sqlCol;
                this.xmlType = (_xmlType == null ? "A" : _xmlType);
            }

            private Attr(String _xmlName, String _sqlName, String _xmlType) {
                this.xmlName = _xmlName;
                this.sqlName = _sqlName;
                this.sqlCol = 0;
                this.xmlType = (_xmlType == null ? "A" : _xmlType);
            }
        }

        /**
         * The child elelements
         */
        final List<ElementDescriptor> elements = new ArrayList<ElementDescriptor>();

        /**
         * The child elements, that come from the sql result
         */
        final List<ElementDescriptor> sqlElements = new ArrayList<ElementDescriptor>();

        /**
         * The element attributes (attribute name, literal value, type A/T/C)
         */
        final List<String[]> attributes = new ArrayList<String[]>();

        /**
         * The attributes, that come from the sql result
         */
        final List<Attr> sqlAttributes = new ArrayList<Attr>();
        /**
         * Used only in "*" mode to find a configured entry for each column, by name.
         */
        final Map<String, Attr> sqlAttrByName = new HashMap<String, Attr>();
        /**
         * Used only in "*" mode to find a configured entry for each column, by index.
         */
        final Map<Integer, Attr> sqlAttrById = new HashMap<Integer, Attr>();

        /**
         * The attributes, that determine key-selection. If empty, then the
         * sqlAttributes are used instead.
         */
        final List<String> sqlKeys = new ArrayList<String>();

        /**
         * The filter-enabled fields
         */
        final List<String[]> filter = new ArrayList<String[]>();

        /**
         * The domain of the element, that is written for the rows of the
         * query taken from the {@link #dynSql} column
         */
        final String dynElement;
        final Attr dynSql;

        /**
         * If <code>false</code>, then only sqlAttributes are used, otherwise
         * all columns are written, the ones that are not sqlAttributes as
         * plain attributes.
         */
        final boolean allSqlAttributes;

        /**
         * Flag to indicate that the start tag is still open (its closing
         * '&gt;' has not been written yet).
         */
        private boolean openHeader = false;

        /**
         * For repetitive rows in the sql result: this is the key of the
         * current row
         */
        private String currentKey = null;

        /**
         * For repetitive rows in the sql result: this indicates, that the
         * parent's key also needs to match
         */
        private boolean parentKey = true;

        /**
         * Set while the rows of a dyn-element are written
         */
        private boolean inDyn = false;

        /**
         * Constructor
         *
         * @param descr
         *            the parent {@link ElementDescriptor} or <code>null</code>
         * @param domainPrefix
         *            the prefix for this element's domain
         * @param domain
         *            this element's domain
         * @throws IOException
         */
        ElementDescriptor(ElementDescriptor descr, final String domainPrefix, final String domain) throws IOException {
            this.parent = descr;
            this.domainPrefix = domainPrefix;
            this.domain = domain;

            // get the name and attributes
            this.name = taskProperties.getProperty(domainPrefix + domain + ".name", domain);
            StringTokenizer st = new StringTokenizer(taskProperties.getProperty(domainPrefix + domain + ".attributes", ""),
                    ",;");
            while (st.hasMoreTokens()) {
                final String[] attr = new String[3];
                attr[1] = st.nextToken().trim();
                if (attr[1] != null && attr[1].toUpperCase().endsWith("/T")) {
                    attr[0] = attr[1].substring(0, attr[1].length() - 2);
                    attr[1] = encodeText(taskProperties.getProperty(domainPrefix + domain + ".attribute." + attr[0], "").trim());
                    attr[2] = "T";
                } else if (attr[1] != null && attr[1].toUpperCase().endsWith("/C")) {
                    attr[0] = attr[1].substring(0, attr[1].length() - 2);
                    attr[1] = encodeCData(taskProperties.getProperty(domainPrefix + domain + ".attribute." + attr[0], "").trim());
                    attr[2] = "C";
                } else {
                    attr[0] = attr[1];
                    attr[1] = encodeValue(taskProperties.getProperty(domainPrefix + domain + ".attribute." + attr[0], "")
                            .trim());
                    attr[2] = "A";
                }
                // Attributes whose configured value is empty are dropped.
                if (attr[0] != null && !attr[0].isEmpty() && !attr[1].isEmpty()) {
                    attributes.add(attr);
                }
            }

            // get the sql query
            final String sql = stmt(domainPrefix + domain, null);
            this.sql = sql == null ? null : replaceSQL(sql, replacements);

            // get all child elements
            st = new StringTokenizer(taskProperties.getProperty(domainPrefix + domain + ".elements", ""), ",;");
            while (st.hasMoreTokens()) {
                final String childDomain = st.nextToken().trim();
                if (!childDomain.isEmpty()) {
                    elements.add(new ElementDescriptor(this, "element.", childDomain));
                }
            }

            st = new StringTokenizer(taskProperties.getProperty(domainPrefix + domain + ".sql.elements", ""), ",;");
            while (st.hasMoreTokens()) {
                final String childDomain = st.nextToken().trim();
                if (!childDomain.isEmpty()) {
                    sqlElements.add(new ElementDescriptor(this, "element.", childDomain));
                }
            }

            String sqlAttributes = taskProperties.getProperty(domainPrefix + domain + ".sql.attributes");
            Attr dynSql = null;

            if (sqlAttributes != null && !(sqlAttributes = sqlAttributes.trim()).isEmpty()) {
                // A leading "*" writes all columns; the "*" token itself is skipped below, other
                // entries then only override single columns.
                allSqlAttributes = sqlAttributes.startsWith("*");
                st = new StringTokenizer(sqlAttributes, ",;");
                while (st.hasMoreTokens()) {
                    final String attrStr = st.nextToken().trim();
                    if (attrStr.startsWith("*")) {
                        continue;
                    }
                    Matcher m = sqlAttr1.matcher(attrStr);
                    if (m.matches()) {
                        final Attr attr = new Attr(m.group(3), Integer.parseInt(m.group(1)), m.group(5));
                        // Type S marks the column holding the query for the dyn-element; it is not
                        // written as an attribute.
                        if ("S".equals(attr.xmlType)) {
                            dynSql = attr;
                        } else {
                            this.sqlAttributes.add(attr);
                            sqlAttrById.put(attr.sqlCol, attr);
                        }
                    } else {
                        m = sqlAttr2.matcher(attrStr);
                        if (m.matches()) {
                            final Attr attr = new Attr(m.group(3), m.group(1), m.group(5));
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

            this.dynSql = dynSql;

            // ".sql.dyn-element" is only read when an S column was configured.
            this.dynElement = dynSql == null ? null : taskProperties.getProperty(domainPrefix + domain + ".sql.dyn-element");

            // read the sql key {attribute} list, that identifies a particular row
            // with the attribute values being concatenated (if empty: the sql attributes are used)
            String sqlKey = taskProperties.getProperty(domainPrefix + domain + ".sql.key");
            if (sqlKey != null && !(sqlKey = sqlKey.trim()).isEmpty()) {
                st = new StringTokenizer(sqlKey, ",;");
                while (st.hasMoreTokens()) {
                    final String attr = st.nextToken().trim();
                    if (!attr.isEmpty()) {
                        sqlKeys.add(attr);
                    }
                }
            }

            // read the sql filter attribute list (the expected values come from
            // ".sql.filter.<attribute>"), that enables/disables a particular element
            String sqlFilter = taskProperties.getProperty(domainPrefix + domain + ".sql.filter");
            if (sqlFilter != null && !(sqlFilter = sqlFilter.trim()).isEmpty()) {
                st = new StringTokenizer(sqlFilter, ",;");
                while (st.hasMoreTokens()) {
                    final String[] attr = new String[2];
                    attr[0] = st.nextToken().trim();
                    if (!attr[0].isEmpty()) {
                        attr[1] = taskProperties.getProperty(domainPrefix + domain + ".sql.filter." + attr[0], "").trim();
                        if (!attr[0].isEmpty()) {
                            filter.add(attr);
                        }
                    }
                }
            }
        }

        /**
         * Writes all literal attributes
         *
         * @param out
         *            the output writer
         * @param textElements
         *            a list to collect all attributes marked as text ("T") or CDATA ("C")
         */
        void writeAttributes(final PrintWriter out, final List<String[]> textElements) {
            for (final String[] attr : attributes) {
                if ("T".equals(attr[2]) || "C".equals(attr[2])) {
                    textElements.add(attr);
                } else {
                    out.print(arg(attr[0], attr[1]));
                }
            }
        }

        void writeAttribute(final PrintWriter out, final ResultSet rs, final ResultSetMetaData rsmd, final Attr attr, final List<String[]> textElements)
                            throws SQLException {
            // The xml name is derived on the first row and cached in the Attr for all later rows.
            if (attr.xmlName == null) {
                if (attr.sqlName != null) {
                    attr.xmlName = toXmlName(attr.sqlName);
                } else {
                    attr.xmlName = toXmlName(rsmd.getColumnName(attr.sqlCol));
                }
            }
            // Type X keeps the column out of the output, but it still counts for the row key and,
            // in "*" mode, keeps the column from being written as a plain attribute.
            if ("X".equals(attr.xmlType)) {
                // ignore
            } else if ("T".equals(attr.xmlType)) {
                final String[] textElement = new String[3];
                textElement[0] = attr.xmlName;
                textElement[2] = attr.xmlType;
                // A NULL column gives a null value, so no text element is added.
                textElement[1] = encodeText(attr.sqlCol > 0 ? rs.getString(attr.sqlCol) : rs.getString(attr.sqlName));
                if (textElement[0] != null && textElement[1] != null) {
                    textElements.add(textElement);
                }
            } else if ("C".equals(attr.xmlType)) {
                final String[] textElement = new String[3];
                textElement[0] = attr.xmlName;
                textElement[2] = attr.xmlType;
                textElement[1] = encodeCData(attr.sqlCol > 0 ? rs.getString(attr.sqlCol) : rs.getString(attr.sqlName));
                if (textElement[0] != null && textElement[1] != null) {
                    textElements.add(textElement);
                }
            } else {
                if (attr.sqlCol > 0) {
                    out.print(arg(rs, rsmd, attr.sqlCol, attr.xmlName));
                } else {
                    out.print(arg(rs, rsmd, attr.sqlName, attr.xmlName));
                }
            }
        }

        /**
         * Writes the sql attributes
         *
         * @param out
         *            the output writer
         * @param rs
         *            the {@link ResultSet} to take the sql attributes from
         * @param rsmd
         *            the {@link ResultSetMetaData} from {@link #rs}
         * @param textElements
         *            a list to collect all attributes marked as text ("T")
         *            or CDATA ("C")
         * @throws SQLException
         */
        void writeAttributes(final PrintWriter out, final ResultSet rs, final ResultSetMetaData rsmd, final List<String[]> textElements)
                            throws SQLException {
            if (allSqlAttributes) {
                // take all columns as attributes
                final int columnCount = rsmd.getColumnCount();
                for (int col = 1; col <= columnCount; col++) {
                    // A mapping by column index takes precedence over one by column name; the name
                    // lookup is an exact, case-sensitive match.
                    Attr attr = sqlAttrById.get(col);
                    if (attr == null) {
                        attr = sqlAttrByName.get(rsmd.getColumnName(col));
                    }
                    if (attr == null) {
                        // Unconfigured columns are written as plain attributes named after the
                        // column.
                        out.print(arg(rs, rsmd, col, null));
                    } else {
                        writeAttribute(out, rs, rsmd, attr, textElements);
                    }
                }
            } else {
                // take all attributes listed
                for (final Attr attr : sqlAttributes) {
                    writeAttribute(out, rs, rsmd, attr, textElements);
                }
            }
        }

        /**
         * Closes the xml-tag header
         *
         * @param out
         *            the output writer
         */
        void closeHeader(final PrintWriter out) {
            // Closes the start tags of all ancestors first, so a child never writes content inside
            // an unfinished parent start tag.
            if (parent != null) {
                // ensure parent's header is closed
                parent.closeHeader(out);
            }
            if (openHeader) {
                out.println(">");
                openHeader = false;
            }
        }

        private void addKey(final ResultSet rs, final ResultSetMetaData rsMD, final StringBuilder key,
                            final Attr attr)
                            throws SQLException {
            // Each value is wrapped as "|[value]", with NULL and empty giving "|[]"; values "7"
            // and NULL give the key "|[7]|[]".
            key.append("|[");
            String str = attr.sqlCol > 0 ? rs.getString(attr.sqlCol) : rs.getString(attr.sqlName);
            if (str != null && !str.isEmpty()) {
                key.append(str);
            }
            key.append("]");
        }

        private void addKey(final ResultSet rs, final ResultSetMetaData rsMD, final StringBuilder key,
                            final String attr)
                            throws SQLException {
            key.append("|[");
            String str = rs.getString(attr);
            if (str != null && !str.isEmpty()) {
                key.append(str);
            }
            key.append("]");
        }

        /**
         * @param rs
         *            the result set
         * @param rsmd
         *            the meta data
         * @return the key for the current row (for repetitive rows in result
         *         sets)
         * @throws SQLException
         */
        String key(final ResultSet rs, final ResultSetMetaData rsmd) throws SQLException {
            // Without an explicit ".sql.key" list, all listed sql attributes form the key,
            // including ones of type X that are not written.
            StringBuilder key;
            if (sqlKeys.isEmpty()) {
                key = new StringBuilder(sqlAttributes.size() * 50);
                for (final Attr attr : sqlAttributes) {
                    addKey(rs, rsmd, key, attr);
                }
            } else {
                key = new StringBuilder(sqlKeys.size() * 50);
                for (final String attr : sqlKeys) {
                    addKey(rs, rsmd, key, attr);
                }
            }
            return key.toString();
        }

        /**
         * @param rs
         *            the result set
         * @param rsmd
         *            the meta data
         * @return <code>true</code> if the current row belongs to the current
         *         key
         * @throws SQLException
         */
        boolean isKey(final ResultSet rs, final ResultSetMetaData rsmd) throws SQLException {
            // While a dyn-element's rows are written, key grouping is switched off, so every row
            // of the dynamic query is accepted.
            if (inDyn) {
                return true;
            }
            if (currentKey == null) {
                return true;
            } else if (!currentKey.equals(key(rs, rsmd))) {
                return false;
            } else if (parentKey && parent != null && !parent.isKey(rs, rsmd)) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * @param rs
         *            the result set
         * @param rsmd
         *            the meta data
         * @return <code>true</code> if the current row is accepted by the filter
         *         list
         * @throws SQLException
         */
        boolean isFilter(final ResultSet rs, final ResultSetMetaData rsmd) throws SQLException {
            // Only rows of a result set passed in from a parent are filtered; elements with their
            // own query, calls without a row and rows inside a dyn-element always pass.
            if (sql != null || rs == null || inDyn) {
                return true;
            }
            if (parent != null && !parent.isFilter(rs, rsmd)) {
                return false;
            }
            for (final String[] attr : filter) {
                final String val = rs.getString(attr[0]);
                // Exact string comparison; a NULL column never matches, since the expected value
                // is never null.
                if (!attr[1].equals(val)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Writes the complete element to the given output stream
         *
         * @param out
         *            the output stream
         * @param prefix
         *            the TAB prefix (try {@link #TAB})
         * @param rs
         *            a possible pre-queried result set, that has to take effect on this element or <code>null</code> (if {@link #sql} gives
         *            a reslu set)
         * @param rsmd
         *            the meta data from {@link #rs}
         * @param consumed
         *            flag shared with the caller, whether the current row of {@link #rs} has been consumed; the caller advances to the
         *            next row only if it is still <code>true</code> on return.
         * @return <code>false</code> if the element was skipped by its filter, otherwise <code>true</code>
         *
         * @throws IOException
         * @throws SQLException
         */
        boolean write(final PrintWriter out, final String prefix, final ResultSet rs, final ResultSetMetaData rsmd, final boolean[] consumed)
                      throws SQLException, IOException {
            Connection conn = null;
            Statement stmt = null;
            ResultSet currRS = null;
            ResultSetMetaData currRSMD = null;
            boolean rowRemaining = true;
            // Reset on every call because a descriptor is reused for each parent row; a null key
            // makes isKey accept the first row.
            currentKey = null;
            try {
                if (sql != null) {
                    conn = createConnection(logConnection);
                    // Only the first connection opened by this tool is logged.
                    logConnection = false;
                    stmt = conn.createStatement();
                    LOG.fine("executing [[[" + sql + "]]]");
                    currRS = stmt.executeQuery(sql);
                    currRSMD = currRS.getMetaData();
                    rowRemaining = currRS.next();
                    // This element's rows come from its own query, so they are not tied to the
                    // parent's key.
                    parentKey = false;
                } else {
                    currRS = rs;
                    currRSMD = rsmd;
                    parentKey = true;
                    // A passed result set counts as having a row only while its cursor is not past
                    // the end.
                    rowRemaining = currRS != null && !currRS.isAfterLast();
                }
                // filter
                if (!isFilter(rowRemaining ? currRS : null, currRSMD)) {
                    return false;
                }
                // begin open element
                if (name != null) {
                    final List<String[]> textElements = new ArrayList<String[]>();
                    // The parent's start tag must be finished with ">" before this element's own
                    // tag is printed.
                    closeHeader(out);
                    out.print(prefix + "<" + xmlname(name));
                    openHeader = true;
                    // write optional non-sql attributes
                    writeAttributes(out, textElements);
                    // write optional sql attributes
                    if (rowRemaining) {
                        writeAttributes(out, currRS, currRSMD, textElements);
                    }
                    if (!textElements.isEmpty()) {
                        // Text and CDATA values become child elements, which require the start tag
                        // to be closed first.
                        closeHeader(out);
                        for (final String[] textElement : textElements) {
                            out.println(prefix + TAB + "<" + xmlname(textElement[0]) + ">"
                                    + ("C".equals(textElement[2]) ? "<![CDATA[" : "")
                                    + textElement[1]
                                    + ("C".equals(textElement[2]) ? "]]>" : "") + "</" + xmlname(textElement[0]) + ">");
                        }
                    }
                }
                // The dynamic child's query is read from this element's own row, before the
                // children below move the cursor on; without a current row there is none. A column
                // index beyond the column count leaves it null too, so no dynamic child is written.
                String sql2 = null;
                if (dynElement != null && !dynElement.isEmpty() && rowRemaining) {
                    if (dynSql.sqlCol > 0 && currRSMD.getColumnCount() >= dynSql.sqlCol) {
                        sql2 = currRS.getString(dynSql.sqlCol);
                    } else if (dynSql.sqlCol <= 0) {
                        sql2 = currRS.getString(dynSql.sqlName);
                    }
                }
                // write single (literal) child elements
                for (final ElementDescriptor element : elements) {
                    // Literal children see the current row, or null when there is none, so they
                    // can take sql attributes from it.
                    element.write(out, prefix + TAB, rowRemaining ? currRS : null, currRSMD, consumed);
                }
                // write sql elements
                if (currRS != null && rowRemaining && !sqlElements.isEmpty()) {
                    // Taken from the first row; compared by isKey for every following row of the
                    // same result set.
                    currentKey = key(currRS, currRSMD);
                    // for the first next of every sql element there should be a current row in currRS
                    while (rowRemaining) {
                        // Each pass starts as "consumed"; a child that stops at a row belonging to
                        // a different key sets this to false, so the row is not skipped by next()
                        // here and is re-examined by the caller.
                        consumed[0] = true;
                        for (final ElementDescriptor child : sqlElements) {
                            // At most one sql child handles a row: the first whose filter accepts
                            // it (write returns true) wins, later ones are not tried.
                            if (child.write(out, prefix + TAB, currRS, currRSMD, consumed)) {
                                // go for next row in parent
                                break;
                            }
                        }
                        // Advance only if the children used the row; otherwise the same row stays
                        // current and we only check that the cursor has not run past the end.
                        if (consumed[0]) {
                            rowRemaining = currRS.next();
                        } else {
                            rowRemaining = !currRS.isAfterLast();
                        }
                        if (!rowRemaining) {
                            consumed[0] = false;
                        } else if (!isKey(currRS, currRSMD)) {
                            consumed[0] = false;
                            rowRemaining = false;
                        } else if (!isFilter(currRS, currRSMD)) {
                            consumed[0] = false;
                            rowRemaining = false;
                        }
                    }
                }
                // write a child element from a single sql column
                if (dynElement != null && !dynElement.isEmpty()) {
                    // Built anew on every write from the ".element.<dynElement>" properties.
                    final ElementDescriptor child = new ElementDescriptor(this, "element.", dynElement);
                    if (sql2 != null) {
                        try (Connection conn2 = createConnection(logConnection)) {
                            logConnection = false;
                            try (Statement stmt2 = conn2.createStatement()) {
                                LOG.fine("executing [[[" + sql2 + "]]]");
                                try (ResultSet rs2 = stmt2.executeQuery(sql2)) {
                                    final ResultSetMetaData rsmd2 = rs2.getMetaData();
                                    boolean[] consumed2 = new boolean[] { false };
                                    boolean rowRemaining2 = rs2.next();
                                    // Makes this element's key and filter checks pass for the
                                    // dynamic child, whose rows come from an unrelated query.
                                    inDyn = true;
                                    while (rowRemaining2) {
                                        consumed2[0] = true;
                                        child.write(out, prefix + TAB, rs2, rsmd2, consumed2);
                                        if (consumed2[0]) {
                                            rowRemaining2 = rs2.next();
                                        } else {
                                            rowRemaining2 = !rs2.isAfterLast();
                                        }
                                    }
                                    inDyn = false;
                                }
                            }
                        }
                    }
                }
                // end close element
                if (name != null) {
                    // If nothing was written after the attributes, the start tag is still open and
                    // the element is closed as an empty tag.
                    if (openHeader) {
                        out.println("/>");
                    } else {
                        out.println(prefix + "</" + xmlname(name) + ">");
                    }
                    openHeader = false;
                }
            } finally {
                // Only a result set opened here is closed; a result set passed in belongs to the
                // caller and is still being iterated.
                if (sql != null) {
                    if (currRS != null) {
                        try {
                            currRS.close();
                        } catch (final Exception ignore) {
                        }
                    }
                    if (stmt != null) {
                        try {
                            stmt.close();
                        } catch (final Exception ignore) {
                        }
                    }
                    if (conn != null) {
                        try {
                            conn.close();
                        } catch (final Exception ignore) {
                        }
                    }
                }
            }
            return true;
        }
    }

    class RootDescriptor extends ElementDescriptor {

        /**
         * Constructor
         *
         * @throws IOException
         */
        RootDescriptor() throws IOException {
            // The root reads its properties under "root." rather than "element.root.".
            super(null, "", "root");
        }

        /**
         * @param out
         *            the output writer
         * @param textElements
         *            a list to collect all attributes marked as text ("T")
         * @see com.teldatec.sqltools.SQL2xml.ElementDescriptor#writeAttributes(java.io.PrintWriter, java.util.List)
         */
        @Override
        void writeAttributes(final PrintWriter out, List<String[]> textElements) {
            // Written through arg, so when no namespace URI is configured no xmlns attribute
            // appears.
            if (xmlNS == null) {
                out.print(arg("xmlns", nsURI));
            } else {
                out.print(arg("xmlns:" + xmlNS, nsURI));
            }
            super.writeAttributes(out, textElements);
        }

        /**
         * @param out
         *            the output writer
         * @param prefix
         *            the TAB prefix (try {@link #TAB})
         * @param rs
         *            passed on to the element's write
         * @param rsmd
         *            passed on to the element's write
         * @param consumed
         *            passed on to the element's write
         * @return the result of the element's write
         *
         * @throws IOException
         * @throws SQLException
         * @see com.teldatec.sqltools.SQL2xml.ElementDescriptor#write(java.io.PrintWriter, java.lang.String, java.sql.ResultSet,
         *      java.sql.ResultSetMetaData, boolean[])
         */
        @Override
        boolean write(final PrintWriter out, final String prefix, final ResultSet rs, final ResultSetMetaData rsmd, final boolean[] consumed)
                      throws SQLException, IOException {
            // The declared encoding falls back to "out.encoding", which is also used for the
            // writer; setting "xml.encoding" to something else declares an encoding that differs
            // from the bytes written.
            out.println("<?xml version=\"1.0\" encoding=\"" + taskProperties.getProperty("xml.encoding", //
                    taskProperties.getProperty("out.encoding", "UTF-8")) + "\"?>");
            return super.write(out, prefix, rs, rsmd, consumed);
        }

    }

    /**
     * One level of indentation, appended once per nesting level.
     */
    final String TAB = "    ";
    final String xmlNS;
    final String nsURI;
    final RootDescriptor root;
    private boolean logConnection = true;

    /**
     * Entry syntax "column[/xmlName][/type]"; "3/title/T" gives column 3, name "title", type T,
     * and "3//X" gives column 3, no name, type X.
     */
    static final Pattern sqlAttr1 = Pattern.compile("^([0-9]+)(/([^/]+)?)?(/([ACSTX]))?$");
    /**
     * Tried only when the first pattern fails, so an all-digit entry is always a column index;
     * "ORDER_ID" gives column "ORDER_ID" with no xml name.
     */
    static final Pattern sqlAttr2 = Pattern.compile("^([^/]+)(/([^/]+)?)?(/([ACSTX]))?$");

    static String encodeText(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace((char) 0, ' ').replace(String.valueOf(((char) 133)),
                "...");
    }

    static String encodeValue(String s) {
        if (s == null) {
            return null;
        }
        // For attribute values in double quotes; NUL, which XML 1.0 does not allow, becomes a
        // space.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;").replace((char) 0, ' ');
    }

    static String encodeCData(String s) {
        if (s == null) {
            return null;
        }
        // Splits "]]>" across two CDATA sections, since it would otherwise end the section early:
        // "a]]>b" becomes "a]]]]><![CDATA[>b".
        return s.replace("]]>", "]]]]><![CDATA[>").replace((char) 0, ' ');
    }

    String xmlname(String localname) {
        // Names are prefixed unless already qualified; with xmlns "x", "item" becomes "x:item",
        // while "a:b" is left as is.
        return xmlNS == null || xmlNS.isEmpty() || localname.contains(":") ? localname : xmlNS + ":" + localname;
    }

    SQL2xml(final String taskname, final String dbConnection, final String destDir) throws IOException {
        super(taskname, dbConnection, destDir);
        xmlNS = taskProperties.getProperty("xmlns");
        nsURI = taskProperties.getProperty("nsuri", xmlNS == null ? null : "test");

        root = new RootDescriptor();
    }

    /**
     * Creates a key='value' xml- attribute
     *
     * @param key
     *            the name (key)
     * @param value
     *            the value (or <code>null</code> / empty)
     * @return <code>X="Y"</code>
     */
    String arg(final String key, final String value) {
        // Null and empty values produce no attribute at all.
        if (value == null || value.isEmpty()) {
            return "";
        }
        return " " + xmlname(key) + "=\"" + value + "\"";
    }

    /**
     * @param sqlName
     *            the SQL column name
     * @return the same name in lower case with '-' instead of '_'
     */
    String toXmlName(final String sqlName) {
        // "ORDER_ID" becomes "order-id".
        return sqlName.toLowerCase().replace("_", "-");
    }

    /**
     * Creates a key='value' xml- attribute from a table field
     *
     * @param rs
     *            the table to query for the contents of {@code col}
     * @param rsMD
     *            the {@link ResultSetMetaData} for {@code rs}
     * @param col
     *            the column index
     * @param key
     *            the name (key) - if <code>null</code>, it is taken from
     *            {@link #toXmlName(String)} of the column name
     * @return <code>X="Y"</code> or "" if the column is empty in the table
     * @throws SQLException
     */
    String arg(final ResultSet rs, final ResultSetMetaData rsMD, final int col, final String key) throws SQLException {
        // A column index beyond the column count yields no attribute instead of an exception.
        if (rsMD.getColumnCount() < col) {
            return "";
        }
        final String value = rs.getString(col);
        if (value == null || value.isEmpty()) {
            return "";
        }
        return " " + xmlname(key == null ? toXmlName(rsMD.getColumnName(col)) : key) + "=\"" + encodeValue(value) + "\"";
    }

    /**
     * Creates a key='value' xml- attribute from a table field
     *
     * @param rs
     *            the table to query for the contents of {@code col}
     * @param rsMD
     *            the {@link ResultSetMetaData} for {@code rs}
     * @param col
     *            the column name
     * @param key
     *            the name (key) - if <code>null</code>, it is taken from
     *            {@link #toXmlName(String)} of the column name
     * @return <code>X="Y"</code> or "" if the column is empty in the table
     * @throws SQLException
     */
    String arg(final ResultSet rs, final ResultSetMetaData rsMD, final String col, final String key) throws SQLException {
        final String value;
        try {
            value = rs.getString(col);
        } catch (final SQLException e) {
            // Rethrown with the column name so a misspelled column in the configuration can be
            // found.
            throw new SQLException("Error in getString(\"" + col + "\")", e);
        }
        if (value == null || value.isEmpty()) {
            return "";
        }
        return " " + xmlname(key == null ? toXmlName(col) : key) + "=\"" + encodeValue(value) + "\"";
    }

    @Override
    public void write(final Connection dataConnection, final OutputStreamFactory factory, final boolean dumpSQL) throws SQLException, IOException{
        final String outfile = replace(taskProperties.getProperty("out.file"), replacements);
        try (PrintWriter out = new ModifiablePrintWriter(new OutputStreamWriter(factory.newOutputStream(outfile), taskProperties.getProperty("out.encoding",
                "UTF-8")), null)) {
            // The root has no incoming result set; its own ".sql" query, if any, supplies the
            // rows.
            root.write(out, "", null, null, new boolean[] { true });
        }
    }

    @Override
    public void run() throws SQLException, IOException {
        // A system property overrides the task property.
        final String zipFileName = replace(System.getProperty("out.zip.file", taskProperties.getProperty("out.zip.file")), replacements);
        if (zipFileName != null) {
            // A relative zip file name is placed under destDir.
            File archiveFile = destDir == null || new File(zipFileName).isAbsolute() ? new File(zipFileName) : new File(destDir, zipFileName);
            Files.createDirectories(archiveFile.getAbsoluteFile().toPath().getParent());
            try (final OutputStreamFactory osf = new OutputStreamFactory.ZipEntryOutputStreamFactory(new ZipOutputStream(new FileOutputStream(
                    archiveFile)))) {
                write(null, osf, false);
            }

        } else {
            final String tempDirName = System.getProperty("out.tempdir", taskProperties.getProperty("out.tempdir"));
            final OutputStreamFactory osf;
            if (tempDirName == null || tempDirName.trim().isEmpty()) {
                osf = new OutputStreamFactory.DirOutputStreamFactory(destDir);
            } else {
                osf = new OutputStreamFactory.TempOutputStreamFactory(destDir, tempDirName);
            }
            write(null, osf, false);
        }
    }

    /**
     * @param args
     *            the command line arguments
     */
    public static void main(final String[] args) {
        main(SQL2xml.class, args);
    }
}
