/*
 * Undecorated dialog that shows a title, one read-only text line and a progress bar, driven
 * through setProgress. The first constructor leaves the bar indeterminate until setMaximum gets a
 * positive value. The second starts the bar at zero of the given maximum. Updates are queued onto
 * the Swing event thread, and reaching the maximum hides and disposes the dialog.
 */
package no.zenriro.hvrc.utils.progress;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

public class ProgressMonitor extends JDialog implements ProgressListener {

	private String title;

	private JPanel centrePanel;
	private JPanel northPanel;
	private JTextField outputText;
	private JProgressBar progressBar;
	private JLabel reportLabel;

	public ProgressMonitor(Window owner, String title) {
		super(owner, Dialog.DEFAULT_MODALITY_TYPE);
		this.title = title;
		// The title is assigned before initComponents because the label reads it there.
		this.initComponents();
		this.progressBar.setIndeterminate(true);
		this.progressBar.setString("");
		// With no owner the dialog is centred on the screen, using the size that initComponents
		// already packed.
		if (owner != null) {
			setLocationRelativeTo(owner);
		} else {
			this.centreOnScreen();
		}

	}

	public ProgressMonitor(Window owner, String title, int maximum) {
		super(owner, Dialog.DEFAULT_MODALITY_TYPE);
		this.title = title;
		this.initComponents();
		this.reportLabel.setText(title);
		this.progressBar.setMaximum(maximum);
		this.progressBar.setValue(0);
		if (owner != null) {
			setLocationRelativeTo(owner);
		} else {
			this.centreOnScreen();
		}
	}

	private void centreOnScreen() {
		int height = Toolkit.getDefaultToolkit().getScreenSize().height;
		// For example, a 1920x1080 screen and a 300x40 dialog put the top-left corner at 810, 520.
		this.setLocation(Toolkit.getDefaultToolkit().getScreenSize().width / 2 - this.getSize().width / 2, height / 2 - this.getSize().height / 2);
	}

	public void setMaximum(int maximum) {
		progressBar.setMaximum(maximum);
		// Only a positive maximum switches the bar out of indeterminate mode, and nothing here
		// switches it back.
		if (maximum > 0) {
			progressBar.setIndeterminate(false);
		}
	}

	@Override
	public void setProgress(final int value, final String outputLine) {
		// Runs on the event thread, so worker threads may report progress, and the updates apply
		// in the order they were queued.
		SwingUtilities.invokeLater(() -> {
			outputText.setText(outputLine);
			progressBar.setValue(value);
			// The check uses the passed value, so only an exact match closes the dialog: with a
			// maximum of 10, a value of 11 leaves it open.
			if (value == progressBar.getMaximum()) {
				exitForm(null);
			}
		});
	}

	public void setProgress(final String outputLine) {
		SwingUtilities.invokeLater(() -> outputText.setText(outputLine));
	}

	private void initComponents() {

		this.centrePanel = new JPanel();
		this.progressBar = new JProgressBar();
		this.northPanel = new JPanel();
		this.reportLabel = new JLabel();
		this.outputText = new JTextField();

		this.setName("progressMonitor");
		this.setUndecorated(true);
		this.setResizable(false);
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt) {
				exitForm(evt);
			}
		});

		this.centrePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED), BorderFactory.createEmptyBorder(4, 4, 4, 4)));
		this.centrePanel.setLayout(new BorderLayout());

		this.progressBar.setStringPainted(true);
		this.centrePanel.add(this.progressBar, BorderLayout.SOUTH);

		this.northPanel.setLayout(new FlowLayout(FlowLayout.LEFT));

		this.reportLabel.setText(this.title);
		this.northPanel.add(this.reportLabel);

		this.outputText.setEditable(false);
		this.outputText.setColumns(12);
		this.outputText.setDragEnabled(false);
		this.outputText.setEnabled(false);
		this.outputText.setFocusTraversalKeysEnabled(false);
		this.outputText.setFocusable(false);
		this.outputText.setRequestFocusEnabled(false);
		this.northPanel.add(this.outputText);

		this.centrePanel.add(this.northPanel, BorderLayout.EAST);

		this.getContentPane().add(this.centrePanel, BorderLayout.CENTER);

		// Packing here fixes the size that centreOnScreen reads in the constructors.
		this.pack();
	}

	private void exitForm(WindowEvent evt) {
		// Hiding the modal dialog ends the wait of the thread that showed it, and then the dialog
		// is disposed.
		this.setVisible(false);
		this.dispose();
	}

}
