/*
 * Checks that NumberPropertyEditor.mutate on a clamped byte property caps an oversized change at
 * the clamp's maximum.
 */
package no.zenriro.hvrc.property.editor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;

class NumberPropertyEditorTest {

    public static class Owner extends DefaultPropertyOwner {
        /**
         * The byte property starts at 0 and has its class declared explicitly.
         */
        public final Property<Byte> b = addObjectProperty("B", Byte.class, (byte) 0);
    }

    @Test
    void byteDragFarRightStopsAtMaxInsteadOfWrapping() {
        Owner o = PropertyOwnerFactory.create(Owner.class);
        // Restricts the property to the range -10..100.
        o.b.clamp((byte) -10, (byte) 100);
        NumberPropertyEditor editor = new NumberPropertyEditor(null, o.b);
        // Moving 0 by 200 goes past both the byte range and the clamp; the expected 100 is the
        // clamp's upper bound, not a wrapped byte such as (byte) 200 = -56.
        assertEquals((byte) 100, editor.mutate((byte) 0, 200));
    }
}
