/*
 * Static helpers that rule checks use to measure and show results in the 3D world. They find eye
 * nodes, build line and see-through appearances, format distances in the active unit, merge
 * bounding boxes, and map a scene-graph pick back to the rule data and visualisation that own it.
 * They also cast a ray into an object from its front to get the surface normal, then derive angles
 * between the manikin's eye and that surface. Other helpers place manikin and other visualisations
 * relative to objects or manikin points, and build an overview camera matrix for a result. The
 * only shared state is the static debug flag, which controls whether distance visualisations are
 * shown.
 */
package no.zenriro.hvrc.create.util.rules.rule;

import java.awt.Color;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RuleData;
import no.zenriro.hvrc.create.util.rules.RulesI18N;
import no.zenriro.hvrc.create.util.rules.result.RuleResult;
import no.zenriro.hvrc.create.util.rules.result.RuleResultLeaf;
import no.zenriro.hvrc.create.util.viewer.calc.AngleResult;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.calc.ModelPoint;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinInfo;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem;
import no.zenriro.hvrc.create.util.viewer.picking.Util;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.CompoundVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.DistanceVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.j3d.ManikinVisualisation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.text.UnitConverter;
import no.zenriro.hvrc.utils.util.Pair;
import no.zenriro.hvrc.vreng.core.SimulationBase;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.sg.Model;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.ColoringAttributes;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.PickInfo;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.RenderingAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.java3d.utils.pickfast.PickIntersection;
import org.jogamp.java3d.utils.pickfast.PickTool;
import org.jogamp.vecmath.Color3f;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Vector3d;

public class RuleWorldUtils {
	/**
	 * Written to only when the inward pick in calculateInternalAngles hits nothing.
	 */
	private static final Logger log = Logger.getLogger(RuleWorldUtils.class.getName());

	/**
	 * Package-visible and mutable; visualise uses it to set both visibility and distance-only
	 * display of every distance visualisation it creates.
	 */
	static boolean debug = false;

	/**
	 * Averages the two eye transforms at 0.5 when both are found; if only the right eye exists the
	 * result is still null, because the left eye is required.
	 */
	public static Mat4 getEyePositionWorld(SimulationBase sim) {
		Node l_eye = getNode(sim, "l_eyeball_joint", "l_eye");
		Node r_eye = getNode(sim, "r_eyeball_joint", "r_eye");

		// if no eye, return null
		if (l_eye == null) return null;

		Mat4 left = SGUtils.getWorldTransform(l_eye);
		if (r_eye != null) left = Mat4.interpolate(left, SGUtils.getWorldTransform(r_eye), 0.5);	
		return left;
	}

	/**
	 * Models are searched in the order getComponents returns them; the first model that yields a
	 * node for any of the names wins.
	 */
	private static Node getNode(SimulationBase sim, String... names) {
		for (Model model : sim.getComponents(Model.class)) {
			Node eye = model.getNamedNode(names);
			if (eye != null) return eye;
		}
		return null;
	}

	/**
	 * Grey (0.4 per channel) wireframe with culling off, so back faces of the outline are drawn as
	 * well.
	 */
	public static Appearance createLineAppearance() {
		Appearance appearance = new Appearance();
		appearance.setColoringAttributes(new ColoringAttributes(0.4f, 0.4f, 0.4f, ColoringAttributes.NICEST));
		appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_LINE, PolygonAttributes.CULL_NONE, 0.0f));
		return appearance;
	}

	/**
	 * A GREATER depth test passes only for fragments farther away than what is already in the
	 * depth buffer, so the shape draws through geometry in front of it; 0.8 screen-door
	 * transparency thins it out. The fill polygon attributes replace any wireframe setting the
	 * appearance had.
	 */
	public static void makeAlwaysVisible(Appearance appearance) {
		RenderingAttributes a = new RenderingAttributes();
		a.setDepthTestFunction(RenderingAttributes.GREATER);

		TransparencyAttributes b = new TransparencyAttributes(TransparencyAttributes.SCREEN_DOOR, 0.8f);

		appearance.setRenderingAttributes(a);
		appearance.setTransparencyAttributes(b);
		appearance.setPolygonAttributes(new PolygonAttributes(PolygonAttributes.POLYGON_FILL, PolygonAttributes.CULL_NONE, 0.0f));
	}

	/**
	 * Unit codes other than 0 and 1 leave the name as an empty string.
	 */
	public static String getUnitName() {
		String unit = "";
		switch (UnitConverter.getUnit()) {
			case 0: unit = "meter"; break;
			case 1: unit = "feet"; break;
		}
		return unit;
	}

	/**
	 * The threshold is checked on the raw input before conversion: metric switches to the large
	 * unit above 0.5 and imperial above 3. For example, 0.4 in metric goes through
	 * convertSmallDistance with the small label. Any other unit yields an empty string.
	 */
	public static String convertDistanceToUnitSize(double dist) {
		if (UnitConverter.getUnit() == UnitConverter.METRIC) {
			if (dist > 0.5) {
				return UnitConverter.convertDistance(dist) + UnitConverter.getDistanceUnitLabel();
			} else {
				return UnitConverter.convertSmallDistance(dist) + UnitConverter.getSmallDistanceUnitLabel();
			}
		} else if (UnitConverter.getUnit() == UnitConverter.IMPERIAL) {
			if (dist > 3) {
				return UnitConverter.convertDistance(dist) + UnitConverter.getDistanceUnitLabel();
			} else {
				return UnitConverter.convertSmallDistance(dist) + UnitConverter.getSmallDistanceUnitLabel();
			}			
		}
		return "";
	}

	/**
	 * The id comparison ignores case, so "dummy" is rejected as well.
	 */
	public static boolean isManikinInfoOk(ManikinInfo info) {
		if (info == null || info.id.equalsIgnoreCase("DUMMY")) {
			return false;
		}
		return true;
	}

	/**
	 * Returns null when the pair is null or when neither object is present; otherwise returns a
	 * fresh box covering both.
	 */
	public static BBox combineBBox(Pair<NeoObject, NeoObject> pair) {
		BBox combined = null;
		if (pair != null) {
			combined = combineBBox(null, pair.getFirst());
			combined = combineBBox(combined, pair.getSecond());
		}
		return combined;
	}

	public static BBox combineBBox(BBox combined, NeoObject neoObj) {
		if (neoObj != null) {
			combined = combineBBox(combined, neoObj.getBoundingBoxWorldIncludingChildren());
		}
		return combined;
	}

	public static BBox combineBBox(BBox combined, NeoVisualisation visualistaion) {
		if (visualistaion != null) {
			combined = combineBBox(combined, visualistaion.getBBox());
		}
		return combined;
	}

	/**
	 * The first non-null box is copied, so later combine calls grow the copy instead of the
	 * caller's box. Only a box created here is mutated in later calls, and a null bbox leaves
	 * combined unchanged.
	 */
	public static BBox combineBBox(BBox combined, BBox bbox) {
		if (bbox != null) {
			if (combined != null) {
				combined.combine(bbox);
			} else {
				combined = new BBox(bbox);
			}
		}
		return combined;
	}

	/**
	 * Returns the status of the first non-GREEN result in iteration order, not the most severe
	 * one; an empty iterable gives GREEN.
	 */
	public static Rule.Status getStatus(Iterable<? extends RuleResult> resultsLeaf) {
		Rule.Status colorStatus = Rule.Status.GREEN;
		for (RuleResult resultLeaf : resultsLeaf) {
			colorStatus = resultLeaf.getStatus();
			if (colorStatus != Rule.Status.GREEN) break;
		}
		return colorStatus;
	}

	/**
	 * For each rule data in list order, collects the branch groups of its non-null visualisations
	 * and asks for the first ancestor of the picked node among them. That branch group is matched
	 * back to its visualisation to get its index. Returns null when the pick has no node or no
	 * rule data owns it.
	 */
	public static Pair<RuleData, Integer> getPickedRuleData(Pick pick, List<RuleData> ruleDataList) {
		Node pickNode = pick.getNode();
		if (pickNode == null) {
			return null;
		}
		for (RuleData ruleData : ruleDataList) {
			final List<NeoVisualisation> list = ruleData.getNeoVisualisations();

			List<BranchGroup> bgs = new ArrayList<>();
			for (NeoVisualisation neoVis : list) {
				if (neoVis != null) bgs.add(neoVis.getBranchGroup());
			}

			Node parent = SGUtils.getFirstParentInList(pickNode, bgs);
			if (parent == null) {
				continue;
			}
			for (NeoVisualisation neoVis : list) {
				if (neoVis == null) continue;
				if (parent == neoVis.getBranchGroup()) {
					int idx = ruleData.getIndexByVisualisation(neoVis);
					return new Pair<>(ruleData, idx);
				}
			}
		}
		return null;
	}

	/**
	 * Same lookup as getPickedRuleData, followed by fetching the visualisation at the found index.
	 */
	public static NeoVisualisation getPickedNeoVisualisation(Pick pick, List<RuleData> ruleDataList) {
		Pair<RuleData, Integer> pair = getPickedRuleData(pick, ruleDataList);
		if (pair == null) {
			return null;
		}
		return pair.getFirst().getVisualisationByIndex(pair.getSecond());
	}

	public static NeoVisualisation getPickedNeoVisualisation(Pair<RuleData, Integer> pair) {
		if (pair == null) {
			return null;
		}
		return pair.getFirst().getVisualisationByIndex(pair.getSecond());
	}

	/**
	 * A direct match returns vis itself. Inside a compound, the returned value is the direct child
	 * whose subtree matched, even when the match sits deeper in nested compounds.
	 */
	public static NeoVisualisation isVisualisationType(NeoVisualisation vis, Class<? extends NeoVisualisation> type) {
		if (vis == null || type == null) return null;
		if (type.isAssignableFrom(vis.getClass())) {
			return vis;
		} else if (vis instanceof CompoundVisualisation) { // try looking in children too
			List<NeoVisualisation> children = ((CompoundVisualisation)vis).visualisations;
			for (NeoVisualisation visChild : children) {
				if (isVisualisationType(visChild, type) != null) {
					return visChild;
				}
			}
		}
		return null;
	}

	/**
	 * Walks up until the parent has no parent of its own, returning the child of the top object.
	 * For example, room > table > cup returns table for cup; an object with no parent is returned
	 * unchanged.
	 */
	public static NeoObject getParentBeforeRoom(NeoObject obj, NeoWorld world) {
		SimulationObject current = obj.getSimulationObject();
		SimulationObject parent = current.getParent();
		SimulationObject pparent = parent == null ? null : parent.getParent();
		// climb until the parent is the topmost object
		while (pparent != null) {
			current = parent;
			parent = parent.getParent();
			pparent = parent == null ? null : parent.getParent();
		}
		return world.wrap(current);
	}

    /**
     * Rooted at the object's own transform root, so only that object's geometry can be hit; the
     * flags request world transform, closest point, distance and geometry info for pickInfo
     * readers.
     */
    public static PickTool getModelPicker(NeoObject neoObj) {
		BranchGroup bg = neoObj.getSimulationObject().getTransform().getRoot();
        PickTool picker = new PickTool(bg);
        picker.setMode(PickInfo.PICK_GEOMETRY);
        picker.setFlags(PickInfo.LOCAL_TO_VWORLD | PickInfo.CLOSEST_INTERSECTION_POINT | PickInfo.CLOSEST_DISTANCE | PickInfo.CLOSEST_GEOM_INFO);
		return picker;
	}

	/**
	 * Null when the ray hits nothing.
	 */
	public static PickInfo pickClosest(PickTool picker, Point3d origin, Vector3d direction) {
		picker.setShapeRay(origin, direction);
		PickInfo info = picker.pickClosest();
		return info;
	}

	/**
	 * The ray starts at the front-center point, nudged 0.1 along the local up axis (Y when the up
	 * axis is fixed, else Z) and moved to world space. It points toward the world bounding-box
	 * center, so it enters the object from the front.
	 */
	public static PickInfo pickNeoObjectInwards(NeoObject neoObj) {
		Vec3 origin = neoObj.getBoundingBoxWorld().getCenter();

		Vec3 front = neoObj.getPointLocal(ModelPoint.Point.FRONT_CENTER);
		if (neoObj.isFixUpAxis()) {
			front.add(0, 0.1f, 0);
		} else {
			front.add(0, 0, 0.1f);
		}
		front = neoObj.getWorldTransform().transformAsPoint(front);

		Vec3 direction = new Vec3();
		direction.sub(origin, front);
		direction.normalize();

		PickTool picker = getModelPicker(neoObj);		
		PickInfo info = pickClosest(picker, new Point3d(front), new Vector3d(direction));
		return info;
	}

	/**
	 * Collects every Shape3D under the root and extracts geometry with an identity transform,
	 * keeping it in the root's local space.
	 */
	public static GeometryExtractor extract(Node modelRoot) {
		SGUtils.NodeFilter filter = new SGUtils.NodeFilter(false, false);
		List<Shape3D> shapes = Arrays.asList(SGUtils.getNodesByType(modelRoot, Shape3D.class, filter));
		GeometryExtractor extract = GeometryExtractor.extractInLocalSpace(shapes, new Transform3D());
		return extract;
	}

	/**
	 * Both angle results stay at their defaults when the inward pick misses. On a hit, the closest
	 * point is moved to world space and the surface normal is read from the first intersection
	 * info. Candidate directions are then built in object-local space: the normal turned about
	 * ±1.57 rad on X, and two opposite cross-product directions fA and fB. These are carried back
	 * by inverting the matrix again. Each result measures eye, hit point and the candidate that
	 * makes the smaller angle with the point-to-eye vector.
	 */
	public static Pair<AngleResult, AngleResult> calculateInternalAngles(ManikinVisualisation manikinVis, ManikinInfo info, NeoObject neoObj, NeoWorld world) {
		Pair<AngleResult, AngleResult> result = new Pair<>(new AngleResult(), new AngleResult());

		PickInfo pickInfo = pickNeoObjectInwards(neoObj);
		if (pickInfo != null) {
			Vec3 eye = getManikinEyePoint(manikinVis, info, world);
			Point3d point = new Point3d(pickInfo.getClosestIntersectionPoint());
			pickInfo.getLocalToVWorld().transform(point);			

			PickInfo.IntersectionInfo[] infos = pickInfo.getIntersectionInfos();

			PickIntersection intersect = new PickIntersection(pickInfo.getLocalToVWorld(), infos[0]);

			final Vec3 normal = new Vec3(Util.getNormal(intersect, infos));
			normal.normalize();

			Mat4 neoWorldInverted = neoObj.getWorldTransform().invert_();
			Vec3 normalLocal = neoWorldInverted.transformAsVector(new Vec3(normal));

			normalLocal.scale(0.5f);

			Vec3 vec_P_Eye = new Vec3(eye).sub_(new Vec3(point));
			neoWorldInverted.transformAsVector(vec_P_Eye);

			vec_P_Eye.scale(0.5f);

			// rotate the local normal by +/- 90 degrees around the X axis
			Vec3 normalRotatedLocal = new Mat4().setEuler(new Vec3(1.57f, 0, 0)).transformAsVector(new Vec3(normalLocal));					
			Vec3 normalRotatedLocalAlternative = new Mat4().setEuler(new Vec3(-1.57f, 0, 0)).transformAsVector(new Vec3(normalLocal));

			// perpendicular basis vectors
			Vec3 fA = new Vec3().cross_(new Vec3(normalLocal), normalRotatedLocalAlternative).normalize_().scale_(0.5f);
			Vec3 fB = new Vec3().cross_(normalRotatedLocalAlternative, new Vec3(normalLocal)).normalize_().scale_(0.5f);

			neoWorldInverted.invert_(); // invert again
			neoWorldInverted.transformAsVector(normalRotatedLocal);
			neoWorldInverted.transformAsVector(normalRotatedLocalAlternative);
			neoWorldInverted.transformAsVector(vec_P_Eye);
			neoWorldInverted.transformAsVector(fA);
			neoWorldInverted.transformAsVector(fB);

			result.getFirst().set(getInternalAngle(eye, new Vec3(point), getSmallestAngle(vec_P_Eye, normalRotatedLocal, normalRotatedLocalAlternative)));
			result.getSecond().set(getInternalAngle(eye, new Vec3(point), getSmallestAngle(vec_P_Eye, fA, fB)));
		} else {
			log.log(Level.WARNING, "PickInfo is null");
		}

		return result;
	}

	/**
	 * Ties go to v1.
	 */
	private static Vec3 getSmallestAngle(Vec3 vLook, Vec3 v1, Vec3 v2) {
		float angle1 = vLook.angle(v1);
		float angle2 = vLook.angle(v2);
		return angle1 <= angle2 ? v1 : v2;
	}

	/**
	 * The third point lies a quarter of the given vector's length from point along that vector.
	 */
	private static AngleResult getInternalAngle(Vec3 eye, Vec3 point, Vec3 normal) {
		return new AngleResult().set_(eye, new Vec3(point), new Vec3(point).add_(new Vec3(normal).scale_(0.25f)));
	}

	/**
	 * Formats the given value with the default locale: below 1 it keeps one fraction digit, so
	 * 0.456 becomes "0.5"; otherwise none, so 12.6 becomes "13".
	 */
	public static String getAngleInDegreesTrimmed(double angleInRadians) {
		NumberFormat nf = NumberFormat.getInstance();
		if (angleInRadians < 1) {
			nf.setMaximumFractionDigits(1);
		} else {
			nf.setMaximumFractionDigits(0);
		}
		return nf.format(angleInRadians);
	}

	/**
	 * The visualisation is attached under the children branch group of origin's topmost parent, so
	 * it follows that parent's transform; the AWT color components are copied into a Color3f.
	 */
	static DistanceVisualisation visualise(DistanceResult result, NeoObject origin, Color color) {
		DistanceVisualisation distVis = new DistanceVisualisation(result, origin.getTopmostParent().getSimulationObject().getTransform().getChildrenBG());
		distVis.setDistanceColor(new Color3f(color.getColorComponents(null)));
		distVis.setVisible(debug);
		distVis.showOnlyDistance(debug);
		return distVis;
	}

	/**
	 * Applies the manikin's local eye offset, looked up by id, to the visualisation transform and
	 * returns the resulting translation as the eye position.
	 */
	public static Vec3 getManikinEyePoint(ManikinVisualisation vis, ManikinInfo info, NeoWorld world) {
		Mat4 manikinTransform = vis.getTransform();
		ManikinSystem manikinSys = world.getSystem(ManikinSystem.class);
		Mat4 eyeTransformLocal = manikinSys.getEyeTransformLocal(info.id);
		manikinTransform.translate(eyeTransformLocal.getTranslation());
		return manikinTransform.getTranslation();
	}

    public static float getFunctionalReach(ManikinInfo info, NeoWorld world) {
		return world.getSystem(ManikinSystem.class).getReachDistance(info.id);
	}

	public static void positionManikinVisInFront(ManikinVisualisation vis, ManikinInfo info, NeoObject target) {
		positionManikinVisInFront(vis, info, target, false);
	}

	/**
	 * With the flag set and at least one manikin point on the target, the first point's world
	 * transform is used as is. Otherwise the manikin goes to the target's front-center ground
	 * point, moved along local Z by the offset from getOffsetFromFrontSurface and turned 180
	 * degrees about Y.
	 */
	public static void positionManikinVisInFront(ManikinVisualisation vis, ManikinInfo info, NeoObject target, boolean useAttachedPointsGroundFromNeoObj) {
		Vec3 offset;
		Mat4 manikinTransform = null;

		NeoObject[] neoP = target.getManikinPoints();
		if (useAttachedPointsGroundFromNeoObj) {
			if (neoP.length > 0) {
				manikinTransform = new Mat4(neoP[0].getWorldTransform());
			}
		}

		if (manikinTransform == null) {
			offset = new Vec3(0, 0, getOffsetFromFrontSurface(info));
			manikinTransform = new Mat4(target.getFrontCenterGroundPointInWorld());
			manikinTransform.translate(offset);
			manikinTransform.rotateEuler(0, (float) Math.toRadians(180), 0);
			vis.setTransform(manikinTransform);
		}
		vis.setTransform(manikinTransform);
	}

	/**
	 * One of two fixed offsets, chosen only by isMale.
	 */
	public static float getOffsetFromFrontSurface(ManikinInfo info) {
		return info.isMale() ? 0.135f : 0.127f;
	}

	/**
	 * vis supplies the base transform; target is the one moved, to the chosen manikin point's
	 * local offset.
	 */
	public static void positionNeoVisAtManikinPoint(NeoVisualisation target, ManikinVisualisation vis, ManikinInfo info, ManikinPoint point, NeoWorld world) {
		positionNeoVisRelativeTo(vis, target, getManikinPoint(info, point, world));
	}

	/**
	 * Works on a copy, so the visualisation's own transform is left as it was.
	 */
	public static Mat4 getManikinTransform(ManikinVisualisation vis, ManikinInfo info, ManikinPoint point, NeoWorld world) {
		Mat4 transform = new Mat4(vis.getTransform());
		transform.translate(getManikinPoint(info, point, world));
		return transform;
	}

	/**
	 * EYE reads the eye offset; SHOULDER, SHOULDER_LEFT and any other value map to center, left
	 * and right shoulder, so a null point falls through to RIGHT.
	 */
	public static Vec3 getManikinPoint(ManikinInfo info, ManikinPoint point, NeoWorld world) {
		Vec3 manikinPos = new Vec3();

		if (point == ManikinPoint.EYE) {
			manikinPos.set(world.getSystem(ManikinSystem.class).getEyeTransformLocal(info.id).getTranslation());				
		} else {
			ManikinSystem.ShoulderType shoulderType;
			if (point == ManikinPoint.SHOULDER) {
				shoulderType = ManikinSystem.ShoulderType.CENTER;				
			} else if (point == ManikinPoint.SHOULDER_LEFT) {
				shoulderType = ManikinSystem.ShoulderType.LEFT;	
			} else {
				shoulderType = ManikinSystem.ShoulderType.RIGHT;	
			}			
			manikinPos.set(world.getSystem(ManikinSystem.class).getShoulderTransformLocal(info.id, shoulderType).getTranslation());
		}

		return manikinPos;
	}

	/**
	 * Only target is changed, receiving a translated copy of vis's transform.
	 */
	public static void positionNeoVisRelativeTo(NeoVisualisation vis, NeoVisualisation target, Vec3 trans) {
		Mat4 transform = new Mat4(vis.getTransform());
		transform.translate(trans);
		target.setTransform(transform);
	}

	/**
	 * trans acts as a per-axis weight on the target's local translation. For example, a
	 * translation of (2,0,3) with trans (1,0,0) moves vis by (2,0,0).
	 */
	public static void positionNeoVisRelativeTo(NeoVisualisation vis, NeoObject target, Vec3 trans) {
		Vec3 translation = target.getLocalTransform().getTranslation();
		translation = translation.scale(trans);
		vis.setTransform(vis.getTransform().translate(translation));
	}

	/**
	 * Starts from the pair's world transforms, replaced by the from and to visualisation
	 * transforms when those exist. It then looks from the midpoint, raised by 1 on Y, toward the
	 * second position.
	 */
	public static Mat4 getOverviewLookAtMat(RuleResultLeaf resultLeaf) {
		Mat4 lookat = new Mat4();

		Mat4 pos1 = resultLeaf.ruleData.getPair().getFirst().getWorldTransform();
		Mat4 pos2 = resultLeaf.ruleData.getPair().getSecond().getWorldTransform();
		if (resultLeaf.ruleData.getFromVisualisation() != null) pos1.set(resultLeaf.ruleData.getFromVisualisation().getTransform());
		if (resultLeaf.ruleData.getToVisualisation() != null) pos2.set(resultLeaf.ruleData.getToVisualisation().getTransform());

		// position between two positions
		Vec3 lookatPos = pos1.getTranslation().interpolate_(pos2.getTranslation(), 0.5f);
		lookatPos.y += 1;

		lookat.lookAt(lookatPos, pos2.getTranslation(), new Vec3(0, 1, 0)).invert_();

		// keep only the rotation around the Y axis
		lookat.setEuler(lookat.getEuler().scale(new Vec3(0, 1, 0)));

		// rotate 90 degrees around the Y axis
		lookat.mul_(new Mat4().rotateEuler(0, -1.57f, 0));

		// rotate down-ish
		lookat.mul_(new Mat4().rotateEuler(-0.785f, 0, 0));

		BBox bbox = resultLeaf.ruleData.getViusalisationBBox();
		BoundingSphere bsphere = new BoundingSphere(bbox);
		// Backs the camera away along its local Z by 1.5 times the bounding-sphere radius of the
		// visualisations; a radius of 2 gives a distance of 3.
		lookat.translate(0, 0, bsphere.getRadius() * 1.5);

		return lookat;
	}

	/**
	 * False when the world has no ManikinSystem or its rule manikins are not ready.
	 */
	public static boolean canRunManikinRule(NeoWorld world) {
		ManikinSystem system = world.getSystem(ManikinSystem.class);

		if (system == null || !system.isRuleManikinsOk()) {
			return false;
		}

		return true;
	}

	/**
	 * UNKNOWN status with empty rule data and the localized manikin configuration message.
	 */
	public static RuleResult getNoManikinSupportError() {
		return new RuleResultLeaf(Rule.Status.UNKNOWN, new NeoRuleData(), RulesI18N.get("ManikinConfigError"));
	}

	/**
	 * Selects which local manikin offset getManikinPoint reads.
	 */
	public enum ManikinPoint {
		EYE,
		SHOULDER,
		SHOULDER_LEFT,
		SHOULDER_RIGHT
	}

}
