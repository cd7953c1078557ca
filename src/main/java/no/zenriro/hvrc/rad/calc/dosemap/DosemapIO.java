/*
 * Turns a dose map animation into an XML element tree and back. Writing walks the snapshots in the
 * animation's time order. Reading starts from a default animation, sets its unit from the root,
 * then adds the snapshots one by one. Each snapshot is re-sorted by time as it is added, so their
 * order in the file does not matter.
 */
package no.zenriro.hvrc.rad.calc.dosemap;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLUtils;

import org.jogamp.vecmath.Point3i;

/**
 * Reads and writes dose map animations as XML:
 *
 * <pre>
 * &lt;dosemapAnimation unit="mSv/h"&gt;
 *   &lt;snapshot time="0.0"&gt;
 *     &lt;grid lower="-1.0 -1.0 -1.0" upper="1.0 1.0 1.0" elements="2 2 2"/&gt;
 *     &lt;data&gt;0.1 0.2 ... (x fastest, then y, then z)&lt;/data&gt;
 *   &lt;/snapshot&gt;
 * &lt;/dosemapAnimation&gt;
 * </pre>
 */
public class DosemapIO {

    public static XMLElement write(DosemapAnimation animation) {
        XMLElement xml = XMLElement.create("dosemapAnimation");
        xml.addAttribute("unit", animation.getUnit().toString());
        for (DosemapSnapshot s : animation.getSnapshots()) {
            XMLElement snapshot = xml.createChild("snapshot");
            // Float's string form parses back to the same float, so times survive a write and read
            // unchanged.
            snapshot.addAttribute("time", "" + s.getTime());
            XMLElement grid = snapshot.createChild("grid");
            DosemapGrid g = s.getGrid();
            Vec3 lower = g.getLower(), upper = g.getUpper();
            // These three space-separated numbers are parsed back with toFloats when reading.
            grid.addAttribute("lower", lower.x + " " + lower.y + " " + lower.z);
            grid.addAttribute("upper", upper.x + " " + upper.y + " " + upper.z);
            grid.addAttribute("elements", XMLUtils.fromInts(g.getElements()));
            snapshot.createChild("data", XMLUtils.fromFloats(s.getData()));
        }
        return xml;
    }

    /**
     * Reads the stream and closes it.
     */
    public static DosemapAnimation read(InputStream in) throws IOException, ParseException {
        // The stream's first child element is taken as the animation.
        XMLElement xml = new XMLElement(in).child(0);
        DosemapAnimation animation = new DosemapAnimation().withUnit(Unit.fromString(xml.attributeValue("unit")));
        for (XMLElement snapshot : xml.getChildrenWithName("snapshot")) {
            XMLElement grid = snapshot.getFirstChildWithName("grid");
            float[] lower = XMLUtils.toFloats(grid.attributeValue("lower"));
            float[] upper = XMLUtils.toFloats(grid.attributeValue("upper"));
            int[] e = XMLUtils.toInts(grid.attributeValue("elements"));
            // Only the first three numbers of lower, upper and elements are used.
            DosemapGrid g = new DosemapGrid(new DosemapBBox(new Vec3(lower), new Vec3(upper)), new Point3i(e));
            float[] data = XMLUtils.toFloats(snapshot.getFirstChildWithName("data").text);
            // The snapshot constructor throws IllegalArgumentException unless the value count
            // equals the node count, e.g. elements "2 2 2" need exactly 8 values. Each add returns
            // a new animation, which is why it is reassigned.
            animation = animation.withAddedSnapshot(new DosemapSnapshot(g, data, Float.parseFloat(snapshot.attributeValue("time"))));
        }
        return animation;
    }
}
