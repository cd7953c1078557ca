/*
 * Abstract base for components backed by a Bullet rigid body; a subclass supplies the shape by
 * calling init() from its constructor, which builds the body, its mass properties and its type
 * flags. Poses flow both ways through motionState: Bullet reads the scene transform multiplied by
 * getOffset() and writes back with that offset removed. Until a scene transform exists, written
 * poses are kept in tempTransform and handed back on reads. Changing the type removes the body
 * from the PhysicsSystem, changes its flags and adds it again; changing the mass recomputes
 * inertia. startPhysics() snapshots the transform and places the body there, and stopPhysics()
 * restores the snapshot.
 */
package no.zenriro.hvrc.vreng.bullet;

import com.bulletphysics.collision.dispatch.CollisionFlags;
import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.collision.shapes.CollisionShape;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.linearmath.MotionState;
import com.bulletphysics.linearmath.Transform;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Widget3D;
import no.zenriro.hvrc.vreng.core.SimulationComponent;

import org.jogamp.vecmath.Vector3f;

/**
 * Owns a Bullet RigidBody built from a subclass's shape. Its motionState is the body's MotionState, so
 * Bullet reads and writes the pose through the Transform with getOffset() applied.
 */
@I18N
public abstract class Collider extends SimulationComponent  implements PhysicsObject {
    public final Property<Float> linearDamping = addObjectProperty("LinearDamping", 0f);
    /**
     * Damping values are pushed to the body whenever either property changes, so init() must
     * already have built the body.
     */
    public final Property<Float> angularDamping= addObjectProperty("AngularDamping", 0.5f);

    public static final float MIN_SIZE = 0.0001f;

    /**
     * New colliders are dynamic with mass 1 until a subclass changes them.
     */
    private ColliderType type = ColliderType.DYNAMIC;
    private float mass = 1.0f;
    
    protected CollisionShape collisionShape;
    protected RigidBody body;

    /** The body's MotionState (a class in jbullet), reading and writing the pose through this collider. */
    protected final MotionState motionState = new MotionState() {
        public Transform getWorldTransform(Transform t) { return Collider.this.getWorldTransform(t); }
        public void setWorldTransform(Transform t) { Collider.this.setWorldTransform(t); }
    };
    
    @Override
    protected void propertyChange(PropertyChangeEvent event) {
        if (event.getSource() == linearDamping || event.getSource() == angularDamping)
        {
            // Both values are set together, whichever one changed.
            body.setDamping(linearDamping.get(), angularDamping.get());
        }
    }
    
    protected void init(CollisionShape collisionShape) {
        this.collisionShape = collisionShape;
        // The shape points back to its collider; CompoundCollider.updateMass relies on this to
        // find each child's mass.
        this.collisionShape.setUserPointer(this);
        
        Vector3f localInertia = new Vector3f(0, 0, 0);

        // Built with zero inertia; applyMassProps() then computes the real inertia from the shape.
        RigidBodyConstructionInfo info = new RigidBodyConstructionInfo(mass, motionState, collisionShape, new BulletVec3(localInertia));
        body = new RigidBody(info);
        body.setUserPointer(this);
        applyMassProps();

        applyType();
    }

    public RigidBody getRigidBody() {
        return body;
    }
    
    public CollisionShape getCollisionShape() {
        return collisionShape;
    }
    
    protected void setType(ColliderType type) {
        // A null type is reported with a stack trace and ignored, leaving the current type.
        if (type == null) {
            System.err.println("Trying to set null type on " + this);
            Thread.dumpStack();
            return;
        }
        
        // An unchanged type skips the remove and re-add in applyType().
        if (this.type != type) {
            this.type = type;
            applyType();
        }
    }

    protected void applyType() {
        // The body is removed from and re-added to the physics system around the flag change
        PhysicsSystem physics = getSystem(PhysicsSystem.class);
        // There is no physics system before attachment, as when init() runs from a constructor, so
        // only the flags change then.
        if (physics != null)
            physics.removeCollider(this);
        
        switch (type) {
                
            case DYNAMIC:
                body.setCollisionFlags(body.getCollisionFlags() & ~CollisionFlags.KINEMATIC_OBJECT);
                // Forcing the body active makes it simulate at once even if it was asleep.
                body.forceActivationState(CollisionObject.ACTIVE_TAG);
                break;
                
            case STATIC:
                // STATIC leaves collision flags and activation state as they are.
                break;
                
            case KINEMATIC:
                body.setCollisionFlags(body.getCollisionFlags() | CollisionFlags.KINEMATIC_OBJECT);
                // A kinematic body never sleeps, so moves made by the program are always picked
                // up.
                body.setActivationState(CollisionObject.DISABLE_DEACTIVATION);
                break;
        }
        
        if (physics != null)
            physics.addCollider(this);
    }
    
    protected ColliderType getType() {
        return type;
    }
    
    
    protected final void setMass(float mass) {
        if (this.mass != mass) {
            // The comparison is made before clamping: with mass 0, a request of -1 still passes
            // it, stores max(0,-1) = 0 and marks the component changed.
            this.mass = Math.max(0, mass);
            applyMassProps();
            markAsChanged();
        }
    }
    
    public void applyMassProps() {
        BulletVec3 localInertia = new BulletVec3(new Vector3f(0, 0, 0));
        // A zero mass keeps zero inertia, which Bullet treats as a static body.
        if (mass != 0f) {
            getCollisionShape().calculateLocalInertia(mass, localInertia);
        }
        body.setMassProps(mass, localInertia);
    }
    
    protected final float getMass() {
        return mass;
    }

    @Override
    protected void attachedToWorld() {
        getSystem(PhysicsSystem.class).addCollider(this);

        Widget3D widget = getWidget();
        if (widget != null) {
            // The widget is hung under the object's transform and a ScenegraphContentChanged event
            // is sent; detaching reverses both.
            getSimulationObject().getTransform().addContent(widget);
            notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
        }
    }

    @Override
    protected void willBeDetachedFromWorld() {
        getSystem(PhysicsSystem.class).removeCollider(this);

        Widget3D widget = getWidget();
        if (widget != null) {
            getSimulationObject().getTransform().removeContent(widget);
            notifyPropertyChanged(new PropertyChangeEvent(this, "ScenegraphContentChanged", "", ""));
        }
    }

    // Override this to do something different
    public Mat4 getOffset() {
        // Identity offset: the body sits exactly at the scene transform.
        return new Mat4();
    }

    // Override to add a widget to the object's transform
    public Widget3D getWidget() {
        return null;
    }

    public Transform getWorldTransform(Transform t) {
        if (getTransform() == null) {
            // Hands back the last pose Bullet wrote, or identity if none was written.
            t.set(tempTransform);
        } else {
            BulletUtils.toBulletTransform(getOffsetedWorldTransform(), t);
        }

        return t;
    }

    private Mat4 getOffsetedWorldTransform() {
        // Body pose = world transform × offset; for CompoundCollider the offset is a translation
        // by its position.
        return getTransform().getWorldTransform().mul_(getOffset());
    }

    private Transform tempTransform = new Transform();
    
    public void setWorldTransform(Transform t) {
        if (getTransform() == null) {
            tempTransform.set(t);
        } else {
            Mat4 m = new Mat4();
            m.setTranslation(BulletVec3.toVector3f(t.origin));
            m.setRotationScale(BulletMatrix3.toMatrix3f(t.basis));
            
            setOffsetedWorldTransform(m);
        }
    }

    private void setOffsetedWorldTransform(Mat4 newTransform) {
        // Applies the inverse of the offset, so a later getWorldTransform() returns the same body
        // pose.
        getTransform().setWorldTransform(newTransform.mulInverse_(getOffset()));
    }

    private Mat4 startTransform = new Mat4();

    @Override
    public void startPhysics() {
        // Snapshot that stopPhysics() returns the object to.
        startTransform = getTransform().getWorldTransform();
        
        body.setWorldTransform(getWorldTransform(new Transform()));

        // Seeding both the current and the interpolation transform keeps the first step from
        // interpolating from an old pose.
        body.setInterpolationWorldTransform(getWorldTransform(new Transform()));

        body.activate();
    }

    @Override
    public void stopPhysics() {
        // Only the scene transform is reset here; the body's own pose is set again by the next
        // startPhysics().
        getTransform().setWorldTransform(startTransform);
    }

}
