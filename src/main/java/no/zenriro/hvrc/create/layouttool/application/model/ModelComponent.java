/*
 * Keeps a loaded 3D scene under a private branch group that is hung into the owner's
 * TransformComponent content. Setting the url property loads the file through AddToSceneFactory
 * and hands it to replaceModel, which swaps the scene graph, refills namedObjects and notifies
 * dimension listeners. setScene installs an already loaded scene and uses the skipUrlLoad flag to
 * suppress that reload. The static helpers prepare shape appearances so their line and polygon
 * settings can be changed later.
 */
package no.zenriro.hvrc.create.layouttool.application.model;

import java.beans.PropertyChangeEvent;
import java.util.HashMap;
import java.util.Map;

import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.util.viewer.UniqueIdFactory;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.LineAttributes;
import org.jogamp.java3d.PolygonAttributes;
import org.jogamp.java3d.Shape3D;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.Scene;

/**
 * Component holding a model together with functionality for maintaining the
 * state in accordance with a model URL property.
 *
 *
 */
public class ModelComponent extends LTComponent {

    /**
     * Get the URL of the model.
     */
    public final Property<String> url = addObjectProperty("url", "");
    /**
     * Get the named objects (appearances, textures etc.) associated with the
     * model. The hashmap is cleared and refilled whenever the model is
     * replaced.
     */
    public final HashMap<String, Object> namedObjects = new HashMap<>();
    /**
     * Stable attachment point: update moves this node to the current owner and replaceModel swaps
     * only its children, so the node itself survives model changes.
     */
    private final BranchGroup root = SGUtils.createBranchGroup();
    private boolean skipUrlLoad = false;
    public static final float WIREFRAME_LINE_WIDTH = 0.5f;

    @Override
    public void update() {
        // Detaching first keeps the root from having two parents when the owner changes; with a
        // null owner the model simply stays unattached.
        root.detach();
        if (transformObject != null) {
            transformObject.getComponent(TransformComponent.class).getContent().addChild(root);
        }
    }

    protected void ownerPropertyChange(PropertyChangeEvent evt) {
        // Reacts only to url changes; while setScene runs the flag is true, so the url change it
        // makes does not load the file a second time.
        if (evt.getSource() == this.url && !skipUrlLoad) {
            replaceModel(AddToSceneFactory.load(url.get()));
        }
    }

    public void setScene(Scene s, String url) {
        skipUrlLoad = true;
        this.url.set(url);
        replaceModel(s);
        skipUrlLoad = false;
    }

    /**
     * A null scene still clears the old model and the named objects, but sends no dimension
     * notification.
     */
    private void replaceModel(Scene s) {
        root.removeAllChildren();
        namedObjects.clear();
        if (s != null) {
            namedObjects.putAll(s.getNamedObjects());
            BranchGroup sg = s.getSceneGroup();
            
            // Capabilities are set before insertion, because a live Java 3D node cannot have its
            // capability bits changed; the transform write bit lets nested transforms be edited
            // afterwards.
            sg.setCapability(BranchGroup.ALLOW_DETACH);
            sg.setCapability(BranchGroup.ALLOW_CHILDREN_EXTEND);
            sg.setCapability(BranchGroup.ALLOW_CHILDREN_WRITE);
            TransformGroup[] tgs = SGUtils.getNodesByType(sg, TransformGroup.class);
            for (TransformGroup tg : tgs) {
                tg.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
            }
            
            SGUtils.insertChildLive(root, sg, 0);
            //Notifikuj zmiane wymiarow
            TransformObject.notifyDimensionsChanged(this);
        }
    }

    public static void enableWireframe(Shape3D[] shapes) {
        enableWireframe(shapes, WIREFRAME_LINE_WIDTH);
    }

    public static void enableWireframe(Shape3D[] shapes, float lineWidth) {
        final LineAttributes linesetting = new LineAttributes();
        linesetting.setLineWidth(lineWidth);

        for (Shape3D shape : shapes) {
            final Appearance appearance = shape.getAppearance();
            if (appearance != null) {
                // Only existing appearances are touched; an existing LineAttributes is kept, and
                // polygon mode and face culling are made writable so they can be switched later.
                appearance.setCapability(Appearance.ALLOW_POLYGON_ATTRIBUTES_WRITE);
                if (appearance.getLineAttributes() == null) {
                    appearance.setLineAttributes(linesetting);
                }
                if (appearance.getPolygonAttributes() != null) {
                    appearance.getPolygonAttributes().setCapability(PolygonAttributes.ALLOW_MODE_WRITE);
                    appearance.getPolygonAttributes().setCapability(PolygonAttributes.ALLOW_CULL_FACE_WRITE);
                }
            }
        }
    }

    public BranchGroup getModelRoot() {
        return root;
    }

    public HashMap<String, Object> getFlavoredNamedObjects() {
        // Prefixes every key with the legalised object name taken from the url; for example, if
        // that name is chair, the key wood becomes chair_wood.
        String objName = UniqueIdFactory.legaliseName(AddToSceneFactory.extractObjectName(url.get()));
        HashMap<String, Object> retval = new HashMap<>();
        for (Map.Entry<String, Object> e : namedObjects.entrySet()) {
            retval.put(objName + "_" + e.getKey(), e.getValue());
        }
        return retval;
    }
}
