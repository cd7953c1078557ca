/*
 * Wraps a ParametricObject as a layout-tool component that stores only the object's class name as
 * its own property and mirrors the object's properties as dynamic, bound properties. A change to
 * className that reaches ownerPropertyChange discards the old bindings and rebuilds them through
 * addDynamicPropertyFields. That method creates the object by reflection when none is stored, and
 * falls back to an UnknownParametricObject when the class cannot be loaded. Edits to a bound copy
 * are pushed back to the object through notificationMap. For objects that expose dimensions or
 * points, a listener tells TransformObject when their extent changes. update hangs the object's
 * scene graph, drawn as wireframe, under the transform's content node.
 */
package no.zenriro.hvrc.create.layouttool.parametric;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.layouttool.application.model.LTComponent;
import no.zenriro.hvrc.create.layouttool.application.model.ModelComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformComponent;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.util.parametric.neoparametric.DimensionObject;
import no.zenriro.hvrc.create.util.parametric.neoparametric.ParametricObject;
import no.zenriro.hvrc.create.util.parametric.neoparametric.SetPoints;
import no.zenriro.hvrc.create.util.parametric.neoparametric.UnknownParametricObject;
import no.zenriro.hvrc.create.util.parametric.room.POWall;
import no.zenriro.hvrc.create.util.viewer.archive.ArchiveLoader;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Shape3D;

public class ParametricObjectComponent extends LTComponent {
    private static final Logger log = Logger.getLogger(ParametricObjectComponent.class.getName());

    /**
     * The default "null" string is treated like an empty name: ownerPropertyChange builds no
     * dynamic properties for it, whatever its case.
     */
    public final Property<String> className = addObjectProperty("ClassName", "null");

    private ParametricObject parametricObject = null;
    /**
     * Holds the component-side copies made by addPropertyBinding; notificationMap maps each copy
     * back to the object's own property, so edits can be forwarded.
     */
    private final ArrayList<Property> dynamicProperties = new ArrayList<>();
    private final Map<Property, Property> notificationMap = new HashMap<>();


    public ParametricObjectComponent() {
        super();
    }

    /**
     * po must not be null, since po.getClass() is called. className is set last so the rebuild it
     * triggers sees the new object already stored and skips reflective creation. If the class name
     * does not change, the dynamic properties are rebuilt here directly.
     */
    public void setParametricObject(ParametricObject po) {
        // The old object's scene node is detached first so its geometry does not stay under the
        // transform content after it is replaced.
        if (parametricObject != null)
            parametricObject.getObject().detach();
        parametricObject = po;
        setArchive(po);
        // Geometry is attached before the bindings are rebuilt, so the scene already shows the new
        // object when property listeners start firing.
        update();
        // For example, replacing one POBox with another leaves className unchanged, so no change
        // event arrives and the bindings must be rebuilt here.
        if (po.getClass().getName().equals(className.get())) {
            clearDynamicPropertyFields();
            addDynamicPropertyFields();
        } else {
            className.set(po.getClass().getName());
        }
    }

    private void setArchive(ParametricObject po) {
        if (po instanceof ArchiveLoader.SupportsArchiveLoader) {
            ((ArchiveLoader.SupportsArchiveLoader) po).setArchiveLoader(AddToSceneFactory.archiveLoader);
        }
    }

    public ParametricObject getParametricObject() {
        return parametricObject;
    }

    /**
     * The equality check stops a set that keeps the same name from discarding bindings. Both
     * "null" and "" leave the component with no dynamic properties.
     */
    public void ownerPropertyChange(PropertyChangeEvent evt) {
        if (evt.getSource() == className &&
                !evt.getNewValue().equals(evt.getOldValue())) {
            clearDynamicPropertyFields();
            if (!className.get().equalsIgnoreCase("null") &&
                    !className.get().equals(""))
                addDynamicPropertyFields();
        }
        //if known dynamic property changed we need to update the parametricobject
        Property p = getProperty(evt.getPropertyName());
        if (notificationMap.containsKey(p)) {
            notificationMap.get(p).forceSet(p.get());
        }
    }

    private void clearDynamicPropertyFields() {
        for (Property pd : dynamicProperties)
            publicFields.remove(pd);
        dynamicProperties.clear();
        notificationMap.clear();
    }

    private void addDynamicPropertyFields() {
        // An object is only missing when the component was filled from a stored class name;
        // setParametricObject always stores the object before the rebuild.
        if (parametricObject == null) {
            try {
                parametricObject = (ParametricObject) Class.forName(className.get(), true,
                        getClass().getClassLoader()).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                // Release builds print only the simple name: "a.b.POBox" gives "POBox". A name
                // without a dot gives index -1 + 1 = 0, so the whole name is printed.
                if (CREATEVersion.DEBUG)
                    System.out.println("ParametricObjectComponent: Unknown parametric object class '" + className.get() + "' - creating placeholder (properties preserved in component)");
                else
                    System.out.println("Unknown parametric object found and preserved (" + className.get().substring(className.get().lastIndexOf('.') + 1) + ")");
                // Instead of returning null, create an UnknownParametricObject to preserve
                // properties in the component for later save/restore
                parametricObject = new UnknownParametricObject(className.get());
            }
        }

        // Objects that are not DefaultPropertyOwner get no bindings at all.
        if (parametricObject != null
                && parametricObject instanceof DefaultPropertyOwner) {
            // Skip dynamic property bindings for unknown objects - their properties
            // are already preserved in the LTComponent itself
            if (parametricObject instanceof UnknownParametricObject) {
                log.fine("Skipping dynamic property bindings for UnknownParametricObject - properties preserved in component");
                return;
            }

            // The listener stays a no-op and is only attached when the object reports dimensions
            // or points.
            boolean needUpdateNotification = false;
            PropertyChangeListener pcl = event -> {
            };

            if (parametricObject instanceof DimensionObject) {
                needUpdateNotification = true;
                // A copy, so the comparison is against the last notified size and not against the
                // object's live vector. Going from (1,1,1) to (2,1,1) notifies once, and a later
                // event with the same size notifies nothing.
                final Vec3 snapshot = new Vec3(((DimensionObject) parametricObject).getDimension());
                pcl = event -> {
                    final Vec3 currentDim = ((DimensionObject) parametricObject).getDimension();
                    if (!currentDim.equals(snapshot)) {
                        TransformObject.notifyDimensionsChanged(ParametricObjectComponent.this);
                        snapshot.set(currentDim);
                    }
                };
            } else if (parametricObject instanceof SetPoints) {
                needUpdateNotification = true;
                final List<Vec3> l = new ArrayList<Vec3>();
                l.addAll(Arrays.asList(((SetPoints) parametricObject).getPoints()));
                pcl = event -> {
                    final Vec3[] currentPoints = ((SetPoints) parametricObject).getPoints();
                    if (currentPoints != null &&
                            (l.size() != currentPoints.length || !isEqual(currentPoints, l.toArray(new Vec3[l.size()])))) {
                        TransformObject.notifyDimensionsChanged(ParametricObjectComponent.this);
                        l.clear();
                        l.addAll(Arrays.asList(currentPoints));
                    }
                };
            }

            // Needed again here because an object made by reflection never went through
            // setParametricObject.
            setArchive(parametricObject);

            for (Iterator iterator = ((DefaultPropertyOwner) parametricObject).iterator(); iterator.hasNext(); ) {
                Property po = (Property) iterator.next();
                if (needUpdateNotification) {
                    // One shared listener goes on every property, so any property edit re-checks
                    // the size or points.
                    po.addListener(pcl);
                }

                Property npo = addPropertyBinding(po);
                dynamicProperties.add(npo);
                notificationMap.put(npo, po);
            }
        }
    }

    /**
     * Equality depends on order, so the same points in a different order count as a change.
     */
    private static boolean isEqual(Vec3[] v1, Vec3[] v2) {
        if (v1.length != v2.length)
            return false;
        for (int i = 0; i < v1.length; i++)
            if (!v1[i].equals(v2[i]))
                return false;
        return true;
    }

    /**
     * Returns a copy, so callers cannot add or remove bindings from the internal list.
     */
    public List<Property> getDynamicProperties() {
        return new ArrayList<>(dynamicProperties);
    }

    /**
     * Detaching first makes repeated calls safe from adding the node twice. Without a transform
     * object, the object stays detached until update is called again.
     */
    public void update() {
        // remove potential previous children
        if (parametricObject != null)
            parametricObject.getObject().detach();
        if (getTransformObject() != null && parametricObject != null) {
            Shape3D[] shapes = SGUtils.getNodesByType(parametricObject.getObject(),
                    Shape3D.class);
            float width = 0.5f;
            // Walls get wireframe lines five times wider than other objects: 2.5 against 0.5.
            if (parametricObject instanceof POWall) {
                width = 2.5f;
            }
            ModelComponent.enableWireframe(shapes, width);
            transformObject.getComponent(TransformComponent.class).getContent()
                    .addChild(parametricObject.getObject());
        }
    }

    /**
     * Debug dump: the object, the stored class name, the object's own properties, then the bound
     * copies, between dashed lines.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("------\n");
        sb.append(this.getClass().getSimpleName());
        sb.append("\n");
        sb.append(parametricObject);
        sb.append("\n");
        sb.append(className.get());
        sb.append("\n");

        sb.append("Properties of PO:\n");

        if (parametricObject instanceof DefaultPropertyOwner) {
            for (Iterator iterator = ((DefaultPropertyOwner) parametricObject).iterator(); iterator.hasNext(); ) {
                Property p = (Property) iterator.next();
                sb.append(p);
                sb.append("\n");
            }
        }

        sb.append("Dynamic Properties of POComp:\n");

        for (Property p : dynamicProperties) {
            sb.append(p);
            sb.append("\n");
        }

        sb.append("------\n");

        return sb.toString();
    }
}
