/*
 * CSG cylinder leaf with radius and height properties; create fills in name and dimensions, then
 * splits the given matrix into translation, rotation and scale through setLocalTransform.
 */
package no.zenriro.hvrc.utils.csg;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;

@I18N
public class CsgCylinder extends CsgNode {
    @I18N(bundle = "no/zenriro/hvrc/utils/i18n/i18n")
    public final Property<Float> radius = addObjectProperty("Radius", 1f);
    @I18N(bundle = "no/zenriro/hvrc/utils/i18n/i18n")
    public final Property<Float> height = addObjectProperty("Height", 2f);

    /**
     * Each property is removed before being inserted so it appears once, at index 1 for radius and
     * 2 for height.
     */
    public CsgCylinder() {
        publicFields.remove(radius);
        publicFields.remove(height);
        publicFields.add(1, radius);
        publicFields.add(2, height);
    }

    public static CsgCylinder create(String name, float radius, float height, Mat4 localTransform) {
        CsgCylinder c = PropertyOwnerFactory.create(CsgCylinder.class);
        c.name.set(name);
        c.radius.set(radius);
        c.height.set(height);
        c.setLocalTransform(localTransform);
        return c;
    }
}
