/*
 * Builds synthetic shader packs and checks ShaderPack's install, refusal and removal under
 * Robolectric, with each pack handed over as a file Uri through the application's content
 * resolver. pack lays out the header and the entries, file writes bytes under the temp root, and
 * assertRefused expects install to throw with a given phrase in its message. The tests also check
 * the installed counts and the warm-up progress that done reads from the DONE file.
 */
package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShaderPackTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** A pack of the given entries, each {type, code length}. */
    static byte[] pack(int[]... entries) {
        // The pack starts with a 12-byte header of the RSPK tag, the int 1 and the entry count,
        // then each entry takes a 16-byte head plus 2176 + code length bytes; one {5, 8192} entry
        // gives 12 + 16 + 2176 + 8192 = 10396 bytes.
        int size = 12;
        for (int[] e : entries) size += 16 + 2176 + e[1];
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RSPK".getBytes()).putInt(1).putInt(entries.length);
        for (int[] e : entries) {
            // Each head is eight zero bytes, the type and the code length; the body is skipped and
            // stays zero.
            b.putLong(0).putInt(e[0]).putInt(e[1]);
            b.position(b.position() + 2176 + e[1]);
        }
        return b.array();
    }

    private Uri file(String name, byte[] bytes) throws IOException {
        File f = new File(tmp.getRoot(), name);
        // Files share the temp root, so a reused name such as bad is overwritten each time.
        Files.write(f.toPath(), bytes);
        return Uri.fromFile(f);
    }

    @Test
    public void installsAPackOrTheOneInAZip() throws IOException {
        File profile = tmp.newFolder("profile");
        // Warm-up progress left over from before; installing a pack resets it to zero.
        Files.write(new File(profile, ShaderPack.DONE).toPath(), new byte[24]);
        String message = ShaderPack.install(resolver, file("a.pack", pack(new int[]{5, 9000}, new int[]{0, 10})), profile);
        // Both entries count as shaders, but only the type 5 one counts as compute and for the
        // warm-up.
        assertTrue(message, message.startsWith("2 shaders (0 MB), 1 for the warm-up."));
        ShaderPack.Info info = ShaderPack.installed(profile);
        assertEquals(2, info.shaders);
        assertEquals(1, info.computes);
        assertEquals(0, ShaderPack.done(profile));

        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write("x".getBytes());
            out.putNextEntry(new ZipEntry("sub/B.PACK"));
            // Only sub/B.PACK is a pack: it is found inside a subfolder despite the upper-case
            // extension, and it replaces the first pack.
            out.write(pack(new int[]{5, 8192}, new int[]{5, 100}, new int[]{5, 8192}));
        }
        ShaderPack.install(resolver, file("b.zip", zip.toByteArray()), profile);
        // Of three compute shaders, the two with 8192 code bytes count for the warm-up and the one
        // with 100 does not.
        assertEquals(2, ShaderPack.installed(profile).warm);
        assertEquals(3, ShaderPack.installed(profile).computes);
    }

    @Test
    public void refusesWhatIsNoPackOrHasNothingToWarmUp() throws IOException {
        File profile = tmp.newFolder("profile");
        ShaderPack.install(resolver, file("good.pack", pack(new int[]{5, 8192})), profile);
        byte[] trailing = pack(new int[]{5, 8192});
        // One byte past the last entry is enough for the pack to be refused.
        trailing = java.util.Arrays.copyOf(trailing, trailing.length + 1);
        byte[] badType = pack(new int[]{6, 8192});
        for (byte[] bad : new byte[][]{"not a pack at all".getBytes(), trailing, badType})
            assertRefused(profile, bad, "not a shader pack");
        // Its only type 5 entry is one byte short of 8192, so nothing is left to warm up.
        assertRefused(profile, pack(new int[]{5, 8191}, new int[]{1, 9000}), "no compute shaders");
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("x.txt"));
        }
        assertRefused(profile, zip.toByteArray(), "no .pack file in that zip");
        // The pack that was there stays.
        assertEquals(1, ShaderPack.installed(profile).warm);
        // No .import file is left behind by the refused installs.
        assertFalse(new File(profile, ShaderPack.NAME + ".import").exists());
    }

    private void assertRefused(File profile, byte[] bytes, String says) {
        try {
            ShaderPack.install(resolver, file("bad", bytes), profile);
            fail("installed " + says);
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(says));
        }
    }

    @Test
    public void removesThePackAndCountsTheWarmUp() throws IOException {
        File profile = tmp.newFolder("profile");
        ShaderPack.install(resolver, file("a.pack", pack(new int[]{5, 8192})), profile);
        // A 28-byte DONE file counts as three shaders warmed up.
        Files.write(new File(profile, ShaderPack.DONE).toPath(), new byte[8 * 3 + 4]);
        assertEquals(3, ShaderPack.done(profile));
        // remove returns true once and clears both the info and the progress; a second call finds
        // nothing and returns false.
        assertTrue(ShaderPack.remove(profile));
        assertNull(ShaderPack.installed(profile));
        assertEquals(0, ShaderPack.done(profile));
        assertFalse(ShaderPack.remove(profile));
    }
}
