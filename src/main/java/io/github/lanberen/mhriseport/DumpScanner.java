package io.github.lanberen.mhriseport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** The saved scan of the game's dump: dump.txt in the game folder, {@code romfs PATH} and
 *  {@code exefs PATH} lines, for a dump that sits elsewhere. */
final class DumpScanner {
    static final class Result {
        String romfs, exefs;
    }

    private DumpScanner() {}

    /** The saved scan, or null without dump.txt. */
    static Result load(File game) {
        File file = new File(game, "dump.txt");
        if (!file.isFile()) return null;
        Result result = new Result();
        try {
            for (String raw : Files.readAllLines(file.toPath())) {
                String[] parts = raw.trim().split(" ", 2);
                if (parts.length < 2) continue;
                if (parts[0].equals("romfs")) result.romfs = parts[1].trim();
                else if (parts[0].equals("exefs")) result.exefs = parts[1].trim();
            }
        } catch (IOException e) {
            return null;
        }
        return result;
    }
}
