package no.zenriro.hvrc.rad.http;

import no.zenriro.hvrc.rad.vis.ColorRamp;
import no.zenriro.hvrc.rad.vis.RadiationGrid;
import no.zenriro.hvrc.rad.vis.marchingcube.MarchingCubeConfig;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.xml.XMLElement;

import org.jogamp.vecmath.Color4f;
import org.jogamp.vecmath.Point3i;

/**
 * The settings of a radiation visualisation and their XML. A visualisation kind whose config is
 * null (or false) is not asked for.
 */
public class RadVisXmlUtils {

    /**
     * A horizontal slice at height y, drawn as lines or filled bands.
     */
    public static class MarchingSquareConfig {
        public float y;
        public boolean filled;
    }

    /**
     * Boxes at the grid samples, of the grid cell size times scale.
     */
    public static class ScalarFieldConfig {
        public float scale = 1;
    }

    public static class VisualisationConfig {
        public final RadiationGrid grid;
        public final ColorRamp colorRamp;
        public final boolean isosurface;
        public final MarchingCubeConfig marchingCubeConfig;
        public final MarchingSquareConfig marchingSquareConfig;
        public final ScalarFieldConfig scalarFieldConfig;
        public final boolean pointCloud;
        public final int maxPointCount;

        public VisualisationConfig(RadiationGrid grid, ColorRamp colorRamp, boolean isosurface, MarchingCubeConfig marchingCubeConfig,
                MarchingSquareConfig marchingSquareConfig, ScalarFieldConfig scalarFieldConfig, boolean pointCloud, int maxPointCount) {
            this.grid = grid;
            this.colorRamp = colorRamp;
            this.isosurface = isosurface;
            this.marchingCubeConfig = marchingCubeConfig;
            this.marchingSquareConfig = marchingSquareConfig;
            this.scalarFieldConfig = scalarFieldConfig;
            this.pointCloud = pointCloud;
            this.maxPointCount = maxPointCount;
        }
    }

    public static XMLElement toXml(VisualisationConfig config) {
        XMLElement xml = XMLElement.create("visualisation");
        XMLElement grid = xml.createChild("grid");
        Vec3 lower = config.grid.getLower(), upper = config.grid.getUpper();
        Point3i cells = config.grid.getCellCounts();
        grid.addAttribute("lower", lower.x + " " + lower.y + " " + lower.z);
        grid.addAttribute("upper", upper.x + " " + upper.y + " " + upper.z);
        grid.addAttribute("cellCounts", cells.x + " " + cells.y + " " + cells.z);
        XMLElement ramp = xml.createChild("colorRamp");
        for (int i = 0; i < config.colorRamp.getLevelCount(); i++) {
            Color4f c = config.colorRamp.getLevelColor(i);
            XMLElement level = ramp.createChild("level");
            level.addAttribute("value", "" + config.colorRamp.getLevel(i));
            level.addAttribute("color", c.x + " " + c.y + " " + c.z + " " + c.w);
        }
        if (config.isosurface) {
            xml.createChild("isosurface");
        }
        if (config.marchingCubeConfig != null) {
            XMLElement mc = xml.createChild("marchingCube");
            mc.addAttribute("showWireframe", "" + config.marchingCubeConfig.showWireframe.get());
            mc.addAttribute("showOnlySurroundingRange", "" + config.marchingCubeConfig.showOnlySurroundingRange.get());
        }
        if (config.marchingSquareConfig != null) {
            XMLElement ms = xml.createChild("marchingSquare");
            ms.addAttribute("y", "" + config.marchingSquareConfig.y);
            ms.addAttribute("filled", "" + config.marchingSquareConfig.filled);
        }
        if (config.scalarFieldConfig != null) {
            xml.createChild("scalarField").addAttribute("scale", "" + config.scalarFieldConfig.scale);
        }
        if (config.pointCloud) {
            xml.createChild("pointCloud").addAttribute("maxPointCount", "" + config.maxPointCount);
        }
        return xml;
    }
}
