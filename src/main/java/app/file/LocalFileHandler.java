/*
 * Performs the VFileSystem operations on local storage through java.io.File, using each VFile's
 * path. Listing wraps each child in a new VFile filled by readFileInfo, and recurses when a
 * collecting list is given. For moves, copyFile tries a plain rename after a temporary-file probe.
 * Otherwise it checks that the destination is writable, streams the data through FileTransfer, and
 * deletes the source afterwards when moving.
 */
package app.file;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import lorrevel.corelib.MiscUtils;
import lorrevel.corelib.vfile.VFile;
import lorrevel.corelib.vfile.VFileSystem;
import lorrevel.corelib.vfile.ProgressListener;
import lorrevel.megaplay.FileTransfer;
import lorrevel.megatv.R;

public class LocalFileHandler implements VFileSystem {
    /**
     * Used only to load the localized error message templates in copyFile and ensureFolder.
     */
    private final Context context;

    // Checks whether a file can be renamed from the source folder into the destination folder
    private boolean canRenameInto(VFile file, VFile destFolder) throws IOException {
        // The timestamped probe name is reused on both sides, so the rename target is known.
        String rnd = "rbxfm-" + System.currentTimeMillis();
        File tmpFile = new File(file.getParent().getPath(), rnd);
        File tmpNewFile = new File(destFolder.getPath(), rnd);
        tmpFile.createNewFile();
        // Returns true only when the rename reaches destFolder. File.renameTo typically
        // fails across mount points.
        boolean result = tmpFile.renameTo(tmpNewFile);
        // Both deletes run regardless of the result, clearing the probe from either folder.
        tmpNewFile.delete();
        tmpFile.delete();
        return result;
    }

    // helpers
    private boolean checkWritable(VFile dest) {
        // Writability is judged by creating and deleting a probe file; only an IOException from
        // these calls makes the result false.
        String rnd = "rbxwr-" + System.currentTimeMillis();
        File destFile = new File(dest.getPath(), rnd);
        try {
            destFile.delete();
            destFile.createNewFile();
            destFile.delete();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private File getLocalFile(VFile file) {
        String path = file.getPath();
        // The root path is mapped to /data, so getFreeSpace on a VFile at "/" reports the space of
        // the volume holding /data.
        if(path.equals("/")) path = "/data";

        return new File(path);
    }

    private void readFileInfo(VFile vFile, File localFile) {
        vFile.setDirectory(localFile.isDirectory());
        // Directories keep whatever size the VFile already held; only regular files get their
        // length.
        if(!localFile.isDirectory())
            vFile.setSize(localFile.length());
        vFile.setLastModified(localFile.lastModified());
    }

    public LocalFileHandler(Context context) {
        this.context = context;
    }

    @Override
    public void rename(VFile file, String newName) {
        File localFile = new File(file.getPath());
        File newFile = new File(localFile.getParent(), newName);
        localFile.renameTo(newFile);
    }

    @Override
    public void copyFolder(VFile file, VFile destFolder, ProgressListener listener) throws IOException {

    }

    @Override
    public List<VFile> listTree(VFile folder) {
        List<VFile> list = new ArrayList<>();
        listRecursive(folder, list);
        return list;
    }

    @Override
    public void copyFile(VFile file, VFile dest, ProgressListener listener, boolean doMove) throws IOException {
        // Reloads the directory flag, size and timestamp from disk first, so that getSize below
        // sees current values.
        refreshInfo(file);
        String newPath = file.getDestinationPath(dest);

        File oldPath = new File(file.getPath());
        File newFile = new File(newPath);

        // try simple method
        if(doMove && canRenameInto(file, dest) && oldPath.renameTo(newFile)) {
            return;
        }
        // when failed: full stream
        if(!checkWritable(dest)) {
            throw new IOException(context.getString(R.string.file_handler_local_cannot_write).replace("{path}", dest.getPath()));
        }

        if(oldPath.isDirectory()) {
            File newDir = new File(dest.getPath());
            // The entry count is computed once and given as the total to both the copy and, when
            // moving, the delete.
            int count = file.countEntries(listener);
            FileTransfer.copyFolder(oldPath, oldPath, newDir, listener, 0, count);
            if(doMove) {
                FileTransfer.deleteFolder(oldPath, oldPath, listener, 0, count);
            }
        } else {
            long size = file.getSize();
            FileInputStream in = new FileInputStream(oldPath);
            FileOutputStream out = new FileOutputStream(newFile);
            FileTransfer.copyStream(null, in, out, listener, size);
            if(doMove) {
                // For a streamed move the source is deleted only after copyStream returns; if it
                // throws, the source stays in place.
                oldPath.delete();
            }
        }

    }

    @Override
    public void moveFile(VFile file, VFile dest, ProgressListener listener) throws IOException {

    }

    @Override
    public void refreshInfo(VFile file) throws IOException {
        File localFile = new File(file.getPath());
        readFileInfo(file, localFile);
    }

    @Override
    public boolean delete(VFile file) {
        File localFile = new File(file.getPath());
        // Directories go to MiscUtils.deleteRecursive and always report true. Files return
        // the result of delete().
        if(localFile.isDirectory()) {
            MiscUtils.deleteRecursive(localFile);
            return true;
        }
        return localFile.delete();
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean exists(VFile file) {
        File localFile = new File(file.getPath());
        return localFile.exists();
    }

    @Override
    public boolean isFolder(VFile file) {
        return true;
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    @Override
    public void ensureFolder(VFile file) throws IOException {
        File localFile = new File(file.getPath());
        // mkdir creates only the last level, so a missing parent, or a regular file already at the
        // path, ends in the IOException, whose message names the parent folder.
        if(!(localFile.exists() && localFile.isDirectory())) {
            if (!localFile.mkdir())
                throw new IOException(context.getString(R.string.file_handler_local_mkdir_error).replace("{path}", localFile.getParent()));
        }
    }

    public List<VFile> listRecursive(VFile folder, List<VFile> all) {
        // results holds only the direct children of folder and is what the method returns; the
        // recursive calls' own results are discarded.
        List<VFile> results = new ArrayList<>();
        File localFile = new File(folder.getPath());
        // listFiles returns null when the path is not a directory or cannot be read, which leaves
        // the result empty.
        File[] files = localFile.listFiles();

        if(files != null) {
            for (int i = 0; i < files.length; i++) {
                File file = files[i];
                VFile vFile = new VFile(folder.getFileSystem(), null, file.getAbsolutePath());
                readFileInfo(vFile, file);
                if(file.isDirectory()) vFile.setIconResId(R.drawable.ic_folder_white_36dp);

                results.add(vFile);

                // When all is given, every entry is appended in pre-order, each folder before its
                // contents, so listTree gets the whole subtree; with null only one level is read,
                // as in listEntries.
                if (all != null) {
                    all.add(vFile);
                    if(vFile.isDirectory()) {
                        listRecursive(vFile, all);
                    }
                }
            }
        }
        return results;
    }

    @Override
    public List<VFile> listEntries(VFile vFile) {
        return listRecursive(vFile, null);
    }

    @Override
    public long getTotalSize(VFile file) {
        return getLocalFile(file).getTotalSpace();
    }

    @Override
    public long getFreeSpace(VFile file) {
        return getLocalFile(file).getFreeSpace();
    }

    @Override
    public VFile getParentFile(VFile file) {
        return null;
    }

    @Override
    public VFile getChildFile(VFile file) {
        return null;
    }
}
