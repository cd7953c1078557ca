/*
 * Describes POStairUShape to POBeanInfo: its nine property names in order, plus a second list of
 * six of them.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.List;

public class POStairUShapeBeanInfo extends POBeanInfo {
    public POStairUShapeBeanInfo() {
        super(POStairUShape.class,
                List.of("Height", "LandingWidth", "LandingLength", "StairLength", "StepWidth", "StepHeight", "Color", "NumberOfSteps",  "Right"),
                List.of("Height", "LandingWidth", "LandingLength", "StairLength", "StepWidth", "StepHeight"));
    }
}
