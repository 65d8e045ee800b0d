/*
 * Copies and deletes local folders recursively, on top of a block-by-block stream copy. Both
 * folder methods pass a running count through their recursion. Each takes the count so far and
 * returns it increased by the entries it handled, so a caller starts at 0 with a total from an
 * earlier count and keeps the result. Each copied block and each entry to delete is preceded by a
 * check that the listener has not been cancelled.
 */
package lorrevel.megaplay;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import lorrevel.corelib.vfile.OperationCancelledException;
import lorrevel.corelib.vfile.ProgressListener;

/**
 * Copies and deletes local folders and streams, reporting each file and each block to a
 * ProgressListener and stopping with OperationCancelledException once it is cancelled.
 */
public class FileTransfer {
	private static final int BUFFER_SIZE = 64 * 1024;

	/**
	 * Copies src into dst (as dst/src's name); done counts the entries copied so far of total
	 * under root. Returns the new count.
	 */
	public static int copyFolder(File root, File src, File dst, ProgressListener listener, int done, int total) throws IOException {
		// Copying /a/b into /c creates /c/b if it is missing. An existing folder is reused, and
		// its files of the same name are overwritten.
		File target = new File(dst, src.getName());
		if (!target.isDirectory() && !target.mkdirs())
			throw new IOException("Cannot create " + target);
		File[] files = src.listFiles();
		// listFiles gives null when src is not a readable folder. Nothing is counted, and the
		// target folder just created stays in place.
		if (files == null)
			return done;
		for (File file : files) {
			if (file.isDirectory()) {
				done = copyFolder(root, file, target, listener, done, total);
			} else {
				// copyStream closes both streams, and a new buffer is allocated for every file.
				copyStream(null, new FileInputStream(file), new FileOutputStream(new File(target, file.getName())), listener, file.length());
			}
			// A file is reported after its copy and a subfolder after all its contents, each
			// adding one to done. Paths are relative to root: root /a and file /a/b/c.txt give
			// "b/c.txt".
			listener.onFile(relativePath(root, file), ++done, total);
		}
		return done;
	}

	/** Deletes dir and everything under it; done and total as in copyFolder. */
	public static int deleteFolder(File root, File dir, ProgressListener listener, int done, int total) throws IOException {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				// Cancellation is checked before each entry, so a cancel leaves the rest of the
				// folder in place.
				checkCancelled(listener);
				if (file.isDirectory())
					done = deleteFolder(root, file, listener, done, total);
				else if (!file.delete())
					throw new IOException("Cannot delete " + file);
				listener.onFile(relativePath(root, file), ++done, total);
			}
		}
		// Runs after the contents are gone, because a folder can only be deleted once it is empty.
		// dir itself is never reported to the listener.
		if (!dir.delete())
			throw new IOException("Cannot delete " + dir);
		return done;
	}

	/**
	 * Copies in to out and closes both; buffer may be null. Progress goes to the listener as bytes
	 * of size.
	 */
	public static void copyStream(byte[] buffer, InputStream in, OutputStream out, ProgressListener listener, long size) throws IOException {
		if (buffer == null)
			buffer = new byte[BUFFER_SIZE];
		try {
			long copied = 0;
			int n;
			// The loop stops when read returns 0 or -1. size is only passed on to the listener and
			// is never checked against the bytes read.
			while ((n = in.read(buffer)) > 0) {
				checkCancelled(listener);
				out.write(buffer, 0, n);
				copied += n;
				listener.onProgress(copied, size);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	private static void checkCancelled(ProgressListener listener) throws OperationCancelledException {
		if (listener.isCancelled())
			throw new OperationCancelledException();
	}

	private static String relativePath(File root, File file) {
		return root.toURI().relativize(file.toURI()).getPath();
	}
}
