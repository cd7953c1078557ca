/*
 * Holds an LSD shape as rule data behind a setter and getter; the shape stays null until setShape
 * is called.
 */
package no.zenriro.hvrc.create.util.rules.rule.ruledatacomponents;

import no.zenriro.hvrc.create.util.parametric.neoparametric.lsd.LSDShape;
import no.zenriro.hvrc.create.util.rules.RDComponent;

public class LSDShapeRDComponent extends RDComponent {

    LSDShape shape = null;

    public void setShape(LSDShape shape){
        this.shape = shape;
    }

    public LSDShape getShape() {
        return shape;
    }


}
