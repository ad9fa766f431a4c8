/*
 * Unpacks mod archives into numbered files in an output directory and decompresses single streams,
 * all through libarchive handles that are created with readNew, given their format support, opened
 * through the shared open helper, read entry by entry and freed in a finally block. unpack checks
 * each entry's encryption, type and path before copying its data through a reused 64 KiB direct
 * buffer, then compares the copied length with the size in the header. zstd copies a whole stream
 * the same way, and zstdPrefix fills a buffer of exactly the requested length or fails.
 */
package io.github.lanberen.mhriseport;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import me.zhanghai.android.libarchive.Archive;
import me.zhanghai.android.libarchive.ArchiveEntry;

/** Reads mod archives and compressed streams through libarchive. Unpacking refuses
 *  password-protected, link and special entries as well as unsafe paths.
 */
final class ModArchive {
    /** libarchive file types (directory and regular file). */
    private static final int AE_IFDIR = 16384;
    private static final int AE_IFREG = 32768;

    /**
     * Charset and filter support are set before the file is opened; the path is passed as UTF-8
     * bytes and 65,536 is the block size given to the open call.
     */
    private static void open(long archive, File file) throws IOException {
        Archive.setCharset(archive, "UTF-8".getBytes(StandardCharsets.US_ASCII));
        Archive.readSupportFilterAll(archive);
        Archive.readOpenFileName(archive, file.toString().getBytes(StandardCharsets.UTF_8), 65_536);
    }

    /** @return normalised archive path -> private destination file. The caller owns cleanup. */
    static Map<String, File> unpack(File source, File outputDir) throws IOException {
        // Insertion order follows the archive, and the map's size numbers the destination files,
        // so the third regular file becomes entry-2.
        Map<String, File> unpacked = new LinkedHashMap<>();
        long archive = Archive.readNew();
        try {
            Archive.readSupportFormatZip(archive);
            Archive.readSupportFormat7zip(archive);
            Archive.readSupportFormatRar(archive);
            Archive.readSupportFormatRar5(archive);
            Archive.readSupportFormatTar(archive);
            open(archive, source);

            ByteBuffer direct = ByteBuffer.allocateDirect(65_536);
            byte[] copy = new byte[direct.capacity()];
            // readNextHeader returns 0 once the archive has no more entries.
            for (long entry; (entry = Archive.readNextHeader(archive)) != 0; ) {
                if (ArchiveEntry.isEncrypted(entry)) {
                    throw new IOException("Password-protected mod archive");
                }
                int type = ArchiveEntry.filetype(entry);
                if (type == AE_IFDIR) continue;
                // Hard links and any non-regular type, such as symlinks or devices, abort the
                // whole unpack instead of being skipped.
                if (type != AE_IFREG || ArchiveEntry.hardlinkIsSet(entry)) {
                    throw new IOException("Mod archive contains a link or special file");
                }

                String name = ArchiveEntry.pathnameUtf8(entry);
                if (name == null) {
                    // The fallback uses a fresh decoder, which throws a CharacterCodingException,
                    // an IOException, on malformed bytes rather than replacing them.
                    byte[] raw = ArchiveEntry.pathname(entry);
                    if (raw == null) {
                        throw new IOException("Unreadable archive filename");
                    }
                    name = StandardCharsets.UTF_8.newDecoder()
                            .decode(ByteBuffer.wrap(raw)).toString();
                }
                // The path is normalised before it is checked, so "./a\b.txt" is both checked and
                // keyed as "a/b.txt".
                name = name.replace('\\', '/');
                while (name.startsWith("./")) name = name.substring(2);
                if (name.startsWith("__MACOSX/") || name.endsWith("/.DS_Store")) continue;
                // A limit of -1 keeps trailing empty parts, so "dir/", "a//b" and a leading slash
                // fail the empty-part test, alongside ".", ".." and any part containing a colon.
                for (String part : name.split("/", -1)) {
                    if (part.isEmpty() || part.equals(".") || part.equals("..")
                            || part.indexOf(':') >= 0) {
                        throw new IOException("Invalid archive path: " + name);
                    }
                }

                // Destination names come only from the count, never from the archive path, so an
                // entry's name cannot decide where its data is written.
                File copyDest = new File(outputDir, "entry-" + unpacked.size());
                if (unpacked.put(name, copyDest) != null) {
                    throw new IOException("Duplicate archive path: " + name);
                }
                try (OutputStream out = new FileOutputStream(copyDest)) {
                    for (int read; ; ) {
                        direct.clear();
                        Archive.readData(archive, direct);
                        // readData writes into direct and advances its position; a position still
                        // at 0 after clear means this entry has no more data.
                        if ((read = direct.position()) == 0) break;
                        direct.flip();
                        direct.get(copy, 0, read);
                        out.write(copy, 0, read);
                    }
                }
                // This check runs only when the header records a size; a shorter copy means the
                // entry's data was truncated.
                if (ArchiveEntry.sizeIsSet(entry)
                        && ArchiveEntry.size(entry) != copyDest.length()) {
                    throw new IOException("Incomplete archive entry: " + name);
                }
            }
        } finally {
            Archive.free(archive);
        }
        // This is thrown after the handle is freed, for example when an archive holds only
        // directories or __MACOSX and .DS_Store entries.
        if (unpacked.isEmpty()) throw new IOException("Empty or unsupported mod archive");
        return unpacked;
    }

    /** Decompresses a single compressed stream (read in raw format) into the destination. */
    static void zstd(File source, File destination) throws IOException {
        long archive = Archive.readNew();
        try (OutputStream out = new FileOutputStream(destination)) {
            Archive.readSupportFormatRaw(archive);
            open(archive, source);
            // The raw format presents the decompressed stream as one entry, so a missing header
            // means there is nothing to read.
            if (Archive.readNextHeader(archive) == 0) {
                throw new EOFException("Empty Zstandard frame");
            }

            ByteBuffer direct = ByteBuffer.allocateDirect(65_536);
            byte[] copy = new byte[direct.capacity()];
            for (int read; ; ) {
                direct.clear();
                Archive.readData(archive, direct);
                if ((read = direct.position()) == 0) break;
                direct.flip();
                direct.get(copy, 0, read);
                out.write(copy, 0, read);
            }
        } finally {
            Archive.free(archive);
        }
    }

    /** Reads the first {@code bytes} decompressed bytes; fails if the stream is shorter. */
    static byte[] zstdPrefix(File source, int bytes) throws IOException {
        long archive = Archive.readNew();
        try {
            Archive.readSupportFormatRaw(archive);
            open(archive, source);
            if (Archive.readNextHeader(archive) == 0) {
                throw new EOFException("Empty Zstandard frame");
            }

            // The buffer holds exactly the requested number of bytes. Every readData call must
            // advance its position, and a call that adds nothing means the stream ended early.
            ByteBuffer direct = ByteBuffer.allocateDirect(bytes);
            while (direct.hasRemaining()) {
                int before = direct.position();
                Archive.readData(archive, direct);
                if (direct.position() == before) {
                    throw new EOFException("Incomplete Zstandard payload");
                }
            }
            byte[] header = new byte[bytes];
            direct.flip();
            direct.get(header);
            return header;
        } finally {
            Archive.free(archive);
        }
    }
}
