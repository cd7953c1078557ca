package no.zenriro.hvrc.vred.tools.navigation;

import no.zenriro.hvrc.utils.j3d.hud.ViewTracker;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.View;

/**
 * Interface defining what the ExamineAndFlyTool user must provide.
 */
public interface ExamineAndFlyToolUser {

	/**
	 * Get the users view transform group (which is translated and rotated by ExamineAndFlyTool). 
	 * @return ViewTG
	 */
	public abstract TransformGroup getViewTG();

	/**
	 * ExamineAndFlyTool only forwards this through its ViewpointTool.User implementation and never
	 * reads it itself. getView() is also used directly, for the canvas size that scales panning.
	 */
	public abstract ViewTracker getViewTracker();
	/**
	 * Get the user's Java3D view
	 */
	public abstract View getView();

	/**
	 * Pick similar to a head light, but with exclusions.
	 * @param x screen coordinates
	 * @param y
	 * @param exclusion objects to exclude
	 * @return Pick
	 */
	public abstract Pick pickExcept(int x, int y, SimulationObject exclusion);

	/**
	 * Add a branch group as a child under users's viewpoint transform group.
	 * @param node
	 */
	public abstract void addBranchGroup(BranchGroup node);

}
