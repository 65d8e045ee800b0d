/*
 * An immutable pair of mount point and file system, filled in by MountUtils from /proc/mounts.
 */
package lorrevel.corelib;

import java.io.File;

/**
 * One mounted volume: where it is mounted and its file system.
 */
public class MountInfo {
	private final File mountPoint;
	private final String fileSystem;

	public MountInfo(File mountPoint, String fileSystem) {
		this.mountPoint = mountPoint;
		this.fileSystem = fileSystem;
	}

	public File getMountPoint() {
		return mountPoint;
	}

	public String getFileSystem() {
		return fileSystem;
	}

	/** Mounted and readable now. */
	public boolean isAvailable() {
		// Checked on disk at each call, so the answer changes once the volume is removed.
		return mountPoint.isDirectory() && mountPoint.canRead();
	}
}
