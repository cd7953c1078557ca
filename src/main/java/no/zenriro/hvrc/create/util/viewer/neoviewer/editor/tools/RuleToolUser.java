/*
 * Declares what a tool needs from the view: the selected rule, deselection and picking at screen
 * coordinates.
 */
package no.zenriro.hvrc.create.util.viewer.neoviewer.editor.tools;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.vreng.j3d.Pick;

/**
 * View-parts necessary for operating tools 
 */
public interface RuleToolUser {
	Rule getSelectedRule();
	
	void deselect();

	Pick pick(int xa, int ya);	
}
