/*
 * Reads and writes the game's PAK archives. Each archive has a 16-byte little-endian header
 * (magic, version 4, entry count), then one 48-byte index record per entry, then the entry data.
 * Entry paths are stored only as 64-bit hashes built by hash from upper- and lower-case forms of
 * the path. entries loads a whole index, and find scans the base chunk and its numbered patches
 * for wanted hashes, with later patches replacing earlier ones. The resulting Entry objects pull
 * data back out through prefix or extract, while write builds an uncompressed archive from named
 * files.
 */
package io.github.lanberen.mhriseport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

final class RisePak {
    static final int MAGIC = 0x414B504B;

    /**
     * One index record: the archive holding it, where its data starts, its stored length (packed),
     * its unpacked length (size) and flags whose low four bits pick the storage method, with 0
     * stored as is, 1 raw deflate and 2 handed to ModArchive.
     */
    static final class Entry {
        File pak;
        long offset;
        long packed;
        long size;
        long flags;

        /**
         * Returns the first count unpacked bytes. For methods 1 and 2 the whole packed body is
         * first copied into scratch, which the caller supplies and which gets overwritten, and
         * only the prefix is then decoded from that copy.
         */
        byte[] prefix(int count, File scratch) throws IOException {
            // Rejects entries shorter than count and any entry with a bit set in the masked flag
            // range, so the prefix read never asks for more than the entry holds.
            if (size < count || (flags & 0x00FF0070L) != 0)
                throw new IOException("Unsupported base texture entry in " + pak.getName());
            try (RandomAccessFile in = new RandomAccessFile(pak, "r")) {
                in.seek(offset);
                byte[] result = new byte[count];
                if ((flags & 0xFL) == 0)
                    in.readFully(result);
                else if ((flags & 0xFL) == 1 || (flags & 0xFL) == 2) {
                    try (OutputStream copy = new FileOutputStream(scratch)) {
                        byte[] chunk = new byte[65536];
                        for (long remaining = packed; remaining > 0;) {
                            int next = (int) Math.min(remaining, chunk.length);
                            in.readFully(chunk, 0, next);
                            copy.write(chunk, 0, next);
                            remaining -= next;
                        }
                    }
                    if ((flags & 0xFL) == 2)
                        return ModArchive.zstdPrefix(scratch, count);
                    // true selects raw deflate with no zlib header; end in the finally block frees
                    // the inflater's native memory even when reading fails.
                    Inflater inflater = new Inflater(true);
                    try (DataInputStream raw = new DataInputStream(
                            new InflaterInputStream(new FileInputStream(scratch), inflater))) {
                        raw.readFully(result);
                    } finally {
                        inflater.end();
                    }
                } else throw new IOException("Unknown base PAK compression");
                return result;
            }
        }

        /**
         * Writes the unpacked entry to target. A compressed body goes first to a sibling file with
         * a .packed suffix, which is decoded into target and deleted whether or not decoding
         * succeeds.
         */
        void extract(File target) throws IOException {
            File input = target;
            if ((flags & 0x00FF0070L) != 0)
                throw new IOException("Encrypted or unknown entry in " + pak.getName());
            int method = (int) (flags & 0xFL);
            if (method > 2) throw new IOException("Unknown PAK compression in " + pak.getName());
            if (method != 0) input = new File(target.getPath() + ".packed");
            try (RandomAccessFile in = new RandomAccessFile(pak, "r");
                 OutputStream out = new FileOutputStream(input)) {
                in.seek(offset);
                byte[] chunk = new byte[65536];
                // Stored entries copy size bytes and compressed ones their packed length, in 64 KB
                // chunks so memory use stays flat for large entries.
                for (long remaining = method == 0 ? size : packed; remaining > 0;) {
                    int next = (int) Math.min(remaining, chunk.length);
                    in.readFully(chunk, 0, next);
                    out.write(chunk, 0, next);
                    remaining -= next;
                }
            }
            // Stored entries skip the length check below because exactly size bytes were copied.
            if (method == 0) return;
            try {
                if (method == 2) {
                    ModArchive.zstd(input, target);
                } else {
                    Inflater inflater = new Inflater(true);
                    try (InputStream in = new InflaterInputStream(new FileInputStream(input), inflater);
                         OutputStream out = new FileOutputStream(target)) {
                        byte[] chunk = new byte[65536];
                        for (int next; (next = in.read(chunk)) > 0;)
                            out.write(chunk, 0, next);
                    } finally {
                        inflater.end();
                    }
                }
            } finally {
                input.delete();
            }
            // A decoded length other than the recorded size is treated as a damaged entry.
            if (target.length() != size)
                throw new IOException("Damaged entry in " + pak.getName());
        }
    }

    /**
     * ByteBuffer.wrap does not copy, so writes through the buffer change the array itself;
     * RiseRsz.update depends on this.
     */
    static ByteBuffer le(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * 32-bit MurmurHash3 with seed 0xFFFFFFFF over the UTF-16LE bytes; subtracting 0x19AB949C
     * equals the usual addition of 0xE6546B64 in 32-bit arithmetic.
     */
    private static int murmur(String value) {
        byte[] data = value.getBytes(StandardCharsets.UTF_16LE);
        ByteBuffer in = le(data);
        int state = 0xFFFFFFFF;
        while (in.remaining() >= 4) {
            int word = in.getInt() * 0xCC9E2D51;
            state ^= Integer.rotateLeft(word, 15) * 0x1B873593;
            state = Integer.rotateLeft(state, 13) * 5 - 0x19AB949C;
        }
        // UTF-16LE always gives an even byte count, so the tail is either empty or exactly two
        // bytes, read as one unsigned short.
        if (in.hasRemaining()) {
            int tail = Short.toUnsignedInt(in.getShort()) * 0xCC9E2D51;
            state ^= Integer.rotateLeft(tail, 15) * 0x1B873593;
        }
        state ^= data.length;
        state = (state ^ (state >>> 16)) * 0x85EBCA6B;
        state = (state ^ (state >>> 13)) * 0xC2B2AE35;
        return state ^ (state >>> 16);
    }

    /**
     * Puts the upper-case hash in the high 32 bits and the lower-case hash in the low 32,
     * zero-extended so its sign cannot spill into the high half. Locale.ROOT keeps case mapping
     * independent of the default locale.
     */
    static long hash(String path) {
        int upper = murmur(path.toUpperCase(Locale.ROOT));
        int lower = murmur(path.toLowerCase(Locale.ROOT));
        return ((long) upper << 32) | Integer.toUnsignedLong(lower);
    }

    /**
     * Emits a version-4 archive with every entry stored uncompressed: packed and size both equal
     * the file length and the flags are zero. The iteration order of entries fixes both the index
     * order and the data order.
     */
    static void write(File destination, Map<String, File> entries) throws IOException {
        Set<Long> seen = new HashSet<>();
        // Data starts right after the index. With two files of 100 and 200 bytes the first lands
        // at 16 + 96 = 112, the second at 212, and the final offset 412 must equal the written
        // file length.
        long offset = 16L + 48L * entries.size();
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(destination))) {
            ByteBuffer out48 = le(new byte[48]);
            out48.putInt(MAGIC).putInt(4).putInt(entries.size()).putInt(0);
            out.write(out48.array(), 0, 16);
            for (Map.Entry<String, File> entry : entries.entrySet()) {
                long hash = hash(entry.getKey());
                long size = entry.getValue().length();
                // Two paths with the same hash cannot share one archive, so writing stops with an
                // error.
                if (!seen.add(hash)) throw new IOException("Conflicting PAK path: " + entry.getKey());
                out48.clear();
                out48.putLong(hash).putLong(offset).putLong(size).putLong(size)
                        .putLong(0).putLong(0);
                out.write(out48.array());
                // addExact throws instead of wrapping if the running total overflows a long.
                offset = Math.addExact(offset, size);
            }
            // Bodies are appended in the same order as the index, since entrySet and values of one
            // unchanged map iterate alike.
            for (File input : entries.values()) Files.copy(input.toPath(), out);
        }
        // Catches any input whose length changed between being measured and being copied.
        if (destination.length() != offset) throw new IOException("Incomplete PAK");
    }

    /**
     * Reads the full index of one archive into an insertion-ordered map keyed by path hash; a hash
     * listed twice keeps the later record at the earlier position.
     */
    static Map<Long, Entry> entries(File source) throws IOException {
        Map<Long, Entry> entries = new LinkedHashMap<>();
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(source)))) {
            byte[] bytes = new byte[16];
            in.readFully(bytes);
            ByteBuffer header = le(bytes);
            if (header.getInt() != MAGIC) throw new IOException(source.getName() + " isn't a game .pak");
            if (header.getInt() != 4) throw new IOException(source.getName() + " is an encrypted or newer .pak, which can't be read");
            int count = header.getInt();
            // The count must fit within the file at 48 bytes per record; long arithmetic keeps a
            // large count from overflowing.
            if (count < 0 || 16L + 48L * count > source.length())
                throw new IOException("Invalid PAK index: " + source.getName());
            bytes = new byte[48];
            for (int index = 0; index < count; index++) {
                in.readFully(bytes);
                ByteBuffer buffer = le(bytes);
                Entry entry = new Entry();
                entry.pak = source;
                long path = buffer.getLong();
                entry.offset = buffer.getLong();
                entry.packed = buffer.getLong();
                entry.size = buffer.getLong();
                entry.flags = buffer.getLong();
                // Data must lie after the index and end inside the file; the end test is written
                // as offset > length - packed so a huge packed value cannot overflow an addition.
                if (entry.offset < 16L + 48L * count || entry.packed < 0
                        || entry.size < 0 || entry.offset > source.length() - entry.packed)
                    throw new IOException("Invalid entry in " + source.getName());
                entries.put(path, entry);
            }
        }
        return entries;
    }

    /**
     * Looks up wanted hashes across re_chunk_000.pak and its patch_NNN archives, and throws if the
     * base archive is missing, even when nothing is wanted.
     */
    static Map<Long, Entry> find(File chunks, Set<Long> wanted) throws IOException {
        Map<Long, Entry> found = new HashMap<>();
        File[] files = chunks.listFiles(file -> file.isFile() && (file.getName()
                .equals("re_chunk_000.pak") || file.getName()
                .matches("re_chunk_000\\.pak\\.patch_[0-9]{3}\\.pak")));
        if (files == null || !new File(chunks, "re_chunk_000.pak").isFile())
            throw new IOException("Cannot locate the game's RomFS PAKs");
        // Sorting by name puts the base first, since its name is a prefix of every patch name, and
        // the patches in numeric order. A hash found in several archives therefore ends with the
        // entry from the highest patch.
        Arrays.sort(files);
        if (wanted.isEmpty()) return found;
        for (File source : files) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(source)))) {
                byte[] bytes = new byte[16];
                in.readFully(bytes);
                ByteBuffer header = le(bytes);
                if (header.getInt() != MAGIC || header.getInt() != 4)
                    throw new IOException("Unsupported Rise PAK index: " + source.getName());
                int count = header.getInt();
                if (count < 0 || 16L + 48L * count > source.length())
                    throw new IOException("Invalid PAK index: " + source.getName());
                // The index is read 1024 records (48 KB) at a time; absolute getLong calls read
                // this reused array without moving the buffer position.
                byte[] bytes48 = new byte[48 * 1024];
                for (int start = 0; start < count; start += 1024) {
                    int chunk = Math.min(count - start, 1024);
                    in.readFully(bytes48, 0, chunk * 48);
                    ByteBuffer buffer = le(bytes48);
                    for (int index = 0; index < chunk; index++) {
                        int position = index * 48;
                        long path = buffer.getLong(position);
                        if (!wanted.contains(path)) continue;
                        Entry entry = new Entry();
                        entry.pak = source;
                        entry.offset = buffer.getLong(position + 8);
                        entry.packed = buffer.getLong(position + 16);
                        entry.size = buffer.getLong(position + 24);
                        entry.flags = buffer.getLong(position + 32);
                        if (entry.offset < 16L + 48L * count || entry.packed < 0
                                || entry.size < 0 || entry.offset > source.length() - entry.packed)
                            throw new IOException("Invalid texture location in " + source.getName());
                        found.put(path, entry);
                    }
                }
            }
        }
        return found;
    }
}
