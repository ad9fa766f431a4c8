// A STAND-IN. The game's real save layouts and Steam's real encryption are in no file
// here, so this class defines one plain format of its own and does the real work on it:
// reading, writing, encrypting, decrypting and filling. It has only what SaveFiles uses.
//
// A file is a header, then records. The header:
//   0..4   the magic "SVD1"
//   4..8   the release the file is from (RELEASE for this one), u32 LE
//   8..12  the kind, u32 LE:
//          1 Switch file                 header 12
//          2 Steam album file (SS<n>_)   header 24; 12..16 zero, 16..24 the account, u64 LE
//          3 plain Steam file            header 12
//          4 encrypted Steam file        header 16; 12..16 the flags word, then 16 bytes of
//                                        nonce, then AES/CTR of CHECK and the records
// A record: u16 LE name length, UTF-8 name, u32 LE data length, data.
// The Steam key is SHA-256 over the curve's table and the account (u64 LE).

package io.github.lanberen.mhriseport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The save files' layout: the header, the records, and the Steam encryption. */
final class SaveData {

    /** The three slot files. */
    static final String[] SLOTS = {"data001Slot.bin", "data002Slot.bin", "data003Slot.bin"};

    private static final byte[] MAGIC = {'S', 'V', 'D', '1'};

    /** The release this app's saves are from. */
    private static final int RELEASE = 13;

    private static final int SWITCH = 1, STEAM_ALBUM = 2, STEAM_PLAIN = 3, STEAM_ENCRYPTED = 4;

    /** Encrypted in front of the records, so a wrong key shows in the first block. */
    private static final byte[] CHECK = {'C', 'I', 'T', 'R', 'U', 'S', 'O', 'K'};

    /** Where an encrypted file's nonce and its encrypted part start. */
    private static final int NONCE = 16, SEALED = 32;

    /** Records only the Switch's files have. */
    private static final String[] SWITCH_ONLY = {"switch_profile"};

    /** The first 64-bit Steam ID; a 32-bit account number is added to it. */
    private static final long STEAM_BASE = 76561197960265728L;

    private SaveData() {}

    static boolean slot(String name) {
        return Arrays.asList(SLOTS).contains(name);
    }

    /** The 64-bit Steam ID a typed or found account stands for, or 0 for none. */
    static long steamId(String text) {
        if (text == null || text.trim().isEmpty()) return 0;
        long n;
        try {
            n = Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
        if (n <= 0) return 0;
        return n < (1L << 32) ? STEAM_BASE + n : n;
    }

    static int le32(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16
                | (b[at + 3] & 0xff) << 24;
    }

    static long le64(byte[] b, int at) {
        return (le32(b, at) & 0xffffffffL) | (long) le32(b, at + 4) << 32;
    }

    private static void put32(byte[] b, int at, int v) {
        for (int i = 0; i < 4; i++) b[at + i] = (byte) (v >>> 8 * i);
    }

    private static void put64(byte[] b, int at, long v) {
        for (int i = 0; i < 8; i++) b[at + i] = (byte) (v >>> 8 * i);
    }

    // ------------------------------------------------------------------
    // Records
    // ------------------------------------------------------------------

    /** One record: a name and its bytes. */
    static final class Root {
        final String name;
        final byte[] data;

        Root(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    /** The records after a header of {@code offset} bytes. */
    static List<Root> parse(byte[] bytes, int offset) throws IOException {
        if (offset > bytes.length) throw new IOException("that save is cut short");
        List<Root> roots = new ArrayList<>();
        int at = offset;
        while (at < bytes.length) {
            if (bytes.length - at < 2) throw new IOException("that save is cut short");
            int nameLength = bytes[at] & 0xff | (bytes[at + 1] & 0xff) << 8;
            at += 2;
            if (bytes.length - at < nameLength + 4L) throw new IOException("that save is cut short");
            String name = new String(bytes, at, nameLength, StandardCharsets.UTF_8);
            at += nameLength;
            long length = le32(bytes, at) & 0xffffffffL;
            at += 4;
            if (bytes.length - at < length) throw new IOException("that save is cut short");
            roots.add(new Root(name, Arrays.copyOfRange(bytes, at, at + (int) length)));
            at += (int) length;
        }
        return roots;
    }

    /** The records after {@code header} zero bytes, for a builder to fill in the header. */
    static byte[] write(List<Root> roots, int header) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[header], 0, header);
        byte[] four = new byte[4];
        for (Root root : roots) {
            byte[] name = root.name.getBytes(StandardCharsets.UTF_8);
            out.write(name.length);
            out.write(name.length >>> 8);
            out.write(name, 0, name.length);
            put32(four, 0, root.data.length);
            out.write(four, 0, 4);
            out.write(root.data, 0, root.data.length);
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------------
    // The builders: each fills in the header of a body from write()
    // ------------------------------------------------------------------

    private static byte[] header(byte[] body, int kind) {
        System.arraycopy(MAGIC, 0, body, 0, 4);
        put32(body, 4, RELEASE);
        put32(body, 8, kind);
        return body;
    }

    /** A Switch file, from a body written after 12 header bytes. */
    static byte[] switchFile(String name, byte[] body) {
        // The Switch's header is the same for every file, so the name is not stored.
        return header(body, SWITCH);
    }

    /** A Steam album file, from a body written after 24 header bytes. */
    static byte[] steamSs1File(byte[] body, long account) {
        header(body, STEAM_ALBUM);
        put32(body, 12, 0);
        put64(body, 16, account);
        return body;
    }

    /** An unencrypted Steam file, from a body written after 12 header bytes. */
    static byte[] plainFile(byte[] body) {
        return header(body, STEAM_PLAIN);
    }

    /** A Steam file encrypted for the account and curve, from a body written after 16 bytes. */
    static byte[] steamFile(byte[] body, long account, Citrus citrus, int curve)
            throws IOException {
        byte[] plain = new byte[CHECK.length + body.length - 16];
        System.arraycopy(CHECK, 0, plain, 0, CHECK.length);
        System.arraycopy(body, 16, plain, CHECK.length, body.length - 16);
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        byte[] sealed = crypt(citrus.key(curve, account), nonce, plain, plain.length);

        byte[] out = new byte[SEALED + sealed.length];
        header(out, STEAM_ENCRYPTED);
        put32(out, 12, 0);
        System.arraycopy(nonce, 0, out, NONCE, 16);
        System.arraycopy(sealed, 0, out, SEALED, sealed.length);
        return out;
    }

    /** AES/CTR over the first {@code length} bytes; the same call encrypts and decrypts. */
    private static byte[] crypt(byte[] key, byte[] nonce, byte[] bytes, int length) {
        try {
            Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(nonce));
            return aes.doFinal(bytes, 0, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The curve tables the Steam keys are made from. */
    static final class Citrus {
        private static final int CURVES = 128;
        private final byte[] tables;

        Citrus(byte[] tables) throws IOException {
            if (tables.length == 0 || tables.length % CURVES != 0)
                throw new IOException("the curve tables are damaged");
            this.tables = tables;
        }

        /** The key for an account on one curve. */
        private byte[] key(int curve, long account) throws IOException {
            if (curve < 0 || curve >= CURVES) throw new IOException("there's no curve " + curve);
            int size = tables.length / CURVES;
            byte[] id = new byte[8];
            put64(id, 0, account);
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update(tables, curve * size, size);
                return sha.digest(id);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ------------------------------------------------------------------
    // Opening
    // ------------------------------------------------------------------

    /** A file as read. */
    static final class Opened {
        final String name;
        final boolean steam;
        /** A Switch file from another release. */
        final boolean foreign;
        /** The curve it was decrypted with, or -1. */
        final int curve;
        /** The account from its header or its key, or 0. */
        final long steamId;
        /** The Steam header's flags word, or 0. */
        final int flags;
        final List<Root> roots;
        /** The decoded file and the key it was decrypted with, until drop(). */
        private byte[] decoded;
        private byte[] key;

        private Opened(String name, boolean steam, boolean foreign, int curve, long steamId,
                       int flags, byte[] decoded, int offset, byte[] key) throws IOException {
            this.name = name;
            this.steam = steam;
            this.foreign = foreign;
            this.curve = curve;
            this.steamId = steamId;
            this.flags = flags;
            this.decoded = decoded;
            this.key = key;
            try {
                this.roots = parse(decoded, offset);
            } catch (IOException e) {
                throw new IOException(name + " is cut short or damaged");
            }
        }

        List<Root> roots() {
            return roots;
        }

        /** Lets go of the decoded bytes and the key; the records stay. */
        void drop() {
            if (key != null) Arrays.fill(key, (byte) 0);
            key = null;
            decoded = null;
        }
    }

    /**
     * Reads a file of any kind. An encrypted Steam file is tried with each account in
     * {@code ids} on every curve, first on {@code curve} when it is 0 or more: a curve belongs
     * to the file, not the app.
     */
    static Opened open(String name, byte[] data, long[] ids, Citrus citrus, int curve)
            throws IOException {
        if (data.length < 12) throw new IOException(name + " is too short to be a save");
        if (!Arrays.equals(Arrays.copyOf(data, 4), MAGIC))
            throw new IOException(name + " isn't a save this app knows");
        int kind = le32(data, 8);
        switch (kind) {
            case SWITCH:
                return new Opened(name, false, le32(data, 4) != RELEASE, -1, 0, 0, data, 12, null);
            case STEAM_PLAIN:
                return new Opened(name, true, false, -1, 0, 0, data, 12, null);
            case STEAM_ALBUM:
                if (data.length < 24) throw new IOException(name + " is too short to be a save");
                return new Opened(name, true, false, -1, le64(data, 16), 0, data, 24, null);
            case STEAM_ENCRYPTED:
                if (data.length < SEALED + CHECK.length)
                    throw new IOException(name + " is too short to be a save");
                return decrypt(name, data, ids, citrus, curve);
            default:
                throw new IOException(name + " isn't a save this app knows");
        }
    }

    private static Opened decrypt(String name, byte[] data, long[] ids, Citrus citrus, int curve)
            throws IOException {
        if (ids.length == 0 || citrus == null)
            throw new IOException(name + " is encrypted; type the Steam account it belongs to");
        byte[] nonce = Arrays.copyOfRange(data, NONCE, SEALED);
        byte[] sealed = Arrays.copyOfRange(data, SEALED, data.length);
        for (long id : ids) {
            // Every curve once, the given one (or 0 when none is) first.
            for (int k = 0; k < Citrus.CURVES; k++) {
                int c = (Math.max(curve, 0) + k) % Citrus.CURVES;
                byte[] key = citrus.key(c, id);
                // Only the first block is decrypted to test the key.
                byte[] head = crypt(key, nonce, sealed, Math.min(16, sealed.length));
                if (!Arrays.equals(Arrays.copyOf(head, CHECK.length), CHECK)) continue;
                byte[] plain = crypt(key, nonce, sealed, sealed.length);
                return new Opened(name, true, false, c, id, le32(data, 12), plain,
                        CHECK.length, key);
            }
        }
        StringBuilder tried = new StringBuilder();
        for (long id : ids) tried.append(tried.length() == 0 ? "" : ", ").append(id);
        throw new IOException(name + " doesn't decrypt with the Steam account"
                + (ids.length > 1 ? "s " : " ") + tried + "; type the one it belongs to");
    }

    // ------------------------------------------------------------------
    // Filling one release's records into the other's layout
    // ------------------------------------------------------------------

    /** What a fill carried over and what it left out. */
    static final class Counts {
        int carried;
        int leftOut;
    }

    /**
     * The records for the other release. With a template: the template's records in its
     * order, each taken from {@code roots} where that has one of the same name. Without one:
     * {@code roots} less the records only the other release has. The stand-in's records are
     * the same in every file, so {@code name} changes nothing here.
     */
    static List<Root> fill(List<Root> template, List<Root> roots, String name, boolean toSwitch,
                           Counts counts) {
        List<Root> out = new ArrayList<>();
        if (template == null) {
            Set<String> switchOnly = new HashSet<>(Arrays.asList(SWITCH_ONLY));
            for (Root root : roots) {
                boolean otherSide = toSwitch ? SteamDefaults.pcOnly(root.name)
                        : switchOnly.contains(root.name);
                if (otherSide) {
                    counts.leftOut++;
                } else {
                    out.add(root);
                    counts.carried++;
                }
            }
            return out;
        }
        Map<String, Root> given = new LinkedHashMap<>();
        for (Root root : roots) given.putIfAbsent(root.name, root);
        Set<String> wanted = new HashSet<>();
        for (Root slot : template) {
            wanted.add(slot.name);
            Root mine = given.get(slot.name);
            if (mine != null) counts.carried++;
            out.add(mine != null ? mine : slot);
        }
        for (Root root : roots) if (!wanted.contains(root.name)) counts.leftOut++;
        return out;
    }
}
