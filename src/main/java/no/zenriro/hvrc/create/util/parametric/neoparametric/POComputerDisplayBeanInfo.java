/*
 * Describes POComputerDisplay to POBeanInfo with seven property names in order and a second list
 * holding only Width and Height.
 */
package no.zenriro.hvrc.create.util.parametric.neoparametric;

import java.util.List;

public class POComputerDisplayBeanInfo extends POBeanInfo {
    public POComputerDisplayBeanInfo() {
        super(POComputerDisplay.class,
                List.of("Curved", "Radius", "Width", "Height", "AspectRatio", "DiagonalSizeInches", "CustomSize"),
                List.of("Width", "Height")
        );
    }
}
