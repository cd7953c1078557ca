package no.zenriro.hvrc.rad.calc.dosemap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import no.zenriro.hvrc.rad.calc.RadiationCalculator;
import no.zenriro.hvrc.rad.calc.Unit;

import org.jogamp.java3d.Transform3D;
import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Point3f;

/**
 * Dose map snapshots over time, in one unit. Between two snapshots the values are blended
 * linearly; before the first and after the last the nearest snapshot holds. Never changes: the
 * with-methods return new animations.
 */
public class DosemapAnimation {

    private final List<DosemapSnapshot> snapshots;
    private final Unit unit;
    /**
     * Takes the points calculators are asked about into the grids' space.
     */
    private final Matrix4f worldToLocal;

    public DosemapAnimation() {
        this(Collections.emptyList(), Unit.mSvh, identity());
    }

    private DosemapAnimation(List<DosemapSnapshot> snapshots, Unit unit, Matrix4f worldToLocal) {
        this.snapshots = Collections.unmodifiableList(snapshots);
        this.unit = unit;
        this.worldToLocal = worldToLocal;
    }

    private static Matrix4f identity() {
        Matrix4f m = new Matrix4f();
        m.setIdentity();
        return m;
    }

    public DosemapAnimation withAddedSnapshot(DosemapSnapshot snapshot) {
        List<DosemapSnapshot> list = new ArrayList<>(snapshots);
        list.add(snapshot);
        list.sort(Comparator.comparingDouble(DosemapSnapshot::getTime));
        return new DosemapAnimation(list, unit, worldToLocal);
    }

    public DosemapAnimation withUnit(Unit unit) {
        return new DosemapAnimation(snapshots, unit, worldToLocal);
    }

    /**
     * The same dose maps for points given in another space: the matrix takes those points into
     * this animation's world.
     */
    public DosemapAnimation withWorldToLocal(Transform3D worldToLocal) {
        Matrix4f t = new Matrix4f();
        worldToLocal.get(t);
        Matrix4f m = new Matrix4f(this.worldToLocal);
        m.mul(t);
        return new DosemapAnimation(snapshots, unit, m);
    }

    public List<DosemapSnapshot> getSnapshots() {
        return snapshots;
    }

    public Unit getUnit() {
        return unit;
    }

    /**
     * The last snapshot at or before the time, else the first; null without snapshots.
     */
    public DosemapSnapshot getSnapShotAtTime(float time) {
        DosemapSnapshot result = snapshots.isEmpty() ? null : snapshots.get(0);
        for (DosemapSnapshot s : snapshots) {
            if (s.getTime() <= time) {
                result = s;
            }
        }
        return result;
    }

    /**
     * Without snapshots the calculator gives 0 everywhere.
     */
    public RadiationCalculator getCalculatorAtTime(float time) {
        DosemapSnapshot before = getSnapShotAtTime(time);
        DosemapSnapshot after = before;
        for (DosemapSnapshot s : snapshots) {
            if (s.getTime() > time) {
                after = s;
                break;
            }
        }
        final DosemapSnapshot s0 = before, s1 = after;
        final float a = s0 == null || s1 == s0 || time < s0.getTime() ? 0 : (time - s0.getTime()) / (s1.getTime() - s0.getTime());
        final Matrix4f toLocal = new Matrix4f(worldToLocal);
        return coords -> {
            float[] result = new float[coords.length / 3];
            if (s0 != null) {
                Point3f p = new Point3f();
                for (int i = 0; i < result.length; i++) {
                    p.set(coords[i * 3], coords[i * 3 + 1], coords[i * 3 + 2]);
                    toLocal.transform(p);
                    result[i] = (1 - a) * s0.getValue(p.x, p.y, p.z) + (a > 0 ? a * s1.getValue(p.x, p.y, p.z) : 0);
                }
            }
            return result;
        };
    }
}
