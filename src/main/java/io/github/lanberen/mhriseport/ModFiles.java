package io.github.lanberen.mhriseport;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Mod folders on external storage: import an archive (a Switch zip or a PC one loose, which is converted), toggle, cheats. */
final class ModFiles {

  /** The mod folder just imported. */
  static volatile File lastImported;

  private ModFiles() {}

  static File modsDir(File gameDir) { return new File(gameDir, "mods"); }

  /* -------- listing -------- */

  static final class Mod {
    File dir;
    String name;                 // without the '#'
    boolean on, romfs, cheats;
  }

  /** Mod folders next to the game, '#name' = off, sorted by name. Skips '.'-folders (staging leftovers). */
  static List<Mod> list(File gameDir) {
    List<Mod> mods = new ArrayList<>();
    File[] dirs = modsDir(gameDir).listFiles(File::isDirectory);
    if (dirs == null) return mods;
    // Sorts by the name without '#', ignoring case, so toggling a mod doesn't move it in the list.
    Arrays.sort(dirs, (a, b) -> bare(a.getName()).compareToIgnoreCase(bare(b.getName())));
    for (File dir : dirs) {
      // Skips ".import-" temp folders among others.
      if (dir.getName().startsWith(".")) continue;
      Mod mod = new Mod();
      mod.dir = dir;
      mod.on = !dir.getName().startsWith("#");
      mod.name = bare(dir.getName());
      mod.romfs = new File(dir, "romfs").isDirectory();
      mod.cheats = new File(dir, "cheats").isDirectory();
      mods.add(mod);
    }
    return mods;
  }

  private static String bare(String dirName) {
    return dirName.startsWith("#") ? dirName.substring(1) : dirName;
  }

  /** Turn a mod on/off by renaming its folder with the '#' prefix. */
  static synchronized boolean setOn(Mod mod, boolean on) {
    File dir = new File(mod.dir.getParentFile(), (on ? "" : "#") + mod.name);
    if (dir.equals(mod.dir)) return true;
    // Refuses when the target name is taken, for example when both "X" and "#X" exist. The lock is
    // shared with import, so freeDir can't pick a name mid-rename.
    if (dir.exists() || !mod.dir.renameTo(dir)) return false;
    mod.dir = dir;
    mod.on = on;
    return true;
  }

  /** There is a game to mod (romfs or exefs next to it). */
  static boolean gameFiles(File gameDir) {
    return new File(gameDir, "romfs").isDirectory() || new File(gameDir, "exefs").isDirectory();
  }

  /** REFramework is installed next to the game. */
  static boolean scripts(File gameDir) { return new File(gameDir, "reframework").isDirectory(); }

  /** Remove an on-disk mod folder recursively. */
  static synchronized boolean delete(Mod mod) {
    return deleteTree(mod.dir);
  }

  private static boolean deleteTree(File file) {
    File[] children = file.listFiles();
    // Children go first because File.delete fails on a non-empty directory. Only the top folder's
    // result is returned.
    if (children != null) for (File child : children) deleteTree(child);
    return file.delete();
  }

  /* -------- cheats: [name] or {name} starts a section -------- */

  /** The game version the cheats belong to: the build ID in the header of the exefs `main`. */
  static String buildId(File gameDir) {
    DumpScanner.Result dump = DumpScanner.load(gameDir);
    // Uses the scanned dump's exefs when there is one, else gameDir/exefs.
    File main = new File(dump != null && dump.exefs != null ? dump.exefs : new File(gameDir, "exefs").getPath(), "main");
    try (RandomAccessFile raf = new RandomAccessFile(main, "r")) {
      byte[] id = new byte[8];
      raf.seek(0x40);                    // NSO header: first 8 bytes of the build ID
      raf.readFully(id);
      StringBuilder hex = new StringBuilder();
      // "& 0xff" stops sign extension: byte -1 prints "FF". Eight bytes always give 16 hex
      // characters.
      for (byte b : id) hex.append(String.format(Locale.ROOT, "%02X", b & 0xff));
      return hex.toString();
    } catch (IOException e) {
      // A missing or short main yields null.
      return null;
    }
  }

  /** The cheat files that belong to THIS game's build (cheats named after the build ID). */
  static List<File> cheatFiles(Mod mod, String buildId) {
    List<File> out = new ArrayList<>();
    File[] files = new File(mod.dir, "cheats").listFiles();
    if (files == null || buildId == null) return out;
    Arrays.sort(files);
    for (File f : files) {
      String name = f.getName();
      // At least 20 characters means 16 hex digits plus ".txt", for example
      // "0123456789ABCDEF.txt", which also makes substring(0, 16) safe.
      if (!name.toLowerCase(Locale.ROOT).endsWith(".txt") || name.length() < 20 || !name.substring(0, 16).equalsIgnoreCase(buildId)) continue;
      out.add(f);
    }
    return out;
  }

  /** How many cheat .txt files the mod carries that are NOT for this build. */
  static int otherBuilds(Mod mod, String buildId) {
    File[] files = new File(mod.dir, "cheats").listFiles((d, n) -> n.toLowerCase(Locale.ROOT).endsWith(".txt"));
    // With a null build ID, cheatFiles returns nothing, so every .txt counts as another build.
    return files == null ? 0 : files.length - cheatFiles(mod, buildId).size();
  }

  static final class Cheat {
    String name;                 // without brackets
    boolean master;              // section written as {name}
    String key;                  // see key()
  }

  /** Sections in file order (duplicates kept). */
  static List<Cheat> cheats(Mod mod, File cheatFile) {
    List<Cheat> out = new ArrayList<>();
    try {
      for (String line : Files.readAllLines(cheatFile.toPath(), StandardCharsets.UTF_8)) {
        String t = line.trim();
        if (t.isEmpty()) continue;
        if (t.charAt(0) != '[' && t.charAt(0) != '{') continue;
        int close = t.indexOf(t.charAt(0) == '[' ? ']' : '}');
        Cheat c = new Cheat();
        // With no closing bracket, the rest of the line is the name.
        c.name = (close < 0 ? t.substring(1) : t.substring(1, close)).trim();
        c.master = t.charAt(0) == '{';
        // The key uses the name without '#', so switching a mod off and on keeps its cheats' keys.
        c.key = key(mod.name, c.name);
        out.add(c);
      }
    } catch (IOException ignored) {}
    return out;
  }

  /** Stable key per cheat section: 32-bit FNV-1a of "mod/cheat". */
  static String key(String modFolderName, String cheatName) {
    int h = 0x811c9dc5;
    // The int multiply wraps modulo 2^32, as 32-bit FNV-1a needs, and %08x prints a negative int
    // as unsigned, so the key is always "cheat_" plus 8 hex digits.
    for (byte b : (modFolderName + "/" + cheatName).getBytes(StandardCharsets.UTF_8)) h = (h ^ (b & 0xff)) * 0x01000193;
    return String.format(Locale.ROOT, "cheat_%08x", h);
  }

  /* -------- mod import: zip / 7z / rar on external storage -------- */

  /** The display name the provider gives for the URI, or null. */
  static String displayName(ContentResolver rs, Uri uri) {
    // Any query failure yields null, and the caller then falls back to a default folder name.
    try (Cursor c = rs.query(uri, new String[]{"_display_name"}, null, null, null)) {
      if (c != null && c.moveToFirst()) return c.getString(0);
    } catch (RuntimeException ignored) {}
    return null;
  }

  /** What an archive became as a folder name: the file name, extension off, characters filesystems refuse out. */
  private static String folderName(String archiveName, String fallback) {
    String n = archiveName == null ? fallback : archiveName;
    // If there's several dots it may have a double extension, we only care about the last one.
    int lastDot = n.lastIndexOf('.');
    // The test is lastDot > 0 so a leading dot is not cut as an extension. Example: "pack.tar.gz"
    // becomes "pack.tar", then "pack".
    if (lastDot > 0) n = n.substring(0, lastDot);
    if (n.toLowerCase(Locale.ROOT).endsWith(".tar")) n = n.substring(0, n.length() - 4);
    n = n.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
    while (n.startsWith("#") || n.startsWith(".")) n = n.substring(1);     // no disabled/hidden folders
    // A name emptied by the cleanup falls back.
    return n.isEmpty() ? fallback : n;
  }

  /** A folder name free on disk in both variants, on and off ('#'). */
  private static File freeDir(File gameDir, String base) {
    File d = new File(modsDir(gameDir), base);
    int i = 2;
    while (d.exists() || new File(modsDir(gameDir), "#" + d.getName()).exists()) d = new File(modsDir(gameDir), base + " (" + i++ + ")");
    return d;
  }

  /** Lets PcLooseMod prepare its slots before launching. */
  static synchronized void prepareForLaunch(File gameDir) throws IOException { PcLooseMod.prepareSlots(gameDir); }

  /** Import from a content URI. */
  static String importArchive(ContentResolver rs, Uri uri, File gameDir, String platform) throws IOException {
    try (InputStream in = rs.openInputStream(uri)) {
      if (in == null) throw new IOException("Cannot open archive");
      return importArchive(in, displayName(rs, uri), gameDir, platform);
    }
  }

  /** {@code platform} is "switch" to take bare .pak files as Switch ones, any other value for PC ones,
   *  null to tell from the files. */
  static synchronized String importArchive(InputStream in, String archiveName, File gameDir, String platform) throws IOException {
    File modsDir = modsDir(gameDir);
    Files.createDirectories(modsDir.toPath());
    // The leading '.' keeps the temp tree out of list(), and placing it under mods/ keeps the
    // final move within one directory tree.
    File tmp = Files.createTempDirectory(modsDir.toPath(), ".import-").toFile();
    try {
      File arc = new File(tmp, "archive");
      Files.copy(in, arc.toPath());
      Map<String, File> files = ModArchive.unpack(arc, tmp);
      // An archive holding nothing but archives and bare .pak files is a pack: each one becomes a mod of its own.
      List<String> nested = new ArrayList<>();
      List<String> barePaks = new ArrayList<>();
      for (String p : files.keySet()) {
        if (p.toLowerCase(Locale.ROOT).matches(".+\\.(?:zip|7z|rar)")) nested.add(p);
        else if (PcPak.isBare(p)) barePaks.add(p);
      }
      // A single bare pak on its own is one mod, not a pack.
      if (nested.size() + barePaks.size() == files.size() && (!nested.isEmpty() || barePaks.size() > 1)) {
        List<String> installed = new ArrayList<>(), skipped = new ArrayList<>();
        File lastSeen = null;
        for (String p : nested) {
          String inner = p.substring(p.lastIndexOf('/') + 1);
          try (InputStream parts = Files.newInputStream(files.get(p).toPath())) {
            // A recursive call re-enters this synchronized method on the same lock and gets its
            // own temp folder.
            installed.add(importArchive(parts, inner, gameDir, platform));
            lastSeen = lastImported;
          } catch (IOException e) {
            skipped.add(inner + ": " + e.getMessage());
          }
        }
        for (String p : barePaks) {
          // Named after the folder it sits in, or the archive itself.
          int slash = p.lastIndexOf('/');
          // Example: "a/b/x.pak" gives "b" and "b/x.pak" also gives "b"; a pak at the top level
          // takes the archive's name.
          String name = slash > 0 ? p.substring(p.lastIndexOf('/', slash - 1) + 1, slash) : folderName(archiveName, "Mod");
          Map<String, File> one = new LinkedHashMap<>();
          one.put(p, files.get(p));
          try {
            // Each pak needs its own temp folder, since installUnpacked creates "ready" with
            // createDirectory, which fails if it already exists.
            File into = Files.createTempDirectory(tmp.toPath(), "pak-").toFile();
            // The name gets ".pak" added because folderName strips the last extension; without it
            // "Mod v1.2" would become "Mod v1".
            installed.add(installUnpacked(one, name + ".pak", gameDir, into, platform));
            // Keep only the folder of a successful install: installUnpacked sets lastImported
            // before it can fail, so a failed item would otherwise leave a folder that was never
            // created.
            lastSeen = lastImported;
          } catch (PcPak.Unknown e) {
            skipped.add(name + ": " + e.getMessage() + " (add it on its own to say which)");
          } catch (IOException e) {
            skipped.add(name + ": " + e.getMessage());
          }
        }
        // When nothing was installed this leaves lastImported null.
        lastImported = lastSeen;
        if (installed.isEmpty()) throw new IOException(String.join("; ", skipped));
        return String.join("; ", installed) + (skipped.isEmpty() ? "" : ". Not added: " + String.join("; ", skipped));
      }
      return installUnpacked(files, archiveName, gameDir, tmp, platform);
    } finally {
      // Only the archive and leftovers remain here: the staged folder has already been moved out,
      // or the import failed.
      deleteTree(tmp);
    }
  }

  /** Given archives unpacked into {@code tmp}: stage what the mod holds (bare .pak files, PC resources to
   *  convert, REFramework files, quests or Switch folders) and move it into a fresh mod folder.
   *  Returns the folder's name, quoted, with a summary. */
  static String installUnpacked(Map<String, File> files, String archiveName,
                                            File gameDir, File tmp, String platform) throws IOException {
    File mod = freeDir(gameDir, folderName(archiveName, "Mod"));
    // Set before staging, so it names the intended folder even if a later step throws.
    lastImported = mod;

    // Stage inside the temp tree so the final folder appears in one move.
    File stage = new File(tmp, "ready");
    Files.createDirectory(stage.toPath());

    // Bare .pak files: not under natives/ or romfs/.
    List<String> bare = new ArrayList<>();
    for (String path : files.keySet()) if (PcPak.isBare(path)) bare.add(path);
    // The tallies are static and filled in by the calls below, so they are reset here to count
    // only this import.
    PcPak.unnamed = 0;
    RiseTexture.bigger = 0;     // tallies for the summary below
    File switchPak = null;
    if (!bare.isEmpty() && files.keySet().stream().noneMatch(p -> p.matches("(?i)(?:.*/)?(?:natives|romfs)/.+"))) {
      // Each pak is a Switch or a PC one: the platform given, or else what PcPak tells against the game's romfs.
      Map<String, File> paks = new LinkedHashMap<>(files);
      List<File> pcPaks = new ArrayList<>(), switchPaks = new ArrayList<>();
      File gameRomfs = PcLooseMod.romfs(gameDir);
      for (String b : bare) {
        File pak = paks.remove(b);
        boolean isSwitch = platform != null ? platform.equals("switch") : PcPak.isSwitch(pak, gameRomfs);
        (isSwitch ? switchPaks : pcPaks).add(pak);
      }
      // One Switch pak on its own, or PC paks only.
      if (switchPaks.size() > 1 || (!switchPaks.isEmpty() && !pcPaks.isEmpty()))
        throw new IOException("more than one .pak, not all PC ones. Add each Switch .pak as a mod of its own");
      switchPak = switchPaks.isEmpty() ? null : switchPaks.get(0);
      if (!pcPaks.isEmpty()) {
        // PC paks are unpacked next to the other files, to be converted below.
        try { paks.putAll(PcPak.unpack(pcPaks, gameDir, tmp)); }
        catch (PcPak.Unknown u) {
          // With no platform given, rethrow so the caller can suggest adding the pak on its own.
          if (platform == null) throw u;
          throw new IOException("none of its files are in the PC game's file list, so none can be converted");
        }
      }
      files = paks;
    }
    // PC loose resources to convert.
    Map<String, File> pcLoose = PcLooseMod.select(files);

    // Lua/data under reframework/ and quests
    int luaCount = stageFramework(files, stage);
    // Must run after stageFramework, so the exists check in stageQuests also catches clashes with
    // quests staged from reframework/quests.
    int questCount = stageQuests(files, stage);

    String done;
    if (switchPak != null) {
      // A Switch .pak is not converted: it goes into the next slot under romfs/.
      File romfsDir = new File(stage, "romfs");
      Files.createDirectory(romfsDir.toPath());
      int idx = PcLooseMod.nextSlot(gameDir, PcLooseMod.romfs(gameDir));
      Files.move(switchPak.toPath(), new File(romfsDir, PcLooseMod.name(idx)).toPath());
      Files.write(new File(stage, PcLooseMod.MARKER).toPath(), Long.toString(PcLooseMod.nextOrder(gameDir)).getBytes(StandardCharsets.UTF_8));
      done = "Switch .pak";
    } else {
      if (!pcLoose.isEmpty()) {
        File gameRomfs = PcLooseMod.romfs(gameDir);
        int idx = PcLooseMod.nextSlot(gameDir, gameRomfs);
        File romfsDir = new File(stage, "romfs");
        Files.createDirectory(romfsDir.toPath());
        int patches = PcLooseMod.convert(pcLoose, gameRomfs, gameDir, tmp,
            new File(romfsDir, PcLooseMod.name(idx)));
        Files.write(new File(stage, PcLooseMod.MARKER).toPath(), Long.toString(PcLooseMod.nextOrder(gameDir)).getBytes(StandardCharsets.UTF_8));
        done = patches + " PC resources converted";
        if (PcLooseMod.updated > 0) done += " (" + PcLooseMod.updated + " brought up to the Switch game's class versions)";
        if (RiseTexture.bigger > 0) done += " (" + RiseTexture.bigger + " textures kept at their PC size: no smaller copy in them)";
        if (PcPak.unnamed > 0) done += " (" + PcPak.unnamed + " of the .pak's files left out: no known name)";
        if (PcLooseMod.unmatched > 0) done += " (" + PcLooseMod.unmatched + " class versions not found in the Switch game: a weapon or prefab may not load)";
        // Example: 10 files under natives/stm/ with 7 selected gives "3 inactive".
        long inactive = files.keySet().stream().filter(p -> p.matches("(?i)(?:.*/)?natives/stm/.+")).count() - pcLoose.size();
        if (inactive > 0) done += ", " + inactive + " inactive or metadata files skipped";
      } else {
        // Only Lua/data or quests, and no game folders: nothing more to install.
        boolean staged = luaCount + questCount != 0;
        // With no game folders, Lua/quests alone make a complete mod. Otherwise installSwitch
        // runs, and it throws when there is nothing to move.
        if (staged && files.keySet().stream().noneMatch(p -> p.matches("(?i)(?:.*/)?(?:natives|romfs|cheats|exefs)/.+"))) {
          done = "";
        } else {
          done = installSwitch(files, stage);
        }
      }
    }

    if (luaCount > 0) {
      // The mod's place in the Lua load order, unless it also carries converted PC resources.
      if (pcLoose.isEmpty()) Files.write(new File(stage, PcLooseMod.LUA_ORDER).toPath(), Long.toString(PcLooseMod.nextOrder(gameDir)).getBytes(StandardCharsets.UTF_8));
      done = done + (done.isEmpty() ? "" : ", ") + luaCount + " Lua/data files";
    }
    if (questCount > 0) done = done + (done.isEmpty() ? "" : ", ") + questCount + " quest files";
    Files.move(stage.toPath(), mod.toPath());
    return '"' + mod.getName() + "\": " + done;
  }

  /** Copy REFramework autorun, data, images, fonts and quests files into {@code stage}'s {@code reframework/};
   *  returns how many. */
  private static int stageFramework(Map<String, File> files, File stage) throws IOException {
    boolean root = files.keySet().stream().anyMatch(p -> p.matches("(?i)(?:.*/)?reframework/(autorun|data|images|fonts|quests)/.+"));
    String autorun = null;
    if (!root) for (String p : files.keySet()) {
      Matcher run = Pattern.compile("(?i)^((?:.*/)?)autorun/.+").matcher(p);
      if (!run.matches()) continue;
      // Every autorun/ folder must sit under the same parent, or the mod variant is ambiguous.
      if (autorun != null && !autorun.equalsIgnoreCase(run.group(1))) throw new IOException("Multiple autorun folders. Select one mod variant.");
      autorun = run.group(1);
    }
    boolean bareScripts = !root && autorun == null;
    if (bareScripts) for (String p : files.keySet()) {
      // Loose .lua files: their longest common folder stands in for autorun/.
      if (!p.toLowerCase(Locale.ROOT).endsWith(".lua")) continue;
      String dir = p.substring(0, p.lastIndexOf('/') + 1);
      if (autorun == null) autorun = dir;
      while (!dir.startsWith(autorun)) autorun = autorun.substring(0, autorun.lastIndexOf('/', autorun.length() - 2) + 1);
    }
    if (bareScripts && autorun == null) return 0;
    // In root mode group 1 is the prefix before reframework/. Otherwise the prefix is fixed, so
    // data/, images/ and the rest are matched only beside that autorun/.
    Pattern own = Pattern.compile("(?i)^" + (root ? "(?:(.*)/)?reframework/" : Pattern.quote(autorun)) + "(autorun|data|images|fonts|quests)/(.+)$");
    Set<String> seen = new HashSet<>();
    String variant = null;
    for (Map.Entry<String, File> f : files.entrySet()) {
      Matcher m = own.matcher(f.getKey());
      String kind, name, current;
      if (m.matches()) {
        int at = root ? 2 : 1;
        current = root && m.group(1) != null ? m.group(1) : "";
        // Only the root mode can name a variant; elsewhere current is always "", so this never
        // throws there.
        if (variant != null && !variant.equalsIgnoreCase(current)) throw new IOException("Multiple REFramework variants in archive");
        variant = current;
        kind = m.group(at).toLowerCase(Locale.ROOT);
        name = m.group(at + 1);
      } else if (bareScripts && f.getKey().startsWith(autorun) && f.getKey().toLowerCase(Locale.ROOT).endsWith(".lua")) {
        kind = "autorun";
        name = f.getKey().substring(autorun.length());
      } else continue;
      // Duplicates are compared case-insensitively, and the set's size is the count returned.
      if (!seen.add((kind + "/" + name).toLowerCase(Locale.ROOT))) throw new IOException("Duplicate REFramework file: " + kind + "/" + name);
      File to = new File(new File(new File(stage, "reframework"), kind), name);
      Files.createDirectories(to.getParentFile().toPath());
      Files.copy(f.getValue().toPath(), to.toPath());
    }
    return seen.size();
  }

  /** Copy quest JSON from a {@code quests/} folder outside {@code reframework/} (and its
   *  {@code spawn/stage/}) into {@code stage}'s {@code reframework/quests}; returns how many. */
  private static int stageQuests(Map<String, File> files, File stage) throws IOException {
    Pattern quest = Pattern.compile("(?i)^(?:.*/)?quests/((?:spawn/stage/)?[^/]+\\.json)$");
    int n = 0;
    for (Map.Entry<String, File> f : files.entrySet()) {
      Matcher m = quest.matcher(f.getKey());
      // Quests under reframework/ are left to stageFramework.
      if (!m.matches() || f.getKey().toLowerCase(Locale.ROOT).contains("reframework/")) continue;
      File to = new File(new File(new File(stage, "reframework"), "quests"), m.group(1));
      // Also catches a quest already staged by stageFramework.
      if (to.exists()) throw new IOException("Duplicate quest file: " + m.group(1));
      Files.createDirectories(to.getParentFile().toPath());
      Files.copy(f.getValue().toPath(), to.toPath());
      n++;
    }
    return n;
  }

  /** The regular Switch path: move romfs/, exefs/ and cheats/ from the shallowest folder that holds them
   *  into {@code stage}; without those, a bare natives/ folder goes under romfs/. Refuses archives with
   *  neither, naming what they hold. */
  private static String installSwitch(Map<String, File> files, File stage) throws IOException {
    String root = null;
    boolean natives = false;     // only a natives/ folder was found
    // natives/ is searched only if no romfs/, exefs/ or cheats/ folder exists anywhere.
    for (String marker : new String[]{"romfs|exefs|cheats", "natives"}) {
      Pattern known = Pattern.compile("^((?:.*/)?)(" + marker + ")/.+$", Pattern.CASE_INSENSITIVE);
      for (String p : files.keySet()) {
        Matcher m = known.matcher(p);
        // Keeps the shortest prefix, i.e. the shallowest matching folder.
        if (m.matches() && (root == null || m.group(1).length() < root.length())) root = m.group(1);
      }
      if (root != null) break;
      natives = true;
    }
    if (root == null) {
      // No mod folders: say what the archive holds instead.
      boolean pak = false, dll = false, questLoader = false, quest = false;
      for (String p : files.keySet()) {
        String l = p.toLowerCase(Locale.ROOT);
        pak |= l.endsWith(".pak");
        dll |= l.endsWith(".dll");
        questLoader |= l.endsWith("risequestloader.dll");
        quest |= l.endsWith(".json");
      }
      if (pak) throw new IOException("a .pak next to other mod folders. Add the .pak mod and the rest separately");
      // Tested before the generic .dll case, since the loader is itself a .dll.
      if (questLoader) throw new IOException("Quest Loader, which the port has built in: add the quest mods themselves in Mods & cheats → Custom quests");
      if (quest) throw new IOException("no mod folders, only .json files. Quests? Add them in Mods & cheats → Custom quests");
      if (dll) throw new IOException("a REFramework plugin (.dll): Windows code, which can't run on Android");
      throw new IOException("No natives/STM, romfs, exefs, cheats or natives folder");
    }
    int moved = 0;
    boolean exefs = false;
    for (Map.Entry<String, File> f : files.entrySet()) {
      if (!f.getKey().startsWith(root)) continue;
      String rest = f.getKey().substring(root.length());
      int slash = rest.indexOf('/');
      String top = slash > 0 ? rest.substring(0, slash).toLowerCase(Locale.ROOT) : "";
      // A natives/ root: everything but reframework/ goes under romfs/.
      if (natives && top.equals("reframework")) continue;
      // Otherwise only the romfs/, exefs/ and cheats/ folders.
      if (!natives && !Arrays.asList("romfs", "exefs", "cheats").contains(top)) continue;
      // top is lowercased, so "RomFS/x" lands as "romfs/x". In natives mode even files directly in
      // the root go under romfs/.
      File to = new File(stage, natives ? "romfs/" + rest : top + rest.substring(slash));
      Files.createDirectories(to.getParentFile().toPath());
      Files.move(f.getValue().toPath(), to.toPath());
      moved++;
      exefs |= top.equals("exefs");
    }
    return moved + " file(s)" + (exefs ? " (exefs patches aren't used by this port)" : "");
  }

  /** Install a cheat .txt as a mod of its own: it lands as cheats/<build id>.txt in a fresh mod folder.
   *  Returns the new mod folder's name, quoted. */
  static String importCheats(ContentResolver rs, Uri uri, File gameDir) throws IOException {
    String buildId = buildId(gameDir);
    if (buildId == null) throw new IOException("can't read the game's build ID (is the exefs still there?)");
    String fileName = displayName(rs, uri);
    // A file named after a build ID must be for this game's build.
    String stem = fileName == null ? "" : fileName.replaceAll("(?i)\\.txt$", "");
    // A stem of 16 to 64 hex digits is taken as a build ID; only its first 16 digits are compared.
    if (stem.matches("[0-9A-Fa-f]{16,64}") && !stem.substring(0, 16).equalsIgnoreCase(buildId))
      throw new IOException("that file is for another game version (build " + stem.substring(0, 16).toUpperCase(Locale.ROOT) + "; this one is " + buildId + ")");
    byte[] bytes;
    try (InputStream in = rs.openInputStream(uri)) {
      if (in == null) throw new IOException("can't open it");
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int r; (r = in.read(buf)) > 0; ) out.write(buf, 0, r);
      bytes = out.toByteArray();
    }
    String text = new String(bytes, StandardCharsets.UTF_8);
    // Text with no section marker can't hold a cheat, so it is refused.
    if (!text.contains("[") && !text.contains("{")) throw new IOException("no [cheat] in it");
    // The folder is named after the file, unless that name is a build ID: then it is "Cheats".
    String name = stem.matches("[0-9A-Fa-f]{16,64}") ? null : fileName;
    File mod = freeDir(gameDir, folderName(name, "Cheats"));
    File cheats = new File(mod, "cheats");
    // mkdirs creates both the mod folder and cheats/.
    if (!cheats.mkdirs()) throw new IOException("can't write " + cheats);
    // Named after the build ID, so cheatFiles picks it up.
    Files.write(new File(cheats, buildId + ".txt").toPath(), bytes);
    return '"' + mod.getName() + '"';
  }

}
