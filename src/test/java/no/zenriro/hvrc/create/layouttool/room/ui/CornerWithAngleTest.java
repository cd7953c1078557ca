/*
 * Builds closed square rooms in both windings and checks that typing an angle at a corner moves
 * the next wall's far corner while keeping that wall's length.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Typing an angle at a corner turns the next wall so that the corner shows that angle.
 */
class CornerWithAngleTest {

    /**
     * The corners are added in the given order, and closing the group links the last corner back
     * to the first, so every corner has a previous and a next wall.
     */
    private static CornerWithAngle corner(float[][] points, int index) {
        Room room = new Room();
        WallGroup group = new WallGroup(room);
        room.wallGroups.add(group);
        for (float[] p : points) {
            group.addCorner(new Corner(p[0], p[1]));
        }
        group.setClosed(true);
        Corner c = group.corners.get(index);
        return new CornerWithAngle(c, group.getCornerPrevWall(c), group.getCornerNextWall(c));
    }

    @Test
    void cornerTakesTheTypedAngleInEitherWindingOfTheRoom() {
        float[][] clockwise = { { 0, 0 }, { 1, 0 }, { 1, 1 }, { 0, 1 } };
        float[][] counterClockwise = { { 0, 0 }, { 0, 1 }, { 1, 1 }, { 1, 0 } };
        for (float[][] room : new float[][][] { clockwise, counterClockwise }) {
            CornerWithAngle c = corner(room, 1);
            // 90 degrees already matches the square, so the next wall's far corner stays at (1,
            // 1).
            c.setAngleDeg(90);
            assertEquals(90, c.getAngleDeg());
            assertEquals(1f, c.getNextWall().getCorner2().x, 1e-5f);
            assertEquals(1f, c.getNextWall().getCorner2().y, 1e-5f);
            // At 30 degrees the next wall turns about the corner but its length stays 1.
            c.setAngleDeg(30);
            assertEquals(30, c.getAngleDeg());
            assertEquals(1f, c.getNextWall().length(), 1e-5f);
        }
    }
}
