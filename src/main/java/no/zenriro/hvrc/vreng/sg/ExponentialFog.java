/*
 * Puts a Java 3D exponential fog into the world while the component is attached, with colour,
 * density and visibility as properties. The fog node sits in a Widget3D that is added to this
 * object's transform on attach and removed before detach.
 */
package no.zenriro.hvrc.vreng.sg;

import java.awt.Color;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

import org.jogamp.vecmath.Color3f;

@I18N
public class ExponentialFog extends SimulationComponent {
	/**
	 * The fog starts white, with density 0.1.
	 */
	private org.jogamp.java3d.ExponentialFog exponentialFog = new org.jogamp.java3d.ExponentialFog(1, 1, 1, 0.1f);
	private Widget3D rootBG = new Widget3D(exponentialFog);
	public final Property<java.awt.Color> color;
	public final Property<Float> density;
	public final Property<Boolean> visible;

	public ExponentialFog() {
		// Color goes through setColor and getColor below, converting between AWT and Java 3D
		// colours.
		color = addMethod("Color");
		density = addMethod("Density", exponentialFog);
		visible = addMethod("Visible", rootBG);
		
		// Infinite bounds make the fog apply wherever the viewer is.
		exponentialFog.setInfluencingBounds(SGUtils.infiniteSphere);
		// Without these capabilities, setting colour or density on a live node throws in Java 3D.
		exponentialFog.setCapability(org.jogamp.java3d.ExponentialFog.ALLOW_COLOR_WRITE);
		exponentialFog.setCapability(org.jogamp.java3d.ExponentialFog.ALLOW_DENSITY_WRITE);
	}

	public void setColor(java.awt.Color color) {
		// getColorComponents(null) gives RGB floats in 0 to 1 without alpha, so opaque red becomes
		// (1, 0, 0).
		exponentialFog.setColor(new Color3f(color.getColorComponents(null)));
	}

	public java.awt.Color getColor() {
		Color3f c = new Color3f();
		exponentialFog.getColor(c);
		// The float constructor takes 0 to 1 parts, and the result is always fully opaque.
		return new Color(c.x, c.y, c.z); 
	}

	@Override
	protected void attachedToWorld() {
		getTransform().addContent(rootBG);
	}

	@Override
	protected void willBeDetachedFromWorld() {
		getTransform().removeContent(rootBG);
	}
}
