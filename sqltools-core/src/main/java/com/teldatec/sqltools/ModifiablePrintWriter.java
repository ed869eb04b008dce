/*
 * A PrintWriter whose println() can write a caller-chosen line terminator instead of the platform
 * line separator. Each constructor mirrors a PrintWriter constructor and takes the override as its
 * last argument. A null override leaves println() exactly as PrintWriter defines it.
 */
package com.teldatec.sqltools;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

public class ModifiablePrintWriter extends PrintWriter {

    /**
     * Terminator written by println(). When null, every call falls through to PrintWriter's own
     * separator.
     */
    private final String lineSeparatorOverride;
    /**
     * Holds the same flag passed to the superclass, so the override path can flush after each
     * terminator just as PrintWriter does in auto-flush mode. Constructors without the flag store
     * false, which matches PrintWriter's default.
     */
    private final boolean autoFlush;

    public ModifiablePrintWriter(final Writer out, final String lineSeparatorOverride) {
        super(out);
        this.lineSeparatorOverride = lineSeparatorOverride;
        this.autoFlush = false;
    }

    public ModifiablePrintWriter(final Writer out, final boolean autoFlush, final String lineSeparatorOverride) {
        super(out, autoFlush);
        this.lineSeparatorOverride = lineSeparatorOverride;
        this.autoFlush = autoFlush;
    }

    public ModifiablePrintWriter(final OutputStream out, final String lineSeparatorOverride) {
        super(out);
        this.lineSeparatorOverride = lineSeparatorOverride;
        this.autoFlush = false;
    }

    public ModifiablePrintWriter(final OutputStream out, final boolean autoFlush, final String lineSeparatorOverride) {
        super(out, autoFlush);
        this.lineSeparatorOverride = lineSeparatorOverride;
        this.autoFlush = autoFlush;
    }

    public ModifiablePrintWriter(final String fileName, final String lineSeparatorOverride) throws FileNotFoundException {
        super(fileName);
        this.lineSeparatorOverride = lineSeparatorOverride;
        this.autoFlush = false;
    }

    public ModifiablePrintWriter(final String fileName, final String csn, final String lineSeparatorOverride)
            throws FileNotFoundException, UnsupportedEncodingException {
        super(fileName, csn);
        this.lineSeparatorOverride = lineSeparatorOverride;
        this.autoFlush = false;
    }

    public ModifiablePrintWriter(final File file, final String lineSeparatorOverride) throws FileNotFoundException {
        super(file);
        this.lineSeparatorOverride = lineSeparatorOverride;
        this.autoFlush = false;
    }

    public ModifiablePrintWriter(final File file, final String csn, final String lineSeparatorOverride)
            throws FileNotFoundException, UnsupportedEncodingException {
        super(file, csn);
        this.lineSeparatorOverride = lineSeparatorOverride;
        this.autoFlush = false;
    }

    /**
     * Runs under the writer's shared lock, so the terminator and the optional flush happen as one
     * step that other threads' writes on this writer cannot split.
     */
    private void newLineOverride() {
        synchronized (lock) {
            write(lineSeparatorOverride);
            if (autoFlush) {
                flush();
            }
        }
    }

    @Override
    public void println() {
        // With an override such as "\r\n", println() writes those two characters on every
        // platform. Without one, it writes whatever PrintWriter would.
        if (lineSeparatorOverride == null) {
            super.println();
        } else {
            newLineOverride();
        }
    }
}
