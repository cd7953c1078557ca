/*
 * Builds the right-click menu for a rule result tree, with five check-box options whose states are
 * stored as boolean user preferences. At construction, each option reads its preference, and all
 * options except annotation apply that value straight away to the tree or its root node. Clicking
 * an option writes the new state back and saves the preferences file before applying it. The tree
 * and its root node are shared state, so setRuleResultTree must run before any item is built. The
 * "only errors in tree" option also re-applies the "only errors" visualisation preference.
 */
package no.zenriro.hvrc.create.util.rules.ui;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

import no.zenriro.hvrc.create.core.preferences.UserPreferences;
import no.zenriro.hvrc.create.util.rules.RulesI18N;
import no.zenriro.hvrc.create.util.rules.result.RuleResult;
import no.zenriro.hvrc.create.util.rules.result.RuleResultRootNode;

public class RuleResultPopupMenu
    extends JPopupMenu
{
    private RuleResultTree tree;
    private RuleResultRootNode root;

    /**
     * Items are built in this order, and each one applies its stored state as it is built. As a
     * result, the visualisation filter is set by the fourth item as well as the third, both times
     * from the same preference.
     */
    public RuleResultPopupMenu(RuleResultTree tree)
    {
        setRuleResultTree(tree);
        this.add(createGoToMenuItem(getProperty("create.rules.goToSelection")));
        this.add(createHideAllVisMenuItem(getProperty("create.rules.hideAllVis")));
        this.add(createShowOnlyVisErrorsMenuItem(getProperty("create.rules.onlyErrors")));
        this.add(createShowOnlyTreeErrorsMenuItem(getProperty("create.rules.onlyErrorsInTree")));
        this.add(createAnnotateVisualisationsMenuItem(getProperty("create.rules.annotate")));
    }

    /**
     * The root is taken from the tree's model only when the model is a RuleResultTreeModel whose
     * root is a RuleResultRootNode. If root is still null after that, a placeholder root labelled
     * with the "Error" text is created, so the menu actions have a node to call.
     */
    public void setRuleResultTree(RuleResultTree tree)
    {
        this.tree = tree;
        if (tree.getModel() instanceof RuleResultTreeModel)
        {
            RuleResultTreeModel ruleResultTreeModel = (RuleResultTreeModel) tree.getModel();
            if (ruleResultTreeModel.getRoot() instanceof RuleResultRootNode)
            {
                root = (RuleResultRootNode) ruleResultTreeModel.getRoot();
            }
        }
        if (root == null)
        {
            root = new RuleResultRootNode(RulesI18N.get("Error"));
        }
    }

    /**
     * Drops the tree, the root and the invoker, so the menu no longer holds the tree it was shown
     * on.
     */
    public void destroy()
    {
        tree = null;
        root = null;
        this.setInvoker(null);
    }

    /**
     * Boolean.parseBoolean gives false for a missing key and for any text other than "true" in any
     * case, so an unset option starts unchecked.
     */
    private boolean getProperty(String key)
    {
        return Boolean.parseBoolean(UserPreferences.getPrefs().getProperty(key));
    }

    /**
     * Every toggle saves the whole preferences file at once, not just the one key.
     */
    private void setProperty(String key, boolean value)
    {
        UserPreferences.getPrefs().setBooleanProperty(key, value);
        UserPreferences.getPrefs().savePreferencesFile();
    }

    private JCheckBoxMenuItem createGoToMenuItem(boolean withCheck)
    {
        final JCheckBoxMenuItem jCheckBoxMenuItem = new JCheckBoxMenuItem(RulesI18N.get("Automatically_Move_To_Selection"));
        jCheckBoxMenuItem.setSelected(withCheck);
        // The root node mirrors the stored preference before the user ever opens the menu.
        root.setGoToVisEnabled(withCheck);

        // The listener runs after the click has flipped the box, so getState already holds the new
        // value.
        jCheckBoxMenuItem.addActionListener(actionEvent -> {
            setProperty("create.rules.goToSelection", jCheckBoxMenuItem.getState());
            root.setGoToVisEnabled(jCheckBoxMenuItem.getState());
        });
        return jCheckBoxMenuItem;
    }

    private JCheckBoxMenuItem createHideAllVisMenuItem(boolean withCheck)
    {
        final JCheckBoxMenuItem jCheckBoxMenuItem = new JCheckBoxMenuItem(RulesI18N.get("Hide_All_Visualisations"));
        jCheckBoxMenuItem.setSelected(withCheck);
        hideAllVis(withCheck);

        jCheckBoxMenuItem.addActionListener(actionEvent -> {
            setProperty("create.rules.hideAllVis", jCheckBoxMenuItem.getState());
            hideAllVis(jCheckBoxMenuItem.getState());
        });
        return jCheckBoxMenuItem;
    }

    /**
     * Turning hiding on only flags the root. Turning it off also makes the currently selected
     * results visible again, since nothing else would redraw them.
     */
    private void hideAllVis(boolean withCheck)
    {
        root.alwaysHide(withCheck);
        if (!withCheck)
        {
            setSelectionsVisible(true);
        }
    }

    /**
     * Each selected path resolves to the nearest RuleResult on it, and paths with none are
     * skipped. The count check avoids iterating when getSelectionPaths returns null because
     * nothing is selected.
     */
    private void setSelectionsVisible(boolean visible)
    {
        if (tree.getSelectionCount() > 0)
        {
            for (TreePath path : tree.getSelectionPaths())
            {
                RuleResult ruleResult = tree.getRuleResult(path);
                if (ruleResult != null)
                {
                    ruleResult.setVisible(visible);
                }
            }
        }

    }

    private JCheckBoxMenuItem createShowOnlyVisErrorsMenuItem(boolean withCheck)
    {
        final JCheckBoxMenuItem jCheckBoxMenuItem = new JCheckBoxMenuItem(RulesI18N.get("Show_Only_Visualisation_Of_Errors_When_Selecting_Groups"));
        jCheckBoxMenuItem.setSelected(withCheck);
        onlyVisErrors(withCheck);

        jCheckBoxMenuItem.addActionListener(actionEvent -> {
            setProperty("create.rules.onlyErrors", jCheckBoxMenuItem.getState());
            onlyVisErrors(jCheckBoxMenuItem.getState());
        });
        return jCheckBoxMenuItem;
    }

    /**
     * The root's visualisation is hidden first and then the selection is shown again, so what
     * stays visible matches the new error-only filter.
     */
    private void onlyVisErrors(boolean withCheck)
    {
        root.onlyVisualiseErrors(withCheck);
        root.setVisible(false);
        setSelectionsVisible(true);
    }

    private JCheckBoxMenuItem createShowOnlyTreeErrorsMenuItem(boolean withCheck)
    {
        final JCheckBoxMenuItem jCheckBoxMenuItem = new JCheckBoxMenuItem(RulesI18N.get("Show_Only_Errors_In_Tree"));
        jCheckBoxMenuItem.setSelected(withCheck);
        onlyErrorsInTree(withCheck);

        jCheckBoxMenuItem.addActionListener(actionEvent -> {
            setProperty("create.rules.onlyErrorsInTree", jCheckBoxMenuItem.getState());
            onlyErrorsInTree(jCheckBoxMenuItem.getState());
        });
        return jCheckBoxMenuItem;
    }

    /**
     * Unlike the other options, nothing is applied at construction. A toggle stores the preference
     * and re-shows the selection so the visible results are redrawn.
     */
    private JCheckBoxMenuItem createAnnotateVisualisationsMenuItem(boolean withCheck)
    {
        final JCheckBoxMenuItem jCheckBoxMenuItem = new JCheckBoxMenuItem(RulesI18N.get(
            "Annotate_Visualisations"));
        jCheckBoxMenuItem.setSelected(withCheck);

        jCheckBoxMenuItem.addActionListener(actionEvent -> {
            setProperty("create.rules.annotate", jCheckBoxMenuItem.getState());
            setSelectionsVisible(true);
        });
        return jCheckBoxMenuItem;
    }

    /**
     * The filter is read back from the preference, not from the other check box. Example: with
     * "only errors" stored as true, toggling this option re-applies onlyVisualiseErrors(true).
     */
    private void onlyErrorsInTree(boolean showOnlyErrors)
    {
        tree.setShowOnlyErrors(showOnlyErrors);
        onlyVisErrors(getProperty("create.rules.onlyErrors"));
    }
}
