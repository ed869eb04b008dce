/*
 * Copies the lines of a reader to an output stream, or reads and discards the input when no output
 * stream is given. Read errors are printed rather than thrown, and neither stream is closed.
 */
package com.teldatec.sqltools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;

/**
 * Copies the lines of a reader to an output stream, or discards the input if
 * no output stream is given.
 */
final class StreamRedirect implements Runnable {
	private final Reader reader;
	private final OutputStream redirect;

	StreamRedirect(Reader reader, OutputStream redirect) {
		this.reader = reader;
		this.redirect = redirect;
	}

	StreamRedirect(InputStream inputStream, OutputStream redirect) {
		// The input stream is decoded with the platform default charset.
		this(new InputStreamReader(inputStream), redirect);
	}

	StreamRedirect(Reader reader) {
		this(reader, null);
	}

	StreamRedirect(InputStream inputStream) {
		this(inputStream, null);
	}

	@Override
	public void run() {
		if (redirect == null) {
			try {
				// drain the input
				while (reader.read() != -1) {
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			try {
				PrintWriter writer = new PrintWriter(redirect);
				// An existing BufferedReader is reused rather than wrapped again.
				BufferedReader reader = (this.reader instanceof BufferedReader) ? (BufferedReader) this.reader
						: new BufferedReader(this.reader);

				for (String line = reader.readLine(); line != null; line = reader
						.readLine()) {
					// println writes the platform line separator, so the original line endings are
					// not preserved.
					writer.println(line);
				}

				// The writer is flushed but not closed, which leaves the caller's output stream
				// open.
				writer.flush();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
