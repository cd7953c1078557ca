/*
 * Renders model-bank tree nodes with their category id as text and picks an icon for each. The
 * root shows its own image, and manikin, room or custom-icon categories show their image drawn
 * over a folder icon. Every other node shows only the folder icon. checkCategory stores per-node
 * state in fields that the rest of the call reads, so it must run after the super call and before
 * the icon choice.
 */
package no.zenriro.hvrc.database.modeldb.ui;

import java.awt.Component;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

import no.zenriro.hvrc.database.modeldb.Model;
import no.zenriro.hvrc.utils.gui.DecoratedIcon;
import no.zenriro.hvrc.utils.preferences.HostPlatform;

class MBTreeNodeRenderer extends DefaultTreeCellRenderer {
	
	private static final String MANIKIN_ICON = "no/zenriro/hvrc/database/modeldb/ui/images/manikinTiny.png";
	private static final String ROOM_ICON = "no/zenriro/hvrc/database/modeldb/ui/images/roomTiny.png";
	private static final String ROOT_ICON = "no/zenriro/hvrc/database/modeldb/ui/images/iconRoot.gif";
	
	private String imageString = null;
	private ImageIcon icon = null;
	private MBTreeNodeUserObject userObj;
	private boolean empty;
	private Icon folderIcon = null;

	private final ModelBankTree modelBankTree;
	
	public MBTreeNodeRenderer(ModelBankTree modelBankTree) {
		this.modelBankTree = modelBankTree;
	}
	
	@Override
	public Component getTreeCellRendererComponent(JTree tree,
			Object value,
			boolean sel,
			boolean expanded,
			boolean leaf,
			int row,
			boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		// Replaces the text set by the super call only when the tree yields a category id.
		String categoryId = modelBankTree.getCategoryId(value);
		if (categoryId != null) {
			setText(categoryId);
		}
		
		checkCategory(value);
		
		// checkCategory clears folderIcon for category nodes, so the open or closed default is
		// chosen by expansion. The root keeps the icon the super call assigned.
		if (this.folderIcon == null) {
			if (expanded) {
				this.folderIcon = this.getDefaultOpenIcon();
			} else {
				this.folderIcon = this.getDefaultClosedIcon();
			}
		}
		
		if (this.imageString != null) {

			// The image path is resolved on the class path on every render, and a missing resource
			// leaves the node with no icon.
			URL resource = getClass().getClassLoader().getResource(imageString);
			if (resource != null) {
				this.icon = new ImageIcon(resource);
			}
			else {
				System.err.println("ModelBankTree: Failed to locate image in class path");
				this.icon = null;
			}


			// Set the icon
			if (this.folderIcon != null
					&& this.icon != null
					&& this.imageString.compareToIgnoreCase(ROOT_ICON) != 0) {


				this.setIcon(new DecoratedIcon(folderIcon, icon));
			}
			else {
				this.setIcon(icon);
			}
		}
		else {
			this.setIcon(folderIcon);
		}
		
		setBackgroundNonSelectionColor(tree.getBackground());
		return this;
	}

	protected void checkCategory(Object value) {
		DefaultMutableTreeNode tmpValue = (DefaultMutableTreeNode)value;

		// Throws ClassCastException for nodes that are not DefaultMutableTreeNode.
		if (! (tmpValue.getUserObject() instanceof MBTreeNodeUserObject)) {
			// The only way we should get here, is if this is the "root node".
			this.imageString = ROOT_ICON;
			// The icon the super call set for this node.
			this.folderIcon = getIcon();
			if (folderIcon == null && HostPlatform.isLinux() && HostPlatform.isSystemLookAndFeel()) {
				applyLinuxSystemLookAndFeelFixes();
			}
			this.empty = false;
			return;
		}
		else {
			this.userObj = (MBTreeNodeUserObject)tmpValue.getUserObject();
		}

		final int type = this.userObj.getType();
		this.empty = this.userObj.isEmpty();
		this.folderIcon = null;

		// An explicit icon path takes priority over the type mapping.
		if(this.userObj.getIconUrl() != null){
			this.imageString = this.userObj.getIconUrl();
		}else{
			// Category types: 2 = manikin, 4 = room
			switch (type) {
			case Model.MANIKIN:
				this.imageString = MANIKIN_ICON;
				break;
			case Model.ROOM:
				this.imageString = ROOM_ICON;
				break;
			default:
				this.imageString = null;
				break;
			}
		}
    }

    private void applyLinuxSystemLookAndFeelFixes() {
    	if (folderIcon == null) {
    	    // Falls back to the look-and-feel's file-chooser folder icon.
    	    folderIcon = UIManager.getIcon("FileView.directoryIcon");
    	}
    }
}
