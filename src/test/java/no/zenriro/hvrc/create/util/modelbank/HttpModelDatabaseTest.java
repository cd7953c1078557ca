/*
 * Drives HttpModelDatabase against the shared StandInFixture in four independent tests, each using
 * its own category names. Category calls take paths with a leading slash, such as "/rooms", while
 * model calls take "category/id" without one. The tests cover the category lifecycle, upload and
 * commit with a version bump, the cache handler refetching a version after a failed download, and
 * installing a zipped model package. Each upload goes through item, which builds a fresh temporary
 * folder, so runs never share files.
 */
package no.zenriro.hvrc.create.util.modelbank;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.create.core.net.Server;
import no.zenriro.hvrc.create.core.net.StandInFixture;
import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ResourceInfo;
import no.zenriro.hvrc.utils.preferences.PropertyHandler;

/** The model bank (Model Bank Tool, model CLI) against the server stand-in. */
class HttpModelDatabaseTest {

    /**
     * Created once before any test in the class and stopped after all of them.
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

    /**
     * The item folder carries the item's name inside a new temporary directory and holds name.wrl
     * and a three-byte wood.png; the png is what later shows up as the model's single texture
     * resource.
     */
    private static File item(String name) throws Exception {
        File dir = new File(Files.createTempDirectory("upload").toFile(), name);
        dir.mkdirs();
        Files.writeString(new File(dir, name + ".wrl").toPath(), "#VRML V2.0 utf8\n");
        Files.write(new File(dir, "wood.png").toPath(), new byte[] {1, 2, 3});
        return dir;
    }

    @Test
    void categoriesAreAddedRenamedMovedAndDeleted() {
        HttpModelDatabase db = new HttpModelDatabase();
        assertFalse(db.isCategory("/rooms"));
        assertEquals(1, db.addCategory("/rooms", 4));
        assertTrue(db.isCategory("/rooms"));
        assertEquals(1, db.addCategory("/rooms/halls", 1));
        // Each structure line reads depth, a letter, a number and the name, and with 'R' the
        // result is the single line for rooms, with the nested halls left out.
        assertEquals("1:R:0:rooms\n", db.getCategoryStructure('R'));
        // The new id "large halls" is stored as "large_halls", as the move on the next lines shows
        // by using the underscore path.
        assertEquals(1, db.setCategoryId("/rooms/halls", "large halls"));
        assertEquals(1, db.addCategory("/other", 1));
        assertEquals(1, db.moveEntry("/rooms/large_halls", "/other"));
        // Moving a category into its own child returns 2 instead of 1, and the next check shows
        // the tree unchanged: other at depth 1 and large_halls at depth 2.
        assertEquals(2, db.moveEntry("/other", "/other/large_halls"));
        assertTrue(db.getCategoryStructure().contains("1:N:0:other\n2:N:0:large_halls\n"));
        // Deleting the parent also removes its child, since no line containing "other" remains.
        assertEquals(1, db.deleteCategory("/other"));
        assertFalse(db.getCategoryStructure().contains("other"));
    }

    @Test
    void modelsAreUploadedDescribedExportedAndDeleted() throws Exception {
        HttpModelDatabase db = new HttpModelDatabase();
        assertEquals(1, db.addCategory("/furniture", 1));
        // The first upload of an item answers "OK NEW"; a later upload of the same item answers
        // "OK".
        assertEquals("OK NEW", db.addModel(item("chair"), "furniture", null));
        assertTrue(db.setModelAttributes("furniture/chair", null, new String[] {"name", "tags"}, new String[] {"Office chair", "seat"}));
        // An uploaded but uncommitted model is not listed; it appears only after commitModel.
        assertEquals(0, db.getModels("furniture", false).length);
        assertEquals(1, db.commitModel("furniture/chair", null));

        Model[] models = db.getModels("furniture", false);
        assertEquals(1, models.length);
        assertEquals("chair", models[0].getId());
        assertEquals("Office chair", models[0].getName());
        // The model URL runs items/category/id/version/id/file, so version 1 sits between the two
        // "chair" segments.
        assertTrue(models[0].getModelURL().endsWith("CREATE/items/furniture/chair/1/chair/chair.wrl"));
        assertArrayEquals(new String[] {"1", "Office chair"}, db.getModelAttributes("furniture/chair", null, new String[] {"version", "name"}));
        assertEquals("seat", db.getModelAttribute(models[0].getModelURL(), null, "tags").trim());
        ResourceInfo[] resources = db.getResourceInfo("furniture/chair", null);
        assertEquals(1, resources.length);
        assertEquals(ResourceInfo.TEXTURE, resources[0].getType());
        // The first row of the details template holds five strings.
        assertEquals(5, ((String[]) db.getDetailsTemplate().get(0)).length);

        assertEquals("OK", db.addModel(item("chair"), "furniture", null));
        assertEquals(1, db.commitModel("furniture/chair", null));
        // Committing a second upload raises the version attribute to "2", while the name set
        // before is kept.
        assertEquals("2", db.getModelAttributes("furniture/chair", null, new String[] {"version"})[0]);
        assertEquals("Office chair", db.getModels("furniture", false)[0].getName());
        File out = Files.createTempDirectory("export").toFile();
        // Exporting version 1 writes the model's .wrl file directly into the target folder.
        assertTrue(db.exportModel("furniture/chair", null, out, 1));
        assertTrue(new File(out, "chair.wrl").isFile());

        assertEquals(1, db.deleteModel("furniture/chair", null));
        assertEquals(0, db.getModels("furniture", false).length);
    }

    @Test
    void aNewVersionThatFailedToArriveIsFetchedLater() throws Exception {
        HttpModelDatabase db = new HttpModelDatabase();
        assertEquals(1, db.addCategory("/lamps", 1));
        assertEquals("OK NEW", db.addModel(item("lamp"), "lamps", null));
        assertEquals(1, db.commitModel("lamps/lamp", null));
        // The cache handler works from this database instance and a PropertyHandler named
        // "cachetest".
        HttpModelDatabaseCacheHandler cache = new HttpModelDatabaseCacheHandler(db, new PropertyHandler("cachetest"));
        // Caches version 1 first, so the later call has an older cached copy to replace.
        assertNotNull(cache.createCache(db.getModels("lamps", false)[0].getModelURL(), "lamps/lamp"));
        File v2 = item("lamp");
        Files.writeString(new File(v2, "lamp.wrl").toPath(), "#VRML V2.0 utf8\n# 2\n");
        assertEquals("OK", db.addModel(v2, "lamps", null));
        assertEquals(1, db.commitModel("lamps/lamp", null));
        String url = db.getModels("lamps", false)[0].getModelURL();
        // The server cannot be reached while version 2 is fetched, and then again can.
        String host = Server.getHost();
        // Port 1 on localhost cannot be reached, so fetching version 2 fails and createCache
        // returns null; the saved host is then restored.
        Server.setHost("http://localhost:1/");
        assertNull(cache.createCache(url, "lamps/lamp"));
        Server.setHost(host);
        String cached = cache.createCache(url, "lamps/lamp");
        assertEquals("#VRML V2.0 utf8\n# 2\n", Files.readString(new File(cached.substring("file:///".length())).toPath()));
    }

    @Test
    void aPackageIsInstalled() throws Exception {
        // The package is a zip with CREATE_ITEM_TAG marking the item folder, the model under its
        // version folder 1, and packageinfo.xml naming the root category "/".
        File mbp = File.createTempFile("tools", ".mbp");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(mbp))) {
            zip.putNextEntry(new ZipEntry("tools/hammer/CREATE_ITEM_TAG"));
            zip.putNextEntry(new ZipEntry("tools/hammer/1/hammer/hammer.wrl"));
            zip.write("#VRML V2.0 utf8\n".getBytes());
            zip.putNextEntry(new ZipEntry("packageinfo.xml"));
            zip.write("<packageinfo><category>/</category></packageinfo>".getBytes());
        }
        HttpModelDatabase db = new HttpModelDatabase();
        assertEquals(1, db.addModelPackage(mbp, "/"));
        // Installing at "/" creates the /tools category from the package's top folder and lists
        // hammer as its model.
        assertTrue(db.isCategory("/tools"));
        assertEquals("hammer", db.getModels("tools", false)[0].getId());
    }
}
