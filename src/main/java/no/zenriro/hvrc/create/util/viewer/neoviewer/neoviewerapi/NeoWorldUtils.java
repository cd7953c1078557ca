/*
 * Answers geometric queries against a NeoWorld: the shortest distance between typed nodes of two
 * objects or of an object and a point, ray picks through the scene-graph viewer, and whether a
 * convex volume touches an object. Every pick and intersection test skips the world's ignore list,
 * and some overloads add objects from the caller to it. A volume tool is placed by taking the
 * midpoint of a distance result, lifting it slightly and casting a ray straight down to find the
 * surface below.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.neoviewerapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.util.viewer.calc.DistanceResult;
import no.zenriro.hvrc.create.util.viewer.calc.RectangularVolume;
import no.zenriro.hvrc.create.util.viewer.world.NeoNode;
import no.zenriro.hvrc.create.util.viewer.world.NeoObject;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.create.util.viewer.world.WorldUtils;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.vred.tools.ConvexVolume;
import no.zenriro.hvrc.vreng.core.SimulationObject;
import no.zenriro.hvrc.vreng.j3d.Pick;
import no.zenriro.hvrc.vreng.sg.SceneGraphSystem;

/**
 * A collection of utility methods to operate on a NeoWorld.
 */
public class NeoWorldUtils implements WorldUtils {

    private static final Logger log = Logger.getLogger(NeoWorldUtils.class.getName());
    final NeoWorld world;

    NeoWorldUtils(NeoWorld world) {
        this.world = world;
    }

    @Override
    public DistanceResult getDistance(NeoObject obj1, NeoObject obj2,
                                      String nodeType1, String nodeType2) {
        log.log(Level.FINE, "{0} {1} {2} {3}", new Object[]{obj1, obj2, nodeType1, nodeType2});
        // Only a result with a strictly smaller squared distance replaces this default. If either
        // object has no nodes of the given type, the default is returned as is, and on ties the
        // first pair found is kept.
        DistanceResult shortestDistRes = new DistanceResult();
        for (NeoNode nodeA : obj1.getAllNodes(nodeType1)) {
            for (NeoNode nodeB : obj2.getAllNodes(nodeType2)) {
                DistanceResult distRes = nodeA.distanceTo(nodeB);
                if (distRes.getSquaredDistance() < shortestDistRes.getSquaredDistance()) {
                    shortestDistRes = distRes;
                    log.log(Level.FINER, "Currently shortest: {0}, (dist={1}, sqdist={2})",
                            new Object[]{distRes, distRes.getDistance(), distRes.getSquaredDistance()});
                }
            }
        }
        log.log(Level.FINE, "Shortest distance is: {0}, (dist={1}, sqdist={2})",
                new Object[]{shortestDistRes, shortestDistRes.getDistance(), shortestDistRes.getSquaredDistance()});
        return shortestDistRes;
    }

    @Override
    public DistanceResult getDistance(NeoObject obj, String nodeType1, Vec3 point) {
        log.log(Level.FINE, "{0} {1} {2}", new Object[]{obj, nodeType1, point});
        // Same minimum search as the two-object overload, but each node is measured against a
        // fixed point.
        DistanceResult shortestDistRes = new DistanceResult();
        for (NeoNode node : obj.getAllNodes(nodeType1)) {
            DistanceResult distRes = node.distanceTo(point);
            if (distRes.getSquaredDistance() < shortestDistRes.getSquaredDistance()) {
                shortestDistRes = distRes;
                log.log(Level.FINER, "Currently shortest: {0}, (dist={1}, sqdist={2})",
                        new Object[]{distRes, distRes.getDistance(), distRes.getSquaredDistance()});
            }
        }
        log.log(Level.FINE, "Shortest distance is: {0}, (dist={1}, sqdist={2})",
                new Object[]{shortestDistRes, shortestDistRes.getDistance(), shortestDistRes.getSquaredDistance()});
        return shortestDistRes;
    }

    @Override
    public ConvexVolume createVolumeTool(DistanceResult res, float sx, float sy, float sz) {
        Vec3 bottomCenter = getVolumeBottomCenter(res);
        // The box has extents sx, sy, sz and is placed only by a translation to the picked bottom
        // centre, with no rotation.
        return RectangularVolume.create(new Vec3(sx, sy, sz), new Mat4().setTranslation_(bottomCenter));
    }

    @Override
    public Vec3 getVolumeBottomCenter(DistanceResult res) {
        // Takes the midpoint of the two closest points. For example, P1 (0,0,0) and P2 (2,1,0)
        // give (1,0.5,0), which the next step lifts to y 0.6 before the downward pick.
        Vec3 pos = res.getP1().add_(res.getP2()).scale_(0.5f);
        // The ray starts 0.1 above the midpoint, so a surface lying exactly at the midpoint's
        // height is still in front of the ray and can be hit.
        pos.y += 0.1;
        return pick(pos, new Vec3(0f, -1f, 0f));
    }

    @Override
    public Vec3 pick(Vec3 p, final Vec3 v) {
        Pick pick = world.getSystem(SceneGraphSystem.class).getViewer().pickRay(p, v, world.getIgnoreList());
        // If the ray hits nothing, a copy of the start point is returned unchanged.
        Vec3 res = new Vec3(p);
        if (pick.foundIntersection()) {
            // A hit is raised by 0.01 in y so the result sits just above the surface. The
            // excluding overload below does not add this offset.
            res = new Vec3(pick.getIntersectionWorld()).add(0f, 0.01f, 0f);
        }
        return res;
    }

    @Override
    public Vec3 pick(Vec3 p, final Vec3 v, SimulationObject[] excludeObjs) {
        List<SimulationObject> ignoreList = new ArrayList<SimulationObject>();
        // The objects the caller excludes are merged with the world's own ignore list. An object
        // in both lists only appears twice, which does not change the result.
        ignoreList.addAll(Arrays.asList(excludeObjs));
        ignoreList.addAll(Arrays.asList(world.getIgnoreList()));
        Pick pick = world.getSystem(SceneGraphSystem.class).getViewer().pickRay(p, v, ignoreList.toArray(new SimulationObject[ignoreList.size()]));
        Vec3 res = new Vec3(p);
        if (pick.foundIntersection()) {
            res = new Vec3(pick.getIntersectionWorld());
        }
        return res;
    }

    @Override
    public boolean intersects(ConvexVolume volume) {
        List<SimulationObject> ignoreList = Arrays.asList(world.getIgnoreList());
        // Returns on the first object whose intersection type is anything other than NONE, so it
        // also returns true for an object that is only partly inside the volume.
        for (NeoObject o : world.getAllObjects()) {
            if (!ignoreList.contains(o.getSimulationObject())
                    && o.intersects(volume) != ConvexVolume.IntersectionType.NONE) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean intersects(ConvexVolume volume, SimulationObject[] excludeObjs) {
        List<SimulationObject> ignoreList = new ArrayList<SimulationObject>();
        ignoreList.addAll(Arrays.asList(excludeObjs));
        ignoreList.addAll(Arrays.asList(world.getIgnoreList()));
        for (NeoObject o : world.getAllObjects()) {
            if (!ignoreList.contains(o.getSimulationObject())
                    && o.intersects(volume) != ConvexVolume.IntersectionType.NONE) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param obj
     * @return true if the object and all its parents are visible, false
     * otherwise
     */
    public static boolean isVisible(SimulationObject obj) {
        // Walks up the parent chain recursively and returns false as soon as any object on the
        // chain is hidden.
        if (!obj.getTransform().visible.get()) {
            return false;
        }
        if (obj.getParent() != null) {
            return isVisible(obj.getParent());
        }
        return true;
    }
}
