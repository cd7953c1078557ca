/*
 * Supports drag and drop onto a Swing tree of CSG nodes. A drag starts from the first selected
 * tree node, wrapped as a JVM-local object offered under one private flavor; only MOVE is offered
 * and nothing happens after export. On drop, canImport filters the target and importData turns the
 * drop into an editor edit: a dragged node is linked in with CsgLinkEdit, while dropped text is
 * parsed as XML by CsgIO and inserted with CsgAddEdit. A drop made on a non-operation node, rather
 * than between children, goes into that node's parent just after it.
 */
package no.zenriro.hvrc.vreng.csg.ui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import no.zenriro.hvrc.utils.csg.CsgIO;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.csg.CsgOperation;
import no.zenriro.hvrc.vred.VREditorI18N;
import no.zenriro.hvrc.vred.editor.Editor;
import no.zenriro.hvrc.vreng.csg.ui.CsgTree.CsgTreeNode;

/**
 * Transfer handler for drag and drop in the Csg Tree: handles local tree nodes and XML text.
 */
public class CsgTreeTransferHandler extends TransferHandler {
	/**
	 * Editor that receives the link and add edits built on drop.
	 */
	private final Editor editor;
	/**
	 * Tree handed to CsgAddEdit together with its property when text is dropped.
	 */
	private CsgTree csgTree;

	public CsgTreeTransferHandler(Editor editor, CsgTree csgTree) {
		this.editor = editor;
		this.csgTree = csgTree;
	}
	
	/**
	 * Text drops are accepted on any JTree before the remaining checks, so only node drops are
	 * tested against the selection and the target wrapper.
	 */
	@Override
	public boolean canImport(TransferSupport support) {
		if (!support.isDrop()) {
			return false;
		}
		// The drop indicator is turned on as soon as this is a drop, even when a later check
		// refuses it.
		support.setShowDropLocation(true);
		if (!(support.getComponent() instanceof JTree)) {
			return false;
		}
		if (support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
			return true;
		}
		if (!support.isDataFlavorSupported(csgTreeNodeFlavor)) {
			return false;
		}
		// Do not allow a drop on the drag source selections.
		JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
		JTree tree = (JTree) support.getComponent();
		int dropRow = tree.getRowForPath(dropLocation.getPath());
		int[] selectedRows = tree.getSelectionRows();
		for (int i = 0; i < selectedRows.length; i++) {
			if (selectedRows[i] == dropRow) {
				return false;
			}
		}
		// Do not allow a drop onto a descendant of a selected node.
		TreePath[] paths = tree.getSelectionPaths();
		TreePath path = tree.getPathForRow(dropRow);
		for (TreePath p : paths) {
			if (p.isDescendant(path)) {
				return false;
			}
		}
		// The target is null when the drop location has no path, and a wrapper without a CsgNode
		// cannot receive a link.
		CsgTreeNode dropTarget = getDropTarget(support);
		if (dropTarget == null || dropTarget.getCsgNodeWrapper().csgNode == null) {
			return false;
		}
		return true;
	}

	/**
	 * Only the first selected path is exported, so a multi-row selection still drags one node;
	 * returning null means no drag starts.
	 */
	protected Transferable createTransferable(JComponent c) {
		TreePath path = ((JTree) c).getSelectionPath();
		if (path == null) {
			return null;
		} else if (path.getLastPathComponent() instanceof CsgTree.CsgTreeNode) {
			return new TransferableCsgTreeNode((CsgTree.CsgTreeNode) path.getLastPathComponent());
		} else {
			return null;
		}
	}

	@Override
	protected void exportDone(JComponent source, Transferable data, int action) {
		// Do not need anything here.
	}

	/**
	 * Only MOVE is offered, and exportDone leaves the source untouched, so tree changes come only
	 * from the edits made in importData.
	 */
	@Override
	public int getSourceActions(JComponent c) {
		return MOVE;
	}

	/**
	 * Links a dragged tree node into the drop target, or adds a node parsed from XML text.
	 */
	public boolean importData(TransferSupport support) {
		try {
			// Repeats the canImport checks, so a call that did not go through canImport is
			// filtered the same way.
			if (!canImport(support)) {
				return false;
			}
			// Extract transfer data.
			CsgTreeNode source;
			// Get drop location info.
			CsgTreeNode csgTarget = getDropTarget(support);
			// The edit name is the "Link_to" label plus the target's text; only the link edits use
			// it.
			String editName = VREditorI18N.get("Link_to") + " " + csgTarget;
			if (csgTarget == null) {
				return false;
			}
			JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
			CsgNode target = csgTarget.getCsgNodeWrapper().csgNode;
			// A child index of -1 means the drop is on the node itself rather than between its
			// children.
			int childIndex = dropLocation.getChildIndex();
			Object o = null;
			if (support.isDataFlavorSupported(csgTreeNodeFlavor)) {
				source = getDragSources(support);
				// On an operation, a drop between children links at that index; a drop on the
				// operation itself uses the constructor without an index.
				if (target instanceof CsgOperation) {
					if (childIndex >= 0) {
						CsgLinkEdit edit = new CsgLinkEdit(editName, source.getCsgNodeWrapper().csgNode, (CsgOperation) target, childIndex);
						edit.addTo(editor);
						return true;
					} else {
						CsgLinkEdit edit = new CsgLinkEdit(editName, source.getCsgNodeWrapper().csgNode, (CsgOperation) target);
						edit.addTo(editor);
						return true;
					}
				} else if (childIndex == -1 && target instanceof CsgNode) {
					if (target.getParent() != null) {
						CsgOperation parent = target.getParent();
						int insertIndex = parent.getIndexOfChild(target) + 1;
						CsgLinkEdit edit = new CsgLinkEdit(editName, source.getCsgNodeWrapper().csgNode, parent, insertIndex);
						edit.addTo(editor);
						return true;
					}
				}

				return false;
			} else if (support.isDataFlavorSupported(DataFlavor.stringFlavor)) {
				o = support.getTransferable().getTransferData(DataFlavor.stringFlavor);
				if (!(o instanceof String))// paranoia
					return false;
				// A parse failure throws into the catch below, so the drop fails.
				CsgNode node = CsgIO.fromXml((String) o);
				if (target instanceof CsgOperation) {
					// The index is clamped to 0, so a drop made on an operation itself makes the
					// parsed node its first child.
					CsgAddEdit edit = new CsgAddEdit(csgTree, (CsgOperation) target, node, childIndex < 0 ? 0 : childIndex, csgTree.property);
					editor.doEdit(edit);
					return true;
				} else if (childIndex == -1 && target instanceof CsgNode) {
					if (target.getParent() != null) {
						CsgOperation parent = target.getParent();
						int insertIndex = parent.getIndexOfChild(target) + 1;
						CsgAddEdit edit = new CsgAddEdit(csgTree, parent, node, insertIndex, csgTree.property);
						editor.doEdit(edit);
						return true;
					}
				}
				return false;
			} else return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/*
	 * Fetch the dragged node.
	 */
	private CsgTreeNode getDragSources(TransferSupport support) throws UnsupportedFlavorException, IOException {
		CsgTreeNode nodes = (CsgTreeNode) support.getTransferable().getTransferData(csgTreeNodeFlavor);
		return nodes;
	}

	/*
	 * Fetch the drop location.
	 */
	private CsgTreeNode getDropTarget(TransferSupport support) {
		JTree.DropLocation dropLocation = (JTree.DropLocation) support.getDropLocation();
		TreePath dest = dropLocation.getPath();
		CsgTreeNode target = (dest == null ? null : (CsgTreeNode) dest.getLastPathComponent());
		return target;
	}

	// Flavor for node transfers within this JVM.
	private static DataFlavor csgTreeNodeFlavor;
	static {
		try {
			String csgTreeNodeClass = CsgTree.CsgTreeNode.class.getName();
			String mimeType = DataFlavor.javaJVMLocalObjectMimeType + ";class=\"" + csgTreeNodeClass + "\"";
			csgTreeNodeFlavor = new DataFlavor(mimeType);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Offers exactly one flavor and hands back the held node reference itself.
	 */
	public static class TransferableCsgTreeNode implements Transferable {
		CsgTree.CsgTreeNode node;

		TransferableCsgTreeNode(CsgTree.CsgTreeNode nodes) {
			this.node = nodes;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			DataFlavor[] flavors = new DataFlavor[1];
			flavors[0] = csgTreeNodeFlavor;
			return flavors;
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return csgTreeNodeFlavor.equals(flavor);
		}

		@Override
		public Object getTransferData(DataFlavor flavor)
				throws UnsupportedFlavorException, IOException {
			if (isDataFlavorSupported(flavor)) {
				return node;
			} else {
                throw new UnsupportedFlavorException(flavor);
			}
		}
	}
}
