/*
 * Passes POViewpoint to POBeanInfo with Pitch, Yaw and Roll as its property names.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.List;

public class POViewpointBeanInfo extends POBeanInfo
{
    public POViewpointBeanInfo() {
        super(POViewpoint.class, List.of("Pitch", "Yaw", "Roll"));
    }
    
}
