/*
 * Carries a CSG node as XML text for copy and paste. The node is turned into XML by CsgIO once, at
 * construction, and only the text is kept; each request for FLAVOR and each paste parses it again
 * into a new node. paste picks an operation from the tree's selection and appends the node as its
 * last child through an editor edit.
 */
package no.zenriro.hvrc.vreng.csg.ui;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import no.zenriro.hvrc.utils.csg.CsgIO;
import no.zenriro.hvrc.utils.csg.CsgNode;
import no.zenriro.hvrc.utils.csg.CsgOperation;
import no.zenriro.hvrc.vred.editor.Editor;

/**
 * Wrapper for transferring CsgNodes as XML text (Copy/Paste).
 */
public class TransferableCsgNode implements Transferable, ClipboardOwner {
	/**
	 * Its representation class is CsgNode, so requests in this flavor receive a node parsed from
	 * the text.
	 */
	public static final DataFlavor FLAVOR=new DataFlavor(CsgNode.class, CsgNode.class.getSimpleName());
	public final String text;
	
	public TransferableCsgNode(CsgNode node) {
		this(CsgIO.toXml(node));
	}
	
	public TransferableCsgNode(String text) {
		this.text=text;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return new DataFlavor[]{FLAVOR,DataFlavor.stringFlavor};
	}

	@Override
	public boolean isDataFlavorSupported(DataFlavor flavor) {
		// Accepts three kinds of request: a flavor whose representation class is this class,
		// FLAVOR, or plain text.
		return flavor.getRepresentationClass()==this.getClass()||flavor.equals(FLAVOR)||flavor.equals(DataFlavor.stringFlavor);
	}

	@Override
	public Object getTransferData(DataFlavor flavor)
			throws UnsupportedFlavorException, IOException {
		if (isDataFlavorSupported(flavor)) {
			// A flavor whose representation class is this class gets the wrapper itself. FLAVOR
			// requests get a node parsed from the XML text. String requests get the XML text.
			return flavor.getRepresentationClass()==this.getClass()?this:(flavor.equals(FLAVOR)?CsgIO.fromXml(text):this.text);
		} else {
			throw new UnsupportedFlavorException(flavor);
		}
	}

	@Override
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
		// Nothing to do
	}

	@Override
	public String toString() {
		return text;
	}
	
	/**
	 * With no selection, the node goes into the tree's current root if that is an operation; a
	 * selected operation receives it directly; any other selected node passes it to its parent. If
	 * no operation results, nothing is added.
	 */
	public void paste(Editor editor, CsgTree csgTree) {
		CsgNode node=CsgIO.fromXml(text);
		CsgTree.CsgNodeWrapper w=csgTree.getSelectedWrapper();
		CsgOperation op=null;
		if (w==null) {
			if (csgTree.currentRoot instanceof CsgOperation) {
				op=(CsgOperation)csgTree.currentRoot;
			} 
		} else if (w.csgNode instanceof CsgOperation) {
			op=(CsgOperation)w.csgNode;
		} else {
			op=w.csgNode.getParent();
		}
		if (op!=null) {
			// The index op.size() appends after the existing children, so with 3 children it is
			// inserted at index 3.
			editor.doEdit(new CsgAddEdit(csgTree, op, node, op.size(), csgTree.property));
		}
	}
}
