/*
 * Contract for building shadows of a model against a pick root and clearing them.
 */
package no.zenriro.hvrc.create.util.viewer.shadows;

import org.jogamp.java3d.BranchGroup;

public interface Shadow {
	void addShadowTo(BranchGroup model, BranchGroup root);
	void removeShadows();
}
