/*
 * Stand-in for a minified internal of the asset pack library that can't be had: pack storage under the
 * folder it is given: a folder for each pack, and a temporary folder.
 */
package x2;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class c0_2 {
    /** Age in ms past which a temporary file is deleted. */
    public static final long d = TimeUnit.DAYS.toMillis(1);
    /** Age in ms past which a pack version marked stale is deleted. */
    public static final long e = TimeUnit.DAYS.toMillis(7);
    private final File root;

    public c0_2(File root) {
        this.root = root;
    }

    /** The pack folders. */
    public ArrayList<File> j() {
        ArrayList<File> packs = new ArrayList<File>();
        File[] files = root.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && !file.equals(i())) {
                    packs.add(file);
                }
            }
        }
        return packs;
    }

    /** The temporary folder. */
    public File i() {
        return new File(root, "_tmp");
    }

    /** Its callers give this no behaviour to copy, so it does the least they need: nothing. */
    public void A() {
    }

    /** Its callers give this no behaviour to copy, so it does the least they need: nothing. */
    public static void k(File file) {
    }

    /** Deletes a file, or a folder with all it holds. */
    public static boolean l(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                l(child);
            }
        }
        return file.delete();
    }
}
