/*
 * Finds embedded blocks by their magic number anywhere inside a byte array and walks each block's
 * table of 8-byte (id, hash) records. collect and types only read those records, while update
 * rewrites hashes in place in the caller's array.
 */
package io.github.lanberen.mhriseport;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;

final class RiseRsz {
    private static final int MAGIC = 0x005A5352;

    private static void each(byte[] pak, Visit visit) {
        ByteBuffer in = RisePak.le(pak);
        // Scans every 4-byte aligned offset; a match needs 48 header bytes in range, and the
        // checks below skip data that merely happens to contain the magic.
        for (int offset = 0; offset + 48 <= pak.length; offset += 4)
            if (in.getInt(offset) == MAGIC) {
                int infoCount = in.getInt(offset + 4);
                int instanceCount = in.getInt(offset + 12);
                long infoOffset = in.getLong(offset + 24);
                long dataOffset = in.getLong(offset + 32);
                if (infoCount <= 0 || infoCount > 64 || instanceCount <= 0 || infoOffset < 48L
                        || dataOffset < infoOffset || offset + infoOffset
                        + instanceCount * 8L > pak.length) continue;
                int start = (int) (offset + infoOffset);
                for (int index = 0; index < instanceCount; index++) {
                    // Each record holds the id at +0 and its hash at +4, located relative to the
                    // block's start.
                    int location = (int) (start + index * 8L);
                    visit.instance(in, location, in.getInt(location),
                            in.getInt(location + 4));
                }
            }
    }

    static void collect(byte[] pak, Map<Integer, Integer> hashes) {
        each(pak, (in, location, id, hash) -> {
            // The first hash seen for an id wins; id 0 is ignored.
            if (id != 0) hashes.putIfAbsent(id, hash);
        });
    }

    static void types(byte[] pak, Set<Integer> types) {
        each(pak, (in, location, id, hash) -> {
            if (id != 0) types.add(id);
        });
    }

    /**
     * Writes replacements straight into pak through the wrapping buffer and returns how many
     * records changed; the one-element array lets the lambda keep the count.
     */
    static int update(byte[] pak, Map<Integer, Integer> hashes) {
        int[] changed = {0};
        each(pak, (in, location, id, hash) -> {
            Integer replacement = hashes.get(id);
            // Comparing an Integer with an int unboxes it, so this tests values rather than
            // identity.
            if (id != 0 && replacement != null && replacement != hash) {
                in.putInt(location + 4, replacement);
                changed[0]++;
            }
        });
        return changed[0];
    }

    private interface Visit {
        void instance(ByteBuffer in, int location, int id, int hash);
    }
}
