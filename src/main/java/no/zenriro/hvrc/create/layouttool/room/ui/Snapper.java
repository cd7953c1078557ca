/*
 * Snaps a wall to a grid of lengths and angles. Its first corner stays fixed and its second corner
 * moves, so the length becomes a multiple of snapDistance and the direction a multiple of
 * snapAngleDeg.
 */
package no.zenriro.hvrc.create.layouttool.room.ui;

/**
 * Use to snap to grid and angles.
 */
public class Snapper
{
    /**
     * The distance to snap in meters.
     */
    public float snapDistance = 0.1f;

    /**
     * The angle to snap in degrees.
     */
    public float snapAngleDeg = 5.0f;

    public Snapper()
    {
    }

    public Snapper(float snapDistance, float snapAngleDeg)
    {
        this.snapDistance = snapDistance;
        this.snapAngleDeg = snapAngleDeg;
    }

    public void snapEndPointDistAndAngle(WallGroup.Wall wall)
    {
        if (wall == null) return;
        Corner corner1 = wall.getCorner1();
        Corner corner2 = wall.getCorner2();
        float distance = (float) corner1.getPointf().distance(corner2.getPointf());
        // A zero-length wall has no direction to snap, so it is left untouched.
        if (distance == 0.0) return;

        float snappedDistance = snapDistance(distance);
        double snappedAngleRad = Math.toRadians(snapAngle(wall.getAngleDeg()));

        float cos = (float) Math.cos(snappedAngleRad);
        float sin = (float) Math.sin(snappedAngleRad);
        // Only corner2 moves. With the defaults, length 1.234 becomes 0.1 × round(12.34) = 1.2,
        // and angle 47.3 becomes 5 × round(9.46) = 45 degrees.
        corner2.x = corner1.x + snappedDistance * cos;
        corner2.y = corner1.y + snappedDistance * sin;
    }

    float snapDistance(double distance)
    {
        return snapDistance * Math.round(distance / snapDistance);
    }

    /**
     * Math.round rounds halves upward: 12.5 gives 5 × 3 = 15, but -12.5 gives 5 × -2 = -10.
     */
    float snapAngle(double angle)
    {
        return snapAngleDeg * Math.round(angle / snapAngleDeg);
    }
}
