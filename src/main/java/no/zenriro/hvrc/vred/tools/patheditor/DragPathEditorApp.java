/*
 * Builds a small test scene with a colour cube and a grid, and hosts a DragPathEditor on a
 * two-corner open path, acting itself as the editor's user. The constructor never returns: it
 * loops on a queue of canvas input events. Each mouse event goes either to the editor or to the
 * examine navigation behavior, depending on held buttons and the Alt or Shift modifiers. After
 * each queued event, a change in the navigation transform triggers viewChanged. Edits overwrite
 * the single held path in place, and snapping leaves positions unchanged.
 */
package no.zenriro.hvrc.vred.tools.patheditor;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.EventObject;

import javax.swing.JFrame;

import no.zenriro.hvrc.navigation.tools.examine.j3d.ExamineBehavior;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.viewer.util.input.InputQueue;
import no.zenriro.hvrc.vred.editor.MockupEditor;
import no.zenriro.hvrc.vred.tools.grid.Grid;
import no.zenriro.hvrc.vreng.j3d.FastPicker;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.j3d.SlowPicker;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.ColorCube;

public class DragPathEditorApp implements DragPathEditorUser {
    private TrainingViewer viewer;
    private FastPicker picker;
    private BranchGroup rootBG = new BranchGroup();
    private Mat4 boxT3D = new Mat4().rotateEuler(0, .5f, .2f).translate(0, 0, -1);
    private TransformGroup boxTG = SGUtils.createTransformGroup(boxT3D, new Node[]{new ColorCube()});
    private SlowPicker slowPicker;
    /**
     * The one path object that getPath returns and setDragChanges overwrites, so the editor always
     * reads back its latest change.
     */
    private final DragPathEditor.Path path = DragPathEditor.createPath(false,
            new Vec3(0, 0, 0),
            new Vec3(1, 0, 0)
    );

    public DragPathEditorApp() throws Exception {
        viewer = new TrainingViewer(new MockupEditor());
        picker = new FastPicker(viewer, viewer.getRoot());
        Canvas3D canvas3D = viewer.getCanvas3D();
        rootBG.addChild(boxTG);
        rootBG.addChild(new Grid().getObject());
        // Picks are limited to rootBG, so drags land on the cube, the grid or the editor widgets
        // that addBranchGroup attaches there.
        slowPicker = new SlowPicker(viewer, rootBG);
        Mat4 vt3D = new Mat4().rotateEuler(-0.5f, 0.1f, 0).translate(0, 0, 10);
        TransformGroup vTG = viewer.getNavigationTG();
        vTG.setTransform(vt3D);
        ExamineBehavior examineBehavior = new ExamineBehavior(canvas3D, vTG);
        viewer.getView();

        // The editor constructor calls addBranchGroup, so its widgets join rootBG before rootBG is
        // handed to the viewer below.
        DragPathEditor editor = new DragPathEditor(this, viewer);
        editor.setEnabled(true);
        viewer.addGeometry(rootBG);
        JFrame frame = new JFrame("Test RectangleEditor");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(640, 480);
        // Add a 3D canvas in a frame.
        frame.add("Center", canvas3D);
        frame.setVisible(true);

        // Process events one by one in the current thread.
        Transform3D lastT3D = new Transform3D();

        // Mouse button held down for the examine behavior, -1 if none.
        int button = -1;
        // Mouse button held down for the editor, -1 if none.
        int editorButton = -1;
        InputQueue inputQueue = new InputQueue(canvas3D);
        // Events are handled one at a time on this thread; the loop has no exit, and closing the
        // frame ends the process.
        while (true) {
            EventObject e = (EventObject) inputQueue.queue.take();
            if (e instanceof MouseEvent event) {
                int mods = event.getModifiersEx();
                // Alt or Shift reserve the event for navigation.
                boolean modifiersDown = (mods & MouseEvent.ALT_DOWN_MASK) != 0 || (mods & MouseEvent.SHIFT_DOWN_MASK) != 0;
                // If an editor drag is in progress, or there are no mouse button down and no walker modifier..
                if ((editorButton >= 0 || (!modifiersDown && button < 0)) && !(e instanceof MouseWheelEvent)) {
                    // Only the first pressed button is kept, so an editor drag stays with the
                    // editor until that same button is released, even if Alt or Shift is pressed
                    // meanwhile; wheel events never reach the editor.
                    if (event.getID() == MouseEvent.MOUSE_PRESSED && editorButton < 0) {
                        editorButton = event.getButton();
                    } else if (event.getID() == MouseEvent.MOUSE_RELEASED && event.getButton() == editorButton) {
                        editorButton = -1;
                    }
                    // then pass the message to the editor without interpreting its meaning.
                    editor.handleMouseEvent(event);
                } else {
                    // Update mouse down state.
                    if (event.getID() == MouseEvent.MOUSE_PRESSED) {
                        // Any press outside the editor path becomes the navigation button, and
                        // later events go to navigation until it is released.
                        button = event.getButton();
                    } else if (event.getID() == MouseEvent.MOUSE_RELEASED && event.getButton() == button) {
                        button = -1;
                    }
                    // then pass the message to the examine behavior without interpreting its meaning.
                    examineBehavior.processMouseEvent(event);
                }
            }

            // Finally update the the editor view to reflect possible view changes.
            Mat4 vTRaw = SGUtils.getTransform(vTG);
            // viewChanged runs only when the navigation transform differs from the last one seen,
            // so unchanged views cost no widget refresh.
            if (!lastT3D.equals(vTRaw)) {
                editor.viewChanged();
                lastT3D.set(vTRaw);
            }
        }
    }

    @Override
    public void addBranchGroup(BranchGroup bg) {
        rootBG.addChild(bg);
    }

    @Override
    public DragPathEditor.Path getPath() {
        return path;
    }

    /**
     * Nothing to prepare, because changes are written straight into the path.
     */
    @Override
    public void startTransform() {

    }

    @Override
    public void setDragChanges(DragPathEditor.Path path, boolean commit
    ) {
        // The commit flag is ignored, so live drag previews and final commits both replace the
        // corner list and closed flag.
        this.path.set(path);
    }

    @Override
    public Pick pickExceptSelected(int x, int y) {
        Pick pick = slowPicker.pickNode(x, y);
        // Logs whether each drag pick hit anything under rootBG.
        System.out.println("foundInteraction " + pick.foundIntersection());
        return pick;
    }

    @Override
    public Vec3 snap(Vec3 position) {
        // Returns the position unchanged, so the heading lock of the editor has no effect here.
        return position;
    }

    @Override
    public DragPathEditor.Corner createCorner(Vec3 position) {
        // Inserted corners carry no simulation object.
        return new DragPathEditor.DefaultCorner(position);
    }

    public static void main(String[] args) {
        try {
            new DragPathEditorApp();
        } catch (Exception e) {
            // A failure while building the scene prints the trace and exits with status 1.
            e.printStackTrace();
            System.exit(1);
        }
    }
}
