/*
 * Builds and owns one rule result tree together with its scroll pane, panel, popup menu and
 * listeners. getRuleResultTreePanel must be called first, because rebuild, update, copy and
 * destroy all use the tree, popup and scroll pane it creates. The rule listener is captured when
 * the tree is built, so setNeoRuleListener has to come before that call. rebuildRuleResultTree
 * swaps in a new model on the same tree and repoints the popup and selection listeners. destroy
 * tears everything down and leaves the factory unusable.
 */
package no.zenriro.hvrc.create.util.rules.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeSelectionModel;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.property.Property;

public class RuleResultTreeFactory
{

    /**
     * One panel is kept for the factory's lifetime, and each build adds a new scroll pane to it.
     */
    private JPanel ruleResultTreePanel = new JPanel();
    private JScrollPane scrollPane;
    private RuleResultPopupMenu popupMenu;
    private RuleListener ruleSelection;
    private RuleResultTree ruleResultTree;

    public RuleResultTreeFactory()
    {
        ruleResultTreePanel.setMinimumSize(new Dimension(100, 100));
        ruleResultTreePanel.setPreferredSize(new Dimension(100, 130));
        ruleResultTreePanel.setLayout(new BorderLayout());
    }

    public void setNeoRuleListener(RuleListener ruleSelection)
    {

        this.ruleSelection = ruleSelection;
    }

    /**
     * Builds a fresh tree and scroll pane each call and returns the shared panel.
     */
    public JPanel getRuleResultTreePanel(Property<String> modelNameProp, Rule... rules)
    {

        ruleResultTree = createRuleResultTree(modelNameProp, rules);
        scrollPane = new JScrollPane(ruleResultTree);
        ruleResultTreePanel.add(scrollPane);

        return ruleResultTreePanel;
    }

    /**
     * Binds the root label to the model-name property, builds the popup for this tree, adds the
     * right-click handler, and switches selection to discontiguous with a listener that reports
     * selections to the rule listener.
     */
    private RuleResultTree createRuleResultTree(Property<String> modelNameProp, Rule... rules)
    {

        RuleResultTree ruleResultTree = new RuleResultTree(rules);
        if (ruleResultTree.getModel() instanceof RuleResultTreeModel)
        {
            ((RuleResultTreeModel) ruleResultTree.getModel()).setRootDisplayProperty(modelNameProp);
        }

        popupMenu = new RuleResultPopupMenu(ruleResultTree);
        addMouseListener(ruleResultTree, popupMenu);
        addMultiSelectionListener(ruleResultTree, ruleSelection);

        return ruleResultTree;
    }

    /**
     * Keeps the same tree, popup and listeners and only replaces the model. The old model is
     * destroyed so it stops listening to the name property. The popup is repointed after setModel
     * so it can take the new root, and each multi-selection listener is repointed to the tree.
     */
    public void rebuildRuleResultTree(Property<String> modelNameProp, Rule... rules)
    {

        ruleResultTree.clear();
        ((RuleResultTreeModel) ruleResultTree.getModel()).destroy();
        ruleResultTree.setModel(new RuleResultTreeModel(rules));
        popupMenu.setRuleResultTree(ruleResultTree);
        ((RuleResultTreeModel) ruleResultTree.getModel()).setRootDisplayProperty(modelNameProp);
        for (TreeSelectionListener listener : ruleResultTree.getTreeSelectionListeners())
        {
            if (listener instanceof RuleResultTreeMultiSelectionListener)
            {
                ((RuleResultTreeMultiSelectionListener) listener).setRuleResultTree(ruleResultTree);
            }
        }
    }

    /**
     * Makes another view show this factory's current model after clearing its state.
     */
    public void updateRuleResultTree(RuleResultTree view)
    {
        view.clear();
        view.setModel(ruleResultTree.getModel());
    }

    /**
     * The copy shares model, selection and selection listeners with the main tree. It gets its own
     * right-click handler that shows the same popup menu.
     */
    public RuleResultTree getResultTreeCopy()
    {
        RuleResultTree ruleResultTree = new RuleResultTree(getRuleResultTree());
        addMouseListener(ruleResultTree, popupMenu);

        return ruleResultTree;
    }

    private static void addMultiSelectionListener(RuleResultTree ruleResultTree,
            RuleListener ruleSelectionListener)
    {
        ruleResultTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        ruleResultTree.addTreeSelectionListener(new RuleResultTreeMultiSelectionListener(ruleResultTree,
                ruleSelectionListener));
    }

    /**
     * Shows the popup only when the right button is pressed, at the press position; all other
     * mouse events are ignored.
     */
    private static void addMouseListener(final RuleResultTree ruleResultTree, final JPopupMenu popup)
    {
        ruleResultTree.addMouseListener(new MouseListener()
        {
            @Override
            public void mouseClicked(MouseEvent mouseEvent)
            {
            }

            @Override
            public void mousePressed(MouseEvent mouseEvent)
            {
                if (SwingUtilities.isRightMouseButton(mouseEvent))
                {
                    popup.show(ruleResultTree, mouseEvent.getX(), mouseEvent.getY());
                }
            }

            @Override
            public void mouseReleased(MouseEvent mouseEvent)
            {
            }

            @Override
            public void mouseEntered(MouseEvent mouseEvent)
            {
            }

            @Override
            public void mouseExited(MouseEvent mouseEvent)
            {
            }
        });

    }

    public RuleResultTree getRuleResultTree()
    {
        return ruleResultTree;
    }

    /**
     * Needs a prior getRuleResultTreePanel call, since scrollPane and the tree are used here. The
     * panel reference is set to null at the end, so calling this twice throws
     * NullPointerException.
     */
    public void destroy()
    {
        ruleResultTreePanel.removeAll();
        scrollPane.removeAll();
        scrollPane.revalidate();
        destroyTree();
        ruleResultTreePanel.revalidate();
        ruleResultTreePanel = null;
    }

    /**
     * The popup is emptied and the model destroyed before the tree is cleared and its listeners,
     * renderer and model removed, so no listener still points at the tree.
     */
    private void destroyTree()
    {
        popupMenu.destroy();
        ((RuleResultTreeModel) ruleResultTree.getModel()).destroy();
        ruleResultTree.clear();
        for (MouseListener listener : ruleResultTree.getMouseListeners())
        {
            ruleResultTree.removeMouseListener(listener);
        }
        for (TreeSelectionListener listener : ruleResultTree.getTreeSelectionListeners())
        {
            ruleResultTree.removeTreeSelectionListener(listener);
        }
        ruleResultTree.setCellRenderer(null);
        ruleResultTree.setModel(null);
        ruleResultTree.invalidate();
        ruleResultTree = null;
    }

}
