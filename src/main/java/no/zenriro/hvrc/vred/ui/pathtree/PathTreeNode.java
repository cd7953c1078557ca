/*
 * Tree node for one project path, whose children are read from the project only when
 * createChildNodes is first called and are dropped again by destroyChildNodes. The children array
 * of paths and the childNodes array run in parallel, with the same length and order, so an index
 * found in one selects the entry in the other.
 */
package no.zenriro.hvrc.vred.ui.pathtree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.TreeNode;

import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.project.RelativePath;

class PathTreeNode
implements TreeNode
{
	private Project project;
	private RelativePath root;
	private RelativePath[] children = new RelativePath[0];
	private PathTreeNode[] childNodes = new PathTreeNode[0];
	private TreeNode parent;
	/**
	 * Set once children are loaded. Further createChildNodes calls do nothing until
	 * destroyChildNodes clears it.
	 */
	private boolean createdChildren = false;

	public PathTreeNode(Project project, RelativePath root, TreeNode parent)
	{
		this.project = project;
		this.root = root;
		this.parent = parent;
	}
	public RelativePath getPath()
	{
		return root;
	}

	private void sortChildren()
	{
		// Directories map to 0 and files to 1, so directories sort first and names then compare
		// ignoring case. For example, dir b, file A and dir a come out as a, b, A.
		Arrays.sort(children, new Comparator<RelativePath>()
		{
			public int compare(RelativePath e1, RelativePath e2)
			{
				int result =
					(project.isDirectory(e1) ? 0 : 1) -
					(project.isDirectory(e2) ? 0 : 1);
				if (result != 0)
					return result;
				return e1.getName().compareToIgnoreCase(e2.getName());
			}
		});
	}
	public void createChildNodes()
	{
		// Without a filter every listed entry becomes a child.
		createChildNodes(null);
	}

	public void createChildNodes(PathTree.Filter filter)
	{
		//  No point calling this more than once, and dir update
		//  is handled by timer.
		if (createdChildren)
			return;

		List<RelativePath> fileList = Arrays.asList(project.listFiles(root));
		List<RelativePath> filtered = new ArrayList<RelativePath>();
		for (RelativePath file : fileList)
		{
			if (filter == null || filter.accept(project, file))
			{
				filtered.add(file);
			}
		}
		children = filtered.toArray(new RelativePath[filtered.size()]);
		sortChildren();
		childNodes = new PathTreeNode[children.length];
		for (int i = 0; i < children.length; i++)
		{
			childNodes[i] = new PathTreeNode(project, children[i], this);
		}

		createdChildren = true;
	}
	public void destroyChildNodes()
	{
		//  Drop child objects; the node itself stays so it may be
		//  expanded again.
		childNodes = new PathTreeNode[0];
		children   = new RelativePath[0];
		createdChildren = false;
	}

	//  Interface TreeNode
	public Enumeration<? extends TreeNode> children()
	{
		return null;
	}
	public boolean getAllowsChildren()
	{
		return true;
	}
	public TreeNode getChildAt(int childIndex)
	{
		return childNodes[childIndex];
	}
	public int getChildCount()
	{
		return childNodes.length;
	}
	/**
	 * Matches by path equality rather than by node identity, and returns -1 when the path is not a
	 * current child.
	 */
	public int getIndex(TreeNode node)
	{
		PathTreeNode relNode = (PathTreeNode) node;
		for (int i = 0; i < children.length; i++)
		{
			if (relNode.root.equals(children[i]))
				return i;
		}
		return -1;
	}
	public TreeNode getParent()
	{
		return parent;
	}
	public boolean isLeaf()
	{
		// Directories are never leaves, so they show an expand handle before their children are
		// loaded.
		return !project.isDirectory(root);
	}
	public String toString()
	{
		return root == null ? "" : root.getName();
	}

	public PathTreeNode getChildWithFile(RelativePath file)
	{
		for (int i = 0; i < children.length; i++)
		{
			if (file.equals(children[i]))
				return (PathTreeNode) childNodes[i];
		}
		return null;
	}
}
