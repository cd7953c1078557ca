/*
 * A Swing tree over a RuleResultTreeModel that draws each rule result with a green, red or gray
 * status icon. Its lookup methods turn a tree path into the deepest RuleResult or RuleResultNode
 * on that path by scanning from the leaf end toward the root. The copy constructor builds a second
 * view over the same model and selection model, so selecting a row in either view selects it in
 * both.
 */
package no.zenriro.hvrc.create.util.rules.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.result.RuleResult;
import no.zenriro.hvrc.create.util.rules.result.RuleResultNode;

public class RuleResultTree
    extends JTree
{

    /**
     * Starts with single selection; the factory later switches trees it builds to discontiguous
     * selection.
     */
    public RuleResultTree(Rule... rules)
    {
        super(new RuleResultTreeModel(rules));
        getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        setShowsRootHandles(false);
        setCellRenderer();
    }

    /**
     * Resets editing, selection, expansion state and key bindings, then fires a collapse event
     * with a null path.
     */
    public void clear()
    {
        cancelEditing();
        clearSelection();
        clearToggledPaths();
        resetKeyboardActions();
        fireTreeCollapsed(null);
    }

    /**
     * The source tree's selection listeners go straight into listenerList rather than through
     * addTreeSelectionListener, so they appear in getTreeSelectionListeners of this view too.
     */
    public RuleResultTree(RuleResultTree tree)
    {
        super(tree.getModel());
        setShowsRootHandles(false);
        setCellRenderer();
        setSelectionModel(tree.getSelectionModel());
        for (TreeSelectionListener listener : tree.getTreeSelectionListeners())
        {
            listenerList.add(TreeSelectionListener.class, listener);
        }
    }

    /**
     * The three constructor icons are chosen by status. Gray is also set as the leaf, open and
     * closed icon, so nodes that are not a RuleResult get a gray icon.
     */
    private void setCellRenderer()
    {
        CustomTreeCellRenderer renderer = new CustomTreeCellRenderer(
                new RuleStatusIcon(Color.GREEN), new RuleStatusIcon(Color.RED), new RuleStatusIcon(Color.GRAY));
        renderer.setLeafIcon(new RuleStatusIcon(Color.GRAY));
        renderer.setOpenIcon(new RuleStatusIcon(Color.GRAY));
        renderer.setClosedIcon(new RuleStatusIcon(Color.GRAY));
        setCellRenderer(renderer);
    }

    /**
     * Assumes the model is a RuleResultTreeModel; any other model throws ClassCastException.
     */
    public void setShowOnlyErrors(boolean showOnlyErrors)
    {
        ((RuleResultTreeModel) this.getModel()).setShowOnlyErrors(showOnlyErrors);
    }

    /**
     * Returns the rule of the deepest RuleResultNode on the selection path, or null when nothing
     * is selected or no such node lies on the path.
     */
    public Rule getSelectedRule()
    {
        Rule rule = null;
        RuleResultNode selectedRuleResultNode = getSelectedRuleResultNode();
        if(selectedRuleResultNode != null)
        {
            rule = selectedRuleResultNode.rule;
        }
        return rule;
    }

    public Rule getSelectedRule(TreePath treePath)
    {
        Rule rule = null;
        RuleResultNode ruleResultNode = getRuleResultNode(treePath);
        if(ruleResultNode != null)
        {
            rule = ruleResultNode.rule;
        }
        return rule;
    }

    public RuleResult getSelectedRuleResult()
    {
        return getRuleResult(getSelectionPath());
    }

    /**
     * Scans from the last path element backward. Example: for the path [root, A, x], where x is a
     * plain Object and A is a RuleResult, i starts at 2, skips x, and returns A. A null path
     * returns null.
     */
    public RuleResult getRuleResult(TreePath treePath)
    {
        if (treePath != null)
        {
            Object[] path = treePath.getPath();
            for (int i = path.length - 1; i >= 0; i--)
            {
                Object selected = path[i];
                if (selected instanceof RuleResult)
                {
                    return (RuleResult) selected;
                }
            }
        }
        return null;
    }

    public RuleResultNode getSelectedRuleResultNode()
    {
        return getRuleResultNode(getSelectionPath());
    }

    /**
     * Same backward scan as getRuleResult, but matching RuleResultNode.
     */
    public RuleResultNode getRuleResultNode(TreePath treePath)
    {
        if (treePath != null)
        {
            Object[] path = treePath.getPath();
            for (int i = path.length - 1; i >= 0; i--)
            {
                Object treePathObject = path[i];
                if (treePathObject instanceof RuleResultNode)
                {
                    return (RuleResultNode) treePathObject;
                }
            }
        }
        return null;
    }

    /**
     * Lets the default renderer set text and colours, then replaces the icon only for RuleResult
     * values. Other values keep the gray icons set on the renderer.
     */
    private static class CustomTreeCellRenderer extends DefaultTreeCellRenderer
    {
        final Icon okIcon;
        final Icon errorIcon;
        final Icon unknownIcon;

        public CustomTreeCellRenderer(Icon okIcon, Icon errorIcon, Icon unknownIcon)
        {
            this.okIcon = okIcon;
            this.errorIcon = errorIcon;
            this.unknownIcon = unknownIcon;
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
                boolean expanded, boolean leaf, int row, boolean hasFocus)
        {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            if (value instanceof RuleResult)
            {
                RuleResult ruleResult = (RuleResult) value;
                this.setIcon(getIcon(ruleResult.getStatus()));
            }

            return this;
        }

        /**
         * GREEN maps to the ok icon and RED to the error icon; UNKNOWN and any other status get
         * the unknown icon. A null status throws NullPointerException from the switch.
         */
        private Icon getIcon(Rule.Status status)
        {
            switch (status)
            {
                case GREEN:
                    return okIcon;
                case RED:
                    return errorIcon;
                case UNKNOWN:
                    return unknownIcon;
                default:
                    return unknownIcon;
            }
        }
    }
}
