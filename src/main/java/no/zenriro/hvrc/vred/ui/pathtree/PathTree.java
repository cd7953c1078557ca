/*
 * Displays a project's files as a lazily loaded Swing tree. A node reads its directory only when
 * first expanded, and collapsing any node except the root drops its children. refresh rebuilds the
 * whole model while PathTreeExpansion saves and restores which paths were expanded and selected. A
 * background RefreshThread bound to the project runs only while the tree is on screen, switched by
 * the ancestor events. A Filter decides which entries become nodes, and subclasses can change
 * double-click and popup handling.
 */
package no.zenriro.hvrc.vred.ui.pathtree;

import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Action;
import javax.swing.JTree;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vred.ui.inspector.Inspector;
import no.zenriro.hvrc.vreng.project.FileType;
import no.zenriro.hvrc.vreng.project.Project;
import no.zenriro.hvrc.vreng.project.RelativePath;

public class PathTree
extends JTree
implements TreeWillExpandListener, TreeExpansionListener, AncestorListener
{
	protected final Editor    editor;
	protected Project         project;
	/**
	 * Holds expansion and selection across refresh, which replaces every node.
	 */
	protected PathTreeExpansion expansion = new PathTreeExpansion(this);
	/**
	 * The empty relative path stands for the project folder itself and is the root of every model
	 * built here.
	 */
	protected final RelativePath rootFile =
		new RelativePath("", FileType.UNKNOWN);

	//  Timer/thread for automatically refreshing tree when files are
	//  created/deleted.
	private final RefreshThread refreshThread =
		new RefreshThread(this);

	protected final Inspector inspector;

	protected Filter filter = new DefaultFilter();


	public PathTree(Editor editor, Inspector inspector)
	{
		this.editor = editor;
		this.inspector = inspector;

		//  Set listeners
		addMouseListener(new PathTreeMouseHandler());
		addKeyListener(new PathTreeKeyHandler());
		setCellRenderer(new PathTreeCellRenderer(this));
		addTreeWillExpandListener(this);
		addTreeExpansionListener(this);
		addAncestorListener(this);
		addTreeSelectionListener(new PathTreeSelectionListener());
		setTransferHandler(new PathTreeTransferHandler(this));

		//  Start timer
		refreshThread.start();
		// The thread starts paused, and ancestorAdded resumes it once the tree is shown.
		refreshThread.setPaused(true);
	}

	public void setProject(Project project)
	{
		// Other methods cast the model root to PathTreeNode, so this call installs the first such
		// model. A null project is rejected.
		if (project == null)
			throw new IllegalArgumentException("Project can not be null");
		this.project = project;
		PathTreeNode root = new PathTreeNode(project, rootFile, null);
		setModel(new DefaultTreeModel(root));
		refreshThread.setProject(project);
	}

	public Project getProject()
	{
		return project;
	}

	public void setFilter(Filter filter)
	{
		// A null filter falls back to one that accepts everything, and the tree is rebuilt so the
		// new filter applies to every node.
		this.filter = filter == null ? new DefaultFilter() : filter;
		refresh();
	}
	public Filter getFilter()
	{
		return filter;
	}

	public RelativePath getRootFile()
	{
		return rootFile;
	}

	public void select(RelativePath path)
	{
		expandPathRecursive(getTreePath(path));
		setSelectionPath(getTreePath(path));
	}

	public TreePath[] getNonNullSelectionPaths()
	{
		TreePath[] selected = getSelectionPaths();
		return selected == null ? new TreePath[0] : selected;
	}

	public void expand(RelativePath path)
	{
		expandPathRecursive(getTreePath(path));
	}

	/**
	 * Ancestors are expanded first, and each node's children are created before expandPath so that
	 * JTree sees the entries it is about to show.
	 */
	private void expandPathRecursive(TreePath path)
	{
		if (path == null)
			return;
		expandPathRecursive(path.getParentPath());
		((PathTreeNode) path.getLastPathComponent()).createChildNodes(filter);
		expandPath(path);
	}

	public TreePath getTreePath(RelativePath path)
	{
		// Walks down from the root one path component at a time, loading the children of each
		// matched node on the way. The first entry from getParents is dropped because the walk
		// already starts at the root, and the path itself is appended as the last step. Once a
		// component is not found, the remaining steps are skipped, so the returned TreePath covers
		// only the matched prefix.
		PathTreeNode currentNode = (PathTreeNode) getModel().getRoot();
		List<TreeNode> nodeList = new ArrayList<TreeNode>();
		nodeList.add(currentNode);
		List<RelativePath> pathList = path.getParents();
		pathList.remove(0);
		pathList.add(path);
		for (RelativePath currentPath : pathList)
		{
			if (currentNode == null)
				continue;
			PathTreeNode newNode = currentNode.getChildWithFile(currentPath);
			if (newNode != null)
			{
				newNode.createChildNodes(filter);
				nodeList.add(newNode);
			}
			currentNode = newNode;
		}

		return new TreePath(nodeList.toArray());
	}

	public void refresh()
	{
		// Expansion and selection are saved as paths before the nodes are discarded, because the
		// new model holds different node objects.
		expansion.save();
		createNewTree();
		expansion.restore();
	}

	private void createNewTree()
	{
		if (rootFile != null)
		{
			PathTreeNode root = new PathTreeNode(project, rootFile, null);
			setModel(new DefaultTreeModel(root));
		}
	}

	@Override
	public void setModel(TreeModel model)
	{
		// The root's children are loaded before JTree sees the model, so the top level appears
		// without an expand event.
		if (model != null && model.getRoot() instanceof PathTreeNode)
			((PathTreeNode) model.getRoot()).createChildNodes(filter);
		super.setModel(model);
	}

	public RelativePath getFileAt(Point point)
	{
		TreePath path = getPathForLocation(point.x, point.y);
		if (path == null)
			return null;
		return ((PathTreeNode) path.getLastPathComponent()).getPath();
	}

	public RelativePath getSelectedFile()
	{
		if (getSelectionPath() == null)
			return null;
		PathTreeNode node = (PathTreeNode)
			getSelectionPath().getLastPathComponent();
		if (node == null)
			return null;
		return node.getPath();
	}
	/**
	 * Directories are ignored, and so are files the project cannot open with a default
	 * application.
	 */
	public void openSelectedFile()
	{
		RelativePath path = getSelectedFile();
		File file = project.toFile(path);
		if (file != null && !file.isDirectory())
		{
			if (project.canOpenWithDefaultApp(path))
				project.openWithDefaultApp(path, editor.getFrame());
		}
	}

	//  Overrideable
	protected void handlePopupTrigger(MouseEvent e)
	{
	}
	protected void handleDoubleClick(MouseEvent e)
	{
		openSelectedFile();
	}

	//  Tree expansion and ancestor listeners
	public void treeWillCollapse(TreeExpansionEvent event)
	throws ExpandVetoException
	{
	}
	/**
	 * Loads children on demand and tells the model that the node's structure changed, so the new
	 * rows are laid out.
	 */
	public void treeWillExpand(TreeExpansionEvent event)
	throws ExpandVetoException
	{
		PathTreeNode node = (PathTreeNode)
			event.getPath().getLastPathComponent();
		node.createChildNodes(filter);
		((DefaultTreeModel) getModel()).nodeStructureChanged(node);
	}
	public void treeCollapsed(TreeExpansionEvent event)
	{
		PathTreeNode node = (PathTreeNode)
			event.getPath().getLastPathComponent();
		// The root keeps its children. Any other node drops them, so its next expansion re-reads
		// its directory.
		if (node.getParent() != null)
		{
			node.destroyChildNodes();
		}
		((DefaultTreeModel) getModel()).nodeStructureChanged(node);
	}
	public void treeExpanded(TreeExpansionEvent e)
	{
	}
	public void ancestorAdded(AncestorEvent event)
	{
		//  Tree has been made visible, so start refreshing it again
		refreshThread.setPaused(false);
	}
	public void ancestorMoved(AncestorEvent event)
	{
	}
	public void ancestorRemoved(AncestorEvent event)
	{
		//  This tree is no longer visible, so stop refreshing it
		refreshThread.setPaused(true);
	}

	class PathTreeSelectionListener
	implements TreeSelectionListener
	{
		//  Inspect selected file
		public void valueChanged(TreeSelectionEvent e)
		{
			TreePath path = getSelectionPath();
			if (path != null)
			{
				PathTreeNode node = (PathTreeNode)
					path.getLastPathComponent();
				if (inspector != null)
					inspector.inspectPath(node.getPath());
				scrollPathToVisible(path);
			}
		}
	}

	class PathTreeKeyHandler
	extends KeyAdapter
	{
		//  Delete file
		public void keyPressed(KeyEvent e)
		{
			// The action is built from the current selection. It runs only when its file exists,
			// and the key is consumed either way.
			if (e.getKeyCode() == KeyEvent.VK_DELETE)
			{
				RelativePath path = getSelectedFile();
				Action deleteAction = new DeleteFileAction(editor,
					PathTree.this, path);
				if (deleteAction.isEnabled())
					deleteAction.actionPerformed(null);
				e.consume();
			}
		}
	}

	class PathTreeMouseHandler
	extends MouseAdapter
	{
		/**
		 * Popup handling is checked on both press and release because platforms differ in which of
		 * the two events is the popup trigger.
		 */
		public void mousePressed(MouseEvent e)
		{
			if (e.isPopupTrigger())
			{
				handlePopupTrigger(e);
			}
		}
		public void mouseReleased(MouseEvent e)
		{
			if (e.isPopupTrigger())
			{
				handlePopupTrigger(e);
			}
		}
		public void mouseClicked(MouseEvent e)
		{
			if (e.getClickCount() == 2)
				handleDoubleClick(e);
		}
	}

	public interface Filter
	{
		public boolean accept(Project project, RelativePath path);
	}

	public static class DefaultFilter 
	implements Filter
	{
		public boolean accept(Project project, RelativePath path) { return true; }
	}

	public static class FileTypeFilter
	implements Filter
	{
		Set<FileType> fileTypes = new HashSet<FileType>();

		public FileTypeFilter(FileType... fileTypes)
		{
			this.fileTypes.addAll(Arrays.asList(fileTypes));
		}
		
		/**
		 * Directories always pass, so files of the wanted types inside them stay reachable.
		 */
		public boolean accept(Project project, RelativePath path)
		{
			return project.isDirectory(path) ||
				fileTypes.contains(path.getFileType());
		}
	}
}
