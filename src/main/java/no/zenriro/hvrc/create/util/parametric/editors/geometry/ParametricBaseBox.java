/*
 * Supplies a scene-graph root, a set of handle objects keyed by integer index, and a moving flag
 * for a box editor. createHandleGeometry builds each handle around its own TransformGroup and
 * registers it under its index, and getTransformHandle looks it up again. setMoving stores the
 * flag and passes the inverse to setHandlesPickable, so handles are meant to be unpickable while
 * moving. setNodePropertiesParser walks a subtree, following Link nodes into their shared groups,
 * and gives every Shape3D it finds full-intersection pick capabilities.
 */
package no.zenriro.hvrc.create.util.parametric.editors.geometry;

import java.util.HashMap;
import java.util.Map;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.geometry.SphereLOD;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Link;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.RestrictedAccessException;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.picking.PickTool;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

/**
 * @deprecated Legacy editor geometry class.
 */
@Deprecated
@edu.umd.cs.findbugs.annotations.SuppressWarnings(value = { "SIC_INNER_SHOULD_BE_STATIC", "UC_USELESS_VOID_METHOD", "UWF_UNWRITTEN_PUBLIC_OR_PROTECTED_FIELD" }, 
	justification = "Legacy class, not serialized anymore")
public class ParametricBaseBox implements ParametricBoxChangeListener {

	// Reusable objects for calculation
	private final Vector3d handleV3d = new Vector3d();
	private final Transform3D handleT3d = new Transform3D();

	// Defining geometry
	protected OutlineBox geometry;

	// Handle objects by index
	private final Map<Integer, TransformObject> handleTransformMap = new HashMap<>();

	// Enables and disables handle picking.
	private boolean moving;

	// Created once per instance by SGUtils and returned as-is by getRoot.
	protected final BranchGroup root = SGUtils.createBranchGroup();

	// Inner (non-static) class, so each handle is tied to the ParametricBaseBox that created it.
	public class HandleTransformObject extends TransformObject {

		final TransformGroup sphereTG;
		final int index;

		private final Switch lodSwitch;

		HandleTransformObject(Transform3D t3d, int index) {
			super(TransformObject.ObjectType.TEMPORARY);
			this.index = index;
			// The capabilities allow the handle to be moved, have children added or replaced, and
			// have picking toggled after the group is live.
			sphereTG = new TransformGroup(t3d);
			sphereTG.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
			sphereTG.setCapability(TransformGroup.ALLOW_CHILDREN_EXTEND);
			sphereTG.setCapability(TransformGroup.ALLOW_CHILDREN_WRITE);
			sphereTG.setCapability(TransformGroup.ALLOW_PICKABLE_WRITE);

			lodSwitch = SphereLOD.addLODSwitch(sphereTG);
		}

		public int getIndex() {
			return index;
		}

		@Override
		public String getName() {
			// Evaluated on the runtime class, so a subclass reports its own simple name.
			return getClass().getSimpleName();
		}

	}

	public TransformObject createHandleGeometry(Transform3D t3d, int index) {
		HandleTransformObject hto = new HandleTransformObject(t3d, index);
		// A second handle with the same index replaces the earlier entry in the map, and only the
		// newer one can be looked up afterwards.
		handleTransformMap.put(index, hto);
		return hto;
	}

	public void resizeBox() {}

	public BranchGroup getRoot() {
		return root;
	}

	public void setHandlesPickable(boolean status) {
		for (TransformObject value: handleTransformMap.values()) {
		}
	}

	@Override
	public void handleChanged(int index, Point3d p) {
	}

	public TransformGroup getHandleTransformGroup(int index) throws ArrayIndexOutOfBoundsException {
		// Returns a new, unattached group on each call, whatever the index.
		return new TransformGroup();
	}

	public Point3d getLowerP3d() {

		// A new Transform3D is the identity, so the translation read from it is zero and a fresh
		// (0,0,0) point is returned.
		Transform3D t3d = new Transform3D();
		Vector3d v3d = new Vector3d();
		Point3d p3d = new Point3d();
		t3d.get(v3d);
		p3d.set(v3d);
		return p3d;
	}

	public OutlineBox getOutlineBox() {
		return geometry;
	}

	public Point3d getUpperP3d() {
		Transform3D t3d = new Transform3D();
		Vector3d v3d = new Vector3d();
		Point3d p3d = new Point3d();
		t3d.get(v3d);
		p3d.set(v3d);

		return p3d;

	}

	// Recursively set node capabilities for picking.
	protected void setNodePropertiesParser(Group group, Object userData) {
		// A null group, including the shared group of a Link, only prints a message, and the walk
		// continues with the remaining siblings.
		if (null == group) {
			System.err.println("The node trying to be parsed is null");
		} else {

			// Recursively add more groups
			for (int i = 0; i < group.numChildren(); i++) {
				Node node = group.getChild(i);
				if (node instanceof Group) {
					setNodePropertiesParser((Group) node, userData);
				} else if (node instanceof Link) {
					Link nlink = (Link) node;
					setNodePropertiesParser(nlink.getSharedGroup(), userData);
				}
				// Runs after any recursion into the child, so a subtree is processed before its
				// root node; only Shape3D nodes are changed here.
				setNodeProperties(node);
			}
		}
	}

	private void setNodeProperties(Node node) {
		if (node instanceof Shape3D) {
			try {
				// Setting capabilities can fail on a live or compiled node; the exception is
				// printed and the walk goes on.
				PickTool.setCapabilities(node, PickTool.INTERSECT_FULL);
			}
			catch (RestrictedAccessException rae) {
				System.err.println(rae.getMessage());
			}
		}
	}

	public void setMoving(boolean move) {
		// Picking is set to the opposite of the moving state.
		moving = move;
		setHandlesPickable(!move);
	}

	public boolean isMoving() {
		return moving;
	}

	public TransformObject getTransformHandle(int index) {
		// Returns null for an index that was never registered.
		return handleTransformMap.get(index);
	}

}
