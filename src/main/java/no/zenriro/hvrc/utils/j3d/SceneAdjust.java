/*
 * Turns a loaded scene into one recentred TransformGroup. The scene graph is flattened with named
 * objects kept, redundant nodes other than the named ones are removed, and geometry is split with
 * both limits at 65535. The result is wrapped in a root whose transform rotates it and then moves
 * the lower centre of its bounding box to the origin.
 */
package no.zenriro.hvrc.utils.j3d;

import java.util.HashSet;

import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;
import no.zenriro.hvrc.utils.j3d.collada.GeometrySplitter;
import no.zenriro.hvrc.utils.j3d.extract.Combiner;
import no.zenriro.hvrc.utils.j3d.extract.RedundancyRemover;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransformGroup;
import org.jogamp.java3d.loaders.Scene;

/**
 * Flattens, cleans up and recentres a loaded scene.
 */
public class SceneAdjust {

    public static TransformGroup adjustScene(Scene scene, int rotation) {
        BranchGroup flattened = Combiner.flattenPreserverNames(
                scene.getSceneGroup(),
                scene.getNamedObjects());
        RedundancyRemover.removeRedundantNodes(flattened, new HashSet<>(scene.getNamedObjects().values()));
        GeometrySplitter.split(flattened, 65535, 65535);

        TransformGroup root = SGUtils.createTransformGroup();
        root.addChild(flattened);

        // When rotation is 0 this stays the identity, so the final root transform is then a pure
        // translation.
        Mat4 transform = new Mat4();
        if (rotation != 0) {
            transform.rotateEulerDeg(0, rotation, 0);
            root.setTransform(transform);
        }
        // Move the lower centre of the bounding box to the origin
        Vec3 relpos = new BBox(BoundingBoxHelper.getBoundingBox(root)).getLowerCenter().scale_(-1);
        Mat4 trans = new Mat4().setTranslation_(relpos);
        // trans.mul_(transform) combines the recentring translation with the rotation and replaces
        // the rotation-only transform set above.
        root.setTransform(trans.mul_(transform));
        return root;
    }

}
