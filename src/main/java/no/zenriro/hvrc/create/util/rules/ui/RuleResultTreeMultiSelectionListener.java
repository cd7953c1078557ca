/*
 * Keeps the visibility of RuleResults in step with the selection in a RuleResultTree. On each
 * selection change, results whose paths left the selection are hidden, those now selected are
 * shown, and the new selection is kept for comparison with the next event. An empty selection
 * instead hides everything through the root node. When exactly one path is selected, the
 * RuleListener is also told which rule and result were picked.
 */
package no.zenriro.hvrc.create.util.rules.ui;

import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import no.zenriro.hvrc.create.util.rules.RulesI18N;
import no.zenriro.hvrc.create.util.rules.result.RuleResult;
import no.zenriro.hvrc.create.util.rules.result.RuleResultRootNode;

/**
 * Listens for tree selection events and shows or hides the matching RuleResults
 */
public class RuleResultTreeMultiSelectionListener implements TreeSelectionListener {
    private RuleResultTree tree;
    private RuleResultRootNode root;
    private RuleListener ruleSelection;
    /**
     * Selection seen at the last non-empty event; it is not reset when the selection becomes
     * empty, so the next selection still hides results chosen before the clear.
     */
    private ArrayList<TreePath> oldSelectionPaths = new ArrayList<>();

    public RuleResultTreeMultiSelectionListener(RuleResultTree rTree, RuleListener rSelection) {
        setRuleResultTree(rTree);
        this.ruleSelection = rSelection;
    }

    /**
     * The root is taken from the model only when the model is a RuleResultTreeModel whose root is
     * a RuleResultRootNode; otherwise a placeholder "Error" root keeps valueChanged from hitting a
     * null root. A root from an earlier call is kept if the new model does not match.
     */
    public void setRuleResultTree(RuleResultTree tree) {
        this.tree = tree;
        if (tree.getModel() instanceof RuleResultTreeModel) {
            RuleResultTreeModel model = (RuleResultTreeModel) tree.getModel();
            if (model.getRoot() instanceof RuleResultRootNode) {
                root = (RuleResultRootNode) model.getRoot();
            }
        }
        if (root == null) {
            root = new RuleResultRootNode(RulesI18N.get("Error"));
        }
    }

    public void destroy() {
        tree               = null;
        root               = null;
        ruleSelection      = null;
        oldSelectionPaths.clear();
    }

    /**
     * Implements tree selection behavior:
     * - when nothing is selected, hide all results via the root
     * - when one or more paths are selected, hide the previously selected results, and show the newly selected
     */
    @Override
    public void valueChanged(TreeSelectionEvent e) {
        // case 1
        if (tree.getSelectionCount() == 0) {
            root.setVisible(false);
            return;
        }

        // prepare
        ArrayList<TreePath> newSelectionPaths = new ArrayList<>(Arrays.asList(tree.getSelectionPaths()));
        // Example: old [A, B] and new [B, C] give deselect [A], so A is hidden and then B and C
        // are shown.
        ArrayList<TreePath> deselect = diff(oldSelectionPaths, newSelectionPaths);

        // case 2
        setSelected(deselect.toArray(new TreePath[]{}), false);
        setSelected(newSelectionPaths.toArray(new TreePath[]{}), true);
        oldSelectionPaths = newSelectionPaths;

        // notify selection listener
        if (newSelectionPaths.size() == 1) {
            // With a single selected path, JTree's getSelectionPath returns that same path.
            TreePath lastSelectedPath = tree.getSelectionPath();
            RuleResult selected = tree.getRuleResult(lastSelectedPath);
            if (tree.isPathSelected(lastSelectedPath) && selected != null) {
                ruleSelection.selectionChanged(tree.getSelectedRule(lastSelectedPath), selected);
                selected.setVisible(true);
            }
        }
    }

    /**
     * Paths whose node carries no RuleResult are skipped.
     */
    private void setSelected(TreePath[] paths, boolean selected) {
        for (TreePath path: paths) {
            RuleResult ruleResult = tree.getRuleResult(path);
            if (ruleResult != null) {
                ruleResult.setVisible(selected);
            }
        }
    }

    /**
     * Returns the elements of listA that are not in listB, in listA's order, matched with
     * TreePath.equals; duplicates in listA are kept.
     */
    public static ArrayList<TreePath> diff(ArrayList<TreePath> listA, ArrayList<TreePath> listB) {
        ArrayList<TreePath> intersect = new ArrayList<>();
        for (TreePath path: listA) {
            if (!listB.contains(path)) {
                intersect.add(path);
            }
        }
        return intersect;
    }

}
