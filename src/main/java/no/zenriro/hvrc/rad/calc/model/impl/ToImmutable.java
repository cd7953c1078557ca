/*
 * Converts scene content seen only through the model interfaces into the immutable implementation
 * classes, choosing a branch by the runtime interface of each object. ImmutableScene's constructor
 * calls getImmutableSources and getImmutableShields, which map each element through
 * toImmutableSource or toImmutableShield into a new list in the same order. Objects that already
 * are immutable come back as the same instance, which matters because those classes compare by
 * identity. An object matching none of the known interfaces stops the conversion with an
 * IllegalArgumentException.
 */
package no.zenriro.hvrc.rad.calc.model.impl;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.rad.calc.model.Activities;
import no.zenriro.hvrc.rad.calc.model.BoxShield;
import no.zenriro.hvrc.rad.calc.model.ConeShield;
import no.zenriro.hvrc.rad.calc.model.CsgShield;
import no.zenriro.hvrc.rad.calc.model.CylinderShield;
import no.zenriro.hvrc.rad.calc.model.HollowCylinderShield;
import no.zenriro.hvrc.rad.calc.model.ImageLodSource;
import no.zenriro.hvrc.rad.calc.model.IsotopeActivity;
import no.zenriro.hvrc.rad.calc.model.LineSource;
import no.zenriro.hvrc.rad.calc.model.PointSource;
import no.zenriro.hvrc.rad.calc.model.QuadSource;
import no.zenriro.hvrc.rad.calc.model.Scene;
import no.zenriro.hvrc.rad.calc.model.Shield;
import no.zenriro.hvrc.rad.calc.model.Source;
import no.zenriro.hvrc.rad.calc.model.SphereShield;

import org.jogamp.vecmath.Point3f;

/**
 * Turns scenes, sources and shields given through the model interfaces into their immutable
 * forms. Objects that already are immutable are passed on as they are.
 */
public class ToImmutable {

    public static ImmutableScene toImmutableScene(Scene scene) {
        // An ImmutableScene is returned as it is; for any other scene, the ImmutableScene
        // constructor converts both lists.
        return scene instanceof ImmutableScene ? (ImmutableScene) scene : new ImmutableScene(scene.getSources(), scene.getShields());
    }

    public static List<ImmutableSource> getImmutableSources(List<? extends Source> sources) {
        // Always a fresh list, so the caller's list is not kept; an empty input gives an empty
        // list.
        List<ImmutableSource> result = new ArrayList<>();
        for (Source s : sources) {
            result.add(toImmutableSource(s));
        }
        return result;
    }

    public static List<ImmutableShield> getImmutableShields(List<? extends Shield> shields) {
        List<ImmutableShield> result = new ArrayList<>();
        for (Shield s : shields) {
            result.add(toImmutableShield(s));
        }
        return result;
    }

    public static ImutableActivities toImmutableActivities(Activities activities) {
        if (activities instanceof ImutableActivities) {
            return (ImutableActivities) activities;
        }
        // Rebuilds the activities from the interface getters. setEnergySpectrum copies the peak
        // list, then each isotope goes through set, which drops any earlier entry with the same
        // name. So for a duplicated name only the last activity survives, and it sits at the end
        // of the list.
        ImutableActivities result = new ImutableActivities().setEnergySpectrum(activities.getEnergySpectrum());
        for (IsotopeActivity a : activities.getIsotopeActivities()) {
            result = result.set(a.name, a.activity);
        }
        return result;
    }

    /**
     * Sources given only through the model interfaces have no shielding layers.
     */
    public static ImmutableSource toImmutableSource(Source s) {
        if (s instanceof ImmutableSource) {
            return (ImmutableSource) s;
        }
        // Every converted source gets id 0 and no shielding layers, whatever its type.
        ImutableActivities a = toImmutableActivities(s.getActivities());
        ImutableShielding none = new ImutableShielding();
        if (s instanceof PointSource) {
            return new ImmutablePointSource(0, a, none, ((PointSource) s).getPosition());
        } else if (s instanceof LineSource) {
            Point3f start = ((LineSource) s).getStartPos();
            return new ImmutableLineSource(0, a, none, start, ((LineSource) s).getEndPos());
        } else if (s instanceof ImageLodSource) {
            ImageLodSource q = (ImageLodSource) s;
            return new ImmutableImageLodSource(0, a, none, q.getWidth(), q.getHeight(), q.getLocal2world(), q.getLods());
        } else if (s instanceof QuadSource) {
            QuadSource q = (QuadSource) s;
            return new ImmutableQuadSource(0, a, none, q.getWidth(), q.getHeight(), q.getLocal2world());
        }
        // Reached for any Source that is not a point, line, image-lod or quad source. An
        // ImmutableOctTreeSource never gets here, because the first test returns it.
        throw new IllegalArgumentException("Unknown source type " + s.getClass().getName());
    }

    /**
     * A plain cylinder becomes a hollow cylinder without a cavity.
     */
    public static ImmutableShield toImmutableShield(Shield s) {
        if (s instanceof ImmutableShield) {
            return (ImmutableShield) s;
        }
        String m = s.getMaterial();
        boolean b = s.getUseBuildup();
        if (s instanceof BoxShield) {
            BoxShield box = (BoxShield) s;
            float[] mm = box.getMinMax();
            // getMinMax is read as min x, y, z at indices 0 to 2 and max x, y, z at indices 3 to
            // 5.
            return new ImmutableBoxShield(m, b, new Point3f(mm[0], mm[1], mm[2]), new Point3f(mm[3], mm[4], mm[5]), box.getLocalToWorld());
        } else if (s instanceof SphereShield) {
            return new ImmutableSphereShield(m, b, ((SphereShield) s).getPosition(), ((SphereShield) s).getRadius());
        } else if (s instanceof ConeShield) {
            ConeShield c = (ConeShield) s;
            return new ImmutableConeShield(m, b, c.getRadius(), c.getHeight(), c.getLocalToWorld());
        } else if (s instanceof CylinderShield) {
            CylinderShield c = (CylinderShield) s;
            // The two zeros take the inner radius and inner height places, the same order the
            // hollow branch below passes them.
            return new ImmutableHollowCylinderShield(m, b, c.getRadius(), c.getHeight(), 0, 0, c.getLocalToWorld());
        } else if (s instanceof HollowCylinderShield) {
            HollowCylinderShield c = (HollowCylinderShield) s;
            return new ImmutableHollowCylinderShield(m, b, c.getRadius(), c.getHeight(), c.getInnerRadius(), c.getInnerHeight(), c.getLocalToWorld());
        } else if (s instanceof CsgShield) {
            CsgShield c = (CsgShield) s;
            // The segments producer and bounding box are passed on as returned, without a copy
            // here.
            return new ImmutableCsgShield(m, b, c.getSegmentsProducer(), c.getBBox(), c.getLocalToWorld());
        }
        throw new IllegalArgumentException("Unknown shield type " + s.getClass().getName());
    }
}
