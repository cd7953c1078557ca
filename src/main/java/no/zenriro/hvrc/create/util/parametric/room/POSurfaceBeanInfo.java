/*
 * Bean metadata for POSurface, handing POBeanInfo the names Colour and Thickness plus a second
 * list holding only Thickness.
 */
package no.zenriro.hvrc.create.util.parametric.room;

import java.util.List;

import no.zenriro.hvrc.create.util.parametric.neoparametric.POBeanInfo;

public class POSurfaceBeanInfo extends POBeanInfo {

    public POSurfaceBeanInfo() {
        super(POSurface.class, List.of("Colour", "Thickness"), List.of("Thickness"));
    }
}
