/*
 * Builds the panel for one RuleSet: a results label, a result tree built by RuleResultTreeFactory,
 * and buttons to evaluate, edit in a dialog and save to a .ruleset file. It listens to the rule
 * list's table model and to the rule set's property changes. After each evaluation it clears the
 * tree selection and rebuilds the tree from the active rules only. Tree selections come back
 * through selectionChanged and are passed on to the registered RuleListeners. setActive stores and
 * restores the selection as the panel is switched, and destroy tears everything down, including
 * the RuleSet itself.
 */
package no.zenriro.hvrc.create.util.rules.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.tree.TreePath;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.RuleList;
import no.zenriro.hvrc.create.util.rules.RuleSet;
import no.zenriro.hvrc.create.util.rules.RulesI18N;
import no.zenriro.hvrc.create.util.rules.io.RuleSetOut;
import no.zenriro.hvrc.create.util.rules.result.RuleResult;
import no.zenriro.hvrc.property.editor.PropertyEditorListener;
import no.zenriro.hvrc.utils.file.FileUtils;
import no.zenriro.hvrc.vreng.io.OutTarget;

/**
 * Panel for a single rule set
 * UI component to collect all the UI for a <code>RuleSet</code> in one place
 */
public class RuleSetUI extends JPanel implements RuleList.RebuildListener, RuleListener, PropertyChangeListener {
    /**
     * Parent for the edit dialog and the save chooser; null until setOwner is called.
     */
    private JFrame owner;
    public RuleSet ruleSet;
    private final PropertyEditorListener propertyEditorListener;
    private JPanel ruleResultPanel;
    private JPanel inputPanel;
    private JButton editButton;
    private JButton saveButton;
    private JButton evaluateButton;
    private RuleListEditor ruleListEditor;
    private RuleResultTreeFactory ruleResultTreeFactory;
    private List<RuleListener> ruleListeners = new ArrayList<>();
    /**
     * Set by a rebuild so that setActive does not restore paths that point into the previous tree.
     */
    private boolean treeHasChanged = false;
    /**
     * Selection remembered when the panel is deactivated; null after a rebuild or destroy.
     */
    private TreePath[] prevSelectionPath;

    /**
     * Makes setActive a no-op after destroy, when the factory is already null.
     */
    private boolean destroyed = false;

    public RuleSetUI(RuleSet ruleSet, PropertyEditorListener propertyEditorListener) {
        super(new BorderLayout());

        this.ruleSet = ruleSet;
        this.propertyEditorListener = propertyEditorListener;

        initComponents();
    }

    private void initComponents() {
        add(new JLabel(RulesI18N.get("Evaluation_Results")+":"), BorderLayout.NORTH);

        // center panel showing the tree of rule results
        ruleResultPanel = new JPanel(new BorderLayout());
        add(ruleResultPanel, BorderLayout.CENTER);
        ruleResultTreeFactory = new RuleResultTreeFactory();
        // Registers this panel so that tree selections reach selectionChanged.
        ruleResultTreeFactory.setNeoRuleListener(this);
        // The first tree is built from all rules, while later rebuilds use only the active ones.
        ruleResultPanel.add(ruleResultTreeFactory.getRuleResultTreePanel(ruleSet.name, ruleSet.rules.get().getAll().toArray(new Rule[]{})), BorderLayout.CENTER);

        // input panel at the bottom
        // - editor button
        inputPanel = new JPanel(new BorderLayout());
        add(inputPanel, BorderLayout.SOUTH);

        JPanel leftSidePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        evaluateButton = new JButton(RulesI18N.get("Evaluate"));
        // The editor is created on first use, so this click may construct it.
        evaluateButton.addActionListener(evt -> getRuleListEditor().evaluate());
        leftSidePanel.add(evaluateButton);
        inputPanel.add(leftSidePanel, BorderLayout.WEST);

        JPanel rightSidePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        inputPanel.add(rightSidePanel, BorderLayout.EAST);

        editButton = new JButton(RulesI18N.get("Edit"));
        editButton.addActionListener(evt -> {
            JDialog dialog = getRuleListEditor().getPanelInDialog(owner);

            // move dialog a bit away from ruleList editor owner
            Point editCITLoc = getLocationOnScreen();
            Dimension editCITSize = getSize();
            // Example: a panel at (100, 200) with size 500×300 places the dialog at (110, 206).
            int x = (int) (editCITLoc.x + editCITSize.width * 0.02f);
            int y = (int) (editCITLoc.y + editCITSize.height * 0.02f);
            dialog.setLocation(x, y);

            dialog.setVisible(true);
        });
        saveButton = new JButton(RulesI18N.get("Save"));
        saveButton.addActionListener(evt -> {
            JFileChooser fc = new JFileChooser();
            fc.setSelectedFile(null);
            fc.setFileFilter(new FileNameExtensionFilter(RulesI18N.get("RuleSet_Files"), "ruleset"));
            int option = fc.showSaveDialog(owner);

            if (option == JFileChooser.APPROVE_OPTION) {
                File file = fc.getSelectedFile();
                file = FileUtils.toNewExtension(file, "ruleset");

                // get and set and reset read only flag, so that ruleset can be saved even if read only
                Boolean readOnly = ruleSet.readOnly.get();
                ruleSet.readOnly.set(false);
                RuleSetOut.writeRuleSetToFile(ruleSet, file, OutTarget.SAVE);
                ruleSet.readOnly.set(readOnly);
            }
        });
        rightSidePanel.add(editButton);
        rightSidePanel.add(saveButton);

        // listeners
        ruleSet.rules.get().getTableModel().listeners.addWeakListener(this);
        ruleSet.addPropertyChangeListener(this);
    }

    /**
     * Created lazily; destroy only destroys the editor if it was ever created here.
     */
    public RuleListEditor getRuleListEditor() {
        if (ruleListEditor == null) {
            ruleListEditor = new RuleListEditor(ruleSet, propertyEditorListener);
        }

        return ruleListEditor;
    }

    public void setOwner(JFrame owner) {
        this.owner = owner;
    }

    /**
     * Only hasBeenEvaluated acts; willChange and hasChanged are deliberately ignored.
     */
    @Override
    public void willChange() {
        // ignoring
    }

    @Override
    public void hasChanged() {
        // ignoring
    }

    @Override
    public void hasBeenEvaluated() {
        // unselect all, i.e. clear old selections
        clearSelection(ruleResultTreeFactory.getRuleResultTree());

        // when the rule list has been modified/replaced we need to rebuild the tree to suit
        rebuildRuleResultTree();
    }

    private void rebuildRuleResultTree() {
        treeHasChanged = true;
        // Old paths refer to nodes of the tree being replaced.
        prevSelectionPath = null;

        ruleResultTreeFactory.rebuildRuleResultTree(ruleSet.name, getActiveRules(ruleSet.rules.get()));
        ruleResultPanel.revalidate();
    }

    public void updateRuleResultTree(RuleResultTree ruleResultTree) {
        ruleResultTreeFactory.updateRuleResultTree(ruleResultTree);
    }

    /**
     * Keeps the order of getAll(); if no rule is active, the result is an empty array.
     */
    private Rule[] getActiveRules(RuleList ruleSubList) {
        List<Rule> activeRules = new ArrayList<>();

        for (Rule rule: ruleSubList.getAll()) {
            if (rule.active.get()) {
                activeRules.add(rule);
            }
        }

        return activeRules.toArray(new Rule[activeRules.size()]);
    }

    public RuleResultTree getResultTreeCopy() {
        return ruleResultTreeFactory.getResultTreeCopy();
    }

    @Override
    public void selectionChanged(Rule selectedRule, RuleResult ruleResult) {
        // Forwards to each listener in the order they were set.
        for (RuleListener ruleListener: ruleListeners) {
            ruleListener.selectionChanged(selectedRule, ruleResult);
        }
    }

    /**
     * Replaces the listener list instead of appending, copying the given elements.
     */
    public void setRuleListeners(Collection<RuleListener> listeners) {
        ruleListeners.clear();
        ruleListeners.addAll(listeners);
    }

    /**
     * The tree and factory go first, and the listeners are removed before the RuleSet is destroyed
     * and nulled, because removing them needs ruleSet.
     */
    public void destroy() {
        destroyed = true;

        // removing tree
        ruleResultPanel.removeAll();
        ruleResultTreeFactory.destroy();
        ruleResultPanel.revalidate();
        ruleResultTreeFactory = null;
        remove(ruleResultPanel);
        revalidate();

        // removing listeners
        ruleSet.removePropertyChangeListener(this);
        ruleSet.rules.get().getTableModel().listeners.removeListener(this);

        // clear and remove rule editor, which is only created on demand
        if (ruleListEditor != null) {
            ruleListEditor.destroy();
        }
        ruleListEditor = null;

        // This panel owns the RuleSet and ends its life here.
        ruleSet.destroy();
        ruleSet = null;

        ruleListeners.clear();

        prevSelectionPath = null;

        // removing buttons
        for (ActionListener listener: evaluateButton.getActionListeners()) {
            evaluateButton.removeActionListener(listener);
        }
        for (ActionListener listener: editButton.getActionListeners()) {
            editButton.removeActionListener(listener);
        }
        for (ActionListener listener: saveButton.getActionListeners()) {
            saveButton.removeActionListener(listener);
        }

        removeAll();
        revalidate();
    }

    public void setActive(boolean active) {
        if (destroyed) return;

        RuleResultTree ruleResultTree = ruleResultTreeFactory.getRuleResultTree();
        if (ruleResultTree != null) {
            // restore the remembered selection on activation unless the tree was rebuilt,
            // otherwise remember the current selection and clear it
            if (active && prevSelectionPath != null && !treeHasChanged) {
                if (prevSelectionPath.length > 0) {
                    ruleResultTree.setSelectionPaths(prevSelectionPath);
                }
            } else {
                treeHasChanged = false;

                prevSelectionPath = ruleResultTreeFactory.getRuleResultTree().getSelectionPaths();
                clearSelection(ruleResultTree);
            }
        }
    }

    private void clearSelection(RuleResultTree ruleResultTree) {
        if (ruleResultTree != null) ruleResultTree.clearSelection();
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only changes to the isLocked property are handled, matched by identity of the event
        // source.
        if (evt.getSource() == ruleSet.isLocked) {
            setLocked(ruleSet.isLocked.get());
        }
    }

    /**
     * A locked set disables all three buttons, and unlocking enables them again.
     */
    private void setLocked(boolean isLocked) {
        editButton.setEnabled(!isLocked);
        evaluateButton.setEnabled(!isLocked);
        saveButton.setEnabled(!isLocked);
    }
}
