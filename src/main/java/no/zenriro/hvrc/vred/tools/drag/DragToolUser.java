package no.zenriro.hvrc.vred.tools.drag;

import no.zenriro.hvrc.vred.tools.PickPlane;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.View;

/**
 * Callback interface for object dragger user.
 */
public interface DragToolUser
{
    /**
     * DragTool picks the widget on canvas 0 of this view and uses the view to size the widget in
     * pixels.
     */
    public View getView();

    /** Returns view platform node for determining orientation. */
    public Node getViewNode();

    /**
     * Receives both the widget and, in the default user, the pick plane.
     */
    public void addBranchGroup(BranchGroup bg);

    /**
     * Returns topmost viewer object under position x, y.
     * @param x x screen coordinate
     * @param y y screen coordinate
     * @return topmost mouse pickable viewer object
     */
    public SimulationObject pickObject(int x, int y);

    /**
     * Returns topmost viewer object under position x, y, excluding the given object's tree.
     * @param x x screen coordinate
     * @param y y screen coordinate
     * @param sim object whose tree is ignored
     * @return picking return or null
     */
    public Pick pickExcept(int x, int y, SimulationObject sim);

    /**
     * Informs user of dragger change.
    * @param change transform change
     */
    public void setDragChanges(DragTool.Change change);

    /**
     * Returns currently selected vre object that can be dragged.
     * Returns null if no selection. User manages vreObj selection.
     */
    public SimulationObject getDragSelection();

    /** Sets current selection.
     * @param sim selected object */
    public void select(SimulationObject sim);

    /**
     * Creates the picking plane used when dragging without scene intersection.
     */
    public PickPlane createPickPlane();
}
