package io.github.lanberen.mhriseport;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The shader pack's file side: read it, install it, clear it, find the finished-warm-up marker. */
final class ShaderPack {
  private static final int CONTROL = 2176;
  static final String NAME = "rise_shaders.pack";
  static final String DONE = "spirv_warm.done";

  static final class Info {
    int shaders;
    int computes;
    int warm;
    long bytes;
  }

  private ShaderPack() {}

  /** The pack's shader counts, or null if the file isn't a valid pack. */
  static Info read(File file) {
    // Header is "RSPK", version 1, then the entry count as an unsigned 32-bit value. Files under
    // 12 bytes are rejected.
    try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
      if (raf.length() < 12) return null;
      byte[] head = new byte[16];
      raf.readFully(head, 0, 12);
      ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
      if (!new String(head, 0, 4, StandardCharsets.US_ASCII).equals("RSPK") || h.getInt(4) != 1)
        return null;
      long count = h.getInt(8) & 0xffffffffL;
      Info info = new Info();
      long pos = 12;
      for (long i = 0; i < count; i++) {
        if (pos + 16 > raf.length()) return null;
        raf.seek(pos);
        // The 16-byte buffer is reused: type at 8, code length at 12.
        raf.readFully(head);
        int type = h.getInt(8);
        long len = h.getInt(12) & 0xffffffffL;
        // Each entry: a 16-byte header, a fixed control block, then the code.
        pos += 16 + CONTROL + len;
        // Only types 0 to 5 pass. One entry with 100 code bytes ends at 12 + 16 + 2176 + 100 =
        // 2304.
        if (type < 0 || type > 5 || pos > raf.length()) return null;
        info.shaders++;
        // Only compute shaders of 8192 bytes or more count for the warm-up.
        if (type == 5) {
          info.computes++;
          if (len >= 8192) info.warm++;
        }
      }
      // Any bytes after the last entry make the file invalid.
      if (pos != raf.length()) return null;
      info.bytes = raf.length();
      return info;
    } catch (IOException e) {
      return null;
    }
  }

  /** Reads what's installed in the profile dir, or null without it. */
  static Info installed(File profileDir) {
    File pack = new File(profileDir, NAME);
    if (!pack.isFile()) return null;
    return read(pack);
  }

  /** Shaders the warm-up has finished compiling: one 8-byte entry per finished shader. */
  static long done(File profileDir) {
    // A missing marker has length 0, so this gives 0.
    return new File(profileDir, DONE).length() / 8;
  }

  static String describe(Info info) {
    return String.format(
        Locale.ROOT,
        "%d shaders (%.0f MB), %d for the warm-up",
        info.shaders,
        info.bytes / 1048576.0,
        info.warm);
  }

  /** Copies the picked file (a zip is unwrapped to its inner .pack) into place. */
  static String install(ContentResolver cr, Uri uri, File profileDir) throws IOException {
    File temp = new File(profileDir, NAME + ".import");
    try (InputStream raw = cr.openInputStream(uri)) {
      if (raw == null) throw new IOException("can't open the file");
      BufferedInputStream in = new BufferedInputStream(raw);
      // Peeks four bytes and rewinds; "PK" marks a zip.
      in.mark(4);
      byte[] magic = new byte[4];
      int got = in.read(magic);
      in.reset();
      if (got == 4 && magic[0] == 'P' && magic[1] == 'K') {
        ZipInputStream zip = new ZipInputStream(in);
        ZipEntry entry;
        while ((entry = zip.getNextEntry()) != null) {
          // The first non-directory entry ending in .pack, in any letter case, is copied. Later
          // ones are ignored.
          if (!entry.isDirectory() && entry.getName().toLowerCase(Locale.ROOT).endsWith(".pack"))
            break;
        }
        if (entry == null) throw new IOException("no .pack file in that zip");
        Files.copy(zip, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
      } else {
        Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    // Checks run on the temp copy, so a rejected file never replaces the installed pack.
    Info info = read(temp);
    if (info == null) {
      temp.delete();
      throw new IOException("not a shader pack (make one with tools/rise_shader_pack.py)");
    }
    if (info.warm == 0) {
      temp.delete();
      throw new IOException("that pack has no compute shaders to warm up");
    }
    Files.move(temp.toPath(), new File(profileDir, NAME).toPath(),
        StandardCopyOption.REPLACE_EXISTING);
    // A new pack needs its own warm-up.
    new File(profileDir, DONE).delete();
    return describe(info) + ". The warm-up starts a minute after the next start.";
  }

  /** Returns whether a pack was removed. The done marker goes too. */
  static boolean remove(File profileDir) {
    // The marker is deleted even when no pack exists. The result reports only the pack.
    new File(profileDir, DONE).delete();
    return new File(profileDir, NAME).delete();
  }
}
