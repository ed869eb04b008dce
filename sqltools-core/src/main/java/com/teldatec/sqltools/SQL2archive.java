/*
 * Runs a list of export tasks taken from the "tasks" property. Each entry builds an SQL2archive,
 * SQL2csv, SQL2file or SQL2xml task, and all of them write through one shared OutputStreamFactory.
 * run picks that factory. It uses a zip archive when out.zip.file is set, with the system property
 * taking precedence over the task property. Otherwise it writes into a temp directory when
 * out.tempdir is set, and plain files under destDir if neither is set. Tasks without a connection
 * of their own reuse the connection opened by run. A nested SQL2archive entry runs its own task
 * list against the same factory.
 */
package com.teldatec.sqltools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipOutputStream;

public class SQL2archive extends AbstractSQLTool implements Archivable {

    private final String connection;
    private final String directory;

    public SQL2archive(final String taskname, final String connection, final String directory) throws IOException {
        super(taskname, connection, directory, false);
        this.connection = connection;
        this.directory = directory;
    }

    @Override
    public void write(final Connection dataConnection, final OutputStreamFactory outputStreamFactory, final boolean addSQLFile) throws SQLException,
            IOException {
        // The format is "Class:name" with an optional ":connection", and group 3 is the connection
        // without its colon. "SQL2csv:orders" gives a null group 3, while "SQL2csv:orders:db2" gives
        // "db2". A task name cannot contain ':'.
        final Pattern pattern = Pattern.compile("(SQL2archive|SQL2csv|SQL2file|SQL2xml):([^:]+)(?::(.+))?");

        final String tasks = taskProperties.getProperty("tasks");
        // Entries are separated by ';'. Empty segments such as those in "a;;b" are skipped by
        // StringTokenizer.
        final StringTokenizer stringTokenizer = new StringTokenizer(tasks, ";");
        while (stringTokenizer.hasMoreTokens()) {
            final String taskDef = stringTokenizer.nextToken();
            final Matcher matcher = pattern.matcher(taskDef);
            if (!matcher.matches()) {
                // An invalid entry stops the whole run, but tasks earlier in the list have already
                // written their output.
                throw new RuntimeException("Taskdefinition '" + taskDef + "' is not valid.");
            }
            final String clazz = matcher.group(1);
            final String taskname = matcher.group(2);
            final String connection = matcher.group(3);
            Archivable task = null;
            if ("SQL2archive".equals(clazz)) {
                task = new SQL2archive(taskname, connection != null ? connection : this.connection, directory);
            } else if ("SQL2csv".equals(clazz)) {
                task = new SQL2csv(taskname, connection != null ? connection : this.connection, directory);
            } else if ("SQL2file".equals(clazz)) {
                task = new SQL2file(taskname, connection != null ? connection : this.connection, directory);
            } else {
                task = new SQL2xml(taskname, connection != null ? connection : this.connection, directory);
            }
            // A task that names its own connection gets null instead of the shared connection. For
            // "SQL2csv:orders:db2", SQL2csv is built with "db2" and receives null, which makes its
            // write open and close its own connection.
            task.write(connection == null ? dataConnection : null, outputStreamFactory, addSQLFile);
        }
    }

    @Override
    public void run() throws SQLException, IOException {
        try (Connection conn = createConnection()) {
            // A system property named out.zip.file takes precedence over the task setting of the
            // same name.
            final String zipFile = replace(System.getProperty("out.zip.file", taskProperties.getProperty("out.zip.file")), replacements);
            if (zipFile != null) {
                // A relative archive path is placed under destDir, and its parent directories are
                // created before the zip file is opened.
                final File outfile = destDir == null || new File(zipFile).isAbsolute() ? new File(zipFile) : new File(destDir, zipFile);
                Files.createDirectories(outfile.getAbsoluteFile().toPath().getParent());
                // The archive is closed by try-with-resources only after every task has written
                // its entry.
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

                // For these two factories close does nothing, so they are not closed. Each file is
                // finished when its own stream closes.
                write(conn, outputStreamFactory, false);
            }
        }
    }

    public static void main(final String[] args) {
        main(SQL2archive.class, args);
    }
}
