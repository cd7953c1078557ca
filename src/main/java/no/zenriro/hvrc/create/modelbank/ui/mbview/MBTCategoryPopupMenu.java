/*
 * Builds a category context menu with new, cut, paste, rename and delete entries, split into three
 * groups by separators. The items get no listeners here; the owner fetches them through the
 * getters and attaches its own actions.
 */
package no.zenriro.hvrc.create.modelbank.ui.mbview;

import java.util.ResourceBundle;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;

public class MBTCategoryPopupMenu extends JPopupMenu {
    private static final String RESOURCE_BASE_NAME = "no/zenriro/hvrc/create/modelbank/modelbank";  
	private JMenuItem renameMenuItem;
	private JMenuItem deleteMenuItem;
	private JMenuItem cutMenuItem;
	private JMenuItem pasteMenuItem;
	private JMenuItem newMenuItem;
	
	public MBTCategoryPopupMenu() {
		init();
	}
	
	private void init() {
		// Java caches loaded bundles, so calling getBundle again for each item does not reload the
		// file. A missing key throws MissingResourceException and aborts construction.
		renameMenuItem = new JMenuItem(ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Rename..."));
		deleteMenuItem  = new JMenuItem(ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Delete"));
		cutMenuItem =   new JMenuItem(ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Cut"));
		pasteMenuItem =   new JMenuItem(ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Paste"));
		newMenuItem = new JMenuItem(ResourceBundle.getBundle(RESOURCE_BASE_NAME).getString("Add_Category..."));

		add(newMenuItem);
		add(new JSeparator());
		add(cutMenuItem);
		add(pasteMenuItem);
		add(new JSeparator());
		add(renameMenuItem);
		add(deleteMenuItem);
	}
	
	public JMenuItem getNewCategoryMenuItem() {
		return newMenuItem;
	}
	
	public JMenuItem getDeleteCategoryMenuItem() {
		return deleteMenuItem;
	}
	
	public JMenuItem getRenameCategoryMenuItem() {
		return renameMenuItem;
	}
	
	public JMenuItem getCutMenuItem() {
	    return cutMenuItem;
	}
	
	public JMenuItem getPasteMenuItem() {
	    return pasteMenuItem;
	}
}
