package no.zenriro.hvrc.database.modeldb.ui;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import no.zenriro.hvrc.database.modeldb.ModelDatabase;

/**
 * Dialog containing a {@link ModelDetailsPanel}. Used to display information
 * details for a model in the model database.
 * 
 * @see ModelDetailsPanel
 */
public class ModelDetailsDialog extends JDialog {
	/** ModelDetailsPanel in dialog. */
	ModelDetailsPanel mdp;

	/**
	 * Constructor that initializes components.
	 * 
	 * @param component
	 *            Component that owns dialog
	 * @param db
	 *            ModelDatabase in which model details are stored
	 */
	public ModelDetailsDialog(JFrame component, ModelDatabase db) {
		// Non-modal, so the owner frame stays usable while details are shown.
		super(component, false);
		initComponents(component, db);
	}

	/**
	 * Constructor that initializes components.
	 * 
	 * @param component
	 *            Component the dialog is positioned relative to
	 * @param db
	 *            ModelDatabase in which model details are stored
	 */
	public ModelDetailsDialog(Component component, ModelDatabase db) {
		// An arbitrary component cannot own a dialog, so this one has no owner; the component is
		// used only to position it.
		super((Frame) null, false);
		initComponents(component, db);
	}

	/** Initializes dialog components. */
	private void initComponents(Component component, ModelDatabase db) {
		mdp = new ModelDetailsPanel(db);
		setTitle(ResourceBundle.getBundle("no/zenriro/hvrc/database/util").getString("Model_Details"));
		getContentPane().add(mdp);
		// The panel needs the dialog so it can re-pack when the comments area is shown or hidden.
		mdp.setOwnerDialog(this);
		// Pack before positioning so centring uses the final size.
		pack();
		setResizable(false);
		setLocationRelativeTo(component);
	}

	/** Returns ModelDetailsPanel contained in dialog. */
	public ModelDetailsPanel getModelDetailsPanel() {
		return mdp;
	}

	/**
	 * Returns the root pane for this dialog. Registers a <code>KeyStroke</code>
	 * action to dispose the dialog when user presses the <code>Esc</code>
	 * key. The window style is set to small.
	 */
	@Override
	protected JRootPane createRootPane() {
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JRootPane rootPane = new JRootPane();
		// This is only a hint; a look and feel that does not read this property ignores it.
		rootPane.putClientProperty("Window.style", "small");
		// WHEN_IN_FOCUSED_WINDOW makes Esc close the dialog whichever child has focus.
		rootPane.registerKeyboardAction(new ActionListener() {
			public void actionPerformed(ActionEvent actionEvent) {
				setVisible(false);
				dispose();
			}
		}, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}
}
