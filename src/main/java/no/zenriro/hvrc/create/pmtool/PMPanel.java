package no.zenriro.hvrc.create.pmtool;

import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * This abstract class describes the basic functionality/requirements
 * of a PM tool panel
 */
public abstract class PMPanel extends JPanel {

	// localised strings for titles/text etc
	protected ResourceBundle bundle = ResourceBundle.getBundle("no/zenriro/hvrc/create/pmtool/pmtool");
	
	/**
	 * Subclasses set this flag when edited and clear it on clear() or save(). needsSave() returns
	 * it unchanged.
	 */
	protected boolean hasUnsavedChanges = false;
	/**
	 * Stays null until setOwner() is called, so getOwner() may return null.
	 */
	private JFrame owner = null;
	
	/**
	 * Create a new, blank project
	 */
	public abstract void newProject();
	
	/**
	 * Load project data from this project
	 * 
	 * @param silent true if no warnings required
	 */
	public abstract void loadProject(boolean silent);
	
	/**
	 * Save data for this panel to the current project
	 */
	public abstract void save();
	
	/**
	 * Clear all fields and reset state
	 */
	public abstract void clear();
	
	/**
	 * Close all windows owned by this panel
	 */
	public abstract void closeWindows();
	
	/**
	 * Show a warning dialog
	 * 
	 * @param message the message text
	 * @param title the window title
	 */
	protected void showWarning(String message, String title) {
		// The dialog is modal and is placed relative to this panel's window. It blocks until
		// dismissed.
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.WARNING_MESSAGE);
	}
	
	/**
	 * Show an error dialog
	 * 
	 * @param message the message text
	 * @param title the window title
	 */
	protected void showError(String message, String title) {
		JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
	}
	
	/**
	 * Query whether this panel has any unsaved changes 
	 * 
	 * @return true if changes have been made
	 */
	public boolean needsSave() {
		return hasUnsavedChanges;
	}
	
	/**
	 * Set the owning frame for this panel
	 * 
	 * @param owner the owning JFrame object
	 */
	public void setOwner(JFrame owner) {
		this.owner = owner;
	}
	
	/**
	 * Get the owning frame for this panel
	 * 
	 * @return the owning JFrame object
	 */
	public JFrame getOwner() {
		return owner;
	}
}
