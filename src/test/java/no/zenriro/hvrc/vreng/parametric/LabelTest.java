/*
 * Checks that a label given empty text keeps one child under its branch group, so its shape stays.
 */
package no.zenriro.hvrc.vreng.parametric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.jogamp.java3d.BranchGroup;
import org.junit.jupiter.api.Test;

class LabelTest {

    @Test
    void clearedTextKeepsTheShape() {
        Label label = new Label();
        label.setText("");
        assertEquals(1, ((BranchGroup) label.getObject()).numChildren());
    }
}
