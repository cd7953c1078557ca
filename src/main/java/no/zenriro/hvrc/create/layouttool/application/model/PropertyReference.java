package no.zenriro.hvrc.create.layouttool.application.model;

import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;

/**
 * Class for referencing a particular property inside a particular component
 * inside a particular transform object.
 * <p>
 * The reference is a tuple of {object UUID, component class, property name}.
 *
 */
public class PropertyReference {

    public final String uuid;
    public final Class<? extends LTComponent> theClass;
    public final String propertyName;

    public PropertyReference(String uuid, Class<? extends LTComponent> theClass, String propertyName) {
        this.uuid = uuid;
        this.theClass = theClass;
        this.propertyName = propertyName;
    }

    /**
     * Resolve the TransformObject reference.
     *
     * @return the transform object whose UUID is {@code uuid}
     */
    public TransformObject getTransformObject() {
        // The object is looked up under the room root on every call, so the result follows the
        // current scene.
        return AddToSceneFactory.getTransformObjectByUUID(uuid, AddToSceneFactory.getRoomTO());
    }
}
