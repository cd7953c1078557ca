/*
 * Presents a RuleResultRootNode and its child results to a Swing tree through the TreeModel
 * interface. Each rule's name property is watched with a weak listener and mapped to its result
 * node. A name change becomes a nodes-changed event carrying the path from the root to that node,
 * and a change of the root display property relabels the root. After destroy, the root is gone and
 * later property events are ignored.
 */
package no.zenriro.hvrc.create.util.rules.ui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

import no.zenriro.hvrc.create.util.rules.Rule;
import no.zenriro.hvrc.create.util.rules.result.RuleResult;
import no.zenriro.hvrc.create.util.rules.result.RuleResultNode;
import no.zenriro.hvrc.create.util.rules.result.RuleResultParent;
import no.zenriro.hvrc.create.util.rules.result.RuleResultRootNode;
import no.zenriro.hvrc.property.Property;

public class RuleResultTreeModel
    implements TreeModel, PropertyChangeListener
{
    private Property<String>               displayText;
    private RuleResultRootNode             root;
    /**
     * Listeners registered by the tree views; every event this model fires goes to each of them in
     * order.
     */
    private List<TreeModelListener>        treeModelListenerList       = new ArrayList<>();
    /**
     * Keyed by each rule's name property, so a change event can be traced back to its node. A
     * property shared by two nodes keeps only the last node registered.
     */
    private HashMap<Property<String>, RuleResultNode> propResultMap = new HashMap<>();


    /**
     * Each rule's result becomes a child of a new root and is registered together with all nested
     * result nodes.
     */
    public RuleResultTreeModel(Rule... rules)
    {
        root = new RuleResultRootNode("RuleResults");
        for (Rule rule : rules)
        {
            RuleResultNode ruleResultNode = rule.getResult();
            root.addRuleResult(ruleResultNode);
            registerListener(ruleResultNode);
        }
    }

    /**
     * Removes the listener from the display property and empties the lists. getRoot returns null
     * afterwards, and propertyChange returns early.
     */
    public void destroy()
    {

        if (displayText != null)
        {
            displayText.removeListener(this);
            displayText = null;
        }
        root = null;
        treeModelListenerList.clear();
        propResultMap.clear();
    }

    /**
     * Walks the result nodes depth first, listening to each one's rule name. Children that are not
     * RuleResultNode are skipped.
     */
    private void registerListener(RuleResultNode ruleResultNode)
    {
        ruleResultNode.rule.name.addWeakListener(this);
        propResultMap.put(ruleResultNode.rule.name, ruleResultNode);
        for (int i = 0; i < ruleResultNode.getNumberOfChildResults(); i++)
        {
            RuleResult childResult = ruleResultNode.getChildResult(i);
            if (childResult instanceof RuleResultNode)
            {
                registerListener((RuleResultNode) childResult);
            }
        }
    }

    public void setRootDisplayText(String string)
    {
        root.setText(string);
    }

    /**
     * Sets the root label from the property's current value at once; later changes arrive through
     * propertyChange.
     */
    public void setRootDisplayProperty(Property<String> property)
    {
        this.displayText = property;
        displayText.addListener(this);
        setRootDisplayText(displayText.get());
    }

    /**
     * The root's visualisation is hidden before the filter changes. A structure-changed event on
     * the root then makes the tree reload every row.
     */
    public void setShowOnlyErrors(boolean showOnlyErrors)
    {

        root.setVisible(false);
        root.showOnlyErrors(showOnlyErrors);

        fireTreeStructureChanged(root);

    }
    // Event handling method
    protected void fireTreeStructureChanged(RuleResult ruleResult)
    {

        TreeModelEvent event = new TreeModelEvent(this,
            new Object[]{ruleResult});
        Iterator iterator = treeModelListenerList.iterator();
        while (iterator.hasNext())
        {
            TreeModelListener listener = (TreeModelListener) iterator.next();
            listener.treeStructureChanged(event);
        }
    }

    @Override
    public Object getRoot()
    {
        return root;
    }

    /**
     * Assumes the parent is a RuleResultParent. A null child is replaced by a new plain Object,
     * which isLeaf reports as a leaf and the renderer draws with a gray icon.
     */
    @Override
    public Object getChild(Object parent, int index)
    {
        Object ret = ((RuleResultParent) parent).getChildResult(index);
        if (ret == null)
        {
            ret = new Object();
        }
        return ret;
    }

    @Override
    public int getChildCount(Object parent)
    {
        // Non-parent nodes report zero children, matching isLeaf.
        return parent instanceof RuleResultParent ? ((RuleResultParent) parent).getNumberOfChildResults() : 0;
    }

    @Override
    public boolean isLeaf(Object node)
    {
        if (node instanceof RuleResultParent)
        {
            return (((RuleResultParent) node).getNumberOfChildResults() == 0);
        } else
        {
            return true;
        }
    }

    @Override
    public void valueForPathChanged(TreePath path, Object newValue)
    {
    }

    @Override
    public int getIndexOfChild(Object parent, Object child)
    {
        return 0;
    }

    @Override
    public void addTreeModelListener(TreeModelListener l)
    {
        treeModelListenerList.add(l);
    }

    @Override
    public void removeTreeModelListener(TreeModelListener l)
    {
        treeModelListenerList.remove(l);
    }

    /**
     * The event path defaults to the root alone. A change of the display text relabels the root. A
     * change of a known rule name uses the full path to its node. Example: the name of B, under A,
     * under the root, gives [root, A, B].
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt)
    {
        if (root == null)
        {
            return;
        }
        Object[] path = new Object[]{root};

        if (evt.getSource() == displayText)
        {
            setRootDisplayText(displayText.get());
        } else
        {
            RuleResultNode result = propResultMap.get(evt.getSource());
            if (result != null)
            {
                Object[] objPath = pathToObj(result);
                if (objPath != null)
                {
                    path = objPath;
                }
            }
        }
        TreeModelEvent event = new TreeModelEvent(this, path);
        for (TreeModelListener listener : treeModelListenerList)
        {
            listener.treeNodesChanged(event);
        }
    }

    /**
     * Searches each top-level result node in turn and adds the root in front of the first match.
     * It returns null when the node is not under any of them.
     */
    private Object[] pathToObj(RuleResultNode result)
    {
        for (int i = 0; i < root.getNumberOfChildResults(); i++)
        {
            RuleResult child = root.getChildResult(i);
            if (child instanceof RuleResultNode)
            {
                Object[] path = getPathToRuleResultNode(result, (RuleResultNode) child);
                if (path != null)
                {
                    path = addToArr(root, path);
                    return path;
                }
            }
        }
        return null;
    }

    /**
     * Returns a new array with obj in front. Example: addToArr(root, [A, B]) gives [root, A, B].
     */
    public static Object[] addToArr(Object obj, Object[] arr)
    {
        Object[] newArr = new Object[arr.length + 1];
        newArr[0] = obj;
        System.arraycopy(arr, 0, newArr, 1, arr.length);

        return newArr;
    }

    /**
     * A depth-first search comparing by identity. Each level puts its own node in front of the
     * path found below it, and the search returns null when the node is absent.
     */
    public static Object[] getPathToRuleResultNode(RuleResultNode search, RuleResultNode obj)
    {
        if (search == obj)
        {
            return new Object[]{obj};
        }
        for (int i = 0; i < obj.getNumberOfChildResults(); i++)
        {
            RuleResult child = obj.getChildResult(i);
            if (child instanceof RuleResultNode)
            {
                Object[] path = getPathToRuleResultNode(search, (RuleResultNode) child);
                if (path != null)
                {
                    path = addToArr(obj, path);
                    return path;
                }
            }
        }
        return null;
    }
}
