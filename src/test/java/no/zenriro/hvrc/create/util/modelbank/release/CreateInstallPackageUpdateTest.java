/*
 * Runs CreateInstallPackageUpdate.main the way the command line does, with a changelog, a model
 * root folder and an output name. The written zip is then opened to check that it contains the
 * file named in the changelog and packageinfo.xml. The output is a bare file name, so it resolves
 * against the working directory rather than a temporary one.
 */
package no.zenriro.hvrc.create.util.modelbank.release;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

/**
 * The model bank update package tool, run as from the command line.
 */
class CreateInstallPackageUpdateTest {

    @Test
    void packageIsWrittenToABareFileName() throws Exception {
        Path root = Files.createTempDirectory("models");
        Path item = Files.createDirectories(root.resolve("Cat/chair"));
        // CREATE_CATEGORY_ATTRIBUTES marks Cat as a category and CREATE_ITEM_TAG marks chair as an
        // item; the changelog lists one path relative to the root.
        Files.createFile(root.resolve("Cat/CREATE_CATEGORY_ATTRIBUTES"));
        Files.createFile(item.resolve("CREATE_ITEM_TAG"));
        Files.writeString(item.resolve("chair.wrl"), "#VRML V2.0 utf8\n");
        Path changelog = Files.writeString(root.resolve("changelog.txt"), "Cat/chair/chair.wrl\n");
        // A bare name, as typed in the working directory
        File mbp = new File("update-" + System.nanoTime() + ".mbp");
        try {
            CreateInstallPackageUpdate.main(new String[] { changelog.toString(), root.toString(), mbp.getName() });
            try (ZipFile zip = new ZipFile(mbp)) {
                assertNotNull(zip.getEntry("Cat/chair/chair.wrl"));
                assertNotNull(zip.getEntry("packageinfo.xml"));
            }
        } finally {
            // Runs even when an assertion fails, so the package is never left in the working
            // directory.
            mbp.delete();
        }
    }
}
