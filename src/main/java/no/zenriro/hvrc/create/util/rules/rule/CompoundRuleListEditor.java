/*
 * Property editor for a list of rules, delegating all UI to a pane built for the property.
 */
package no.zenriro.hvrc.create.util.rules.rule;

import java.awt.Container;

import javax.swing.JComponent;

import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;

public class CompoundRuleListEditor implements PropertyEditor {
	private CompoundRuleListPane pane;

	public CompoundRuleListEditor(PropertyEditorListener parent, Property<CompoundRuleList> prop) {
		pane = new CompoundRuleListPane(parent, prop);
	}	

	@Override
	public JComponent getEditorUI() {
		return pane.getContent();
	}

	@Override
	public void removeListeners() {
		// The pane's content is detached from its parent, and the parent revalidated, only when it
		// is still attached.
		Container parent = pane.getContent().getParent();
		if (parent != null)
			// probably already removed
			// but we can not assume
			parent.remove(pane.getContent());
		if (parent != null) {
			// required but do not know why
			parent.revalidate();
		}
		// The pane is destroyed and dropped, so this editor cannot be used after removeListeners.
		pane.destroy();
		pane = null;
	}
}
