/*
 * Levels a Java 3D view so it looks horizontally with +Y up, and animates the change. straighten()
 * reads the current transform of the view transform group and rewrites it in place with
 * straightenTransform. It then hands that transform to a ViewpointTransition, which animates to it
 * over transitionTime milliseconds. The transition's per-frame updates and its end event are
 * forwarded to every registered FrameUpdateListener.
 */
package no.zenriro.hvrc.navigation.tools.straighten.j3d;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.navigation.navigation.viewpointtransition.FrameUpdateListener;
import no.zenriro.hvrc.navigation.navigation.viewpointtransition.ViewpointTransition;
import no.zenriro.hvrc.navigation.tools.straighten.Straighten;
import no.zenriro.hvrc.utils.j3d.Mat4;

import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

/**
 * Straightens the view.
 */
public class J3DStraighten extends Straighten {
  private View view;
  private TransformGroup viewTG;
  private ViewpointTransition vpTransition;
  /**
   * Duration of the animated move, in milliseconds; defaults to half a second.
   */
  private int transitionTime=500;
	
  /**
   * Receives the transition's frame and end events; addFrameUpdateListener keeps it free of
   * duplicates.
   */
  private final List<FrameUpdateListener> frameUpdateListeners = new ArrayList<FrameUpdateListener>();
	
  /**
   * Creates a new J3DStraighten
   */
  public J3DStraighten(View view, TransformGroup viewTG) {
    this.view = view;
    this.viewTG = viewTG;
    // The transition is created once, bound to the group passed here.
    vpTransition = new ViewpointTransition(viewTG);
    // The fan-out reads the list at each callback, so listeners added after construction still
    // receive events.
    vpTransition.setFrameUpdateListener(new FrameUpdateListener() {

			@Override
			public void viewerPositionUpdated(Mat4 mat4) {
				frameUpdateListeners.forEach(l -> l.viewerPositionUpdated(mat4));
			}

			@Override
			public void transitionEnded(Mat4 mat4, double millisTaken) {
				frameUpdateListeners.forEach(l -> l.transitionEnded(mat4, millisTaken));
			}
    	
    });
  }
	
  /**
   * The new orientation is computed from where the view is now, so the position is kept and only
   * the rotation changes.
   */
  public void straighten() {
	Transform3D tr = new Transform3D();
	viewTG.getTransform(tr);
	straightenTransform(tr);
	vpTransition.transitionTo(viewTG, tr, transitionTime);
  }
	
  /**
   * Replaces tr with a level placement at the same position. The point one unit down local -Z is
   * mapped into world space as the look-at target. Its height is set to the eye's height. For
   * example, a view at (0,2,0) looking straight down gives the target (0,1,0), which is then
   * raised to (0,2,0). That target equals the eye, so the fallback target (0,2,-1) is used and the
   * view faces -Z.
   */
  public static void straightenTransform(Transform3D tr) {
    Point3d eye = new Point3d(0.0,0.0,-1.0);
    Vector3d translation = new Vector3d();
    tr.get(translation);
    Point3d eyePos = new Point3d(translation);
    tr.transform(eye);
    // keep the look-at point at eye height so the view becomes level
    eye.setY(eyePos.y);
	if (eye.equals(eyePos)) {
	  eye.set(eyePos.x, eyePos.y, eyePos.z-1.0);
	}
	Vector3d up = new Vector3d(0.0, 1.0, 0.0);
    Vector3d viewDir = new Vector3d();
    viewDir.sub(eye, eyePos);
	viewDir.normalize();
	// avoid an up vector parallel to the view direction
	if ((up.angle(viewDir) % Math.PI) == 0.0) {
	  up.y= 1.001;
	}
	// lookAt builds a world-to-eye viewing matrix and overwrites all of tr, including any roll.
	// Inverting it gives the eye-to-world placement that the view TransformGroup needs.
	tr.lookAt(eyePos, eye, up);
	tr.invert();
  }

  public void setViewTG(TransformGroup viewTG) {
    this.viewTG = viewTG;
  }
	
  public TransformGroup getViewTG() {
    return viewTG;
  }
	
  public void setView(View view) {
    this.view = view;
  }
	
  public View getView() {
    return view;
  }

  /**
   * Sets the time in miliseconds for the transition to the straight viewpoint.
   */
  public void setTransitionTime(int transitionTime) {
    this.transitionTime = transitionTime;
  }
  
  /**
   * Returns the time set to be used for the transition to the straight viewpoint.
   */
  public int getTransitionTime() {
    return transitionTime;
  }
  
	public void addFrameUpdateListener(FrameUpdateListener e) {
		if (!frameUpdateListeners.contains(e))
			frameUpdateListeners.add(e);
	}
}
