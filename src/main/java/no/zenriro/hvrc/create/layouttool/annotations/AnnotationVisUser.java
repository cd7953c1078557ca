/*
 * Feeds scene data to a 3D annotation visualisation built over the shared AnnotationList. The
 * constructor hangs a dedicated BranchGroup under the viewer root and creates the visualisation
 * hidden. Per-annotation queries for a transform or a default position resolve the annotation's
 * target UUID to a TransformObject through a cache keyed by that UUID. refreshCache drops cached
 * objects that are no longer under the room, and clearCache empties it.
 */
package no.zenriro.hvrc.create.layouttool.annotations;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.viewer.MainViewer;
import no.zenriro.hvrc.utils.annotation.Annotation;
import no.zenriro.hvrc.utils.annotation.AnnotationList;
import no.zenriro.hvrc.utils.annotation.j3d.AnnotationVisualisation;
import no.zenriro.hvrc.utils.annotation.j3d.AnnotationVisualisationUser;
import no.zenriro.hvrc.utils.annotation.j3d.IconText3DAnnotationModel;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.hud.ViewTracker;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Canvas3D;
import org.jogamp.java3d.Transform3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.vecmath.Tuple3f;

public class AnnotationVisUser implements AnnotationVisualisationUser{
    private final AnnotationVisualisation vis;
    private final MainViewer viewer;
    private final ViewTracker viewTracker;
    /**
     * Container for annotation models; added under the viewer root in the constructor and handed
     * out by getAttachBG.
     */
    private final BranchGroup annotationBG = SGUtils.createBranchGroup();
    
    /**
     * Maps target UUID to object, possibly null; compound read-then-write steps also lock the map
     * explicitly.
     */
    private final Map<String, TransformObject> cache = Collections.synchronizedMap(new HashMap<>());

    public AnnotationVisUser(MainViewer viewer){
        this.viewer = viewer;
        viewer.getRootBG().addChild(annotationBG);
        viewTracker = new ViewTracker(viewer.getView(), viewer.getViewTransformGroup());
        vis = new AnnotationVisualisation(this, AnnotationList.getInstance());
        // Starts hidden; setVisible switches the annotations on.
        vis.setAnnotationsVisible(false);
    }
    
    public void clearCache(){
        synchronized(cache){
            cache.clear();
        }
    }
    
    public void refreshCache(){
        TransformObject roomTO = AddToSceneFactory.getRoomTO();
        synchronized(cache){
            // Keys are collected before removing, so the map is not changed while it is streamed.
            // Entries holding null are kept, while objects not descending from the room are
            // dropped.
            cache.entrySet().stream().filter(e -> e.getValue() != null && !e.getValue().isDescendant(roomTO)).map(Map.Entry::getKey).collect(Collectors.toList()).forEach(cache::remove);
        }
    }
    
    /**
     * On a miss, searches by UUID and caches the result even when it is null. A cached null reads
     * as a miss, so an unknown id is searched again on every call.
     */
    private TransformObject getTransformObject(Annotation annotation) {
        TransformObject result = null;
        if(annotation != null){
            synchronized(cache){
                result = cache.get(annotation.getTargetId());
                if(result == null){
                    result = AddToSceneFactory.searchForUUID(annotation.getTargetId());
                    cache.put(annotation.getTargetId(), result);
                }
            }
        }
        return result;
    }
    
    @Override public Canvas3D getCanvas() {
        return viewer.getCanvas3D();
    }

    @Override public TransformGroup getViewTG() {
        return viewer.getViewTransformGroup();
    }

    @Override public ViewTracker getViewTracker() {
        return viewTracker;
    }

    @Override public BranchGroup getAttachBG() {
        return annotationBG;
    }

    /**
     * Copies the target's world transform into a fresh Mat4; for a missing target or the room, the
     * fresh Mat4 is returned unchanged.
     */
    @Override public Transform3D getTransform(Annotation annotation) {
        Mat4 transform3D = new Mat4();
        TransformObject to = getTransformObject(annotation);
        
        if (to != null && !to.getType().equals(TransformObject.ObjectType.ROOM)) {
            Mat4 worldTransform = to.getTransform().getWorldTransform();
            transform3D.set(worldTransform);
        }

        return transform3D;
    }

    @Override public BranchGroup createModel(Annotation annotation) {
        return new IconText3DAnnotationModel(annotation);
    }

    /**
     * Returns the target's bounding-box centre, or null for a missing target, the room, or a
     * centre with any non-finite coordinate, for example an x of NaN.
     */
    @Override public Tuple3f getDefaultTargetPosition(Annotation annotation) {
        Tuple3f targetPos = null;
        TransformObject to = getTransformObject(annotation);
        
        if (to != null && !to.getType().equals(TransformObject.ObjectType.ROOM)) {
            BBox bbCurrent = to.getBoundingBox();
            Tuple3f bbCenter = bbCurrent.getCenter();

            if (bbCenter != null && //safety checks for broken data...
                    Float.isFinite(bbCenter.x) &&
                    Float.isFinite(bbCenter.y) &&
                    Float.isFinite(bbCenter.z)) {
                targetPos = bbCenter;
            }
        }

        return targetPos;
    }

    public void setVisible(boolean visible) {
        vis.setAnnotationsVisible(visible);
    }
}
