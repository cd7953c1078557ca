/*
 * Wraps a Bullet kinematic character controller around a capsule-shaped ghost object and keeps it
 * in step with the component's scene-graph transform. Property changes drive the physics side: the
 * capsule size rebuilds the shape and copies it to a sibling Capsule component, walk direction
 * goes to the controller, and look direction sets the transform's yaw. After each simulation step
 * the ghost object's position is copied back into the transform. The ghost object sits at the
 * capsule centre while the transform sits at ground level, so every conversion between them adds
 * or subtracts getCenterToGroundDistance(). save() records the pose when the component is attached
 * and when the simulation starts, and restore() returns the character to that pose when the
 * simulation stops.
 */
package no.zenriro.hvrc.vreng.bullet;

import com.bulletphysics.collision.dispatch.CollisionFlags;
import com.bulletphysics.collision.dispatch.PairCachingGhostObject;
import com.bulletphysics.collision.shapes.CapsuleShape;
import com.bulletphysics.dynamics.character.KinematicCharacterController;
import com.bulletphysics.linearmath.Transform;

import java.beans.PropertyChangeEvent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationComponent;
import no.zenriro.hvrc.vreng.event.EventMethod;
import no.zenriro.hvrc.vreng.primitives.Capsule;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Vector3f;

@I18N
public class CharacterController extends SimulationComponent implements SimulationStepListener {
    public final Property<Float> stepHeight = addMethod("StepHeight");
    /**
     * With the defaults of 0.25 radius and 1.35 height, the centre-to-ground offset is 1.35/2 +
     * 0.25 = 0.925.
     */
    public final Property<Float> capsuleRadius = addObjectProperty("CapsuleRadius", 0.25f);
    public final Property<Float> capsuleHeight = addObjectProperty("CapsuleHeight", 1.35f);
    public final Property<Float> lookDirection = addObjectProperty("LookDirection", 0f);
    public final Property<Vec3> walkDirection = addObjectProperty("WalkDirection", new Vec3());

    private MyKinematicCharacterController character;
    private PairCachingGhostObject ghostObject;
    /**
     * World pose captured by save() and reapplied by restore().
     */
    private Transform3D savedTransform = new Transform3D();
    
    /**
     * Runs before any property change event, so the capsule is built from the default radius and
     * height, and the controller starts with a step height of 0.1.
     */
    public CharacterController() {
        Transform startTransform = new Transform();
        startTransform.setIdentity();
        
        ghostObject = new PairCachingGhostObject();
        ghostObject.setUserPointer(this);
        ghostObject.setWorldTransform(startTransform);
        
        CapsuleShape capsule = new CapsuleShape(capsuleRadius.get(), capsuleHeight.get());
        ghostObject.setCollisionShape(capsule);
        ghostObject.setCollisionFlags(CollisionFlags.CHARACTER_OBJECT);
        
        float stepHeight = 0.1f;
        character = new MyKinematicCharacterController(ghostObject, capsule, stepHeight);
    }

    @Override
    protected void propertyChange(PropertyChangeEvent event) {
        Object source = event.getSource();
        
        // Height and radius are handled the same way: a new CapsuleShape is built, not the old one
        // edited.
        if (source == capsuleHeight) {
            updateConvexShape();
            
        } else if (source == capsuleRadius) {
            updateConvexShape();
            
        } else if (source == lookDirection) {
            // The transform may not exist before the component is attached, so yaw is applied only
            // when it does; simulationStarted() applies it again.
            if (getTransform() != null)
                getTransform().localEuler.set(new Vector3f(0, lookDirection.get(), 0));
            
        } else if (source == walkDirection) {
            // CharacterNavigation writes a per-frame displacement here (momentum times tpf), and
            // it is passed to the controller unchanged.
            character.setWalkDirection(new BulletVec3(walkDirection.get()));
            
        }
    }
    
    protected void setStepHeight(float stepHeight) { 
    	// Negative heights are clamped to zero.
    	character.setStepHeight(Math.max(0, stepHeight));
    }

    protected float getStepHeight() {
        return character.getStepHeight();
    }
    
    public PairCachingGhostObject getGhostObject() {
        return ghostObject;
    }
    
    public KinematicCharacterController getController() {
        return character;
    }
    
    /**
     * Returns offset from center of capsule to ground.
     */
    public float getCenterToGroundDistance() {
        // Bullet's capsule height covers only the cylinder part, so the centre-to-bottom distance
        // is half of it plus the hemisphere radius.
        return capsuleHeight.get()/2 + capsuleRadius.get();
    }
    
    /**
     * Sets position and look direction from the given world transform.
     */
    public void setTransform(Transform3D worldTransform) {
        // Setting the property fires propertyChange, which also rotates the scene transform to
        // this yaw in degrees.
        lookDirection.set(Mat4.getEulerDeg(worldTransform).y);
        
        Transform t = BulletUtils.toBulletTransform(worldTransform);
        // The ghost object is lifted so the capsule's bottom rests where the given ground-level
        // pose is; the scene transform below gets the pose unlifted.
        t.origin.y += getCenterToGroundDistance();
        
        ghostObject.setWorldTransform(t);
        
        getTransform().setWorldTransform(worldTransform);
    }

    @Override
    protected void attachedToWorld() {
        getSystem(PhysicsSystem.class).addCharacter(this);
        
        // save() also calls restore(), so the ghost object is moved to match the transform as it
        // is at attach time.
        save();
        
        // Copies the capsule size to any Capsule component so it matches the physics shape.
        Capsule collider = getSimulationObject().getComponent(Capsule.class); 
        if (collider != null) {
            collider.radius.set(capsuleRadius.get());
            collider.height.set(capsuleHeight.get());
        }
    }

    @Override
    protected void willBeDetachedFromWorld() {
        getSystem(PhysicsSystem.class).removeCharacter(this);
    }
    
    private void updateConvexShape() {
        CapsuleShape capsule = new CapsuleShape(capsuleRadius.get(), capsuleHeight.get());
        ghostObject.setCollisionShape(capsule);
        // The ghost object and the controller must share the same shape, or the controller's sweep
        // and the ghost's overlap pairs would use different sizes.
        character.setConvexShape(capsule);
        
        // Capsule size can change before the component is attached, when there is no simulation
        // object yet.
        if (getSimulationObject() != null) {
            Capsule collider = getSimulationObject().getComponent(Capsule.class); 
            if (collider != null) {
                collider.radius.set(capsuleRadius.get());
                collider.height.set(capsuleHeight.get());
            }
        }
    }
    
    @Override
    public void beforeStepSimulation() {
    }

    @Override
    public void afterStepSimulation() {
        applyPhysicsTransformToTransformComponent();
    }

    private void applyPhysicsTransformToTransformComponent() {
        Transform updated = new Transform();
        getGhostObject().getWorldTransform(updated);
        
        no.zenriro.hvrc.vreng.sg.Transform t = getTransform();
        
        Vector3f p = new Vector3f(BulletVec3.toVector3f(updated.origin));
        // Drops from the capsule centre back to ground level.
        p.y -= getCenterToGroundDistance();
        Vec3 d = t.getWorldTranslation().sub_(p).absolute_();
        // Any x or z difference is written, but y only when it differs by more than 0.005; for
        // example, equal x and z with a 0.003 drop in y leave the transform untouched.
        if (d.x > 0 || d.y > 0.005f || d.z > 0) {
            t.setWorldTranslation(p);
        }
    }

    @Override
    @EventMethod
    public void simulationStarted() {
        // Saving first means the pose at start is the one simulationStopped() returns to.
        save();
        getTransform().localEuler.set(new Vector3f(0, lookDirection.get(), 0));
    }

    @Override
    @EventMethod
    public void simulationStopped() {
        restore();
    }

    public void save() {
        Mat4 worldTransform = getTransform().getWorldTransform();
        savedTransform.set(worldTransform);
        // Restoring at once aligns the ghost object with the pose just saved.
        restore();
    }

    // Moves the ghost object back to the saved transform, lifted from ground to capsule center
    private void restore() {
        Matrix3f rotation = new Matrix3f();
        // Java3D's get(Matrix3f) yields the normalized rotation, so any scale in the saved
        // transform is not passed to Bullet.
        savedTransform.get(rotation);
        Vector3f translation = Mat4.getTranslation(savedTransform);
        translation.y += getCenterToGroundDistance();
        
        Transform t = new Transform();
        t.set(new BulletMatrix3(rotation));
        t.origin.set(new BulletVec3(translation));
        
        ghostObject.setWorldTransform(t);
        // Writes the result back through the same path as a physics step, so the transform ends at
        // the saved ground-level position.
        applyPhysicsTransformToTransformComponent();
    }
    
}
