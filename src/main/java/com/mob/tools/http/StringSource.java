/*
 * Builds a text body by appending strings, then serves it as UTF-8 bytes.
 */
package com.mob.tools.http;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class StringSource extends DataSource {
	private StringBuilder buffer;

	public StringSource() {
		buffer = new StringBuilder();
	}

	public StringSource appendText(String text) {
		buffer.append(text);
		return this;
	}

	@Override
	protected InputStream openStream() throws Throwable {
		// Encodes the whole buffer on each open, so text appended later shows up in the next
		// stream.
		byte[] textData = buffer.toString().getBytes("utf-8");
		return new ByteArrayInputStream(textData);
	}

	@Override
	protected long getLength() throws Throwable {
		// Counts encoded bytes, not characters: "é" gives a length of 2.
		return buffer.toString().getBytes("utf-8").length;
	}
	
	@Override
	public String toString() {
		return buffer.toString();
	}
}
