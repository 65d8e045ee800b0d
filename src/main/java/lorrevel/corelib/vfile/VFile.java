/*
 * Describes one entry on a storage by a type string and a path, and hands the real work to a
 * VFileSystem chosen from that type. Entries built from a URI start without a file system and get
 * one on first use. Local entries built with the three-argument constructor share the file system
 * they were given, and their parents are made from the path when asked for. Name, icon, size and
 * flags are plain values that whoever lists the storage fills in.
 */
package lorrevel.corelib.vfile;

import java.io.File;
import java.io.IOException;

import app.file.LocalFileHandler;
import lorrevel.megaplay.MainActivity;
import storage.SystemStorage;

/**
 * A file or folder on one of the storages, named by a type ("local", "sys", ...) and a path.
 * The storage listing ("sys") is served by SystemStorage, local paths by LocalFileHandler.
 */
public class VFile {
	private final String type;
	private String path;
	private String name;
	private VFileSystem fileSystem;
	private final VFile parent;
	private int icon;
	private long size, totalSize, lastModified;
	private boolean directory, removable, mounted, pinned, root;

	/** uri is type://path, e.g. local:///mnt/usb. */
	public VFile(String uri) {
		int i = uri.indexOf("://");
		type = uri.substring(0, i);
		path = uri.substring(i + 3);
		parent = null;
	}

	/** A local file or folder. */
	public VFile(VFileSystem fileSystem, VFile parent, String path) {
		this.type = SystemStorage.TYPE_LOCAL;
		this.fileSystem = fileSystem;
		this.parent = parent;
		this.path = path;
	}

	public static VFile create(String type, String name, int iconRes) {
		// A URI of type plus ":///" gives the path "/", so such an entry is a storage's top and
		// getParent returns null for it. The given name replaces the empty name that "/" would
		// yield.
		VFile file = new VFile(type + ":///");
		file.setName(name);
		file.setIconResId(iconRes);
		file.setDirectory(true);
		return file;
	}

	public VFileSystem getFileSystem() {
		// Chosen once and kept. The local type gets a LocalFileHandler built on
		// MainActivity.instance, so that field must already be set. Every other type gets a
		// SystemStorage.
		if (fileSystem == null)
			fileSystem = hasType(SystemStorage.TYPE_LOCAL) ? new LocalFileHandler(MainActivity.instance) : new SystemStorage();
		return fileSystem;
	}

	public boolean hasType(String type) {
		return this.type.equals(type);
	}

	/** The folder that holds this file, on the same storage; null at the top. */
	public VFile getParent() {
		if (parent != null)
			return parent;
		// Without a stored parent, one is derived from the path: "/mnt/usb" gives a folder "/mnt",
		// while "/" and a bare "usb" have no parent and give null. The derived parent is always of
		// the local type, whatever this entry's type is.
		String parentPath = new File(path).getParent();
		if (parentPath == null)
			return null;
		VFile file = new VFile(getFileSystem(), null, parentPath);
		file.setDirectory(true);
		return file;
	}

	public String getDestinationPath(VFile destDir) {
		return new File(destDir.getPath(), getName()).getPath();
	}

	/** Files and folders under this folder, at every depth. */
	public int countEntries(ProgressListener listener) throws IOException {
		// Counts by listing the whole tree and taking the size of that list.
		return getFileSystem().listTree(this).size();
	}

	public boolean isAvailable() throws IOException {
		VFileSystem fs = getFileSystem();
		// exists is asked only once the file system reports ready, because && stops at the first
		// false.
		return fs.isReady() && fs.exists(this);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getName() {
		// Without a set name, this is the last part of the path: "/mnt/usb" gives "usb".
		return name != null ? name : new File(path).getName();
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIcon() {
		return icon;
	}

	public void setIconResId(int icon) {
		this.icon = icon;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public boolean isDirectory() {
		return directory;
	}

	public void setDirectory(boolean directory) {
		this.directory = directory;
	}

	public void setRemovable(boolean removable) {
		this.removable = removable;
	}

	public void setMounted(boolean mounted) {
		this.mounted = mounted;
	}

	public void setPinned(boolean pinned) {
		this.pinned = pinned;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}
}
