package io.github.lanberen.mhriseport;

import java.io.File;

/** File helpers shared by the parts that manage folders. */
final class Drivers {
    private Drivers() {}

    /** Deletes a file or folder with everything in it; returns whether the top one went. */
    static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        return file.delete();
    }
}
