/*
 * Loads VRML97 text, written to a temporary folder, through VrmlFileLoader and checks the named
 * objects, triangle counts and error messages that result. Each test writes its own .wrl files
 * with write and then builds a loader from the path. The relative-inline-base switch is static and
 * shared by every loader, so resetStatic turns it off again after each test. One test exports the
 * large WORLD sample with VrmlTools and loads the exported text again. Another test clones one
 * cached model twice into a live scene graph.
 */
package no.zenriro.hvrc.utils.vrmlloader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import no.zenriro.hvrc.create.layouttool.layout.scene.MemoryCacheLoader;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.vrmlexport.VrmlTools;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.VirtualUniverse;
import org.jogamp.java3d.loaders.Scene;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** VRML97 worlds loaded through VrmlFileLoader: Inline, errors, export. */
class VrmlFileLoaderTest {

    /**
     * A world that uses many node kinds: lights, a PROTO, DEF and USE, Switch, LOD, line and point
     * sets, Text, an IndexedFaceSet whose texture file does not exist, and a node of unknown type.
     * The loader must still return a scene for it, because the export test reads that scene.
     */
    static final String WORLD = "#VRML V2.0 utf8\n"
            + "WorldInfo { title \"Hand\" info \"test\" }\n"
            + "Background { skyColor 0.2 0.3 0.5 }\n"
            + "DEF Front Viewpoint { position 0 1 12 }\n"
            + "DirectionalLight { direction -1 -1 -1 } PointLight { location 0 5 0 } SpotLight { }\n"
            + "PROTO Joint [ exposedField SFVec3f translation 0 0 0 exposedField MFNode children [] ]\n"
            + "  { Transform { translation IS translation children IS children } }\n"
            + "Transform { children [\n"
            + "  DEF Red Shape { appearance DEF RedApp Appearance { material Material { diffuseColor 1 0 0 } }\n"
            + "    geometry Box { } }\n"
            + "  Transform { translation 3 0 0 children USE Red }\n"
            + "  Shape { appearance USE RedApp geometry Sphere { } }\n"
            + "  Shape { geometry Cone { } } Shape { geometry Cylinder { } }\n"
            + "  DEF Sw Switch { whichChoice 1 choice [ Shape { geometry Box { } }\n"
            + "    Shape { appearance Appearance { texture ImageTexture { url \"missing.png\" } }\n"
            + "      geometry IndexedFaceSet { coord Coordinate { point [ 0 0 0, 1 0 0, 1 1 0, 0 1 0 ] }\n"
            + "        coordIndex [ 0 1 2 3 -1 ] color Color { color [ 1 0 0 ] } colorPerVertex FALSE } } ] }\n"
            + "  LOD { range 10 level [ Shape { geometry Box { } } Group { } ] }\n"
            + "  Shape { geometry IndexedLineSet { coord Coordinate { point [ 0 0 0, 1 1 1 ] } coordIndex [ 0 1 ] } }\n"
            + "  Shape { geometry PointSet { coord Coordinate { point [ 0 0 0 ] } } }\n"
            + "  Shape { geometry Text { string \"Hi\" } }\n"
            + "  DEF Arm Joint { translation 1 2 3 children Shape { geometry Box { } } }\n"
            + "  Unknown { a 1 2 b [ 3 ] }\n"
            + "] }\n";

    /**
     * JUnit gives each test a fresh temporary folder.
     */
    @TempDir
    Path dir;

    @AfterEach
    void resetStatic() {
        // The switch is static, so a test that turns it on would otherwise change how Inline urls
        // resolve in every later test in the same JVM.
        VrmlFileLoader.enableRelativeInlineBase(false);
    }

    /**
     * Creates any folders the name needs, such as "sub", before writing. This lets a test place
     * files one level down.
     */
    private Path write(String name, String text) throws IOException {
        Path p = dir.resolve(name);
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
        return p;
    }

    @Test
    void inlineUrlsResolveByTheRelativeBaseSetting() throws IOException {
        write("sub/deep.wrl", "#VRML V2.0 utf8\nDEF Deep Shape { geometry Box { } }\n");
        write("sub/inner.wrl", "#VRML V2.0 utf8\nDEF Inner Group { children Inline { url \"deep.wrl\" } }\n");
        Path top = write("top.wrl", "#VRML V2.0 utf8\nInline { url [ \"nothere.wrl\" \"sub/inner.wrl\" ] }\n");

        // With the switch on, each Inline url resolves against the folder of the file that holds
        // it. In top.wrl, "nothere.wrl" fails and "sub/inner.wrl" loads. Inside inner.wrl,
        // "deep.wrl" is then found in sub.
        VrmlFileLoader.enableRelativeInlineBase(true);
        VrmlFileLoader relative = new VrmlFileLoader(top.toString(), false);
        assertNotNull(relative.getNamedObjects().get("Inner"));
        assertNotNull(relative.getNamedObjects().get("Deep"));
        // Twelve triangles is one Box: six faces of two triangles each, from Deep.
        assertEquals(12, relative.getNumberOfTriangles());

        // Against the top file's folder "deep.wrl" is not found, so only the first inline loads.
        VrmlFileLoader.enableRelativeInlineBase(false);
        VrmlFileLoader fromTop = new VrmlFileLoader(top.toString(), false);
        assertNotNull(fromTop.getNamedObjects().get("Inner"));
        assertNull(fromTop.getNamedObjects().get("Deep"));
    }

    @Test
    void brokenOrMissingFilesGiveAMessage() throws IOException {
        // A parse error does not throw. The loader keeps the error as a message, and its scene and
        // branch group are null.
        VrmlFileLoader broken = new VrmlFileLoader(write("broken.wrl",
                "#VRML V2.0 utf8\nShape {\n geometry Box { size 1 x 1 }\n}\n").toString(), true);
        assertNull(broken.getSceneObject());
        assertNull(broken.getBranchGroup());
        assertTrue(broken.getMessage().contains("number expected, found 'x' at line 3"), broken.getMessage());

        VrmlFileLoader undefined = new VrmlFileLoader(write("use.wrl", "#VRML V2.0 utf8\nUSE Nothing\n").toString(), true);
        assertTrue(undefined.getMessage().contains("USE of undefined name 'Nothing'"), undefined.getMessage());

        // A VRML 1.0 header is refused with its own message.
        assertTrue(new VrmlFileLoader(write("v1.wrl", "#VRML V1.0 ascii\nSeparator { }\n").toString(), true)
                .getMessage().contains("Not a VRML97 file"));
        // A path with no file behind it gives a message that starts with "File not found".
        assertTrue(new VrmlFileLoader(dir.resolve("none.wrl").toString(), true).getMessage().startsWith("File not found"));
    }

    @Test
    void worldWrittenByTheVrmlExporterLoadsAgain() throws IOException {
        // The exporter writes a Switch's chosen child only, so the other one here holds nothing.
        Scene scene = new VrmlFileLoader(write("world.wrl", WORLD.replace("choice [ Shape { geometry Box { } }", "choice [ Group { }"))
                .toString(), false).getSceneObject();
        // Turns the scene's name-to-object map around into object-to-name, which is the form
        // toVRML97 takes. If two names point to one object, the last one put wins.
        Map<Object, String> names = new HashMap<>();
        scene.getNamedObjects().forEach((k, v) -> names.put(v, (String) k));
        String exported = new VrmlTools(null, false, false, true).toVRML97(scene.getSceneGroup(), scene.getViewGroups(), names);

        VrmlFileLoader again = new VrmlFileLoader(write("exported.wrl", exported).toString(), false);
        assertNull(again.getMessage());
        // The cast takes for granted that the loader's scene is a VrmlScene. Equal triangle counts
        // show that the export dropped no geometry.
        assertEquals(((org.jdesktop.j3d.loaders.vrml97.VrmlScene) scene).getNumTris(), again.getNumberOfTriangles());
        // The DEF name of the viewpoint comes through the export.
        assertNotNull(again.getNamedObjects().get("Front"));
    }

    @Test
    void twoClonesOfOneCachedModelInALiveSceneBothHaveGeometry() throws IOException {
        // The Layout Tool's model loading: each load is a clone of the cached model, added to a live scene
        URL url = write("chair.wrl", "#VRML V2.0 utf8\nShape { geometry Box { } }\n").toUri().toURL();
        MemoryCacheLoader cache = new MemoryCacheLoader();
        BranchGroup live = new BranchGroup();
        // Java 3D lets children be added to a live group only with this capability.
        live.setCapability(Group.ALLOW_CHILDREN_EXTEND);
        // Attaching to a Locale makes the group live before any clone is added.
        new Locale(new VirtualUniverse()).addBranchGraph(live);
        for (int i = 0; i < 2; i++) {
            BranchGroup copy = cache.load(url).getSceneGroup();
            // The shapes are collected before the copy goes live. The second pass checks that a
            // clone taken after the first one went live still has its geometry.
            Shape3D[] shapes = SGUtils.getNodesByType(copy, Shape3D.class);
            live.addChild(copy);
            assertEquals(1, shapes.length);
            assertNotNull(shapes[0].getGeometry());
        }
    }
}
