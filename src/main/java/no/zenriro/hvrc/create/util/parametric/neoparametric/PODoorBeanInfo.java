/*
 * Registers PODoor with the POBeanInfo base by passing its class, a list of sixteen property
 * names, and a second list of six names. Each name in the second list (width, height, depth and
 * the three thicknesses) also appears in the first.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.List;

public class PODoorBeanInfo extends POBeanInfo {
    public PODoorBeanInfo() {
        super(PODoor.class,
                List.of("Width", "Height", "Depth", "ThicknessSide", "ThicknessUpper", "ThicknessLower",
                        "Glass", "DoorType", "Lock", "FrameColor", "DoorColor",
                        "HandleColor", "HingeColor", "PushPlateColor", "PushPlate", "Handle"),
                List.of("Width", "Height", "Depth", "ThicknessSide", "ThicknessUpper", "ThicknessLower")
        );
    }
}
