/*
 * Shows a modal dialog with a message and an indeterminate bar while a Progress has running
 * entries. A one-shot Swing Timer delays showing by half a second, so work that ends within that
 * time never shows the dialog. The shouldBeVisible flag lets a hide request cancel a show that is
 * still pending.
 */
package no.zenriro.hvrc.utils.progress;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

import no.zenriro.hvrc.utils.UtilsI18N;

public class ProgressDialog extends JDialog implements Progress.Listener {

	private JLabel message = new JLabel("Aj");
	private JProgressBar progressBar = new JProgressBar();
	private boolean shouldBeVisible = false;
	private Timer timer;

	public ProgressDialog(Frame parent) {
		super(parent, UtilsI18N.get("Progress"), true);
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		progressBar.setIndeterminate(true);
		setLayout(new MigLayout("", "[grow]", ""));
		add(message, "wrap");
		add(progressBar, "growx");
	}

	@Override
	public void setVisible(boolean visible) {
		// Calls with the value already requested do nothing, so a second start does not restart
		// the delay.
		if (visible != shouldBeVisible) {
			if (visible) {
				shouldBeVisible = true;
				if (timer != null) {
					timer.stop();
				}
				timer = new Timer(500, e -> {
					if (shouldBeVisible) {
						pack();
						setLocationRelativeTo(getOwner());
						super.setVisible(true);
					}
				});
				timer.setRepeats(false);
				timer.start();
			} else {
				shouldBeVisible = false;
				super.setVisible(false);
			}
		}
	}

	public void setMessage(String m) {
		message.setText(m);
	}

	@Override
	public void progressStarted(Progress progress, Object key) {
		// Displays the oldest running message, not necessarily the one just started.
		setMessage(progress.getMessage());
		setVisible(true);
	}

	@Override
	public void progressEnded(Progress progress, Object key) {
		if (!progress.isEmpty()) {
			setMessage(progress.getMessage());
		} else {
			setVisible(false);
		}
	}

}
