/*
 * Abstract base for shields whose shape is a CSG tree supplied by subclasses through getCsgNode.
 * The tree is drawn by a BSP-based visualisation whose content is attached to the object's
 * transform while in the world. That drawing is rebuilt on quality changes or updateModel. For the
 * calculation, createShield turns the tree into a solid model, derives segment and bounding-box
 * data, and passes them with the world matrix. The per-frame update keeps the tree's world matrix
 * current and reports new scene content.
 */
package no.zenriro.hvrc.vreng.radiation;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.rad.calc.intersect.csg.SegmentsProducer;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.AABBCreator;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.CsgNodeToNode;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Node;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.SegmentsCreator;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableCsgShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableShield;
import no.zenriro.hvrc.utils.csg.CsgIO;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.csg.CsgOperation;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.vreng.core.ContentGroup;
import no.zenriro.hvrc.vreng.csg.j3d.BspCsgVisualisation;
import no.zenriro.hvrc.vreng.csg.j3d.CsgVisualisation;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.sg.Transform;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Material;
import org.jogamp.vecmath.Color3f;

@I18N
public abstract class CsgShield extends Shield {
    /**
     * XML text of a default CsgOperation, for subclasses that need an initial definition.
     */
    protected static final String DEFAULT_DEFINITION = CsgIO.toXml(new CsgOperation()).toString();
    public final Property<CsgVisualisation.Quality> quality;
    private final CsgVisualisation csgVisualisation = new BspCsgVisualisation(colorApp(getMaterialColor()));
    private final ContentGroup content = new ContentGroup(this, csgVisualisation.getBG());
    /**
     * Last seen change stamp of the transform path; -1 makes the first update copy the world
     * matrix.
     */
    private long lastChangeToPath = -1;

    public CsgShield() {
        quality = addObjectProperty("Quality", CsgVisualisation.Quality.MEDIUM);

    }

    @Override
    public ImmutableShield createShield() {
        Mat4 localToWorld = getSimulationObject().getComponent(Transform.class).getWorldTransform();
        // Converted with an identity matrix, so segments stay in local space and only the bounding
        // box is moved to world space below.
        Node node = CsgNodeToNode.toNode(getCsgNode(), new Mat4());
        SegmentsProducer segmentsProducer = SegmentsCreator.createSegmentsProducer(node);
        BBox bbox = AABBCreator.createAABB(node);
        bbox.transform(localToWorld);
        return new ImmutableCsgShield(material.get(), useBuildup.get(), segmentsProducer, bbox, localToWorld.getMatrix4f());
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Material changes only recolour the existing visual, while quality changes rebuild it.
        if(evt.getSource() == material) {
            applyColor();
        } else if(evt.getSource() == quality) {
            updateModel();
        }
    }

    private void applyColor() {
        csgVisualisation.setAppearance(colorApp(getMaterialColor()));
    }

    @EventMethod(runInEditor = true)
    public void update(float elapsedSeconds) {
        // The world matrix is copied into the tree only when the transform path changed since the
        // last copy.
        if(getTransform().getLastChangeToPath() > lastChangeToPath) {
            lastChangeToPath = getTransform().getLastChangeToPath();
            getCsgNode().rootLocalToWorld.set(getTransform().getWorldTransform());
        }
        // When the visualisation reports a change, listeners are told the scene content changed.
        if (csgVisualisation.update()) {
            notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
        }
    }

    public abstract CsgNode getCsgNode();

    @Override
    public void updateModel() {
        // A deep clone is handed over, so later edits to the subclass's tree do not reach the
        // visualisation directly.
        csgVisualisation.set(getCsgNode().createDeepClone(), quality.get());
    }

    //todo is duplicate code somewhere
    public static Appearance colorApp(Color3f color) {
        Material material = new Material();
        // Allows the diffuse colour to be set after the appearance is live.
        material.setCapability(Material.ALLOW_COMPONENT_WRITE);
        material.setDiffuseColor(color);
        Appearance app = new Appearance();
        app.setMaterial(material);
        return app;
    }

    @Override
    protected void attachedToWorld() {
        super.attachedToWorld();
        getSimulationObject().getTransform().addContent(content);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }

    @Override
    protected void willBeDetachedFromWorld() {
        super.willBeDetachedFromWorld();
        getSimulationObject().getTransform().removeContent(content);
        notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
    }
}
