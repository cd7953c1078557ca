/*
 * Holds the import adjustment options as named properties that AdjustableModel reads and
 * AdjustmentPanel edits. The defaults are origin at the bottom, Y up, no rotation and a scale of
 * 1.
 */
package no.zenriro.hvrc.utils.j3d.adjust;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;

@I18N
public class AdjustmentSettings extends DefaultPropertyOwner {
    public final Property<Boolean> centerOriginAtBottom = addObjectProperty("CenterOriginAtBottom", true);

    public enum UP {
        Y,
        Z,
        Z_NEG;

        /**
         * Display text is looked up in the adjust bundle by the constant's name, so combo boxes
         * show localized labels.
         */
        @Override
        public String toString() {
            return AdjustI18N.get(name());
        }
    }
    public final Property<UP> up = addObjectProperty("Up", UP.Y);

    public enum RotationAroundY {
        ROTATE_0_DEGREES(0),
        ROTATE_90_DEGREES(90),
        ROTATE_180_DEGREES(180),
        ROTATE_270_DEGREES(270);

        /**
         * Degrees that AdjustableModel passes as the Y-axis Euler angle.
         */
        public final int rotationDegrees;
        RotationAroundY(int rotationDegrees) {
            this.rotationDegrees = rotationDegrees;
        }

        @Override
        public String toString() {
            return AdjustI18N.get(name());
        }
    }
    public final Property<RotationAroundY> rotationAroundY = addObjectProperty("RotationAroundY", RotationAroundY.ROTATE_0_DEGREES);

    public final Property<Float> scaleFactor = addObjectProperty("ScaleFactor", 1f);

}
