/*
 * Joins several DataSource parts into one body. Each part's stream is opened in the order the
 * parts were added and chained into one CompositeInputStream. The reported length is the sum of
 * the parts' lengths, and toString concatenates the parts' texts.
 */
package com.mob.tools.http;

import java.io.InputStream;
import java.util.ArrayList;

public class CompositeSource extends DataSource {
	private ArrayList<DataSource> sources;

	public CompositeSource() {
		sources = new ArrayList<DataSource>();
	}

	public CompositeSource addSource(DataSource source) throws Throwable {
		sources.add(source);
		return this;
	}

	@Override
	protected InputStream openStream() throws Throwable {
		CompositeInputStream comp = new CompositeInputStream();
		for (DataSource s : sources) {
			comp.add(s.openStream());
		}
		return comp;
	}

	@Override
	protected long getLength() throws Throwable {
		long total = 0;
		for (DataSource s : sources) {
			// With no parts added the loop never runs and the total stays 0.
			total += s.getLength();
		}
		return total;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (DataSource s : sources) {
			sb.append(s.toString());
		}
		return sb.toString();
	}
}
