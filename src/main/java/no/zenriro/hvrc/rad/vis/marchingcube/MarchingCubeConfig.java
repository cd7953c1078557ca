/*
 * Holds two boolean properties, labelled from the vis bundle: a wireframe switch that starts on
 * and a show-only-the-surrounding-range switch that starts off, the same defaults MarchingCube's
 * own fields have.
 */
package no.zenriro.hvrc.rad.vis.marchingcube;

import no.zenriro.hvrc.property.DefaultPropertyOwner;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.I18N;

/**
 * Display settings of marching cube surfaces, as MarchingCube takes them.
 */
@I18N(bundle = "no/zenriro/hvrc/rad/vis/vis")
public class MarchingCubeConfig extends DefaultPropertyOwner {
    public final Property<Boolean> showWireframe = addObjectProperty("ShowWireframe", true);
    public final Property<Boolean> showOnlySurroundingRange = addObjectProperty("ShowOnlySurroundingRange", false);

}
