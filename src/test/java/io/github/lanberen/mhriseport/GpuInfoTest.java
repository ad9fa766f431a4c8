/*
 * Unit tests of GpuInfo.read: one checks a full gpu.txt, and one checks the defaults without a
 * file and the effect of a line it can't read.
 */
package io.github.lanberen.mhriseport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GpuInfoTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsWhatTheGameWrote() throws IOException {
        // Key and value are separated by a space and the name keeps its own space; "bc 0" is
        // expected to make noBc() true.
        Files.write(new File(tmp.getRoot(), "gpu.txt").toPath(),
                "vendor 0x13B5\nbc 0\nname Mali-G710 MC10\neds 1\nvids 0\n".getBytes());
        GpuInfo gpu = GpuInfo.read(tmp.getRoot());
        assertTrue(gpu.known);
        assertEquals("Mali-G710 MC10", gpu.name);
        assertTrue(gpu.mali());
        assertFalse(gpu.adreno());
        assertTrue(gpu.noBc());
        assertTrue(gpu.eds);
        assertFalse(gpu.vids);
    }

    @Test
    public void keepsItsPermissiveDefaultsWithoutAFileOrAfterABadLine() throws IOException {
        // A null folder and a folder with no gpu.txt both give unknown hardware with every check
        // true.
        for (File folder : new File[]{null, tmp.getRoot()}) {
            GpuInfo gpu = GpuInfo.read(folder);
            assertFalse(gpu.known);
            assertTrue(gpu.bc);
            assertTrue(gpu.adreno() && gpu.mali() && gpu.noBc());
        }
        // The vendor line can't be read: known stays false, the eds line before it still counts,
        // and the name line after it leaves name empty.
        Files.write(new File(tmp.getRoot(), "gpu.txt").toPath(), "eds 1\nvendor qualcomm\nname X\n".getBytes());
        GpuInfo gpu = GpuInfo.read(tmp.getRoot());
        assertFalse(gpu.known);
        assertTrue(gpu.eds);
        assertEquals("", gpu.name);
    }
}
