package no.zenriro.hvrc.create.layouttool.layout.snaptogrid;

import no.zenriro.hvrc.create.layouttool.application.model.TransformObject;
import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * Snapping strategy for a dragged object. isSnapEnabled reports whether snapPoint should be
 * applied.
 */
public interface SnapTool {
    
    /**
     * Snaps a point for the moving object.
     *
     * @param intersectPoint Intersection point of mouse
     * and moving object
     * @param boundsCenter center of moving objects bounds
     * @param transformObject the moving object
     * @return the snapped point
     */
    public Vec3 snapPoint(Vec3 intersectPoint, Vec3 boundsCenter,
            TransformObject transformObject);
    
    public boolean isSnapEnabled();
}
