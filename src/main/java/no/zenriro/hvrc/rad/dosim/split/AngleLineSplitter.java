package no.zenriro.hvrc.rad.dosim.split;

import org.jogamp.vecmath.Tuple3f;

/**
 * Splits a line into pieces that each fill at most a given angle as seen from the detector, so
 * pieces are short where the line passes close by and long far away.
 */
public class AngleLineSplitter implements LineSplitter {
    private final float maxAngle;
    private final boolean adjustCenter;
    private final float minDiameter;

    /**
     * @param maxAngle     largest angle of a piece, in radians
     * @param adjustCenter put each piece's point where the line meets the bisector of its angle
     *                     rather than at its middle, which weights the nearer end more
     * @param minDiameter  pieces are never made shorter than this
     */
    public AngleLineSplitter(float maxAngle, boolean adjustCenter, float minDiameter) {
        this.maxAngle = maxAngle;
        this.adjustCenter = adjustCenter;
        this.minDiameter = minDiameter;
    }

    @Override
    public void splitLineSource(Tuple3f start, Tuple3f end, Tuple3f detector, Fractions fractions) {
        fractions.clear();
        float dx = end.x - start.x, dy = end.y - start.y, dz = end.z - start.z;
        float length = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (length == 0) {
            fractions.add(start.x, start.y, start.z, 1);
            return;
        }
        float ux = dx / length, uy = dy / length, uz = dz / length;
        // the detector's foot point on the line (as parameter s) and its distance to the line
        float px = detector.x - start.x, py = detector.y - start.y, pz = detector.z - start.z;
        float foot = px * ux + py * uy + pz * uz;
        float h = (float) Math.sqrt(Math.max(0, px * px + py * py + pz * pz - foot * foot));
        float s = 0;
        while (s < length) {
            float a0 = (float) Math.atan2(s - foot, h);
            float next = h > 0 ? foot + h * (float) Math.tan(Math.min(a0 + maxAngle, Math.PI / 2 - 1e-4)) : length;
            next = Math.min(length, Math.max(next, s + minDiameter));
            if (next <= s || length - next < minDiameter) {
                next = length;
            }
            float mid = (s + next) / 2;
            if (adjustCenter && h > 0) {
                float a1 = (float) Math.atan2(next - foot, h);
                mid = foot + h * (float) Math.tan((a0 + a1) / 2);
            }
            fractions.add(start.x + ux * mid, start.y + uy * mid, start.z + uz * mid, (next - s) / length);
            s = next;
        }
    }
}
