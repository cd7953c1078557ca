package no.zenriro.hvrc.rad.calc.dosemap;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import no.zenriro.hvrc.rad.calc.Unit;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.xml.XMLElement;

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
            snapshot.addAttribute("time", "" + s.getTime());
            XMLElement grid = snapshot.createChild("grid");
            DosemapGrid g = s.getGrid();
            Vec3 lower = g.getLower(), upper = g.getUpper();
            int[] e = g.getElements();
            grid.addAttribute("lower", lower.x + " " + lower.y + " " + lower.z);
            grid.addAttribute("upper", upper.x + " " + upper.y + " " + upper.z);
            grid.addAttribute("elements", e[0] + " " + e[1] + " " + e[2]);
            StringBuilder data = new StringBuilder();
            for (float v : s.getData()) {
                data.append(data.length() > 0 ? " " : "").append(v);
            }
            snapshot.createChild("data", data.toString());
        }
        return xml;
    }

    /**
     * Reads the stream and closes it.
     */
    public static DosemapAnimation read(InputStream in) throws IOException, ParseException {
        XMLElement xml = new XMLElement(in).child(0);
        DosemapAnimation animation = new DosemapAnimation().withUnit(Unit.fromString(xml.attributeValue("unit")));
        for (XMLElement snapshot : xml.getChildrenWithName("snapshot")) {
            XMLElement grid = snapshot.getFirstChildWithName("grid");
            float[] lower = floats(grid.attributeValue("lower"));
            float[] upper = floats(grid.attributeValue("upper"));
            float[] e = floats(grid.attributeValue("elements"));
            DosemapGrid g = new DosemapGrid(new DosemapBBox(new Vec3(lower), new Vec3(upper)), new Point3i((int) e[0], (int) e[1], (int) e[2]));
            float[] data = floats(snapshot.getFirstChildWithName("data").text);
            animation = animation.withAddedSnapshot(new DosemapSnapshot(g, data, Float.parseFloat(snapshot.attributeValue("time"))));
        }
        return animation;
    }

    private static float[] floats(String text) {
        String t = text.trim();
        if (t.isEmpty()) {
            return new float[0];
        }
        String[] parts = t.split("\\s+");
        float[] result = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Float.parseFloat(parts[i]);
        }
        return result;
    }
}
