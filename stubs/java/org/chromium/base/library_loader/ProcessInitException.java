// Stand-in for the Chromium content shell (not served by any registry): a failed process start.
package org.chromium.base.library_loader;

public class ProcessInitException extends Exception {
    public ProcessInitException(String message) {
        super(message);
    }
}
