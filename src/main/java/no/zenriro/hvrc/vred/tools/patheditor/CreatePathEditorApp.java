/*
 * Sets up a viewer with a box, a grid and a DragPathEditor, then never returns from the
 * constructor. It runs the input loop on the calling thread, taking events from an InputQueue
 * until Escape exits. Each mouse event goes either to the editor or to the ExamineBehavior,
 * tracked by two button variables so that a press and its release reach the same side. After every
 * event the navigation transform is compared with the last copy, and the editor is told through
 * viewChanged when it moved. The user callbacks keep the path in a field, store it only on
 * release, pick without exclusions and snap nothing.
 */
package no.zenriro.hvrc.vred.tools.patheditor;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.EventObject;

import javax.swing.JFrame;

import no.zenriro.hvrc.navigation.tools.examine.j3d.ExamineBehavior;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.viewer.util.input.InputQueue;
import no.zenriro.hvrc.vred.tools.grid.Grid;
import no.zenriro.hvrc.vred.tools.patheditor.DragPathEditor.Corner;
import no.zenriro.hvrc.vred.tools.patheditor.DragPathEditor.DefaultCorner;
import no.zenriro.hvrc.vred.tools.patheditor.DragPathEditor.Path;
import no.zenriro.hvrc.vreng.j3d.FastPicker;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.ColorCube;

/**
 * Test application for the path editor. Shows a box and a grid, edited with a
 * DragPathEditor. Mouse events with Alt held, wheel events and events while a
 * navigation button is down go to an ExamineBehavior instead.
 */
public class CreatePathEditorApp implements DragPathEditorUser {

	private TrainingViewer viewer;
	private FastPicker picker;
	private BranchGroup rootBG = new BranchGroup();
	private Mat4 boxT3D = new Mat4().rotateEuler(0, 0.5f, 0.2f).translate(0, 0, -1f);
	private TransformGroup boxTG = SGUtils.createTransformGroup(boxT3D, new Node[] { new ColorCube() });
	/**
	 * The path the editor reads and, on release, replaces; built from the points (0,0,0) and
	 * (1,0,0).
	 */
	private final Path path = DragPathEditor.createPath(false, new Vec3(0, 0, 0), new Vec3(1, 0, 0));

	public CreatePathEditorApp() throws Exception {
		viewer = new TrainingViewer(null);
		picker = new FastPicker(viewer, viewer.getRoot());
		Canvas3D cv = viewer.getCanvas3D();
		rootBG.addChild(boxTG);
		Grid grid = new Grid();
		rootBG.addChild(grid.getObject());

		Mat4 ut3d = new Mat4().rotateEuler(-.5f, .1f, 0).translate(0, 0f, 10f);
		TransformGroup navigationTG = viewer.getNavigationTG();
		navigationTG.setTransform(ut3d);
		ExamineBehavior eb = new ExamineBehavior(cv, navigationTG);

		viewer.getView();
		DragPathEditor editor = new DragPathEditor(this, viewer);
		editor.setEnabled(true);
		viewer.addGeometry(rootBG);

		{
			JFrame frame = new JFrame("Test RectangleEditor");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.setSize(640, 480);
			frame.add("Center", cv);
			frame.setVisible(true);
		}

		Transform3D tx3d = new Transform3D();
		// Mouse button held for navigation, -1 if none.
		int currentButton = -1;
		// Mouse button held down for the editor, -1 if none.
		int editorButton = -1;
		InputQueue iq = new InputQueue(cv);
		while (true) {
			EventObject event = (EventObject) iq.queue.take();
			if (event instanceof KeyEvent) {
				KeyEvent e = (KeyEvent) event;
				if (e.getID() == KeyEvent.KEY_PRESSED) {
					switch (e.getKeyCode()) {
					case KeyEvent.VK_ESCAPE:
						System.exit(0);
						break;
					}
				}
			}
			else if (event instanceof MouseEvent) {
				MouseEvent mouseEvent = (MouseEvent) event;
				// Holding Alt sends mouse events to navigation instead of the editor, except during
				// an editor drag.
				boolean notMoving = (mouseEvent.getModifiersEx() & MouseEvent.ALT_DOWN_MASK) == 0;
				// Example: pressing button 1 without Alt while no navigation button is down sets
				// editorButton to 1. Every later event, with or without Alt, then goes to the
				// editor until button 1 is released. Wheel events always go to navigation.
				if ((editorButton >= 0 || (notMoving && currentButton < 0)) && !(event instanceof MouseWheelEvent)) {
					if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED && editorButton < 0)
						editorButton = mouseEvent.getButton();
					else if (mouseEvent.getID() == MouseEvent.MOUSE_RELEASED
							&& mouseEvent.getButton() == editorButton)
						editorButton = -1;
					// Relevant event for editor
					editor.handleMouseEvent(mouseEvent);
				}
				else {
					// event for navigation
					if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED)
						currentButton = mouseEvent.getButton();
					else if (mouseEvent.getID() == MouseEvent.MOUSE_RELEASED
							&& mouseEvent.getButton() == currentButton)
						currentButton = -1;
					eb.processMouseEvent(mouseEvent);
				}
			}
			Mat4 uv3d = SGUtils.getTransform(navigationTG);
			// Navigation can move the view without the editor seeing it, so the editor is
			// refreshed whenever the transform differs from the stored copy, and then the copy is
			// updated.
			if (!tx3d.equals(uv3d)) {
				editor.viewChanged();
				tx3d.set(uv3d);
			}
		}
	}

	public void addBranchGroup(BranchGroup bg) {
		rootBG.addChild(bg);
	}

	public Path getPath() {
		return path;
	}

	public void startTransform() {
	}

	public void setDragChanges(Path path, boolean released) {
		// Previews during a drag are ignored; only the released path is stored, and the editor
		// reads it back through getPath.
		if (released)
			this.path.set(path);
	}

	public Pick pickExceptSelected(int x, int y) {
		// No selection exists here, so this picks everything the viewer can pick.
		return viewer.pick(x, y);
	}

	public Vec3 snap(Vec3 position) {
		// No snapping: positions are returned unchanged.
		return position;
	}

	public Corner createCorner(Vec3 position) {
		return new DefaultCorner(position);
	}

	public static void main(String[] args) {
		try {
			new CreatePathEditorApp();
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(1);
		}
	}
}
