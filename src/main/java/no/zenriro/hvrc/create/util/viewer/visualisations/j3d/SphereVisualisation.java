/*
 * Shows a transparent sphere at a location and can add distance annotations that measure its
 * radius. The outer widget carries position through setLocation and setTransform, while an inner
 * scale group carries the scale, so resizing does not disturb placement. Colour comes from one
 * appearance shared by every face, so setStatus and setColor recolour the whole sphere at once.
 * Annotations are built lazily by VisualAnnotationFactory from getDistances the first time
 * annotation visibility is set, and setScale moves them to match the new size.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations.j3d;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.VisualDistanceAnnotation;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.GeometryExtractor;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.utils.j3d.appearance.SolidTransparent;
import no.zenriro.hvrc.utils.j3d.sort.SortableShape;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.utils.geometry.Sphere;
import org.jogamp.vecmath.Color3f;

/**
 * Sphere visualisation with optional distance annotations.
 */
public class SphereVisualisation implements NeoVisualisation, VisualDistanceAnnotation {

	private final SolidTransparent faceApp = new SolidTransparent();

	private final Widget3D widget;
	private TransformGroup visualisationScaleTG; //transform group with scaling transform.
	/**
	 * Set by createGeom during construction; getDistances reads its Shape3D children, so it must
	 * be set before any distances are computed.
	 */
	private BranchGroup sphere;

	private TransformGroup annotationTG;
	private BranchGroup annotationBG;
	/**
	 * Kept in the order they were added; setScale pairs entry i with distance i from getDistances.
	 */
	private final List<NeoVisualisation> addedAnnotations = new ArrayList<>();
	private BranchGroup parentBG;
	private boolean destroyed = false;


    public SphereVisualisation(Vec3 location, float radius, BranchGroup parentBG) {
        this(location, radius, parentBG, true);
    }

    /**
     * @param location      location of the sphere centre
     * @param radius        radius of the sphere
     * @param parentBG      the branch group will be added to this parent
     * @param skipDepthTest true if depth test for nodes should be skipped. False otherwise
     */
    public SphereVisualisation(Vec3 location, float radius, BranchGroup parentBG, boolean skipDepthTest) {
		this.parentBG = parentBG;
		// createGeom also assigns the sphere field as a side effect, so it runs before the widget
		// and annotations are built.
		this.visualisationScaleTG = SGUtils.createTransformGroup(new Mat4(), createGeom(location, radius, skipDepthTest));
		widget = new Widget3D(visualisationScaleTG);
		widget.setPickable(false);
		annotationTG = SGUtils.createTransformGroup();
		annotationBG = SGUtils.wrapInBrancGroup(annotationTG);
		widget.addContent(annotationBG);
        parentBG.addChild(widget);
	}

	/**
	 * Create the sphere geometry translated to the given location.
	 */
	private BranchGroup createGeom(Vec3 location, final float radius, boolean skipDepthTest ) {
		
		// Fifty divisions give a fine tessellation; the group splits the sphere into sortable
		// shapes that can each skip depth testing.
		sphere = SortableShape.toGroupOfSortableShapes(new Sphere(radius, Sphere.GENERATE_NORMALS, 50, faceApp), 99998);

		TransformGroup tg = SGUtils.createTransformGroup(location, sphere);
		BranchGroup bg = SGUtils.wrapInBrancGroup(tg);
		
        // Only direct children that are SortableShape get the flag; when skipDepthTest is false,
        // the shapes keep their default.
        if (skipDepthTest) {
            for (int i = 0; i < sphere.numChildren(); i++) {
                Node node = sphere.getChild(i);
                if (node instanceof SortableShape) {
                    ((SortableShape) node).setSkipDepthTest(skipDepthTest);
                }
            }
        }

		return bg;
	}

	@Override
	public void setVisible(boolean b) {
		if(b){
			if(widget.getParent() == null){
				parentBG.addChild(widget);
			}
		} else {
			widget.detach();
		}

		widget.setVisible(b);
        // Hiding also passes false here, and even that call creates the annotations if none exist
        // yet; they are shown only when the preference is on and the sphere is visible.
        setAnnotationsVisible(VisualisationUtils.isAnnotateVisualisations() && b);
	}

	@Override
	public void setStatus(Rule.Status status) {
		faceApp.setColor(status.getStatusColor());
	}

    public void setColor(Color3f color) {
        faceApp.setColor(color);
    }
	
	@Override
	public void setTransform(Transform3D ... t){
		// Only the first element is used, so at least one transform must be passed.
		widget.setTransform(t[0]);
	}

	@Override
	public void setLocation(Vec3 ... location){
        // Only the translation is replaced, so the rest of the widget transform is kept; the
        // sphere's scale lives in the inner group.
        Mat4 trans = widget.getTransform();
        trans.setTranslation(location[0]);

		widget.setTransform(trans);
	}

	@Override
	public void setScale(Vec3... size) {
		Mat4 visualisationScaleTransform = SGUtils.getTransform(visualisationScaleTG);
		visualisationScaleTransform.setScale(size[0]);
		visualisationScaleTG.setTransform(visualisationScaleTransform);

		// Distances are recomputed after the new scale is set, and each distance annotation is
		// moved to the distance at the same index.
		List<DistanceResult> distances = getDistances();
		for (int i = 0; i < addedAnnotations.size(); i++) {
			NeoVisualisation a = addedAnnotations.get(i);
			if (a instanceof DistanceVisualisation) {
				DistanceResult r = distances.get(i);
				((DistanceVisualisation) a).setLocation(r.getP1(), r.getP2());
			}
		}
	}

	@Override
	public void setRotation(Vec3 ... rotation){
        //sphere is symmetric - doesn't make sense to rotate it
	}
	
	@Override
	public Mat4 getTransform(){
		return widget.getTransform();
	}

	@Override
	public BranchGroup getBranchGroup() {
		return widget;
	}

	@Override
	public BBox getBBox() {
        return new BBox(GeometryExtractor.extractInWorldSpace(widget).getCoords());
	}

	@Override
	public void destroy() {
		destroyed = true;
		widget.detach();
		visualisationScaleTG.removeAllChildren();
		for (NeoVisualisation a : addedAnnotations) {
			a.destroy();
		}
		addedAnnotations.clear();
		annotationBG.removeAllChildren();
		widget.removeAllContent();
	}

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

	@Override
	public void addVisualAnnotation(final NeoVisualisation annotation){
		addedAnnotations.add(annotation);
	}

	@Override
	public void setAnnotationsVisible(boolean b) {
		// An empty list triggers creation; if the factory finds no Group parent for annotationBG,
		// it adds nothing and the next call tries again.
		if (addedAnnotations.size() == 0) {
			// create annotations
			VisualAnnotationFactory.annotate(this, annotationBG);
		}
		for (NeoVisualisation a : addedAnnotations) {
			a.setVisible(b);
		}
	}

	@Override
	public List<DistanceResult> getDistances() {
        List<Shape3D> children = new ArrayList<>(Arrays.asList(SGUtils.getNodesByType(sphere, Shape3D.class)));
        // The bounds of the sphere's shapes are taken using the world transform of the scale
        // group.
        BBox bBox = new BBox(GeometryExtractor.extractInLocalSpace(children, SGUtils.getWorldTransform(visualisationScaleTG)).getCoords());

		List<DistanceResult> distances = new ArrayList<>();

		Vec3 boundsUpper = bBox.getUpper();
		Vec3 boundsCenter = bBox.getCenter();

		//take into account the scale
        Mat4 scaleTransform = SGUtils.getTransform(visualisationScaleTG);
        Vec3 scaleVec = scaleTransform.getScale3();

		// Example: bounds centre (0,0,0) and upper corner (1,1,1) with scale (2,2,2) give centre
		// (0,0,0) and upper (2,2,2), so p2 is (2,0,0) and the single result spans the scaled
		// radius of 2.
		Vec3 center = boundsCenter.scale(scaleVec);
		Vec3 upper = boundsUpper.scale(scaleVec);

		//point on the edge of the sphere along the x axis
		Vec3 p2 = new Vec3(upper.x, center.y, center.z);
		distances.add(createDistanceResult(center, p2));

		return distances;
	}

	private DistanceResult createDistanceResult(Vec3 p1, Vec3 p2){
		DistanceResult result = new DistanceResult();
		result.set(p1, p2);
		return result;
	}

}
