/*
 * Adapts the application to the annotation visualisation. It builds an AnnotationVisualisation
 * over a list and supplies the training viewer's canvas, navigation transform, view tracker and
 * root group. Annotations are tied to the scene through their target id, which getNode resolves to
 * the content parent of the matching simulation object. getTransform and getDefaultTargetPosition
 * both start from that node, and each annotation's model is a Text2DAnnotationModel.
 */
package no.zenriro.hvrc.vreng.annotation;

import java.util.UUID;

import no.zenriro.hvrc.property.type.UUIDType;
import no.zenriro.hvrc.utils.annotation.Annotation;
import no.zenriro.hvrc.utils.annotation.AnnotationList;
import no.zenriro.hvrc.utils.annotation.j3d.AnnotationVisualisation;
import no.zenriro.hvrc.utils.annotation.j3d.AnnotationVisualisationUser;
import no.zenriro.hvrc.utils.annotation.j3d.Text2DAnnotationModel;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.utils.j3d.hud.ViewTracker;
import no.zenriro.hvrc.vreng.application.Application;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.metadata.UniqueId;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Node;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Tuple3f;

/**
 * Annotation Visualisation User implementation. 
 */
public class AnnotationVisUser implements AnnotationVisualisationUser {

	private final AnnotationVisualisation vis;
	private final Application application;

	public AnnotationVisUser(Application application, AnnotationList annotationList) {
		this.application = application;
		// vis receives this object as its user.
		vis = new AnnotationVisualisation(this, annotationList);
	}

	public void setAnnotationList(AnnotationList annotationList) {
		vis.setAnnotationList(annotationList);
	}

	public AnnotationVisualisation getAnnotationVisualisation() {
		return vis;
	}

	public Canvas3D getCanvas() {
		return application.getTrainingViewer().getCanvas3D();
	}

	public TransformGroup getViewTG() {
		return application.getTrainingViewer().getNavigationTG();
	}

	public ViewTracker getViewTracker() {
		return application.getTrainingViewer().viewTracker;
	}

	public BranchGroup getAttachBG() {
		return application.getTrainingViewer().getRoot();
	}

	public Transform3D getTransform(Annotation annotation) {
		Node node = getNode(annotation);
		// World transform of the content parent, the same node in whose local frame the add action
		// and tool store the "position" entry; null when the target cannot be resolved.
		return node == null ? null : SGUtils.getWorldTransform(node);
	}

	public BranchGroup createModel(Annotation annotation) {
		return new Text2DAnnotationModel(annotation);
	}

	public Tuple3f getDefaultTargetPosition(Annotation annotation) {
		Node node = getNode(annotation);
		if (node != null) {
			BBox bbox = new BBox(BoundingBoxHelper.getBoundingBox(node));
			// Centre of the node's bounding box; null for an unresolved target.
			return bbox.getCenter();
		}
		return null;
	}

	private Node getNode(Annotation annotation) {
		UUID uuid = UUIDType.parse(annotation.getTargetId());
		// Only a parsed UUID is searched; otherwise, or when no object matches, null is returned.
		if (uuid != null) {
			SimulationObject soChild = 
				application.getWorld().search(UniqueId.class, "Id", uuid).object();
			if (soChild != null)
				return soChild.getTransform().getContentParent();
		}
		return null;
	}
}
