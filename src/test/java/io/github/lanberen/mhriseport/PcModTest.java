/*
 * Tests converting PC mods (natives/STM trees and PC .paks) into Switch patch paks, telling PC
 * paks from Switch paks, and renumbering patch slots when the game is prepared for launch. Tests
 * write a base game pak into game/romfs with RisePak and, for conversions, the PC file list with
 * list(), then import a zip through ModFiles.importArchive. Results are read back from the patch
 * pak by path hash with entry(). Small binary builders stand in for game resources: rsz for RSZ
 * data files, bank for tagged sound banks, and tex, pcTexture and switchTexture for textures.
 */
package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PcModTest {
  private static final String NSW = "natives/NSW/";
  /**
   * Patch pak name with a three-digit slot, so slot 4 gives re_chunk_000.pak.patch_004.pak.
   */
  private static final String PATCH = "re_chunk_000.pak.patch_%03d.pak";

  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private File game;

  @Before public void setUp() throws IOException { game = tmp.newFolder("game"); }

  /**
   * Arguments alternate path and byte[] content; each entry is closed before the next.
   */
  private static byte[] zip(Object... pathsAndBytes) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(out)) {
      for (int i = 0; i < pathsAndBytes.length; i += 2) {
        zip.putNextEntry(new ZipEntry((String) pathsAndBytes[i]));
        zip.write((byte[]) pathsAndBytes[i + 1]);
        zip.closeEntry();
      }
    }
    return out.toByteArray();
  }

  /**
   * A null platform makes the importer decide between PC and Switch; "pc" forces PC.
   */
  private String add(String name, String platform, Object... pathsAndBytes) throws IOException {
    return ModFiles.importArchive(new ByteArrayInputStream(zip(pathsAndBytes)), name, game, platform);
  }

  /**
   * Each content is written to its own temp file first because RisePak.write takes files; parent
   * folders such as game/romfs are created.
   */
  private File pak(File to, Object... pathsAndBytes) throws IOException {
    Map<String, File> entries = new LinkedHashMap<>();
    for (int i = 0; i < pathsAndBytes.length; i += 2)
      entries.put((String) pathsAndBytes[i], Files.write(tmp.newFile().toPath(), (byte[]) pathsAndBytes[i + 1]).toFile());
    to.getParentFile().mkdirs();
    RisePak.write(to, entries);
    return to;
  }

  private File romfs(String name) { return new File(game, "romfs/" + name); }

  /**
   * Looks the entry up by RisePak.hash of the path, failing with the path as message if it is
   * absent.
   */
  private byte[] entry(File pak, String path) throws IOException {
    RisePak.Entry e = RisePak.entries(pak).get(RisePak.hash(path));
    assertNotNull(path, e);
    File out = tmp.newFile();
    e.extract(out);
    return Files.readAllBytes(out.toPath());
  }

  private static byte[] bytes(File f) throws IOException { return Files.readAllBytes(f.toPath()); }

  private static String text(File f) throws IOException { return new String(bytes(f), StandardCharsets.UTF_8); }

  /**
   * Writes the PC game's file list, one path per line ending in a newline; the importer checks PC
   * paths against it.
   */
  private void list(String... lines) throws IOException {
    Files.write(new File(game, PcPak.LIST).toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Zero-filled little-endian buffer of the given size.
   */
  private static ByteBuffer le(int size) { return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN); }

  /** A file header, then an RSZ block at 16 with the null instance and one (id, hash) record. */
  private static byte[] rsz(int id, int hash) {
    // 84 bytes; the file magic is at 0, bytes 4..15 stay zero and the RSZ block starts at 16.
    ByteBuffer b = le(84).putInt(0x00525355);
    b.position(16);
    b.putInt(0x005A5352).putInt(1).putInt(0).putInt(2).putInt(0).putInt(0).putLong(48).putLong(64).putLong(0);
    // The record starts at 64: two zero ints, the id at 72, the hash at 76, then 7. Conversion
    // replaces the hash with that of the base game record of the same id, so 0xAAA becomes 0xB0B.
    b.putInt(0).putInt(0).putInt(id).putInt(hash).putInt(7);
    return b.array();
  }

  /**
   * Each chunk is a 4-character tag, its data length as a little-endian int, then the data.
   */
  private static byte[] bank(String... tagsAndData) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < tagsAndData.length; i += 2) {
      byte[] data = tagsAndData[i + 1].getBytes(StandardCharsets.US_ASCII);
      out.writeBytes(tagsAndData[i].getBytes(StandardCharsets.US_ASCII));
      out.writeBytes(le(4).putInt(data.length).array());
      out.writeBytes(data);
    }
    return out.toByteArray();
  }

  /** TEX header: width, height, depth 1, one layer, the mips, format 28 (4 bytes a pixel), layout. */
  private static ByteBuffer tex(int size, int width, int height, int mips, int layout) {
    // Layout by offset: magic 0, 28 at 4, width 8, height 10, depth 12, one layer at 14, 16 * mips
    // at 15 (two mips give 32), format at 16, layout at 20; bytes 24..39 stay zero here.
    return le(size).putInt(0x00584554).putInt(28).putShort((short) width).putShort((short) height)
        .putShort((short) 1).put((byte) 1).put((byte) (16 * mips)).putInt(28).putInt(layout);
  }

  /** Linear PC texture, 64x32 with a 32x16 mip, every byte nonzero. */
  private static byte[] pcTexture() {
    // After the header, one 16-byte record per mip (offset, row pitch, size): mip 0 at 72, 256
    // bytes a row, 8192 bytes; mip 1 at 8264, 128 bytes a row, 2048 bytes.
    ByteBuffer b = tex(40 + 32 + 8192 + 2048, 64, 32, 2, -1);
    b.position(40);
    b.putLong(72).putInt(256).putInt(8192).putLong(72 + 8192).putInt(128).putInt(2048);
    // Values run 1..251, so any byte left zero or copied from the wrong place shows in the
    // comparison.
    for (int i = 72; i < b.capacity(); i++) b.put(i, (byte) (i % 251 + 1));
    return b.array();
  }

  /** The Switch game's tiled 32x16 texture: one mip, blocks two GOBs high (byte 32 = 1). */
  private static byte[] switchTexture() {
    ByteBuffer b = tex(40 + 16 + 64, 32, 16, 1, 1);
    // Bytes 24..39 get distinct values so the test can see they are copied from the Switch header.
    for (int i = 24; i < 40; i++) b.put(i, (byte) (0x40 + i));
    b.put(32, (byte) 1).put(33, (byte) 0);
    return b.array();
  }

  @Test public void looseModIsConvertedIntoTheNextPatch() throws IOException {
    byte[] nsw = switchTexture(), pc = pcTexture(), fsm = "motion fsm".getBytes(StandardCharsets.US_ASCII);
    pak(romfs("re_chunk_000.pak"), NSW + "chr/body.tex.28", nsw, NSW + "data/a.user.2", rsz(0x111, 0xB0B),
        NSW + "prefab/y/other.pfb.17", rsz(0x333, 0xC0C), NSW + "snd/v.bnk.2.nsw", bank("BKHD", "NSW1", "DATA", "switch"));
    list("natives/STM/prefab/y/other.pfb.17");
    String stm = "Cool Mod/natives/STM/";
    // Five resources convert (texture, user file, new prefab, motfsm, bank) and the .bak is
    // skipped; the two RSZ files get the base game's hashes.
    assertEquals("\"Cool Mod\": 5 PC resources converted (2 brought up to the Switch game's class versions),"
            + " 1 inactive or metadata files skipped",
        add("Cool Mod.zip", null, stm + "chr/body.tex.28", pc, stm + "data/a.user.2", rsz(0x111, 0xAAA),
            stm + "data/a.user.2.bak", rsz(0x111, 0x999), stm + "prefab/x/New.pfb.17", rsz(0x333, 0xDDD),
            stm + "mot/m.motfsm2.43", fsm, stm + "snd/v.bnk.2.x64", bank("BKHD", "PC01", "DIDX", "abcd")));
    File mod = new File(game, "mods/Cool Mod");
    assertArrayEquals(new String[]{"Cool Mod"}, new File(game, "mods").list());
    assertEquals("1", text(new File(mod, PcLooseMod.MARKER)));
    File patch = new File(mod, "romfs/" + String.format(PATCH, 1));
    assertEquals(5, RisePak.entries(patch).size());
    assertArrayEquals(rsz(0x111, 0xB0B), entry(patch, NSW + "data/a.user.2"));
    // The new prefab takes the hash of the base game prefab with the same id 0x333, and its path
    // is lowercased in the patch.
    assertArrayEquals(rsz(0x333, 0xC0C), entry(patch, NSW + "prefab/x/new.pfb.17"));
    assertArrayEquals(fsm, entry(patch, NSW + "mot/m.motfsm2.43"));
    // The bank keeps the Switch BKHD chunk and the PC DIDX chunk, under the .nsw path.
    assertArrayEquals(bank("BKHD", "NSW1", "DIDX", "abcd"), entry(patch, NSW + "snd/v.bnk.2.nsw"));
    // The PC mip that fits the Switch size, in the Switch header's layout, swizzled into GOBs.
    ByteBuffer want = le(40 + 16 + 2048).put(pc, 0, 40).putShort(8, (short) 32).putShort(10, (short) 16)
        .put(15, (byte) 16).putInt(20, 1).putLong(40, 56).putInt(48, 2048).putInt(52, 2048);
    want.position(24);
    want.put(nsw, 24, 16);
    // Each of the 16 rows of 128 bytes from PC mip 1 goes to its Switch GOB address: 512 bytes a
    // GOB (64 bytes by 8 rows), two GOBs a block. For x=70, y=9: GOB (0*2+1)*2+1 = 3 gives 1536,
    // plus 16 for the odd row and 6 gives 1558, at 56+1558 = 1614.
    for (int y = 0; y < 16; y++)
      for (int x = 0; x < 128; x++)
        want.put(56 + ((y / 16 * 2 + x / 64) * 2 + y / 8 % 2) * 512 + x % 64 / 32 * 256 + y % 8 / 2 * 64
            + x % 32 / 16 * 32 + y % 2 * 16 + x % 16, pc[72 + 8192 + y * 128 + x]);
    assertArrayEquals(want.array(), entry(patch, NSW + "chr/body.tex.28"));
  }

  @Test public void barePaksAreToldApartAndTakeTheNextFreeSlot() throws IOException {
    pak(romfs("re_chunk_000.pak"), NSW + "a/b.user.2", rsz(0x111, 0xB0B));
    pak(romfs(String.format(PATCH, 1)), NSW + "c/d.user.2", rsz(0x222, 0xD0D));
    pak(romfs(String.format(PATCH, 3)), NSW + "c/e.user.2", rsz(0x222, 0xD0D));
    byte[] switchPak = bytes(pak(tmp.newFile(), NSW + "c/d.user.2", rsz(0x222, 0x123)));
    // Slots 0, 1 and 3 are taken in game/romfs, so the Switch pak goes to 4, one past the highest,
    // and the gap at 2 stays free.
    assertEquals("\"Switch Mod\": Switch .pak", add("Switch Mod.zip", null, "x/mod.pak", switchPak));
    File sw = new File(game, "mods/Switch Mod");
    assertArrayEquals(switchPak, bytes(new File(sw, "romfs/" + String.format(PATCH, 4))));
    assertEquals("1", text(new File(sw, PcLooseMod.MARKER)));

    list("natives/STM/a/b.user.2");
    byte[] pcPak = bytes(pak(tmp.newFile(), "natives/STM/a/b.user.2", rsz(0x111, 0xAAA)));
    // The PC pak's path is in the list, so it is converted; it goes to slot 5, after the Switch
    // mod, with order 2.
    assertEquals("\"pc\": 1 PC resources converted (1 brought up to the Switch game's class versions)",
        add("pc.zip", null, "mod.pak", pcPak));
    File pc = new File(game, "mods/pc");
    File patch = new File(pc, "romfs/" + String.format(PATCH, 5));
    assertEquals(1, RisePak.entries(patch).size());
    assertArrayEquals(rsz(0x111, 0xB0B), entry(patch, NSW + "a/b.user.2"));
    assertEquals("2", text(new File(pc, PcLooseMod.MARKER)));
  }

  @Test public void pakNamedNowhereIsUnknownUnlessThePlatformIsGiven() throws IOException {
    pak(romfs("re_chunk_000.pak"), NSW + "a/b.user.2", rsz(0x111, 0xB0B));
    list("natives/STM/a/b.user.2");
    byte[] pak = bytes(pak(tmp.newFile(), "natives/STM/secret/z.user.2", rsz(0x111, 0xAAA)));
    // The path is neither in the PC list nor a Switch natives path, so without a platform the pak
    // is reported as Unknown.
    assertEquals("can't tell whether this .pak is for PC or Switch",
        assertThrows(PcPak.Unknown.class, () -> add("u.zip", null, "u.pak", pak)).getMessage());
    // With platform "pc" the failure is a plain IOException that says why nothing converts; mods
    // stays empty.
    IOException e = assertThrows(IOException.class, () -> add("u.zip", "pc", "u.pak", pak));
    assertFalse(e instanceof PcPak.Unknown);
    assertEquals("none of its files are in the PC game's file list, so none can be converted", e.getMessage());
    assertArrayEquals(new String[0], new File(game, "mods").list());
  }

  /**
   * Builds mods/<dir>/romfs with one patch pak at the slot, holding the dir name as its bytes,
   * plus an optional order marker; returns the romfs folder.
   */
  private File mod(String dir, String order, int slot) throws IOException {
    File romfs = new File(game, "mods/" + dir + "/romfs");
    assertTrue(romfs.mkdirs());
    Files.write(new File(romfs, String.format(PATCH, slot)).toPath(), dir.getBytes(StandardCharsets.UTF_8));
    if (order != null) Files.write(new File(romfs.getParentFile(), PcLooseMod.MARKER).toPath(), order.getBytes(StandardCharsets.UTF_8));
    return romfs;
  }

  /**
   * Asserts the romfs holds exactly that one slot's file, with the mod folder as the message.
   */
  private static void slot(File romfs, int slot) {
    assertArrayEquals(romfs.getParent(), new String[]{String.format(PATCH, slot)}, romfs.list());
  }

  @Test public void launchRenumbersEnabledPcModsByOrderAroundOtherMods() throws IOException {
    pak(romfs("re_chunk_000.pak"), NSW + "a/b.user.2", rsz(0x111, 0xB0B));
    pak(romfs(String.format(PATCH, 1)), NSW + "c/d.user.2", rsz(0x222, 0xD0D));
    File late = mod("A", "5", 9), early = mod("B", "2", 4), folder = mod("C", null, 2);
    File offFolder = mod("#D", null, 3), offPc = mod("#E", "1", 7);
    // Slots 0, 1 (game) and 2 (folder mod C) are taken, so enabled PC mods take 3 and 4 by order:
    // B (2) before A (5). Disabled "#" mods keep their slots even where #D's 3 now matches B's.
    ModFiles.prepareForLaunch(game);
    slot(early, 3);
    slot(late, 4);
    slot(folder, 2);
    slot(offFolder, 3);
    slot(offPc, 7);
    // The pak is renamed, not rewritten: slot 3 still holds B's bytes.
    assertArrayEquals("B".getBytes(StandardCharsets.UTF_8), bytes(new File(early, String.format(PATCH, 3))));
  }

  @Test public void looseTreesThatCannotBeConvertedAreRefused() {
    String[][] cases = {
        {"Empty or mixed PC/Switch resource tree", "m/natives/STM/a.user.2", "m/natives/NSW/b.user.2"},
        {"Archive contains multiple PC variants. Import one natives/STM tree at a time.",
            "v1/natives/STM/a.user.2", "v2/natives/STM/a.user.2"},
        {"Select the active version of a.user.2 (found a.user.2-old)", "natives/STM/b.user.2", "natives/STM/a.user.2-old"},
        {"DDS source has no companion game TEX: t/x.dds", "natives/STM/t/x.dds", "natives/STM/t/y.tex.28"},
        {"PC resource needs a separate converter: natives/STM/x.foo.1", "natives/STM/x.foo.1"}};
    // Each case is the expected message followed by paths; every path gets rsz(1, 2) as content.
    // The messages come even though no game romfs exists.
    for (String[] c : cases) {
      Object[] entries = new Object[2 * (c.length - 1)];
      for (int i = 1; i < c.length; i++) {
        entries[2 * i - 2] = c[i];
        entries[2 * i - 1] = rsz(1, 2);
      }
      assertEquals(c[0], assertThrows(IOException.class, () -> add("bad.zip", null, entries)).getMessage());
    }
    assertArrayEquals(new String[0], new File(game, "mods").list());
  }

  @Test public void pcModsNeedTheGameRomfs() throws IOException {
    // Without game/romfs both a loose tree and a PC pak are refused; mods exists but stays empty.
    String message = "Select the game's RomFS before importing PC mods";
    assertEquals(message, assertThrows(IOException.class,
        () -> add("loose.zip", null, "natives/STM/a.user.2", rsz(1, 2))).getMessage());
    byte[] pak = bytes(pak(tmp.newFile(), "natives/STM/a.user.2", rsz(1, 2)));
    assertEquals(message, assertThrows(IOException.class, () -> add("pak.zip", null, "a.pak", pak)).getMessage());
    assertArrayEquals(new String[0], new File(game, "mods").list());
  }
}
