/*
 * Checks that zipFolder throws an IOException when the archive's target folder does not exist.
 */
package no.zenriro.hvrc.utils.zip;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilsTest {

    @Test
    void anArchiveThatCannotBeWrittenIsReported(@TempDir File dir) throws Exception {
        Files.writeString(new File(dir, "a.txt").toPath(), "a");
        // The "missing" folder is never created, so out.zip cannot be opened for writing.
        assertThrows(IOException.class, () -> ZipUtils.zipFolder(dir, new File(dir, "missing/out.zip")));
    }
}
