/*
 * Contract for a file system backend working on VFile handles, covering listing, deleting,
 * renaming, copying, moving, folder creation, existence and size queries. Copy and move calls take
 * a ProgressListener for reporting. Most operations may throw IOException, while isReady,
 * isCancellable, isFolder, getFreeSpace, getParentFile and getChildFile do not declare it.
 */
package lorrevel.corelib.vfile;

import java.io.IOException;
import java.util.List;

public interface VFileSystem  {

	List<VFile> listTree(VFile directory) throws IOException;
	
	boolean delete(VFile f) throws IOException;
	
	boolean isReady();
	
	void rename(VFile f, String newName) throws IOException;
	
	long getFreeSpace(VFile f);
	
	void copyFile(VFile from, VFile toDir, ProgressListener listener, boolean move) throws IOException;
	
	void moveFile(VFile from, VFile to, ProgressListener listener) throws IOException;
	
	void copyFolder(VFile from, VFile toDir, ProgressListener listener) throws IOException;
	
	void refreshInfo(VFile target) throws IOException;

	VFile getParentFile(VFile f);

	boolean isFolder(VFile f);
	
	VFile getChildFile(VFile f);

	boolean exists(VFile f) throws IOException;

	boolean isCancellable();
	
	void ensureFolder(VFile f) throws IOException;

	long getTotalSize(VFile f) throws IOException;

	List<VFile> listEntries(VFile parent) throws IOException;
}
