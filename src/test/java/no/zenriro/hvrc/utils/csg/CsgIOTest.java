/*
 * Builds a difference operation holding a translated box and a rotated sphere and deep-clones it.
 * The clone must keep the operator, its children's sizes and transforms, and parent links to the
 * clone. It also checks that XML whose root is not a CSG element is rejected.
 */
package no.zenriro.hvrc.utils.csg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.junit.jupiter.api.Test;

class CsgIOTest {

    @Test
    void deepCloneKeepsTreeAndValues() {
        // The operation comes from PropertyOwnerFactory, while its children use their create
        // helpers.
        CsgOperation diff = PropertyOwnerFactory.create(CsgOperation.class);
        diff.name.set("cut");
        diff.operator.set(CsgOperation.Operator.DIFFERENCE);
        diff.add(CsgBox.create("box", new Vec3(2, 3, 4), new Mat4().translate(1, 0, 0)));
        diff.add(CsgSphere.create("hole", 0.5f, new Mat4().rotateEulerDeg(0, 30, 0)));

        CsgNode clone = diff.createDeepClone();
        CsgOperation op = (CsgOperation) clone;
        assertEquals("cut", op.name.get());
        assertEquals(CsgOperation.Operator.DIFFERENCE, op.operator.get());
        assertEquals(2, op.size());
        CsgBox box = (CsgBox) op.get(0);
        assertEquals(new Vec3(2, 3, 4), box.size.get());
        assertEquals(new Vec3(1, 0, 0), box.translation.get());
        // Euler angles read back from the stored rotation only within a tolerance, so
        // epsilonEquals is used.
        assertTrue(op.get(1).rotation.get().epsilonEquals(new Vec3(0, 30, 0), 1e-4f));
        // The cloned child's parent must be the cloned operation, not the original diff.
        assertEquals(op, op.get(1).getParent());
        assertThrows(IllegalArgumentException.class, () -> CsgIO.fromXml("<notCsg/>"));
    }
}
