/*
 * Gives a simulation object a random UUID, assigned when the component is constructed and marked
 * for save, network and persistence output. addOrGet returns the object's existing component or
 * creates and attaches a new one, so repeated calls keep one id.
 */
package no.zenriro.hvrc.vreng.metadata;

import java.util.EnumSet;
import java.util.UUID;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.io.OutTarget;

public class UniqueId extends SimulationComponent {

    public Property<UUID> id;

    public UniqueId() {
        this.id = addObjectProperty("Id", UUID.randomUUID());
        outTargets = EnumSet.of(OutTarget.SAVE, OutTarget.NET, OutTarget.PERSISTANSE);
    }
    
    public static UniqueId addOrGet(SimulationObject object) {
        UniqueId uid = object.getComponent(UniqueId.class);
        if (uid == null) {
            uid = PropertyOwnerFactory.create(UniqueId.class);
            object.addComponent(uid);
        }
        return uid;
    }
}
