package io.github.lanberen.mhriseport;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The save folder and everything around it: the album files, the automatic
 * backups, the import, and the two exports.
 */
final class SaveFiles {

    /** The three slots and the hunter's file. */
    static final String[] MAIN = {SaveData.SLOTS[0], SaveData.SLOTS[1], SaveData.SLOTS[2], "data00-1.bin"};

    /** Whether a name is an album file. */
    static boolean album(String name) {
        return ALBUM.matcher(name).matches();
    }

    /** Album files: SS, a number and an underscore at the start of the name. */
    private static final Pattern ALBUM = Pattern.compile("SS[1-9][0-9]*_.*");

    /** Microsoft Store save names, with or without an album prefix. */
    private static final Pattern STORE_NAME = Pattern.compile("(SS[1-9][0-9]*_)?SaveData([0-9-]+(?:Slot)?)");

    /** The account folder in a Steam userdata path for this game. */
    private static final Pattern USERDATA = Pattern.compile("(?i)userdata/(\\d{1,10})/1446780/");

    /** The account line in an emulator's configs.user.ini. */
    private static final Pattern GSE_ID = Pattern.compile("(?m)^\\s*account_steamid\\s*=\\s*(\\d+)");

    /** How many automatic backups are kept. */
    private static final int KEEP_BACKUPS = 10;

    private SaveFiles() {}

    static File saveDir(File files) {
        return new File(files, "save");
    }

    static File backupsDir(File files) {
        return new File(files, "save_backups");
    }

    /** The Steam layouts kept for each file. */
    static File steamDir(File files) {
        return new File(files, "save_steam");
    }

    /** The file holding the message about the last import. */
    static File pendingMessage(File files) {
        return new File(files, "save_imported.txt");
    }

    // ------------------------------------------------------------------
    // Reading saves in
    // ------------------------------------------------------------------

    /** The save files picked up from a zip or a folder. */
    static final class Incoming {
        /** The wanted files, by the name the game uses. */
        final Map<String, byte[]> files = new LinkedHashMap<>();
        private final Map<String, Integer> depth = new LinkedHashMap<>();
        /**
         * The files, depth and paths maps always share the same keys, because offer writes all
         * three together.
         */
        final Map<String, String> paths = new LinkedHashMap<>();

        /** The Steam accounts the files point to, in the order they were found. */
        final List<Long> ids = new ArrayList<>();

        void offer(String path, byte[] bytes) {
            String clean = path.replace('\\', '/');
            String name = storeName(clean.substring(clean.lastIndexOf('/') + 1));
            // Path depth; of several copies of a name, the shallowest is kept.
            int level = clean.split("/").length;
            // A Steam userdata path names the account.
            Matcher who = USERDATA.matcher(clean);
            // Accounts come from three places: the path, an album header and the emulator's ini.
            // They are gathered before the name is checked, so a file that is not kept can still
            // name the account.
            if (who.find()) id(SaveData.steamId(who.group(1)));
            // Steam album files carry the account at offset 16.
            if (album(name) && bytes.length > 24 && SaveData.le32(bytes, 8) == 2)
                id(SaveData.steamId(Long.toString(SaveData.le64(bytes, 16))));
            if (name.equalsIgnoreCase("configs.user.ini")) {
                Matcher gse = GSE_ID.matcher(new String(bytes, StandardCharsets.UTF_8));
                if (gse.find()) id(SaveData.steamId(gse.group(1)));
            }
            // The name is matched without regard to case.
            String key = null;
            // The key is always the spelling in MAIN, so DATA00-1.BIN is stored and later written
            // as data00-1.bin.
            for (String main : MAIN) if (name.equalsIgnoreCase(main)) key = main;
            // Album files keep their own names.
            if (album(name) && name.toLowerCase(Locale.ROOT).endsWith(".bin")) key = name;
            // Album files without .bin and configs.user.ini get this far only to give up an
            // account. They are never kept.
            if (key == null) return;

            // Only a shallower copy replaces one already taken.
            Integer at = depth.get(key);
            // A tie keeps the first copy offered, so of two copies at the same depth the earlier
            // one found wins. For example, data00-1.bin at level 1 replaces a/b/data00-1.bin at
            // level 3, but not the other way round.
            if (at != null && level >= at) return;
            files.put(key, bytes);
            depth.put(key, level);
            paths.put(key, clean);
        }

        /** Keeps a non-zero account once. */
        void id(long id) {
            if (id != 0 && !ids.contains(id)) ids.add(id);
        }

        /** Whether a name is one this editor has a use for. */
        static boolean wanted(String name) {
            // The store name is mapped first, so store files pass this filter too.
            String real = storeName(name);
            for (String main : MAIN)
                if (real.equalsIgnoreCase(main)) return true;
            return album(real) || real.equalsIgnoreCase("configs.user.ini");
        }
    }

    /**
     * Takes a save file by the name the store gives it, such as
     * {@code SaveData0020-1Slot.bin} or {@code SS7_SaveData0020-1Slot.bin}, and
     * returns the name the game takes, keeping the album prefix.
     */
    static String storeName(String fromTheStore) {
        Matcher m = STORE_NAME.matcher(fromTheStore);
        // Only a whole name with no extension matches, so SaveData001Slot becomes data001Slot.bin
        // and SS3_SaveData00-1 becomes SS3_data00-1.bin. Any other name, including one already
        // ending in .bin, comes back unchanged.
        if (!m.matches()) return fromTheStore;
        String albumPrefix = m.group(1) != null ? m.group(1) : "";
        return albumPrefix + "data" + m.group(2) + ".bin";
    }

    /** Reads the wanted files from a zip. */
    static Incoming readZip(ContentResolver resolver, Uri uri) throws IOException {
        Incoming bag = new Incoming();
        try (InputStream raw = resolver.openInputStream(uri);
             ZipInputStream zip = raw == null ? null : new ZipInputStream(raw)) {
            if (zip == null) throw new IOException("can't open it");
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName().replace('\\', '/');
                if (entry.isDirectory()) continue;
                // The filter uses only the base name, so unwanted entries are skipped without
                // being read into memory.
                if (!Incoming.wanted(name.substring(name.lastIndexOf('/') + 1))) continue;
                bag.offer(name, readAll(zip));
            }
        }
        return bag;
    }

    /** Reads the wanted files from a folder chosen with the system picker. */
    static Incoming readFolder(ContentResolver resolver, Uri tree) throws IOException {
        Incoming bag = new Incoming();
        walk(resolver, tree, DocumentsContract.getTreeDocumentId(tree), "", 0, bag);
        return bag;
    }

    private static void walk(ContentResolver resolver, Uri tree, String id, String path,
                             int depth, Incoming bag) throws IOException {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, id);
        // The children are listed before any of them is opened.
        List<String[]> found = new ArrayList<>();
        try (Cursor c = resolver.query(children, new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            // The cursor is closed before any subfolder is walked, so no more than one cursor is
            // open at a time during the recursion.
            while (c != null && c.moveToNext())
                found.add(new String[]{c.getString(0), c.getString(1), c.getString(2)});
        } catch (RuntimeException e) {
            throw new IOException("can't read that folder");
        }
        for (String[] entry : found) {
            // The path is relative to the chosen folder. A file at its top has depth 1 in offer,
            // like a top-level zip entry.
            String name = path + entry[1];
            if (DocumentsContract.Document.MIME_TYPE_DIR.equals(entry[2])) {
                // The walk goes at most seven folders deep.
                if (depth < 7) walk(resolver, tree, entry[0], name + "/", depth + 1, bag);
                continue;
            }
            if (!Incoming.wanted(entry[1])) continue;
            Uri file = DocumentsContract.buildDocumentUriUsingTree(tree, entry[0]);
            try (InputStream in = resolver.openInputStream(file)) {
                // A document that gives no stream is skipped without an error.
                if (in != null) bag.offer(name, readAll(in));
            }
        }
    }

    /** The curve tables, read from the app's assets. */
    static SaveData.Citrus citrus(Context context) throws IOException {
        try (InputStream in = context.getAssets().open("citrus_curves.bin")) {
            return new SaveData.Citrus(readAll(in));
        }
    }

    /**
     * Opens every file that was given, trying the typed account, then those the
     * files point to, then the one remembered in the settings. A Steam file that
     * opens sets the remembered account and curve.
     *
     * @param account 0 to take one from the save files themselves
     */
    static Map<String, SaveData.Opened> open(Context context, Incoming bag, File files,
                                             long account) throws IOException {
        if (bag.files.isEmpty())
            throw new IOException("no save files in it (data00-1.bin, data001Slot.bin..., "
                    + "or the Microsoft Store's SaveData001Slot...)");
        Ini settings = new Ini(files);
        List<Long> accounts = new ArrayList<>();
        // The order of this list is the order in which the accounts are tried: the typed account,
        // then those named by the files in the order found, then the remembered one. A zero means
        // none and is never added.
        if (account != 0) accounts.add(account);
        for (long a : bag.ids) {
            if (!accounts.contains(a)) accounts.add(a);
        }
        long remembered = SaveData.steamId(settings.get("steam_id"));
        if (remembered != 0 && !accounts.contains(remembered)) accounts.add(remembered);
        long[] ids = new long[accounts.size()];
        for (int i = 0; i < ids.length; i++) ids[i] = accounts.get(i);
        // This is -1 when no usable curve was kept.
        int curve = curve(settings);

        Map<String, SaveData.Opened> opened = new LinkedHashMap<>();
        SaveData.Citrus curves = null;
        for (Map.Entry<String, byte[]> file : bag.files.entrySet()) {
            byte[] data = file.getValue();
            // The length check keeps the 4-byte read at offset 8 inside the file.
            if (curves == null && data.length > 12 && SaveData.le32(data, 8) == 4)
                // Loaded once, for the first file whose header needs it.
                curves = citrus(context);
            SaveData.Opened got = SaveData.open(file.getKey(), data, ids, curves, curve);
            // Once a Steam file opens with a curve, only its account is tried for the files that
            // follow. That account and curve are also stored in the settings.
            if (got.curve >= 0) {
                curve = got.curve;
                ids = new long[]{got.steamId};
                settings.set("steam_id", Long.toString(got.steamId));
                settings.set("steam_curve", Integer.toString(curve));
            }
            got.drop();
            opened.put(file.getKey(), got);
        }
        return opened;
    }

    /** The curve that was kept, or -1. */
    private static int curve(Ini settings) {
        try {
            int c = Integer.parseInt(settings.get("steam_curve").trim());
            // Only 0 to 127 counts as a curve. A missing value or one that is not a number gives
            // -1.
            return c >= 0 && c < 128 ? c : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // ------------------------------------------------------------------
    // The layouts to build toward: the current Switch file, or a Steam save of
    // yours kept from before
    // ------------------------------------------------------------------

    /** The Switch file as it stands now, from the current folder and then from its backups. */
    private static List<SaveData.Root> current(File files, String name) {
        // The current folder is searched first, then each backup from newest to oldest. The first
        // folder with a usable file wins.
        List<File> folders = new ArrayList<>();
        folders.add(saveDir(files));
        folders.addAll(backups(files));
        for (File folder : folders) {
            List<SaveData.Root> found = switchRoots(new File(folder, name), name);
            // A slot with no file of its own borrows the layout of any other slot in the same
            // folder.
            for (int i = 0; found == null && SaveData.slot(name) && i < SaveData.SLOTS.length; i++)
                found = switchRoots(new File(folder, SaveData.SLOTS[i]), name);
            if (found != null) return found;
        }
        return null;
    }

    /** The file's Switch records, or null if it is not one of those. */
    private static List<SaveData.Root> switchRoots(File file, String name) {
        if (!file.isFile()) return null;
        try {
            SaveData.Opened o = SaveData.open(name, Files.readAllBytes(file.toPath()),
                    new long[0], null, -1);
            // Steam and other-release files are passed over, so only a real Switch file can serve
            // as the template.
            return o.steam || o.foreign ? null : o.roots;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** A Steam save of yours kept from reading one before. */
    private static List<SaveData.Root> steamTemplate(File files, String name) {
        File kept = new File(steamDir(files), name + ".steam");
        // If this slot was never kept, the kept file of another slot is used instead. If none
        // exists, the read fails and null is returned.
        for (int i = 0; !kept.isFile() && SaveData.slot(name) && i < SaveData.SLOTS.length; i++)
            kept = new File(steamDir(files), SaveData.SLOTS[i] + ".steam");
        try {
            return SaveData.parse(Files.readAllBytes(kept.toPath()), 16);
        } catch (IOException e) {
            return null;
        }
    }

    /** A Steam or other-release save rebuilt as the Switch's own file, with notes added. */
    private static byte[] toSwitch(File files, SaveData.Opened save, StringBuilder notes)
            throws IOException {
        // Album files need no template and are written straight to the Switch form.
        if (album(save.name))
            return SaveData.switchFile(save.name, SaveData.write(save.roots(), 12));
        List<SaveData.Root> template = current(files, save.name);
        if (template == null && save.foreign)
            throw new IOException("a save from another release needs one of this "
                    + "version to fill. Start the game, make a hunter and save once, "
                    + "then import it again");
        // The note is appended once, however many files of one import lack a template.
        if (template == null && notes.indexOf(" No Switch save was here to take the layout from, "
                + "so only what Steam alone has was left out.") < 0)
            notes.append(" No Switch save was here to take the layout from, "
                    + "so only what Steam alone has was left out.");
        SaveData.Counts counts = new SaveData.Counts();
        List<SaveData.Root> filled = SaveData.fill(template, save.roots(), save.name, true, counts);
        return SaveData.switchFile(save.name, SaveData.write(filled, 12));
    }

    /** A Switch save rebuilt as a Steam save. */
    private static byte[] toSteam(Context context, File files, SaveData.Opened save,
                                  boolean[] unsigned, StringBuilder notes) throws IOException {
        Ini settings = new Ini(files);
        long account = SaveData.steamId(settings.get("steam_id"));
        int curve = curve(settings);
        // Encryption needs both a remembered account and a curve. Without both, the file is
        // written plain.
        boolean keyed = account != 0 && curve >= 0;
        if (album(save.name)) {
            return keyed
                    ? SaveData.steamSs1File(SaveData.write(save.roots(), 24), account)
                    : SaveData.plainFile(SaveData.write(save.roots(), 12));
        }
        List<SaveData.Root> template = steamTemplate(files, save.name);
        List<SaveData.Root> filled = SaveData.fill(template, save.roots(), save.name, false,
                new SaveData.Counts());
        // Without a kept Steam save, the PC-only settings get their defaults.
        if (template == null) filled = SteamDefaults.add(filled);
        if (keyed) {
            // unsigned[0] is true when this file was encrypted. Each non-album file overwrites it,
            // so after a loop it reflects the last one written.
            unsigned[0] = true;
            return SaveData.steamFile(SaveData.write(filled, 16), account, citrus(context), curve);
        }
        unsigned[0] = false;
        return SaveData.plainFile(SaveData.write(filled, 12));
    }

    // ------------------------------------------------------------------
    // Importing: back into the folder, keeping a copy and noting what was done
    // ------------------------------------------------------------------

    /** The notes added to a Steam export's message. */
    private static String steamNotes(boolean unsigned, boolean mimicking) {
        String notes = unsigned
                ? " Encrypted for the Steam account set in Saves."
                : " Not encrypted: set the Steam account first (Saves → Set from a Steam save), "
                + "or encrypt these with a save editor such as ree-save-editor.";
        // Only told when no kept Steam save was there to fill from.
        if (!mimicking) {
            notes += " Without a Steam save of yours to fill, the settings only "
                    + "the PC version has start at their defaults.";
        }
        return notes;
    }

    /** Keeps a Steam save's layout, to fill later Steam exports from. */
    private static void keepSteam(File files, SaveData.Opened steam) throws IOException {
        // Album files are never kept as templates.
        if (album(steam.name)) return;
        File keep = steamDir(files);
        if (!keep.isDirectory() && !keep.mkdirs())
            throw new IOException("can't write " + keep);
        // Slots without flags are put in SteamDefaults.SLOT_ORDER.
        List<SaveData.Root> roots = steam.flags != 0 || !SaveData.slot(steam.name)
                ? steam.roots() : SteamDefaults.reorder(steam.roots(), SteamDefaults.SLOT_ORDER);
        writeFile(new File(keep, steam.name + ".steam"), SaveData.write(roots, 16));
    }

    /**
     * The remembered Steam account, noting which kept files are missing, or null
     * if none is set.
     */
    static String steamAccount(File files) {
        Ini settings = new Ini(files);
        long account = SaveData.steamId(settings.get("steam_id"));
        // Null unless both an account and a curve are remembered.
        if (account == 0 || curve(settings) < 0) return null;
        boolean slotKept = false;
        // One kept slot of the three is enough for slotKept to be true.
        for (String slot : SaveData.SLOTS) slotKept |= new File(steamDir(files), slot + ".steam").isFile();
        boolean hunterSave = new File(steamDir(files), "data00-1.bin.steam").isFile();
        return account + (slotKept && hunterSave ? ""
                : " (from a save without " + (slotKept ? "data00-1.bin" : "a hunter's file") + ")");
    }

    /** Takes the Steam account from a Steam save, without changing the save folder. */
    static String learnSteam(Context context, Incoming bag, File files, long account)
            throws IOException {
        Map<String, SaveData.Opened> read = open(context, bag, files, account);
        List<String> taken = new ArrayList<>();
        boolean keyed = false;
        for (SaveData.Opened save : read.values()) {
            // Files that are not from Steam are opened but ignored here, and nothing in the save
            // folder is touched.
            if (!save.steam) continue;
            keyed |= save.curve >= 0;
            keepSteam(files, save);
            save.drop();
            taken.add(save.name);
        }
        if (taken.isEmpty())
            throw new IOException("that's a Switch save; pick one from the Steam account");
        // Steam files that all opened without a curve leave no key to encrypt with, whatever was
        // remembered before, so this is treated as a failure even though layouts were kept.
        if (!keyed || steamAccount(files) == null)
            throw new IOException("it isn't encrypted, so it doesn't give the account's key; "
                    + "pick the save as Steam wrote it");
        return "Steam account set from that save (" + String.join(", ", taken)
                + "). Export for Steam now encrypts for it.";
    }

    /**
     * Reads what was given, converts any of it that came from Steam or another
     * release, and writes it all into the save folder.
     */
    static String install(Context context, Incoming bag, File files, long account)
            throws IOException {
        Map<String, SaveData.Opened> opened = open(context, bag, files, account);

        // Everything is converted before anything is written.
        Map<String, byte[]> updates = new LinkedHashMap<>();
        StringBuilder notes = new StringBuilder();
        boolean wasSteam = false;
        // When any file is from another release, every album file in the import is dropped.
        boolean fromOtherRelease = foreign(opened);
        for (SaveData.Opened save : opened.values()) {
            // Album files are skipped when a save from another release is among them.
            if (fromOtherRelease && album(save.name)) continue;
            if (!save.steam && !save.foreign) {
                updates.put(save.name, bag.files.get(save.name));
                continue;
            }
            updates.put(save.name, toSwitch(files, save, notes));
            if (save.steam) {
                keepSteam(files, save);
                wasSteam = true;
            }
            save.drop();
        }

        // The backup is taken only after every conversion succeeded. A failed conversion therefore
        // leaves the folder and the backups as they were.
        String kept = backup(files);
        File dir = saveDir(files);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("can't write " + dir);
        for (Map.Entry<String, byte[]> update : updates.entrySet())
            writeFile(new File(dir, update.getKey()), update.getValue());
        // Album files not in this import are removed, and the slots too when the
        // hunter's file came with it.
        boolean brought = updates.containsKey("data00-1.bin");
        // The deletion runs after the writes. Slot files the import did not bring are removed only
        // when the import brought data00-1.bin.
        File[] gone = dir.listFiles((folder, name) -> !updates.containsKey(name)
                && (album(name) || brought && SaveData.slot(name)));
        if (gone != null) for (File f : gone) f.delete();
        new File(new File(files, "save.bak"), ".pendiente").delete();

        List<String> shown = new ArrayList<>();
        int photos = 0;
        for (String saved : updates.keySet()) {
            if (album(saved)) { photos++; continue; }
            // The path shown is the one found in the zip or folder, where there was one.
            shown.add(bag.paths.containsKey(saved) ? bag.paths.get(saved) : saved);
        }
        if (photos > 0) shown.add(photos + " album file(s)");
        return (wasSteam ? "Steam save converted and imported"
                : fromOtherRelease ? "Save from another release converted and imported"
                : "Save imported") + " (" + String.join(", ", shown) + ")."
                + (kept != null ? " The one before is in Saves → Restore a backup (" + kept + ")." : "")
                + notes;
    }

    private static boolean foreign(Map<String, SaveData.Opened> opened) {
        for (SaveData.Opened save : opened.values()) if (save.foreign) return true;
        return false;
    }

    // ------------------------------------------------------------------
    // Exporting as a zip, for the Switch or for Steam
    // ------------------------------------------------------------------

    static final class Zip {
        byte[] bytes;
        String name;
        String message;
    }

    /** The folder as it stands, as a zip to import back into the Switch. */
    static Zip exportSwitch(File files) throws IOException {
        File dir = saveDir(files);
        File[] found = dir.listFiles(File::isFile);
        if (found == null || found.length == 0)
            throw new IOException("there's no save yet");
        // The sorting fixes the order of entries in the zip.
        Arrays.sort(found);
        Map<String, byte[]> content = new LinkedHashMap<>();
        for (File f : found) content.put(f.getName(), Files.readAllBytes(f.toPath()));

        Zip out = new Zip();
        out.bytes = zip(content, "");
        out.name = "MHRise save " + stamp() + ".zip";
        out.message = "Save exported: " + String.join(", ", content.keySet()) + ".";
        return out;
    }

    /** The folder as it stands, as a Steam save zip. */
    static Zip exportSteam(Context context, File files) throws IOException {
        Map<String, byte[]> content = new LinkedHashMap<>();
        boolean[] unsigned = {false};
        StringBuilder notes = new StringBuilder();

        // The main files come first in fixed order, then the album files in name order.
        List<String> names = new ArrayList<>(Arrays.asList(MAIN));
        String[] albums = saveDir(files).list((d, n) ->
                album(n) && n.toLowerCase(Locale.ROOT).endsWith(".bin"));
        if (albums != null) {
            Arrays.sort(albums);
            names.addAll(Arrays.asList(albums));
        }
        boolean mimicking = true;
        for (String name : names) {
            File file = new File(saveDir(files), name);
            if (!file.isFile()) continue;
            SaveData.Opened save = SaveData.open(name, Files.readAllBytes(file.toPath()),
                    new long[0], null, -1);
            // mimicking stays true only if every non-album file had a kept Steam template.
            if (!album(name)) mimicking &= steamTemplate(files, name) != null;
            content.put(name, toSteam(context, files, save, unsigned, notes));
        }
        if (content.isEmpty())
            throw new IOException("there's no save yet");

        Zip out = new Zip();
        out.bytes = zip(content, "win64_save/");
        out.name = "MHRise Steam save " + stamp() + ".zip";
        out.message = "Steam save exported." + steamNotes(unsigned[0], mimicking);
        return out;
    }

    /**
     * Converts whatever was given into the other release's kind, without
     * changing the save folder.
     */
    static Zip convert(Context context, Incoming bag, File files, long account) throws IOException {
        Map<String, SaveData.Opened> opened = open(context, bag, files, account);
        boolean fromOtherRelease = foreign(opened);

        // Any Steam or other-release file makes the whole set go to the Switch.
        boolean toSwitch = false;
        // One Steam or other-release file is enough to send the whole set to the Switch. Otherwise
        // every file goes to Steam.
        for (SaveData.Opened save : opened.values()) toSwitch |= save.steam || save.foreign;

        Map<String, byte[]> content = new LinkedHashMap<>();
        StringBuilder notes = new StringBuilder();
        boolean[] unsigned = {false};
        boolean mimicking = true;
        for (SaveData.Opened save : opened.values()) {
            if (fromOtherRelease && album(save.name)) continue;
            if (toSwitch) {
                // Switch files already among them are kept as they were found.
                content.put(save.name, save.steam || save.foreign
                        ? toSwitch(files, save, notes) : bag.files.get(save.name));
                if (save.steam) keepSteam(files, save);
            } else {
                if (!album(save.name)) mimicking &= steamTemplate(files, save.name) != null;
                content.put(save.name, toSteam(context, files, save, unsigned, notes));
            }
            save.drop();
        }

        Zip out = new Zip();
        // Steam zips put every entry under win64_save/. Switch zips have no folder.
        out.bytes = zip(content, toSwitch ? "" : "win64_save/");
        out.name = (fromOtherRelease ? "MHRise Switch save "
                : toSwitch ? "MHRise save from Steam " : "MHRise Steam save ")
                + stamp() + ".zip";
        out.message = toSwitch ? "Converted to the Switch's save." + notes
                : "Converted to a Steam save." + steamNotes(unsigned[0], mimicking);
        return out;
    }

    // ------------------------------------------------------------------
    // Automatic backups
    // ------------------------------------------------------------------

    /** The copies kept before changing anything, newest first. */
    static List<File> backups(File files) {
        List<File> found = new ArrayList<>();
        File[] dirs = backupsDir(files).listFiles(File::isDirectory);
        if (dirs == null) return found;
        // The stamps sort by name in time order, so descending name order is newest first. Copies
        // made in the same second get " (2)", " (3)" and so on, and sort before the plain stamp.
        Arrays.sort(dirs, (a, b) -> b.getName().compareTo(a.getName()));
        found.addAll(Arrays.asList(dirs));
        return found;
    }

    /**
     * Copies the whole save folder before it is changed. Only the newest
     * {@value #KEEP_BACKUPS} are kept.
     *
     * @return the new backup's name, or null if there was nothing to copy
     */
    static String backup(File files) throws IOException {
        File dir = saveDir(files);
        File[] all = dir.listFiles(File::isFile);
        if (all == null || all.length == 0) return null;

        String name = stamp();
        File copy = new File(backupsDir(files), name);
        // A name already taken in the same second gets a number, starting at 2.
        int n = 2;
        while (copy.exists()) copy = new File(backupsDir(files), name + " (" + n++ + ")");
        if (!copy.mkdirs()) throw new IOException("can't write " + copy);
        for (File f : all)
            Files.copy(f.toPath(), new File(copy, f.getName()).toPath());

        List<File> existing = backups(files);
        // Pruning runs after the new copy exists, so the new copy is one of the ten kept.
        for (int i = KEEP_BACKUPS; i < existing.size(); i++) Drivers.deleteTree(existing.get(i));
        return copy.getName();
    }

    static String restore(File files, File copy) throws IOException {
        File[] saved = copy.listFiles(File::isFile);
        if (saved == null || saved.length == 0)
            throw new IOException("that backup is empty");
        // The backup is read first: backing up the current folder may prune this very backup.
        Map<String, byte[]> content = new LinkedHashMap<>();
        for (File f : saved) content.put(f.getName(), Files.readAllBytes(f.toPath()));
        // The current folder is backed up next, so a restore can itself be undone. Files in the
        // folder that are not in the backup are left in place.
        String kept = backup(files);
        File dir = saveDir(files);
        if (!dir.isDirectory() && !dir.mkdirs())
            throw new IOException("can't write " + dir);
        for (Map.Entry<String, byte[]> f : content.entrySet()) writeFile(new File(dir, f.getKey()), f.getValue());
        new File(new File(files, "save.bak"), ".pendiente").delete();
        return "Save from " + copy.getName() + " restored."
                + (kept != null ? " The one before is backed up as " + kept + "." : "");
    }

    static String describe(File files, boolean zh) {
        File dir = saveDir(files);
        File[] found = dir.listFiles(File::isFile);
        if (found == null || found.length == 0) return zh ? "还没有存档。" : "No save here yet.";
        long newest = 0;
        for (File f : found) newest = Math.max(newest, f.lastModified());
        // Locale.ROOT fixes only the format of the time. The time is shown in the device's default
        // time zone.
        String when = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date(newest));
        return zh
                ? "共有 " + found.length + " 个存档文件，上次写入于 " + when + "。"
                : "Save: " + found.length + " file(s), last written " + when + ".";
    }

    // ------------------------------------------------------------------
    // Shared helpers
    // ------------------------------------------------------------------

    static void write(ContentResolver resolver, Uri destination, byte[] content) throws IOException {
        // The "wt" mode truncates, so a shorter file leaves no old bytes at its end.
        try (OutputStream out = resolver.openOutputStream(destination, "wt")) {
            if (out == null) throw new IOException("can't write there");
            out.write(content);
        }
    }

    private static void writeFile(File destination, byte[] content) throws IOException {
        // The data is written to a temporary file, flushed to disk, and renamed over the target.
        // An interruption therefore leaves either the old file or the new one, not a partial one.
        File temp = new File(destination.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(content);
            out.getFD().sync();
        }
        if (!temp.renameTo(destination)) {
            // On failure the temporary file is removed and the destination is left as it was.
            temp.delete();
            throw new IOException("can't write " + destination.getName());
        }
    }

    private static byte[] zip(Map<String, byte[]> files, String prefix) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                // Entries go in the map's order, each under the prefix.
                zip.putNextEntry(new ZipEntry(prefix + file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static String stamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.ROOT).format(new Date());
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
