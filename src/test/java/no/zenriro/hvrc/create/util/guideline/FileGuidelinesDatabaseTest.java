/*
 * Checks FileGuidelinesDatabase on a temporary data folder. One test lays out a set folder by hand
 * and reads its list and guidelines back. The other installs a set from HTML files through
 * addGuidelineSet.
 */
package no.zenriro.hvrc.create.util.guideline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The Guideline Tool offline: sets under the data folder are listed and browsed. */
class FileGuidelinesDatabaseTest {

    @Test
    void localSetsAreListedAndTheirGuidelinesRead() throws Exception {
        File home = Files.createTempDirectory("data").toFile();
        File design = new File(home, "guidelines/lifting/design");
        design.mkdirs();
        Files.writeString(new File(design, "info.txt").toPath(), "Lifting Guide\n");
        // The second guideline's title uses the HTML entity for ø, which must come back decoded.
        Files.writeString(new File(design, "index.txt").toPath(),
                "lifting\nLifting Guide\n1\ntrue\ntrue\n1 Lifting\ng1.html\n2\nfalse\nfalse\n1.1 L&oslash;ft\ng2.html\n");
        // A set folder holding only an empty subfolder must not be listed, so the count stays at
        // 1.
        new File(home, "guidelines/empty/review").mkdirs();

        FileGuidelinesDatabase db = new FileGuidelinesDatabase(home.getPath());
        assertTrue(db.readGuidelineSets());
        assertEquals(1, db.getGuidelineSets().size());
        GuidelineSet set = db.getGuidelineSets().get(0);
        assertEquals("Lifting Guide", set.getFullName());
        assertTrue(db.guidelineSetExists(set));

        List<Guideline> guidelines = db.getGuidelines(set, null);
        assertEquals(2, guidelines.size());
        // The first entry is a header, and the second is read as inactive.
        assertTrue(guidelines.get(0).isHeader());
        assertEquals("1.1 L\u00f8ft", guidelines.get(1).getFullName());
        assertFalse(guidelines.get(1).isActive());
        // Guideline URLs point at the file inside the set's design folder.
        assertEquals(new File(design, "g2.html").toURI().getPath(), guidelines.get(1).getURL().getPath());
    }

    @Test
    void aGuidelineWithoutAHeadingIsInstalledUnderAQuestionMark() throws Exception {
        File home = Files.createTempDirectory("data").toFile();
        File src = Files.createTempDirectory("reach").toFile();
        // g1 has no heading, while g2 has one.
        Files.writeString(new File(src, "g1.html").toPath(), "<html><body>\n<p>Reach</p>\n</body></html>\n");
        Files.writeString(new File(src, "g2.html").toPath(), "<html><body>\n<h1>2 Reach up</h1>\n</body></html>\n");
        GuidelineSet set = new GuidelineSet("Reach Guide", "reach", 1);

        FileGuidelinesDatabase db = new FileGuidelinesDatabase(home.getPath());
        assertEquals(1, db.addGuidelineSet(set, src));
        assertEquals(2, set.getGuidelines().size());
        // The guideline from the file without a heading is named "?".
        assertTrue(set.getGuidelines().stream().anyMatch(g -> "?".equals(g.getFullName())));
    }
}
