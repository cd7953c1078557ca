/*
 * Builds a parametric door as a Java 3D subgraph: a rectangular frame plus one leaf, or two for
 * DOUBLE, with optional glass, handles, lock and push plates, and two hinges per leaf. Sizes,
 * flags and colors are Property objects. When ownerPropertyChange receives a change, it writes a
 * color change straight into the matching shared material and then rebuilds all geometry under
 * rootBG through update(). Appearances and the two snap boxes are created once in the constructor
 * and reused across rebuilds. Each update() only repositions the snap boxes at the frame's outer
 * edges, and getSnapPoints exposes them. getDimension and setDimension convert between overall
 * frame size and leaf size.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.beans.PropertyChangeEvent;
import java.util.HashMap;

import no.zenriro.hvrc.create.util.parametric.ParametricI18N;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.GeometryArray;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.geometry.Box;
import org.jogamp.java3d.utils.geometry.Cylinder;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Vector3f;

public class PODoor extends DefaultPropertyOwner implements ParametricObject, GetSnapPoints,
		DimensionObject {

	public final Property<Float> width;
	public final Property<Float> height;
	public final Property<Float> depth;
	public final Property<Float> thicknessUp;
	public final Property<Float> thicknessLow;
	public final Property<Float> thicknessSide;
	public final Property<Boolean> glass;
	public final Property<Boolean> lock;
	public final Property<Boolean> pushPlate;
	public final Property<Boolean> handle;
	public final Property<DoorType> doorType;

	public final Property<Color3f> doorColor;
	public final Property<Color3f> frameColor;
	public final Property<Color3f> handleColor;
	public final Property<Color3f> pushPlateColor;
	public final Property<Color3f> hingeColor;

	/**
	 * One appearance per part, shared by every shape of that part in every rebuild, so a color
	 * change only has to touch one material.
	 */
	private Appearance frameAppearance;
	private Appearance doorAppearance;
	private Appearance handleAppearance;
	private Appearance pushPlateAppearance;
	private Appearance glassAppearance;

	private Appearance snapBoxAppearance;
	private Appearance hingeAppearance;

	private final BranchGroup rootBG = SGUtils.createBranchGroup();

	/**
	 * These persist across rebuilds. Their names match the keys returned by getSnapPoints.
	 */
	private final TransformGroup snapBoxLeft = SGUtils.createTransformGroup();
	private final TransformGroup snapBoxRight = SGUtils.createTransformGroup();
	/**
	 * Reused in every update(). rootBG.removeAllChildren() detaches it, so it can be added again.
	 */
	private final BranchGroup snapBoxBG = SGUtils.wrapInBrancGroup(snapBoxLeft, snapBoxRight);

	public PODoor() {

		// Properties must exist before the materials below, because the materials read their
		// initial colors from them.
		width = addObjectProperty("width", 0.8f);
		height = addObjectProperty("height", 1.95f);
		depth = addObjectProperty("depth", 0.1f);

		thicknessUp = addObjectProperty("thicknessUp", 0.05f);
		thicknessLow = addObjectProperty("thicknessLow", 0.05f);
		thicknessSide = addObjectProperty("thicknessSide", 0.05f);

		glass = addObjectProperty("glass", false);
		lock = addObjectProperty("lock", true);
		pushPlate = addObjectProperty("pushPlate", false);
		handle = addObjectProperty("handle", true);
		doorType = addObjectProperty("doorType", DoorType.LEFT);

		doorColor = addObjectProperty("doorColor", new Color3f(0.8f, 0.8f, 0.8f));
		frameColor = addObjectProperty("frameColor", new Color3f(220f / 255f, 157f / 255f, 62f / 255f));
		handleColor = addObjectProperty("handleColor", new Color3f(0.9f, 0.9f, 0.9f));
		pushPlateColor = addObjectProperty("pushPlateColor", new Color3f(0.9f, 0.9f, 0.9f));
		hingeColor = addObjectProperty("hingeColor", new Color3f(0.9f, 0.9f, 0.9f));

		Material m = new Material();
		// Component write lets ownerPropertyChange change the diffuse color later. The glass
		// material below lacks it, so glass color is fixed.
		m.setCapability(Material.ALLOW_COMPONENT_WRITE);
		m.setSpecularColor(new Color3f());
		m.setDiffuseColor(getFrameColor());

		frameAppearance = new Appearance();
		frameAppearance.setMaterial(m);

		m = new Material();
		m.setCapability(Material.ALLOW_COMPONENT_WRITE);
		m.setSpecularColor(new Color3f());
		m.setDiffuseColor(getDoorColor());

		doorAppearance = new Appearance();
		doorAppearance.setMaterial(m);

		m = new Material();
		m.setCapability(Material.ALLOW_COMPONENT_WRITE);
		m.setDiffuseColor(getHandleColor());

		handleAppearance = new Appearance();
		handleAppearance.setMaterial(m);

		m = new Material();
		m.setCapability(Material.ALLOW_COMPONENT_WRITE);
		m.setDiffuseColor(getPushPlateColor());

		pushPlateAppearance = new Appearance();
		pushPlateAppearance.setMaterial(m);

		m = new Material();
		m.setCapability(Material.ALLOW_COMPONENT_WRITE);
		m.setDiffuseColor(getHingeColor());
		hingeAppearance = new Appearance();
		hingeAppearance.setMaterial(m);

		m = new Material();
		Color3f objColor = new Color3f(0.3f, 0.55f, 0.7f);
		m.setDiffuseColor(objColor);
		m.setSpecularColor(objColor);
		m.setShininess(128.0f);

		glassAppearance = new Appearance();
		glassAppearance.setMaterial(m);

		RenderingAttributes ra = new RenderingAttributes();
		ra.setCapability(RenderingAttributes.ALLOW_VISIBLE_WRITE);

		glassAppearance.setRenderingAttributes(ra);
		// Blended at 0.7 transparency. CULL_NONE on the next statement keeps both faces visible
		// through the see-through pane.
		glassAppearance.setTransparencyAttributes(new TransparencyAttributes(
				TransparencyAttributes.BLENDED, 0.7f));

		glassAppearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL,
				PolygonAttributes.CULL_NONE, 0));

		snapBoxAppearance = ImageBoxGeometry.createSnapBoxAppearance();

		// Box takes half-extents, so each snap box is a cube 0.052 on a side.
		float size = 0.026f;

		snapBoxLeft.setName("snapBox_1");
		snapBoxRight.setName("snapBox_2");

		snapBoxLeft.addChild(new Box(size, size, size, snapBoxAppearance));
		snapBoxRight.addChild(new Box(size, size, size, snapBoxAppearance));

		// Builds the initial geometry once all appearances and snap boxes exist.
		update();

	}

	@Override
	protected void ownerPropertyChange(PropertyChangeEvent evt) {
		// Property objects are matched by identity against the event source.
		if (evt.getSource() == doorColor) {
			doorAppearance.getMaterial().setDiffuseColor(doorColor.get());
		} else if (evt.getSource() == frameColor) {
			frameAppearance.getMaterial().setDiffuseColor(frameColor.get());
		} else if (evt.getSource() == handleColor) {
			handleAppearance.getMaterial().setDiffuseColor(handleColor.get());
		} else if (evt.getSource() == pushPlateColor) {
			pushPlateAppearance.getMaterial().setDiffuseColor(pushPlateColor.get());
		} else if (evt.getSource() == hingeColor) {
			hingeAppearance.getMaterial().setDiffuseColor(hingeColor.get());
		}
		// Every change, including dimension and flag changes, ends in a full rebuild.
		update();
	}

	private void update() {

		rootBG.removeAllChildren();

		BranchGroup instanceGroup = SGUtils.createBranchGroup();

		// For DOUBLE, each leaf is getWidth() wide and shifted by half a width, so the two meet at
		// x = 0. With width 0.8, the leaves span -0.8..0 and 0..0.8. The unflipped leaf sits on
		// the +x side.
		if (getDoorType() == DoorType.DOUBLE) {

			instanceGroup.addChild(SGUtils.createTransformGroup(new Vector3f(getWidth() / 2, 0, 0),
					generateDoor(false)));
			instanceGroup.addChild(SGUtils.createTransformGroup(new Vector3f(-getWidth() / 2, 0, 0),
					generateDoor(true)));
		} else {
			// RIGHT uses a single mirrored leaf. LEFT uses an unmirrored one.
			if (getDoorType() == DoorType.RIGHT) {
				instanceGroup.addChild(generateDoor(true));
			} else {
				instanceGroup.addChild(generateDoor(false));
			}
		}

		rootBG.addChild(SGUtils.wrapInBrancGroup(generateFrame(), instanceGroup));

		// Only the translation is replaced. It puts the snap boxes at the outer frame edges at y =
		// 1. With defaults, getTotalWidth() is 0.9, giving x = ±0.45.
		Transform3D t = SGUtils.getTransform(snapBoxLeft);
		t.setTranslation(new Vector3f(-getTotalWidth() / 2f, 1f, 0f));
		snapBoxLeft.setTransform(t);

		t = SGUtils.getTransform(snapBoxRight);
		t.setTranslation(new Vector3f(getTotalWidth() / 2f, 1f, 0f));
		snapBoxRight.setTransform(t);

		rootBG.addChild(snapBoxBG);
	}

	private TransformGroup generateDoor(boolean flip) {

		TransformGroup tg = SGUtils.createTransformGroup();

		// The leaf takes half the frame depth. It is raised by the lower frame bar and pushed
		// forward a quarter depth.
		GeometryArray geometry = ImageBoxGeometry.createBox(getWidth(), getHeight(), getDepth() / 2);

		tg.addChild(SGUtils.createTransformGroup(new Vector3f(0, getThicknessLower(), getDepth() / 4),
				new Shape3D(geometry, isGlass() ? glassAppearance : doorAppearance)));

		// Each fitting is built twice, once on the front face (back=false) and once on the rear.
		if (isHandle()) {
			tg.addChild(generateHandle(flip, false));
			tg.addChild(generateHandle(flip, true));
		}

		if (isPushPlate()) {

			tg.addChild(generatePushPlate(false, flip, false));
			tg.addChild(generatePushPlate(true, flip, true));
		}

		if (isLock()) {
			tg.addChild(generateLock(flip, false));
			tg.addChild(generateLock(flip, true));
		}

		tg.addChild(generateHinge(flip, false));
		tg.addChild(generateHinge(flip, true));

		return tg;
	}

	private Vector3f calculateHandleOrigin(boolean flip, boolean back) {

		// The handle sits 35% of the width from the leaf center, at a fixed height of 1.07 that
		// does not scale with door height. It is on the front face at z = depth/2, and back moves
		// it to z = 0. With width 0.8, x = -0.28, or +0.28 when flipped.
		Vector3f v = new Vector3f(-0.35f * getWidth(), 1.07f, getDepth() / 2);
		if (back) {
			v.z -= getDepth() / 2;
		}
		if (flip) {
			v.x *= -1;
		}

		return v;
	}

	private TransformGroup generateHinge(boolean flip, boolean top) {

		TransformGroup hinge = SGUtils.createTransformGroup();

		// Hinges go on the leaf edge opposite the handle, at 20% and 80% of leaf height. For the
		// default 1.95 height, these are y = 0.39 and 1.56.
		Vector3f origin = new Vector3f(getWidth() / 2, getHeight() * 0.2f, 0);
		if (flip) {
			origin.x *= -1;
		}
		if (top) {
			origin.y = getHeight() * 0.8f;
		}

		// t is plate thickness and l = w is the plate size. Box extents are halved because Box
		// takes half-sizes.
		float t = 0.001f;
		float l = 0.03f;
		float w = l;

		// One plate lies flat on the leaf, offset half its length toward the leaf interior. The
		// second runs in depth behind the pivot. A thin cylinder forms the pin.
		hinge.addChild(SGUtils.createTransformGroup(new Vector3f(origin.x + (flip ? l / 2 : -l / 2),
				origin.y, origin.z), new Box(l / 2f, w / 2f, t / 2f, hingeAppearance)));

		hinge.addChild(SGUtils.createTransformGroup(new Vector3f(origin.x, origin.y, origin.z - l / 2),
				new Box(t / 2f, w / 2f, l / 2f, hingeAppearance)));

		hinge.addChild(SGUtils.createTransformGroup(origin, new Cylinder(0.003f, l, hingeAppearance)));

		return hinge;
	}

	private TransformGroup generateLock(boolean flip, boolean back) {

		Vector3f origin = calculateHandleOrigin(flip, back);
		// The lock cylinder sits 5 cm below the handle origin, on the same face and side.
		origin.y -= 0.05f;

		return SGUtils.createTransformGroup(origin, new Vector3f(90, 0, 0), new Cylinder(0.020f,
				0.007f, handleAppearance));
	}

	private TransformGroup generatePushPlate(boolean handle, boolean flip, boolean back) {

		TransformGroup tg = SGUtils.createTransformGroup();

		Vector3f origin = calculateHandleOrigin(flip, back);
		// The plate is centered 0.2 above the handle origin. From its half-extents, it is 0.1
		// wide, 0.3 tall and 0.007 thick.
		origin.y += 0.2f;

		tg.addChild(SGUtils.createTransformGroup(origin, new Box(0.05f, 0.15f, 0.0035f,
				pushPlateAppearance)));

		if (handle) {

			float t = 0.01f;
			float w = 0.03f;
			// The grab bar is 0.12 long. Two standoffs at its ends, centered 0.055 above and below
			// the plate center, reach w/2 out in -z. A vertical bar then runs at depth w.
			float l = 3.0f * 4f * t;

			tg.addChild(SGUtils.createTransformGroup(new Vector3f(origin.x,
					origin.y - l / 2f + t / 2f, origin.z - w / 2f), new Box(t / 2f, t / 2f, w / 2f,
					pushPlateAppearance)));
			tg.addChild(SGUtils.createTransformGroup(new Vector3f(origin.x,
					origin.y + l / 2f - t / 2f, origin.z - w / 2f), new Box(t / 2f, t / 2f, w / 2f,
					pushPlateAppearance)));
			tg.addChild(SGUtils.createTransformGroup(new Vector3f(origin.x, origin.y, origin.z - w),
					new Box(t / 2f, l / 2f, t / 2f, pushPlateAppearance)));
		}

		return tg;
	}

	private TransformGroup generateHandle(boolean flip, boolean back) {

		TransformGroup tg = SGUtils.createTransformGroup();

		// handle
		float t = 0.02f;
		float w = 0.015f;
		float l = 0.09f;
		float s = 0.03f;

		// vB is the short standoff from the door face. hB is the lever of length l, attached at
		// the standoff's outer end.
		GeometryArray vB = ImageBoxGeometry.createBox(w, t, s);
		GeometryArray hB = ImageBoxGeometry.createBox(l, t, w);

		Vector3f origin = calculateHandleOrigin(flip, back);

		Vector3f rotation = new Vector3f();
		// The rear handle is turned about x so that its standoff projects out of the rear face
		// instead of into the leaf.
		if (back) {
			rotation.x = 180f;
		}

		TransformGroup rotationTG = SGUtils.createTransformGroup(origin, rotation);

		tg.addChild(rotationTG);

		// These offsets are in the rotated frame. hB is nested under oTG, so origin2 accumulates
		// on top of origin. This places the lever 0.0375 sideways toward the leaf center, mirrored
		// when flipped.
		origin = new Vector3f(0f, -t / 2f, s / 2f);
		Vector3f origin2 = new Vector3f(l / 2f - w / 2f, 0f, s - w / 2f);

		if (flip) {
			origin2.x *= -1f;
		}

		// create in rotated coordinate system
		TransformGroup oTG = SGUtils.createTransformGroup(origin, new Shape3D(vB, handleAppearance));
		rotationTG.addChild(oTG);
		oTG.addChild(SGUtils.createTransformGroup(origin2, new Shape3D(hB, handleAppearance)));

		return tg;
	}

	private TransformGroup generateFrame() {

		// For DOUBLE, the opening spans both leaves.
		float w = getDoorType() == DoorType.DOUBLE ? 2 * getWidth() : getWidth();

		GeometryArray geometry = ImageBoxGeometry.createBox(getThicknessSide(), getTotalHeight(),
				getDepth());
		// The side posts are centered half a post outside the opening, so their outer faces land
		// at ±getTotalWidth()/2. For example, w = 0.8 and side 0.05 give centers at ±0.425 and
		// edges at ±0.45.
		TransformGroup frameLeftTG = SGUtils.createTransformGroup(new Vector3f(-w / 2
				- getThicknessSide() / 2, 0, 0), new Shape3D(geometry, frameAppearance));
		TransformGroup frameRightTG = SGUtils.createTransformGroup(new Vector3f(w / 2
				+ getThicknessSide() / 2, 0, 0), new Shape3D(geometry, frameAppearance));

		geometry = ImageBoxGeometry.createBox(w, getThicknessUpper(), getDepth());
		// The upper bar sits directly above the leaf, which starts at the lower-bar thickness.
		TransformGroup frameUpTG = SGUtils.createTransformGroup(new Vector3f(0,
				getHeight() + getThicknessLower(), 0), new Shape3D(geometry, frameAppearance));

		geometry = ImageBoxGeometry.createBox(w, getThicknessLower(), getDepth());
		TransformGroup frameLowTG = SGUtils.createTransformGroup(new Vector3f(0, 0, 0), new Shape3D(
				geometry, frameAppearance));

		return SGUtils.createTransformGroup(new Vector3f(), frameLeftTG, frameRightTG, frameUpTG,
				frameLowTG);
	}

	public float getTotalHeight() {
		// With defaults, 1.95 + 0.05 + 0.05 = 2.05.
		return getHeight() + getThicknessUpper() + getThicknessLower();
	}

	public float getTotalWidth() {
		// The width covers the leaf or leaves plus both side posts. Defaults give 0.9 for a single
		// leaf and 1.7 for DOUBLE.
		float w = getWidth();

		if (getDoorType() == DoorType.DOUBLE) {
			w *= 2;
		}
		return w + 2 * getThicknessSide();
	}

	public float getWidth() {
		return width.get();
	}

	public void setWidth(float width) {
		this.width.set(width);
	}

	public float getHeight() {
		return height.get();
	}

	public void setHeight(float height) {
		this.height.set(height);
	}

	public float getDepth() {
		return depth.get();
	}

	public void setDepth(float depth) {
		this.depth.set(depth);
	}

	public DoorType getDoorType() {
		return doorType.get();
	}

	public void setDoorType(DoorType doorType) {

		this.doorType.set(doorType);
	}

	public boolean isGlass() {
		return glass.get();
	}

	public void setGlass(boolean glass) {
		this.glass.set(glass);
	}

	public boolean isLock() {
		return lock.get();
	}

	public void setLock(boolean lock) {
		this.lock.set(lock);
	}

	public boolean isHandle() {
		return handle.get();
	}

	public void setHandle(boolean handle) {
		this.handle.set(handle);
	}

	public boolean isPushPlate() {
		return pushPlate.get();
	}

	public void setPushPlate(boolean pushPlate) {
		this.pushPlate.set(pushPlate);
	}

	public Color3f getFrameColor() {
		return frameColor.get();
	}

	public void setFrameColor(Color3f frameColor) {
		this.frameColor.set(frameColor);
	}

	public Color3f getDoorColor() {
		return doorColor.get();
	}

	public void setDoorColor(Color3f doorColor) {

		this.doorColor.set(doorColor);
	}

	public Color3f getHandleColor() {
		return handleColor.get();
	}

	public void setHandleColor(Color3f handleColor) {

		this.handleColor.set(handleColor);
	}

	public Color3f getPushPlateColor() {
		return pushPlateColor.get();
	}

	public void setPushPlateColor(Color3f pushPlateColor) {

		this.pushPlateColor.set(pushPlateColor);
	}

	public Color3f getHingeColor() {
		return hingeColor.get();
	}

	public void setHingeColor(Color3f hingeColor) {

		this.hingeColor.set(hingeColor);
	}

	public float getThicknessUpper() {
		return thicknessUp.get();
	}

	public void setThicknessUpper(float thicknessUp) {

		// Caps the upper bar so that both bars together never exceed the leaf height. For height
		// 1.95 and lower 0.05, the maximum is 1.9. There is no lower bound.
		float max = getHeight() - thicknessLow.get();
		this.thicknessUp.set(Math.min(thicknessUp, max));
	}

	public float getThicknessLower() {
		return thicknessLow.get();
	}

	public void setThicknessLower(float thicknessLow) {
		float max = getHeight() - thicknessUp.get();
		this.thicknessLow.set(Math.min(thicknessLow, max));
	}

	public float getThicknessSide() {
		return thicknessSide.get();
	}

	public void setThicknessSide(float thicknessSide) {
		// Caps each side post at half the leaf width, 0.4 for the default width.
		this.thicknessSide.set(Math.min(getWidth() / 2f, thicknessSide));
	}

	@Override
	public HashMap<String, Object> getSnapPoints() {

		// A new map is built on each call. The keys are the names given to the snap boxes in the
		// constructor.
		HashMap<String, Object> ret = new HashMap<String, Object>();
		ret.put("snapBox_1", snapBoxLeft);
		ret.put("snapBox_2", snapBoxRight);

		return ret;
	}

	public enum DoorType {
		LEFT, RIGHT, DOUBLE;

		@Override
		public String toString() {
			// Returns the localized label for each constant through ParametricI18N.
			if (name().equalsIgnoreCase(LEFT.name())) {
				return ParametricI18N.getString("Left");
			} else if (name().equalsIgnoreCase(RIGHT.name())) {
				return ParametricI18N.getString("Right");
			} else if (name().equalsIgnoreCase(DOUBLE.name())) {
				return ParametricI18N.getString("Double");
			}
			return name();
		}
	};

	@Override
	public BranchGroup getObject() {
		return rootBG;
	}

	@Override
	public void setDimension(Vec3 newDimension) {

		// Inverts getTotalWidth and getTotalHeight using the current side thickness and door type.
		// For example, x = 1.7 for DOUBLE with side 0.05 gives (1.7 - 0.1) / 2 = 0.8. The
		// properties are set directly, so the thickness caps in the setters are not applied here.
		width.set((newDimension.x - getThicknessSide() * 2f)
				/ (getDoorType() == DoorType.DOUBLE ? 2f : 1f));
		height.set(newDimension.y - getThicknessLower() - getThicknessUpper());
		depth.set(newDimension.z);
	}

	@Override
	public Vec3 getDimension() {

		return new Vec3(getTotalWidth(), getTotalHeight(), getDepth());
	}

	@Override
	public Axis getAllowedAxis() {
		return Axis.XYZ;
	}

}
