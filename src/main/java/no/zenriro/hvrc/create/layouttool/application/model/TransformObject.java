/*
 * Models one layout object as a list of LTComponent instances around a TransformComponent that is
 * added first in the constructor, can never be removed and is deleted last. Class-based lookups
 * match subclasses as well. Adding or removing a component notifies the other components through
 * componentAdded and componentRemoved. Hierarchy, visibility, locks and scene nodes are forwarded
 * to the TransformComponent, while selection, editing, moving and the cached bounding box live
 * here. The last XML change is stored for undo and handed out as a reparsed copy.
 */
package no.zenriro.hvrc.create.layouttool.application.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.core.about.CREATEVersion;
import no.zenriro.hvrc.create.layouttool.layout.input.editor.component.EditorComponent;
import no.zenriro.hvrc.create.layouttool.layout.picking.linking.LinkComponent;
import no.zenriro.hvrc.create.layouttool.room.WallGroupComponent;
import no.zenriro.hvrc.create.layouttool.undo.xml.UndoHandler;
import no.zenriro.hvrc.create.layouttool.undo.xml.XMLChange;
import no.zenriro.hvrc.create.util.viewer.UniqueIdFactory;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.utils.xml.XMLElement;

import org.jogamp.java3d.BoundingBox;
import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.Transform3D;

/**
 * Main model object linking all its possible assigned component.
 */

public class TransformObject implements Iterable<LTComponent>, XMLChange {

    private final static Logger log = Logger.getLogger(TransformObject.class.getName());

    /**
     * Created together with the object and registered as its first component.
     */
    public final TransformComponent transform = new TransformComponent(); // the core coordinate transform

    /**
     * Components in the order they were added; delete walks them in reverse.
     */
    private List<LTComponent> components = new ArrayList<>();

    /**
     * Fixed at construction. TransformComponent writes it into a child's parent property, and
     * AddToSceneFactory.searchForUUID resolves it back to the object.
     */
    private final String uuid;

    public enum ObjectType {
        GROUP, PARAMETRIC, WALL, WALL_GROUP, CR_OBJECT, ROOM, FLOOR, CEILING, TEMPORARY;

        /**
         * True when this constant equals any argument; with no arguments the result is false.
         */
        public boolean isTypeAnyOf(ObjectType... types) {
            for (ObjectType type : types)
                if (this == type)
                    return true;
            return false;
        }
    }

    /**
     * Decides which subtree getBoundingBox measures and whether the result is cached.
     */
    private ObjectType currentType = ObjectType.CR_OBJECT;

    /**
     * Used only for CR_OBJECT: measured from the content on the first request and reused after
     * that.
     */
    private BoundingBox boundingBox;

    private boolean selected, editable;

    /**
     * This object's own flag; isMoving also reports true while any ancestor is moving.
     */
    private boolean moving = false;

    /**
     * A link to the change that originated from a user interaction with this object
     */
    private XMLElement change = null;

    public TransformObject(ObjectType type) {
        this(type, UUIDHandler.getUUID());
    }

    public TransformObject(ObjectType type, String uuid) {
        this.uuid = uuid;
        this.currentType = type;
        // The transform becomes the first entry in components, ahead of anything added later.
        addComponent(transform);
    }

    public String getUUID() {
        return uuid;
    }

    /**
     * Writes the name into the transform's property. Only while no change is stored does it fetch
     * an XML change from UndoHandler.
     */
    public void setName(String name) {
        transform.transformObject_.set(name);
        if (change == null)
            change = UndoHandler.getXMLChange(this);
    }

    public String getName() {
        return transform.transformObject_.get();
    }

    /**
     * Creates the component through its no-argument constructor. If construction or addComponent
     * throws, the stack trace is printed only in debug builds and null is returned, since
     * cast(null) is null.
     */
    public <T extends LTComponent> T addComponent(Class<T> componentClass) {
        LTComponent c = null;
        try {
            c = componentClass.getDeclaredConstructor().newInstance();
            addComponent(c);
        } catch (Exception e) {
            if (CREATEVersion.DEBUG)
                e.printStackTrace();
        }
        return componentClass.cast(c);
    }

    /**
     * A component may belong to only one object; otherwise IllegalArgumentException is thrown. The
     * owner is set before the other components hear componentAdded, and the new component is not
     * told about the components already present.
     */
    public void addComponent(LTComponent component) {
        if (component.getTransformObject() != null)
            throw new IllegalArgumentException("Component already has a parent! (" + component.getClass() + ")");
        components.add(component);
        component.setTransformObject(this);
        components.stream()
                .filter(c -> c != component)
                .forEach(c -> c.componentAdded(component));
    }

    /**
     * Returns false for a component this object does not own and for the core transform. The owner
     * is cleared before the list removal, and the remaining components hear componentRemoved
     * afterwards.
     */
    public boolean removeComponent(LTComponent component) {
        if (!components.contains(component) || component == transform) // only if he owns this component! (do not remove own transform)
            return false;
        component.setTransformObject(null);
        boolean result = components.remove(component);
        components.stream()
                .filter(c -> c != component)
                .forEach(c -> c.componentRemoved(component));
        return result;
    }

    /**
     * Removes only the first match in component order, subclasses included.
     */
    public <T extends LTComponent> boolean removeComponent(Class<T> componentClass) {
        LTComponent component = null;
        for (LTComponent c : this)
            if (componentClass.isAssignableFrom(c.getClass())) {
                component = c;
                break;
            }
        return component != null && removeComponent(component);
    }

    /**
     * True only if at least one component matched and every removal succeeded. Because the core
     * transform is always refused, removeAllComponents(LTComponent.class) returns false even
     * though it removes every other component.
     */
    public <T extends LTComponent> boolean removeAllComponents(Class<T> componentClass) {
        List<LTComponent> remove = new ArrayList<>();
        for (LTComponent c : this)
            if (componentClass.isAssignableFrom(c.getClass()))
                remove.add(c);

        boolean result = !remove.isEmpty();
        for (LTComponent component : remove)
            result &= removeComponent(component);

        return result;
    }

    /**
     * Returns the first match in component order, so asking for LTComponent.class returns the
     * TransformComponent.
     */
    public <T extends LTComponent> T getComponent(Class<T> componentClass) {
        for (LTComponent c : this)
            if (componentClass.isAssignableFrom(c.getClass()))
                return componentClass.cast(c);
        return null;
    }

    public <T extends LTComponent> List<T> getComponents(Class<T> componentClass) {
        List<T> list = new ArrayList<>();
        for (LTComponent c : this)
            if (componentClass.isAssignableFrom(c.getClass()))
                list.add(componentClass.cast(c));
        return list;
    }

    public <T extends LTComponent> boolean hasComponent(Class<T> componentClass) {
        for (LTComponent c : this)
            if (componentClass.isAssignableFrom(c.getClass()))
                return true;
        return false;
    }

    public boolean hasComponent(LTComponent component) {
        return components.contains(component);
    }

    public BranchGroup getRoot() {
        return transform.getRoot();
    }

    public ObjectType getType() {
        return currentType;
    }

    public void setType(ObjectType type) {
        currentType = type;
    }

    public BranchGroup getScene() {
        return transform.getChildrenBG();
    }

    public boolean addChildObj(TransformObject child) {
        return transform.addChild(child);
    }

    public TransformComponent getTransform() {
        return transform;
    }

    public void setTransform(Transform3D transform) {
        this.transform.transform.forceSet(transform);
    }

    public void setRotationTransform(Transform3D transform) {
        this.transform.rotationTransform.set(transform);
    }

    public TransformObject getParentTransformObject() {
        return transform.getParentTransformObject();
    }

    /**
     * Visible drives visibleSwitch, so hiding removes the content, the visualisation group and the
     * child objects from view together.
     */
    public void hide(boolean hidden) {
        log.log(Level.FINE, "{0}", (hidden ? "Hide" : "Show"));
        transform.visible.set(!hidden);
    }

    /**
     * CR_OBJECT measures its content once and then reuses the result. GROUP objects and objects
     * with a WallGroupComponent measure the children group, and every other type measures the
     * content afresh. Each call wraps the result in a new BBox.
     */
    public BBox getBoundingBox() {
        BoundingBox boundingBox;
        if (currentType == ObjectType.CR_OBJECT) {
            if (this.boundingBox == null)
                this.boundingBox = BoundingBoxHelper.getBoundingBox(transform.getContent());
            boundingBox = this.boundingBox;
        } else if (currentType == ObjectType.GROUP || hasComponent(WallGroupComponent.class))
            boundingBox = BoundingBoxHelper.getBoundingBox(transform.getChildrenBG());
        else
            boundingBox = BoundingBoxHelper.getBoundingBox(transform.getContent());
        return new BBox(boundingBox);
    }

    public TransformObject[] getChildrenList() {
        return transform.getChildren();
    }

    /**
     * Deselecting also turns editing off, which removes the EditorComponent.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
        if (!selected)
            setEditable(selected);
    }

    public boolean isSelected() {
        return selected;
    }

    @Override
    public String toString() {
        return getName();
    }

    public boolean isLinked() {
        return hasComponent(LinkComponent.class);
    }

    public boolean isVisible() {
        return transform.visible.get();
    }

    public void setRotationLock(boolean locked) {
        log.log(Level.FINE, "{0} rotation is {1}", new Object[]{this, (locked ? "locked" : "free")});
        transform.rotationLock.set(locked);
    }

    public boolean isRotationLocked() {
        return transform.rotationLock.get();
    }

    public void setPositionLock(boolean locked) {
        log.log(Level.FINE, "{0} position is {1}", new Object[]{this, (locked ? "locked" : "free")});
        transform.positionLock.set(locked);
    }

    public boolean isPositionLocked() {
        return transform.positionLock.get();
    }

    /**
     * Turning editing on adds an EditorComponent only if none exists. If that component has no
     * editor, the nested call turns editing off again and removes it.
     */
    public void setEditable(boolean editable) {
        log.log(Level.FINE, "{0} is {1}editable", new Object[]{this, (editable ? "" : "not ")});
        this.editable = editable;
        if (!editable)
            removeComponent(EditorComponent.class);
        else if (getComponent(EditorComponent.class) == null) {
            // Not editable if no editor could be created
            if (addComponent(EditorComponent.class).getEditor() == null)
                setEditable(false);
        }
    }

    public void setMoving(boolean moving) {
        log.log(Level.FINE, "{0} is {1}moving", new Object[]{this, (moving ? "" : "not ")});
        this.moving = moving;
    }

    /**
     * Decorated means a SelectionVisualisation is attached and its visible property is true.
     */
    public boolean isDecorated() {
        SelectionVisualisation sv = getComponent(SelectionVisualisation.class);
        return sv != null && sv.visible.get();
    }

    /**
     * Walks up the parents until one is moving; for example, a child of a moving group reports
     * true while its own flag is false.
     */
    public boolean isMoving() {
        boolean moving = this.moving;
        if (!moving) {
            TransformObject parent = getParentTransformObject();
            if (parent != null)
                moving = parent.isMoving();
        }
        return moving;
    }

    public boolean isEditable() {
        return editable;
    }

    @Override
    public Iterator<LTComponent> iterator() {
        return new ArrayList<>(components).iterator(); // Iterate over a copy such that we can remove items while iterating
    }

    public BranchGroup getVisualisationBG() {
        return getTransform().getVisBG();
    }

    public void setVisualisationBGVisible(boolean visible) {
        getTransform().setVisBGVisible(visible);
    }

    @Override
    public void setLastXMLChange(XMLElement change) {
        this.change = change;
    }

    /**
     * Returns a deep copy: the stored element is written out as text, parsed again, and its first
     * child is taken. When no change is stored or parsing fails, the exception is caught, printed
     * only in debug builds, and null is returned.
     */
    @Override
    public XMLElement getLastXMLChange() {
        XMLElement copy = null;
        try {
            copy = new XMLElement(change.toString()).child(0);
        } catch (Exception ex) {
            if (CREATEVersion.DEBUG)
                ex.printStackTrace();
        }
        return copy;
    }

    /**
     * Only the exact name "room" maps to ROOM; every other name becomes CR_OBJECT.
     */
    public static ObjectType getType(String typeName) {
        if (typeName.equals("room"))
            return ObjectType.ROOM;
        else
            return ObjectType.CR_OBJECT;
    }

    /**
     * True when object is any ancestor of this one, found by walking up the parent chain; an
     * object is never its own descendant.
     */
    public boolean isDescendant(TransformObject object) {
        if (getTransform().getParentTransformObject() != null)
            if (getTransform().getParentTransformObject() == object)
                return true;
            else
                return getTransform().getParentTransformObject().isDescendant(object);
        return false;
    }

    /**
     * Components are deleted from last-added to first, ending with TransformComponent, whose
     * delete detaches the subtree from its parent and from the scene.
     */
    public void delete() {
        log.log(Level.FINE, "{0}", this);
        for (LTComponent component : getComponentsReverse())
            component.delete();
        UniqueIdFactory.removeName(getName());
    }

    private List<LTComponent> getComponentsReverse() {
        // Reversed order such that the TransformComponent, which is added first,
        // is deleted last; other components may use its children BG during destruction.
        List<LTComponent> components = new ArrayList<>(this.components);
        Collections.reverse(components);
        return components;
    }

    /**
     * Calls objectDimensionsChanged on every component of the changed component's owner, the
     * changed component included. A component with no owner notifies nothing.
     */
    public static void notifyDimensionsChanged(LTComponent changed) {
        if (changed.getTransformObject() != null)
            changed.getTransformObject()
                    .getComponents(LTComponent.class)
                    .forEach(lt -> lt.objectDimensionsChanged(changed));
    }

    /**
     * Hooks matching the calls TransformComponent and TransformObject make on components when
     * components or the object hierarchy change. Some callers skip the component that caused the
     * change, and others notify every component.
     */
    public interface ComponentStructureListener {
        void childAdded(TransformObject child);

        void childRemoved(TransformObject child);

        void componentAdded(LTComponent component);

        void componentRemoved(LTComponent component);

        void addedToParent(TransformObject parent);

        void transformHierarchyChanged(TransformObject sourceTO, TransformObject parent);

        void willBeRemovedFromParent(TransformObject parent);

        void objectDimensionsChanged(LTComponent changedComp);
    }

}
