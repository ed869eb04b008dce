package com.teldatec.sqltools;

import java.io.IOException;
import java.util.zip.ZipOutputStream;

class ZipEntryOutputStream extends DelegatedOutputStream {
	/**
	 * Only a ZipOutputStream is accepted here, and the cast in close relies on that.
	 */
	public ZipEntryOutputStream(ZipOutputStream zos) {
		super(zos);
	}

	// Closes only the current entry and leaves the zip stream open for further entries.
	@Override
	public void close() throws IOException {
		delegate.flush();
		((ZipOutputStream) delegate).closeEntry();
	}
}
