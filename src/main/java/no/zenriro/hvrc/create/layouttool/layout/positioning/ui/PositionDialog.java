/*
 * Shows the align and distribute panels as two tabs of one dialog that is built once and then
 * reused. The constructor builds the tabbed pane first, then adds the Align tab and the Distribute
 * tab in that order, so Align is tab 0 and Distribute is tab 1. Switching tabs, showing the dialog
 * or hiding it resets both panels. The window close button and Escape hide the dialog without
 * disposing of it.
 */
package no.zenriro.hvrc.create.layouttool.layout.positioning.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;

public class PositionDialog extends javax.swing.JDialog {

	protected DistributeObjectsPanel distributeObjectsPanel;
	protected AlignObjectsPanel alignObjectsPanel;
	private JTabbedPane positionTabbedPanel;
	private Component parent;

	/** Creates new form PositionDialog */
	public PositionDialog(JFrame frame, boolean modal, SceneController sceneController, SceneModel sceneModel) {
		super(frame, modal);
		parent = frame;

		// This must run before the tabs are added, because it creates positionTabbedPanel.
		initComponents();

		alignObjectsPanel = new AlignObjectsPanel(sceneController, sceneModel);
		distributeObjectsPanel = new DistributeObjectsPanel(sceneController, sceneModel);

		positionTabbedPanel.add(ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Align"), alignObjectsPanel);
		positionTabbedPanel.add(ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Distribute"), distributeObjectsPanel);
		// Any tab switch clears both panels, so choices half made on one tab do not carry over.
		positionTabbedPanel.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent evt) {
				alignObjectsPanel.reset();
				distributeObjectsPanel.reset();
			}
		});

		this.setMinimumSize(new Dimension(300, 350));

		pack();
	}

	/** This method is called from within the constructor to
	 * initialize the form.
	 */
	private void initComponents() {
		positionTabbedPanel = new javax.swing.JTabbedPane();

		setTitle(ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Position_Objects"));
		// This runs after super(frame, modal), so the dialog ends up modal whatever modal argument
		// the constructor gets.
		setModal(true);
		setResizable(true);
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent evt) {
				closeDialog(evt);
			}
		});

		positionTabbedPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		getContentPane().add(positionTabbedPanel, java.awt.BorderLayout.CENTER);

	}
	/**
	 * The index is a tab position, with 0 for Align and 1 for Distribute.
	 */
	public void setPanelVisible(int index) {
		positionTabbedPanel.setSelectedIndex(index);
	}

	public JTabbedPane getTabbedPane() {
		return positionTabbedPanel;
	}

	/** Closes the dialog */
	private void closeDialog(java.awt.event.WindowEvent evt) {

		// Hiding keeps the dialog and its panels, so the next showDialog can reuse them.
		setVisible(false);
	}
	@Override
	public void setVisible(boolean b) {

		if (b) {
			this.setLocationRelativeTo(parent);
		}
		// Both panels are reset on hide as well as on show; only showing moves the dialog relative
		// to the parent frame.
		alignObjectsPanel.reset();
		distributeObjectsPanel.reset();
		super.setVisible(b);
	}

	public AlignObjectsPanel getAlignObjectsPanel() {
		return alignObjectsPanel;
	}

	public DistributeObjectsPanel getDistributeObjectsPanel() {
		return distributeObjectsPanel;
	}

	/**
	 * The JDialog constructor calls this, so the Escape binding is in place from the start; Escape
	 * anywhere in the focused window closes the dialog with a null event, which closeDialog does
	 * not use.
	 */
	@Override
	protected JRootPane createRootPane() {
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		JRootPane rootPane = new JRootPane();
		rootPane.registerKeyboardAction(e -> closeDialog(null), stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}
}
