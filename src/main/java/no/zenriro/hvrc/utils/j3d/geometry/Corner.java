/*
 * Builds the geometry for a pipeline bend from three points. createCoords makes a flat outline
 * around the middle point, offset sideways in the XZ plane. create closes that outline and passes
 * it to Extrusion with two transforms, the identity and a Y offset of bendRadius, which gives a
 * side mesh plus caps at both offsets. Only turns that the n1·v2 test marks as clockwise produce
 * an outline; any other turn yields no geometry.
 */
package no.zenriro.hvrc.utils.j3d.geometry;

import java.util.ArrayList;
import java.util.List;

import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.java3d.Geometry;

/**
 * corner in pipeline
 */
public class Corner {
    /**
     * creates a corner extrusion from p1, around p2, towards p3
     */
    public static List<Geometry> create(Vec3 p1, Vec3 p2, Vec3 p3, float pipeRadius, float bendRadius) {
        List<Mat4> transforms = new ArrayList<Mat4>();
        Mat4 outerCircle = new Mat4();
        transforms.add(outerCircle);
        Mat4 innerCircle = new Mat4().translate(0, bendRadius, 0);
        transforms.add(innerCircle);


        // Any turn the sign test does not mark as clockwise gives an empty outline, which ends
        // here with an empty list.
        List<Vec3> coords = createCoords(p1, p2, p3, pipeRadius);
        if(coords.isEmpty())
            return new ArrayList<Geometry>();
        
        // Repeating the first point closes the outline, because add_caps=false is passed as the
        // closed-path flag and the index grid therefore does not wrap back.
        coords.add(coords.get(0));

        boolean add_caps = false;
        boolean reverse = false;
        List<Geometry> extr = Extrusion.createCappedExtrusionGeometries(coords, transforms, reverse, add_caps);

        return extr;
    }

    public static List<Vec3> createCoords(Vec3 p1, Vec3 p2, Vec3 p3, float pipeRadius) {
        Vec3 a = new Vec3(p2).sub_(p1);
        Vec3 b = new Vec3(p3).sub_(p2);

        Vec3 v1 = new Vec3(a).normalize_();
        Vec3 v2 = new Vec3(b).normalize_();

        // n1 and n2 are the segment directions turned 90 degrees about Y; they give the sideways
        // offset at the bend.
        Vec3 n1 = new Vec3(-v1.z, 0, v1.x);
        Vec3 n2 = new Vec3(-v2.z, 0, v2.x);

        List<Vec3> coords = new ArrayList<Vec3>();

        //a clockwise turn if true
        boolean clockwise = n1.dot(v2) < 0;

        if (clockwise){
            double angle = Math.acos(Vec3.dot(v2, v1));
            double tan = Math.tan(angle / 2);
            double len = pipeRadius * Math.min(1, tan);
            Vec3 rnd1 = new Vec3().scaleAdd_(pipeRadius, n1, p2);
            Vec3 rnd2 = new Vec3().scaleAdd_(pipeRadius, n2, p2);
            Vec3 c1 = new Vec3().scaleAdd_((float)len, v1, rnd1);
            Vec3 c2 = new Vec3().scaleAdd_((float)-len, v2, rnd2);
            coords.add(p2);
            coords.add(rnd1);
            coords.add(c1);
                // For a 90-degree turn with v1 = (1,0,0) and v2 = (0,0,-1), tan is 1 and len is r,
                // so c1 and c2 both equal p2 + (r,0,r) and the extra point is left out; the small
                // tolerance keeps rounding in tan from adding it.
                if (tan > 1.00001 * 1){
                coords.add(c2);
                }
            coords.add(rnd2);
        }
        return coords;
    }

}
