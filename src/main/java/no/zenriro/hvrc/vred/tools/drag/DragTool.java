package no.zenriro.hvrc.vred.tools.drag;

import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.tools.PickPlane;
import no.zenriro.hvrc.vred.tools.transform.TransformTool;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.BadTransformException;
import org.jogamp.vecmath.Tuple3f;

/**
 * Implements a drag tool for moving objects in a viewer.
 * <p>
 * The widget shown at the drag selection can be picked to start a drag,
 * otherwise the object under the mouse is dragged. Without an intersection
 * in the scene the object is moved in a view plane.
 */
public class DragTool extends DefaultPropertyOwner
{
    public final Property<Boolean> enabled = addObjectProperty("Enabled", false);
    public final Property<Boolean> widgetEnabled = addObjectProperty("WidgetEnabled", false);
    /** if true, only drag on objects, based on picking given Pick */
    public final Property<Boolean> dragOnObjectsOnly = addObjectProperty("DragOnObjectsOnly", false);
    /** default dragging normal; default Vec3 == zero -> dragging normal picked in scene */
    public final Property<Vec3> normal = addObjectProperty("Normal", Vec3.class);

    /** size of widget on screen in pixels (no matter what the widget is like) */
    private static final int WIDGET_PIXEL_SIZE = 40;

    /** object being dragged, if any */
    SimulationObject draggedObject = null;
    /** object currently intersecting drag line on last update */
    SimulationObject lastTarget = null;
    /**
     * World transform matrix of selected object at start of drag,
     * before reference point translation.
     */
      private Mat4 startWorldT3D;
    /**
     * World transform matrix of selected object in last update,
     * without added reference point translation;
     */
    private Mat4 lastDragT3D;
    private TransformData startWorldTD;

    private DragToolUser user;
    DragToolWidget widget;
    /** start mouse position in viewer. non-null -> object rotation around Y-axis,
     * else normal drag */
    private Point startMousePos;
    private PickPlane pickPlane;

    public DragTool(DragToolUser user)
    {
        this.user = user;
        this.pickPlane = user.createPickPlane();
        widget = new DragToolWidget(user.getView().getCanvas3D(0));
        // Only the property flags are checked here; updateWidget() also hides the widget when
        // there is no drag selection.
        widget.setVisible(enabled.get() && widgetEnabled.get());
        // widget added directly to root branch group for unrestricted picking
        user.addBranchGroup(widget);
    }

    //-- Property update methods
    @Override
    protected synchronized void ownerPropertyChange(PropertyChangeEvent evt)
    {
        Object source = evt.getSource();
        if (source == enabled)
            update(); // cancels drag if enabled.false
        else if (source == widgetEnabled)
            updateWidget();
    }

    /** Updates dragger state. Resets dragging. */
    public synchronized void update() // synchr: updates widget
    {
        // A drag ends when the tool is disabled or the selection no longer matches the dragged
        // object. When idle, endTransform() does nothing.
        if (!enabled.get() || draggedObject != user.getDragSelection())
            endTransform(); // reset dragging
        updateWidget();
    }

    /** Propagates view change to dragger. */
    public synchronized void viewChanged()
    {
        updateWidget();
    }

    /** Updates widget visibility and position and orientation. */
    private void updateWidget()
    {
        SimulationObject selection = user.getDragSelection();
        widget.setVisible(enabled.get() && widgetEnabled.get() && selection != null);
        if (selection != null)
        {
            Transform t = selection.getTransform();
            // The widget sits at the pivot, not at the object origin.
            Mat4 mat = t.getWorldTransform().translate(t.pivot.get()); // widget at pivot point
            try
            {
                widget.setTransform(mat);
            }
            catch (BadTransformException e)
            {
                e.printStackTrace();
            }
            // Rescales the widget so it stays about WIDGET_PIXEL_SIZE pixels on screen at any
            // distance. Example: 0.005 world units per pixel at that distance gives 40 * 0.005 =
            // 0.2, so the unit-wide pyramid base becomes 0.2 wide.
            float dist = Mat4.distance(widget.getTransform(), SGUtils.getWorldTransform(user.getViewNode()));
            float worldSize = WIDGET_PIXEL_SIZE * SGUtils.getPixelWorldSize(user.getView(), dist);
            widget.scaleTG.setTransform(new Mat4().setScale_(worldSize));
        }
    }


    //-- Mouse event methods
    /**
     * Does object transformation from mouse events on enabled dragger.
     * Runs in event sequence PRESS - DRAG x n - RELEASE.
     * Event tracked in order to show updates during transformation.
     * Button1 drag: transformable follows mouse pickings.
     * Menu shortcut key + Button1 press: starts rotation around Y-axis.
     * Swallows event if transformation started/ongoing.
     * @param e mouse event
     * @return true if drag/rotate operation
     */
    public synchronized boolean handleMouseEvent(MouseEvent e)
    {
        boolean consumed = false;
        int modifiersEx = e.getModifiersEx(); // extended modifiers for getting buttons
        // Old-style modifier mask, since getMenuShortcutKeyMask() returns that form. When true on
        // press, the drag starts in Y-rotation mode.
        boolean shiftButton1 = (e.getModifiers() &
                                Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()) != 0; // menu shortcut key held
        int x = e.getX();
        int y = e.getY();
        switch (e.getID())
        {
        case MouseEvent.MOUSE_PRESSED:
            if (e.getButton() == MouseEvent.BUTTON1)
                consumed = startTransform(x, y, shiftButton1);
            break;

        case MouseEvent.MOUSE_RELEASED: // works irrespective of shortcut
            // swallow, but don't prevent sim Button1 on shiftless button1:
            // if no drag, sim move to clicked obj, if drag also handles highlighted obj
            if (e.getButton() == MouseEvent.BUTTON1)
            {
                if (isTransforming())
                    consumed = true; // always true if drag
                // Safe without an active drag, because endTransform() is then a no-op.
                endTransform();
            }
            break;

        case MouseEvent.MOUSE_DRAGGED:
            boolean button1down = (modifiersEx & InputEvent.BUTTON1_DOWN_MASK) != 0;
            // TRICK: getButton() invalid, returns NOBUTTON
            if (isTransforming() && button1down) // drag event, if transformation on obj
            {
                updateTransform(x, y); // widget is updated
                consumed = true;
            }
            break;
        }
        return consumed;
    }

    /**
     * Starts transformation operation. Widget or object must be picked under mouse.
     * @param x mouse screen x coord
     * @param y mouse screen y coord
     * @param isNormal if true, object is rotated around Y-axis in updateTransform()
     * @return true if transformation starts on dragged object, else false
     */
    public synchronized boolean startTransform(int x, int y, boolean isNormal)
    {
        // Any earlier drag is finished, and its change reported, before the new one is chosen.
        endTransform();
        // get off old selection before transform starts
        SimulationObject selection = user.getDragSelection();
        // The widget is tested only when there is a selection; otherwise the object under the
        // mouse is dragged.
        if (selection != null && widget.pickWidget(x, y))
            draggedObject = selection;
        else
            draggedObject = user.pickObject(x, y);
        if (draggedObject != null)
        {
            startWorldTD = draggedObject.getTransform().transformData.get();
            startWorldT3D = draggedObject.getTransform().getWorldTransform();
            // world matrix captured now, could have been changed by user or other tool
            lastDragT3D = new Mat4(startWorldT3D);
            // select picked object unless other tool 'owns' selection
            user.select(draggedObject);
            // The press position anchors the rotation; rotY is measured from it, not from the
            // previous event.
            startMousePos = isNormal ? new Point(x, y) : null; // trigger object rotation mode
            // Stays null if the drag never hits the scene, and endTransform() then gives the
            // object no parent.
            lastTarget = null;
            return true;
        }
        else
            return false;
    }

    /**
     * Updates object transformation.
     * Then updates widget.
     * @param x x coord mouse screen position
     * @param y y coord mouse screen position
     */
    public synchronized void updateTransform(int x, int y)
    {
        if (isTransforming())
        {
            Transform transform = draggedObject.getTransform();
            if (startMousePos != null)
            {
                // Rotation keeps the current parent as the target.
                lastTarget = draggedObject.getParent();
                // one full turn per 100 pixels of horizontal mouse movement
                double rotY = (x - startMousePos.x) / 100.0 * Math.PI * 2.0;
                Mat4 mat = new Mat4(startWorldT3D);
                // Translate to the pivot, rotate, then translate back, so the rotation is about
                // the pivot. Swapping these steps rotates about the object origin instead.
                mat.translate(transform.pivot.get()); // add reference point translation
                mat.rotateEuler(new Vec3(0.0, rotY, 0.0));
                mat.translate(new Vec3(transform.pivot.get()).scale_(-1.0F)); // remove reference point translation
                transform.setWorldTransform(mat);
            }
            else
            {
                Pick pickResult =
                    user.pickExcept(x, y, draggedObject); // exclude dragged object and its subtree
                if (pickResult.foundIntersection())
                {
                    lastTarget = pickResult.getSimulationObject();
                    Vec3 dragNormal = getDragNormal(pickResult);
                    Mat4 mat = Mat4.fromBottomHeavyPreserveYRot(pickResult.getIntersectionWorld(),
                        dragNormal, startWorldT3D);
                    // The scale is taken from the start matrix, so the result of
                    // fromBottomHeavyPreserveYRot does not resize the object.
                    mat.setScale(startWorldT3D.getScale3()); // keep original scale
                    // Shifts by the negated pivot so the pivot, not the origin, lands on the
                    // intersection point.
                    mat.translate(new Vec3(transform.pivot.get()).negate_());
                    transform.setWorldTransform(mat);
                    // Updated only on scene hits. Background moves read this value but don't
                    // change it, so their plane stays at the last hit, or at the start position if
                    // nothing was hit.
                    lastDragT3D.set(mat);
                }
                else
                {
                    // With this set, the object stays where it is while the mouse is over
                    // background. lastTarget also keeps its value.
                    if (!dragOnObjectsOnly.get())
                    {
                        // no intersection in 3D (background): move in view plane through last drag position
                        Mat4 planeMat = TransformTool.getMoveViewT3D(lastDragT3D.getTranslation(), user.getViewNode());
                        pickPlane.fromTransform(planeMat);
                        Vec3 origin = pickPlane.pick(x, y);
                        // Null when the ray misses the plane; the object is then left unchanged.
                        if (origin != null)
                        {
                            Mat4 transformMat = new Mat4(lastDragT3D);
                            transformMat.setTranslation(origin);
                            transformMat.translate(new Vec3(transform.pivot.get()).negate_());
                            transform.setWorldTransform(transformMat);
                        }
                    }
                }
            }
            updateWidget();
        }
    }

    /** Determines dragging line normal. Uses normal set as property if non-zero, else intersection normal. */
    private Vec3 getDragNormal(Pick pick)
    {
        Vec3 normal = this.normal.get();
        // A zero-length normal cannot be normalized, so it counts as unset and the picked surface
        // normal is used.
        if (normal != null && normal.lengthSquared() == 0.0f)
            normal = null;

        if (normal != null)
            normal.normalize();
        else
            normal = pick.getNormalWorld();

        return normal;
    }

    /**
     * Ends ongoing transformation operation. If changed, dragger user is
     * informed through DragToolUser interface. If no operation ongoing, does nothing.
     */
    public synchronized void endTransform()
    {
        if (isTransforming())
        {
            Change change = new Change();
            change.transformable = this.draggedObject;
            change.oldTD = this.startWorldTD;
            // The new data copies the start data with the parent replaced. Setting the world
            // transform afterwards keeps the dragged world position under that parent.
            Mat4 trans = draggedObject.getTransform().getWorldTransform();
            change.newTD = new TransformData(startWorldTD);
            // snap to new target, or no target if picked background
            change.newTD.parent = lastTarget != null ?
                (TransformData.TransformParent)lastTarget.getTransform() : null;

            change.newTD.setWorldTransform(trans);
            // Cleared before the callback, so isTransforming() is false inside setDragChanges().
            draggedObject = null;

            // Reported only if the world matrix changed. A drop that only changes the parent, with
            // no movement, is not reported.
            if (!startWorldT3D.equals(trans))
                user.setDragChanges(change);
        }
    }

    /** Returns true if transform operation ongoing. */
    public synchronized boolean isTransforming()
    {
        return draggedObject != null;
    }

    //-- Inner classes
    public static class Change
    {
        public SimulationObject transformable;
        public TransformData oldTD;
        public TransformData newTD;
    }
}
