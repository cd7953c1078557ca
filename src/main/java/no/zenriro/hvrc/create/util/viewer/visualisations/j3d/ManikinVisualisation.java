/*
 * Presents a manikin NeoObject as a visualisation by acting directly on its simulation object's
 * transform instead of owning scene nodes. Visibility is the transform's visible property.
 * Registered annotations are shown only when annotation display is enabled in VisualisationUtils
 * and the manikin is visible. Hiding also asks the world's ManikinSystem to hide the manikin.
 * destroy() hides it and then removes it from that system. Location and scale edit the world
 * transform, and rotation is not supported.
 */
package no.zenriro.hvrc.create.util.viewer.visualisations.j3d;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinInfo;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinInfoComponent;
import no.zenriro.hvrc.create.util.viewer.manikin.ManikinSystem;
import no.zenriro.hvrc.create.util.viewer.visualisations.NeoVisualisation;
import no.zenriro.hvrc.create.util.viewer.visualisations.VisualAnnotation;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.core.World;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;

public class ManikinVisualisation implements NeoVisualisation, VisualAnnotation {

    public NeoObject neoObject;

    /**
     * Annotations added through addVisualAnnotation. They are shown and hidden together with the
     * manikin.
     */
    private final List<NeoVisualisation> annotations = new ArrayList<NeoVisualisation>();

    private boolean destroyed = false;

    public ManikinVisualisation(NeoObject neoObject) {
        this.neoObject = neoObject;
    }

    @Override
    public void setVisible(boolean visible) {
        // Only hiding informs the ManikinSystem. Showing does not tell the system anything.
        if (!visible) {
            hideFromSystem();
        }
        setSimObjVisible(visible);
    }

    private void setSimObjVisible(boolean visible) {
        neoObject.getSimulationObject().getTransform().visible.set(visible);
        // Hiding always hides the annotations. Showing reveals them only when annotation display
        // is enabled.
        setAnnotationsVisible(VisualisationUtils.isAnnotateVisualisations() && visible);
    }

    private void hideFromSystem() {
        final ManikinSystem manikinSystem = getManikinSystem();
        if (manikinSystem != null) {
            manikinSystem.hideManikinFromSystem(this.neoObject);
        }
    }

    /**
     * Yields null when the object has no world. Callers check for null before using the system.
     */
    private ManikinSystem getManikinSystem() {
        final World world = neoObject.getSimulationObject().getWorld();
        ManikinSystem manikinSystem = null;
        if (world != null) {
            manikinSystem = world.getSystem(ManikinSystem.class);
        }
        return manikinSystem;
    }

    @Override
    public void setStatus(Rule.Status status) {
    }

    private void removeFromSystem() {
        ManikinSystem manikinSystem = getManikinSystem();
        if (manikinSystem != null) {
            manikinSystem.removeManikinFromSystem(this.neoObject);
        }
    }

    @Override
    public void setTransform(Transform3D... transform3D) {
        // Only the first transform is used, and it is set as the world transform.
        neoObject.getSimulationObject().getTransform().setWorldTransform(transform3D[0]);
    }

    @Override
    public void setLocation(Vec3... vec3s) {
        SimulationObject simObj = neoObject.getSimulationObject();
        // Read, modify, write: the world transform keeps its rotation and scale, and only its
        // translation becomes the first vector.
        Mat4 mat = simObj.getTransform().getWorldTransform();
        mat.setTranslation(vec3s[0]);
        simObj.getTransform().setWorldTransform(mat);
    }

    @Override
    public void setScale(Vec3... vec3s) {
        SimulationObject simObj = neoObject.getSimulationObject();
        Mat4 mat = simObj.getTransform().getWorldTransform();
        // Same pattern as setLocation, but it replaces the scale.
        mat.setScale(vec3s[0]);
        simObj.getTransform().setWorldTransform(mat);
    }

    @Override
    public void setRotation(Vec3... vec3s) {
        System.err.println("Not supported yet.");
    }

    @Override
    public Mat4 getTransform() {
        // Built from the local transform, while the setters work on the world transform.
        // getWorldTransform returns the world one.
        return new Mat4(neoObject.getSimulationObject().getTransform().localTransform.get());
    }

    @Override
    public BranchGroup getBranchGroup() {
        // The scene group returned is the root of the object's transform.
        return neoObject.getSimulationObject().getTransform().getRoot();
    }

    @Override
    public BBox getBBox() {
        return neoObject.getBoundingBoxWorld();
    }

    @Override
    public void destroy() {

        // The object and its annotations are hidden before the manikin is removed from the system.
        // hideFromSystem is not called here.
        destroyed = true;

        setSimObjVisible(false);
        removeFromSystem();
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    public Mat4 getWorldTransform() {
        return neoObject.getSimulationObject().getTransform().getWorldTransform();
    }

    /**
     * Without a ManikinInfoComponent, the dummy info is returned instead.
     */
    public ManikinInfo getManikinInfo() {
        ManikinInfoComponent manikinInfoComponent = neoObject.getSimulationObject().getComponent(ManikinInfoComponent.class);
        if (manikinInfoComponent != null) {
            return manikinInfoComponent.manikinInfo.get();
        } else {
            return ManikinInfo.getDummy();
        }
    }

    @Override
    public void addVisualAnnotation(NeoVisualisation compositeVisualisationElement) {
        annotations.add(compositeVisualisationElement);
    }

    @Override
    public void setAnnotationsVisible(boolean visible) {
        // The call is forwarded to neoObject when it is itself a VisualAnnotation, and then to
        // every registered annotation.
        if (neoObject instanceof VisualAnnotation) {
            ((VisualAnnotation) neoObject).setAnnotationsVisible(visible);
        }

        for (NeoVisualisation annotation : annotations) {
            annotation.setVisible(visible);
        }
    }

}
