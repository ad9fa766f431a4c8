/*
 * Each reader is handled as a long holding the native pointer's address, which every call turns
 * back into a Pointer. A caller creates it with readNew, adds filters and formats, opens a file,
 * then alternates readNextHeader and readData until readNextHeader gives 0, and finally frees it.
 * check throws only for results below ARCHIVE_WARN, so warnings come back to the caller unchanged.
 * Lib.C loads once, trying the plain library name before the versioned file name.
 */
package me.zhanghai.android.libarchive;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for libarchive-android's Java API, whose native part is built for Android only. It has
 * just the members this app calls and hands each to the system's libarchive (Debian's
 * libarchive13, libarchive.so.13) through JNA. A libarchive error becomes an IOException with
 * libarchive's message.
 */
public final class Archive {
    private static final int ARCHIVE_EOF = 1;
    private static final int ARCHIVE_WARN = -20;
    private static final int ARCHIVE_FATAL = -30;

    interface Lib extends Library {
        Lib C = load();

        Pointer archive_read_new();
        int archive_read_free(Pointer a);
        String archive_error_string(Pointer a);
        int archive_read_set_options(Pointer a, String options);
        int archive_read_support_filter_all(Pointer a);
        int archive_read_support_format_zip(Pointer a);
        int archive_read_support_format_7zip(Pointer a);
        int archive_read_support_format_rar(Pointer a);
        int archive_read_support_format_rar5(Pointer a);
        int archive_read_support_format_tar(Pointer a);
        int archive_read_support_format_raw(Pointer a);
        int archive_read_open_filename(Pointer a, byte[] fileName, long blockSize);
        int archive_read_next_header(Pointer a, PointerByReference entry);
        long archive_read_data(Pointer a, Pointer buffer, long size);

        int archive_entry_is_encrypted(Pointer e);
        int archive_entry_filetype(Pointer e);
        Pointer archive_entry_hardlink(Pointer e);
        Pointer archive_entry_pathname_utf8(Pointer e);
        Pointer archive_entry_pathname(Pointer e);
        int archive_entry_size_is_set(Pointer e);
        long archive_entry_size(Pointer e);
    }

    private static Lib load() {
        try {
            return Native.load("archive", Lib.class);
        } catch (UnsatisfiedLinkError e) {
            return Native.load("libarchive.so.13", Lib.class);
        }
    }

    private Archive() {}

    static Pointer pointer(long address) { return new Pointer(address); }

    private static int check(long archive, int result) throws IOException {
        if (result < ARCHIVE_WARN) {
            String message = Lib.C.archive_error_string(pointer(archive));
            throw new IOException(message != null ? message : "libarchive error " + result);
        }
        return result;
    }

    public static long readNew() throws IOException {
        Pointer archive = Lib.C.archive_read_new();
        if (archive == null) throw new IOException("libarchive: out of memory");
        return Pointer.nativeValue(archive);
    }

    public static void setCharset(long archive, byte[] charset) throws IOException {
        // A reader whose formats take no header charset (raw) answers that the option is unknown,
        // which is no error here.
        int result = Lib.C.archive_read_set_options(pointer(archive),
                "hdrcharset=" + new String(charset, StandardCharsets.US_ASCII));
        if (result <= ARCHIVE_FATAL) check(archive, result);
    }

    public static void readSupportFilterAll(long archive) throws IOException {
        check(archive, Lib.C.archive_read_support_filter_all(pointer(archive)));
    }

    public static void readSupportFormatZip(long archive) throws IOException {
        check(archive, Lib.C.archive_read_support_format_zip(pointer(archive)));
    }

    public static void readSupportFormat7zip(long archive) throws IOException {
        check(archive, Lib.C.archive_read_support_format_7zip(pointer(archive)));
    }

    public static void readSupportFormatRar(long archive) throws IOException {
        check(archive, Lib.C.archive_read_support_format_rar(pointer(archive)));
    }

    public static void readSupportFormatRar5(long archive) throws IOException {
        check(archive, Lib.C.archive_read_support_format_rar5(pointer(archive)));
    }

    public static void readSupportFormatTar(long archive) throws IOException {
        check(archive, Lib.C.archive_read_support_format_tar(pointer(archive)));
    }

    public static void readSupportFormatRaw(long archive) throws IOException {
        check(archive, Lib.C.archive_read_support_format_raw(pointer(archive)));
    }

    public static void readOpenFileName(long archive, byte[] fileName, long blockSize) throws IOException {
        check(archive, Lib.C.archive_read_open_filename(pointer(archive),
                Arrays.copyOf(fileName, fileName.length + 1), blockSize));
    }

    /** The next entry, or 0 at the end of the archive. */
    public static long readNextHeader(long archive) throws IOException {
        PointerByReference entry = new PointerByReference();
        if (check(archive, Lib.C.archive_read_next_header(pointer(archive), entry)) == ARCHIVE_EOF)
            return 0;
        return Pointer.nativeValue(entry.getValue());
    }

    /** Fills the direct buffer from its position and moves the position on by what was read. */
    public static void readData(long archive, ByteBuffer buffer) throws IOException {
        Pointer at = Native.getDirectBufferPointer(buffer).share(buffer.position());
        long read = Lib.C.archive_read_data(pointer(archive), at, buffer.remaining());
        if (read < 0) check(archive, (int) Math.min(read, ARCHIVE_FATAL));
        buffer.position(buffer.position() + (int) read);
    }

    public static void free(long archive) throws IOException {
        check(archive, Lib.C.archive_read_free(pointer(archive)));
    }
}
