package io.github.lanberen.mhriseport;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the PC-to-Switch rewrite of motion FSMs (.motfsm2.43). The rules of that rewrite are
 * in no file here and no package has them, so this stand-in writes the PC file as it is.
 */
final class RiseMotionFsm {
    private RiseMotionFsm() {}

    static void convert(File pc, File out) throws IOException {
        Files.copy(pc.toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
