/*
 * Describes POPlanView to POBeanInfo with two name lists: Width and Transparency, then Width
 * alone.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.List;

public class POPlanViewBeanInfo extends POBeanInfo {

    public POPlanViewBeanInfo() {
        super(POPlanView.class, List.of(
                "Width",
                "Transparency"
        ), 
            List.of(
                "Width"
        ));
    }
}
