package no.zenriro.hvrc.utils.csg;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.utils.j3d.Mat4;
import no.zenriro.hvrc.utils.j3d.Vec3;

/**
 * Box centred on its local origin, size being the full extent along X, Y and Z.
 */
@I18N
public class CsgBox extends CsgNode {
    @I18N(bundle = "no/zenriro/hvrc/utils/i18n/i18n")
    public final Property<Vec3> size = addObjectProperty("Size", new Vec3(1f, 1f, 1f));

    /**
     * Moves size to position 1, just after the first entry and ahead of the inherited transform
     * properties.
     */
    public CsgBox() {
        publicFields.remove(size);
        publicFields.add(1, size);
    }

    public static CsgBox create(String name, Vec3 size, Mat4 localTransform) {
        CsgBox c = PropertyOwnerFactory.create(CsgBox.class);
        c.name.set(name);
        c.size.set(new Vec3(size));
        // The matrix is split into translation, rotation and scale properties.
        c.setLocalTransform(localTransform);
        return c;
    }
}
