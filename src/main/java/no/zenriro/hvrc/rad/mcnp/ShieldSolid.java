/*
 * Turns a scene shield into a tree of primitive solids and CSG operations that carry their own
 * placement. The public of(Shield) first converts the shield to its immutable form, then picks the
 * solid from its type; CSG shields are walked node by node by the private of(Node, Matrix4f). Each
 * primitive's shield matrix is multiplied by its node's own matrix, so a primitive holds its full
 * local-to-world placement and operations hold none. getScale and getRotation split a primitive's
 * matrix into per-axis lengths and a pure rotation.
 */
package no.zenriro.hvrc.rad.mcnp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import no.zenriro.hvrc.rad.calc.intersect.csg.model.Box;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Cone;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Cylinder;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Difference;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Intersection;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Node;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Operation;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Sphere;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Torus;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.Union;
import no.zenriro.hvrc.rad.calc.intersect.csg.model.SegmentsCreator;
import no.zenriro.hvrc.rad.calc.model.BoxShield;
import no.zenriro.hvrc.rad.calc.model.ConeShield;
import no.zenriro.hvrc.rad.calc.model.CsgShield;
import no.zenriro.hvrc.rad.calc.model.HollowCylinderShield;
import no.zenriro.hvrc.rad.calc.model.Shield;
import no.zenriro.hvrc.rad.calc.model.SphereShield;
import no.zenriro.hvrc.rad.calc.model.impl.ImmutableClosedMeshShield;
import no.zenriro.hvrc.rad.calc.model.impl.ToImmutable;

import org.jogamp.vecmath.Matrix4f;
import org.jogamp.vecmath.Vector3f;

/**
 * A shield's shape as a tree of simple solids, each placed by its own local-to-world matrix, in
 * the form the MCNP and Geant4 exporters write.
 */
public class ShieldSolid {

    public enum Kind {
        /** size: lower x, y, z, upper x, y, z */
        BOX,
        /** size: radius, centred on the local origin */
        SPHERE,
        /** size: radius, lower y, upper y, around the local y axis */
        CYLINDER,
        /** size: base radius, base y, apex y, around the local y axis */
        CONE,
        /** size: major radius, minor radius, around the local y axis */
        TORUS,
        /** coords and indices of a closed triangle mesh */
        MESH,
        UNION,
        INTERSECTION,
        /** the first child less the others */
        DIFFERENCE
    }

    public final Kind kind;
    /**
     * Null for the three operations and for MESH; otherwise laid out as the Kind's comment says.
     */
    public final float[] size;
    /**
     * Null for operations, so only leaves can be placed, and each leaf already holds the whole
     * chain down from the shield.
     */
    public final Matrix4f localToWorld;
    /**
     * Empty for primitives and MESH; only UNION, INTERSECTION and DIFFERENCE fill it.
     */
    public final List<ShieldSolid> children;
    /**
     * Set only for MESH, together with indices.
     */
    public final float[] coords;
    public final int[] indices;

    private ShieldSolid(Kind kind, float[] size, Matrix4f localToWorld, List<ShieldSolid> children, float[] coords, int[] indices) {
        this.kind = kind;
        this.size = size;
        this.localToWorld = localToWorld;
        this.children = children;
        this.coords = coords;
        this.indices = indices;
    }

    private static ShieldSolid primitive(Kind kind, Matrix4f localToWorld, float... size) {
        return new ShieldSolid(kind, size, localToWorld, Collections.emptyList(), null, null);
    }

    private static ShieldSolid operation(Kind kind, List<ShieldSolid> children) {
        return new ShieldSolid(kind, null, null, children, null, null);
    }

    /**
     * Shields of none of the four handled types are cast to a closed mesh, so any other type ends
     * in a ClassCastException.
     */
    public static ShieldSolid of(Shield shield) {
        Shield s = ToImmutable.toImmutableShield(shield);
        if (s instanceof BoxShield) {
            return primitive(Kind.BOX, ((BoxShield) s).getLocalToWorld(), ((BoxShield) s).getMinMax());
        } else if (s instanceof SphereShield) {
            // A sphere shield has only a position, so its matrix is a plain translation with no
            // rotation or scale.
            Matrix4f m = new Matrix4f();
            m.setIdentity();
            m.setTranslation(((SphereShield) s).getPosition());
            return primitive(Kind.SPHERE, m, ((SphereShield) s).getRadius());
        } else if (s instanceof ConeShield) {
            ConeShield c = (ConeShield) s;
            // The base sits on local y = 0 and the apex at the height.
            return primitive(Kind.CONE, c.getLocalToWorld(), c.getRadius(), 0, c.getHeight());
        } else if (s instanceof HollowCylinderShield) {
            HollowCylinderShield c = (HollowCylinderShield) s;
            float h = c.getHeight(), hi = c.getInnerHeight();
            ShieldSolid outer = primitive(Kind.CYLINDER, c.getLocalToWorld(), c.getRadius(), 0, h);
            // If either inner size is zero or less, the cylinder is solid and no DIFFERENCE is
            // built.
            if (c.getInnerRadius() <= 0 || hi <= 0) {
                return outer;
            }
            // The hole is centred in height: for h = 2 and inner height 1 it runs from y = 0.5 to
            // 1.5, leaving walls of 0.5 at top and bottom.
            ShieldSolid inner = primitive(Kind.CYLINDER, c.getLocalToWorld(), c.getInnerRadius(), (h - hi) / 2, (h + hi) / 2);
            return operation(Kind.DIFFERENCE, List.of(outer, inner));
        } else if (s instanceof CsgShield) {
            return of(SegmentsCreator.toNode(((CsgShield) s).getSegmentsProducer()), ((CsgShield) s).getLocalToWorld());
        } else {
            ImmutableClosedMeshShield m = (ImmutableClosedMeshShield) s;
            return new ShieldSolid(Kind.MESH, null, m.getLocalToWorld(), Collections.emptyList(), m.getCoords(), m.getIndices());
        }
    }

    /**
     * Every child gets the same shield matrix; operations add no transform of their own.
     */
    private static ShieldSolid of(Node node, Matrix4f shieldToWorld) {
        if (node instanceof Operation) {
            List<ShieldSolid> children = new ArrayList<>();
            for (Node child : ((Operation) node).children) {
                children.add(of(child, shieldToWorld));
            }
            Kind kind = node instanceof Union ? Kind.UNION : node instanceof Intersection ? Kind.INTERSECTION : Kind.DIFFERENCE;
            // This check runs only after all children have been converted, so a bad child
            // primitive throws first.
            if (!(node instanceof Union || node instanceof Intersection || node instanceof Difference)) {
                throw new IllegalArgumentException("Unknown CSG operation " + node.getClass().getSimpleName());
            }
            return operation(kind, children);
        }
        // A copy is needed because mul changes m in place and shieldToWorld is shared by every
        // sibling; the product is shieldToWorld times the node matrix, so the node's own transform
        // is applied first.
        Matrix4f m = new Matrix4f(shieldToWorld);
        if (node instanceof Box) {
            Box b = (Box) node;
            m.mul(b.localToWorld);
            // CSG boxes are centred on their origin, unlike box shields, which give their own min
            // and max.
            return primitive(Kind.BOX, m, -b.sizeX / 2, -b.sizeY / 2, -b.sizeZ / 2, b.sizeX / 2, b.sizeY / 2, b.sizeZ / 2);
        } else if (node instanceof Sphere) {
            m.mul(((Sphere) node).localToWorld);
            return primitive(Kind.SPHERE, m, ((Sphere) node).radius);
        } else if (node instanceof Cylinder) {
            Cylinder c = (Cylinder) node;
            m.mul(c.localToWorld);
            return primitive(Kind.CYLINDER, m, c.radius, 0, c.height);
        } else if (node instanceof Cone) {
            Cone c = (Cone) node;
            m.mul(c.localToWorld);
            // A CSG cone is centred on its origin, from -h/2 to h/2; a cone shield starts at 0
            // instead.
            return primitive(Kind.CONE, m, c.radius, -c.height / 2, c.height / 2);
        } else if (node instanceof Torus) {
            Torus t = (Torus) node;
            m.mul(t.localToWorld);
            return primitive(Kind.TORUS, m, t.majorRadius, t.minorRadius);
        }
        throw new IllegalArgumentException("Unknown CSG primitive " + node.getClass().getSimpleName());
    }

    /**
     * The axis lengths the matrix scales by; the exporters write the rotation without them and
     * scale the sizes instead.
     */
    public Vector3f getScale() {
        Vector3f s = new Vector3f();
        float[] c = new float[3];
        for (int i = 0; i < 3; i++) {
            // Length of column i of the upper 3x3, which is how far local axis i is stretched; a
            // column of (0, 2, 0) gives 2.
            c[i] = (float) Math.sqrt(sq(localToWorld.getElement(0, i)) + sq(localToWorld.getElement(1, i)) + sq(localToWorld.getElement(2, i)));
        }
        s.set(c);
        return s;
    }

    /**
     * The rotation of the matrix with its scale taken out, row by row.
     */
    public float[] getRotation() {
        Vector3f s = getScale();
        float[] scale = { s.x, s.y, s.z };
        float[] r = new float[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Each column is divided by its own length, and a zero-length column gives zeros
                // rather than dividing by zero.
                r[row * 3 + col] = scale[col] == 0 ? 0 : localToWorld.getElement(row, col) / scale[col];
            }
        }
        return r;
    }

    private static float sq(float f) {
        return f * f;
    }
}
