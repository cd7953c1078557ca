/*
 * Shows one rule at a time in a RuleInspector placed in a panel. The panel can also be wrapped in
 * a non-modal dialog that is built on first request. A view for each rule is built once and
 * cached. Compound rules flagged extensible get a "+" header button whose menu appends a new rule
 * of the chosen class by sending an old and new list pair to the PropertyEditorListener. Read-only
 * rules have their whole view disabled when it is built. destroy empties the panel, disposes the
 * dialog and tears down the inspector and every cached view.
 */
package no.zenriro.hvrc.create.util.rules.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.util.TreeSet;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RulesI18N;
import no.zenriro.hvrc.create.util.rules.rule.CompoundRule;
import no.zenriro.hvrc.create.util.rules.rule.CompoundRuleList;
import no.zenriro.hvrc.create.util.rules.ui.api.RuleInspectable;
import no.zenriro.hvrc.create.util.rules.ui.api.RuleInspector;
import no.zenriro.hvrc.create.util.rules.ui.api.RuleSetHandler;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.PropertyOwnerFactory;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.swing.UIUtils;

public class RuleEditor
{
    private JPanel panel;
    private JDialog dialog;
    private PropertyEditorListener propertyEditorListener;
    private RuleInspector ruleInspector;
    /**
     * Keys are held weakly, so an entry can drop out once its rule is no longer referenced from
     * anywhere else.
     */
    private WeakHashMap<Rule, RuleInspectable> ruleInspectorCache;

    public RuleEditor(PropertyEditorListener propertyEditorListener)
    {
        this.ruleInspector = new RuleInspector();
        this.ruleInspectorCache = new WeakHashMap<>();
        this.propertyEditorListener = propertyEditorListener;
        initComponents();
    }

    private void initComponents()
    {
        panel = new JPanel(new BorderLayout());
        panel.add(ruleInspector, BorderLayout.CENTER);
    }

    public JPanel getPanel()
    {
        return panel;
    }

    /**
     * The dialog is built on the first call only; later calls return that same dialog and ignore
     * the owner argument. Its size comes from the screen: on 1920x1080 the preferred size is
     * 384x432, which is 20% of the width and 40% of the height.
     */
    public JDialog getPanelInDialog(JFrame owner)
    {
        if (dialog == null)
        {
            dialog = new JDialog(owner, false);
            dialog.setTitle(RulesI18N.get("Rule_Editor"));
            dialog.getContentPane().add(getPanel());

            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            int x = (int) (screenSize.getWidth() * 0.20f);
            int y = (int) (screenSize.getHeight() * 0.40f);

            dialog.setPreferredSize(new Dimension(x, y));
            dialog.pack();

            UIUtils.hideDialogOnEsc(dialog);
        }

        return dialog;
    }

    public void showRuleInEditor(Rule rule)
    {
        // The title is reset to the plain editor text; RuleListEditor sets its fuller title right
        // after calling this.
        ruleInspector.inspect(createRuleInspector(rule), false);
        if (dialog != null)
        {
            dialog.setTitle(RulesI18N.get("Rule_Editor"));
        }
    }

    /**
     * Returns the cached view for the rule, or builds and caches one, so a second call with the
     * same rule gets the same instance. Header buttons and the disabled state are therefore set up
     * only once, and the disabled state follows readOnly as it was when the view was first built.
     */
    private RuleInspectable createRuleInspector(Rule rule)
    {
        RuleInspectable ruleInspectable = ruleInspectorCache.get(rule);
        if (ruleInspectable == null)
        {
            ruleInspectable = new RuleInspectable(propertyEditorListener, rule);

            if (rule instanceof CompoundRule)
            {
                // Only compound rules flagged extensible get the add button, and that button edits
                // the compound rule's own rules property.
                if (rule.IS_EXTENSIBLE) ruleInspectable.getHeader().add(createAddCompoundRuleButton(((CompoundRule) rule).rules));
            }

            if (rule.readOnly.get())
            {
                enableComponents(ruleInspectable.getContent(), false);
                enableComponents(ruleInspectable.getHeader(), false);
            }

            ruleInspectorCache.put(rule, ruleInspectable);
        }
        return ruleInspectable;
    }

    /**
     * Walks the component tree depth first and sets every descendant, not just the direct
     * children; the container passed in is itself left unchanged.
     */
    private void enableComponents(Container container, boolean enable)
    {
        Component[] components = container.getComponents();
        for (Component component : components)
        {
            component.setEnabled(enable);

            if (component instanceof Container)
            {
                enableComponents((Container) component, enable);
            }
        }
    }

    /**
     * The popup is rebuilt on each click from the sorted rule class set, so it reflects that set
     * at click time.
     */
    private JButton createAddCompoundRuleButton(final Property<CompoundRuleList> rules)
    {
        JButton button = new JButton("+");
        button.setToolTipText(RulesI18N.get("Add_Rule"));
        button.setMargin(new Insets(1, 2, 1, 2));
        button.addActionListener(e -> {

            TreeSet<Class> treeSet = RuleSetHandler.getRuleClassSetSorted();


            JPopupMenu popupMenu = new JPopupMenu();
            for (final Class ruleClass : treeSet)
            {
                // Skips any class that CompoundRule can be assigned to, meaning CompoundRule
                // itself and any of its supertypes in the set, so no compound rule is offered
                // here.
                if(!ruleClass.isAssignableFrom(CompoundRule.class))
                {
                    Action action = new AbstractAction(ruleClass.getSimpleName())
                    {
                        public void actionPerformed(ActionEvent e)
                        {
                            // The list is copied and the new rule is added to the copy, leaving
                            // the live property unchanged; the listener receives the old list and
                            // the new one as a change request.
                            CompoundRuleList clone = new CompoundRuleList(rules.get());
                            clone.add((Rule) PropertyOwnerFactory.create(ruleClass));
                            propertyEditorListener.requestPropertyChange(rules, rules.get(), clone);
                        }
                    };
                    popupMenu.add(action);
                }
            }
            // The menu opens just below the button's lower left corner.
            popupMenu.show(button, 0, button.getHeight());
        });

        return button;
    }

    /**
     * Empties the panel and disposes the dialog, then clears the inspector before the cached views
     * are destroyed and dropped.
     */
    public void destroy()
    {
        panel.removeAll();
        panel.revalidate();

        if (dialog != null)
        {
            if (dialog.isVisible()) dialog.setVisible(false);
            dialog.dispose();
        }
        ruleInspector.inspect(null);
        ruleInspectorCache.values().forEach(RuleInspectable::destroy);
        ruleInspectorCache.clear();
    }
}
