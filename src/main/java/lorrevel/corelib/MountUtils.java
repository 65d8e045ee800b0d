/*
 * getMounts reads /proc/mounts line by line and keeps the lines whose mount point isVolume
 * accepts. It maps each mount point to a MountInfo, in the order the file lists them.
 */
package lorrevel.corelib;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The removable volumes (SD cards, USB drives) as the platform lists them in /proc/mounts.
 */
public class MountUtils {
	private static final String MOUNTS = "/proc/mounts";
	private static final String[] VOLUME_FOLDERS = { "/storage/", "/mnt/media_rw/", "/mnt/usb" };

	public static Map<File, MountInfo> getMounts() {
		Map<File, MountInfo> mounts = new LinkedHashMap<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(MOUNTS))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// device, mount point, file system, options...
				String[] fields = line.split(" ");
				if (fields.length < 3 || !isVolume(fields[1]))
					continue;
				File mountPoint = new File(fields[1]);
				// A mount point listed twice keeps its first place in the map but takes the file
				// system of the later line.
				mounts.put(mountPoint, new MountInfo(mountPoint, fields[2]));
			}
		} catch (IOException e) {
			// A read error is only printed, and the mounts read before it are still returned.
			e.printStackTrace();
		}
		return mounts;
	}

	private static boolean isVolume(String mountPoint) {
		// The emulated internal storage is listed as the local root, not as a volume.
		if (mountPoint.startsWith("/storage/emulated") || mountPoint.startsWith("/storage/self"))
			return false;
		// "/mnt/usb" has no trailing slash, so "/mnt/usb0" or "/mnt/usb_storage" also count as
		// volumes.
		for (String folder : VOLUME_FOLDERS)
			if (mountPoint.startsWith(folder))
				return true;
		return false;
	}
}
