package no.zenriro.hvrc.rad.dosim.split;

import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * Random points filling a volume, to turn a volume source into a point source set.
 */
public class RandomPointsSplitter {

    /**
     * Draws samples evenly distributed points in the box (the same ones for the same box and
     * count) and adds those the inside test accepts, at most maxPoints.
     */
    public static void generateRandomPointsInside(BBox bbox, List<Vec3> result, Predicate<Vec3> inside, int samples, int maxPoints) {
        Random random = new Random(samples);
        Vec3 lower = bbox.getLower(), upper = bbox.getUpper();
        int added = 0;
        for (int i = 0; i < samples && added < maxPoints; i++) {
            Vec3 p = new Vec3(lower.x + random.nextFloat() * (upper.x - lower.x), lower.y + random.nextFloat() * (upper.y - lower.y),
                    lower.z + random.nextFloat() * (upper.z - lower.z));
            if (inside.test(p)) {
                result.add(p);
                added++;
            }
        }
    }
}
