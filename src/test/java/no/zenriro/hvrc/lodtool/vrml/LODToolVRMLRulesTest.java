/*
 * Checks three rules of the LOD VRML utilities directly, without the GUI. These are the distance
 * suggested for a level from a model's size and its place in the list, the bounding box of a
 * loaded scene, and the exact text of an exported LOD file.
 */
package no.zenriro.hvrc.lodtool.vrml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.jogamp.java3d.BoundingBox;
import org.jogamp.vecmath.Point3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The distances the tool suggests for levels and the text of the LOD file it exports. */
class LODToolVRMLRulesTest {

    @Test
    void suggestedDistanceGrowsWithTheModelAndShrinksBy30PercentPerLevelBelowTheLast() {
        // a cube of side 10: 100 + 10 per unit of side above 1
        assertEquals(190f, LODToolVRMLUtil.getSuggestedDistance(1000f, 3, 3), 1e-3f);
        // Level 1 of 3 is two below the last, so 190 is cut by 30 percent twice, to 93.1.
        assertEquals(190f * 0.7f * 0.7f, LODToolVRMLUtil.getSuggestedDistance(1000f, 1, 3), 1e-3f);
        // small models, and the inverted box of a model with no shapes, keep the base distance
        assertEquals(100f * 0.7f, LODToolVRMLUtil.getSuggestedDistance(0.5f, 1, 2), 1e-4f);
        // The last of two levels keeps the full 100.
        assertEquals(100f, LODToolVRMLUtil.getSuggestedDistance(-8f, 2, 2), 1e-4f);
    }

    @Test
    void boundingBoxTakesInTheTransformsAboveEachShape(@TempDir Path dir) throws Exception {
        Path wrl = dir.resolve("m.wrl");
        // The inner transform lifts the unit box to y 0.5..1.5, and the outer scale then doubles
        // that to 1..3 and x and z to −1..1; scaling before translating would give y 0..2 instead.
        Files.writeString(wrl, "#VRML V2.0 utf8\nTransform { scale 2 2 2 children Transform { translation 0 1 0"
                + " children Shape { geometry Box { size 1 1 1 } } } }\n");
        BoundingBox bb = LODToolVRMLUtil.getBoundingBox(LODToolVRMLUtil.loadVRML(wrl.toFile()));
        Point3d lower = new Point3d(), upper = new Point3d();
        bb.getLower(lower);
        bb.getUpper(upper);
        assertTrue(lower.epsilonEquals(new Point3d(-1, 1, -1), 1e-6) && upper.epsilonEquals(new Point3d(1, 3, 1), 1e-6), bb.toString());
    }

    @Test
    void lodFileGivesEachLevelAfterTheFirstModelARange() {
        LODInlineList list = new LODInlineList();
        list.addElement(new LODInlineURL(0f, "a.wrl"));
        list.addElement(new LODInlineURL(4f, "a_1.wrl"));
        list.addElement(new LODInlineBox(8f, 1f, 2f, 3f));
        list.addElement(new LODInline(12.5f));
        // Four levels give three ranges, because the first entry's 0 is left out. Floats print as
        // 4.0, and a plain LODInline becomes an empty Group.
        assertEquals("#VRML V2.0 utf8\n\nLOD {\n\trange [ 4.0 8.0 12.5 ]\n\t\tlevel [\n"
                + "\t\t\tInline {\n\t\t\t\turl \"a.wrl\"\n\t\t\t}\n"
                + "\t\t\tInline {\n\t\t\t\turl \"a_1.wrl\"\n\t\t\t}\n"
                + "\t\t\tShape {\n\t\t\t\tappearance Appearance {\n\t\t\t\t\tmaterial Material {\n"
                + "\t\t\t\t\t\tdiffuseColor 0.5 0.5 0.5\n\t\t\t\t\t}\n\t\t\t\t}\n"
                + "\t\t\t\tgeometry Box {size 1.0 2.0 3.0}\n\t\t\t}\n"
                + "\t\t\tGroup { children [ ] }\n\t\t]\n}", list.generateVRML());
    }
}
