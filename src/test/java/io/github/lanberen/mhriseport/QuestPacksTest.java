/*
 * Tests QuestPacks, which gathers Quest Loader quest .json files picked through the Storage Access
 * Framework into named pack folders under QuestPacks.dir(game). TestDocuments.register serves the
 * picks folder as a document tree, and pick and pickZip write files there and return document Uris
 * for them. Tests check the summary text, parsed quest ids and names, packs and single quests
 * turned off and on, and clashes between packs that share a quest id.
 */
package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuestPacksTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    private File picks, game;
    private Uri tree;

    @Before
    public void setUp() throws IOException {
        picks = tmp.newFolder("picks");
        game = tmp.newFolder("game");
        tree = TestDocuments.register(picks);
    }

    /**
     * Minimal quest JSON: an id and one QuestInfo with language and name; the values go in without
     * escaping.
     */
    static String quest(long id, String language, String name) {
        return "{\"QuestID\":" + id + ",\"QuestText\":{\"QuestInfo\":[{\"Language\":\"" + language
                + "\",\"Name\":\"" + name + "\"}]}}";
    }

    /**
     * The relative path serves as the document id under the picked tree.
     */
    private Uri pick(String path, String text) throws IOException {
        File f = new File(picks, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes());
        return DocumentsContract.buildDocumentUriUsingTree(tree, path);
    }

    /**
     * Arguments alternate entry name and text.
     */
    private Uri pickZip(String path, String... entries) throws IOException {
        File f = new File(picks, path);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes());
            }
        }
        return DocumentsContract.buildDocumentUriUsingTree(tree, path);
    }

    /**
     * Finds a listed pack by display name, failing the test if none matches.
     */
    private QuestPacks.Pack pack(String name) {
        for (QuestPacks.Pack p : QuestPacks.list(game)) if (p.name.equals(name)) return p;
        throw new AssertionError("no pack " + name);
    }

    @Test
    public void addsPickedQuestFilesAsOnePack() throws IOException {
        List<Uri> uris = Arrays.asList(
                pick("hunt.json", quest(2, "ENG", "<b>Hunt</b>")),
                pick("other.json", "\ufeff" + quest(1, "JPN", "Karari")),
                pick("spawn.json", "{\"Map\":1,\"Setters\":[]}"),
                pick("notes.json", "{\"a\":1}"));
        // The pack is named after the first file plus "+3" for the others; the BOM-led quest still
        // parses, the Map/Setters file counts as a spawn file and notes.json is left out.
        assertEquals("hunt +3, 2 quest(s), 1 spawn file(s); 1 other .json file(s) left out",
                QuestPacks.importFiles(resolver, uris, game));
        QuestPacks.Pack pack = pack("hunt +3");
        assertTrue(pack.on);
        assertEquals(1, pack.spawns);
        // Quests are ordered by id, and the markup around "Hunt" is removed.
        assertEquals(Arrays.asList(1L, 2L), Arrays.asList(pack.quests.get(0).id, pack.quests.get(1).id));
        assertEquals("Karari", pack.quests.get(0).name);
        assertEquals("Hunt", pack.quests.get(1).name);
        // No dot-named leftovers remain in the pack directory after the import.
        assertEquals(0, QuestPacks.dir(game).list((d, n) -> n.startsWith(".")).length);
    }

    @Test
    public void addsAnArchiveOfQuestsAndAPickedFolder() throws IOException {
        Uri zip = pickZip("#My pack.zip", "a/q.json", quest(7, "ENG", "A"), "b/q.json", quest(8, "ENG", "B"),
                "readme.txt", "x");
        // The leading '#' is dropped from the pack name; both q.json files land in one folder, the
        // second as "q (2).json".
        assertEquals("My pack, 2 quest(s)", QuestPacks.importFiles(resolver, List.of(zip), game));
        assertTrue(new File(QuestPacks.dir(game), "My pack/q (2).json").isFile());

        pick("Folder/sub/deep.json", quest(9, "ENG", "Deep"));
        pick("Folder/spawn/stage/s.json", "{\"Map\":2,\"Setters\":[1]}");
        Uri folder = DocumentsContract.buildTreeDocumentUri(tree.getAuthority(), "Folder");
        // A picked folder is read through its subfolders, and files under spawn count as spawn
        // files.
        assertEquals("Folder, 1 quest(s), 1 spawn file(s)", QuestPacks.importFolder(resolver, folder, game));
        assertEquals(9, pack("Folder").quests.get(0).id);
        // A leading '#' or '.' of the folder's name would leave the pack off or hidden.
        pick("#.Old/q.json", quest(10, "ENG", "Old"));
        assertEquals("Old, 1 quest(s)", QuestPacks.importFolder(resolver,
                DocumentsContract.buildTreeDocumentUri(tree.getAuthority(), "#.Old"), game));
        assertTrue(pack("Old").on);
        // The same archive again gets the free name "My pack (2)".
        assertEquals("My pack (2), 2 quest(s)", QuestPacks.importFiles(resolver, List.of(zip), game));
    }

    @Test
    public void refusesPicksWithoutQuests() throws IOException {
        // A JSON with QuestID but no quest text, and an archive with no .json; either message is
        // accepted for each, and no pack is left.
        for (Uri bad : new Uri[]{pick("x.json", "{\"QuestID\":3}"), pickZip("y.zip", "a.txt", "x")}) {
            try {
                QuestPacks.importFiles(resolver, List.of(bad), game);
                fail();
            } catch (IOException e) {
                assertTrue(e.getMessage(), e.getMessage().equals("its .json files aren't Quest Loader quests")
                        || e.getMessage().equals("no quest files (.json) in it"));
            }
        }
        assertTrue(QuestPacks.list(game).isEmpty());
        assertFalse(QuestPacks.any(game));
    }

    @Test
    public void packsAndQuestsTurnOffAndOnAndClashesFollow() throws IOException {
        QuestPacks.importFiles(resolver, List.of(pick("A.json", quest(5, "ENG", "Five"))), game);
        QuestPacks.importFiles(resolver, List.of(pick("B.json", quest(5, "ENG", "Five again")),
                pick("c.json", quest(6, "ENG", "Six"))), game);
        Map<Long, List<String>> clashes = QuestPacks.clashes(QuestPacks.list(game));
        // Quest 5 is in packs A and "B +1", so the map lists both under id 5.
        assertEquals(Collections.singletonMap(5L, Arrays.asList("A", "B +1")), clashes);

        // A pack turned off is renamed with a leading '#' and no longer counts toward clashes.
        assertTrue(QuestPacks.setOn(pack("A"), false));
        assertFalse(pack("A").on);
        assertTrue(new File(QuestPacks.dir(game), "#A").isDirectory());
        assertTrue(QuestPacks.clashes(QuestPacks.list(game)).isEmpty());
        assertTrue(QuestPacks.setOn(pack("A"), true));

        QuestPacks.Quest five = pack("B +1").quests.get(0);
        // A single quest turned off gets ".off" added to its file name and leaves the clash too;
        // turning it back on brings the clash back.
        assertTrue(QuestPacks.setOn(five, false));
        assertTrue(new File(five.file.getPath() + ".off").isFile());
        assertFalse(pack("B +1").quests.get(0).on);
        assertTrue(QuestPacks.clashes(QuestPacks.list(game)).isEmpty());
        assertTrue(QuestPacks.setOn(pack("B +1").quests.get(0), true));
        assertEquals(1, QuestPacks.clashes(QuestPacks.list(game)).size());

        // Deleting A leaves B's pack, so any() still finds quests.
        assertTrue(QuestPacks.delete(pack("A")));
        assertEquals(1, QuestPacks.list(game).size());
        assertTrue(QuestPacks.any(game));
    }
}
