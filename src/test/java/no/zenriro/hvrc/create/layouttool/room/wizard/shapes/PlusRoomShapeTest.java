/*
 * Generates a plus-shaped room with arm C set to 9 and checks that every wall's start and end x
 * stays within half the outline, with 1e-5 slack.
 */
package no.zenriro.hvrc.create.layouttool.room.wizard.shapes;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.create.util.parametric.room.WallDefinition;

/**
 * The room wizard's plus-shaped room keeps every wall inside its outline.
 */
class PlusRoomShapeTest {

    @Test
    void wideArmStaysInsideTheOutline() {
        PlusRoomShape shape = new PlusRoomShape();
        shape.setA(2);
        shape.setB(3);
        shape.setC(9);
        // The bound is half of width plus wall thickness.
        float half = (shape.getWidth() + shape.getWallThickness()) / 2;
        for (Object o : shape.generate()) {
            // generate returns plain objects, and each must be a WallDefinition.
            WallDefinition wall = (WallDefinition) o;
            assertTrue(wall.getStartP3d().x <= half + 1e-5f, "start " + wall.getStartP3d());
            assertTrue(wall.getEndP3d().x <= half + 1e-5f, "end " + wall.getEndP3d());
        }
    }
}
