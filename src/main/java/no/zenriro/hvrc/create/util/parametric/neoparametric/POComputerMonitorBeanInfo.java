/*
 * Bean metadata for the computer monitor. It passes POBeanInfo the class and two name lists. The
 * first list covers screen, bezel, stand, color and anchor properties, in the order given. The
 * second is a smaller set of size names. The names follow the getter and setter pairs on
 * POComputerMonitor, such as isCurved/setCurved for "Curved".
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.List;

public class POComputerMonitorBeanInfo extends POBeanInfo {
    public POComputerMonitorBeanInfo() {
        super(POComputerMonitor.class,
                List.of("Curved",
                        "Radius",
                        "Width",
                        "Height",
                        "AspectRatio",
                        "DiagonalSizeInches",
                        "CustomSize",

                        "BezelDepth",
                        "BezelTopSize",
                        "BezelBotSize",
                        "BezelSideSize",

                        "MonitorStand",
                        "StandHeight",
                        "BezelColor",
                        "StandColor",

                        "AnchorAngle",
                        "AnchorHeightPercentage",
                        "AnchorOffsetFromStandPercentage"),

                List.of("Width", "Height", "Depth",
                        "BezelDepth", "BezelTopSize", "BezelBotSize", "BezelSideSize",
                        "StandHeight"));
    }
}
