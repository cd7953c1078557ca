/*
 * A fixed scene of point, line and image-LOD sources plus box, sphere, cone and hollow-cylinder
 * shields is written to XML and read back. The round trips are checked by writing the read-back
 * scene again and comparing the text exactly, then spot-checking typed fields. A CSG shield round
 * trip keeps its segment producer, which is checked through signed distances. Further tests cover
 * the sample content, malformed XML, copy-on-change activities and unit parsing and conversion.
 */
package no.zenriro.hvrc.rad.calc.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.jogamp.vecmath.Matrix4f;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.AABBCreator;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.CsgNodeToNode;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Node;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.SegmentsCreator;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableBoxShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableConeShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableCsgShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableHollowCylinderShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableImageLodSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableLineSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutablePointSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSphereShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImutableActivities;
import no.zenriro.hvrc.rad.calc.model.impl.ImutableShielding;
import no.zenriro.hvrc.utils.csg.CsgBox;
import no.zenriro.hvrc.utils.csg.CsgOperation;
import no.zenriro.hvrc.utils.csg.CsgSphere;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

/** The scene's XML form, the immutable activities and the units. */
class SceneXmlTest {

    /**
     * rotY resets the matrix, so the translation is set after the rotation; each result is a 0.3
     * rad turn about y at the given position.
     */
    private static Matrix4f moved(float x, float y, float z) {
        Matrix4f m = new Matrix4f();
        m.rotY(0.3f);
        m.setTranslation(new Vec3(x, y, z));
        return m;
    }

    /**
     * Three sources of different kinds share one activities object, and there is one shield of
     * each of four kinds.
     */
    static ImmutableScene scene() {
        // Two isotope activities plus a single energy-spectrum peak.
        ImutableActivities a = new ImutableActivities().set("Co-60", 1e9f).set("Cs-137", 2.5e8f)
                .setEnergySpectrum(List.of(new EnergySpectrumPeak(0.5f, 3e7f)));
        ImutableShielding lead = new ImutableShielding().set("Lead", 2);
        return new ImmutableScene(
                List.of(new ImmutablePointSource(0, a, lead, new Vec3(0, 1, 0)),
                        new ImmutableLineSource(1, a, new ImutableShielding(), new Vec3(-1, 0, 2), new Vec3(1, 0, 2)),
                        new ImmutableImageLodSource(2, a, lead, 2, 1, moved(0, 0, -3),
                                new ImageLodSource.ImageLod[] { new ImageLodSource.ImageLod(1, 1, new float[] { 1 }),
                                        new ImageLodSource.ImageLod(2, 1, new float[] { 0.25f, 0.75f }) })),
                List.of(new ImmutableBoxShield("Lead", true, new Vec3(-1, 0, -0.05f), new Vec3(1, 2, 0.05f), moved(0, 0, 0.5f)),
                        new ImmutableSphereShield("Water", false, new Vec3(2, 1, 0), 0.5f),
                        new ImmutableConeShield("Iron", true, 0.3f, 1.2f, moved(-2, 0, 0)),
                        new ImmutableHollowCylinderShield("Concrete", true, 1, 2, 0.8f, 1.5f, moved(0, 0, 4))));
    }

    @Test
    void sceneXmlReadsBackToTheSameScene() {
        ImmutableScene scene = scene();
        // Writing the read-back scene must give the same text, so nothing that was written is lost
        // on reading.
        String xml = SceneXmlOutput.toXml(scene).toString();
        Scene read = SceneXmlInput.fromXml(xml);

        assertEquals(xml, SceneXmlOutput.toXml(read).toString());
        assertEquals(3, read.getSources().size());
        assertEquals(4, read.getShields().size());
        ImmutablePointSource p = (ImmutablePointSource) read.getSources().get(0);
        assertEquals(new Vec3(0, 1, 0), p.getPosition());
        assertEquals(2f, p.getShielding().getLayers().get("Lead"));
        assertEquals("Co-60=1.0E9", p.getActivities().getIsotopeActivities().get(0).toString());
        assertEquals(0.5f, p.getActivities().getEnergySpectrum().get(0).energy);
        BoxShield box = (BoxShield) read.getShields().get(0);
        // getMinMax holds the minimum corner followed by the maximum corner.
        assertTrue(Arrays.equals(new float[] { -1, 0, -0.05f, 1, 2, 0.05f }, box.getMinMax()));
        assertEquals(moved(0, 0, 0.5f), box.getLocalToWorld());
        // The second weight of the second LOD, which has two weights, is 0.75.
        assertEquals(0.75f, ((ImageLodSource) read.getSources().get(2)).getLods()[1].weights[1]);
    }

    @Test
    void csgShieldReadsBackWithItsTree() {
        CsgOperation cut = PropertyOwnerFactory.create(CsgOperation.class);
        cut.operator.set(CsgOperation.Operator.DIFFERENCE);
        // The box is moved 1 along x and the hole stays at the origin.
        cut.add(CsgBox.create("box", new Vec3(2, 3, 4), new Mat4().translate(1, 0, 0)));
        cut.add(CsgSphere.create("hole", 0.5f, new Mat4()));
        Node node = CsgNodeToNode.toNode(cut, new Mat4());
        BBox bbox = AABBCreator.createAABB(node);
        // The box computed from the node is transformed by the shield's matrix, a 0.3 rad turn
        // with no offset.
        bbox.transform(new Mat4(moved(0, 0, 0)));
        ImmutableScene scene = new ImmutableScene(List.of(), List.of(new ImmutableCsgShield("Lead", true, SegmentsCreator.createSegmentsProducer(node), bbox, moved(0, 0, 0))));

        String xml = SceneXmlOutput.toXml(scene).toString();
        CsgShield read = (CsgShield) SceneXmlInput.fromXml(xml).getShields().get(0);
        assertEquals(xml, SceneXmlOutput.toXml(new ImmutableScene(List.of(), List.of(read))).toString());
        assertEquals(bbox.getUpper(), read.getBBox().getUpper());
        // The origin lies in the cut-out hole, so its distance is positive, while x = 1.5 lies in
        // the box and outside the hole, so its distance is negative.
        assertTrue(SegmentsCreator.toNode(read.getSegmentsProducer()).getDistance(new Vec3(0, 0, 0)) > 0);
        assertTrue(SegmentsCreator.toNode(read.getSegmentsProducer()).getDistance(new Vec3(1.5f, 0, 0)) < 0);
    }

    @Test
    void testContentIsAReadableScene() {
        // The built-in sample content parses to one source whose first shield is lead.
        Scene scene = SceneXmlInput.fromXml(SceneXmlInput.testContent);
        assertEquals(1, scene.getSources().size());
        assertEquals("Lead", scene.getShields().get(0).getMaterial());
        // An unclosed document is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> SceneXmlInput.fromXml("<scene>"));
    }

    @Test
    void activitiesChangeOnlyInCopies() {
        // Setting Co-60 again replaces its value with 3 and, as the expected order shows, moves it
        // after Cs-137.
        ImutableActivities a = new ImutableActivities().set("Co-60", 2).set("Cs-137", 4).set("Co-60", 3);
        // Scaling doubles each activity and filtering keeps only Cs-137; a itself is unchanged.
        ImutableActivities scaled = a.scale(2).filter(List.of("Cs-137"));

        assertEquals("[Cs-137=4.0, Co-60=3.0]", a.getIsotopeActivities().toString());
        assertEquals("[Cs-137=8.0]", scaled.getIsotopeActivities().toString());
    }

    @Test
    void unitsParseWriteAndConvert() {
        Unit mSvh = Unit.fromString("mSv/h");
        assertEquals(Unit.mSvh, mSvh);
        // The unit string keeps the prefix ("mSv"), while the symbol is only "Sv".
        assertEquals("mSv", mSvh.getUnitString());
        assertEquals("Sv", mSvh.getSymbol());
        assertEquals("Gy", Unit.fromString("Gy/y").getSymbol());
        // withSymbol adds the symbol to a unit parsed without one.
        assertEquals("muSv/h", Unit.fromString("mu/h").withSymbol("Sv").toString());
        // The text a unit writes parses back to an equal unit.
        assertEquals(Unit.fromString("h"), Unit.fromString(Unit.fromString("h").toString()));
        // One mSv/h is 1000 muSv/h.
        assertEquals(1000f, mSvh.getConvertionFactor(Unit.fromString("muSv/h")), 1e-3f);
        // From pSv/s to a milli-prefixed per-hour unit: 1e-12 / 1e-3 = 1e-9, times 3600 s per
        // hour, gives 3.6e-6.
        assertEquals(3.6e-6f, Unit.fromString("pSv/s").getConvertionFactor(Unit.fromString("m/h")), 1e-12f);
    }
}
