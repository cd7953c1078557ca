/*
 * Declares two colliders and three output events for a collision being entered, staying and being
 * exited; the class itself only declares these properties and never fires the events.
 */
package no.zenriro.hvrc.vreng.bullet;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventOut;

@I18N
public class CollisionDetector extends SimulationComponent {
    public final Property<Collider> colliderA = addObjectProperty("ColliderA", Collider.class);
    public final Property<Collider> colliderB = addObjectProperty("ColliderB", Collider.class);
    public final Property<EventOut> collisionEntered = addObjectProperty("CollisionEntered", new EventOut());
    public final Property<EventOut> collisionExited = addObjectProperty("CollisionExited", new EventOut());
    public final Property<EventOut> collisionStayed = addObjectProperty("CollisionStayed", new EventOut());
}
