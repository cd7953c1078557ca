package no.zenriro.hvrc.create.vvtool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.create.core.net.HttpUtils;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.StandInFixture;
import no.zenriro.hvrc.create.util.guideline.AnnotatedGuideline;
import no.zenriro.hvrc.create.util.guideline.Guideline;
import no.zenriro.hvrc.create.util.guideline.GuidelineSet;
import no.zenriro.hvrc.create.util.project.Project;
import no.zenriro.hvrc.create.util.project.ProjectDatabase;
import no.zenriro.hvrc.create.util.project.ProjectUser;
import no.zenriro.hvrc.create.util.project.layout.Layout;
import no.zenriro.hvrc.create.util.project.review.Review;

/** The Verification Tool saves a reviewer's review of a published layout to the server and reads it back. */
class VerificationToolReviewTest {

    private static StandInFixture fixture;
    private static MainFrame frame;

    @BeforeAll
    static void start() throws Exception {
        fixture = new StandInFixture();
        SwingUtilities.invokeAndWait(() -> {
            try {
                frame = new MainFrame();
                frame.initComponents();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @AfterAll
    static void stop() {
        fixture.stop();
    }

    @Test
    void reviewStatusAndNotesAreSavedAndReadBack() throws Exception {
        ProjectDatabase db = ProjectDatabase.getInstance();
        assertEquals(1, db.initNewProject("yard"));
        String publish = Server.getHost() + "CREATEscripts/projectdb/setPublish.pl?yard+hall+";
        assertEquals(1, HttpUtils.transferText(URI.create(publish + "0").toURL(), "<layout id=\"hall\"/>"));
        File world = File.createTempFile("model", ".world");
        Files.writeString(world.toPath(), "<world/>");
        assertEquals(1, HttpUtils.transferTextFile(URI.create(publish + "1").toURL(), world.getPath()));
        Project yard = new Project("yard");
        Layout hall = new Layout("hall");
        hall.setPublished(true);
        yard.setCurrentLayout(hall);
        db.setCurrentProject(yard);

        AnnotatedGuideline exits = new AnnotatedGuideline(1, "Escape routes", "exits.html");
        exits.setURL(URI.create(Server.getHost() + "CREATE/guidelines/safety/review/exits.html").toURL());
        exits.setStatus(2);
        exits.setNotes("Door to the stair is blocked");
        ArrayList<Guideline> guidelines = new ArrayList<>();
        guidelines.add(exits);
        ProjectUser admin = new ProjectUser("admin", "Administrator");
        Review review = new Review(admin, new GuidelineSet("Safety", "safety", GuidelineSet.REVIEW, guidelines));
        assertTrue(frame.getGuidelineHandler().saveReviewDocument(review));

        Review back = frame.getGuidelineHandler().loadReviewDocument(db.getReviewDataURL(yard, hall, admin));
        assertEquals("admin", back.getReviewerId());
        AnnotatedGuideline read = (AnnotatedGuideline) back.getReview().getGuidelines().get(0);
        assertEquals(2, read.getStatus());
        assertEquals("Door to the stair is blocked", read.getNotes());
        assertTrue(db.hasStartedReview(yard, hall, "admin"));
    }
}
