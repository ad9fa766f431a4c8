/*
 * Rewrites a PC texture file whose header marks it linear as a TEX.28 file laid out in 512-byte
 * GOBs. convert checks the 40-byte header through mips and unit, then picks the output mip range
 * and the GOB height, depth and width exponents, either from a supplied native header or from
 * fixed rules. It writes the output header and a zeroed mip table, swizzles each kept mip from a
 * read-only mapping of the source, and finally rewrites the table with each mip's offset and
 * sizes. The static counter bigger counts native headers set aside because no PC mip fits inside
 * them.
 */
package io.github.lanberen.mhriseport;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;

/** Converts raw PC texture payloads to TEX.28 payloads using the matching NS layout. */
final class RiseTexture {
  /**
   * Both headers are 40 bytes and the mip table follows at once, so a source mip offset must lie
   * past HEADER plus that table.
   */
  private static final int HEADER = 40;
  private static final int MAGIC = 0x00584554;
  /**
   * Without a native header, a 2D texture whose larger side exceeds CUSTOM_TEXTURE_THRESHOLD
   * starts at its first mip no larger than this on either side.
   */
  private static final int CUSTOM_TEXTURE_LIMIT = 512;
  private static final int CUSTOM_TEXTURE_THRESHOLD = 4096;
  /**
   * Counts the calls in which a native header was ignored because no PC mip fit within its width
   * and height.
   */
  static int bigger;

  private static int readUnsignedShort(ByteBuffer b, int position) {
    return Short.toUnsignedInt(b.getShort(position));
  }

  /**
   * Returns byte 15 divided by 16, so 160 gives 10 mips; version 30 is accepted only with a depth
   * above 1, and any zero size, layer count or mip byte throws.
   */
  private static int mips(ByteBuffer b) throws IOException {
    int mipField = Byte.toUnsignedInt(b.get(15));
    if (b.getInt(0) != MAGIC
        || (b.getInt(4) != 28 && (b.getInt(4) != 30 || readUnsignedShort(b, 12) <= 1))
        || readUnsignedShort(b, 12) == 0
        || b.get(14) == 0
        || readUnsignedShort(b, 8) == 0
        || readUnsignedShort(b, 10) == 0
        || mipField == 0
        || mipField % 16 != 0) {
      throw new IOException("Unsupported Rise TEX header");
    }
    return mipField / 16;
  }

  /**
   * Bytes per addressing unit. Formats 28, 29 and 10 use one pixel, the rest a 4x4 block, matching
   * blockPixels in convert.
   */
  private static int unit(int format) throws IOException {
    if (format == 10
        || format == 71
        || format == 72
        || format == 80
        || format == 81) return 8;
    if (format == 74
        || format == 75
        || format == 77
        || format == 78
        || format == 83
        || format == 84
        || format == 95
        || format == 96
        || format == 98
        || format == 99) return 16;
    if (format == 28 || format == 29) return 4;
    throw new IOException("Unsupported PC texture format " + format);
  }

  /**
   * Ceiling division for positive values: div(10, 4) is 3.
   */
  private static int div(int value, int divisor) {
    return (value + divisor - 1) / divisor;
  }

  /**
   * Log2 of the GOBs needed to cover the rows, capped at 4: 20 rows give div 3, so 2; 8 rows give
   * 0; 256 rows would give 5 but are capped to 4.
   */
  private static int logHeight(int blocks) {
    return Math.min(4, 32 - Integer.numberOfLeadingZeros(div(blocks, 8) - 1));
  }

  /**
   * True when any mip of the chain is no larger than the limits on both sides; convert uses it to
   * decide whether a native header can be kept.
   */
  private static boolean fits(
      int width, int height, int mipCount, int maxWidth, int maxHeight) {
    for (int mip = 0; mip < mipCount; mip++) {
      if (Math.max(1, width >> mip) <= maxWidth && Math.max(1, height >> mip) <= maxHeight) {
        return true;
      }
    }
    return false;
  }

  /**
   * For a 2048x1024 texture with limits 512x512, mip 2 gives 512x256 and is returned; throws if
   * even the last mip is too large.
   */
  private static int firstFittingMip(
      int width, int height, int mipCount, int maxWidth, int maxHeight) throws IOException {
    for (int mip = 0; mip < mipCount; mip++) {
      if (Math.max(1, width >> mip) <= maxWidth && Math.max(1, height >> mip) <= maxHeight) {
        return mip;
      }
    }
    throw new IOException(
        "No mip fits "
            + maxWidth
            + 'x'
            + maxHeight
            + " in "
            + width
            + 'x'
            + height
            + " PC texture; export the texture with a full mip chain");
  }

  /**
   * nativeHeader, when given, must hold at least 40 bytes, since offsets 8 to 39 are read or
   * copied; with exactNative a PC mip must match its width and height exactly. The output file is
   * emptied first.
   */
  static void convert(File input, File output, byte[] nativeHeader, boolean exactNative)
      throws IOException {
    try (RandomAccessFile source = new RandomAccessFile(input, "r");
        RandomAccessFile target = new RandomAccessFile(output, "rw")) {
      byte[] header = new byte[HEADER];
      source.readFully(header);
      ByteBuffer raw = RisePak.le(header);
      int mipCount = mips(raw);
      int width = readUnsignedShort(raw, 8), height = readUnsignedShort(raw, 10);
      int format = raw.getInt(16);
      int unitBytes = unit(format);
      // The PC header must carry -1 here; the output header gets 1 in its place.
      if (raw.getInt(20) != -1) throw new IOException("Expected a linear PC texture");
      int arrayCount = Byte.toUnsignedInt(header[14]);
      byte[] nativeData = nativeHeader;
      int nativeDepth = readUnsignedShort(raw, 12);
      // Only 2D textures can fall back: a volume texture keeps its native header.
      if (nativeData != null && !exactNative && nativeDepth == 1) {
        ByteBuffer nativeRaw = RisePak.le(nativeData);
        if (!fits(width, height, mipCount, readUnsignedShort(nativeRaw, 8), readUnsignedShort(nativeRaw, 10))) {
          bigger++;
          nativeData = null;
        }
      }
      int blockPixels = format == 28 || format == 29 || format == 10 ? 1 : 4;
      // Block-height and depth exponents from PC mip 0.
      byte[] out = header.clone();
      ByteBuffer outRaw = RisePak.le(out);
      // Default height exponent from mip 0; a native header or a skipped first mip replaces it
      // below.
      int gobHeight = logHeight(div(height, blockPixels)), gobDepth;
      int firstMip, mipsOut;
      byte gobWidth;
      // A volume with no native header is accepted only as a single 32x32x32 mip and layer, laid
      // out with depth exponent 4 and height exponent 0.
      if (nativeDepth > 1 && nativeData == null) {
        if (width != 32
            || height != 32
            || nativeDepth != 32
            || mipCount != 1
            || arrayCount != 1) {
          throw new IOException("No matching NS volume texture layout");
        }
        gobHeight = 0;
        gobDepth = 4;
      } else {
        gobDepth = 0;
      }
      if (nativeData != null) {
        ByteBuffer nativeRaw = RisePak.le(nativeData);
        mipsOut = mips(nativeRaw);
        // Each exponent must be at most 5, and depth and layer count must equal the PC header's.
        if (nativeRaw.getInt(20) != 1
            || (nativeRaw.get(32) & 15) > 5
            || (nativeRaw.get(32) & 255) >> 4 > 5
            || (nativeRaw.get(33) & 255) > 5
            || readUnsignedShort(nativeRaw, 12) != nativeDepth
            || nativeRaw.get(14) != header[14]) {
          throw new IOException("Unsupported NS texture layout");
        }
        if (exactNative) {
          firstMip = -1;
          for (int mip = 0; mip < mipCount; mip++) {
            if (Math.max(1, width >> mip) == readUnsignedShort(nativeRaw, 8)
                && Math.max(1, height >> mip) == readUnsignedShort(nativeRaw, 10)) {
              firstMip = mip;
              break;
            }
          }
          // With a 1024x1024 PC chain of 11 mips and a 256x256 native header of 9 mips, firstMip
          // is 2 and 2 + 9 fits within 11.
          if (firstMip < 0 || firstMip + mipsOut > mipCount) {
            throw new IOException("PC mip chain does not cover the NS texture tier");
          }
        } else {
          firstMip =
              nativeDepth == 1
                  ? firstFittingMip(
                      width,
                      height,
                      mipCount,
                      readUnsignedShort(nativeRaw, 8),
                      readUnsignedShort(nativeRaw, 10))
                  : 0;
        }
        // Outside exact mode every PC mip from firstMip down is kept, whatever mip count the
        // native header states.
        if (!exactNative) mipsOut = mipCount - firstMip;
        // Bytes 24 to 39, which include the exponent bytes 32 and 33, come from the native header.
        System.arraycopy(nativeData, 24, out, 24, 16);
        gobHeight = nativeData[32] & 15;
        gobDepth = (nativeData[32] & 255) >> 4;
        gobWidth = nativeData[33];
      } else {
        // An 8192x8192 texture with 14 mips starts at mip 4, since 8192 >> 4 is 512.
        firstMip =
            nativeDepth == 1 && Math.max(width, height) > CUSTOM_TEXTURE_THRESHOLD
                ? firstFittingMip(width, height, mipCount, CUSTOM_TEXTURE_LIMIT, CUSTOM_TEXTURE_LIMIT)
                : 0;
        int outputHeight = Math.max(1, height >> firstMip);
        // The height exponent must follow the new top mip, not PC mip 0.
        if (firstMip != 0) gobHeight = logHeight(div(outputHeight, blockPixels));
        mipsOut = mipCount - firstMip;
        outRaw.putShort(36, (short) 7);
        outRaw.putShort(38, (short) 1);
        gobWidth = 0;
      }
      outRaw.putInt(20, 1);
      outRaw.putInt(4, 28);
      // Depth exponent goes in the high nibble and height exponent in the low one, as read back
      // from a native header above.
      out[32] = (byte) (gobDepth << 4 | gobHeight);
      out[33] = gobWidth;
      outRaw.putShort(8, (short) Math.max(1, width >> firstMip));
      outRaw.putShort(10, (short) Math.max(1, height >> firstMip));
      // Sixteen bytes per mip per layer: an 8-byte data offset, then the row size and the slice
      // size.
      int sourceTableSize = 16 * mipCount * arrayCount;
      out[15] = (byte) (16 * mipsOut);
      byte[] sourceTable = new byte[sourceTableSize];
      source.readFully(sourceTable);
      ByteBuffer sourceMips = RisePak.le(sourceTable);
      // Same entry shape as the source table, but only for the kept mips; it is written zeroed now
      // and overwritten at the end.
      byte[] table = new byte[16 * mipsOut * arrayCount];
      ByteBuffer tableRaw = RisePak.le(table);
      target.setLength(0);
      target.write(out);
      target.write(table);
      // gob holds one 512-byte GOB of 64 bytes by 8 rows. buffer is a multiple of that, so pending
      // lands exactly on its length.
      byte[] gob = new byte[512], buffer = new byte[0x10000];
      for (int layer = 0; layer < arrayCount; layer++) {
        for (int level = firstMip; level < firstMip + mipsOut; level++) {
          int blockHeight = div(Math.max(1, height >> level), blockPixels);
          int blockWidth = div(Math.max(1, width >> level), blockPixels);
          int logicalRow = Math.multiplyExact(blockWidth, unitBytes), depth = Math.max(1, nativeDepth >> level);
          // Source entries run layer by layer, each layer holding all mipCount levels, even those
          // skipped.
          int tableOffset = 16 * (layer * mipCount + level);
          long logicalSlice = (long) logicalRow * blockHeight, dataSize = logicalSlice * depth;
          long sourceOffset = sourceMips.getLong(tableOffset);
          int sourceRow = sourceMips.getInt(tableOffset + 8), sourceSlice = sourceMips.getInt(tableOffset + 12);
          // The row and slice sizes the table records must equal the ones computed from the
          // dimensions, or the mip is rejected.
          if (dataSize > Integer.MAX_VALUE
              || sourceRow != logicalRow
              || sourceSlice != logicalSlice
              || sourceOffset < sourceTableSize + HEADER
              || sourceOffset > source.length() - dataSize) {
            throw new IOException("Invalid PC texture mip " + level);
          }
          MappedByteBuffer image =
              source.getChannel().map(FileChannel.MapMode.READ_ONLY, sourceOffset, dataSize);
          int gobRows = 1 << gobHeight;
          int blockHeightTiles = gobRows;
          while (blockHeightTiles > 1 && blockHeight <= blockHeightTiles * 4) blockHeightTiles /= 2;
          int gobsPerRow = div(logicalRow, 64);
          int widthBlocks = 1 << gobWidth;
          // Applies only with a nonzero width exponent, and only when the mip is wider than one
          // width block and taller than the GOB stack.
          if (widthBlocks > 1
              && blockWidth > (64 / unitBytes) * widthBlocks
              && blockHeight > gobRows * 8) {
            // Wide textures round the GOB count per row up to whole width blocks.
            gobsPerRow = widthBlocks * div(gobsPerRow, widthBlocks);
          }
          long outputOffset = target.getFilePointer();
          int tileDepth = 1 << gobDepth;
          while (tileDepth > 1 && depth <= (tileDepth / 2)) tileDepth /= 2;
          // end starts at 1, so at least one byte of every mip is kept even if it is all zero.
          long end = 1, written = 0;
          int pending = 0;
          for (int tileLayer = 0; tileLayer < div(depth, tileDepth); tileLayer++)
            for (int row = 0; row < div(blockHeight, blockHeightTiles * 8); row++)
              for (int block = 0; block < gobsPerRow; block++)
                for (int z = 0; z < tileDepth; z++)
                  for (int y = 0; y < blockHeightTiles; y++) {
                    Arrays.fill(gob, (byte) 0);
                    // Each 16-byte piece maps by its bits: bit 4 picks the odd row, bit 5 adds 16
                    // bytes across, bits 6 and 7 add pairs of rows, bit 8 adds 32 bytes across;
                    // position 48 reads x + 16 on row 1.
                    for (int position = 0; position < gob.length; position += 16) {
                      int blockX = block * 64 + ((position >> 8) & 1) * 32 + ((position >> 5) & 1) * 16;
                      int blockY = (row * blockHeightTiles + y) * 8 + ((position >> 6) & 3) * 2
                          + ((position >> 4) & 1);
                      int mipZ = tileLayer * tileDepth + z;
                      // Pieces past the image edge stay zero, and the last piece of a row copies
                      // only the bytes that remain.
                      if (mipZ >= depth || blockY >= blockHeight || blockX >= logicalRow) continue;
                      image.position((mipZ * blockHeight + blockY) * logicalRow + blockX);
                      image.get(gob, position, Math.min(16, logicalRow - blockX));
                    }
                    // Tracks the last nonzero byte written so far in this mip, counted from the
                    // mip's start.
                    for (int byteIndex = gob.length - 1; byteIndex >= 0; byteIndex--) {
                      if (gob[byteIndex] != 0) {
                        end = written + byteIndex + 1L;
                        break;
                      }
                    }
                    System.arraycopy(gob, 0, buffer, pending, gob.length);
                    pending += gob.length;
                    written += gob.length;
                    // Flushes every 128 GOBs, which fill the 64 KiB buffer exactly.
                    if (pending == buffer.length) {
                      target.write(buffer);
                      pending = 0;
                    }
                  }
          if (pending != 0) target.write(buffer, 0, pending);
          if (written > Integer.MAX_VALUE) throw new IOException("Texture mip exceeds TEX.28 size");
          // Trailing zero bytes are cut off and the next mip starts right after the last nonzero
          // byte.
          target.setLength(outputOffset + end);
          target.seek(outputOffset + end);
          // Relative puts advance through the table in the same layer and level order as the
          // loops, storing offset, kept length and full length.
          tableRaw.putLong(outputOffset).putInt((int) end).putInt((int) written);
        }
      }
      // Replaces the zeroed placeholder table with the filled one.
      target.seek(HEADER);
      target.write(table);
    }
  }
}
