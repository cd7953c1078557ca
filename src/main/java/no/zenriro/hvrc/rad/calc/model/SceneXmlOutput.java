/*
 * Turns a Scene into the XML tree that SceneXmlInput reads. toXml first converts the scene to its
 * immutable form, then writes one child per source and per shield through populateSource and
 * populateShield. Those two are public, so other callers can append single elements to a parent of
 * their own. Element names come from sourceName and shieldName, and the geometry children written
 * for each kind must match the names SceneXmlInput looks up; the toText helpers write vectors and
 * matrices as space-separated floats.
 */
package no.zenriro.hvrc.rad.calc.model;

import java.util.Map;

import no.zenriro.hvrc.rad.calc.intersect.csg.model.NodeToCsgNode;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.SegmentsCreator;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableClosedMeshShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableClosedMeshSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableHollowCylinderShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.rad.calc.model.impl.ToImmutable;
import no.zenriro.hvrc.utils.csg.CsgIO;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLUtils;

import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Tuple3f;

/**
 * Writes scenes as XML, read back by SceneXmlInput:
 *
 * <pre>
 * &lt;scene&gt;
 *   &lt;sources&gt;
 *     &lt;pointSource id="0"&gt;
 *       &lt;activities&gt;&lt;isotope name="Co-60" activity="1.0E9"/&gt;&lt;peak energy="0.662" yield="5.0E8"/&gt;&lt;/activities&gt;
 *       &lt;shielding&gt;&lt;layer material="Lead" thickness="2.0"/&gt;&lt;/shielding&gt;
 *       &lt;position&gt;0.0 1.0 0.0&lt;/position&gt;
 *     &lt;/pointSource&gt;
 *   &lt;/sources&gt;
 *   &lt;shields&gt;
 *     &lt;boxShield material="Lead" useBuildup="true"&gt;&lt;minMax&gt;...&lt;/minMax&gt;&lt;localToWorld&gt;...&lt;/localToWorld&gt;&lt;/boxShield&gt;
 *   &lt;/shields&gt;
 * &lt;/scene&gt;
 * </pre>
 *
 * Numbers are written so they read back exactly; vectors and matrices (row by row) are numbers
 * separated by spaces. Sources of other kinds (octree sources) are written with their activities
 * only.
 */
public class SceneXmlOutput {

    public static XMLElement toXml(Scene scene) {
        // Converting first means every source and shield seen below is an Immutable type, which
        // the cast in the shield loop and the populate signatures rely on.
        ImmutableScene s = ToImmutable.toImmutableScene(scene);
        XMLElement xml = XMLElement.create("scene");
        XMLElement sources = xml.createChild("sources");
        for (ImmutableSource src : s.getSources()) {
            populateSource(sources, src);
        }
        XMLElement shields = xml.createChild("shields");
        for (Shield shield : s.getShields()) {
            populateShield(shields, (ImmutableShield) shield);
        }
        return xml;
    }

    /**
     * Adds an element describing the source to the parent.
     */
    public static void populateSource(XMLElement parent, ImmutableSource src) {
        // The element name picks the kind that SceneXmlInput switches on; the id is written as
        // decimal text.
        XMLElement e = parent.createChild(sourceName(src));
        e.addAttribute("id", "" + src.getId());
        // The activities and shielding elements are written even when empty, so every source
        // element has both.
        XMLElement activities = e.createChild("activities");
        for (IsotopeActivity a : src.getActivities().getIsotopeActivities()) {
            XMLElement isotope = activities.createChild("isotope");
            isotope.addAttribute("name", a.name);
            // String concatenation uses Float.toString, whose output Float.parseFloat reads back
            // to the same value.
            isotope.addAttribute("activity", "" + a.activity);
        }
        for (EnergySpectrumPeak p : src.getActivities().getEnergySpectrum()) {
            XMLElement peak = activities.createChild("peak");
            peak.addAttribute("energy", "" + p.energy);
            peak.addAttribute("yield", "" + p.yield);
        }
        XMLElement shielding = e.createChild("shielding");
        // Layers are written in the map's iteration order, and each entry becomes one material and
        // thickness pair.
        for (Map.Entry<String, Float> layer : src.getShielding().getLayers().entrySet()) {
            XMLElement l = shielding.createChild("layer");
            l.addAttribute("material", layer.getKey());
            l.addAttribute("thickness", "" + layer.getValue());
        }
        // Branch order matters only where one kind extends another: ImageLodSource is a
        // QuadSource, so it takes the quad branch and then adds its levels.
        if (src instanceof PointSource) {
            e.createChild("position", toText(((PointSource) src).getPosition()));
        } else if (src instanceof LineSource) {
            e.createChild("start", toText(((LineSource) src).getStartPos()));
            e.createChild("end", toText(((LineSource) src).getEndPos()));
        } else if (src instanceof QuadSource) {
            QuadSource q = (QuadSource) src;
            e.createChild("width", "" + q.getWidth());
            e.createChild("height", "" + q.getHeight());
            // The quad's matrix comes from getLocal2world but is written under localToWorld, the
            // name that SceneXmlInput.matrix reads.
            e.createChild("localToWorld", toText(q.getLocal2world()));
            if (src instanceof ImageLodSource) {
                // Levels are written in the order getLods returns them and are read back in
                // element order.
                for (ImageLodSource.ImageLod lod : ((ImageLodSource) src).getLods()) {
                    XMLElement l = e.createChild("lod", XMLUtils.fromFloats(lod.weights));
                    l.addAttribute("width", "" + lod.width);
                    l.addAttribute("height", "" + lod.height);
                }
            }
        } else if (src instanceof ImmutableClosedMeshSource) {
            ImmutableClosedMeshSource m = (ImmutableClosedMeshSource) src;
            e.createChild("coords", XMLUtils.fromFloats(m.getCoords()));
            e.createChild("indices", XMLUtils.fromInts(m.getIndices()));
            e.createChild("localToWorld", toText(m.getLocalToWorld()));
        }
    }

    /**
     * Adds an element describing the shield to the parent.
     */
    public static void populateShield(XMLElement parent, ImmutableShield shield) {
        XMLElement e = parent.createChild(shieldName(shield));
        e.addAttribute("material", shield.getMaterial());
        // useBuildup is written as true or false, which Boolean.parseBoolean reads back.
        e.addAttribute("useBuildup", "" + shield.getUseBuildup());
        if (shield instanceof BoxShield) {
            // Six floats, lower corner then upper, in the order ImmutableBoxShield.getMinMax
            // returns them.
            e.createChild("minMax", XMLUtils.fromFloats(((BoxShield) shield).getMinMax()));
            e.createChild("localToWorld", toText(((BoxShield) shield).getLocalToWorld()));
        } else if (shield instanceof SphereShield) {
            // A sphere has only a world position and a radius, so no matrix is written.
            e.createChild("position", toText(((SphereShield) shield).getPosition()));
            e.createChild("radius", "" + ((SphereShield) shield).getRadius());
        } else if (shield instanceof ConeShield) {
            e.createChild("radius", "" + ((ConeShield) shield).getRadius());
            e.createChild("height", "" + ((ConeShield) shield).getHeight());
            e.createChild("localToWorld", toText(((ConeShield) shield).getLocalToWorld()));
        } else if (shield instanceof ImmutableHollowCylinderShield) {
            ImmutableHollowCylinderShield c = (ImmutableHollowCylinderShield) shield;
            e.createChild("radius", "" + c.getRadius());
            e.createChild("height", "" + c.getHeight());
            e.createChild("innerRadius", "" + c.getInnerRadius());
            e.createChild("innerHeight", "" + c.getInnerHeight());
            e.createChild("localToWorld", toText(c.getLocalToWorld()));
        } else if (shield instanceof CsgShield) {
            CsgShield c = (CsgShield) shield;
            e.createChild("localToWorld", toText(c.getLocalToWorld()));
            // The segments producer is turned back into a Node and then a CSG node, so CsgIO can
            // write it as the single child of csg, which SceneXmlInput reads as child 0; the world
            // bounds are not written.
            e.createChild("csg").children.add(CsgIO.toXMLElement(NodeToCsgNode.toCsgNode(SegmentsCreator.toNode(c.getSegmentsProducer()))));
        } else if (shield instanceof ImmutableClosedMeshShield) {
            ImmutableClosedMeshShield m = (ImmutableClosedMeshShield) shield;
            e.createChild("coords", XMLUtils.fromFloats(m.getCoords()));
            e.createChild("indices", XMLUtils.fromInts(m.getIndices()));
            e.createChild("localToWorld", toText(m.getLocalToWorld()));
        }
    }

    /**
     * ImageLodSource is tested before QuadSource because it extends it; reversed, image sources
     * would be named quadSource and their levels would be ignored on reading.
     */
    private static String sourceName(ImmutableSource src) {
        if (src instanceof PointSource) return "pointSource";
        if (src instanceof LineSource) return "lineSource";
        if (src instanceof ImageLodSource) return "imageLodSource";
        if (src instanceof QuadSource) return "quadSource";
        if (src instanceof ImmutableClosedMeshSource) return "closedMeshSource";
        // Any other source is named octTreeSource, a name SceneXmlInput has no case for.
        return "octTreeSource";
    }

    private static String shieldName(ImmutableShield shield) {
        if (shield instanceof BoxShield) return "boxShield";
        if (shield instanceof SphereShield) return "sphereShield";
        if (shield instanceof ConeShield) return "coneShield";
        if (shield instanceof ImmutableHollowCylinderShield) return "hollowCylinderShield";
        if (shield instanceof CsgShield) return "csgShield";
        // Any shield not matched by the tests above is named closedMeshShield.
        return "closedMeshShield";
    }

    static String toText(Tuple3f t) {
        // Components are joined by single spaces, for example 0.0 1.0 0.0.
        return t.x + " " + t.y + " " + t.z;
    }

    static String toText(Matrix4f m) {
        float[] f = new float[16];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                // Row r, column c goes to index r * 4 + c, so a translation in column 3 lands at
                // indices 3, 7 and 11.
                f[r * 4 + c] = m.getElement(r, c);
            }
        }
        return XMLUtils.fromFloats(f);
    }
}
