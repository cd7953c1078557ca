/*
 * Holds a convex volume as rule data, allocated fresh when the component is created.
 */
package no.zenriro.hvrc.create.util.rules.rule.ruledatacomponents;

import no.zenriro.hvrc.create.util.rules.RDComponent;
import no.zenriro.hvrc.vred.tools.ConvexVolume;

public class VolumeRDComponent extends RDComponent {

    public ConvexVolume volume = new ConvexVolume();

}
