/*
 * Component type with no members of its own beyond SimulationComponent.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.components;

import no.zenriro.hvrc.vreng.core.SimulationComponent;

public class WallGroupComponent extends SimulationComponent {
}
