/*
 * Exercises SaveFiles under Robolectric against a temporary files folder. It covers importing zips
 * and picked folders into the save folder, exporting that folder as Switch or Steam zips,
 * converting between the two kinds, learning the Steam account, and taking, pruning and restoring
 * backups. Saves are built with SaveData from name and value pairs; Steam ones are sealed for
 * ACCOUNT on CURVE with SaveFiles.citrus, and all are read back through open, which is offered
 * only ACCOUNT. Results are compared as ordered "name=value" lists, so record order and content
 * are checked together.
 */
package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class SaveFilesTest {
    /**
     * 76561197960265728 is the base of 64-bit Steam IDs for individual accounts, so this is
     * account number 12345, the folder name that the userdata import test uses.
     */
    private static final long ACCOUNT = 76561197960265728L + 12345;
    /**
     * Curve used when sealing Steam saves; the export and account tests expect an opened save to
     * report it back.
     */
    private static final int CURVE = 77;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Context context;
    private File files;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        // A fresh folder for each test keeps saves and backups from leaking between tests; some
        // tests replace it again.
        files = tmp.newFolder("files");
    }

    // Building and reading saves

    private static List<SaveData.Root> roots(String... pairs) {
        // Strings alternate name and value, and each value is stored as UTF-8 bytes; an odd count
        // of strings runs past the end of the array.
        List<SaveData.Root> out = new ArrayList<>();
        for (int i = 0; i < pairs.length; i += 2)
            out.add(new SaveData.Root(pairs[i], pairs[i + 1].getBytes(StandardCharsets.UTF_8)));
        return out;
    }

    private static byte[] switchSave(String... pairs) {
        return SaveData.switchFile("x", SaveData.write(roots(pairs), 12));
    }

    private byte[] steamSave(String... pairs) throws IOException {
        return SaveData.steamFile(SaveData.write(roots(pairs), 16), ACCOUNT,
                SaveFiles.citrus(context), CURVE);
    }

    private SaveData.Opened open(byte[] save) throws IOException {
        // Opens any of the kinds built here, offering ACCOUNT as the only known account.
        return SaveData.open("x", save, new long[]{ACCOUNT}, SaveFiles.citrus(context), -1);
    }

    /** A file's records as "name=value" in order. */
    private static List<String> content(SaveData.Opened save) {
        List<String> out = new ArrayList<>();
        for (SaveData.Root r : save.roots())
            out.add(r.name + "=" + new String(r.data, StandardCharsets.UTF_8));
        return out;
    }

    private SaveFiles.Incoming readZip(Object... pathsAndBytes) throws IOException {
        File f = tmp.newFile();
        // Writes the pairs into a real zip file and passes it to readZip as a file Uri through the
        // content resolver.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(f.toPath()))) {
            for (int i = 0; i < pathsAndBytes.length; i += 2) {
                zip.putNextEntry(new ZipEntry((String) pathsAndBytes[i]));
                zip.write((byte[]) pathsAndBytes[i + 1]);
            }
        }
        return SaveFiles.readZip(context.getContentResolver(), Uri.fromFile(f));
    }

    private static Map<String, byte[]> unzip(byte[] bytes) throws IOException {
        // LinkedHashMap keeps the zip's entry order, which the export tests assert.
        Map<String, byte[]> out = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) out.put(e.getName(), zip.readAllBytes());
        }
        return out;
    }

    private File saved(String name) {
        return new File(SaveFiles.saveDir(files), name);
    }

    private static void put(File file, byte[] bytes) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private static byte[] read(File file) throws IOException {
        return Files.readAllBytes(file.toPath());
    }

    private List<String> saveFolder() {
        // The listing order is not fixed, so names are sorted; upper case sorts first and '-'
        // before '1', which gives SS1_a.bin, data00-1.bin, data001Slot.bin.
        String[] names = SaveFiles.saveDir(files).list();
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    private void learnSteam() throws IOException {
        // Learns ACCOUNT from an encrypted Steam slot that has options and pc_graphics records,
        // which the Steam export test later finds carried into its output.
        SaveFiles.learnSteam(context, readZip("win64_save/data001Slot.bin", steamSave(
                "options", "steam", "hunter", "steam", "pc_graphics", "4k", "items", "steam")),
                files, ACCOUNT);
    }

    // Importing

    @Test
    public void importZipTakesSwitchAndStoreNamesAndBacksUpWhatWasThere() throws IOException {
        byte[] oldHunter = switchSave("hunter", "old");
        put(saved("data00-1.bin"), oldHunter);
        put(saved("data002Slot.bin"), switchSave("items", "old"));
        put(saved("SS1_old.bin"), switchSave("photo", "old"));
        byte[] hunter = switchSave("hunter", "new");
        byte[] slot = switchSave("items", "new");

        // The deep/er copy is identical to the hunter file already saved, and the message names
        // only the two Nintendo entries; SaveData001Slot lands as data001Slot.bin.
        String message = SaveFiles.install(context, readZip("deep/er/data00-1.bin", oldHunter,
                "Nintendo/data00-1.bin", hunter, "Nintendo/SaveData001Slot", slot), files, 0);

        // The hunter's file came, so the slot it didn't bring and the album file are gone.
        assertEquals(Arrays.asList("data00-1.bin", "data001Slot.bin"), saveFolder());
        assertArrayEquals(hunter, read(saved("data00-1.bin")));
        assertArrayEquals(slot, read(saved("data001Slot.bin")));
        // Exactly one backup is made, and it holds the hunter file from before the import.
        List<File> backups = SaveFiles.backups(files);
        assertEquals(1, backups.size());
        assertArrayEquals(oldHunter, read(new File(backups.get(0), "data00-1.bin")));
        assertEquals("Save imported (Nintendo/data00-1.bin, Nintendo/SaveData001Slot). The one "
                + "before is in Saves → Restore a backup (" + backups.get(0).getName() + ").", message);
    }

    @Test
    public void importZipTakesTheAccountFromAnAlbumHeaderOrConfigsUserIni() throws IOException {
        byte[] album = SaveData.steamSs1File(SaveData.write(roots("photo", "p"), 24), ACCOUNT);
        // Each zip gives the account one way: through the album file's header or through the
        // account_steamid line of the user ini.
        Object[][] zips = {
                {"win64_save/data001Slot.bin", steamSave("hunter", "h", "pc_keys", "k"),
                        "win64_save/SS1_photo.bin", album},
                {"win64_save/data001Slot.bin", steamSave("hunter", "h", "pc_keys", "k"),
                        "steam_settings/configs.user.ini",
                        ("[user]\naccount_steamid=" + ACCOUNT + "\n").getBytes(StandardCharsets.UTF_8)},
        };
        for (Object[] zip : zips) {
            // A new folder for each zip, so the first import can't supply the account for the
            // second.
            files = tmp.newFolder();
            String message = SaveFiles.install(context, readZip(zip), files, 0);

            assertTrue(message, message.startsWith("Steam save converted and imported"));
            // The account number comes before the first space of steamAccount's text.
            assertEquals(Long.toString(ACCOUNT), SaveFiles.steamAccount(files).split(" ")[0]);
            SaveData.Opened slot = open(read(saved("data001Slot.bin")));
            // The import turned it into a Switch slot: pc_keys is dropped and only the hunter
            // record stays.
            assertFalse(slot.steam);
            assertEquals(Arrays.asList("hunter=h"), content(slot));
        }
    }

    @Test
    public void importFolderWalksItsSubfoldersAndTakesTheAccountFromUserdata() throws IOException {
        File picked = tmp.newFolder("picked");
        // The userdata folder 12345 matches ACCOUNT; an unrelated readme sits beside the save.
        put(new File(picked, "Steam/userdata/12345/1446780/remote/win64_save/data00-1.bin"),
                steamSave("hunter", "from the folder"));
        put(new File(picked, "Steam/readme.txt"), new byte[]{1});

        SaveFiles.Incoming bag = SaveFiles.readFolder(context.getContentResolver(),
                TestDocuments.register(picked));
        String message = SaveFiles.install(context, bag, files, 0);

        // The message names the file by its path inside the picked folder.
        assertTrue(message, message.contains("Steam/userdata/12345/1446780/remote/win64_save/data00-1.bin"));
        assertEquals(Long.toString(ACCOUNT), SaveFiles.steamAccount(files).split(" ")[0]);
        assertEquals(Arrays.asList("hunter=from the folder"), content(open(read(saved("data00-1.bin")))));
    }

    // Exporting

    @Test
    public void exportSwitchZipsTheFolderInNameOrder() throws IOException {
        byte[] slot = switchSave("items", "i");
        // Files are put in out of name order, yet the zip lists them sorted.
        put(saved("data001Slot.bin"), slot);
        put(saved("data00-1.bin"), switchSave("hunter", "h"));
        put(saved("SS1_a.bin"), switchSave("photo", "p"));

        SaveFiles.Zip zip = SaveFiles.exportSwitch(files);

        Map<String, byte[]> entries = unzip(zip.bytes);
        assertEquals(Arrays.asList("SS1_a.bin", "data00-1.bin", "data001Slot.bin"),
                new ArrayList<>(entries.keySet()));
        assertArrayEquals(slot, entries.get("data001Slot.bin"));
        assertEquals("Save exported: SS1_a.bin, data00-1.bin, data001Slot.bin.", zip.message);
    }

    @Test
    public void exportSteamIsPlainAndSaysSoUntilTheAccountIsSetThenEncrypted() throws IOException {
        // A Switch slot with a switch_profile record, which the Steam export drops.
        put(saved("data001Slot.bin"), switchSave("items", "mine", "hunter", "mine",
                "switch_profile", "nx"));

        SaveFiles.Zip plain = SaveFiles.exportSteam(context, files);
        SaveData.Opened before = open(unzip(plain.bytes).get("win64_save/data001Slot.bin"));
        assertTrue(before.steam);
        // The plain export, made before any account is known, reports curve -1.
        assertEquals(-1, before.curve);
        // hunter and items keep their values, and pc_graphics and pc_keys are added with default
        // values.
        assertEquals(Arrays.asList("items=mine", "hunter=mine", "pc_graphics=1920x1080 high",
                "pc_keys=default"), content(before));
        assertTrue(plain.message, plain.message.contains("Not encrypted: set the Steam account first"));
        assertTrue(plain.message, plain.message.contains("start at their defaults"));

        learnSteam();
        // Once the account is learned, the export is sealed for ACCOUNT on CURVE, the same as the
        // learned save.
        SaveFiles.Zip sealed = SaveFiles.exportSteam(context, files);

        SaveData.Opened after = open(unzip(sealed.bytes).get("win64_save/data001Slot.bin"));
        assertEquals(CURVE, after.curve);
        assertEquals(ACCOUNT, after.steamId);
        // The kept Steam slot gives the order and what the Switch lacks.
        assertEquals(Arrays.asList("hunter=mine", "items=mine", "options=steam", "pc_graphics=4k"),
                content(after));
        assertEquals("Steam save exported. Encrypted for the Steam account set in Saves.",
                sealed.message);
    }

    // Converting

    @Test
    public void steamSaveConvertsToTheSwitchsFilledFromTheFolderOrWithANote() throws IOException {
        // A Steam slot with one record found only on Steam, pc_graphics, between the shared ones.
        byte[] steam = steamSave("hunter", "steam", "pc_graphics", "4k", "items", "steam");

        // The save folder is empty at this point.
        SaveFiles.Zip bare = SaveFiles.convert(context, readZip("data001Slot.bin", steam), files, ACCOUNT);
        assertTrue(bare.name, bare.name.contains(" save from Steam "));
        assertEquals("Converted to the Switch's save. No Switch save was here to take the layout "
                + "from, so only what Steam alone has was left out.", bare.message);
        SaveData.Opened lone = open(unzip(bare.bytes).get("data001Slot.bin"));
        assertFalse(lone.steam);
        // pc_graphics is left out; the other records keep their order and their Steam values.
        assertEquals(Arrays.asList("hunter=steam", "items=steam"), content(lone));

        // Another slot of the folder lends its layout.
        put(saved("data002Slot.bin"), switchSave("items", "old", "switch_profile", "nx", "hunter", "old"));
        SaveFiles.Zip filled = SaveFiles.convert(context, readZip("data001Slot.bin", steam), files, ACCOUNT);
        assertEquals("Converted to the Switch's save.", filled.message);
        assertEquals(Arrays.asList("items=steam", "switch_profile=nx", "hunter=steam"),
                content(open(unzip(filled.bytes).get("data001Slot.bin"))));
        // Converting only returns a zip; the folder still holds just the slot put there.
        assertEquals(Arrays.asList("data002Slot.bin"), saveFolder());
    }

    @Test
    public void switchSaveConvertsToSteams() throws IOException {
        // A hunter file and an album file go in, and both come out under win64_save/ as Steam
        // saves.
        SaveFiles.Zip zip = SaveFiles.convert(context, readZip("data00-1.bin",
                switchSave("hunter", "h", "switch_profile", "nx"), "SS2_pic.bin",
                switchSave("photo", "p")), files, 0);

        assertTrue(zip.name, zip.name.contains(" Steam save "));
        assertTrue(zip.message, zip.message.startsWith("Converted to a Steam save. Not encrypted"));
        Map<String, byte[]> entries = unzip(zip.bytes);
        assertEquals(Arrays.asList("win64_save/data00-1.bin", "win64_save/SS2_pic.bin"),
                new ArrayList<>(entries.keySet()));
        SaveData.Opened hunter = open(entries.get("win64_save/data00-1.bin"));
        assertTrue(hunter.steam);
        // switch_profile is dropped and the two pc records are added with default values.
        assertEquals(Arrays.asList("hunter=h", "pc_graphics=1920x1080 high", "pc_keys=default"),
                content(hunter));
        assertTrue(open(entries.get("win64_save/SS2_pic.bin")).steam);
    }

    @Test
    public void saveOfAnotherReleaseIsConvertedOnlyOverAFileOfThisRelease() throws IOException {
        byte[] foreign = switchSave("hunter", "new", "retired", "r");
        // Changing one header byte makes this read as a save from another release, as the refusal
        // below shows.
        foreign[4]++;
        Object[] zip = {"data00-1.bin", foreign, "SS1_p.bin", switchSave("photo", "p")};
        try {
            SaveFiles.install(context, readZip(zip), files, 0);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith(
                    "a save from another release needs one of this version to fill"));
        }
        // The refused import wrote nothing, not even the save folder.
        assertFalse(SaveFiles.saveDir(files).exists());

        // With a hunter file of this release present, its quests record fills the gap and the
        // retired record is dropped.
        put(saved("data00-1.bin"), switchSave("hunter", "old", "quests", "q"));
        String message = SaveFiles.install(context, readZip(zip), files, 0);

        assertTrue(message, message.startsWith("Save from another release converted and imported (data00-1.bin)."));
        SaveData.Opened now = open(read(saved("data00-1.bin")));
        assertFalse(now.foreign);
        assertEquals(Arrays.asList("hunter=new", "quests=q"), content(now));
        // The album file from the zip is not kept; only the hunter file is in the folder.
        assertEquals(Arrays.asList("data00-1.bin"), saveFolder());
    }

    // The Steam account

    @Test
    public void learnSteamTakesTheAccountFromAnEncryptedSaveOnly() throws IOException {
        // A plainFile save is neither a Switch save nor encrypted; each kind is refused with its
        // own message.
        byte[] plain = SaveData.plainFile(SaveData.write(roots("hunter", "h"), 12));
        String[] refused = {"that's a Switch save", "it isn't encrypted"};
        byte[][] saves = {switchSave("hunter", "h"), plain};
        for (int i = 0; i < saves.length; i++) {
            try {
                SaveFiles.learnSteam(context, readZip("data001Slot.bin", saves[i]), files, 0);
                fail();
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().startsWith(refused[i]));
            }
            // A refusal leaves no account behind.
            assertNull(SaveFiles.steamAccount(files));
        }

        learnSteam();

        // The note says the learned save came without a data00-1.bin, since the zip held only a
        // slot.
        assertEquals(ACCOUNT + " (from a save without data00-1.bin)", SaveFiles.steamAccount(files));
        // Another account's save, on another curve than the remembered one, opens once typed.
        long other = ACCOUNT + 1;
        // Sealed for another account and with CURVE - 1, so both differ from what is remembered;
        // passing the typed account lets it open.
        byte[] theirs = SaveData.steamFile(SaveData.write(roots("hunter", "theirs"), 16), other,
                SaveFiles.citrus(context), CURVE - 1);
        SaveFiles.learnSteam(context, readZip("data001Slot.bin", theirs), files, other);
        assertEquals(other + " (from a save without data00-1.bin)", SaveFiles.steamAccount(files));
    }

    // Backups

    @Test
    public void restoreBringsABackupBackAndBacksUpTheFolderFirst() throws IOException {
        byte[] first = switchSave("hunter", "first");
        put(saved("data00-1.bin"), first);
        // backup returns the name of the folder it made under backupsDir.
        String copy = SaveFiles.backup(files);
        byte[] second = switchSave("hunter", "second");
        put(saved("data00-1.bin"), second);
        put(saved("data002Slot.bin"), switchSave("items", "i"));

        // The restore runs over a changed hunter file and an extra slot.
        String message = SaveFiles.restore(files, new File(SaveFiles.backupsDir(files), copy));

        assertArrayEquals(first, read(saved("data00-1.bin")));
        // The extra slot, which the backup lacks, survives the restore.
        assertTrue(saved("data002Slot.bin").isFile());
        // The newest backup is the one restore took first, and it holds the second hunter file.
        File before = SaveFiles.backups(files).get(0);
        assertArrayEquals(second, read(new File(before, "data00-1.bin")));
        assertEquals("Save from " + copy + " restored. The one before is backed up as "
                + before.getName() + ".", message);
    }

    @Test
    public void backupKeepsOnlyTheTenNewest() throws IOException {
        // With no save yet, nothing is backed up and null comes back.
        assertNull(SaveFiles.backup(files));
        // Eleven backups whose names differ only in seconds, 10 to 20.
        for (int i = 0; i < 11; i++)
            put(new File(SaveFiles.backupsDir(files), "2020-01-01 00-00-" + (10 + i) + "/data00-1.bin"),
                    new byte[]{1});
        put(saved("data00-1.bin"), switchSave("hunter", "h"));

        // The new backup makes twelve, so the two oldest, seconds 10 and 11, go; the list runs
        // newest first, so the new one is first and seconds 12 is last.
        String copy = SaveFiles.backup(files);

        List<File> kept = SaveFiles.backups(files);
        assertEquals(10, kept.size());
        assertEquals(copy, kept.get(0).getName());
        assertEquals("2020-01-01 00-00-12", kept.get(9).getName());

        // Restoring the oldest of ten: the backup taken first prunes it, after it was read.
        SaveFiles.restore(files, kept.get(9));
        assertArrayEquals(new byte[]{1}, read(saved("data00-1.bin")));
    }

    @Test
    public void describeCountsTheFilesAndTellsTheLastWrite() throws IOException {
        // The second argument selects the Chinese text.
        assertEquals("No save here yet.", SaveFiles.describe(files, false));
        assertEquals("还没有存档。", SaveFiles.describe(files, true));
        put(saved("data00-1.bin"), new byte[]{1});
        put(saved("data001Slot.bin"), new byte[]{2});
        // The reported time is the later of the two modification times.
        saved("data00-1.bin").setLastModified(1709618820000L);  // 2024-03-05 06:07 UTC
        saved("data001Slot.bin").setLastModified(1609459200000L);
        TimeZone zone = TimeZone.getDefault();
        // Formatting follows the default zone, so it is pinned to UTC here and restored in finally
        // to keep later tests unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            assertEquals("Save: 2 file(s), last written 2024-03-05 06:07.",
                    SaveFiles.describe(files, false));
            assertEquals("共有 2 个存档文件，上次写入于 2024-03-05 06:07。",
                    SaveFiles.describe(files, true));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
