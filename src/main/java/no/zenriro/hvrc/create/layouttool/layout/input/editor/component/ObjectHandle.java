package no.zenriro.hvrc.create.layouttool.layout.input.editor.component;

import no.zenriro.hvrc.utils.j3d.Mat4;

import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;

/**
 * A draggable handle. Its TransformGroup carries the current position, which is compared with
 * getOriginalTransform to measure an edit.
 */
public interface ObjectHandle {

    // The parent TransformGroup of the handle, where all translations are performed
    public TransformGroup getTransformGroup();

    // The transform of the handle object before the edit operation
    public Mat4 getOriginalTransform();

    // Is this the first or last handle?
    public int getIndex();

    // Returns a transform so that geometry added to the provided TransformGroup will be shown in the object handle plane.
    // Scaling should be considered.
    // This method should NOT add any new nodes to the scene graph, it only returns the transform!
    public Transform3D getViewPlaneTransform(TransformGroup root);
}
