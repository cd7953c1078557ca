/*
 * Supplies an AnnotationVisualisation with the scene graph hooks of one world and with the
 * per-annotation placement it needs. The canvas, navigation transform group, view tracker and root
 * branch group are read from the world's SceneGraphSystem viewer on each call rather than stored.
 * Transforms and default positions come from an AnnotationUtils bound to the same world. Every
 * visualisation this class builds starts hidden, and only setVisible shows it.
 */
package no.zenriro.hvrc.create.util.viewer.annotations;

import no.zenriro.hvrc.utils.annotation.Annotation;
import no.zenriro.hvrc.utils.annotation.AnnotationList;
import no.zenriro.hvrc.utils.annotation.j3d.AnnotationVisualisation;
import no.zenriro.hvrc.utils.annotation.j3d.AnnotationVisualisationUser;
import no.zenriro.hvrc.utils.annotation.j3d.IconText3DAnnotationModel;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.hud.ViewTracker;
import no.zenriro.hvrc.vreng.core.World;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

import org.jogamp.java3d.BoundingSphere;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Tuple3f;

public class NeoAnnotationVisUser implements AnnotationVisualisationUser {

	private AnnotationVisualisation vis;
	private AnnotationUtils annotationUtils = new AnnotationUtils();
	private World world;

	/**
	 * The display starts hidden; the owning system applies the user preference right after
	 * construction.
	 */
	public NeoAnnotationVisUser(World world) {
		this.world = world;
		annotationUtils.setWorld(world);
		vis = new AnnotationVisualisation(this, AnnotationList.getInstance());
		vis.setAnnotationsVisible(false);		
	}

	/**
	 * The world is nulled here, so the scene graph getters below must not be called after destroy.
	 */
	public void destroy() {
		annotationUtils.setWorld(null);
		world = null;
		if (vis != null) {
			vis.setAnnotationsVisible(false);
			vis.destroy();			
		}
	}	
	
	/**
	 * The old visualisation is replaced by a new hidden one, whatever its visibility was before.
	 */
	public void setWorld(World world) {
		this.world = world;		
		annotationUtils.setWorld(world);
		vis.destroy();
		vis = new AnnotationVisualisation(this, AnnotationList.getInstance());
		vis.setAnnotationsVisible(false);
	}
	
	public Canvas3D getCanvas() {
		return world.getSystem(SceneGraphSystem.class).getViewer().getCanvas3D();
	}

	public TransformGroup getViewTG() {
		return world.getSystem(SceneGraphSystem.class).getViewer().getNavigationTG();
	}

	public ViewTracker getViewTracker() {
		return world.getSystem(SceneGraphSystem.class).getViewer().viewTracker;
	}

	public BranchGroup getAttachBG() {
		return world.getSystem(SceneGraphSystem.class).getRootBG();
	}

	/**
	 * The Mat4 world transform from AnnotationUtils is returned directly as a Transform3D.
	 */
	public Transform3D getTransform(Annotation annotation) {
		return annotationUtils.getTransform(annotation.getTargetId());
	}

	public BranchGroup createModel(Annotation annotation) {
		return new IconText3DAnnotationModel(annotation);
	}

	/**
	 * The centre of the sphere that bounds the target's box is converted to float; the result is
	 * null when the target id matches nothing.
	 */
	public Tuple3f getDefaultTargetPosition(Annotation annotation) {
		BBox bbox = annotationUtils.getBBox(annotation.getTargetId());
		if (bbox != null) {
			Point3d p = new Point3d();
			new BoundingSphere(bbox).getCenter(p);
			return new Point3f(p);
		}
		return null;
	}
	
	public void setVisible(boolean visible) {
		vis.setAnnotationsVisible(visible);
	}
}
