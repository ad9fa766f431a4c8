package io.github.lanberen.mhriseport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The app's settings: settings.ini in the folder, one {@code key=value} a line. Every get reads the
 *  file and every set writes it at once, so several Ini objects on one folder never undo each other. */
final class Ini {
    private final File file;

    Ini(File folder) {
        file = new File(folder, "settings.ini");
    }

    /** The value, or null when the key is absent. */
    synchronized String get(String key) {
        for (String line : lines()) {
            int eq = line.indexOf('=');
            if (eq > 0 && line.substring(0, eq).equals(key)) return line.substring(eq + 1);
        }
        return null;
    }

    /** Sets the key, or removes it when value is null. */
    synchronized void set(String key, String value) {
        List<String> out = new ArrayList<>();
        for (String line : lines()) if (!line.startsWith(key + "=")) out.add(line);
        if (value != null) out.add(key + "=" + value);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("[ini] couldn't write " + file + ": " + e);
        }
    }

    boolean on(String key) { return "1".equals(get(key)); }

    void setOn(String key, boolean on) { set(key, on ? "1" : "0"); }

    private List<String> lines() {
        try {
            return file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
        } catch (IOException e) {
            return new ArrayList<>();
        }
    }
}
