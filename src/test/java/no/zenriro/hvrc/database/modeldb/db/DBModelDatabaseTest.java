/*
 * Runs DBModelDatabase from a temporary home folder and checks categories, model versions,
 * attributes, the HTTP proxy and the installation of release packages. All tests share one
 * instance, opened once and shut down after the class, and each test uses its own category names.
 * Integer results follow one pattern throughout: 1 for success, 0 for a refused request, and 2
 * where the name already exists.
 */
package no.zenriro.hvrc.database.modeldb.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.create.util.modelbank.release.CreateInstallPackageUpdate;
import no.zenriro.hvrc.create.util.modelbank.release.CreateInstallPackages;
import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.database.modeldb.ResourceInfo;
import no.zenriro.hvrc.database.modeldb.db.net.DBModelDatabaseHttpProxy;
import no.zenriro.hvrc.database.modeldb.ui.uploadmodelwizard.ModelbankGenerator;

/** The local (offline) model bank of the Model Bank Tool: Derby through Hibernate, served by the proxy. */
class DBModelDatabaseTest {

    private static File home;
    private static DBModelDatabase db;

    @BeforeAll
    static void open() throws IOException {
        home = Files.createTempDirectory("modelbank").toFile();
        // The property must be set before getInstance, so the database opens under the temporary
        // folder.
        System.setProperty("DB_HOME_PROPERTY", home.getPath());
        db = DBModelDatabase.getInstance();
        db.init("CREATE", null, ModelDatabaseProtocol.HTTP);
    }

    @AfterAll
    static void close() {
        db.shutdown();
    }

    /**
     * Makes <temp>/<name>/<name>.wrl and returns the <name> folder, which is what addModel and the
     * generator take.
     */
    private static File model(String name, String vrml) throws IOException {
        File dir = new File(Files.createTempDirectory("model").toFile(), name);
        dir.mkdirs();
        Files.write(new File(dir, name + ".wrl").toPath(), vrml.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /**
     * Reads the whole resource at a URL as UTF-8 text.
     */
    private static String read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void categoryTreeIsAddedListedRenamedMovedAndDeleted() {
        // A path with or without a leading slash names the same category: /Furniture/Chairs and
        // Furniture/Tables both end up under Furniture.
        assertEquals(1, db.addCategory("Furniture", Model.NORMAL));
        assertEquals(1, db.addCategory("/Furniture/Chairs", Model.NORMAL));
        assertEquals(1, db.addCategory("Furniture/Tables", Model.NORMAL));
        assertEquals(1, db.addCategory("Humans", Model.MANIKIN));
        // Adding an existing category gives 2. A parent path that does not exist gives 0.
        assertEquals(2, db.addCategory("Furniture", Model.NORMAL));
        assertEquals(0, db.addCategory("Nowhere/Chairs", Model.NORMAL));
        // Each structure line reads depth:type letter:model count:name; for example, 2:N:0:Chairs
        // is a normal category one level down with no models. Passing 'M' lists only manikin
        // categories.
        assertTrue(db.getCategoryStructure().contains("1:N:0:Furniture\n2:N:0:Chairs\n2:N:0:Tables\n"));
        assertFalse(db.getCategoryStructure('M').contains("Furniture"));
        assertTrue(db.getCategoryStructure('M').contains("1:M:0:Humans\n"));

        // Renaming turns the space into an underscore, so the new path is Furniture/Office_Chairs.
        // Renaming Tables to that same name then gives 2.
        assertEquals(1, db.setCategoryId("Furniture/Chairs", "Office Chairs"));
        assertTrue(db.isCategory("Furniture/Office_Chairs"));
        assertFalse(db.isCategory("Furniture/Chairs"));
        assertEquals(2, db.setCategoryId("Furniture/Tables", "Office_Chairs"));

        // A category cannot move into its own descendant (0). Moving Tables under Humans keeps its
        // name.
        assertEquals(0, db.moveEntry("Furniture", "Furniture/Tables"));
        assertEquals(1, db.moveEntry("Furniture/Tables", "Humans"));
        assertTrue(db.isCategory("Humans/Tables"));

        // Deleting Humans also removes everything below it. The root "/" cannot be deleted.
        assertEquals(1, db.deleteCategory("Humans"));
        assertFalse(db.isCategory("Humans/Tables"));
        assertEquals(0, db.deleteCategory("/"));
    }

    @Test
    void versionsKeepDetailsAndShowOnlyWhenCommitted() throws IOException {
        db.addCategory("Boxes", Model.NORMAL);
        File box = model("box", "#VRML V2.0 utf8\n# one\n");
        // The first add of a model gives OK NEW. Adding the changed file again gives OK and
        // creates pending version 2, which getModels and getModel do not show until it is
        // committed.
        assertEquals("OK NEW", db.addModel(box, "Boxes", null));
        assertTrue(db.setModelAttributes("Boxes/box", null, new String[] {"objectname", "comments"}, new String[] {"Big box", "first"}));

        Files.write(new File(box, "box.wrl").toPath(), "#VRML V2.0 utf8\n# two\n".getBytes(StandardCharsets.UTF_8));
        assertEquals("OK", db.addModel(box, "Boxes", null, null, null, null, null, false));
        Model[] models = db.getModels("Boxes", false);
        assertEquals(1, models.length);
        assertTrue(read(models[0].getModelURL()).contains("# one"));
        assertTrue(read(db.getModel("Boxes/box", null).getModelURL()).contains("# one"));
        // Details are read and written on the pending version, which the upload commits last.
        assertEquals("2", db.getModelAttribute("Boxes/box", null, "version"));

        assertEquals(1, db.commitModel("Boxes/box", null));
        models = db.getModels("Boxes", false);
        assertEquals("Big box", models[0].getName());
        assertTrue(read(models[0].getModelURL()).contains("# two"));
        assertArrayEquals(new String[] {"2", "first"}, db.getModelAttributes("Boxes/box", null, new String[] {"version", "comments"}));
        // After the commit, the Boxes line counts one model.
        assertTrue(db.getCategoryStructure().contains("1:N:1:Boxes\n"));

        Date tag = new Date(1000000L);
        // With a date tag, the add starts a separate version line at version 1 (OK NEW). The
        // listing with true then counts 2.
        assertEquals("OK NEW", db.addModel(box, "Boxes", tag));
        assertEquals("1", db.getModelAttribute("Boxes/box", tag, "version"));
        assertEquals(2, db.getModels("Boxes", true).length);

        // After the model moves to the root, Boxes lists nothing. The second delete finds nothing
        // and gives 0, after which attribute reads return null.
        assertEquals(1, db.moveEntry("Boxes/box", "/"));
        assertEquals(0, db.getModels("Boxes", false).length);
        assertEquals(1, db.deleteModel("/box", null));
        assertEquals(0, db.deleteModel("/box", null));
        assertNull(db.getModelAttributes("/box", null, new String[] {"version"}));
    }

    @Test
    void attributesMapToColumnsAndProperties() throws IOException {
        db.addCategory("Rooms", Model.ROOM);
        db.addModel(model("hall", "#VRML V2.0 utf8\n"), "Rooms", null);
        // Names and values must pair up and the model must exist, otherwise the call returns
        // false.
        assertFalse(db.setModelAttributes("Rooms/hall", null, new String[] {"owner"}, new String[0]));
        assertFalse(db.setModelAttributes("Rooms/none", null, new String[] {"owner"}, new String[] {"x"}));
        assertTrue(db.setModelAttributes("Rooms/hall", null,
                new String[] {"owner", "polygon", "dimension", "type", "tags"},
                new String[] {"ann", "12 triangles", "1x2x3", "manikin", "steel"}));
        // The unknown attribute price reads back as an empty string. Setting type to manikin
        // changes the Model's type, as the next checks show.
        assertArrayEquals(new String[] {"ann", "12 triangles", "1x2x3", "manikin", "steel", ""},
                db.getModelAttributes("Rooms/hall", null, new String[] {"owner", "polygon", "dimension", "type", "tags", "price"}));
        assertEquals(7, db.getModelAttributes("Rooms/hall", null, Model.MODEL_ATTRIBUTES).length);
        assertEquals(Model.MANIKIN, db.getModels("Rooms", false)[0].getType());
        // A free property next to the fixed attributes can be searched by name and value.
        assertTrue(db.setModelProperty("Rooms/hall", null, "colour", "blue"));
        assertEquals("hall", db.findModelWithProperty("colour", "blue").get(0).getId());
        // The id list starts with the path, then a version line of 1, then a localhost URL served
        // by the proxy.
        assertTrue(db.getModelIdList("Rooms", new java.util.Hashtable()).startsWith("Rooms/hall\n1\nhttp://localhost:"));
    }

    @Test
    void proxyServesModelIconAndResources() throws IOException {
        db.addCategory("Lights", Model.NORMAL);
        // The texture is given by a relative URL, and the proxy serves it from the model's folder.
        File lamp = model("lamp", "#VRML V2.0 utf8\nShape { appearance Appearance { texture ImageTexture { url \"textures/glow.png\" } } }\n");
        new File(lamp, "textures").mkdir();
        Files.write(new File(lamp, "textures/glow.png").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(lamp, "lamp.jpg").toPath(), new byte[] {4, 5});
        db.addModel(lamp, "Lights", null);

        Model m = db.getModels("Lights", false)[0];
        assertTrue(read(m.getModelURL()).contains("textures/glow.png"));
        // lamp.jpg beside the model is served as its icon: 2 bytes.
        assertEquals(2, new URL(m.getIconURL()).openStream().readAllBytes().length);
        ResourceInfo[] resources = db.getResourceInfo(m.getPath(), null);
        // One resource, the 3-byte texture, is reported with type TEXTURE.
        assertEquals(1, resources.length);
        assertEquals(ResourceInfo.TEXTURE, resources[0].getType());
        assertEquals(3, new URL(resources[0].getURL()).openStream().readAllBytes().length);
        // A file outside the cache and the working directory is not served.
        File outside = Files.createTempFile("outside", ".txt").toFile();
        assertThrows(FileNotFoundException.class, () -> read(DBModelDatabaseHttpProxy.CONN_BASE_URL + outside.getAbsolutePath()));

        // The tool exports into <chosen folder>/lamp, the folder it makes for the model.
        File export = new File(Files.createTempDirectory("export").toFile(), "lamp");
        export.mkdir();
        // Copies the model file and its textures folder into the given folder.
        assertTrue(db.exportModel(m.getPath(), null, export));
        assertTrue(new File(export, "lamp.wrl").isFile());
        assertTrue(new File(export, "textures/glow.png").isFile());
    }

    @Test
    void generatedItemsPackedAsReleasePackagesInstallIntoTheLocalBank() throws IOException {
        File root = Files.createTempDirectory("items").toFile();
        File category = new File(root, "Manikins");
        category.mkdirs();
        // The attributes file sets the category's type to M, so the installed category shows up
        // under the manikin structure.
        Files.write(new File(category, "CREATE_CATEGORY_ATTRIBUTES").toPath(), "<type>\nM\n</type>\n".getBytes());
        File source = model("worker", "#VRML V2.0 utf8\nShape { geometry Box { size 1 2 1 } }\n").getParentFile();
        // The generator writes worker as version 1 under Manikins/worker/1/worker, with owner bob.
        new ModelbankGenerator().createItemsForWRL(source.getPath(), category.getPath(), "bob");
        File item = new File(category, "worker");
        assertTrue(new File(item, "1/worker/worker.wrl").isFile());
        File out = Files.createTempDirectory("packages").toFile();

        // Packs the item tree under root into out; Manikins.mbp is then installed into the shared
        // database.
        CreateInstallPackages.main(new String[] {root.getPath(), out.getPath()});
        assertEquals(1, db.addModelPackage(new File(out, "Manikins.mbp"), null));
        assertTrue(db.getCategoryStructure('M').contains("1:M:1:Manikins\n"));
        // Owner bob comes from the generator call. The polygon count of 12 triangles matches the
        // one-box model.
        assertArrayEquals(new String[] {"bob", "12 triangles"}, db.getModelAttributes("Manikins/worker", null, new String[] {"owner", "polygon"}));

        // A version 2 folder and a changelog naming its file are the inputs from which
        // CreateInstallPackageUpdate writes update.mbp.
        new File(item, "2/worker").mkdirs();
        Files.write(new File(item, "2/worker/worker.wrl").toPath(), "#VRML V2.0 utf8\n# new\n".getBytes());
        File changelog = new File(out, "changelog.txt");
        Files.write(changelog.toPath(), "Manikins/worker/2/worker/worker.wrl\n".getBytes());
        File update = new File(out, "update/update.mbp");
        CreateInstallPackageUpdate.main(new String[] {changelog.getPath(), root.getPath(), update.getPath()});
        assertEquals(1, db.addModelPackage(update, null));
        // After the update, the version attribute reads 3 and the served file is the new one.
        assertEquals("3", db.getModelAttribute("Manikins/worker", null, "version"));
        assertTrue(read(db.getModels("Manikins", false)[0].getModelURL()).contains("# new"));
    }
}
