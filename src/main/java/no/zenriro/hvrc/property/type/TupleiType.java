/*
 * Serializes, edits and interpolates integer three-component tuples for the property system.
 * Values are written as XML text "x y z" and read back by splitting on single spaces. Each read
 * and interpolation builds its result with the no-argument constructor of the class held in type,
 * so a value of a subclass keeps its class once fromValue has bound it.
 */
package no.zenriro.hvrc.property.type;

import java.text.ParseException;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.property.editor.TupleiEditor;
import no.zenriro.hvrc.utils.j3d.Vec3;
import no.zenriro.hvrc.utils.util.MathUtils;
import no.zenriro.hvrc.utils.xml.XMLElement;
import no.zenriro.hvrc.utils.xml.XMLIn;
import no.zenriro.hvrc.utils.xml.XMLOut;

import org.jogamp.vecmath.Tuple3i;

@SuppressWarnings({"rawtypes", "unchecked"})
public class TupleiType extends PropertyType {
    // Concrete tuple class that reads and interpolations instantiate; it needs a no-argument
    // constructor.
    private final Class type;

    public TupleiType(Class type) {
        this.type = type;
    }

    @Override
    public Class getType() {
        return type;
    }

    @Override
    public XMLElement writeObject(Object value, XMLOut xmlOut) {
        // A null value becomes empty text, which readObject turns back into null because splitting
        // "" yields a single part.
        String s = "";
        if (value != null) {
            Tuple3i vec = (Tuple3i) value;
            s = vec.x + " " + vec.y + " " + vec.z;
        }
        return XMLElement.create("tuplei", s);
    }

    @Override
    public void readObject(XMLElement xml, XMLIn xmlIn, XMLIn.ParsedObjectConsumer consumer) throws ParseException {
        String s = xml.text;
        String[] ss = s.split(" ");
        // Any text without exactly three parts, such as "1 2" or "1  2 3" with a doubled space,
        // yields null rather than an error.
        if (ss.length != 3) {
            consumer.accept(null);
            return;
        }
        try {
            Tuple3i vec = (Tuple3i) getType().getDeclaredConstructor().newInstance();
            vec.x = Integer.parseInt(ss[0]);
            vec.y = Integer.parseInt(ss[1]);
            vec.z = Integer.parseInt(ss[2]);
            consumer.accept(vec);
        } catch (Exception e) {
            throw new ParseException(s, 0);
        }
    }

    // Binds a new type to the runtime class of a non-null value; null keeps this type unchanged.
    @Override
    public PropertyType fromValue(Object value) {
        if (value == null)
            return this;
        else
            return new TupleiType(value.getClass());
    }

    @Override
    public PropertyEditor createEditor(PropertyEditorListener listener, Object bean, Property property) {
        return new TupleiEditor(listener, property);
    }

    @Override
    public Object interpolateLinear(Object from, Object to, float factor, boolean directionIfRemainingAreEqual) {
        try {
            Tuple3i fromTuplei = (Tuple3i) from, toTuplei = (Tuple3i) to;
            Tuple3i out = (Tuple3i) getType().getDeclaredConstructor().newInstance();

            // Each component moves by the rounded share of its difference, e.g. from 2 to 7 at
            // factor 0.5 gives 2 + round(2.5) = 5.
            out.x = fromTuplei.x + Math.round(factor * (toTuplei.x - fromTuplei.x));
            out.y = fromTuplei.y + Math.round(factor * (toTuplei.y - fromTuplei.y));
            out.z = fromTuplei.z + Math.round(factor * (toTuplei.z - fromTuplei.z));
            return out;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public Object interpolateHermite(Object fromFrom, Object from, Object to, Object toTo, MathUtils.HermitConstants constants, boolean directionIfRemainingAreEqual) {
        try {
            Vec3 fromFromTuplei = new Vec3((Tuple3i) fromFrom);
            Vec3 fromTuplei = new Vec3((Tuple3i) from);
            Vec3 toTuplei = new Vec3((Tuple3i) to);
            Vec3 toToTuplei = new Vec3((Tuple3i) toTo);
            Vec3 interpolateVector = MathUtils.interpolateTuple(fromFromTuplei, fromTuplei,
                    toTuplei, toToTuplei, constants);
            Tuple3i out = (Tuple3i) getType().getDeclaredConstructor().newInstance();
            // The blended components are rounded to the nearest integer before being stored in the
            // new tuple.
            out.set(Math.round(interpolateVector.x), Math.round(interpolateVector.y), Math.round(interpolateVector.z));
            return out;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
