/*
 * Checks parametric objects the way the layout tool's creator and resize handles drive them, with
 * each test building one object and setting values in the order the tool would. The expected value
 * is always the one set earlier, read back after a related change: outer width after setDimension,
 * height after a width change, and hole height after the wall height. The lathe test instead
 * checks every vertex of the revolved body against its profile point.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.jogamp.java3d.GeometryArray;
import org.jogamp.vecmath.Point3f;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.create.util.parametric.complex.util.Geometry3DLathe;
import no.zenriro.hvrc.create.util.parametric.primitive.Sphere;
import no.zenriro.hvrc.create.util.parametric.room.POWall;
import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * Parametric objects as the layout tool's creator and resize handles drive them: setDimension,
 * then getDimension or the property setters.
 */
class ParametricObjectsTest {

    @Test
    void cylinderDimensionRoundTripKeepsDiameter() {
        POCylinder cylinder = new POCylinder();
        // The x and z of 2 mean a diameter of 2, which getDimension must return unchanged as x.
        cylinder.setDimension(new Vec3(2f, 1f, 2f));
        assertEquals(2f, cylinder.getDimension().x, 1e-5f);
    }

    @Test
    void doubleDoorTakesTheGivenOuterWidth() {
        PODoor door = new PODoor();
        // The door type is set before the dimension, so the given 1.8 is the outer width of the
        // double door.
        door.setDoorType(PODoor.DoorType.DOUBLE);
        door.setDimension(new Vec3(1.8f, 2.1f, 0.1f));
        assertEquals(1.8f, door.getDimension().x, 1e-5f);
    }

    @Test
    void uShapeStairKeepsTheSetHeight() {
        POStairUShape stair = new POStairUShape();
        stair.setHeight(3.0f);
        assertEquals(3.0f, stair.getHeight(), 1e-5f);
    }

    @Test
    void sphereKeepsItsHeightWhenWidenedAfterAHandleResize() {
        Sphere sphere = new Sphere();
        sphere.setYDim(2f);
        // The update call stands for the end of a handle resize; widening to 3 afterwards must
        // leave the height at 2.
        sphere.parametricObjectUpdated(null, null);
        sphere.setXDim(3f);
        assertEquals(2f, sphere.getYDim(), 1e-5f);
    }

    @Test
    void doorCappedByALowerWallKeepsItsHeightWhenWidened() {
        POWall wall = new POWall();
        wall.setLength(4f);
        wall.setType(POWall.WallType.WALL_WITH_DOOR);
        wall.setCeilingThickness(0.3f);
        wall.setHeight(1.5f);
        // The wall is 1.5 high with a 0.3 ceiling, and after widening the hole to 1.2 the door
        // height must equal the wall height of 1.5.
        wall.setHoleWidth(1.2f);
        assertEquals(1.5f, wall.getHoleHeight(), 1e-4f);
    }

    @Test
    void latheAboutAHorizontalLineKeepsEachPointsXAndDistanceFromTheLine() {
        Geometry3DLathe lathe = new Geometry3DLathe();
        // Rotation about a line parallel to x at offset 1, swept through a full 360 degrees.
        lathe.setRotationLine(Geometry3DLathe.ROTATION_AXIS_X, 1f);
        lathe.setAngle(360f);
        // Two profile points with a zero-filled int array of matching length, and false as the
        // last argument.
        lathe.setGeometry2D(new Point3f[] {new Point3f(0f, -1f, 0f), new Point3f(2f, 0f, 0f)}, new int[2], false);
        lathe.makeLathe();
        GeometryArray body = (GeometryArray) lathe.getShape(Geometry3DLathe.BODY).getGeometry();
        Point3f p = new Point3f();
        for (int i = 0; i < body.getVertexCount(); i++) {
            body.getCoordinate(i, p);
            // (0,-1) lies 2 below the line y = 1 and (2,0) lies 1 below it
            assertTrue(p.x == 0f || p.x == 2f, "x " + p.x);
            // The distance is taken as the hypotenuse of y and z, so the expected 2 and 1 place
            // the rotation line on the output's x axis.
            assertEquals(p.x == 0f ? 2f : 1f, (float) Math.hypot(p.y, p.z), 1e-5f);
        }
    }
}
