/*
 * Remembers which nodes of a PathTree are expanded and selected, as RelativePaths, so that this
 * state survives a rebuild of the tree's model. save must run on the old model and restore on the
 * new one, as PathTree.refresh does. restore first re-expands each saved path through the tree,
 * which loads children along the way, and then selects the saved paths.
 */
package no.zenriro.hvrc.vred.ui.pathtree;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreePath;

import no.zenriro.hvrc.vreng.project.RelativePath;

public class PathTreeExpansion
{
	private PathTree pathTree;
	private List<RelativePath> expandedPaths = new ArrayList<RelativePath>();
	private List<RelativePath> selection = new ArrayList<RelativePath>();
	
	public PathTreeExpansion(PathTree pathTree)
	{
		if (pathTree == null)
			throw new IllegalArgumentException("PathTree can not be null");
		this.pathTree = pathTree;
	}

	//  Save and restore which nodes are expanded and which are selected.
	public void save()
	{
		//  Copy expanded paths
		expandedPaths = new ArrayList<RelativePath>();
		TreePath path = new TreePath(pathTree.getModel().getRoot());
		Enumeration<TreePath> expanded = pathTree.getExpandedDescendants(path);
		// getExpandedDescendants returns null when the root itself is collapsed, which leaves the
		// list empty.
		while (expanded != null && expanded.hasMoreElements())
		{
			TreePath current = expanded.nextElement();
			PathTreeNode node = (PathTreeNode) current.getLastPathComponent();
			expandedPaths.add(node.getPath());
		}

		//  Copy selected paths
		this.selection = new ArrayList<RelativePath>();
		TreePath[] selected = pathTree.getNonNullSelectionPaths();
		for (TreePath selectedPath : selected)
		{
			PathTreeNode node = (PathTreeNode)
				selectedPath.getLastPathComponent();
			selection.add(node.getPath());
		}
	}
	public void restore()
	{
		if (pathTree.getModel().getRoot() == null)
			return;
		for (RelativePath expandedPath : expandedPaths)
			pathTree.expand(expandedPath);
		for (RelativePath selectedPath : this.selection)
			pathTree.select(selectedPath);
	}
}
