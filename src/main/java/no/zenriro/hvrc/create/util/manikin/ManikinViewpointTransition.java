package no.zenriro.hvrc.create.util.manikin;

import no.zenriro.hvrc.navigation.navigation.viewpointtransition.ViewpointTransition;

import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;

/**
 * Moves the view smoothly to a viewpoint near a manikin.
 */
public class ManikinViewpointTransition extends ViewpointTransition {

	public ManikinViewpointTransition(TransformGroup viewTG) {
		super(viewTG);
	}

	/**
	 * Starts a transition of the view's TransformGroup to the target transform.
	 *
	 * @param view the view moved, carried by viewTG
	 * @param viewTG the TransformGroup of the view platform
	 * @param target the transform to reach
	 * @param millis duration of the transition
	 */
	public void transitionTo(View view, TransformGroup viewTG, Transform3D target, int millis) {
		transitionTo(viewTG, target, millis);
	}
}
