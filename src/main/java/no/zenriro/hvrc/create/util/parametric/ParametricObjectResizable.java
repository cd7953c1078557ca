/*
 * Contract for parametric objects whose size can be set as one vector or per axis, with each axis
 * reporting whether it may be resized.
 */
package no.zenriro.hvrc.create.util.parametric;

import org.jogamp.vecmath.Tuple3f;

@Deprecated
public interface ParametricObjectResizable extends ParametricObjectStatic {
	
	public void setDimensions(Tuple3f dimensions);
	
	public void setWidth(float width);
	
	public void setHeight(float height);
	
	public void setDepth(float depth);
	
	public boolean isWidthResizable();
	
	public boolean isHeightResizable();
	
	public boolean isDepthResizable();

}
