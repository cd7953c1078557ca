/*
 * Places a simulation object in the Java3D scene graph through an Object3D that holds its
 * transform group, content and a children group, and mirrors that state as translation, rotation,
 * scale, pivot, visibility and parent properties. Parenting is kept in two places: the
 * transformParent field with each parent's transformChildren list, and the scene-graph link of
 * object3D under the parent's children group or the SceneGraphSystem root. Mutators capture the
 * old TransformData first, change object3D, then fire each derived property with its old value.
 * Attaching reapplies the parent, detaching removes object3D, and parent changes rebuild the
 * world's transform tree model.
 */
package no.zenriro.hvrc.vreng.sg;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.j3d.Transformable;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.j3d.Object3D;

import org.jogamp.java3d.BadTransformException;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Tuple3f;
import org.jogamp.vecmath.Vector3d;

/**
 * Adds a transformation to a simulation object.
 * It can be modified from behaviours through its transformable property.
 */
@I18N
public class Transform extends SimulationComponent implements TransformData.TransformParent {

	/**
	 * Changing it through setShowInTransformTree rebuilds the world's transform tree model.
	 */
	private boolean showInTransformTree = true;
	private final Object3D object3D;
	/**
	 * Read by getParent, getParentLocal and getParentTransform;
	 * setTransformParentAndUpdateChildren keeps it in step with the parent's transformChildren
	 * list.
	 */
	private Transform transformParent;

	//Transforms that have this transform as their parent.
	private List<Transform> transformChildren = new ArrayList<Transform>();
	/**
	 * One instance per Transform, handed to behaviours by getTransformable.
	 */
	private MyTransformable transformable;

	/**
	 * Parent transform of the simulation object.
	 */
	public final Property<Transform> parent;

	/**
	 * Parent transform of the simulation object, keeping the local transform.
	 */
	public final Property<Transform> parentLocal;

	/**
	 * Relative translation from parent.
	 */
	public final Property<Tuple3f> localTranslation;

	/**
	 * Relative euler rotation from parent.
	 */
	public final Property<Tuple3f> localEuler;

	/**
	 * Transform relative to parent.
	 */
	public final Property<Transform3D> localTransform;
	
	/**
	 * Scale of object
	 */
	public final Property<Tuple3f> scale;

	/**
	 * Pivot point
	 */
	public final Property<Tuple3f> pivot;

	/**
	 * Visibility
	 */
	public final Property<Boolean> visible;
	
	@I18N(ignore = true)
	public final Property<TransformData> transformData;

	public Transform() {
		BranchGroup branchGroup = new BranchGroup();
		// ALLOW_DETACH lets the group be taken out of a live graph when reparenting or detaching;
		// the children capabilities allow content to be added and removed while live.
		branchGroup.setCapability(BranchGroup.ALLOW_DETACH);
		branchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
		branchGroup.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
		this.object3D = new Object3D(this, branchGroup);
		transformable = new MyTransformable();

		visible = addMethod("Visible", object3D);
		transformData = addMethod("TransformData", this);

		parent = addMethod("Parent");
		// These derived views are excluded from serialization and the editor; only visible and
		// transformData keep their default flags.
		parent.serialize = false;
		parent.showInEditor = false;
		
		parentLocal = addMethod("ParentLocal");
		parentLocal.serialize = false;
		parentLocal.showInEditor = false;
		
		localTranslation = addMethod("LocalTranslation", object3D);
		localTranslation.serialize = false;
		localTranslation.showInEditor = false;

		localEuler = addMethod("LocalEuler", object3D);
		localEuler.serialize = false;
		localEuler.showInEditor = false;

		localTransform = addMethod("LocalTransform");
		localTransform.serialize = false;
		localTransform.showInEditor = false;
		
		scale = addMethod("Scale", object3D);
		scale.serialize = false;
		scale.showInEditor = false;

		pivot = addMethod("Pivot", object3D);
		pivot.serialize = false;
		pivot.showInEditor = false;
	}
	
	@Override
	protected void propertyChange(PropertyChangeEvent event) {
		Object source = event.getSource();
		if (source == localTranslation || 
				source == localEuler || 
				source == scale ||
				source == pivot ||
				source == parent ||
				source == parentLocal) {
			// Any change to a part of the transform refires the composite transformData; null is
			// passed as the old value because the previous composite is not kept here.
			transformData.propertyChanged(null);
		}
	}

	public void setShowInTransformTree(boolean showInTransformTree) {
		// Rebuilds the tree model only when the flag actually changes.
		if (showInTransformTree != this.showInTransformTree) {
			this.showInTransformTree = showInTransformTree;
			updateTransformTreeModel(getWorld());
		}
	}
	public boolean showInTransformTree() {
		return showInTransformTree;
	}

	protected void setTransformData(TransformData newData) {
		// Old data is captured before any change so every property below can fire with its
		// previous value.
		TransformData oldData = getTransformData();
		// The new data's parent goes through parentLocal before the local transform is applied;
		// the cast requires it to be a Transform or null.
		parentLocal.set((Transform) newData.parent);
		object3D.setTransformData(newData);
		localTransform.propertyChanged(oldData.getLocalTransform());
		localTranslation.propertyChanged(oldData.translation);
		localEuler.propertyChanged(oldData.getEulerDeg());
		scale.propertyChanged(oldData.getScale());
		pivot.propertyChanged(oldData.getPivot());
	}

	protected TransformData getTransformData() {
		TransformData td = object3D.getTransformData();
		// Overwrites parent with transformParent so the returned data always names this
		// component's current parent.
		td.parent = transformParent;
		return td;
	}

	@Override
	protected void setName(String name) {
		updateTransformTreeModel(getWorld());
		super.setName(name);
	}

	public long getLastChangeToPath() {
		// Takes the latest change stamp along the ancestor chain; stamps of 5 here, 9 on the
		// parent and 3 on the grandparent give 9. The loop ends at the root and relies on the
		// cycle checks in setParentLocal.
		long changepath = getLastChange();
		Transform p = getParent();
		while (p != null) {
			changepath = Math.max(changepath, p.getLastChange());
			p = p.getParent();
		}
		return changepath;
	}
	
	/**
	 * Changes the local transform of this object.
	 */
	protected Transform setLocalTransform(Transform3D local) {
		// Goes through setTransformData so every derived property fires its change.
		TransformData data = getTransformData();
		data.setLocalTransform(local);
		setTransformData(data);
		return this;
	}

	protected Mat4 getLocalTransform() {
		return object3D.getLocalTransform();
	}
	
	/**
	 * Sets the world transform and fires changes
	 * @return this for convenience
	 */
	public Transform setWorldTransform(Transform3D newWorldTransform) {
		TransformData oldData = getTransformData();
		// A BadTransformException is printed and swallowed; the change events below still fire.
		// Unlike setTransformData, pivot is not refired here.
		try {
			SGUtils.setWorldTransform(this.object3D.getTransformGroup(), newWorldTransform);
		} catch (BadTransformException e) {
			System.err.println(newWorldTransform);
			e.printStackTrace();
		}
		transformData.propertyChanged(oldData);
		localTransform.propertyChanged(oldData.getLocalTransform());
		localTranslation.propertyChanged(oldData.translation);
		localEuler.propertyChanged(oldData.getEulerDeg());
		scale.propertyChanged(oldData.getScale());
		return this;
	}

	/**
	 * @return the world transform.
	 */
	@Override
	public Mat4 getWorldTransform() {
		return object3D.getWorldTransform();
	}
	
	public Vec3 getWorldTranslation() {
		return object3D.getWorldTransform().getTranslation();
	}
	
	/**
	 * Sets the world translation and fires changes
	 * @return this for convenience
	 */
	public Transform setWorldTranslation(Tuple3f translation) {
		TransformData oldData = getTransformData();
		object3D.setWorldTranslation(translation);
		transformData.propertyChanged(oldData);
		localTransform.propertyChanged(oldData.getLocalTransform());
		localTranslation.propertyChanged(oldData.translation);
		localEuler.propertyChanged(oldData.getEulerDeg());
		scale.propertyChanged(oldData.getScale());
		return this;
	}

	/**
	 * @return Forward axis of this world transform.
	 */
	public Vec3 getForward() {
		return Mat4.getForward(getWorldTransform());
	}
	
	/**
	 * @return Right axis of this world transform.
	 */
	public Vec3 getRight() {
		return Mat4.getRight(getWorldTransform());
	}
	
	/**
	 * @return Up axis of this world transform.
	 */
	public Vec3 getUp() {
		return Mat4.getUp(getWorldTransform());
	}
	
	/**
	 * Sets world transform to look at center with upVector.
	 * Uses Java3D lookAt.
	 * @return this for convenience
	 */
	public Transform lookAt(Tuple3f center, Tuple3f upVector) {
		Point3d eye = new Point3d(getWorldTranslation());
		Vector3d upV = new Vector3d(upVector);
		Point3d atPoint = new Point3d(center);

		Vector3d atEye = new Vector3d();
		atEye.sub(atPoint, eye);
		// When the target equals the current position there is no view direction, so the transform
		// is left unchanged.
		if (atEye.length() <= 0) {
			//Do nothing, because eye and at point is in the same position 
		} else {
			Transform3D t = new Transform3D();
			t.lookAt(eye, atPoint, upV);
			// Java3D lookAt builds a world-to-eye matrix; its inverse places this object at the
			// eye, facing center.
			t.invert();
			setWorldTransform(t);
		}
		return this;
	}

	protected Transform setParentLocal(Transform p) {
		// Checks run in order: same parent is a no-op, self is rejected, and a parent that lies
		// below this object is rejected because it would form a cycle. A null p is allowed and
		// means no parent.
		if (transformParent == p) {
			return this;
		} else if (p == this) {
			System.err.println(this.getClass().getSimpleName() + ".setParentLocal failed to set parent. parent is this");
			return this;
		} else if (p != null && SGUtils.isDescendant(object3D, p.object3D)) {
			System.err.println(this.getClass().getSimpleName() + ".setParentLocal failed to set parent. parent is descentant of this");
			return this;
		}
		// Only the parent link changes here; the local transform data is never rewritten, so the
		// object keeps its local matrix under the new parent.
		Transform oldParent = transformParent;
		setTransformParentAndUpdateChildren(p);
		parent.propertyChanged(oldParent);
		applyParent();
		return this;
	}

	private void setTransformParentAndUpdateChildren(Transform p) {
		// Removing from the old list before adding to the new one keeps each transform in at most
		// one parent's children list.
		if (transformParent != null)
			transformParent.transformChildren.remove(this);
		transformParent = p;
		if (transformParent != null)
			transformParent.transformChildren.add(this);
	}
	
	private void applyParent() {
		World world = getWorld();
		// The node is detached first because a Java3D node cannot be added under a second parent.
		// With no parent and no world it stays detached and an error is printed.
		SGUtils.detachLive(this.object3D);
		if (transformParent != null) {
			transformParent.object3D.getChildrenBG().addChild(this.object3D);
			updateTransformTreeModel(world);
		} else if (world != null) {
			// Top-level transforms hang under the scene graph system's root group.
			getSystem(SceneGraphSystem.class).getRootBG().addChild(this.object3D);
			updateTransformTreeModel(world);
		} else {
			System.err.println("setParentLocal failed to parent to null");
		}
	}

	protected Transform getParentLocal() {
		return transformParent;
	}
	
	public Transform getParentTransform() {
		return transformParent;
	}

	protected void setParent(Transform parent) {
		TransformData oldData = getTransformData();
		World world = getWorld();
		if (parent != null) {
			// Bookkeeping and the tree model change only if linkTo reports success, but the change
			// events below fire either way.
			if (object3D.linkTo(parent.object3D.getChildrenBG())) {
				setTransformParentAndUpdateChildren(parent);
				updateTransformTreeModel(world);
			}
		} else {
			setTransformParentAndUpdateChildren(null);
			if (world != null) {
				object3D.linkTo(getSystem(SceneGraphSystem.class).getRootBG());
				updateTransformTreeModel(world);
			} else 
				object3D.linkTo(null);
		}
		transformData.propertyChanged(oldData);
		localTransform.propertyChanged(oldData.getLocalTransform());
		localTranslation.propertyChanged(oldData.translation);
		localEuler.propertyChanged(oldData.getEulerDeg());
		scale.propertyChanged(oldData.getScale());
		parentLocal.propertyChanged(oldData.parent);
		// Both parent properties fire with the same old parent, since both read transformParent.
		this.parent.propertyChanged(oldData.parent);
	}

	protected Transform getParent() {
		return transformParent;
	}
	
	@EventMethod(runInEditor = true)
	public void detach() {
		// Moves the object to the scene root, or only unlinks it when it is not in a world.
		setParent(null);
	}

	public Mat4 getParentWorldTransform() {
		return object3D.getParentWorldTransform();
	}

	public boolean containsContentNode(Node node) {
		return object3D.containsContentNode(node);
	}
	
	/**
	 * @return the group containing the content.
	 */
	public Group getContentParent() {
		return object3D.getContentParent();
	}
	
	/**
	 * @return the content nodes.
	 */
	public List<Node> getContent() {
		return object3D.getContent();
	}
	
	public void replaceContent(Node newClone) {
		object3D.replaceContent(newClone);
	}

	/**
	 * @param node content node to add; ignored if null, must not have a parent.
	 */
	public void addContent(Node node) {
		if (node == null) {
			return;
		} else if (node.getParent() != null) {
			throw new RuntimeException("Transform.addContent " + node + " has parent " + node.getParent());
		}
		object3D.addContent(node);
	}

	public void removeContent(Node node) {
		object3D.removeContent(node);
	}

	/**
	 * The childrenBG is where child transforms are parented.
	 */
	public BranchGroup getChildrenBG() {
		return object3D.getChildrenBG();
	}

	/**
	 * @return the child nodes.
	 */
	public List<Node> getChildNodes() {
		return object3D.getChildNodes();
	}

	/**
	 * Only the top child objects of the tree
	 * @return a list of the simulation objects of the top child transforms of the tree. Creates the list. 
	 */
	public List<SimulationObject> getChildObjects() {
		return getChildObjectsHelper(new ArrayList<SimulationObject>(), false, null);
	}
	
	/**
	 * Return all the child objects recursively in the tree.
	 */
	public List<SimulationObject> getChildObjectsInTree() {
		return getChildObjectsHelper(new ArrayList<SimulationObject>(), true, null);
	}
	
	/**
	 * Return all the child objects recursively in the tree, but doesn't recurse from the exclude list
 	 */
	public List<SimulationObject> getChildObjectsInTree(List<SimulationObject> exclude) {
		return getChildObjectsHelper(new ArrayList<SimulationObject>(), true, exclude);
	}

	private List<SimulationObject> getChildObjectsHelper(List<SimulationObject> list, boolean goInTree, List<SimulationObject> exclude) {
		// Walks depth first in pre-order, threading one list through the recursion: children A
		// (with child C) and B give A, C, B in tree mode and A, B otherwise. Children without a
		// simulation object, and excluded ones, are skipped along with their subtrees.
		for (Transform child : transformChildren) {
			if (child.getSimulationObject() != null) {
				//Don't recurse from the ones in exclude list
				if (exclude == null || !exclude.contains(child.getSimulationObject())) {
					list.add(child.getSimulationObject());
					if (goInTree)
						list = child.getChildObjectsHelper(list, goInTree, exclude);
				}
			}
		}
		return list;
	}

	/**
	 * @return the root branch group.
	 */
	public BranchGroup getRoot() {
		return object3D.getRoot();
	}

	public Transformable getTransformable() {
		return transformable;
	}

	@Override
	protected void attachedToWorld() {
		// Re-links object3D under the parent's children group or, for a top-level object, under
		// the system root.
		applyParent();
	}

	@Override
	protected void willBeDetachedFromWorld() {
		object3D.detach();
	}
	
	@Override
	protected void detachedFromWorld(World world) {
		// Rebuilds using the world passed in.
		updateTransformTreeModel(world);
	}

	/**
	 * Interpolates visibility, pivot, parent and world transform between two components.
	 * @param fraction to interpolate, between 0 and 1
	 */
	@Override
	public void interpolateComponent(SimulationComponent fromComp, SimulationComponent toComp, float fraction) {
		if (fromComp == null || toComp == null) {
			return;
		}

		// Each side's world matrix is rebuilt from that component's local values and its parent's
		// current world transform; either may be null.
		Mat4 fromTransform = getWorldTransform(fromComp);
		Mat4 toTransform = getWorldTransform(toComp);
		
		@SuppressWarnings("rawtypes")
		Property[] interpolateProperties = new Property<?>[] {
				visible,
				pivot,
				parentLocal
		};
		
		for (@SuppressWarnings("rawtypes") Property prop : interpolateProperties) {
			String fromName = prop.getName();
			@SuppressWarnings("rawtypes") Property fromProp = fromComp.getProperty(fromName);
			@SuppressWarnings("rawtypes") Property toProp = toComp.getProperty(fromName);
			@SuppressWarnings("rawtypes") Property threadProp = getProperty(fromName);
			// Properties are matched by name, and any that fromComp, toComp or this lacks is skipped.
			if (fromProp != null && toProp != null && threadProp != null) {
				// Sets this component's property to the value interpolated between the two
				// components.
				threadProp.set(fromProp.interpolate(toProp, fraction));
			}
		}
		
		if (fromTransform != null && toTransform != null) {
			// Applied after the property loop, so the final world placement comes from the
			// interpolated matrices even when parentLocal reparented this object.
			setWorldTransform(MathUtils.interpolateTransform(fromTransform, toTransform, fraction));				
		}
	}

	private void updateTransformTreeModel(World world) {
		if (world != null)
			world.transformTreeModel.rebuild(world);
	}

	private Mat4 getWorldTransform(SimulationComponent comp) {
		Tuple3f position = comp.getValue("LocalTranslation", Tuple3f.class);
		Tuple3f rotation = comp.getValue("LocalEuler", Tuple3f.class);
		Tuple3f scale = comp.getValue("Scale", Tuple3f.class);
		Transform parent = comp.getValue("ParentLocal", Transform.class);
		// A component missing any of the three values yields null, and interpolateComponent then
		// leaves the world transform unchanged.
		if (position == null || rotation == null || scale == null) {
			System.out.println(comp + " don't have transform " + position + " " + rotation + " " + scale);
			return null;
		} else {
			// Result is parent world times local, with local built from euler degrees, scale and
			// translation; pivot is not used. With no parent, translation (1, 0, 0), zero rotation
			// and unit scale, this is a pure shift of 1 along x.
			Mat4 transform = new Mat4();
			if (parent != null) {
				transform.set(parent.getWorldTransform());
			}
			Mat4 local = new Mat4();
			local.setEulerDeg(rotation);
			local.setScale(scale);
			local.setTranslation(position);
			transform.mul(local);
			return transform;
		}
	}
	
	/**
	 * Routes behaviour reads and writes through the transformData property rather than object3D
	 * directly.
	 */
	public class MyTransformable implements Transformable {
		@Override
		public TransformData getTransformData() {
			return Transform.this.transformData.get();
		}
		
		@Override
		public Transformable setTransformData(TransformData newData) {
			Transform.this.transformData.set(newData);
			return this;
		}
		
		public Transform getTransform() {
			return Transform.this;
		}
	}
}
