/*
 * Hosts the analyser panel in a dialog owned by the given frame, built on the first show and
 * reused afterwards. Each show of a hidden dialog refreshes the dosimeter and animation lists
 * before it appears, and calls update once it is visible.
 */
package no.zenriro.hvrc.vred.doserateanalyser;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JDialog;

import no.zenriro.hvrc.utils.swing.UIUtils;

public class DoseRateAnalyserDialog {
	private final DoseRateAnalyser doseRateAnalyser;
	private JDialog dialog;
	private Frame frame;
	public DoseRateAnalyserDialog(Frame frame, DoseRateAnalyser doseRateAnalyser) {
		this.frame = frame;
		this.doseRateAnalyser = doseRateAnalyser;
	}
	public void show() {
		if(dialog == null) {
			dialog = new JDialog(frame, DoseRateAnalyserI18N.get("Dose_Graph"));
			UIUtils.hideDialogOnEsc(dialog);
			dialog.add(doseRateAnalyser, BorderLayout.CENTER);
			dialog.pack();
			dialog.setLocationRelativeTo(frame);
		}
		if(! dialog.isVisible()) {
			doseRateAnalyser.updateDosimeterList();
			doseRateAnalyser.updateAnimationList();
			dialog.setVisible(true);
			doseRateAnalyser.update();
		}
	}
	public boolean isVisible() {
		return dialog != null && dialog.isVisible();
	}
}
