package io.github.lanberen.mhriseport;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quest Loader packs: folders under the game folder's "quests", one quest per .json. A "#"
 * before a pack's folder name turns the pack off; ".off" after a quest file's name turns that
 * quest off. Spawn setter files go in the pack's spawn/stage folder.
 */
final class QuestPacks {
    /** Larger .json files aren't read. */
    private static final long MAX_JSON = 8 * 1024 * 1024;
    /**
     * Appended after ".json" to turn one quest off.
     */
    private static final String OFF = ".off";

    static File dir(File game) { return new File(game, "quests"); }

    /**
     * Disabled "#" packs count too. A missing quests folder gives null from listFiles, so false.
     */
    static boolean any(File game) {
        File[] d = dir(game).listFiles(f -> f.isDirectory() && !f.getName().startsWith("."));
        return d != null && d.length > 0;
    }

    static final class Quest {
        /** The .json as it sits on disk - may carry the disabled suffix. */
        final File file;
        /**
         * 0 when QuestID is missing or not a number, as optLong defaults.
         */
        final long id;
        final String name;
        /**
         * False only for a ".json.off" file.
         */
        final boolean on;

        Quest(File f, long id, String name, boolean on) {
            file = f;
            this.id = id;
            this.name = name;
            this.on = on;
        }
    }

    static final class Pack {
        final File dir;
        final String name;   // without the disabled prefix
        final boolean on;
        final List<Quest> quests = new ArrayList<>();
        int spawns;          // .json files in spawn/stage

        Pack(File dir) {
            this.dir = dir;
            // Only one leading "#" is removed from name.
            on = !dir.getName().startsWith("#");
            String n = dir.getName();
            this.name = on ? n : n.substring(1);
        }
    }

    static List<Pack> list(File game) {
        List<Pack> packs = new ArrayList<>();
        File[] dirs = dir(game).listFiles(File::isDirectory);
        if (dirs == null) return packs;
        for (File d : dirs) {
            // These include the ".import-" folders workDir makes.
            if (d.getName().startsWith(".")) continue;   // work folders
            Pack p = new Pack(d);
            File[] files = d.listFiles(File::isFile);
            if (files != null) for (File f : files) {
                String lower = f.getName().toLowerCase(Locale.ROOT);
                // ".json" is on, ".json.off" off; other files, and JSON that isn't quest-shaped,
                // are skipped.
                boolean on = lower.endsWith(".json");
                if (!on && !lower.endsWith(".json" + OFF)) continue;
                JSONObject q = read(f);
                if (q == null || kind(q) != K_QUEST) continue;
                p.quests.add(new Quest(f, q.optLong("QuestID"), questName(q), on));
            }
            // Quests sort by ID, packs by name without "#", so turning a pack off doesn't move it
            // in the list.
            p.quests.sort((a, b) -> Long.compare(a.id, b.id));
            File[] spawn = new File(d, "spawn/stage")
                    .listFiles(f -> f.getName().toLowerCase(Locale.ROOT).endsWith(".json"));
            // Only enabled (".json") spawn files count; null means no spawn/stage folder.
            p.spawns = spawn == null ? 0 : spawn.length;
            packs.add(p);
        }
        packs.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return packs;
    }

    /** Turns a pack off by putting "#" before its folder name, or back on by removing it. */
    static synchronized boolean setOn(Pack p, boolean on) {
        // The synchronized methods share the class lock, so renames, deletes and installs don't
        // overlap in this process. Returns renameTo's result; the Pack keeps its old dir and on,
        // so list again for the new state.
        if (p.on == on) return true;
        return p.dir.renameTo(new File(p.dir.getParentFile(), on ? p.name : "#" + p.name));
    }

    /** Turns one quest off by adding ".off" to its file name, or back on by removing it. */
    static synchronized boolean setOn(Quest q, boolean on) {
        if (q.on == on) return true;
        String n = q.file.getName();
        // E.g. "12.json.off" becomes "12.json" and back. The Quest keeps its old file.
        return q.file.renameTo(new File(q.file.getParentFile(),
                on ? n.substring(0, n.length() - OFF.length()) : n + OFF));
    }

    /** Deletes the pack's folder with everything in it. */
    static synchronized boolean delete(Pack p) { return deleteTree(p.dir); }

    /** Quest IDs offered by two or more enabled packs, with the names of those packs. */
    static Map<Long, List<String>> clashes(List<Pack> packs) {
        // IDs keep first-seen order, following pack order.
        Map<Long, List<String>> by = new LinkedHashMap<>();
        for (Pack p : packs) {
            if (!p.on) continue;
            for (Quest q : p.quests) if (q.on)
                by.computeIfAbsent(q.id, id -> new ArrayList<>()).add(p.name);
        }
        by.values().removeIf(names -> names.size() < 2);
        return by;
    }

    /** Imports picked .json files, or archives of them, as one new pack; returns a summary. */
    static String importFiles(ContentResolver cr, List<Uri> uris, File game) throws IOException {
        // Everything copied or unpacked lives under work, which the finally deletes whatever
        // happens.
        File work = workDir(game);
        try {
            Map<String, File> plain = new LinkedHashMap<>();
            String first = null;
            int n = 0;
            for (Uri u : uris) {
                String name = ModFiles.displayName(cr, u);
                if (first == null) first = name;
                // Sources are saved as in0, in1, ...
                File src = new File(work, "in" + n++);
                try (InputStream in = cr.openInputStream(u)) {
                    if (in == null) throw new IOException("can't open " + name);
                    Files.copy(in, src.toPath());
                }
                // A .json is keyed by its copy's and its display name, "in0/a.json", an archive's
                // entries by "archive/entry", so two picks or two archives with the same file
                // name stay apart.
                if (name.toLowerCase(Locale.ROOT).endsWith(".json")) plain.put(src.getName() + "/" + name, src);
                else {
                    // n is already incremented, so the folder number is one more than the "in"
                    // index.
                    File dest = new File(work, "x" + n);
                    Files.createDirectory(dest.toPath());
                    for (Map.Entry<String, File> e : ModArchive.unpack(src, dest).entrySet())
                        plain.put(name + "/" + e.getKey(), e.getValue());
                }
            }
            // No files at all gives "Quests", then install fails with "no quest files".
            String packName = first == null ? "Quests" : bare(first);
            // E.g. a.json, b.json and c.json give "a +2"; when the first pick is an archive the
            // pack takes its name alone.
            boolean manyFiles = uris.size() > 1 && first != null
                    && first.toLowerCase(Locale.ROOT).endsWith(".json");
            return install(plain, manyFiles ? packName + " +" + (uris.size() - 1) : packName, game);
        } finally {
            deleteTree(work);
        }
    }

    /** Imports the .json files of a folder picked through the storage access framework as one
     *  new pack. They are read through DocumentsContract, not the file API. */
    static String importFolder(ContentResolver cr, Uri tree, File game) throws IOException {
        File work = workDir(game);
        try {
            Map<String, File> found = new LinkedHashMap<>();
            String docId = DocumentsContract.getTreeDocumentId(tree);
            // The part after the last '/', or after ':' when there is none: "primary:Download/Q"
            // and "primary:Q" both give "Q", and "primary:" gives "" and so "Quests". Leading '#'s
            // and '.'s are stripped, as bare() does: they would mark the pack off or hidden.
            String name = docId.substring(docId.lastIndexOf(docId.contains("/") ? '/' : ':') + 1)
                    .replaceFirst("^[#.]+", "");
            // Depth 0 is the picked folder itself.
            walk(cr, tree, docId, "", 0, found, work);
            return install(found, name.isEmpty() ? "Quests" : name, game);
        } finally {
            deleteTree(work);
        }
    }

    /** Folder levels walk descends below the picked folder. */
    private static final int MAX_DEPTH = 7;

    private static void walk(ContentResolver cr, Uri tree, String doc, String prefix,
                             int depth, Map<String, File> out, File work)
            throws IOException {
        // Read a level's rows before descending, so only one cursor is open at a time.
        List<String[]> rows = new ArrayList<>();   // {docId, name, mime}
        try (Cursor c = cr.query(DocumentsContract.buildChildDocumentsUriUsingTree(tree, doc),
                new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            while (c != null && c.moveToNext())
                rows.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
        } catch (RuntimeException e) {
            // Runtime exceptions from the provider become one IOException.
            throw new IOException("can't read that folder");
        }
        for (String[] r : rows) {
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(r[2])) {
                // Deeper folders are skipped without notice.
                if (depth < MAX_DEPTH) walk(cr, tree, r[0], prefix + r[1] + "/", depth + 1, out, work);
            } else if (r[1].toLowerCase(Locale.ROOT).endsWith(".json")) {
                // out.size() grows with each stored file, so each copy gets a new name; a file
                // that won't open is skipped and its number reused.
                File dest = new File(work, "f" + out.size());
                try (InputStream in = cr.openInputStream(
                        DocumentsContract.buildDocumentUriUsingTree(tree, r[0]))) {
                    if (in == null) continue;
                    Files.copy(in, dest.toPath());
                }
                // Keyed by path below the picked folder, e.g. "sub/12.json".
                out.put(prefix + r[1], dest);
            }
        }
    }

    /** Quest JSONs become a new pack (a name taken by an existing pack or its "#"-twin gets a
     *  suffix); spawn JSONs go to its spawn/stage. Other .json files are left out and counted. */
    static synchronized String install(Map<String, File> files, String packName, File game) throws IOException {
        List<Map.Entry<String, File>> quests = new ArrayList<>();
        List<Map.Entry<String, File>> spawns = new ArrayList<>();
        int other = 0;
        for (Map.Entry<String, File> e : files.entrySet()) {
            // Such keys aren't counted in other.
            if (!e.getKey().toLowerCase(Locale.ROOT).endsWith(".json")) continue;
            JSONObject q = read(e.getValue());
            // Unreadable, oversized or invalid JSON counts as other.
            int kind = q == null ? K_OTHER : kind(q);
            if (kind == K_QUEST) quests.add(e);
            else if (kind == K_SPAWN) spawns.add(e);
            else other++;
        }
        if (quests.isEmpty() && spawns.isEmpty()) throw new IOException(other > 0
                ? "its .json files aren't Quest Loader quests" : "no quest files (.json) in it");

        File base = dir(game);
        Files.createDirectories(base.toPath());
        File pack = new File(base, packName);
        // E.g. with "Q" or "#Q" present the pack becomes "Q (2)", then "Q (3)". Checking the "#"
        // name lets that pack be turned back on without a clash.
        for (int n = 2; pack.exists() || new File(base, "#" + pack.getName()).exists(); n++)
            pack = new File(base, packName + " (" + n + ")");
        File stageDir = new File(pack, "spawn/stage");
        // Creates the pack folder too, even with no spawn files.
        Files.createDirectories(stageDir.toPath());
        for (Map.Entry<String, File> e : quests) copy(e, pack);
        for (Map.Entry<String, File> e : spawns) copy(e, stageDir);
        // E.g. "Q (2), 3 quest(s), 1 spawn file(s); 2 other .json file(s) left out".
        StringBuilder msg = new StringBuilder(pack.getName()).append(", ").append(quests.size()).append(" quest(s)");
        if (!spawns.isEmpty()) msg.append(", ").append(spawns.size()).append(" spawn file(s)");
        if (other > 0) msg.append("; ").append(other).append(" other .json file(s) left out");
        return msg.toString();
    }

    /** Collisions within a tree get a suffix too - two folders may hold the same file name. */
    private static void copy(Map.Entry<String, File> e, File stageDir) throws IOException {
        // Only the last path segment is kept, so files from different subfolders can meet here.
        String fname = e.getKey().substring(e.getKey().lastIndexOf('/') + 1);
        File dst = new File(stageDir, fname);
        for (int n = 2; dst.exists(); n++)
            dst = new File(stageDir, bare(fname) + " (" + n + ").json");
        Files.copy(e.getValue().toPath(), dst.toPath());
    }

    /** Leading '#'s and '.'s are stripped too: they would mark the pack off or hidden. */
    private static String bare(String name) {
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a name like ".json" whole, leaving its leading dot to the loop below. E.g.
        // "#my.quests.zip" becomes "my.quests".
        String stem = dot > 0 ? name.substring(0, dot) : name;
        stem = stem.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        while (stem.startsWith("#") || stem.startsWith(".")) stem = stem.substring(1);
        return stem.isEmpty() ? "Quests" : stem;
    }

    private static File workDir(File game) throws IOException {
        File base = dir(game);   // the work folder is dot-prefixed, so list() skips it
        Files.createDirectories(base.toPath());
        // The random suffix gives each import its own folder.
        return Files.createTempDirectory(base.toPath(), ".import-").toFile();
    }

    private static boolean deleteTree(File f) {
        File[] kids = f.listFiles();
        // Children go first because File.delete removes only empty folders. The result reflects
        // only the top-level delete.
        if (kids != null) for (File k : kids) deleteTree(k);
        return f.delete();
    }

    /**
     * The kinds kind() tells apart; install() gives an unreadable file K_OTHER too.
     */
    private static final int K_QUEST = 1, K_SPAWN = 2, K_OTHER = 0;

    private static JSONObject read(File f) {
        if (f.length() > MAX_JSON) return null;
        try {
            String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            // org.json doesn't skip a byte-order mark, so the parse would fail.
            if (s.startsWith("\ufeff")) s = s.substring(1);
            return new JSONObject(s);
        } catch (IOException | JSONException e) {
            // Null makes callers treat the file as neither quest nor spawn.
            return null;
        }
    }

    /** Shape checks only. */
    private static int kind(JSONObject q) {
        // A file with both shapes counts as a quest.
        if (q.has("QuestID") && (q.has("QuestData") || q.has("QuestText"))) return K_QUEST;
        if (q.has("Map") && q.optJSONArray("Setters") != null) return K_SPAWN;
        return K_OTHER;
    }

    private static String questName(JSONObject q) {
        JSONObject t = q.optJSONObject("QuestText");
        JSONArray langs = t == null ? null : t.optJSONArray("QuestInfo");
        String fallback = null;
        for (int i = 0; langs != null && i < langs.length(); i++) {
            JSONObject l = langs.optJSONObject(i);
            if (l == null) continue;
            String name = l.optString("Name", "").trim();
            if (name.isEmpty()) continue;
            // E.g. "<b>Hunt</b>" becomes "Hunt"; a name that is only tags is skipped.
            name = name.replaceAll("<[^>]*>", "").trim();   // markup tags
            if (name.isEmpty()) continue;
            // The first ENG entry wins; otherwise the first non-empty name in any language.
            if ("ENG".equalsIgnoreCase(l.optString("Language"))) return name;
            if (fallback == null) fallback = name;
        }
        // E.g. "Quest 12"; "Quest 0" when QuestID is missing.
        return fallback == null ? "Quest " + q.optLong("QuestID") : fallback;
    }
}
