/*
 * Attaches a handle editor to a transform object's visualisation branch group, choosing its kind
 * from the object's components. A wall group gets a wall group editor. A parametric object gets
 * one of four editors: a plan view editor, a plane editor for an XZ-only dimension object, a
 * volume editor for other dimension objects, or a point editor for set points. update tears down
 * the old root and editor and builds new ones. editFinished turns handle movement on a dimension
 * object into a new dimension and a shifted position, then rebuilds the editor.
 */
package no.zenriro.hvrc.create.layouttool.layout.input.editor.component;

import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.layouttool.application.model.LTComponent;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.layouttool.room.WallGroupComponent;
import no.zenriro.hvrc.create.util.parametric.neoparametric.DimensionObject;
import no.zenriro.hvrc.create.util.parametric.neoparametric.POPlanView;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.neoparametric.SetPoints;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;

public class EditorComponent extends LTComponent {

    private static final Logger log = Logger.getLogger(EditorComponent.class.getName());

    /**
     * One branch group is reused across updates; it is detached and emptied each time before being
     * refilled.
     */
    private BranchGroup root;
    private ObjectHandleEditor editor;

    // To ignore editor rebuilds while the object's dimension is being set here
    private boolean ignoreCallback;

    public EditorComponent() {
        root = SGUtils.createBranchGroup();
        ignoreCallback = false;
        supportsSave = false;
    }

    @Override
    public void update() {
        // Remove old stuff
        root.detach();
        // The root is detached before being re-added, because a Java 3D node can have only one
        // parent.
        root.removeAllChildren();
        if (editor != null) {
            editor.cleanUp();
        }

        // Create new stuff
        if (transformObject != null) {
            createEditor();
            transformObject.getVisualisationBG().addChild(root);
        }
    }

    private void createEditor() {
        // The checks run in order, so a wall group takes precedence over a parametric object
        // component.
        if (getTransformObject().hasComponent(WallGroupComponent.class)) {
            editor = new WallGroupEditor(root, getTransformObject().getComponent(WallGroupComponent.class), true);
        } else if (getTransformObject().hasComponent(ParametricObjectComponent.class)) {
            ParametricObject obj = getTransformObject().getComponent(ParametricObjectComponent.class).getParametricObject();
            if (obj != null) {
                if (obj instanceof POPlanView) {
                    editor = new PlanViewEditor(root, (POPlanView) obj, transformObject);
                } else if (obj instanceof DimensionObject dObj) {
                    // Dimension objects limited to the XZ axis get a flat plane editor; all others
                    // get a volume editor sized from the bounding box.
                    if (dObj.getAllowedAxis().equals(DimensionObject.Axis.XZ)) {
                        editor = new PlaneEditor(root, transformObject.getBoundingBox());
                    } else {
                        editor = new VolumeEditor(root, transformObject.getBoundingBox(), false);
                    }
                } else if (obj instanceof SetPoints) {
                    editor = new PointEditor(root, (SetPoints) obj, transformObject.transform.getWorldRotationTransform());
                }
            }
        }
    }

    public ObjectHandleEditor getEditor() {
        return editor;
    }

    /**
     * Only objects with a ParametricObjectComponent are adjusted and get a rebuilt editor; others
     * just log.
     */
    public void editFinished() {
        if (getTransformObject() == null) {
            log.log(Level.WARNING, "Forced finish of edit because TransformObject is null");
            return;
        }

        log.log(Level.FINE, "Edit finished for {0}", getTransformObject());

        ParametricObjectComponent poc = getTransformObject().getComponent(ParametricObjectComponent.class);
        if (poc != null) {
            adjustOffset(poc);
            editor.rebuildEditor(transformObject);
        }
    }

    // Adjusts the size/position of object after edit.
    private void adjustOffset(ParametricObjectComponent poc) {
        ParametricObject po = poc.getParametricObject();

        if (po instanceof DimensionObject) {
            ObjectHandle lowerHandle = editor.getLower();
            ObjectHandle upperHandle = editor.getUpper();

            // Needs both lower and upper handles; an editor lacking either leaves size and
            // position unchanged.
            if (lowerHandle == null || upperHandle == null) {
                return;
            }

            // Original size
            Mat4 originalLower = lowerHandle.getOriginalTransform();
            Mat4 originalUpper = upperHandle.getOriginalTransform();
            Vec3 upperT = originalUpper.getTranslation();
            Vec3 lowerT = originalLower.getTranslation();
            // Scaling copies to keep one component, then taking distance, gives the absolute gap
            // on that axis. For example, lower (0, 0, 0) and upper (2, 1, 3) give size (2, 1, 3).
            float xDiff = new Vec3(upperT).scale(1f, 0f, 0f).distance(new Vec3(lowerT).scale(1f, 0f, 0f));
            float yDiff = new Vec3(upperT).scale(0f, 1f, 0f).distance(new Vec3(lowerT).scale(0f, 1f, 0f));
            float zDiff = new Vec3(upperT).scale(0f, 0f, 1f).distance(new Vec3(lowerT).scale(0f, 0f, 1f));
            Vec3 oldSize = new Vec3(xDiff, yDiff, zDiff);

            log.log(Level.FINE, "Size of {0} before edit: {1}", new Object[]{getTransformObject(), oldSize});

            Mat4 currentLower = SGUtils.getTransform(lowerHandle.getTransformGroup());
            Mat4 currentUpper = SGUtils.getTransform(upperHandle.getTransformGroup());
            lowerT = currentLower.getTranslation();
            upperT = currentUpper.getTranslation();
            xDiff = new Vec3(upperT).scale(1f, 0f, 0f).distance(new Vec3(lowerT).scale(1f, 0f, 0f));
            yDiff = new Vec3(upperT).scale(0f, 1f, 0f).distance(new Vec3(lowerT).scale(0f, 1f, 0f));
            zDiff = new Vec3(upperT).scale(0f, 0f, 1f).distance(new Vec3(lowerT).scale(0f, 0f, 1f));
            Vec3 newSize = new Vec3(xDiff, yDiff, zDiff);

            log.log(Level.FINE, "Size of {0} after edit: {1}", new Object[]{getTransformObject(), newSize});

            // Set size
            Vec3 offset = new Vec3(newSize).sub_(oldSize).scale(0.5f, 0, 0.5f).absolute_();
            log.log(Level.FINER, "Offset to object center: {0}", offset);

            ignoreCallback = true;
            ((DimensionObject) po).setDimension(newSize);
            ignoreCallback = false;

            // Set offset direction: negative where a handle moved towards smaller x/z
            if (!(currentLower.getTranslation().x < originalLower.getTranslation().x) && !(currentUpper.getTranslation().x < originalUpper.getTranslation().x)) {
                offset.scale(1, 1, 1);
            } else {
                offset.scale(-1, 1, 1);
            }
            if (!(currentLower.getTranslation().z < originalLower.getTranslation().z) && !(currentUpper.getTranslation().z < originalUpper.getTranslation().z)) {
                offset.scale(1, 1, 1);
            } else {
                offset.scale(1, 1, -1);
            }

            log.log(Level.FINER, "Offset to object center (with direction): {0}", offset);

            // The object's rotation turns the offset into a direction along the object's own axes
            // before it is added to the full transform.
            Transform3D t3d = getTransformObject().getTransform().rotationTransform.get();
            // Apply object rotation
            Mat4 m4 = new Mat4(t3d);
            m4.transformAsVector(offset);

            log.log(Level.FINER, "Offset to object center (with direction + object rotation): {0}", offset);

            // Set position
            Mat4 oldT = new Mat4(getTransformObject().getTransform().transform.get());
            oldT.translate(offset);
            getTransformObject().getTransform().transform.set(oldT);
        }
    }

    @Override
    public void objectDimensionsChanged(LTComponent sender) {
        // Rebuilds only when the change did not come from adjustOffset and both editor and object
        // exist.
        if (!ignoreCallback && editor != null && transformObject != null) {
            editor.rebuildEditor(transformObject);
        }
    }
}
