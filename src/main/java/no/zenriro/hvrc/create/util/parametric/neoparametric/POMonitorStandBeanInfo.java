/*
 * Passes POMonitorStand and two name lists to POBeanInfo: the first holds all eight properties
 * with accessor pairs on the stand, and the second holds the four size names StandHeight,
 * BaseWidth, BaseHeight and BaseDepth.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.List;

public class POMonitorStandBeanInfo extends POBeanInfo {

    public POMonitorStandBeanInfo() {
        super(POMonitorStand.class,
            List.of(
                "AnchorAngle",
                "AnchorHeightPercentage",
                "AnchorOffsetFromStandPercentage",
                "StandHeight",
                "BaseWidth",
                "BaseHeight",
                "BaseDepth",
                "Color"
            ),
            List.of(
                "StandHeight",
                "BaseWidth",
                "BaseHeight",
                "BaseDepth"
            ));
    }

}
