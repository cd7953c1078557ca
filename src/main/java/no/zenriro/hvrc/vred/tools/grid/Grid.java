/*
 * Builds a flat grid of line segments in the y = 0 plane from a GridConfig and keeps it in sync
 * with that config. Any property change other than visible rebuilds the whole geometry through
 * update, while a visible change only toggles the widget. Each rebuild makes a fresh group holding
 * optional colored axis lines, thin regular lines and thicker, darker major lines. That group goes
 * under a distance switch that hides it beyond a range scaled by the spacing. getObject returns
 * the widget for the caller to attach to a scene.
 */
package no.zenriro.hvrc.vred.tools.grid;

import java.awt.Color;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Widget3D;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.DistanceLOD;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.LineArray;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3f;

public class Grid {
	
    public final GridConfig config;

    private final BranchGroup rootBG = SGUtils.createBranchGroup();
    private final Widget3D widget = new Widget3D(rootBG);
    
    /**
     * Visibility changes skip the rebuild because they do not affect geometry; every other
     * property change regenerates all lines.
     */
    private final PropertyChangeListener listener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
        	if (evt.getSource() == config.visible) {
                widget.setVisible(config.visible.get());
        	}
        	else {
        		update();
        	}
        }
    };
    
    
    
    public Grid() {
    	this(new GridConfig());
    }
    
    public Grid(GridConfig config) {
    	this.config = config;
    	// The listener is kept in a field, so it stays reachable for as long as this grid is.
    	config.addWeakPropertyChangeListener(listener);

    	// Makes the grid subgraph unpickable, so scene picks pass through the grid lines.
    	rootBG.setPickable(false);
    	
        update();
    }
    
    public BranchGroup getObject() {
        return widget;
    }
    
    
    private void update() {
    	BranchGroup bg = SGUtils.createBranchGroup();
        if (config.useAxisColors.get()) {
        	// Axis lines span the whole grid, e.g. spacing 1 and extent 10 give lines from -10 to
        	// 10.
        	float length = config.spacing.get() * config.extent.get();
        	createAndAddColoredAxisLines(bg, length, config.color.get().brighter());
        }
        // Both lists hold Point3f values in pairs, each consecutive pair being the two ends of one
        // segment.
        List regular = new ArrayList();
        List major = new ArrayList();
        populateLinesArrays(config, regular, major);
        if (!regular.isEmpty()) {
            bg.addChild(createShape3D(regular, 1, config.color.get()));
        }
        if (!major.isEmpty()) {
            bg.addChild(createShape3D(major, 2, config.color.get().darker()));
        }

        widget.setVisible(config.visible.get());
        // The previous geometry is dropped and replaced by the newly built LOD subtree on every
        // update.
        rootBG.removeAllChildren();
        rootBG.addChild(createDistanceLOD(bg, config.spacing.get()));
    }

    /**
     * Fills the two lists with the grid's segment endpoints. The center lines are added here only
     * when axis colors are off; they go to major unless majorLineInterval is 0. Each loop step
     * adds four segments: two parallel to z at x = ±i*spacing and two parallel to x at z =
     * ±i*spacing. With the defaults (spacing 1, extent 10, interval 5), steps 5 and 10 go to major
     * and the other eight go to regular, giving 32 regular segments.
     */
    private static void populateLinesArrays(GridConfig config, List regular, List major) {
        float spacing = config.spacing.get();
        int extent = config.extent.get();
        float length = extent * spacing;
        int majorLineInterval = config.majorLineInterval.get();
        
        if (!config.useAxisColors.get()) {
        	List copy = majorLineInterval != 0 ? major : regular;
        	// z axis
        	copy.add(new Point3f(0, 0, -length));
        	copy.add(new Point3f(0, 0, length));
        	// x
        	copy.add(new Point3f(-length, 0, 0));
        	copy.add(new Point3f(length, 0, 0));
        }

        // When extent is 0 the loop does not run, so only the zero-length center lines can be
        // produced.
        for (int i = 1; i <= extent; i++) {
        	// set add to major if this is an nth line
            List copy = majorLineInterval > 0 && i % majorLineInterval == 0 ? major : regular;
            
            // z lines
            float x = i * spacing;
            copy.add(new Point3f(x, 0, -length));
            copy.add(new Point3f(x, 0, length));
            copy.add(new Point3f(-x, 0, -length));
            copy.add(new Point3f(-x, 0, length));
            
            // x lines
            float z = i * spacing;
            copy.add(new Point3f(-length, 0, z));
            copy.add(new Point3f(length, 0, z));
            copy.add(new Point3f(-length, 0, -z));
            copy.add(new Point3f(length, 0, -z));
        }
    }
    
    private static BranchGroup createDistanceLOD(BranchGroup shape3D, float spacing) {
        // create a switch that toggle the shape
        Switch swtch = SGUtils.createSwitch();
        swtch.addChild(shape3D);
        // An empty group is the far child, so past the switch distance nothing is drawn.
        swtch.addChild(new BranchGroup());
        swtch.setWhichChild(0); // start with a visible shape
        // create a distancelod with a single distance, switching between the two children
        DistanceLOD lod = new DistanceLOD(new float[]{1.0f});
        // add only 1 switch target (switch node)
        lod.addSwitch(swtch);
        // Infinite scheduling bounds keep the LOD behavior active wherever the viewer is.
        lod.setSchedulingBounds(SGUtils.infiniteSphere);
        // The cutoff grows with the spacing: spacing 1 hides the grid beyond 512 units, and
        // spacing 2 hides it beyond 1024.
        lod.setDistance(0, spacing * 512.0f);
        return SGUtils.wrapInBrancGroup(swtch, lod);
    }
    
    private static void createAndAddColoredAxisLines(final BranchGroup toAddTo, final float size, final Color baseCol) {
    	// z axis
        final java.util.List zPoints = new ArrayList();
        zPoints.add(new Point3f(0, 0, -size));
        zPoints.add(new Point3f(0, 0, size));
        // x
        final java.util.List xPoints = new ArrayList();
        xPoints.add(new Point3f(-size, 0, 0));
        xPoints.add(new Point3f(size, 0, 0));

        // the color of the line that shows the x axis
        final Color xCol = setHueAndSaturation(baseCol, 0, 1);
        // the color of the line that shows the z axis
        final Color zCol = setHueAndSaturation(baseCol, 2 / 3f, 1);
        
        toAddTo.addChild(createShape3D(xPoints, 2, xCol));
        toAddTo.addChild(createShape3D(zPoints, 2, zCol));
    }

    private static Shape3D createShape3D(final List points, final int lineWidth, final Color color) {
        // The vertex count equals the point count, and every two vertices form one segment.
        final LineArray lineArray = new LineArray(points.size(), GeometryArray.COORDINATES);
        lineArray.setCoordinates(0, (Point3f[]) points.toArray(new Point3f[0]));
        final Appearance appear = createAppearance(lineWidth, color);
        final Shape3D shape = new Shape3D(lineArray, appear);
        return shape;
    }

    private static Color setHueAndSaturation(final Color color, final float hue, final float sat) {
        final float[] hsb = new float[3];
        Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), hsb);
        hsb[1] = sat;
        hsb[0] = hue;
        return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
    }
    
    private static Appearance createAppearance(final int lineWidth, final Color color) {
        final Appearance appear = new Appearance();

        // create the line attribute for the grid
        if (lineWidth != 1) {
            final LineAttributes lineAttributes = new LineAttributes(lineWidth, LineAttributes.PATTERN_SOLID, false);
            appear.setLineAttributes(lineAttributes);
        }
        // turn off lighting and set color of lines
        appear.setMaterial(null);
        // getColorComponents yields RGB floats in the 0 to 1 range that Color3f expects, and flat
        // shading gives each line one uniform color.
        final ColoringAttributes coloringAttr = new ColoringAttributes(new Color3f(color.getColorComponents(null)), ColoringAttributes.SHADE_FLAT);
        appear.setColoringAttributes(coloringAttr);
        return appear;
    }

}
