package io.github.lanberen.mhriseport;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Names a .pak's entries by PC-game path, using the PC game's file list (downloaded once and
 * cached in the game folder) and the paths mentioned inside the extracted entries.
 */
final class PcPak {
    /** Name of the PC game's file list, cached in the game folder. */
    static final String LIST = "mhrisePC.list";
    private static final String LIST_URL = "https://raw.githubusercontent.com/example-modder/MonsterHunterRiseModding/main/files/mhrisePC.list";
    /** Prefix of every path taken from the list. */
    private static final String STM = "natives/STM/";

    /** Entries left without a name by the last unpack; more than half of them makes it fail. */
    static int unnamed;

    /** Version suffix per extension, used to turn a mentioned path into a list path. */
    private static final String[][] VERSIONS = {
            {"tex", "28"}, {"mesh", "2109148288"}, {"mdf2", "23"}, {"chain", "48"},
            {"user", "2"}, {"pfb", "17"}, {"rcol", "20"}, {"motlist", "528"},
            {"efx", "2818730"}, {"scn", "20"}, {"clip", "43"}, {"uvs", "7"},
            {"jcns", "21"}, {"motfsm2", "43"}};
    /** A relative path with an extension, as found inside game files. */
    private static final Pattern PATH = Pattern.compile("[A-Za-z0-9_\\-]+(?:/[A-Za-z0-9_\\- .]+)+\\.([A-Za-z0-9]+)");

    /** A .pak that isn't directly inside a romfs folder. */
    static boolean isBare(String name) {
        // Case is ignored. E.g. "mod/romfs/a.pak" is not bare, while "mod/a.pak" and
        // "mod/romfs/sub/a.pak" are.
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".pak") && !lower.matches("(?:.*/)?romfs/[^/]+\\.pak");
    }

    /** True if any of the .pak's entry hashes is found among the game's files. */
    static boolean isSwitch(File pak, File game) throws IOException {
        return !RisePak.find(game, new HashSet<>(RisePak.entries(pak).keySet())).isEmpty();
    }

    /**
     * Extract the given .pak files into out and name their entries by PC-game path; unnamed
     * entries are left out. Needs the game folder for mhrisePC.list (see LIST). Throws Unknown
     * if no entry can be named, and fails if more than half of them stay unnamed.
     */
    static Map<String, File> unpack(List<File> files, File game, File out) throws IOException {
        // Insertion order sets the pak-N numbers below. A hash repeated in a later .pak keeps its
        // first position but takes the later entry.
        Map<Long, RisePak.Entry> all = new LinkedHashMap<>();
        for (File f : files) all.putAll(RisePak.entries(f));
        // Checked before paths(), so an empty .pak fails without fetching the list.
        if (all.isEmpty()) throw new IOException("the .pak is empty");
        Map<Long, String> named = new HashMap<>();    // hash -> PC-game path
        for (String path : paths(game)) {
            long hash = RisePak.hash(path);
            // A direct list match uses put, so it overrides a name derived from the other .tex
            // folder earlier in the loop.
            if (all.containsKey(hash)) named.put(hash, path);
            // a .tex may sit in or outside streaming/: try the other folder too
            if (path.endsWith(".tex.28")) {
                // 22 is the length of "natives/STM/streaming/". E.g.
                // natives/STM/streaming/a/b.tex.28 becomes natives/STM/a/b.tex.28, and the
                // reverse.
                String other = path.regionMatches(true, 0, STM + "streaming/", 0, 22)
                        ? STM + path.substring(22)
                        : STM + "streaming/" + path.substring(STM.length());
                long h = RisePak.hash(other);
                if (all.containsKey(h)) named.putIfAbsent(h, other);
            }
        }
        Map<Long, File> extracted = new LinkedHashMap<>();   // every entry, so its content can be read
        for (Map.Entry<Long, RisePak.Entry> e : all.entrySet()) {
            // Named by position: the first entry goes to pak-0, the second to pak-1. Unnamed
            // entries stay in out but aren't returned.
            File dest = new File(out, "pak-" + extracted.size());
            e.getValue().extract(dest);
            extracted.put(e.getKey(), dest);
        }
        // Names the list didn't give: try the paths mentioned inside the extracted entries.
        // These never replace a name the list gave.
        if (named.size() < all.size()) {
            for (File f : extracted.values()) {
                for (String id : mentioned(f))
                    for (String c : candidates(id)) {
                        long h = RisePak.hash(c);
                        if (all.containsKey(h)) named.putIfAbsent(h, c);
                    }
            }
        }
        // Neither the list nor the entries' contents matched any entry.
        if (named.isEmpty()) throw new Unknown();
        // Still missing: try variations of the names found so far.
        if (named.size() < all.size()) guessFromFolder(all.keySet(), named);
        // Too many unnamed entries: refuse the .pak.
        if ((unnamed = all.size() - named.size()) * 2 > all.size())
            throw new IOException(unnamed + " of the .pak's " + all.size() + " files have no known name"
                    + " (not in the PC game's file list). Its loose files (natives/STM) can be added instead");
        // The TreeMap returns the files sorted by path.
        Map<String, File> result = new TreeMap<>();
        for (Map.Entry<Long, File> e : extracted.entrySet()) {
            String path = named.get(e.getKey());
            // key every named file under natives/STM/
            if (path != null) result.put(STM + path.substring(STM.length()), e.getValue());
        }
        return result;
    }

    /**
     * Tries names built from the known ones in the same folder: one of the folder's name tokens
     * (split on '_') inserted into or substituted in each known name. Stops once every entry
     * has a name.
     */
    private static void guessFromFolder(Set<Long> all, Map<Long, String> named) {
        // words: every '_' token of the known names, per folder. pieces: per known name, its
        // suffix from the first dot and its tokens joined by "\0", split back below.
        Map<String, Set<String>> words = new HashMap<>();
        Map<String, List<String[]>> pieces = new HashMap<>();
        for (String path : named.values()) {
            int slash = path.lastIndexOf('/');
            // First dot after the last slash, so a suffix such as ".tex.28" stays whole. With no
            // slash the search starts at 0 and dir is empty.
            int dot = path.indexOf('.', slash);
            if (dot < 0) continue;
            String dir = path.substring(0, slash + 1);
            String[] tokens = path.substring(slash + 1, dot).split("_");
            words.computeIfAbsent(dir, d -> new LinkedHashSet<>()).addAll(Arrays.asList(tokens));
            pieces.computeIfAbsent(dir, d -> new ArrayList<>()).add(new String[]{path.substring(dot), String.join("\0", tokens)});
        }
        guessing:
        for (Map.Entry<String, List<String[]>> dir : pieces.entrySet()) {
            // Copied once per folder; names found while it runs add no tokens.
            List<String> pool = new ArrayList<>(words.get(dir.getKey()));
            for (String[] file : dir.getValue()) {
                String[] tokens = file[1].split("\0");
                // insert a token at each position, or substitute one for an existing token
                for (int at = 0; at <= tokens.length; at++)
                    for (String word : pool)
                        for (int op = 0; op < 2; op++) {
                            // At the end position there is no token to substitute, only appending.
                            if (op == 1 && at == tokens.length) break;
                            List<String> chosen = new ArrayList<>(Arrays.asList(tokens));
                            if (op == 1) chosen.set(at, word);
                            else chosen.add(at, word);
                            String hit = dir.getKey() + String.join("_", chosen) + file[0];
                            long h = RisePak.hash(hit);
                            // putIfAbsent keeps earlier names; only a new name can complete the
                            // set and end every loop.
                            if (all.contains(h) && named.putIfAbsent(h, hit) == null
                                    && named.size() == all.size()) break guessing;
                        }
            }
        }
    }

    /** List paths a mentioned path could stand for, by its extension's version. */
    private static List<String> candidates(String stem) {
        List<String> out = new ArrayList<>();
        // Only the extension is lower-cased; the stem keeps its case when hashed. An extension
        // missing from VERSIONS gives no candidates.
        String ext = stem.substring(stem.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        for (String[] v : VERSIONS) if (v[0].equals(ext)) {
            // a .tex may be in either folder
            out.add(STM + stem + "." + v[1]);
            if (ext.equals("tex")) out.add(STM + "streaming/" + stem + "." + v[1]);
        }
        return out;
    }

    /** Paths found in a file read as 16-bit little-endian text. */
    private static Set<String> mentioned(File f) throws IOException {
        Set<String> found = new LinkedHashSet<>();
        // Such an entry can only be named by the list or by guessFromFolder.
        if (f.length() > 64 * 1024 * 1024) return found;     // files over 64 MB are skipped
        byte[] d = Files.readAllBytes(f.toPath());
        StringBuilder run = new StringBuilder();
        // Each pair of bytes is one code unit, low byte first; an odd last byte is dropped. One
        // step past the end reads as 0, which ends the last run.
        for (int i = 0; i <= d.length; i += 2) {
            int c = i + 1 < d.length ? (d[i] & 0xff) | (d[i + 1] & 0xff) << 8 : 0;
            // Only printable ASCII (32 to 126) extends a run; anything else ends it.
            if (c < 32 || c >= 127) {
                // Runs of four characters or fewer aren't scanned.
                if (run.length() > 4) {
                    Matcher m = PATH.matcher(run);
                    while (m.find()) found.add(m.group());
                }
                run.setLength(0);
            } else run.append((char) c);
        }
        return found;
    }

    /** Every path in the PC game's file list, under natives/STM/; the list is downloaded if needed. */
    static List<String> paths(File game) throws IOException {
        List<String> out = new ArrayList<>(200_000);
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                new FileInputStream(list(game)), StandardCharsets.UTF_8), 65536)) {
            String line;
            while ((line = r.readLine()) != null) {
                // Lines with no slash are dropped.
                line = line.trim().replace('\\', '/');
                // A line starting with "natives/" in any case loses its first 12 characters,
                // whatever they are, before the prefix goes on: "natives/stm/a.tex.28" becomes
                // "natives/STM/a.tex.28", and "a/b.tex.28" becomes "natives/STM/a/b.tex.28".
                if (!line.isEmpty() && line.indexOf('/') >= 0)
                    out.add(line.regionMatches(true, 0, "natives/", 0, 8)
                            ? STM + line.substring(STM.length()) : STM + line);
            }
        }
        return out;
    }

    private static File list(File game) throws IOException {
        File f = new File(game, LIST);
        // A zero-length file counts as missing and is fetched again.
        if (f.isFile() && f.length() > 0) return f;
        File tmp = new File(game, LIST + ".part");
        try {
            HttpURLConnection c = (HttpURLConnection) URI.create(LIST_URL).toURL().openConnection();
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            // Any status but 200 lets the connection go and fails through the catch below, like
            // other errors.
            int status = c.getResponseCode();
            if (status != 200) {
                c.disconnect();
                throw new IOException("HTTP " + status);
            }
            try (InputStream in = c.getInputStream()) {
                Files.copy(in, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } finally {
                c.disconnect();
            }
            // rename afterwards: a killed download must not leave a truncated list
            Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // The .part file goes on any failure; the message says where to put LIST by hand.
            tmp.delete();
            throw new IOException("couldn't download the PC game's file list, which .pak mods need"
                    + " (" + e.getMessage() + "). With no internet, put " + LIST
                    + " from the MonsterHunterRiseModding wiki in " + game);
        }
        return f;
    }

    /**
     * A subclass of IOException, so callers can catch this case apart from other read errors.
     */
    static final class Unknown extends IOException {
        Unknown() { super("can't tell whether this .pak is for PC or Switch"); }
    }
}
