// A STAND-IN. The PC version's real records are in no file here, so this class names the
// records of SaveData's stand-in format that only the PC version has, with defaults of its
// own, and the order of a Steam slot file's records in that format. It has only what
// SaveFiles and SaveData use.

package io.github.lanberen.mhriseport;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The records only the PC version has, and the order of a Steam slot file. */
final class SteamDefaults {

    /** The PC-only records, in the order they are added. */
    private static final String[] PC_ONLY = {"pc_graphics", "pc_keys"};

    /** Their default contents, in the same order. */
    private static final String[] DEFAULTS = {"1920x1080 high", "default"};

    /** The order of a Steam slot file's records. */
    static final String[] SLOT_ORDER =
            {"hunter", "items", "equipment", "quests", "options", "pc_graphics", "pc_keys"};

    private SteamDefaults() {}

    /** Whether only the PC version has a record of that name. */
    static boolean pcOnly(String name) {
        return Arrays.asList(PC_ONLY).contains(name);
    }

    /** The records with the PC-only ones they lack added at the end, at their defaults. */
    static List<SaveData.Root> add(List<SaveData.Root> roots) {
        List<SaveData.Root> out = new ArrayList<>(roots);
        Set<String> have = new HashSet<>();
        for (SaveData.Root root : roots) have.add(root.name);
        for (int i = 0; i < PC_ONLY.length; i++) {
            if (!have.contains(PC_ONLY[i]))
                out.add(new SaveData.Root(PC_ONLY[i], DEFAULTS[i].getBytes(StandardCharsets.UTF_8)));
        }
        return out;
    }

    /** The records sorted by their place in {@code order}, keeping ties and the rest in place. */
    static List<SaveData.Root> reorder(List<SaveData.Root> roots, String[] order) {
        List<String> places = Arrays.asList(order);
        List<SaveData.Root> out = new ArrayList<>(roots);
        // List.sort is stable; names not in the order go after those that are.
        out.sort((a, b) -> Integer.compare(place(places, a.name), place(places, b.name)));
        return out;
    }

    private static int place(List<String> places, String name) {
        int at = places.indexOf(name);
        return at < 0 ? places.size() : at;
    }
}
