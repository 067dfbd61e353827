/*
 * Base for objects persisted to a single file: it fixes the path at construction, offers a lock
 * for subclasses to guard file writes, and leaves save to them.
 */
package com.ralrivel.status_hider;

import java.nio.file.Path;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class FileBound {

    protected final Lock fileLock = new ReentrantLock();
    protected final Path path;

    protected FileBound(Path path) {
        this.path = path;
    }

    public final Path getPath() {
        return path;
    }

    protected abstract void save();

}
