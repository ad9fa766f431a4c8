/*
 * Reads an archive entry's fields by turning its handle into a pointer and calling the system's
 * libarchive through JNA, copying C strings into Java bytes.
 */
package me.zhanghai.android.libarchive;

import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;

/** Stand-in for libarchive-android's entry accessors, handed to the system's libarchive (see
 *  {@link Archive}). */
public final class ArchiveEntry {
    private ArchiveEntry() {}

    private static Pointer entry(long entry) { return Archive.pointer(entry); }

    public static boolean isEncrypted(long entry) {
        return Archive.Lib.C.archive_entry_is_encrypted(entry(entry)) != 0;
    }

    public static int filetype(long entry) {
        return Archive.Lib.C.archive_entry_filetype(entry(entry));
    }

    public static boolean hardlinkIsSet(long entry) {
        return Archive.Lib.C.archive_entry_hardlink(entry(entry)) != null;
    }

    public static String pathnameUtf8(long entry) {
        byte[] name = bytes(Archive.Lib.C.archive_entry_pathname_utf8(entry(entry)));
        return name == null ? null : new String(name, StandardCharsets.UTF_8);
    }

    public static byte[] pathname(long entry) {
        return bytes(Archive.Lib.C.archive_entry_pathname(entry(entry)));
    }

    public static boolean sizeIsSet(long entry) {
        return Archive.Lib.C.archive_entry_size_is_set(entry(entry)) != 0;
    }

    public static long size(long entry) {
        return Archive.Lib.C.archive_entry_size(entry(entry));
    }

    /** A C string's bytes, or null for a null pointer. */
    private static byte[] bytes(Pointer string) {
        if (string == null) return null;
        int length = 0;
        while (string.getByte(length) != 0) length++;
        return string.getByteArray(0, length);
    }
}
