/*
 * Presents the device's top-level storage as virtual roots: a pinned local root, cloud, LAN and
 * device roots, and one root per available mounted volume. Mount data sits in a static map shared
 * by all instances; it is loaded when the class initialises and reloaded on each listEntries call,
 * and findVolume, getParentFile and hasVolume read whatever it last held. Labels come from string
 * resources through the static MainActivity instance, so these methods need that activity to be
 * set.
 */
package storage;

import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lorrevel.corelib.MountInfo;
import lorrevel.corelib.MountUtils;
import lorrevel.corelib.vfile.VFile;
import lorrevel.megaplay.MainActivity;
import lorrevel.megatv.R;

public class SystemStorage extends AbstractStorage {
    public final static String TYPE_LOCAL = "local";
    public final static String TYPE_CLOUD = "cloud";
    public final static String TYPE_SYS = "sys";
    public final static String TYPE_LAN = "lan";
    private final static String[] LOCAL_TYPES = new String[] { TYPE_LOCAL };

    /**
     * Keyed by mount point; findVolume matches a VFile only when its path is exactly a mount
     * point, not a file beneath one.
     */
    private static Map<File, MountInfo> mounts = MountUtils.getMounts();

    private static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The manufacturer is dropped when the model already contains it, ignoring case; for
        // example "acme" with "Acme X1" gives "Acme X1", while "acme" with "X1" gives "acme X1",
        // which the next lines trim and capitalise to "Acme X1".
        String devname = (model.toLowerCase(Locale.US).contains(manufacturer.toLowerCase(Locale.US)) ? "" : manufacturer) + " " + model;
        devname = devname.trim();
        devname = devname.substring(0,1).toUpperCase(Locale.US) + devname.substring(1);
        return devname;
    }

    public static VFile cloudRoot() {
        return VFile.create(TYPE_CLOUD,getString(R.string.system_root_cloud_name), R.drawable.ic_cloud_white_36dp);
    }

    public static VFile lanRoot() {
        return VFile.create(TYPE_LAN,getString(R.string.system_root_lan_name),R.drawable.ic_device_hub_white_36dp);
    }

    public static VFile localRoot() {
        VFile result = VFile.create(TYPE_LOCAL,getString(R.string.system_root_local_name),R.drawable.ic_storage_white_36dp);
        result.setPinned(true);
        result.setRoot(true);
        return result;
    }

    private static MountInfo findVolume(VFile file) {
        // Only local-typed files can be volumes; any other type returns null without touching the
        // mount map.
        if (!file.hasType(TYPE_LOCAL)) return null;
        return mounts.get(new File(file.getPath()));
    }

    private static VFile createVolumeRoot(MountInfo volume) {
        File path = volume.getMountPoint();
        // Fills the {path} and {fs} placeholders of the drive label with the absolute mount path
        // and the lower-cased file system name.
        String label = getString(R.string.system_root_drive).replace("{path}", path.getAbsolutePath()).replace("{fs}", volume.getFileSystem().toLowerCase(Locale.US));
        VFile file = new VFile(TYPE_LOCAL + "://" + path.getAbsolutePath());
        file.setName(label);
        file.setIconResId(R.drawable.ic_sd_storage_white_36dp);
        // Total size is read from the mount point's file system, and every volume root is flagged
        // removable and mounted.
        file.setTotalSize(path.getTotalSpace());
        file.setRemovable(true);
        file.setMounted(true);
        file.setPath(path.getAbsolutePath());
        return file;
    }

    public static VFile sysRoot() {
        return VFile.create(TYPE_SYS, getString(R.string.system_root_device).replace("{name}", getDeviceName()), R.drawable.ic_devices_white_36dp);
    }

    @Override
    public VFile getParentFile(VFile file) {
        // A local file sitting exactly on an available mount point resolves to that volume's root;
        // an unmatched or unavailable volume falls through, so such a local file gets the generic
        // local root, and LAN or unknown types get null.
        MountInfo volume = findVolume(file);
        if (volume!=null && volume.isAvailable())
            return createVolumeRoot(volume);
        if (file.hasType(TYPE_SYS))
            return sysRoot();
        else
        if(file.hasType(TYPE_CLOUD))
            return cloudRoot();
        else
        if (file.hasType(TYPE_LOCAL))
            return localRoot();
        return null;
    }

    @Override
    public VFile getChildFile(VFile file) {
        // Only local files have a child here, and it is always the device root.
        for (String s:LOCAL_TYPES)
            if (file.hasType(s))
                return sysRoot();
        return null;
    }

    @Override
    public List<VFile> listEntries(VFile folder) {
        // Mounts are reloaded first so later parent lookups and hasVolume see the current volumes;
        // the folder argument is not used.
        mounts = MountUtils.getMounts();
        List<VFile> entries = new ArrayList<>();
        // The local root is sized by the /data partition's total space and always comes first,
        // followed by available volumes in map iteration order.
        long internalMem = new File("/data").getTotalSpace();
        VFile local = localRoot();
        local.setTotalSize(internalMem);
        entries.add(local);
        for (MountInfo vol : mounts.values()) {
            if (vol.isAvailable())
                entries.add(createVolumeRoot(vol));
        }
        return entries;
    }

    @Override
    public long getFreeSpace(VFile file) {
        // -1 means the free space is not known.
        return -1;
    }

    @Override
    public boolean isFolder(VFile file) {
        // No entry from this storage is reported as a folder.
        return false;
    }

    @Override
    public long getTotalSize(VFile file) {
        // Same unknown marker as getFreeSpace; real sizes are set on the roots themselves in
        // listEntries and createVolumeRoot.
        return -1;
    }

    private static String getString(int rid) {
        // Every root label goes through here, so all root factories depend on
        // MainActivity.instance being set.
        return MainActivity.instance.getString(rid);
    }

    public static boolean hasVolume(VFile file) {
        // True for local files whose path is a mount point in the last loaded map, whether or not
        // that volume is currently available.
        return findVolume(file)!= null;
    }
}
