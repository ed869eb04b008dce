/*
 * Hands out one output stream per named output file, using one of three strategies. Plain files
 * can go under a destination directory. Files can be written into a temporary directory and moved
 * to their destination when the stream closes. Entries can be added to one shared zip archive.
 * getFilename reports where a name resolves, and newOutputStream opens the stream.
 * tryParallelStream is a hook that by default allows several streams to be open at once, but the
 * zip variant rejects that with an IOException. close does nothing except in the zip variant,
 * where it closes the archive.
 */
package com.teldatec.sqltools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public abstract class OutputStreamFactory implements AutoCloseable {

    static class DirOutputStreamFactory extends OutputStreamFactory {

        protected final File destDir;

        DirOutputStreamFactory(final File destDir) {
            this.destDir = destDir;
        }

        @Override
        String getFilename(final String filename) {
            // Relative names are placed under destDir, while absolute names, or any name when
            // destDir is null, pass through unchanged. For example, "out/a.csv" with destDir
            // "/data" gives "/data/out/a.csv".
            return destDir == null || new File(filename).isAbsolute() ? filename : new File(destDir, filename).getPath();
        }

        @Override
        OutputStream newOutputStream(final String filename) throws IOException {
            final File outfile = (destDir == null || new File(filename).isAbsolute()) ? new File(filename).getAbsoluteFile() : new File(destDir,
                    filename).getAbsoluteFile();
            final File parentfile = outfile.getParentFile();
            // The target is absolute, so it always has a parent. Creating that parent only counts
            // as a failure if it did not already exist and mkdirs could not make it.
            if (!parentfile.exists() && !parentfile.mkdirs()) {
                throw new IOException("Failed to create directory <" + parentfile.getPath() + ">.");
            }
            return new FileOutputStream(outfile);
        }
    }

    static class TempOutputStreamFactory extends DirOutputStreamFactory {

        /**
         * Stored as an absolute path, so later temp paths do not depend on the working directory.
         */
        private final File tempDir;

        TempOutputStreamFactory(final File destDir, final String tempDir) {
            super(destDir);
            this.tempDir = new File(tempDir).getAbsoluteFile();
            // The result of mkdirs is not checked. A directory that cannot be created only shows
            // up later, when a temp file is opened inside it.
            if (!this.tempDir.exists()) {
                this.tempDir.mkdirs();
            }
        }

        @Override
        OutputStream newOutputStream(final String filename) throws IOException {
            // An absolute name gets a uniquely named file straight in tempDir: the name is the
            // prefix plus generated characters plus ".tmp". File.createTempFile rejects a prefix
            // shorter than three characters. A relative name keeps its path under tempDir, so
            // "sub/a.csv" becomes tempDir/sub/a.csv.
            final File tempFile = new File(filename).isAbsolute()//
                            ? File.createTempFile(new File(filename).getName(), ".tmp", tempDir).getAbsoluteFile()//
                            : new File(tempDir, filename).getAbsoluteFile();
            // The final location is resolved with the same rule as DirOutputStreamFactory. The
            // file only arrives there when the returned stream is closed.
            final File destFile = destDir == null || new File(filename).isAbsolute() ? new File(filename).getAbsoluteFile() : new File(destDir,
                    filename).getAbsoluteFile();
            Files.createDirectories(tempFile.toPath().getParent());
            return new RenameableFileOutputStream(new FileOutputStream(tempFile), tempFile.toPath(), destFile.toPath());
        }
    }

    static class ZipEntryOutputStreamFactory extends OutputStreamFactory {

        private final ZipOutputStream zipOutputStream;

        ZipEntryOutputStreamFactory(final ZipOutputStream zipOutputStream) {
            this.zipOutputStream = zipOutputStream;
        }

        @Override
        OutputStream newOutputStream(final String filename) throws IOException {
            // Starting a new entry ends the previous one, so only one entry can be written at a
            // time. ZipOutputStream throws a ZipException if the same name is used twice.
            zipOutputStream.putNextEntry(new ZipEntry(filename));
            return new ZipEntryOutputStream(zipOutputStream);
        }

        @Override
        public void close() throws IOException {
            // Closing the archive finishes the zip file. Any entry written after this fails.
            zipOutputStream.close();
        }

        @Override
        void tryParallelStream(final AbstractTool task) throws IOException {
            throw new IOException(task.getClass().getSimpleName() + ":" + task.taskname + " tries to open a second Outputfile while first is not closed. Outputarchive zip doesn't support writing in parallel.");
        }
    }

    abstract OutputStream newOutputStream(String filename) throws IOException;

    String getFilename(final String filename) {
        return filename;
    }

    void tryParallelStream(final AbstractTool task) throws IOException {

    }

    @Override
    public void close() throws IOException {
    }
}
