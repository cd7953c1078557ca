/*
 * Parametric label that renders text through a DistanceFieldText. rootBG is the one node handed
 * out by getObject. Each setter forwards its value to dft and then calls update, which swaps a
 * freshly rotated wrapper in as rootBG's only child. Getters read straight from dft. setDimension
 * reads only the z component, which it uses as the text height.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.ObjectViewer;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.distancefieldtext.DistanceFieldText;
import no.zenriro.hvrc.utils.text.bitmapfont.BitmapCharacterSet;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.vecmath.Color3f;

public class POBitmapLabel implements ParametricObject, DimensionObject {

	final DistanceFieldText dft = new DistanceFieldText();

	/**
	 * This field must stay declared after dft, because its initializer calls getRotated, which
	 * reads dft.
	 */
	final BranchGroup rootBG = SGUtils.wrapInBrancGroup(new Node[]{getRotated()});

	public POBitmapLabel(){
		dft.setCenteringOnWidth(true);
		dft.setCenteringOnHeight(true);
	}

	public void setText(String value){
		dft.setText(value);
		update();
	}
	
	public String getText(){
		return dft.getText();
	}

	public void setDimension(Vec3 dim){
		// A negative z leaves the height unchanged, while zero is accepted. The x and y components
		// are ignored, and no update follows.
		if(dim.z>=0) dft.setTextHeight(dim.z);
	}

	public Vec3 getDimension(){
		// Returns a new vector each call, with zero x and y and the height in z. For a text height
		// of 2 this gives (0,0,2).
		return new Vec3(0, 0, dft.getTextHeight());
	}

	@Override
	public Axis getAllowedAxis() {
		return Axis.X;
	}

	public void setTextColour(Color3f value){
		dft.setColor(value);
		update();
	}

	public Color3f getTextColour(){
		return dft.getColor();
	}

	public void setOutline(boolean value){
		dft.setOutline(value);
		update();
	}

	public boolean getOutline(){
		return dft.getOutline();
	}

	public Color3f getOutlineColour(){
		return dft.getOutlineColor();
	}

	public void setOutlineColour(Color3f value){
		dft.setOutlineColor(value);
		update();
	}


	public float getOutlineWidth(){
		return dft.getOutlineWidth();
	}

	public void setOutlineWidth(float value){
		dft.setOutlineWidth(value);
		update();
	}

	
	public void setSoftEdges(boolean value){
		dft.setSoftEdges(value);
		update();
	}
	
	public boolean getSoftEdges(){
		return dft.getSoftEdges();
	}
	
	
	/**
	 * Clears and refills rootBG instead of replacing it, so references that callers got from
	 * getObject stay valid.
	 */
	private void update(){
		rootBG.removeAllChildren();
		rootBG.addChild(getRotated());
	}

	// Wraps the text object in a transform rotated -90 degrees about the x axis
	private BranchGroup getRotated(){
		// A Java 3D node may have only one parent, so the text object is detached from its
		// previous wrapper before it is placed in a new one.
		dft.getObject().detach();
		return SGUtils.wrapInBrancGroup(new Node[]{
				SGUtils.createTransformGroup(
						new Mat4().rotateEuler(-(float) (Math.PI / 2), 0, 0),
						new Node[]{dft.getObject()})});
		
	}

	public float getOuterEdgeThreshold(){
		return dft.getOuterEdgeThreshold();
	}

	public void setOuterEdgeThreshold(float value){
		dft.setOuterEdgeThreshold(value);
		update();
	}
	
	public float getOuterSmoothPercentage(){
		return dft.getOuterSmoothPercentage();
	}

	public void setOuterSmoothPercentage(float value){
		dft.setOuterSmoothPercentage(value);
		update();
	}
	
	public float getInnerSmoothPercentage(){
		return dft.getInnerSmoothPercentage();
	}
	
	public void setInnerSmoothPercentage(float value){
		dft.setInnerSmoothPercentage(value);
		update();
	}
	
	
	public boolean getSoftenOutline(){
		return dft.getSoftenOutline();
	}

	public void setSoftenOutline(boolean value){
		dft.setSoftenOutline(value);
		update();
	}
		
	public boolean getAdaptiveFiltering(){
		return dft.getAdaptiveFiltering();
	}

	public void setAdaptiveFiltering(boolean value){
		dft.setAdaptiveFiltering(value);
		update();
	}		
	
	public void setBitmapFont(BitmapCharacterSet.BitmapFonts value){
		dft.setFont(value);
		update();
	}
	
	public BitmapCharacterSet.BitmapFonts getBitmapFont(){
		return dft.getFont();
	}

	@Override
	public BranchGroup getObject() {
		// The same instance is returned for the object's whole life. Only its child changes.
		return rootBG;
	}

	public static void main(String[] args) {
		// Configures DistanceFieldText with a canvas before the viewer creates and shows a label.
		DistanceFieldText.configure(ObjectViewer.createCanvas());
		ParametricObjectViewer.view(POBitmapLabel.class);
	}

}
