/*
 * Writes through a delegate stream to a working file, then on close moves that file to its final
 * path. The move replaces any existing file and creates missing parent directories.
 */
package com.teldatec.sqltools;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

class RenameableFileOutputStream extends DelegatedOutputStream {

    private Path oldFile;
    private Path newFile;

    public RenameableFileOutputStream(final OutputStream delegate, final Path oldFile, final Path newFile) {
        super(delegate);
        this.oldFile = oldFile;
        this.newFile = newFile;
    }

    @Override
    public void close() throws IOException {
        // The delegate is closed first, so the file content is complete before it is moved.
        super.close();
        Files.createDirectories(newFile.getParent());
        Files.move(oldFile, newFile, StandardCopyOption.REPLACE_EXISTING);
    }
}
