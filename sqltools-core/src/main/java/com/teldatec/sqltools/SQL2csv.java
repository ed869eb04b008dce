/*
 * Runs one SQL statement and writes its result set as a CSV file. The layout comes from a
 * CSVDefinition built from the format definitions in configDir and the task properties. For each
 * column, a BaseFormat reads the value and a template turns it into text. A template can mean
 * plain toString(), the "significant" decimal format, or a String.format pattern applied in
 * Locale.US. Output goes through an OutputStreamFactory, chosen in run as zip, temp directory or
 * plain files. When write receives a null connection, it opens and closes one itself. A side file
 * holding the statement can also be written.
 */
package com.teldatec.sqltools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipOutputStream;

public final class SQL2csv extends AbstractSQLTool implements Archivable {

    /**
     * Template value meaning "use toString()". getTemplates turns it into null so encode can test
     * it cheaply.
     */
    private static final String formatWithToString = "toString";
    private static final String formatSignificant = "significant";

    // Members
    private final String stmtString;
    /**
     * Formats a value with the "significant" DecimalFormat. This prints at least one digit on each
     * side of the point, with no grouping, so 3 gives "3.0" and 0.125 gives "0.125". DecimalFormat
     * throws IllegalArgumentException for a value that is not a Number.
     */
    public String significant(final Object value) {
        return significant.format(value);
    }

    private final DecimalFormat significant;

    // Format settings 
    private final CSVFormat.CSVDefinition csvDefinition;

    SQL2csv(final String taskname, final String connection, final String directory) throws IOException {
        super(taskname, connection, directory);
        final CSVFormat csvFormat = new CSVFormat();
        csvFormat.loadFormatDefinitions(configDir, taskProperties);
        csvDefinition = CSVFormat.CSVDefinition.valueOf(csvFormat, taskProperties);
        // The statement text is fixed at construction. It is reused by each execution and by the
        // optional .sql side file.
        stmtString = stmt(null, taskname + ".sql");
        // Uses US symbols so the decimal point is always '.'. The limits of 400 digits on each
        // side let long values print in full instead of being cut short.
        final DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
        df.setMaximumFractionDigits(400);
        df.setMinimumFractionDigits(1);
        df.setMinimumIntegerDigits(1);
        df.setMaximumIntegerDigits(400);
        significant = df;
    }

    /**
     * Builds one template per column, looked up by column label. The array index starts at 0,
     * while JDBC column indexes start at 1, hence col + 1.
     */
    private String[] getTemplates(final ResultSetMetaData md, final BaseFormat[] formats) throws SQLException {
        final String[] result = new String[formats.length];
        for (int col = 0; col < result.length; col++) {
            result[col] = formats[col].getFormat(taskProperties, md.getColumnLabel(col + 1));
            if (formatWithToString.equals(result[col])) {
                result[col] = null;
            }
        }
        return result;
    }

    private void encode(final ResultSet resultSet, final PrintWriter out) throws SQLException {
        long start = System.currentTimeMillis();

        final ResultSetMetaData md = resultSet.getMetaData();
        final int colcount = md.getColumnCount();
        final BaseFormat[] formats = getFormats(md);
        final String[] templates = getTemplates(md, formats);

        // Write header
        int buffersize = formats.length * 10;
        StringBuilder line = new StringBuilder(buffersize);

        if (csvDefinition.header()) {
            for (int col = 1; col <= colcount; col++) {
                if (col > 1) {
                    line.append(csvDefinition.separator());
                }

                if (csvDefinition.quoteHeader()) {
                    line.append(csvDefinition.quote(md.getColumnLabel(col)));
                } else {
                    line.append(md.getColumnLabel(col));
                }
            }
            out.println(line);
        }

        LOG.fine("SQL-2-meta      : " + (System.currentTimeMillis() - start) + " millis.");
        start = System.currentTimeMillis();

        final Locale locale = Locale.US;

        // Write data lines
        long linenr = 0;
        long millis_read = 0;
        long millis_format = 0;
        long millis_fetch = 0;
        long millis_write = 0;
        Object value;

        Object[] values = new Object[formats.length];

        // Each row's time is split into four totals: waiting for next(), fetching values,
        // formatting, and writing. These totals are logged at the end.
        while (resultSet.next()) {
            if (linenr == 0) {
                LOG.fine("SQL-3-read-first: " + (System.currentTimeMillis() - start) + " millis.");
            } else {
                millis_read += System.currentTimeMillis() - start;
            }

            start = System.currentTimeMillis();
            linenr++;

            line = new StringBuilder(buffersize);
            // Separators are counted rather than written straight away, so a null column adds
            // nothing. Pending separators are only written before the next non-null value. With
            // ';' as separator, the row (null, "b") gives ";b", and the row ("a", null, null)
            // gives just "a".
            int separators = 0;
            int col = 0;

            // All values of the row are read before any formatting, so fetch time is measured
            // apart from format time.
            for (col = 0; col < formats.length; col++) {
                values[col] = formats[col].getValue(resultSet, col + 1);
            }

            millis_fetch += System.currentTimeMillis() - start;
            start = System.currentTimeMillis();

            for (col = 0; col < formats.length; col++) {
                value = values[col];

                if (col > 0) {
                    separators++;
                }

                if (value == null) {
                    continue;
                }

                while (separators > 0) {
                    line.append(csvDefinition.separator());
                    separators--;
                }

                final String strValue;
                if (templates[col] == null) {
                    strValue = value.toString();
                } else if (formatSignificant.equals(templates[col])) {
                    strValue = significant(value);
                } else {
                    strValue = String.format(locale, templates[col], value);
                }

                line.append(csvDefinition.encode(strValue, formats[col]));
            }

            // In rectangle mode, trailing separators are added so every line has one separator
            // fewer than there are columns. For example, ("a", null, null) becomes "a;;". A row
            // made only of nulls is not padded when empty lines are suppressed.
            if (csvDefinition.rectangle() && (line.length() > 0 || !csvDefinition.suppressEmptyLines())) {
                while (separators > 0) {
                    line.append(csvDefinition.separator());
                    separators--;
                }
            }

            millis_format += System.currentTimeMillis() - start;
            start = System.currentTimeMillis();

            // A line left empty is dropped only when suppressEmptyLines is set. In rectangle mode
            // without suppression, such a row is written as separators only.
            if (line.length() != 0 || !csvDefinition.suppressEmptyLines()) {
                if (buffersize < line.length()) {
                    buffersize = line.length();
                }

                out.println(line);
                millis_write += System.currentTimeMillis() - start;
                start = System.currentTimeMillis();
            }
        }

        out.flush();

        millis_write += System.currentTimeMillis() - start;
        LOG.fine("SQL-4-read      : " + millis_read + " millis.");
        LOG.fine("SQL-5-fetch     : " + millis_fetch + " millis.");
        LOG.fine("SQL-6-format    : " + millis_format + " millis.");
        LOG.fine("SQL-7-write     : " + millis_write + " millis.");
        LOG.fine(linenr + " lines written.");
    }

    /**
     * A null connection means this task opens its own connection, runs the same method with it,
     * and closes it afterwards.
     */
    private void write(final Connection dataConnection, final OutputStream outputStream) throws SQLException, IOException {
        if (dataConnection == null) {
            try (Connection conn = createConnection()) {
                write(conn, outputStream);
            }
            return;
        }

        long start = System.currentTimeMillis();
        // A null override keeps the platform line separator, and the encoding comes from
        // out.encoding, defaulting to UTF-8. Closing this writer also closes the given stream.
        // With the temp-directory factory, that close is the moment the file is moved to its
        // destination.
        try (PrintWriter out = new ModifiablePrintWriter(//
                new OutputStreamWriter(outputStream, taskProperties.getProperty("out.encoding", "UTF-8")), //
                null);//
                Statement statement = dataConnection.createStatement();) {
            // Sets a JVM-wide system property to the time this statement runs, in the form
            // yyyyMMddHHmmss.
            System.setProperty("timestamp.execute", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            final String fetchsize = taskProperties.getProperty("sql.fetchsize");
            // A value that is not a number throws NumberFormatException before the query runs.
            if (fetchsize != null) {
                statement.setFetchSize(Integer.parseInt(fetchsize));
            }

            try (ResultSet rs = statement.executeQuery(stmtString);) {
                LOG.fine("SQL-1-execute   : " + (System.currentTimeMillis() - start) + " millis.");
                encode(rs, out);
            }
        }
        LOG.fine("File generated in " + (System.currentTimeMillis() - start) + " millis.");
    }

    private void write(final Connection dataConnection, final OutputStreamFactory outputStreamFactory, final String filename, final boolean addSQLFile)
            throws SQLException, IOException {
        // Create file beside the csv-file with the same base-name containing the sql-statement.
        if (addSQLFile) {
            // The side file is named by appending ".sql", so "orders.csv" gets "orders.csv.sql".
            // It is closed before the CSV stream is opened, which the zip factory needs because
            // only one entry can be open at a time.
            try (PrintWriter printWriter = new ModifiablePrintWriter(//
                    new OutputStreamWriter(outputStreamFactory.newOutputStream(filename + ".sql"), taskProperties.getProperty("out.encoding", "UTF-8")),//
                    null);) {
                printWriter.println(stmtString);
                printWriter.flush();
            }
        }

        // The CSV stream is closed inside the two-argument write, when its writer's try block
        // ends.
        write(dataConnection, outputStreamFactory.newOutputStream(filename));
    }

    @Override
    public void write(final Connection dataConnection, final OutputStreamFactory outputStreamFactory, final boolean addSQLFile) throws SQLException,
            IOException {
        // The out.file property, after replacements, gives the name passed to the factory. The
        // factory resolves it against destDir, the temp directory, or the zip archive.
        final String filename = replace(taskProperties.getProperty("out.file"), replacements);
        write(dataConnection, outputStreamFactory, filename, addSQLFile);
    }

    @Override
    public void run() throws SQLException, IOException {
        // Chooses the factory the same way as SQL2archive.run. The connection opened here is
        // passed to write, so the query uses it.
        try (Connection conn = createConnection()) {
            final String zipFile = replace(System.getProperty("out.zip.file", taskProperties.getProperty("out.zip.file")), replacements);
            if (zipFile != null) {
                final File outfile = destDir == null || new File(zipFile).isAbsolute() ? new File(zipFile) : new File(destDir, zipFile);
                Files.createDirectories(outfile.getAbsoluteFile().toPath().getParent());
                try (OutputStreamFactory outputStreamFactory = new OutputStreamFactory.ZipEntryOutputStreamFactory(new ZipOutputStream(new FileOutputStream(outfile)));) {
                    write(conn, outputStreamFactory, false);
                }
            } else {
                String tempDir = System.getProperty("out.tempdir", taskProperties.getProperty("out.tempdir"));
                OutputStreamFactory outputStreamFactory = null;
                if (tempDir != null) {
                    outputStreamFactory = new OutputStreamFactory.TempOutputStreamFactory(destDir, tempDir);
                } else {
                    outputStreamFactory = new OutputStreamFactory.DirOutputStreamFactory(destDir);
                }

                write(conn, outputStreamFactory, false);
            }
        }
    }

    public static void main(final String[] args) {
        main(SQL2csv.class, args);
    }
}
