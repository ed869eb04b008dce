/*
 * Loads the lines of a delimited text file into a database table through batched JDBC inserts. The
 * constructor reads the task settings: header, mapping by name or position, batch size and input
 * encoding. run reads the header, takes column metadata from a select that returns no rows, maps
 * each table column to a CSV position, picks a format per CSV position and builds one insert
 * statement from database-specific patterns. Each data line becomes a String array holding its
 * line number and converted values. These arrays are buffered and flushed through process, which
 * commits each batch and falls back to smaller batches or single rows on failure. Counters kept in
 * one shared array are logged at the end.
 */
package com.teldatec.sqltools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class CSV2sql extends AbstractSQLTool {
    /**
     * These placeholders are replaced in the DML patterns: {precision} and {scale} in value
     * patterns, {tablename} and {columnname} in name patterns.
     */
    private static final Pattern regexPrecision = Pattern.compile("\\{precision\\}");
    private static final Pattern regexScale = Pattern.compile("\\{scale\\}");
    private static final Pattern regexTablename = Pattern.compile("\\{tablename\\}");
    private static final Pattern regexColumnname = Pattern.compile("\\{columnname\\}");

    /**
     * Holds the format definitions loaded in the constructor from configDir and the task
     * properties; getColumnFormat resolves the named column formats against it.
     */
    private final CSVFormat csvFormat = new CSVFormat();
    private final CSVFormat.CSVDefinition csvDefinition;

    private final boolean header;
    private final boolean columnsByName;
    private final boolean ignoreMissingColumns;
    private final File inputFile;
    private final String tablename;
    /**
     * Stays empty until run calls loadDMLProperties, so getInsertStmt called earlier falls back to
     * the defaults "{columnname}" and "?".
     */
    private final Properties dmlProperties = new Properties();
    private final int batchsize;
    private final String charsetName;

    /**
     * The system property out.table wins over the task property out.table, which falls back to the
     * task name; an out.batchsize that is not an integer makes Integer.parseInt throw here.
     */
    CSV2sql(String taskname, String connection, String inputFilename) throws IOException{
        super(taskname, connection, null, true);

        csvFormat.loadFormatDefinitions(configDir, taskProperties);

        inputFile = inputFile(inputFilename);
        tablename = System.getProperty("out.table",taskProperties.getProperty("out.table", taskname));
        batchsize = Integer.parseInt(taskProperties.getProperty("out.batchsize", "1000"));

        this.csvDefinition = CSVFormat.CSVDefinition.valueOf(csvFormat,taskProperties);
        // derive a missing "csv.header" or "columns" setting from the other one
        String header = taskProperties.getProperty("csv.header");
        String columns = taskProperties.getProperty("columns");

        // For example, columns=name with no csv.header gives header true, and when neither is set
        // the result is no header and mapping by position.
        if (header==null&&columns!=null) {
            header = "name".equalsIgnoreCase(columns)?"true":"false";
        }
        if (header==null) header = "false";
        if (columns==null) columns = "true".equalsIgnoreCase(header)?"name":"position";

        this.header = "true".equalsIgnoreCase(header);
        this.columnsByName = "name".equalsIgnoreCase(columns);

        String mandatory = taskProperties.getProperty("columns.mandatory", "false");
        // columns.mandatory defaults to false, so named columns missing from the file are ignored
        // unless it is set to true.
        ignoreMissingColumns = !"true".equalsIgnoreCase(mandatory);
        charsetName = taskProperties.getProperty("in.encoding", "UTF-8");
    }

    /**
     * Finds the highest N among column.N.* keys; in position mode it also takes numeric values of
     * map.X keys, e.g. column.3.name plus map.ID=5 gives 3 by name but 5 by position.
     */
    private int maxColumnPosition() {
        int result = 0;
        Pattern keyPattern = Pattern.compile("^column\\.([0-9]+)\\..+$");
        for (Object key : taskProperties.keySet()) {
            Matcher matcher = keyPattern.matcher((String)key);
            if (matcher.matches()) {
                result = Math.max(result, new Integer(matcher.group(1)));
            }
        }
        if (columnsByName) return result;
        // also use the map entries to find the maximum position (if map-by-position)
        keyPattern = Pattern.compile("^map\\.[^\\.]+$");
        Pattern valuePattern = Pattern.compile("^([0-9]+)$");
        for (Map.Entry<?,?> entry: taskProperties.entrySet()) {
            if (keyPattern.matcher((String)entry.getKey()).matches()) {
                Matcher matcher = valuePattern.matcher((String)entry.getValue());
                if (matcher.matches()) {
                    result = Math.max(result, new Integer(matcher.group(1)));
                }
            }
        }

        return result;
    }

    /**
     * read a header line with column names if present
     * @return a List of column names in order as they occur in the csv file or an empty list if csv column names are not needed or null if the header line is missing
     */
    private List<String> getCSVColumnNames(int maxColumnPosition, BufferedReader csv) throws IOException {
        // The header line is consumed even in position mode so that reading in run starts at the
        // first data line; an empty file yields null here.
        if (header) {
            String line = csv.readLine();
            if (line==null) return null;
            if (!columnsByName) return Collections.emptyList();
            List<String> result = csvDefinition.getValues(line);
            for (int i=0;i<result.size();i++) {
                String colName = result.get(i);
                // A header name can be renamed through column.<headername>.name; empty or null
                // names keep their value.
                if (colName!=null&&colName.length()>0) result.set(i, taskProperties.getProperty("column." + colName + ".name", colName));
            }

            // names defined by position override the names from the header
            for (int i=0; i<result.size(); i++) {
                // For example, a header "a,b" with column.2.name=X and no column.a.name gives [a,
                // X].
                result.set(i, taskProperties.getProperty("column." + (i+1) + ".name", result.get(i)));
            }

            // for columns with undefined name use defaults
            for (int i=result.size(); i<maxColumnPosition; i++) {
                result.add(i, taskProperties.getProperty("column." + (i+1) + ".name", "COLUMN"+(i+1)));
            }
            return result;
        }
        // Without a header, names come only from column.N.name or COLUMNn for positions 1 to
        // maxColumnPosition, so with no column.N keys the list is empty.
        if (!columnsByName) return Collections.emptyList();
        List<String> result = new ArrayList<String>(maxColumnPosition);
        for (int i=0; i<maxColumnPosition; i++) {
            result.add(i, taskProperties.getProperty("column." + (i+1) + ".name", "COLUMN"+(i+1)));
        }
        return result;
    }

    /**
     *
     * @param resultSetMetaData from the destination table
     * @param tableColCount number of columns in the destination table
     * @param csvColumnNames a List of column names in order as they occur in the csv file, must be empty if the column mapping uses positions
     * @param casesensitivity The cases
     * @return an array of length tableColCount, each entry represents a column in the DB
     *      if 0 then the column does not have a mapping
     * @throws SQLException
     */
    int[] getColumnMap(ResultSetMetaData resultSetMetaData, int tableColCount, List<String> csvColumnNames, Case casesensitivity) throws SQLException {
        // Each entry is the 1-based CSV position for the table column at that index, or 0 when it
        // stays unmapped.
        int[] result = new int[tableColCount];

        boolean automapping = "true".equalsIgnoreCase(taskProperties.getProperty("columns.map-auto"));

        // check if we have a header with column names - map by names
        if (columnsByName) {
            // create map <colname, csv position>
            Map<String, Integer> map = new HashMap<String, Integer>();
            for (int i=0; i<csvColumnNames.size(); i++) {
                String value = csvColumnNames.get(i);
                // The same case conversion is used for keys here and for lookups below so they
                // match; for a duplicate name the later position overwrites the earlier, and null
                // names are skipped.
                if (value!=null) map.put(casesensitivity.value(value), i+1);
            }

            // Automapping by matching names runs first, so explicit map.<column> entries below
            // override it, and an empty map value clears an automapped column back to 0.
            if (automapping) {
                for (int i=0; i<tableColCount; i++) {
                    Integer position = map.get(casesensitivity.value(resultSetMetaData.getColumnName(i+1)));
                    if (position!=null) result[i] = position.intValue();
                }
            }
            for (int i=0; i<tableColCount; i++) {
                // The key uses the column name as the metadata reports it, without case
                // conversion, while its value is converted before lookup.
                String key = "map."+resultSetMetaData.getColumnName(i+1);
                if (taskProperties.containsKey(key)) {
                    String value = taskProperties.getProperty(key);
                    if (value!=null && value.trim().length()>0) {
                        value = casesensitivity.value(value);
                        Integer position = map.get(value);
                        // Only with columns.mandatory=true is a missing name an error; otherwise
                        // the column keeps any automapped position.
                        if (position==null && !ignoreMissingColumns) throw new RuntimeException("Column "+value+" not found in Inputfile");
                        if (position!=null) result[i] = position.intValue();
                    }
                    else {
                        result[i] = 0;
                    }
                }
            }
        } else {
            // we do not have a list with csv names so use property "map"
            for (int i=0; i<tableColCount; i++) {
                // In position mode the map value is taken as the CSV position itself; a
                // non-numeric value makes parseInt throw.
                String value = taskProperties.getProperty("map." + resultSetMetaData.getColumnName(i+1));
                if (value!=null && value.trim().length()>0) {
                    result[i] = Integer.parseInt(value);
                }
            }
        }
        return result;
    }

    /**
     *
     * @param columnMap an array of size tableColCount, each row contains either 0 or the position in the csv file
     * @return an array of size of the highest mapped csv position
     */
    CSVFormat.ColumnFormat[] getCSVFormats(int[] columnMap, List<String> csvColumnNames) {
        // The list is padded with nulls up to the highest mapped position, so positions no table
        // column uses stay null. For example, columnMap {3,0,1} gives length 3 with index 1 null;
        // run only reads positions that appear in the map.
        List<CSVFormat.ColumnFormat> result = new ArrayList<CSVFormat.ColumnFormat>();
        for (int i=0;i<columnMap.length;i++) {
            if (columnMap[i]>0) {
                while (result.size()<columnMap[i]) {
                    result.add(null);
                }
                // When several table columns share one CSV position, its format is resolved once;
                // the lookup key is column.<csvname>.format by name or column.<position>.format by
                // position, defaulting to STRING.
                if (result.get(columnMap[i]-1)==null) {
                    if (columnsByName) result.set(
                            columnMap[i]-1,
                            csvFormat.getColumnFormat(
                                    taskProperties.getProperty(
                                            "column."+csvColumnNames.get(columnMap[i]-1)+".format",
                                            "STRING"
                                    )
                            )
                    );
                    else result.set(
                            columnMap[i]-1,
                            csvFormat.getColumnFormat(
                                    taskProperties.getProperty(
                                            "column." + columnMap[i] + ".format",
                                            "STRING"
                                    )
                            )
                    );
                }
            }
        }
        return result.toArray(new CSVFormat.ColumnFormat[result.size()]);
    }

    /**
     * Both loops walk columnMap in the same order, so the n-th column name matches the n-th value
     * pattern. process binds record[1..] in that order too, assuming one parameter per mapped
     * column. Returns null when no column is mapped.
     */
    String getInsertStmt(Case casesensitivity, String tablename, int[] columnMap, ResultSetMetaData resultSetMetaData, BaseFormat[] tableFormats, CSVFormat.ColumnFormat[] csvFormats) throws SQLException {
        StringBuilder sb = new StringBuilder(1000);
        sb.append("insert into ").append(tablename);
        boolean first = true;

        // replaceAll resets the matcher each call, so one matcher serves all columns;
        // quoteReplacement keeps $ or \ in names literal.
        Matcher dmlColumnname = regexColumnname.matcher(dmlProperties.getProperty(casesensitivity.dml_columnname(), "{columnname}"));
        for (int i = 0; i<columnMap.length; i++) {
            if (columnMap[i]>0) {
                sb.append(first ? '(' : ',');
                sb.append(dmlColumnname.replaceAll(Matcher.quoteReplacement(casesensitivity.value(resultSetMetaData.getColumnName(i+1)))));
                first = false;
            }
        }
        if (first) return null;

        sb.append(")values");
        first = true;
        for (int i = 0; i<columnMap.length; i++) {
            if (columnMap[i]>0) {
                sb.append(first?'(':',');

                // The value pattern is chosen by CSV base format and table base format, defaulting
                // to a bare "?". For example, "cast(? as decimal({precision},{scale}))" with
                // precision 10 and scale 2 becomes "cast(? as decimal(10,2))".
                String pattern = dmlProperties.getProperty("dml." + csvFormats[columnMap[i]-1].baseFormat.name() + "." + tableFormats[i].name(), "?");
                pattern = regexPrecision.matcher(pattern).replaceAll(String.valueOf(resultSetMetaData.getPrecision(i+1)));
                pattern = regexScale.matcher(pattern).replaceAll(String.valueOf(resultSetMetaData.getScale(i+1)));
                sb.append(pattern);
                first=false;
            }
        }
        sb.append(')');
        return sb.toString();
    }

    /**
     * Collects, in ascending order, the indexes of table columns that have a CSV position, e.g.
     * {3,0,1} gives {0,2}.
     */
    private int[] columnMapEntries(int[] columnMap) {
        List<Integer> entries = new ArrayList<Integer>(columnMap.length);
        for (int i = 0; i<columnMap.length; i++) {
            if (columnMap[i]>0) entries.add(i);
        }
        int[] result = new int[entries.size()];
        for (int i = 0; i<entries.size(); i++) {
            result[i] = entries.get(i);
        }
        return result;
    }

    /**
     * record[0] holds the line number and is not bound; parameters 1..n come from record[1..n] as
     * strings, with any conversion left to the SQL patterns. counts[0] grows only after a batch or
     * row succeeds; counts[1] counts rows that failed alone.
     */
    private void process(PreparedStatement stmt, List<String[]> records, int[] counts) throws SQLException {
        try {
            for (String[] record : records) {
                for (int i = 1;  i < record.length; i++) {
                    stmt.setString(i, record[i]);
                }
                stmt.addBatch();
            }
            stmt.executeBatch();
            counts[0] += records.size();
            stmt.getConnection().commit();
        }
        catch (SQLException batchFailure) {
            // Clear any partly built batch and undo the rows it did insert, so the retries below
            // start with no queued or pending rows.
            stmt.clearBatch();
            stmt.getConnection().rollback();
            // Batches over 100 rows are halved recursively to isolate bad rows cheaply. For
            // example, 1000 rows split into 500, 250, 125 and then 62 and 63, which are retried
            // row by row.
            if (records.size()>100) {
                int i = records.size()/2;
                process(stmt, records.subList(0,i), counts);
                process(stmt, records.subList(i, records.size()), counts);
            }
            else for (String[] record: records) {
                try {
                    // Each row is committed on its own, so one bad row loses only itself.
                    for (int i = 1;  i < record.length; i++) {
                        stmt.setString(i, record[i]);
                    }
                    stmt.execute();
                    counts[0]++;
                    stmt.getConnection().commit();
                }
                catch (SQLException e) {
                    LOG.warning("Failed to insert line " + record[0] + ": " + e.getMessage());
                    counts[1]++;
                    // Ends the failed transaction, which some databases require before the next row.
                    stmt.getConnection().rollback();
                }
            }
        }
    }

    @Override
    public void run() throws SQLException, IOException {
        // Slots: 0 rows inserted, 1 rows whose insert failed, 2 lines that threw while parsing or
        // converting, 3 empty lines skipped.
        final int[] counts = new int[]{0,0,0,0};
        try (LineNumberReader csv = new LineNumberReader(new InputStreamReader(new FileInputStream(inputFile), charsetName))) {
            int maxPosition = maxColumnPosition();
            List<String> csvColumnNames = getCSVColumnNames(maxPosition, csv);
            // null only arises when a header is expected and the file is empty.
            if (csvColumnNames == null) throw new RuntimeException("File does not contain line with column names");
            try (Connection conn = createConnection()) {
                // Autocommit is off so that process alone decides when to commit or roll back.
                conn.setAutoCommit(false);
                loadDMLProperties(dmlProperties, taskProperties.getProperty("db.productname"));

                // out.case is resolved from the system property, then the task property, then
                // dml.case from the DML properties, then "sensitive", and is trimmed and
                // lowercased before the lookup.
                Case casesensitivity = Case.valueOf(System.getProperty(
                        "out.case",
                        taskProperties.getProperty(
                                "out.case",
                                dmlProperties.getProperty(
                                        "dml.case",
                                        "sensitive")
                        )).trim().toLowerCase());

                // The table name is case-converted, then placed into the table-name pattern;
                // quoteReplacement keeps $ or \ literal.
                String dmlTablename = regexTablename.matcher(dmlProperties.getProperty(casesensitivity.dml_tablename(), "{tablename}")).replaceAll(Matcher.quoteReplacement(casesensitivity.value(tablename)));

                BaseFormat[] tableFormats;
                int[] columnMap;
                CSVFormat.ColumnFormat[] csvFormats;
                String sql;
                try (Statement stmt = conn.createStatement()) {
                    // The condition 1=2 returns no rows, but the result set still carries the
                    // table's column metadata.
                    try (ResultSet rs = stmt.executeQuery("select * from "+dmlTablename+" where 1=2")) {
                        ResultSetMetaData resultSetMetaData = rs.getMetaData();
                        int tableColCount = resultSetMetaData.getColumnCount();
                        tableFormats = getFormats(resultSetMetaData);
                        columnMap = getColumnMap(resultSetMetaData, tableColCount, csvColumnNames, casesensitivity);
                        csvFormats = getCSVFormats(columnMap, csvColumnNames);
                        sql = getInsertStmt(casesensitivity, dmlTablename, columnMap, resultSetMetaData, tableFormats, csvFormats);
                    }

                    // The optional dml.preparation statement runs once before any insert, inside
                    // the open transaction.
                    String preparation = dmlProperties.getProperty("dml.preparation");
                    if (preparation!=null && !preparation.trim().isEmpty()) {
                        stmt.execute(preparation);
                    }
                }
                final int[] columnMapEntries = columnMapEntries(columnMap);
                LOG.fine("preparing sql:" + sql);
                List<String[]> records = new ArrayList<String[]>();

                try (PreparedStatement insertStatement = conn.prepareStatement(sql)) {
                    for (String line = csv.readLine(); line!=null; line = csv.readLine()) {
                        try {
                            // With csv.suppressEmptyLines, an empty line gives no values.
                            List<String> values = csvDefinition.suppressEmptyLines() && line.isEmpty() ? null : csvDefinition.getValues(line);
                            if (values != null) {
                                String[] record = new String[columnMapEntries.length+1];
                                record[0] = String.valueOf(csv.getLineNumber());
                                for (int i = 0; i < columnMapEntries.length; i++) {
                                    int srcColumn = columnMap[columnMapEntries[i]]-1;
                                    // Missing trailing values reach toSQLValue as null. Any
                                    // exception from parsing or converting drops the line and
                                    // counts it in slot 2.
                                    record[i+1] = csvFormats[srcColumn].toSQLValue(values.size()<=srcColumn?null:values.get(srcColumn));
                                }
                                records.add(record);
                            }
                            else {
                                counts[3]++;
                            }
                        }
                        catch (Exception e) {
                            counts[2]++;
                        }
                        // Records are flushed once the buffer reaches batchsize, and a fresh list
                        // replaces the flushed one.
                        if (records.size() >= batchsize) {
                            process(insertStatement, records, counts);
                            records = new ArrayList<String[]>();
                        }
                    }
                    // Flushes the rows left over after the last full batch.
                    if (records.size() > 0) process(insertStatement, records, counts);
                }
            }
        }
        // The summary is logged after the reader and connection are closed; the warning lines only
        // appear when their counters are nonzero.
        LOG.info("completed: " + counts[0] + " records uploaded. ");
        if (counts[1]>0) LOG.warning("           " + counts[1] + " records import failed");
        if (counts[2]>0) LOG.warning("           " + counts[2] + " records parsing failed");
        if (counts[3]>0) LOG.warning("           " + counts[3] + " empty lines skipped");
    }

    /**
     * Passes this class and the arguments to the inherited main.
     */
    public static void main(String[] args){
        main(CSV2sql.class, args);
    }
}
