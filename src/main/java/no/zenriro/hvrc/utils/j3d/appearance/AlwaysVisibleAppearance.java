/*
 * Builds two Java 3D appearances that share one ColoringAttributes, so a single color change
 * recolors both. The back appearance draws translucent, unculled outlines that pass the depth test
 * only behind nearer geometry. The front appearance is only translucent. A caller gives each
 * appearance its own copy of a shape, so the shape shows both normally and through whatever covers
 * it.
 */
package no.zenriro.hvrc.utils.j3d.appearance;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TransparencyAttributes;

/**
 * An appearance that shows objects regardless of what is in front of it.
 */
public class AlwaysVisibleAppearance {
	
	private Appearance frontAppearance = new Appearance();
	private Appearance backAppearance = new Appearance();
	
	public AlwaysVisibleAppearance() {
		// The same instance goes to both appearances, and ALLOW_COLOR_WRITE lets callers change
		// its color after the scene is live.
		ColoringAttributes caAll = new ColoringAttributes();
		caAll.setCapability(ColoringAttributes.ALLOW_COLOR_WRITE);
		frontAppearance.setColoringAttributes(caAll);
		backAppearance.setColoringAttributes(caAll);
		RenderingAttributes ra = new RenderingAttributes();
		// GREATER passes a fragment only where it is farther than the stored depth, so the back
		// copy appears exactly where something nearer hides the shape.
		ra.setDepthTestFunction(RenderingAttributes.GREATER);
		TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.80f);
		backAppearance.setRenderingAttributes(ra);
		backAppearance.setTransparencyAttributes(ta);
		PolygonAttributes pa = new PolygonAttributes(PolygonAttributes.POLYGON_LINE, PolygonAttributes.CULL_NONE, 0f);
		backAppearance.setPolygonAttributes(pa);

		TransparencyAttributes fta = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.40f);
		frontAppearance.setTransparencyAttributes(fta);
	}
	
	public Appearance getFrontAppearance() {
		return frontAppearance;
	}
	
	public Appearance getBackAppearance() {
		return backAppearance;
	}

}
