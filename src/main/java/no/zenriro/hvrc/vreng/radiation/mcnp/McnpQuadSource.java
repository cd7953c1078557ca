/*
 * An empty QuadSource subclass marked @I18N that adds no members.
 */
package no.zenriro.hvrc.vreng.radiation.mcnp;

import no.zenriro.hvrc.property.annotation.I18N;
import no.zenriro.hvrc.vreng.radiation.QuadSource;

@I18N
public class McnpQuadSource extends QuadSource {

}
