/*
 * Builds the Swing panel for a visualisation calculation: a progress bar that follows a float
 * fraction property, a Cancel button, a checkbox bound to a boolean property, and an Update
 * button. The two buttons run callbacks supplied by the caller. wrapInDialog places the panel in a
 * non-modal dialog owned by a frame, and main shows the panel alone in a frame with no-op
 * callbacks.
 */
package no.zenriro.hvrc.vred.ui.radiation;

import java.awt.Dimension;
import java.awt.Font;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.property.ObjectSetGet;
import no.zenriro.hvrc.property.Property;
import no.zenriro.hvrc.property.ui.BooleanAction;
import no.zenriro.hvrc.utils.i18n.CommonI18N;
import no.zenriro.hvrc.utils.lambda.LambdaAction;
import no.zenriro.hvrc.utils.swing.UIUtils;
import no.zenriro.hvrc.vred.VREditorI18N;

public class VisualisationProgressPanel {

	public JPanel panel;

	public static void main(String[] args) {
		Property<Float> progress = new Property<>(null, null, "Progress", new ObjectSetGet<>(Float.class, 1f));
		Property<Boolean> automaticUpdate = new Property<>(null, null, "Automatic_Update", new ObjectSetGet<>(Boolean.class, false));

		JFrame frame = UIUtils.showComponentInJFrame(new VisualisationProgressPanel(progress, automaticUpdate, () -> {}, () -> {}).panel);
		frame.setLocationRelativeTo(null);
	}

	public VisualisationProgressPanel(Property<Float> progress, Property<Boolean> automaticUpdatePerProperty, Runnable cancelCallback, Runnable updateCallback) {
		// Row gaps are 0 between each title and the row beneath it and 10 between groups.
		panel = new JPanel(new MigLayout("fill", "", "[]0[]10[]0[]10[]0[]"));

		JProgressBar progressBar = new JProgressBar();
		// The listener may fire off the event thread, so the percentage is computed here and only
		// the bar update runs on the EDT; a fraction of 0.73 gives 73 on the bar's default 0–100
		// range.
		progress.addListener((evt) -> {
			int intvalue = Math.round(progress.get() * 100);
			UIUtils.invokeInEDT(() -> {
				progressBar.setValue(intvalue);
			});
		});
		JCheckBox automaticUpdate = new JCheckBox(new BooleanAction(automaticUpdatePerProperty));
		String lastCalculationTime = MessageFormat.format(VREditorI18N.get("Previous_calculation_took_{0}_seconds"), "2.5");

		panel.add(createTitleLabel(VREditorI18N.get("Current_calculation:")), "wrap");
		// The progress bar is split into the same cell as the Cancel button, takes the spare
		// width, and the button's "wrap" ends the row.
		panel.add(progressBar, "growx, pushx, split 2");
		panel.add(new JButton(new LambdaAction(CommonI18N.get("Cancel"), cancelCallback)), "wrap");
		panel.add(createTitleLabel(VREditorI18N.get("Next_calculation:")), "wrap");
		// The checkbox and the Update button share one cell in the same way.
		panel.add(automaticUpdate, "split 2");
		panel.add(new JButton(new LambdaAction(VREditorI18N.get("Update"), updateCallback)), "wrap");
	}

	private JLabel createTitleLabel(String title) {
		final JLabel lbl = new JLabel(title);
		final Font originalFont = lbl.getFont();

		// Title labels use the default label font enlarged by 2 points.
		lbl.setFont(originalFont.deriveFont(originalFont.getSize() + 2.0f));
		return lbl;
	}

	public JDialog wrapInDialog(JFrame owner) {
		// The false flag makes the dialog non-modal, so the editor stays usable while it is open.
		final JDialog dialog = new JDialog(owner, VREditorI18N.get("Visualisation_Calculation"), false);
		dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		dialog.add(panel);
		// The minimum size sets the dialog's width floor at 200 before pack sizes it to the panel.
		dialog.setMinimumSize(new Dimension(200, 10));
		dialog.pack();
		dialog.setResizable(false);
		dialog.setLocationRelativeTo(owner);
		return dialog;
	}

}
