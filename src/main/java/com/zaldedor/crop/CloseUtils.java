package com.zaldedor.crop;

import java.io.Closeable;
import java.io.IOException;

public class CloseUtils {
    /**
     * Closes c if it is not null, ignoring a failure to close.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                // Only IOException is swallowed. A runtime exception from close still propagates.
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
