package no.zenriro.hvrc.vreng.core;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import no.zenriro.hvrc.utils.swing.UIUtils;

/**
 * Tree node that keeps its tree model informed when children are added,
 * removed or changed. Children can optionally be sorted on name.
 */
public class WorldTreeNode extends DefaultMutableTreeNode {
	private DefaultTreeModel treeModel;
	
	public WorldTreeNode(Object userObject, boolean allowsChildren) {
		super(userObject, allowsChildren);
	}
	
	public void setTreeModel(DefaultTreeModel treeModel) {
		this.treeModel = treeModel;
	}
	
	/**
	 * Uses the model of the nearest ancestor that has one, so only the root needs setTreeModel.
	 */
	public DefaultTreeModel getTreeModel() {
		for (TreeNode n = this; n != null; n = n.getParent()) {
			if (n instanceof WorldTreeNode && ((WorldTreeNode) n).treeModel != null) {
				return ((WorldTreeNode) n).treeModel;
			}
		}
		
		return null;
	}
	
	/**
	 * Adds the given node before the first child whose name is "larger" than
	 * the new child's name (found by traversing the children in order while
	 * the child name is smaller or equal to it).
	 * 
	 * @param newChild
	 */
	public void addAndUpdate(WorldTreeNode newChild, boolean sort) {
		if (newChild == null) {
			return;
		}
		
		// The node is detached first, so its old position does not count when the insertion index
		// is computed.
		if (newChild.getParent() != null) {
			newChild.removeFromParentAndUpdate();
		}
		
		if (sort) {
			String newName = newChild.toString();
			
			int insertionIndex = 0;
			// Assumes the children are already sorted. Equal names go after existing ones, and the
			// comparison is case-sensitive. Example: with children "a", "b", "d", a new "c" gets
			// index 2.
			for (int i = 0; i < getChildCount(); i++) {
				if (newName.compareTo(getChildAt(i).toString()) >= 0) {
					insertionIndex += 1;
				} else {
					break;
				}
			}
			
			insertAndUpdate(newChild, insertionIndex);
		} else {
			insertAndUpdate(newChild, getChildCount());
		}
	}
	
	private void insertAndUpdate(WorldTreeNode newChild, int childIndex) {
		if (newChild == null) {
			return;
		}
		
		if (newChild.getParent() != null) {
			// Removing an earlier sibling shifts later indices down by one. Example: moving the
			// child at index 1 to index 3 inserts at 2.
			if (newChild.getParent() == this && childIndex > getIndex(newChild)) {
				childIndex -= 1;
			}
			newChild.removeFromParentAndUpdate();
		}
		
		DefaultTreeModel treeModel = getTreeModel();
		if (treeModel == null) {
			super.insert(newChild, childIndex);
		} else {
			treeModel.insertNodeInto(newChild, this, childIndex);
			
			if (getChildCount() == 1) {
				// first child: refresh the whole structure of this node
				treeModel.nodeStructureChanged(this);
			}
		}
	}
	
	public void removeFromParentAndUpdate() {
		DefaultTreeModel treeModel = getTreeModel();
		// Without a model, the node is removed without tree events.
		if (treeModel == null) {
			super.removeFromParent();
		} else {
			final DefaultTreeModel model = treeModel;
			UIUtils.invokeAndWait(new Runnable() { // dispatch to ensure Swing consistency
				@Override
				public void run() {
					model.removeNodeFromParent(WorldTreeNode.this);
				}
			});
		}
	}
	
	/**
	 * With sort, the node is re-sorted by removing and re-adding it. Otherwise only a change event
	 * is sent. Without a model, nothing happens.
	 */
	public void update(boolean sort) {
		DefaultTreeModel treeModel = getTreeModel();
		if (treeModel != null) {
			WorldTreeNode parent = (WorldTreeNode) getParent();
			
			if (parent != null && sort) {
				removeFromParentAndUpdate();
				parent.addAndUpdate(this, sort);
			} else {
				treeModel.nodeChanged(this);
			}
		}
	}
	
	/**
	 * Compares names case-insensitively and inserts without model events, unlike addAndUpdate.
	 */
	public void insertSorted(MutableTreeNode child, boolean sort) {
		if (sort) {
			String newName = child.toString();
			
			int insertionIndex = 0;
			for (int i = 0; i < getChildCount(); i++) {
				if (newName.compareToIgnoreCase(getChildAt(i).toString()) >= 0) {
					insertionIndex += 1;
				} else {
					break;
				}
			}
			
			insert(child, insertionIndex);
		} else {
			add(child);
		}
	}
	
}
