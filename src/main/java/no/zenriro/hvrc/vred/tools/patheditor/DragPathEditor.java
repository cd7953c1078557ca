package no.zenriro.hvrc.vred.tools.patheditor;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.JMenu;

import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

/**
 * A GUI to drag points for modifying a path.
 * <p>
 * The GUI is attached to the scene graph via {@link DragPathEditorUser}.
 * <p>
 * Left-mouse needed to drag the points.
 *
 */
public class DragPathEditor {
    /**
     * Starts hidden; the constructor shows nothing until setEnabled(true).
     */
    private boolean isEnabled = false;
    public boolean closeEnabled = true;
    public boolean deleteEnabled = true;
    public boolean insertEnabled = true;
    private DragPathEditorUser user;
    private TrainingViewer trainingViewer;
    private SpheresWidget widget;
    private LinesWidget linesWidget;
    /**
     * Snapshot of the user's path taken on mouse press. Every drag step rebuilds newPath from it,
     * so moves are measured from the press and do not accumulate.
     */
    private final Path startPath = new Path();
    /**
     * What the widgets show. It stays frozen during a drag, so the dragged spheres stay put while
     * the user path changes.
     */
    private final Path widgetPath = new Path();
    private final Path newPath = new Path();
    /**
     * The path at press time. A release commits only when newPath differs from it.
     */
    private final Path undoPath = new Path();
    /**
     * -1 when no corner is dragged. Together with selectedLineHandleIdx this is the whole drag
     * state read by isTransforming().
     */
    private int draggedCornerIdx = -1;
    private int selectedLineHandleIdx = -1;
    /**
     * Offsets from the grabbed point on a line to its two end corners, so a dragged line moves
     * rigidly with the cursor.
     */
    private Vec3 lineOffset1 = new Vec3();
    private Vec3 lineOffset2 = new Vec3();
    private Vec3 lineStartIntersectionWorld;

    public interface Corner {
        Vec3 getPosition();

        void setPosition(Vec3 position);

        SimulationObject getOnSimulationObject();

        void setOnSimulationObject(SimulationObject simulationObject);
    }

    public static class DefaultCorner implements Corner {
        private final Vec3 position = new Vec3();
        private SimulationObject simulationObject;

        public DefaultCorner() {
        }

        /**
         * @param position the corner world position
         */
        public DefaultCorner(Vec3 position) {
            this(position, null);
        }

        /**
         * @param position         the corner world position
         * @param simulationObject the reference to an object in the simulation
         */
        public DefaultCorner(Vec3 position, SimulationObject simulationObject) {
            // Stores a copy, and getPosition returns a new copy, so callers never share the stored
            // vector.
            this.position.set(position);
            this.simulationObject = simulationObject;
        }

        @Override
        public Vec3 getPosition() {
            return new Vec3(position);
        }

        @Override
        public void setPosition(Vec3 position) {
            this.position.set(position);
        }

        @Override
        public SimulationObject getOnSimulationObject() {
            return simulationObject;
        }

        @Override
        public void setOnSimulationObject(SimulationObject simulationObject) {
            this.simulationObject = simulationObject;
        }
    }

    public static class Path {
        public final List<Corner> corners = new ArrayList<>();
        public boolean isClosed = false;

        // Creates an empty path.
        public Path() {
        }

        /**
         * @param other another path
         */
        public Path(Path other) {
            // Only the list is copied. Both paths hold the same Corner objects, so setPosition on
            // a corner is seen through either path.
            this(other.corners, other.isClosed);
        }

        /**
         * @param corners  the corners of the path.
         * @param isClosed whether the path connects the first and last corners.
         */
        public Path(List<Corner> corners, boolean isClosed) {
            this.corners.addAll(corners);
            this.isClosed = isClosed;
        }

        /**
         * @param other another path
         */
        public void set(Path other) {
            corners.clear();
            corners.addAll(other.corners);
            isClosed = other.isClosed;
        }

        /**
         * @return the number of lines
         */
        public int getLineCount() {
            // An open path has one line fewer than corners, e.g. 3 corners give 2 lines. A closed
            // path adds the line from last back to first. An empty open path gives -1.
            return corners.size() + (isClosed ? 0 : -1);
        }

        /**
         * @param index the corner index or index + multiple of {@link #corners#size()}.
         * @return the corner position.
         */
        public Vec3 getClampedCornerPos(int index) {
            // Lifts a negative index by whole multiples of the size. With 4 corners, -1 becomes -1
            // + (0 + 1) * 4 = 3 and -5 becomes -5 + 2 * 4 = 3. An empty path throws
            // ArithmeticException from the division or modulo by zero.
            if (index < 0) {
                index += (-index / corners.size() + 1) * corners.size();
            }
            return corners.get(index % corners.size()).getPosition();
        }

        /**
         * @param other another path
         * @return whether corner positions, corner simulation objects and {@link #isClosed} are equal.
         */
        public boolean equalsPath(Path other) {
            // Corner order matters: the same corners in another order or rotation count as
            // different.
            if (corners.size() != other.corners.size() || isClosed != other.isClosed) {
                return false;
            }
            for (int i = 0; i < corners.size(); i++) {
                Corner corner = corners.get(i), otherCorner = other.corners.get(i);
                if (!(corner.getPosition().equals(otherCorner.getPosition()))) {
                    return false;
                }
                if (!Objects.equals(corner.getOnSimulationObject(), otherCorner.getOnSimulationObject())) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * @param user            the user of the DragPathEditor.
     * @param trainingViewer  the viewer used for creating GUI widget.
     *                        and for projecting mouse events to world coordinates.
     */
    public DragPathEditor(
            DragPathEditorUser user,
            TrainingViewer trainingViewer
    ) {
        this.user = user;
        this.trainingViewer = trainingViewer;
        widget = new SpheresWidget(trainingViewer);
        // isEnabled is still false here, so both widgets start hidden.
        widget.setVisible(isEnabled);
        user.addBranchGroup(widget);
        linesWidget = new LinesWidget(trainingViewer);
        linesWidget.setVisible(isEnabled);
        user.addBranchGroup(linesWidget);

        updateWidget();
    }

    public synchronized void setEnabled(boolean enabled) {
        // Only a real change ends a pending drag, which commits it, and then redraws.
        if (isEnabled != enabled) {
            isEnabled = enabled;
            update();
        }
    }

    public synchronized boolean isEnabled() {
        return isEnabled;
    }

    /**
     * Updates the DragPathEditor view,
     * typically after that
     * it was edited from outside the DragPathEditor.
     */
    public synchronized void update() {
        // Ending first commits any drag in progress, so the refresh that follows reads the
        // committed path.
        endTransform();
        updateWidget();
    }

    /**
     * Updates the DragPathEditor, typically after that the view changed.
     */
    public synchronized void viewChanged() {
        updateWidget();
    }

    public synchronized void updateWidget() {
        widget.setVisible(isEnabled);
        linesWidget.setVisible(isEnabled);

        if (!isTransforming()) { // Do not disturb the position of the widget while dragging it.
            widgetPath.set(user.getPath());
        }
        widget.set(widgetPath);
        linesWidget.set(widgetPath);
    }

    public synchronized boolean handleMouseEvent(MouseEvent e) {
        boolean isConsumed = false;
        int mods = e.getModifiersEx();
        // Menu shortcut is ctrl on Linux, cmd on Mac, ...
        int shortcutKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        // Pairs the old-style getModifiers with the old-style shortcut mask. The result is passed
        // on as the heading lock that turns on snapping.
        boolean hasMenuShortcutModifier = (e.getModifiers() & shortcutKeyMask) != 0;
        int x = e.getX(), y = e.getY();
        switch (e.getID()) {
            case MouseEvent.MOUSE_PRESSED:
                if (e.getButton() == MouseEvent.BUTTON1) {
                    isConsumed |= mousePressed(x, y, hasMenuShortcutModifier);
                }
                break;
            case MouseEvent.MOUSE_DRAGGED:
                // Only drags with the left button held move corners. Other drags are not consumed.
                boolean dragged = (mods & MouseEvent.BUTTON1_DOWN_MASK) != 0;
                if (isTransforming() && dragged) {
                    mouseDragged(x, y, hasMenuShortcutModifier);
                    isConsumed = true;
                }
                break;
            case MouseEvent.MOUSE_RELEASED:
                if (e.getButton() == MouseEvent.BUTTON1) {
                    if (isTransforming()) {
                        isConsumed = true;
                    }
                    // Called even when nothing is dragged; endTransform does nothing then.
                    endTransform();
                }
                break;
            case MouseEvent.MOUSE_CLICKED:
                // A double-click is never reported as consumed, even when it inserts a corner.
                if (e.getClickCount() == 2) {// double-click
                    if (insertEnabled) {
                        insertCorner(x, y);
                    }
                }
                break;
            case MouseEvent.MOUSE_MOVED:
                isConsumed |= mouseMoved(x, y);
                break;
        }
        return isConsumed;
    }

    /**
     * @param x mouse x pixel coordinate.
     * @param y mouse y pixel coordinate.
     */
    private void insertCorner(int x, int y) {
        Pick pick = linesWidget.pickLine(x, y);
        if (pick.foundIntersection()) {
            // Line i runs from corner i to corner i + 1, so inserting at i + 1 splits it. On a
            // closed path the last line inserts at the end of the list, between the last and first
            // corner.
            int index = linesWidget.indexOfLine(pick.getNode()) + 1;
            Path path = new Path(user.getPath());
            // The new corner is always snapped, unlike dragging, where snapping depends on the
            // shortcut key.
            path.corners.add(index, user.createCorner(user.snap(new Vec3(pick.getIntersectionWorld()))));
            user.startTransform();
            // Committed at once; an insert has no drag preview.
            user.setDragChanges(path, true);
        }
    }

    /**
     * Sets the corresponding GUI corner state to highlighted.
     *
     * @param x mouse x pixel coordinate.
     * @param y mouse y pixel coordinate.
     * @return {@code true} if the cursor is over a lines or spheres widget
     */
    public synchronized boolean mouseMoved(int x, int y) {
        // Spheres win over lines. A line is highlighted only when no sphere is under the cursor;
        // otherwise the line highlight is cleared.
        Pick pick = widget.pickSphere(x, y);
        int cornerIdx = widget.indexOfSphere(pick.getNode());
        widget.highlightSphere(cornerIdx);
        if (cornerIdx < 0) {
            pick = linesWidget.pickLine(x, y);
            cornerIdx = linesWidget.indexOfLine(pick.getNode());
            linesWidget.highlightLine(cornerIdx);
        } else {
            linesWidget.highlightLine(-1);
        }
        return cornerIdx != -1;
    }

    /**
     * @param x mouse x pixel coordinate.
     * @param y mouse y pixel coordinate.
     * @return true consume the event.
     */
    public synchronized boolean mousePressed(int x, int y, boolean lockHeadings) {
        // Commits any unfinished drag before the snapshots are retaken.
        endTransform();
        // Start a drag-transformation.
        user.startTransform();
        // Save current path to handle undo.
        undoPath.set(user.getPath());
        // All four paths start equal. startPath and undoPath then stay fixed until the next press.
        Path path = user.getPath();
        startPath.set(path);
        widgetPath.set(path);
        newPath.set(path);

        Pick pick = widget.pickSphere(x, y);
        draggedCornerIdx = widget.indexOfSphere(pick.getNode());
        selectedLineHandleIdx = -1;
        if (draggedCornerIdx != -1) {
            widget.highlightSphere(draggedCornerIdx);
        } else {
            pick = linesWidget.pickLine(x, y);
            selectedLineHandleIdx = linesWidget.indexOfLine(pick.getNode());
            if (selectedLineHandleIdx != -1) {
                linesWidget.highlightLine(selectedLineHandleIdx);
                Vec3 position = new Vec3(pick.getIntersectionWorld());
                if (lockHeadings) {
                    position = user.snap(position);
                }
                lineStartIntersectionWorld = new Vec3(position);
                // For the closing line of a closed path the second end wraps to corner 0. E.g.
                // ends (0,0,0) and (1,0,0) grabbed at (0.25,0,0) give offsets (0.25,0,0) and
                // (-0.75,0,0); dropping at (0.25,1,0) puts the ends at (0,1,0) and (1,1,0).
                lineOffset1 = new Vec3(position).sub_(path.getClampedCornerPos(selectedLineHandleIdx));
                lineOffset2 = new Vec3(position).sub_(path.getClampedCornerPos(selectedLineHandleIdx + 1));
            }
        }
        // False when nothing was hit, although user.startTransform() has already been called.
        return isTransforming();
    }

    /**
     * @param x           mouse x pixel coordinate.
     * @param y           mouse y pixel coordinate.
     * @param lockHeading lock heading when dragging
     */
    public synchronized void mouseDragged(int x, int y, boolean lockHeading) {
        if (!isTransforming()) {
            return;
        }
        boolean didTransformCorners = false;
        if (draggedCornerIdx != -1) {
            // The dragged sphere itself is skipped so the pick can find a sphere beneath it.
            Pick pick = widget.pickSphereExcept(x, y, draggedCornerIdx);

            int pickedSphereIndex = widget.indexOfSphere(pick.getNode());
            if (pickedSphereIndex != -1) { // Mouse is on sphere
                // Handle path closed == false.
                if (closeEnabled && draggedCornerIdx == startPath.corners.size() - 1 && pickedSphereIndex == 0
                        && !startPath.isClosed) {
                    // Dragging the last corner onto the first of an open path drops the last
                    // corner and closes the path. The widget shows the dragged sphere sitting on
                    // the target.
                    newPath.set(startPath);
                    newPath.corners.remove(startPath.corners.size() - 1);
                    newPath.isClosed = true;
                    widgetPath.corners.get(draggedCornerIdx)
                            .setPosition(startPath.corners.get(0).getPosition());
                    didTransformCorners = true;
                } else if (closeEnabled && draggedCornerIdx == 0 && pickedSphereIndex == widgetPath.corners.size() - 1 && !startPath.isClosed) {
                    // Dragging the first corner onto the last gives the same result: the last
                    // corner goes and the path closes.
                    newPath.set(startPath);
                    newPath.corners.remove(startPath.corners.size() - 1);
                    newPath.isClosed = true;
                    widgetPath.corners.get(draggedCornerIdx)
                            .setPosition(startPath.corners.get(startPath.corners.size() - 1).getPosition());
                    didTransformCorners = true;
                } else if (deleteEnabled) { // Handle deleting active corner = dragged corner.
                    // On an open path the end corners get -1 or size here, which no sphere index
                    // matches, so they can only merge inward.
                    int preIdx = draggedCornerIdx - 1;
                    int postIdx = draggedCornerIdx + 1;
                    if (startPath.isClosed) { // Handle cyclic path.
                        // Wraps so that corner 0 and the last corner are neighbours, e.g. with 5
                        // corners, corner 0 has neighbours 4 and 1.
                        preIdx = (preIdx + startPath.corners.size()) % startPath.corners.size();
                        postIdx = postIdx % startPath.corners.size();
                    }
                    if (pickedSphereIndex == preIdx) { // Delete preceding.
                        newPath.set(startPath);
                        // Dropping onto the preceding corner removes that corner.
                        newPath.corners.remove(preIdx);
                        widgetPath.corners.get(draggedCornerIdx).setPosition(widgetPath.corners.get(preIdx).getPosition());
                        didTransformCorners = true;
                    } else if (pickedSphereIndex == postIdx) { // Delete following.
                        newPath.set(startPath);
                        // This index equals draggedCornerIdx, also after wrapping, so dropping
                        // onto the following corner removes the dragged corner and keeps the
                        // following one. E.g. dragging 4 onto 0 in a closed 5-corner path removes
                        // 4.
                        newPath.corners.remove((postIdx - 1 + newPath.corners.size()) % newPath.corners.size());
                        widgetPath.corners.get(draggedCornerIdx).setPosition(widgetPath.corners.get(postIdx).getPosition());
                        didTransformCorners = true;
                    }
                }
            }
        }
        if (!didTransformCorners) {
            // Pick the scene under the cursor, ignoring the selection.
            Pick pick = user.pickExceptSelected(x, y);
            // With nothing under the cursor the last preview stays and no update is sent.
            if (!pick.foundIntersection()) {
                return;
            }
            newPath.set(startPath);
            Vec3 position = new Vec3(pick.getIntersectionWorld());
            if (lockHeading) {
                position = user.snap(position);
            }
            if (draggedCornerIdx != -1) {
                Corner corner = newPath.corners.get(draggedCornerIdx);
                corner.setPosition(position);
                // The corner takes on the simulation object found by this pick.
                corner.setOnSimulationObject(pick.getSimulationObject());
            } else if (selectedLineHandleIdx != -1) {
                newPath.corners.get(selectedLineHandleIdx).setPosition(new Vec3(position).sub_(lineOffset1));
                // Wraps so the closing line of a closed path moves the last and the first corner.
                int idx2 = (selectedLineHandleIdx + 1) % newPath.corners.size();
                newPath.corners.get(idx2).setPosition(new Vec3(position).sub_(lineOffset2));
            }
        }

        // Sent as a copy with commit false, as a preview only; the commit happens in endTransform.
        user.setDragChanges(new Path(newPath), false);

        // The widgets show widgetPath, not newPath, so a merge or close shows the dragged sphere
        // on its target.
        widget.set(widgetPath);
        linesWidget.set(widgetPath);
    }

    /**
     * Ends dragging if any.
     * Does nothing if already ended.
     */
    public synchronized void endTransform() {
        if (isTransforming()) {
            // Cleared before committing. If the user calls update() from setDragChanges,
            // endTransform then finds no drag and does not repeat, and updateWidget reloads from
            // the user path.
            draggedCornerIdx = -1;
            selectedLineHandleIdx = -1;
            // A press without movement commits nothing.
            if (!undoPath.equalsPath(newPath)) {
                user.setDragChanges(new Path(newPath), true);
            }
        }
    }

    /**
     * @return whether dragging a moving a corner with the widget.
     */
    public synchronized boolean isTransforming() {
        return draggedCornerIdx != -1 || selectedLineHandleIdx != -1;
    }

    public JMenu createContextMenu(int x, int y) {
        JMenu menu = new JMenu("Path");

        Pick pick = widget.pickSphere(x, y);
        int cornerIdx = widget.indexOfSphere(pick.getNode());

        pick = linesWidget.pickLine(x, y);
        // A line is offered only when no sphere is under the cursor.
        int lineIdx = cornerIdx != -1 ? -1 : linesWidget.indexOfLine(pick.getNode());

        menu.add(new AbstractAction("Delete_Corner") {
            {
                // The index is fixed when the menu is built but applied to the path read when the
                // action runs.
                setEnabled(cornerIdx >= 0);
            }

            public void actionPerformed(ActionEvent e) {
                Path path = new Path(user.getPath());
                Path newPath = new Path(path);
                newPath.corners.remove(cornerIdx);
                user.startTransform();
                user.setDragChanges(newPath, true);
            }
        });
        menu.add(new AbstractAction("Delete_Line") {
            // Read when the menu is built, not when the action runs.
            Path oldPath = user.getPath();
            {
                setEnabled(lineIdx >= 0);
            }

            public void actionPerformed(ActionEvent e) {
                Path path = new Path(oldPath);
                // Removing the last line of a closed path with more than two corners opens the
                // path and keeps every corner.
                if (path.isClosed && lineIdx == linesWidget.linesBG.numChildren() - 1 && path.corners.size() > 2) {
                    path.isClosed = false;
                } else {
                    // Otherwise corner lineIdx, the start of the line, is removed, which joins its
                    // neighbours.
                    path.corners.remove(lineIdx);
                }
                user.startTransform();
                user.setDragChanges(path, true);
                updateWidget();
            }
        });
        return menu;
    }

    /**
     * Creates a path with a default corner at each given position.
     *
     * @param isClosed whether the corners starts and end are connected.
     * @param values   the corner positions.
     * @return the path with the desired corners.
     */
    public static Path createPath(boolean isClosed, Vec3... values) {
        Path rect = new Path();
        rect.isClosed = isClosed;
        for (Vec3 value : values) {
            // Each position is copied into its own DefaultCorner.
            rect.corners.add(new DefaultCorner(value));
        }
        return rect;
    }
}
