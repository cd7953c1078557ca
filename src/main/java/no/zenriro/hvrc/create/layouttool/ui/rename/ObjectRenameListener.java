/*
 * Callback contract for object renames, reported either by tree node and new name or by old and
 * new name.
 */
package no.zenriro.hvrc.create.layouttool.ui.rename;

import javax.swing.tree.DefaultMutableTreeNode;

public interface ObjectRenameListener {
    
    public void objectRenamed(DefaultMutableTreeNode node, String newName);

    public void objectRenamed(String oldName, String newName);
}
