package no.zenriro.hvrc.rad.calc.geant4;

import java.util.List;

import no.zenriro.hvrc.rad.calc.model.Shield;
import no.zenriro.hvrc.rad.mcnp.MaterialData;
import no.zenriro.hvrc.rad.mcnp.McnpExporter;
import no.zenriro.hvrc.rad.mcnp.ShieldSolid;
import no.zenriro.hvrc.utils.j3d.BBox;
import no.zenriro.hvrc.utils.j3d.Vec3;

import org.jogamp.vecmath.Matrix3f;
import org.jogamp.vecmath.Point3f;
import org.jogamp.vecmath.Vector3f;

/**
 * Writes shields as lines of the Geant4 scene text the simulation program reads (lengths in mm,
 * materials by their Geant4 NIST names):
 *
 * <pre>
 * :WORLD material halfX halfY halfZ                      (a box centred on the origin)
 * :SOLID name BOX halfX halfY halfZ rotation translation
 * :SOLID name SPHERE radius rotation translation
 * :SOLID name TUBS innerRadius outerRadius halfLength rotation translation
 * :SOLID name CONS radiusAtMinusZ radiusAtPlusZ halfLength rotation translation
 * :SOLID name TORUS minorRadius majorRadius rotation translation
 * :SOLID name TESSELLATED triangleCount x y z x y z x y z ...   (in world coordinates)
 * :SOLID name UNION|SUBTRACTION|INTERSECTION first second
 * :VOLUME name solid material
 * :DETECTOR name solid material crossSectionCm2
 * </pre>
 *
 * A rotation is the 9 numbers of a matrix row by row and a translation 3 numbers; together they
 * place the solid's own frame (whose axis is z for tubes, cones and tori) in the world. Boolean
 * solids are in the world frame; a subtraction takes the second from the first.
 */
public class Geant4ShieldExporter {

    private static final float MM = 1000;

    public final StringBuilder out = new StringBuilder();
    private int solidCount = 0;

    public void export(BBox world, String worldMaterial, List<Shield> shields) {
        Vec3 size = world.getSize();
        out.append(":WORLD ").append(MaterialData.get(worldMaterial).geant4Name).append(' ')
                .append(McnpExporter.nums(size.x * MM / 2, size.y * MM / 2, size.z * MM / 2)).append('\n');
        int i = 1;
        for (Shield shield : shields) {
            String name = "shield" + (i++);
            out.append(":VOLUME ").append(name).append(' ').append(solid(name, ShieldSolid.of(shield))).append(' ')
                    .append(MaterialData.get(shield.getMaterial()).geant4Name).append('\n');
        }
    }

    public void exportDetector(String name, Shield shield, double crossSectionCm2) {
        out.append(":DETECTOR ").append(name).append(' ').append(solid(name, ShieldSolid.of(shield))).append(' ')
                .append(MaterialData.get(shield.getMaterial()).geant4Name).append(' ').append(crossSectionCm2).append('\n');
    }

    /**
     * Writes the solid (and its parts) and gives its name.
     */
    private String solid(String volume, ShieldSolid s) {
        String name = volume + "_" + (++solidCount);
        StringBuilder line = new StringBuilder(":SOLID ").append(name).append(' ');
        switch (s.kind) {
            case UNION:
            case INTERSECTION:
            case DIFFERENCE:
                String op = s.kind == ShieldSolid.Kind.UNION ? "UNION" : s.kind == ShieldSolid.Kind.INTERSECTION ? "INTERSECTION" : "SUBTRACTION";
                String first = solid(volume, s.children.get(0));
                for (ShieldSolid c : s.children.subList(1, s.children.size())) {
                    String second = solid(volume, c);
                    String combined = volume + "_" + (++solidCount);
                    out.append(":SOLID ").append(combined).append(' ').append(op).append(' ').append(first).append(' ').append(second).append('\n');
                    first = combined;
                }
                return first;
            case MESH:
                line.append("TESSELLATED ").append(s.indices.length / 3);
                for (int index : s.indices) {
                    Point3f p = new Point3f(s.coords[index * 3], s.coords[index * 3 + 1], s.coords[index * 3 + 2]);
                    s.localToWorld.transform(p);
                    line.append(' ').append(McnpExporter.nums(p.x * MM, p.y * MM, p.z * MM));
                }
                out.append(line).append('\n');
                return name;
            default:
                break;
        }
        Vector3f k = s.getScale();
        k.scale(MM);
        float[] z = s.size;
        // Tubes, cones and tori stand along z in Geant4 and along y here.
        boolean alongY = s.kind == ShieldSolid.Kind.CYLINDER || s.kind == ShieldSolid.Kind.CONE || s.kind == ShieldSolid.Kind.TORUS;
        Point3f centre = new Point3f();
        switch (s.kind) {
            case BOX:
                centre.set((z[0] + z[3]) / 2, (z[1] + z[4]) / 2, (z[2] + z[5]) / 2);
                line.append("BOX ").append(McnpExporter.nums((z[3] - z[0]) * k.x / 2, (z[4] - z[1]) * k.y / 2, (z[5] - z[2]) * k.z / 2));
                break;
            case SPHERE:
                line.append("SPHERE ").append(McnpExporter.nums(z[0] * k.x));
                break;
            case CYLINDER:
                centre.set(0, (z[1] + z[2]) / 2, 0);
                line.append("TUBS ").append(McnpExporter.nums(0, z[0] * k.x, Math.abs(z[2] - z[1]) * k.y / 2));
                break;
            case CONE:
                centre.set(0, (z[1] + z[2]) / 2, 0);
                boolean baseBelow = z[1] < z[2];
                line.append("CONS ").append(McnpExporter.nums(baseBelow ? z[0] * k.x : 0, baseBelow ? 0 : z[0] * k.x, Math.abs(z[2] - z[1]) * k.y / 2));
                break;
            default:
                line.append("TORUS ").append(McnpExporter.nums(z[1] * k.x, z[0] * k.x));
                break;
        }
        float[] r = s.getRotation();
        Matrix3f rotation = new Matrix3f(r);
        if (alongY) {
            // Turns z into y: a quarter turn back about x.
            Matrix3f zToY = new Matrix3f();
            zToY.rotX((float) (-Math.PI / 2));
            rotation.mul(zToY);
        }
        s.localToWorld.transform(centre);
        line.append(' ').append(McnpExporter.nums(rotation.m00, rotation.m01, rotation.m02, rotation.m10, rotation.m11, rotation.m12, rotation.m20, rotation.m21, rotation.m22))
                .append(' ').append(McnpExporter.nums(centre.x * MM, centre.y * MM, centre.z * MM));
        out.append(line).append('\n');
        return name;
    }
}
