/*
 * Supplies bean metadata for WallGroupComponent through POBeanInfo: five exposed property names,
 * of which Thickness and Height are also passed as parametric properties.
 */
package no.zenriro.hvrc.create.layouttool.room;

import java.util.List;

import no.zenriro.hvrc.create.util.parametric.neoparametric.POBeanInfo;

/**
 * The BeanInfo class for WallGroupComponent.
 *
 */
public class WallGroupComponentBeanInfo extends POBeanInfo {

    public WallGroupComponentBeanInfo() {
        // Each name matches a get/set pair on WallGroupComponent, such as Height for getHeight and
        // setHeight.
        super(WallGroupComponent.class,
                List.of( //properties          
                        "Color",
                        "Thickness",
                        "Height",
                        "Ceiling",
                        "Floor"
                ),
                List.of( //parametric properties
                        "Thickness",
                        "Height"
                ));
    }

}
