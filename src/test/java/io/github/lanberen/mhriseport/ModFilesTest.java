/*
 * Tests importing mod archives, cheat text files and picked Uris into the game folder's mods
 * directory through ModFiles, under Robolectric so Android Uris and a content resolver work on the
 * JVM. Most tests build a zip in memory with zip(), import it with add() or a picked Uri, then
 * check the returned summary text, the files under game/mods and what ModFiles.list reports.
 * Refusals go through refused(), which turns the expected IOException into its message. Each test
 * gets a fresh temporary game folder and a freshly registered "picked" provider from setUp.
 */
package io.github.lanberen.mhriseport;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModFilesTest {
  /**
   * Gives each test its own folders, deleted afterwards, so imports from one test never show up in
   * another.
   */
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Game root; imported mods land in game/mods, and a game/exefs or dump.txt here supplies the
   * build id.
   */
  private File game;

  /** Gives a Uri's last segment as its _display_name. */
  public static class Picked extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Ignores projection, selection and order and always answers one row holding only
     * _display_name, which is the Uri's last path segment in decoded form; for
     * pick("#.Hidden:Mod.tar.gz", ...) that is "#.Hidden:Mod.tar.gz".
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
      MatrixCursor c = new MatrixCursor(new String[]{"_display_name"});
      c.addRow(new Object[]{u.getLastPathSegment()});
      return c;
    }
    /**
     * The write and type operations do nothing; the tests here only read display names through
     * query.
     */
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  @Before public void setUp() throws IOException {
    game = tmp.newFolder("game");
    Robolectric.setupContentProvider(Picked.class, "picked");
  }

  /**
   * Arguments alternate entry name and content, which is either a byte[] (a nested zip or pak) or
   * a String written as UTF-8; zip("romfs/a", "A") gives one entry. An odd argument count runs off
   * the array. putNextEntry closes the previous entry and try-with-resources finishes the archive.
   */
  private static byte[] zip(Object... kv) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ZipOutputStream z = new ZipOutputStream(out)) {
      for (int i = 0; i < kv.length; i += 2) {
        z.putNextEntry(new ZipEntry((String) kv[i]));
        z.write(kv[i + 1] instanceof byte[] ? (byte[]) kv[i + 1] : ((String) kv[i + 1]).getBytes(UTF_8));
      }
    }
    return out.toByteArray();
  }

  /**
   * The name stands in for the archive's file name, so "Cool Mod v1.2.zip" becomes folder "Cool
   * Mod v1.2"; the null platform leaves the PC or Switch decision to the importer.
   */
  private String add(String name, Object... kv) throws IOException {
    return ModFiles.importArchive(new ByteArrayInputStream(zip(kv)), name, game, null);
  }

  /**
   * A functional type whose run may throw IOException, so refused() can take lambdas around any
   * import call.
   */
  private interface Job { Object run() throws IOException; }

  /**
   * Returns the IOException's message; if the job finishes normally the AssertionError fails the
   * test, and exceptions of other types propagate unchanged.
   */
  private static String refused(Job job) {
    try {
      job.run();
    } catch (IOException e) {
      return e.getMessage();
    }
    throw new AssertionError("not refused");
  }

  private String refused(String name, Object... kv) { return refused(() -> add(name, kv)); }

  /**
   * mods("") is the mods directory itself, which tests list to count how many mod folders exist.
   */
  private File mods(String path) { return new File(game, "mods/" + path); }

  private static String read(File f) throws IOException { return new String(Files.readAllBytes(f.toPath()), UTF_8); }

  /**
   * Uri.encode keeps '#', ':' and spaces inside one path segment; the supplier makes a new stream
   * on each open, so the same Uri can be imported twice, as the folder-name test does.
   */
  private static Uri pick(String name, byte[] bytes) {
    Uri uri = Uri.parse("content://picked/" + Uri.encode(name));
    shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
        .registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
    return uri;
  }

  /**
   * Each entry's content is its own path text, so no two entries share bytes; the LinkedHashMap
   * keeps the given order when RisePak writes them.
   */
  private byte[] pak(String... paths) throws IOException {
    Map<String, File> entries = new LinkedHashMap<>();
    for (String p : paths) {
      File f = tmp.newFile();
      Files.write(f.toPath(), p.getBytes(UTF_8));
      entries.put(p, f);
    }
    File out = tmp.newFile();
    RisePak.write(out, entries);
    return Files.readAllBytes(out.toPath());
  }

  /**
   * Writes a 0x60-byte exefs/main whose bytes 0x40..0x47 are first + 0x22*i: first 0x01 gives 01
   * 23 45 67 89 AB CD EF, read back as "0123456789ABCDEF", and 0x10 gives "1032547698BADCFE".
   */
  private static void exefsMain(File exefs, int first) throws IOException {
    byte[] main = new byte[0x60];
    for (int i = 0; i < 8; i++) main[0x40 + i] = (byte) (first + 0x22 * i);
    exefs.mkdirs();
    Files.write(new File(exefs, "main").toPath(), main);
  }

  private List<ModFiles.Mod> list() { return ModFiles.list(game); }

  /**
   * The mod folder is found below a wrapper folder; "RomFS" is stored as romfs, the deeper
   * Optional/romfs and the readme are left out, so the count 3 is a.tex, p.ips and X.txt.
   */
  @Test public void switchModTakesShallowestFolders() throws IOException {
    assertEquals("\"Cool Mod v1.2\": 3 file(s) (exefs patches aren't used by this port)", add("Cool Mod v1.2.zip",
        "wrap/Cool/RomFS/natives/NSW/a.tex", "A", "wrap/Cool/exefs/p.ips", "P", "wrap/Cool/cheats/X.txt", "[c]",
        "wrap/Cool/Optional/romfs/b.tex", "B", "wrap/Cool/readme.txt", "R"));
    assertEquals("A", read(mods("Cool Mod v1.2/romfs/natives/NSW/a.tex")));
    assertTrue(mods("Cool Mod v1.2/exefs/p.ips").isFile());
    assertTrue(mods("Cool Mod v1.2/cheats/X.txt").isFile());
    assertFalse(mods("Cool Mod v1.2/romfs/b.tex").exists());
    assertEquals(mods("Cool Mod v1.2"), ModFiles.lastImported);

    // A bare natives folder is placed under romfs, and the ini next to it goes into romfs too.
    assertEquals("\"Natives\": 2 file(s)", add("Natives.zip", "M/natives/NSW/x.user.2", "X", "M/info.ini", "I"));
    assertEquals("X", read(mods("Natives/romfs/natives/NSW/x.user.2")));
    assertTrue(mods("Natives/romfs/info.ini").isFile());
    // The list is ordered by name, so "Cool Mod v1.2" comes before "Natives".
    ModFiles.Mod cool = list().get(0);
    assertTrue(cool.on && cool.romfs && cool.cheats);
    assertEquals(2, mods("").list().length);
  }

  /**
   * Each inner archive becomes its own mod named after its file; a failing one is reported by file
   * name without its "sub/" folder, and lastImported points at the one that worked.
   */
  @Test public void packOfArchivesAddsEachAndNamesFailures() throws IOException {
    assertEquals("\"Good\": 1 file(s). Not added: Bad.zip: No natives/STM, romfs, exefs, cheats or natives folder",
        add("Pack.zip", "Good.zip", zip("romfs/a", "A"), "sub/Bad.zip", zip("readme.txt", "R")));
    assertEquals("A", read(mods("Good/romfs/a")));
    assertEquals(mods("Good"), ModFiles.lastImported);
    assertEquals(1, list().size());
  }

  /**
   * The base game pak sits in game/romfs; each Switch pak takes the next patch slot in turn, and
   * its order (1, 2) is written to the marker file. top.pak has no folder of its own, so its mod
   * takes the archive's name "Paks".
   */
  @Test public void packOfSwitchPaksFillsNextSlots() throws IOException {
    File romfs = new File(game, "romfs");
    romfs.mkdirs();
    Files.write(new File(romfs, "re_chunk_000.pak").toPath(), pak("natives/NSW/a.tex", "natives/NSW/b.tex"));
    assertEquals("\"One\": Switch .pak; \"Paks\": Switch .pak",
        add("Paks.zip", "One/mod.pak", pak("natives/NSW/a.tex"), "top.pak", pak("natives/NSW/b.tex", "natives/NSW/new")));
    assertTrue(mods("One/romfs/" + PcLooseMod.name(1)).isFile());
    assertTrue(mods("Paks/romfs/" + PcLooseMod.name(2)).isFile());
    assertEquals(1, PcLooseMod.order(mods("One")));
    assertEquals(2, PcLooseMod.order(mods("Paks")));
    assertEquals("2", read(mods("Paks/" + PcLooseMod.MARKER)));
  }

  /**
   * Lua and data files are kept under reframework, a top-level quests folder moves to
   * reframework/quests, and LUA_ORDER records this as the first Lua mod.
   */
  @Test public void luaAndQuestsAreStagedWithLuaOrder() throws IOException {
    assertEquals("\"Mix\": 1 file(s), 2 Lua/data files, 2 quest files", add("Mix.zip",
        "Mix/romfs/a", "A", "Mix/reframework/autorun/x.lua", "x", "Mix/reframework/data/cfg.json", "{}",
        "Mix/quests/q.json", "{}", "Mix/quests/spawn/stage/s.json", "{}"));
    assertEquals("x", read(mods("Mix/reframework/autorun/x.lua")));
    assertTrue(mods("Mix/reframework/data/cfg.json").isFile());
    assertTrue(mods("Mix/reframework/quests/q.json").isFile());
    assertTrue(mods("Mix/reframework/quests/spawn/stage/s.json").isFile());
    assertEquals("1", read(mods("Mix/" + PcLooseMod.LUA_ORDER)));

    // Loose .lua files with no reframework folder go to reframework/autorun with their subfolders
    // kept; the readme is dropped, and this second Lua mod gets order 2.
    assertEquals("\"Loose\": 2 Lua/data files", add("Loose.zip", "S/a.lua", "a", "S/sub/b.lua", "b", "S/readme.md", "r"));
    assertTrue(mods("Loose/reframework/autorun/a.lua").isFile());
    assertTrue(mods("Loose/reframework/autorun/sub/b.lua").isFile());
    assertEquals(2, PcLooseMod.order(mods("Loose")));

    // A mod with quests but no Lua gets no LUA_ORDER file.
    assertEquals("\"Quests\": 1 quest files", add("Quests.zip", "quests/q.json", "{}"));
    assertFalse(mods("Quests/" + PcLooseMod.LUA_ORDER).exists());
  }

  @Test public void modsTurnOffAndOnInPlaceAndDelete() throws IOException {
    for (String n : new String[]{"beta", "Alpha", "Gamma"}) add(n + ".zip", "romfs/a", "A");
    // The list sorts without regard to case (Alpha, beta, Gamma), so index 1 is beta.
    ModFiles.Mod beta = list().get(1);
    assertEquals("beta", beta.name);
    // Turning a mod off renames its folder with a leading '#'; the listing still shows the bare
    // name in the same place.
    assertTrue(ModFiles.setOn(beta, false));
    assertTrue(mods("#beta").isDirectory());
    List<ModFiles.Mod> mods = list();
    assertEquals("beta", mods.get(1).name);
    assertFalse(mods.get(1).on);
    assertTrue(mods.get(0).on && mods.get(2).on);
    assertTrue(ModFiles.setOn(mods.get(1), true));
    assertTrue(mods("beta").isDirectory() && !mods("#beta").exists());
    assertTrue(ModFiles.delete(list().get(1)));
    assertFalse(mods("beta").exists());
    assertEquals(Arrays.asList("Alpha", "Gamma"), Arrays.asList(list().get(0).name, list().get(1).name));
  }

  @Test public void archivesWithoutModFoldersSayWhatTheyHold() throws IOException {
    // Archives with no mod folder are refused with a message that names what they hold instead,
    // and nothing is left in mods.
    assertEquals("no mod folders, only .json files. Quests? Add them in Mods & cheats → Custom quests",
        refused("q.zip", "q.json", "{}"));
    assertEquals("Quest Loader, which the port has built in: add the quest mods themselves in Mods & cheats → Custom quests",
        refused("ql.zip", "plugins/RiseQuestLoader.dll", "D", "q.json", "{}"));
    assertEquals("a REFramework plugin (.dll): Windows code, which can't run on Android",
        refused("p.zip", "reframework/plugins/p.dll", "D"));
    assertEquals("No natives/STM, romfs, exefs, cheats or natives folder", refused("r.zip", "readme.txt", "R"));
    assertEquals(0, mods("").list().length);
  }

  @Test public void buildIdFromExefsOrDump() throws IOException {
    // No exefs and no dump.txt gives no build id.
    assertNull(ModFiles.buildId(game));
    exefsMain(new File(game, "exefs"), 0x01);
    assertEquals("0123456789ABCDEF", ModFiles.buildId(game));
    File elsewhere = tmp.newFolder("dump", "exefs");
    exefsMain(elsewhere, 0x10);
    // A dump.txt line "exefs <dir>" points to another exefs and wins over game/exefs, as the
    // changed id shows.
    Files.write(new File(game, "dump.txt").toPath(), ("exefs " + elsewhere + "\n").getBytes(UTF_8));
    assertEquals("1032547698BADCFE", ModFiles.buildId(game));
    // A 0x44-byte main ends before byte 0x48, so no id is read, and game/exefs is not tried
    // instead.
    Files.write(new File(elsewhere, "main").toPath(), new byte[0x44]);
    assertNull(ModFiles.buildId(game));
  }

  @Test public void cheatsForThisBuildWithStableKeys() throws IOException {
    // The ids are given in lower and upper case; the .md note is not a cheat file.
    add("Ch.zip", "cheats/0123456789abcdef.txt", "[Inf HP]\n040000 1\n\n {Master}\n[Open\n",
        "cheats/FEDCBA9876543210.txt", "[x]", "cheats/notes.md", "n");
    ModFiles.Mod mod = list().get(0);
    String id = "0123456789ABCDEF";
    assertEquals(Arrays.asList(mods("Ch/cheats/0123456789abcdef.txt")), ModFiles.cheatFiles(mod, id));
    // With an id, only the other build's file counts; with no id both .txt files count.
    assertEquals(1, ModFiles.otherBuilds(mod, id));
    assertEquals(2, ModFiles.otherBuilds(mod, null));
    List<ModFiles.Cheat> on = ModFiles.cheats(mod, ModFiles.cheatFiles(mod, id).get(0));
    // "[Inf HP]", " {Master}" (leading space, braces mark a master cheat) and the unclosed "[Open"
    // each make a cheat; code lines and blank lines do not.
    assertEquals(3, on.size());
    assertEquals("Inf HP", on.get(0).name);
    assertEquals("Master", on.get(1).name);
    assertEquals("Open", on.get(2).name);
    assertTrue(on.get(1).master && !on.get(0).master);
    assertTrue(on.get(0).key.matches("cheat_[0-9a-f]{8}") && !on.get(0).key.equals(on.get(2).key));
    // Keys are compared again after the folder has been renamed to "#Ch", so they must not depend
    // on the folder name.
    assertTrue(ModFiles.setOn(mod, false));
    ModFiles.Mod off = list().get(0);
    List<ModFiles.Cheat> again = ModFiles.cheats(off, ModFiles.cheatFiles(off, id).get(0));
    for (int i = 0; i < 3; i++) assertEquals(on.get(i).key, again.get(i).key);
  }

  @Test public void cheatTxtBecomesItsOwnMod() throws IOException {
    ContentResolver rs = RuntimeEnvironment.getApplication().getContentResolver();
    exefsMain(new File(game, "exefs"), 0x01);
    byte[] txt = "[Inf HP]\n04000000 1\n".getBytes(UTF_8);
    // The bytes are stored unchanged as cheats/<build id>.txt inside a new mod named after the
    // picked file.
    assertEquals("\"My Cheats\"", ModFiles.importCheats(rs, pick("My Cheats.txt", txt), game));
    assertArrayEquals(txt, Files.readAllBytes(mods("My Cheats/cheats/0123456789ABCDEF.txt").toPath()));
    // A file named after the build id gives the fallback name "Cheats".
    assertEquals("\"Cheats\"", ModFiles.importCheats(rs, pick("0123456789abcdef.txt", txt), game));
    File plain = tmp.newFile("x.txt");
    Files.write(plain.toPath(), txt);
    // A file Uri of x.txt is read from disk; its mod is also named "Cheats" and takes the next
    // free "(2)".
    assertEquals("\"Cheats (2)\"", ModFiles.importCheats(rs, Uri.fromFile(plain), game));
    // A file named for another build id is refused, and so is text with no [cheat] header; only
    // the three mods above remain.
    assertEquals("that file is for another game version (build FEDCBA9876543210; this one is 0123456789ABCDEF)",
        refused(() -> ModFiles.importCheats(rs, pick("FEDCBA9876543210.txt", txt), game)));
    assertEquals("no [cheat] in it", refused(() -> ModFiles.importCheats(rs, pick("Empty.txt", "just text".getBytes(UTF_8)), game)));
    assertEquals(3, list().size());
  }

  @Test public void folderNamesAreCleanedAndFree() throws IOException {
    ContentResolver rs = RuntimeEnvironment.getApplication().getContentResolver();
    // Leading '#' and '.' are removed, ':' becomes '_' and both .tar.gz extensions go, giving
    // "Hidden_Mod".
    Uri uri = pick("#.Hidden:Mod.tar.gz", zip("romfs/a", "A"));
    assertEquals("\"Hidden_Mod\": 1 file(s)", ModFiles.importArchive(rs, uri, game, null));
    assertTrue(ModFiles.setOn(list().get(0), false));
    // The disabled "#Hidden_Mod" still holds the name, so the second import becomes "Hidden_Mod
    // (2)"; a name left empty after cleaning falls back to "Mod".
    assertEquals("\"Hidden_Mod (2)\": 1 file(s)", ModFiles.importArchive(rs, uri, game, null));
    assertEquals("\"Mod\": 1 file(s)", add("#.zip", "romfs/a", "A"));
  }

  @Test public void unsafeOrBrokenArchivesAreRefused() throws IOException {
    assertEquals("Invalid archive path: ../x", refused("a.zip", "romfs/a", "A", "../x", "X"));
    assertEquals("Invalid archive path: /abs/romfs/x", refused("a.zip", "/abs/romfs/x", "X"));
    // A backslash path is treated like a slash path, so "romfs\a" duplicates "romfs/a".
    assertEquals("Duplicate archive path: romfs/a", refused("a.zip", "romfs/a", "A", "romfs\\a", "B"));
    byte[] locked = zip("romfs/a", "A");
    // Sets bit 0 of the general-purpose flags, the ZIP encryption bit, in each central directory
    // header (signature PK 1 2, flags at offset 8) and, at 6, in the first local header.
    for (int i = 0; i + 10 < locked.length; i++)
      if (locked[i] == 'P' && locked[i + 1] == 'K' && locked[i + 2] == 1 && locked[i + 3] == 2) locked[i + 8] |= 1;
    locked[6] |= 1;
    assertEquals("Password-protected mod archive",
        refused(() -> ModFiles.importArchive(new ByteArrayInputStream(locked), "l.zip", game, null)));
    assertEquals("Multiple autorun folders. Select one mod variant.", refused("v.zip", "A/autorun/x.lua", "x", "B/autorun/y.lua", "y"));
    // Every refusal above leaves the mods directory empty.
    assertEquals(0, mods("").list().length);
  }
}
