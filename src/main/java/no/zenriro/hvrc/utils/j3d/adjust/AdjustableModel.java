/*
 * Places an imported model under its own TransformGroup and builds that group's transform from
 * AdjustmentSettings. adjust can be called again, and each call replaces the whole transform
 * rather than adding to it.
 */
package no.zenriro.hvrc.utils.j3d.adjust;

import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.SGUtils;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.j3d.boundingbox.BoundingBoxHelper;

import org.jogamp.java3d.BranchGroup;
import org.jogamp.java3d.TransformGroup;

public class AdjustableModel {
    public final TransformGroup tg = SGUtils.createTransformGroup();

    public AdjustableModel(BranchGroup model, AdjustmentSettings settings) {
        tg.addChild(model);
        adjust(settings);
    }

    public void adjust(AdjustmentSettings settings) {
        Mat4 mat = new Mat4();
        // Y rotation, up-axis correction and scale all compose onto one matrix, and the order
        // matters because rotations do not commute.
        mat.rotateEulerDeg(0, settings.rotationAroundY.get().rotationDegrees, 0);

        if (settings.up.get() == AdjustmentSettings.UP.Z) {
            mat.rotateEulerDeg(0, 180, 0);
            mat.rotateEuler(-(float)Math.PI/2, 0, 0);
        } else if (settings.up.get() == AdjustmentSettings.UP.Z_NEG) {
            mat.rotateEuler((float)Math.PI/2, 0, 0);
        }

        if (settings.scaleFactor.get() != 1)
            mat.scale(settings.scaleFactor.get());

        // Set before the bounding box is taken, so the box is measured with this transform rather
        // than the previous one.
        tg.setTransform(mat);

        if (settings.centerOriginAtBottom.get()) {
            BBox bbox = new BBox(BoundingBoxHelper.getBoundingBox(tg));
            Vec3 lowerCenter = bbox.getLowerCenter();

            // Moves the box's lower center onto the origin: a lower center at (1, -2, 3) gives a
            // translation of (-1, 2, -3), which is combined with mat.
            Vec3 translation = lowerCenter.scale(-1.0);
            Mat4 mat1 = new Mat4().setTranslation_(translation);
            tg.setTransform(mat1.mul_(mat));
        }
    }
}
