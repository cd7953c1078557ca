/*
 * Runs HttpGuidelinesDatabase through a whole guideline-set lifecycle against the shared
 * StandInFixture. One instance installs a set from a temporary folder of two HTML pages and an
 * info file. A second, fresh instance then reads the sets back, so the listing comes from the
 * server and not from the installer's own state. The later steps depend on earlier ones in order:
 * listing needs the installed set, editing and export need a guideline read back, and deletion
 * comes last so the final checks see an empty list.
 */
package no.zenriro.hvrc.create.util.guideline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.create.core.net.StandInFixture;
import no.zenriro.hvrc.utils.util.TextUtils;

/** The guideline database (Guideline Tool, guideline CLI) against the server stand-in. */
class HttpGuidelinesDatabaseTest {

    /**
     * Created once before any test in the class and stopped after all of them, so every call in
     * the class goes through the same fixture.
     */
    private static StandInFixture fixture;

    @BeforeAll
    static void start() throws Exception {
        fixture = new StandInFixture();
    }

    @AfterAll
    static void stop() {
        fixture.stop();
    }

    @Test
    void aSetIsInstalledListedEditedExportedAndDeleted() throws Exception {
        File dir = Files.createTempDirectory("lifting").toFile();
        // Only this page carries the CREATECATEGORY marker, and it is the page the test later
        // expects to come back as a header.
        Files.writeString(new File(dir, "g1.html").toPath(), "<html><body>\n<h1>1 Lifting</h1>\n<!--CREATECATEGORY-->\n</body></html>\n");
        Files.writeString(new File(dir, "g2.html").toPath(), "<html><body>\n<h1>1.1 Lift with the legs</h1>\n</body></html>\n");
        Files.writeString(new File(dir, "info.txt").toPath(), "Lifting Guide\n");
        GuidelineSet set = new GuidelineSet("Lifting Guide", "lifting", 1);
        HttpGuidelinesDatabase db = new HttpGuidelinesDatabase();
        assertEquals(1, db.addGuidelineSet(set, dir));

        HttpGuidelinesDatabase other = new HttpGuidelinesDatabase();
        // A new instance starts with no sets loaded, so readGuidelineSets has to succeed before
        // getGuidelineSets can report the installed one.
        assertTrue(other.readGuidelineSets());
        assertEquals(1, other.getGuidelineSets().size());
        assertEquals("Lifting Guide", other.getGuidelineSets().get(0).getFullName());
        assertTrue(other.guidelineSetExists(set));
        // The set passed here has a null full name and only the short name and version, which
        // shows that those two are enough to look up the guidelines.
        List<Guideline> guidelines = other.getGuidelines(new GuidelineSet(null, "lifting", 1), null);
        // The two pages give two guidelines, and the first, from g1.html, is the header.
        assertEquals(2, guidelines.size());
        assertTrue(guidelines.get(0).isHeader());

        Guideline g = guidelines.get(1);
        assertEquals(1, other.setProcedure(set, g, "Bend the knees."));
        // The procedure URL serves back exactly the text that setProcedure stored.
        assertEquals("Bend the knees.", TextUtils.getTextContentFromURL(g.getProcedureURL().openConnection()));

        File out = Files.createTempDirectory("export").toFile();
        // Export writes index.txt plus one text file per guideline, each named by the guideline's
        // id.
        assertEquals(1, other.exportGuidelineSet(set, out));
        assertTrue(new File(out, "index.txt").isFile());
        assertTrue(new File(out, g.getId() + ".txt").isFile());

        assertEquals(1, other.deleteGuidelineSet(set));
        assertTrue(other.readGuidelineSets());
        assertTrue(other.getGuidelineSets().isEmpty());
        assertFalse(other.guidelineSetExists(set));
        // Deleting a set that no longer exists returns 0 rather than 1.
        assertEquals(0, other.deleteGuidelineSet(set));
    }
}
