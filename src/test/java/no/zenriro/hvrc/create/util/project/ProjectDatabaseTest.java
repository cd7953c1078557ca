/*
 * Tests the ProjectDatabase singleton through the shared StandInFixture, each test using its own
 * project name. Projects are created with initNewProject and most tests delete them at the end.
 * The steps within a test depend on order: users must exist before they are staffed, a layout must
 * be saved before it is listed or locked, and it must be published before getPublishedLayoutURL is
 * called. setPublish sends layouts straight to the server script, the way the Layout Tool does.
 */
package no.zenriro.hvrc.create.util.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.create.core.net.HttpUtils;
import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.StandInFixture;
import no.zenriro.hvrc.create.util.guideline.GuidelineSet;
import no.zenriro.hvrc.create.util.project.layout.Layout;
import no.zenriro.hvrc.create.util.project.layout.Revision;
import no.zenriro.hvrc.create.util.project.review.Review;
import no.zenriro.hvrc.create.util.user.HttpUserDatabase;
import no.zenriro.hvrc.utils.util.TextUtils;

/** The project database (Project Management, Layout and Verification Tools) against the server stand-in. */
class ProjectDatabaseTest {

    /**
     * A single shared instance for all tests in the class, taken when the class loads.
     */
    private static final ProjectDatabase DB = ProjectDatabase.getInstance();
    private static StandInFixture fixture;

    @BeforeAll
    static void start() throws Exception {
        fixture = new StandInFixture();
    }

    @AfterAll
    static void stop() {
        fixture.stop();
    }

    /** Saves (option 0) or publishes (option 1) a layout the way the Layout Tool does. */
    private static int setPublish(Project p, String layout, int option, String text) throws Exception {
        // The project's string form, the layout name and the option are joined with '+' in the
        // query.
        URI uri = URI.create(Server.getHost() + "CREATEscripts/projectdb/setPublish.pl?" + p + "+" + layout + "+" + option);
        if (option != 1) {
            return HttpUtils.transferText(uri.toURL(), text);
        }
        File world = File.createTempFile("model", ".world");
        Files.writeString(world.toPath(), text);
        // For publishing, the text goes out as a temporary file upload; every other option sends
        // it as a plain text body.
        return HttpUtils.transferTextFile(uri.toURL(), world.getPath());
    }

    @Test
    void projectsAreCreatedDescribedStaffedAndDeleted() throws Exception {
        assertEquals(1, DB.initNewProject("harbour"));
        // A second init of an existing name returns 2 rather than 1.
        assertEquals(2, DB.initNewProject("harbour"));
        Project p = new Project("harbour");
        assertEquals(1, DB.setProjectDetails(p, new ProjectDetails("Harbour", "REF-1", "2024-01-01", "2024-12-31", "Quay cranes")));
        // A new Project with the same name finds the details, so they are looked up by name.
        ProjectDetails details = DB.getProjectDetails(new Project("harbour"));
        assertEquals("REF-1", details.getReference());
        assertEquals("Quay cranes", details.getDescription());

        HttpUserDatabase users = new HttpUserDatabase();
        assertEquals(1, users.createUser("rita", "Rita", "Rita1234"));
        // Wraps the created user as a project user and gives it both member and reviewer rights
        // before staffing.
        ProjectUser rita = new ProjectUser(users.getUser("rita"));
        rita.setProjectMember(true);
        rita.setReviewer(true);
        ArrayList<ProjectUser> members = new ArrayList<>();
        members.add(rita);
        assertEquals(1, DB.setProjectUsers(p, members));
        assertEquals(1, DB.getProjectUsers(p, users).size());
        // The reviewer flag survives the round trip through the server.
        assertTrue(DB.getProjectUsers(p, users).get(0).isReviewer());

        // getProjectStructure returns an address, whose content lists the project as
        // "1:P:harbour".
        String structure = TextUtils.getTextContentFromURL(URI.create(DB.getProjectStructure(ProjectDatabase.PROJECT, Server.LAYOUTTOOL)).toURL().openConnection());
        assertTrue(structure.contains("1:P:harbour\n"));
        assertEquals(1, DB.deleteProject(p));
        // Deleting a project that is already gone returns 0.
        assertEquals(0, DB.deleteProject(p));
    }

    @Test
    void aDeletedMemberLeavesTheOtherMembersRights() throws Exception {
        assertEquals(1, DB.initNewProject("quay"));
        Project p = new Project("quay");
        HttpUserDatabase users = new HttpUserDatabase();
        // The list is refreshed so getUser can find admin.
        users.refreshUserList();
        ProjectUser gone = new ProjectUser("gone", "Gone");
        gone.setProjectMember(true);
        ProjectUser admin = new ProjectUser(users.getUser("admin"));
        admin.setProjectMember(true);
        admin.setDesigner(true);
        // "gone" is not in the user database; reading back drops it and keeps only admin, whose
        // designer right is left intact.
        assertEquals(1, DB.setProjectUsers(p, new ArrayList<>(List.of(gone, admin))));
        ArrayList<ProjectUser> members = DB.getProjectUsers(p, users);
        assertEquals(1, members.size());
        assertTrue(members.get(0).isDesigner());
        assertEquals(1, DB.deleteProject(p));
    }

    @Test
    void layoutInfoOfAnOpenedLayoutIsBuilt() {
        Revision revision = new Revision("1", "admin", 0L);
        // The same revision is passed for both revision arguments, and the resulting HTML must
        // contain the layout name.
        assertTrue(Layout.getInfoHtml(new Project("plant"), new Layout("hall"), revision, revision).contains("hall"));
    }

    @Test
    void detailsWithABlankLineReadBackInPlace() throws Exception {
        assertEquals(1, DB.initNewProject("dock"));
        Project p = new Project("dock");
        // Blank reference and end date check that later fields such as the start date and
        // description still come back in their own places.
        assertEquals(1, DB.setProjectDetails(p, new ProjectDetails("Dock", "", "2024-01-01", "", "Gates")));
        ProjectDetails details = DB.getProjectDetails(p);
        assertEquals("", details.getReference());
        assertEquals("2024-01-01", details.getStartDate());
        assertEquals("Gates", details.getDescription());
        assertEquals(1, DB.deleteProject(p));
    }

    @Test
    void layoutsAreSavedLockedPublishedReviewedAndDiscussed() throws Exception {
        assertEquals(1, DB.initNewProject("plant"));
        Project p = new Project("plant");
        Layout hall = new Layout("hall");
        // Logging a message before the layout has been saved returns 2.
        assertEquals(2, DB.logMessage(p, hall, null, 1, null, "Too early"));
        assertEquals(1, setPublish(p, "hall", 0, "<layout id=\"hall\"/>"));
        assertEquals(1, setPublish(p, "hall", 0, "<layout id=\"hall\" v=\"2\"/>"));
        assertEquals("hall", DB.getLayouts(p, null, false)[0]);
        assertEquals(0, DB.getLayouts(p, null, true).length);
        // Two saves give two revisions, while the true flag, which lists only published layouts,
        // is still empty.
        assertEquals(2, DB.getLayoutRevisions(p, hall).size());

        assertTrue(DB.requestLock(p, hall));
        DB.refreshLockStatus(p, hall);
        // The lock state comes from refreshLockStatus, not from requestLock, so it is checked
        // after the refresh.
        assertTrue(hall.isLocked());
        assertEquals("admin", hall.getLockOwnerId());
        assertTrue(DB.releaseLock(p, hall));
        DB.refreshLockStatus(p, hall);
        assertFalse(hall.isLocked());

        assertEquals(1, setPublish(p, "hall", 1, "world"));
        assertEquals("hall", DB.getLayouts(p, null, true)[0]);
        // The local Layout is marked published before asking getPublishedLayoutURL for its
        // address.
        hall.setPublished(true);
        assertNotNull(DB.getPublishedLayoutURL(p, hall));

        File review = File.createTempFile("review", ".bin");
        Files.write(review.toPath(), new byte[] {4, 2});
        // A two-byte file is stored through setReviewData, after which hasStartedReview is true
        // for admin.
        assertEquals(1, DB.setReviewData(p, hall, new Review(new ProjectUser("admin", "Administrator"), new GuidelineSet()), review));
        assertTrue(DB.hasStartedReview(p, hall, "admin"));

        assertEquals(1, DB.logMessage(p, hall, null, 1, null, "Hall <saved>"));
        String page = TextUtils.getTextContentFromURL(URI.create(Server.getHost() + "CREATE/projects/plant/versions/hall/messages.html").toURL().openConnection());
        // The logged text is HTML-escaped in messages.html.
        assertTrue(page.contains("Hall &lt;saved&gt;"));

        assertTrue(Server.loginProjectCheck(Server.getHost(), "CREATEscripts", "plant", Server.LAYOUTTOOL));
        // A login check for the Layout Tool succeeds and sets read-only, while the Project
        // Management Tool check fails.
        assertTrue(Server.isReadOnly());
        assertFalse(Server.loginProjectCheck(Server.getHost(), "CREATEscripts", "plant", Server.PROJECTMANAGEMENTTOOL));
    }
}
