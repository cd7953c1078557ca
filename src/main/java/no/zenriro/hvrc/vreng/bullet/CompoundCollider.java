/*
 * Builds one rigid body from the shapes of other colliders, held in a Bullet CompoundShape. Each
 * child shape is placed by that child's getOffset() when added, while the compound's own offset is
 * its position property. The mass is the sum of the children's masses and is recomputed after
 * every add or remove.
 */
package no.zenriro.hvrc.vreng.bullet;

import com.bulletphysics.collision.shapes.CompoundShape;
import com.bulletphysics.collision.shapes.CompoundShapeChild;
import com.bulletphysics.linearmath.Transform;

import java.util.Iterator;
import java.util.List;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

@I18N
public class CompoundCollider extends Collider {
    public final Property<Vec3> position = addObjectProperty("Position", new Vec3(0, 0 ,0));
    
    private final CompoundShape shape = new CompoundShape();
    
    public CompoundCollider() {
        // init() runs in the constructor so the body exists before any property change reaches it.
        init(shape);
    }

    @Override
    public Mat4 getOffset() {
        return new Mat4().translate(position.get());
    }

    
    @SuppressWarnings("unchecked")
    public void add(Collider c) {
        System.out.println("CompoundCollider " + this + " add " + c);
        for (CompoundShapeChild e : (List<CompoundShapeChild>) shape.getChildList()) {
            // Children are matched by shape identity; adding the same collider twice is skipped.
            if (e.childShape == c.getCollisionShape()) {
                System.out.println("   WARANING: already exist");
                return; // skip, has already added shape
            }
        }

        // The child's placement is taken from its getOffset() at the moment it is added.
        Transform t = BulletUtils.toBulletTransform(c.getOffset());
        
        shape.addChildShape(t, c.getCollisionShape());

        updateMass();
    }


    /**
     * Remove child from CompoundCollider.
     */
    public void remove(Collider c) {
        System.out.println("CompoundCollider " + this + " remove " + c);

        // Children are removed by shape identity, matching add().
        shape.removeChildShape(c.getCollisionShape());
        
        updateMass();
    }

    void updateMass() {
        float sum = 0;
        
        @SuppressWarnings("unchecked")
        Iterator<CompoundShapeChild> it = shape.getChildList().iterator();
        
        while (it.hasNext()) {
            CompoundShapeChild c = it.next();
            // Each child is found through the user pointer set in Collider.init(); child masses 1
            // and 2 give 3, and an empty compound gives 0.
            sum += ((Collider) c.childShape.getUserPointer()).getMass();
        }
        setMass(sum);
        // setMass() does nothing when the sum is unchanged, so this call recomputes inertia for
        // the changed shape anyway.
        applyMassProps();
    }
    

}
