/*
 * Base VFileSystem for storage views that rejects operations on individual files by throwing,
 * leaving listing, parent and child lookup and size queries to subclasses. Renaming, copying,
 * moving, deleting, folder creation, info refresh, existence checks and the cancellability query
 * throw RuntimeException, and tree listing throws NotSupportedException. Readiness is reported as
 * false unless a subclass overrides it.
 */
package storage;

import java.io.IOException;
import java.util.List;

import lorrevel.corelib.vfile.NotSupportedException;
import lorrevel.corelib.vfile.ProgressListener;
import lorrevel.corelib.vfile.VFile;
import lorrevel.corelib.vfile.VFileSystem;

abstract public class AbstractStorage implements VFileSystem {
    @Override
    public void rename(VFile file, String newName) {
        throw new RuntimeException("Invalid call on storage");
    }

    @Override
    public boolean isReady() {
        // Nothing in this class reads this value, so it only matters to callers and to subclasses
        // that override it.
        return false;
    }

    @Override
    public List<VFile> listTree(VFile folder) throws IOException {
        // Unlike the other rejected calls, tree listing throws NotSupportedException, so callers
        // can tell it apart from the generic RuntimeException.
        throw new NotSupportedException();
    }

    @Override
    public void copyFile(VFile src, VFile dst, ProgressListener progressListener, boolean move) {
        throw new RuntimeException("Invalid call on storage");
    }

    /**
     * Final, like delete, ensureFolder and moveFile, so no subclass can make these calls succeed.
     */
    @Override
    public final void copyFolder(VFile src, VFile dst, ProgressListener listener) throws IOException {
        throw new RuntimeException("Invalid call on storage");
    }

    @Override
    public void refreshInfo(VFile file) {
        throw new RuntimeException("Invalid call on storage");
    }

    @Override
    public boolean isCancellable() {
        // Even this yes-or-no query throws rather than returning false, so callers must not ask a
        // storage whether work can be cancelled.
        throw new RuntimeException("Invalid call on storage");
    }

    @Override
    public final boolean delete(VFile file) {
        throw new RuntimeException("Invalid call on storage");
    }

    @Override
    public boolean exists(VFile file) {
        // Existence checks throw too, but this method is not final, so a subclass may supply a
        // real answer.
        throw new RuntimeException("Invalid call on storage");
    }

    @Override
    public final void ensureFolder(VFile file) {
        throw new RuntimeException("Invalid call on storage");
    }

    @Override
    public final void moveFile(VFile src, VFile dst, ProgressListener listener) throws IOException {
        throw new RuntimeException("Invalid call on storage");
    }
}
