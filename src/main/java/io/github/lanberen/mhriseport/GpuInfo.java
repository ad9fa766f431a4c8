/*
 * Reads GPU facts from a "gpu.txt" file inside the given directory, one "key value" pair per line,
 * and keeps them as immutable fields. read() starts from defaults, overwrites them line by line,
 * and stops at the first read or parse failure while keeping whatever was parsed before it. known
 * turns true only once a vendor line parses, and the three predicates answer true whenever it is
 * false.
 */
package io.github.lanberen.mhriseport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

// GPU facts read from gpu.txt in the given directory ("key value" per line).
final class GpuInfo {
    final boolean known;
    final int vendor;
    final boolean bc;
    final String name;
    final boolean eds;
    final boolean vids;

    private GpuInfo(boolean known, int vendor, boolean bc, String name, boolean eds, boolean vids) {
        this.known = known; this.vendor = vendor; this.bc = bc; this.name = name;
        this.eds = eds; this.vids = vids;
    }

    static GpuInfo read(File emu) {
        // Defaults used when emu is null, the file is missing, or a key never appears; bc defaults
        // to true while eds and vids default to false.
        int vendor = 0; boolean bc = true; String name = ""; boolean eds = false, vids = false; boolean known = false;
        if (emu != null) {
            try {
                for (String raw : Files.readAllLines(new File(emu, "gpu.txt").toPath())) {
                    // Splits at the first space only, so a value such as a GPU name may contain
                    // spaces; lines with no space are skipped.
                    String[] parts = raw.trim().split(" ", 2);
                    if (parts.length < 2) continue;
                    String k = parts[0], v = parts[1];
                    switch (k) {
                        // Integer.decode takes decimal or "0x"-prefixed hex; a bad number throws,
                        // ends the loop through the catch, and leaves known unchanged.
                        case "vendor": vendor = Integer.decode(v); known = true; break;
                        // Any bc value except exactly "0" counts as true, while eds and vids need
                        // exactly "1".
                        case "bc": bc = !v.equals("0"); break;
                        case "name": name = v; break;
                        case "eds": eds = v.equals("1"); break;
                        case "vids": vids = v.equals("1"); break;
                    }
                }
            } catch (IOException | RuntimeException ignored) {}
        }
        return new GpuInfo(known, vendor, bc, name, eds, vids);
    }

    /**
     * True when the vendor is unknown or equals this id.
     */
    boolean adreno() { return !known || vendor == 0x5143; }
    boolean mali()   { return !known || vendor == 0x13B5; } // unknown stays permissive
    boolean noBc()   { return !known || !bc; }              // unknown stays permissive
}
