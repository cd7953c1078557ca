package no.zenriro.hvrc.vred.tools.dragpoints;

import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.j3d.Pick;

import org.jogamp.java3d.Node;
import org.jogamp.java3d.View;
import org.jogamp.vecmath.Point3f;

/**
 * Keeps a widget up to date with a list of points. On mouse events, widget is
 * updated or transformed and callback gets notified of changes through
 * {@link DragPointsUser}.
 *
 */
public class DragPointsTool {
    private boolean isEnabled = false;
    private DragPointsUser user;
    private DragPointsWidget widget;

    /**
     * Deep copies of the points taken when a drag starts. They are passed as oldPoints to every
     * pointsChanged call while the live points are edited in place.
     */
    private List<Vec3> startPoints = new ArrayList<>();
    /**
     * -1 means no drag is in progress. isTransforming() depends only on this value.
     */
    private int selectedHandleIdx = -1;


    public DragPointsTool(DragPointsUser callback, View view, Node viewTransformBeingChanged) {
        this.user = callback;

        widget = new DragPointsWidget(view, viewTransformBeingChanged);
        // Starts hidden, because isEnabled is false until setEnabled(true) is called.
        widget.setVisible(isEnabled);

        user.addBranchGroup(widget);
    }


    public synchronized void setEnabled(boolean enabled) {
        if (this.isEnabled != enabled) {
            this.isEnabled = enabled;
            update();
        }
    }

    public synchronized boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Call if data for dranpoints has changed.
     */
    public synchronized void update() {
        // Any running drag is dropped first, so the callback gets its final isDrop=true call
        // before the handles are rebuilt from the new data.
        endTransform();
        updateWidget();
    }

    /**
     * Call if view has changed. Only updates widget which depends on view.
     */
    public synchronized void viewChanged() {
        updateWidget();
    }

    private void updateWidget() {
        widget.set(user.getDragPoints());
        widget.setVisible(isEnabled);
    }


    /**
     * Handles all the mouse input with interface functions
     * {@link #updateMouseOver(int, int)}, {@link #startTransform(int, int, boolean)}, {@link #updateTransform(int, int)} and {@link #endTransform()}.
     *
     * @param event the mouse event which triggered this call.
     * @return true if caller shouldn't process mouse event.
     */
    public synchronized boolean handleMouseEvent(MouseEvent event) {
        boolean holdingButton1 = false;
        boolean holdingCtrl = false;

        boolean consumed = false;

        int modifiers = event.getModifiersEx();
        // Old-style modifiers are used here because getMenuShortcutKeyMask returns an old-style
        // mask (Ctrl, or Command on macOS).
        int modWithCtrl = event.getModifiers();
        int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        holdingCtrl = (modWithCtrl & shortcutKeyMask) != 0;

        int x = event.getX();
        int y = event.getY();

        switch (event.getID()) {
        case MouseEvent.MOUSE_CLICKED:
            break;

        case MouseEvent.MOUSE_PRESSED:
            if (event.getButton() == MouseEvent.BUTTON1) {
                consumed = startTransform(x, y, holdingCtrl);
            }
            break;

        case MouseEvent.MOUSE_RELEASED:
            if (event.getButton() == MouseEvent.BUTTON1) {
                // This must be checked before endTransform(), which resets the selection and makes
                // isTransforming() false.
                if (isTransforming()) {
                    // the release that ends a drag is consumed
                    consumed = true;
                }
                endTransform();
            }
            break;

        case MouseEvent.MOUSE_MOVED:
            consumed = updateMouseOver(x, y);
            break;

        case MouseEvent.MOUSE_DRAGGED:
            // Drags with any button other than button 1 never move a point.
            holdingButton1 = (modifiers & InputEvent.BUTTON1_DOWN_MASK) != 0;
            if (isTransforming() && holdingButton1) {
                updateTransform(x, y);
                consumed = true;
            }
            break;
        }

        return consumed;
    }



    /**
     * Compare with {@link #updateTransform(int, int)}. Used for initial mouse-over, i.e. when moving mouse before pressing anything.
     *
     * @param screenX
     * @param screenY
     * @return true if mouse is over a widget handle.
     */
    public synchronized boolean updateMouseOver(int screenX, int screenY) {
        Pick pick = user.pickNode(screenX, screenY);
        // A miss gives -1, which clears every highlight.
        int idx = widget.indexOf(pick.getNode());
        widget.highlight(idx);
        return idx != -1;
    }


    /**
     * Ends any running transform, remembers the current points and selects the
     * handle under the given screen position.
     *
     * @param screenX
     * @param screenY
     * @param invertAxis
     * @return True if a handle was picked and a transform has started.
     */
    public synchronized boolean startTransform(int screenX, int screenY, boolean invertAxis) {
        // A press that arrives while a drag is still running drops that drag first. The callback
        // still gets its isDrop=true call.
        endTransform();
        startPoints.clear();
        for (Iterator<Vec3> i = user.getDragPoints().iterator(); i.hasNext();) {
            Vec3 trans = i.next();
            // Each point is copied because updateTransform mutates the user's Vec3 objects in
            // place.
            startPoints.add(new Vec3(trans));
        }

        Node handle = user.pickNode(screenX, screenY).getNode();
        selectedHandleIdx = widget.indexOf(handle);
        widget.highlight(selectedHandleIdx);

        return isTransforming();
    }


    /**
     * Compare with {@link #updateMouseOver(int, int)}, which is only a mouse-over.
     * Moves the selected point to the picked position, ignoring the selection when picking.
     */
    public synchronized void updateTransform(int screenX, int screenY) {
        if (isTransforming()) {
            // Return first intersection with picked shapes, except ignoring ones that belong to selection.
            Pick pick = user.pickExceptSelection(screenX, screenY);
            // With no intersection, the point keeps its last position.
            if (pick.foundIntersection()) {
                List<Vec3> points = user.getDragPoints();
                Point3f world = pick.getIntersectionWorld();
                // selectedHandleIdx must still be a valid index into the list, so the point count
                // must not drop during a drag.
                points.get(selectedHandleIdx).set(world);
                user.pointsChanged(startPoints, points, false);
            }
        }
    }


    /**
     * Stops current transform if there is one.
     * Notifies callback if it is a current transform.
     */
    public synchronized void endTransform() {
        if (isTransforming()) {
            // The index is reset before the callback, so a re-entrant update() from pointsChanged
            // sees no drag and does not drop it twice.
            selectedHandleIdx = -1;
            user.pointsChanged(startPoints, user.getDragPoints(), true);
        }
    }


    /**
     * @return true if transform is in progress.
     */
    public synchronized boolean isTransforming() {
        return selectedHandleIdx != -1;
    }

}
