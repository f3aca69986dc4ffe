/*
 * Supplies a file's bytes as a request body; setPath must be called before openStream, getLength
 * or toString, since each of them reads the File it creates.
 */
package com.mob.tools.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileSource extends DataSource {
    private File file;

    @Override
    protected InputStream openStream() throws Throwable {
        return new FileInputStream(file);
    }

    public void setPath(String path) {
        file = new File(path);
    }

    @Override
    protected long getLength() throws Throwable {
        return file.length();
    }

    @Override
    public String toString() {
        return file.toString();
    }
}
