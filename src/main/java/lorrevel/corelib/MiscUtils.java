/*
 * Two standalone static helpers: joining items in quotes, and deleting a file tree depth first.
 */
package lorrevel.corelib;

import java.io.File;

/**
 * String and file helpers.
 */
public final class MiscUtils {

    /**
     * Each item wrapped in quote, joined by separator: {"a", "b"} with ", " and "'" gives 'a', 'b'.
     */
    public static String join(String[] items, String separator, String quote) {
        // An empty array gives an empty string.
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (sb.length() != 0) sb.append(separator);
            sb.append(quote).append(item).append(quote);
        }
        return sb.toString();
    }

    /**
     * Deletes a file, or a folder with all that it holds.
     */
    public static void deleteRecursive(File file) {
        // listFiles gives null for a plain file or an unreadable folder, so those are deleted
        // directly; children go first because a folder must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children) deleteRecursive(child);
        // A failed delete is ignored, here and for each child.
        file.delete();
    }

    private MiscUtils() {
    }
}
