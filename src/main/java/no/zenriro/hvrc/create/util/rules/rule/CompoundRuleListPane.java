/*
 * Builds the inspector UI for a compound rule's rule list. Each rule gets a collapsible section
 * holding editors for its editor-visible properties and a button that removes it. The whole view
 * is rebuilt whenever the list property changes. Removal does not edit the list in place; it asks
 * the editor listener to set a new list, and that change is what rebuilds the view.
 */
package no.zenriro.hvrc.create.util.rules.rule;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.JComponent;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.annotation.AnnotationUtils;
import no.zenriro.hvrc.property.editor.PropertyEditor;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.swing.closetab.CloseButton;
import no.zenriro.hvrc.utils.swing.collapse.CollapsableHeader;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePane;
import no.zenriro.hvrc.utils.swing.collapse.CollapsablePanes;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.ui.inspector.Header;
import no.zenriro.hvrc.vred.ui.inspector.Inspectable;

public class CompoundRuleListPane implements Inspectable {

	private PropertyEditorListener listener;
	private List<PropertyEditor> propertyEditors = new ArrayList<>();
	private Header header = new Header(CompoundRule.class.getSimpleName(), CompoundRule.class);
	public CollapsablePanes panes = new CollapsablePanes();
	private Property<CompoundRuleList> rules;
	/**
	 * Kept in a field so that the same listener instance can be unregistered in destroy.
	 */
	private PropertyChangeListener populate = evt -> populate();
	/**
	 * Keys are weak, so collapse state is remembered across rebuilds without keeping rules that
	 * have been removed alive.
	 */
	private final Map<Rule, CollapsablePane> ruleCollapseMap = new WeakHashMap<>();

	public CompoundRuleListPane(PropertyEditorListener parent, Property<CompoundRuleList> prop) {
		listener = parent;
		rules = prop;
		rules.addListener(populate);
		populate();
	}

	void populate() {
		// Old panes and editors are discarded before rebuilding, so each rebuild starts empty and
		// old editors stop listening.
		panes.removeAll();
		propertyEditors.forEach(p -> p.removeListeners());
		propertyEditors.clear();
		for (Rule rule : rules.get()) {
			CollapsablePanes pane = new CollapsablePanes();
			pane.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 4));

			// add property editors for the rule's properties
			for (Property<?> property : rule) {
				if (property.showInEditor) {
					PropertyEditor editor = property.createEditor(listener);
					if (editor != null) {
						pane.add(editor.getEditorUI(), "growx, wrap");
						propertyEditors.add(editor);
					}
				}
			}
			// Add a collapsable pane with a remove button for each rule, keeping its previous collapsed state
			JComponent compHeader = new CollapsableHeader(AnnotationUtils.getI18NClassName(rule.getClass()));
			CloseButton close = createRemoveComponentButton(rule);
			compHeader.add(close);
			CollapsablePane compPane = new CollapsablePane(compHeader, pane, null, true);
			// A rule seen in an earlier rebuild reopens in the same collapsed state; a new rule
			// keeps the pane's default.
			CollapsablePane oldPane = ruleCollapseMap.get(rule);
			if (oldPane != null)
				compPane.setCollapsed(oldPane.isCollapsed());
			ruleCollapseMap.put(rule, compPane);
			panes.add(compPane);
		}
		panes.revalidate();
		panes.repaint();
	}
	
	private CloseButton createRemoveComponentButton(Rule rule) {
		CloseButton button = new CloseButton();
		button.setToolTipText(VREditorI18N.get("Remove_Rule"));
		button.addActionListener(e -> removeRule(rule));
		return button;
	}
	
	private void removeRule(Rule rule) {
		// A copy is changed instead of the current value, so the old value stays intact when it is
		// handed to the listener together with the new value.
		CompoundRuleList newValue = new CompoundRuleList(rules.get());
		newValue.remove(rule);
		listener.requestPropertyChange(rules, rules.get(), newValue);
	}
	
	@Override
	public JComponent getHeader() {
		return header;
	}

	@Override
	public JComponent getContent() {
		return panes;
	}

	@Override
	public void destroy() {
		panes.removeAll();
		// The listener is removed before the property reference is cleared, so later changes no
		// longer call populate on this destroyed pane.
		rules.removeListener(populate);
		rules = null;
		propertyEditors.forEach(p -> p.removeListeners());
		propertyEditors.clear();
		listener = null;
		header.removeAll();
		header.revalidate();
		header = null;
		populate = null;
		ruleCollapseMap.clear();
		panes.revalidate();
		panes = null;
	}
}
