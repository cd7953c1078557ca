/*
 * Returns a new scene in which every line source is replaced by consecutive line pieces; other
 * sources and the shields are kept. For each shield, the parts of the line inside it are found as
 * line parameters. Within each part a cut is placed every hvl / (100 * length) of the parameter,
 * where hvl is the smallest half-value layer of the shield's material over the line's known
 * isotopes. The sorted cuts, together with 0 and 1, bound the pieces.
 */
package no.zenriro.hvrc.rad.dosim.split.distance;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import no.zenriro.hvrc.rad.calc.intersect.Segment;
import no.zenriro.hvrc.rad.calc.intersect.csg.Segments;
import no.zenriro.hvrc.rad.calc.intersect.csg.SegmentsMemory;
import no.zenriro.hvrc.rad.calc.model.IsotopeActivity;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableLineSource;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableScene;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableSource;
import no.zenriro.hvrc.rad.dosim.scene.WrappedShields;
import no.zenriro.hvrc.rad.dosim.utils.Quantity;
import no.zenriro.hvrc.rad.dosim.utils.RadIsotopeDatabase;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Point3f;

/**
 * Cuts line sources where they enter and leave shields, and the parts inside a shield further
 * into pieces no longer than one half-value layer of its material, so every piece sees one
 * shielding situation. Activities are shared out by length.
 */
public class DistanceFieldLineSplitter {

    public static ImmutableScene splitLines(ImmutableScene scene, Function<String, RadIsotopeDatabase.Isotope> isotopes,
            HalfLayerValueDatabase halfLayers, Quantity quantity) {
        WrappedShields shields = new WrappedShields(scene.getShields());
        List<ImmutableSource> result = new ArrayList<>();
        for (ImmutableSource source : scene.getSources()) {
            if (source instanceof ImmutableLineSource line) {
                splitLine(line, shields, isotopes, halfLayers, quantity, result);
            } else {
                result.add(source);
            }
        }
        return new ImmutableScene(result, scene.getShields());
    }

    private static void splitLine(ImmutableLineSource line, WrappedShields shields, Function<String, RadIsotopeDatabase.Isotope> isotopes,
            HalfLayerValueDatabase halfLayers, Quantity quantity, List<ImmutableSource> result) {
        Point3f start = line.getStartPos(), end = line.getEndPos();
        float length = start.distance(end);
        // A line of zero length has nothing to cut and is kept whole.
        if (length == 0) {
            result.add(line);
            return;
        }
        // cut points as line parameters; pieces inside a shield get steps of one half-value layer
        List<Float> cuts = new ArrayList<>();
        cuts.add(0f);
        cuts.add(1f);
        Segment segment = new Segment(new Vec3(start), new Vec3(end));
        Segments parts = new Segments();
        for (WrappedShields.WrappedShield shield : shields.shields) {
            shield.getSegments(segment, parts, new SegmentsMemory());
            // Stays infinite when no isotope is known. The step is then infinite too, so each part
            // inside the shield gets cuts only at its two ends.
            float hvl = Float.POSITIVE_INFINITY;
            for (IsotopeActivity a : line.getActivities().getIsotopeActivities()) {
                RadIsotopeDatabase.Isotope isotope = isotopes.apply(a.name);
                if (isotope != null) {
                    hvl = Math.min(hvl, halfLayers.getHalfLayerValue(shield.material, isotope, quantity));
                }
            }
            float step = hvl / (100 * length);
            for (int i = 0; i < parts.segmentCount; i++) {
                for (float t = parts.from(i); t < parts.to(i); t += step) {
                    cuts.add(t);
                }
                cuts.add(parts.to(i));
            }
        }
        cuts.sort(null);
        float previous = 0;
        for (float t : cuts) {
            // Cuts closer than 1e-6 to the last kept cut, including duplicates from several
            // shields, are skipped; previous stays where it is, so the gap joins the next piece.
            if (t - previous > 1e-6f) {
                Point3f a = new Point3f(), b = new Point3f();
                a.interpolate(start, end, previous);
                b.interpolate(start, end, t);
                // Activity is scaled by the piece's share of the parameter range, so pieces
                // spanning 0 to 1 keep the line's total; every piece keeps the line's id and
                // shielding.
                result.add(new ImmutableLineSource(line.getId(), line.getActivities().scale(t - previous), line.getShielding(), a, b));
                previous = t;
            }
        }
    }
}
