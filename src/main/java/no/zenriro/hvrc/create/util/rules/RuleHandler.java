/*
 * Contract for the owner of rule handling. It exposes the rule set handler, save folder and
 * NeoWorld, accepts model loader listeners, and receives property editor events as a
 * PropertyEditorListener.
 */
package no.zenriro.hvrc.create.util.rules;

import java.io.File;

import no.zenriro.hvrc.create.util.rules.ui.api.RuleSetHandler;
import no.zenriro.hvrc.create.util.viewer.loader.ModelLoaderListener;
import no.zenriro.hvrc.create.util.viewer.world.NeoWorld;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;

public interface RuleHandler extends PropertyEditorListener 
{

	public RuleSetHandler getRuleSetHandler();
	
	public File getSaveFolder();
	
	public NeoWorld getNeoWorld();
	
	public void addModelLoaderListener(ModelLoaderListener l);
	
	
}
