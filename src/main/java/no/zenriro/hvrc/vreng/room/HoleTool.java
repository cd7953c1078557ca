/*
 * Edits the window and door openings ("holes") in the walls of one room. Two helpers share the
 * selected hole: a box editor resizes it, and a selection-and-move editor picks and moves holes.
 * Mouse events reach the box editor first, then the selection editor. A drag, delete or add first
 * clones the room's line strip, then records an undoable edit holding clones of the before and
 * after strips. setRoom must run before drags or menu actions, since they read room.
 */
package no.zenriro.hvrc.vreng.room;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.undo.CannotUndoException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.viewer.util.input.InputState;
import no.zenriro.hvrc.vred.edit.Edit;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.input.Tool;
import no.zenriro.hvrc.vred.selection.Selection;
import no.zenriro.hvrc.vred.tools.MathPickPlane;
import no.zenriro.hvrc.vred.tools.PickRayCreator;
import no.zenriro.hvrc.vred.tools.boxeditor.BoxEditor;
import no.zenriro.hvrc.vred.tools.boxeditor.BoxEditorUser;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;

import org.jogamp.java3d.BranchGroup;

/** Local holes editor */
public class HoleTool implements Tool {
	/** Simulation editor */
	private final Editor editor;

	/** 3D edit editor */
	private final BoxEditor boxEditor;

	/** Hole selector and position/rotation editor */
	private final HoleSelectionAndMoveEditor holeSelectionAndMoveEditor;

	/** Currently edited room */
	Room room;

	/** The currently edited hole, or null if there is none */
	public Hole selectedHole = null;

	// Only needed for the context menu functionality
	/** Plane specific picking tool */
	private final MathPickPlane pickPlane;

	/**
	 * Line strip cloned when a drag starts. endDrag uses it as the before-state of the undo edit,
	 * and it stays null until a drag starts while a room is set.
	 */
	LineStrip oldLineStrip;

	/**
	 * Box editor adapter: hole bounds lie in the wall plane, with x along the wall, z as height
	 * and y fixed at 0, and are placed by the selected wall's world transform.
	 */
	private final BoxEditorUser boxEditorUser = new BoxEditorUser() {
		public Mat4 getTransform() {
			// With no selected hole a fresh Mat4 is returned; otherwise the transform of the wall
			// that owns the hole.
			return selectedHole == null ? new Mat4() : holeSelectionAndMoveEditorUser.getWorldTransform(selectedHole.line);
		}
		public Vec3 getLower() {
			return HoleTool.getLower(selectedHole);
		}
		public Vec3 getUpper() {
			return HoleTool.getUpper(selectedHole);
		}

		@Override
		public void startDrag() {
			if (room != null) {
				oldLineStrip = room.lineStrip.get().cloneLineStrip();
			}
		}

		@Override
		public void setDragChanges(Mat4 worldTransform, Vec3 preferredAxis, Vec3 unrestrainedMovement, Vec3 lower, Vec3 upper,
				boolean multiEdit) {
			// Maps the box corners back to hole fields: lower (1,0,0.8) and upper (1.5,0,1.6) give
			// x=1, y=0.8, width=0.5, height=0.8. A selected hole is required here.
			selectedHole.x.set(lower.x);
			selectedHole.y.set(lower.z);
			selectedHole.width.set(upper.x - lower.x);
			selectedHole.height.set(upper.z - lower.z);
			// For a multi-edit the change is committed as an undo edit at once; otherwise only the
			// visuals refresh while dragging.
			if (multiEdit)
				holeSelectionAndMoveEditorUser.endDrag();
			else
				updateVisualisation();
		}

		@Override
		public void addBranchGroup(BranchGroup bg) {
			editor.getTrainingViewer().addGeometry(bg);
		}
	};

	private final HoleSelectionAndMoveEditor.User holeSelectionAndMoveEditorUser = new HoleSelectionAndMoveEditor.User() {
		@Override
		public Mat4 getWorldTransform(LineStrip.Line line) {
			// The wall's local transform is rotated -90 degrees about X so that the hole's x/z
			// coordinates lie in the wall plane, and is then composed with the room's world
			// transform.
			Mat4 rotationTransform = Room.getLineTransformLocal(line).rotateEulerDeg(-90,0,0);
			return room.getTransform().getWorldTransform().mul_(rotationTransform);
		}

		@Override
		public void setSelectedHole(Hole hole) {
			HoleTool.this.setSelectedHole(hole);
		}

		@Override
		public BBox getBBox(Hole hole) {
			return new BBox(getLower(hole), getUpper(hole));
		}

		@Override
		public void startDrag() {
			boxEditorUser.startDrag();
		}

		@Override
		public void updateDrag() {
			updateVisualisation();
		}

		@Override
		public void endDrag() {
			// Records the change from the strip saved in startDrag to the current strip as one
			// undo edit.
			editor.doEdit(createEdit(room.lineStrip, oldLineStrip, room.lineStrip.get()));
		}
	};

	/**
	 * The box editor runs in quad mode, since holes are flat rectangles with y always 0. The
	 * selection widget's branch group reaches the viewer through boxEditorUser.addBranchGroup.
	 */
	public HoleTool(Editor editor) {
		this.editor = editor;

		TrainingViewer trainingViewer = editor.getTrainingViewer();

		boxEditor = new BoxEditor(boxEditorUser, trainingViewer);
		boxEditor.setMode(BoxEditor.Mode.QUAD);

		holeSelectionAndMoveEditor = new HoleSelectionAndMoveEditor(holeSelectionAndMoveEditorUser, trainingViewer);

		boxEditorUser.addBranchGroup(holeSelectionAndMoveEditor.widget3D);
		pickPlane = new MathPickPlane(trainingViewer.getView());

	}

	/** Changed to reflect the presently edited room */
	public void setRoom(Room room) {
		this.room = room;

		// A null room yields no holes. Otherwise the first hole in wall order becomes selected, or
		// none if the room has no holes.
		List<Hole> allHoles = getAllHoles();
		selectedHole = allHoles.isEmpty() ? null : allHoles.get(0);
		holeSelectionAndMoveEditor.set(allHoles);
	}

	/**
	 * Gathers every wall's holes in line-strip order; the result is empty when no room is set.
	 */
	private List<Hole> getAllHoles() {
		List<Hole> holes = new ArrayList<>();
		if (room != null) {
			for (LineStrip.Line line : room.lineStrip.get().lines) {
				holes.addAll(line.getHoles());
			}
		}
		return holes;
	}

	/**
	 * Lower corner in wall-local coordinates: x is the offset along the wall, z the height offset,
	 * y is 0. A null hole gives a fresh Vec3.
	 */
	public static Vec3 getLower(Hole hole) {
		return hole == null ? new Vec3() : new Vec3(hole.x.get(), 0, hole.y.get());
	}

	/**
	 * For example x=1, y=0.8, width=0.5, height=0.8 gives (1.5, 0, 1.6).
	 */
	public static Vec3 getUpper(Hole hole) {
		return hole == null ? new Vec3() : new Vec3(hole.x.get() + hole.width.get(), 0, hole.y.get() + hole.height.get());
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The widget refreshes before enabling. The box editor is active only with a selected
		// hole, while the selection widget follows enabled alone.
		boxEditor.updateWidget();
		boxEditor.setEnabled(selectedHole != null && enabled);
		holeSelectionAndMoveEditor.widget3D.setVisible(enabled);
	}

	@Override
	public void viewChanged() {
		boxEditor.viewChanged();
	}

	@Override
	public boolean handleEvent(EventObject event) {
		if (event instanceof MouseEvent) {
			MouseEvent mouseEvent = (MouseEvent) event;
			// The box editor gets the event first, so its drag handles win over hole picking.
			if (boxEditor.handleMouseEvent(mouseEvent))
				return true;
			return holeSelectionAndMoveEditor.handleMouseEvent(mouseEvent);
		}
		return false;
	}

	@Override
	public void update(float tpf, InputState inputState) {
	}

	@Override
	public void selectionChanged(Selection newSelection) {
	}

	@Override
	public void selectionContentChanged() {
		List<Hole> allHoles = getAllHoles();
		// Undo and redo install cloned strips, so the old Hole object may be stale; the hole is
		// found again by id. With no selection, or if the id is gone, the first hole is
		// used.
		selectedHole = selectedHole == null ? null : getHoleWithId(allHoles, selectedHole.id);
		if (selectedHole == null && !allHoles.isEmpty()) {
			selectedHole = allHoles.get(0);
		}

		holeSelectionAndMoveEditor.set(allHoles);
		boxEditor.setEnabled(selectedHole != null);
		boxEditor.updateWidget();
	}

	/**
	 * Linear search by id; returns null when no hole matches.
	 */
	static Hole getHoleWithId(List<Hole> allHoles, long id) {
		for (Hole hole : allHoles) {
			if (hole.id == id)
				return hole;
		}
		return null;
	}

	@Override
	public JMenu createContextMenu(final int x, final int y) {
		// A hole under the cursor becomes selected before the menu is built, so its box widget
		// shows the hole the menu acts on.
		Hole hitHole = holeSelectionAndMoveEditor.pickHole(x, y);
		if (hitHole != null) {
			holeSelectionAndMoveEditorUser.setSelectedHole(hitHole);
			boxEditor.updateWidget();
		}

		JMenu menu = new JMenu("Hole");
		final Hole pickedHole = hitHole;
		menu.add(new AbstractAction("Delete") {
			{ setEnabled(pickedHole != null); }
			@Override
			public void actionPerformed(ActionEvent e) {
				// The strip is cloned before removal, so undo brings the hole back.
				LineStrip oldLineStrip = room.lineStrip.get().cloneLineStrip();
				pickedHole.remove();
				editor.doEdit(createEdit(room.lineStrip, oldLineStrip, room.lineStrip.get()));
				// updateDrag only refreshes the room geometry, widget and hole list after the
				// removal.
				holeSelectionAndMoveEditorUser.updateDrag();
			}
		});

		menu.add(pickWall(x, y));

		return menu;
	}

	/**
	 * Finds the nearest wall under the cursor for "Add hole". Each wall's plane is intersected
	 * with the pick ray. A hit counts only inside 0..wallHeight in local y and 0..line length in
	 * local x, and the hit closest to the ray origin, by squared distance, wins.
	 */
	private AbstractAction pickWall(final int x, final int y) {
		float pickDistanceSquared = Float.MAX_VALUE;
		LineStrip.Line pickedWall = null;
		Vec3 pickedLocal = new Vec3();

		if (room != null) {
			PickRayCreator.Ray ray = pickPlane.rayCreator.getRay(x, y);
			for (LineStrip.Line line : room.lineStrip.get().lines) {
				// The +90 rotation reverses the -90 in getWorldTransform, so local y here is
				// compared against the wall height.
				pickPlane.fromTransform(holeSelectionAndMoveEditorUser.getWorldTransform(line).rotateEulerDeg(90, 0, 0));
				Vec3 local = pickPlane.pickLocal(ray);
				if (local != null && local.y >= 0 && local.y < room.wallHeight.get() && local.x >= 0 && local.x < line.length()) {
					float distanceSquared = pickPlane.toWorld(local).distanceSquared(ray.origin);
					if (pickedWall == null || distanceSquared < pickDistanceSquared) {
						pickedWall = line;
						pickDistanceSquared = distanceSquared;
						pickedLocal.set(local);
					}
				}
			}
		}

		final LineStrip.Line finalPickedWall = pickedWall;
		return new AbstractAction("Add hole") {
			{ setEnabled(finalPickedWall != null); }
			@Override
			public void actionPerformed(ActionEvent e) {
				LineStrip oldLineStrip = room.lineStrip.get().cloneLineStrip();
				final float size = 0.5f;
				// Adds a 0.5 by 0.5 window whose lower corner is the clicked point, with local x
				// along the wall and local y as height.
				Hole hole = finalPickedWall.addHole(Hole.Type.WINDOW, pickedLocal.getX(), pickedLocal.getY(), size, size);
				editor.doEdit(createEdit(room.lineStrip, oldLineStrip, room.lineStrip.get()));
				// Selecting the new hole after the edit shows its box widget.
				holeSelectionAndMoveEditorUser.setSelectedHole(hole);
			}
		};
	}

	/**
	 * Both strips are cloned here, and undo and redo each install a fresh clone, so the stored
	 * copies are never shared with the live property. Hole objects therefore change after undo or
	 * redo, which is why selectionContentChanged finds the selected hole again by id.
	 */
	public static Edit createEdit(final Property<LineStrip> property, LineStrip oldLineStrip, LineStrip newLineStrip) {
		final LineStrip oldLineStripClone = oldLineStrip.cloneLineStrip();
		final LineStrip newLineStripClone = newLineStrip.cloneLineStrip();

		return new Edit() {
			@Override
			public void undo() throws CannotUndoException {
				super.undo();
				property.set(oldLineStripClone.cloneLineStrip());
			}
			@Override
			public void redo() throws CannotUndoException {
				super.redo();
				property.set(newLineStripClone.cloneLineStrip());
			}
		};
	}

	/**
	 * Rebuilds the room geometry, the box widget and the selection editor's hole list; runs on
	 * each drag step.
	 */
	private void updateVisualisation() {
		room.recreateVisualisation();
		boxEditor.updateWidget();
		holeSelectionAndMoveEditor.set(getAllHoles());
	}

	/**
	 * Only a different hole triggers a refresh, and that refresh looks the hole up by id, falling
	 * back to the first hole.
	 */
	public void setSelectedHole(Hole hole) {
		if (selectedHole != hole) {
			selectedHole = hole;
			selectionContentChanged();
		}
	}
}
