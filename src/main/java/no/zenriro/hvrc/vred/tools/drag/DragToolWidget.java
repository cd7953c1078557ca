package no.zenriro.hvrc.vred.tools.drag;

import java.util.ArrayList;

import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Widget3D;

import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.picking.PickCanvas;
import org.jogamp.java3d.utils.picking.PickResult;
import org.jogamp.java3d.utils.picking.PickTool;

/**
 * Pyramid widget shown at the drag selection, pickable for starting a drag.
 */
public class DragToolWidget extends Widget3D
{
    Pyramid pyramid;
    public TransformGroup scaleTG;
    PickCanvas pickCanvas;

    /** visible parts, with regards to picking */
    ArrayList<Object> parts = new ArrayList<Object>();

    public DragToolWidget(Canvas3D canvas)
    {
        pyramid = new Pyramid();
        // Only the pyramid is listed, so a hit counts only if the nearest node lies under it.
        parts.add(pyramid);
        scaleTG = new TransformGroup();
        scaleTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        scaleTG.addChild(pyramid);

        init(scaleTG);

        setVisible(false);
        // Rooted at this widget, so only widget geometry is tested, never the scene. GEOMETRY mode
        // tests triangles rather than bounds.
        pickCanvas = new PickCanvas(canvas, this);
        pickCanvas.setMode(PickTool.GEOMETRY);
    }

    /**
     * Returns true if mouse position is picked on widget.
     * @param x x screen coordinate
     * @param y y screen coordinate
     */
    public boolean pickWidget(int x, int y)
    {
        Node widgetPart = null;
        pickCanvas.setShapeLocation(x, y);

        setPickable(true);
        // Picking needs a live branch, so the result is false until the widget is attached.
        if (pickCanvas.getBranchGroup().isLive())
        {
            // sorted by distance, closest first
            PickResult pickRes[] = pickCanvas.pickAllSorted();
            // Made unpickable again at once, so other scene picks pass through the widget.
            setPickable(false);
            if (pickRes != null && pickRes.length > 0)
            {
                // Only the nearest hit counts.
                widgetPart = SGUtils.getFirstParentInList(pickRes[0].getNode(1), parts);
            }
        }
        return widgetPart != null;
    }
}
