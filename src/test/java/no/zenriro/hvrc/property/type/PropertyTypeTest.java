/*
 * Owners built through PropertyOwnerFactory carry one property of each kind of value. They are
 * written to XML text and read back, and the tests compare values and also exact classes. The
 * property types' linear, Hermite and discrete interpolation is tried on floats, vectors, points,
 * matrices and strings. Type lookup is checked for declared classes with and without a value, and
 * for registered superclasses. Edge cases cover empty arrays, transparency attributes and a value
 * refused by a field-backed property.
 */
package no.zenriro.hvrc.property.type;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.jogamp.java3d.Appearance;
import org.jogamp.java3d.Material;
import org.jogamp.java3d.TransparencyAttributes;
import org.jogamp.vecmath.Point3f;
import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.property.Array;
import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.PropertyOwnerIO;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

/**
 * Property types: an owner written to XML text and read back, the interpolation keyframes and
 * network sharing use, and the lookup of a type from declared class and value.
 */
class PropertyTypeTest {

    public enum Mode { A, B }

    /**
     * Most properties take their type from the default value; Number is declared explicitly
     * because its value's class, Double, differs from the declared class.
     */
    public static class Owner extends DefaultPropertyOwner {
        public final Property<Float> size = addObjectProperty("Size", 1.5f);
        public final Property<String> label = addObjectProperty("Label", "");
        public final Property<Mode> mode = addObjectProperty("Mode", Mode.A);
        public final Property<Color> color = addObjectProperty("Color", Color.BLACK);
        public final Property<Vec3> position = addObjectProperty("Position", new Vec3());
        public final Property<Mat4> transform = addObjectProperty("Transform", new Mat4());
        public final Property<Array> points = addObjectProperty("Points", new Array(new Vec3[] { new Vec3() }));
        public final Property<Number> number = addObjectProperty("Number", Number.class, 1.0);
    }

    @Test
    void ownerSurvivesXmlTextRoundTrip() throws Exception {
        Owner o = PropertyOwnerFactory.create(Owner.class);
        o.size.set(2.5f);
        // The label holds the XML special characters &, < and >, so the round trip has to escape
        // and unescape them.
        o.label.set("a & <b>");
        o.mode.set(Mode.B);
        o.color.set(new Color(255, 128, 0));
        o.position.set(new Vec3(4, 5, 6));
        // A 90-degree rotation about y with a translation added, so both parts of the matrix must
        // survive the text form.
        Mat4 m = Mat4.fromEulerDeg(0, 90, 0);
        Mat4.setTranslation(m, new Vec3(1, 2, 3));
        o.transform.set(m);
        o.points.set(new Array(new Vec3[] { new Vec3(7, 8, 9), new Vec3(1, 1, 1) }));
        o.number.set(4.25);

        // Writes the owner as an element named "owner", turns it into text, then parses the text
        // and reads the first child back into a new owner.
        String text = PropertyOwnerIO.getOwnerAsElement("owner", o, new XMLOut()).toString();
        XMLIn in = new XMLIn();
        Owner r = (Owner) new PropertyOwnerIO().readObject(new XMLElement(text).child(0), in);
        // Post-processing runs after readObject and before any value is checked.
        in.doPostProcess();

        assertEquals(2.5f, r.size.get());
        assertEquals("a & <b>", r.label.get());
        assertEquals(Mode.B, r.mode.get());
        assertEquals(new Color(255, 128, 0), r.color.get());
        assertEquals(new Vec3(4, 5, 6), r.position.get());
        // The assertSame checks show the read-back value keeps its exact class, not just equal
        // components.
        assertSame(Vec3.class, r.position.get().getClass());
        assertTrue(m.epsilonEquals(r.transform.get(), 1e-5));
        assertSame(Mat4.class, r.transform.get().getClass());
        // The expected Array is built with its element class Vec3 stated.
        assertEquals(new Array(new Vec3[] { new Vec3(7, 8, 9), new Vec3(1, 1, 1) }, Vec3.class), r.points.get());
        assertEquals(4.25, r.number.get());
    }

    @Test
    void interpolation() {
        Owner o = PropertyOwnerFactory.create(Owner.class);
        PropertyType floats = o.size.getPropertyType();
        // Halfway between 1 and 3 gives 2.
        assertEquals(2f, floats.interpolateLinear(1f, 3f, 0.5f, false));
        // Hermite through 0, 1, 2, 3 is the straight line: halfway between 1 and 2
        assertEquals(1.5f, (Float) floats.interpolateHermite(0f, 1f, 2f, 3f, new MathUtils.HermitConstants(0.5f, 1f), false), 1e-6f);
        // Discrete interpolation keeps the first value up to t = 0.99 and switches to the second
        // only at t = 1.
        assertEquals(1f, floats.interpolateDiscrete(1f, 3f, 0.99f, false));
        assertEquals(3f, floats.interpolateDiscrete(1f, 3f, 1f, false));

        // The midpoint of (0, 0, 0) and (2, 4, 6) is (1, 2, 3), taken component by component, and
        // the result stays a Vec3.
        Object v = o.position.getPropertyType().interpolateLinear(new Vec3(0, 0, 0), new Vec3(2, 4, 6), 0.5f, false);
        assertEquals(new Vec3(1, 2, 3), v);
        assertSame(Vec3.class, v.getClass());
        // The Point3f type is looked up from the class alone, with a null value.
        Object h = PropertyType.get(Point3f.class, null).interpolateHermite(new Point3f(), new Point3f(1, 1, 1),
                new Point3f(2, 2, 2), new Point3f(3, 3, 3), new MathUtils.HermitConstants(0.5f, 1f), false);
        assertTrue(new Point3f(1.5f, 1.5f, 1.5f).epsilonEquals((Point3f) h, 1e-5f));

        Mat4 a = new Mat4();
        Mat4 b = Mat4.fromTranslation(new Vec3(2, 0, 0));
        // Halfway from identity to a translation of 2 along x gives a translation of 1.
        Mat4 half = (Mat4) o.transform.getPropertyType().interpolateLinear(a, b, 0.5f, false);
        assertTrue(Mat4.fromTranslation(new Vec3(1, 0, 0)).epsilonEquals(half, 1e-5));

        // values of types without blending switch at the end
        Property<String> label = o.label;
        label.set("from");
        Owner other = PropertyOwnerFactory.create(Owner.class);
        other.label.set("to");
        // At t = 0.5 the expected string is already the target value "to".
        assertEquals("to", label.interpolate(other.label, 0.5f));
    }

    @Test
    void lookupByDeclaredClassAndValue() {
        // With Number declared, the type is chosen from the value: 2.0 gives a PrimitiveType for
        // Double, and a null value gives no type at all.
        assertTrue(PropertyType.get(Number.class, 2.0) instanceof PrimitiveType);
        assertSame(Double.class, PropertyType.get(Number.class, 2.0).getType());
        assertNull(PropertyType.get(Number.class, null));
        // Enum types are resolved from the class without needing a value.
        assertTrue(PropertyType.get(Mode.class, null) instanceof EnumType);
        // the most specific registered superclass wins
        PropertyType base = new PropertyOwnerType(Base.class);
        PropertyType middle = new PropertyOwnerType(Middle.class);
        PropertyType.register(Base.class, base);
        PropertyType.register(Middle.class, middle);
        // Leaf has no registration of its own and resolves to Middle, its nearest registered
        // superclass, while Base still resolves to its own type.
        assertSame(middle, PropertyType.get(Leaf.class, null));
        assertSame(base, PropertyType.get(Base.class, null));
    }

    @Test
    void emptyArrayAndNicestTransparencyReadBack() throws Exception {
        PropertyType ints = PropertyType.get(int[].class, null);
        // An empty int array is written and read back as an array of length 0.
        assertEquals(0, ((int[]) PropertyType.readObject(ints, ints.writeObject(new int[0], new XMLOut()), null)).length);

        Appearance a = new Appearance();
        a.setMaterial(new Material());
        // NICEST transparency at 0.5; the read-back appearance must keep some transparency mode
        // other than NONE.
        a.setTransparencyAttributes(new TransparencyAttributes(TransparencyAttributes.NICEST, 0.5f));
        PropertyType appearances = PropertyType.get(Appearance.class, null);
        Appearance r = (Appearance) PropertyType.readObject(appearances, appearances.writeObject(a, new XMLOut()), null);
        assertNotEquals(TransparencyAttributes.NONE, r.getTransparencyAttributes().getTransparencyMode());
    }

    public static class Fields extends DefaultPropertyOwner {
        public int count;
        /**
         * Binds the property to the public field count by name, so reads and writes go through
         * that int field.
         */
        public final Property<Integer> countProperty = addField("count", this);
    }

    @Test
    void refusedValueFiresNoEvent() {
        Fields f = new Fields();
        List<Object> events = new ArrayList<>();
        f.countProperty.addListener(e -> events.add(e.getNewValue()));
        // Setting null on a property bound to an int field is refused: the field stays 0 and no
        // listener receives an event.
        f.countProperty.set(null);
        assertEquals(0, f.count);
        assertTrue(events.isEmpty());
    }

    public static class Base extends DefaultPropertyOwner {
    }

    public static class Middle extends Base {
    }

    public static class Leaf extends Middle {
    }
}
