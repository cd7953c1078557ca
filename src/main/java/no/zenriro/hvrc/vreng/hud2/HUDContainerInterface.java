/*
 * Base HUD container type whose getBG returns null unless a subclass overrides it.
 */
package no.zenriro.hvrc.vreng.hud2;

import no.zenriro.hvrc.vreng.core.SimulationComponent;

import org.jogamp.java3d.BranchGroup;

public class HUDContainerInterface extends SimulationComponent {
	public BranchGroup getBG(){
		return null;
	}
}
