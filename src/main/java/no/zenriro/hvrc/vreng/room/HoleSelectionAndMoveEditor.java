/*
 * Shows each hole of a list as a translucent green box placed in its line's world frame. It picks
 * the box under the cursor with a SlowPicker over contentBG. Dragging with button 1 moves that
 * hole within its wall plane. The User is told when a drag starts, gets each update, and is told
 * when it ends, and it supplies the transforms and box bounds. set must be called again whenever
 * the holes or their lines change, because each box's transform is fixed when it is built.
 */
package no.zenriro.hvrc.vreng.room;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.geometry.ResizableBox;
import no.zenriro.hvrc.vred.tools.MathPickPlane;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.j3d.SlowPicker;
import no.zenriro.hvrc.vreng.j3d.TrainingViewer;
import no.zenriro.hvrc.vreng.room.LineStrip.Line;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.TransparencyAttributes;

public class HoleSelectionAndMoveEditor {

	static Appearance appearance;
	static {
		appearance = new Appearance();
		RenderingAttributes ra = new RenderingAttributes();
		// With the depth test off, the boxes are drawn even where wall geometry lies in front of
		// them. The blended transparency value is 0.4.
		ra.setDepthBufferEnable(false);
		TransparencyAttributes ta = new TransparencyAttributes(TransparencyAttributes.BLENDED, 0.4f);
		appearance.setRenderingAttributes(ra);
		appearance.setTransparencyAttributes(ta);
		appearance.setColoringAttributes(new ColoringAttributes(0, 1, 0, ColoringAttributes.SHADE_FLAT));
	}

	private BranchGroup contentBG = SGUtils.wrapInBrancGroup(new Node[0]);
	public Widget3D widget3D = new Widget3D(contentBG);

	private final User user;
	private TrainingViewer trainingViewer;

	private List<Hole> holes;
	/**
	 * Maps each box's root group to its hole, so pickHole can climb from any picked node to the
	 * owning hole.
	 */
	private Map<BranchGroup, Hole> nodeHoleMap = new HashMap<>();
	private Map<Hole, ResizableBox> holeResizableBoxMap = new HashMap<>();

	private final SlowPicker picker;
	private final MathPickPlane pickPlane;
	private boolean dragged = false;

	private static final Rectangle2D.Float LOCAL_BOUNDS = new Rectangle2D.Float(-1000, -1000, 2000, 2000);

	private Hole draggedHole = null;

	private Point2D.Float startHolePos;
	private Vec3 startLocalPos;

	public interface User {
		Mat4 getWorldTransform(Line line);

		void setSelectedHole(Hole selectedHoleEdge);

		BBox getBBox(Hole hole);

		void startDrag();

		void updateDrag();

		void endDrag();
	}

	public HoleSelectionAndMoveEditor(User user, TrainingViewer trainingViewer) {
		this.user = user;
		this.trainingViewer = trainingViewer;
		picker = new SlowPicker(trainingViewer, contentBG);
		pickPlane = new MathPickPlane(trainingViewer.getView(), LOCAL_BOUNDS);
	}

	public void set(List<Hole> holes) {
		this.holes = holes;
		nodeHoleMap.clear();

		BranchGroup content = SGUtils.createBranchGroup();

		for (Hole hole : holes) {
			ResizableBox resizableBox = new ResizableBox();
			resizableBox.setSortValue(1);
			Mat4 wt = user.getWorldTransform(hole.line);
			setBoxBounds(resizableBox, hole);
			resizableBox.setAppearance(appearance);

			Node transformGroup = SGUtils.createTransformGroup(wt, resizableBox.getRootBG());
			content.addChild(transformGroup);

			nodeHoleMap.put(resizableBox.getRootBG(), hole);
			holeResizableBoxMap.put(hole, resizableBox);
		}
		contentBG.removeAllChildren();
		contentBG.addChild(content);
	}

	/**
	 * Keeps the box's other bounds from the User but flattens local Y to -0.01 through 0.01, a
	 * slab 0.02 thick in the line's frame.
	 */
	private void setBoxBounds(ResizableBox box, Hole hole) {
		BBox bBox = user.getBBox(hole);
		Vec3 lower = bBox.getLower().setY_(-0.01f);
		Vec3 upper = bBox.getUpper().setY_(0.01f);
		box.setBounds(new BBox(lower, upper));
	}

	public synchronized boolean handleMouseEvent(MouseEvent evt) {
		boolean editEvent = false;
		int modifiers = evt.getModifiersEx();
		int x = evt.getX();
		int y = evt.getY();
		switch (evt.getID()) {
			case MouseEvent.MOUSE_PRESSED:
				if (evt.getButton() == MouseEvent.BUTTON1) {
					editEvent |= startTransform(x, y);
				}
				break;
			case MouseEvent.MOUSE_MOVED:
				// Hovering does nothing in this editor.
				break;
			case MouseEvent.MOUSE_RELEASED:
				if (evt.getButton() == MouseEvent.BUTTON1) {
					editEvent |= isTransforming();
					endTransform();
				}
				break;
			case MouseEvent.MOUSE_DRAGGED:
				boolean button1Down = (modifiers
						& InputEvent.BUTTON1_DOWN_MASK) != 0;
				if (isTransforming() && button1Down) {
					updateTransform(x, y);
					editEvent = true;
				}
				break;
		}
		return editEvent;
	}

	private boolean isTransforming() {
		return draggedHole != null;
	}

	/**
	 * A press on a hole selects it and records both the wall point under the cursor and the hole's
	 * position, so later drags move the hole by an offset instead of snapping it to the cursor.
	 */
	private boolean startTransform(int x, int y) {
		dragged = false;
		draggedHole = pickHole(x, y);
		if (draggedHole != null) {
			user.startDrag();
			user.setSelectedHole(draggedHole);
			startLocalPos = getLocalPos(x, y);
			startHolePos = new Point2D.Float(draggedHole.x.get(), draggedHole.y.get());
			return true;
		}
		return false;
	}

	private Vec3 getLocalPos(int x, int y) {
		if (draggedHole != null) {
			pickPlane.fromTransform(user.getWorldTransform(draggedHole.line).rotateEulerDeg(90, 0, 0));
			return pickPlane.pickLocal(x, y);
		} else {
			return null;
		}
	}

	/**
	 * Adds the cursor's movement in the wall plane to the hole's start position. For example, a
	 * hole at (25,0) with a start point of (100,40) and a cursor at (130,35) moves to (55,-5). If
	 * the press missed the plane, startLocalPos is null and dragging does nothing.
	 */
	private void updateTransform(int x, int y) {
		Vec3 localPos = getLocalPos(x, y);
		if (localPos == null || startLocalPos == null) {
			return;
		}
		Vec3 difference = new Vec3(localPos).sub_(startLocalPos);
		draggedHole.x.set(startHolePos.x + difference.x);
		draggedHole.y.set(startHolePos.y + difference.y);

		user.updateDrag();
		dragged = true;
	}

	private void endTransform() {
		// endDrag is reported only after at least one update moved the hole, so a plain click just
		// selects it.
		if (dragged) {
			user.endDrag();
		}
	}

	public Hole pickHole(int x, int y) {
		Pick result = picker.pickNode(x, y);
		if (result.foundIntersection()) {
			Node node = result.getNode();
			// The picked node may lie below the box's root group, so parents are walked until a
			// mapped group is found or the root is passed.
			while (node != null) {
				Hole hole = nodeHoleMap.get(node);
				if (hole != null) {
					return hole;
				}
				node = node.getParent();
			}
		}
		return null;
	}
}
