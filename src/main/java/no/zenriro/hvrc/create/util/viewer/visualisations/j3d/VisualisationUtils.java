package no.zenriro.hvrc.create.util.viewer.visualisations.j3d;

import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.utils.j3d.BBox;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TransparencyAttributes;

public class VisualisationUtils {
	
	/**
	 * Makes the unit always appear on top of the scene to keep it visible.
	 */
	public static void makeAlwaysVisible(Appearance app) {	
		// Replaces the rendering, transparency and polygon attributes of app outright.
		RenderingAttributes ra = new RenderingAttributes();

		ra.setDepthTestFunction(RenderingAttributes.GREATER);
		TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.8f);

		app.setRenderingAttributes(ra);
		app.setTransparencyAttributes(ta); 
		// No culling, so both faces stay visible from any side.
		app.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0.0f));
		
	}

	/**
	 * Create an appearance that is suited for lines.
	 */
	public static Appearance createLineAppearance() {
		Appearance appLines = new Appearance();
		appLines.setColoringAttributes(new ColoringAttributes(0.4f, 0.4f, 0.4f, ColoringAttributes.NICEST));
		// Polygons are drawn as outlines in flat grey.
		appLines.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_LINE, PolygonAttributes.CULL_NONE, 0.0f));
		return appLines;
	}

	public static boolean isAnnotateVisualisations() {
		// Read on every call, so a change to the preference takes effect the next time annotations
		// are toggled.
		return UserPreferences.getPrefs().getBooleanProperty("create.rules.annotate");
	}

	/**
	 * Null safe way to combine bounding boxes.
	 *
	 * Creates a clone of value given for bounding box.
	 */
    public static BBox combineBBox(BBox bbox, NeoVisualisation visualisation) {
        if (visualisation != null) {
            // A null visualisation leaves bbox unchanged.
            bbox = combineBBox(bbox, visualisation.getBBox());
        }
        return bbox;
    }

    /**
     * Null safe way to combine bounding boxes.
     *
     * Creates a clone of value given for bounding box.
     */
    public static BBox combineBBox(BBox bbox, BBox bbox2) {
        // If both are null, the result is null. A non-null bbox is grown in place and returned; a
        // copy of bbox2 is made only when bbox is null.
        if (bbox2 != null) {
            if (bbox != null) {
                bbox.combine(bbox2);
            } else {
                bbox = new BBox(bbox2);
            }
        }
        return bbox;
    }
}
