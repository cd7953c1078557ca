/*
 * CSG torus leaf with majorRadius and minorRadius properties, defaulting to 1 and 0.5. The
 * constructor moves them to indices 1 and 2 of publicFields, and create sets the name, both radii
 * and then the local transform.
 */
package no.zenriro.hvrc.utils.csg;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;

@I18N
public class CsgTorus extends CsgNode {
    public final Property<Float> majorRadius = addObjectProperty("MajorRadius", 1f);
    public final Property<Float> minorRadius = addObjectProperty("MinorRadius", 0.5f);

    public CsgTorus() {
        publicFields.remove(majorRadius);
        publicFields.remove(minorRadius);
        publicFields.add(1, majorRadius);
        publicFields.add(2, minorRadius);
    }

    public static CsgTorus create(String name, float majorRadius, float minorRadius, Mat4 localTransform) {
        CsgTorus t = PropertyOwnerFactory.create(CsgTorus.class);
        t.name.set(name);
        t.majorRadius.set(majorRadius);
        t.minorRadius.set(minorRadius);
        t.setLocalTransform(localTransform);
        return t;
    }
}
