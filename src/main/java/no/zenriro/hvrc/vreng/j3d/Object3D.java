/*
 * Wraps scene content in a fixed node chain: this BranchGroup root, an EulerTG for the local
 * transform, and under it a Switch holding the visible content beside a BranchGroup for child
 * objects. Hiding flips only the Switch, so nodes in childrenBG stay drawn while still moving with
 * the transform. One UserData map is shared by the root, transform group, switch and children
 * group, so any of those nodes can be mapped back to this object through its OBJECT3D entry.
 */
package no.zenriro.hvrc.vreng.j3d;

import java.util.ArrayList;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.TransformData;
import no.zenriro.hvrc.utils.j3d.Transformable;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.RepresentsSimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Group;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Switch;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Tuple3f;

public class Object3D extends BranchGroup implements Transformable, RepresentsSimulationComponent
{
	public final SimulationComponent component;

	private EulerTG tg;

	private BranchGroup childrenBG;
	private Switch visibleSwitch;

	public Object3D()
	{
		this(null, new BranchGroup());
	}

	public Object3D(Node content)
	{
		this(null, content);
	}

	public Object3D(SimulationComponent component, Node content)
	{
		// childrenBG must exist before init, which adds it under the transform group.
		childrenBG = SGUtils.createBranchGroup();
		this.component = component;
		init(content);
	}

	protected void init(Node content)
	{
		content.setCapability(BranchGroup.ALLOW_DETACH);
		visibleSwitch = SGUtils.createSwitch(content);
		tg = new EulerTG();
		tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
		tg.addChild(visibleSwitch);
		tg.addChild(childrenBG);
		setCapability(BranchGroup.ALLOW_DETACH);
		addChild(tg);
		// setVisible changes the Switch only if it is not already in the requested state, so this
		// forces CHILD_ALL whatever the new Switch starts with.
		setVisible(true);

		// Java 3D only lets capabilities be set before a node goes live, so every node under the
		// root, content included, gets ALLOW_PICKABLE_WRITE now.
		setAllowPickableWrite(this);

		UserData userData = new UserData();

		userData.put(UserData.Key.OBJECT3D, this);
		userData.put(UserData.Key.ROOT, this);
		userData.put(UserData.Key.TG, tg);
		userData.put(UserData.Key.SWITCH, visibleSwitch);
		userData.put(UserData.Key.CHILD_ROOT, childrenBG);
		userData.put(UserData.Key.CONTENT_ROOT, visibleSwitch);

		setUserData(userData);
		tg.setUserData(userData);
		visibleSwitch.setUserData(userData);
		childrenBG.setUserData(userData);
	}

	/** @param name instance name (type Object3D) */
	@Override
	public void setName(String name)
	{
		// Each node gets a suffix, so name "Box" gives "Box (rootBG)", "Box (TG)" and so on;
		// getName then returns the suffixed root name.
		super.setName(name + " (rootBG)");
		tg.setName(name + " (TG)");
		childrenBG.setName(name + " (childrenBG)");
		visibleSwitch.setName(name + " (visibleSwitch)");
	}

	//--- GETTERS

	public BranchGroup getRoot()
	{
		return this;
	}

	public TransformGroup getTransformGroup()
	{
		return tg;
	}

	/** This is the normal place to add or replace content */
	public Group getContentParent()
	{
		return visibleSwitch;
	}

	public ArrayList<Node> getContent()
	{
		ArrayList<Node> content = new ArrayList(visibleSwitch.numChildren());
		for (int i = 0; i < visibleSwitch.numChildren(); i++)
			content.add(visibleSwitch.getChild(i));
		return content;
	}

	public BranchGroup getChildrenBG()
	{
		return childrenBG;
	}

	public ArrayList<Node> getChildNodes()
	{
		ArrayList<Node> content = new ArrayList(childrenBG.numChildren());
		for (int i = 0; i < childrenBG.numChildren(); i++)
			content.add(childrenBG.getChild(i));
		return content;
	}

	//--- Transformation (groups)

	public Object3D setLocalTransform(Transform3D transform3D)
	{
		try
		{
			tg.setTransform(transform3D);
		}
		catch (Exception e)
		{
			System.err.println("Object3D.setLocalTransform failed to set transform: " + e.getMessage() + "\n" + transform3D);
			Thread.dumpStack();
		}
		return this;
	}

	/** Note: do not use transform obtained by getLocalTransform for setting */
	public Mat4 getLocalTransform()
	{
		return SGUtils.getTransform(tg);
	}

	/** relative to super root */
	public Mat4 getWorldTransform()
	{
		// Measured at childrenBG, below the transform group, so it includes this object's own
		// transform; getParentWorldTransform measures at the root and leaves it out.
		return SGUtils.getWorldTransform(childrenBG);
	}

	/** relative to super root */
	public Mat4 getParentWorldTransform()
	{
		return SGUtils.getWorldTransform(this);
	}

	public Vec3 getPivot()
	{
		return tg.getPivot();
	}

	public Object3D setPivot(Tuple3f pivot)
	{
		tg.setPivot(pivot);
		return this;
	}

	public Object3D setWorldTranslation(Tuple3f translation)
	{
		// Keeps the current world rotation and scale, swaps only the translation, and hands the
		// result to SGUtils.setWorldTransform for the transform group.
		final Mat4 transform = getWorldTransform().setTranslation(translation);
		SGUtils.setWorldTransform(getTransformGroup(), transform);
		return this;
	}

	//// get, set Visible - implementation
	public void setVisible(boolean show)
	{
		if (isVisible() != show)
			visibleSwitch.setWhichChild(show ? Switch.CHILD_ALL : Switch.CHILD_NONE);
	}

	public boolean isVisible()
	{
		// Any whichChild other than CHILD_ALL counts as hidden.
		return (visibleSwitch.getWhichChild() == Switch.CHILD_ALL);
	}

	public Object3D setLocalTranslation(Tuple3f translation)
	{
		tg.setTranslation(translation);
		return this;
	}

	public Tuple3f getLocalTranslation()
	{
		return tg.getTranslation();
	}

	public Object3D setLocalEuler(Tuple3f euler)
	{
		tg.setEulerDeg(euler);
		return this;
	}

	public Tuple3f getLocalEuler()
	{
		return tg.getEulerDeg();
	}

	public Object3D setScale(Tuple3f scale)
	{
		tg.setScale(scale);
		return this;
	}

	public Tuple3f getScale()
	{
		return tg.getScale();
	}

	@Override
	public Object3D setTransformData(TransformData transformData)
	{
		tg.setTransformData(transformData);
		return this;
	}

	@Override
	public TransformData getTransformData()
	{
		return tg.getTransformData();
	}

	//--- Content

	public boolean containsContentNode(Node node)
	{
		return SGUtils.isDescendant(visibleSwitch, node);
	}

	public boolean split(Node node)
	{
		// Nodes outside the content Switch are left alone and reported with false.
		if (!containsContentNode(node))
			return false;
		SGUtils.detachLive(node);
		// TODO replace content if empty?
		return true;
	}

	public void replaceContent(Node content)
	{
		setAllowPickableWrite(content);
		content.setCapability(BranchGroup.ALLOW_DETACH);
		// Removes from the last child down so indices stay valid while detaching.
		while (visibleSwitch.numChildren() > 0)
			SGUtils.detachLive(visibleSwitch.getChild(visibleSwitch.numChildren() - 1));
		// A live graph only accepts BranchGroup children, so other content is added while this
		// whole object is detached, then the object is appended back to its former parent group;
		// without a parent it stays detached.
		if (visibleSwitch.isLive() && !(content instanceof BranchGroup))
		{
			Group parent = (Group)getParent();
			detach();
			visibleSwitch.addChild(content);
			if (parent != null)
				parent.addChild(this);
		}
		else
			visibleSwitch.addChild(content);
	}

	public void addContent(Node content)
	{
		SGUtils.insertChildLive(visibleSwitch, content, visibleSwitch.numChildren());
	}

	public void removeContent(Node content)
	{
		if (content == null)
			return;
		if (!SGUtils.detachLive(content))
			System.err.println("Object3D " + getName() + " failed to remove content " + content);
	}

	// TODO break group branch error
	public boolean linkTo(Group group)
	{
		// Linking to itself or to a node below it would make a cycle, so false is returned and
		// nothing moves.
		if (group != this && !SGUtils.isDescendant(this, group))
		{
			// Captures the world transform before detaching and re-applies it under the new parent
			// so the object keeps its place in the world; a null group just leaves it detached.
			final Mat4 worldTransform = SGUtils.getWorldTransform(tg);
			SGUtils.detachLive(this);
			if (group != null)
				group.addChild(this);
			SGUtils.setWorldTransform(tg, worldTransform);
			return true;
		}
		return false;
	}

	public void attachTo(Group group)
	{
		// Unlike linkTo, the local transform is kept, so the object moves with its new parent.
		SGUtils.detachLive(this);
		group.addChild(this);
	}

	private void setAllowPickableWrite(Node branch)
	{
		final Node[] nodes = SGUtils.getNodesByType(branch, Node.class);
		for (Node node : nodes)
			node.setCapability(Node.ALLOW_PICKABLE_WRITE);
	}

	//////////////////////////////////<UserData>/////////////////////////////

	public void setUserData(Object key, Object data)
	{
		// this is ref copy, not deep copy:
		((UserData)getUserData()).put(key, data);
	}

	/**
	 * Reads the UserData shared by all four nodes, so entries put through any of them are seen
	 * here.
	 */
	public Object getUserData(Object key)
	{
		return ((UserData)getUserData()).get(key);
	}

	//////////////////////////////////</UserData>///////////////////////////

	/**
	 * Rotates about the y axis only, such that it faces the source position.
	 * Origin is the world translation of the passed node. Does not respect child
	 * offset transforms.
	 */
	public void billboard(Tuple3f source, Node node)
	{
		final Vec3 origin = SGUtils.getWorldTransform(node).getTranslation();
		final Mat4 lookAt = new Mat4().lookAtInv(source, origin, new Vec3(0, 1, 0));
		// keep only the rotation about the y axis
		lookAt.setEuler(lookAt.getEuler().set(0, 0).set(2, 0));
		SGUtils.setWorldTransform(getTransformGroup(), lookAt);
	}

	@Override
	public SimulationComponent getSimulationComponent()
	{
		// Null for the two constructors that take no component.
		return component;
	}
}
