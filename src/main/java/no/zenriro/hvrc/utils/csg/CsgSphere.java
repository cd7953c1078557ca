package no.zenriro.hvrc.utils.csg;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;

@I18N
public class CsgSphere extends CsgNode {
    @I18N(bundle = "no/zenriro/hvrc/utils/i18n/i18n")
    public final Property<Float> radius = addObjectProperty("Radius", 1f);

    /**
     * Moves radius to position 1, just after the first entry and ahead of the inherited transform
     * properties.
     */
    public CsgSphere() {
        publicFields.remove(radius);
        publicFields.add(1, radius);
    }

    public static CsgSphere create(String name, float radius, Mat4 localTransform) {
        CsgSphere c = PropertyOwnerFactory.create(CsgSphere.class);
        c.name.set(name);
        c.radius.set(radius);
        // The matrix is split into translation, rotation and scale properties.
        c.setLocalTransform(localTransform);
        return c;
    }
}
