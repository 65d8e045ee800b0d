/*
 * Plain data holder pairing a VFile with an int depth and a long size.
 */
package lorrevel.corelib.vfile;

public class FileEntry {
	public VFile file;
	public int depth;
	public long size;
}
