/*
 * Builds small pak files in a temporary folder and checks that RisePak reads their entry tables
 * and unpacks each entry. The pak helper writes a header, an entry table and the packed bytes in
 * that order. One test extracts stored, raw-deflated and zstd entries and reads their prefixes.
 * The other checks that entries with wrong sizes, unknown compression or unknown flags are
 * refused, and that a failed extract leaves no temporary files.
 */
package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.github.luben.zstd.Zstd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The game's paks store entries plain, raw-deflated or zstd-compressed; the PC conversion reads
 *  its base entries through all three. */
public class RisePakTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static final byte[] DATA = "natives/NSW/some/resource, natives/NSW/some/resource".getBytes();

    private static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The true argument drops the zlib header and checksum, which gives the raw deflate stream
        // that flag 1 entries hold; 9 is the strongest compression level.
        try (DeflaterOutputStream d = new DeflaterOutputStream(out, new Deflater(9, true))) {
            d.write(data);
        }
        return out.toByteArray();
    }

    /** A pak of {hash, flags, size, packed bytes} entries. */
    private File pak(List<Object[]> entries) throws IOException {
        // The pak is laid out as a 16-byte header, then one 48-byte record per entry, then the
        // packed bytes in entry order, so the first entry's data starts right after the table: for
        // three entries that is 16 + 3 * 48 = 160.
        int offset = 16 + 48 * entries.size(), total = offset;
        for (Object[] e : entries) total += ((byte[]) e[3]).length;
        ByteBuffer b = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
        // The header holds the magic, the value 4, the entry count and a zero, each written as a
        // little-endian int.
        b.putInt(RisePak.MAGIC).putInt(4).putInt(entries.size()).putInt(0);
        for (Object[] e : entries) {
            byte[] packed = (byte[]) e[3];
            // Record fields in order: hash, data offset, packed length, unpacked size, flags, then
            // eight zero bytes; e[2] is written before e[1].
            b.putLong((long) e[0]).putLong(offset).putLong(packed.length).putLong((long) e[2])
                    .putLong((long) e[1]).putLong(0);
            offset += packed.length;
        }
        for (Object[] e : entries) b.put((byte[]) e[3]);
        File f = tmp.newFile();
        Files.write(f.toPath(), b.array());
        return f;
    }

    @Test
    public void storedDeflatedAndZstdEntriesUnpack() throws IOException {
        long n = DATA.length;
        // Flags 0, 1 and 2 mark stored, raw-deflated and zstd entries, and each declares the same
        // unpacked size n.
        File pak = pak(Arrays.asList(new Object[]{1L, 0L, n, DATA}, new Object[]{2L, 1L, n, deflate(DATA)},
                new Object[]{3L, 2L, n, Zstd.compress(DATA)}));
        for (RisePak.Entry entry : RisePak.entries(pak).values()) {
            File out = tmp.newFile();
            entry.extract(out);
            assertArrayEquals(DATA, Files.readAllBytes(out.toPath()));
            // prefix(7, ...) must give back just the first seven unpacked bytes, whatever the
            // compression.
            assertArrayEquals(Arrays.copyOf(DATA, 7), entry.prefix(7, tmp.newFile()));
        }
    }

    @Test
    public void damagedEncryptedOrUnknownEntriesAreRefused() throws IOException {
        long n = DATA.length;
        // Entry 1 claims one byte more than its deflate stream yields and entry 2 one byte fewer
        // than its zstd data holds; flags 3 and 0x10 are not among the handled kinds.
        File pak = pak(Arrays.asList(new Object[]{1L, 1L, n + 1, deflate(DATA)}, new Object[]{2L, 2L, n - 1, Zstd.compress(DATA)},
                new Object[]{3L, 3L, n, DATA}, new Object[]{4L, 0x10L, n, DATA}));
        // Messages are matched by position, so this relies on values() returning entries in the
        // order they were written.
        String[] says = {"Damaged entry", "Damaged entry", "Unknown PAK compression", "Encrypted or unknown entry"};
        int i = 0;
        for (RisePak.Entry entry : RisePak.entries(pak).values()) {
            File out = tmp.newFile();
            try {
                entry.extract(out);
                fail(says[i]);
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(says[i++]));
            }
            // Every temporary file sits in the same root folder, so this checks that a failed
            // extract leaves no .packed file behind there.
            assertEquals(0, out.getParentFile().list((d, name) -> name.endsWith(".packed")).length);
        }
    }
}
