/*
 * Turns one PC mod's loose natives/STM tree into a single Switch patch pak, and places such paks
 * in the game's patch numbering. select checks the input paths and returns the ones to pack, keyed
 * by lowercase path; convert hashes those paths, pulls the matching base-game entries, gathers RSZ
 * type data, converts textures, motion FSMs and sound banks, and passes the result to
 * RisePak.write. updated and unmatched are static counters that each convert call overwrites.
 * nextSlot, nextOrder and prepareSlots read the patch files and order files of installed mods to
 * choose and renumber patch slots.
 */
package io.github.lanberen.mhriseport;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Converts PC loose resources into Switch patch paks. */
final class PcLooseMod {
    /**
     * Mods holding this file count as converted PC mods for prepareSlots, and its content is read
     * by order as a long.
     */
    static final String MARKER = ".rise-pc-loose";
    /**
     * order falls back to this file when MARKER is absent, and nextOrder counts its value too.
     */
    static final String LUA_ORDER = ".rise-lua-order";
    /**
     * Number of RSZ files rewritten with base type data in the last convert call.
     */
    static int updated;
    /**
     * Number of RSZ type ids from the last convert that no examined base entry supplied.
     */
    static int unmatched;
    private static final String NSW = "natives/NSW/";
    /**
     * Matches names such as re_chunk_000.pak.patch_004.pak, in any case; group 1 is the
     * three-digit slot.
     */
    private static final Pattern PATCH =
            Pattern.compile("re_chunk_000\\.pak\\.patch_([0-9]{3})\\.pak", Pattern.CASE_INSENSITIVE);
    /**
     * For "ModA/natives/STM/gui/x.tex.28", group 1 is "ModA" and group 2 is "gui/x.tex.28"; the
     * lazy prefix picks the first natives/stm segment.
     */
    private static final Pattern PC =
            Pattern.compile("^(.*?)(?:^|/)natives/stm/(.+)$", Pattern.CASE_INSENSITIVE);
    /**
     * Suffixes that select accepts, besides .tex.28 and .dds; any other file under natives/stm is
     * rejected.
     */
    private static final Pattern SHARED = Pattern.compile(
            ".*\\.(?:user\\.2|pfb\\.17|rcol\\.20|motlist\\.528|efx\\.2818730|mesh\\.2109148288"
            + "|mdf2\\.23|chain\\.48|scn\\.20|clip\\.43|uvs\\.7|jcns\\.21|motfsm2\\.43|bnk\\.2\\.x64)$");
    /**
     * Subset whose contents RiseRsz scans for type ids and may rewrite.
     */
    private static final Pattern RSZ = Pattern.compile(".*\\.(?:pfb\\.17|user\\.2|scn\\.20|rcol\\.20)$");

    /** Relative NSW resource names -> source files. */
    static Map<String, File> select(Map<String, File> input) throws IOException {
        Map<String, File> out = new TreeMap<>();
        // Maps each alternative copy's path to the clean name it would replace.
        Map<String, String> active = new LinkedHashMap<>();
        String variant = null;
        boolean nsw = false;
        for (Map.Entry<String, File> e : input.entrySet()) {
            String raw = e.getKey();
            // Any natives/nsw path anywhere in the input marks the tree as mixed; the check after
            // the loop rejects it.
            if (("/" + raw.toLowerCase(Locale.ROOT)).contains("/natives/nsw/")) nsw = true;
            Matcher m = PC.matcher(raw);
            if (!m.matches()) continue;
            // Two prefixes such as "A" and "B" mean two PC variants in one archive, so the import
            // stops.
            if (variant != null && !variant.equalsIgnoreCase(m.group(1))) {
                throw new IOException("Archive contains multiple PC variants. Import one natives/STM tree at a time.");
            }
            variant = m.group(1);
            String rel = m.group(2).toLowerCase(Locale.ROOT);
            if (rel.endsWith(".txt") || rel.endsWith(".md") || rel.endsWith("/.ds_store")
                    || rel.equals(".ds_store")) continue;
            // Examples: "x.user.2.bak" and "x.mdf2.23-red" lose their tails, "x.chain - alt.48"
            // becomes "x.chain.48", and "d/bak-x.user.2" becomes "d/x.user.2".
            String clean = rel
                    .replaceFirst("(\\.(?:user\\.2|mdf2\\.23|chain\\.48))(?:-[^/]+|\\.bak)$", "$1")
                    .replaceFirst("(\\.(?:mdf2|chain)) ?- ?[^/]+(\\.(?:23|48))$", "$1$2")
                    .replaceFirst("(^|/)bak-([^/]+)$", "$1$2");
            // An alternative copy is never packed; it only requires that its clean name is present
            // too.
            if (!clean.equals(rel)) {
                active.put(rel, clean);
            } else if (SHARED.matcher(rel).matches() || rel.endsWith(".tex.28") || rel.endsWith(".dds")) {
                // A duplicate can only come from two raw keys that lowercase to the same path.
                if (out.put(rel, e.getValue()) != null)
                    throw new IOException("Duplicate PC resource: " + rel);
            } else {
                throw new IOException("PC resource needs a separate converter: " + raw);
            }
        }
        // An input with no natives/stm path at all returns an empty map without error, because
        // variant stays null.
        if (variant != null && (out.isEmpty() || nsw))
            throw new IOException("Empty or mixed PC/Switch resource tree");
        // For example, finding "x.mdf2.23-red" without "x.mdf2.23" fails, so the user has to
        // include the version to use.
        for (Map.Entry<String, String> a : active.entrySet()) {
            if (!out.containsKey(a.getValue()))
                throw new IOException("Select the active version of " + a.getValue()
                        + " (found " + a.getKey() + ")");
        }
        // "a/b.dds" needs "a/b.tex.28" among the selected files.
        for (String rel : out.keySet()) {
            if (rel.endsWith(".dds") && !out.containsKey(
                    rel.substring(0, rel.length() - 4) + ".tex.28"))
                throw new IOException("DDS source has no companion game TEX: " + rel);
        }
        return out;
    }

    /** Writes only the installable Switch patch; returns its resource count. */
    static int convert(Map<String, File> input, File base, File game, File workDir, File out)
            throws IOException {
        // Collects the path hashes of every base entry needed later, so RisePak.find runs once
        // over the base pak.
        Set<Long> wanted = new HashSet<>();
        for (String rel : input.keySet()) {
            if (!rel.endsWith(".tex.28")) continue;
            wanted.add(RisePak.hash(NSW + rel));
            // "streaming/" is 10 characters, so "streaming/a/b.tex.28" also asks for the resident
            // "a/b.tex.28".
            if (rel.startsWith("streaming/"))
                wanted.add(RisePak.hash(NSW + rel.substring(10)));
        }
        for (String rel : input.keySet())
            if (rel.endsWith(".bnk.2.x64"))
                wanted.add(RisePak.hash(NSW + switchBank(rel)));
        for (String rel : input.keySet())
            if (RSZ.matcher(rel).matches()) wanted.add(RisePak.hash(NSW + rel));
        Map<Long, RisePak.Entry> headers = RisePak.find(base, wanted);
        Map<String, File> resources = new TreeMap<>();
        // One scratch file is shared by every extract, so each read must finish before the next
        // extract overwrites it.
        File raw = new File(workDir, "base-entry");
        // Filled by RiseRsz.collect from the base game's own copies of the input RSZ files.
        Map<Integer, Integer> types = new HashMap<>();
        for (String rel : input.keySet()) {
            if (!RSZ.matcher(rel).matches()) continue;
            RisePak.Entry header = headers.get(RisePak.hash(NSW + rel));
            if (header == null) continue;
            header.extract(raw);
            RiseRsz.collect(Files.readAllBytes(raw.toPath()), types);
        }
        Set<Integer> needed = new HashSet<>();
        Set<String> variants = new HashSet<>();
        for (String rel : input.keySet()) {
            if (!RSZ.matcher(rel).matches()) continue;
            // Type ids used by this mod file that the base copies did not supply.
            Set<Integer> local = new HashSet<>();
            RiseRsz.types(Files.readAllBytes(input.get(rel).toPath()), local);
            local.removeAll(types.keySet());
            if (local.isEmpty()) continue;
            needed.addAll(local);
            // Search key of folder prefix and suffix: "enemy/em001/00/x.pfb.17" gives
            // "enemy/em001/|.pfb.17".
            String[] parts = rel.split("/");
            StringBuilder folder = new StringBuilder();
            for (int i = 0; i < Math.max(1, parts.length - 2); i++) folder.append(parts[i]).append('/');
            String name = parts[parts.length - 1];
            variants.add(folder + "|" + name.substring(name.indexOf('.')));
        }
        if (!needed.isEmpty()) {
            Map<Long, String> candidates = new HashMap<>();
            try {
                for (String entry : PcPak.paths(game)) {
                    // Drops the first 12 characters, the length of "natives/stm/", before matching
                    // against the search keys.
                    String rel = entry.substring(12).toLowerCase(Locale.ROOT);
                    for (String variant : variants) {
                        int separator = variant.indexOf('|');
                        if (rel.startsWith(variant.substring(0, separator))
                                && rel.endsWith(variant.substring(separator + 1)))
                            candidates.put(RisePak.hash(NSW + rel), rel);
                    }
                }
            } catch (IOException ignore) {
                candidates.clear();
            }
            for (RisePak.Entry header : (candidates.isEmpty() ? Collections.<Long, RisePak.Entry>emptyMap() :
                    RisePak.find(base, candidates.keySet())).values()) {
                // Stops reading base entries as soon as every missing type has been found.
                if (needed.isEmpty()) break;
                header.extract(raw);
                byte[] data = Files.readAllBytes(raw.toPath());
                Set<Integer> local = new HashSet<>();
                RiseRsz.types(data, local);
                // Only entries that supply at least one still-missing type add their data to
                // types.
                local.retainAll(needed);
                if (!local.isEmpty()) {
                    RiseRsz.collect(data, types);
                    needed.removeAll(local);
                }
            }
        }
        unmatched = needed.size();
        updated = 0;
        for (Map.Entry<String, File> r : input.entrySet()) {
            String rel = r.getKey();
            File source = r.getValue();
            // Motion FSMs and sound banks are rewritten into temp files; a bank is converted
            // against the base entry under its Switch name, which may be null.
            if (rel.endsWith(".motfsm2.43") || rel.endsWith(".bnk.2.x64")) {
                File converted = File.createTempFile("converted-", ".bin", workDir);
                try {
                    if (rel.endsWith(".motfsm2.43"))
                        RiseMotionFsm.convert(source, converted);
                    else {
                        rel = switchBank(rel);
                        RiseSoundBank.convert(source, headers.get(
                                RisePak.hash(NSW + rel)), raw,
                                converted);
                    }
                } catch (IOException ex) {
                    throw new IOException(rel + ": " + ex.getMessage(), ex);
                }
                resources.put(NSW + rel, converted);
                continue;
            }
            // Files are only replaced by a patched copy when update reports changes.
            if (RSZ.matcher(rel).matches() && !types.isEmpty()) {
                byte[] data = Files.readAllBytes(source.toPath());
                if (RiseRsz.update(data, types) > 0) {
                    File patched = File.createTempFile("rsz-", ".bin", workDir);
                    Files.write(patched.toPath(), data);
                    source = patched;
                    updated++;
                }
            }
            if (!rel.endsWith(".tex.28")) {
                resources.put(NSW + rel, source);
                continue;
            }
            // Non-streaming textures are always converted at their own path; streaming ones only
            // when the base has that exact path.
            boolean streaming = rel.startsWith("streaming/");
            RisePak.Entry exact = headers.get(RisePak.hash(NSW + rel));
            if (!streaming || exact != null)
                texture(resources, rel, source, exact, streaming, raw, workDir);
            if (streaming) {
                // The resident copy is also written when the base has it and the input does not
                // supply it; with neither target the import fails.
                String resident = rel.substring(10);
                RisePak.Entry header = headers.get(RisePak.hash(NSW + resident));
                if (!input.containsKey(resident) && header != null)
                    texture(resources, resident, source, header, true, raw, workDir);
                else if (exact == null && header == null)
                    throw new IOException("No NS streaming or resident target for " + rel);
            }
        }
        // An empty map is rejected here so that no empty pak is written.
        if (resources.isEmpty())
            throw new IOException("No installable PC resources");
        RisePak.write(out, resources);
        return resources.size();
    }

    /**
     * "x.bnk.2.x64" becomes "x.bnk.2.nsw".
     */
    private static String switchBank(String pc) {
        return pc.substring(0, pc.length() - 3) + "nsw";
    }

    /**
     * The first 40 bytes of the base entry, when one exists, are passed to RiseTexture.convert;
     * the result is mapped under its NSW path.
     */
    private static void texture(Map<String, File> target, String rel, File source,
                                RisePak.Entry header, boolean streaming, File raw, File workDir)
            throws IOException {
        File out = File.createTempFile("tex-", ".bin", workDir);
        try {
            RiseTexture.convert(source, out,
                    header == null ? null : header.prefix(40, raw), streaming);
        } catch (IOException e) {
            throw new IOException(rel + ": " + (e instanceof EOFException
                    ? "truncated texture" : e.getMessage()), e);
        }
        target.put(NSW + rel, out);
    }

    /**
     * Uses the RomFS path from the dump scan when present, otherwise game/romfs; the folder must
     * hold re_chunk_000.pak.
     */
    static File romfs(File game) throws IOException {
        DumpScanner.Result dump = DumpScanner.load(game);
        File romfs = dump != null && dump.romfs != null ? new File(dump.romfs)
                : new File(game, "romfs");
        if (!new File(romfs, "re_chunk_000.pak").isFile())
            throw new IOException("Select the game's RomFS before importing PC mods");
        return romfs;
    }

    /**
     * A missing folder adds no slots, while an unreadable listing throws so that a taken number is
     * not missed.
     */
    private static void reserve(File dir, BitSet used) throws IOException {
        if (!dir.exists()) return;
        File[] files = dir.listFiles();
        if (files == null)
            throw new IOException("Cannot inspect patch numbers in " + dir);
        for (File f : files) {
            Matcher m = PATCH.matcher(f.getName());
            if (m.matches()) used.set(Integer.parseInt(m.group(1)));
        }
    }

    /**
     * 7 becomes re_chunk_000.pak.patch_007.pak; slots above 999 do not fit three digits.
     */
    static String name(int slot) throws IOException {
        if (slot > 999) throw new IOException("No free patch numbers");
        return String.format(Locale.ROOT, "re_chunk_000.pak.patch_%03d.pak", slot);
    }

    /** Lowest patch number above the base game's patches that no mod uses. */
    static int nextSlot(File game, File romfs) throws IOException {
        BitSet used = new BitSet();
        reserve(romfs, used);
        // length() is the highest set bit plus one, so with base patches 001 to 003 the search
        // starts at 4.
        int floor = Math.max(1, used.length());
        for (ModFiles.Mod mod : ModFiles.list(game)) reserve(new File(mod.dir, "romfs"), used);
        return used.nextClearBit(floor);
    }

    /** Order value stored in the mod's marker file. */
    static long order(File mod) throws IOException {
        File marker = new File(mod, MARKER);
        if (!marker.isFile()) marker = new File(mod, LUA_ORDER);
        String value = new String(Files.readAllBytes(marker.toPath()), StandardCharsets.UTF_8);
        try {
            // parseLong does not trim, so a trailing newline or space in the marker makes the
            // order invalid.
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            throw new IOException("Invalid PC mod order: " + mod);
        }
    }

    static long nextOrder(File game) throws IOException {
        long highest = 0;
        for (ModFiles.Mod mod : ModFiles.list(game)) {
            if (new File(mod.dir, MARKER).isFile()
                    || new File(mod.dir, LUA_ORDER).isFile())
                highest = Math.max(highest, order(mod.dir));
        }
        // addExact throws instead of wrapping when the highest order is Long.MAX_VALUE.
        return Math.addExact(highest, 1);
    }

    /** Renumbers enabled converted PC mods into patch numbers not used by other enabled mods. */
    static void prepareSlots(File game) throws IOException {
        // pc gathers enabled converted mods; active marks slots held by other enabled mods, and
        // disabled mods are ignored.
        List<File> pc = new ArrayList<>();
        BitSet active = new BitSet();
        for (ModFiles.Mod mod : ModFiles.list(game)) {
            File romfs = new File(mod.dir, "romfs");
            if (new File(mod.dir, MARKER).isFile()) {
                if (mod.on) pc.add(romfs);
            } else if (mod.on) {
                reserve(romfs, active);
            }
        }
        if (pc.isEmpty()) return;
        BitSet used = new BitSet();
        reserve(romfs(game), used);
        int cursor = Math.max(1, used.length());
        Map<File, Long> order = new HashMap<>();
        for (File romfs : pc) order.put(romfs, order(romfs.getParentFile()));
        // Mods with lower order values get lower patch numbers, so later imports get higher ones.
        pc.sort(Comparator.comparingLong(order::get));
        for (File romfs : pc) {
            File[] patches = romfs.listFiles(f -> PATCH.matcher(f.getName()).matches());
            if (patches == null || patches.length != 1)
                throw new IOException("Expected one converted PAK in " + romfs);
            // With base patches up to 003 and other mods on 4 and 5, the first PC mod gets 6 and
            // the next 7.
            int slot = active.nextClearBit(cursor);
            cursor = slot + 1;
            File target = new File(romfs, name(slot));
            // Files.move without options throws if another file already has the target name.
            if (!patches[0].equals(target)) Files.move(patches[0].toPath(), target.toPath());
        }
    }
}
