/*
 * Moves a tank-navigated object for one second at equal track speeds under a parent placed at (5,
 * 0, 0) and turned 90° about Y, then checks its world position.
 */
package no.zenriro.hvrc.vreng.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vreng.core.SimulationObject;

/** Track driving of an object in the scene graph. */
class TanksNavigationTest {

    @Test
    void equalSpeedsUnderMovedAndTurnedParentMoveAlongForwardOnly() {
        SimulationObject parent = SimulationObject.create();
        parent.getTransform().setWorldTransform(new Mat4().translate(5, 0, 0).rotateEulerDeg(0, 90, 0));
        SimulationObject tank = SimulationObject.create(TanksNavigation.class);
        // The tank starts at the parent's origin, which is (5, 0, 0) in world space.
        tank.getTransform().parentLocal.set(parent.getTransform());
        TanksNavigation nav = tank.getComponent(TanksNavigation.class);
        nav.enabled.set(true);
        nav.leftSpeed.set(1f);
        nav.rightSpeed.set(1f);

        // Equal speeds mean no turn, so one second at speed 1 moves it 1 × 1 = 1 unit along its
        // forward.
        nav.update(1f);

        // Forward is world -X under the parent, so the tank goes from (5, 0, 0) to (4, 0, 0).
        Vec3 position = tank.getTransform().getWorldTransform().getTranslation();
        assertEquals(4f, position.x, 1e-4f);
        assertEquals(0f, position.y, 1e-4f);
        assertEquals(0f, position.z, 1e-4f);
    }
}
