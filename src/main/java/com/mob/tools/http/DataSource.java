/*
 * Base for request bodies: a subclass supplies the raw stream and its byte length. getInputStream
 * wraps that stream in a ProgressInputStream carrying the listener, skipping offset bytes first
 * when offset is positive.
 */
package com.mob.tools.http;

import java.io.InputStream;

public abstract class DataSource {
    private ProgressListener listener;

    protected abstract InputStream openStream() throws Throwable;

    private long offset;

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    protected abstract long getLength() throws Throwable;

    public InputStream getInputStream() throws Throwable {
        ProgressInputStream comp = new ProgressInputStream(openStream());
        comp.setListener(listener);
        if (offset > 0) {
            comp.skip(offset);
        }
        return comp;
    }
}
