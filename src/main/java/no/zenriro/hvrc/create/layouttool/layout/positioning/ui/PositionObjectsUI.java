/*
 * Provides a toolbar button that opens one shared, modal PositionDialog; clicking the button
 * always opens it on the Align tab. showDialog counts the scene model's selection and uses the
 * count to enable or disable the OK button of each panel. It then picks a tab, refreshes the align
 * labels and shows the dialog. A listener on the dialog's tabs shows a warning whenever the
 * Distribute tab is selected while fewer than three objects are selected. The listener setters
 * pass straight through to the two panels.
 */
package no.zenriro.hvrc.create.layouttool.layout.positioning.ui;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import no.zenriro.hvrc.create.layouttool.LayoutToolI18N;
import no.zenriro.hvrc.create.layouttool.application.SceneController;
import no.zenriro.hvrc.create.layouttool.application.SceneModel;

public class PositionObjectsUI extends JButton {

	private DistributeObjectsPanel distributeChooser;
	private AlignObjectsPanel alignmentChooser;
	private final SceneModel sceneModel;
	private PositionDialog positionDialog;
	private AbstractAction positionUIAction;
	/**
	 * These values are for the view argument of showDialog and are not tab indices: ALIGN_PANEL
	 * opens tab 0 and DISTRIBUTE_PANEL opens tab 1.
	 */
	public static final int ALIGN_PANEL = 1;
	public static final int DISTRIBUTE_PANEL = 2;

	public PositionObjectsUI(JFrame frame, SceneController sceneController, SceneModel mod) {
		sceneModel = mod;
		setMargin(new Insets(0, 0, 0, 0));
		setToolTipText(ResourceBundle.getBundle("no/zenriro/hvrc/create/layouttool/layouttool").getString("Align_Distribute"));

		// The dialog is created once per button, and every later showDialog call reuses it.
		positionDialog = new PositionDialog(frame, true, sceneController, sceneModel);
		positionDialog.setLocationRelativeTo(frame);
		distributeChooser = positionDialog.getDistributeObjectsPanel();
		alignmentChooser = positionDialog.getAlignObjectsPanel();

		positionUIAction = new PositionButtonAction();
		setAction(positionUIAction);
		positionDialog.getTabbedPane().addChangeListener(new ModeChangeListener());

	}

	public void setDistributeListener(DistributeListener listener) {
		distributeChooser.setDistributeListener(listener);
	}

	public AbstractAction getPositionUIAction() {
		return positionUIAction;
	}

	public void setAlignmentListener(AlignmentListener listener) {
		alignmentChooser.setAlignmentListener(listener);
	}

	public AlignObjectsPanel getAlignObjectsPanel() {
		return alignmentChooser;
	}

	public DistributeObjectsPanel getDistributeObjectsPanel() {
		return distributeChooser;
	}

	public void showDialog(int view) {

		// With fewer than 2 objects a message is shown, both OK buttons are disabled, and the
		// dialog is not opened. With exactly 2, only Align can be applied. With 3 or more, both OK
		// buttons are enabled.
		if (sceneModel.getSelection().size() <= 2) {
			if (sceneModel.getSelection().size() <= 1) {

				String msg = LayoutToolI18N.getString("Two_or_more_objects") + " " + LayoutToolI18N.getString("must_be_selected_to_position_objects") + ".";
				JOptionPane.showMessageDialog(null, msg);
				alignmentChooser.getOKButton().setEnabled(false);
				distributeChooser.getOKButton().setEnabled(false);
				return;
			} else {
				alignmentChooser.getOKButton().setEnabled(true);
				distributeChooser.getOKButton().setEnabled(false);
			}
		} else {
			alignmentChooser.getOKButton().setEnabled(true);
			distributeChooser.getOKButton().setEnabled(true);
		}

		// A view value that matches neither constant leaves whichever tab was selected last.
		if (view == ALIGN_PANEL) {
			positionDialog.setPanelVisible(0);
		}
		if (view == DISTRIBUTE_PANEL) {
			// Selecting a tab that is already selected fires no change event, so the warning is
			// checked here only for that case; switching from Align fires ModeChangeListener,
			// which shows the warning instead.
			if (positionDialog.getTabbedPane().getSelectedComponent() == getDistributeObjectsPanel()) {
				checkDistributeWarning();
			}
			positionDialog.setPanelVisible(1);
		}
		// The labels are refreshed first, because setVisible(true) on a modal dialog does not
		// return until the dialog is closed.
		alignmentChooser.updateViewLabels();
        positionDialog.setVisible(true);
	}

	/**
	 * Below three selected objects this only shows the message and leaves the OK states that
	 * showDialog set: with 2 selected, Distribute OK stays disabled. With three or more it enables
	 * both buttons.
	 */
	private void checkDistributeWarning() {
		if (sceneModel.getSelection().size() < 3) {
			String msg = LayoutToolI18N.getString("Three_or_more_objects") + " " + LayoutToolI18N.getString("must_be_selected_to_distribute") + " " + LayoutToolI18N.getString("objects") + ".";
			JOptionPane.showMessageDialog(null, msg);

		} else {
			alignmentChooser.getOKButton().setEnabled(true);
			distributeChooser.getOKButton().setEnabled(true);
		}
	}

	private class PositionButtonAction extends AbstractAction {

		PositionButtonAction() {
			Icon alignIcon = new ImageIcon(ClassLoader.getSystemResource("no/zenriro/hvrc/create/layouttool/images/Distribute24.gif"));
			putValue(SMALL_ICON, alignIcon);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// A button click always opens the dialog on the Align tab.
			showDialog(ALIGN_PANEL);
		}
	}

	private class ModeChangeListener implements ChangeListener {

		@Override
		public void stateChanged(ChangeEvent evt) {
			// This runs on every tab switch, including the switch that setPanelVisible makes, so
			// showDialog(DISTRIBUTE_PANEL) reaches the warning through here.
			if (positionDialog.getTabbedPane().getSelectedComponent() == getDistributeObjectsPanel()) {
				checkDistributeWarning();
			}
		}
	}
}
