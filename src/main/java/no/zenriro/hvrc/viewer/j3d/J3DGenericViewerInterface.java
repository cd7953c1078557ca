package no.zenriro.hvrc.viewer.j3d;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Locale;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.java3d.VirtualUniverse;

/* 
 * A public 3D-engine specific interface to the virtual 3D-viewer and 3D-canvas locale and viewer tranform group.
 * <p>
 * The J3DViewerEngineInterface serves to give access to the 3D-engine specific viewer objects of the J3DViewerEngine that are used in the navigation tools.
 * <p>
 * TODO: check whether inheritance from J3DGenericViewer istead from GenericViewer will improve efficiency!
 *  
 * 
 */
public interface J3DGenericViewerInterface {

	/* the Java3D View of the viewer */
	public View getView(); 

	/* the Java3D Locale holding the scene */
	public Locale getLocale();

	/* the transform group positioning and orienting the view */
	public TransformGroup getViewTG();

	/* the Java3D VirtualUniverse of the viewer */
	public VirtualUniverse getUniverse();

	/* the branch holding pickable geometry */
	public BranchGroup getPickableBranch();

	/* the branch holding geometry that is neither pickable nor collidable */
	public BranchGroup getNotPickableAndCollidableBranch();
	
}
