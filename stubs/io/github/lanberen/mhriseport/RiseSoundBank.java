package io.github.lanberen.mhriseport;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the PC-to-Switch rewrite of sound banks (.bnk.2.x64), whose rules no file here
 * tells. A bank is a run of sections (a 4-letter tag, a 32-bit little-endian size, the data) that
 * starts with BKHD. This writes the Switch bank's BKHD followed by the PC bank's other sections, or
 * the PC bank as it is when the Switch game has no bank of that name.
 */
final class RiseSoundBank {
    private RiseSoundBank() {}

    static void convert(File pc, RisePak.Entry base, File scratch, File out) throws IOException {
        byte[] bank = Files.readAllBytes(pc.toPath());
        List<int[]> sections = sections(bank, pc.getName());
        if (base == null) {
            Files.write(out.toPath(), bank);
            return;
        }
        base.extract(scratch);
        byte[] switchBank = Files.readAllBytes(scratch.toPath());
        int[] header = sections(switchBank, "the Switch game's bank").get(0);
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        result.write(switchBank, header[0], header[1]);
        for (int[] section : sections.subList(1, sections.size()))
            result.write(bank, section[0], section[1]);
        Files.write(out.toPath(), result.toByteArray());
    }

    /** {start, length} of each section, the first being BKHD. */
    private static List<int[]> sections(byte[] bank, String what) throws IOException {
        List<int[]> out = new ArrayList<>();
        for (int at = 0; at < bank.length; ) {
            if (bank.length - at < 8) throw new IOException(what + " isn't a sound bank");
            long size = RisePak.le(bank).getInt(at + 4) & 0xffffffffL;
            if (size > bank.length - at - 8L) throw new IOException(what + " isn't a sound bank");
            out.add(new int[]{at, 8 + (int) size});
            at += 8 + (int) size;
        }
        if (out.isEmpty() || !new String(bank, 0, 4, StandardCharsets.US_ASCII).equals("BKHD"))
            throw new IOException(what + " isn't a sound bank");
        return out;
    }
}
