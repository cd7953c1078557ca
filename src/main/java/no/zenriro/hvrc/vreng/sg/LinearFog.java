/*
 * Adds a linear fog to the owner object's transform content. The Java 3D fog node sits inside a
 * Widget3D, which the Visible property is created against. The distance properties are created
 * against the fog node itself. Colour goes through setColor and getColor, which convert between
 * AWT Color and Color3f.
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
public class LinearFog extends SimulationComponent 
{
	/**
	 * Starts white (1,1,1) with front distance 1 and back distance 10.
	 */
	private org.jogamp.java3d.LinearFog linearFog = new org.jogamp.java3d.LinearFog(1,1,1,1,10);
	private Widget3D rootBG = new Widget3D(linearFog); 

	public final Property<Color> color;
	public final Property<Float> frontDistance;
	public final Property<Float> backDistance;
	public final Property<Boolean> visible;

	
	public LinearFog()
	{
		this.color = addMethod("Color");
		this.frontDistance = addMethod("FrontDistance", linearFog);
		this.backDistance = addMethod("BackDistance", linearFog);
		this.visible= addMethod("Visible", rootBG);		
		
		// Infinite influencing bounds with no scope set, so the fog applies to all geometry
		// wherever the owner is placed.
		linearFog.setInfluencingBounds(SGUtils.infiniteSphere);
		linearFog.setCapability(org.jogamp.java3d.LinearFog.ALLOW_COLOR_WRITE);
		linearFog.setCapability(org.jogamp.java3d.LinearFog.ALLOW_SCOPE_WRITE);
		// These capabilities allow colour, scope and distance writes after the node is live.
		linearFog.setCapability(org.jogamp.java3d.LinearFog.ALLOW_DISTANCE_WRITE);
	}

	public void setColor(Color color)
	{
		linearFog.setColor(new Color3f(color.getColorComponents(null)));
	}

	public Color getColor()
	{
		Color3f color3f = new Color3f();
		linearFog.getColor(color3f);
		return new Color(color3f.x, color3f.y, color3f.z);
	}
	
	@Override
	protected void attachedToWorld() 
	{
		getTransform().addContent(rootBG);
	}
	
	@Override
	protected void willBeDetachedFromWorld() 
	{
		// Removes the same widget that attach added.
		getTransform().removeContent(rootBG);
	}
}
