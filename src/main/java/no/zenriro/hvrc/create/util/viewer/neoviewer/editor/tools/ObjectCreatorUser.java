/*
 * Callbacks ObjectCreatorTool needs: a pending object to create, picking, the view pose and
 * selection of the new object; addObjectCreator sets what create returns next.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;

import org.jogamp.java3d.View;

public interface ObjectCreatorUser {

	public abstract boolean hasObjectToCreate();

	public abstract GenericObject create();

	public abstract Pick pickExcept(int x, int y, SimulationObject simulationObject);

	public abstract View getView();

	Mat4 getViewMat();

	void select(GenericObject genericObject);

	void addObjectCreator(ObjectCreator objectCreator);
}
