/*
 * Wraps an OutputStream and forwards each call unchanged; its only state is the delegate, and
 * close closes the delegate too.
 */
package com.teldatec.sqltools;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes every call on to another stream; subclasses change what close does.
 */
class DelegatedOutputStream extends OutputStream {

	protected final OutputStream delegate;

	DelegatedOutputStream(OutputStream delegate) {
		this.delegate = delegate;
	}

	@Override
	public void write(int b) throws IOException {
		delegate.write(b);
	}

	/**
	 * Overridden so array writes reach the delegate in one call instead of OutputStream's default
	 * byte-by-byte loop.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		delegate.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		delegate.flush();
	}

	@Override
	public void close() throws IOException {
		delegate.close();
	}
}
