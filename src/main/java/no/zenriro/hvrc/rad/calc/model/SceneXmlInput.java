/*
 * Turns scene XML back into an immutable Scene. fromXml parses the text, walks the children of the
 * sources and shields sections, and hands each element to readSource or readShield. Those two pick
 * a constructor by element name and return null for kinds they do not build, so such elements are
 * dropped. The helpers number, point and matrix read the text of a named child element as one
 * float, three floats or sixteen row-major floats. Each call stands alone and keeps no state
 * between calls.
 */
package no.zenriro.hvrc.rad.calc.model;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.rad.calc.intersect.csg.model.AABBCreator;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.CsgNodeToNode;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Node;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.SegmentsCreator;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableBoxShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableClosedMeshShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableClosedMeshSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableConeShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableCsgShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableHollowCylinderShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableImageLodSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableLineSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutablePointSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableQuadSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSphereShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImutableActivities;
import no.zenriro.hvrc.rad.calc.model.impl.ImutableShielding;
import no.zenriro.hvrc.utils.csg.CsgIO;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLUtils;

import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Point3f;

/**
 * Reads scenes in the XML form SceneXmlOutput writes. Elements of unknown kinds (and octree
 * sources, which carry no geometry) are skipped.
 */
public class SceneXmlInput {

    /**
     * A Co-60 point source behind a lead wall, with a water sphere beside it.
     */
    public static final String testContent = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<scene>\n"
            + "  <sources>\n"
            + "    <pointSource id=\"0\">\n"
            + "      <activities><isotope name=\"Co-60\" activity=\"1.0E9\"/></activities>\n"
            + "      <shielding/>\n"
            + "      <position>0.0 1.0 0.0</position>\n"
            + "    </pointSource>\n"
            + "  </sources>\n"
            + "  <shields>\n"
            + "    <boxShield material=\"Lead\" useBuildup=\"true\">\n"
            + "      <minMax>-1.0 0.0 -0.05 1.0 2.0 0.05</minMax>\n"
            + "      <localToWorld>1 0 0 0 0 1 0 0 0 0 1 2 0 0 0 1</localToWorld>\n"
            + "    </boxShield>\n"
            + "    <sphereShield material=\"Water\" useBuildup=\"true\">\n"
            + "      <position>2.0 1.0 0.0</position>\n"
            + "      <radius>0.5</radius>\n"
            + "    </sphereShield>\n"
            + "  </shields>\n"
            + "</scene>\n";

    /**
     * @throws IllegalArgumentException when the text is not well-formed XML
     */
    public static Scene fromXml(String xml) {
        XMLElement root;
        try {
            // Only the first child of the parsed element is read as the scene; with testContent
            // that is the scene element holding sources and shields.
            root = new XMLElement(xml).child(0);
        } catch (ParseException e) {
            // Only ParseException is wrapped here; a malformed number later in the document
            // surfaces as the NumberFormatException thrown by Integer.parseInt or
            // Float.parseFloat.
            throw new IllegalArgumentException("Scene XML could not be parsed: " + e.getMessage(), e);
        }
        List<ImmutableSource> sources = new ArrayList<>();
        XMLElement sourcesXml = root.getFirstChildWithName("sources");
        // A missing sources section leaves the list empty rather than failing; the same holds for
        // the shields section below.
        if (sourcesXml != null) {
            for (XMLElement e : sourcesXml.children) {
                ImmutableSource s = readSource(e);
                // Null marks an element kind with no constructor here; dropping it keeps the list
                // free of nulls, so sources written with activities only do not come back.
                if (s != null) {
                    sources.add(s);
                }
            }
        }
        List<ImmutableShield> shields = new ArrayList<>();
        XMLElement shieldsXml = root.getFirstChildWithName("shields");
        if (shieldsXml != null) {
            for (XMLElement e : shieldsXml.children) {
                ImmutableShield s = readShield(e);
                if (s != null) {
                    shields.add(s);
                }
            }
        }
        // Both lists are built in document order before being passed on.
        return new ImmutableScene(sources, shields);
    }

    private static ImmutableSource readSource(XMLElement e) {
        // A source without an id attribute gets id 0, so several such sources end up sharing that
        // id.
        int id = e.attributeValue("id") != null ? Integer.parseInt(e.attributeValue("id")) : 0;
        ImutableActivities activities = new ImutableActivities();
        XMLElement activitiesXml = e.getFirstChildWithName("activities");
        if (activitiesXml != null) {
            for (XMLElement i : activitiesXml.getChildrenWithName("isotope")) {
                // Each set call returns the activities to carry on with, so its result replaces
                // the local before the next isotope is read.
                activities = activities.set(i.attributeValue("name"), Float.parseFloat(i.attributeValue("activity")));
            }
            // Peaks are collected first and set in one call; when the activities element is
            // absent, neither isotopes nor peaks are set and the freshly constructed activities
            // are used.
            List<EnergySpectrumPeak> peaks = new ArrayList<>();
            for (XMLElement p : activitiesXml.getChildrenWithName("peak")) {
                peaks.add(new EnergySpectrumPeak(Float.parseFloat(p.attributeValue("energy")), Float.parseFloat(p.attributeValue("yield"))));
            }
            activities = activities.setEnergySpectrum(peaks);
        }
        // Layers are read as material and thickness pairs; a source with no shielding element
        // keeps the fresh ImutableShielding.
        ImutableShielding shielding = new ImutableShielding();
        XMLElement shieldingXml = e.getFirstChildWithName("shielding");
        if (shieldingXml != null) {
            for (XMLElement l : shieldingXml.getChildrenWithName("layer")) {
                shielding = shielding.set(l.attributeValue("material"), Float.parseFloat(l.attributeValue("thickness")));
            }
        }
        // The kind is chosen only by element name; every kind reuses the id, activities and
        // shielding read above and adds its own geometry children.
        switch (e.name) {
            case "pointSource":
                return new ImmutablePointSource(id, activities, shielding, point(e, "position"));
            case "lineSource":
                return new ImmutableLineSource(id, activities, shielding, point(e, "start"), point(e, "end"));
            case "quadSource":
                return new ImmutableQuadSource(id, activities, shielding, number(e, "width"), number(e, "height"), matrix(e));
            case "imageLodSource":
                // Levels are kept in element order, which must run coarsest first as
                // ImageLodSource expects; each lod's width and height come from attributes and its
                // weights from the element text.
                List<ImageLodSource.ImageLod> lods = new ArrayList<>();
                for (XMLElement l : e.getChildrenWithName("lod")) {
                    lods.add(new ImageLodSource.ImageLod(Integer.parseInt(l.attributeValue("width")), Integer.parseInt(l.attributeValue("height")), XMLUtils.toFloats(l.text)));
                }
                return new ImmutableImageLodSource(id, activities, shielding, number(e, "width"), number(e, "height"), matrix(e), lods.toArray(new ImageLodSource.ImageLod[0]));
            case "closedMeshSource":
                // Coordinates and indices are passed on as parsed arrays, and the mesh source
                // keeps them without copying.
                return new ImmutableClosedMeshSource(id, activities, shielding, XMLUtils.toFloats(e.getTextFromFirstChildWithName("coords")), XMLUtils.toInts(e.getTextFromFirstChildWithName("indices")), matrix(e));
            default:
                return null;
        }
    }

    private static ImmutableShield readShield(XMLElement e) {
        String material = e.attributeValue("material");
        // Boolean.parseBoolean yields false for a missing attribute or for any text other than
        // true (ignoring case), so buildup is off unless stated.
        boolean buildup = Boolean.parseBoolean(e.attributeValue("useBuildup"));
        switch (e.name) {
            case "boxShield":
                // minMax must hold at least six numbers, lower x, y, z then upper x, y, z; the
                // test's -1.0 0.0 -0.05 1.0 2.0 0.05 gives a 2 x 2 x 0.1 box.
                float[] mm = XMLUtils.toFloats(e.getTextFromFirstChildWithName("minMax"));
                return new ImmutableBoxShield(material, buildup, new Point3f(mm[0], mm[1], mm[2]), new Point3f(mm[3], mm[4], mm[5]), matrix(e));
            case "sphereShield":
                // Spheres carry no matrix, because their position is already in world space.
                return new ImmutableSphereShield(material, buildup, point(e, "position"), number(e, "radius"));
            case "coneShield":
                return new ImmutableConeShield(material, buildup, number(e, "radius"), number(e, "height"), matrix(e));
            case "hollowCylinderShield":
                return new ImmutableHollowCylinderShield(material, buildup, number(e, "radius"), number(e, "height"),
                        number(e, "innerRadius"), number(e, "innerHeight"), matrix(e));
            case "csgShield":
                // Built as the CSG shield components build theirs: segments in local space, bounds
                // moved to world space.
                Node node = CsgNodeToNode.toNode(CsgIO.fromXml(e.getFirstChildWithName("csg").child(0).toString()), new Mat4());
                // The node stays untransformed; the matrix read here is applied only to the bounds
                // and is stored alongside the node.
                Matrix4f localToWorld = matrix(e);
                // Bounds are computed from the local node, before the matrix is applied.
                BBox bbox = AABBCreator.createAABB(node);
                // Moving the box into world space matches what ImmutableCsgShield expects of its
                // bbox parameter; SceneXmlOutput writes no bounds, so they are always rebuilt
                // here.
                bbox.transform(new Mat4(localToWorld));
                return new ImmutableCsgShield(material, buildup, SegmentsCreator.createSegmentsProducer(node), bbox, localToWorld);
            case "closedMeshShield":
                // Read as a plain closed mesh shield, so no bounding volume hierarchy is attached.
                return new ImmutableClosedMeshShield(material, buildup, XMLUtils.toFloats(e.getTextFromFirstChildWithName("coords")), XMLUtils.toInts(e.getTextFromFirstChildWithName("indices")), matrix(e));
            default:
                return null;
        }
    }

    private static float number(XMLElement e, String child) {
        // Reads one float from the child's trimmed text; for example, <radius>0.5</radius> gives
        // 0.5.
        return Float.parseFloat(e.getTextFromFirstChildWithName(child).trim());
    }

    private static Point3f point(XMLElement e, String child) {
        // Uses the first three floats of the child's text, as in 0.0 1.0 0.0 for the test source's
        // position.
        return new Point3f(XMLUtils.toFloats(e.getTextFromFirstChildWithName(child)));
    }

    private static Matrix4f matrix(XMLElement e) {
        // Sixteen floats are read row by row, matching SceneXmlOutput.toText(Matrix4f); in the
        // test box, the 2 at index 11 is row 2, column 3, a z translation of 2.
        return new Matrix4f(XMLUtils.toFloats(e.getTextFromFirstChildWithName("localToWorld")));
    }
}
