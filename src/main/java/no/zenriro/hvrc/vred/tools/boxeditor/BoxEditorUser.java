package no.zenriro.hvrc.vred.tools.boxeditor;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BranchGroup;

/** Interface used by the BoxEditor to communicate with the target object. */
public interface BoxEditorUser {
	/** Add an editor branchgroup to the scene. */
	public abstract void addBranchGroup(final BranchGroup bg);

	/** Return the object transform. */
	public abstract Mat4 getTransform();

	/** Return the lower box coordinates. */
	public abstract Vec3 getLower();

	/** Return the upper box coordinates */
	public abstract Vec3 getUpper();

	/** We are starting a drag operation. */
	public abstract void startDrag();

	/** The box has changed size during the drag operation. */
	public abstract void setDragChanges(final Mat4 t3d, final Vec3 startLower, final Vec3 startUpper, final Vec3 newLower, final Vec3 newUpper, boolean end);
	
}
