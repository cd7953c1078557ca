package no.zenriro.hvrc.create.layouttool.room;

import java.util.logging.Level;
import java.util.logging.Logger;

import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.create.layouttool.layout.scene.AddToSceneFactory;
import no.zenriro.hvrc.create.layouttool.parametric.ParametricObjectComponent;
import no.zenriro.hvrc.create.util.parametric.room.POWall;
import no.zenriro.hvrc.create.util.parametric.room.WallDefinition;
import no.zenriro.hvrc.create.util.viewer.UniqueIdFactory;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Point3d;
import org.jogamp.vecmath.Point3f;

/**
 * Splits a wall of a wall group in two at a picked point. The wall keeps its start and ends at
 * the point; a new wall from the point to the old end is inserted right after it in the group.
 */
public class WallGroupSplitter {

    private static final Logger log = Logger.getLogger(WallGroupSplitter.class.getName());

    /**
     * Splits the wall at the point.
     *
     * @param wall the wall object; its parent must hold a WallGroupComponent
     * @param localPoint the point in the wall's local space, where x runs along the wall from
     *        -length/2 (start) to +length/2 (end)
     * @param worldPoint the same point in world space
     * @return the new wall, or null when the point lies within
     *         {@link WallGroupCreator#DIST_TO_SAME_POINT} of either end
     */
    public static TransformObject split(TransformObject wall, Vec3 localPoint, Vec3 worldPoint) {
        WallComponent wallComponent = wall.getComponent(WallComponent.class);
        TransformObject wallGroup = wall.getParentTransformObject();
        Point3f start = new Point3f(wallComponent.start.get());
        Point3f end = new Point3f(wallComponent.end.get());

        // The length is measured in the horizontal plane, as the wall itself measures it.
        float length = (float) Math.hypot(end.x - start.x, end.z - start.z);
        float fromStart = localPoint.x + length / 2f;
        if (fromStart <= WallGroupCreator.DIST_TO_SAME_POINT
                || length - fromStart <= WallGroupCreator.DIST_TO_SAME_POINT) {
            log.log(Level.FINE, "Split point {0} ({1}) too close to the end of {2}", new Object[]{localPoint, worldPoint, wall});
            return null;
        }
        Point3f splitPoint = new Point3f();
        splitPoint.interpolate(start, end, fromStart / length);

        WallDefinition wallDefinition = new WallDefinition(new Point3d(splitPoint), new Point3d(end));
        wallDefinition.setWallType(POWall.WallType.WALL);
        TransformObject newWall = AddToSceneFactory.createWall(null, wallDefinition,
                UniqueIdFactory.generateUniqueName(LayoutToolI18N.getString("Wall")), wallComponent.currentIdx.get() + 1);
        POWall oldPoWall = wallComponent.getPoWall();
        if (oldPoWall != null) {
            ((POWall) newWall.getComponent(ParametricObjectComponent.class).getParametricObject()).setColour(oldPoWall.getColour());
        }

        // Adding the wall moves the walls after it up one index and ends the split wall at the
        // new wall's start (WallComponent.pushWallGroupIndices).
        wallGroup.addChildObj(newWall);
        log.log(Level.FINE, "Split {0} at {1}, new wall {2}", new Object[]{wall, splitPoint, newWall});
        return newWall;
    }
}
