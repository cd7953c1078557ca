package no.zenriro.hvrc.rad.calc.geant4;

import java.util.function.DoubleSupplier;

import no.zenriro.hvrc.rad.calc.intersect.Intersectable;
import no.zenriro.hvrc.rad.calc.intersect.Segment;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * The mean cross section a solid shows to radiation from all directions, found with random rays:
 * lines of random direction through random points of a disc covering the solid's bounding
 * sphere; the share that hits the solid times the disc's area.
 */
public class CrossSection {

    /**
     * Shoots rays until minHitCount of them have hit or maxRayCount have been shot.
     *
     * @param random uniform numbers in [0, 1)
     * @return cm2, with the solid in m; 0 when no ray was shot
     */
    public static double calculateCrossSection(Intersectable intersectable, double minHitCount, double maxRayCount, DoubleSupplier random) {
        BBox box = intersectable.getAABB();
        Vec3 centre = box.getCenter();
        float radius = box.getSize().length() / 2;
        double hits = 0, rays = 0;
        Segment segment = new Segment(new Vec3(), new Vec3());
        while (hits < minHitCount && rays < maxRayCount) {
            double z = 2 * random.getAsDouble() - 1, phi = 2 * Math.PI * random.getAsDouble();
            double s = Math.sqrt(1 - z * z);
            Vec3 dir = new Vec3(s * Math.cos(phi), s * Math.sin(phi), z);
            // Two axes across the direction span the disc.
            Vec3 u = new Vec3().cross_(dir, Math.abs(dir.x) < 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).normalize_();
            Vec3 v = new Vec3().cross_(dir, u);
            double r = radius * Math.sqrt(random.getAsDouble()), a = 2 * Math.PI * random.getAsDouble();
            Vec3 onDisc = new Vec3(centre).add_(new Vec3(u).scale_((float) (r * Math.cos(a)))).add_(new Vec3(v).scale_((float) (r * Math.sin(a))));
            segment.set(new Vec3(onDisc).add_(new Vec3(dir).scale_(-1.01f * radius)), new Vec3(onDisc).add_(new Vec3(dir).scale_(1.01f * radius)));
            if (intersectable.getLength(segment) > 0) {
                hits++;
            }
            rays++;
        }
        return rays == 0 ? 0 : hits / rays * Math.PI * radius * radius * 1e4;
    }
}
