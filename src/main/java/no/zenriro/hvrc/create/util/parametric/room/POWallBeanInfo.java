/*
 * Bean metadata for POWall, handing POBeanInfo the names Colour, Type, HoleHeight and HoleWidth,
 * plus a second list of HoleHeight and HoleWidth.
 */
package no.zenriro.hvrc.create.util.parametric.room;

import java.util.List;

import no.zenriro.hvrc.create.util.parametric.neoparametric.POBeanInfo;

public class POWallBeanInfo extends POBeanInfo {
    public POWallBeanInfo() {
        super(POWall.class,
                List.of("Colour", "Type", "HoleHeight", "HoleWidth"),
                List.of("HoleHeight", "HoleWidth"));
    }
}
