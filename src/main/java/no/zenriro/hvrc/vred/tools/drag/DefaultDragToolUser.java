/*
 * Adapts a TrainingViewer to the callbacks a DragTool calls for the view, the view platform node,
 * adding scene branches and picking. It keeps no selection of its own: getDragSelection returns
 * null and select and setDragChanges do nothing. So DragTool always drags the object that
 * pickObject finds under the mouse, its widget stays hidden, and finished drags are not reported
 * anywhere.
 */
package no.zenriro.hvrc.vred.tools.drag;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.vred.tools.PickPlane;
import no.zenriro.hvrc.vred.tools.PickQuad;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.View;

/**
 * Default dragger user. Hooks up the dragger to a TrainingViewer. These
 * methods should be replaced/modified for other applications.
 */
public class DefaultDragToolUser implements DragToolUser
{
    private final TrainingViewer viewer;

    public DefaultDragToolUser(TrainingViewer viewer)
    {
        this.viewer = viewer;
    }

    @Override
    public View getView()
    {
        return viewer.getView();
    }

    @Override
    public Node getViewNode()
    {
        return viewer.getViewingPlatform();
    }

    @Override
    public void addBranchGroup(BranchGroup bg)
    {
        viewer.addGeometry(bg);
    }

    @Override
    public SimulationObject pickObject(int x, int y)
    {
        // The result is the simulation object of the viewer's pick at this screen position.
        return viewer.pick(x, y).getSimulationObject();
    }

    @Override
    public Pick pickExcept(int x, int y, SimulationObject sim)
    {
        // With a null sim the list stays empty, so nothing is excluded from the pick.
        List<SimulationObject> objects = new ArrayList<SimulationObject>();
        if (sim != null)
        {
            // exclude the object and its whole subtree from picking
            objects = sim.getTransform().getChildObjectsInTree();
            // The dragged object is excluded along with its descendants, so the drag line never
            // hits the object being moved.
            objects.add(sim);
        }

        return viewer.pickExcept(x, y, objects.toArray(new SimulationObject[0]));
    }

    @Override
    public void setDragChanges(DragTool.Change change)
    {
    }

    @Override
    public SimulationObject getDragSelection()
    {
        return null; // no selection, dragged object is picked
    }

    @Override
    public void select(SimulationObject sim)
    {
    }

    @Override
    public PickPlane createPickPlane()
    {
        // The quad's plane branch must be in the scene before DragTool can pick against it after
        // moving it with fromTransform.
        PickQuad pickQuad = new PickQuad(getView());
        addBranchGroup(pickQuad.pickPlaneBG);
        return pickQuad;
    }
}
